package kd.bos.dataentity.utils;

/**
 * Plain stand-in for the host platform's string helpers.
 */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
