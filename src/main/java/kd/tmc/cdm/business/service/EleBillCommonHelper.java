/*
 * Static checks for electronic bill work: whether an endorsement chain is unbroken, and whether
 * the current moment falls inside the allowed working day and time window. The time check reads
 * start and end seconds of day from app parameters and looks for enabled work calendars for the
 * current year. When it refuses, it writes an error status and message into each supplied
 * NoteResult. Helpers convert seconds of day to HH:mm:ss text and back, and each exit of the time
 * check logs its duration.
 */
package kd.tmc.cdm.business.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

public class EleBillCommonHelper {

    private static final Log logger = LogFactory.getLog(EleBillCommonHelper.class);

    /**
     * Resolved once when the class loads and used as the application key for every
     * SystemParamServiceHelper lookup below.
     */
    public static final String appId = AppMetadataCache.getAppInfo("cdm").getId();

    /**
     * 是否存在连续背书<br/>
     * 非 《前次收方》+《前次付方》 有一个相等，则判定为非连续背书，可手动背书。反之则可委托背书<br/>
     * sideInfos排除质押信息
     * */
    public static boolean isBackInfoSeries(DynamicObjectCollection sideInfos){
        // Stays null until the first kept row has stored its endorser here, so that row is
        // compared with nothing.
        String preEndorser = null;
        for (int i = 0; i < sideInfos.size(); i++) {
            // Rows with business code 02 or 17 are skipped entirely: they neither break the chain
            // nor update preEndorser.
            if(!"02".equals(sideInfos.get(i).getString("businesscode")) && !"17".equals(sideInfos.get(i).getString("businesscode"))){
                // 排除质押信息
                String endorse = sideInfos.get(i).getString("endorsee"); // 前次付方
                // Each kept row's endorsee must equal the endorser of the previous kept row. For
                // example, if row 0 has endorser A, then row 1 with endorsee A continues the chain
                // and row 1 with endorsee B returns false.
                if(preEndorser != null && !endorse.equals(preEndorser)){
                    return false;
                } else {
                    preEndorser = sideInfos.get(i).getString("endorser"); // 前次收方
                }
            }
        }
        // Reached when every kept pair matched, or when there were no kept rows or only one.
        return true;
    }


    /**
     * 判断当前时间是否允许操作电票
     */
    public static boolean isCorrectTimeToEB(List<NoteResult> result, Long companyId) {
        // Only NumberFormatException is logged here before it is rethrown. Other exceptions pass
        // straight to the caller.
        try {
            // 获取电票服务时间段
            Object eleBillWorkTimeS = SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "elebillworktime_start");
            Object eleBillWorkTimeE = SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "elebillworktime_end");
            // The parameters hold seconds since midnight. A negative value on either end turns off
            // the time window check below, but the work day check still applies.
            int eleBillWorkTimeIntS = Integer.parseInt(eleBillWorkTimeS.toString());
            int eleBillWorkTimeIntE = Integer.parseInt(eleBillWorkTimeE.toString());

            long startTime = System.currentTimeMillis();
            Date rightNowDate = new Date();
            int year = DateUtils.getYear(rightNowDate);
            // 判断当年是否存在启用的工作日历
            boolean isExist = existCalendar(year);

            // 工作日历存在时
            if(isExist){
                // 判断当天是否工作日（可启用多个工作日历）
                ORM orm = ORM.create();
                // Same filter as existCalendar, so this query returns the enabled calendars whose
                // presence was just confirmed.
                QFilter[] qf = new QFilter[] {new QFilter("entitys.year", "=", year), new QFilter("enable", "=", Boolean.TRUE)};
                String selectFields = "id,number,name,entitys.id,entitys.year,entitys.workdate,entitys.datetype";
                String orderBys = "id desc";
                DynamicObjectCollection workCalendar = orm.query("tbd_workcalendar", selectFields, qf, orderBys);
                // Rows can repeat a calendar id when several of its entries match, so collecting
                // into a Set keeps each id once.
                Set<Long> wcIds = workCalendar.stream().distinct().map(o -> o.getLong("id")).collect(Collectors.toSet());
                // All enabled calendars for the year are passed together with today's date in
                // DateUtils' date format. The helper makes the work day decision.
                boolean workDay = WorkCalendarHelper.isWorkDay(wcIds.toArray(new Long[0]), DateUtils.getDataFormat(rightNowDate, true));
                if(workDay){
                    if (eleBillWorkTimeIntS > -1 && eleBillWorkTimeIntE > -1) {

                        String eleBillWorkTimeSS = second2Time(Integer.parseInt(eleBillWorkTimeS.toString()));
                        String eleBillWorkTimeSE = second2Time(Integer.parseInt(eleBillWorkTimeE.toString()));

                        String rightNowTime = setDateToHHMMSS(rightNowDate);
                        int rightNowTimeToSeconds = time2Second(rightNowTime);

                        // Both ends are inclusive. For example, start 32400 and end 64800 allow
                        // 09:00:00 to 18:00:00, and 12:30:15 becomes 45015, which passes. A start
                        // later than the end leaves no time inside the range, so every moment then
                        // fails.
                        if(!(eleBillWorkTimeIntS <= rightNowTimeToSeconds && rightNowTimeToSeconds <= eleBillWorkTimeIntE)){

                            // Every supplied NoteResult gets the same error and the window shown
                            // as HH:mm:ss text, so callers can read the reason from any entry.
                            for (NoteResult noteResult : result) {
                                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                                noteResult.setErrMsg(String.format(ResManager.loadKDString("请在工作时间 %1$s ~ %2$s 操作", "EleBillCommonHelper_0", "tmc-cdm-formplugin", new Object[0]), eleBillWorkTimeSS, eleBillWorkTimeSE));
                            }
                            long endTime = System.currentTimeMillis();
                            costTime(startTime,endTime);
                            return false;
                        }
                    }
                } else {
                    // Not a work day in the enabled calendars: the request is refused without
                    // looking at the time window.
                    for (NoteResult noteResult : result) {
                        noteResult.setStatusCode(EBResultStatusCode.ERROR);
                        noteResult.setErrMsg(ResManager.loadKDString("请在工作时间操作", "EleBillCommonHelper_1", "tmc-cdm-formplugin", new Object[0]));
                    }
                    long endTime = System.currentTimeMillis();
                    costTime(startTime,endTime);
                    return false;
                }
            // 未维护工作日历则校验系统设置中填写的工作时间段
            } else {
                // Without a calendar for the year, every day counts as a work day and only the
                // configured window is checked.
                if (eleBillWorkTimeIntS > -1 && eleBillWorkTimeIntE > -1) {

                    String eleBillWorkTimeSS = second2Time(Integer.parseInt(eleBillWorkTimeS.toString()));
                    String eleBillWorkTimeSE = second2Time(Integer.parseInt(eleBillWorkTimeE.toString()));

                    String rightNowTime = setDateToHHMMSS(rightNowDate);
                    int rightNowTimeToSeconds = time2Second(rightNowTime);

                    if(!(eleBillWorkTimeIntS <= rightNowTimeToSeconds && rightNowTimeToSeconds <= eleBillWorkTimeIntE)){

                        for (NoteResult noteResult : result) {
                            noteResult.setStatusCode(EBResultStatusCode.ERROR);
                            noteResult.setErrMsg(String.format(ResManager.loadKDString("请在工作时间 %1$s ~ %2$s 操作", "EleBillCommonHelper_0", "tmc-cdm-formplugin", new Object[0]), eleBillWorkTimeSS, eleBillWorkTimeSE));
                        }
                        long endTime = System.currentTimeMillis();
                        costTime(startTime,endTime);
                        return false;
                    }
                }
            }
            // The list is left untouched on success, so callers rely on the return value, not on
            // the NoteResult status.
            long endTime = System.currentTimeMillis();
            costTime(startTime,endTime);
            return true;
        }catch (NumberFormatException e){
            logger.error("EleBillCommonHelper.isCorrectTimeToEB Exception :", e);
            throw e;
        }
    }

    /**
     * 判断指定年份是否存在启用的工作日历
     */
    public static boolean existCalendar(int year){
        // True when at least one enabled calendar has an entry for the given year.
        QFilter[] qf = new QFilter[] {new QFilter("entitys.year", "=", year), new QFilter("enable", "=", Boolean.TRUE)};
        return QueryServiceHelper.exists("tbd_workcalendar",qf);
    }


    /**
     * 将整形的秒转换成 hourString:mintueString:SecondsString 0*:0*:0*
     * 其中 *表示数字，需是两位数，如果某部分不够两位数需补零。 例如如果是一点零分三秒 应该返回01:00:03
     *
     * @param seconds
     *            需要被转换的秒
     * @return 被转换后的字符串
     */
    public static String second2Time(Integer seconds) {
        // Null and negative input both map to midnight text instead of failing.
        if(seconds == null || seconds < 0){
            return "00:00:00";
        }
        // Hours are not wrapped at 24, so 90000 seconds gives "25:00:00". As an example, 3663
        // gives hour 1, minute 1, second 3, which is "01:01:03".
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        // Each part below 10 gets a leading zero. Larger values are concatenated as they are.
        String timeFormat = (hour < 10 ? "0" + hour : hour) + ":";
        timeFormat += (minute < 10 ? "0" + minute : minute) + ":";
        timeFormat += (second < 10 ? "0" + second : second);

        return timeFormat;
    }

    /**
     * 将时分秒 时间转成Int类型的秒 hourString:mintueString:SecondsString 0*:0*:0*
     */
    public static int time2Second(String timeFormat) {
        int seconds = 0;
        // 确定":"出现的位置
        int index1 = timeFormat.indexOf(":");
        // Input must contain two colons. Without them, indexOf returns -1 and the substring calls
        // below throw. For example, "01:01:03" gives 3600 + 60 + 3 = 3663.
        int index2 = timeFormat.indexOf(":", index1 + 1);
        // 将字符串拆分成小时、分钟、秒 3部分
        int hh = Integer.parseInt(timeFormat.substring(0, index1));
        int mi = Integer.parseInt(timeFormat.substring(index1 + 1, index2));
        int ss = Integer.parseInt(timeFormat.substring(index2 + 1));

        // 最后将小时、分钟、秒转换成含有秒的整型
        seconds = hh * 60 * 60 + mi * 60 + ss;
        return seconds;
    }

    /**
     * Formats in the JVM default time zone. Dropping the first 11 characters removes "yyyy-MM-dd "
     * and leaves "HH:mm:ss". A new SimpleDateFormat is made on each call because instances of that
     * class are not thread-safe to share.
     */
    public static String setDateToHHMMSS(Date newDate) {
        // 日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 新日期转字符串
        String newDateStr = dateFormat.format(newDate);
        // 截取时分秒部分
        return newDateStr.substring(11);
    }

    /**
     * Logs both timestamps and their difference in milliseconds for isCorrectTimeToEB.
     */
    private static void costTime(long startTime, long endTime){
        logger.info("EleBillCommonHelper.isCorrectTimeToEB start time ={}",startTime);
        logger.info("EleBillCommonHelper.isCorrectTimeToEB end time ={}",endTime);
        logger.info("EleBillCommonHelper.isCorrectTimeToEB cost time ={}",endTime-startTime);
    }
}
