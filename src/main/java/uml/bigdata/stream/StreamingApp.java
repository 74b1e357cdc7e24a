/*
 * Runs a Spark Streaming job that reads Kafka text messages, keeps only valid realtime position
 * reports, groups them by did, and checks each point against that did's geofences stored in a
 * Redis hash. When a point crosses a fence boundary in a direction the fence asks to be told
 * about, an enter or leave notification goes to the US_NOTIFY Kafka topic. Each fence's updated
 * inside/outside status is written back to Redis per partition. Consumer offsets are read and
 * adjusted before the stream is created, then saved after every batch's fence work has finished.
 * All clients are static fields built from application.properties when the class loads.
 */
package uml.bigdata.stream;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFutureCallback;

import scala.Tuple2;

import sunyu.toolkit.jts.CoordTransformTool;
import sunyu.toolkit.jts.JtsTool;
import sunyu.toolkit.kafka.offset.KafkaOffsetTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class StreamingApp {
    /**
     * Loaded from the classpath; every later static field reads its settings from here, so it must
     * stay declared first, because static initializers run in textual order.
     */
    private static final Props props = new Props("application.properties");
    // fence-ne
    private static final String FENCE_LIST = "ne:fence";
    private static final String US_NOTIFY = "US_NOTIFY";
    private static final String PARAMS3 = "params3";
    private static final String REALTIME = "REALTIME";
    private static final String TIME = "TIME";
    private static final String P2602 = "2602"; // 经度
    private static final String P2603 = "2603"; // 纬度
    private static final String P3014 = "3014"; // GPS时间

    /**
     * The filter keeps a message only when this field equals P0.
     */
    private static final String P2601 = "2601";

    /**
     * Shared codes whose meaning depends on the field: fence type 0 circle, 1 rectangle, 2
     * polygon; notify type 0 enter, 1 leave, 2 both; coordinate system 0 and 1 select a transform;
     * status 0 inside, 1 outside; notification TYPE 2 enter, 3 leave.
     */
    private static final String P0 = "0";
    private static final String P1 = "1";
    private static final String P2 = "2";
    private static final String P3 = "3";

    private static final CoordTransformTool coordTransformTool = CoordTransformTool.INSTANCT;
    private static final JtsTool jtsTool = JtsTool.INSTANCT;
    /**
     * The partition lambdas reach this through a static field, so each executor JVM builds its own
     * client when it loads the class instead of receiving it serialized.
     */
    private static final StringRedisTemplateExt cluster = new RedisSDK().cluster(props.getStr("redis.cluster.nodes"));

    private static final KafkaProducerTool kafkaProducerTool = new KafkaProducerTool(props.getStr("kafka"));
    /**
     * Holds the ZooKeeper address, brokers, the comma-separated topic list and the group id; it
     * supplies the starting offsets and records each batch's end offsets.
     */
    private static final KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper")
            , props.getStr("kafka")
            , Arrays.asList(props.getStr("kafka.topics").split(","))
            , props.getStr("kafka.group.id"));
    private static final MailSdk mailSdk = new MailSdk();
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.url"), props.getStr("cache.core"));

    /**
     * With no arguments it runs locally with one thread, a rate cap of 10 messages per partition,
     * 5000 ms batches and 18 partitions; with exactly two it uses them as batch interval in ms and
     * reduce partition count; any other count exits with status 1.
     */
    public static void main(String[] args) {
        SparkConf sparkConf = new SparkConf();
        if (args == null || args.length == 0) {
            args = argsForTest();
            sparkConf.setAppName("local test");
            sparkConf.setMaster("local[1]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        } else if (args.length != 2) {
            StaticLog.error("请输入正确参数：<durations> <numPartitions>");
            System.exit(1);
        }

        // 任务执行间隔，毫秒
        long durations = Long.parseLong(args[0]);
        // RDD 分区数
        int numPartitions = Integer.parseInt(args[1]);

        // These offsets pass through fixToopicAndPartitionOffsets and then become the direct
        // stream's start positions, so this must run before the stream is created.
        Map<TopicAndPartition, Long> consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
        kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));
        Map<String, String> kafkaParams = new HashMap<String, String>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group.id"));
        // The message handler keeps only the message value, so each element is the raw protocol
        // string.
        JavaInputDStream<String> kafkaDStream = KafkaUtils.createDirectStream(jsc, String.class, String.class, StringDecoder.class, StringDecoder.class, String.class, kafkaParams, consumerOffsets, MessageAndMetadata::message);

        kafkaDStream.foreachRDD(kafkaRDD -> {
            // The && chain short-circuits, so parseNumber runs only after isNumber has accepted
            // the value; a longitude or latitude of exactly 0 is dropped, as is anything that
            // parses to an empty map.
            kafkaRDD.filter(kafkaMessage -> {
                        Map<String, String> data = protocolSdk.parseProtocolString(kafkaMessage);
                        return
                                MapUtil.isNotEmpty(data)
                                        && REALTIME.equals(data.get(PARAMS3))
                                        && StrUtil.isNotBlank(data.get(TIME))
                                        && P0.equals(data.get(P2601))
                                        && StrUtil.isNotBlank(data.get(P3014))
                                        && NumberUtil.isNumber(data.get(P2602))
                                        && NumberUtil.parseNumber(data.get(P2602)).floatValue() != 0
                                        && NumberUtil.isNumber(data.get(P2603))
                                        && NumberUtil.parseNumber(data.get(P2603)).floatValue() != 0
                                ;
                    }
            ).mapToPair(kafkaMessage -> {
                        // Parsed again because the filter kept the raw string; the key is whatever
                        // "did" holds in the parsed map.
                        Map<String, String> map = protocolSdk.parseProtocolString(kafkaMessage);
                        // A one-element array lets reduceByKey merge with ArrayUtil.addAll, e.g.
                        // three messages for one did become one three-element array, in no
                        // guaranteed order.
                        return new Tuple2<String, String[]>(map.get("did"), new String[]{kafkaMessage});
                    }
            ).reduceByKey((leftMessages, rightMessages) ->
                    ArrayUtil.addAll(leftMessages, rightMessages)
                    , numPartitions).foreachPartition(partition -> {
                        // Collects the rewritten fence lists of every did in this partition so
                        // Redis gets one putAll instead of one write per did.
                        Map<String, String> allPartitionFence = new HashMap<>();
                        HashOperations<String, String, String> opsForHash = cluster.opsForHash();
                        partition.forEachRemaining(didMessages -> {
                            // did
                            String did = didMessages._1;

                            // A did with no stored fences is skipped entirely, and nothing is
                            // written back for it.
                            String vehicleFence = opsForHash.get(FENCE_LIST, did);
                            if (StrUtil.isNotBlank(vehicleFence)) {
                                // kafka消息转为map
                                List<Map<String, String>> datas = new ArrayList<>();
                                for (String kafkaMessage : didMessages._2) {
                                    datas.add(protocolSdk.parseProtocolString(kafkaMessage));
                                }
                                // Ordering matters because lastStatus carries from one point to
                                // the next; the string comparison matches time order only for
                                // fixed-width timestamps such as 20181101075811.
                                datas.sort(Comparator.comparing(o -> o.get(P3014)));
                                List<String> newFenceInfoList = new ArrayList<>();
                                // 判断每个围栏
                                Map<String, String[]> fenceMap = new HashMap<>();
                                // Every record needs at least seven "_" parts, since indices up to
                                // 6 are read below; keying by fence id means a repeated id keeps
                                // only its last record.
                                for (String fenceInfo : vehicleFence.split("\\$")) {
                                    String[] info = fenceInfo.split("_");
                                    String fenceId = info[1];
                                    if (StrUtil.isNotBlank(fenceId)) {
                                        fenceMap.put(fenceId, info);
                                    }
                                }
                                // HashMap iteration order decides the order of records in the
                                // rewritten Redis value, so it may differ from the stored order.
                                for (String[] info : fenceMap.values()) {
                                    String fenceId = info[1];
                                    String lonLatInfo = info[2];
                                    String fenceType = info[3];
                                    String notifyType = info[4];
                                    String coordinateSystem = info[5];
                                    // Starts from the stored status and is overwritten after each
                                    // point, so the value written back reflects the batch's latest
                                    // point.
                                    String lastStatus = info[6];
                                    // 判断每个点
                                    for (Map<String, String> data : datas) {
                                        // 1. 获取经度，纬度
                                        double lon = NumberUtil.parseNumber(data.get(P2602)).doubleValue();
                                        double lat = NumberUtil.parseNumber(data.get(P2603)).doubleValue();
                                        // 2. 位置信息转换
                                        double[] latLon;
                                        // The transforms return {lat, lon}, so latLon[1] is
                                        // longitude and latLon[0] latitude everywhere below; any
                                        // system code other than 0 or 1 uses the raw position.
                                        if (P0.equals(coordinateSystem)) {
                                            latLon = coordTransformTool.wgs2BD09(lat, lon);
                                        } else if (P1.equals(coordinateSystem)) {
                                            latLon = coordTransformTool.wgs2GCJ(lat, lon);
                                        } else {
                                            latLon = new double[]{lat, lon};
                                        }
                                        boolean inFence = false;
                                        // 3. 位置是否在围栏内
                                        if (P0.equals(fenceType)) {
                                            // 圆形围栏
                                            String[] lonLatR = lonLatInfo.split("\\,");
                                            // Circle coordinates are "lon,lat,radius"; any other
                                            // part count leaves inFence false.
                                            if (lonLatR.length == 3) {
                                                inFence = jtsTool.inCircle(latLon[1], latLon[0], Double.parseDouble(lonLatR[0]), Double.parseDouble(lonLatR[1]), Double.parseDouble(lonLatR[2]));
                                            }
                                        } else if (P1.equals(fenceType)) {
                                            // 矩形围栏
                                            String[] lonLatArray = lonLatInfo.split("\\#");
                                            // Rectangle coordinates are two "lon,lat" corners
                                            // joined by "#".
                                            if (lonLatArray.length == 2) {
                                                String[] leftLonLat = lonLatArray[0].split("\\,");
                                                String[] rightLonLat = lonLatArray[1].split("\\,");
                                                inFence = jtsTool.inRectangle(latLon[1], latLon[0], Double.parseDouble(leftLonLat[0]), Double.parseDouble(leftLonLat[1]), Double.parseDouble(rightLonLat[0]), Double.parseDouble(rightLonLat[1]));
                                            }
                                        } else if (P2.equals(fenceType)) {
                                            // 多边形围栏
                                            String[] lonLatArray = lonLatInfo.split("\\#");
                                            // A polygon needs more than two vertices; each
                                            // "lon,lat" becomes "lon lat" and the ring is closed
                                            // if needed, e.g. "1,2#3,4#5,6" becomes "POLYGON ((1
                                            // 2,3 4,5 6,1 2))".
                                            if (lonLatArray.length > 2) {
                                                List<String> lonLatList = new ArrayList<>();
                                                for (String lonLat : lonLatArray) {
                                                    lonLatList.add(lonLat.replace(",", " "));
                                                }
                                                if (!lonLatList.get(0).equals(CollUtil.getLast(lonLatList))) {
                                                    lonLatList.add(lonLatList.get(0));
                                                }
                                                StringBuilder sb = new StringBuilder();
                                                sb.append("POLYGON ((");
                                                sb.append(CollUtil.join(lonLatList, ","));
                                                sb.append("))");
                                                WKTReader wktReader = jtsTool.getWktReader();
                                                try {
                                                    // WKT puts x before y, so the point is written as
                                                    // longitude then latitude; on a ParseException the
                                                    // error is logged and the point counts as outside.
                                                    Point readPoint = (Point) wktReader.read("POINT (" + latLon[1] + " " + latLon[0] + ")");
                                                    Geometry geometry = wktReader.read(sb.toString());
                                                    inFence = jtsTool.inGeometry(readPoint, geometry);
                                                } catch (ParseException e) {
                                                    StaticLog.error(e);
                                                }

                                            }
                                        }
                                        // 4. 是否为合规的进出围栏报警
                                        boolean needNotify = false;
                                        // For example, a stored status of "1", notify type "0" and
                                        // a point inside gives one notification and status "0"; a
                                        // second inside point then gives none because the status
                                        // already matches.
                                        if (inFence) {// 进入围栏
                                            if ((P0.equals(notifyType) || P2.equals(notifyType)) && !P0.equals(lastStatus)) {// 需要通知并且上次状态在围栏外
                                                needNotify = true;
                                            }
                                            lastStatus = P0;
                                        } else {// 离开围栏
                                            if ((P1.equals(notifyType) || P2.equals(notifyType)) && !P1.equals(lastStatus)) {// 需要通知并且上次状态在围栏内
                                                needNotify = true;
                                            }
                                            lastStatus = P1;
                                        }
                                        // 5. 需要通知的发送 kafka 消息：
                                        // SUBMIT$1$363230$NOTIFY$TIME:20181101075811,TYPE:2,FENCEID:123,2602:116.3711360,2603:39.9048970
                                        // KEY：did
                                        // type：2进入 3离开
                                        if (needNotify) {
                                            // The notification key is the did, and its time and
                                            // position come from the triggering message, not from
                                            // the transformed coordinates.
                                            String type = inFence ? P2 : P3;
                                            String sendMessage = "SUBMIT$1$" + did + "$NOTIFY$" +
                                                    TIME + ":" + data.get(P3014) +
                                                    "," + "TYPE:" + type +
                                                    "," + "FENCEID:" + fenceId +
                                                    "," + P2602 + ":" + data.get(P2602) +
                                                    "," + P2603 + ":" + data.get(P2603)
                                                    ;
                                            // Sending is asynchronous, so the loop does not wait
                                            // for Kafka; failures are reported only through the
                                            // callback.
                                            sendMsg(US_NOTIFY, did, sendMessage);
                                        }
                                    }
                                    // Every fence is rewritten whether or not its status changed,
                                    // keeping the seven-part layout that the parsing above
                                    // expects.
                                    newFenceInfoList.add(did + "_" + fenceId + "_" + lonLatInfo + "_" + fenceType + "_" + notifyType + "_" + coordinateSystem + "_" + lastStatus);
                                }
                                // 6. 重新写入
                                allPartitionFence.put(did, CollUtil.join(newFenceInfoList, "$"));

                            }
                        });
                        // 7. 更新到redis
                        if (MapUtil.isNotEmpty(allPartitionFence)) {
                            // Only dids that had fences appear here, so hash fields for other dids
                            // are left untouched.
                            opsForHash.putAll(FENCE_LIST, allPartitionFence);
                            allPartitionFence.clear();
                        }
                    }
            );

            // This runs after the foreachPartition action has returned, so saved offsets advance
            // only once the batch's fence work is done; a failure before this point replays the
            // batch from the earlier offsets, which can repeat notifications. The cast works
            // because kafkaRDD comes straight from the direct stream.
            for (OffsetRange offsetRange : ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges()) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }


        });

        // start begins batch scheduling, and awaitTermination blocks main until the context stops
        // or fails, after which it is closed.
        jsc.start();
        jsc.awaitTermination();
        jsc.close();
    }

    /**
     * Sends msg keyed by did; on failure it mails an alert containing the message and the stack
     * trace, while success needs no action.
     */
    private static void sendMsg(String topic, String did, String msg) {
        kafkaProducerTool.send(topic, did, msg, new ListenableFutureCallback<SendResult<String, String>>() {
            @Override
            public void onFailure(Throwable throwable) {
                mailSdk.sendMail(Arrays.asList("alerts@mail.example"), "fence-ne项目报警开始信息发送失败", msg + "\t" + " 异常信息：" + ExceptionUtil.stacktraceToString(throwable), false);
            }

            @Override
            public void onSuccess(SendResult<String, String> result) {
            }
        });

    }




    /**
     * Supplies the local defaults, 5000 ms batches and 18 reduce partitions, in the order main
     * parses them.
     */
    private static String[] argsForTest() {
        String durations = "5000";
        String numPartitions = "18";
        return new String[]{durations, numPartitions};
    }

}
