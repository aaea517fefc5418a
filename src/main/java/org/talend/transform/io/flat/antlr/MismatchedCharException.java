/*
 * Exception thrown by CharScanner's match methods when the next input character is not the one
 * expected, or is the one forbidden. The constructor snapshots the scanner's file name, line,
 * column and offset, so later scanning does not change what is reported. getMessage builds the
 * localized text from the mismatch kind and the two characters, and toString returns that same
 * text.
 */
package org.talend.transform.io.flat.antlr;

import org.xml.sax.SAXException;

/**
 * Token scanner didn't match input symbol to what was expected.
 */
public class MismatchedCharException extends SAXException {

  private static final long serialVersionUID = 1L;

  public String fileName;

  public int line;

  public int column;

  public long offset;

  public static final int CHAR = 1;

  public static final int NOT_CHAR = 2;

  public int mismatchType;

  public int foundChar;

  public int expecting;

  // Object providing details of the match context
  public Object object;

  public CharScanner scanner;

  /**
   * Create the exception, capturing the scanner's current position.
   */
  public MismatchedCharException(Object obj, char found, char expectedChar, boolean matchNot, CharScanner source) {
    super(Messages.getMessage("MismatchedCharException_MismatchedChar"));

    // Position is read when the exception is built; CharScanner steps its column back by one just
    // before throwing.
    fileName = source.getFilename();
    line = source.getLine();
    column = source.getColumn();
    offset = source.getOffset();

    // NOT_CHAR marks a failure from matchNot, where expecting holds the one character that was not
    // allowed.
    mismatchType = (matchNot) ? NOT_CHAR : CHAR;
    object = obj;
    foundChar = found;
    expecting = expectedChar;
    scanner = source;

  }

  /**
   * Build the message describing the expected and found characters.
   */
  @Override
  public String getMessage() {
    StringBuffer sb = new StringBuffer();

    switch (mismatchType) {
    case CHAR:
      sb.append(Messages.getMessage("MismatchedCharException_expecting", getCharName(expecting),
          getCharName(foundChar)));
      break;
    case NOT_CHAR:
      sb.append(Messages.getMessage("MismatchedCharException_expectingAnythingBut",
          getCharName(expecting)));
      break;
    // The constructor sets only CHAR or NOT_CHAR; another value, written through the public field,
    // falls back to the base message.
    default:
      sb.append(super.getMessage());
      break;
    }
    return sb.toString();
  }

  private String getCharName(int c) {
    switch (c) {
    case CharScanner.EOF_CHAR:
      return "'<EOF>'";
    case '\n':
      return "'\\n'";
    case '\t':
      return "'\\t'";
    case '\r':
      return "'\\r'";
    // Any other character is quoted as is, so 'a' becomes "'a'".
    default:
      return "'" + (char) c + "'";
    }
  }

  public Object getObject() {
    return object;
  }

  public String getFilename() {
    return fileName;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  public long getOffset() {
    return offset;
  }

  @Override
  public String toString() {
    return getMessage();
  }
}
