/*
 * Holds named mailslots, each a list of accepted categories and a list of stored message Bundles,
 * behind one lock on the instance. The map is read lazily from a JSON file by getMailslots on
 * first use and rewritten in full by save after changes, so every path calls getMailslots before
 * save reads mMailslots. enqueue stamps each Bundle with its category and dequeueAll filters by
 * that stamp, removes the matches and hands them to a ResultReceiver outside the lock.
 * extractBundledMessagesList turns the received Bundle back into messages.
 */
package norrolio.common.components.mailslot.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.utils.FileUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the mailslots and their messages (as Bundles) in memory and writes them to a JSON file on
 * every change, so they survive the process. A dequeue hands the messages to the caller's
 * ResultReceiver with RESULT_MESSAGES, or RESULT_EMPTY and one MailslotIsEmptyMessage.
 */
public class MailslotServiceImpl implements MailslotService {

    /**
     * Result codes passed to ResultReceiver.send; RESULT_EMPTY always comes with a one-element
     * list.
     */
    public static final int RESULT_EMPTY = 0;
    public static final int RESULT_MESSAGES = 1;

    /** Key of the ArrayList&lt;Bundle&gt; of messages in the result Bundle */
    public static final String MESSAGES_KEY = "norrolio.common.components.mailslot.MESSAGES";

    private static final String FILE_NAME = "mailslots.json";
    /**
     * Stamped by enqueue on each stored Bundle and matched by dequeueAll; it stays in the Bundles
     * handed to the receiver and is written to the file like any other key.
     */
    private static final String CATEGORY_KEY = "norrolio.common.components.mailslot.CATEGORY";

    /**
     * In-memory form of one mailslot; createMailslot keeps mCategories free of duplicates, and
     * mMessages holds Bundles in arrival order.
     */
    private static class Mailslot {
        final List<String> mCategories = new ArrayList<String>();
        final List<Bundle> mMessages = new ArrayList<Bundle>();
    }

    private final Context mContext;
    /**
     * Null until getMailslots first runs, and only touched while holding this instance's lock.
     * LinkedHashMap keeps slots in creation or file order, which is the order enqueue visits them
     * and save writes them.
     */
    private Map<String, Mailslot> mMailslots;

    @Inject
    public MailslotServiceImpl(Context context) {
        mContext = context;
        MailslotIsEmptyMessage.init();
    }

    @Override
    public synchronized void createMailslot(String mailslotName, String... categories) {
        // getMailslots must run before the put on mMailslots below, since it is what creates the
        // map.
        Mailslot mailslot = getMailslots().get(mailslotName);
        if (mailslot == null) {
            mailslot = new Mailslot();
            mMailslots.put(mailslotName, mailslot);
        }
        // Adding categories is idempotent: calling with ("a","b") and then ("b","c") leaves a, b,
        // c.
        for (String category : categories) {
            if (!mailslot.mCategories.contains(category)) {
                mailslot.mCategories.add(category);
            }
        }
        // Saves even when nothing changed, such as a repeated call with the same categories.
        save();
    }

    @Override
    public synchronized void enqueue(MailslotMessage message) {
        final String category = message.getCategory();
        boolean delivered = false;
        // A message goes into every slot whose categories include its own, so two slots taking
        // category x each get a Bundle from their own toBundle call; when none match, the message
        // is dropped and nothing is saved.
        for (Mailslot mailslot : getMailslots().values()) {
            if (mailslot.mCategories.contains(category)) {
                final Bundle bundle = message.toBundle();
                bundle.putString(CATEGORY_KEY, category);
                mailslot.mMessages.add(bundle);
                delivered = true;
            }
        }
        if (delivered) {
            save();
        } else {
            Ln.w("No mailslot takes messages of category %s, dropping %s", category, message);
        }
    }

    @Override
    public void dequeueAll(String mailslotName, String category, ResultReceiver receiver) {
        final ArrayList<Bundle> messages = new ArrayList<Bundle>();
        // Only the lookup and removal hold the lock; receiver.send runs after it is released, so
        // it does not run under this instance's lock.
        synchronized (this) {
            final Mailslot mailslot = getMailslots().get(mailslotName);
            if (mailslot != null) {
                for (Iterator<Bundle> it = mailslot.mMessages.iterator(); it.hasNext();) {
                    final Bundle bundle = it.next();
                    // category must be non-null, since equals is called on it. Removing through
                    // the iterator keeps the loop valid while the list shrinks, and messages of
                    // other categories stay in place and in order.
                    if (category.equals(bundle.getString(CATEGORY_KEY))) {
                        messages.add(bundle);
                        it.remove();
                    }
                }
                // The file is rewritten only when something was removed.
                if (!messages.isEmpty()) {
                    save();
                }
            } else {
                // An unknown name gives the same empty result as a slot with no matching messages.
                Ln.w("No mailslot named %s", mailslotName);
            }
        }

        // Example: two matches give RESULT_MESSAGES with those two Bundles; none give RESULT_EMPTY
        // with a list holding one MailslotIsEmptyMessage bundle.
        final int resultCode = messages.isEmpty() ? RESULT_EMPTY : RESULT_MESSAGES;
        if (messages.isEmpty()) {
            messages.add(new MailslotIsEmptyMessage().toBundle());
        }
        final Bundle result = new Bundle();
        result.putParcelableArrayList(MESSAGES_KEY, messages);
        receiver.send(resultCode, result);
    }

    @Override
    public ArrayList<MailslotMessage> extractBundledMessagesList(Bundle resultData) {
        final ArrayList<MailslotMessage> list = new ArrayList<MailslotMessage>();
        // A Bundle without MESSAGES_KEY yields an empty list, and Bundles for which fromBundle
        // returns null are skipped.
        final ArrayList<Bundle> bundles = resultData.getParcelableArrayList(MESSAGES_KEY);
        if (bundles != null) {
            for (Bundle bundle : bundles) {
                final MailslotMessage msg = MailslotMessage.fromBundle(bundle);
                if (msg != null) {
                    list.add(msg);
                }
            }
        }
        return list;
    }

    private File getFile() {
        return FileUtils.getFile(mContext, FILE_NAME, false);
    }

    /** Loads the mailslots from the file on first use */
    private Map<String, Mailslot> getMailslots() {
        // Callers hold the lock, so the map is created once. A null from getFile or a missing file
        // leaves an empty map, and a read or parse error is logged while the map is still
        // returned.
        if (mMailslots == null) {
            mMailslots = new LinkedHashMap<String, Mailslot>();
            final File file = getFile();
            if (file != null && file.exists()) {
                try {
                    // The stream is closed in the finally even if reading fails, and before the
                    // JSON is walked.
                    final FileInputStream in = new FileInputStream(file);
                    final JSONObject json;
                    try {
                        json = new JSONObject(StreamUtils.readToEnd(in));
                    } finally {
                        in.close();
                    }
                    final Iterator<String> names = json.keys();
                    while (names.hasNext()) {
                        final String name = names.next();
                        // Each top-level key is a slot name whose object holds "categories" and
                        // "messages" arrays, the layout that save writes.
                        final JSONObject jsonSlot = json.getJSONObject(name);
                        final Mailslot mailslot = new Mailslot();
                        final JSONArray categories = jsonSlot.getJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++) {
                            mailslot.mCategories.add(categories.getString(i));
                        }
                        final JSONArray messages = jsonSlot.getJSONArray("messages");
                        for (int i = 0; i < messages.length(); i++) {
                            mailslot.mMessages.add(toBundle(messages.getJSONObject(i)));
                        }
                        mMailslots.put(name, mailslot);
                    }
                } catch (Exception e) {
                    Ln.e(e, "Cannot read the mailslots from %s", file);
                }
            }
        }
        return mMailslots;
    }

    private void save() {
        // Every call serialises the whole map; nothing is appended.
        final File file = getFile();
        if (file == null) {
            Ln.e("No file for the mailslots");
            return;
        }
        try {
            final JSONObject json = new JSONObject();
            for (Map.Entry<String, Mailslot> entry : mMailslots.entrySet()) {
                final JSONArray messages = new JSONArray();
                for (Bundle bundle : entry.getValue().mMessages) {
                    messages.put(toJson(bundle));
                }
                final JSONObject jsonSlot = new JSONObject();
                jsonSlot.put("categories", new JSONArray(entry.getValue().mCategories));
                jsonSlot.put("messages", messages);
                json.put(entry.getKey(), jsonSlot);
            }
            // Writing to a side file and then renaming it over the target means a write that
            // throws never replaces the previous file.
            final File tmp = new File(file.getPath() + ".tmp");
            final OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // renameTo reports failure by returning false rather than by throwing, so it is
            // checked here.
            if (!tmp.renameTo(file)) {
                Ln.e("Cannot write the mailslots to %s", file);
            }
        } catch (IOException e) {
            Ln.e(e, "Cannot write the mailslots to %s", file);
        } catch (JSONException e) {
            Ln.e(e, "Cannot write the mailslots to %s", file);
        }
    }

    /** Messages hold only strings, numbers and booleans */
    private static JSONObject toJson(Bundle bundle) throws JSONException {
        final JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            // Null values are left out, because JSONObject.put with null removes the key instead
            // of storing it.
            final Object value = bundle.get(key);
            if (value != null) {
                json.put(key, value);
            }
        }
        return json;
    }

    private static Bundle toBundle(JSONObject json) throws JSONException {
        final Bundle bundle = new Bundle();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Numbers come back as whatever type the JSON parser picked: 3 becomes an int, a whole
            // number too large for int becomes a long, and 1.5 becomes a double. Other values,
            // such as nested objects, arrays or JSON null, are skipped.
            final Object value = json.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                // fromBundle turns numbers into the field's type
                bundle.putDouble(key, ((Number) value).doubleValue());
            }
        }
        return bundle;
    }
}
