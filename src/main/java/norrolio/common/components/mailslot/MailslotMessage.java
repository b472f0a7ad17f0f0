package norrolio.common.components.mailslot;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import norrolio.common.utils.Ln;

/**
 * A message kept in a mailslot until its reader dequeues it. Subclasses hold their data in public
 * fields (String, int, long, boolean, float or double), which are what a message carries in its
 * Bundle. Each subclass registers its type and category (static init()) before its messages are
 * enqueued or read.
 */
public class MailslotMessage {

    /** Bundle key of the message's class name */
    public static final String TYPE_KEY = "norrolio.common.components.mailslot.MailslotMessage.TYPE";

    private static final Map<String, Class<? extends MailslotMessage>> sTypes = new HashMap<String, Class<? extends MailslotMessage>>();
    private static final Map<Class<?>, String> sCategories = new HashMap<Class<?>, String>();

    public static synchronized void registerMessageType(Class<? extends MailslotMessage> type, String category) {
        sTypes.put(type.getName(), type);
        sCategories.put(type, category);
    }

    /** @return the category the message's type was registered with, or null */
    public static synchronized String getCategory(Class<?> type) {
        return sCategories.get(type);
    }

    public String getCategory() {
        return getCategory(getClass());
    }

    /** Puts the type and the public fields into a Bundle */
    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString(TYPE_KEY, getClass().getName());
        try {
            for (Field field : getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                final Class<?> type = field.getType();
                final String name = field.getName();
                if (type == String.class) {
                    bundle.putString(name, (String) field.get(this));
                } else if (type == int.class) {
                    bundle.putInt(name, field.getInt(this));
                } else if (type == long.class) {
                    bundle.putLong(name, field.getLong(this));
                } else if (type == boolean.class) {
                    bundle.putBoolean(name, field.getBoolean(this));
                } else if (type == float.class) {
                    bundle.putFloat(name, field.getFloat(this));
                } else if (type == double.class) {
                    bundle.putDouble(name, field.getDouble(this));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return bundle;
    }

    /**
     * Rebuilds a message of a registered type from its Bundle. Numbers may come in any Number
     * type (e.g. after a round trip through JSON).
     *
     * @return the message, or null when its type is not registered
     */
    public static MailslotMessage fromBundle(Bundle bundle) {
        final String typeName = bundle.getString(TYPE_KEY);
        final Class<? extends MailslotMessage> type;
        synchronized (MailslotMessage.class) {
            type = sTypes.get(typeName);
        }
        if (type == null) {
            Ln.w("Unregistered mailslot message type %s", typeName);
            return null;
        }
        try {
            final MailslotMessage msg = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                final Object value = bundle.get(field.getName());
                if (Modifier.isStatic(field.getModifiers()) || value == null) {
                    continue;
                }
                final Class<?> fieldType = field.getType();
                if (fieldType == String.class) {
                    field.set(msg, value.toString());
                } else if (fieldType == int.class) {
                    field.setInt(msg, ((Number) value).intValue());
                } else if (fieldType == long.class) {
                    field.setLong(msg, ((Number) value).longValue());
                } else if (fieldType == boolean.class) {
                    field.setBoolean(msg, (Boolean) value);
                } else if (fieldType == float.class) {
                    field.setFloat(msg, ((Number) value).floatValue());
                } else if (fieldType == double.class) {
                    field.setDouble(msg, ((Number) value).doubleValue());
                }
            }
            return msg;
        } catch (Exception e) {
            Ln.e(e, "Cannot rebuild mailslot message of type %s", typeName);
            return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + toBundle().toString();
    }
}
