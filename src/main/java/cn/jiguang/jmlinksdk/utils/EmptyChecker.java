/*
 * Null and emptiness tests shared by the utilities: strings, collections and maps are judged by
 * size, and any other non-null object is never empty.
 */
package cn.jiguang.jmlinksdk.utils;

import java.util.Collection;
import java.util.Map;

/**
 * null、空字符串、空集合与空 Map 都算空。
 */
public class EmptyChecker {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * Unlike isEmpty, a string of only whitespace counts as having no text.
     */
    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean hasElements(Collection<?> collection) {
        return isNotEmpty(collection);
    }
}
