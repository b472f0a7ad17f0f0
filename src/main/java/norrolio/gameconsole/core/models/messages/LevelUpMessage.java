package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * The player reached a higher rank.
 */
public class LevelUpMessage extends MailslotMessage {

    public int FromLevel;
    public int ToLevel;
    public int NewBonusPercent;
    public long MissionIdThatTriggeredLevelUp;

    /** Registers the message type and its category with the mailslot. */
    public static void init() {
        MailslotMessage.registerMessageType(LevelUpMessage.class, MessageCategories.AWARD_CATEGORY);
    }
}
