/* Stand-in for the platform type kd.bos.util.StringUtils: string checks. */
package kd.bos.util;

public class StringUtils {

    /** true for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
