/*
 * Splits MapLang text into a doubly linked chain of tokens, using one table-driven automaton for
 * each of two lexical states. Each getNextToken call runs nextToken, which takes the next code
 * point from the FileLineMap and feeds it to the automaton of the current state. That automaton
 * calls per-state functions that arm successor states in a BitSet and report the lowest kind
 * accepted, and it keeps the longest accepted prefix. The characters read past that prefix are
 * pushed back. The kind is then checked against tokenSet and skipSet: token kinds become
 * positioned Tokens, skipped kinds restart the loop, and anything else is collected into one
 * InvalidToken that getNextToken links ahead of the next real token. Kinds with an entry in
 * newLexicalStates move the lexer between MAPLANG and BLOCK_COMMENT_STATE, and every call reuses
 * the scratch BitSets and match fields of the instance, so one instance must be driven by one
 * thread at a time.
 */
package org.talend.maplang.mql.parser;

import java.io.Reader;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

import org.talend.maplang.el.parser.FileLineMap;
import org.talend.maplang.el.parser.ParseException;

/**
 * An instance reads one input from its start position onward. The constructors set up the
 * FileLineMap and the start state, and callers then pull tokens with getNextToken and can rewind
 * with reset or backup. Every line and column a token carries comes from the FileLineMap, which
 * counts from the line and column given to the constructor.
 */
public class MapLangLexer implements MapLangConstants {

    /**
     * Logger named after the parser; in this class it is written only by switchTo, and only when
     * trace_enabled is true.
     */
    private static final Logger LOGGER = Logger.getLogger("MapLangParser");
    /**
     * When true, switchTo logs each change of lexical state at INFO level; it starts false.
     */
    private boolean trace_enabled = false;

    /** Line/Column map of the input. */
    FileLineMap input_stream;

    /**
     * Returns the name given to the constructor or to setInputSource; handleInvalidChar passes
     * this same field to each new InvalidToken.
     */
    public String getInputSource() {
        return inputSource;
    }

    public void setInputSource(String inputSource) {
        // Both this field and the line map are updated, so positions reported afterwards and
        // InvalidTokens created afterwards carry the new name.
        this.inputSource = inputSource;
        input_stream.setInputSource(inputSource);
    }

    /**
     * Constructor.
     * @param chars The text to lex.
     */
    public MapLangLexer(CharSequence chars) {
        this("input", chars);
    }

    /**
     * Constructor.
     * @param inputSource The source (file name, URL, "standard in", ...) of the input text.
     * @param chars The text to lex.
     */
    public MapLangLexer(String inputSource, CharSequence chars) {
        this(inputSource, chars, LexicalState.MAPLANG, 1, 1);
    }

    /**
     * Constructor.
     * @param inputSource The source (file name, URL, "standard in", ...) of the input text.
     * @param chars The text to lex.
     * @param lexState The initial lexical state.
     * @param line The initial line (starts from one).
     * @param column The initial column (starts from one).
     */
    public MapLangLexer(String inputSource, CharSequence chars, LexicalState lexState, int line, int column) {
        // Field initializers run before this body, including lexicalState = MAPLANG further down,
        // so switchTo only has an effect when a different start state is requested. The line map
        // starts counting at the given line and column, which lets a fragment of a larger text
        // report its real positions.
        this.inputSource = inputSource;
        input_stream = new FileLineMap(this.inputSource, chars, line, column);
        switchTo(lexState);
    }

    public MapLangLexer(Reader reader) {
        // Same defaults as the CharSequence constructors; the line map takes its characters from
        // the Reader instead.
        this("input", reader, LexicalState.MAPLANG, 1, 1);
    }

    public MapLangLexer(String inputSource, Reader reader) {
        this(inputSource, reader, LexicalState.MAPLANG, 1, 1);
    }

    public MapLangLexer(String inputSource, Reader reader, LexicalState lexState, int line, int column) {
        this.inputSource = inputSource;
        // Only the source of characters differs from the CharSequence constructor; lexing goes
        // through the same FileLineMap calls afterwards.
        input_stream = new FileLineMap(this.inputSource, reader, line, column);
        switchTo(lexState);
    }

    public final void backup(int amount) {
        // Pushes the last amount characters back into the line map so the next read sees them
        // again; nextToken uses the same call to return the characters the automaton read beyond
        // the longest match.
        input_stream.backup(amount);
    }

    /**
     * Selects the automaton that nextToken runs. It is changed by switchTo, by
     * doLexicalStateSwitch, and directly in nextToken when a skipped kind has an entry in
     * newLexicalStates.
     */
    LexicalState lexicalState = LexicalState.MAPLANG;

    boolean doLexicalStateSwitch(int tokenType) {
        // Looks up the state that follows the given kind. It returns true only when the table
        // names a state and that state differs from the current one; a null entry leaves the state
        // alone. The index must be below the table length of 62, or the array access throws.
        LexicalState newLexState = newLexicalStates[tokenType];
        if (newLexState != null) {
            return switchTo(newLexState);
        } else {
            return false;
        }
    }

    boolean doLexicalStateSwitch(TokenType tokenType) {
        // Uses the enum ordinal as the kind number; fillToken and instantiateToken make the same
        // assumption, so the TokenType order has to match the kind numbers in the automata and in
        // these tables.
        return doLexicalStateSwitch(tokenType.ordinal());
    }

    private static final LexicalState[] newLexicalStates = {
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null,
    LexicalState.BLOCK_COMMENT_STATE, LexicalState.MAPLANG, null, };

    /**
     * The InvalidToken being grown from consecutive unmatched characters. It stays non-null from
     * the first bad character until getNextToken returns it, and is then cleared.
     */
    private InvalidToken invalidToken;

    /**
     * Last token put into the chain; each new token is linked behind it. After a call that returns
     * an InvalidToken, this already points at the valid token read after it.
     */
    private Token previousToken;

    public boolean switchTo(LexicalState lexState) {
        // Returns true only on an actual change, so callers can tell whether following input is
        // lexed by a different automaton; switching to the current state does nothing and logs
        // nothing.
        if (lexicalState != lexState) {
            if (trace_enabled) {
                LOGGER.info("Switching from lexical state " + lexicalState + " to " + lexState);
            }
            lexicalState = lexState;
            return true;
        }
        return false;
    }

    public Token getNextToken() {
        Token token = null;
        // nextToken returns the shared InvalidToken every time it meets a character that no rule
        // accepts, so this loop keeps lexing until a real token or EOF comes back. Consecutive bad
        // characters such as "~~" (state 8 has no branch for '~') therefore end up as one
        // InvalidToken whose image is "~~".
        do {
            token = nextToken();
        } while (token instanceof InvalidToken);
        // When bad characters were collected, the chain becomes previous, then InvalidToken, then
        // token, and the InvalidToken is returned. The valid token read in this call is already
        // linked after it and previousToken points to it, so the next call continues after that
        // token; callers reach it through the InvalidToken's next link.
        if (invalidToken != null) {
            // Link the invalid token to the previous token
            invalidToken.setPreviousToken(previousToken);
            if (previousToken != null) {
                previousToken.setNextToken(invalidToken);
            }
            // Link the current token to the previous invalid token
            invalidToken.setNextToken(token);
            token.setPreviousToken(invalidToken);
            previousToken = token;
            // Rotate
            Token it = invalidToken;
            // Clearing it makes the next bad character start a fresh InvalidToken instead of
            // extending the one just returned.
            invalidToken = null;
            return it;
        }
        // Link the current token to the previous token
        token.setPreviousToken(previousToken);
        if (previousToken != null) {
            previousToken.setNextToken(token);
        }
        previousToken = token;
        return token;
    }

    public static String addEscapes(String s) {
        return ParseException.addEscapes(s);
    }

    /**
     * This method should be called anytime the parser stops for any reason while reading tokens. It is essentially a
     * backup.
     * @param t The last token read before reset.
     */
    void reset(Token t, LexicalState state) {
        // Goes to t's last character and one step past it, so lexing resumes right after t and
        // anything read beyond t is lexed again. Cutting t's forward links detaches the tokens
        // lexed after it. The state switch is skipped when state is null, which is what the
        // one-argument overload passes.
        input_stream.goTo(t.getEndLine(), t.getEndColumn());
        input_stream.forward(1);

        t.setNext(null);
        t.setNextToken(null);

        if (state != null) {
            switchTo(state);
        }
    }

    /**
     * This method should be called anytime the parser stops for any reason while reading tokens. It is essentially a
     * backup.
     * @param t The last token read before reset.
     */
    void reset(Token t) {
        // Keeps the current lexical state.
        reset(t, null);
    }

    /**
     * Provides access to the line-column map for this input stream
     * @return The {@link FileLineMap} for this lexer
     */
    FileLineMap getFileLineMap() {
        // Returns the field itself, so moving its position also moves where this lexer reads next.
        return input_stream;
    }

    /**
     * Defaults to "input"; each constructor that builds the line map overwrites it before using
     * it.
     */
    private String inputSource = "input";

    /**
     * Successor states collected while the automaton handles one character. State functions only
     * set bits; the moveNfa methods clear it before each step.
     */
    private BitSet nextStates = new BitSet();

    /**
     * Snapshot of nextStates taken at the start of each step, so the state functions can add
     * successors to nextStates while the loop walks the states that are active for the current
     * character.
     */
    private BitSet currentStates = new BitSet();

    /**
     * One bit per token kind; a matched kind with its bit set becomes a Token. A matched kind that
     * is in none of tokenSet, specialSet or skipSet falls through to the invalid-character path in
     * nextToken.
     */
    private static final BitSet tokenSet = BitSet.valueOf(new long[] { 989493892956159L });

    private static final BitSet specialSet;

    static {
        // Created empty, and nothing in this class adds to it. While it is empty, the specialSet
        // test in nextToken never succeeds and instantiateToken always passes false to
        // setUnparsed.
        specialSet = new BitSet();
    }

    /**
     * Kinds whose matches are dropped: nextToken builds no token for them, applies their
     * newLexicalStates entry and starts on the next token.
     */
    private static final BitSet skipSet = BitSet.valueOf(new long[] { 4602678819172646912L });

    /**
     * Code point being fed to the automaton; a -1 from beginToken means the input is exhausted.
     */
    private int curChar;

    /**
     * Transition table of the MAPLANG automaton. Entry n is the function of NFA state n, which is
     * called with the current code point and the successor set and returns the lowest kind
     * accepted on that character, or 0x7fffffff.
     */
    static private ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_MAPLANG;

    static {
        // Filled once when the class loads and shared by all instances; only the init method
        // writes to it.
        NFA_FUNCTIONS_MAPLANG_init();
    }

    /**
     * Transition table of the BLOCK_COMMENT_STATE automaton, with the same contract as the MAPLANG
     * table.
     */
    static private ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_BLOCK_COMMENT_STATE;

    static {
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init();
    }

    /**
     * Result slot of nextToken. It is null until a token kind is built or an invalid character is
     * recorded.
     */
    private Token matchedToken;

    /**
     * Zero-based offset, within the current attempt, of the last character of the longest accepted
     * prefix; 0 means the match is only the first character.
     */
    private int matchedPos;

    /**
     * Number of characters the automaton consumed in the current attempt, counting the one that
     * left no successor states; nextToken subtracts matchedPos + 1 from it to know how many to
     * give back.
     */
    private int charsRead;

    /**
     * Kind of the longest match so far. 0x7fffffff means none, and generateEOF uses 0.
     */
    private int matchedKind;

    /**
     * Lowest kind accepted on the current character only. It is reset after each character so that
     * an accept is never carried over to a later position.
     */
    private int kind;

    /**
     * Set to null before each attempt and to EOF by generateEOF; fillToken chooses the token type
     * from matchedKind, not from this field.
     */
    private TokenType matchedType;

    private Token generateEOF() {
        // fillToken looks the type up with TokenType.values()[matchedKind], so EOF tokens rely on
        // EOF having ordinal 0. Image and positions come from whatever state the line map was in
        // when beginToken reported the end.
        matchedKind = 0;
        matchedType = TokenType.EOF;
        Token eof = fillToken();
        tokenLexicalActions();
        return eof;
    }

    /** Get the next Token. */
    private Token nextToken() {

        // Cleared so that a result from the previous call cannot end this one; after a skipped
        // match the loop relies on it still being null.
        matchedToken = null;
        /* Starting of lexer loop */
        while (true) {
            // beginToken returns the first code point of the next token, and the image that
            // fillToken takes later starts at this point.
            curChar = input_stream.beginToken();

            if (curChar == -1) {
                return generateEOF();
            }

            // Both cases reset the match record to "nothing yet" before running their automaton;
            // the cases differ only in which automaton runs.
            switch (lexicalState) {
                case MAPLANG:
                    matchedKind = 0x7fffffff;
                    matchedType = null;
                    matchedPos = 0;
                    moveNfa_MAPLANG();
                    break;
                case BLOCK_COMMENT_STATE:
                    matchedKind = 0x7fffffff;
                    matchedType = null;
                    matchedPos = 0;
                    moveNfa_BLOCK_COMMENT_STATE();
                    break;
            }
            if (matchedKind != 0x7fffffff) {
                // charsRead counts every character consumed and matchedPos is the zero-based index
                // of the match's last character, so charsRead - matchedPos - 1 characters were
                // read past the match. For "ab " the automaton reads 'a', 'b' and ' ', ends with
                // charsRead 3 and matchedPos 1, and backs up one character, so the space starts
                // the next token.
                input_stream.backup(charsRead - matchedPos - 1);
                // Only token and special kinds produce a Token; instantiateToken also applies
                // their state switch.
                if (tokenSet.get(matchedKind) || specialSet.get(matchedKind)) {
                    instantiateToken();
                }
                tokenLexicalActions();
                // A built token ends the call. A skipped kind loops back to beginToken for the
                // next token, first switching state if the table names one; this assigns
                // lexicalState directly, so the switch is never logged.
                if (matchedToken != null) {
                    break;
                } else if (skipSet.get(matchedKind)) {
                    if (newLexicalStates[matchedKind] != null) {
                        lexicalState = newLexicalStates[matchedKind];
                    }
                    continue;
                }
            }
            {
                // Reached when nothing matched or when the matched kind is neither a token nor a
                // skip. A lone "|" ends here, because state 8 arms "||" for it but accepts nothing
                // on the single character. The automaton may have read past that first character,
                // so step back to just after it and report it.
                if (matchedKind == 0x7fffffff && charsRead > 1) {
                    // For "|x", state 8 arms 378 on '|' and 378 rejects 'x', so nothing matched
                    // and charsRead is 2; backing up 1 leaves the image as "|", and curChar is
                    // read back from it.
                    input_stream.backup(charsRead - 1);
                    curChar = input_stream.getImage().codePointAt(0);
                }
                // handleInvalidChar returns the shared InvalidToken, which getNextToken recognises
                // by type and skips while it keeps lexing.
                matchedToken = handleInvalidChar(curChar);
                break;
            }
        }

        // Returns either a built token or the InvalidToken; the EOF token leaves through the
        // earlier return.
        return matchedToken;
    }

    /**
     * Handles an invalid character by appending it to the current <code>InvalidToken</code>.
     * @param ch The invalid character.
     */
    private InvalidToken handleInvalidChar(int ch) {
        // The line map's end position locates the bad character. The first bad character creates
        // the InvalidToken and fixes its begin position; later ones append to the image and only
        // move the end.
        int line = input_stream.getEndLine();
        int column = input_stream.getEndColumn();
        // Builds the image from the code point, so a supplementary character becomes a two-char
        // string instead of a broken half.
        String img = new String(new int[] { ch }, 0, 1);
        if (invalidToken == null) {
            invalidToken = new InvalidToken(img, inputSource);
            invalidToken.setBeginLine(line);
            invalidToken.setBeginColumn(column);
        } else {
            invalidToken.setImage(invalidToken.getImage() + img);
        }
        // The invalidToken is resetted if the next token is not an InvalidToken
        invalidToken.setEndLine(line);
        invalidToken.setEndColumn(column);

        return invalidToken;
    }

    private void instantiateToken() {
        // The kind is read back from the built token's type, so the state switch and the unparsed
        // flag follow the token's actual type. Applying the switch here, before nextToken returns,
        // means the next token is already lexed by the right automaton.
        matchedToken = fillToken();
        matchedKind = matchedToken.getType().ordinal();
        if (newLexicalStates[matchedKind] != null)
            switchTo(newLexicalStates[matchedKind]);

        matchedToken.setUnparsed(specialSet.get(matchedKind));
    }

    private void tokenLexicalActions() {
        int matchedKind = this.matchedKind;
    }

    /**
     * Constructs a token and fills all attributes.
     * @return The new token
     */
    private Token fillToken() {
        // Called after nextToken has trimmed the input with backup, so the image and both
        // positions cover exactly the matched characters. Token.newToken receives this lexer along
        // with the type chosen by ordinal.
        String curTokenImage = input_stream.getImage();
        int beginLine = input_stream.getBeginLine();
        int beginColumn = input_stream.getBeginColumn();
        int endLine = input_stream.getEndLine();
        int endColumn = input_stream.getEndColumn();
        Token t = Token.newToken(TokenType.values()[matchedKind], curTokenImage, this);

        t.setBeginLine(beginLine);
        t.setEndLine(endLine);
        t.setBeginColumn(beginColumn);
        t.setEndColumn(endColumn);

        return t;
    }

    /**
     * Each state function takes the code point and the successor set, arms the states that may
     * follow, and returns the lowest kind that ends on this character, or 0x7fffffff. Composite
     * functions merge several transitions under one state number. State 0 accepts one hex digit
     * (0-9, A-F, a-f) per step, loops and reports kind 41; it is reached after "0x" or "0X"
     * through state 448, so "0x1f" ends as kind 41.
     */
    static int NFA_COMPOSITE_MAPLANG_0(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 48) {
            nextStates.set(448);
        }
        if (curChar >= 48 && (curChar <= 57
                || curChar >= 65 && (curChar <= 70 || curChar >= 97 && curChar <= 102))) {
            nextStates.set(0);
            kind = Math.min(kind, 41);
        }
        return kind;
    }

    /**
     * Follows an 'E' or 'e' in states 14, 17, 33 and 37. A sign moves to 366, which needs a digit,
     * and a digit goes to 49, where digits repeat and a final F or f gives kind 40. So "5e3f" ends
     * as kind 40, while "5e3" gets kind 39 from the parallel path through state 22.
     */
    static int NFA_COMPOSITE_MAPLANG_1(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 43 || curChar == 45) {
            nextStates.set(366);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(49);
        }
        return kind;
    }

    /**
     * One character of a single-quoted body: anything but "'" stays in 10, and a backslash also
     * arms 748 so that an escaped "'" can continue the body.
     */
    static int NFA_COMPOSITE_MAPLANG_2(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 92) {
            nextStates.set(748);
        }
        if (curChar >= 0 && (curChar <= 38
                || curChar >= 40 && curChar <= 1114111)) {
            nextStates.set(10);
        }
        return kind;
    }

    /**
     * Integer digits before a fraction or an exponent: '.' goes to 368, which needs a digit and
     * then continues in 9, digits loop, and E/e goes to 22. This state never accepts, so a bare
     * "5" takes its kind from the parallel states.
     */
    static int NFA_COMPOSITE_MAPLANG_3(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 46) {
            nextStates.set(368);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(3);
            return kind;
        }
        if (curChar == 69 || curChar == 101) {
            nextStates.set(22);
        }
        return kind;
    }

    /**
     * Index digits inside "[...]" after an identifier: 253 needs the first digit, 4 loops, and ']'
     * accepts kind 49 and arms 34, so a following '[' or '.' can extend the same token, as in
     * "a[0].b".
     */
    static int NFA_COMPOSITE_MAPLANG_4(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(4);
            return kind;
        }
        if (curChar == 93) {
            nextStates.set(34);
            kind = Math.min(kind, 49);
        }
        return kind;
    }

    /**
     * A digit accepts kind 36 and moves to the repeating state 65; a '-' only moves to 65, so a
     * digit must follow before anything is accepted.
     */
    static int NFA_COMPOSITE_MAPLANG_5(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(65);
            kind = Math.min(kind, 36);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(65);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_6(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 45) {
            nextStates.set(360);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(21);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_7(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 45) {
            nextStates.set(106);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(11);
        }
        return kind;
    }

    /**
     * Start state of MAPLANG, entered with the first character of every token. Single-character
     * kinds return at once; a character that may begin a longer lexeme arms its successors and
     * keeps testing, and a return skips every later test. For "=" it arms 283 and returns 25, so
     * "==" becomes kind 26 through 283; "!", "<", ">" and "&" work the same way through 778, 743,
     * 279 and 684.
     */
    static int NFA_COMPOSITE_MAPLANG_8(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 42) {
            kind = Math.min(kind, 3);
            return kind;
        }
        if (curChar == 13) {
            kind = Math.min(kind, 55);
            return kind;
        }
        if (curChar == 39) {
            nextStates.set(10);
            return kind;
        }
        if (curChar == 93) {
            kind = Math.min(kind, 11);
            return kind;
        }
        if (curChar == 34) {
            nextStates.set(44);
            return kind;
        }
        if (curChar == 32) {
            kind = Math.min(kind, 53);
            return kind;
        }
        if (curChar == 59) {
            kind = Math.min(kind, 17);
            return kind;
        }
        if (curChar == 92) {
            nextStates.set(304);
            return kind;
        }
        if (curChar == 58) {
            kind = Math.min(kind, 12);
            return kind;
        }
        if (curChar == 43) {
            kind = Math.min(kind, 4);
            return kind;
        }
        if (curChar == 40) {
            kind = Math.min(kind, 6);
            return kind;
        }
        if (curChar == 10) {
            kind = Math.min(kind, 56);
            return kind;
        }
        if (curChar == 9) {
            kind = Math.min(kind, 54);
            return kind;
        }
        if (curChar == 125) {
            kind = Math.min(kind, 9);
            return kind;
        }
        if (curChar == 37) {
            kind = Math.min(kind, 5);
            return kind;
        }
        if (curChar == 91) {
            kind = Math.min(kind, 10);
            return kind;
        }
        if (curChar == 123) {
            kind = Math.min(kind, 8);
            return kind;
        }
        if (curChar == 41) {
            kind = Math.min(kind, 7);
            return kind;
        }
        // A '|' is never accepted on its own; only state 378 accepts, on a second '|', with kind
        // 29.
        if (curChar == 124) {
            nextStates.set(378);
            return kind;
        }
        if (curChar == 44) {
            kind = Math.min(kind, 13);
            return kind;
        }
        // A '.' arms 609, 807 and 812 before returning kind 16. So ".5" becomes kind 38 through
        // 609, ".5f" kind 40 through 807 and 32, ".5d" kind 39 through 812 and 30, and a bare "."
        // stays kind 16.
        if (curChar == 46) {
            nextStates.set(609);
        }
        if (curChar == 46) {
            nextStates.set(807);
        } else if (curChar == 61) {
            nextStates.set(283);
        }
        if (curChar == 61) {
            kind = Math.min(kind, 25);
            return kind;
        }
        // A '-' goes through this whole function: it arms 511, 808, 308, 106, 435, 804, 65, 360
        // and 379 and ends with kind 2. "-5" then gets kind 36 from 65, so sign and digits form
        // one numeric match, and "-.5" reaches kind 38 through 511 and 609.
        if (curChar == 45) {
            nextStates.set(511);
        } else if (curChar == 47) {
            nextStates.set(679);
        } else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(65);
            kind = Math.min(kind, 36);
        } else if (curChar == 33) {
            nextStates.set(778);
        }
        if (curChar == 33) {
            kind = Math.min(kind, 28);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(11);
        } else if (curChar == 60) {
            nextStates.set(743);
        }
        if (curChar == 60) {
            kind = Math.min(kind, 21);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(808);
        }
        if (curChar == 45) {
            nextStates.set(308);
        }
        if (curChar == 45) {
            nextStates.set(106);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(3);
        }
        // A '/' arms 679, 176 and 246 and is kind 1 on its own. For "//ab\n", 679 hands over to
        // 39, which accepts 58 on every character, and 246 to 23, which accepts 57 only on the
        // line feed; at '\n' min picks 57, so the whole text including the line feed is kind 57,
        // while "//ab" at end of input stops as kind 58.
        if (curChar == 47) {
            nextStates.set(176);
        }
        if (curChar == 45) {
            nextStates.set(435);
        } else if (curChar == 62) {
            nextStates.set(279);
        }
        if (curChar == 62) {
            kind = Math.min(kind, 22);
            return kind;
        }
        // '#' is kind 20 but also enters the identifier loop below through 26, so "#a" becomes
        // kind 49: the longer match wins over the lower kind. '@' behaves the same with kind 18.
        if (curChar == 35) {
            kind = Math.min(kind, 20);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(21);
        } else if (curChar == 38) {
            nextStates.set(684);
        }
        if (curChar == 38) {
            kind = Math.min(kind, 19);
            return kind;
        }
        if (curChar == 47) {
            nextStates.set(246);
        }
        if (curChar == 47) {
            kind = Math.min(kind, 1);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
        } else if (curChar == 36) {
            nextStates.set(47);
        }
        if (curChar == 45) {
            nextStates.set(804);
        }
        if (curChar == 45) {
            nextStates.set(65);
        }
        if (curChar == 46) {
            nextStates.set(812);
        }
        if (curChar == 46) {
            kind = Math.min(kind, 16);
            return kind;
        }
        if (curChar == 64) {
            kind = Math.min(kind, 18);
        }
        // Identifier characters are '#', '$', digits, '@', A-Z, '_' and a-z; they arm 26, which
        // repeats on the same set with kind 49.
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(26);
            kind = Math.min(kind, 49);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(17);
        }
        // A '0' also arms 448, so "0x" or "0X" continues toward kind 41. The early return is
        // harmless because the '-' tests below cannot match a '0'.
        if (curChar == 48) {
            nextStates.set(448);
            return kind;
        }
        if (curChar == 45) {
            kind = Math.min(kind, 2);
        }
        if (curChar == 45) {
            nextStates.set(360);
        }
        if (curChar == 45) {
            nextStates.set(379);
        }
        return kind;
    }

    /**
     * Fraction digits reached through 368; E/e moves on to the exponent in 22. This path never
     * accepts by itself.
     */
    static int NFA_COMPOSITE_MAPLANG_9(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(9);
            return kind;
        }
        if (curChar == 69 || curChar == 101) {
            nextStates.set(22);
        }
        return kind;
    }

    /**
     * Body of a single-quoted literal opened by "'" in state 8. Any character but "'" loops, the
     * closing "'" gives kind 47, and a backslash keeps two paths, 10 and 748, where a following
     * "'" counts as content. "'a\'b'" thus accepts at index 3 and again at index 5, and the longer
     * match wins.
     */
    static int NFA_COMPOSITE_MAPLANG_10(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 39) {
            kind = Math.min(kind, 47);
            return kind;
        }
        if (curChar == 92) {
            nextStates.set(748);
        }
        if (curChar >= 0 && (curChar <= 38
                || curChar >= 40 && curChar <= 1114111)) {
            nextStates.set(10);
        }
        return kind;
    }

    /**
     * Digits followed by L or l give kind 37, so "12L" is one match; the L is part of the image.
     */
    static int NFA_COMPOSITE_MAPLANG_11(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 76 || curChar == 108) {
            kind = Math.min(kind, 37);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(11);
        }
        return kind;
    }

    /**
     * Fraction digits reached through 172 after "digits."; a D or d ends them with kind 39, so
     * "5.5d" is kind 39.
     */
    static int NFA_COMPOSITE_MAPLANG_12(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 39);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(12);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_13(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(13);
        }
        return kind;
    }

    /**
     * Fraction digits reached through 262. E/e leads to the exponent state 1, and F/f gives kind
     * 40, so "5.5f" is kind 40.
     */
    static int NFA_COMPOSITE_MAPLANG_14(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 69 || curChar == 101) {
            nextStates.set(1);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(14);
            return kind;
        }
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_15(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 46) {
            nextStates.set(368);
            return kind;
        }
        if (curChar == 69 || curChar == 101) {
            nextStates.set(22);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_16(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 13) {
            nextStates.set(542);
        }
        if (curChar == 10 || curChar == 13) {
            kind = Math.min(kind, 58);
        }
        return kind;
    }

    /**
     * Integer digits reached from a first digit, or from '-' through 808. E/e leads to state 1,
     * '.' to the fraction in 262, and F/f gives kind 40.
     */
    static int NFA_COMPOSITE_MAPLANG_17(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 69 || curChar == 101) {
            nextStates.set(1);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(17);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(262);
            return kind;
        }
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_18(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(17);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(807);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(808);
        }
        if (curChar == 45) {
            nextStates.set(379);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_19(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 46) {
            nextStates.set(812);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(360);
        }
        if (curChar == 45) {
            nextStates.set(804);
        }
        if (curChar == 45) {
            nextStates.set(435);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(21);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(3);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_20(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(20);
        }
        return kind;
    }

    /**
     * Integer digits on the path that ends in D/d with kind 39; '.' hands over to 172 for fraction
     * digits with the same ending.
     */
    static int NFA_COMPOSITE_MAPLANG_21(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 39);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(21);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(172);
        }
        return kind;
    }

    /**
     * Start of an exponent after E/e. A sign moves to 318, and digits continue in 36, each
     * accepting kind 39. So "5e3" and "5e-3" both end as kind 39, and a trailing D or d keeps 39.
     */
    static int NFA_COMPOSITE_MAPLANG_22(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 43 || curChar == 45) {
            nextStates.set(318);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(36);
            kind = Math.min(kind, 39);
        }
        return kind;
    }

    /**
     * Runs to the end of the line. Only a line feed accepts, with kind 57 and no successor; a CR
     * stays inside and the loop continues.
     */
    static int NFA_COMPOSITE_MAPLANG_23(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 10) {
            kind = Math.min(kind, 57);
            return kind;
        }
        if (curChar >= 0 && (curChar <= 9
                || curChar >= 11 && curChar <= 1114111)) {
            nextStates.set(23);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_24(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(24);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_25(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 92) {
            nextStates.set(183);
        }
        if (curChar >= 0 && (curChar <= 33
                || curChar >= 35 && curChar <= 1114111)) {
            nextStates.set(44);
        }
        return kind;
    }

    /**
     * Identifier loop that accepts kind 49 on each character. '[' arms 253 for a digit index, and
     * '.' arms 46 for a following member part. '\' arms 304, after which 'u' and four hex digits
     * (304, 462, 675, 332, 785) return to 26 with kind 49.
     */
    static int NFA_COMPOSITE_MAPLANG_26(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(26);
            kind = Math.min(kind, 49);
            return kind;
        }
        if (curChar == 91) {
            nextStates.set(253);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(46);
            return kind;
        }
        if (curChar == 92) {
            nextStates.set(304);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_27(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(3);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(435);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_28(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 43 || curChar == 45) {
            nextStates.set(425);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(425);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_29(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 46) {
            nextStates.set(812);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(804);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_30(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(30);
            return kind;
        }
        if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 39);
        }
        return kind;
    }

    /**
     * Same character set as 26, with '[' leading through 500, 38 and 294, and '\' with 'u' and
     * four hex digits through 586, 119, 660, 132 and 289 back to 31. No state on these paths
     * returns a kind.
     */
    static int NFA_COMPOSITE_MAPLANG_31(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 92) {
            nextStates.set(586);
            return kind;
        }
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(31);
            return kind;
        }
        if (curChar == 91) {
            nextStates.set(500);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_32(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(32);
            return kind;
        }
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_33(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 69 || curChar == 101) {
            nextStates.set(1);
            return kind;
        }
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    /**
     * Armed after a closing ']': another '[' or a '.' continues the token, so "a[1][2]" and
     * "a[1].b" each stay one kind-49 match.
     */
    static int NFA_COMPOSITE_MAPLANG_34(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 91) {
            nextStates.set(253);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(46);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_35(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 39);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(172);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_36(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 39);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(36);
            kind = Math.min(kind, 39);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_37(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 69 || curChar == 101) {
            nextStates.set(1);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(262);
            return kind;
        }
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_38(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 93) {
            nextStates.set(294);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(38);
        }
        return kind;
    }

    /**
     * Body after "//", reached through 679. Each character other than CR or LF accepts kind 58 and
     * loops. A CR or LF also accepts 58 and ends this path, and a CR additionally arms 542, which
     * takes a following LF, so "\r\n" becomes part of the match.
     */
    static int NFA_COMPOSITE_MAPLANG_39(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 0 && (curChar <= 9
                || curChar >= 11 && (curChar <= 12 || curChar >= 14 && curChar <= 1114111))) {
            nextStates.set(39);
            kind = Math.min(kind, 58);
            return kind;
        }
        if (curChar == 13) {
            nextStates.set(542);
        }
        if (curChar == 10 || curChar == 13) {
            kind = Math.min(kind, 58);
        }
        return kind;
    }

    /**
     * Armed after the ']' of a member index in 50: '.' starts another member part in 46, and '['
     * another index through 159.
     */
    static int NFA_COMPOSITE_MAPLANG_40(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 46) {
            nextStates.set(46);
            return kind;
        }
        if (curChar == 91) {
            nextStates.set(159);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_41(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 46) {
            nextStates.set(807);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(379);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_42(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 46) {
            nextStates.set(609);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(308);
        }
        if (curChar == 45) {
            nextStates.set(511);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_43(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(308);
        }
        return kind;
    }

    /**
     * Body of a double-quoted literal opened by '"' in state 8. The closing '"' gives kind 47, and
     * a backslash arms 183, which keeps an escaped '"' inside the body while 44 continues in
     * parallel.
     */
    static int NFA_COMPOSITE_MAPLANG_44(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 34) {
            kind = Math.min(kind, 47);
            return kind;
        }
        if (curChar == 92) {
            nextStates.set(183);
        }
        if (curChar >= 0 && (curChar <= 33
                || curChar >= 35 && curChar <= 1114111)) {
            nextStates.set(44);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_45(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 34) {
            nextStates.set(44);
            return kind;
        }
        if (curChar == 39) {
            nextStates.set(10);
        }
        return kind;
    }

    /**
     * Member part after a '.': identifier characters move to 54 with kind 49. A backslash starts
     * the escape through 745, 321, 86, 175 and 191, which takes 'u' and four hex digits and then
     * continues in 54.
     */
    static int NFA_COMPOSITE_MAPLANG_46(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 92) {
            nextStates.set(745);
            return kind;
        }
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(54);
            kind = Math.min(kind, 49);
        }
        return kind;
    }

    /**
     * Loop after '$': each identifier character accepts kind 48. The escape path 207, 563, 522,
     * 126 and 662 takes 'u' and four hex digits and returns to 47 with kind 48.
     */
    static int NFA_COMPOSITE_MAPLANG_47(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(47);
            kind = Math.min(kind, 48);
            return kind;
        }
        if (curChar == 92) {
            nextStates.set(207);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_48(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(17);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(808);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_49(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(49);
            return kind;
        }
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_50(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 93) {
            nextStates.set(40);
            kind = Math.min(kind, 49);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(50);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_51(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(26);
            kind = Math.min(kind, 49);
            return kind;
        }
        if (curChar == 92) {
            nextStates.set(304);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_52(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 46) {
            nextStates.set(609);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(511);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_53(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 92) {
            nextStates.set(586);
            return kind;
        }
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(31);
        }
        return kind;
    }

    /**
     * Member loop behind a '.', accepting kind 49 per character. '.' starts another member through
     * 46, '[' an index through 159, 50 and 40, and '\' the escape through 745.
     */
    static int NFA_COMPOSITE_MAPLANG_54(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar == 92) {
            nextStates.set(745);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(46);
            return kind;
        }
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(54);
            kind = Math.min(kind, 49);
            return kind;
        }
        if (curChar == 91) {
            nextStates.set(159);
        }
        return kind;
    }

    /**
     * Integer digits whose '.' moves to 196, where each fraction digit accepts kind 38.
     */
    static int NFA_COMPOSITE_MAPLANG_55(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
            return kind;
        }
        if (curChar == 46) {
            nextStates.set(196);
        }
        return kind;
    }

    /**
     * The single-transition states from here on each test one character or range. They return a
     * kind when that character completes a match and otherwise only arm successors; state 60
     * accepts a ']' with kind 49 and arms 34.
     */
    static int NFA_MAPLANG_60(int curChar, BitSet nextStates) {
        if (curChar == 93) {
            nextStates.set(34);
            return 49;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_65(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(65);
            return 36;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_70(int curChar, BitSet nextStates) {
        if (curChar == 59) {
            return 17;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_82(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(82);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_84(int curChar, BitSet nextStates) {
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(31);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_86(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(175);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_95(int curChar, BitSet nextStates) {
        if (curChar == 10) {
            return 57;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_106(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(11);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_113(int curChar, BitSet nextStates) {
        if (curChar == 91) {
            nextStates.set(389);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_119(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(660);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_126(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(662);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_132(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(289);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_145(int curChar, BitSet nextStates) {
        if (curChar == 34) {
            nextStates.set(44);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_149(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(262);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_153(int curChar, BitSet nextStates) {
        if (curChar == 58) {
            return 12;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_155(int curChar, BitSet nextStates) {
        if (curChar == 92) {
            nextStates.set(748);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_159(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(50);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_168(int curChar, BitSet nextStates) {
        if (curChar == 47) {
            return 1;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_172(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(12);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_173(int curChar, BitSet nextStates) {
        if (curChar == 70 || curChar == 102) {
            return 40;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_175(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(191);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_176(int curChar, BitSet nextStates) {
        if (curChar == 42) {
            return 59;
        }
        return 0x7fffffff;
    }

    /**
     * After a backslash inside a double-quoted body, a '"' goes back into the body in 44 instead
     * of closing it.
     */
    static int NFA_MAPLANG_183(int curChar, BitSet nextStates) {
        if (curChar == 34) {
            nextStates.set(44);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_191(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(54);
            return 49;
        }
        return 0x7fffffff;
    }

    /**
     * Fraction digits after "digits.", reached through 55 or 447; every digit accepts kind 38 and
     * loops.
     */
    static int NFA_MAPLANG_196(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(196);
            return 38;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_198(int curChar, BitSet nextStates) {
        if (curChar == 39) {
            return 47;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_207(int curChar, BitSet nextStates) {
        if (curChar == 117) {
            nextStates.set(563);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_214(int curChar, BitSet nextStates) {
        if (curChar == 38) {
            nextStates.set(684);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_222(int curChar, BitSet nextStates) {
        if (curChar == 33) {
            return 28;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_226(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(226);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_229(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            return 16;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_230(int curChar, BitSet nextStates) {
        if (curChar == 41) {
            return 7;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_232(int curChar, BitSet nextStates) {
        if (curChar >= 0 && (curChar <= 9
                || curChar >= 11 && curChar <= 1114111)) {
            nextStates.set(23);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_243(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(46);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_245(int curChar, BitSet nextStates) {
        if (curChar == 39) {
            nextStates.set(10);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_246(int curChar, BitSet nextStates) {
        if (curChar == 47) {
            nextStates.set(23);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_248(int curChar, BitSet nextStates) {
        if (curChar == 32) {
            return 53;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_253(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(4);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_254(int curChar, BitSet nextStates) {
        if (curChar == 43) {
            return 4;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_255(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(226);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_256(int curChar, BitSet nextStates) {
        if (curChar == 47) {
            nextStates.set(176);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_257(int curChar, BitSet nextStates) {
        if (curChar == 62) {
            nextStates.set(279);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_262(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(14);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_267(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(82);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_272(int curChar, BitSet nextStates) {
        if (curChar == 92) {
            nextStates.set(207);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_274(int curChar, BitSet nextStates) {
        if (curChar == 88 || curChar == 120) {
            nextStates.set(555);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_279(int curChar, BitSet nextStates) {
        if (curChar == 61) {
            return 24;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_283(int curChar, BitSet nextStates) {
        if (curChar == 61) {
            return 26;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_288(int curChar, BitSet nextStates) {
        if (curChar == 48) {
            nextStates.set(448);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_289(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(31);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_294(int curChar, BitSet nextStates) {
        if (curChar == 91) {
            nextStates.set(500);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_295(int curChar, BitSet nextStates) {
        if (curChar == 69 || curChar == 101) {
            nextStates.set(1);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_302(int curChar, BitSet nextStates) {
        if (curChar == 40) {
            return 6;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_304(int curChar, BitSet nextStates) {
        if (curChar == 117) {
            nextStates.set(462);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_308(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_309(int curChar, BitSet nextStates) {
        if (curChar == 68 || curChar == 100) {
            return 39;
        }
        return 0x7fffffff;
    }

    /**
     * Digits after an exponent sign; the first one already accepts kind 39 and hands the rest to
     * 36.
     */
    static int NFA_MAPLANG_318(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(36);
            return 39;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_321(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(86);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_327(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(590);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_328(int curChar, BitSet nextStates) {
        if (curChar == 64) {
            return 18;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_332(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(785);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_339(int curChar, BitSet nextStates) {
        if (curChar == 42) {
            return 3;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_340(int curChar, BitSet nextStates) {
        if (curChar == 47) {
            nextStates.set(679);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_345(int curChar, BitSet nextStates) {
        if (curChar == 93) {
            nextStates.set(294);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_350(int curChar, BitSet nextStates) {
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(54);
            return 49;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_357(int curChar, BitSet nextStates) {
        if (curChar == 91) {
            nextStates.set(253);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_358(int curChar, BitSet nextStates) {
        if (curChar == 35) {
            return 20;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_360(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(21);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_365(int curChar, BitSet nextStates) {
        if (curChar == 62) {
            return 22;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_366(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(49);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_368(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(9);
        }
        return 0x7fffffff;
    }

    /**
     * Second '|' of "||", giving kind 29; a lone '|' has no accepting state.
     */
    static int NFA_MAPLANG_378(int curChar, BitSet nextStates) {
        if (curChar == 124) {
            return 29;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_379(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(807);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_383(int curChar, BitSet nextStates) {
        if (curChar == 92) {
            nextStates.set(304);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_386(int curChar, BitSet nextStates) {
        if (curChar == 92) {
            nextStates.set(745);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_389(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(20);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_390(int curChar, BitSet nextStates) {
        if (curChar >= 0 && (curChar <= 33
                || curChar >= 35 && curChar <= 1114111)) {
            nextStates.set(44);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_400(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(65);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_406(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            return 2;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_412(int curChar, BitSet nextStates) {
        if (curChar == 44) {
            return 13;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_414(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(511);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_421(int curChar, BitSet nextStates) {
        if (curChar == 61) {
            return 25;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_425(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(425);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_432(int curChar, BitSet nextStates) {
        if (curChar == 69 || curChar == 101) {
            nextStates.set(22);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_435(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(3);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_445(int curChar, BitSet nextStates) {
        if (curChar == 36) {
            nextStates.set(47);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_447(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(196);
        }
        return 0x7fffffff;
    }

    /**
     * After a '0', an 'x' or 'X' accepts kind 41 and hands the rest to state 0, so "0x" alone is
     * already kind 41.
     */
    static int NFA_MAPLANG_448(int curChar, BitSet nextStates) {
        if (curChar == 88 || curChar == 120) {
            nextStates.set(0);
            return 41;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_450(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(804);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_461(int curChar, BitSet nextStates) {
        if (curChar == 91) {
            nextStates.set(159);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_462(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(675);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_465(int curChar, BitSet nextStates) {
        if (curChar == 91) {
            nextStates.set(548);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_476(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(308);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_480(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(24);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_481(int curChar, BitSet nextStates) {
        if (curChar == 10) {
            return 56;
        }
        return 0x7fffffff;
    }

    /**
     * Returns the no-match value on both paths; a sign only arms 425 for the following digits.
     */
    static int NFA_MAPLANG_490(int curChar, BitSet nextStates) {
        if (curChar == 43 || curChar == 45) {
            nextStates.set(425);
            return 0x7fffffff;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_500(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(38);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_508(int curChar, BitSet nextStates) {
        if (curChar == 68 || curChar == 100) {
            return 39;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_511(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(609);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_516(int curChar, BitSet nextStates) {
        if (curChar == 93) {
            return 11;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_517(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(53);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_521(int curChar, BitSet nextStates) {
        if (curChar == 68 || curChar == 100) {
            return 39;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_522(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(126);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_534(int curChar, BitSet nextStates) {
        if (curChar == 9) {
            return 54;
        }
        return 0x7fffffff;
    }

    /**
     * LF following a CR, so the pair is taken as one kind-58 match ending in a line break.
     */
    static int NFA_MAPLANG_542(int curChar, BitSet nextStates) {
        if (curChar == 10) {
            return 58;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_548(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(13);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_552(int curChar, BitSet nextStates) {
        if (curChar == 91) {
            nextStates.set(480);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_554(int curChar, BitSet nextStates) {
        if (curChar == 123) {
            return 8;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_555(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(555);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_563(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(522);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_564(int curChar, BitSet nextStates) {
        if (curChar == 43 || curChar == 45) {
            nextStates.set(318);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_570(int curChar, BitSet nextStates) {
        if (curChar == 61) {
            nextStates.set(283);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_586(int curChar, BitSet nextStates) {
        if (curChar == 117) {
            nextStates.set(119);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_587(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(106);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_590(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(590);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_597(int curChar, BitSet nextStates) {
        if (curChar >= 0 && (curChar <= 38
                || curChar >= 40 && curChar <= 1114111)) {
            nextStates.set(10);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_600(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(368);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_602(int curChar, BitSet nextStates) {
        if (curChar == 48) {
            nextStates.set(274);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_607(int curChar, BitSet nextStates) {
        if (curChar == 60) {
            return 21;
        }
        return 0x7fffffff;
    }

    /**
     * Digits after a leading '.' or "-."; each accepts kind 38 and loops.
     */
    static int NFA_MAPLANG_609(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(609);
            return 38;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_620(int curChar, BitSet nextStates) {
        if (curChar == 13) {
            return 55;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_644(int curChar, BitSet nextStates) {
        if (curChar == 92) {
            nextStates.set(183);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_646(int curChar, BitSet nextStates) {
        if (curChar == 91) {
            return 10;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_654(int curChar, BitSet nextStates) {
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(26);
            return 49;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_655(int curChar, BitSet nextStates) {
        if (curChar == 124) {
            nextStates.set(378);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_660(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(132);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_662(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(47);
            return 48;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_671(int curChar, BitSet nextStates) {
        if (curChar == 69 || curChar == 101) {
            nextStates.set(28);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_673(int curChar, BitSet nextStates) {
        if (curChar == 43 || curChar == 45) {
            nextStates.set(366);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_675(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(332);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_678(int curChar, BitSet nextStates) {
        if (curChar == 76 || curChar == 108) {
            return 37;
        }
        return 0x7fffffff;
    }

    /**
     * Second '/' after the one in state 8: "//" itself accepts kind 58, and 39 is armed for the
     * rest of the line.
     */
    static int NFA_MAPLANG_679(int curChar, BitSet nextStates) {
        if (curChar == 47) {
            nextStates.set(39);
            return 58;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_682(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(435);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_684(int curChar, BitSet nextStates) {
        if (curChar == 38) {
            return 30;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_688(int curChar, BitSet nextStates) {
        if (curChar == 47) {
            nextStates.set(246);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_691(int curChar, BitSet nextStates) {
        if (curChar == 38) {
            return 19;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_695(int curChar, BitSet nextStates) {
        if (curChar == 37) {
            return 5;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_703(int curChar, BitSet nextStates) {
        if (curChar == 34) {
            return 47;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_722(int curChar, BitSet nextStates) {
        if (curChar == 33) {
            nextStates.set(778);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_733(int curChar, BitSet nextStates) {
        if (curChar == 60) {
            nextStates.set(743);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_740(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(0);
            return 41;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_743(int curChar, BitSet nextStates) {
        if (curChar == 61) {
            return 23;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_745(int curChar, BitSet nextStates) {
        if (curChar == 117) {
            nextStates.set(321);
        }
        return 0x7fffffff;
    }

    /**
     * After a backslash inside a single-quoted body, a "'" goes back into the body in 10 instead
     * of closing it.
     */
    static int NFA_MAPLANG_748(int curChar, BitSet nextStates) {
        if (curChar == 39) {
            nextStates.set(10);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_756(int curChar, BitSet nextStates) {
        if (curChar == 125) {
            return 9;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_757(int curChar, BitSet nextStates) {
        if (curChar >= 35 && (curChar <= 36
                || curChar >= 48 && (curChar <= 57 || curChar >= 64 && (curChar <= 90
                        || curChar == 95 || curChar >= 97 && curChar <= 122)))) {
            nextStates.set(47);
            return 48;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_765(int curChar, BitSet nextStates) {
        if (curChar == 10 || curChar == 13) {
            return 58;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_768(int curChar, BitSet nextStates) {
        if (curChar == 92) {
            nextStates.set(586);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_770(int curChar, BitSet nextStates) {
        if (curChar == 93) {
            nextStates.set(40);
            return 49;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_778(int curChar, BitSet nextStates) {
        if (curChar == 61) {
            return 27;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_783(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(808);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_785(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 70
                || curChar >= 97 && curChar <= 102))) {
            nextStates.set(26);
            return 49;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_798(int curChar, BitSet nextStates) {
        if (curChar >= 0 && (curChar <= 9
                || curChar >= 11 && (curChar <= 12 || curChar >= 14 && curChar <= 1114111))) {
            nextStates.set(39);
            return 58;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_800(int curChar, BitSet nextStates) {
        if (curChar == 70 || curChar == 102) {
            return 40;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_804(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(812);
        }
        return 0x7fffffff;
    }

    /**
     * Reached from a '.' in state 8 or through 379; digits go to 32, which needs a final F or f
     * for kind 40.
     */
    static int NFA_MAPLANG_807(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(32);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_808(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(17);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_811(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(360);
        }
        return 0x7fffffff;
    }

    /**
     * Reached from a '.' through 804 or from state 8; digits go to 30, which needs a final D or d
     * for kind 39.
     */
    static int NFA_MAPLANG_812(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(30);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_813(int curChar, BitSet nextStates) {
        if (curChar == 45) {
            nextStates.set(379);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_814(int curChar, BitSet nextStates) {
        if (curChar == 13) {
            nextStates.set(542);
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_815(int curChar, BitSet nextStates) {
        if (curChar == 46) {
            nextStates.set(172);
        }
        return 0x7fffffff;
    }

    /**
     * Builds the MAPLANG table with 817 slots indexed by state number. Composite states 0 to 55
     * fill a dense prefix, the single-transition states fill scattered slots, and unassigned slots
     * stay null, so a state number can only be armed if its slot is assigned here.
     */
    private static void NFA_FUNCTIONS_MAPLANG_init() {
        NFA_FUNCTIONS_MAPLANG = new ToIntBiFunction[817];
        NFA_FUNCTIONS_MAPLANG[0] = MapLangLexer::NFA_COMPOSITE_MAPLANG_0;
        NFA_FUNCTIONS_MAPLANG[1] = MapLangLexer::NFA_COMPOSITE_MAPLANG_1;
        NFA_FUNCTIONS_MAPLANG[2] = MapLangLexer::NFA_COMPOSITE_MAPLANG_2;
        NFA_FUNCTIONS_MAPLANG[3] = MapLangLexer::NFA_COMPOSITE_MAPLANG_3;
        NFA_FUNCTIONS_MAPLANG[4] = MapLangLexer::NFA_COMPOSITE_MAPLANG_4;
        NFA_FUNCTIONS_MAPLANG[5] = MapLangLexer::NFA_COMPOSITE_MAPLANG_5;
        NFA_FUNCTIONS_MAPLANG[6] = MapLangLexer::NFA_COMPOSITE_MAPLANG_6;
        NFA_FUNCTIONS_MAPLANG[7] = MapLangLexer::NFA_COMPOSITE_MAPLANG_7;
        NFA_FUNCTIONS_MAPLANG[8] = MapLangLexer::NFA_COMPOSITE_MAPLANG_8;
        NFA_FUNCTIONS_MAPLANG[9] = MapLangLexer::NFA_COMPOSITE_MAPLANG_9;
        NFA_FUNCTIONS_MAPLANG[10] = MapLangLexer::NFA_COMPOSITE_MAPLANG_10;
        NFA_FUNCTIONS_MAPLANG[11] = MapLangLexer::NFA_COMPOSITE_MAPLANG_11;
        NFA_FUNCTIONS_MAPLANG[12] = MapLangLexer::NFA_COMPOSITE_MAPLANG_12;
        NFA_FUNCTIONS_MAPLANG[13] = MapLangLexer::NFA_COMPOSITE_MAPLANG_13;
        NFA_FUNCTIONS_MAPLANG[14] = MapLangLexer::NFA_COMPOSITE_MAPLANG_14;
        NFA_FUNCTIONS_MAPLANG[15] = MapLangLexer::NFA_COMPOSITE_MAPLANG_15;
        NFA_FUNCTIONS_MAPLANG[16] = MapLangLexer::NFA_COMPOSITE_MAPLANG_16;
        NFA_FUNCTIONS_MAPLANG[17] = MapLangLexer::NFA_COMPOSITE_MAPLANG_17;
        NFA_FUNCTIONS_MAPLANG[18] = MapLangLexer::NFA_COMPOSITE_MAPLANG_18;
        NFA_FUNCTIONS_MAPLANG[19] = MapLangLexer::NFA_COMPOSITE_MAPLANG_19;
        NFA_FUNCTIONS_MAPLANG[20] = MapLangLexer::NFA_COMPOSITE_MAPLANG_20;
        NFA_FUNCTIONS_MAPLANG[21] = MapLangLexer::NFA_COMPOSITE_MAPLANG_21;
        NFA_FUNCTIONS_MAPLANG[22] = MapLangLexer::NFA_COMPOSITE_MAPLANG_22;
        NFA_FUNCTIONS_MAPLANG[23] = MapLangLexer::NFA_COMPOSITE_MAPLANG_23;
        NFA_FUNCTIONS_MAPLANG[24] = MapLangLexer::NFA_COMPOSITE_MAPLANG_24;
        NFA_FUNCTIONS_MAPLANG[25] = MapLangLexer::NFA_COMPOSITE_MAPLANG_25;
        NFA_FUNCTIONS_MAPLANG[26] = MapLangLexer::NFA_COMPOSITE_MAPLANG_26;
        NFA_FUNCTIONS_MAPLANG[27] = MapLangLexer::NFA_COMPOSITE_MAPLANG_27;
        NFA_FUNCTIONS_MAPLANG[28] = MapLangLexer::NFA_COMPOSITE_MAPLANG_28;
        NFA_FUNCTIONS_MAPLANG[29] = MapLangLexer::NFA_COMPOSITE_MAPLANG_29;
        NFA_FUNCTIONS_MAPLANG[30] = MapLangLexer::NFA_COMPOSITE_MAPLANG_30;
        NFA_FUNCTIONS_MAPLANG[31] = MapLangLexer::NFA_COMPOSITE_MAPLANG_31;
        NFA_FUNCTIONS_MAPLANG[32] = MapLangLexer::NFA_COMPOSITE_MAPLANG_32;
        NFA_FUNCTIONS_MAPLANG[33] = MapLangLexer::NFA_COMPOSITE_MAPLANG_33;
        NFA_FUNCTIONS_MAPLANG[34] = MapLangLexer::NFA_COMPOSITE_MAPLANG_34;
        NFA_FUNCTIONS_MAPLANG[35] = MapLangLexer::NFA_COMPOSITE_MAPLANG_35;
        NFA_FUNCTIONS_MAPLANG[36] = MapLangLexer::NFA_COMPOSITE_MAPLANG_36;
        NFA_FUNCTIONS_MAPLANG[37] = MapLangLexer::NFA_COMPOSITE_MAPLANG_37;
        NFA_FUNCTIONS_MAPLANG[38] = MapLangLexer::NFA_COMPOSITE_MAPLANG_38;
        NFA_FUNCTIONS_MAPLANG[39] = MapLangLexer::NFA_COMPOSITE_MAPLANG_39;
        NFA_FUNCTIONS_MAPLANG[40] = MapLangLexer::NFA_COMPOSITE_MAPLANG_40;
        NFA_FUNCTIONS_MAPLANG[41] = MapLangLexer::NFA_COMPOSITE_MAPLANG_41;
        NFA_FUNCTIONS_MAPLANG[42] = MapLangLexer::NFA_COMPOSITE_MAPLANG_42;
        NFA_FUNCTIONS_MAPLANG[43] = MapLangLexer::NFA_COMPOSITE_MAPLANG_43;
        NFA_FUNCTIONS_MAPLANG[44] = MapLangLexer::NFA_COMPOSITE_MAPLANG_44;
        NFA_FUNCTIONS_MAPLANG[45] = MapLangLexer::NFA_COMPOSITE_MAPLANG_45;
        NFA_FUNCTIONS_MAPLANG[46] = MapLangLexer::NFA_COMPOSITE_MAPLANG_46;
        NFA_FUNCTIONS_MAPLANG[47] = MapLangLexer::NFA_COMPOSITE_MAPLANG_47;
        NFA_FUNCTIONS_MAPLANG[48] = MapLangLexer::NFA_COMPOSITE_MAPLANG_48;
        NFA_FUNCTIONS_MAPLANG[49] = MapLangLexer::NFA_COMPOSITE_MAPLANG_49;
        NFA_FUNCTIONS_MAPLANG[50] = MapLangLexer::NFA_COMPOSITE_MAPLANG_50;
        NFA_FUNCTIONS_MAPLANG[51] = MapLangLexer::NFA_COMPOSITE_MAPLANG_51;
        NFA_FUNCTIONS_MAPLANG[52] = MapLangLexer::NFA_COMPOSITE_MAPLANG_52;
        NFA_FUNCTIONS_MAPLANG[53] = MapLangLexer::NFA_COMPOSITE_MAPLANG_53;
        NFA_FUNCTIONS_MAPLANG[54] = MapLangLexer::NFA_COMPOSITE_MAPLANG_54;
        NFA_FUNCTIONS_MAPLANG[55] = MapLangLexer::NFA_COMPOSITE_MAPLANG_55;
        NFA_FUNCTIONS_MAPLANG[60] = MapLangLexer::NFA_MAPLANG_60;
        NFA_FUNCTIONS_MAPLANG[65] = MapLangLexer::NFA_MAPLANG_65;
        NFA_FUNCTIONS_MAPLANG[70] = MapLangLexer::NFA_MAPLANG_70;
        NFA_FUNCTIONS_MAPLANG[82] = MapLangLexer::NFA_MAPLANG_82;
        NFA_FUNCTIONS_MAPLANG[84] = MapLangLexer::NFA_MAPLANG_84;
        NFA_FUNCTIONS_MAPLANG[86] = MapLangLexer::NFA_MAPLANG_86;
        NFA_FUNCTIONS_MAPLANG[95] = MapLangLexer::NFA_MAPLANG_95;
        NFA_FUNCTIONS_MAPLANG[106] = MapLangLexer::NFA_MAPLANG_106;
        NFA_FUNCTIONS_MAPLANG[113] = MapLangLexer::NFA_MAPLANG_113;
        NFA_FUNCTIONS_MAPLANG[119] = MapLangLexer::NFA_MAPLANG_119;
        NFA_FUNCTIONS_MAPLANG[126] = MapLangLexer::NFA_MAPLANG_126;
        NFA_FUNCTIONS_MAPLANG[132] = MapLangLexer::NFA_MAPLANG_132;
        NFA_FUNCTIONS_MAPLANG[145] = MapLangLexer::NFA_MAPLANG_145;
        NFA_FUNCTIONS_MAPLANG[149] = MapLangLexer::NFA_MAPLANG_149;
        NFA_FUNCTIONS_MAPLANG[153] = MapLangLexer::NFA_MAPLANG_153;
        NFA_FUNCTIONS_MAPLANG[155] = MapLangLexer::NFA_MAPLANG_155;
        NFA_FUNCTIONS_MAPLANG[159] = MapLangLexer::NFA_MAPLANG_159;
        NFA_FUNCTIONS_MAPLANG[168] = MapLangLexer::NFA_MAPLANG_168;
        NFA_FUNCTIONS_MAPLANG[172] = MapLangLexer::NFA_MAPLANG_172;
        NFA_FUNCTIONS_MAPLANG[173] = MapLangLexer::NFA_MAPLANG_173;
        NFA_FUNCTIONS_MAPLANG[175] = MapLangLexer::NFA_MAPLANG_175;
        NFA_FUNCTIONS_MAPLANG[176] = MapLangLexer::NFA_MAPLANG_176;
        NFA_FUNCTIONS_MAPLANG[183] = MapLangLexer::NFA_MAPLANG_183;
        NFA_FUNCTIONS_MAPLANG[191] = MapLangLexer::NFA_MAPLANG_191;
        NFA_FUNCTIONS_MAPLANG[196] = MapLangLexer::NFA_MAPLANG_196;
        NFA_FUNCTIONS_MAPLANG[198] = MapLangLexer::NFA_MAPLANG_198;
        NFA_FUNCTIONS_MAPLANG[207] = MapLangLexer::NFA_MAPLANG_207;
        NFA_FUNCTIONS_MAPLANG[214] = MapLangLexer::NFA_MAPLANG_214;
        NFA_FUNCTIONS_MAPLANG[222] = MapLangLexer::NFA_MAPLANG_222;
        NFA_FUNCTIONS_MAPLANG[226] = MapLangLexer::NFA_MAPLANG_226;
        NFA_FUNCTIONS_MAPLANG[229] = MapLangLexer::NFA_MAPLANG_229;
        NFA_FUNCTIONS_MAPLANG[230] = MapLangLexer::NFA_MAPLANG_230;
        NFA_FUNCTIONS_MAPLANG[232] = MapLangLexer::NFA_MAPLANG_232;
        NFA_FUNCTIONS_MAPLANG[243] = MapLangLexer::NFA_MAPLANG_243;
        NFA_FUNCTIONS_MAPLANG[245] = MapLangLexer::NFA_MAPLANG_245;
        NFA_FUNCTIONS_MAPLANG[246] = MapLangLexer::NFA_MAPLANG_246;
        NFA_FUNCTIONS_MAPLANG[248] = MapLangLexer::NFA_MAPLANG_248;
        NFA_FUNCTIONS_MAPLANG[253] = MapLangLexer::NFA_MAPLANG_253;
        NFA_FUNCTIONS_MAPLANG[254] = MapLangLexer::NFA_MAPLANG_254;
        NFA_FUNCTIONS_MAPLANG[255] = MapLangLexer::NFA_MAPLANG_255;
        NFA_FUNCTIONS_MAPLANG[256] = MapLangLexer::NFA_MAPLANG_256;
        NFA_FUNCTIONS_MAPLANG[257] = MapLangLexer::NFA_MAPLANG_257;
        NFA_FUNCTIONS_MAPLANG[262] = MapLangLexer::NFA_MAPLANG_262;
        NFA_FUNCTIONS_MAPLANG[267] = MapLangLexer::NFA_MAPLANG_267;
        NFA_FUNCTIONS_MAPLANG[272] = MapLangLexer::NFA_MAPLANG_272;
        NFA_FUNCTIONS_MAPLANG[274] = MapLangLexer::NFA_MAPLANG_274;
        NFA_FUNCTIONS_MAPLANG[279] = MapLangLexer::NFA_MAPLANG_279;
        NFA_FUNCTIONS_MAPLANG[283] = MapLangLexer::NFA_MAPLANG_283;
        NFA_FUNCTIONS_MAPLANG[288] = MapLangLexer::NFA_MAPLANG_288;
        NFA_FUNCTIONS_MAPLANG[289] = MapLangLexer::NFA_MAPLANG_289;
        NFA_FUNCTIONS_MAPLANG[294] = MapLangLexer::NFA_MAPLANG_294;
        NFA_FUNCTIONS_MAPLANG[295] = MapLangLexer::NFA_MAPLANG_295;
        NFA_FUNCTIONS_MAPLANG[302] = MapLangLexer::NFA_MAPLANG_302;
        NFA_FUNCTIONS_MAPLANG[304] = MapLangLexer::NFA_MAPLANG_304;
        NFA_FUNCTIONS_MAPLANG[308] = MapLangLexer::NFA_MAPLANG_308;
        NFA_FUNCTIONS_MAPLANG[309] = MapLangLexer::NFA_MAPLANG_309;
        NFA_FUNCTIONS_MAPLANG[318] = MapLangLexer::NFA_MAPLANG_318;
        NFA_FUNCTIONS_MAPLANG[321] = MapLangLexer::NFA_MAPLANG_321;
        NFA_FUNCTIONS_MAPLANG[327] = MapLangLexer::NFA_MAPLANG_327;
        NFA_FUNCTIONS_MAPLANG[328] = MapLangLexer::NFA_MAPLANG_328;
        NFA_FUNCTIONS_MAPLANG[332] = MapLangLexer::NFA_MAPLANG_332;
        NFA_FUNCTIONS_MAPLANG[339] = MapLangLexer::NFA_MAPLANG_339;
        NFA_FUNCTIONS_MAPLANG[340] = MapLangLexer::NFA_MAPLANG_340;
        NFA_FUNCTIONS_MAPLANG[345] = MapLangLexer::NFA_MAPLANG_345;
        NFA_FUNCTIONS_MAPLANG[350] = MapLangLexer::NFA_MAPLANG_350;
        NFA_FUNCTIONS_MAPLANG[357] = MapLangLexer::NFA_MAPLANG_357;
        NFA_FUNCTIONS_MAPLANG[358] = MapLangLexer::NFA_MAPLANG_358;
        NFA_FUNCTIONS_MAPLANG[360] = MapLangLexer::NFA_MAPLANG_360;
        NFA_FUNCTIONS_MAPLANG[365] = MapLangLexer::NFA_MAPLANG_365;
        NFA_FUNCTIONS_MAPLANG[366] = MapLangLexer::NFA_MAPLANG_366;
        NFA_FUNCTIONS_MAPLANG[368] = MapLangLexer::NFA_MAPLANG_368;
        NFA_FUNCTIONS_MAPLANG[378] = MapLangLexer::NFA_MAPLANG_378;
        NFA_FUNCTIONS_MAPLANG[379] = MapLangLexer::NFA_MAPLANG_379;
        NFA_FUNCTIONS_MAPLANG[383] = MapLangLexer::NFA_MAPLANG_383;
        NFA_FUNCTIONS_MAPLANG[386] = MapLangLexer::NFA_MAPLANG_386;
        NFA_FUNCTIONS_MAPLANG[389] = MapLangLexer::NFA_MAPLANG_389;
        NFA_FUNCTIONS_MAPLANG[390] = MapLangLexer::NFA_MAPLANG_390;
        NFA_FUNCTIONS_MAPLANG[400] = MapLangLexer::NFA_MAPLANG_400;
        NFA_FUNCTIONS_MAPLANG[406] = MapLangLexer::NFA_MAPLANG_406;
        NFA_FUNCTIONS_MAPLANG[412] = MapLangLexer::NFA_MAPLANG_412;
        NFA_FUNCTIONS_MAPLANG[414] = MapLangLexer::NFA_MAPLANG_414;
        NFA_FUNCTIONS_MAPLANG[421] = MapLangLexer::NFA_MAPLANG_421;
        NFA_FUNCTIONS_MAPLANG[425] = MapLangLexer::NFA_MAPLANG_425;
        NFA_FUNCTIONS_MAPLANG[432] = MapLangLexer::NFA_MAPLANG_432;
        NFA_FUNCTIONS_MAPLANG[435] = MapLangLexer::NFA_MAPLANG_435;
        NFA_FUNCTIONS_MAPLANG[445] = MapLangLexer::NFA_MAPLANG_445;
        NFA_FUNCTIONS_MAPLANG[447] = MapLangLexer::NFA_MAPLANG_447;
        NFA_FUNCTIONS_MAPLANG[448] = MapLangLexer::NFA_MAPLANG_448;
        NFA_FUNCTIONS_MAPLANG[450] = MapLangLexer::NFA_MAPLANG_450;
        NFA_FUNCTIONS_MAPLANG[461] = MapLangLexer::NFA_MAPLANG_461;
        NFA_FUNCTIONS_MAPLANG[462] = MapLangLexer::NFA_MAPLANG_462;
        NFA_FUNCTIONS_MAPLANG[465] = MapLangLexer::NFA_MAPLANG_465;
        NFA_FUNCTIONS_MAPLANG[476] = MapLangLexer::NFA_MAPLANG_476;
        NFA_FUNCTIONS_MAPLANG[480] = MapLangLexer::NFA_MAPLANG_480;
        NFA_FUNCTIONS_MAPLANG[481] = MapLangLexer::NFA_MAPLANG_481;
        NFA_FUNCTIONS_MAPLANG[490] = MapLangLexer::NFA_MAPLANG_490;
        NFA_FUNCTIONS_MAPLANG[500] = MapLangLexer::NFA_MAPLANG_500;
        NFA_FUNCTIONS_MAPLANG[508] = MapLangLexer::NFA_MAPLANG_508;
        NFA_FUNCTIONS_MAPLANG[511] = MapLangLexer::NFA_MAPLANG_511;
        NFA_FUNCTIONS_MAPLANG[516] = MapLangLexer::NFA_MAPLANG_516;
        NFA_FUNCTIONS_MAPLANG[517] = MapLangLexer::NFA_MAPLANG_517;
        NFA_FUNCTIONS_MAPLANG[521] = MapLangLexer::NFA_MAPLANG_521;
        NFA_FUNCTIONS_MAPLANG[522] = MapLangLexer::NFA_MAPLANG_522;
        NFA_FUNCTIONS_MAPLANG[534] = MapLangLexer::NFA_MAPLANG_534;
        NFA_FUNCTIONS_MAPLANG[542] = MapLangLexer::NFA_MAPLANG_542;
        NFA_FUNCTIONS_MAPLANG[548] = MapLangLexer::NFA_MAPLANG_548;
        NFA_FUNCTIONS_MAPLANG[552] = MapLangLexer::NFA_MAPLANG_552;
        NFA_FUNCTIONS_MAPLANG[554] = MapLangLexer::NFA_MAPLANG_554;
        NFA_FUNCTIONS_MAPLANG[555] = MapLangLexer::NFA_MAPLANG_555;
        NFA_FUNCTIONS_MAPLANG[563] = MapLangLexer::NFA_MAPLANG_563;
        NFA_FUNCTIONS_MAPLANG[564] = MapLangLexer::NFA_MAPLANG_564;
        NFA_FUNCTIONS_MAPLANG[570] = MapLangLexer::NFA_MAPLANG_570;
        NFA_FUNCTIONS_MAPLANG[586] = MapLangLexer::NFA_MAPLANG_586;
        NFA_FUNCTIONS_MAPLANG[587] = MapLangLexer::NFA_MAPLANG_587;
        NFA_FUNCTIONS_MAPLANG[590] = MapLangLexer::NFA_MAPLANG_590;
        NFA_FUNCTIONS_MAPLANG[597] = MapLangLexer::NFA_MAPLANG_597;
        NFA_FUNCTIONS_MAPLANG[600] = MapLangLexer::NFA_MAPLANG_600;
        NFA_FUNCTIONS_MAPLANG[602] = MapLangLexer::NFA_MAPLANG_602;
        NFA_FUNCTIONS_MAPLANG[607] = MapLangLexer::NFA_MAPLANG_607;
        NFA_FUNCTIONS_MAPLANG[609] = MapLangLexer::NFA_MAPLANG_609;
        NFA_FUNCTIONS_MAPLANG[620] = MapLangLexer::NFA_MAPLANG_620;
        NFA_FUNCTIONS_MAPLANG[644] = MapLangLexer::NFA_MAPLANG_644;
        NFA_FUNCTIONS_MAPLANG[646] = MapLangLexer::NFA_MAPLANG_646;
        NFA_FUNCTIONS_MAPLANG[654] = MapLangLexer::NFA_MAPLANG_654;
        NFA_FUNCTIONS_MAPLANG[655] = MapLangLexer::NFA_MAPLANG_655;
        NFA_FUNCTIONS_MAPLANG[660] = MapLangLexer::NFA_MAPLANG_660;
        NFA_FUNCTIONS_MAPLANG[662] = MapLangLexer::NFA_MAPLANG_662;
        NFA_FUNCTIONS_MAPLANG[671] = MapLangLexer::NFA_MAPLANG_671;
        NFA_FUNCTIONS_MAPLANG[673] = MapLangLexer::NFA_MAPLANG_673;
        NFA_FUNCTIONS_MAPLANG[675] = MapLangLexer::NFA_MAPLANG_675;
        NFA_FUNCTIONS_MAPLANG[678] = MapLangLexer::NFA_MAPLANG_678;
        NFA_FUNCTIONS_MAPLANG[679] = MapLangLexer::NFA_MAPLANG_679;
        NFA_FUNCTIONS_MAPLANG[682] = MapLangLexer::NFA_MAPLANG_682;
        NFA_FUNCTIONS_MAPLANG[684] = MapLangLexer::NFA_MAPLANG_684;
        NFA_FUNCTIONS_MAPLANG[688] = MapLangLexer::NFA_MAPLANG_688;
        NFA_FUNCTIONS_MAPLANG[691] = MapLangLexer::NFA_MAPLANG_691;
        NFA_FUNCTIONS_MAPLANG[695] = MapLangLexer::NFA_MAPLANG_695;
        NFA_FUNCTIONS_MAPLANG[703] = MapLangLexer::NFA_MAPLANG_703;
        NFA_FUNCTIONS_MAPLANG[722] = MapLangLexer::NFA_MAPLANG_722;
        NFA_FUNCTIONS_MAPLANG[733] = MapLangLexer::NFA_MAPLANG_733;
        NFA_FUNCTIONS_MAPLANG[740] = MapLangLexer::NFA_MAPLANG_740;
        NFA_FUNCTIONS_MAPLANG[743] = MapLangLexer::NFA_MAPLANG_743;
        NFA_FUNCTIONS_MAPLANG[745] = MapLangLexer::NFA_MAPLANG_745;
        NFA_FUNCTIONS_MAPLANG[748] = MapLangLexer::NFA_MAPLANG_748;
        NFA_FUNCTIONS_MAPLANG[756] = MapLangLexer::NFA_MAPLANG_756;
        NFA_FUNCTIONS_MAPLANG[757] = MapLangLexer::NFA_MAPLANG_757;
        NFA_FUNCTIONS_MAPLANG[765] = MapLangLexer::NFA_MAPLANG_765;
        NFA_FUNCTIONS_MAPLANG[768] = MapLangLexer::NFA_MAPLANG_768;
        NFA_FUNCTIONS_MAPLANG[770] = MapLangLexer::NFA_MAPLANG_770;
        NFA_FUNCTIONS_MAPLANG[778] = MapLangLexer::NFA_MAPLANG_778;
        NFA_FUNCTIONS_MAPLANG[783] = MapLangLexer::NFA_MAPLANG_783;
        NFA_FUNCTIONS_MAPLANG[785] = MapLangLexer::NFA_MAPLANG_785;
        NFA_FUNCTIONS_MAPLANG[798] = MapLangLexer::NFA_MAPLANG_798;
        NFA_FUNCTIONS_MAPLANG[800] = MapLangLexer::NFA_MAPLANG_800;
        NFA_FUNCTIONS_MAPLANG[804] = MapLangLexer::NFA_MAPLANG_804;
        NFA_FUNCTIONS_MAPLANG[807] = MapLangLexer::NFA_MAPLANG_807;
        NFA_FUNCTIONS_MAPLANG[808] = MapLangLexer::NFA_MAPLANG_808;
        NFA_FUNCTIONS_MAPLANG[811] = MapLangLexer::NFA_MAPLANG_811;
        NFA_FUNCTIONS_MAPLANG[812] = MapLangLexer::NFA_MAPLANG_812;
        NFA_FUNCTIONS_MAPLANG[813] = MapLangLexer::NFA_MAPLANG_813;
        NFA_FUNCTIONS_MAPLANG[814] = MapLangLexer::NFA_MAPLANG_814;
        NFA_FUNCTIONS_MAPLANG[815] = MapLangLexer::NFA_MAPLANG_815;
    }

    /**
     * Simulates the MAPLANG automaton for one token. The first step feeds curChar, already read by
     * beginToken, to start state 8; each later step reads one more code point and feeds it to
     * every state armed by the previous step. Any accept records the kind and its offset, so the
     * last position with an accept wins, and Math.min picks the lowest kind among accepts at that
     * position. The loop stops when nothing is armed, or returns at end of input without counting
     * the missing character.
     */
    private final void moveNfa_MAPLANG() {
        charsRead = 0;
        kind = 0x7fffffff;
        do {
            currentStates.clear();
            if (charsRead == 0) {
                currentStates.set(8);
            } else {
                // currentStates takes a copy of the armed states before nextStates is cleared
                // below, so functions can fill nextStates while the loop walks the copy. Bits left
                // behind by an early return are discarded by the first clear of the next call.
                currentStates.or(nextStates);
                int retval = input_stream.readChar();
                if (retval < 0)
                    return;
                curChar = retval;
            }

            nextStates.clear();
            // For "5.5" the first step runs state 8 alone; the second runs 65, 11, 3, 21, 55, 26
            // and 17 on '.', which arm 368, 172, 196, 46 and 262; the third gets kind 38 from 196
            // and 49 from 54, and min keeps 38.
            for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates
                    .nextSetBit(nextActive + 1)) {
                ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
                int returnedKind = func.applyAsInt(curChar, nextStates);
                kind = Math.min(returnedKind, kind);
            }

            // Recording happens only on a step that accepted, and kind is reset so that later
            // steps without an accept cannot move matchedPos.
            if (kind != 0x7fffffff) {
                matchedKind = kind;
                matchedPos = charsRead;
                kind = 0x7fffffff;
            }
            // Counted after processing, so on exit charsRead is one past the index of the
            // character that left nothing armed; for "5;" it ends at 2 with matchedPos 0, and
            // nextToken backs up one character to the ';'.
            charsRead += 1;
        } while (!nextStates.isEmpty());
    }

    static int NFA_COMPOSITE_BLOCK_COMMENT_STATE_0(int curChar, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (curChar >= 0 && curChar <= 1114111) {
            kind = Math.min(kind, 61);
        }
        if (curChar == 42) {
            nextStates.set(5);
        }
        return kind;
    }

    static int NFA_BLOCK_COMMENT_STATE_1(int curChar, BitSet nextStates) {
        if (curChar >= 0 && curChar <= 1114111) {
            return 61;
        }
        return 0x7fffffff;
    }

    static int NFA_BLOCK_COMMENT_STATE_4(int curChar, BitSet nextStates) {
        if (curChar == 42) {
            nextStates.set(5);
        }
        return 0x7fffffff;
    }

    static int NFA_BLOCK_COMMENT_STATE_5(int curChar, BitSet nextStates) {
        if (curChar == 47) {
            return 60;
        }
        return 0x7fffffff;
    }

    /**
     * Table of 7 slots, of which 0, 1, 4 and 5 are assigned; the other slots stay null.
     */
    private static void NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init() {
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE = new ToIntBiFunction[7];
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE[0] = MapLangLexer::NFA_COMPOSITE_BLOCK_COMMENT_STATE_0;
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE[1] = MapLangLexer::NFA_BLOCK_COMMENT_STATE_1;
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE[4] = MapLangLexer::NFA_BLOCK_COMMENT_STATE_4;
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE[5] = MapLangLexer::NFA_BLOCK_COMMENT_STATE_5;
    }

    /**
     * Same loop as moveNfa_MAPLANG, starting from state 0 and using the comment table. Input that
     * ends inside a comment makes beginToken return -1, and nextToken then produces EOF whatever
     * the lexical state.
     */
    private final void moveNfa_BLOCK_COMMENT_STATE() {
        charsRead = 0;
        kind = 0x7fffffff;
        do {
            currentStates.clear();
            if (charsRead == 0) {
                currentStates.set(0);
            } else {
                currentStates.or(nextStates);
                int retval = input_stream.readChar();
                if (retval < 0)
                    return;
                curChar = retval;
            }

            nextStates.clear();
            for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates
                    .nextSetBit(nextActive + 1)) {
                ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_BLOCK_COMMENT_STATE[nextActive];
                int returnedKind = func.applyAsInt(curChar, nextStates);
                kind = Math.min(returnedKind, kind);
            }

            if (kind != 0x7fffffff) {
                matchedKind = kind;
                matchedPos = charsRead;
                kind = 0x7fffffff;
            }
            charsRead += 1;
        } while (!nextStates.isEmpty());
    }
}
