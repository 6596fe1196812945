/*
 * Serializes packs with DataOutputX and reads them back with DataInputX.readPack, checking that
 * fields and nested values survive. The test expects readPack to pick the class from the pack type
 * written in front. roundTrip writes one pack to bytes and reads it back. One test writes two
 * packs into a single stream, showing each read consumes exactly its own bytes. The last test
 * shows that a type PackEnum does not know is refused with an IOException.
 */
package valvadex.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfileStepPack;
import valvadex.lang.pack.SqlRec;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class PackRoundTripTest {

	private static Pack roundTrip(Pack p) throws IOException {
		return new DataInputX(DataOutputX.toBytes(p)).readPack();
	}

	@Test
	public void paramPackReplyKeepsRequestAndEveryValueKind() throws IOException {
		ParamPack p = new ParamPack();
		p.id = 19;
		p.requestId = 77;
		p.put("file", "a.jar");
		p.put("pos", 1L << 40);
		p.put("ok", new BooleanValue(true));
		p.put("data", new BlobValue(new byte[] { 1, 2, 3 }));
		// The two array strings are added as separate items and 5 as a third, so the list reads
		// back with size 3.
		p.put("files", new ListValue().add(new String[] { "x", "y" }).add(5));
		MapValue gc = new MapValue();
		gc.put("after-u", 12);
		p.put("gc", gc);

		// The reply made by response() is what gets serialized; it keeps id and requestId and
		// carries the response flag.
		ParamPack back = (ParamPack) roundTrip(p.response());

		assertEquals(256, back.getPackType());
		assertEquals(19, back.id);
		assertEquals(77, back.requestId);
		assertTrue(back.response);
		assertEquals("a.jar", back.getText("file"));
		assertEquals(1L << 40, back.getLong("pos"));
		assertTrue(back.getBoolean("ok"));
		// 60 is the value type code the test expects for a blob.
		assertEquals(60, back.get("data").getValueType());
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((BlobValue) back.get("data")).value);
		ListValue files = back.getList("files");
		assertEquals(3, files.size());
		assertEquals("y", files.getString(1));
		assertEquals(12, ((MapValue) back.get("gc")).getLong("after-u"));
		// Each entry is formatted on its own line as a tab, the key, " = " and the value.
		assertTrue(back.toFormatString().contains("\n\tfile = a.jar"));
	}

	@Test
	public void packsWrittenBackToBackReadBackInOrder() throws IOException {
		StatSqlPack sql = new StatSqlPack(PackEnum.STAT_SQL_1M);
		sql.dataStartTime = 1000;
		SqlRec r = new SqlRec();
		// The second argument is what comes back as rb.sql, 4.
		r.setDbcSql(3, 4);
		r.count_total = 2;
		r.time_sum = 90;
		r.txid_slowest = 555;
		List<SqlRec> recs = new ArrayList<SqlRec>();
		recs.add(r);
		sql.setRecords(recs, true);
		sql.time = 61000;

		TagCountPack tag = new TagCountPack();
		tag.category = "fast_perf";
		tag.putTag("pid", 42);
		tag.put("tps", 2.5f);
		tag.put("heap_use", 1024L);

		DataOutputX out = new DataOutputX();
		// Both packs go into one stream back to back; the second read must start exactly where the
		// first pack ended.
		out.writePack(sql).writePack(tag);
		DataInputX in = new DataInputX(out.toByteArray());

		StatSqlPack sqlBack = (StatSqlPack) in.readPack();
		assertEquals(2561, sqlBack.getPackType());
		assertEquals(1000, sqlBack.dataStartTime);
		assertEquals(61000, sqlBack.time);
		SqlRec rb = sqlBack.records.get(0);
		assertEquals(4, rb.sql);
		assertEquals(90, rb.time_sum);
		assertEquals(555, rb.txid_slowest);

		TagCountPack tagBack = (TagCountPack) in.readPack();
		assertEquals("fast_perf", tagBack.category);
		assertEquals(42, tagBack.tags.getLong("pid"));
		// The float 2.5 reads back as the text "2.5".
		assertEquals("2.5", tagBack.data.getText("tps"));
		assertEquals(1024, tagBack.data.getLong("heap_use"));
		assertEquals(0, in.available());
	}

	@Test
	public void counterPackKeepsItsMeterMaps() throws IOException {
		CounterPack1 p = new CounterPack1();
		p.tps = 10f;
		p.active_tx_slice = new short[] { 1, 2, 3 };
		p.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
		p.txcaller_oid_meter.put(7, meter(100, 3));
		p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
		// Lookups after the round trip use fresh PKIND and POID objects, so these keys are
		// expected to compare by value.
		p.txcaller_group_meter.put(new PKIND(5L, 9), meter(200, 4));
		p.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
		p.txcaller_poid_meter.put(new POID(5L, 11), meter(300, 5));

		CounterPack1 back = (CounterPack1) roundTrip(p);

		assertEquals(10f, back.tps, 0f);
		assertArrayEquals(new short[] { 1, 2, 3 }, back.active_tx_slice);
		assertEquals(3, back.txcaller_oid_meter.get(7).count);
		assertEquals(200, back.txcaller_group_meter.get(new PKIND(5L, 9)).time);
		assertEquals(5, back.txcaller_poid_meter.get(new POID(5L, 11)).count);
		// A meter map that was never set is expected to stay null after reading.
		assertNull(back.txcaller_unknown);
	}

	private static CounterPack1.TxMeter meter(long time, int count) {
		CounterPack1.TxMeter m = new CounterPack1.TxMeter();
		m.time = time;
		m.count = count;
		return m;
	}

	@Test
	public void textAndStepChunkPacksReadBack() throws IOException {
		TextPack t = new TextPack();
		// Each text record carries a type, a hash that may be negative, and the text itself.
		t.records.add(new TextPack.TextRec(TextPack.SERVICE, -7, "/shop/cart"));
		t.records.add(new TextPack.TextRec(TextPack.ONAME, 12, "agent-1"));
		TextPack tb = (TextPack) roundTrip(t);
		assertEquals(2, tb.records.size());
		assertEquals(TextPack.SERVICE, tb.records.get(0).type);
		assertEquals(-7, tb.records.get(0).hash);
		assertEquals("agent-1", tb.records.get(1).text);

		ProfileStepPack s = new ProfileStepPack();
		s.txid = 99;
		s.splitIndex = 2;
		// Raw step bytes and the split index are expected back unchanged.
		s.steps = new byte[] { 4, 5 };
		ProfileStepPack sb = (ProfileStepPack) roundTrip(s);
		assertEquals(99, sb.txid);
		assertEquals(2, sb.splitIndex);
		assertArrayEquals(new byte[] { 4, 5 }, sb.steps);
	}

	@Test
	public void unknownPackTypeIsRefused() throws IOException {
		// PackEnum.create returns null for a type it does not know.
		assertNull(PackEnum.create(0x7777));
		// The bytes imitate a pack header: the short type followed by an int 0.
		byte[] b = new DataOutputX().writeShort(0x7777).writeInt(0).toByteArray();
		try {
			new DataInputX(b).readPack();
			fail();
		} catch (IOException e) {
			// The reader is expected to reject the type with an IOException mentioning "unknown
			// pack type".
			assertTrue(e.getMessage().contains("unknown pack type"));
		}
	}
}
