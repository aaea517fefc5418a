package org.talend.transform.io.flat.antlr;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**ANTLR scanner base.
* CharScanner provides a set of methods for recognizing character streams according to an EBNF grammar.
*/
public class CharScanner implements Closeable {

  private static final Logger _log = LoggerFactory.getLogger(CharScanner.class);

  private static final char BACK_SLASH = '\\';

  static final char NO_CHAR = 0;
  /**
   * The EOF character
   */
  public static final char EOF_CHAR = '\uFFFF';
  public static final char NEW_LINE = '\n';

  /**
   * Text of current token
   */
  protected ANTLRStringBuffer text; // text of current token

  /**
   * Are we saving consumed characters?
   */
  protected boolean saveConsumedInput = true;

  /**
   * Tab size
   */
  protected int tabsize = 1;


  protected LexerSharedInputState inputState;


  private final CharBuffer charBuffer;

  protected int traceDepth = 0;

  protected char newLineTrigger;
  protected char newLineIgnore;

  protected Stack<LexerSharedInputState> markers = new Stack();

  public static final boolean SKIP_TO_COLUMN = true;

  public class LexerSharedInputState implements Cloneable {

    protected int column = 1;

    protected int line = 1;

    protected long offset = 0;

    protected int tokenStartColumn = 1;

    protected int tokenStartLine = 1;

    protected CharBuffer input;

    protected String filename;

    public LexerSharedInputState (CharBuffer inbuf) {
      input = inbuf;
    }

    public void reset() {
      column = 1;
      line = 1;
      offset = 0;
      tokenStartColumn = 1;
      tokenStartLine = 1;
      filename = null;
      input.reset();
    }

    public void copyFrom(LexerSharedInputState other) {
      column = other.column;
      line = other.line;
      offset = other.offset;
      tokenStartColumn = other.tokenStartColumn;
      tokenStartLine = other.tokenStartLine;
      filename = other.filename;
      input = other.input;
    }

    public int pushAndMark() {
      int marker = input.mark();
      markers.push(this.cloneMe());

      return marker;
    }

    public void popAndRewind(int marker) {
      input.rewind(marker);
      LexerSharedInputState other = markers.pop();
      this.copyFrom(other);
      other.close();
    }

    // clone this instance
    public LexerSharedInputState cloneMe() {
      try {
        return (LexerSharedInputState) clone();
      } catch (CloneNotSupportedException e) {
        throw new RuntimeException(e);
      }
    }

    public void close() {
      input = null;
    }

  }

  public CharScanner(CharBuffer cb) {
    text = new ANTLRStringBuffer();
    inputState = new LexerSharedInputState(cb);
    charBuffer = cb;
  }

  public void setNewLineString(String newLine) {
    if (newLine.length() < 1 || newLine.length() > 2) {
      throw new RuntimeException("Can't handle newline value of: " + newLine);
    }
    newLineTrigger = newLine.charAt(0);
    if (newLine.length() == 2) {
      newLineIgnore = newLine.charAt(1);
    }
  }

  public void setSavedConsumedInput(boolean saved) {
    saveConsumedInput = saved;
  }

  public void append(char c) {
    if (saveConsumedInput) {
      text.append(c);
    }
  }

  public void append(String s) {
    if (saveConsumedInput) {
      text.append(s);
    }
  }

  public void commit() {
    inputState.input.commit();
  }

  public int getColumn() {
    return inputState.column;
  }

  /**
   * Manually set column number from external sources. Use with EXTREME CAUTION.
   */
  public void setColumn(int c) {
    inputState.column = c;
  }

  public String getFilename() {
    return inputState.filename;
  }

  public CharBuffer getCharBuffer() {
    return inputState.input;
  }

  /**
   * Return the current input state of the scanner.
   */
  public LexerSharedInputState getInputState() {
    return inputState;
  }

  /**
   * Set the current input state of the scanner.
   */
  public void setInputState(LexerSharedInputState state) {
    inputState = state;
  }

  public int getLine() {
    return inputState.line;
  }

  /**
   * Return offset from beginning of stream
   */
  public long getOffset() {
    return inputState.offset;
  }

  /**
   * Set offset - must be greater than or equal to offset reported by {@link #getOffset()}.
   * @param offset the offset
   * @throws CharStreamException if stream cannot move back to the specified offset.
   */
  public void setOffset(long offset) throws CharStreamException {
    if (offset == inputState.offset) {
      // Already there
      return;
    }
    if (offset < inputState.offset) {
      throw new CharStreamException("Cannot go backwards: current offset: " + inputState.offset
          + " requested: " + offset);
    }
    long delta = offset - inputState.offset;
    for (int i = 0; i < delta; i++) {
      discard();
    }
  }

  /**
   * return the text for the current token
   * @return current token value
   */
  public String getText() {
    return text.toString();
  }

  public char[] getBuffer() {
    return text.getBuffer();
  }

  public int getBufferLength() {
    return text.length();
  }

  public char LARaw(int i) throws CharStreamException {
    return inputState.input.LA(i);
  }

  public int mark() {
    return inputState.pushAndMark();
  }

  protected void rewind(int marker) {
    inputState.popAndRewind(marker);
  }

  /**
   * Advance the current column number by an appropriate amount according to the current character.
   * This method is called while scanning each character. By default, the behavior is determined by
   * the configured newline trigger character, the tab character and the value of newLineIgnore.
   * Override this method in a subclass to implement a custom behavior.
   */
  protected void adjustColumn(char c) {
    if (c == newLineTrigger) {
      newline();
    } else if (c == '\t') {
      tab();
    } else if (c != newLineIgnore) {
      inputState.column++;
    }
  }

  /**
   * Consume a character.
   * @param c character that is about to be consumed
   * @throws CharStreamException
   */
  protected void consumeChar(char c) throws CharStreamException {
    adjustColumn(c);
    inputState.offset++;
    inputState.input.consume();
  }

  private StringBuffer _checkedChars;

  /**
   * Consume 1 character in the input and return it as int. Handles line changes etc.
   * @return (int) next character taken from the input, or EOF if no more characters in the input.
   * @throws CharStreamException
   */
  protected int LAOneConsume() throws CharStreamException {
    int index = 1;
    int c = inputState.input.LA(index);
    if (c != EOF_CHAR) {
      consumeChar((char) c);
    }
    if (_checkedChars != null) {
      _checkedChars.append((char) c);
    }

    return c;
  }

  /**
   * Consume one character in the input.
   * @throws CharStreamException
   */
  public void discard() throws CharStreamException {
    LAOneConsume();
  }

  protected char LAForCheck() throws CharStreamException {
    return inputState.input.LA(1);
  }

  // consume input until the given column is reached; EOF before that is an error
  public void consumeUntilColumn(int column) throws CharStreamException {
    for (;;) {
      if (column == inputState.column) {
        break;
      }
      int consumedIntChar = LAOneConsume();
      if (consumedIntChar == EOF_CHAR) {
        throw new CharStreamException(Messages.getMessage("CharScanner_EndOfFileLookingForCol",
            Integer.valueOf(column)));
      }
    }
  }

  /**
   * check a match. Do not consume input or change state.
   * @param matchChar character to match
   * @throws CharStreamException
   */
  public boolean checkMatch(char matchChar) throws CharStreamException {
    char c = LAForCheck();

    if (c == matchChar) {
      return true;
    }

    return false;
  }

  public static String encodeInitTerm(String input, String encoding) {
    if ( input == null) {
      return null;
    }

    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    int len = input.length();

    for (int i = 0; i < len; i++) {
      char c = input.charAt(i);
      if (c != BACK_SLASH) {
        String s = new String(new char[] { c }, 0, 1);
        byte[] bytes = null;
        try {
          bytes = s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
        for (int j = 0; j < bytes.length; j++) {
          bas.write(bytes[j]);
        }
      } else {
        // we have backslash
        bas.write(c);
        // eat \ and get the next char
        i++;
        c = input.charAt(i);
        bas.write(c); // eat the next one
        if (c == 'u') { // could be something like "\u0000" get the next 4 chars
          for (int j = 0; j < 4; j++) {
            i++;
            c = input.charAt(i);
            bas.write(c); // eat them
          }
        } // else the next char will just be
        // output
      }
    }
    byte[] bytes = bas.toByteArray();
    char[] chars = new char[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] < 0) {
        chars[i] = (char) (bytes[i] + 256);
      } else {
        chars[i] = (char) (bytes[i]);
      }
    }

    return new String(chars);
  }

  /**
   * check for a match matching pattern char by char and adjust column appropriately. Do not consume
   * input or change state. Pattern may contain char groups.
   * @param patStr pattern to match
   * @param lastChar the char following the pattern
   * @param skipToColumn
   * @throws CharStreamException
   */
  public boolean checkMatch(String patStr, char lastChar, boolean skipToColumn)
      throws CharStreamException {
    int marker = mark();

    _checkedChars = new StringBuffer();

    try {
      if (patStr != null) {
        boolean foundBackSlash = false;
        boolean seenChars = false;

        for (int i = 0; i < patStr.length(); i++) {
          char curPatChar = patStr.charAt(i);

          if (foundBackSlash == false) {
            if (curPatChar == '\\') {
              foundBackSlash = true;
              continue;
            }
          } else {
            foundBackSlash = false;
            switch (curPatChar) {
              case 'c': // col syntax is c{nnn}
              case 's': {
                if (patStr.charAt(i + 1) != '{') {
                  throw new CharStreamException(
                      "\\c or \\s must have the number like \\c{nnn} - did not find starting {");
                }
                int closingBrace = patStr.indexOf('}', i);
                if (closingBrace == -1) {
                  throw new CharStreamException(
                      "\\c or \\s must have the number like \\c{nnn} - did not find ending }");
                }
                int number = Integer.parseInt(patStr.substring(i + 2, closingBrace));
                if ('c' == curPatChar) {
                  for (;;) {
                    if (inputState.column == number) {
                      // next char looking for col
                      seenChars = true;
                      break;
                    } else {
                      if (skipToColumn == false) {
                        if (seenChars == false) {
                          return false;
                        }
                      }
                      int consumedIntChar = LAOneConsume();
                      if (consumedIntChar == EOF_CHAR) {
                        break;
                      }
                    }
                  }
                } else { // skip a number of chars
                  if (skipToColumn == false) {
                    if (seenChars == false) {
                      return false;
                    }
                  }
                  for (int skipI = 0; skipI < number; skipI++) {
                    int consumedIntChar = LAOneConsume();
                    if (consumedIntChar == EOF_CHAR) {
                      break;
                    }
                  }
                }
                i = closingBrace;
                continue;
              }
              case 'w': // single white space char
              case 'W': { // white space field
                boolean isInputPatMatched = false;
                seenChars = true;

                for (;;) {
                  char curInputChar = LAForCheck();

                  if ((curInputChar == ' ') || (curInputChar == '\n') || (curInputChar == '\r')
                      || (curInputChar == '\t')) {
                    isInputPatMatched = true;
                  } else {
                    break;
                  }

                  // we are only concerned if the field is whitespace so far
                  char curInputChar1 = (char) LAOneConsume();
                  if (curInputChar1 == newLineTrigger && newLineIgnore != NO_CHAR) {
                    discard();
                  }

                  if (curPatChar == 'w') {
                    break;
                  }
                }
                if (isInputPatMatched == false) {
                  return false;
                }
                continue;
              }
              default:// not a c, s, w or W so just drop through and process
            } // even if it is a bad match
          } // end ef found \

          seenChars = true; // i.e. didn't find a col or skip syntax
          int intichar = LAOneConsume();
          if (intichar != curPatChar) {
            return false;
          }
        }
      }

      if (lastChar == NO_CHAR) {
        return true;
      } else {
        int consumedIntChar = LAOneConsume();
        if (consumedIntChar == lastChar) {
          return true;
        } else {
          return false;
        }
      }

    } finally {
      rewind(marker);
    }
  }

  /**
   * Match the next input character against a string or a char group specification. for string
   * matching, any number of chars can be specified and matched char by char, and adherance to
   * newline policy. Char groups are \w \W and are specified as any string but "\" is escaped to
   * "\\". Both are updated accordingly with each char matched.
   * @param obj Object providing details of the match context.
   * @param s string to match
   * @throws MismatchedCharException
   * @throws CharStreamException
   */
  public void match(Object obj, String s) throws MismatchedCharException, CharStreamException {
    boolean foundBs = false; // index of found \ char
    int checkWhiteSpaceCount = 0; // 1 == single, 0, == none -1 is multiple
    char foundChar = NO_CHAR;

    int len = s.length();

    for (int i = 0; i < len; i++) {
      char checkChar = s.charAt(i);

      if (foundBs) {
        foundBs = false;
        switch (checkChar) {
          case 'w':
            checkWhiteSpaceCount = 1;
            break;
          case 'W':
            checkWhiteSpaceCount = -1;
            break;
        }
      } else if (checkChar == BACK_SLASH) {
        foundBs = true;
        continue;
      }

      switch (checkWhiteSpaceCount) {
        case -1: // multiple whitespace
          for (;;) {
            foundChar = LAForCheck();

            if (Character.isWhitespace(foundChar)) {
              // if we have EOF as char just toss bad
              // match exception
              if (foundChar == EOF_CHAR) {
                inputState.column--; // we have not gotten this char yet
                throw new MismatchedCharException(obj, foundChar, ' ', false, this);
              }

              // all is well - eat the white space
              LAOneConsume();
              append(foundChar); // add it to our matched char if we are
              // saving

              // ok now check if we found newline char
              if (foundChar == newLineTrigger && newLineIgnore != NO_CHAR) {
                append((char) LAOneConsume());
              }
            } else // we found the next applicable char so reset ws field
            {
              checkWhiteSpaceCount = 0;
              break;
            }
          }
          break;
        case 0:
          foundChar = (char) LAOneConsume();

          if (foundChar != checkChar) {
            inputState.column--; // we have not gotten this char yet
            throw new MismatchedCharException(obj, foundChar, checkChar, false, this);
          } else {
            append(foundChar);
          }
          break;
        case 1: // single white space is found
          foundChar = (char) LAOneConsume();

          if (!Character.isWhitespace(foundChar)) {
            inputState.column--; // we have not gotten this char yet
            throw new MismatchedCharException(obj, foundChar, ' ', false, this);
          }

          checkWhiteSpaceCount = 0; // we got one - reset for next check

          append(foundChar);
          // we have the whitespace read in ... need to check for skipped
          // ln if there is something that should
          // ne ignored
          if (foundChar == newLineTrigger && newLineIgnore != NO_CHAR) {
            append((char) LAOneConsume());
          }
          break;
        default: // shouldn't get here?
      }

    }
  }

  /**
   * Match the current input char against the specified character.
   * @param obj Object providing details of the match context.
   * @param c character to match
   * @throws MismatchedCharException
   * @throws CharStreamException
   */
  public void match(Object obj, char c) throws MismatchedCharException, CharStreamException {
    int consumedIntChar = LAOneConsume();

    char found = (char) consumedIntChar;
    if (found != c) {
      // so column does not get double count in error message
      inputState.column--;
      throw new MismatchedCharException(obj, found, c, false, this);
    }

    // we have success
    append(c);
  }

  /**
   * Match the current input char against any except the specified character.
   * @param obj Object providing details of the match context.
   * @param c character to match
   * @throws MismatchedCharException
   * @throws CharStreamException
   */
  public void matchNot(Object obj, char c) throws MismatchedCharException, CharStreamException {
    int consumedIntChar = LAOneConsume();
    char found = (char) consumedIntChar;
    if (found == c) {
      // so column does not get double count in error message
      inputState.column--;
      throw new MismatchedCharException(obj, found, c, true, this);
    }

    // we have success
    append(found);
  }

  /**
   * Advance the current line number by one line. Note subclasses can implement a custom behavior.
   * Simply override this method in a subclass
   */
  public void newline() {
    inputState.line++;
    inputState.column = 1;

  }

  /**
   * Advance the current column number to the next tab stop.
   */
  public void tab() {
    int c = getColumn();
    int nc = ((c - 1) / tabsize + 1) * tabsize + 1;
    setColumn(nc);
  }

  /**
   * Set the "tab stop" interval. Tab stops occur every <i>interval </i> characters.
   */
  public void setTabSize(int size) {
    tabsize = size;
  }

  /**
   * Get the "tab stop" interval. Tab stops occur every <i>interval </i> characters.
   */
  public int getTabSize() {
    return tabsize;
  }

  /**
   * Reset the text. Not undoing changes to tab size, col, etc
   */
  public void resetText() {
    text.setLength(0);
    inputState.tokenStartColumn = inputState.column;
    inputState.tokenStartLine = inputState.line;

  }

  /**
   * Set the filename of the input.
   * @param f new filename
   */
  public void setFilename(String f) {
    inputState.filename = f;
  }

  /**
   * Manually set line number from external sources. Use with EXTREME CAUTION.
   */
  public void setLine(int line) {
    inputState.line = line;
  }

  /**
   * Replace the text of the current token with the given string.
   * @param s new token text.
   */
  public void setText(String s) {
    resetText();
    text.append(s);
  }

  /**
   * Return the buffer holding the text of the current token.
   */
  public ANTLRStringBuffer getTokenBuffer() {
    return text;
  }

  protected int _ignoreLine = -1;
  protected int _ignoreColumn = -1;

  public boolean lookAheadMatch(String initTerm, String release, boolean eof, boolean skipToColumn)
      throws CharStreamException {
    // now we look ahead for our delim
    int releaseChar = -1;
    if (release != null) {
      releaseChar = release.charAt(0); // *SHOULD* just be one char
    }
    if ((initTerm != null) && (releaseChar != -1)) {
      if (getColumn() == _ignoreColumn && getLine() == _ignoreLine) {
        if (_log.isDebugEnabled()) {
          _log.debug("previously matched release at col: " + _ignoreColumn);
        }
        return false;
      }

      if (LARaw(1) == releaseChar) {
        if (LARaw(2) == initTerm.charAt(0)) {
          if (_log.isDebugEnabled()) {
            _log.debug("discard release: " + new String(new char[] { (char) releaseChar })
                + " line: " + getLine() + " col: " + getColumn());
          }
          discard();
          _ignoreColumn = getColumn();
          _ignoreLine = getLine();
          return false;
        }
      }
    }

    char lastChar = NO_CHAR;
    if (eof == true) {
      lastChar = EOF_CHAR;
    }
    if (checkMatch(initTerm, lastChar, skipToColumn) == false) {
      return false;
    }

    return true;
  }

  @Override
  public void close() throws IOException {
    this.charBuffer.close();
  }

}
