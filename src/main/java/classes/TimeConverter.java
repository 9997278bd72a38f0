/*
 * Converts between Date values and whole seconds counted from a fixed UTC reference instant. The
 * private constructor of the lazily built singleton stores that instant, in milliseconds, in a
 * static field, so getInstance must run before any conversion.
 */
package classes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeConverter {

    /**
     * Volatile so a thread that skips the lock in getInstance still sees a fully constructed
     * instance.
     */
    private volatile static TimeConverter mInstance = null;
    static long referenceTime;

    private TimeConverter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // Parse the date
        Date date = null;
        try {
            date = formatter.parse("2001-01-01T00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        referenceTime = date.getTime();
    }
    
    public static TimeConverter getInstance() {
        if (mInstance == null) {
            synchronized(TimeConverter.class) {
                if (mInstance == null) {
                    mInstance = new TimeConverter();
                }
            }
        }
        return mInstance;
    }

    public long dateToSeconds(Date date) {
        if (date == null) {
            date = new Date();
            long diff = date.getTime() - referenceTime;
            return diff / 1000;
        }
        else {
            long diff = (long)((double)date.getTime() - referenceTime);
            // Integer division truncates toward zero, so 1500 ms after the reference gives 1 and
            // 1500 ms before it gives -1.
            return diff / 1000;
        }
        
    }
    
    public long getTimeDifferenceInSeconds() {
        long currentTimeInMillis = System.currentTimeMillis();
        long diff = currentTimeInMillis - referenceTime;
        return diff / 1000;
    }
    
    public Date secondsToDate(double timestamp) {
        // shift by the reference time in seconds, then convert to milliseconds
        long timestampLong = (long)(timestamp + referenceTime / 1000) * 1000;
        return new Date(timestampLong);
    }
}
