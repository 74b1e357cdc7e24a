// 替代 uml.tech.bigdata 的 uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt
package uml.tech.bigdata.sdkredis.ext;

import org.springframework.data.redis.core.StringRedisTemplate;

public class StringRedisTemplateExt extends StringRedisTemplate {
}
