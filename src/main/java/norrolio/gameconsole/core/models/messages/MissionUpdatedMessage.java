package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * The missions sync found a changed mission.
 */
public class MissionUpdatedMessage extends MailslotMessage {

    public long MissionId;
    public String Game;

    /** Registers the message type and its category with the mailslot. */
    public static void init() {
        MailslotMessage.registerMessageType(MissionUpdatedMessage.class, MessageCategories.NOTIFICATION_CATEGORY);
    }
}
