/*
 * Holds the agent's identity and license state in one lazily created instance. The access key from
 * Configure is parsed into a product code and a secure key that back a Cypher, and it is
 * re-checked on each configuration change. decideAgentOnameOid works out the agent's IP value,
 * name and numeric id, and publishes them to system properties, Configure and the Logger prefix.
 */
package valvadex.agent;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * Agent에 대한 고유한 이름(oname), id(oid), accesskey 에 대한 처리
 */
public class SecurityMaster {
	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	public int MAC_HASH;
	public byte[] SECURE_KEY;
	public Cypher cypher;
	
	private static SecurityMaster instance = null;
	/**
	 * Synchronized on the class, so concurrent first calls build one instance.
	 */
	public static final synchronized SecurityMaster getInstance() {
		if (instance == null)
			instance = new SecurityMaster();
		return instance;
	}

	String lastAccessKey = null;
	private SecurityMaster(){
		update();
		ConfObserver.add("SecurityMaster", new Runnable() {
			public void run() {
				update();
			}
		});
	}
	/**
	 * Rebuilds license state only for a non-empty key that differs from the last one seen, or
	 * while no cypher exists yet. lastAccessKey is set before parsing, so a failing new key leaves
	 * the old cypher in place and is not retried until the key changes again.
	 */
	private void update() {
		Configure conf = Configure.getInstance();
		String thisAccessKey = conf.accessKey;
		if (StringUtil.isNotEmpty(thisAccessKey)
				&& (cypher == null || thisAccessKey.equals(lastAccessKey) == false)) {
			lastAccessKey = thisAccessKey;
			try {
				resetLicense(thisAccessKey);
			} catch (Exception e) {
				Logger.println(AnsiPrint.red("ValvaDex AccessKey Error :" + e.getMessage()));
			}
		}
	}
	private void resetLicense(String lic) {
		License.Key key = License.getKey(lic);
		this.PCODE = key.pcode;
		Configure.PCODE = key.pcode;
		this.SECURE_KEY = key.security_key;
		cypher = new Cypher(SECURE_KEY, 0);
	}
	
	private long lastOid = 0;
	public void decideAgentOnameOid(String myIp, int mac) {
		System.setProperty("valvadex.ip", myIp);
		
		// A colon marks an IPv6 address, which is reduced to a hash; IPv4 bytes are packed into an
		// int.
		if (myIp != null && myIp.indexOf(":")>=0) {
			this.IP = HashUtil.hash(myIp);
		} else {
			this.IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
		}
		this.MAC_HASH = mac;
		String oname = StringUtil.trim(System.getProperty("valvadex.oname"));
		// An explicit valvadex.oname system property overrides any pattern, and this branch always
		// logs the identity.
		if (StringUtil.isNotEmpty(oname)) {
			OID = OidUtil.mkOid(oname);
			ONAME = oname;
			Configure.OID = OID;
			System.setProperty("valvadex.oid", Integer.toString(OID));
			Logger.setProcName(oname);
			Logger.println(AnsiPrint.red("OID: " + OID + " ONAME: " + ONAME + " IP: "
					+ IPUtil.toString(this.IP)) + " PID: " + SysJMX.getProcessPID());
			return;
		}
		Configure conf = Configure.getInstance();
		OidUtil ou = new OidUtil();
		ou.setIp(IPUtil.toString(this.IP));
		int service_port = CastUtil.cint(System.getProperty("valvadex.port"));
		ou.setPort(service_port);
		
		ou.setPid(SysJMX.getProcessPID());
		ou.setHostName(SysJMX.getHostName());
		ou.setType(JavaTypeEnum.getShortName(System.getProperty("valvadex.type", "AP")));
		ou.setCmd(System.getProperty("sun.java.command"));
		//micro
		ou.setAttr("okind", conf.OKIND_NAME);

		// In micro mode the fallback pattern uses okind and parts of the IP. Otherwise a positive
		// valvadex.port adds the port, and without a port the PID is used. The
		// valvadex.name.default setting replaces the fallback, and valvadex.name replaces both.
		String defName;
		if (conf.VALVADEX_MICRO_ENABLED) {
			defName = conf.getValue("valvadex.name.default", "{okind}-{ip2}-{ip3}");
		} else {
			if (service_port > 0) {
				defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{port}");
			} else {
				defName = conf.getValue("valvadex.name.default", "{type}-{ip2}-{ip3}-{pid}");
			}
		}
		// mkOname builds the name from the pattern using the values set on ou above, and
		// OidUtil.mkOid derives the numeric id from that name.
		oname = ou.mkOname(conf.getValue("valvadex.name", defName));
		OID = OidUtil.mkOid(oname);
		ONAME = oname;
		Configure.OID = OID;
		Logger.setProcName(oname);
		System.setProperty("valvadex.oid", Integer.toString(OID));
		System.setProperty("valvadex.oname", ONAME);
		// Logs only when the id has changed, so repeated calls that yield the same id stay quiet.
		if (lastOid != OID) {
			lastOid = OID;
			Logger.println(AnsiPrint.red("OID: " + OID + " ONAME: " + ONAME + " IP: " 
					+ IPUtil.toString(this.IP)) + " PID: " + SysJMX.getProcessPID());
		}
	}

}
