package norrolio.gameconsole.core.models.messages;

import norrolio.common.components.mailslot.MailslotMessage;

/**
 * A badge of a game was unlocked.
 */
public class BadgeUnlockedMessage extends MailslotMessage {

    public String Game;
    public String Badge;

    /** Registers the message type and its category with the mailslot. */
    public static void init() {
        MailslotMessage.registerMessageType(BadgeUnlockedMessage.class, MessageCategories.AWARD_CATEGORY);
    }
}
