/* Stand-in for the platform type kd.bos.servicehelper.permission.PermissionServiceHelper: no permission model here; every check is allowed. */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    /** @return 1 (allowed) for every user, org and permission item */
    public static int checkPermission(Long userId, Long orgId, String permissionFlag, String appId, String entityNumber,
                                      String permissionEntityId) {
        // Every argument is ignored and 1 always comes back, unlike the platform's helper, which
        // answers 0 when the user lacks the permission item on that org.
        return 1;
    }
}
