// Stand-in of the maker's treasury base module: working days from the work calendars
// (tbd_workcalendar, entries entitys with workdate and datetype; datetype "1" is a working day).
package kd.tmc.fbp.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WorkCalendarHelper {
    public static boolean isWorkDay(Long[] calendarIds, Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (Long id : calendarIds) {
            DynamicObject calendar = BusinessDataServiceHelper.loadSingle(id, "tbd_workcalendar");
            if (calendar == null) {
                continue;
            }
            for (DynamicObject day : calendar.getDynamicObjectCollection("entitys")) {
                if (day.getDate("workdate") != null && format.format(day.getDate("workdate")).equals(format.format(date))) {
                    return "1".equals(day.getString("datetype"));
                }
            }
        }
        return false;
    }
}
