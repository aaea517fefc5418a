package org.talend.transform.io.json.input;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class to access externalized Strings.
 */
public class Messages {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.io.json.input.messages"); //$NON-NLS-1$

    private Messages() {
    }

    /**
     * The message of the key formatted with the arguments, or '!key!' when the key is unknown.
     */
    public static String getMessage(String msgId, Object... args) {
        try {
            return MessageFormat.format(MESSAGE_BUNDLE.getString(msgId), args);
        } catch (MissingResourceException e) {
            return '!' + msgId + '!';
        }
    }
}
