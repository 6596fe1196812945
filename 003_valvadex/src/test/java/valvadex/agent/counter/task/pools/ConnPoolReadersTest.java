/*
 * Registers a real HikariCP pool and a Druid data source over in-memory H2 databases with ConPool,
 * then has the matching reader fill active and idle connection counts into IntIntMaps. Each count
 * is keyed by a hash of the pool's identity: the Hikari bean's toString and the Druid data
 * source's name.
 */
package valvadex.agent.counter.task.pools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

import com.alibaba.druid.pool.DruidDataSource;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class ConnPoolReadersTest {

	@Test
	public void readerCountsTheActiveAndIdleConnectionsOfARegisteredPool() throws Exception {
		HikariConfig hc = new HikariConfig();
		hc.setJdbcUrl("jdbc:h2:mem:hikari_reader");
		hc.setPoolName("reader-test");
		// At least 3 idle and at most 5 in total, so with one connection borrowed the pool settles
		// at 1 active and 3 idle.
		hc.setMinimumIdle(3);
		hc.setMaximumPoolSize(5);
		HikariDataSource ds = new HikariDataSource(hc);
		try {
			Connection busy = ds.getConnection();
			// the pool object the connection pool hook registers
			HikariPoolMXBean pool = ds.getHikariPoolMXBean();
			ConPool.add(HikariConnPool.className, pool);
			// the pool opens its idle connections in the background
			long end = System.currentTimeMillis() + 10000;
			// Polls every 20 ms for up to 10 s until the third idle connection exists.
			while (pool.getIdleConnections() < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}

			IntIntMap act = new IntIntMap();
			IntIntMap idle = new IntIntMap();
			assertTrue(new HikariConnPool().process(act, idle));
			int key = HashUtil.hash(pool.toString());
			assertEquals(1, act.get(key));
			assertEquals(3, idle.get(key));

			busy.close();
			act = new IntIntMap();
			idle = new IntIntMap();
			new HikariConnPool().process(act, idle);
			assertEquals(0, act.get(key));
			// Closing the borrowed connection returns it to the pool: 0 active and 4 idle.
			assertEquals(4, idle.get(key));
		} finally {
			ds.close();
		}
	}

	@Test
	public void druidIdleConnectionsAreThoseWaitingInThePool() throws Exception {
		DruidDataSource ds = new DruidDataSource();
		ds.setUrl("jdbc:h2:mem:druid_reader");
		ds.setName("druid-test");
		// Three connections are opened at start; borrowing one leaves 2 waiting in the pool.
		ds.setInitialSize(3);
		try {
			Connection busy = ds.getConnection();
			ConPool.add(DruidConnPool.className, ds);
			IntIntMap act = new IntIntMap();
			IntIntMap idle = new IntIntMap();
			assertTrue(new DruidConnPool().process(act, idle));
			int key = HashUtil.hash("druid-test");
			assertEquals(1, act.get(key));
			assertEquals(2, idle.get(key));
			busy.close();
		} finally {
			ds.close();
		}
	}
}
