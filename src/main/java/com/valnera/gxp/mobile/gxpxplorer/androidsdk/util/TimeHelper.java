/*
 * Shifts a millisecond timestamp from one time zone's clock to another's, and applies that shift
 * to a location fix to get a Date in the device's default zone.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.util;

import android.location.Location;

import java.util.Date;
import java.util.TimeZone;

public class TimeHelper
{
    /**
     * The offset is the raw-offset difference, plus the DST-savings difference when the target
     * zone is in daylight time at the current date, not at the given time. For example, going from
     * UTC to a zone at +1h with 1h DST in summer adds 7,200,000 ms. If either zone is null, the
     * time is returned unchanged.
     */
    public static long convertByTimeZone(final long time, final TimeZone timeZoneFrom, final TimeZone timeZoneTo)
    {
        long localOffset = 0;
        if (timeZoneFrom != null && timeZoneTo != null)
        {
            if (timeZoneTo.useDaylightTime() && timeZoneTo.inDaylightTime(new Date()))
            {
                localOffset = timeZoneTo.getRawOffset() - timeZoneFrom.getRawOffset() + timeZoneTo.getDSTSavings() - timeZoneFrom.getDSTSavings();
            }
            else
            {
                localOffset = timeZoneTo.getRawOffset() - timeZoneFrom.getRawOffset();
            }
        }
        return time + localOffset;
    }

    public static Date getLocalDate(final Location location, final TimeZone timeZoneFrom)
    {
        // Stays null when no location is given.
        Date date = null;
        if (location != null)
        {
            final TimeZone timeZoneTo = TimeZone.getDefault();
            date = new Date(convertByTimeZone(location.getTime(), timeZoneFrom, timeZoneTo));
        }
        return date;
    }
}
