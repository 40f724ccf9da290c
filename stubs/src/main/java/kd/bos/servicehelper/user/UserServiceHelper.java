/* Stand-in for the platform's user service: a user's main org is the dept on bos_user. */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        return user == null || user.getDynamicObject("dept") == null ? null : user.getLong("dept");
    }
}
