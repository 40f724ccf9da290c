/* Stand-in for the platform type kd.bos.dataentity.utils.StringUtils: string checks. */
package kd.bos.dataentity.utils;

public class StringUtils {

    /** true for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** true for null, or a value whose text is empty or only whitespace. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
