package org.talend.maplang.mql.interpreter.json;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

/**
 * Localization messages for Map Language. Messages resource bundle name is "messages" and is located in the same package
 * as this class.
 *
 */
public class Messages extends MessagesCore {

    /**
     * Loaded once when the class initialises, so a missing bundle makes the class fail to load.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle(
            "org.talend.maplang.mql.interpreter.json.messages"); //$NON-NLS-1$

    private Messages() {
    }

    /**
     * Formatting of the arguments is left to MessagesCore.getString.
     */
    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }
}
