package site.obvoro.common.oa.sms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The text message telling a customer that the goods of a sales invoice are on their way. The
 * program has no SMS gateway: send() writes the message to the log in its place (see README).
 */
public class NotifyTranBC {
    private static final Logger log = LoggerFactory.getLogger(NotifyTranBC.class);
    private final String text;

    public NotifyTranBC(String cusName, String contact, String corpName, String tbNo, String fastMail) {
        this.text = String.format("%s%s您好，您的订单 %s 已由%s发货，运单号 %s，请注意查收。", cusName, contact, tbNo,
                corpName, fastMail);
    }

    public String getTemplateText() {
        return text;
    }

    /** Sends the message to the mobile number; true when it went out. */
    public boolean send(String corpNo, String mobile) {
        log.info("SMS {} -> {}: {}", corpNo, mobile, text);
        return true;
    }

}
