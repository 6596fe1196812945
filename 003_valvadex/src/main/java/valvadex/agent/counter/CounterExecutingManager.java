package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.counter.task.ResProcCPU;
import valvadex.agent.counter.task.ResProcFD;
import valvadex.agent.counter.task.ResProcGC;
import valvadex.agent.counter.task.ResProcHeap;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.counter.task.ResThreadCount;
import valvadex.agent.counter.task.ResWasThreadPool;
import valvadex.agent.counter.task.ServiceActiveTransaction;
import valvadex.agent.counter.task.ServiceHttpCall;
import valvadex.agent.counter.task.ServiceSql;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.counter.task.ThreadDiskUsage;
import valvadex.agent.counter.task.custom.CustomTaskLoader;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.lang.pack.CounterPack1;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.logsink.watch.WatchLogManager;
import valvadex.logsink.zip.ZipModLoader;
import valvadex.perfx.PerfXExecutor;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class CounterExecutingManager extends Thread {

	private static CounterExecutingManager instance;

	/**
	 * Synchronized so that only one counter thread is ever created and started.
	 */
	public final static synchronized CounterExecutingManager getInstance() {
		if (instance == null) {
			instance = new CounterExecutingManager();
			instance.setName("ValvaDex-Counter");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private CounterExecutingManager() {

	}

	protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();
	public ICounterTask customTask = null;

	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();

		// Tasks are added inside the try, so an exception stops later tasks from being registered,
		// but the collection loop below still runs.
		try {
			tasks.add(new ServiceTransaction());
			tasks.add(new ServiceActiveTransaction());
			tasks.add(new RealtimeUser());
			tasks.add(new ResProcGC());
			tasks.add(new ResProcHeap());
			tasks.add(new ServiceHttpCall());
			tasks.add(new ResProcCPU());
			tasks.add(new ResSysCPU());
			tasks.add(new ServiceSql());
			tasks.add(new ResThreadCount());
			tasks.add(new AgentInfo());
			tasks.add(new ResDBCount());
			tasks.add(new ResWasThreadPool());
			tasks.add(new ResProcFD());

			BlockingDetect.getInstance().load();

			if (ConfLogSink.logsink_stdout_enabled)
				StdOutSenderThread.getInstance();

			if (ConfLogSink.logsink_stderr_enabled)
				StdErrSenderThread.getInstance();

			// it waits while watchlog_enabled is off
			WatchLogManager.getInstance();

		} catch (Throwable t) {
			Logger.println(this.getClass().getName(), t);
		}

		// The interval is never below 5000 ms.
		int interval = conf._counter_interval < 5000 ? 5000 : conf._counter_interval;

		long lastSysTime = DateUtil.nanoToMillis();

		while (true) {
			// sleepx takes seconds, e.g. 5000 ms becomes 5.
			sleepx(interval / 1000);
			// Truncates to the interval boundary, e.g. with 5000 ms, 12_347_000 becomes
			// 12_345_000.
			long time = (DateUtil.currentTime() / interval) * interval;
			CounterPack1 pack = new CounterPack1();
			pack.time = time;
			pack.collect_interval_ms = DateUtil.nanoToMillis() - lastSysTime;
			// Rounds the elapsed time to the nearest second: 5499 ms gives 5 and 5500 ms gives 6.
			pack.duration = (int) ((pack.collect_interval_ms + 499) / 1000);
			pack.pid = SysJMX.getProcessPID();
			// lastSysTime is reset before the check below, so a skipped cycle's elapsed time is
			// not carried into the next pack.
			lastSysTime = DateUtil.nanoToMillis();
			if (pack.duration <= 0)
				continue;

			{
				if (conf.counter_enabled) {
					this.process(pack);
					processCustom(pack);
					PluginExtraCounter.process(pack);
				}

				try {
					TcpRequestMgr.getInstance().logSelf(pack);
					DataPackSender.send(pack);

					long lastRecvTime = TcpSession.getLastRecvTime();
					if (ConfDebug.debug_counterpack_enabled && (
							CounterPack1.TRACE_WAITING_PACK_COUNT >= ConfDebug.debug_counterpack_factor ||
							lastRecvTime >= ConfDebug.debug_counterpack_recvtime)) {
						traceCounterLog(lastRecvTime);
					}
				} catch (Throwable t) {
					Logger.println("A205", 10, t);
				}
				// These steps run even when counter_enabled is off or sending failed.
				ParamSecurity.reload();
				BlockingDetect.getInstance().save();
				PerfXExecutor.start();
				// log-pack compression starts logsink_zip_defer_time after the JVM and follows the keys
				ZipModLoader.load();

				ThreadDiskUsage.startThread();

				CollectionHolder.gc();
			}
		}
	}

	protected void processCustom(CounterPack1 pack) {
		Configure conf = Configure.getInstance();
		// (re)loads custom_task_jarfile when it is set or changed
		if (conf.custom_task_enabled)
			CustomTaskLoader.load(ICounterTask.class.getClassLoader());
		// Reads customTask once, so a concurrent reassignment cannot swap the task between the
		// null check and the call.
		ICounterTask custom = customTask;
		if (conf.custom_task_enabled 
				&& custom != null) {
			try {
				custom.process(pack);
			} catch (Exception e) {
				Logger.println("CustomCounterTask", custom.getClass().getName() + " " + e);
			}
		}
	}

	protected void traceCounterLog(long lastRecvTime) {
		TcpRequestMgr tcpr = TcpRequestMgr.getInstance();
		StringBuilder sb = new StringBuilder();
		// Two or more packs still waiting is flagged in red.
		if (CounterPack1.TRACE_WAITING_PACK_COUNT >= 2) {
			sb.append(AnsiPrint.red("WARNING "));
		}
		// ANSI escape codes: the first turns the text green and the next resets it.
		sb.append("\u001b[32m");
		sb.append("CounterPack");

		sb.append(" (wait=").append(CounterPack1.TRACE_WAITING_PACK_COUNT);
		if (tcpr.sendDropped1 > 0) {
			sb.append(" drop=").append(tcpr.sendDropped1);
		}
		sb.append(")");

		sb.append("\u001b[0m");
		sb.append(" Q1Size=").append(tcpr.getSizeQue1());
		sb.append(" LastRecvTime=").append(lastRecvTime);
		sb.append("\u001b[32m");
		sb.append(" LocalPort=").append(TcpSession.connection_localport);
		sb.append(" pid=").append(SysJMX.getProcessPID());
		sb.append("\u001b[0m");
		Logger.println(sb.toString());
	}

	/**
	 * Tasks run in list order on the same pack; a task that throws is logged and the rest still
	 * run.
	 */
	private void process(CounterPack1 pack) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pack);
			} catch (Throwable t) {
				Logger.println("CounterExecManager", 10, t);
			}
		}
	}

	/**
	 * Waits at least 2 s, then polls every 200 ms until the wall-clock second is a multiple of
	 * interval. With interval 5 it wakes at seconds ending in 0 or 5.
	 */
	static void sleepx(int interval) {
		long lasttime = System.currentTimeMillis();
		ThreadUtil.sleep(2000);
		while (true) {
			long nowtime = System.currentTimeMillis();
			// The clock moving backwards is always logged when the jump is 3 s or more; smaller
			// jumps are logged only when timecheck_print_enabled is set.
			if (nowtime < lasttime) {
				if (lasttime - nowtime >= 3000) {
					Logger.println("TIMECHECK", 10,
							AnsiPrint.red("fatal warning time-reverse " + (nowtime - lasttime) + "ms"));
				}
				else if (Configure.getInstance().timecheck_print_enabled) {
					Logger.println("TIMECHECK", 10, "warning time-reverse " + (nowtime - lasttime) + "ms");
				}
			}
			lasttime = nowtime;
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / interval) * interval) {
				break;
			}
			ThreadUtil.sleep(200);
		}
	}

}
