/*
 * Parses ISO 8601 durations into Avro's three counters (months, days and milliseconds), converts
 * them to and from the 12-byte little-endian fixed encoding, and prints them back as ISO text.
 * Years fold into months, weeks into days, and hours, minutes and seconds into milliseconds. The
 * text form therefore loses the original units, and only counters above zero are printed.
 */
package org.talend.transform.avro;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Java representation of the AVRO Duration logical type and the corresponding fixed value.
 */
public class AvroDuration {

    /**
     * Weeks are accepted, and only seconds may carry a fraction. The fraction digits are read as a
     * decimal fraction of a second to millisecond precision, so PT1.5S and PT1.500S both give 1500.
     */
    private static final Pattern ISO8601_PERIOD = Pattern.compile(
            "^P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.(\\d+))?S)?)?$"); //$NON-NLS-1$

    /**
     * Each counter is held as a long but written as a 32-bit int by getBytes.
     */
    private final long month;

    private final long days;

    private final long millis;

    private AvroDuration(long month, long days, long millis) {
        this.month = month;
        this.days = days;
        this.millis = millis;
    }

    public static AvroDuration fromIsoDuration(String iso) {
        Matcher m = ISO8601_PERIOD.matcher(iso);
        if (!m.matches()) {
            // A string that doesn't match the whole pattern is rejected, with the input as the
            // exception message.
            throw new IllegalArgumentException(iso);
        }
        long years = parseLong(m.group(1));
        long month = parseLong(m.group(2));
        long weeks = parseLong(m.group(3));
        long days = parseLong(m.group(4));
        long hours = parseLong(m.group(5));
        long minutes = parseLong(m.group(6));
        long seconds = parseLong(m.group(7));
        // The fraction is padded with "00" and cut to three digits, so ".05" becomes "050", which
        // is 50 ms, and ".1234" becomes "123".
        long millis = m.group(8) == null ? 0 : parseLong((m.group(8) + "00").substring(0, 3)); //$NON-NLS-1$
        // For "P1Y2M1W3DT1H2M3.5S" this gives 14 months, 10 days and 3,723,500 ms.
        month += years * 12;
        days += weeks * 7;
        millis += (hours * 60 * 60 + minutes * 60 + seconds) * 1000;
        return new AvroDuration(month, days, millis);
    }

    private static long parseLong(String group) {
        if (group == null) {
            return 0;
        }
        return Long.parseLong(group);
    }

    /**
     * Reads three little-endian ints in the order months, days, millis. Fewer than 12 bytes makes
     * ByteBuffer throw BufferUnderflowException.
     */
    public static AvroDuration fromBytes(byte[] content) {
        ByteBuffer bb = ByteBuffer.wrap(content);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        long month = bb.getInt();
        long days = bb.getInt();
        long millis = bb.getInt();
        return new AvroDuration(month, days, millis);
    }

    /**
     * Writes the same field order that fromBytes reads. The int casts cut off values beyond the
     * int range.
     */
    public byte[] getBytes() {
        ByteBuffer bb = ByteBuffer.allocate(4 * 3);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt((int) month);
        bb.putInt((int) days);
        bb.putInt((int) millis);
        return bb.array();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("P"); //$NON-NLS-1$
        if (month > 0) {
            sb.append(String.format("%dM", month)); //$NON-NLS-1$
        }
        if (days > 0) {
            sb.append(String.format("%dD", days)); //$NON-NLS-1$
        }
        if (millis > 0) {
            sb.append("T"); //$NON-NLS-1$
            long seconds = millis / 1000;
            long secs = seconds % 60;
            long mins = (seconds / 60) % 60;
            long hours = seconds / 3600;
            if (hours > 0) {
                sb.append(String.format("%dH", hours)); //$NON-NLS-1$
            }
            if (mins > 0) {
                sb.append(String.format("%dM", mins)); //$NON-NLS-1$
            }
            if (secs > 0) {
                sb.append(String.format("%d", secs)); //$NON-NLS-1$
            }
            long mil = millis - (seconds * 1000);
            if (mil > 0) {
                sb.append(String.format(".%03d", mil)); //$NON-NLS-1$
            }
            // The "S" suffix appears only if there are whole seconds or a millisecond remainder,
            // so 60,000 ms prints as "PT1M".
            if (secs > 0 || mil > 0) {
                sb.append("S"); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }

}
