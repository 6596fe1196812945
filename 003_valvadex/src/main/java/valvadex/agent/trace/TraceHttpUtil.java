/*
 * Records a request's HTTP parameters as one encrypted message step on the current trace profile.
 * dumpParameter applies the configuration gates. It then picks one of the two doDump overloads,
 * depending on whether a key list is configured. Both overloads build "key=value\n" lines,
 * register the "HTTP-PARAMETERS" text under its hash, encrypt the lines and append a SecureMsgStep
 * carrying the crc to the tail of the profile.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.ParamSecurity;
import valvadex.agent.api.trace.Request;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SecureMsgStep;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class TraceHttpUtil {
	public static void dumpParameter(Request request, TraceContext ctx) {
		if (ConfTrace.trace_http_parameter_enabled) {
			// A null prefix disables the filter, and indexOf >= 0 lets the prefix match anywhere
			// in the service name, not only at its start.
			if (ConfTrace.trace_http_parameter_url_prefix == null || ctx.service_name.indexOf(ConfTrace.trace_http_parameter_url_prefix) >=0) {
				if (ConfTrace.trace_http_parameter_keys != null) {
					doDump(request, ctx, ConfTrace.trace_http_parameter_keys);
				} else {
					doDump(request, ctx);
				}
			}
		}
	}

	public static void doDump(Request request, TraceContext ctx) {
		// A null enumeration adds no step at all, whereas the keyed overload always adds a step.
		Enumeration en = request.getParameterNames();
		if (en != null) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("HTTP-PARAMETERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");

			SecureMsgStep step = new SecureMsgStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				// Each value is capped at 1024 characters by StringUtil.limiting before it is
				// appended.
				vb.append(key).append("=").append(StringUtil.limiting(request.getParameter(key), 1024)).append("\n");
			}
			// BYTE is an out-parameter that ParamSecurity.encrypt fills with the crc, which is
			// then copied onto the step.
			BYTE crc=new BYTE();
			step.value = encrypt(vb.toString(),crc);
			step.crc=crc.value;
			ctx.profile.addTail(step);
		}
	}

	public static void doDump(Request request, TraceContext ctx, String[] keys) {
		int start_time = ctx.getElapsedTime();
		int hash = HashUtil.hash("HTTP-PARAMETERS");
		DataTextAgent.MESSAGE.add(hash, "HTTP-PARAMETERS");

		SecureMsgStep step = new SecureMsgStep();
		step.hash = hash;
		step.start_time = start_time;

		StringBuilder vb = new StringBuilder();

		// Keys missing from the request are skipped; if none are present, vb stays empty and the
		// step's value ends up null.
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			String value = request.getParameter(key);
			if (value != null) {
				vb.append(key).append("=").append(StringUtil.limiting(value, 1024)).append("\n");
			}
		}
		BYTE crc=new BYTE();
		step.value = encrypt(vb.toString(),crc);
		step.crc=crc.value;
		ctx.profile.addTail(step);
	}

	private static byte[] encrypt(String text, BYTE crc) {
		// Empty text returns null without calling ParamSecurity, so crc keeps whatever new BYTE()
		// holds.
		if (text.length() == 0)
			return null;
		// getBytes() uses the platform default charset.
		byte[] bytes = text.getBytes();
		return ParamSecurity.encrypt(bytes, crc);
	}
}
