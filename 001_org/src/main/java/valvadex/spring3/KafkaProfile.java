/*
 * Carries trace ids across Kafka. sendKafkaHeader writes the current async context's caller ids
 * into outgoing record headers and returns a caller step id. recvKafkaHeader reads the same header
 * keys into a TraceContext on the consuming side, and can also record every header as a message
 * step. Both are driven by static ConfMTrace settings, and createId samples a new id by the
 * configured rate.
 */
package valvadex.spring3;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null) return;

		Configure conf = Configure.getInstance();
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled",false);
		if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled)
			return;

		// Header values longer than 1024 bytes are cut to their first 1024 bytes before decoding.
		// A null value is stored as the text null. A failure stores byte[len] instead.
		final Map<String, String> mapHeader = new HashMap<String, String>();
		if(headers!=null){
			headers.forEach(h-> {
				int len = 0;
				try {
					byte[] b = h.value();
					if (b == null) {
						mapHeader.put(h.key(), "null");
					} else {
						len = b.length;
						if (len > 1024)
							mapHeader.put(h.key(), new String(b, 0, 1024));
						else
							mapHeader.put(h.key(), new String(b));
					}
				} catch (Exception e) {
					mapHeader.put(h.key(), new StringBuilder("byte[").append(len).append("]").toString());
				}
			});			
		}

		if (trace_kafka_header_enabled) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();
			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				// Ignored keys keep their name, but their value is masked as #.
				if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				} else {
					vb.append("#\n");
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}

		if (ConfMTrace.mtrace_enabled) {
			String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
			// Caller ids are read only when the poid header is present, while the custom trace
			// header below is checked either way.
			if (poid != null) {
				ctx.setCallerPOID(poid);
				if (ConfMTrace.mtid_mtrace_enabled) {
					String mstt = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
					if (mstt != null) {
						ctx.setTransferMTID_CALLERTX(mstt);
					}
				}
				if (ConfMTrace.stat_mtrace_enabled) {
					String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
					if (val != null && val.length() > 0) {
						ctx.setTransferSPEC_URL1(val);
					}
				}
			}
			if (ConfMTrace._custom_trace_header_enabled) {
				String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
				if (custid != null) {
					ctx.customTrace(custid);
				}
			}
			// An mtid is assigned at most once per context.
			if (ctx.mtid_build_checked == false) {
				ctx.mtid = createId();
				ctx.mtid_build_checked = true;
			}
		}
	}

	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0) {
			return 0;
		}
		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		} else {
			long next = KeyGen.next();
			// sample by the configured rate (percent)
			if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
				return next;
			} else {
				return 0;
			}
		}
	}


	public static long sendKafkaHeader(Headers headers) {
		long stepId = 0;
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getCurrentAsyncContext();
				if (ctx != null) {
					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
					if (ConfMTrace.stat_mtrace_enabled)
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
					// A step id is produced only when the context already has an mtid. Otherwise 0
					// is returned and no caller key is added.
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key,
								ctx.transferMTID_CALLERTX(stepId).getBytes());
					}
				}
			}

		} catch (Throwable e) {
			// Any failure is logged, and the stepId reached so far is returned.
			Logger.println("A134", 10, e);
		}
		return stepId;
	}
}
