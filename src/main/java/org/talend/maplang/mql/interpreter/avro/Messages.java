/*
 * Looks up message text for this package from a resource bundle loaded once with the class,
 * passing the id, bundle and arguments to MessagesCore.getString.
 */
package org.talend.maplang.mql.interpreter.avro;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {

	private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
			.getBundle("org.talend.maplang.mql.interpreter.avro.messages");

	/**
	 * Cannot be used
	 */
	private Messages() {
	}

	public static String getMessage(String msgId, Object... args) {
		return MessagesCore.getString(msgId, MESSAGE_BUNDLE, args);
	}

}
