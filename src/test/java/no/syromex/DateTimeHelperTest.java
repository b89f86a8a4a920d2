/*
 * Checks DateTimeHelper's packed times: a local Calendar is packed as a UTC number yyyyMMddHHmmss
 * (or yyyyMMdd), unpacked to the same instant, formatted, and compared with today.
 */
package no.syromex;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DateTimeHelperTest {

    @Test
    public void packsLocalTimeAsUtcAndBack() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
        cal.clear();
        // 14:05:09 at UTC+2 is 12:05:09 UTC, so 20240315120509.
        cal.set(2024, Calendar.MARCH, 15, 14, 5, 9);
        assertEquals(20240315120509L, DateTimeHelper.getDateTime((Calendar) cal.clone()));
        assertEquals(20240315L, DateTimeHelper.getDate((Calendar) cal.clone()));
        // Summer or winter time is that of the date packed, whatever the date today
        Calendar oslo = Calendar.getInstance(TimeZone.getTimeZone("Europe/Oslo"));
        oslo.clear();
        // Oslo is UTC+1 in January: 14:05:09 becomes 13:05:09.
        oslo.set(2024, Calendar.JANUARY, 15, 14, 5, 9);
        assertEquals(20240115130509L, DateTimeHelper.getDateTime((Calendar) oslo.clone()));
        // In July Oslo is UTC+2, so the same clock time packs one hour earlier.
        oslo.set(Calendar.MONTH, Calendar.JULY);
        assertEquals(20240715120509L, DateTimeHelper.getDateTime(oslo));

        Calendar now = Calendar.getInstance();
        // The packed form holds whole seconds only, so milliseconds are cleared for the round trip
        // to compare equal.
        now.set(Calendar.MILLISECOND, 0);
        long packed = DateTimeHelper.getDateTime((Calendar) now.clone());
        assertEquals(now.getTimeInMillis(), DateTimeHelper.getCalendar(packed).getTimeInMillis());
    }

    @Test
    public void formatsPackedDatesAndTimes() {
        assertEquals("15.03.2024", DateTimeHelper.formatDate(20240315L));
        // 0 means no date and formats as empty.
        assertEquals("", DateTimeHelper.formatDate(0L));
        assertEquals("14:05", DateTimeHelper.formatTime(140509L));
        assertEquals("", DateTimeHelper.formatDateTime(0L, 0L));
        // 90061000 ms = 86400000 + 3600000 + 60000 + 1000, one day, hour, minute and second.
        assertEquals("1 days 01:01:01", DateTimeHelper.formatElapsedTime(90061000L));
    }

    @Test
    public void tellsTodayFromPastAndFuture() {
        // 0 (no time) gives -2; today 0, past -1, future 1.
        assertEquals(-2, DateTimeHelper.isToday(0));
        assertEquals(0, DateTimeHelper.isToday(DateTimeHelper.getDateTime(Calendar.getInstance())));
        assertEquals(-1, DateTimeHelper.isToday(DateTimeHelper.getDateTime(DateTimeHelper.addToCalendar(Calendar.DATE, -2))));
        assertEquals(1, DateTimeHelper.isToday(DateTimeHelper.getDateTime(DateTimeHelper.addToCalendar(Calendar.DATE, 2))));
    }
}
