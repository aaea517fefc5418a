package org.talend.maplang.mql.datum;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {

    /**
     * Loaded once at class initialization. If the bundle is missing, the first use of this class
     * fails.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.maplang.mql.datum.messages");

    private Messages() {
    }

    /**
     * Gets a string for the given message id and a vararg list of arguments
     * 
     * @param msgId
     * @param args
     * @return formatted string
     */
    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }
}
