package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

import valvadex.agent.ParamSecurity;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.HttpcRec;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.ProfileStepPack;
import valvadex.lang.pack.SqlRec;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.topology.NODE;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.IPUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;

/**
 * A stand-in for the maker's collection server, which cannot be had. It speaks the agent's session
 * protocol (README, "Wire format"), decodes what agents send with the agent's own valvadex.lang
 * classes and prints one line per pack, the packs inside ZipPacks included, with texts resolved by
 * the agent's dictionary. A line typed on standard input, a command number and key=value pairs
 * (e.g. "22" or "23 file=valvadex-20240101.log"), goes to every connected agent as a control
 * request (ParamPack); the agent's reply is printed as REPLY.
 *
 * It gives no session key, so the agents send in plain (their pass-through cipher).
 *
 * Usage: java -cp valvadex-1.0.0.jar:valvadex-stubs-1.0.0.jar stubs.CollectorServer [port]
 * (port 6600 by default, bound to 127.0.0.1)
 */
public class CollectorServer {
	static final byte HELLO = 0;
	static final byte PACK = 1;
	static final byte PACK_HIDE = 2;
	static final int MAX_LINE = 4000;
	static final int MAX_STEPS = 20;

	private final Map<Long, String> texts = new ConcurrentHashMap<Long, String>();
	private final List<Agent> agents = new CopyOnWriteArrayList<Agent>();
	private long requestSeq;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6600;
		new CollectorServer().serve(port);
	}

	void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		print("collection server stand-in on 127.0.0.1:" + port
				+ " (type a control request: <command> [key=value ...])");
		Thread console = new Thread(new Runnable() {
			public void run() {
				console(System.in);
			}
		}, "console");
		console.setDaemon(true);
		console.start();
		while (true) {
			final Agent a = new Agent(server.accept());
			agents.add(a);
			new Thread(new Runnable() {
				public void run() {
					a.read();
				}
			}, "agent-" + a.socket.getPort()).start();
		}
	}

	class Agent {
		final Socket socket;
		final DataOutputStream out;
		int oid;

		Agent(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		void read() {
			print("connection from " + socket.getRemoteSocketAddress());
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int len = in.readInt();
					byte kind = in.readByte();
					byte[] body = new byte[len];
					in.readFully(body);
					Pack p = new DataInputX(body).readPack();
					if (kind == HELLO) {
						hello((ParamPack) p);
					} else if (kind == PACK || kind == PACK_HIDE) {
						show(p, "", 0);
					} else {
						print("frame of unknown kind " + kind + " (" + len + " bytes)");
					}
				}
			} catch (EOFException e) {
				print("agent " + name(oid) + " disconnected");
			} catch (IOException e) {
				print("agent " + name(oid) + ": " + e);
			} finally {
				agents.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		void hello(ParamPack p) {
			oid = p.oid;
			texts.put(key(TextPack.ONAME, p.oid), p.getText("oname"));
			print("HELLO oid=" + name(p.oid) + " ip=" + p.getText("ip") + " pid=" + p.getLong("pid") + " version="
					+ p.getText("version") + " pcode=" + p.pcode);
		}

		synchronized void send(ParamPack p) throws IOException {
			byte[] b = DataOutputX.toBytes(p);
			out.writeInt(b.length);
			out.writeByte(PACK);
			out.write(b);
			out.flush();
		}
	}

	/**
	 * Prints the pack; the packs inside a ZipPack carry no oid of their own (outerOid is the
	 * ZipPack's).
	 */
	void show(Pack pack, String indent, int outerOid) throws IOException {
		if (pack instanceof AbstractPack && ((AbstractPack) pack).oid == 0) {
			((AbstractPack) pack).oid = outerOid;
		}
		if (pack instanceof ZipPack) {
			ZipPack z = (ZipPack) pack;
			print(indent + "ZipPack oid=" + name(z.oid) + " records=" + z.recordCount + " status=" + z.status
					+ " bytes=" + z.records.length);
			if (z.status != 0 && z.status != 1) {
				print(indent + "  (compression " + z.status + " is not the default one: records not shown)");
				return;
			}
			byte[] records = z.status == 1 ? gunzip(z.records) : z.records;
			DataInputX in = new DataInputX(records);
			for (int i = 0; i < z.recordCount; i++) {
				show(in.readPack(), indent + "  ", z.oid);
			}
		} else if (pack instanceof TextPack) {
			TextPack t = (TextPack) pack;
			for (TextPack.TextRec r : t.records) {
				texts.put(key(r.type, r.hash), r.text);
			}
			print(indent + "TextPack oid=" + name(t.oid) + " " + t.records);
		} else if (pack instanceof ProfilePack) {
			ProfilePack p = (ProfilePack) pack;
			StringBuilder sb = new StringBuilder(indent).append("ProfilePack oid=").append(name(p.oid));
			if (p.transaction != null) {
				sb.append(" txid=").append(p.transaction.txid);
				if (p.transaction.mtid != 0)
					sb.append(" mtid=").append(p.transaction.mtid).append(" caller=").append(p.transaction.mcaller)
							.append('/').append(p.transaction.mcallerStepId);
				sb.append(" service=").append(text(TextPack.SERVICE, p.transaction.service));
				sb.append(" elapsed=").append(p.transaction.elapsed);
				sb.append(" status=").append(p.transaction.status);
				sb.append(" method=").append(p.transaction.http_method).append(" ip=")
						.append(IPUtil.toString(p.transaction.ipaddr)).append(" user=").append(p.transaction.wclientId);
				sb.append(" sql=").append(p.transaction.sqlCount).append(" httpc=").append(p.transaction.httpcCount);
				if (p.transaction.error != 0)
					sb.append(" error=").append(text(TextPack.ERROR, (int) p.transaction.error));
			}
			print(sb.append(' ').append(steps(p.steps)).toString());
		} else if (pack instanceof ProfileStepPack) {
			ProfileStepPack p = (ProfileStepPack) pack;
			print(indent + "ProfileStepPack oid=" + name(p.oid) + " txid=" + p.txid + " split=" + p.splitIndex + " "
					+ steps(p.steps));
		} else if (pack instanceof ParamPack && ((ParamPack) pack).response) {
			ParamPack p = (ParamPack) pack;
			// a reply is printed whole; the topology of command 27 comes as a blob
			println(now() + " " + indent + "REPLY oid=" + name(p.oid) + " " + p.toFormatString());
			if (p.get("node") instanceof BlobValue) {
				println(new NODE().read(new DataInputX(((BlobValue) p.get("node")).value)).toString());
			}
		} else {
			int oid = pack instanceof AbstractPack ? ((AbstractPack) pack).oid : 0;
			print(indent + pack.toString().replaceFirst(" oid=-?\\d+", Matcher.quoteReplacement(" oid=" + name(oid)))
					+ stat(pack));
		}
	}

	/**
	 * The steps in short form: kind@start+elapsed, with the text of the method, message, URL or
	 * connection when the dictionary has it.
	 */
	String steps(byte[] b) throws IOException {
		Step[] steps = b == null ? new Step[0] : Step.toObjects(b);
		StringBuilder sb = new StringBuilder("steps(").append(steps.length).append(")[");
		for (int i = 0; i < steps.length && i < MAX_STEPS; i++) {
			Step s = steps[i];
			if (i > 0)
				sb.append(", ");
			sb.append(s.getClass().getSimpleName().replaceAll("Step(X)?$", ""));
			if (s instanceof MethodStepX)
				sb.append('(').append(text(TextPack.METHOD, ((MethodStepX) s).hash)).append(')');
			else if (s instanceof MessageStep)
				sb.append('(').append(text(TextPack.MESSAGE, ((MessageStep) s).hash))
						.append(((MessageStep) s).desc == null ? "" : " " + ((MessageStep) s).desc).append(')');
			else if (s instanceof HttpcStepX)
				httpc(sb, (HttpcStepX) s);
			else if (s instanceof SqlStepX)
				sql(sb, (SqlStepX) s);
			else if (s instanceof DBCStep)
				sb.append('(').append(text(TextPack.DBC, ((DBCStep) s).hash)).append(')');
			else if (s instanceof ResultSetStep)
				sb.append("(fetch=").append(((ResultSetStep) s).fetch).append(')');
			else if (s instanceof SocketStep)
				sb.append('(').append(IPUtil.toString(((SocketStep) s).ipaddr)).append(':')
						.append(((SocketStep) s).port).append(error(((SocketStep) s).error)).append(')');
			sb.append('@').append(s.start_time).append('+').append(s.getElapsed());
		}
		if (steps.length > MAX_STEPS)
			sb.append(", ...");
		return sb.append(']').toString();
	}

	/** The records of the statistics of SQL, outgoing calls and remote IPs; "" for other packs. */
	String stat(Pack pack) {
		StringBuilder sb = new StringBuilder();
		if (pack instanceof StatSqlPack) {
			for (SqlRec r : ((StatSqlPack) pack).records)
				sb.append("\n    ").append(text(TextPack.SQL, r.sql)).append(" dbc=").append(text(TextPack.DBC, r.dbc))
						.append(" count=").append(r.count_total).append(" error=").append(r.count_error)
						.append(" fetch=").append(r.fetch_count).append(" update=").append(r.update_count)
						.append(" time=").append(r.time_sum);
		} else if (pack instanceof StatHttpcPack) {
			for (HttpcRec r : ((StatHttpcPack) pack).records)
				sb.append("\n    ").append(text(TextPack.HTTPC_URL, r.url)).append(' ')
						.append(text(TextPack.HTTPC_HOST, r.host)).append(':').append(r.port).append(" count=")
						.append(r.count_total).append(" error=").append(r.count_error).append(" time=").append(r.time_sum);
		} else if (pack instanceof StatRemoteIpPack) {
			IntIntMap ips = ((StatRemoteIpPack) pack).iptable;
			for (IntEnumer en = ips.keys(); en.hasMoreElements();) {
				int ip = en.nextInt();
				sb.append(' ').append(IPUtil.toString(ip)).append('=').append(ips.get(ip));
			}
		}
		return sb.toString();
	}

	void httpc(StringBuilder sb, HttpcStepX s) {
		sb.append('(').append(text(TextPack.HTTPC_URL, s.url)).append(' ').append(text(TextPack.HTTPC_HOST, s.host))
				.append(':').append(s.port).append(" status=").append(s.status).append(" stepId=").append(s.stepId)
				.append(error(s.error)).append(')');
	}

	/** The literals and bound values are read back with the parameter key (security.conf, default). */
	void sql(StringBuilder sb, SqlStepX s) {
		sb.append('(').append(text(TextPack.SQL, s.hash)).append(" dbc=").append(text(TextPack.DBC, s.dbc));
		if (s.p1 != null && s.p1.length > 0)
			sb.append(" literals=").append(new String(ParamSecurity.encrypt(s.p1.clone(), new BYTE())));
		if (s.p2 != null && s.p2.length > 0)
			sb.append(" params=").append(new String(ParamSecurity.encrypt(s.p2.clone(), new BYTE())));
		sb.append(error(s.error)).append(')');
	}

	String error(long hash) {
		return hash == 0 ? "" : " error=" + text(TextPack.ERROR, (int) hash);
	}

	void console(InputStream input) {
		BufferedReader r = new BufferedReader(new InputStreamReader(input));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				ParamPack p;
				try {
					p = request(line);
				} catch (NumberFormatException e) {
					print("usage: <command number> [key=value ...]");
					continue;
				} catch (IOException e) {
					print("cannot read " + e.getMessage());
					continue;
				}
				if (agents.isEmpty()) {
					print("no agent connected");
				}
				for (Agent a : agents) {
					try {
						a.send(p);
						print("REQUEST id=" + p.id + " requestId=" + p.requestId + " to " + name(a.oid));
					} catch (IOException e) {
						print("request to " + name(a.oid) + ": " + e);
					}
				}
			}
		} catch (IOException e) {
			print("console: " + e);
		}
	}

	/**
	 * "23 file=x.log pos=0": the command number, then parameters; numbers go as numbers, true and
	 * false as booleans, [a,b] as a list, @path as a blob of that file's bytes, the rest as text. A
	 * key with a dot puts an entry in a map: "14 config.log_keep_days=3 config.x=" sends the map
	 * config.
	 */
	synchronized ParamPack request(String line) throws IOException {
		String[] parts = line.split("\\s+");
		ParamPack p = new ParamPack();
		p.id = Integer.parseInt(parts[0]);
		p.requestId = ++requestSeq;
		p.time = System.currentTimeMillis();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq <= 0)
				continue;
			String k = parts[i].substring(0, eq);
			Value v = value(parts[i].substring(eq + 1));
			int dot = k.indexOf('.');
			if (dot > 0) {
				Value m = p.get(k.substring(0, dot));
				if (m instanceof MapValue == false) {
					m = new MapValue();
					p.put(k.substring(0, dot), m);
				}
				((MapValue) m).put(k.substring(dot + 1), v);
			} else {
				p.put(k, v);
			}
		}
		return p;
	}

	static Value value(String v) throws IOException {
		if (v.startsWith("@"))
			return new BlobValue(Files.readAllBytes(Paths.get(v.substring(1))));
		if (v.startsWith("[") && v.endsWith("]")) {
			ListValue list = new ListValue();
			for (String e : v.substring(1, v.length() - 1).split(",")) {
				if (e.length() > 0)
					list.add(value(e));
			}
			return list;
		}
		if (v.matches("-?\\d+"))
			return new DecimalValue(Long.parseLong(v));
		if (v.equals("true") || v.equals("false"))
			return new BooleanValue(Boolean.parseBoolean(v));
		return new TextValue(v);
	}

	private static long key(byte type, int hash) {
		return ((long) type << 32) | (hash & 0xffffffffL);
	}

	String text(byte type, int hash) {
		String t = texts.get(key(type, hash));
		return t == null ? Integer.toString(hash) : t;
	}

	String name(int oid) {
		String t = texts.get(key(TextPack.ONAME, oid));
		return t == null ? Integer.toString(oid) : oid + "(" + t + ")";
	}

	private static byte[] gunzip(byte[] b) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(b));
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length * 4);
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss");

	static void print(String s) {
		if (s.length() > MAX_LINE)
			s = s.substring(0, MAX_LINE) + "...";
		println(now() + " " + s);
	}

	static synchronized String now() {
		return TIME.format(new Date());
	}

	static synchronized void println(String s) {
		System.out.println(s);
	}
}
