/*
 * Traces each producer send as an outbound call. A call spec is built from the record's topic,
 * with a step id taken from the record's headers, and is used to open the call before the real
 * send runs.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.Future;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.spring3.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {
	public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
		Headers header = record.headers();
		String topic = record.topic();

		HttpCallSpec spec = new HttpCallSpec();
        spec.driver = "Kafka";
        spec.host = "";
		spec.port = 0;
		spec.url = topic;
		spec.stepId =KafkaProfile.sendKafkaHeader(header);
        
        HttpcContext ctx = TxHttpC.startHttpCall(spec);
		try {
			return OriginMethod.call();
		} finally {
			// Running in finally closes the call whether the send returns or throws, always with
			// status 0 and no result details.
			TxHttpC.endHttpCall(ctx, 0, null, null);
		}
	}
}
