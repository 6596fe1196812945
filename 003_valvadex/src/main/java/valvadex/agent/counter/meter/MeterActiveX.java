/*
 * Counts transaction callers, plus active SQL and HTTP-client calls, per key for later reading
 * through the public maps. All maps are null until reinit runs, so reinit must be called before
 * any add method. It is also what clears the counts between periods.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.ref.INT;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class MeterActiveX {
	private static MeterActiveX inst = new MeterActiveX();

	public static MeterActiveX getInstance() {
		return inst;
	}

	public IntIntLinkedMap statByOid;

	public LinkedMap<PKIND, INT> statByGroup;

	public LinkedMap<POID, INT> statByPoid;

	public int unknown = 0;
	Configure conf = Configure.getInstance();

	public void addTx(long caller_pcode, int caller_okind, int caller_oid) {
		// An oid of 0 is counted only in unknown. Callers with the local PCODE are keyed by oid
		// alone and others by (pcode, oid). The (pcode, okind) group count is kept only when
		// actx_meter_pkind_enabled is set.
		if (caller_oid != 0) {
			if (caller_pcode == Configure.PCODE) {
				statByOid.add(caller_oid, 1);
			} else {
				statByPoid.intern(new POID(caller_pcode, caller_oid)).value++;
			}

			if (conf.actx_meter_pkind_enabled) {
				INT v = statByGroup.intern(new PKIND(caller_pcode, caller_okind));
				v.value++;
			}
		} else {
			unknown++;
		}
	}

	public void reinit() {
		statByOid = reset(statByOid);
		unknown = 0;

		// The caller maps are always rebuilt rather than cleared; create supplies a zero INT so
		// intern can increment a new key.
		statByPoid = new LinkedMap<POID, INT>() {
			protected INT create(POID key) {
				return new INT();
			}
		};

		statByGroup = new LinkedMap<PKIND, INT>() {
			protected INT create(PKIND key) {
				return new INT();
			}
		};

		act_sql = reset(act_sql);
		act_httpc = reset(act_httpc);

		act_sql_slice = reset(act_sql_slice);
		act_httpc_slice = reset(act_httpc_slice);
	}

	private IntKeyLinkedMap<short[]> reset(IntKeyLinkedMap<short[]> m) {
		if (m == null) {
			m = new IntKeyLinkedMap<short[]>() {
				protected short[] create(int key) {
					// Each key gets three counters, one per elapsed range chosen by idx.
					return new short[3];
				}
			};
		} else {
			m.clear();
		}
		return m;
	}

	private IntIntLinkedMap reset(IntIntLinkedMap m) {
		if (m == null) {
			m = new IntIntLinkedMap();
		} else {
			m.clear();
		}
		return m;
	}

	public IntIntLinkedMap act_sql;
	public IntIntLinkedMap act_httpc;

	public IntKeyLinkedMap<short[]> act_sql_slice;
	public IntKeyLinkedMap<short[]> act_httpc_slice;

	public void addSql(int dbc) {
		act_sql.add(dbc, 1);
	}

	public void addHttpc(int host) {
		act_httpc.add(host, 1);
	}

	public void addSql(int dbc, int elapsed) {
		act_sql_slice.intern(dbc)[idx(elapsed)]++;
	}

	public void addHttpc(int host, int elapsed) {
		act_httpc_slice.intern(host)[idx(elapsed)]++;
	}

	private int idx(int elapsed) {
		// Integer division picks the range: elapsed below 3000 maps to 0, 3000 to 7999 maps to 1,
		// and 8000 or more maps to 2. For example, 4500 / 1000 = 4, which gives slot 1.
		switch (elapsed / 1000) {
		case 0:
		case 1:
		case 2:
			return 0;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;

		default:
			return 2;
		}
	}
}
