package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * The missions sync found a new mission.
 */
public class NewMissionMessage extends MailslotMessage {

    public long MissionId;
    public String Game;

    /** Registers the message type and its category with the mailslot. */
    public static void init() {
        MailslotMessage.registerMessageType(NewMissionMessage.class, MessageCategories.NOTIFICATION_CATEGORY);
    }
}
