// 替代 uml.tech.bigdata 的 uml.tech.bigdata.sdkconfig.ProtocolSdk（协议字符串解析），不用 config.url 与 cache.core
package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

public class ProtocolSdk {
    public ProtocolSdk(String configUrl, String cacheCore) {
    }

    // SUBMIT$1$363230$REALTIME$TIME:20181101075811,2601:0,2602:116.3711360,2603:39.9048970,3014:20181101075811
    public Map<String, String> parseProtocolString(String message) {
        Map<String, String> map = new HashMap<>();
        String[] fields = message.split("\\$");
        if (fields.length < 5) {
            return map;
        }
        for (int i = 0; i < fields.length - 1; i++) {
            map.put("params" + i, fields[i]);
        }
        map.put("did", fields[2]);
        for (String pair : fields[fields.length - 1].split(",")) {
            map.put(StrUtil.subBefore(pair, ":", false), StrUtil.subAfter(pair, ":", false));
        }
        return map;
    }
}
