/* Stand-in for the platform type kd.bos.dataentity.resource.ResManager: localized texts; here the given (Chinese) text itself. */
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * The text; when args are given it is formatted with them by String.format (the texts use %1$s, %2$s ...).
     * The resource key and project are not looked up.
     */
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
