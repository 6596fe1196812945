/*
 * Decides which instrumentation targets are enabled and keeps the result in static flags and in
 * the weaving_reserved set. apply parses the weaving list, falling back to weaving_reserved, and
 * sets the plugin and field flags. While the list is parsed, each recognised framework token calls
 * its load method. That method reads per-library flags that default to the framework's own flag,
 * and the enabled names are then added to the set. Because the load methods run inside apply, the
 * dependent flags reflect the last apply call, and tomcat9 is rewritten by whichever spring-boot
 * 2.x token is handled last.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class ConfWeaving {

	public static StringLinkedSet weaving_reserved = null;
	public static boolean weaving_plugin_enabled = true;
	public static boolean weaving_field_v2_enabled = false;
	public static boolean weaving_field_debug_enabled = false;
	public static boolean weaving_springboot2_1_enabled = false;
	public static boolean weaving_springboot2_5_enabled = false;			// 2.5.x 버전 계측
	/**
	 * These derived initial values are computed once at class load from flags that are all false,
	 * so every flag starts false until a load method runs.
	 */
	public static boolean weaving_mongodb4_0_3_enabled = weaving_springboot2_5_enabled;
	public static boolean weaving_springboot2_7_enabled = false;			// 2.7.x 버전 계측
	public static boolean weaving_mongodb4_4_enabled = weaving_springboot2_7_enabled;
	
	public static boolean weaving_tomcat9_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled || weaving_springboot2_1_enabled;

	public static boolean weaving_springboot3_0_enabled = false;			// 3.0.x 버전 계측 
	public static boolean weaving_lettuce6_2_enabled = weaving_springboot3_0_enabled;
	public static boolean weaving_mongodb4_8_enabled = weaving_springboot3_0_enabled;
	public static boolean weaving_tomcat10_enabled = weaving_springboot3_0_enabled;
	public static boolean weaving_undertow2_3_0_enabled = weaving_springboot3_0_enabled;
	public static boolean weaving_mule4_5_enabled = false;
	public static boolean weaving_mule_http4_5_enabled = false;
		
	public static void apply(Configure conf) {
		String weaving_old_conf = conf.getValue("weaving_reserved", "");
		weaving_reserved = getStringWeavingSet(conf, "weaving", weaving_old_conf, ",");
		weaving_plugin_enabled = conf.getBoolean("weaving_plugin_enabled", true);
		weaving_field_v2_enabled = conf.getBoolean("weaving_field_v2_enabled", false);
		weaving_field_debug_enabled = conf.getBoolean("weaving_field_debug_enabled", false);
	}
	
	/**
	 * The tomcat9 flag defaults to the spring-boot flag just read, so an explicit
	 * weaving_tomcat9_enabled setting overrides it in either direction.
	 */
	public static void loadSpringBoot2_1(Configure conf, boolean on) {
		weaving_springboot2_1_enabled = conf.getBoolean("weaving_springboot2_1_enabled", on);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_1_enabled);
	}
	
	public static void loadSpringBoot2_5(Configure conf, boolean on) {
		weaving_springboot2_5_enabled = conf.getBoolean("weaving_springboot2_5_enabled", on);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_5_enabled);
		weaving_mongodb4_0_3_enabled = conf.getBoolean("weaving_mongodb4_0_3_enabled", weaving_springboot2_5_enabled);		
	}

	public static void loadSpringBoot2_7(Configure conf, boolean on) {
		weaving_springboot2_7_enabled = conf.getBoolean("weaving_springboot2_7_enabled", on);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_7_enabled);
		weaving_mongodb4_4_enabled = conf.getBoolean("weaving_mongodb4_4_enabled", weaving_springboot2_7_enabled);		
	}
	
	public static void loadSpringBoot3_0(Configure conf, boolean on) {
		weaving_springboot3_0_enabled = conf.getBoolean("weaving_springboot3_0_enabled", on);
		weaving_lettuce6_2_enabled = conf.getBoolean("weaving_lettuce6_2_enabled", weaving_springboot3_0_enabled);
		weaving_mongodb4_8_enabled = conf.getBoolean("weaving_mongodb4_8_enabled", weaving_springboot3_0_enabled);
		weaving_tomcat10_enabled = conf.getBoolean("weaving_tomcat10_enabled", weaving_springboot3_0_enabled);
		weaving_undertow2_3_0_enabled = conf.getBoolean("weaving_undertow2_3_0_enabled", weaving_springboot3_0_enabled);
	}
	
	/**
	 * Unlike the spring-boot loaders, both Mule flags default to on directly, and the ignore URLs
	 * and the two ConfHook switches are applied on every call, whatever the flags read.
	 */
	public static void loadMule4_5(Configure conf, boolean on) {
		weaving_mule4_5_enabled = conf.getBoolean("weaving_mule4_5_enabled", on);
		weaving_mule_http4_5_enabled = conf.getBoolean("weaving_mule_http4_5_enabled", on);
		// tracing exclude url 처리
		conf.trace_ignore_url_set.put(HashUtil.hash("/mule/domains"));
		conf.trace_ignore_url_set.put(HashUtil.hash("/mule/applications"));
		// hook pass 처리
		ConfHook.hook_http_default_enabled = false;
		ConfHook.hook_db_native_enabled = false;
	}
	
	/**
	 * Splits the value of key, or defaultValue, on deli, trims each token and skips empty ones.
	 * For example, "spring-boot-3.x, custom-lib" becomes spring-boot-3.0, which loads its flags
	 * and adds spring-boot-3.0, mongodb-4.8, lettuce-6.2, tomcat10 and undertow-2.3.0 unless each
	 * is turned off, followed by custom-lib as given. Any Throwable stops the parsing and returns
	 * the names gathered so far.
	 */
	public static StringLinkedSet getStringWeavingSet(Configure conf, String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(conf.getValue(key, defaultValue), deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						
						// Only these two spellings are rewritten; other names ending in x, such as
						// spring-boot-2.5.x, go into the set unchanged.
						if (x.endsWith("x")) {
							if (x.equals("spring-boot-2.7.x"))
								x = "spring-boot-2.7";
							if (x.equals("spring-boot-3.x"))
								x = "spring-boot-3.0";
						}
						
						if (x.equals("spring-boot-2.1")) {
							ConfWeaving.loadSpringBoot2_1(conf, true);							

							// Each name is added only if its flag survived the config check, so
							// setting that flag to false keeps it out even when it is listed.
							if (ConfWeaving.weaving_springboot2_1_enabled)
								set.put(x);
							
							if (ConfWeaving.weaving_tomcat9_enabled)
								set.put("tomcat9");
						} else if (x.equals("spring-boot-2.5")) {
							ConfWeaving.loadSpringBoot2_5(conf, true);

							
							if (ConfWeaving.weaving_springboot2_5_enabled) 
								set.put(x);
							if (ConfWeaving.weaving_mongodb4_0_3_enabled)
								set.put("mongodb-4.0.3");
							if (ConfWeaving.weaving_tomcat9_enabled)
								set.put("tomcat9");
						} else if (x.equals("spring-boot-2.7")) {
							ConfWeaving.loadSpringBoot2_7(conf, true);

							
							if (ConfWeaving.weaving_springboot2_7_enabled) 
								set.put(x);
							if (ConfWeaving.weaving_mongodb4_4_enabled)
								set.put("mongodb-4.4");
							if (ConfWeaving.weaving_tomcat9_enabled)
								set.put("tomcat9");
						} else if (x.equals("spring-boot-3.0")) {
							ConfWeaving.loadSpringBoot3_0(conf, true);

							if (ConfWeaving.weaving_springboot3_0_enabled) 
								set.put(x);
							if (ConfWeaving.weaving_mongodb4_8_enabled)
								set.put("mongodb-4.8");
							if (ConfWeaving.weaving_lettuce6_2_enabled)
								set.put("lettuce-6.2");
							if (ConfWeaving.weaving_tomcat10_enabled)
								set.put("tomcat10");
							if (ConfWeaving.weaving_undertow2_3_0_enabled)
								set.put("undertow-2.3.0");
						} else if (x.equals("mule-4.5")) {
							// Called with true, so the Mule ignore URLs and hook changes take
							// effect as soon as mule-4.5 appears in the list.
							ConfWeaving.loadMule4_5(conf, true);

							
							if (ConfWeaving.weaving_mule4_5_enabled) 
								set.put(x);
							if (ConfWeaving.weaving_mule_http4_5_enabled)
								set.put("mule-http-4.5");
						} else {
							// Any other non-empty token, after aliasing, is put as it is.
							set.put(x);
						}
					}
				}
			}
		} catch (Throwable t) {
		}
		return set;
	}	
}
