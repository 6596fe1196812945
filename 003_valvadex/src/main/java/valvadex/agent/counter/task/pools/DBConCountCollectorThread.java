/*
 * Runs one daemon thread that periodically gathers database connection pool counts into two maps
 * of active and idle connections keyed by pool hash. Each pass fills fresh maps from the enabled
 * JMX, Tomcat and WebLogic sources. Then, for each key tracked by ConPool, it runs either the
 * registered IConnPoolObject with that id or UserDefinedDbPool. Only after all of that are the
 * maps published.
 */
package valvadex.agent.counter.task.pools;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.other.JmxPool;
import valvadex.agent.counter.task.pools.other.TomcatDataSource;
import valvadex.agent.counter.task.pools.other.WebLogicDS10;
import valvadex.agent.trace.ConPool;
import valvadex.util.IntIntMap;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class DBConCountCollectorThread extends Thread {
	private static DBConCountCollectorThread instance = null;
	/**
	 * Lazily creates and starts the single thread; synchronized so that concurrent first calls
	 * start only one.
	 */
	public static final synchronized DBConCountCollectorThread getInstance() {
		if (instance == null) {
			instance = new DBConCountCollectorThread();
			instance.setName("Valvadex-DBC");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public IntIntMap db_num_active = new IntIntMap(7, 1.0f);
	public IntIntMap db_num_idle = new IntIntMap(7, 1.0f);

	/**
	 * Maps each collector's id, the name under which ConPool tracks its objects, to that
	 * collector.
	 */
	public StringKeyLinkedMap<IConnPoolObject> parser = new StringKeyLinkedMap<IConnPoolObject>();

	public DBConCountCollectorThread() {
		add(new BasicDataSourcePool());
		add(new C3P0DataSourcePool());
		add(new HikariConnPool());
		add(new HybrisDataSourcePool());
		add(new JBossConnPool());
		add(new JeusConnPool());
		add(new TomcatConnPool());
		add(new WebLogicConnPool());

		add(new DruidConnPool());
		add(new MyDataSource());
	}

	private void add(IConnPoolObject p) {
		parser.put(p.id(), p);
	}

	public void run() {
		while (true) {
			long tm = ConfPool.counter_pool_interval;

			// The interval is floored at 5000 ms: a setting of 3000 still waits 5 seconds.
			ThreadUtil.sleep(Math.max(tm, 5000));
			try {
				process();
			} catch (Throwable t) {
				Logger.println("Valvadex-DBC", 10, t);
			}

		}
	}

	Configure conf = Configure.getInstance();

	private void process() {
		
		if(ConfPool.counter_pool_enabled == false) {
			// Disabling collection drops both maps, so readers must expect null.
			db_num_active = null;
			db_num_idle = null;
			return;
		}

		IntIntMap num_act = new IntIntMap(11, 1.0f);
		IntIntMap num_idle = new IntIntMap(11, 1.0f);

		if (ConfPool.jmx_pool_enabled) {
			JmxPool.process(num_act, num_idle);
		}

		if (ConfPool.tomcat_ds_enabled) {
			TomcatDataSource.process(num_act, num_idle);
		}

		if (ConfPool.weblogic_ds_enabled) {
			WebLogicDS10.process(num_act, num_idle);
		}

		StringEnumer en = ConPool.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			IConnPoolObject cp = parser.get(key);
			if (cp != null) {
				cp.process(num_act, num_idle);
			} else {
				UserDefinedDbPool.process(key, num_act, num_idle);
			}
		}

		// The fields are swapped only after all sources have filled the new maps, so readers never
		// see a half-filled pass.
		db_num_active = num_act;
		db_num_idle = num_idle;
	}
}
