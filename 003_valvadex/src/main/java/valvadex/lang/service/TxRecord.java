/*
 * Carries one transaction's summary and serializes it in a fixed order: identity and timing, the
 * multi-tier caller, resource counters, error and apdex, then request details and an optional
 * field map. write() and read() walk the fields in the same sequence, so adding, removing or
 * reordering one must change both alike, or every later field is misread. Strings go through
 * writeText and readText, and the map follows a presence flag.
 */
package valvadex.lang.service;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * The summary of one transaction, sent inside its profile. Hashes (service, userAgent, domain,
 * referer) are resolved through the texts the agent sends; mcaller_* name the calling agent and
 * transaction of a multi-tier trace.
 */
public class TxRecord {
	public long txid;
	public long endTime;
	public int elapsed;
	public int service;
	public long wclientId;
	public int userAgent;

	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public String custid;
	public long mtid;
	public int mdepth;
	public long mcaller;
	public long mcallerStepId;
	public String originUrl;

	public int cipher;
	public int cpuTime;
	public long malloc;
	public int sqlCount;
	public int sqlTime;
	public int sqlFetchCount;
	public int sqlFetchTime;
	public int dbcTime;
	public int httpcCount;
	public int httpcTime;
	public int methodCount;
	public int methodTime;

	public long error;
	/** 10 warning, 20 error. */
	public int errorLevel;
	/** 2 satisfied, 1 tolerated, 0 otherwise. */
	public byte apdex;

	public int domain;
	public int referer;
	public int status;
	public byte http_method;
	public int ipaddr;
	public MapValue fields;

	public void write(DataOutputX out) throws IOException {
		out.writeLong(txid);
		out.writeLong(endTime);
		out.writeInt(elapsed);
		out.writeInt(service);
		out.writeLong(wclientId);
		out.writeInt(userAgent);

		out.writeLong(mcaller_pcode);
		out.writeInt(mcaller_okind);
		out.writeInt(mcaller_oid);
		out.writeText(custid);
		out.writeLong(mtid);
		out.writeInt(mdepth);
		out.writeLong(mcaller);
		out.writeLong(mcallerStepId);
		out.writeText(originUrl);

		out.writeInt(cipher);
		out.writeInt(cpuTime);
		out.writeLong(malloc);
		out.writeInt(sqlCount);
		out.writeInt(sqlTime);
		out.writeInt(sqlFetchCount);
		out.writeInt(sqlFetchTime);
		out.writeInt(dbcTime);
		out.writeInt(httpcCount);
		out.writeInt(httpcTime);
		out.writeInt(methodCount);
		out.writeInt(methodTime);

		out.writeLong(error);
		// read() takes errorLevel back as a byte, so only values in -128..127 survive the round
		// trip; the codes 10 and 20 do.
		out.writeByte(errorLevel);
		out.writeByte(apdex);

		out.writeInt(domain);
		out.writeInt(referer);
		out.writeInt(status);
		out.writeByte(http_method);
		out.writeInt(ipaddr);
		// The flag tells read() whether a map follows; a null map is sent as just false.
		out.writeBoolean(fields != null);
		if (fields != null) {
			fields.write(out);
		}
	}

	/**
	 * Overwrites the fields in place from the stream and returns this; the bytes must come from
	 * write() in the same field order.
	 */
	public TxRecord read(DataInputX in) throws IOException {
		txid = in.readLong();
		endTime = in.readLong();
		elapsed = in.readInt();
		service = in.readInt();
		wclientId = in.readLong();
		userAgent = in.readInt();

		mcaller_pcode = in.readLong();
		mcaller_okind = in.readInt();
		mcaller_oid = in.readInt();
		custid = in.readText();
		mtid = in.readLong();
		mdepth = in.readInt();
		mcaller = in.readLong();
		mcallerStepId = in.readLong();
		originUrl = in.readText();

		cipher = in.readInt();
		cpuTime = in.readInt();
		malloc = in.readLong();
		sqlCount = in.readInt();
		sqlTime = in.readInt();
		sqlFetchCount = in.readInt();
		sqlFetchTime = in.readInt();
		dbcTime = in.readInt();
		httpcCount = in.readInt();
		httpcTime = in.readInt();
		methodCount = in.readInt();
		methodTime = in.readInt();

		error = in.readLong();
		errorLevel = in.readByte();
		apdex = in.readByte();

		domain = in.readInt();
		referer = in.readInt();
		status = in.readInt();
		http_method = in.readByte();
		ipaddr = in.readInt();
		// Only a true flag creates and reads a new map; on false, fields keeps what it held, which
		// is null on a fresh record.
		if (in.readBoolean()) {
			fields = new MapValue();
			fields.read(in);
		}
		return this;
	}

	@Override
	public String toString() {
		// Prints only the main fields; sql and httpc show as count/time, e.g. sql=3/120, and
		// fields appears only when present.
		return "tx[txid=" + txid + " service=" + service + " elapsed=" + elapsed + " status=" + status + " error="
				+ error + " sql=" + sqlCount + "/" + sqlTime + " httpc=" + httpcCount + "/" + httpcTime
				+ (fields == null ? "" : " fields=" + fields) + "]";
	}
}
