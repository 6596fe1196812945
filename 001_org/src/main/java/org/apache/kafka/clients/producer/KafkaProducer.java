/*
 * Wraps the producer's send so each record is traced as an outgoing call, with the topic as the
 * call's url and trace headers added to the record first.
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
public abstract class KafkaProducer<K, V> implements Producer<K, V>{

	public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
		Headers header = record.headers();
		String topic = record.topic();		
		
		HttpCallSpec spec = new HttpCallSpec();		
		spec.driver = "Kafka";
		spec.host = "";
		spec.port = 0;
		spec.url = topic;
        // The headers must be written before OriginMethod.call so they travel with the record that
        // is sent.
        spec.stepId = KafkaProfile.sendKafkaHeader(header);
		HttpcContext ctx = TxHttpC.startHttpCall(spec);
		try{
			return OriginMethod.call();
		}finally{
			TxHttpC.endHttpCall(ctx, 0, null,null);
		}
	}
}
