// 替代 sunyu toolkit 的 sunyu.toolkit.kafka.offset.KafkaOffsetTool（消费组 offset 存于 zookeeper）
package sunyu.toolkit.kafka.offset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.utils.ZKStringSerializer$;

import org.I0Itec.zkclient.ZkClient;
import org.apache.spark.streaming.kafka.KafkaCluster;

import scala.collection.JavaConverters;

public class KafkaOffsetTool {
    private final ZkClient zkClient;
    private final KafkaCluster kafkaCluster;
    private final List<String> topics;
    private final String groupId;

    public KafkaOffsetTool(String zookeeper, String brokers, List<String> topics, String groupId) {
        this.zkClient = new ZkClient(zookeeper, 30000, 30000, ZKStringSerializer$.MODULE$);
        this.kafkaCluster = new KafkaCluster(new scala.collection.immutable.Map.Map1<>("metadata.broker.list", brokers));
        this.topics = topics;
        this.groupId = groupId;
    }

    private String offsetPath(String topic, int partition) {
        return "/consumers/" + groupId + "/offsets/" + topic + "/" + partition;
    }

    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (String topic : topics) {
            for (String child : zkClient.getChildren("/brokers/topics/" + topic + "/partitions")) {
                int partition = Integer.parseInt(child);
                String offset = zkClient.readData(offsetPath(topic, partition), true);
                offsets.put(new TopicAndPartition(topic, partition), offset == null ? 0L : Long.parseLong(offset));
            }
        }
        return offsets;
    }

    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        scala.collection.immutable.Set<TopicAndPartition> partitions = JavaConverters.asScalaSetConverter(offsets.keySet()).asScala().toSet();
        Map<TopicAndPartition, KafkaCluster.LeaderOffset> earliest = JavaConverters.mapAsJavaMapConverter(kafkaCluster.getEarliestLeaderOffsets(partitions).right().get()).asJava();
        Map<TopicAndPartition, KafkaCluster.LeaderOffset> latest = JavaConverters.mapAsJavaMapConverter(kafkaCluster.getLatestLeaderOffsets(partitions).right().get()).asJava();
        offsets.replaceAll((partition, offset) -> Math.min(Math.max(offset, earliest.get(partition).offset()), latest.get(partition).offset()));
    }

    public void writeOffset(String topic, int partition, long offset) {
        String path = offsetPath(topic, partition);
        if (!zkClient.exists(path)) {
            zkClient.createPersistent(path, true);
        }
        zkClient.writeData(path, String.valueOf(offset));
    }
}
