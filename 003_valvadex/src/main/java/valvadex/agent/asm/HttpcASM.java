/*
 * Chooses the classes whose outgoing-call methods are wrapped by HttpcExtCV, from four sources
 * checked in order: fixed entries in reserved keyed by exact class name, configured class
 * patterns, configured superclass names, then configured interface names. The first source that
 * matches supplies the HookingSet that says which methods to wrap, along with an identity name.
 * That name is the class itself for the first two sources and the matched superclass or interface
 * for the others. All of it is skipped while hook_httpc_enabled is false.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpcASM extends IASM implements Opcodes {

	/**
	 * Patterns are tested in list order, so an earlier pattern shadows a later one for the same
	 * class.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_httpc_patterns);
	/**
	 * Filled only in the constructor; keys are slash-separated internal class names.
	 */
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();
	private HashMap<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(ConfHook.hook_httpc_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet
			.getHookingClassMethodSet(ConfHook.hook_httpc_interfaces);

	public HttpcASM() {

		// This flag adds one interface method to interfaces, so every class that lists that
		// interface becomes a candidate in transform.
		if (ConfHook.hook_httpc_sap3_enabled) {
			AsmUtil.add(interfaces, "com/sap/conn/jco/JCoFunction", "execute");
		}

		// Some entries give a full method descriptor and others only a method name; one class may
		// be added more than once with different methods.
		AsmUtil.add(reserved, "tmax/webt/WebtRemoteService",
				"tpcall(Ljava/lang/String;Ltmax/webt/WebtBuffer;Ltmax/webt/WebtAttribute;)Ltmax/webt/WebtBuffer;");
		AsmUtil.add(reserved, "weblogic/wtc/gwt/TuxedoConnection",
				"tpcall(Ljava/lang/String;Lweblogic/wtc/jatmi/TypedBuffer;I)Lweblogic/wtc/jatmi/Reply;");
		AsmUtil.add(reserved, "bea/jolt/pool/SessionPool",
				"call(Ljava/lang/String;Lbea/jolt/pool/DataSet;Lbea/jolt/pool/Transaction;)Lbea/jolt/pool/Result;");

		AsmUtil.add(reserved, "httpc/FakeHttpc", "call(Ljava/lang/String;)Ljava/lang/String;");

		AsmUtil.add(reserved, "org/apache/commons/httpclient/HttpClient",
				"executeMethod(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I");

		AsmUtil.add(reserved, "org/apache/hc/client5/http/impl/classic/InternalHttpClient", "doExecute");
		AsmUtil.add(reserved, "org/apache/hc/client5/http/impl/classic/MinimalHttpClient", "doExecute");
		AsmUtil.add(reserved, "org/apache/http/impl/client/InternalHttpClient",
				"doExecute");

		AsmUtil.add(reserved, "org/apache/http/impl/client/MinimalHttpClient",
		"doExecute");

		AsmUtil.add(reserved, "org/apache/http/impl/client/AbstractHttpClient", "doExecute");

		AsmUtil.add(reserved, "org/apache/http/impl/client/AbstractHttpClient",
				"execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/HttpResponse;");

		AsmUtil.add(reserved, "org/springframework/web/client/AbstractClientHttpRequest",
				"execute()Lorg/springframework/http/client/ClientHttpResponse;");
		AsmUtil.add(reserved, "org/springframework/web/client/Netty4ClientHttpRequest",
				"execute()Lorg/springframework/http/client/ClientHttpResponse;");
		AsmUtil.add(reserved, "org/springframework/web/client/OkHttpClientHttpRequest",
				"execute()Lorg/springframework/http/client/ClientHttpResponse;");

		AsmUtil.add(reserved, "play/libs/WS$WSRequestHolder", "execute(Lplay/libs/WS$WSRequest;)Lplay/libs/F$Promise;");

		AsmUtil.add(reserved, "io/reactivex/netty/protocol/http/client/HttpClientImpl", "submit");

		AsmUtil.add(reserved, "org/apache/soap/rpc/Call",
				"invoke(Ljava/net/URL;Ljava/lang/String;Ljava/util/Hashtable;)Lorg/apache/soap/rpc/Response;");

		// Each of these two flags adds the same three methods for one connection class.
		if (ConfHook.HttpURLConnection) {
			AsmUtil.add(reserved, "sun/net/www/protocol/http/HttpURLConnection", "getInputStream()Ljava/io/InputStream;");
			AsmUtil.add(reserved, "sun/net/www/protocol/http/HttpURLConnection", "getOutputStream()Ljava/io/OutputStream;");
			AsmUtil.add(reserved, "sun/net/www/protocol/http/HttpURLConnection", "connect()V");
		}
		if (ConfHook.HttpURLConnection_weblogic) {
			AsmUtil.add(reserved, "weblogic/net/http/HttpURLConnection", "getInputStream()Ljava/io/InputStream;");
			AsmUtil.add(reserved, "weblogic/net/http/HttpURLConnection", "getOutputStream()Ljava/io/OutputStream;");
			AsmUtil.add(reserved, "weblogic/net/http/HttpURLConnection", "connect()V");
		}
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// Only the fixed class names are reported; pattern, superclass and interface entries are
		// not.
		classSet.addClass(reserved.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_httpc_enabled == false)
			return cv;

		// Exact fixed entries are tried first, so they take priority over a configured pattern
		// that matches the same class.
		HookingSet mset = reserved.get(className);
		if (mset != null)
			return new HttpcExtCV(cv, mset, className, className);

		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new HttpcExtCV(cv, mset, className, className);
			}
		}

		mset = supers.get(classDesc.superName);
		if (mset != null) {
			// The superclass name, not className, becomes the identity, so a subclass matched this
			// way reports under its parent's name.
			return new HttpcExtCV(cv, mset, className, classDesc.superName);
		}
		// The guard skips the loop when no interfaces are configured or classDesc has none; the
		// first listed interface found in the map wins.
		if (interfaces.size() > 0 && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null) {
					return new HttpcExtCV(cv, mset, className, classDesc.interfaces[i]);
				}
			}
		}

		return cv;
	}
}
