// 替代 uml.tech.bigdata 的 uml.tech.bigdata.sdkmail.MailSdk（报警邮件），账号见 mail.setting
package uml.tech.bigdata.sdkmail;

import cn.hutool.extra.mail.MailUtil;

import java.util.List;

public class MailSdk {
    public void sendMail(List<String> to, String subject, String content, boolean isHtml) {
        MailUtil.send(to, subject, content, isHtml);
    }
}
