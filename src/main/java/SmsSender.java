/*
 * Sends one SMS text message, built from the name and body fields, to the stored phone number
 * through the wireless messaging API. The fields are set first, then sendSms opens a connection,
 * sends the message and closes the connection; any failure propagates to the caller.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements AppCommands {

    public String name;
    public String body;
    public String phoneNumber;
    public SuperPages pages;

    public SmsSender() {
        pages = SuperPages.instance;
    }

    /**
     * Null out fields.
     */
    public final void clear() {
        name = phoneNumber = null;
        body = "";
    }

    /**
     * Sends name and body as a text message to the stored number; throws when it cannot be sent.
     */
    public final void sendSms() throws Exception {
        String address = "sms://+1" + phoneNumber; MessageConnection messageConnection = null;
        TextMessage textMessage = null;
        try {
            messageConnection = (MessageConnection)Connector.open(address);
            textMessage  = (TextMessage)messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            // Name and body are joined by a comma; a null name is concatenated as the text null.
            textMessage .setPayloadText( name + "," + body );
            messageConnection.send(textMessage);
        } finally {
            if (messageConnection != null) {
                messageConnection.close();
            }
        }
    }
}
