// 替代 sunyu toolkit 的 sunyu.toolkit.kafka.producer.KafkaProducerTool（kafka 0.8.2.1 生产者）
package sunyu.toolkit.kafka.producer;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class KafkaProducerTool {
    private final KafkaProducer<String, String> producer;

    public KafkaProducerTool(String bootstrapServers) {
        Map<String, Object> config = new HashMap<>();
        config.put("bootstrap.servers", bootstrapServers);
        producer = new KafkaProducer<>(config, new StringSerializer(), new StringSerializer());
    }

    public void send(String topic, String key, String value, ListenableFutureCallback<SendResult<String, String>> callback) {
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
        producer.send(record, (metadata, exception) -> {
            if (exception != null) {
                callback.onFailure(exception);
            } else {
                callback.onSuccess(new SendResult<>(record, metadata));
            }
        });
    }
}
