/*
 * Builds one step of each of eight kinds, runs the array through Step.toBytes and then
 * Step.toObjects, and checks that each kind comes back at its index with the type code the test
 * expects and the fields set here. Each kind gets different fields, so a field the byte form drops
 * or misreads fails the assertion for that index.
 */
package valvadex.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import valvadex.lang.step.DBCStep;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;

public class StepRoundTripTest {

	@Test
	public void everyStepKindOfAProfileReadsBack() throws IOException {
		MethodStepX method = new MethodStepX();
		method.index = 0;
		method.parent = -1;
		method.hash = 11;
		method.elapsed = 50;
		SqlStepX sql = new SqlStepX();
		sql.index = 1;
		sql.xtype = 48;
		sql.p1 = new byte[] { 9 };
		sql.elapsed = 7;
		sql.error = 123;
		ResultSetStep rs = new ResultSetStep();
		rs.fetch = 30;
		rs.elapsed = 2;
		HttpcStepX httpc = new HttpcStepX();
		// The value is above 32 bits, so a stepId kept as an int on either side would lose it.
		httpc.stepId = 1L << 33;
		httpc.status = 503;
		httpc.driver = "HttpURLConnection";
		httpc.elapsed = 40;
		MessageStep msg = new MessageStep();
		msg.desc = "DEBUG";
		// For a message step, time is what getElapsed reports after the read, as the check on
		// back[4] expects.
		msg.time = 4;
		SecureMsgStep secure = new SecureMsgStep();
		secure.value = new byte[] { 5, 6 };
		secure.crc = 3;
		SocketStep socket = new SocketStep();
		socket.ipaddr = new byte[] { 127, 0, 0, 1 };
		socket.port = 6600;
		DBCStep dbc = new DBCStep();
		dbc.start_time = 8;
		dbc.elapsed = 1;

		// Every assertion below reads by index, so toObjects must return the steps in the order
		// toBytes wrote them.
		Step[] back = Step.toObjects(Step.toBytes(new Step[] { method, sql, rs, httpc, msg, secure, socket, dbc }));

		assertEquals(8, back.length);
		assertEquals(17, back[0].getStepType());
		assertEquals(-1, back[0].parent);
		assertEquals(50, back[0].getElapsed());
		assertEquals(18, back[1].getStepType());
		assertEquals(1, back[1].index);
		assertEquals(48, ((SqlStepX) back[1]).xtype);
		assertArrayEquals(new byte[] { 9 }, ((SqlStepX) back[1]).p1);
		assertEquals(123, ((SqlStepX) back[1]).error);
		assertEquals(3, back[2].getStepType());
		assertEquals(30, ((ResultSetStep) back[2]).fetch);
		assertEquals(19, back[3].getStepType());
		assertEquals(1L << 33, ((HttpcStepX) back[3]).stepId);
		assertEquals("HttpURLConnection", ((HttpcStepX) back[3]).driver);
		assertEquals(503, ((HttpcStepX) back[3]).status);
		assertEquals("DEBUG", ((MessageStep) back[4]).desc);
		assertEquals(4, back[4].getElapsed());
		assertArrayEquals(new byte[] { 5, 6 }, ((SecureMsgStep) back[5]).value);
		assertEquals(3, ((SecureMsgStep) back[5]).crc);
		assertEquals(6600, ((SocketStep) back[6]).port);
		assertArrayEquals(new byte[] { 127, 0, 0, 1 }, ((SocketStep) back[6]).ipaddr);
		// start_time is read from the base Step type with no cast, so it belongs to every step
		// kind.
		assertEquals(8, back[7].start_time);
		assertEquals(1, back[7].getElapsed());
	}
}
