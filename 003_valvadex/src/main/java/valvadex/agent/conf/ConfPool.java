/*
 * Holds the connection pool counting switches as public static fields, which apply reloads from
 * the configuration. Each key has its field's name and the field's initial value as its default.
 * The fields fall into three groups: the overall counter with its period, the detail report with
 * its debug flag, and one switch per pool reader. Of the readers, the three JMX-based ones default
 * to off.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Connection pool counting. The *_pool_enabled flags switch the readers of pools registered by the
 * hooks; tomcat_ds, weblogic_ds and jmx_pool read the same counts through JMX instead and stay off
 * unless set, so a pool is not counted twice.
 */
public class ConfPool {

	public static boolean counter_pool_enabled = true;
	/**
	 * Read with getLong and no lower bound, so a zero or negative period is stored as given.
	 */
	public static long counter_pool_interval = 5000;

	public static boolean pool_detail_enabled = true;
	public static boolean debug_pool_detail_enabled = false;

	public static boolean jmx_pool_enabled = false;
	public static boolean tomcat_ds_enabled = false;
	public static boolean weblogic_ds_enabled = false;

	public static boolean dbcp_pool_enabled = true;
	public static boolean c3p0_pool_enabled = true;
	public static boolean druid_pool_enabled = true;
	public static boolean hikari_pool_enabled = true;
	public static boolean hybris_pool_enabled = true;
	public static boolean jboss_pool_enabled = true;
	public static boolean jeus_pool_enabled = true;
	public static boolean mybatis_pool_enabled = true;
	public static boolean tomcat_pool_enabled = true;
	public static boolean weblogic_pool_enabled = true;

	public static void apply(Configure conf) {
		counter_pool_enabled = conf.getBoolean("counter_pool_enabled", true);
		counter_pool_interval = conf.getLong("counter_pool_interval", 5000);

		pool_detail_enabled = conf.getBoolean("pool_detail_enabled", true);
		debug_pool_detail_enabled = conf.getBoolean("debug_pool_detail_enabled", false);

		// These defaults must stay false, matching the field initializers. Otherwise a missing key
		// would switch a JMX reader on at the first apply, alongside the hook-based reader of the
		// same pool.
		jmx_pool_enabled = conf.getBoolean("jmx_pool_enabled", false);
		tomcat_ds_enabled = conf.getBoolean("tomcat_ds_enabled", false);
		weblogic_ds_enabled = conf.getBoolean("weblogic_ds_enabled", false);

		dbcp_pool_enabled = conf.getBoolean("dbcp_pool_enabled", true);
		c3p0_pool_enabled = conf.getBoolean("c3p0_pool_enabled", true);
		druid_pool_enabled = conf.getBoolean("druid_pool_enabled", true);
		hikari_pool_enabled = conf.getBoolean("hikari_pool_enabled", true);
		hybris_pool_enabled = conf.getBoolean("hybris_pool_enabled", true);
		jboss_pool_enabled = conf.getBoolean("jboss_pool_enabled", true);
		jeus_pool_enabled = conf.getBoolean("jeus_pool_enabled", true);
		mybatis_pool_enabled = conf.getBoolean("mybatis_pool_enabled", true);
		tomcat_pool_enabled = conf.getBoolean("tomcat_pool_enabled", true);
		weblogic_pool_enabled = conf.getBoolean("weblogic_pool_enabled", true);
	}
}
