package norrolio.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public interface Predicate<T> {
        boolean accept(T item);
    }

    /** True when both hold the same elements the same number of times, in any order. */
    public static boolean collectionsEqual(Collection<?> a, Collection<?> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        List<Object> rest = new ArrayList<Object>(b);
        for (Object item : a) {
            if (!rest.remove(item)) {
                return false;
            }
        }
        return true;
    }

    /** The items the predicate accepts, in their order. */
    public static <T> List<T> where(Iterable<T> items, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T item : items) {
            if (predicate.accept(item)) {
                result.add(item);
            }
        }
        return result;
    }
}
