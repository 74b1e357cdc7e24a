// 替代 uml.tech.bigdata 的 uml.tech.bigdata.sdkredis.RedisSDK（redis 集群连接）
package uml.tech.bigdata.sdkredis;

import java.util.Arrays;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisSDK {
    // nodes：host:port,host:port
    public StringRedisTemplateExt cluster(String nodes) {
        JedisConnectionFactory factory = new JedisConnectionFactory(new RedisClusterConfiguration(Arrays.asList(nodes.split(","))));
        factory.afterPropertiesSet();
        StringRedisTemplateExt template = new StringRedisTemplateExt();
        template.setConnectionFactory(factory);
        template.afterPropertiesSet();
        return template;
    }
}
