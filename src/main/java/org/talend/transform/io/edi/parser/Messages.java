package org.talend.transform.io.edi.parser;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class to get localized message.
 */
public class Messages {

    /**
     * Loaded once when the class initialises; a missing bundle makes the first use of this class
     * fail.
     */
    private final static ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.io.edi.parser.messages");

    private Messages() {
    }

    /**
     * @param msgId - ID of the message (e.g. 'EdiParser.SegmentOutOfBounds')
     * @param args  - parameters to put into the generated message.
     * @return localized message, e.g. 'some error message for param'
     */
    public static String getMessage(String msgId, Object... args) {
        try {
            String msg = MESSAGE_BUNDLE.getString(msgId);
            // Arguments fill {0}, {1}, ... in order; single quotes in a pattern act as
            // MessageFormat escapes.
            return MessageFormat.format(msg, args);
        } catch (MissingResourceException e) {
            // Defensive code - in case someone add's a message with an ID which has not been defined in resource file...
            return "!" + msgId + "!";
        }
    }
}
