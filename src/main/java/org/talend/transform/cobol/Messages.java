package org.talend.transform.cobol;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Class implements utils methods macros for messages
 * 
 *
 */
public class Messages extends MessagesCore {
    /**
     * Only the static methods are meant to be used.
     */
    private Messages() {
        // Uninitiable
    }

    /**
     * Loaded during class initialization; if the bundle cannot be found, getBundle throws and the
     * class cannot be used.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.cobol.messages"); //$NON-NLS-1$

    /**
     * Returns the message associated with the message key
     * 
     * @param msgId Key of the message
     * @param arguments Arguments to replace
     * 
     * @return Message associated to the message Key
     */
    public static String getMessage(String msgId, Object... arguments) {
        return getString(msgId, MESSAGE_BUNDLE, arguments);
    }
}
