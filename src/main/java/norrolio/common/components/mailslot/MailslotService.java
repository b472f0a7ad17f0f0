package norrolio.common.components.mailslot;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

/**
 * Named queues of messages, kept across runs. A mailslot receives the messages of the categories
 * it was created for; its reader takes them out by category.
 */
public interface MailslotService {

    /** Creates the mailslot (or adds the categories to an existing one) */
    void createMailslot(String mailslotName, String... categories);

    /** Adds the message to every mailslot created for its category */
    void enqueue(MailslotMessage message);

    /**
     * Takes all messages of the category out of the mailslot and sends them to the receiver (see
     * extractBundledMessagesList); a single MailslotIsEmptyMessage when there are none.
     */
    void dequeueAll(String mailslotName, String category, ResultReceiver receiver);

    /** @return the messages of a Bundle sent by dequeueAll */
    ArrayList<MailslotMessage> extractBundledMessagesList(Bundle resultData);
}
