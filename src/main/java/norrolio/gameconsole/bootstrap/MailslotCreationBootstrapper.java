package norrolio.gameconsole.bootstrap;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.messages.MessageCategories;

/**
 * Creates the console's mailslots on the first run, so messages enqueued from then on are kept
 * until their reader dequeues them.
 */
public class MailslotCreationBootstrapper implements Bootstrapper {

    /** Read by the awards manager: award-category messages. */
    public static final String AWARD_MAILSLOT = "norrolio.gameconsole.AWARD_MAILSLOT";

    /** Notification-category messages (new and updated missions). */
    public static final String NOTIFICATION_MAILSLOT = "norrolio.gameconsole.NOTIFICATION_MAILSLOT";

    private final MailslotService mMailslotService;

    @Inject
    public MailslotCreationBootstrapper(MailslotService mailslotService) {
        mMailslotService = mailslotService;
    }

    @Override
    public void bootstrap(long timeoutMillis) {
        Ln.d("Creating mailslots");
        mMailslotService.createMailslot(AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
        mMailslotService.createMailslot(NOTIFICATION_MAILSLOT, MessageCategories.NOTIFICATION_CATEGORY);
    }
}
