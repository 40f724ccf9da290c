/* Stand-in for the platform type kd.bos.login.utils.DateUtils: date arithmetic. */
package kd.bos.login.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date addYears(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
