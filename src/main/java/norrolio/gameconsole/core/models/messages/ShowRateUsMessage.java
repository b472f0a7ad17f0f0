package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * The player reached a rank that asks to rate the app.
 */
public class ShowRateUsMessage extends MailslotMessage {

    public int Level;

    /** Registers the message type and its category with the mailslot. */
    public static void init() {
        MailslotMessage.registerMessageType(ShowRateUsMessage.class, MessageCategories.AWARD_CATEGORY);
    }
}
