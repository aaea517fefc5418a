/*
 * Looks up the messages of the YAML reader and writer by id in this package's "messages" bundle,
 * through the shared MessagesCore lookup with the given arguments.
 */
package org.talend.maplang.mql.datum.yaml;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.maplang.mql.datum.yaml.messages"); //$NON-NLS-1$

    /**
     * Private, so the class is used only through its static lookup.
     */
    private Messages() {
    }

    public static String getMessage(final String msgId, final Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
