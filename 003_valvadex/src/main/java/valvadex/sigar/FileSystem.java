/*
 * Mutable record describing one mounted file system by device, directory, type name and numeric
 * type, with a bracketed name=value toString.
 */
package valvadex.sigar;

public class FileSystem {

	public String devName;
	public String dirName;
	public String sysTypeName;
	public int type;

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[devName=").append(devName);
		sb.append(", dirName=").append(dirName);
		sb.append(", sysTypeName=").append(sysTypeName);
		sb.append(", type=").append(type);
		sb.append("]");
		return sb.toString();
	}

}
