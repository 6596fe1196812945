/*
 * Supplies the agent's ISigar. When Sigar monitoring is enabled, it unpacks the lib3 entries of
 * the agent jar, including native libraries, next to that jar, gets a loader over them from
 * LoaderManager and creates SigarMain reflectively. A disabled config, a null loader or any thrown
 * error all yield the shared dummy, so create never returns null. The unpack step runs before
 * getSigarLoader, which looks for those files and their .done marker in that directory.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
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
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StopWatch;
import valvadex.util.SystemUtil;

/**
 * Sigar 로직은 proxy 객체 구현, classLoader 및 actual Impl 구현으로 이루어진다.
 * 이 클래스는 Proxy 객체를 생성하는 클래스이다.
 * 1. SigarFactory => Sigar 접근 로직을 담당함.
 * 
 */
public class SigarFactory {
    /**
     * Resolved through the loader returned by getSigarLoader, not through the agent's own loader.
     */
    private static final String SIGAR = "valvadex.xtra.sigar.SigarMain";

    /**
     * Fallback whose isOk returns false, so callers can tell it apart; other methods return zero,
     * null for getError, a new empty object, or a zero-length array.
     */
    public static final ISigar dummy = new ISigar() {

        public boolean isOk() {
            return false;
        }

        public String getError() {
            return null;
        }

        public long getPid() {
            return 0;
        }

        public long getProcFd(long pid) {
            return 0;
        }

        public ProcCpu getProcCpu(long pid) {
            return new ProcCpu();
        }

        public ProcMem getProcMem(long pid) {
            return new ProcMem();
        }

        public CpuPerc getCpuPerc() { return new CpuPerc(); }

        public CpuPerc[] getCpuPercList() { return new CpuPerc[0]; }

        public Cpu getCpu() { return new Cpu(); }

        public Cpu[] getCpuList() { return new Cpu[0]; }

        public Mem getMem() { return new Mem(); }

        public NetStat getNetStat() { return new NetStat(); }

        public Swap getSwap() { return new Swap(); }

        public FileSystem[] getFileSystemList() { return new FileSystem[0]; }

        public FileSystemUsage getFileSystemUsage(String dir) { return new FileSystemUsage();  }

        public String[] getNetInterfaceList() { return new String[0]; }

        public NetInterfaceConfig getNetInterfaceConfig(String name) { return new NetInterfaceConfig(); }

        public NetInterfaceStat getNetInterfaceStat(String name) { return new NetInterfaceStat(); }
    };

    public static ISigar create() {
        if (ConfSysMon.sigar_enabled) {
            try {
                // Runs on every create call; after the first run the lib3 directory exists and the
                // copy is skipped.
                SigarFactory.deployLib("lib3");
                ClassLoader loader = LoaderManager.getSigarLoader("lib3");
                // Null here means createLoader found no embedded sigar jar or failed while
                // building.
                if (loader == null) {
                    return dummy;
                }
                // Initialized in that loader and built through the public no-arg constructor; a
                // missing class or failed cast is caught below.
                Class c = Class.forName(SIGAR, true, loader);
                return (ISigar) c.newInstance();
            } catch (Throwable e) {
                // The failure goes both to standard error and to the agent log before falling back
                // to dummy.
                e.printStackTrace();
                Logger.println("A141", 10, "fail to create", e);
            }
        }
        return dummy;
    }

    private static void deployLib(String libname) {
        StopWatch sw = new StopWatch();
        String thisJarPath = JarUtil.getThisJarName(SigarFactory.class);
        String location = new File(thisJarPath).getParent();
        File base = new File(location, libname);
        // An existing lib3 directory counts as installed, whether or not its .done marker is
        // present.
        if (base.exists()) {
            Logger.println("SysCpu", "[" + libname + "] is alread installed");
            return;
        }
        // File.setWritable and setExecutable exist only from Java 6, hence the Java 1.5 check; any
        // error from them is ignored.
        if (SystemUtil.IS_JAVA_1_5 == false) {
            try {
                base.setWritable(true);
                base.setExecutable(true);
            } catch (Throwable t) {
            }
        }

        base.mkdirs();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(thisJarPath);
            Enumeration<JarEntry> en = jarFile.entries();
            while (en.hasMoreElements()) {
                JarEntry ent = en.nextElement();
                // Entries are matched by name prefix and written flat: lib3/x/libfoo.so becomes
                // libfoo.so in the lib3 folder beside the agent jar.
                if (ent.getName().startsWith(libname) && !ent.isDirectory()) {
                    String justFileName = ent.getName().substring(ent.getName().lastIndexOf("/") + 1);
                    InputStream input = null;
                    try {
                        input = jarFile.getInputStream(ent);
                        byte[] b = FileUtil.readAll(input);
                        FileUtil.save(new File(base, justFileName), b);
                    } finally {
                        FileUtil.close(input);
                    }
                }
            }
            // Empty marker written last, after all matching entries were copied without an
            // exception; getSigarLoader polls for it before listing files.
            FileUtil.save(new File(base, libname + ".done"), new byte[0]);
        } catch (Exception e) {
            // A failed copy leaves the directory without a marker; the closing log line below is
            // still written.
            Logger.println("A143", 10, e);
        } finally {
            FileUtil.close(jarFile);
        }
        Logger.println("A144", 10, "[" + libname + "] is just installed " + sw.getTime() + " ms");
	}	
}
