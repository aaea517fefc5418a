package org.talend.maplang.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in a resource bundle and formats them with {@link MessageFormat}. Single quotes in a message are
 * doubled before formatting, so messages only need their single quotes escaped, unless the message already contains
 * quoted braces.
 */
public abstract class MessagesCore {

    public static final String KEY_NOT_FOUND_PREFIX = "!!!"; //$NON-NLS-1$

    public static final String KEY_NOT_FOUND_SUFFIX = "!!!"; //$NON-NLS-1$

    public static String getString(String key, ResourceBundle resourceBundle, Object... arcuments) {
        try {
            String msg = resourceBundle.getString(key);
            // Messages holding a quoted brace are treated as already escaped for MessageFormat, so
            // doubling their quotes would change how they format.
            if (!msg.contains("'''{'''") && !msg.contains("'''}'''")) { //$NON-NLS-1$ //$NON-NLS-2$
                msg = replaceQuote(msg);
            }
            return MessageFormat.format(msg, arcuments);
        } catch (MissingResourceException e) {
            // A missing key yields "!!!key!!!" instead of throwing, and the arguments are ignored.
            return new StringBuilder(KEY_NOT_FOUND_PREFIX).append(key).append(KEY_NOT_FOUND_SUFFIX).toString();
        }
    }

    /**
     * Appends one more single quote to every run of an odd number of single quotes, so that each run has an even
     * length.
     */
    public static String replaceQuote(String originalMessage) {
        StringBuilder sb = new StringBuilder();
        char quote = '\'';
        int counter = 0;
        for (int i = 0; i < originalMessage.length(); i++) {
            char c = originalMessage.charAt(i);
            if (c == quote) {
                counter++;
            } else {
                if (counter % 2 != 0) {
                    sb.append(quote);
                }
                counter = 0;
            }
            sb.append(c);
        }
        // A quote run at the very end is never followed by another character, so it is evened
        // here, e.g. "it'" becomes "it''".
        if (counter % 2 != 0) {
            sb.append(quote);
        }
        return sb.toString();
    }
}
