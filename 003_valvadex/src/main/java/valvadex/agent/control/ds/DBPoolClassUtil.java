package valvadex.agent.control.ds;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.ConPool;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class DBPoolClassUtil {
	/**
	 * Zero-argument methods with these names are never invoked reflectively, in addition to those
	 * in conf.dbpool_ignore_method. Every other zero-argument method with an allowed return type
	 * is called.
	 */
	private static HashSet<String> ignore = new HashSet<String>();
	static {
		ignore.add("toString");
		ignore.add("hashCode");
		ignore.add("getClass");
		ignore.add("getGroups");
		ignore.add("getResources");
		ignore.add("getConnection");
		ignore.add("getLogWriter");
		ignore.add("getPassword");
		ignore.add("purge");
		ignore.add("purgeOnReturn");
		ignore.add("testAllIdle");
		ignore.add("dump");
		ignore.add("fill");
		ignore.add("removeAbandoned");

	}
	static Configure conf = Configure.getInstance();
	public static void readDbPoolStatus(String classId, MapValue result,String fContext, String fName, String fKey) throws Exception {
		ListValue contextLv = result.internList("context");
		ListValue nameLv = result.internList("name");
		ListValue keyLv = result.internList("key");
		ListValue valueLv = result.internList("value");

		Configure conf = Configure.getInstance();
		// Pools are held weakly; an entry whose pool has been collected yields null and is
		// skipped.
		Enumeration<WeakReference<Object>> poolEnum = ConPool.getObjectEnum(classId);

		if (ConPool.isEmpty(poolEnum)) {
			return;
		}
		boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName)
		|| StringUtil.isNotEmpty(fKey);
		try {
			while (poolEnum.hasMoreElements()) {
				Object o = poolEnum.nextElement().get();
				if (o == null) {
					continue;
				}
				// The identity hash tells apart several pool instances of the same class.
				String className = o.getClass().getName()+"("+o.hashCode()+")";
				if (isHikariPool(o.getClass().getName())) {
					// This row is added for every HikariPool regardless of the filters.
					contextLv.add(classId);
					nameLv.add(className);
					keyLv.add("name");
					valueLv.add(o.toString());
				}
				Method[] methods = o.getClass().getMethods();
				for (int i = 0; i < methods.length; i++) {
					if (methods[i].getParameterTypes().length > 0)
						continue;

					String methodName = methods[i].getName();
					if (ignore.contains(methodName) || conf.dbpool_ignore_method.contains(methodName)) {
						continue;
					}
					if (!isRtnOk(methods[i].getReturnType())) {
						continue;
					}
					try {
						// context, name and key are appended before the call, and value is
						// appended on success, when the method itself throws and when it cannot
						// be called, so the four lists stay one row per index.
						if (!hasFilter || (has(classId, fContext) && has(className, fName) && has(methodName, fKey))) {
							contextLv.add(classId);
							nameLv.add(className);
							keyLv.add(methodName);

							try {
								Object v = methods[i].invoke(o);
								valueLv.add(CastUtil.cString(v));
							} catch (InvocationTargetException | IllegalAccessException re) {
								valueLv.add(re.toString());
							}
						}
					} catch (Throwable e) {
						Logger.println("A219", 10, "e1 " + methodName + " " + e, e);
					}
				}
			}
		}	catch (Throwable t) {
			Logger.println("A219", 10, "e2 " + t, t);
		}
	}

	private static boolean isHikariPool(String name) {
		return name.equals("com.zaxxer.hikari.pool.HikariPool");
	}

	/**
	 * Only int, long, float, double, boolean, their wrappers, and String are read; other return
	 * types, including short, byte and char, are skipped.
	 */
	private static boolean isRtnOk(Class<?> rt){
		if(rt==int.class || rt==Integer.class
			|| rt ==long.class || rt==Long.class
			|| rt ==float.class || rt== Float.class
			|| rt ==double.class || rt== Double.class
			|| rt ==boolean.class || rt== Boolean.class)
			return true;
		else if (rt==String.class)
			return true;
		return false;
	}
	private static boolean has(String k, String filter) {
		if (StringUtil.isEmpty(filter))
			return true;
		return k.contains(filter);
	}

	/**
	 * Sends one pack per pool key; a null or empty map sends nothing.
	 */
	public static void poolDetail(String classId, StringKeyLinkedMap<CNT> pool){
		if(pool == null || pool.size() == 0)
			return;
		StringEnumer en = pool.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			CNT cnt = pool.get(key);
			TagCountPack pk = new TagCountPack();
			pk.category = "db_pool_detail";
			// Aligns to a 5-second bucket, e.g. 12_347_000 becomes 12_345_000.
			pk.time = DateUtil.now() / 5000 * 5000;
			// okind and onode tags are added only when configured.
			if (StringUtil.isNotEmpty(conf.OKIND_NAME))
				pk.putTag("okind", conf.OKIND_NAME);
			if (StringUtil.isNotEmpty(conf.ONODE_NAME))
				pk.putTag("onode", conf.ONODE_NAME);
			pk.putTag("oname", SecurityMaster.getInstance().ONAME);
			pk.putTag("pool", key);
			pk.putTag("class", classId);
			pk.put("act", cnt.act);
			pk.put("idle", cnt.idle);

			DataPackSender.send(pk);
		}
	}
}
