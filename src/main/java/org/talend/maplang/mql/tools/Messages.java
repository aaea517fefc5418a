/*
 * Resolves message ids for this package against its own resource bundle, handing the lookup and
 * arguments to the shared MessagesCore helper.
 */
package org.talend.maplang.mql.tools;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {

    /**
     * Loaded once at class initialization; a missing bundle throws MissingResourceException then.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.maplang.mql.tools.messages"); //$NON-NLS-1$

    /**
     * Private so the class is used only through its static method.
     */
    private Messages() {
    }

    public static String getMessage(String msgId, Object... args) {
        return MessagesCore.getString(msgId, MESSAGE_BUNDLE, args);
    }

}
