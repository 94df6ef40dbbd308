/* Stand-in for Aspose.Email's com.aspose.email.system.DateTime (commercial library, not on Maven
 * Central): a point in time counted in 100-nanosecond ticks since 0001-01-01 00:00, with a kind
 * (0 unspecified, 1 UTC, 2 local). */
package com.aspose.email.system;

import java.util.Date;

public class DateTime {

    /** Ticks between 0001-01-01 and 1970-01-01. */
    private static final long EPOCH_TICKS = 621355968000000000L;
    /** Ticks between 0001-01-01 and 1601-01-01, the start of a Windows FILETIME. */
    private static final long FILETIME_TICKS = 504911232000000000L;

    private final long ticks;
    private final long kind;

    public DateTime(long ticks, long kind) {
        this.ticks = ticks;
        this.kind = kind;
    }

    public static DateTime fromJava(Date date) {
        return new DateTime(date.getTime() * 10000L + EPOCH_TICKS, 1L);
    }

    public Date toJava() {
        return new Date((ticks - EPOCH_TICKS) / 10000L);
    }

    /** The time as a Windows FILETIME (ticks since 1601-01-01), the form MAPI stores it in. */
    public long toFileTime() {
        return ticks - FILETIME_TICKS;
    }
}
