/*
 * Mutable holder of one file system's space, file-count and I/O figures; most are long counts,
 * while queue, serviceTime and usedPercent are doubles.
 */
package valvadex.sigar;

public class FileSystemUsage {

	public long avail;
	public double queue;
	public long readbytes;
	public long reads;
	public double serviceTime;
	public long writeBytes;
	public long writes;
	public long files;
	public long free;
	public long freeFiles;
	public long total;
	public long used;
	public double usedPercent;

	/**
	 * Prints all thirteen fields in declaration order as name=value pairs; nothing is computed, so
	 * usedPercent is whatever value was stored.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[avail=").append(avail);
		sb.append(", queue=").append(queue);
		sb.append(", readbytes=").append(readbytes);
		sb.append(", reads=").append(reads);
		sb.append(", serviceTime=").append(serviceTime);
		sb.append(", writeBytes=").append(writeBytes);
		sb.append(", writes=").append(writes);
		sb.append(", files=").append(files);
		sb.append(", free=").append(free);
		sb.append(", freeFiles=").append(freeFiles);
		sb.append(", total=").append(total);
		sb.append(", used=").append(used);
		sb.append(", usedPercent=").append(usedPercent);
		sb.append("]");
		return sb.toString();
	}

}
