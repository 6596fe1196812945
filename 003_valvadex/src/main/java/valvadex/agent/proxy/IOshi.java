package valvadex.agent.proxy;

import java.util.List;

import valvadex.lang.pack.TagCountPack;
import valvadex.oshi.Cpu;

/**
 * Agent 가 Oshi 로직에 접근한다.. 프록시 방식으로 구현되어 있음.
 * => 실제 구현된 OshiMain은 LoaderManager.getOshiLoader()로 얻은 ClassLoader에서 로드된다.
 */
public interface IOshi {

	/**
	 * Process id as reported by the proxy implementation.
	 */
	int pid();

	Cpu getCpu();

	float mem();

	float swap();

	float disk(String dir);

	/**
	 * CPU usage for the given process id.
	 */
	float procCpu(int pid);

	long procMemRss(int pid);

    List<TagCountPack> netstat();
}
