/* Stand-in for the platform type kd.bos.entity.earlywarn.kit.StringUtil: string checks. */
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    /** true when the text has a character other than whitespace. */
    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
