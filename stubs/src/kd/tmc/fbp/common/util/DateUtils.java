// Stand-in of the maker's treasury base module: date helpers.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date; at the start of its day when clearTime is true. */
    public static Date getDataFormat(Date date, boolean clearTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (clearTime) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return c.getTime();
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    /** The date the given number of days before. */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
