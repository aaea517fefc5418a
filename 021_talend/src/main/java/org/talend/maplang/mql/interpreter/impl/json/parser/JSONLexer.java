/*
 * Breaks text from a CharSequence or Reader into linked Token objects by simulating a
 * nondeterministic automaton whose states are static functions, each mapping one code point to
 * follow-up states and an optional accepted kind. getNextToken calls nextToken, which marks a
 * token start in the FileLineMap and runs moveNfa_MAPLANG from start state 6 until no state
 * survives. It then backs the input up to the end of the longest match, choosing the lowest kind
 * number when several states accept at that length. The matched kind is checked against three
 * BitSets to build a token, drop it and rescan, or treat the text as unmatched; unmatched
 * characters pile up in one InvalidToken that getNextToken returns ahead of the next valid token.
 * Scanning state lives in instance fields that every call mutates without synchronization, so
 * calls on one instance must not overlap, and reset repositions the input just after a given
 * token.
 */
package org.talend.maplang.mql.interpreter.impl.json.parser;

import java.io.Reader;
import java.util.Arrays;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

/**
 * Each instance owns its FileLineMap, its two state BitSets and its match bookkeeping, and every
 * scan rewrites them, so one lexer works through one input at a time.
 */
public class JSONLexer implements JSONConstants {
    // Logger to report log messages.
    private static final Logger LOGGER = Logger.getLogger("JSONParser");
    // Flag enabling trace logging of lexical state switches.
    private boolean trace_enabled = false;

    /**
     * Get the name of the input while parsing is ongoing
     *
     * @return the name of the input
     */
    public String getInputSource() {
        return inputSource;
    }

    /**
     * Set the name of the input that is being parsed.
     *
     * @param inputSource The name of the input being parsed.
     */
    public void setInputSource(String inputSource) {
        // The name is kept in two places: this field labels the InvalidTokens built in
        // handleInvalidChar, while the FileLineMap keeps its own copy, so both are updated
        // together.
        this.inputSource = inputSource;
        input_stream.setInputSource(inputSource);
    }

    /**
     * Return a lexer over the provided CharSequence.
     *
     * @param chars Characters to analyze
     */
    public JSONLexer(CharSequence chars) {
        this("input", chars);
    }

    /**
     * Return a lexer over the given CharSequence.
     *
     * @param inputSource InputSource
     * @param str         Characters to analyze
     */
    public JSONLexer(String inputSource, CharSequence str) {
        this(inputSource, str, LexicalState.MAPLANG, 1, 1);
    }

    /**
     * Return a lexer over the given CharSequence, starting on <code>startLine</code> and <code>startColumn</code>.
     *
     * @param inputSource Input Source
     * @param str         Characters to analyze
     * @param initialState New lexical state
     * @param startLine   Starting points the line position
     * @param startColumn Starting point in the column position
     */
    public JSONLexer(String inputSource, CharSequence str, LexicalState initialState, int startLine, int startColumn) {
        // The name is stored before the FileLineMap is built so that InvalidTokens created during
        // the first scan already carry it.
        this.inputSource = inputSource;
        input_stream = new FileLineMap(inputSource, str, startLine, startColumn);
        // lexicalState already starts as MAPLANG through its field initializer, which runs before
        // this body, so switchTo reports a change and may log only when initialState differs.
        switchTo(initialState);
    }

    /**
     * Return a lexer over the provided Reader.
     *
     * @param reader Reader
     */
    public JSONLexer(Reader reader) {
        this("input", reader);
    }

    /**
     * Return a lexer over the provided Reader.
     *
     * @param inputSource InputSource
     * @param reader      Reader
     */
    public JSONLexer(String inputSource, Reader reader) {
        this(inputSource, reader, LexicalState.MAPLANG, 1, 1);
    }

    /**
     * Return a lexer over the provided Reader, starting on <code>startLine</code> and <code>startColumn</code>.
     *
     * @param inputSource Input Source
     * @param reader      Reader
     * @param initialState New lexical state
     * @param startLine   Starting points the line position
     * @param startColumn Starting point in the column position
     */
    public JSONLexer(String inputSource, Reader reader, LexicalState initialState, int startLine, int startColumn) {
        this.inputSource = inputSource;
        // Only the way the FileLineMap is built differs from the CharSequence path; scanning
        // afterwards goes through the same FileLineMap calls.
        input_stream = new FileLineMap(inputSource, reader, startLine, startColumn);
        switchTo(initialState);
    }

    /**
     * Push back the given number of characters into the input stream.
     */
    public final void backup(int amount) {
        // nextToken relies on the same call to hand back characters the automaton read past the
        // end of the longest match, so callers that back up by hand move the start of the next
        // scan.
        input_stream.backup(amount);
    }

    /**
     * Selects the automaton nextToken runs; the switch there has a case only for MAPLANG.
     */
    LexicalState lexicalState = LexicalState.MAPLANG;

    /**
     * Pending invalid token accumulating unmatched characters
     */
    private InvalidToken invalidToken;
    /**
     * Previous token detected
     */
    private Token previousToken;
    /**
     * Zero-based index, within the current scan, of the last character of the longest match so
     * far, so the match spans matchedPos + 1 characters.
     */
    private int matchedPos;
    /**
     * Characters the automaton has taken in the current scan, counting the first one delivered by
     * beginToken; nextToken subtracts the match length from it to get the backup count.
     */
    private int charsRead;
    /**
     * Kind of the longest match so far; 0x7fffffff means no state has accepted yet. After a match
     * it indexes TokenType.values() and the three kind BitSets, so it must stay below their sizes.
     */
    private int matchedKind;
    /**
     * Smallest kind any active state accepted on the current character; moveNfa_MAPLANG resets it
     * to 0x7fffffff after copying it into matchedKind.
     */
    private int kind;
    /**
     * Token built in the current nextToken call; stays null when the matched kind is skipped,
     * which is how nextToken tells skipping apart from producing.
     */
    private Token matchedToken;
    private TokenType matchedType;

    /**
     * Switch the lexer to the specified new <code>lexState</code> if different from the
     * previous one.
     *
     * @param lexState New lexical state
     * @return <code>true</code> if the lexical state changed, <code>false</code> otherwise
     */
    public boolean switchTo(LexicalState lexState) {
        // Enum constants are compared by identity; a repeated switch to the current state is a
        // no-op that returns false.
        if (lexicalState != lexState) {
            if (trace_enabled) {
                LOGGER.info("Switching from lexical state " + lexicalState + " to " + lexState);
            }
            lexicalState = lexState;
            return true;
        }
        return false;
    }

    /**
     * Returns the next available token, skipping all invalid ones.
     *
     * @return Token
     */
    public Token getNextToken() {
        // Every unmatched character makes nextToken return the same pending InvalidToken with that
        // character appended, so this loop keeps scanning until a valid token or the end token
        // appears. For "$$1" it runs three times: "$", then "$$" in the same object, then the
        // token for "1".
        Token token = null;
        do {
            token = nextToken();
        } while (token instanceof InvalidToken);
        // When unmatched text came first, the valid token just scanned is not returned by this
        // call; it is reachable only through the invalid token's next link, and previousToken
        // stays unchanged in this branch.
        if (invalidToken != null) {
            invalidToken.setNextToken(token);
            token.setPreviousToken(invalidToken);
            // The field is cleared before returning so the next call starts a fresh invalid token
            // instead of appending to this one.
            Token it = invalidToken;
            invalidToken = null;
            return it;
        }
        // Builds a doubly linked chain: the new token points back to the last one returned, and
        // that one points forward to it.
        token.setPreviousToken(previousToken);
        if (previousToken != null) {
            previousToken.setNextToken(token);
        }
        // Remembered so the next call can link its token to this one.
        previousToken = token;
        return token;
    }

    /**
     * Escapes the String s, delegating to {@link ParseException#addEscapes(String)}.
     *
     * @param s String
     * @return the escaped String
     */
    public static String addEscapes(String s) {
        return ParseException.addEscapes(s);
    }

    /**
     * Move the input to just after <code>t</code> and switch to <code>newState</code> if given.
     *
     * @param t        Last token
     * @param newState State
     */
    void reset(Token t, LexicalState newState) {
        // Moves to t's end position, then one character forward so the next beginToken starts
        // after t rather than on its last character.
        input_stream.goTo(t.getEndLine(), t.getEndColumn());
        input_stream.forward(1);
        // Both forward links are cleared so tokens scanned after the reset are not left attached
        // to tokens from the earlier pass.
        t.setNext(null);
        t.setNextToken(null);
        // A null state keeps the current lexical state; reset(Token) relies on this.
        if (newState != null) {
            switchTo(newState);
        }
    }

    /** @see #reset(Token, LexicalState) */
    void reset(Token t) {
        // Repositions the input without touching the lexical state.
        reset(t, null);
    }

    FileLineMap getFileLineMap() {
        return input_stream;
    }

    /**
     * Default label; every constructor overwrites it with the name it receives.
     */
    private String inputSource = "input";
    /**
     * Supplies characters, token boundaries, images and line/column positions; set once by the
     * constructors.
     */
    FileLineMap input_stream;
    /**
     * States the automaton will be in after the character now being processed; the state functions
     * add to it.
     */
    private java.util.BitSet nextStates = new BitSet();
    /**
     * Copy of nextStates taken before each character, so the functions can fill nextStates while
     * this set is iterated without mixing two steps.
     */
    private java.util.BitSet currentStates = new BitSet();

    /**
     * Bit k set means a match of kind k becomes a Token through instantiateToken.
     */
    private static final java.util.BitSet tokenSet = BitSet.valueOf(new long[] {
            259502338488614911L,
    });
    /**
     * Bit k set means a built token of kind k is flagged unparsed; nextToken also builds a token
     * for any kind set here.
     */
    private static final java.util.BitSet specialSet = BitSet.valueOf(new long[] {
            0L,
    });
    /**
     * Bit k set means a match of kind k is dropped and nextToken scans again from the following
     * character.
     */
    private static final java.util.BitSet skipSet = BitSet.valueOf(new long[] {
            2130303778816L,
    });

    /**
     * Code point under examination: the first character from beginToken, then each character
     * moveNfa_MAPLANG reads; -1 signals end of input.
     */
    private int curChar;

    /**
     * Builds the end token at the current input position: fillToken takes the type from
     * TokenType.values()[0] because matchedKind is set to 0 here.
     */
    private Token generateEOF() {
        matchedKind = 0;
        matchedType = TokenType.EOF;
        Token eof = fillToken();
        tokenLexicalActions();
        return eof;
    }

    /**
     * Scans the input for the next token, skipping ignored ones.
     *
     * @return the next token
     */
    private Token nextToken() {
        // Cleared at the start so a skipped match in this call cannot return the token from the
        // previous call.
        matchedToken = null;
        while (true) {
            // Marks the start of a new token in the FileLineMap and yields its first character.
            curChar = input_stream.beginToken();
            if (curChar == -1) { // No more data available
                return generateEOF();
            }
            // Kept because moveNfa_MAPLANG overwrites curChar with every character it reads, and
            // the invalid-character path needs the first one.
            final int firstChar = curChar;
            switch (lexicalState) {
                case MAPLANG :
                    // Match bookkeeping is reset for every scan so a kind from an earlier token
                    // cannot leak into this one.
                    matchedKind = 0x7fffffff;
                    matchedType = null;
                    matchedPos = 0;
                    moveNfa_MAPLANG();
                    break;
            }
            if (matchedKind != 0x7fffffff) {
                // Returns every character read after the match end. For "12. ", the scan reads
                // four characters, last accepts at index 1 (kind 44), so backup(4 - 1 - 1) = 2
                // gives the "." and the space back.
                input_stream.backup(charsRead - matchedPos - 1);
                // Only kinds listed in tokenSet or specialSet produce a Token object.
                if (tokenSet.get(matchedKind) || specialSet.get(matchedKind)) {
                    instantiateToken();
                }
                tokenLexicalActions();
                // A produced token ends the call; otherwise the kind is checked against the skip
                // set.
                if (matchedToken != null) {
                    break;
                }
                // Skipped kinds, such as single spaces or tabs if their kinds are in the set,
                // restart the loop at the character after the match.
                if (skipSet.get(matchedKind)) {
                    continue;
                }
            }
            // The sentinel survives when no state accepted at all, for example a lone "|", whose
            // only follow state needs a second "|".
            if (matchedKind == 0x7fffffff) {
                // Only the first character is consumed; the rest is scanned again.
                input_stream.backup(charsRead - 1);
                curChar = firstChar;
            }
            // Reached with no match, or with a match whose kind is in none of the three sets; the
            // character joins the pending InvalidToken, and returning it makes getNextToken keep
            // scanning.
            matchedToken = handleInvalidChar(curChar);
            break;
        }
        return matchedToken;
    }

    /**
     * Appends an unmatched character to the pending invalid token.
     */
    private InvalidToken handleInvalidChar(int ch) {
        // Taken after the backup to a single character, so the end position belongs to that
        // character.
        final int line = input_stream.getEndLine();
        final int column = input_stream.getEndColumn();
        // String(int[], int, int) treats the int as one code point, so a character outside the
        // Basic Multilingual Plane becomes a two-char surrogate pair in the image.
        final String img = new String(new int[] { ch }, 0, 1);
        // The first unmatched character opens the token and fixes its begin position; each later
        // adjacent one only extends the image, so "$$" forms one token, not two.
        if (invalidToken == null) {
            invalidToken = new InvalidToken(img, inputSource);
            invalidToken.setBeginLine(line);
            invalidToken.setBeginColumn(column);
        } else {
            invalidToken.setImage(invalidToken.getImage() + img);
        }
        // The end position advances with every appended character, so the token always covers the
        // whole unmatched run.
        invalidToken.setEndLine(line);
        invalidToken.setEndColumn(column);
        return invalidToken;
    }

    private void instantiateToken() {
        // fillToken must run before the ordinal is read, since it creates the token from
        // matchedKind; the ordinal read back equals matchedKind for that reason.
        matchedToken = fillToken();
        matchedKind = matchedToken.getType().ordinal();
        // Flags kinds from specialSet so consumers can tell them apart from ordinary tokens.
        matchedToken.setUnparsed(specialSet.get(matchedKind));
    }

    private void tokenLexicalActions() {
        switch (matchedKind) {
            default:
                break;
        }
    }

    /**
     * Sets attributes to the current Token, namely image and line/column numbers.
     *
     * @return the newly created Token (unlinked to the others)
     */
    private Token fillToken() {
        // Read after nextToken's backup, so the image and positions cover exactly the matched
        // characters.
        String curTokenImage = input_stream.getImage();
        int beginLine = input_stream.getBeginLine();
        int beginColumn = input_stream.getBeginColumn();
        int endLine = input_stream.getEndLine();
        int endColumn = input_stream.getEndColumn();
        // matchedKind doubles as the TokenType ordinal; a kind at or beyond values().length would
        // throw ArrayIndexOutOfBoundsException here.
        Token t = Token.newToken(TokenType.values()[matchedKind], curTokenImage, this);

        t.setBeginLine(beginLine);
        t.setEndLine(endLine);
        t.setBeginColumn(beginColumn);
        t.setEndColumn(endColumn);

        return t;
    }

    /**
     * Each state function receives one code point and the set of states for the next step, adds
     * the states it moves to, and returns the smallest kind it accepts or 0x7fffffff for none.
     * Here digits keep the automaton in state 0 and "." moves it to state 38, with no kind yet, so
     * "12." alone is not accepted as a whole.
     */
    static final int NFA_COMPOSITE_MAPLANG_0(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(0);
            return kind;
        }
        if (active0 == 46 || (active0 == 46 || (active0 == 46))) {
            nextStates.set(38);
        }
        return kind;
    }

    /**
     * Entered after an opening double quote: any code point except line feed, form feed, carriage
     * return, double quote and backslash moves on to state 12; a backslash goes to the escape
     * state 233.
     */
    static final int NFA_COMPOSITE_MAPLANG_1(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 33) || (active0 >= 35 && active0 <= 91)
                || (active0 >= 93 && active0 <= 1114111)) {
            nextStates.set(12);
            return kind;
        }
        if (active0 == 92 || (active0 == 92 || (active0 == 92))) {
            nextStates.set(233);
        }
        return kind;
    }

    /**
     * Digits after the decimal point are accepted at once with kind 45 and loop here; "e" or "E"
     * moves to exponent state 13. "1.5" ends in kind 45 at length 3.
     */
    static final int NFA_COMPOSITE_MAPLANG_2(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(2);
            kind = Math.min(kind, 45);
            return kind;
        }
        if (active0 == 69 || (active0 == 101)) {
            nextStates.set(13);
        }
        return kind;
    }

    /**
     * A sign or digit moves to state 171; no kind is accepted from this state.
     */
    static final int NFA_COMPOSITE_MAPLANG_3(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(171);
            return kind;
        }
        if (active0 == 43 || (active0 == 45)) {
            nextStates.set(171);
        }
        return kind;
    }

    /**
     * Body of a single-quoted sequence: ordinary characters loop, a backslash goes to escape state
     * 237, and a single quote is accepted as kind 55.
     */
    static final int NFA_COMPOSITE_MAPLANG_4(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 38) || (active0 >= 40 && active0 <= 91)
                || (active0 >= 93 && active0 <= 1114111)) {
            nextStates.set(4);
            return kind;
        }
        if (active0 == 92 || (active0 == 92) || (active0 == 92)) {
            nextStates.set(237);
            return kind;
        }
        if (active0 == 39 || (active0 == 39) || (active0 == 39)) {
            kind = Math.min(kind, 55);
        }
        return kind;
    }

    /**
     * After a minus: a nonzero digit continues into state 0, a zero into state 7.
     */
    static final int NFA_COMPOSITE_MAPLANG_5(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 49 && active0 <= 57)) {
            nextStates.set(0);
            return kind;
        }
        if (active0 == 48) {
            nextStates.set(7);
        }
        return kind;
    }

    /**
     * Start state for every token. The branches run in order and many return early, so a character
     * gets only the states and kinds set before its first return; moving a branch changes which
     * follow states a character opens. Single punctuation characters return their kind at once,
     * while characters that may start longer tokens also add follow states, and longest match then
     * decides.
     */
    static final int NFA_COMPOSITE_MAPLANG_6(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 40 || (active0 == 40) || (active0 == 40)) {
            kind = Math.min(kind, 6);
            return kind;
        }
        if (active0 == 43 || (active0 == 43) || (active0 == 43)) {
            kind = Math.min(kind, 4);
            return kind;
        }
        if (active0 == 46 || (active0 == 46) || (active0 == 46)) {
            kind = Math.min(kind, 16);
            return kind;
        }
        if (active0 == 93 || (active0 == 93) || (active0 == 93)) {
            kind = Math.min(kind, 11);
            return kind;
        }
        if (active0 == 41 || (active0 == 41) || (active0 == 41)) {
            kind = Math.min(kind, 7);
            return kind;
        }
        if (active0 == 59 || (active0 == 59) || (active0 == 59)) {
            kind = Math.min(kind, 17);
            return kind;
        }
        if (active0 == 124 || (active0 == 124) || (active0 == 124)) {
            nextStates.set(147);
            return kind;
        }
        // Line feed, form feed and carriage return share kind 40; tab and space share kind 39
        // below.
        if (active0 == 10 || (active0 == 12) || (active0 == 13)) {
            kind = Math.min(kind, 40);
            return kind;
        }
        if (active0 == 123 || (active0 == 123) || (active0 == 123)) {
            kind = Math.min(kind, 8);
            return kind;
        }
        if (active0 == 58 || (active0 == 58) || (active0 == 58)) {
            kind = Math.min(kind, 12);
            return kind;
        }
        if (active0 == 44 || (active0 == 44) || (active0 == 44)) {
            kind = Math.min(kind, 13);
            return kind;
        }
        if (active0 == 9 || (active0 == 32)) {
            kind = Math.min(kind, 39);
            return kind;
        }
        if (active0 == 64 || (active0 == 64) || (active0 == 64)) {
            kind = Math.min(kind, 18);
            return kind;
        }
        if (active0 == 42 || (active0 == 42) || (active0 == 42)) {
            kind = Math.min(kind, 3);
            return kind;
        }
        if (active0 == 125 || (active0 == 125) || (active0 == 125)) {
            kind = Math.min(kind, 9);
            return kind;
        }
        if (active0 == 37 || (active0 == 37) || (active0 == 37)) {
            kind = Math.min(kind, 5);
            return kind;
        }
        if (active0 == 91 || (active0 == 91) || (active0 == 91)) {
            kind = Math.min(kind, 10);
            return kind;
        }
        // "!" opens state 362 before returning kind 28, so "!=" reaches kind 27 at length 2 while
        // a lone "!" stays kind 28.
        if (active0 == 33 || (active0 == 33) || (active0 == 33)) {
            nextStates.set(362);
        }
        if (active0 == 33 || (active0 == 33) || (active0 == 33)) {
            kind = Math.min(kind, 28);
            return kind;
        }
        // Only one branch of this chain runs: "/" accepts kind 1, "t" or "T" opens state 364, "-"
        // opens state 5 and a double quote opens state 1.
        if (active0 == 47 || (active0 == 47) || (active0 == 47)) {
            kind = Math.min(kind, 1);
        } else if (active0 == 116 || (active0 == 116) || (active0 == 84)) {
            nextStates.set(364);
        } else if (active0 == 45) {
            nextStates.set(5);
        } else if (active0 == 34 || (active0 == 34) || (active0 == 34)) {
            nextStates.set(1);
        }
        // A double quote also opens state 148, so an empty pair of quotes is kind 52 while longer
        // strings pass through states 1 and 12 to kind 56.
        if (active0 == 34 || (active0 == 34) || (active0 == 34)) {
            nextStates.set(148);
            return kind;
        }
        // A leading zero opens state 263 (more zeros, kind 44) and still falls through to the
        // alphanumeric and fraction branches below.
        if (active0 == 48) {
            nextStates.set(263);
            kind = Math.min(kind, 44);
        }
        // A minus also opens state 9 and is itself kind 2: "-3" reaches kind 44 at length 2
        // through 9 and 28, while a lone "-" stays kind 2.
        if (active0 == 45) {
            nextStates.set(9);
        }
        if (active0 == 45 || (active0 == 45) || (active0 == 45)) {
            kind = Math.min(kind, 2);
            return kind;
        }
        // "<" is kind 21 alone and opens state 56, which accepts "<=" as kind 23.
        if (active0 == 60 || (active0 == 60) || (active0 == 60)) {
            kind = Math.min(kind, 21);
        }
        if (active0 == 60 || (active0 == 60) || (active0 == 60)) {
            nextStates.set(56);
            return kind;
        }
        // "&" is kind 19 alone and opens state 358, which accepts "&&" as kind 30.
        if (active0 == 38 || (active0 == 38) || (active0 == 38)) {
            kind = Math.min(kind, 19);
        }
        if (active0 == 38 || (active0 == 38) || (active0 == 38)) {
            nextStates.set(358);
            return kind;
        }
        // Every letter or digit that reaches this point also opens state 311 with kind 57. For
        // "true", state 311 and the chain 364, 208, 203 both accept at length 4, and the lower
        // kind 46 wins; for "truex", only 311 survives and kind 57 at length 5 wins.
        if ((active0 >= 48 && active0 <= 57) || (active0 >= 65 && active0 <= 90) || (active0 >= 97 && active0 <= 122)) {
            nextStates.set(311);
            kind = Math.min(kind, 57);
        }
        // "f" or "F" opens the chain 39, 97, 32, 352, which accepts the letters a, l, s, e in
        // either case as kind 47.
        if (active0 == 102 || (active0 == 102) || (active0 == 70)) {
            nextStates.set(39);
            return kind;
        }
        // A leading zero opens state 7, which allows further zeros and a decimal point.
        if (active0 == 48) {
            nextStates.set(7);
            return kind;
        }
        // "n" or "N" opens the chain 336, 163, 137, which accepts u, l, l in either case as kind
        // 48.
        if (active0 == 110 || (active0 == 110) || (active0 == 78)) {
            nextStates.set(336);
            return kind;
        }
        // A nonzero digit opens both state 0 (toward a fraction) and state 28 (integer, kind 44).
        // "007" ends as kind 57, since only state 311 accepts the "7".
        if (active0 >= 49 && active0 <= 57) {
            nextStates.set(0);
        }
        if (active0 >= 49 && active0 <= 57) {
            nextStates.set(28);
            kind = Math.min(kind, 44);
            return kind;
        }
        // "/" opens state 379 for a following "*" and state 299 for a following "/", besides its
        // own kind 1.
        if (active0 == 47 || (active0 == 47) || (active0 == 47)) {
            nextStates.set(379);
        }
        if (active0 == 47 || (active0 == 47) || (active0 == 47)) {
            nextStates.set(299);
            return kind;
        }
        // "=" is kind 25 alone; state 321 accepts "==" as kind 26.
        if (active0 == 61 || (active0 == 61) || (active0 == 61)) {
            kind = Math.min(kind, 25);
        }
        if (active0 == 61 || (active0 == 61) || (active0 == 61)) {
            nextStates.set(321);
            return kind;
        }
        // ">" is kind 22 alone; state 254 accepts ">=" as kind 24.
        if (active0 == 62 || (active0 == 62) || (active0 == 62)) {
            kind = Math.min(kind, 22);
        }
        if (active0 == 62 || (active0 == 62) || (active0 == 62)) {
            nextStates.set(254);
            return kind;
        }
        // "#" is kind 20 alone; state 11 carries it to the end of the line, where kind 38 is
        // accepted.
        if (active0 == 35 || (active0 == 35) || (active0 == 35)) {
            kind = Math.min(kind, 20);
        }
        if (active0 == 35 || (active0 == 35) || (active0 == 35)) {
            nextStates.set(11);
            return kind;
        }
        // A single quote opens state 26, which accepts an immediately closing quote as kind 51,
        // and state 8 for a non-empty body.
        if (active0 == 39 || (active0 == 39) || (active0 == 39)) {
            nextStates.set(26);
        }
        if (active0 == 39 || (active0 == 39) || (active0 == 39)) {
            nextStates.set(8);
        }
        return kind;
    }

    /**
     * After a leading zero: "." moves to fraction state 38 and more zeros stay here; any other
     * digit ends this path.
     */
    static final int NFA_COMPOSITE_MAPLANG_7(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 46 || (active0 == 46) || (active0 == 46)) {
            nextStates.set(38);
            return kind;
        }
        if (active0 == 48) {
            nextStates.set(7);
        }
        return kind;
    }

    /**
     * First character after an opening single quote; same classes as state 4 except that a closing
     * quote is handled by state 26.
     */
    static final int NFA_COMPOSITE_MAPLANG_8(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 38) || (active0 >= 40 && active0 <= 91)
                || (active0 >= 93 && active0 <= 1114111)) {
            nextStates.set(4);
            return kind;
        }
        if (active0 == 92 || (active0 == 92) || (active0 == 92)) {
            nextStates.set(237);
        }
        return kind;
    }

    /**
     * After a minus: zero goes to 263 and nonzero digits to 28, both accepting kind 44
     * immediately.
     */
    static final int NFA_COMPOSITE_MAPLANG_9(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 48) {
            nextStates.set(263);
            kind = Math.min(kind, 44);
            return kind;
        }
        if ((active0 >= 49 && active0 <= 57)) {
            nextStates.set(28);
            kind = Math.min(kind, 44);
        }
        return kind;
    }

    /**
     * Same moves as state 5, plus a minus to state 5 itself.
     */
    static final int NFA_COMPOSITE_MAPLANG_10(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 45) {
            nextStates.set(5);
            return kind;
        }
        if ((active0 >= 49 && active0 <= 57)) {
            nextStates.set(0);
            return kind;
        }
        if (active0 == 48) {
            nextStates.set(7);
        }
        return kind;
    }

    /**
     * Line body after "#": every code point except the three line terminators loops here; a
     * terminator is accepted as kind 38 and becomes part of the match.
     */
    static final int NFA_COMPOSITE_MAPLANG_11(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 1114111)) {
            nextStates.set(11);
            return kind;
        }
        if (active0 == 10 || (active0 == 12) || (active0 == 13)) {
            kind = Math.min(kind, 38);
            return kind;
        }
        return kind;
    }

    /**
     * Inside a double-quoted string the closing quote is tested first and accepted as kind 56;
     * other allowed characters loop and a backslash goes to state 233.
     */
    static final int NFA_COMPOSITE_MAPLANG_12(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 34 || (active0 == 34) || (active0 == 34)) {
            kind = Math.min(kind, 56);
            return kind;
        }
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 33) || (active0 >= 35 && active0 <= 91)
                || (active0 >= 93 && active0 <= 1114111)) {
            nextStates.set(12);
            return kind;
        }
        if (active0 == 92 || (active0 == 92) || (active0 == 92)) {
            nextStates.set(233);
        }
        return kind;
    }

    /**
     * After "e" or "E" in a fraction: a sign moves to 94 without a kind, so "1.5e+" is not
     * accepted as a whole, while a digit is accepted at once as kind 45.
     */
    static final int NFA_COMPOSITE_MAPLANG_13(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 43 || (active0 == 45)) {
            nextStates.set(94);
            return kind;
        }
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(94);
            kind = Math.min(kind, 45);
        }
        return kind;
    }

    /**
     * A sign or digit moves to state 175; no kind is accepted here.
     */
    static final int NFA_COMPOSITE_MAPLANG_14(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 43 || (active0 == 45)) {
            nextStates.set(175);
            return kind;
        }
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(175);
        }
        return kind;
    }

    /**
     * Body after "//": kind 36 is accepted only when a line terminator is read, which then ends
     * the match; other code points stay in this state.
     */
    static final int NFA_COMPOSITE_MAPLANG_15(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 10 || (active0 == 12) || (active0 == 13)) {
            kind = Math.min(kind, 36);
            return kind;
        }
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 1114111)) {
            nextStates.set(15);
        }
        return kind;
    }

    /**
     * A sign or digit moves to state 225, which only loops on digits.
     */
    static final int NFA_COMPOSITE_MAPLANG_16(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(225);
            return kind;
        }
        if (active0 == 43 || (active0 == 45)) {
            nextStates.set(225);
        }
        return kind;
    }

    static final int NFA_COMPOSITE_MAPLANG_17(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 42 || (active0 == 42) || (active0 == 42)) {
            nextStates.set(271);
        }
        if (active0 >= 0 && active0 <= 1114111) {
            nextStates.set(17);
        }
        return kind;
    }

    /**
     * Digits loop here; "e" or "E" moves to state 16.
     */
    static final int NFA_COMPOSITE_MAPLANG_18(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(18);
            return kind;
        }
        if (active0 == 69 || (active0 == 101)) {
            nextStates.set(16);
        }
        return kind;
    }

    /**
     * Combines the moves of states 283 and 288 with those of state 9.
     */
    static final int NFA_COMPOSITE_MAPLANG_19(int active0, BitSet nextStates) {
        int kind = 0x7fffffff;
        if (active0 == 45) {
            nextStates.set(9);
            return kind;
        }
        if (active0 == 48) {
            nextStates.set(263);
            kind = Math.min(kind, 44);
            return kind;
        }
        if ((active0 >= 49 && active0 <= 57)) {
            nextStates.set(28);
            kind = Math.min(kind, 44);
        }
        return kind;
    }

    static final int NFA_MAPLANG_21(int active0, BitSet nextStates) {
        if ((active0 == 33 || (active0 == 33) || (active0 == 33))) {
            nextStates.set(362);
        }
        return 0x7fffffff;
    }

    static private final int[] NFA_MOVES_MAPLANG_22_init() {
        int[] array = new int[16];
        array[0] = 34;
        array[1] = 34;
        array[2] = 47;
        array[3] = 47;
        array[4] = 92;
        array[5] = 92;
        array[6] = 98;
        array[7] = 98;
        array[8] = 102;
        array[9] = 102;
        array[10] = 110;
        array[11] = 110;
        array[12] = 114;
        array[13] = 114;
        array[14] = 116;
        array[15] = 116;
        return array;
    }

    static final int NFA_MAPLANG_23(int active0, BitSet nextStates) {
        if ((active0 == 34 || (active0 == 34) || (active0 == 34))) {
            nextStates.set(1);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_26(int active0, BitSet nextStates) {
        if ((active0 == 39 || (active0 == 39) || (active0 == 39))) {
            return 51;
        }
        return 0x7fffffff;
    }

    /**
     * Integer digits after a nonzero first digit; each one is accepted as kind 44.
     */
    static final int NFA_MAPLANG_28(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(28);
            return 44;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_31(int active0, BitSet nextStates) {
        if (active0 == 60 || (active0 == 60) || (active0 == 60)) {
            nextStates.set(56);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_32(int active0, BitSet nextStates) {
        if (active0 == 115 || (active0 == 115) || (active0 == 83)) {
            nextStates.set(352);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_33(int active0, BitSet nextStates) {
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 1114111)) {
            nextStates.set(15);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_36(int active0, BitSet nextStates) {
        if ((active0 == 35 || (active0 == 35) || (active0 == 35))) {
            nextStates.set(11);
        }
        return 0x7fffffff;
    }

    /**
     * First digit after the decimal point; from here state 2 keeps accepting kind 45.
     */
    static final int NFA_MAPLANG_38(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(2);
            return 45;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_39(int active0, BitSet nextStates) {
        if (active0 == 97 || (active0 == 97) || (active0 == 65)) {
            nextStates.set(97);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_43(int active0, BitSet nextStates) {
        if ((active0 == 59 || (active0 == 59) || (active0 == 59))) {
            return 17;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_46(int active0, BitSet nextStates) {
        if (active0 == 46 || (active0 == 46) || (active0 == 46)) {
            nextStates.set(291);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_56(int active0, BitSet nextStates) {
        if ((active0 == 61 || (active0 == 61) || (active0 == 61))) {
            return 23;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_58(int active0, BitSet nextStates) {
        if (active0 >= 0 && active0 <= 1114111) {
            nextStates.set(17);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_63(int active0, BitSet nextStates) {
        if (active0 == 116 || (active0 == 116) || (active0 == 84)) {
            nextStates.set(364);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_64(int active0, BitSet nextStates) {
        if (active0 == 45) {
            nextStates.set(5);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_66(int active0, BitSet nextStates) {
        if ((active0 == 43 || (active0 == 43) || (active0 == 43))) {
            return 4;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_68(int active0, BitSet nextStates) {
        if (active0 == 46 || (active0 == 46) || (active0 == 46)) {
            nextStates.set(38);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_70(int active0, BitSet nextStates) {
        if ((active0 == 93 || (active0 == 93) || (active0 == 93))) {
            return 11;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_72(int active0, BitSet nextStates) {
        if (active0 == 43 || (active0 == 45)) {
            nextStates.set(175);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_75(int active0, BitSet nextStates) {
        if ((active0 == 62 || (active0 == 62) || (active0 == 62))) {
            return 22;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_83(int active0, BitSet nextStates) {
        if (active0 == 92 || (active0 == 92) || (active0 == 92)) {
            nextStates.set(237);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_86(int active0, BitSet nextStates) {
        if (active0 == 47 || (active0 == 47) || (active0 == 47)) {
            nextStates.set(299);
        }
        return 0x7fffffff;
    }

    /**
     * Exponent digits, each accepted as kind 45.
     */
    static final int NFA_MAPLANG_94(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(94);
            return 45;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_97(int active0, BitSet nextStates) {
        if (active0 == 108 || (active0 == 108) || (active0 == 76)) {
            nextStates.set(32);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_104(int active0, BitSet nextStates) {
        if ((active0 == 35 || (active0 == 35) || (active0 == 35))) {
            return 20;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_112(int active0, BitSet nextStates) {
        if ((active0 == 47 || (active0 == 47) || (active0 == 47))) {
            return 1;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_116(int active0, BitSet nextStates) {
        if ((active0 == 10 || (active0 == 12) || (active0 == 13))) {
            return 36;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_119(int active0, BitSet nextStates) {
        if ((active0 == 41 || (active0 == 41) || (active0 == 41))) {
            return 7;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_120(int active0, BitSet nextStates) {
        if (active0 == 47 || (active0 == 47) || (active0 == 47)) {
            nextStates.set(379);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_123(int active0, BitSet nextStates) {
        if ((active0 == 58 || (active0 == 58) || (active0 == 58))) {
            return 12;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_127(int active0, BitSet nextStates) {
        if (active0 == 42 || (active0 == 42) || (active0 == 42)) {
            nextStates.set(271);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_134(int active0, BitSet nextStates) {
        if ((active0 == 34 || (active0 == 34) || (active0 == 34))) {
            return 56;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_137(int active0, BitSet nextStates) {
        if ((active0 == 108 || (active0 == 108) || (active0 == 76))) {
            return 48;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_139(int active0, BitSet nextStates) {
        if (active0 == 69 || (active0 == 101)) {
            nextStates.set(16);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_145(int active0, BitSet nextStates) {
        if (active0 == 124 || (active0 == 124) || (active0 == 124)) {
            nextStates.set(147);
        }
        return 0x7fffffff;
    }

    /**
     * Second "|"; the pair is kind 29, and no kind exists for a single "|".
     */
    static final int NFA_MAPLANG_147(int active0, BitSet nextStates) {
        if ((active0 == 124 || (active0 == 124) || (active0 == 124))) {
            return 29;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_148(int active0, BitSet nextStates) {
        if ((active0 == 34 || (active0 == 34) || (active0 == 34))) {
            return 52;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_152(int active0, BitSet nextStates) {
        if ((active0 == 10 || (active0 == 12) || (active0 == 13))) {
            return 38;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_158(int active0, BitSet nextStates) {
        if ((active0 == 39 || (active0 == 39) || (active0 == 39))) {
            return 55;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_161(int active0, BitSet nextStates) {
        if (active0 == 39 || (active0 == 39) || (active0 == 39)) {
            nextStates.set(26);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_163(int active0, BitSet nextStates) {
        if (active0 == 108 || (active0 == 108) || (active0 == 76)) {
            nextStates.set(137);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_171(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(171);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_172(int active0, BitSet nextStates) {
        if ((active0 >= 49 && active0 <= 57)) {
            nextStates.set(0);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_175(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(175);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_180(int active0, BitSet nextStates) {
        if ((active0 == 125 || (active0 == 125) || (active0 == 125))) {
            return 9;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_183(int active0, BitSet nextStates) {
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 33) || (active0 >= 35 && active0 <= 91)
                || (active0 >= 93 && active0 <= 1114111)) {
            nextStates.set(12);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_188(int active0, BitSet nextStates) {
        if ((active0 == 123 || (active0 == 123) || (active0 == 123))) {
            return 8;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_194(int active0, BitSet nextStates) {
        if (active0 == 48) {
            nextStates.set(7);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_196(int active0, BitSet nextStates) {
        if (active0 == 62 || (active0 == 62) || (active0 == 62)) {
            nextStates.set(254);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_201(int active0, BitSet nextStates) {
        if ((active0 == 46 || (active0 == 46) || (active0 == 46))) {
            return 16;
        }
        return 0x7fffffff;
    }

    /**
     * Last step of the t, r, u, e chain; either case is accepted as kind 46.
     */
    static final int NFA_MAPLANG_203(int active0, BitSet nextStates) {
        if ((active0 == 101 || (active0 == 101) || (active0 == 69))) {
            return 46;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_204(int active0, BitSet nextStates) {
        if (active0 == 43 || (active0 == 45)) {
            nextStates.set(94);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_208(int active0, BitSet nextStates) {
        if (active0 == 117 || (active0 == 117) || (active0 == 85)) {
            nextStates.set(203);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_214(int active0, BitSet nextStates) {
        if ((active0 == 44 || (active0 == 44) || (active0 == 44))) {
            return 13;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_218(int active0, BitSet nextStates) {
        if ((active0 == 37 || (active0 == 37) || (active0 == 37))) {
            return 5;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_225(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(225);
        }
        return 0x7fffffff;
    }

    /**
     * Sorted list of inclusive code point ranges, stored as low/high pairs; Arrays.binarySearch
     * needs it in ascending order.
     */
    static private int[] NFA_MOVES_MAPLANG_233 = NFA_MOVES_MAPLANG_233_init();

    static private final int[] NFA_MOVES_MAPLANG_233_init() {
        int[] array = new int[16];
        array[0] = 34;
        array[1] = 34;
        array[2] = 47;
        array[3] = 47;
        array[4] = 92;
        array[5] = 92;
        array[6] = 98;
        array[7] = 98;
        array[8] = 102;
        array[9] = 102;
        array[10] = 110;
        array[11] = 110;
        array[12] = 114;
        array[13] = 114;
        array[14] = 116;
        array[15] = 116;
        return array;
    }

    /**
     * A hit (index 0 or more) or an even negative result means the code point falls inside a pair.
     * For "n" (110) the search finds index 10; for "a" (97) the insertion point is 6, the result
     * is -7, odd, so no move. Every pair here spans one character, so only exact hits go back to
     * state 12.
     */
    static final int NFA_MAPLANG_233(int active0, BitSet nextStates) {
        int temp;
        if ((temp = Arrays.binarySearch(NFA_MOVES_MAPLANG_233, active0)) >= 0 || temp % 2 == 0) {
            nextStates.set(12);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_235(int active0, BitSet nextStates) {
        if (active0 == 69 || (active0 == 101)) {
            nextStates.set(14);
        }
        return 0x7fffffff;
    }

    static private int[] NFA_MOVES_MAPLANG_237 = NFA_MOVES_MAPLANG_237_init();

    static private final int[] NFA_MOVES_MAPLANG_237_init() {
        int[] array = new int[16];
        array[0] = 39;
        array[1] = 39;
        array[2] = 47;
        array[3] = 47;
        array[4] = 92;
        array[5] = 92;
        array[6] = 98;
        array[7] = 98;
        array[8] = 102;
        array[9] = 102;
        array[10] = 110;
        array[11] = 110;
        array[12] = 114;
        array[13] = 114;
        array[14] = 116;
        array[15] = 116;
        return array;
    }

    /**
     * Same range test as state 233 over the single-quote escape table; a hit returns to body state
     * 4.
     */
    static final int NFA_MAPLANG_237(int active0, BitSet nextStates) {
        int temp;
        if ((temp = Arrays.binarySearch(NFA_MOVES_MAPLANG_237, active0)) >= 0 || temp % 2 == 0) {
            nextStates.set(4);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_241(int active0, BitSet nextStates) {
        if (active0 == 69 || (active0 == 101)) {
            nextStates.set(13);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_243(int active0, BitSet nextStates) {
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 1114111)) {
            nextStates.set(11);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_244(int active0, BitSet nextStates) {
        if ((active0 == 9 || (active0 == 32))) {
            return 39;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_248(int active0, BitSet nextStates) {
        if (active0 == 92 || (active0 == 92) || (active0 == 92)) {
            nextStates.set(233);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_250(int active0, BitSet nextStates) {
        if (active0 == 39 || (active0 == 39) || (active0 == 39)) {
            nextStates.set(8);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_252(int active0, BitSet nextStates) {
        if ((active0 == 33 || (active0 == 33) || (active0 == 33))) {
            return 28;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_254(int active0, BitSet nextStates) {
        if ((active0 == 61 || (active0 == 61) || (active0 == 61))) {
            return 24;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_261(int active0, BitSet nextStates) {
        if ((active0 == 40 || (active0 == 40) || (active0 == 40))) {
            return 6;
        }
        return 0x7fffffff;
    }

    /**
     * Further zeros after a leading zero, each accepted as kind 44.
     */
    static final int NFA_MAPLANG_263(int active0, BitSet nextStates) {
        if (active0 == 48) {
            nextStates.set(263);
            return 44;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_267(int active0, BitSet nextStates) {
        if ((active0 == 10 || (active0 == 12) || (active0 == 13))) {
            return 40;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_270(int active0, BitSet nextStates) {
        if ((active0 == 61 || (active0 == 61) || (active0 == 61))) {
            return 25;
        }
        return 0x7fffffff;
    }

    /**
     * "/" after "*" inside a block comment, accepted as kind 37.
     */
    static final int NFA_MAPLANG_271(int active0, BitSet nextStates) {
        if ((active0 == 47 || (active0 == 47) || (active0 == 47))) {
            return 37;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_273(int active0, BitSet nextStates) {
        if ((active0 >= 0 && active0 <= 9) || (active0 == 11) || (active0 >= 14 && active0 <= 38) || (active0 >= 40 && active0 <= 91)
                || (active0 >= 93 && active0 <= 1114111)) {
            nextStates.set(4);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_283(int active0, BitSet nextStates) {
        if (active0 == 45) {
            nextStates.set(9);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_284(int active0, BitSet nextStates) {
        if ((active0 == 38 || (active0 == 38) || (active0 == 38))) {
            return 19;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_288(int active0, BitSet nextStates) {
        if ((active0 >= 49 && active0 <= 57)) {
            nextStates.set(28);
            return 44;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_291(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(18);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_296(int active0, BitSet nextStates) {
        if (active0 == 43 || (active0 == 45)) {
            nextStates.set(225);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_299(int active0, BitSet nextStates) {
        if (active0 == 47 || (active0 == 47) || (active0 == 47)) {
            nextStates.set(15);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_310(int active0, BitSet nextStates) {
        if (active0 == 69 || (active0 == 101)) {
            nextStates.set(3);
        }
        return 0x7fffffff;
    }

    /**
     * Letters and digits, accepted as kind 57 on every step; this state is what lets a longer
     * alphanumeric run outrank the keyword and number kinds.
     */
    static final int NFA_MAPLANG_311(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57) || (active0 >= 65 && active0 <= 90) || (active0 >= 97 && active0 <= 122)) {
            nextStates.set(311);
            return 57;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_314(int active0, BitSet nextStates) {
        if (active0 == 102 || (active0 == 102) || (active0 == 70)) {
            nextStates.set(39);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_316(int active0, BitSet nextStates) {
        if ((active0 >= 48 && active0 <= 57)) {
            nextStates.set(0);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_321(int active0, BitSet nextStates) {
        if ((active0 == 61 || (active0 == 61) || (active0 == 61))) {
            return 26;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_326(int active0, BitSet nextStates) {
        if (active0 == 61 || (active0 == 61) || (active0 == 61)) {
            nextStates.set(321);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_331(int active0, BitSet nextStates) {
        if (active0 == 34 || (active0 == 34) || (active0 == 34)) {
            nextStates.set(148);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_336(int active0, BitSet nextStates) {
        if (active0 == 117 || (active0 == 117) || (active0 == 85)) {
            nextStates.set(163);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_345(int active0, BitSet nextStates) {
        if (active0 == 110 || (active0 == 110) || (active0 == 78)) {
            nextStates.set(336);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_346(int active0, BitSet nextStates) {
        if ((active0 == 91 || (active0 == 91) || (active0 == 91))) {
            return 10;
        }
        return 0x7fffffff;
    }

    static private final int[] NFA_MOVES_MAPLANG_349_init() {
        int[] array = new int[16];
        array[0] = 39;
        array[1] = 39;
        array[2] = 47;
        array[3] = 47;
        array[4] = 92;
        array[5] = 92;
        array[6] = 98;
        array[7] = 98;
        array[8] = 102;
        array[9] = 102;
        array[10] = 110;
        array[11] = 110;
        array[12] = 114;
        array[13] = 114;
        array[14] = 116;
        array[15] = 116;
        return array;
    }

    /**
     * Last step of the f, a, l, s, e chain; either case is accepted as kind 47.
     */
    static final int NFA_MAPLANG_352(int active0, BitSet nextStates) {
        if ((active0 == 101 || (active0 == 101) || (active0 == 69))) {
            return 47;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_355(int active0, BitSet nextStates) {
        if ((active0 == 60 || (active0 == 60) || (active0 == 60))) {
            return 21;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_358(int active0, BitSet nextStates) {
        if ((active0 == 38 || (active0 == 38) || (active0 == 38))) {
            return 30;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_362(int active0, BitSet nextStates) {
        if ((active0 == 61 || (active0 == 61) || (active0 == 61))) {
            return 27;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_363(int active0, BitSet nextStates) {
        if ((active0 == 45 || (active0 == 45) || (active0 == 45))) {
            return 2;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_364(int active0, BitSet nextStates) {
        if (active0 == 114 || (active0 == 114) || (active0 == 82)) {
            nextStates.set(208);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_366(int active0, BitSet nextStates) {
        if ((active0 == 64 || (active0 == 64) || (active0 == 64))) {
            return 18;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_379(int active0, BitSet nextStates) {
        if (active0 == 42 || (active0 == 42) || (active0 == 42)) {
            nextStates.set(17);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_385(int active0, BitSet nextStates) {
        if (active0 == 38 || (active0 == 38) || (active0 == 38)) {
            nextStates.set(358);
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_390(int active0, BitSet nextStates) {
        if ((active0 == 42 || (active0 == 42) || (active0 == 42))) {
            return 3;
        }
        return 0x7fffffff;
    }

    static final int NFA_MAPLANG_396(int active0, BitSet nextStates) {
        if (active0 == 43 || (active0 == 45)) {
            nextStates.set(171);
        }
        return 0x7fffffff;
    }

    /**
     * Indexed by state number, so the array length bounds every state a function may set. Indexes
     * not assigned here stay null, and moveNfa_MAPLANG would throw NullPointerException on such a
     * state, so any new transition target needs an entry.
     */
    static private final void NFA_FUNCTIONS_MAPLANG_init() {
        NFA_FUNCTIONS_MAPLANG = new ToIntBiFunction[400];
        NFA_FUNCTIONS_MAPLANG[0] = JSONLexer::NFA_COMPOSITE_MAPLANG_0;
        NFA_FUNCTIONS_MAPLANG[1] = JSONLexer::NFA_COMPOSITE_MAPLANG_1;
        NFA_FUNCTIONS_MAPLANG[2] = JSONLexer::NFA_COMPOSITE_MAPLANG_2;
        NFA_FUNCTIONS_MAPLANG[3] = JSONLexer::NFA_COMPOSITE_MAPLANG_3;
        NFA_FUNCTIONS_MAPLANG[4] = JSONLexer::NFA_COMPOSITE_MAPLANG_4;
        NFA_FUNCTIONS_MAPLANG[5] = JSONLexer::NFA_COMPOSITE_MAPLANG_5;
        NFA_FUNCTIONS_MAPLANG[6] = JSONLexer::NFA_COMPOSITE_MAPLANG_6;
        NFA_FUNCTIONS_MAPLANG[7] = JSONLexer::NFA_COMPOSITE_MAPLANG_7;
        NFA_FUNCTIONS_MAPLANG[8] = JSONLexer::NFA_COMPOSITE_MAPLANG_8;
        NFA_FUNCTIONS_MAPLANG[9] = JSONLexer::NFA_COMPOSITE_MAPLANG_9;
        NFA_FUNCTIONS_MAPLANG[10] = JSONLexer::NFA_COMPOSITE_MAPLANG_10;
        NFA_FUNCTIONS_MAPLANG[11] = JSONLexer::NFA_COMPOSITE_MAPLANG_11;
        NFA_FUNCTIONS_MAPLANG[12] = JSONLexer::NFA_COMPOSITE_MAPLANG_12;
        NFA_FUNCTIONS_MAPLANG[13] = JSONLexer::NFA_COMPOSITE_MAPLANG_13;
        NFA_FUNCTIONS_MAPLANG[14] = JSONLexer::NFA_COMPOSITE_MAPLANG_14;
        NFA_FUNCTIONS_MAPLANG[15] = JSONLexer::NFA_COMPOSITE_MAPLANG_15;
        NFA_FUNCTIONS_MAPLANG[16] = JSONLexer::NFA_COMPOSITE_MAPLANG_16;
        NFA_FUNCTIONS_MAPLANG[17] = JSONLexer::NFA_COMPOSITE_MAPLANG_17;
        NFA_FUNCTIONS_MAPLANG[18] = JSONLexer::NFA_COMPOSITE_MAPLANG_18;
        NFA_FUNCTIONS_MAPLANG[19] = JSONLexer::NFA_COMPOSITE_MAPLANG_19;
        NFA_FUNCTIONS_MAPLANG[21] = JSONLexer::NFA_MAPLANG_21;
        NFA_FUNCTIONS_MAPLANG[23] = JSONLexer::NFA_MAPLANG_23;
        NFA_FUNCTIONS_MAPLANG[26] = JSONLexer::NFA_MAPLANG_26;
        NFA_FUNCTIONS_MAPLANG[28] = JSONLexer::NFA_MAPLANG_28;
        NFA_FUNCTIONS_MAPLANG[31] = JSONLexer::NFA_MAPLANG_31;
        NFA_FUNCTIONS_MAPLANG[32] = JSONLexer::NFA_MAPLANG_32;
        NFA_FUNCTIONS_MAPLANG[33] = JSONLexer::NFA_MAPLANG_33;
        NFA_FUNCTIONS_MAPLANG[36] = JSONLexer::NFA_MAPLANG_36;
        NFA_FUNCTIONS_MAPLANG[38] = JSONLexer::NFA_MAPLANG_38;
        NFA_FUNCTIONS_MAPLANG[39] = JSONLexer::NFA_MAPLANG_39;
        NFA_FUNCTIONS_MAPLANG[43] = JSONLexer::NFA_MAPLANG_43;
        NFA_FUNCTIONS_MAPLANG[46] = JSONLexer::NFA_MAPLANG_46;
        NFA_FUNCTIONS_MAPLANG[56] = JSONLexer::NFA_MAPLANG_56;
        NFA_FUNCTIONS_MAPLANG[58] = JSONLexer::NFA_MAPLANG_58;
        NFA_FUNCTIONS_MAPLANG[63] = JSONLexer::NFA_MAPLANG_63;
        NFA_FUNCTIONS_MAPLANG[64] = JSONLexer::NFA_MAPLANG_64;
        NFA_FUNCTIONS_MAPLANG[66] = JSONLexer::NFA_MAPLANG_66;
        NFA_FUNCTIONS_MAPLANG[68] = JSONLexer::NFA_MAPLANG_68;
        NFA_FUNCTIONS_MAPLANG[70] = JSONLexer::NFA_MAPLANG_70;
        NFA_FUNCTIONS_MAPLANG[72] = JSONLexer::NFA_MAPLANG_72;
        NFA_FUNCTIONS_MAPLANG[75] = JSONLexer::NFA_MAPLANG_75;
        NFA_FUNCTIONS_MAPLANG[83] = JSONLexer::NFA_MAPLANG_83;
        NFA_FUNCTIONS_MAPLANG[86] = JSONLexer::NFA_MAPLANG_86;
        NFA_FUNCTIONS_MAPLANG[94] = JSONLexer::NFA_MAPLANG_94;
        NFA_FUNCTIONS_MAPLANG[97] = JSONLexer::NFA_MAPLANG_97;
        NFA_FUNCTIONS_MAPLANG[104] = JSONLexer::NFA_MAPLANG_104;
        NFA_FUNCTIONS_MAPLANG[112] = JSONLexer::NFA_MAPLANG_112;
        NFA_FUNCTIONS_MAPLANG[116] = JSONLexer::NFA_MAPLANG_116;
        NFA_FUNCTIONS_MAPLANG[119] = JSONLexer::NFA_MAPLANG_119;
        NFA_FUNCTIONS_MAPLANG[120] = JSONLexer::NFA_MAPLANG_120;
        NFA_FUNCTIONS_MAPLANG[123] = JSONLexer::NFA_MAPLANG_123;
        NFA_FUNCTIONS_MAPLANG[127] = JSONLexer::NFA_MAPLANG_127;
        NFA_FUNCTIONS_MAPLANG[134] = JSONLexer::NFA_MAPLANG_134;
        NFA_FUNCTIONS_MAPLANG[137] = JSONLexer::NFA_MAPLANG_137;
        NFA_FUNCTIONS_MAPLANG[139] = JSONLexer::NFA_MAPLANG_139;
        NFA_FUNCTIONS_MAPLANG[145] = JSONLexer::NFA_MAPLANG_145;
        NFA_FUNCTIONS_MAPLANG[147] = JSONLexer::NFA_MAPLANG_147;
        NFA_FUNCTIONS_MAPLANG[148] = JSONLexer::NFA_MAPLANG_148;
        NFA_FUNCTIONS_MAPLANG[152] = JSONLexer::NFA_MAPLANG_152;
        NFA_FUNCTIONS_MAPLANG[158] = JSONLexer::NFA_MAPLANG_158;
        NFA_FUNCTIONS_MAPLANG[161] = JSONLexer::NFA_MAPLANG_161;
        NFA_FUNCTIONS_MAPLANG[163] = JSONLexer::NFA_MAPLANG_163;
        NFA_FUNCTIONS_MAPLANG[171] = JSONLexer::NFA_MAPLANG_171;
        NFA_FUNCTIONS_MAPLANG[172] = JSONLexer::NFA_MAPLANG_172;
        NFA_FUNCTIONS_MAPLANG[175] = JSONLexer::NFA_MAPLANG_175;
        NFA_FUNCTIONS_MAPLANG[180] = JSONLexer::NFA_MAPLANG_180;
        NFA_FUNCTIONS_MAPLANG[183] = JSONLexer::NFA_MAPLANG_183;
        NFA_FUNCTIONS_MAPLANG[188] = JSONLexer::NFA_MAPLANG_188;
        NFA_FUNCTIONS_MAPLANG[194] = JSONLexer::NFA_MAPLANG_194;
        NFA_FUNCTIONS_MAPLANG[196] = JSONLexer::NFA_MAPLANG_196;
        NFA_FUNCTIONS_MAPLANG[201] = JSONLexer::NFA_MAPLANG_201;
        NFA_FUNCTIONS_MAPLANG[203] = JSONLexer::NFA_MAPLANG_203;
        NFA_FUNCTIONS_MAPLANG[204] = JSONLexer::NFA_MAPLANG_204;
        NFA_FUNCTIONS_MAPLANG[208] = JSONLexer::NFA_MAPLANG_208;
        NFA_FUNCTIONS_MAPLANG[214] = JSONLexer::NFA_MAPLANG_214;
        NFA_FUNCTIONS_MAPLANG[218] = JSONLexer::NFA_MAPLANG_218;
        NFA_FUNCTIONS_MAPLANG[225] = JSONLexer::NFA_MAPLANG_225;
        NFA_FUNCTIONS_MAPLANG[233] = JSONLexer::NFA_MAPLANG_233;
        NFA_FUNCTIONS_MAPLANG[235] = JSONLexer::NFA_MAPLANG_235;
        NFA_FUNCTIONS_MAPLANG[237] = JSONLexer::NFA_MAPLANG_237;
        NFA_FUNCTIONS_MAPLANG[241] = JSONLexer::NFA_MAPLANG_241;
        NFA_FUNCTIONS_MAPLANG[243] = JSONLexer::NFA_MAPLANG_243;
        NFA_FUNCTIONS_MAPLANG[244] = JSONLexer::NFA_MAPLANG_244;
        NFA_FUNCTIONS_MAPLANG[248] = JSONLexer::NFA_MAPLANG_248;
        NFA_FUNCTIONS_MAPLANG[250] = JSONLexer::NFA_MAPLANG_250;
        NFA_FUNCTIONS_MAPLANG[252] = JSONLexer::NFA_MAPLANG_252;
        NFA_FUNCTIONS_MAPLANG[254] = JSONLexer::NFA_MAPLANG_254;
        NFA_FUNCTIONS_MAPLANG[261] = JSONLexer::NFA_MAPLANG_261;
        NFA_FUNCTIONS_MAPLANG[263] = JSONLexer::NFA_MAPLANG_263;
        NFA_FUNCTIONS_MAPLANG[267] = JSONLexer::NFA_MAPLANG_267;
        NFA_FUNCTIONS_MAPLANG[270] = JSONLexer::NFA_MAPLANG_270;
        NFA_FUNCTIONS_MAPLANG[271] = JSONLexer::NFA_MAPLANG_271;
        NFA_FUNCTIONS_MAPLANG[273] = JSONLexer::NFA_MAPLANG_273;
        NFA_FUNCTIONS_MAPLANG[283] = JSONLexer::NFA_MAPLANG_283;
        NFA_FUNCTIONS_MAPLANG[284] = JSONLexer::NFA_MAPLANG_284;
        NFA_FUNCTIONS_MAPLANG[288] = JSONLexer::NFA_MAPLANG_288;
        NFA_FUNCTIONS_MAPLANG[291] = JSONLexer::NFA_MAPLANG_291;
        NFA_FUNCTIONS_MAPLANG[296] = JSONLexer::NFA_MAPLANG_296;
        NFA_FUNCTIONS_MAPLANG[299] = JSONLexer::NFA_MAPLANG_299;
        NFA_FUNCTIONS_MAPLANG[310] = JSONLexer::NFA_MAPLANG_310;
        NFA_FUNCTIONS_MAPLANG[311] = JSONLexer::NFA_MAPLANG_311;
        NFA_FUNCTIONS_MAPLANG[314] = JSONLexer::NFA_MAPLANG_314;
        NFA_FUNCTIONS_MAPLANG[316] = JSONLexer::NFA_MAPLANG_316;
        NFA_FUNCTIONS_MAPLANG[321] = JSONLexer::NFA_MAPLANG_321;
        NFA_FUNCTIONS_MAPLANG[326] = JSONLexer::NFA_MAPLANG_326;
        NFA_FUNCTIONS_MAPLANG[331] = JSONLexer::NFA_MAPLANG_331;
        NFA_FUNCTIONS_MAPLANG[336] = JSONLexer::NFA_MAPLANG_336;
        NFA_FUNCTIONS_MAPLANG[345] = JSONLexer::NFA_MAPLANG_345;
        NFA_FUNCTIONS_MAPLANG[346] = JSONLexer::NFA_MAPLANG_346;
        NFA_FUNCTIONS_MAPLANG[352] = JSONLexer::NFA_MAPLANG_352;
        NFA_FUNCTIONS_MAPLANG[355] = JSONLexer::NFA_MAPLANG_355;
        NFA_FUNCTIONS_MAPLANG[358] = JSONLexer::NFA_MAPLANG_358;
        NFA_FUNCTIONS_MAPLANG[362] = JSONLexer::NFA_MAPLANG_362;
        NFA_FUNCTIONS_MAPLANG[363] = JSONLexer::NFA_MAPLANG_363;
        NFA_FUNCTIONS_MAPLANG[364] = JSONLexer::NFA_MAPLANG_364;
        NFA_FUNCTIONS_MAPLANG[366] = JSONLexer::NFA_MAPLANG_366;
        NFA_FUNCTIONS_MAPLANG[379] = JSONLexer::NFA_MAPLANG_379;
        NFA_FUNCTIONS_MAPLANG[385] = JSONLexer::NFA_MAPLANG_385;
        NFA_FUNCTIONS_MAPLANG[390] = JSONLexer::NFA_MAPLANG_390;
        NFA_FUNCTIONS_MAPLANG[396] = JSONLexer::NFA_MAPLANG_396;
    }

    /**
     * Raw array of generic functions; the static block that follows fills it once when the class
     * is initialized.
     */
    static private ToIntBiFunction<Integer, java.util.BitSet>[] NFA_FUNCTIONS_MAPLANG;
    static {
        NFA_FUNCTIONS_MAPLANG_init();
    }

    /**
     * Runs the automaton from the token start: the first pass uses the character from beginToken
     * in start state 6, each later pass reads one more character. After every character the lowest
     * accepted kind, if any, overwrites matchedKind and matchedPos, so the last position with any
     * acceptance (the longest match) wins. The loop ends when no state survives or input runs out.
     */
    private final void moveNfa_MAPLANG() {
        charsRead = 0;
        kind = 0x7fffffff;
        do {
            // currentStates is rebuilt for every character so states from two steps back cannot
            // reappear.
            currentStates.clear();
            if (charsRead == 0) {
                // State 6 is the single entry state; on this pass curChar already holds the first
                // character, so nothing is read.
                currentStates.set(6);
            } else {
                currentStates.or(nextStates);
                // A failed read ends the scan with the best match found so far; charsRead is not
                // incremented, so the backup in nextToken counts only characters actually taken.
                int retval = input_stream.readChar();
                if (retval < 0) {
                    return;
                }
                curChar = retval;
            }
            // Cleared before the functions run so that the next step contains only states reached
            // on this character.
            nextStates.clear();
            for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive + 1)) {
                ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
                // curChar is boxed to Integer for the generic function and unboxed again by the
                // static state method.
                int returnedKind = func.applyAsInt(curChar, nextStates);
                // Among states accepting on the same character, the smallest kind number wins.
                kind = Math.min(returnedKind, kind);
            }
            // Recording here, on every accepting character, is what makes a later and longer
            // acceptance replace an earlier shorter one.
            if (kind != 0x7fffffff) {
                matchedKind = kind;
                matchedPos = charsRead;
                kind = 0x7fffffff;
            }
            // Incremented after the character is processed, so on exit it equals the number of
            // characters consumed, as nextToken's backup formula expects.
            charsRead++;
        } while (!nextStates.isEmpty());
    }

}
