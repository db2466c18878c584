/*
 * Sends one text message over the Wireless Messaging API on its own thread and stores the outcome
 * in the static state field for other code to poll.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 发送购买短信 (Wireless Messaging API)
public final class TipThread extends Thread {

    // 0 空闲, 4 发送中, 1 已付费, 2 发送失败, 3 被拒绝(无权限)
    public static int state = 0;

    private static final String NUMBER = "10660000";
    private static final String CONTENT = "KQGK";

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + NUMBER);
            TextMessage message = (TextMessage) connection
                    .newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(CONTENT);
            connection.send(message);
            state = 1;
        } catch (SecurityException e) {
            Balance.logger.log("SMS refused: " + e);
            state = 3;
        } catch (Exception e) {
            Balance.logger.log("SMS failed: " + e);
            state = 2;
        }
        // Closing happens in its own try block, so a failure here is only logged and does not
        // change the state already recorded.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            Balance.logger.log("SMS close: " + e);
        }
    }
}
