package org.talend.transform.dsql.function;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {
    // Messages resource bundle
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.dsql.function.messages");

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
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
