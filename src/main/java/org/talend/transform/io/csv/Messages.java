package org.talend.transform.io.csv;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class to access externalized Strings.
 */
public class Messages {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.csv.messages"); //$NON-NLS-1$

    private Messages() {
    }

    /**
     * Pulls the message matching the parameter key from the resource bundle and
     * format msg with the given args.
     * 
     * @param msgId
     *            the message key.
     * @param args
     *            the arguments for the message.
     * @return if the message resource is found, the formatted msg, otherwise
     *         '!msgId!'
     */
    public static String getMessage(String msgId, Object... args) {
        try {
            return MessageFormat.format(MESSAGE_BUNDLE.getString(msgId), args);
        } catch (MissingResourceException e) {
            return new StringBuilder().append('!').append(msgId).append('!').toString();
        }
    }
}
