package org.talend.maplang.mql.schema;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {
    /**
     * Loaded once at class initialization, so a missing bundle fails that initialization through
     * MissingResourceException.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle( "org.talend.maplang.mql.schema.messages");

    /**
     * Private constructor, because only the static getMessage is meant to be used.
     */
    private Messages() {
    }

    /**
     * Gets the message for the given key from this module's resource bundle.
     * 
     * @param msgId the message id to get the corresponding message for.
     * @param args used to replace positional parameters within the message
     * @return The message matching the <code>msgId</code>.
     */
    public static String getMessage(String msgId, Object... args) {
        return MessagesCore.getString(msgId, MESSAGE_BUNDLE, args);
    }
}
