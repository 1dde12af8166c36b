package com.dg.gtd.vp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CloudingUtility {

    private CloudingUtility() {}

    /**
     * Formats date/long value to Backup Date format.
     */
    public static String formatBackupDateTimeMillis(long dateTimeMillis) {
        // 0L and "" map to each other here and in the parser, so an unset time round-trips.
        return dateTimeMillis == 0L ? "" : getSimpleDateFormatInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(dateTimeMillis);
    }

    /**
     * Parses Backup Date format to date/long value.
     *
     * @param dateTimeBackupString Backup Date format.
     * @return date/long value.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static long parseBackupDateTimeMillis(String dateTimeBackupString) throws ParseException {
        return "".equals(dateTimeBackupString) ? 0L : getSimpleDateFormatInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(dateTimeBackupString).getTime();
    }

    /**
     * Returns SimpleDateFormat with Calendar setLenient-flag = false, and DateFormat Timezone GMT.
     */
    private static SimpleDateFormat getSimpleDateFormatInstance(String format) {
        // A fresh instance per call, because SimpleDateFormat is not thread-safe and must not be
        // shared.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // Non-lenient parsing rejects out-of-range fields such as month 13 with a ParseException
        // instead of rolling them over.
        dateFormat.getCalendar().setLenient(false);
        // GMT keeps the literal 'Z' truthful; 1000L formats as "1970-01-01T00:00:01.000Z" on any
        // device zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat;
    }
}
