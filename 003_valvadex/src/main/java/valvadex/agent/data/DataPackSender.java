package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ZipPack;

/**
 * Sends single packs: stamps the agent's identity on them, as the zip threads do on their batches,
 * and hands them straight to TcpRequestMgr (never through ZipPackThread, which falls back on
 * send when its own queue is full). hide marks a reply to a control request.
 */
public class DataPackSender {

	public static void sendBoot(ParamPack p) {
		send(p);
	}

	public static void sendCompVer(ParamPack p) {
		send(p);
	}

	public static void sendResponseHide(ParamPack p) {
		send(p, true);
	}

	/**
	 * The hit map of the counter interval; null when the bucket keeps none.
	 */
	public static void sendHitMap(AbstractPack p) {
		if (p != null) {
			send(p);
		}
	}

	public static void sendLogSink(LogSinkPack p, boolean hide) {
		send(p, hide);
	}

	public static void sendLogSink(ZipPack p) {
		send(p);
	}

	public static void send(AbstractPack p) {
		send(p, false);
	}

	public static void send(AbstractPack p, boolean hide) {
		// Stamped before queueing, since TcpRequestMgr turns the pack into bytes at once; a field
		// set after this call would not be sent.
		stamp(p);
		// Wait time 0: a full queue drops the pack rather than block the caller, unless
		// Configure.NO_DROP_PACK is set.
		TcpRequestMgr.getInstance().add(0, hide, p);
	}

	/**
	 * Puts the agent's identity on the pack.
	 */
	public static void stamp(AbstractPack p) {
		SecurityMaster secu = SecurityMaster.getInstance();
		Configure conf = Configure.getInstance();
		// Read at each send, so packs follow the identity once TcpSession has settled it.
		p.pcode = secu.PCODE;
		p.oid = secu.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
	}
}
