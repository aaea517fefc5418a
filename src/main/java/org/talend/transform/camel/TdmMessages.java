package org.talend.transform.camel;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Messages of the TDM Camel component.
 */
public class TdmMessages extends MessagesCore
{
    private static final ResourceBundle MESSAGE_BUNDLE =
        ResourceBundle.getBundle("org.talend.transform.camel.messages"); //$NON-NLS-1$

    private TdmMessages()
    {
    }

    /**
     * Returns the message pattern of the key, to be formatted by the caller with MessageFormat.
     */
    public static String getString(String key)
    {
        return getString(key, MESSAGE_BUNDLE);
    }
}
