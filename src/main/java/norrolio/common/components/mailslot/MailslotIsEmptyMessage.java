package norrolio.common.components.mailslot;

/**
 * Handed back alone by a dequeue that found no messages.
 */
public class MailslotIsEmptyMessage extends MailslotMessage {

    public static void init() {
        registerMessageType(MailslotIsEmptyMessage.class, null);
    }
}
