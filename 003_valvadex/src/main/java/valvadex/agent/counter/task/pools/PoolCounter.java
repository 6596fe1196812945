package valvadex.agent.counter.task.pools;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * One reading of the pools of a kind: each pool's active and idle connections are added under the
 * hash of its name (registered as a DBC text) and, with pool_detail_enabled, to the detail per name
 * that end() hands to DBPoolClassUtil under the kind.
 */
public class PoolCounter {
	private final String kind;
	private final IntIntMap db_num_active;
	private final IntIntMap db_num_idle;
	/**
	 * Built up per name through intern(), then handed over whole by end().
	 */
	private final StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
		protected CNT create(String key) {
			return new CNT();
		}
	};

	public PoolCounter(String kind, IntIntMap db_num_active, IntIntMap db_num_idle) {
		this.kind = kind;
		this.db_num_active = db_num_active;
		this.db_num_idle = db_num_idle;
	}

	public void add(String name, int act, int idle) {
		// Pools with the same name share one hash, so their counts add: e.g. 3 and 2 active give
		// 5.
		int poolHash = HashUtil.hash(name);
		DataTextAgent.dbc(poolHash, name);
		db_num_active.add(poolHash, act);
		db_num_idle.add(poolHash, idle);
		if (ConfPool.pool_detail_enabled) {
			detail.intern(name).add(act, idle);
			if (ConfPool.debug_pool_detail_enabled) {
				Logger.println("DBPOOL", kind + ": pool=" + name + " act=" + act + " idle=" + idle);
			}
		}
	}

	/**
	 * Call once after every add(); without pool_detail_enabled nothing is sent.
	 */
	public void end() {
		if (ConfPool.pool_detail_enabled) {
			DBPoolClassUtil.poolDetail(kind, detail);
		}
	}
}
