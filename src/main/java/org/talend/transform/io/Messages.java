package org.talend.transform.io;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class to access externalized Strings.
 */
public class Messages {

    /**
     * The bundle is loaded when the class initializes. If it is absent, the class cannot be used.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.messages"); //$NON-NLS-1$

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
        String msg;
        try {
            msg = MESSAGE_BUNDLE.getString(msgId);
            // The args fill the {0}, {1}... placeholders. MessageFormat treats single quotes in
            // the bundle text as quoting.
            return MessageFormat.format(msg, args);
        } catch (MissingResourceException e) {
            // A missing key never throws. For example, "x.y" yields "!x.y!".
            return new StringBuilder().append('!').append(msgId).append('!').toString();
        }
    }
}
