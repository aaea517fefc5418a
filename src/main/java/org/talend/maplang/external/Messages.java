/*
 * Looks up message text by id, passing it, this package's bundle and the arguments to the
 * inherited getString.
 */
package org.talend.maplang.external;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {

	/**
	 * Loaded once at class initialisation; if the bundle is missing, getBundle throws
	 * MissingResourceException.
	 */
	private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.maplang.external.messages");

	private Messages() {
	}

	public static String getMessage(String msgId, Object... args) {
		return getString(msgId, MESSAGE_BUNDLE, args);
	}
}
