package org.talend.transform.io.edi;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes care of building the location of the field to output, so that formatted fields
 * can be reported with the original field name, not the derived one.
 */
public class EdiLocationBuilder extends Stack<String> {
    private static final long serialVersionUID = 1L;

    private static Pattern SUFFIX_PATTERN = Pattern.compile("^(.*?)_(\\d+)$");

    /**
     * Every start must be matched by its end in reverse order, because each end pops whatever is
     * on top.
     */
    public EdiLocationBuilder startRoot(final String recordSchemaName) {
        push(recordSchemaName);
        return this;
    }

    public EdiLocationBuilder endRoot() {
        // Popping an empty stack throws EmptyStackException.
        pop();
        return this;
    }

    public EdiLocationBuilder startField(final String fieldName, final String originalName) {
        push(getCobolName(fieldName, originalName));
        return this;
    }

    /**
     * A zero-based "_n" suffix becomes a one-based index. For example, field "ADDR_0" with
     * original "ADDR" gives "ADDR[1]". Only the last underscore-digits run is taken, and digits
     * beyond int range throw NumberFormatException.
     */
    private String getCobolName(final String fieldName, final String originalName) {
        if (fieldName.equals(originalName)) {
            return originalName;
        } else {
            final Matcher m = SUFFIX_PATTERN.matcher(fieldName);
            // ie this is a suffix that was turned into an indexed access.
            if (m.matches()) {
                int suffix = Integer.parseInt(m.group(2));
                return originalName + '[' + (suffix + 1) + ']';
            } else {
                return originalName;
            }
        }
    }

    public EdiLocationBuilder endField() {
        pop();
        return this;
    }

    public EdiLocationBuilder startAlternative(final String alternativeName) {
        push(alternativeName);
        return this;
    }

    public EdiLocationBuilder endAlternative() {
        pop();
        return this;
    }

    /**
     * Steps are joined from bottom to top, each behind a slash, so root "R" with field "F" gives
     * "/R/F". An empty stack gives "".
     */
    public String get() {
        final StringBuilder sb = new StringBuilder();
        for (final String step : this) {
            sb.append("/" + step);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return get();
    }
}
