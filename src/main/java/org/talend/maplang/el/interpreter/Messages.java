package org.talend.maplang.el.interpreter;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    /**
     * Loaded once when the class initializes. If the bundle is missing, class initialization
     * fails.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.maplang.el.interpreter.messages");

    private Messages() {
    }

    /**
     * Get the message related to the message id, which embedded parameters are replaced by
     * the args parameter.
     *
     * @param msgId The message ID.
     * @param args The arguments to set into the message.
     * @return The message related to the ID.
     */
    public static String getMessage(String msgId, Object... args) {
        try {
            String msg = MESSAGE_BUNDLE.getString(msgId);
            // MessageFormat fills {0}, {1}… from args. A single quote in the bundle text acts as
            // an escape character.
            return MessageFormat.format(msg, args);
        } catch (MissingResourceException e) {
            // An unknown id is not an error. The result is the id wrapped in '!' and args are
            // ignored, so callers always get a non-null string.
            return '!' + msgId + '!';
        }
    }
}
