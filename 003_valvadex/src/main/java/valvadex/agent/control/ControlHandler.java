/*
 * Runs one daemon worker thread that drains a bounded queue of control packs and carries out
 * remote control commands against the running JVM and agent. Callers get the lazily created
 * singleton through getInstance, which also starts the thread, and hand packs to add. run takes
 * them one at a time, so commands run one after another on that thread. process accepts only
 * parameter packs and passes them to handle, which switches on their id; each case reads request
 * fields from the same ParamPack, writes result or error entries back into it, and in most cases
 * sends p.response() through DataPackSender.
 */
package valvadex.agent.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.control.ds.ConnPoolStatusProxy;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.ToolsMainFactory;
import valvadex.agent.topology.StatusDetector;
import valvadex.agent.trace.MethodStat;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.httpc.urlnorm.HttpcURLNormBuilder;
import valvadex.agent.trace.urlnorm.UrlNormPathTreeBuilder;
import valvadex.agent.util.HomeUtil;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.topology.NODE;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;
import valvadex.util.RequestQueue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ControlHandler extends Thread {
	/**
	 * Holds the single started handler; it is read and written only inside the synchronized
	 * getInstance.
	 */
	private static ControlHandler instance;

	/**
	 * Synchronized so that two concurrent first callers cannot create and start two threads;
	 * setDaemon is called before start, as Thread requires, so this thread does not keep the JVM
	 * alive.
	 */
	public final static synchronized ControlHandler getInstance() {
		if (instance == null) {
			instance = new ControlHandler();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	/**
	 * Hands the pack to the worker thread through the queue; what happens when all 100 slots are
	 * taken is decided by RequestQueue.put.
	 */
	public void add(Pack p) {
		queue.put(p);
	}

	/**
	 * Bounded to 100 pending packs; although declared after the methods, it is initialised during
	 * construction, before getInstance calls start, so run never sees it null.
	 */
	private RequestQueue<Pack> queue = new RequestQueue<Pack>(100);

	/**
	 * Loops for the life of the thread; catching Throwable around process keeps one failing
	 * command from ending the loop, and the failure is logged instead.
	 */
	public void run() {
		while (true) {
			Pack p = queue.get();
			try {
				process(p);
			} catch (Throwable t) {
				Logger.println("A220", 10, t);
			}
		}
	}

	/**
	 * Only PARAM packs carry commands; a pack of any other type is logged and dropped without a
	 * reply.
	 */
	private void process(Pack p) {
		switch (p.getPackType()) {
		case PackEnum.PARAM: // param pack
			handle((ParamPack) p);
			break;
		default:
			Logger.println("A221", 10, p);
		}
	}

	/**
	 * Shared configuration read by command 12 and getSysEnv; cases 14 and 17 shadow it with a
	 * local taken from the same getInstance call.
	 */
	Configure conf=Configure.getInstance();
	/**
	 * The variable m is declared in case 4 and reused by later cases, which compiles because each
	 * of them assigns it before use; an id with no case matches nothing and gets no reply.
	 */
	private void handle(ParamPack p) {
		// p.id selects the control command; each command answers with a response pack
		switch (p.id) {
		case 4:
			MapValue m = CmdConfig.readConfig();
			p.setMapValue(m);
			DataPackSender.sendResponseHide(p.response());
			break;
		case 7:
			m = ThreadUtil.getThreadList();
			p.put("thread_list", m);
			DataPackSender.sendResponseHide(p.response());
			break;
		case 8: {
			long threadId = p.getLong("thread_id");
			m = ThreadUtil.getThreadDetail(threadId);
			// The detail map is keyed by the thread id as a string, e.g. thread_id 42 is stored
			// under "42", so the caller finds it by the id it asked for.
			p.put("" + threadId, m);
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 9: {
			long thread_id = p.getLong("thread_id");
			long txid = p.getLong("txid");
			// When txid is zero the profile_seq field is used as the transaction id instead; the
			// call stack is still keyed by thread_id, not by the txid.
			if (txid == 0) {
				txid = p.getLong("profile_seq");
			}
			m = new MapValue();
			Value stack = ActiveTx.getCallStackOnly(txid);
			m.put("callstack", stack);
			p.put("" + thread_id, m);
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 10: {
			String filter = p.getText("filter");
			try {
				// A failure of the heap histogram tool becomes an error entry, and the response is
				// sent either way.
				ListValue ll = ToolsMainFactory.heaphisto(filter);
				p.put("heaphisto", ll);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;

		case 11: {
			String filter = p.getText("filter");
			try {
				MapValue cl = ClassCtrHelper.getLoadedClassList(filter);
				p.put("classlist", cl);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;

		case 12:
			try {
				m = new MapValue();
				// Keys are visited in sorted order, and each property is kept only if its
				// lower-cased key is absent from agent_env_ignore_keys, so "User.Name" is checked
				// as "user.name".
				if (conf.agent_env_jvm_enabled) {
					Properties pp = System.getProperties();
					String[] keys = SortUtil.sort_string(pp.keys(), pp.size());
					for (String key : keys) {
						if (conf.agent_env_ignore_keys.hasKey(key.toLowerCase()) == false) {
							String value = pp.getProperty(key);
							m.put(key, new TextValue(value));
						}
					}
				}
				if (conf.agent_env_system_enabled) {
					getSysEnv(m);
				}
				// When both sources are disabled or every key was filtered out, a single
				// AgentEnv=disabled entry is sent instead of an empty map.
				if (m.size() == 0) {
					m.put("AgentEnv", "disabled");
				}
				p.put("env", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
			break;
		case 13: {
			try {
				Runtime rt = Runtime.getRuntime();
				// Used memory is total minus free, sampled before and after System.gc(); with
				// total 512 MB and free 200 MB, used is 312 MB. System.gc is only a request, so
				// the after values can match the before values.
				long total = rt.totalMemory();
				long used = total - rt.freeMemory();
				System.gc();
				long total2 = rt.totalMemory();
				long used2 = total2 - rt.freeMemory();
				m = new MapValue();
				m.put("before-t", total);
				m.put("before-u", used);
				m.put("after-t", total2);
				m.put("after-u", used2);
				p.put("gc", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 14: {
			try {
				Configure conf = Configure.getInstance();
				// An incoming config map edits the agent property file: keys with empty text are
				// removed and the rest are set, so {a:"1", b:""} sets a=1 and removes b. If config
				// is not a map the cast throws and the catch turns it into an error entry.
				m = (MapValue) p.get("config");
				if (m != null) {
					List<String> removes = new ArrayList<String>();
					List<String> keys = new ArrayList<String>();
					List<String> values = new ArrayList<String>();
					StringEnumer en = m.keys();
					while (en.hasMoreElements()) {
						String key = en.nextString();
						String value = m.getText(key);
						if (StringUtil.isEmpty(value)) {
							removes.add(key);
						} else {
							keys.add(key);
							values.add(value);
						}
					}
					ConfigMake.reset(conf.getPropertyFile(), keys, values, removes);
				}
				// The file is read back after any edit, so the reply shows what was written; when
				// no config map is sent this just returns the current file.
				m = ConfigMake.load(conf.getPropertyFile());
				p.put("config", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 15: {
			ListValue list = p.getList("sockets");
			String cmd = p.getText("cmd");
			try {
				// A missing cmd or sockets list, or an unknown cmd, skips the change but still
				// returns the current socket list.
				if (cmd != null && list != null) {
					if ("set".equals(cmd)) {
						SocketHelper.setStackOrder(list);
					} else if ("unset".equals(cmd)) {
						SocketHelper.unsetStackOrder(list);
					} else if ("clear".equals(cmd)) {
						SocketHelper.clearStack(list);
					}
				}
				m = SocketHelper.getSocketList();
				if (m != null) {
					p.put("order", m);
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;

		case 16: {
			boolean isBytes = p.getBoolean("is_body");
			boolean detail = p.getBoolean("detail");
			String classname = p.getText("classname");
			// Classes in the valvadex package never take the byte-returning path; for them only
			// the text description is returned.
			boolean isValvadex = classname != null && classname.startsWith("valvadex.");
			try {
				if (isBytes && isValvadex == false) {
					ClassCtrHelper.ClassInfo info = ClassCtrHelper.getClassInfoBin(classname, detail);
					if (info != null) {
						p.put("class", info.txt);
						if (info.bytes != null) {
							p.put("bytes", new BlobValue(info.bytes));
						}
					}
				} else {
					String mm = ClassCtrHelper.getClassInfo(classname, detail);
					p.put("class", mm);
				}
			} catch (Throwable t) {
				Logger.println("LOADED_CLASS_DETAIL", 10000, t);
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 17: {
			Configure conf = Configure.getInstance();
			String classname = p.getText("classname");
			// The profile text is cut at "("; when that leaves a method name, it is added to
			// hook_method_patterns and the class to redefine is taken from that name cut at ".".
			String hook_method = StringUtil.cutOut(p.getText("profile"), "(");
			if (StringUtil.isNotEmpty(hook_method)) {
				// When tracing from stacks is enabled, the request is refused before the property
				// file is touched, and the early break skips the redefine below.
				if (ConfTrace.trace_from_stack_enabled) {
					p.put("error", "Profile-from-stack, not allowed");
					DataPackSender.sendResponseHide(p.response());
					break;
				}
				boolean ok = ConfigMake.addProfile(conf.getPropertyFile(), "hook_method_patterns", hook_method);
				// The configuration reloads only when addProfile reports success, so the new
				// pattern is in effect before the class is redefined.
				if (ok) {
					conf.reload();
				}
				classname = StringUtil.cutOut(hook_method, ".");
			}
			try {
				// A non-null return is an error text; null means the redefine succeeded and the
				// reply carries message "ok".
				String error = ClassCtrHelper.getClassRedefine(classname);
				if (error != null) {
					p.put("error", error);
				} else {
					p.put("message", "ok");
				}
			} catch (Throwable t) {
				Logger.println("redefine: " + classname + " " + t);
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 18:
			try {
				String[] jarSet = HomeUtil.getTraceJarFiles();
				p.put("files", new ListValue().add(jarSet));
				p.put("ok", new BooleanValue(true));

			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
			break;
		case 19:
			try {
				// An upload arrives in pieces: a message with a blob writes that data at pos in
				// file, and a message with no data but a non-zero crc and a positive size passes
				// both to HomeUtil.done; any other combination is answered as invalid data.
				String file = p.getText("file");
				long pos = p.getLong("pos");
				Value v = p.get("data");
				long size = p.getLong("size");
				int crc = p.getInt("crc");
				// 60: blob value type
				if (file != null && v != null && v.getValueType() == ValueEnum.BLOB) {
					byte[] data = ((BlobValue) v).value;
					HomeUtil.save(file, pos, data);
					p.put("ok", new BooleanValue(true));
				} else if (crc != 0 && size > 0 && v == null) {
					HomeUtil.done(file, size, crc);
					p.put("ok", new BooleanValue(true));
				} else {
					p.put("error", "invalid data");
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
			break;
		case 20:
			try {
				String jarName = p.getText("file");
				if (jarName != null) {
					HomeUtil.delete(jarName);
				}
				p.put("ok", new BooleanValue(true));
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
			break;
		case 21:
			// Resets DataTextAgent and, unlike the cases around it, sends no response.
			DataTextAgent.getInstance().reset();
			break;
		case 22: {
			MapValue names = Logger.getLogFiles();
			p.put("files", names);
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 23: {
			String file = p.getText("file");
			long endpos = p.getLong("pos");
			long length = p.getLong("length");
			// The read length is capped at 8000 whatever the request asks for, so a request for
			// 20000 reads 8000.
			length = Math.min(length, 8000);
			Logger.LogData log = Logger.read(file, endpos, length);
			if (log != null) {
				p.put("before", log.before);
				p.put("next", log.next);
				p.put("text", log.text);
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 24: {
			long threadId = p.getLong("thread_id");
			String skey = p.getText("skey");
			// status uses HTTP-style codes: 401 when the skey check fails, 400 when no traced
			// thread has this id, 204 for an unknown action, 200 after an action, and 500 if the
			// action throws.
			int status = 500;
			if (ParamSecurity.isSafeThreadKill(skey)) {
				String action = p.getText("action");
				try {
					// Only threads known to TraceContextManager can be acted on; the one-second
					// sleep after each action gives the thread time to react before its detail is
					// read below.
					TraceContext ctx = TraceContextManager.findThread(threadId);
					if (ctx != null && ctx.thread != null) {
						if ("interrupt".equalsIgnoreCase(action)) {
							ctx.thread.interrupt();
							ThreadUtil.sleep(1000);
							status = 200;
						} else if ("stop".equalsIgnoreCase(action)) {
							String msg = "THREAD STOP id=" + ctx.thread.getId() + " name=" + ctx.thread.getName();
							Logger.println(msg);
							ctx.thread.stop();
							ThreadUtil.sleep(1000);
							status = 200;
						} else if ("resume".equalsIgnoreCase(action)) {
							ctx.thread.resume();
							ThreadUtil.sleep(1000);
							status = 200;
						} else if ("suspend".equalsIgnoreCase(action)) {
							ctx.thread.suspend();
							ThreadUtil.sleep(1000);
							status = 200;
						} else {
							status = 204;
						}
					} else {
						status = 400;
					}
				} catch (Throwable t) {
					status = 500;
				}
			} else {
				status = 401;
			}

			// Thread detail is read after the action whatever the status, so the reply shows the
			// thread's state after any interrupt, stop, resume or suspend.
			m = ThreadUtil.getThreadDetail(threadId);
			m.put("status", status);
			p.put("" + threadId, m);
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 25: {
			// mintime and maxcount are passed to ActiveTx to limit which active transactions are
			// listed and how many.
			int maxcount = p.getInt("maxcount");
			int mintime = p.getInt("mintime");
			m = ActiveTx.getActiveTxList(mintime, maxcount);
			p.put("active", m);
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 26: {
			long txid = p.getLong("txid");
			// As in command 9, a zero txid falls back to another field, here profile.
			if (txid == 0) {
				txid = p.getLong("profile");
			}
			m = ActiveTx.getActiveTxDetail(txid);
			p.put("detail", m);
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 27: {
			// A new StatusDetector runs for each request; its node is sent serialised as a blob,
			// and no node entry is added when it returns null.
			NODE node = new StatusDetector().process();
			if (node != null) {
				p.put("node", new BlobValue(node.toBytes()));
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 31: {
			MapValue names = ThreadDump.getDumpFiles();
			p.put("files", names);
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 32: {
			String file = p.getText("file");
			String log = ThreadDump.read(file);
			if (log != null) {
				p.put("text", log);
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 37:
			try {
				ToolsMainFactory.threadDump(p);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
			break;
		case 38: {
			try {
				String cmd = p.getText("cmd");
				// dump runs only when heapdump_enabled is set, list returns the existing dump
				// files, and any other cmd, or none, gets a reply with no result entries.
				if (cmd != null && cmd.equals("dump")) {
					if (Configure.getInstance().heapdump_enabled) {
						String error = AgentHeapDump.callHeapDump(p);
						if (error != null) {
							p.put("error", error);
						}
					} else {
						p.put("error", "heap dump disabled");
					}
				} else if (cmd != null && cmd.equals("list")) {
					MapValue list = AgentHeapDump.listHeapDump();
					p.put("files", list);
					p.put("ok", new BooleanValue(true));
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 44:
			try {
				String type = p.getText("type");
				// A missing type is handled as service. #reset replaces the stored URL set instead
				// of adding to it, and the path tree is rebuilt only when #rebuild is set or the
				// set reports a change; adding URLs that are already known, with rebuild false,
				// leaves the tree as it is. ok is set even when no urls are sent.
				if (type == null || "service".equals(type)) {
					boolean rebuild = p.getBoolean("#rebuild");
					boolean reset = p.getBoolean("#reset");
					ListValue urls = (ListValue) p.remove("urls");
					if (urls != null) {
						if (!reset) {
							boolean ischanged = UrlNormPathTreeBuilder.urlNormMap.addUrls(urls);
							if (ConfDebug.debug_urlnorm)
								Logger.yellow("UrlNorm",
										"addUrls() urls=" + urls.size() + " ischanged=" + ischanged + " rebuild=" + rebuild);
							if (rebuild || ischanged)
								UrlNormPathTreeBuilder.build("ServerRequest", null);
						} else {
							boolean ischanged = UrlNormPathTreeBuilder.urlNormMap.resetUrls(urls);
							if (ConfDebug.debug_urlnorm)
								Logger.yellow("UrlNorm",
										"resetUrls() urls=" + urls.size() + " ischanged=" + ischanged + " rebuild=" + rebuild);
							if (rebuild || ischanged)
								UrlNormPathTreeBuilder.build("ServerRequest", null);
						}

					}
					p.put("ok", new BooleanValue(true));

				} else if ("httpc".equals(type)) {
					boolean rebuild = p.getBoolean("#rebuild");
					boolean reset = p.getBoolean("#reset");
					ListValue urls = (ListValue) p.remove("urls");
					if (urls != null) {
						if (!reset) {
							boolean ischanged = HttpcURLNormBuilder.urlNormMap.addUrls(urls);
							if (ConfDebug.debug_urlnorm)
								Logger.yellow("UrlNorm",
										"addHttpUrls() urls=" + urls.size() + " ischanged=" + ischanged + " rebuild=" + rebuild);
							if (rebuild || ischanged)
								HttpcURLNormBuilder.build("ServerRequest");
						} else {
							boolean ischanged = HttpcURLNormBuilder.urlNormMap.resetUrls(urls);
							if (ConfDebug.debug_urlnorm)
								Logger.yellow("UrlNorm",
										"resetHttpcUrls() urls=" + urls.size() + " ischanged=" + ischanged + " rebuild=" + rebuild);
							if (rebuild || ischanged)
								HttpcURLNormBuilder.build("ServerRequest");
						}

					}
					p.put("ok", new BooleanValue(true));

				} else {
					p.put("error", "not supported type: " + type);
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
			break;
		case 46: {
			String dbtype = p.getText("dbtype");
			long sid = p.getLong("sid");
			long serial = p.getLong("serial");
			// When ActiveDBTxForSID returns null the reply carries no detail entry.
			m = ActiveDBTxForSID.getActiveTxList(dbtype, sid, serial);
			if (m != null) {
				p.put("detail", m);
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;
		case 105: {
			String filter = p.getText("filter");
			try {
				MapValue cl = CollectionHolder.getList(filter);
				p.put("result", cl);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.response());
		}
			break;

		case 301:
			String context = p.getText("context");
			String name = p.getText("name");
			String key = p.getText("key");
			// A null result from the pool status lookup is reported as not supported.
			MapValue ds = ConnPoolStatusProxy.getDataSourceInfo(context, name, key);
			if (ds != null) {
				p.put("result", ds);
				p.put("ok", new BooleanValue(true));
			} else {
				p.put("error", "not supported");
			}
			DataPackSender.sendResponseHide(p.response());
			break;

		case 302:
			int index = p.getInt("index");
			int max = p.getInt("max");
			boolean reset = p.getBoolean("reset");
			String filter = p.getText("filter");
			MapValue table = MethodStat.getEntry(index, max, filter);
			if (table != null) {
				p.put("result", table);
			}
			// MethodStat is cleared only after the requested page has been read, so the caller
			// receives the figures before they are reset.
			if (reset) {
				MethodStat.reset();
			}
			DataPackSender.sendResponseHide(p.response());
			break;

		case 303:
			String cmd = p.getText("cmd");
			filter = p.getText("filter");
			// Only cmd "get", or no cmd, returns the blocking list; any other cmd gets a reply
			// with no result.
			if ("get".equals(cmd) || cmd == null) {
				table = BlockingDetect.getInstance().getList(filter);
				if (table != null) {
					p.put("result", table);
				}
			}
			DataPackSender.sendResponseHide(p.response());
			break;

		}
	}

	/**
	 * Adds environment variables in sorted key order with the same lower-case ignore-key filter,
	 * each prefixed "(env) " so it stays apart from a JVM property of the same name. Any failure,
	 * such as a SecurityException from System.getenv, is swallowed and the entries added so far
	 * stay in the map.
	 */
	private void getSysEnv(MapValue m) {
		try {
			Map<String, String> env = System.getenv();
			String[] keys = SortUtil.sort_string(env.keySet().iterator(), env.size());
			for (String key : keys) {
				if (conf.agent_env_ignore_keys.hasKey(key.toLowerCase()) == false) {
					String value = env.get(key);
					m.put("(env) " + key, new TextValue(value));
				}
			}
		} catch (Throwable e) {
		}
	}

}
