/*
 * Formats the current time and epoch millis as text, and measures the minutes between two
 * formatted times, all in the device's default time zone. Each call builds its own
 * SimpleDateFormat, which is not thread-safe, so callers on different threads never share one. The
 * shared instance holds no state. Locale.US keeps the digits ASCII whatever the device language.
 */
package com.zalbezo.gp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    private static final String MINUTE_PATTERN = "yyyy-MM-dd HH:mm";
    private static TimeUtil instance;

    public static TimeUtil getInstance() {
        if (instance == null) {
            synchronized (TimeUtil.class) {
                if (instance == null) {
                    instance = new TimeUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Now, to the minute, as "yyyy-MM-dd HH:mm".
     */
    public String getCurrentTime() {
        return new SimpleDateFormat(MINUTE_PATTERN, Locale.US).format(new Date());
    }

    /**
     * Minutes from start to end, both "yyyy-MM-dd HH:mm"; 0 when either can't be read.
     */
    public int timeDiff(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat(MINUTE_PATTERN, Locale.US);
        try {
            // Both times are read to the minute, so 10:15 to 11:05 on one day gives 3,000,000 ms /
            // 60000 = 50. An end before the start gives a negative count, and the division
            // truncates toward zero.
            return (int) ((format.parse(end).getTime() - format.parse(start).getTime()) / 60000);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Epoch millis as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
     */
    public String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
