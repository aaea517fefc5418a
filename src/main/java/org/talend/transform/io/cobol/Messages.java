/*
 * Looks up message templates by key in a resource bundle loaded once, fills their placeholders
 * with MessageFormat, and returns the key wrapped in '!' when absent.
 */
package org.talend.transform.io.cobol;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.io.cobol.messages");

    private Messages() {
    }

    public static String getMessage(final String msgId, Object... bindings) {
        try {
            String msg = MESSAGE_BUNDLE.getString(msgId);
            return MessageFormat.format(msg, bindings);
        } catch (MissingResourceException e) {
            // For example, an unknown key "x" yields "!x!" instead of an exception.
            return '!' + msgId + '!';
        }
    }
}
