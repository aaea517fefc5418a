package org.talend.transform.io.flat.antlr;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class to access externalized Strings.
 */
public class Messages {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.flat.antlr.messages"); //$NON-NLS-1$

    private Messages() {
    }

    /**
     * Pulls the message matching the key from the resource bundle and formats it with the given
     * args.
     *
     * @return the formatted message, or '!msgId!' if the key is unknown
     */
    public static String getMessage(String msgId, Object... args) {
        try {
            return MessageFormat.format(MESSAGE_BUNDLE.getString(msgId), args);
        } catch (MissingResourceException e) {
            return '!' + msgId + '!';
        }
    }
}
