/*
 * Serialises one interval's counters in a fixed order. write puts the AbstractPack header, then
 * the scalar fields, then each optional array or map as a count followed by its entries, with -1
 * for null; after that come further scalars, the HTTP-call block, the SQL block and the two pool
 * maps. read consumes exactly the same sequence. TxMeter is the shared four-field record in every
 * meter map, and each map shape has its own private writer and reader pair.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

/**
 * The agent's counters of one collection interval, with the transactions of its callers metered
 * per calling agent (txcaller_oid_meter, same project), per other-project agent
 * (txcaller_poid_meter) and per other-project kind (txcaller_group_meter).
 */
public class CounterPack1 extends AbstractPack {
	/** Counter packs still waiting to be sent; kept by the sender, printed by the counter debug log. */
	public static volatile int TRACE_WAITING_PACK_COUNT;

	public long collect_interval_ms;
	public int duration;
	public int pid;

	public int service_count;
	public long service_time_sum;
	public int service_error;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public int apdex_total;
	public float tx_dbc_time;
	public float tx_sql_time;
	public float tx_httpc_time;
	public float arrival_rate;
	public float tps;
	public int resp_time;
	public int resp90;
	public int resp95;
	public long time_sqr_sum;
	public float cpu;
	/**
	 * The array's length goes on the wire, so any size travels, but each element is a short, from
	 * -32768 to 32767.
	 */
	public short[] active_tx_slice;

	/**
	 * This map is keyed by the caller's oid as an int, while the PKIND and POID maps travel as
	 * their two key fields rather than as objects.
	 */
	public IntKeyLinkedMap<TxMeter> txcaller_oid_meter;
	public LinkedMap<PKIND, TxMeter> txcaller_group_meter;
	public LinkedMap<POID, TxMeter> txcaller_poid_meter;
	/**
	 * This is a single meter, so it is sent behind a boolean flag rather than a count.
	 */
	public TxMeter txcaller_unknown;

	// Filled by the counter tasks. Percentages are 0 to 100, times in ms, sizes in bytes.
	public int active_tx_count;
	public int realtime_user;
	public int gc_count;
	public long gc_time;
	public long heap_use;
	public long heap_tot;
	public long heap_max;
	public float cpu_proc;
	public long proc_mem;
	public float cpu_sys;
	public float cpu_usr;
	public float mem;
	public float swap;
	public float disk;
	public int thread_count;
	public int fd_count;
	public int threadpool_active;
	public int threadpool_queue;

	public int httpc_count;
	public long httpc_time;
	public int httpc_error;
	/** Per remote host hash: the interval's calls, and in actx the calls active at its end. */
	public IntKeyLinkedMap<TxMeter> httpc_host_meter;
	/** Per remote host hash: active calls by elapsed slice (under 3 s, under 8 s, longer). */
	public IntKeyLinkedMap<short[]> httpc_active_slice;

	public int sql_count;
	public long sql_time;
	public int sql_error;
	public long sql_fetch_count;
	public long sql_fetch_time;
	/** Per DB connection (URL hash): the interval's statements, and in actx those active at its end. */
	public IntKeyLinkedMap<TxMeter> sql_dbc_meter;
	public IntKeyLinkedMap<short[]> sql_active_slice;

	/** Active and idle connections per pool (URL or pool name hash); null when pools are not counted. */
	public IntIntMap db_num_active;
	public IntIntMap db_num_idle;

	/**
	 * One meter is always 20 bytes on the wire: the long time, then count, error and actx as ints.
	 */
	public static class TxMeter {
		public long time;
		public int count;
		public int error;
		public int actx;

		void write(DataOutputX out) throws IOException {
			out.writeLong(time);
			out.writeInt(count);
			out.writeInt(error);
			out.writeInt(actx);
		}

		TxMeter read(DataInputX in) throws IOException {
			time = in.readLong();
			count = in.readInt();
			error = in.readInt();
			actx = in.readInt();
			// Returning this lets new TxMeter().read(in) go straight into a map.
			return this;
		}

		@Override
		public String toString() {
			return "{time=" + time + ", count=" + count + ", error=" + error + ", actx=" + actx + "}";
		}
	}

	public int getPackType() {
		// DataOutputX.writePack writes this code as a short ahead of the header.
		return PackEnum.COUNTER_1;
	}

	public void write(DataOutputX out) throws IOException {
		// The field order here is the wire format, and read consumes the same order, so a field
		// that is added or moved must change in both methods at once.
		super.write(out);
		out.writeLong(collect_interval_ms);
		out.writeInt(duration);
		out.writeInt(pid);
		out.writeInt(service_count);
		out.writeLong(service_time_sum);
		out.writeInt(service_error);
		out.writeInt(apdex_satisfied);
		out.writeInt(apdex_tolerated);
		out.writeInt(apdex_total);
		out.writeFloat(tx_dbc_time);
		out.writeFloat(tx_sql_time);
		out.writeFloat(tx_httpc_time);
		out.writeFloat(arrival_rate);
		out.writeFloat(tps);
		out.writeInt(resp_time);
		out.writeInt(resp90);
		out.writeInt(resp95);
		out.writeLong(time_sqr_sum);
		out.writeFloat(cpu);

		// -1 marks an absent array or map, so a read gives null back where the sender had null.
		if (active_tx_slice == null) {
			out.writeInt(-1);
		} else {
			// An empty array writes 0 and reads back as an empty array, not as null.
			out.writeInt(active_tx_slice.length);
			for (int i = 0; i < active_tx_slice.length; i++) {
				out.writeShort(active_tx_slice[i]);
			}
		}

		writeMeter(out, txcaller_oid_meter);

		if (txcaller_group_meter == null) {
			out.writeInt(-1);
		} else {
			// Each entry takes 32 bytes: pcode as a long, okind as an int, then the 20-byte meter.
			out.writeInt(txcaller_group_meter.size());
			Enumeration<PKIND> en = txcaller_group_meter.keys();
			while (en.hasMoreElements()) {
				PKIND k = en.nextElement();
				out.writeLong(k.pcode);
				out.writeInt(k.okind);
				txcaller_group_meter.get(k).write(out);
			}
		}

		if (txcaller_poid_meter == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(txcaller_poid_meter.size());
			Enumeration<POID> en = txcaller_poid_meter.keys();
			while (en.hasMoreElements()) {
				POID k = en.nextElement();
				out.writeLong(k.pcode);
				out.writeInt(k.oid);
				txcaller_poid_meter.get(k).write(out);
			}
		}

		// The flag lets read tell whether a meter follows at all.
		out.writeBoolean(txcaller_unknown != null);
		if (txcaller_unknown != null) {
			txcaller_unknown.write(out);
		}

		out.writeInt(active_tx_count);
		out.writeInt(realtime_user);
		out.writeInt(gc_count);
		out.writeLong(gc_time);
		out.writeLong(heap_use);
		out.writeLong(heap_tot);
		out.writeLong(heap_max);
		out.writeFloat(cpu_proc);
		out.writeLong(proc_mem);
		out.writeFloat(cpu_sys);
		out.writeFloat(cpu_usr);
		out.writeFloat(mem);
		out.writeFloat(swap);
		out.writeFloat(disk);
		out.writeInt(thread_count);
		out.writeInt(fd_count);
		out.writeInt(threadpool_active);
		out.writeInt(threadpool_queue);

		out.writeInt(httpc_count);
		out.writeLong(httpc_time);
		out.writeInt(httpc_error);
		writeMeter(out, httpc_host_meter);
		writeSlice(out, httpc_active_slice);

		out.writeInt(sql_count);
		out.writeLong(sql_time);
		out.writeInt(sql_error);
		out.writeLong(sql_fetch_count);
		out.writeLong(sql_fetch_time);
		writeMeter(out, sql_dbc_meter);
		writeSlice(out, sql_active_slice);

		writeIntInt(out, db_num_active);
		writeIntInt(out, db_num_idle);
	}

	/**
	 * Layout is the count, then for each entry its int key and 20-byte meter, in the map's key
	 * order; a map holding only key 7 takes 4 + 4 + 20 = 28 bytes.
	 */
	private static void writeMeter(DataOutputX out, IntKeyLinkedMap<TxMeter> m) throws IOException {
		if (m == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(m.size());
		IntEnumer en = m.keys();
		while (en.hasMoreElements()) {
			int k = en.nextInt();
			out.writeInt(k);
			m.get(k).write(out);
		}
	}

	private static IntKeyLinkedMap<TxMeter> readMeter(DataInputX in) throws IOException {
		int n = in.readInt();
		// Any negative count gives null, not only -1; entries go back into a linked map in the
		// order they were written.
		if (n < 0)
			return null;
		IntKeyLinkedMap<TxMeter> m = new IntKeyLinkedMap<TxMeter>();
		for (int i = 0; i < n; i++) {
			int k = in.readInt();
			m.put(k, new TxMeter().read(in));
		}
		return m;
	}

	/**
	 * Each array must hold at least three elements, and only the first three are sent, so a map of
	 * n entries takes 4 + 10n bytes.
	 */
	private static void writeSlice(DataOutputX out, IntKeyLinkedMap<short[]> m) throws IOException {
		if (m == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(m.size());
		IntEnumer en = m.keys();
		while (en.hasMoreElements()) {
			int k = en.nextInt();
			short[] v = m.get(k);
			out.writeInt(k);
			out.writeShort(v[0]);
			out.writeShort(v[1]);
			out.writeShort(v[2]);
		}
	}

	private static IntKeyLinkedMap<short[]> readSlice(DataInputX in) throws IOException {
		int n = in.readInt();
		if (n < 0)
			return null;
		IntKeyLinkedMap<short[]> m = new IntKeyLinkedMap<short[]>();
		for (int i = 0; i < n; i++) {
			int k = in.readInt();
			// Always rebuilds three-element arrays; Java evaluates the three reads left to right,
			// which keeps the slices in the order they were written.
			m.put(k, new short[] { in.readShort(), in.readShort(), in.readShort() });
		}
		return m;
	}

	private static void writeIntInt(DataOutputX out, IntIntMap m) throws IOException {
		if (m == null) {
			out.writeInt(-1);
			return;
		}
		// The count written is the number of keys read, so it always matches the entries.
		int[] keys = new int[m.size()];
		int n = 0;
		IntEnumer en = m.keys();
		// Stopping at keys.length as well keeps the array from overflowing if the enumeration
		// yields more keys than size() reported.
		while (en.hasMoreElements() && n < keys.length) {
			keys[n++] = en.nextInt();
		}
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			out.writeInt(keys[i]);
			out.writeInt(m.get(keys[i]));
		}
	}

	private static IntIntMap readIntInt(DataInputX in) throws IOException {
		int n = in.readInt();
		if (n < 0)
			return null;
		IntIntMap m = new IntIntMap();
		for (int i = 0; i < n; i++) {
			int k = in.readInt();
			m.put(k, in.readInt());
		}
		return m;
	}

	/**
	 * Reads each field in write's order; a pack from a writer with another layout misreads
	 * everything after the first difference.
	 */
	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		collect_interval_ms = in.readLong();
		duration = in.readInt();
		pid = in.readInt();
		service_count = in.readInt();
		service_time_sum = in.readLong();
		service_error = in.readInt();
		apdex_satisfied = in.readInt();
		apdex_tolerated = in.readInt();
		apdex_total = in.readInt();
		tx_dbc_time = in.readFloat();
		tx_sql_time = in.readFloat();
		tx_httpc_time = in.readFloat();
		arrival_rate = in.readFloat();
		tps = in.readFloat();
		resp_time = in.readInt();
		resp90 = in.readInt();
		resp95 = in.readInt();
		time_sqr_sum = in.readLong();
		cpu = in.readFloat();

		int n = in.readInt();
		// A negative count leaves the field as it was, which is null on a newly created pack; the
		// same holds for the two keyed maps and the unknown meter below.
		if (n >= 0) {
			active_tx_slice = new short[n];
			for (int i = 0; i < n; i++) {
				active_tx_slice[i] = in.readShort();
			}
		}

		txcaller_oid_meter = readMeter(in);

		n = in.readInt();
		if (n >= 0) {
			txcaller_group_meter = new LinkedMap<PKIND, TxMeter>();
			for (int i = 0; i < n; i++) {
				// PKIND compares by pcode and okind, so this rebuilt key finds the same entry the
				// sender's key did; POID below works the same way with oid.
				PKIND k = new PKIND(in.readLong(), in.readInt());
				txcaller_group_meter.put(k, new TxMeter().read(in));
			}
		}

		n = in.readInt();
		if (n >= 0) {
			txcaller_poid_meter = new LinkedMap<POID, TxMeter>();
			for (int i = 0; i < n; i++) {
				POID k = new POID(in.readLong(), in.readInt());
				txcaller_poid_meter.put(k, new TxMeter().read(in));
			}
		}

		if (in.readBoolean()) {
			txcaller_unknown = new TxMeter().read(in);
		}

		active_tx_count = in.readInt();
		realtime_user = in.readInt();
		gc_count = in.readInt();
		gc_time = in.readLong();
		heap_use = in.readLong();
		heap_tot = in.readLong();
		heap_max = in.readLong();
		cpu_proc = in.readFloat();
		proc_mem = in.readLong();
		cpu_sys = in.readFloat();
		cpu_usr = in.readFloat();
		mem = in.readFloat();
		swap = in.readFloat();
		disk = in.readFloat();
		thread_count = in.readInt();
		fd_count = in.readInt();
		threadpool_active = in.readInt();
		threadpool_queue = in.readInt();

		httpc_count = in.readInt();
		httpc_time = in.readLong();
		httpc_error = in.readInt();
		httpc_host_meter = readMeter(in);
		httpc_active_slice = readSlice(in);

		sql_count = in.readInt();
		sql_time = in.readLong();
		sql_error = in.readInt();
		sql_fetch_count = in.readLong();
		sql_fetch_time = in.readLong();
		sql_dbc_meter = readMeter(in);
		sql_active_slice = readSlice(in);

		db_num_active = readIntInt(in);
		db_num_idle = readIntInt(in);
		return this;
	}

	@Override
	public String toString() {
		// Prints only a subset of the fields, and the pool maps appear only as the sums of their
		// counts.
		return super.toString() + " duration=" + duration + " pid=" + pid + " service_count=" + service_count
				+ " service_error=" + service_error + " tps=" + tps + " resp_time=" + resp_time + " cpu=" + cpu
				+ " cpu_proc=" + cpu_proc + " heap_use=" + heap_use + " active_tx=" + active_tx_count
				+ " gc_count=" + gc_count + " thread=" + thread_count + " sql_count=" + sql_count
				+ " httpc_count=" + httpc_count + " user=" + realtime_user + " active_slice="
				+ Arrays.toString(active_tx_slice) + " cpu_sys=" + cpu_sys + " cpu_usr=" + cpu_usr + " mem="
				+ mem + " swap=" + swap + " disk=" + disk + " gc_time=" + gc_time + " fd=" + fd_count + " db_act="
				+ sum(db_num_active) + " db_idle=" + sum(db_num_idle) + " threadpool=" + threadpool_active + "/"
				+ threadpool_queue;
	}

	/**
	 * Adds every value in the map, so pools with 3 and 2 active connections give 5; a null map
	 * gives 0 because the loop never starts.
	 */
	private static int sum(IntIntMap m) {
		int n = 0;
		for (IntEnumer en = m == null ? null : m.keys(); en != null && en.hasMoreElements();)
			n += m.get(en.nextInt());
		return n;
	}
}
