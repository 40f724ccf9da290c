/* Stand-in for the platform type kd.bos.servicehelper.TimeServiceHelper: the server time (here the local clock). */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
