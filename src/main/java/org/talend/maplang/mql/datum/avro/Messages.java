/*
 * Turns message ids of the Avro reader and writer into text from this package's messages bundle,
 * passing any arguments to MessagesCore.
 */
package org.talend.maplang.mql.datum.avro;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE =
            ResourceBundle.getBundle("org.talend.maplang.mql.datum.avro.messages");

    private Messages() {
    } // no instances

    public static String getMessage(String msgId, Object... args) {
        return MessagesCore.getString(msgId, MESSAGE_BUNDLE, args);
    }

}
