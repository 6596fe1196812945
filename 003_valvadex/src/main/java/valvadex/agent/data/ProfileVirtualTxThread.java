/*
 * Turns child transactions split out of a parent trace into profile packs on a daemon worker
 * thread. add() snapshots the parent's counters and the child's steps into a ChildTx and queues
 * it. run() takes each one, builds a TxRecord linked to the parent, rebases step times to the
 * child start and totals step metrics. It then reports the record to MeterService and hands the
 * pack to ZipProfileThread for batching. The queue capacity follows trace_txsplit_queue_size,
 * reapplied whenever configuration changes.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.Step;
import valvadex.lang.step.StepEnum;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.RequestQueue;

public class ProfileVirtualTxThread extends Thread {

	private static ProfileVirtualTxThread instance;

	/**
	 * Creates and starts the single worker on first use; synchronized so that concurrent first
	 * calls start only one thread.
	 */
	public static final synchronized ProfileVirtualTxThread getInstance() {
		if (instance == null) {
			instance = new ProfileVirtualTxThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<ChildTx> queue = new RequestQueue<ChildTx>(ConfTrace.trace_txsplit_queue_size);

	private ProfileVirtualTxThread() {
		ConfObserver.add("ProfileVirtualTxThread", new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_txsplit_queue_size);
			}
		});
	}

	/**
	 * Parent counters are copied at call time, but the steps array is kept by reference, and the
	 * worker later rewrites each step's start_time.
	 */
	public void add(long curTime, String childName, long childtxid, int childStart, int childElapsed, TraceContext p,
			Step[] steps) {
		ChildTx x = new ChildTx();
		x.etime = curTime;
		x.childStart = childStart;
		x.parent_txid = p.txid;
		x.child_txid = childtxid;
		x.steps = steps;
		x.service = childName;
		x.childElapsed = childElapsed;
		x.sql_count = p.sql_count;
		x.sql_time = p.sql_time;
		x.rs_count = p.rs_count;
		// The parent's result-set time is narrowed to int here.
		x.rs_time = (int) p.rs_time;
		x.httpc_count = p.httpc_count;
		x.httpc_time = p.httpc_time;
		x.method_count = p.method_count;
		x.method_time = p.method_time;
		queue.put(x);
	}

	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	static Configure conf = Configure.getInstance();

	public void run() {
		while (true) {
			try {
				ChildTx childTx = queue.get();

				ProfilePack p = new ProfilePack();
				p.pcode = secuMaster.PCODE;
				p.oid = secuMaster.OID;
				p.time = childTx.etime;
				int serviceHash = HashUtil.hash(childTx.service);
				// Registers the hash-to-name text so the numeric service id in the record can be
				// resolved to the name.
				DataTextAgent.SERVICE.add(serviceHash, childTx.service);

				TxRecord tx = new TxRecord();
				tx.txid = childTx.child_txid;
				tx.mcaller = childTx.parent_txid;
				tx.endTime = childTx.etime;
				tx.service = serviceHash;
				tx.elapsed = childTx.childElapsed;
				tx.fields = new MapValue();
				tx.fields.put("ParentTxid", childTx.parent_txid);
				tx.fields.put("TxType", "Virtual");
				// An empty steps array throws here; the catch below swallows it and that child is
				// not sent.
				tx.fields.put("FirstStepIdx", childTx.steps[0].index);

				// A negative childStart skips rebasing and totals, leaving the step counters at
				// their defaults and the parent fields unset.
				if (childTx.childStart >= 0) {
					int sql_count = 0, sql_time = 0;
					int httpc_count = 0, httpc_time = 0;
					int rs_count = 0, rs_time = 0, method_count = 0, method_time = 0;
					for (int i = 0; i < childTx.steps.length; i++) {
						Step sp = childTx.steps[i];
						// Makes step times relative to the child, e.g. a step at 1500 with
						// childStart 1200 becomes 300.
						sp.start_time -= childTx.childStart;
						switch (sp.getStepType()) {
						case StepEnum.SQL_X:
							sql_count++;
							sql_time += sp.getElapsed();
							break;
						case StepEnum.RESULTSET:
							// For result sets the count grows by rows fetched, not by steps.
							rs_count += ((ResultSetStep) sp).fetch;
							rs_time += sp.getElapsed();
							break;
						case StepEnum.HTTPC_X:
							httpc_count++;
							httpc_time += sp.getElapsed();
							break;
						case StepEnum.METHOD_X:
							method_count++;
							method_time += sp.getElapsed();
							break;
						default:
							break;
						}
					}

					tx.sqlCount = sql_count;
					tx.sqlTime = sql_time;
					tx.sqlFetchCount = rs_count;
					tx.sqlFetchTime = rs_time;
					tx.httpcCount = httpc_count;
					tx.httpcTime = httpc_time;
					tx.methodCount = method_count;
					tx.methodTime = method_time;

					// For example, childStart 1200 and childElapsed 800 give ParentElapsed 2000.
					tx.fields.put("ParentElapsed", childTx.childStart + childTx.childElapsed);
					// Parent counters are added only when non-zero; method counters are never
					// copied into fields.
					if (childTx.sql_count > 0) {
						tx.fields.put("ParentSqlCount", childTx.sql_count);
						tx.fields.put("ParentSqlTime", childTx.sql_time);
					}
					if (childTx.httpc_count > 0) {
						tx.fields.put("ParentHttpCallCount", childTx.httpc_count);
						tx.fields.put("ParentHttpCallTime", childTx.httpc_time);
					}
					if (childTx.rs_count > 0) {
						tx.fields.put("ParentFetchCount", childTx.rs_count);
						tx.fields.put("ParentFetchTime", childTx.rs_time);
					}
				}

				MeterService.getInstance().addVirtualTx(tx);

				p.transaction = tx;
				// Steps are serialized after rebasing, so the bytes carry child-relative start
				// times.
				p.steps = Step.toBytes(childTx.steps);
				ZipProfileThread.getInstance().add(p);

			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Per-child snapshot passed from add() to the worker.
	 */
	static class ChildTx {
		long etime;
		int childStart;
		long parent_txid;
		long child_txid;
		Step[] steps;
		String service;
		public int childElapsed;
		public int sql_count;
		public int sql_time;
		public int rs_count;
		public int rs_time;
		public int httpc_count;
		public int httpc_time;
		public int method_count;
		public int method_time;
	}
}
