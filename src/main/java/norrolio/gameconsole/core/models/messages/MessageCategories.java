package norrolio.gameconsole.core.models.messages;

/**
 * Categories of the console's mailslot messages. A mailslot receives the messages of the
 * categories it was created for.
 */
public class MessageCategories {

    /** Badge unlocked, mission completed, level up and rate-us messages, shown by the award dialog. */
    public static final String AWARD_CATEGORY = "award";

    /** New and updated missions, found by the missions sync. */
    public static final String NOTIFICATION_CATEGORY = "notification";
}
