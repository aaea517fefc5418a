package org.talend.maplang.mql.interpreter;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

/**
 * Localization messages of the MQL interpreter. The resource bundle is "messages" in the same
 * package as this class.
 */
public class Messages extends MessagesCore {

    /**
     * Loaded once when the class initializes, so a missing bundle fails on first use of any
     * message.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle(
            "org.talend.maplang.mql.interpreter.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getMessage(String msgId, Object... args) {
        return MessagesCore.getString(msgId, MESSAGE_BUNDLE, args);
    }

}
