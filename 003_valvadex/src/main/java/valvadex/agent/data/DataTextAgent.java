package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.TextPack.TextRec;
import valvadex.util.DateUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LongLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

/**
 * The dictionary of texts the packs refer to by hash: each (type, hash) goes to the server once,
 * in TextPacks (through ZipPackThread when text_zip_enabled), and again after reset(), after a
 * change of text_reset and after a reconnect. Texts wait in a queue of text_queue_size; one that
 * finds it full is not marked sent, so a later add tries again.
 */
public class DataTextAgent extends Thread {
	private static DataTextAgent instance;

	/**
	 * Synchronized so only one thread is ever started; it is a daemon and does not keep the JVM
	 * alive.
	 */
	public static final synchronized DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	public static final TextType SERVICE = new TextType(TextPack.SERVICE);
	public static final TextType METHOD = new TextType(TextPack.METHOD);
	public static final TextType HTTPC_URL = new TextType(TextPack.HTTPC_URL);
	public static final TextType HTTPC_HOST = new TextType(TextPack.HTTPC_HOST);
	public static final TextType HTTP_DOMAIN = new TextType(TextPack.HTTP_DOMAIN);
	public static final TextType REFERER = new TextType(TextPack.REFERER);
	public static final TextType USERAGENT = new TextType(TextPack.USERAGENT);
	public static final TextType DBC = new TextType(TextPack.DBC);
	public static final TextType ERROR = new TextType(TextPack.ERROR);
	public static final TextType MTRACE_SPEC = new TextType(TextPack.MTRACE_SPEC);
	public static final TextType MESSAGE = new TextType(TextPack.MESSAGE);
	public static final TextType SQL = new TextType(TextPack.SQL);
	public static final TextType LOGIN = new TextType(TextPack.LOGIN);

	/** Connection URLs (and pool names) by their hash, for the agent's own lookups. */
	public static final IntKeyLinkedMap<String> DbcUrlMap = new IntKeyLinkedMap<String>().setMax(1000);

	public static void dbc(int hash, String url) {
		// Kept locally even when DBC.add finds the queue full, so lookups by hash still find the
		// URL; the map is capped at 1000 entries.
		DbcUrlMap.put(hash, url);
		DBC.add(hash, url);
	}

	public static class TextType {
		private final byte type;

		TextType(byte type) {
			this.type = type;
		}

		public void add(int hash, String text) {
			getInstance().add(type, hash, text);
		}
	}

	private static final int MAX_SENT = 50000;
	private static final int MAX_BATCH = 100;

	private Configure conf = Configure.getInstance();
	/**
	 * Volatile because reset swaps the whole set from other threads while add reads it.
	 */
	private volatile LongLinkedSet sent = new LongLinkedSet().setMax(MAX_SENT);
	private RequestQueue<TextRec> queue = new RequestQueue<TextRec>(conf.text_queue_size);
	private int textReset = conf.text_reset;

	private DataTextAgent() {
		ConfObserver.add("DataTextAgent", new Runnable() {
			public void run() {
				queue.setCapacity(conf.text_queue_size);
				// Only a changed text_reset value forgets the sent texts; any other configuration
				// change just resizes the queue.
				if (conf.text_reset != textReset) {
					textReset = conf.text_reset;
					reset();
				}
			}
		});
	}

	public void add(byte type, int hash, String text) {
		// Type in the high 32 bits, the hash bits in the low 32; the mask stops a negative hash
		// from filling the high half. E.g. type 2, hash -1 gives 0x2FFFFFFFF.
		long key = ((long) type << 32) | (hash & 0xffffffffL);
		// One snapshot for both the test and the mark; a reset in between only makes the text go
		// once more.
		LongLinkedSet s = sent;
		if (s.contains(key))
			return;
		if (queue.put(new TextRec(type, hash, text))) {
			s.put(key);
		}
	}

	/**
	 * Forgets what was sent, so every text goes again when next added.
	 */
	public void reset() {
		// A new set instead of clearing the old one, so add needs no lock around its snapshot.
		sent = new LongLinkedSet().setMax(MAX_SENT);
	}

	public void run() {
		while (true) {
			try {
				TextPack p = new TextPack();
				// Blocks for the first text, then takes what is already waiting, until get(0)
				// returns null or the pack holds 100.
				p.records.add(queue.get());
				TextRec r;
				while (p.records.size() < MAX_BATCH && (r = queue.get(0)) != null) {
					p.records.add(r);
				}
				// The pack's time is when the batch was built, not when its texts were added.
				p.time = DateUtil.currentTime();
				if (conf.text_zip_enabled) {
					ZipPackThread.getInstance().add(p);
				} else {
					DataPackSender.send(p);
				}
			} catch (Throwable t) {
			}
		}
	}
}
