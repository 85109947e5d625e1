/*
 * Converts epoch-second timestamps and "hours:minutes" offset strings into millisecond
 * comparisons, durations and formatted clock times. Several methods parse the offset into
 * milliseconds, add it to the timestamp times 1000, and compare the result with the current time.
 * That current time is shifted by getHoursOffset, which estimates the device's whole-hour distance
 * from GMT by comparing formatted hour and day of month. Formatting uses a GMT formatter, so the
 * added offset is the only zone shift applied. Depending on the method, a parse error either
 * propagates or is caught and turned into a fixed result.
 */
package taltanor.ru.mathlibrary;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeOffsetUtils {

    // смещение UTC+3 в миллисекундах
    private static Integer MOSCOW_OFFSET = 10800000;

    public static boolean isBefore(String startTimeStamp, String stringTimeOffset) {
        boolean flag = false;
        try {
            // An offset "H:M" becomes H hours plus M minutes in ms, so "3:30" gives 12600000. Any
            // parse failure or missing part falls into the catch below, and the method then
            // returns false.
            String[] s = stringTimeOffset.split(":");
            long timeOffset = Integer.parseInt(s[0]) * 60 * 60 * 1000;
            timeOffset += Integer.parseInt(s[1]) * 1000 * 60;
            Timestamp startTimestamp = new Timestamp(Long.parseLong(startTimeStamp) * 1000 + timeOffset);
            long currentTime = System.currentTimeMillis();
            currentTime += getHoursOffset(currentTime) * 60 * 60 * 1000;//поправка на местное время
            // True only when the corrected current time is strictly before the start.
            if (currentTime < startTimestamp.getTime())
                flag = true;
        } catch (Exception e) {
        }
        return flag;
    }

    private static int getHoursOffset(long realCurrentTime) {
        // The pattern HH:dd gives the GMT hour and day of month, which are compared below with the
        // device's local hour and day.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String[] dtds = sdf.format(realCurrentTime).split(":");
        int tvLocalTimeHours = Integer.parseInt(dtds[0]);
        int tvLocalDay = Integer.parseInt(dtds[1]);
        int devHours = 0;
        Calendar now = Calendar.getInstance();
        int deviceHours = now.get(Calendar.HOUR_OF_DAY);
        int dayDevice = now.get(Calendar.DAY_OF_MONTH);
        // Same day gives the plain hour difference. When the days are one apart, 24 is added to
        // the later side first: GMT 22h on day 5 and device 1h on day 6 give 25 − 22 = 3. Days
        // further apart, as across a month end (31 vs 1), leave the result at 0.
        if (tvLocalDay == dayDevice) {
            devHours = deviceHours - tvLocalTimeHours;
        } else if(Math.abs(tvLocalDay - dayDevice) == 1) {
            if (tvLocalDay < dayDevice) {
                deviceHours+= 24;
            } else {
                tvLocalTimeHours+= 24;
            }
            devHours = deviceHours - tvLocalTimeHours;
        }
        return  devHours;
    }


    public static long getElapsedMillis(String startTimeStamp, String stringTimeOffset) {
        String[] s = stringTimeOffset.split(":");
        long timeOffset = Integer.parseInt(s[0]) * 60 * 60 * 1000;

        timeOffset += Integer.parseInt(s[1]) * 1000 * 60;
        Timestamp startTimestamp = new Timestamp(Long.parseLong(startTimeStamp) * 1000 + timeOffset);
        long currentTime = System.currentTimeMillis();
        currentTime += getHoursOffset(currentTime) * 60 * 60 * 1000;//поправка на местное время
        // The +1 makes a start equal to the corrected current time give 1 rather than 0.
        return currentTime - startTimestamp.getTime() + 1;
    }

    public static long getDurationMillis(String startTimeStamp, String endTimestamp, String stringTimeOffset) {
        String[] s = stringTimeOffset.split(":");
        long timeOffset = Integer.parseInt(s[0]) * 60 * 60 * 1000;
        timeOffset += Integer.parseInt(s[1]) * 1000 * 60;
        Timestamp start = new Timestamp(Long.parseLong(startTimeStamp) * 1000 + timeOffset);
        Timestamp end = new Timestamp(Long.parseLong(endTimestamp) * 1000 + timeOffset);
        // The offset is added to both ends and cancels out, so it only has to parse. Example:
        // start 100 and end 160 give 60001.
        return end.getTime() - start.getTime() + 1;
    }


    public static String formatTimeRange(String startTimeStamp, String endTimestamp, String stringTimeOffset, boolean isMsk) {
        // Both ends are formatted with the "HH:mm" pattern under the same offset and isMsk rules
        // of formatDate.
        return formatDate(startTimeStamp, "HH:mm", stringTimeOffset, isMsk) + " - " + formatDate(endTimestamp, "HH:mm", stringTimeOffset, isMsk);
    }

    /**
     * Returns "H:M". A minute gap of at most 10 becomes 0; a gap above 30 moves the hour by one in
     * the gap's direction and M by 60 the other way. Example: 5, 45, 2, 0 gives "4:-15", which is
     * 3 h 45 min; 5, 5, 2, 0 gives "3:0".
     */
    private static String formatHourDiff(int tvLocalTimeHours, int tvLocalTimeMinutes, int deviceHours, int deviceMinutes) {
        int startH = tvLocalTimeHours - deviceHours;
        int startM = 0;
        String result = "";
        if (tvLocalTimeMinutes == deviceMinutes) {
            result = startH + ":0";
        } else if (tvLocalTimeMinutes > deviceMinutes) {
            startM = tvLocalTimeMinutes - deviceMinutes;
            if (Math.abs(startM) <= 10)
                startM = 0;
            if (Math.abs(startM) > 30) {
                startH += 1;
                startM -= 60;
            }
            result = startH + ":" + startM;
        } else if (tvLocalTimeMinutes < deviceMinutes) {
            startM = tvLocalTimeMinutes - deviceMinutes;
            if (Math.abs(startM) <= 10)
                startM = 0;
            if (Math.abs(startM) > 30) {
                startH -= 1;
                startM += 60;
            }
            result = startH + ":" + startM;
        }
        return result;
    }

    public static String getRelativeTimeOffset(String time) {
        try {
            // time is "seconds" or "seconds:N". N, or 3 when it is missing or unparseable, is the
            // hour count returned when the two dates are more than one day apart.
            String[] dts = time.split(":");
            long date = Long.parseLong(dts[0]);
            int defaultStartMinutes = 3;
            try {
                defaultStartMinutes = Integer.parseInt(dts[1]);
            } catch (Exception e) {
            }
            date = date * 1000;
            // Formatting with HH:dd:mm in GMT yields the hour, day of month and minute of the
            // timestamp.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:dd:mm");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String fdate = sdf.format(date);
            String[] dtds = fdate.split(":");
            int tvLocalTimeHours = Integer.parseInt(dtds[0]);
            int tvLocalDay = Integer.parseInt(dtds[1]);
            int tvLocalTimeMinutes = Integer.parseInt(dtds[2]);

            int deviceMinutes = 0;
            Calendar now = Calendar.getInstance();
            int deviceHours = now.get(Calendar.HOUR_OF_DAY);
            int dayDevice = now.get(Calendar.DAY_OF_MONTH);
            deviceMinutes = now.get(Calendar.MINUTE);
            if (tvLocalDay == dayDevice) {
                // The device values go into the first two parameters, so the result is device time
                // minus GMT. Example: device 15:40 and GMT 12:35 on the same day give startH 3 and
                // a 5-minute gap that rounds to 0, so "3:0".
                return formatHourDiff(deviceHours, deviceMinutes, tvLocalTimeHours, tvLocalTimeMinutes);
            } else if (Math.abs(tvLocalDay - dayDevice) == 1) {
                if (tvLocalDay > dayDevice) {
                    tvLocalTimeHours += 24;
                } else {
                    deviceHours += 24;
                }
                return formatHourDiff(deviceHours, deviceMinutes, tvLocalTimeHours, tvLocalTimeMinutes);
            } else {
                return defaultStartMinutes + ":0";
            }
        } catch (Exception e) {
            // Any parse failure, including a bad first part, returns "3:0".
            return "3:0";
        }
    }

    public static String getTimeOfDayGreeting(long diffTime) {
        long currentTime = System.currentTimeMillis();
        diffTime*=1000;
        currentTime+= diffTime;
        // The hour is formatted in the device's default zone after adding diffTime seconds. Hours
        // 6–12, 13–16, 17–22 and the rest (23 and 0–5) pick the four returned words in order.
        String dd = new SimpleDateFormat("HH").format(currentTime);
        int hours = Integer.valueOf(dd);
        if (hours >= 6 && hours <= 12)
            return "Утро";
        else if (hours > 12 && hours <= 16)
            return "День";
        else if (hours > 16 && hours <= 22)
            return "Вечер";
        return "Ночь";
    }

    public static boolean isWithinInterval(String startTimeStamp, String endTimestamp, String stringTimeOffset) {
        // Either timestamp null gives false, and both bounds are inclusive. The non-short-circuit
        // & evaluates both null tests, which only compare references.
        if (startTimeStamp != null & endTimestamp != null) {
            long currentTime = System.currentTimeMillis();
            String[] s = stringTimeOffset.split(":");
            long timeOffset = Integer.parseInt(s[0]) * 60 * 60 * 1000;
            timeOffset += Integer.parseInt(s[1]) * 1000 * 60;
            Timestamp start = new Timestamp(Long.parseLong(startTimeStamp) * 1000 + timeOffset);
            Timestamp end = new Timestamp(Long.parseLong(endTimestamp) * 1000 + timeOffset);
            currentTime += getHoursOffset(currentTime) * 60 * 60 * 1000;//поправка на местное время
            if (currentTime <= end.getTime() & start.getTime() <= currentTime) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExpired(String endTimestamp) {
        Timestamp end;
        long currentTime;
        try {
            // Unlike the other methods, no offset string is added to the end time; an unparseable
            // endTimestamp returns true from the catch.
            end = new Timestamp(Long.parseLong(endTimestamp) * 1000);
            currentTime = System.currentTimeMillis();
            currentTime += getHoursOffset(currentTime) * 60 * 60 * 1000;//поправка на местное время
        } catch (Exception e) {
            return true;
        }
        return currentTime <= end.getTime();
    }

    /**
     * Форматирование времени
     * @param time время от 1970 в секундах
     * @param pattern шаблон
     * @param stringTimeOffset оффсет времени в формате 3:0
     * @param isMsk использовать московское смещение вместо stringTimeOffset
     * @return отформатированное время
     */
    public static String formatDate(String time, String pattern, String stringTimeOffset, boolean isMsk) {
        // The offset string is parsed even when isMsk replaces it, so it must still be a valid
        // "H:M". Example: time "0", offset "3:0" and pattern "HH:mm" give "03:00".
        String[] s = stringTimeOffset.split(":");
        long timeOffset = Integer.parseInt(s[0]) * 60 * 60 * 1000;
        timeOffset += Integer.parseInt(s[1]) * 1000 * 60;
        if (isMsk)
            timeOffset = MOSCOW_OFFSET;
        Timestamp timestamp = new Timestamp(Long.parseLong(time) * 1000 + timeOffset);
        Date date = new Date(timestamp.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }
}
