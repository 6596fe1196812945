/*
 * Counts occurrences per remote IP address during an interval, then sends the counts as a
 * StatRemoteIpPack and starts over.
 */
package valvadex.agent.stat;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.util.IntIntMap;

public class StatRemoteIp {
	private static StatRemoteIp instance;

	public static synchronized StatRemoteIp getInstance() {
		if (instance == null) {
			instance = new StatRemoteIp();
		}
		return instance;
	}
	protected final int TABLE_MAX_SIZE = 70000;
	private IntIntMap table = new IntIntMap(TABLE_MAX_SIZE + 1, 1);

	public void incRemoteIp(int ip) {
		if (ip == 0)
			return;
		// Below 70000 distinct addresses any IP is added. At the cap, only addresses already in
		// the table keep counting, and new ones are dropped.
		if (table.size() < TABLE_MAX_SIZE) {
			table.add(ip, 1);
		} else {
			table.addIfExist(ip, 1);
		}
	}

	/**
	 * Largest table size seen at any send; it is never reset here.
	 */
	public int ipMaxSize = 0;
	Configure conf = Configure.getInstance();

	protected void send(long time) {

		if (table.size() == 0)
			return;

		if (ipMaxSize < table.size())
			ipMaxSize = table.size();

		StatRemoteIpPack pack;
		
		if (ConfStat.stat_1m_enabled) {
			pack = new StatRemoteIpPack(PackEnum.STAT_REMOTE_IP_1M);
			pack.dataStartTime = time - 60 * 1000;
		} else {
			pack = new StatRemoteIpPack();
		}

		pack.time = time;
		// Copied into the pack before the table is cleared, so the pack keeps this interval's
		// counts.
		pack.iptable.putAll(table);
		table.clear();

		if (ConfStat.stat_zip_enabled) {
			ZipPackThread.getInstance().add(pack);
		} else {
			DataPackSender.send(pack);
		}

	}

	public void clear() {
		table.clear();
	}

}
