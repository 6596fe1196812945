/*
 * Mutable holder of swap figures in five public long fields; toString, declared above them, prints
 * each field as name=value inside brackets.
 */
package valvadex.sigar;

public class Swap {
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("[total=").append(total);
		sb.append(", used=").append(used);
		sb.append(", free=").append(free);
		sb.append(", pageIn=").append(pageIn);
		sb.append(", pageOut=").append(pageOut);
		sb.append("]");
		return sb.toString();
	}
	
	public long total;
	public long used;
	public long free;
	public long pageIn;
	public long pageOut;
	
}
