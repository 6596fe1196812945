/*
 * Holds system-monitoring settings (sigar, oshi, ECS, /proc, a shell command and CPU/disk event
 * thresholds) that apply refreshes from a Configure, and findType picks one monitoring source from
 * them. findType reads the values apply leaves behind, so apply must run first for the choice to
 * reflect configuration. The sigar and oshi flags are ANDed with conf.enabled.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.util.SystemUtil;

public class ConfSysMon {
	
	public static boolean aws_ecs_enabled = false;
	public static int aws_ecs_stat_interval = 3000;
	public static String aws_ecs_limits_uri_postfix = "/task";
	public static boolean aws_ecs_limits_uri_postfix_enabled = true;
	public static boolean aws_ecs_metadata_uri_recent_enabled = false;

	
	public static boolean linux_proc_stat_enabled = false;
	public static float correction_factor_cpu = 1.0f;
	public static float correction_factor_pcpu = 1.0f;
	public static boolean sigar_enabled = false;
	public static boolean sigar_disk_enabled = false;
	public static String sigar_disk_path = ".";
	public static long sigar_disk_interval = 300000L;

	public static boolean oshi_enabled = false;
	public static boolean oshi_disk_enabled = true;
	public static String oshi_disk_path = ".";
	public static long oshi_disk_interval = 300000L;
	
	public static boolean _enable_emb_sigar = true;
	
	public static boolean shell_perf_enabled = false;
	public static String shell_perf_command = "vmstat 2";
	
	public static int cpu_event_percent = 90;
	public static int cpu_event_duration = 10000; 
	public static long cpu_event_interval = 300000L;
	public static boolean cpu_event_enabled = false;
	public static String cpu_event_action = null;

	
	public static int disk_event_percent = 90;
	public static long disk_event_interval = 3600000L;
	public static boolean disk_event_enabled = false;
	public static String disk_event_action = null;

	public static String oshi_netstat_category = "netstat";
	public static String oshi_netstat_prefix = "";
	public static boolean oshi_netstat_enabled = false;
	public static boolean debug_oshi_netstat_enabled = false;
	public static boolean oshi_proc_mem_enabled = false;
	public static int linux_pagesize = 0;
	

	public static boolean oshi_proc_cpu_from_sysfile = false;
	
	public static void apply(Configure conf) {

		
		ConfSysMon.sigar_enabled = conf.enabled && conf.getBoolean("sigar_enabled",false);
		ConfSysMon.sigar_disk_enabled = conf.enabled && conf.getBoolean("sigar_disk_enabled", false);
		// Falls back to sigar_enabled, computed just above, so that line must come first.
		ConfSysMon._enable_emb_sigar = conf.enabled && conf.getBoolean("_enable_emb_sigar", sigar_enabled);
		ConfSysMon.sigar_disk_path = conf.getValue("sigar_disk_path", ".");
		ConfSysMon.sigar_disk_interval = conf.getLong("sigar_disk_interval", 300000L);

		ConfSysMon.oshi_enabled = conf.enabled && conf.getBoolean("oshi_enabled",false);
		ConfSysMon.oshi_disk_enabled = conf.enabled && conf.getBoolean("oshi_disk_enabled", true);
		ConfSysMon.oshi_disk_path = conf.getValue("oshi_disk_path", ".");
		ConfSysMon.oshi_disk_interval = conf.getLong("oshi_disk_interval", 300000L);

		try {
			// ECS mode is detected from the ECS_CONTAINER_METADATA_URI environment variable; the
			// "valvadex.ecs.enabled" key can only turn it off, never on outside ECS.
			final String meta_uri = System.getenv("ECS_CONTAINER_METADATA_URI");
			// If getenv throws, the catch leaves aws_ecs_enabled at its previous value.
			ConfSysMon.aws_ecs_enabled = (meta_uri != null);
			if( ConfSysMon.aws_ecs_enabled ) {
				ConfSysMon.aws_ecs_enabled = conf.getBoolean("valvadex.ecs.enabled", true);
			}
		} catch (Throwable t) {
		}

		// These ECS URI options are read whether or not ECS was detected.
		aws_ecs_metadata_uri_recent_enabled = conf.getBoolean("aws_ecs_metadata_uri_recent_enabled", false);
		aws_ecs_limits_uri_postfix_enabled = conf.getBoolean("aws_ecs_limits_uri_postfix_enabled", true);
		aws_ecs_limits_uri_postfix= conf.getValue("aws_ecs_limits_uri_postfix", "/task");
		
		ConfSysMon.linux_proc_stat_enabled = conf.getBoolean("linux_proc_stat_enabled", false);
		ConfSysMon.correction_factor_cpu = conf.getFloat("correction_factor_cpu", 1);
		ConfSysMon.correction_factor_pcpu = conf.getFloat("correction_factor_pcpu", 1);
		
		// Raised to at least 1000; for example, 500 becomes 1000.
		ConfSysMon.aws_ecs_stat_interval = conf.getInt("aws_ecs_stat_interval", 3000);
		if( ConfSysMon.aws_ecs_stat_interval < 1000 ) {
			ConfSysMon.aws_ecs_stat_interval = 1000;
		}
		
		ConfSysMon.shell_perf_enabled = conf.getBoolean("shell_perf_enabled", false);
		ConfSysMon.shell_perf_command = conf.getValue("shell_perf_command", "vmstat 3");
		
		ConfSysMon.disk_event_percent = conf.getInt("disk_event_percent", 90);
		ConfSysMon.disk_event_interval = conf.getLong("disk_event_interval", 3600000L);
		ConfSysMon.disk_event_enabled = conf.getBoolean("disk_event_enabled", false);
		// The action fallback here is "", so after apply both event actions are empty strings
		// rather than null when unset.
		ConfSysMon.disk_event_action = conf.getValue("disk_event_action", "");

		// The CPU event thresholds are stored as given, with no range check, unlike
		// aws_ecs_stat_interval.
		ConfSysMon.cpu_event_percent = conf.getInt("cpu_event_percent", 90);
		ConfSysMon.cpu_event_duration = conf.getInt("cpu_event_duration", 10000);
		ConfSysMon.cpu_event_interval = conf.getLong("cpu_event_interval", 300000L);
		ConfSysMon.cpu_event_enabled = conf.getBoolean("cpu_event_enabled", false);
		ConfSysMon.cpu_event_action = conf.getValue("cpu_event_action", "");
		
		ConfSysMon.oshi_proc_mem_enabled=conf.getBoolean("oshi_proc_mem_enabled", false);
		ConfSysMon.oshi_netstat_enabled=conf.getBoolean("oshi_netstat_enabled", false);
		ConfSysMon.oshi_netstat_category=conf.getValue("oshi_netstat_category", "netstat");
		ConfSysMon.oshi_netstat_prefix=conf.getValue("oshi_netstat_prefix", "");
		ConfSysMon.debug_oshi_netstat_enabled=conf.getBoolean("debug_oshi_netstat_enabled", false);
		ConfSysMon.oshi_proc_cpu_from_sysfile = conf.getBoolean("oshi_proc_cpu_from_sysfile", false);
		ConfSysMon.linux_pagesize = conf.getInt("linux_pagesize", 0);
	}
	
	/**
	 * Returns one SYSTYPE constant by fixed priority: the micro flag on the Configure instance
	 * first, then ECS, then linux_proc_stat (LINUX on Linux, else JMX), then shell, oshi and
	 * sigar, with JMX when none is set. For example, oshi_enabled and sigar_enabled both true
	 * gives OSHI.
	 */
	public static byte findType() {

		// Starts at NONE, but every branch below assigns a value, so NONE is never returned.
		byte t=SYSTYPE.NONE;
		// Read through Configure.getInstance() rather than a ConfSysMon field, so the result
		// depends on that instance's state.
		if (Configure.getInstance().VALVADEX_MICRO_ENABLED) {
			t=SYSTYPE.KUBE;
		}
		else if(ConfSysMon.aws_ecs_enabled) {
			t=SYSTYPE.ECS;
		} else {
			// linux_proc_stat_enabled outranks shell, oshi and sigar even when it ends in JMX.
			if ( ConfSysMon.linux_proc_stat_enabled ) {
				// /proc stats only on Linux, otherwise type 5
				if( SystemUtil.IS_LINUX && LinuxProcStatUtil.isLinux() ) {
					t=SYSTYPE.LINUX;
				} else {
					t=SYSTYPE.JMX;
				}
			} else if ( ConfSysMon.shell_perf_enabled ) {
				t=SYSTYPE.SHELL;
			} else if ( ConfSysMon.oshi_enabled ) {
				t=SYSTYPE.OSHI;
			} else if ( ConfSysMon.sigar_enabled ) {
				t=SYSTYPE.SIGAR;
			} else {
				t=SYSTYPE.JMX;
			}
		}
		return t;
	}

}
