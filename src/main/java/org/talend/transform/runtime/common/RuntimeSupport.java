package org.talend.transform.runtime.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

import org.talend.transform.runtime.lib.MapExecutionRuntimeLibContext;

/**
 * Static support methods for the code a map calls at run time.
 * <p>
 * The standard map executor binds the runtime context of the running map to the current thread
 * (setRuntimeContext) for the time of the run; getExecProperty reads the execution properties of
 * that context.
 */
public class RuntimeSupport {

    private static final ThreadLocal<MapExecutionRuntimeLibContext> RUNTIME_CONTEXT = new ThreadLocal<>();

    protected RuntimeSupport() {
    }

    /**
     * Binds the runtime context of the map running on this thread; null unbinds it.
     */
    public static void setRuntimeContext(MapExecutionRuntimeLibContext context) {
        if (context == null) {
            RUNTIME_CONTEXT.remove();
        } else {
            RUNTIME_CONTEXT.set(context);
        }
    }

    /**
     * The runtime context of the map running on this thread, or null outside a map run.
     */
    public static MapExecutionRuntimeLibContext getRuntimeContext() {
        return RUNTIME_CONTEXT.get();
    }

    /**
     * The execution property of the running map, or null when there is no such property or no map
     * runs on this thread.
     */
    public static Object getExecProperty(String name) {
        MapExecutionRuntimeLibContext context = getRuntimeContext();
        if (context == null) {
            return null;
        }
        Map<String, Object> properties = context.getExecutionProperties();
        return properties == null ? null : properties.get(name);
    }

    /**
     * True for the values a query takes as they are: strings, numbers, booleans and characters.
     */
    public static boolean isPrimitive(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character;
    }

    /**
     * Takes the next number of a sequence kept in a file: the number after the one stored in the
     * file (0 when the file is absent or empty), back to 1 after maxNumber. The new number is
     * stored in the file and returned.
     */
    public static synchronized long getFileSequenceNumber(String path, long maxNumber) {
        Path file = Paths.get(path);
        try {
            long number = 0;
            if (Files.exists(file)) {
                String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                if (!content.isEmpty()) {
                    number = Long.parseLong(content);
                }
            }
            number++;
            if (number > maxNumber) {
                number = 1;
            }
            Files.write(file, Long.toString(number).getBytes(StandardCharsets.UTF_8));
            return number;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Formats a number with a DecimalFormat pattern, keeping at most the last len characters:
     * formatNumber(9, "000000000", "42") is "000000042".
     */
    public static String formatNumber(int len, String pattern, String value) throws ParseException {
        Number number = NumberFormat.getInstance(Locale.ROOT).parse(value);
        String formatted = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(number);
        return formatted.length() > len ? formatted.substring(formatted.length() - len) : formatted;
    }
}
