package org.talend.transform.runtime.dsql;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {
    // Messages resource bundle
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.runtime.dsql.messages");

    /**
     * Private, so the class is only used through its static method.
     */
    private Messages() {
        // Avoid DefaultConstructor hides the implicit public one
    }

    /**
     * Returns a localized message
     * 
     * @param msgId Message ID
     * @param args Arguments if the message is parameterized
     * @return The formatted message.
     */
    public static String getMessage(String msgId, Object... args) {
        // The message ID is looked up in the dsql messages bundle and the arguments are formatted
        // into it.
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
