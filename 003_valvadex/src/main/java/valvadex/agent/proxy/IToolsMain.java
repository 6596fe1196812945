package valvadex.agent.proxy;

import java.io.PrintWriter;
import java.util.List;

/**
 * Tools 로직들을 Proxy형태로 구현하기 위한 Interface. 
 * - Agent가 Tools로직에 접근하여 수행하기 위한 프록시로, 실제 Impl은 LoaderManager.getToolsLoader()로 얻은 ClassLoader에 존재함.
 * 
 */
public interface IToolsMain {
	/**
	 * Heap histogram of the given process as text lines, limited by max.
	 */
	List<String> heaphisto(int pid, int max, String option);

	List<String> threadDump(int pid, int max);

	/**
	 * Writes a heap histogram to the given writer.
	 */
	void heaphisto(PrintWriter w);

	void threadDump(PrintWriter w);	
}
