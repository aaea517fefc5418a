package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class implements utils methods to be used for messaging purpose
 * 
 *
 */
public abstract class MessagesCore {

    /**
     * Both markers wrap a key or pattern whenever no message can be produced, e.g.
     * "!!!some.key!!!".
     */
    public static final String KEY_NOT_FOUND_PREFIX = "!!!"; //$NON-NLS-1$

    public static final String KEY_NOT_FOUND_SUFFIX = "!!!"; //$NON-NLS-1$

    /**
     * Returns the message associated with the message key
     * 
     * @param key Key of the message
     * @param resourceBundle ResourceBundle
     * @return the message, or the key wrapped in markers if it cannot be found
     */
    public static String getString(String key, ResourceBundle resourceBundle) {

        // A null bundle is treated like a missing key instead of failing.
        if (resourceBundle == null) {
            return new StringBuilder(KEY_NOT_FOUND_PREFIX) //
                    .append(key) //
                    .append(KEY_NOT_FOUND_SUFFIX) //
                    .toString();
        }

        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            return new StringBuilder(KEY_NOT_FOUND_PREFIX) //
                    .append(key) //
                    .append(KEY_NOT_FOUND_SUFFIX) //
                    .toString();
        }
    }

    /**
     * Formats the given message pattern with the arguments.
     * 
     * @param message Message pattern
     * @param arguments Arguments to replace
     * @return the formatted message, or the pattern wrapped in markers if formatting fails
     */
    public static String getString(String message, Object... arguments) {
        // Any failure, including a null message or a malformed pattern, returns the pattern
        // wrapped in the markers instead of throwing.
        try {
            return MessageFormat.format(replaceQuote(message), arguments);
        } catch (Exception e) {
            return new StringBuilder(KEY_NOT_FOUND_PREFIX) //
                    .append(message) //
                    .append(KEY_NOT_FOUND_SUFFIX) //
                    .toString();
        }
    }

    /**
     * Looks up the message for the key and formats it with the arguments.
     * 
     * @param key Key of the message
     * @param resourceBundle ResourceBundle
     * @param arguments Arguments to replace
     * @return the formatted message, or the key wrapped in markers if formatting fails
     */
    public static String getString(String key, ResourceBundle resourceBundle, Object... arguments) {
        try {
            // This two-argument call resolves to the bundle lookup, not the varargs overload; a
            // missing key comes back already wrapped in the markers.
            return MessageFormat.format(replaceQuote(getString(key, resourceBundle)), arguments);
        } catch (Exception e) {
            return new StringBuilder(KEY_NOT_FOUND_PREFIX) //
                    .append(key) //
                    .append(KEY_NOT_FOUND_SUFFIX) //
                    .toString();
        }
    }

    /**
     * Replace quotes in the original message
     * 
     * @param originalMessage Original message
     * @return String with quotes
     */
    public static String replaceQuote(String originalMessage) {

        // Every odd-length run of single quotes gets one more quote, so MessageFormat prints a
        // lone quote literally: "it's" becomes "it''s", and "'{0}'" becomes "''{0}''", which still
        // substitutes {0}. Even runs are left as they are.
        StringBuilder sb = new StringBuilder();

        char quote = '\'';

        int counter = 0;
        for (int i = 0; i < originalMessage.length(); i++) {

            char c = originalMessage.charAt(i);

            if (c == quote) {

                counter++;

            } else {

                // A run of quotes just ended; pad it to even length before this character.
                if (counter % 2 != 0) {
                    sb.append(quote);
                }
                counter = 0;
            }

            sb.append(c);
        }

        // A run at the very end of the message is padded the same way.
        if (counter % 2 != 0) {
            sb.append(quote);
        }

        return sb.toString();
    }

}
