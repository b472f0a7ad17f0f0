package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * A mission was completed; BonusPercent and CurrentLevel are those of the rank after it.
 */
public class MissionCompletedMessage extends MailslotMessage {

    public long MissionId;
    public int BonusPercent;
    public int CurrentLevel;

    /** Registers the message type and its category with the mailslot. */
    public static void init() {
        MailslotMessage.registerMessageType(MissionCompletedMessage.class, MessageCategories.AWARD_CATEGORY);
    }
}
