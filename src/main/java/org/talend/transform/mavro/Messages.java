/*
 * Resolves message ids for this package from the org.talend.transform.mavro.messages bundle,
 * loaded once at class initialization, and passes args to the inherited getString.
 */
package org.talend.transform.mavro;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.mavro.messages");

    public static String get(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
