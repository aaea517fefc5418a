/*
 * Supplies message text for this package by id from the messages resource bundle, with the
 * arguments formatted in by MessagesCore.
 */
package org.talend.maplang.mql.datum.json;

import java.util.ResourceBundle;

import org.talend.maplang.common.MessagesCore;

public class Messages extends MessagesCore {

  /**
   * The bundle is loaded once when the class is initialized. If the bundle cannot be found,
   * ResourceBundle.getBundle throws MissingResourceException.
   */
  private static final ResourceBundle MESSAGE_BUNDLE =
      ResourceBundle.getBundle("org.talend.maplang.mql.datum.json.messages");

  /**
   * The private constructor means the class is used only through its static method.
   */
  private Messages() {
  }

  public static String getMessage(String msgId, Object... arguments) {
    return MessagesCore.getString(msgId, MESSAGE_BUNDLE, arguments);
  }

}
