package norrolio.gameconsole.common;

import java.util.Collection;

public class StringUtils {

    /**
     * @return true when both are null or a equals b
     */
    public static boolean isNullOrEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Joins the items' string forms, e.g. [A, B] and "," give "A,B".
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}
