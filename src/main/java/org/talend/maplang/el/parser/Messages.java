/*
 * Looks up message texts by id in one resource bundle and fills their placeholders with
 * MessageFormat.
 */
package org.talend.maplang.el.parser;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.maplang.el.parser.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getMessage(String msgId, Object ... args) {
        try {
            final String msg = MESSAGE_BUNDLE.getString(msgId);
            return MessageFormat.format(msg, args);
        } catch (MissingResourceException e) {
            // A missing id yields the id wrapped in exclamation marks instead of an exception,
            // e.g. "foo" becomes "!foo!".
            return '!' + msgId + '!';
        }
    }
}
