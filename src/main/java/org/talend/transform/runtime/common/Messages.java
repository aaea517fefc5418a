package org.talend.transform.runtime.common;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the runtime common classes, read from the bundle
 * <code>org.talend.transform.runtime.common.messages</code>. The bundle also holds the names of the
 * status codes and reasons (keys <code>StatusCode_&lt;code&gt;</code>).
 */
public class Messages {

    private static final String BUNDLE_NAME = "org.talend.transform.runtime.common.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    public static final String ModelType_MAP = getString("ModelType_MAP"); //$NON-NLS-1$
    public static final String ModelType_MAP_ELEMENT = getString("ModelType_MAP_ELEMENT"); //$NON-NLS-1$
    public static final String RuntimeMaskingSupport_genAcctNo = getString("RuntimeMaskingSupport_genAcctNo"); //$NON-NLS-1$
    public static final String RuntimeMaskingSupport_genCc = getString("RuntimeMaskingSupport_genCc"); //$NON-NLS-1$
    public static final String RuntimeMaskingSupport_genFrPhoneNo = getString("RuntimeMaskingSupport_genFrPhoneNo"); //$NON-NLS-1$
    public static final String RuntimeMaskingSupport_genUsPhoneNo = getString("RuntimeMaskingSupport_genUsPhoneNo"); //$NON-NLS-1$
    public static final String RuntimeMaskingSupport_genSsnFr = getString("RuntimeMaskingSupport_genSsnFr"); //$NON-NLS-1$
    public static final String RuntimeMaskingSupport_genSsnUs = getString("RuntimeMaskingSupport_genSsnUs"); //$NON-NLS-1$

    private Messages() {
    }

    /**
     * Get a message, formatted with MessageFormat when arguments are given. A missing key gives
     * <code>!key!</code>.
     *
     * @param key message key
     * @param args message arguments
     * @return the message
     */
    public static String getMessage(String key, Object... args) {
        String message = getString(key);
        return (args == null || args.length == 0) ? message : MessageFormat.format(message, args);
    }

    /**
     * Get a message, or null when the bundle has no such key.
     */
    static String findMessage(String key) {
        return RESOURCE_BUNDLE.containsKey(key) ? RESOURCE_BUNDLE.getString(key) : null;
    }

    private static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
