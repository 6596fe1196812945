package valvadex.lang.pack;

import java.io.IOException;
import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.util.IntEnumer;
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
	public short[] active_tx_slice;

	public IntKeyLinkedMap<TxMeter> txcaller_oid_meter;
	public LinkedMap<PKIND, TxMeter> txcaller_group_meter;
	public LinkedMap<POID, TxMeter> txcaller_poid_meter;
	public TxMeter txcaller_unknown;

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
			return this;
		}

		@Override
		public String toString() {
			return "{time=" + time + ", count=" + count + ", error=" + error + ", actx=" + actx + "}";
		}
	}

	public int getPackType() {
		return PackEnum.COUNTER_1;
	}

	public void write(DataOutputX out) throws IOException {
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
			out.writeInt(active_tx_slice.length);
			for (int i = 0; i < active_tx_slice.length; i++) {
				out.writeShort(active_tx_slice[i]);
			}
		}

		if (txcaller_oid_meter == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(txcaller_oid_meter.size());
			IntEnumer en = txcaller_oid_meter.keys();
			while (en.hasMoreElements()) {
				int oid = en.nextInt();
				out.writeInt(oid);
				txcaller_oid_meter.get(oid).write(out);
			}
		}

		if (txcaller_group_meter == null) {
			out.writeInt(-1);
		} else {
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

		out.writeBoolean(txcaller_unknown != null);
		if (txcaller_unknown != null) {
			txcaller_unknown.write(out);
		}
	}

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
		if (n >= 0) {
			active_tx_slice = new short[n];
			for (int i = 0; i < n; i++) {
				active_tx_slice[i] = in.readShort();
			}
		}

		n = in.readInt();
		if (n >= 0) {
			txcaller_oid_meter = new IntKeyLinkedMap<TxMeter>();
			for (int i = 0; i < n; i++) {
				int oid = in.readInt();
				txcaller_oid_meter.put(oid, new TxMeter().read(in));
			}
		}

		n = in.readInt();
		if (n >= 0) {
			txcaller_group_meter = new LinkedMap<PKIND, TxMeter>();
			for (int i = 0; i < n; i++) {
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
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " duration=" + duration + " pid=" + pid + " service_count=" + service_count
				+ " service_error=" + service_error + " tps=" + tps + " resp_time=" + resp_time + " cpu=" + cpu;
	}
}
