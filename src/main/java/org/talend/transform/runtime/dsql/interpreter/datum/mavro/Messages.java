/*
 * Looks up the localized messages of the Mavro datum code in this package's messages bundle, with
 * the shared MessagesCore formatting.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    /**
     * Loaded once, when the class is first used; a missing bundle makes that first use fail.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.runtime.dsql.interpreter.datum.mavro.messages");

    private Messages() {
        // Avoid DefaultConstructor hides the implicit public one
    }

    public static String get(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
