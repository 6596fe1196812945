package valvadex.agent.proxy;

import valvadex.sigar.Cpu;
import valvadex.sigar.CpuPerc;
import valvadex.sigar.FileSystem;
import valvadex.sigar.FileSystemUsage;
import valvadex.sigar.Mem;
import valvadex.sigar.NetInterfaceConfig;
import valvadex.sigar.NetInterfaceStat;
import valvadex.sigar.NetStat;
import valvadex.sigar.ProcCpu;
import valvadex.sigar.ProcMem;
import valvadex.sigar.Swap;

/**
 * Agent 가 Sigar 로직에 접근하기 위한 프록시 인터페이스.
 * 실제 구현되는 SigarMain 객체는 LoaderManager.getSigarLoader()로 얻은 ClassLoader에서 로드된다.
 *
 */
public interface ISigar {

	/**
	 * @return Sigar 사용 가능 여부
	 */
	boolean isOk();

	/**
	 * @return 현재 프로세스 id
	 */
	long getPid();

	/**
	 * @return 오류 메시지
	 */
	String getError();

	/**
	 * @param pid
	 * @return 프로세스가 열고 있는 파일 핸들/디스크립터 수
	 */
	long getProcFd(long pid);


	/**
	 * @param pid The process identifier.
	 * @return 프로세스의 CPU 사용 정보
	 */
	ProcCpu getProcCpu(long pid);

	/**
	 * Memory usage for the given process id.
	 */
	ProcMem getProcMem(long pid);

	/**
	 * Overall CPU usage; the dummy implementation returns an empty CpuPerc rather than null.
	 */
	public CpuPerc getCpuPerc();

	/**
	 * Per-CPU usage; the dummy implementation returns an empty array rather than null.
	 */
	public CpuPerc[] getCpuPercList();

	public Cpu getCpu();

	public Cpu[] getCpuList();

	public Mem getMem();

	public NetStat getNetStat();

	public Swap getSwap();

	public FileSystem[] getFileSystemList();

	/**
	 * Usage for the file system at the given directory.
	 */
	public FileSystemUsage getFileSystemUsage(String dir);

	public String[] getNetInterfaceList();

	public NetInterfaceConfig getNetInterfaceConfig(String name);

	public NetInterfaceStat getNetInterfaceStat(String name);

}
