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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.ProfileStepPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.BooleanValue;
import valvadex.util.IPUtil;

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
	static final int MAX_LINE = 400;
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
			// a reply is printed whole
			println(now() + " " + indent + "REPLY oid=" + name(p.oid) + " " + p.toFormatString());
		} else {
			int oid = pack instanceof AbstractPack ? ((AbstractPack) pack).oid : 0;
			print(indent + pack.toString().replaceFirst(" oid=-?\\d+", Matcher.quoteReplacement(" oid=" + name(oid))));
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
				sb.append('(').append(text(TextPack.MESSAGE, ((MessageStep) s).hash)).append(')');
			else if (s instanceof HttpcStepX)
				sb.append('(').append(text(TextPack.HTTPC_URL, ((HttpcStepX) s).url)).append(')');
			else if (s instanceof SqlStepX)
				sb.append('(').append(text(TextPack.SQL, ((SqlStepX) s).hash)).append(')');
			sb.append('@').append(s.start_time).append('+').append(s.getElapsed());
		}
		if (steps.length > MAX_STEPS)
			sb.append(", ...");
		return sb.append(']').toString();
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
	 * false as booleans, the rest as text.
	 */
	synchronized ParamPack request(String line) {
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
			String v = parts[i].substring(eq + 1);
			if (v.matches("-?\\d+"))
				p.put(k, Long.parseLong(v));
			else if (v.equals("true") || v.equals("false"))
				p.put(k, new BooleanValue(Boolean.parseBoolean(v)));
			else
				p.put(k, v);
		}
		return p;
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
