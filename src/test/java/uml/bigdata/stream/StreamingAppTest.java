/*
 * Runs StreamingApp end to end against live Redis, Kafka and ZooKeeper, and checks its mail alert
 * path against a local fake SMTP server. The first test stores three fence records in the ne:fence
 * hash and produces protocol lines to US_GENERAL. It then starts the app on a daemon thread and
 * polls US_NOTIFY and the group's ZooKeeper offsets until both match expectations or 90 seconds
 * pass. The second test calls sendMsg by reflection with an oversized value and records the SMTP
 * commands that arrive.
 */
package uml.bigdata.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.api.FetchRequestBuilder;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.MessageAndOffset;
import kafka.utils.ZKStringSerializer$;

import org.I0Itec.zkclient.ZkClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;
import org.springframework.data.redis.core.HashOperations;

import uml.tech.bigdata.sdkredis.RedisSDK;

public class StreamingAppTest {
    /**
     * Must supply redis.cluster.nodes, kafka as a single host:port, zookeeper and kafka.group.id.
     */
    private static final Props props = new Props("application.properties");
    private static final String TIME = "202612110100";

    /**
     * Gives a REALTIME line with fixed latitude 39.915 and 2601:0, with the time in both TIME and
     * 3014; for example, point(d, "116.5", "03") ends with 2602:116.5,2603:39.915,3014: followed
     * by TIME and 03.
     */
    private static String point(String did, String lon, String second) {
        return "SUBMIT$1$" + did + "$REALTIME$TIME:" + TIME + second + ",2601:0,2602:" + lon + ",2603:39.915,3014:" + TIME + second;
    }

    /**
     * Gives the NOTIFY line the app is expected to emit, which has TYPE and FENCEID but no 2601 or
     * 3014; callers pass fc or fp, the second underscore field of a fence, as FENCEID.
     */
    private static String notice(String did, String type, String fenceId, String lon, String second) {
        return "SUBMIT$1$" + did + "$NOTIFY$TIME:" + TIME + second + ",TYPE:" + type + ",FENCEID:" + fenceId + ",2602:" + lon + ",2603:39.915";
    }

    @Test
    public void notifiesRewritesFencesAndStoresOffsets() throws Exception {
        // The millisecond suffix makes ids unique per run, so endsWith(run) below ignores notices
        // left by earlier runs.
        String run = String.valueOf(System.currentTimeMillis());
        String circle = "c" + run, rectangle = "r" + run, polygon = "p" + run;
        // 圆形 WGS-84 只通知进入；矩形 GCJ-02 只通知离开，116.404 转换后才在内；多边形 BD-09 进出都通知
        String circleFence = circle + "_fc_116.404,39.915,500_0_0_2_";
        String rectangleFence = rectangle + "_fr_116.407,39.91#116.42,39.92_1_1_1_";
        String polygonFence = polygon + "_fp_116.41,39.92#116.42,39.92#116.42,39.925#116.41,39.925_2_2_0_";
        HashOperations<String, String, String> hash = new RedisSDK().cluster(props.getStr("redis.cluster.nodes")).opsForHash();
        // Each value is the fence string plus a trailing flag of 1; the last assertion expects
        // only the rectangle's flag to become 0.
        hash.put("ne:fence", circle, circleFence + "1");
        hash.put("ne:fence", rectangle, rectangleFence + "1");
        hash.put("ne:fence", polygon, polygonFence + "1");

        Properties config = new Properties();
        config.put("bootstrap.servers", props.getStr("kafka"));
        Map<String, String> ends = new HashMap<>();
        KafkaProducer<String, String> producer = new KafkaProducer<>(config, new StringSerializer(), new StringSerializer());
        // Circle points are sent out of time order: 03, then 01, then 02. After one plain
        // rectangle point come HISTORY, 2601:1, longitude 0, missing-3014 and unparseable
        // variants. Because expected has no rectangle key, any rectangle notice fails the test.
        for (String[] message : new String[][]{
                {circle, point(circle, "116.5", "03")}, {circle, point(circle, "116.404", "01")}, {circle, point(circle, "116.405", "02")},
                {rectangle, point(rectangle, "116.404", "01")},
                {rectangle, point(rectangle, "116.5", "02").replace("REALTIME", "HISTORY")},
                {rectangle, point(rectangle, "116.5", "03").replace("2601:0", "2601:1")},
                {rectangle, point(rectangle, "0", "04")},
                {rectangle, point(rectangle, "116.5", "05").replace(",3014:" + TIME + "05", "")},
                {rectangle, "not a protocol string"},
                {polygon, point(polygon, "116.5", "02")}, {polygon, point(polygon, "116.404", "01")}}) {
            // get() blocks until the send is acknowledged, so each later record in a partition
            // gets a higher offset.
            RecordMetadata metadata = producer.send(new ProducerRecord<>("US_GENERAL", message[0], message[1])).get();
            // Later sends overwrite earlier ones, leaving for each partition the last offset plus
            // one, which is the value the app should store in ZooKeeper.
            ends.put(String.valueOf(metadata.partition()), String.valueOf(metadata.offset() + 1));
        }
        producer.close();

        Thread app = new Thread(() -> StreamingApp.main(new String[0]));
        app.setDaemon(true);
        app.start();

        Map<String, List<String>> expected = new HashMap<>();
        // Lists compare element by element, so the polygon must get TYPE 2 at 01 before TYPE 3 at
        // 02.
        expected.put(circle, Arrays.asList(notice(circle, "2", "fc", "116.404", "01")));
        expected.put(polygon, Arrays.asList(notice(polygon, "2", "fp", "116.404", "01"), notice(polygon, "3", "fp", "116.5", "02")));
        // A comma-separated broker list here would make parseInt fail on broker[1].
        String[] broker = props.getStr("kafka").split(":");
        // Only partition 0 of US_NOTIFY is fetched below, so notices in other partitions are never
        // seen.
        SimpleConsumer consumer = new SimpleConsumer(broker[0], Integer.parseInt(broker[1]), 10000, 1024 * 1024, "fence-ne-test");
        ZkClient zkClient = new ZkClient(props.getStr("zookeeper"), 30000, 30000, ZKStringSerializer$.MODULE$);
        Map<String, List<String>> notices = new HashMap<>();
        Map<String, String> offsets = new HashMap<>();
        long next = 0;
        // Stops once both maps match or after 90 seconds, sleeping one second between rounds.
        for (long deadline = System.currentTimeMillis() + 90000; System.currentTimeMillis() < deadline && !(notices.equals(expected) && offsets.equals(ends)); Thread.sleep(1000)) {
            for (MessageAndOffset message : consumer.fetch(new FetchRequestBuilder().addFetch("US_NOTIFY", 0, next, 1024 * 1024).build()).messageSet("US_NOTIFY", 0)) {
                String notice = StrUtil.str(message.message().payload(), CharsetUtil.CHARSET_UTF_8);
                String did = notice.split("\\$")[2];
                if (did.endsWith(run)) {
                    notices.computeIfAbsent(did, k -> new ArrayList<>()).add(notice);
                }
                // Advances past every message, matching or not, so no notice is added twice.
                next = message.nextOffset();
            }
            for (String partition : ends.keySet()) {
                // Passing true makes readData return null while the node is missing, so offsets
                // differs from ends until the app writes every partition that received test
                // records.
                offsets.put(partition, zkClient.readData("/consumers/" + props.getStr("kafka.group.id") + "/offsets/US_GENERAL/" + partition, true));
            }
        }
        assertEquals(expected, notices);
        assertEquals(ends, offsets);
        assertEquals(Arrays.asList(circleFence + "1", rectangleFence + "0", polygonFence + "1"), hash.multiGet("ne:fence", Arrays.asList(circle, rectangle, polygon)));
    }

    @Test
    public void mailsAlertWhenNoticeCannotBeSent() throws Exception {
        StringBuilder received = new StringBuilder();
        // Try-with-resources closes the socket after join; if no client ever connected, accept
        // then throws and the error lands in received.
        try (ServerSocket smtp = new ServerSocket(new Props("mail.setting").getInt("port"))) {
            // 最简 SMTP 服务，记下命令
            Thread server = new Thread(() -> {
                try (Socket socket = smtp.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream out = socket.getOutputStream();
                    out.write("220 ready\r\n".getBytes());
                    boolean data = false;
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        // Body lines are not recorded; only a line that is exactly "." ends the
                        // body and gets a 250.
                        if (data) {
                            data = !".".equals(line);
                            if (!data) {
                                out.write("250 ok\r\n".getBytes());
                            }
                            continue;
                        }
                        // Records each command, answers DATA with 354, QUIT with 221 and anything
                        // else with 250.
                        received.append(line).append('\n');
                        data = line.startsWith("DATA");
                        out.write((data ? "354 go\r\n" : line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n").getBytes());
                    }
                } catch (Exception e) {
                    // Appended so the failure shows in the assertion message rather than dying
                    // with the server thread.
                    received.append(e);
                }
            });
            server.start();
            // 超过生产者 max.request.size 的消息发送失败
            Method sendMsg = StreamingApp.class.getDeclaredMethod("sendMsg", String.class, String.class, String.class);
            // Needed because getDeclaredMethod may return a non-public method; the null target
            // below requires sendMsg to be static.
            sendMsg.setAccessible(true);
            sendMsg.invoke(null, "US_NOTIFY", "alert", StrUtil.repeat('x', 2 * 1024 * 1024));
            // Waits up to 30 seconds for the client to close the connection, which ends the
            // server's read loop.
            server.join(30000);
        }
        assertTrue(received.toString(), received.toString().contains("RCPT TO:<alerts@mail.example>"));
    }
}
