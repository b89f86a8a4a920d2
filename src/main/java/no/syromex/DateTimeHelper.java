/*
 * Converts between Calendar objects and dates packed as decimal digits: yyyyMMddHHmmss for a
 * date-time, yyyyMMdd for a date and HHmmss for a time. Packing (getDateTime, getDate) first
 * shifts the calendar to UTC. Unpacking (getCalendar, formatDateTime) shifts it back to the device
 * zone, so stored values are UTC and displayed values are local. A packed value of 0 means "not
 * set" to isToday, formatDate and the formatDateTime overloads. Helpers are also provided for day
 * boundaries, relative dates and elapsed-time text.
 */
package no.syromex;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHelper
{
    private final static String DEFAULT_FORMAT = "dd.MM.yyyy HH:mm";


    /**
     * Each field is multiplied into its own pair of decimal digits. Month is stored 1-based, so
     * hour 14 and minute 30 add 14*10000 + 30*100 = 143000 to the value. The calendar passed in is
     * modified by the UTC shift.
     */
    static public long getDateTime ( Calendar cal )
    {
        // Converts Calendar to long
        convertToUTC(cal);
        return cal.get(Calendar.YEAR) * 10000000000L + (cal.get(Calendar.MONTH) + 1) * 100000000L + cal.get(Calendar.DAY_OF_MONTH) * 1000000L +
               cal.get(Calendar.HOUR_OF_DAY) * 10000L + cal.get(Calendar.MINUTE) * 100L + cal.get(Calendar.SECOND);
    }


    /**
     * Shifts the fields back by the zone offset. The daylight part is decided by the date held
     * in cal.
     */
    static public void convertToUTC ( Calendar cal )
    {
        // Converts Calendar from local timezone to UTC-0
        TimeZone tz = cal.getTimeZone();
        // The raw zone offset and the daylight saving amount are in milliseconds. Daylight time is
        // tested at the calendar's own instant, not at the current time.
        int offset = tz.getRawOffset();
        if ( tz.inDaylightTime(cal.getTime()) )
        {
            offset = offset + tz.getDSTSavings();
        }
        int offsetInMillis = offset;
        offsetInMillis = offsetInMillis / 1000;
        offsetInMillis = offsetInMillis / 60;

        // The offset is first reduced to whole minutes and then split. For example, 90 minutes
        // gives hours 1 and minutes 30, and both are then subtracted from the calendar fields.
        int hours = offsetInMillis / 60;
        int minutes = offsetInMillis % 60;

        cal.add ( Calendar.HOUR_OF_DAY, -hours );
        cal.add ( Calendar.MINUTE, -minutes );
    }


    /**
     * Adds the calendar's own zone and daylight saving offsets, in milliseconds, so that a
     * calendar whose fields were set as UTC shows local wall-clock time.
     */
    static public void convertToLocaltime ( Calendar cal )
    {
        // Converts Calendar from UTC-0 to local timezone
        cal.add( Calendar.MILLISECOND,cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET) );
    }


    /**
     * Packs to yyyyMMdd after the same UTC shift as getDateTime. The time of day only matters
     * through the shift, which can move the date across midnight.
     */
    static public long getDate ( Calendar cal )
    {
        // Converts Calendar to long
        convertToUTC(cal);
        return cal.get(Calendar.YEAR) * 10000L + (cal.get(Calendar.MONTH) + 1) * 100L + cal.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Each field is taken by dividing by its power of ten and keeping two digits, and the year
     * keeps everything above the month. The fields are set as UTC on a calendar in the device zone
     * and then shifted to local time, which undoes getDateTime. Milliseconds are cleared so the
     * result has only whole seconds.
     */
    static public Calendar getCalendar ( long datetime )
    {
        // Converts long to Calendar
        int year = (int)(datetime / 10000000000L);
        int month = (int)((datetime / 100000000L) % 100);
        int day = (int)((datetime / 1000000L) % 100);
        int hour = (int)((datetime / 10000L) % 100);
        int min = (int)((datetime / 100L) % 100);
        int sec = (int)(datetime % 100);

        Calendar result = Calendar.getInstance();
        result.set( Calendar.YEAR, year );
        result.set( Calendar.MONTH, month-1 );
        result.set( Calendar.DAY_OF_MONTH, day );
        result.set( Calendar.HOUR_OF_DAY, hour );
        result.set( Calendar.MINUTE, min );
        result.set( Calendar.SECOND, sec );
        result.set( Calendar.MILLISECOND, 0 );

        convertToLocaltime( result );

        return result;
    }

    /**
     * Works like Calendar.add on the current moment. For example, Calendar.DATE with -1 gives this
     * time yesterday, in local time.
     */
    static public Calendar addToCalendar( int datePart, int amount )
    {
        // Returns a Calendar value for now plus the provided date part and amount.
        Calendar result = Calendar.getInstance();
        result.add( datePart, amount );
        return result;
    }

    static public int isToday(long datetime)
    // Returns 0=Today, -1=Historic, 1=In the future, -2=Not set
    {
        if ( datetime==0 ) return -2;

        // The start of today and the start of tomorrow are packed the same way as stored values,
        // UTC-shifted, so the comparison is made in the stored format. Values in [today, tomorrow)
        // count as today.
        long today = getDateTime( resetTime(Calendar.getInstance()) );

        Calendar cal = Calendar.getInstance();
        cal.add( Calendar.DATE, 1 );

        long tomorrow = getDateTime( resetTime(cal) );

        if ( datetime>=tomorrow )
            return 1;

        return (datetime<today ? -1 : 0);
    }

    /**
     * Clears hours, minutes and seconds in place, and returns the same calendar so it can be
     * chained. Milliseconds are left untouched.
     */
    static public Calendar resetTime( Calendar cal )
    {
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        return cal;
    }

    /**
     * Unpacks a yyyyMMddHHmmss value with a caller-supplied SimpleDateFormat pattern. Converting
     * to local time happens in the last overload.
     */
    static public String formatDateTime( String format, long datetime )
    {
        if ( datetime == 0 )
            return "";
        else
            return formatDateTime
                   (
                      format,
                      (int)(datetime / 10000000000L), (int)((datetime / 100000000L) % 100), (int)((datetime / 1000000L) % 100),
                      (int)((datetime / 10000L) % 100), (int)((datetime / 100L) % 100), (int)(datetime % 100)
                   );
    }

    static public String formatDateTime( long datetime )
    {
        if ( datetime == 0 )
            return "";
        else
            return formatDateTime
                   (
                    DEFAULT_FORMAT,
                    (int)(datetime / 10000000000L), (int)((datetime / 100000000L) % 100), (int)((datetime / 1000000L) % 100),
                    (int)((datetime / 10000L) % 100), (int)((datetime / 100L) % 100), (int)(datetime % 100)
                   );
    }

    /**
     * Takes separate yyyyMMdd and HHmmss values. Empty text is returned only when both are 0.
     */
    static public String formatDateTime( long date, long time )
    {
        if ( date == 0 && time == 0 )
            return "";
        else
            return formatDateTime
                   (
                      DEFAULT_FORMAT,
                      (int)(date / 10000L), (int)((date / 100L) % 100), (int)(date % 100),
                      (int)(time / 10000L), (int)((time / 100L) % 100), (int)(time % 100)
                   );
    }


    static public String formatDateTime( String format, int year, int month, int day, int hour, int minute, int sec )
    {
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so the 1-based packed month is decremented. This set
        // leaves the calendar's milliseconds from the current time.
        cal.set( year, month - 1, day, hour, minute, sec );
        convertToLocaltime( cal );
        return new SimpleDateFormat( format ).format ( cal.getTime() );
    }


    static public String formatDate( Calendar cal )
    {
        return  new SimpleDateFormat( "dd.MM.yyyy" ).format ( cal.getTime() );
    }

    static public String formatDate( long date )
    {
        if ( date == 0 )
            return "";
        else
        {
            long year = (date / 10000L);
            long month = (date / 100L) % 100L;
            long day = date % 100L;
            // Unlike formatDateTime, no time zone shift is applied here; the packed digits are
            // printed as day.month.year.
            return String.format ( "%02d.%02d.%d", day, month, year );
        }
    }


    static public String formatTime( long time )
    {
        long hour = (time / 10000L);
        long min = (time / 100L) % 100L;
        long sec = (time % 100L);
        // Shows only hours and minutes. The seconds are computed but not printed.
        return String.format( "%02d:%02d", hour, min );
    }


    /**
     * Splits a millisecond span into days, hours, minutes and seconds. For example, 90061000 gives
     * "1 days 01:01:01". The US locale keeps the digits ASCII whatever the device language.
     */
    static public String formatElapsedTime(final long deltaTime)
    {
        long days = deltaTime / 86400000;
        long time = deltaTime % 86400000;
        long hours = time / 3600000;
        time = time % 3600000;
        long minutes = time / 60000;
        time = time % 60000;
        long seconds = time / 1000;

        return String.format(Locale.US, "%d days %02d:%02d:%02d", days, hours, minutes, seconds );
    }

}
