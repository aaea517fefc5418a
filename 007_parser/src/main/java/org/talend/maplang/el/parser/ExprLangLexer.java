/*
 * Splits expression-language source into a doubly linked chain of tokens by simulating a
 * nondeterministic finite automaton. getNextToken calls nextToken, which marks a token start in
 * the FileLineMap, runs the automaton of the current lexical state, backs up the characters read
 * past the longest match, and then builds, skips or rejects that match. Automaton states are
 * static functions looked up by index in one table per lexical state, and matches of equal length
 * resolve to the lowest kind. Matched kinds switch state through newLexicalStates, and unmatched
 * characters gather into one InvalidToken linked ahead of the next token.
 */
package org.talend.maplang.el.parser;

import java.io.Reader;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

public class ExprLangLexer implements ExprLangConstants {
	/**
	 * Written to by switchTo alone, and then only when trace_enabled is true.
	 */
	private static final Logger LOGGER = Logger.getLogger("ExprLangParser");

	/**
	 * Gates the lexical-state trace in switchTo; this class assigns it nowhere but in this
	 * initializer, so that trace stays off.
	 */
	private boolean trace_enabled = false;

	/**
	 * Gets the name of the input source
	 */
	public String getInputSource() { return inputSource; }

	/**
	 * Updates both the name held here, which getInputSource returns and new InvalidTokens are
	 * built with, and the copy inside input_stream, so the two stay in step.
	 */
	public void setInputSource(String inputSource) {
		this.inputSource = inputSource;
		input_stream.setInputSource(inputSource);
	}

	/**
	 * Source of every code point, position and token image: nextToken, moveNfa, backup, reset and
	 * fillToken all act on this one cursor, and getFileLineMap hands it to other code in the
	 * package.
	 */
	FileLineMap input_stream;

	public ExprLangLexer(CharSequence chars) {
		this("input", chars);
	}

	public ExprLangLexer(String inputSource, CharSequence chars) {
		this(inputSource, chars, LexicalState.MAPLANG, 1, 1);
	}

	/**
	 * Builds the FileLineMap with the given starting line and column, then selects lexState. The
	 * lexicalState field already holds MAPLANG from its initializer when switchTo runs, so passing
	 * MAPLANG changes nothing, while passing BLOCK_COMMENT_STATE makes the first token go through
	 * the block-comment automaton.
	 */
	public ExprLangLexer(String inputSource, CharSequence chars, LexicalState lexState, int line, int column){
		this.inputSource = inputSource;
		input_stream = new FileLineMap(inputSource, chars, line, column);
		switchTo(lexState);
	}

	public ExprLangLexer(Reader reader) {
		this("input", reader, LexicalState.MAPLANG, 1, 1);
	}

	public ExprLangLexer(String inputSource, Reader reader) {
		this(inputSource, reader, LexicalState.MAPLANG, 1, 1);
	}

	/**
	 * Same set-up as the CharSequence variant, except that FileLineMap takes its characters from
	 * the Reader.
	 */
	public ExprLangLexer(String inputSource, Reader reader, LexicalState lexState, int line, int column){
		this.inputSource = inputSource;
		input_stream = new FileLineMap(inputSource, reader, line, column);
		switchTo(lexState);
	}

	/**
	 * Gives the last amount characters back to input_stream so they are read again; nextToken uses
	 * the same call to return the characters the automaton read beyond the longest match.
	 */
	public final void backup(int amount) {
		input_stream.backup(amount);
	}

    /**
     * Selects which automaton nextToken runs. It starts as MAPLANG and changes through switchTo,
     * or by direct assignment when a skipped kind carries a new state.
     */
    LexicalState lexicalState = LexicalState.MAPLANG;

    /**
     * Looks the kind up in newLexicalStates and switches when there is an entry. The result is
     * true only when the state really changed: a null entry, or an entry equal to the current
     * state, gives false. The kind indexes the table directly, so it must be below the table's 63
     * entries.
     */
    boolean doLexicalStateSwitch(int tokenType) {
       LexicalState newLexState = newLexicalStates[tokenType];
       if (newLexState != null) {
         return switchTo(newLexState);
       } else {
         return false;
       }
     }

     /**
      * Uses the enum ordinal as the kind, so TokenType ordinals must line up with the kind numbers
      * that index newLexicalStates.
      */
     boolean doLexicalStateSwitch(TokenType tokenType) {
       return doLexicalStateSwitch(tokenType.ordinal());
     }

    // Lexical state to switch to after matching each token kind (null: stay)
    private static final LexicalState newLexicalStates[] = {
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        LexicalState.BLOCK_COMMENT_STATE,
        LexicalState.MAPLANG,
        null
    };

    /**
     * Pending run of unmatched characters. handleInvalidChar creates it on the first bad character
     * and extends it on each one after; getNextToken returns and clears it once a real token has
     * been read, so it is non-null only while a run is open.
     */
    private InvalidToken invalidToken;

    /**
     * Last token handed out on the normal path of getNextToken; it gives the next such token its
     * back link and receives that token as its forward link.
     */
    private Token previousToken;

	/**
	 * Changes the lexical state and reports whether it changed. Asking for the current state does
	 * nothing and returns false, which lets doLexicalStateSwitch tell a real switch from a repeat.
	 */
	public boolean switchTo(LexicalState lexState) {
		if (lexicalState != lexState) {
        	if (trace_enabled) LOGGER.info("Switching from lexical state " + lexicalState + " to " + lexState); //$NON-NLS-1$ //$NON-NLS-2$
        	lexicalState = lexState;
			return true;
		}
        return false;
    }

    /**
     * Returns the next token and links it to the one before. The loop goes on while nextToken
     * yields an InvalidToken, and because handleInvalidChar returns the same growing object each
     * time, consecutive bad characters end up in one token. Example: two backticks, which the
     * MAPLANG start state accepts in no way, make two nextToken calls that both return one
     * InvalidToken whose image grows to both characters; the loop ends at the first token that is
     * not invalid.
     */
    public Token getNextToken() {
        Token token = null;
        do {
            token = nextToken();
        } while(token instanceof InvalidToken);
        // A bad run came before this token. The run is returned now, linked forward to the token
        // just read, with that token linked back to it, and the field is cleared so that the next
        // run starts afresh.
        if (invalidToken != null) {
            invalidToken.setNextToken(token);
            token.setPreviousToken(invalidToken);
            Token it = invalidToken;
            invalidToken = null;
            return it;
        }
        // Normal path: link both ways to the previous token, which is null for the first token of
        // the input, then remember this one.
        token.setPreviousToken(previousToken);
        if (previousToken != null) previousToken.setNextToken(token);
        return previousToken = token;
    }

	/**
	 * Static helper that forwards to ParseException.addEscapes.
	 */
	public static String addEscapes(String s) {
		return ParseException.addEscapes(s);
	}


    /**
     * Moves the cursor so lexing resumes just after token t, and cuts off whatever tokens were
     * linked after it so they are lexed again. A null state keeps the current lexical state; a
     * non-null one is applied through switchTo.
     */
    void reset(Token t, LexicalState state) {
        input_stream.goTo(t.getEndLine(), t.getEndColumn());
        // Positioned on the last character of the token; move past it.
        input_stream.forward(1);
        // Drops both forward links of t, so the chain ends at t until new tokens are read.
        t.setNext(null);
        t.setNextToken(null);
        if (state != null) {
        	switchTo(state);
        }
    }
    /**
     * Resumes after t in the current lexical state.
     */
    void reset(Token t) {
         reset(t, null);
     }

    /**
     * Package access to the cursor that all lexing steps share.
     */
    FileLineMap getFileLineMap() {
        return input_stream;
    }
	/**
	 * Source name given to new InvalidTokens and returned by getInputSource. Every constructor
	 * sets it, and so does setInputSource.
	 */
	private String inputSource = "input";  //$NON-NLS-1$

	/**
	 * Automaton state sets reused for every token: nextStates collects the states live for the
	 * next code point, and currentStates holds those being evaluated for the current one. The
	 * moveNfa methods clear and refill both at each step, so nothing carries over between tokens.
	 */
	private BitSet nextStates = new BitSet();
	private BitSet currentStates = new BitSet();
	/**
	 * One bit per token kind: a matched kind whose bit is set here produces a Token in nextToken.
	 */
	private final static BitSet tokenSet = BitSet.valueOf(new long[]{1978987785977855L});
    /**
     * Kinds whose tokens are built but marked unparsed by instantiateToken.
     */
    private final static BitSet specialSet = BitSet.valueOf(new long[]{0L});
    /**
     * Kinds consumed without producing a token. nextToken lexes again after them and applies any
     * new lexical state the kind carries.
     */
    private final static BitSet skipSet = BitSet.valueOf(new long[]{9205357638345293824L});
	/**
	 * Current code point. beginToken sets it for the first character and each readChar inside
	 * moveNfa for the rest; -1 from beginToken means end of input.
	 */
	private int curChar;

    /**
     * Builds the end-of-input token with kind 0, reading its image and positions from input_stream
     * as for any other token; nextToken returns it at once.
     */
    private Token generateEOF() {
        matchedKind = 0;
        matchedType = TokenType.EOF;
        Token eof = fillToken();
        tokenLexicalActions();
        return eof;
    }

	/**
	 * Lexes one item starting at the cursor. It returns a Token for kinds in tokenSet or
	 * specialSet, loops again after kinds in skipSet, and otherwise passes the character to
	 * handleInvalidChar. Each path consumes at least one code point, except at end of input.
	 */
	private Token nextToken() {
        matchedToken = null;
		while(true) {
	        // Marks the start of a token and delivers its first code point.
	        curChar = input_stream.beginToken();

            // End of input is checked before any automaton runs, so the state functions never see
            // -1.
            if (curChar == -1) return generateEOF();
            // Kept because moveNfa overwrites curChar as it reads ahead; the no-match path
            // restores it.
            int firstChar = curChar;
	        switch(lexicalState) {
	            case MAPLANG:
	                // Integer.MAX_VALUE means no kind has been accepted yet. moveNfa lowers it
	                // when a state accepts, and matchedPos records where.
	                matchedKind = Integer.MAX_VALUE;
	                matchedType = null;
	                matchedPos = 0;
	                moveNfa_MAPLANG();
	                break;
	            case BLOCK_COMMENT_STATE:
	                matchedKind = Integer.MAX_VALUE;
	                matchedType = null;
	                matchedPos = 0;
	                moveNfa_BLOCK_COMMENT_STATE();
	                break;
	            default:
	                break;
	        }

	        // Some prefix matched.
	        if(matchedKind != Integer.MAX_VALUE)
	        {
	            // Returns the characters read past the match. charsRead counts every code point
	            // the run consumed, and matchedPos is the zero-based index of the last one in the
	            // match. Example: for ab+ in MAPLANG the run accepts kind 50 after a and again
	            // after b (matchedPos 1), then reads + with no live state and ends with charsRead
	            // 3, so backup(1) returns the + and the image is ab.
	            input_stream.backup(charsRead - matchedPos - 1);
	            // Builds a Token only for kinds listed in tokenSet or specialSet; other kinds
	            // leave matchedToken null.
	            if(tokenSet.get(matchedKind) || specialSet.get(matchedKind)) {
	                instantiateToken();
	            }

	            tokenLexicalActions();
                // A built token ends the call.
                if (matchedToken != null) {
                    break;
                }
                // Skipped kind: its text is already consumed, so lexing starts over at the cursor.
                if (skipSet.get(matchedKind)) {
                    if (newLexicalStates[matchedKind] != null) {
                        // Assigns the field directly rather than through switchTo, so no trace is
                        // logged for this switch.
                        lexicalState = newLexicalStates[matchedKind];
                    }
                    continue;
                }
			}
            // Nothing matched: rewind to just after the first character so that only this one is
            // consumed, and restore it for the invalid token. Example: a lone | sets state 504 but
            // accepts no kind; if a space follows, the run reads it, finds no live state and ends
            // with charsRead 2, so backup(1) keeps only the |.
            if (matchedKind == Integer.MAX_VALUE) {
                input_stream.backup(charsRead - 1);
                curChar = firstChar;
            }
            // Reached both when nothing matched and when a matched kind is neither built nor
            // skipped; the character joins the pending invalid run.
            matchedToken = handleInvalidChar(curChar);
            break;
		}

		return matchedToken;
	}

    /**
     * Adds one code point to the pending invalid run, creating the run on the first character. The
     * begin line and column are taken only when the run starts, while the end line and column move
     * to each added character, so one token spans the whole run. Positions are the cursor's end
     * line and column at the time of the call.
     */
    private InvalidToken handleInvalidChar(int ch) {
        int line = input_stream.getEndLine();
        int column = input_stream.getEndColumn();
        // Builds the text from a code point rather than a char, so a supplementary character
        // becomes its two-unit string.
        String img = new String(new int[] {ch}, 0, 1);
        if (invalidToken == null) {
            invalidToken = new InvalidToken(img, inputSource);
            invalidToken.setBeginLine(line);
            invalidToken.setBeginColumn(column);
        } else {
            invalidToken.setImage(invalidToken.getImage() + img);
        }
        invalidToken.setEndLine(line);
        invalidToken.setEndColumn(column);
        return invalidToken;
    }

	/**
	 * Creates the token for the current match, applies the lexical-state change listed for its
	 * kind, and marks the token unparsed when the kind is in specialSet. The switch happens here,
	 * before nextToken returns, so the following call already runs the new automaton.
	 */
	private void instantiateToken() {
        matchedToken = fillToken();
        matchedKind = matchedToken.getType().ordinal();
        if (newLexicalStates[matchedKind] != null) {
            switchTo(newLexicalStates[matchedKind]);
        }
        matchedToken.setUnparsed(specialSet.get(matchedKind));

	}

    private void tokenLexicalActions() {
        int matchedKind = this.matchedKind;
    }

	/**
	 * Reads the image and the begin and end positions from input_stream at the current cursor,
	 * which nextToken has already backed up to the end of the match. Token.newToken also receives
	 * this lexer.
	 */
	private Token fillToken()
	{
        String curTokenImage = input_stream.getImage();
        int beginLine = input_stream.getBeginLine();
        int beginColumn = input_stream.getBeginColumn();
        int endLine = input_stream.getEndLine();
        int endColumn = input_stream.getEndColumn();
        // matchedKind indexes TokenType.values(), so every kind the automata return must be a
        // valid ordinal.
        Token t = Token.newToken(TokenType.values()[matchedKind], curTokenImage, this);

        t.setBeginLine(beginLine);
        t.setEndLine(endLine);
        t.setBeginColumn(beginColumn);
        t.setEndColumn(endColumn);

        return t;
	}

    /**
     * Token built by the current call, or null when the match was skipped or not built.
     */
    private Token matchedToken;
	/**
	 * Zero-based index, within the current run, of the last code point of the longest match found
	 * so far.
	 */
	private int matchedPos;
	/**
	 * Code points consumed by the current automaton run, counting the first one that beginToken
	 * delivered.
	 */
	private int charsRead;
    /**
     * Kind of the longest match, or Integer.MAX_VALUE while nothing has matched. Among matches of
     * the same length the lower kind is kept.
     */
    private int matchedKind;
    /**
     * Running minimum of the kinds accepted at the current step inside moveNfa; it is reset to
     * Integer.MAX_VALUE after each recorded match so the next step starts clean.
     */
    private int kind;
    /**
     * Set alongside matchedKind; generateEOF sets it to EOF.
     */
    private TokenType matchedType;

	// NFA state functions: each returns the token kind matched in that state
	// (Integer.MAX_VALUE for none) and marks the states reachable on the next character.
	private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_MAPLANG;

/**
 * Live after a $ read in the start state. Each identifier character (#, $, digits, @, A to Z, _, a
 * to z) accepts kind 49 and stays here, and a backslash opens the escape chain 165, 545, 208, 569,
 * 529, which accepts 49 after the letter u and four hex digits. Example: $x ends as kind 49,
 * because 49 beats the 50 that state 23 offers for the same two characters, while $ alone stays
 * kind 50.
 */
static int NFA_COMPOSITE_MAPLANG_0(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	nextStates.set(0);
	if (kind > 49)
		kind = 49;
}
else if (cc == 92){

	nextStates.set(165);}
return kind;
}

static int NFA_COMPOSITE_MAPLANG_1(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 69
|| cc == 101){

	nextStates.set(34);}
else if (cc == 46){

	nextStates.set(344);}
return kind;
}

static int NFA_COMPOSITE_MAPLANG_2(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 45)
 nextStates.set(417);
else if (cc >= 48 && cc <= 57)
 nextStates.set(43);
return kind;
}

/**
 * Exponent digits of a float that needs an F or f suffix, reached from 12 or 821; the suffix
 * accepts 41. Example: 1.5e3 ends as kind 40 through states 344, 35, 34 and 11, while 1.5e3f ends
 * here as kind 41, which beats the 50 of the identifier path.
 */
static int NFA_COMPOSITE_MAPLANG_3(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 70
|| cc == 102){

	if (kind > 41)
		kind = 41;
}
else if (cc >= 48 && cc <= 57)
 nextStates.set(3);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_4(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 43
|| cc == 45)
 nextStates.set(507);
else if (cc >= 48 && cc <= 57)
 nextStates.set(507);
return kind;
}

/**
 * Identifier segment after a dot in a path. Identifier characters accept 50 and stay here, [ with
 * digits and ] continues through 574, 39 and 32, a dot returns to 20, and a backslash starts the
 * escape chain at 308. Example: a.b[2] is one kind-50 match of six characters.
 */
static int NFA_COMPOSITE_MAPLANG_5(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 92){

	nextStates.set(308);}
else if (cc == 91){

	nextStates.set(574);}
else if (cc == 46){

	nextStates.set(20);}
else if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	if (kind > 50)
		kind = 50;
	nextStates.set(5);
}
return kind;
}

static int NFA_COMPOSITE_MAPLANG_6(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(10);
else if (cc == 45)
 nextStates.set(365);
return kind;
}

/**
 * Body of a // comment entered through state 764. Any code point other than a line feed stays
 * here, and the line feed itself accepts kind 58, so that kind includes the newline.
 */
static int NFA_COMPOSITE_MAPLANG_7(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 10){

	if (kind > 58)
		kind = 58;}
else if (cc >= 0 && cc <= 9
|| cc >= 11 && cc <= 1114111)
 nextStates.set(7);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_8(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 39)
 nextStates.set(53);
else if (cc == 34)
 nextStates.set(29);
return kind;
}

/**
 * Integer digits that may end in L or l, accepting kind 38; digits alone accept nothing here,
 * since kind 37 comes from state 261. Example: 12L ends as 38, because state 23 gives only 50 for
 * the L.
 */
static int NFA_COMPOSITE_MAPLANG_9(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(9);
else if (cc == 76
|| cc == 108){

	if (kind > 38)
		kind = 38;
}
return kind;
}

/**
 * Digits that may take a D or d suffix: digits stay here, a dot goes to 793 for the fraction, and
 * the suffix accepts kind 40. Example: 3d ends as 40, beating the 50 from state 23.
 */
static int NFA_COMPOSITE_MAPLANG_10(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(10);
else if (cc == 46)
 nextStates.set(793);
else if (cc == 68
|| cc == 100){

	if (kind > 40)
		kind = 40;
}
return kind;
}

/**
 * Exponent digits reached after e or E and an optional sign: each digit accepts kind 40 and loops,
 * and a trailing D or d also accepts 40 and ends the path.
 */
static int NFA_COMPOSITE_MAPLANG_11(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 68
|| cc == 100){

	if (kind > 40)
		kind = 40;
}
else if (cc >= 48 && cc <= 57){

	if (kind > 40)
		kind = 40;
	nextStates.set(11);
}
return kind;
}

/**
 * After e or E on the path that needs an F or f suffix: an optional sign leads to 821 and a digit
 * to 3.
 */
static int NFA_COMPOSITE_MAPLANG_12(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 43
|| cc == 45)
 nextStates.set(821);
else if (cc >= 48 && cc <= 57)
 nextStates.set(3);
return kind;
}

/**
 * Index digits after [ on a path from state 23; ] accepts kind 50 and moves to 33, where a further
 * [ or a dot may follow.
 */
static int NFA_COMPOSITE_MAPLANG_13(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 93)
{
	nextStates.set(33);
	if (kind > 50)
		kind = 50;
}
else if (cc >= 48 && cc <= 57)
 nextStates.set(13);
return kind;
}

/**
 * Fraction digits on the D path, reached through 793; D or d accepts 40.
 */
static int NFA_COMPOSITE_MAPLANG_14(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 68
|| cc == 100){

	if (kind > 40)
		kind = 40;
}
else if (cc >= 48 && cc <= 57)
 nextStates.set(14);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_15(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 92)
 nextStates.set(616);
if (cc >= 0 && cc <= 38
|| cc >= 40 && cc <= 1114111)
 nextStates.set(53);
return kind;
}

/**
 * Digits before a dot that must be followed by more digits; the dot leads to 526, where each
 * fraction digit accepts kind 39. A dash at the start reaches this state through 800.
 */
static int NFA_COMPOSITE_MAPLANG_16(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 46)
 nextStates.set(526);
else if (cc >= 48 && cc <= 57)
 nextStates.set(16);
return kind;
}

/**
 * Identifier characters loop here, [ leads to 336 and a backslash to 113; this state accepts no
 * kind by itself.
 */
static int NFA_COMPOSITE_MAPLANG_17(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 91)
 nextStates.set(336);
else if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122)
	nextStates.set(17);
else if (cc == 92)
 nextStates.set(113);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_18(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(27);
else if (cc == 46)
 nextStates.set(551);
else if (cc == 45)
 nextStates.set(536);
if (cc == 45)
 nextStates.set(714);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_19(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 70
|| cc == 102){

	if (kind > 41)
		kind = 41;
}
else if (cc == 69
|| cc == 101)
 nextStates.set(12);
else if (cc == 46)
 nextStates.set(612);
return kind;
}

/**
 * After a dot in a path, the next segment must start with an identifier character (accepting 50
 * and moving to 5) or with a backslash escape through 308. Anything else ends the path, so a
 * trailing dot is not part of the match. Example: for a. followed by a space, the match stays a,
 * and backup(2) returns the dot and the space.
 */
static int NFA_COMPOSITE_MAPLANG_20(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 92){

	nextStates.set(308);}
else if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	if (kind > 50)
		kind = 50;
	nextStates.set(5);
}
return kind;
}

/**
 * Start state of MAPLANG, seeded by moveNfa_MAPLANG on the first step. Several checks return early
 * for one character, so every state that character needs must be set above its return; a check for
 * that character placed below the return would never run.
 */
static int NFA_COMPOSITE_MAPLANG_21(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
// Single characters such as } and ) accept their kind outright. Quotes open the string states 29
// and 53, | opens 504 for ||, and a backslash opens the escape chain 389, 129, 304, 467, 675,
// which accepts 50 after the letter u and four hex digits.
if (cc == 125)
 kind = 9;
else if (cc == 34)
 nextStates.set(29);
else if (cc == 42)
 kind = 3;
else if (cc == 13)
 kind = 56;
else if (cc == 91)
 kind = 10;
else if (cc == 124)
 nextStates.set(504);
else if (cc == 43)
 kind = 4;
else if (cc == 93)
 kind = 11;
else if (cc == 32)
 kind = 54;
else if (cc == 40)
 kind = 6;
else if (cc == 123)
 kind = 8;
else if (cc == 10)
 kind = 57;
else if (cc == 37){

	if (kind > 5)
		kind = 5;
}
else if (cc == 58)
 kind = 12;
else if (cc == 44)
 kind = 13;
else if (cc == 39)
 nextStates.set(53);
else if (cc == 59)
 kind = 18;
else if (cc == 92)
 nextStates.set(389);
else if (cc == 9)
 kind = 55;
else if (cc == 41)
 kind = 7;
// A dash starts many signed-number paths from here on (536, 800, 452, 109, 714, 365, 261, 417,
// 553) besides its one-character kind 2 below.
if (cc == 45)
 nextStates.set(536);
else if (cc == 33)
 nextStates.set(576);
// ! accepts kind 29 alone and leaves state 576, set just above, to accept 28 for !=; the return
// skips every later check.
if (cc == 33){

	if (kind > 29)
		kind = 29;
	return kind;
}
// @ accepts 19 but, as an identifier character, it does not return here and also starts the
// kind-50 path at 716, so @a ends as 50.
if (cc == 45)
 nextStates.set(800);
else if (cc == 64){

	if (kind > 19)
		kind = 19;
}
else if (cc == 62)
 nextStates.set(734);
// > accepts 23 and leaves state 734, set just above, for >=, which accepts 25.
if (cc == 62){

	if (kind > 23)
		kind = 23;
	return kind;
}
if (cc == 47)
 nextStates.set(764);
else if (cc == 38)
 nextStates.set(657);
// & accepts 20 alone; state 657, set above, turns && into kind 31.
if (cc == 38){

	if (kind > 20)
		kind = 20;
	return kind;
}
if (cc == 47)
 nextStates.set(690);
else if (cc == 46)
 nextStates.set(262);
if (cc == 45)
 nextStates.set(452);
else if (cc == 95){

	if (kind > 14)
		kind = 14;
}
// A digit opens state 261 and accepts kind 37 at once, which is why a single digit already ends as
// 37.
if (cc == 45)
 nextStates.set(109);
else if (cc >= 48 && cc <= 57)
{
	nextStates.set(261);
	if (kind > 37)
		kind = 37;
}
// - alone accepts kind 2, and longer matches through the signed-number states replace it. Example:
// -5 reaches kind 37 through state 261, so it is one token and not a dash followed by a digit.
if (cc == 45){

	if (kind > 2)
		kind = 2;
}
if (cc >= 48 && cc <= 57)
 nextStates.set(27);
// 0 also opens state 277, where x or X accepts kind 42 and hex digits go on in state 46. Example:
// 0x1F accepts 42 at each step after the x, beating the 50 from state 23.
if (cc == 48)
 nextStates.set(277);
else if (cc == 61){

	if (kind > 26)
		kind = 26;
}
// = accepts 26 and sets 206, which accepts 27 on a second =, so == is one token; the return keeps
// later checks from running for =.
if (cc == 61){

	nextStates.set(206);
	return kind;
}
if (cc == 60){

	if (kind > 22)
		kind = 22;
}
// < accepts 22 and sets 74, which accepts 24 for <=.
if (cc == 60){

	nextStates.set(74);
	return kind;
}
if (cc >= 48 && cc <= 57)
 nextStates.set(10);
if (cc == 46)
 nextStates.set(531);
if (cc >= 48 && cc <= 57)
 nextStates.set(16);
if (cc == 47)
 nextStates.set(736);
if (cc == 47){

	if (kind > 1)
		kind = 1;
	return kind;
}
if (cc == 45)
 nextStates.set(714);
if (cc >= 48 && cc <= 57)
 nextStates.set(9);
if (cc == 45)
 nextStates.set(365);
else if (cc == 36)
 nextStates.set(0);
if (cc == 46)
 nextStates.set(419);
if (cc == 45)
 nextStates.set(261);
else if (cc == 35){

	if (kind > 21)
		kind = 21;
}
if (cc == 45)
 nextStates.set(417);
// Every dash state has been set by this point; the return ends the processing of -.
if (cc == 45){

	nextStates.set(553);
	return kind;
}
// Any identifier character starts a path in state 23 with kind 50. Digits are in this class, so
// numeric kinds win only by being lower. Example: 12 gets 37 from state 261 and 50 from 23 at each
// step, and 37 is kept.
if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	nextStates.set(23);
	if (kind > 50)
		kind = 50;
}
// A digit returns here after also opening state 43, whose fraction and exponent paths end on kind
// 40.
if (cc >= 48 && cc <= 57){

	nextStates.set(43);
	return kind;
}
// . alone accepts 16; the states 531, 262, 419 and 551 opened for a dot give the leading-dot
// numbers and the two-dot kind 17. Example: .5 ends as 39 through 262, and .. ends as 17 through
// 419.
if (cc == 46){

	if (kind > 16)
		kind = 16;
}
if (cc == 46)
 nextStates.set(551);
return kind;
}

/**
 * Fraction digits after N. on the F path, reached through 612; F or f accepts 41, and e or E leads
 * to the exponent at 12.
 */
static int NFA_COMPOSITE_MAPLANG_22(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 70
|| cc == 102){

	if (kind > 41)
		kind = 41;
}
else if (cc == 69
|| cc == 101)
 nextStates.set(12);
else if (cc >= 48 && cc <= 57)
 nextStates.set(22);
return kind;
}

/**
 * Main identifier and path state: identifier characters accept 50 and stay, [ with digits and ]
 * continues through 811, 13 and 33, a dot leads to 20, and a backslash starts the escape chain at
 * 389.
 */
static int NFA_COMPOSITE_MAPLANG_23(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 92)
 nextStates.set(389);
else if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	if (kind > 50)
		kind = 50;
	nextStates.set(23);
}
else if (cc == 91)
 nextStates.set(811);
else if (cc == 46)
 nextStates.set(20);
return kind;
}

/**
 * Digits after a leading dot that end with F or f, accepting 41; .5f reaches it through 551.
 */
static int NFA_COMPOSITE_MAPLANG_24(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(24);
else if (cc == 70
|| cc == 102){

	if (kind > 41)
		kind = 41;
}
return kind;
}

static int NFA_COMPOSITE_MAPLANG_25(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 45)
 nextStates.set(800);
else if (cc >= 48 && cc <= 57)
 nextStates.set(16);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_26(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(9);
else if (cc == 45)
 nextStates.set(553);
return kind;
}

/**
 * Digits that can grow into an F-suffixed float: the fraction goes through 612, the exponent
 * through 12, and F or f accepts 41. Example: 2f ends as 41, beating the 50 from state 23.
 */
static int NFA_COMPOSITE_MAPLANG_27(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 70
|| cc == 102){

	if (kind > 41)
		kind = 41;
}
else if (cc == 69
|| cc == 101)
 nextStates.set(12);
else if (cc >= 48 && cc <= 57)
 nextStates.set(27);
else if (cc == 46)
 nextStates.set(612);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_28(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 45)
 nextStates.set(536);
else if (cc >= 48 && cc <= 57)
 nextStates.set(27);
return kind;
}

/**
 * Inside a double-quoted string: every code point but the double quote stays here, the closing
 * quote accepts 48, and a backslash also sets 95. Example: for a quoted a, backslash, quote, b,
 * the escaped quote accepts 48 for a moment, but 95 puts that quote back into 29, the run goes on,
 * and the final closing quote gives the longer match that is kept.
 */
static int NFA_COMPOSITE_MAPLANG_29(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 34)
{
	if (kind > 48)
		kind = 48;
}
else if (cc == 92)
 nextStates.set(95);
if (cc >= 0 && cc <= 33
|| cc >= 35 && cc <= 1114111)
 nextStates.set(29);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_30(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 45)
 nextStates.set(261);
else if (cc >= 48 && cc <= 57){

	if (kind > 37)
		kind = 37;
	nextStates.set(261);
}
return kind;
}

static int NFA_COMPOSITE_MAPLANG_31(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 46)
 nextStates.set(262);
else if (cc >= 48 && cc <= 57)
 nextStates.set(16);
else if (cc == 45)
 nextStates.set(109);
if (cc == 45)
 nextStates.set(800);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_32(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 91)
 nextStates.set(574);
else if (cc == 46)
 nextStates.set(20);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_33(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 91)
 nextStates.set(811);
else if (cc == 46)
 nextStates.set(20);
return kind;
}

/**
 * After e or E on the exponent path: an optional sign leads to 747, and a digit accepts 40 at once
 * and moves to 11.
 */
static int NFA_COMPOSITE_MAPLANG_34(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 43
|| cc == 45)
 nextStates.set(747);
else if (cc >= 48 && cc <= 57){

	if (kind > 40)
		kind = 40;
	nextStates.set(11);
}
return kind;
}

/**
 * Fraction digits after N. on the exponent path, reached through 344; e or E leads to 34.
 */
static int NFA_COMPOSITE_MAPLANG_35(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 69
|| cc == 101)
 nextStates.set(34);
else if (cc >= 48 && cc <= 57)
 nextStates.set(35);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_36(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 92)
 nextStates.set(95);
if (cc >= 0 && cc <= 33
|| cc >= 35 && cc <= 1114111)
 nextStates.set(29);
return kind;
}

/**
 * Index digits reached through 336; ] leads to 475, which allows another [.
 */
static int NFA_COMPOSITE_MAPLANG_37(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 93)
 nextStates.set(475);
else if (cc >= 48 && cc <= 57)
 nextStates.set(37);
return kind;
}

/**
 * Digits after a dot that end with D or d, kind 40; .5d reaches it through 531.
 */
static int NFA_COMPOSITE_MAPLANG_38(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 68
|| cc == 100){

	if (kind > 40)
		kind = 40;
}
else if (cc >= 48 && cc <= 57)
 nextStates.set(38);
return kind;
}

/**
 * Index digits after [ on the segment path from 5 or 32; ] accepts 50 and moves to 32.
 */
static int NFA_COMPOSITE_MAPLANG_39(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(39);
else if (cc == 93)
{
	nextStates.set(32);
	if (kind > 50)
		kind = 50;
}
return kind;
}

static int NFA_COMPOSITE_MAPLANG_40(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 45)
 nextStates.set(109);
else if (cc == 46)
 nextStates.set(262);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_41(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(41);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_42(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 92)
 nextStates.set(389);
else if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	if (kind > 50)
		kind = 50;
	nextStates.set(23);
}
return kind;
}

/**
 * Digits that may take a fraction through 344 or an exponent through 34; both paths end on kind
 * 40.
 */
static int NFA_COMPOSITE_MAPLANG_43(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 69
|| cc == 101)
 nextStates.set(34);
else if (cc >= 48 && cc <= 57)
 nextStates.set(43);
else if (cc == 46)
 nextStates.set(344);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_44(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 45)
 nextStates.set(452);
else if (cc == 46)
 nextStates.set(531);
return kind;
}

/**
 * Body of a comment opened by // through state 690. Any code point other than CR or LF accepts 59
 * and stays; LF or CR also accept 59 and end the body, and CR sets 245 so that a following LF
 * joins the match. Example: //a followed by LF ends as kind 58, since state 7 accepts that LF too
 * and 58 is lower; at end of input with no line feed the match stays 59.
 */
static int NFA_COMPOSITE_MAPLANG_45(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 0 && cc <= 9
|| cc >= 11 && cc <= 12
|| cc >= 14 && cc <= 1114111){

	if (kind > 59)
		kind = 59;
	nextStates.set(45);
}
else if (cc == 13)
 nextStates.set(245);
if (cc == 10
|| cc == 13){

	if (kind > 59)
		kind = 59;
}
return kind;
}

/**
 * Hex digits after 0x: each one accepts 42 and loops.
 */
static int NFA_COMPOSITE_MAPLANG_46(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 48)
 nextStates.set(277);
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102){

	if (kind > 42)
		kind = 42;
	nextStates.set(46);
}
return kind;
}

static int NFA_COMPOSITE_MAPLANG_47(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(47);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_48(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 45)
 nextStates.set(714);
else if (cc == 46)
 nextStates.set(551);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_49(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 70
|| cc == 102){

	if (kind > 41)
		kind = 41;
}
else if (cc == 69
|| cc == 101)
 nextStates.set(12);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_50(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122)
	nextStates.set(17);
else if (cc == 92)
 nextStates.set(113);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_51(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 13)
 nextStates.set(245);
if (cc == 10
|| cc == 13){

	if (kind > 59)
		kind = 59;
}
return kind;
}

static int NFA_COMPOSITE_MAPLANG_52(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 46)
 nextStates.set(793);
else if (cc == 68
|| cc == 100){

	if (kind > 40)
		kind = 40;
}
return kind;
}

/**
 * Inside a single-quoted string: every code point but the single quote stays here, the closing
 * quote accepts 48, and a backslash also sets 616 so an escaped quote stays inside the string.
 */
static int NFA_COMPOSITE_MAPLANG_53(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 39)
{
	if (kind > 48)
		kind = 48;
}
else if (cc == 92)
 nextStates.set(616);
if (cc >= 0 && cc <= 38
|| cc >= 40 && cc <= 1114111)
 nextStates.set(53);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_54(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc == 46)
 nextStates.set(531);
else if (cc == 45)
 nextStates.set(417);
else if (cc >= 48 && cc <= 57)
 nextStates.set(10);
if (cc >= 48 && cc <= 57)
 nextStates.set(43);
else if (cc == 45)
 nextStates.set(365);
if (cc == 45)
 nextStates.set(452);
return kind;
}

static int NFA_COMPOSITE_MAPLANG_55(int cc, BitSet nextStates)
{
int kind = Integer.MAX_VALUE;
if (cc >= 48 && cc <= 57)
 nextStates.set(55);
return kind;
}

static int NFA_MAPLANG_71(int cc, BitSet nextStates)
{
if (cc == 64)
	return 19;
return Integer.MAX_VALUE;
}

/**
 * Reached from < in the start state; = accepts 24, a longer match than the 22 of < alone.
 */
static int NFA_MAPLANG_74(int cc, BitSet nextStates)
{
if (cc == 61)
	return 24;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_87(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102){

	nextStates.set(5);
	return 50;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_89(int cc, BitSet nextStates)
{
if (cc == 43
|| cc == 45)
 nextStates.set(821);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_92(int cc, BitSet nextStates)
{
if (cc == 36)
 nextStates.set(0);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_94(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(94);
return Integer.MAX_VALUE;
}

/**
 * After a backslash in a double-quoted string, a double quote goes back into the string state 29
 * instead of ending it.
 */
static int NFA_MAPLANG_95(int cc, BitSet nextStates)
{
if (cc == 34)
 nextStates.set(29);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_103(int cc, BitSet nextStates)
{
if (cc == 91)
 nextStates.set(643);
return Integer.MAX_VALUE;
}

/**
 * Dash and dot: fraction digits continue in 262.
 */
static int NFA_MAPLANG_109(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(262);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_110(int cc, BitSet nextStates)
{
if (cc == 38)
	return 20;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_113(int cc, BitSet nextStates)
{
if (cc == 117)
 nextStates.set(207);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_121(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(662);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_122(int cc, BitSet nextStates)
{
if (cc >= 0 && cc <= 38
|| cc >= 40 && cc <= 1114111)
 nextStates.set(53);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_128(int cc, BitSet nextStates)
{
if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	nextStates.set(0);
	return 49;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_129(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(304);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_134(int cc, BitSet nextStates)
{
if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122)
	nextStates.set(17);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_140(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(417);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_151(int cc, BitSet nextStates)
{
if (cc == 91)
	return 10;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_159(int cc, BitSet nextStates)
{
if (cc == 32)
	return 54;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_161(int cc, BitSet nextStates)
{
if (cc == 95)
	return 14;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_165(int cc, BitSet nextStates)
{
if (cc == 117)
 nextStates.set(545);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_167(int cc, BitSet nextStates)
{
if (cc == 91)
 nextStates.set(574);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_170(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(714);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_171(int cc, BitSet nextStates)
{
if (cc == 44)
	return 13;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_172(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(365);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_176(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(261);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_177(int cc, BitSet nextStates)
{
if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	nextStates.set(5);
	return 50;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_178(int cc, BitSet nextStates)
{
if (cc == 70
|| cc == 102)
	return 41;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_184(int cc, BitSet nextStates)
{
if (cc == 34)
	return 48;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_186(int cc, BitSet nextStates)
{
if (cc == 46)
	return 16;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_194(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(526);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_202(int cc, BitSet nextStates)
{
if (cc == 93)
	return 11;
return Integer.MAX_VALUE;
}

/**
 * Second = of ==, accepting 27.
 */
static int NFA_MAPLANG_206(int cc, BitSet nextStates)
{
if (cc == 61)
	return 27;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_207(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(592);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_208(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(569);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_211(int cc, BitSet nextStates)
{
if (cc == 92)
 nextStates.set(616);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_218(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(50);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_230(int cc, BitSet nextStates)
{
if (cc == 59)
	return 18;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_235(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(612);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_242(int cc, BitSet nextStates)
{
if (cc == 91)
 nextStates.set(811);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_243(int cc, BitSet nextStates)
{
if (cc == 91)
 nextStates.set(477);
return Integer.MAX_VALUE;
}

/**
 * CR then LF inside a // comment: the LF accepts 59, so both line-ending characters join the
 * comment.
 */
static int NFA_MAPLANG_245(int cc, BitSet nextStates)
{
if (cc == 10)
	return 59;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_249(int cc, BitSet nextStates)
{
if (cc == 13)
	return 56;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_253(int cc, BitSet nextStates)
{
if (cc == 68
|| cc == 100)
	return 40;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_260(int cc, BitSet nextStates)
{
if (cc == 123)
	return 8;
return Integer.MAX_VALUE;
}

/**
 * Integer digits, also reached after a leading dash: each accepts 37 and loops.
 */
static int NFA_MAPLANG_261(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57){

	nextStates.set(261);
	return 37;}
return Integer.MAX_VALUE;
}

/**
 * Fraction digits after a dot at the start, or after a dash and dot through 109: each accepts 39.
 * Example: -.5 ends as 39.
 */
static int NFA_MAPLANG_262(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57){

	nextStates.set(262);
	return 39;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_268(int cc, BitSet nextStates)
{
if (cc == 92)
 nextStates.set(113);
return Integer.MAX_VALUE;
}

/**
 * x or X after a leading 0 accepts 42 at once, so 0x alone is already a kind-42 match.
 */
static int NFA_MAPLANG_277(int cc, BitSet nextStates)
{
if (cc == 88
|| cc == 120){

	nextStates.set(46);
	return 42;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_278(int cc, BitSet nextStates)
{
if (cc == 61)
 nextStates.set(206);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_284(int cc, BitSet nextStates)
{
if (cc == 92)
 nextStates.set(95);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_288(int cc, BitSet nextStates)
{
if (cc == 47)
	return 1;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_298(int cc, BitSet nextStates)
{
if (cc == 76
|| cc == 108)
	return 38;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_300(int cc, BitSet nextStates)
{
if (cc == 38)
 nextStates.set(657);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_304(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(467);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_308(int cc, BitSet nextStates)
{
if (cc == 117)
 nextStates.set(579);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_309(int cc, BitSet nextStates)
{
if (cc == 37)
	return 5;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_313(int cc, BitSet nextStates)
{
if (cc == 93)
{
	nextStates.set(33);
	return 50;
}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_317(int cc, BitSet nextStates)
{
if (cc == 10
|| cc == 13)
	return 59;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_318(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(47);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_323(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(87);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_329(int cc, BitSet nextStates)
{
if (cc == 35)
	return 21;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_334(int cc, BitSet nextStates)
{
if (cc >= 35 && cc <= 36 || cc >= 48 && cc <= 57 || cc >= 64 && cc <= 90 || cc == 95 || cc >= 97 && cc <= 122){

	nextStates.set(23);
	return 50;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_336(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(37);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_343(int cc, BitSet nextStates)
{
if (cc == 42)
	return 3;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_344(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(35);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_346(int cc, BitSet nextStates)
{
if (cc == 62)
 nextStates.set(734);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_347(int cc, BitSet nextStates)
{
if (cc == 92)
 nextStates.set(165);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_349(int cc, BitSet nextStates)
{
if (cc == 10)
	return 58;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_352(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(452);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_361(int cc, BitSet nextStates)
{
if (cc == 62)
	return 23;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_365(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(10);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_375(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(793);
return Integer.MAX_VALUE;
}

/**
 * Escape chain from the start state or state 23: u leads to 129, then three more hex steps through
 * 304 and 467 to 675.
 */
static int NFA_MAPLANG_389(int cc, BitSet nextStates)
{
if (cc == 117)
 nextStates.set(129);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_391(int cc, BitSet nextStates)
{
if (cc == 69
|| cc == 101)
 nextStates.set(34);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_410(int cc, BitSet nextStates)
{
if (cc >= 0 && cc <= 33
|| cc >= 35 && cc <= 1114111)
 nextStates.set(29);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_415(int cc, BitSet nextStates)
{
if (cc == 92)
 nextStates.set(308);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_416(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(416);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_417(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(43);
return Integer.MAX_VALUE;
}

/**
 * Second dot of .., accepting 17.
 */
static int NFA_MAPLANG_419(int cc, BitSet nextStates)
{
if (cc == 46)
	return 17;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_426(int cc, BitSet nextStates)
{
if (cc == 13)
 nextStates.set(245);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_428(int cc, BitSet nextStates)
{
if (cc == 33)
 nextStates.set(576);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_450(int cc, BitSet nextStates)
{
if (cc == 69
|| cc == 101)
 nextStates.set(12);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_452(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(531);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_462(int cc, BitSet nextStates)
{
if (cc == 88
|| cc == 120)
 nextStates.set(594);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_467(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(675);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_475(int cc, BitSet nextStates)
{
if (cc == 91)
 nextStates.set(336);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_477(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(55);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_480(int cc, BitSet nextStates)
{
if (cc == 47)
 nextStates.set(764);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_483(int cc, BitSet nextStates)
{
if (cc == 70
|| cc == 102)
	return 41;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_487(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102){

	nextStates.set(46);
	return 42;}
return Integer.MAX_VALUE;
}

/**
 * Second | of ||, accepting 30; a single | has no kind of its own.
 */
static int NFA_MAPLANG_504(int cc, BitSet nextStates)
{
if (cc == 124)
	return 30;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_507(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(507);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_512(int cc, BitSet nextStates)
{
if (cc == 92)
 nextStates.set(389);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_513(int cc, BitSet nextStates)
{
if (cc == 93)
{
	nextStates.set(32);
	return 50;
}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_515(int cc, BitSet nextStates)
{
if (cc == 125)
	return 9;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_516(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(516);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_520(int cc, BitSet nextStates)
{
if (cc >= 0 && cc <= 9
|| cc >= 11 && cc <= 1114111)
 nextStates.set(7);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_521(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(416);
return Integer.MAX_VALUE;
}

/**
 * Fraction digits of N.M reached through 16: each accepts 39.
 */
static int NFA_MAPLANG_526(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57){

	nextStates.set(526);
	return 39;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_529(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102){

	nextStates.set(0);
	return 49;}
return Integer.MAX_VALUE;
}

/**
 * A digit after a dot, or after a dash and dot through 452, moves to 38 for the D or d suffix.
 */
static int NFA_MAPLANG_531(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(38);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_535(int cc, BitSet nextStates)
{
if (cc == 45)
	return 2;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_536(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(27);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_540(int cc, BitSet nextStates)
{
if (cc == 10)
	return 57;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_544(int cc, BitSet nextStates)
{
if (cc == 61)
	return 26;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_545(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(208);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_548(int cc, BitSet nextStates)
{
if (cc == 47)
 nextStates.set(736);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_550(int cc, BitSet nextStates)
{
if (cc == 58)
	return 12;
return Integer.MAX_VALUE;
}

/**
 * A digit after a leading dot on the F path moves to 24.
 */
static int NFA_MAPLANG_551(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(24);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_553(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(9);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_564(int cc, BitSet nextStates)
{
if (cc == 68
|| cc == 100)
	return 40;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_569(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(529);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_574(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(39);
return Integer.MAX_VALUE;
}

/**
 * = after !, accepting 28.
 */
static int NFA_MAPLANG_576(int cc, BitSet nextStates)
{
if (cc == 61)
	return 28;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_579(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(746);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_588(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(800);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_590(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(516);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_592(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(121);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_594(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(594);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_599(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(109);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_611(int cc, BitSet nextStates)
{
if (cc == 60)
 nextStates.set(74);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_612(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(22);
return Integer.MAX_VALUE;
}

/**
 * After a backslash in single quotes, a single quote goes back into the string state 53 instead of
 * closing it.
 */
static int NFA_MAPLANG_616(int cc, BitSet nextStates)
{
if (cc == 39)
 nextStates.set(53);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_617(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(553);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_620(int cc, BitSet nextStates)
{
if (cc == 41)
	return 7;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_622(int cc, BitSet nextStates)
{
if (cc == 34)
 nextStates.set(29);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_631(int cc, BitSet nextStates)
{
if (cc == 48)
 nextStates.set(462);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_634(int cc, BitSet nextStates)
{
if (cc == 40)
	return 6;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_643(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(41);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_647(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(344);
return Integer.MAX_VALUE;
}

/**
 * Second & of &&, accepting 31.
 */
static int NFA_MAPLANG_657(int cc, BitSet nextStates)
{
if (cc == 38)
	return 31;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_662(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(17);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_671(int cc, BitSet nextStates)
{
if (cc == 45)
 nextStates.set(536);
return Integer.MAX_VALUE;
}

/**
 * Fourth hex digit of an escape reached from the start state or state 23: it accepts 50 and
 * returns to 23, so the escape counts as an identifier character.
 */
static int NFA_MAPLANG_675(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102){

	nextStates.set(23);
	return 50;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_680(int cc, BitSet nextStates)
{
if (cc == 93)
 nextStates.set(475);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_686(int cc, BitSet nextStates)
{
if (cc == 43
|| cc == 45)
 nextStates.set(507);
return Integer.MAX_VALUE;
}

/**
 * Second slash on the path that ends anywhere: accepts 59 and starts the comment body in state 45.
 */
static int NFA_MAPLANG_690(int cc, BitSet nextStates)
{
if (cc == 47){

	nextStates.set(45);
	return 59;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_692(int cc, BitSet nextStates)
{
if (cc == 60)
	return 22;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_702(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(419);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_705(int cc, BitSet nextStates)
{
if (cc == 39)
 nextStates.set(53);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_714(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(551);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_716(int cc, BitSet nextStates)
{
if (cc >= 0 && cc <= 9
|| cc >= 11 && cc <= 12
|| cc >= 14 && cc <= 1114111){

	nextStates.set(45);
	return 59;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_733(int cc, BitSet nextStates)
{
if (cc == 43
|| cc == 45)
 nextStates.set(747);
return Integer.MAX_VALUE;
}

/**
 * = after >, accepting 25.
 */
static int NFA_MAPLANG_734(int cc, BitSet nextStates)
{
if (cc == 61)
	return 25;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_736(int cc, BitSet nextStates)
{
if (cc == 42)
	return 60;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_746(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57 || cc >= 65 && cc <= 70 || cc >= 97 && cc <= 102)
 nextStates.set(323);
return Integer.MAX_VALUE;
}

/**
 * Signed exponent: a digit accepts 40 and goes on in 11.
 */
static int NFA_MAPLANG_747(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57){

	nextStates.set(11);
	return 40;}
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_749(int cc, BitSet nextStates)
{
if (cc == 39)
	return 48;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_751(int cc, BitSet nextStates)
{
if (cc == 48)
 nextStates.set(277);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_754(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(94);
return Integer.MAX_VALUE;
}

/**
 * Second slash on the path that ends on a line feed: enters state 7.
 */
static int NFA_MAPLANG_764(int cc, BitSet nextStates)
{
if (cc == 47)
 nextStates.set(7);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_765(int cc, BitSet nextStates)
{
if (cc == 46)
 nextStates.set(20);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_771(int cc, BitSet nextStates)
{
if (cc == 9)
	return 55;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_780(int cc, BitSet nextStates)
{
if (cc == 124)
 nextStates.set(504);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_783(int cc, BitSet nextStates)
{
if (cc == 43)
	return 4;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_787(int cc, BitSet nextStates)
{
if (cc == 47)
 nextStates.set(690);
return Integer.MAX_VALUE;
}

/**
 * A digit after N. on the D path moves to 14.
 */
static int NFA_MAPLANG_793(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(14);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_796(int cc, BitSet nextStates)
{
if (cc == 33)
	return 29;
return Integer.MAX_VALUE;
}

/**
 * After a dash, digits move to 16 for the N.M form.
 */
static int NFA_MAPLANG_800(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(16);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_808(int cc, BitSet nextStates)
{
if (cc == 68
|| cc == 100)
	return 40;
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_810(int cc, BitSet nextStates)
{
if (cc == 69
|| cc == 101)
 nextStates.set(4);
return Integer.MAX_VALUE;
}

/**
 * Index start after [ in state 23: a digit is required and moves to 13.
 */
static int NFA_MAPLANG_811(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(13);
return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_815(int cc, BitSet nextStates)
{
if (cc == 91)
 nextStates.set(318);
return Integer.MAX_VALUE;
}

/**
 * Signed exponent on the F path: digits go on in 3.
 */
static int NFA_MAPLANG_821(int cc, BitSet nextStates)
{
if (cc >= 48 && cc <= 57)
 nextStates.set(3);
return Integer.MAX_VALUE;
}

static {
	// Fills the MAPLANG state table when the class loads, before any lexer can call
	// moveNfa_MAPLANG.
	NFA_FUNCTIONS_MAPLANG_init();
}
/**
 * Maps each state index to its function. The table is sparse and indexes with no assignment stay
 * null, so every state index a function can set in nextStates must be registered here, or
 * moveNfa_MAPLANG would call a null entry.
 */
private static void NFA_FUNCTIONS_MAPLANG_init()
{
	// Length 822 covers the highest state index any function sets, 821.
	NFA_FUNCTIONS_MAPLANG = new ToIntBiFunction[822];
	NFA_FUNCTIONS_MAPLANG[0] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_0;
	NFA_FUNCTIONS_MAPLANG[1] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_1;
	NFA_FUNCTIONS_MAPLANG[2] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_2;
	NFA_FUNCTIONS_MAPLANG[3] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_3;
	NFA_FUNCTIONS_MAPLANG[4] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_4;
	NFA_FUNCTIONS_MAPLANG[5] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_5;
	NFA_FUNCTIONS_MAPLANG[6] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_6;
	NFA_FUNCTIONS_MAPLANG[7] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_7;
	NFA_FUNCTIONS_MAPLANG[8] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_8;
	NFA_FUNCTIONS_MAPLANG[9] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_9;
	NFA_FUNCTIONS_MAPLANG[10] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_10;
	NFA_FUNCTIONS_MAPLANG[11] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_11;
	NFA_FUNCTIONS_MAPLANG[12] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_12;
	NFA_FUNCTIONS_MAPLANG[13] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_13;
	NFA_FUNCTIONS_MAPLANG[14] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_14;
	NFA_FUNCTIONS_MAPLANG[15] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_15;
	NFA_FUNCTIONS_MAPLANG[16] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_16;
	NFA_FUNCTIONS_MAPLANG[17] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_17;
	NFA_FUNCTIONS_MAPLANG[18] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_18;
	NFA_FUNCTIONS_MAPLANG[19] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_19;
	NFA_FUNCTIONS_MAPLANG[20] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_20;
	NFA_FUNCTIONS_MAPLANG[21] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_21;
	NFA_FUNCTIONS_MAPLANG[22] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_22;
	NFA_FUNCTIONS_MAPLANG[23] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_23;
	NFA_FUNCTIONS_MAPLANG[24] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_24;
	NFA_FUNCTIONS_MAPLANG[25] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_25;
	NFA_FUNCTIONS_MAPLANG[26] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_26;
	NFA_FUNCTIONS_MAPLANG[27] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_27;
	NFA_FUNCTIONS_MAPLANG[28] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_28;
	NFA_FUNCTIONS_MAPLANG[29] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_29;
	NFA_FUNCTIONS_MAPLANG[30] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_30;
	NFA_FUNCTIONS_MAPLANG[31] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_31;
	NFA_FUNCTIONS_MAPLANG[32] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_32;
	NFA_FUNCTIONS_MAPLANG[33] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_33;
	NFA_FUNCTIONS_MAPLANG[34] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_34;
	NFA_FUNCTIONS_MAPLANG[35] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_35;
	NFA_FUNCTIONS_MAPLANG[36] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_36;
	NFA_FUNCTIONS_MAPLANG[37] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_37;
	NFA_FUNCTIONS_MAPLANG[38] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_38;
	NFA_FUNCTIONS_MAPLANG[39] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_39;
	NFA_FUNCTIONS_MAPLANG[40] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_40;
	NFA_FUNCTIONS_MAPLANG[41] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_41;
	NFA_FUNCTIONS_MAPLANG[42] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_42;
	NFA_FUNCTIONS_MAPLANG[43] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_43;
	NFA_FUNCTIONS_MAPLANG[44] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_44;
	NFA_FUNCTIONS_MAPLANG[45] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_45;
	NFA_FUNCTIONS_MAPLANG[46] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_46;
	NFA_FUNCTIONS_MAPLANG[47] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_47;
	NFA_FUNCTIONS_MAPLANG[48] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_48;
	NFA_FUNCTIONS_MAPLANG[49] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_49;
	NFA_FUNCTIONS_MAPLANG[50] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_50;
	NFA_FUNCTIONS_MAPLANG[51] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_51;
	NFA_FUNCTIONS_MAPLANG[52] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_52;
	NFA_FUNCTIONS_MAPLANG[53] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_53;
	NFA_FUNCTIONS_MAPLANG[54] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_54;
	NFA_FUNCTIONS_MAPLANG[55] = ExprLangLexer::NFA_COMPOSITE_MAPLANG_55;
	NFA_FUNCTIONS_MAPLANG[71] = ExprLangLexer::NFA_MAPLANG_71;
	NFA_FUNCTIONS_MAPLANG[74] = ExprLangLexer::NFA_MAPLANG_74;
	NFA_FUNCTIONS_MAPLANG[87] = ExprLangLexer::NFA_MAPLANG_87;
	NFA_FUNCTIONS_MAPLANG[89] = ExprLangLexer::NFA_MAPLANG_89;
	NFA_FUNCTIONS_MAPLANG[92] = ExprLangLexer::NFA_MAPLANG_92;
	NFA_FUNCTIONS_MAPLANG[94] = ExprLangLexer::NFA_MAPLANG_94;
	NFA_FUNCTIONS_MAPLANG[95] = ExprLangLexer::NFA_MAPLANG_95;
	NFA_FUNCTIONS_MAPLANG[103] = ExprLangLexer::NFA_MAPLANG_103;
	NFA_FUNCTIONS_MAPLANG[109] = ExprLangLexer::NFA_MAPLANG_109;
	NFA_FUNCTIONS_MAPLANG[110] = ExprLangLexer::NFA_MAPLANG_110;
	NFA_FUNCTIONS_MAPLANG[113] = ExprLangLexer::NFA_MAPLANG_113;
	NFA_FUNCTIONS_MAPLANG[121] = ExprLangLexer::NFA_MAPLANG_121;
	NFA_FUNCTIONS_MAPLANG[122] = ExprLangLexer::NFA_MAPLANG_122;
	NFA_FUNCTIONS_MAPLANG[128] = ExprLangLexer::NFA_MAPLANG_128;
	NFA_FUNCTIONS_MAPLANG[129] = ExprLangLexer::NFA_MAPLANG_129;
	NFA_FUNCTIONS_MAPLANG[134] = ExprLangLexer::NFA_MAPLANG_134;
	NFA_FUNCTIONS_MAPLANG[140] = ExprLangLexer::NFA_MAPLANG_140;
	NFA_FUNCTIONS_MAPLANG[151] = ExprLangLexer::NFA_MAPLANG_151;
	NFA_FUNCTIONS_MAPLANG[159] = ExprLangLexer::NFA_MAPLANG_159;
	NFA_FUNCTIONS_MAPLANG[161] = ExprLangLexer::NFA_MAPLANG_161;
	NFA_FUNCTIONS_MAPLANG[165] = ExprLangLexer::NFA_MAPLANG_165;
	NFA_FUNCTIONS_MAPLANG[167] = ExprLangLexer::NFA_MAPLANG_167;
	NFA_FUNCTIONS_MAPLANG[170] = ExprLangLexer::NFA_MAPLANG_170;
	NFA_FUNCTIONS_MAPLANG[171] = ExprLangLexer::NFA_MAPLANG_171;
	NFA_FUNCTIONS_MAPLANG[172] = ExprLangLexer::NFA_MAPLANG_172;
	NFA_FUNCTIONS_MAPLANG[176] = ExprLangLexer::NFA_MAPLANG_176;
	NFA_FUNCTIONS_MAPLANG[177] = ExprLangLexer::NFA_MAPLANG_177;
	NFA_FUNCTIONS_MAPLANG[178] = ExprLangLexer::NFA_MAPLANG_178;
	NFA_FUNCTIONS_MAPLANG[184] = ExprLangLexer::NFA_MAPLANG_184;
	NFA_FUNCTIONS_MAPLANG[186] = ExprLangLexer::NFA_MAPLANG_186;
	NFA_FUNCTIONS_MAPLANG[194] = ExprLangLexer::NFA_MAPLANG_194;
	NFA_FUNCTIONS_MAPLANG[202] = ExprLangLexer::NFA_MAPLANG_202;
	NFA_FUNCTIONS_MAPLANG[206] = ExprLangLexer::NFA_MAPLANG_206;
	NFA_FUNCTIONS_MAPLANG[207] = ExprLangLexer::NFA_MAPLANG_207;
	NFA_FUNCTIONS_MAPLANG[208] = ExprLangLexer::NFA_MAPLANG_208;
	NFA_FUNCTIONS_MAPLANG[211] = ExprLangLexer::NFA_MAPLANG_211;
	NFA_FUNCTIONS_MAPLANG[218] = ExprLangLexer::NFA_MAPLANG_218;
	NFA_FUNCTIONS_MAPLANG[230] = ExprLangLexer::NFA_MAPLANG_230;
	NFA_FUNCTIONS_MAPLANG[235] = ExprLangLexer::NFA_MAPLANG_235;
	NFA_FUNCTIONS_MAPLANG[242] = ExprLangLexer::NFA_MAPLANG_242;
	NFA_FUNCTIONS_MAPLANG[243] = ExprLangLexer::NFA_MAPLANG_243;
	NFA_FUNCTIONS_MAPLANG[245] = ExprLangLexer::NFA_MAPLANG_245;
	NFA_FUNCTIONS_MAPLANG[249] = ExprLangLexer::NFA_MAPLANG_249;
	NFA_FUNCTIONS_MAPLANG[253] = ExprLangLexer::NFA_MAPLANG_253;
	NFA_FUNCTIONS_MAPLANG[260] = ExprLangLexer::NFA_MAPLANG_260;
	NFA_FUNCTIONS_MAPLANG[261] = ExprLangLexer::NFA_MAPLANG_261;
	NFA_FUNCTIONS_MAPLANG[262] = ExprLangLexer::NFA_MAPLANG_262;
	NFA_FUNCTIONS_MAPLANG[268] = ExprLangLexer::NFA_MAPLANG_268;
	NFA_FUNCTIONS_MAPLANG[277] = ExprLangLexer::NFA_MAPLANG_277;
	NFA_FUNCTIONS_MAPLANG[278] = ExprLangLexer::NFA_MAPLANG_278;
	NFA_FUNCTIONS_MAPLANG[284] = ExprLangLexer::NFA_MAPLANG_284;
	NFA_FUNCTIONS_MAPLANG[288] = ExprLangLexer::NFA_MAPLANG_288;
	NFA_FUNCTIONS_MAPLANG[298] = ExprLangLexer::NFA_MAPLANG_298;
	NFA_FUNCTIONS_MAPLANG[300] = ExprLangLexer::NFA_MAPLANG_300;
	NFA_FUNCTIONS_MAPLANG[304] = ExprLangLexer::NFA_MAPLANG_304;
	NFA_FUNCTIONS_MAPLANG[308] = ExprLangLexer::NFA_MAPLANG_308;
	NFA_FUNCTIONS_MAPLANG[309] = ExprLangLexer::NFA_MAPLANG_309;
	NFA_FUNCTIONS_MAPLANG[313] = ExprLangLexer::NFA_MAPLANG_313;
	NFA_FUNCTIONS_MAPLANG[317] = ExprLangLexer::NFA_MAPLANG_317;
	NFA_FUNCTIONS_MAPLANG[318] = ExprLangLexer::NFA_MAPLANG_318;
	NFA_FUNCTIONS_MAPLANG[323] = ExprLangLexer::NFA_MAPLANG_323;
	NFA_FUNCTIONS_MAPLANG[329] = ExprLangLexer::NFA_MAPLANG_329;
	NFA_FUNCTIONS_MAPLANG[334] = ExprLangLexer::NFA_MAPLANG_334;
	NFA_FUNCTIONS_MAPLANG[336] = ExprLangLexer::NFA_MAPLANG_336;
	NFA_FUNCTIONS_MAPLANG[343] = ExprLangLexer::NFA_MAPLANG_343;
	NFA_FUNCTIONS_MAPLANG[344] = ExprLangLexer::NFA_MAPLANG_344;
	NFA_FUNCTIONS_MAPLANG[346] = ExprLangLexer::NFA_MAPLANG_346;
	NFA_FUNCTIONS_MAPLANG[347] = ExprLangLexer::NFA_MAPLANG_347;
	NFA_FUNCTIONS_MAPLANG[349] = ExprLangLexer::NFA_MAPLANG_349;
	NFA_FUNCTIONS_MAPLANG[352] = ExprLangLexer::NFA_MAPLANG_352;
	NFA_FUNCTIONS_MAPLANG[361] = ExprLangLexer::NFA_MAPLANG_361;
	NFA_FUNCTIONS_MAPLANG[365] = ExprLangLexer::NFA_MAPLANG_365;
	NFA_FUNCTIONS_MAPLANG[375] = ExprLangLexer::NFA_MAPLANG_375;
	NFA_FUNCTIONS_MAPLANG[389] = ExprLangLexer::NFA_MAPLANG_389;
	NFA_FUNCTIONS_MAPLANG[391] = ExprLangLexer::NFA_MAPLANG_391;
	NFA_FUNCTIONS_MAPLANG[410] = ExprLangLexer::NFA_MAPLANG_410;
	NFA_FUNCTIONS_MAPLANG[415] = ExprLangLexer::NFA_MAPLANG_415;
	NFA_FUNCTIONS_MAPLANG[416] = ExprLangLexer::NFA_MAPLANG_416;
	NFA_FUNCTIONS_MAPLANG[417] = ExprLangLexer::NFA_MAPLANG_417;
	NFA_FUNCTIONS_MAPLANG[419] = ExprLangLexer::NFA_MAPLANG_419;
	NFA_FUNCTIONS_MAPLANG[426] = ExprLangLexer::NFA_MAPLANG_426;
	NFA_FUNCTIONS_MAPLANG[428] = ExprLangLexer::NFA_MAPLANG_428;
	NFA_FUNCTIONS_MAPLANG[450] = ExprLangLexer::NFA_MAPLANG_450;
	NFA_FUNCTIONS_MAPLANG[452] = ExprLangLexer::NFA_MAPLANG_452;
	NFA_FUNCTIONS_MAPLANG[462] = ExprLangLexer::NFA_MAPLANG_462;
	NFA_FUNCTIONS_MAPLANG[467] = ExprLangLexer::NFA_MAPLANG_467;
	NFA_FUNCTIONS_MAPLANG[475] = ExprLangLexer::NFA_MAPLANG_475;
	NFA_FUNCTIONS_MAPLANG[477] = ExprLangLexer::NFA_MAPLANG_477;
	NFA_FUNCTIONS_MAPLANG[480] = ExprLangLexer::NFA_MAPLANG_480;
	NFA_FUNCTIONS_MAPLANG[483] = ExprLangLexer::NFA_MAPLANG_483;
	NFA_FUNCTIONS_MAPLANG[487] = ExprLangLexer::NFA_MAPLANG_487;
	NFA_FUNCTIONS_MAPLANG[504] = ExprLangLexer::NFA_MAPLANG_504;
	NFA_FUNCTIONS_MAPLANG[507] = ExprLangLexer::NFA_MAPLANG_507;
	NFA_FUNCTIONS_MAPLANG[512] = ExprLangLexer::NFA_MAPLANG_512;
	NFA_FUNCTIONS_MAPLANG[513] = ExprLangLexer::NFA_MAPLANG_513;
	NFA_FUNCTIONS_MAPLANG[515] = ExprLangLexer::NFA_MAPLANG_515;
	NFA_FUNCTIONS_MAPLANG[516] = ExprLangLexer::NFA_MAPLANG_516;
	NFA_FUNCTIONS_MAPLANG[520] = ExprLangLexer::NFA_MAPLANG_520;
	NFA_FUNCTIONS_MAPLANG[521] = ExprLangLexer::NFA_MAPLANG_521;
	NFA_FUNCTIONS_MAPLANG[526] = ExprLangLexer::NFA_MAPLANG_526;
	NFA_FUNCTIONS_MAPLANG[529] = ExprLangLexer::NFA_MAPLANG_529;
	NFA_FUNCTIONS_MAPLANG[531] = ExprLangLexer::NFA_MAPLANG_531;
	NFA_FUNCTIONS_MAPLANG[535] = ExprLangLexer::NFA_MAPLANG_535;
	NFA_FUNCTIONS_MAPLANG[536] = ExprLangLexer::NFA_MAPLANG_536;
	NFA_FUNCTIONS_MAPLANG[540] = ExprLangLexer::NFA_MAPLANG_540;
	NFA_FUNCTIONS_MAPLANG[544] = ExprLangLexer::NFA_MAPLANG_544;
	NFA_FUNCTIONS_MAPLANG[545] = ExprLangLexer::NFA_MAPLANG_545;
	NFA_FUNCTIONS_MAPLANG[548] = ExprLangLexer::NFA_MAPLANG_548;
	NFA_FUNCTIONS_MAPLANG[550] = ExprLangLexer::NFA_MAPLANG_550;
	NFA_FUNCTIONS_MAPLANG[551] = ExprLangLexer::NFA_MAPLANG_551;
	NFA_FUNCTIONS_MAPLANG[553] = ExprLangLexer::NFA_MAPLANG_553;
	NFA_FUNCTIONS_MAPLANG[564] = ExprLangLexer::NFA_MAPLANG_564;
	NFA_FUNCTIONS_MAPLANG[569] = ExprLangLexer::NFA_MAPLANG_569;
	NFA_FUNCTIONS_MAPLANG[574] = ExprLangLexer::NFA_MAPLANG_574;
	NFA_FUNCTIONS_MAPLANG[576] = ExprLangLexer::NFA_MAPLANG_576;
	NFA_FUNCTIONS_MAPLANG[579] = ExprLangLexer::NFA_MAPLANG_579;
	NFA_FUNCTIONS_MAPLANG[588] = ExprLangLexer::NFA_MAPLANG_588;
	NFA_FUNCTIONS_MAPLANG[590] = ExprLangLexer::NFA_MAPLANG_590;
	NFA_FUNCTIONS_MAPLANG[592] = ExprLangLexer::NFA_MAPLANG_592;
	NFA_FUNCTIONS_MAPLANG[594] = ExprLangLexer::NFA_MAPLANG_594;
	NFA_FUNCTIONS_MAPLANG[599] = ExprLangLexer::NFA_MAPLANG_599;
	NFA_FUNCTIONS_MAPLANG[611] = ExprLangLexer::NFA_MAPLANG_611;
	NFA_FUNCTIONS_MAPLANG[612] = ExprLangLexer::NFA_MAPLANG_612;
	NFA_FUNCTIONS_MAPLANG[616] = ExprLangLexer::NFA_MAPLANG_616;
	NFA_FUNCTIONS_MAPLANG[617] = ExprLangLexer::NFA_MAPLANG_617;
	NFA_FUNCTIONS_MAPLANG[620] = ExprLangLexer::NFA_MAPLANG_620;
	NFA_FUNCTIONS_MAPLANG[622] = ExprLangLexer::NFA_MAPLANG_622;
	NFA_FUNCTIONS_MAPLANG[631] = ExprLangLexer::NFA_MAPLANG_631;
	NFA_FUNCTIONS_MAPLANG[634] = ExprLangLexer::NFA_MAPLANG_634;
	NFA_FUNCTIONS_MAPLANG[643] = ExprLangLexer::NFA_MAPLANG_643;
	NFA_FUNCTIONS_MAPLANG[647] = ExprLangLexer::NFA_MAPLANG_647;
	NFA_FUNCTIONS_MAPLANG[657] = ExprLangLexer::NFA_MAPLANG_657;
	NFA_FUNCTIONS_MAPLANG[662] = ExprLangLexer::NFA_MAPLANG_662;
	NFA_FUNCTIONS_MAPLANG[671] = ExprLangLexer::NFA_MAPLANG_671;
	NFA_FUNCTIONS_MAPLANG[675] = ExprLangLexer::NFA_MAPLANG_675;
	NFA_FUNCTIONS_MAPLANG[680] = ExprLangLexer::NFA_MAPLANG_680;
	NFA_FUNCTIONS_MAPLANG[686] = ExprLangLexer::NFA_MAPLANG_686;
	NFA_FUNCTIONS_MAPLANG[690] = ExprLangLexer::NFA_MAPLANG_690;
	NFA_FUNCTIONS_MAPLANG[692] = ExprLangLexer::NFA_MAPLANG_692;
	NFA_FUNCTIONS_MAPLANG[702] = ExprLangLexer::NFA_MAPLANG_702;
	NFA_FUNCTIONS_MAPLANG[705] = ExprLangLexer::NFA_MAPLANG_705;
	NFA_FUNCTIONS_MAPLANG[714] = ExprLangLexer::NFA_MAPLANG_714;
	NFA_FUNCTIONS_MAPLANG[716] = ExprLangLexer::NFA_MAPLANG_716;
	NFA_FUNCTIONS_MAPLANG[733] = ExprLangLexer::NFA_MAPLANG_733;
	NFA_FUNCTIONS_MAPLANG[734] = ExprLangLexer::NFA_MAPLANG_734;
	NFA_FUNCTIONS_MAPLANG[736] = ExprLangLexer::NFA_MAPLANG_736;
	NFA_FUNCTIONS_MAPLANG[746] = ExprLangLexer::NFA_MAPLANG_746;
	NFA_FUNCTIONS_MAPLANG[747] = ExprLangLexer::NFA_MAPLANG_747;
	NFA_FUNCTIONS_MAPLANG[749] = ExprLangLexer::NFA_MAPLANG_749;
	NFA_FUNCTIONS_MAPLANG[751] = ExprLangLexer::NFA_MAPLANG_751;
	NFA_FUNCTIONS_MAPLANG[754] = ExprLangLexer::NFA_MAPLANG_754;
	NFA_FUNCTIONS_MAPLANG[764] = ExprLangLexer::NFA_MAPLANG_764;
	NFA_FUNCTIONS_MAPLANG[765] = ExprLangLexer::NFA_MAPLANG_765;
	NFA_FUNCTIONS_MAPLANG[771] = ExprLangLexer::NFA_MAPLANG_771;
	NFA_FUNCTIONS_MAPLANG[780] = ExprLangLexer::NFA_MAPLANG_780;
	NFA_FUNCTIONS_MAPLANG[783] = ExprLangLexer::NFA_MAPLANG_783;
	NFA_FUNCTIONS_MAPLANG[787] = ExprLangLexer::NFA_MAPLANG_787;
	NFA_FUNCTIONS_MAPLANG[793] = ExprLangLexer::NFA_MAPLANG_793;
	NFA_FUNCTIONS_MAPLANG[796] = ExprLangLexer::NFA_MAPLANG_796;
	NFA_FUNCTIONS_MAPLANG[800] = ExprLangLexer::NFA_MAPLANG_800;
	NFA_FUNCTIONS_MAPLANG[808] = ExprLangLexer::NFA_MAPLANG_808;
	NFA_FUNCTIONS_MAPLANG[810] = ExprLangLexer::NFA_MAPLANG_810;
	NFA_FUNCTIONS_MAPLANG[811] = ExprLangLexer::NFA_MAPLANG_811;
	NFA_FUNCTIONS_MAPLANG[815] = ExprLangLexer::NFA_MAPLANG_815;
	NFA_FUNCTIONS_MAPLANG[821] = ExprLangLexer::NFA_MAPLANG_821;
}

/**
 * Runs the MAPLANG automaton from start state 21 over the code point beginToken delivered, reading
 * ahead until no state is live. At each step every live state's function gets the code point, the
 * lowest kind returned is recorded with the step index as matchedPos, and the states they set
 * become the next step's live set. The run stops on an empty set or at end of input, leaving the
 * longest match in matchedKind and matchedPos and the count consumed in charsRead.
 */
private final void moveNfa_MAPLANG()
{
	// charsRead 0 marks the first step, which uses curChar from beginToken instead of reading.
	charsRead = 0;
	kind = Integer.MAX_VALUE;
	do {
		currentStates.clear();
		if (charsRead == 0) {
			// Only the start state is live on the first step.
			currentStates.set(21);
		}
		else {
			// Later steps evaluate the states that the previous step set.
			currentStates.or(nextStates);
			int retval = input_stream.readChar();
			// End of input stops the run without counting a character, so charsRead equals the
			// code points actually consumed. Example: ab at end of input ends with charsRead 2 and
			// matchedPos 1, so nextToken backs up nothing.
			if (retval < 0) return;
			curChar = retval;
		}
		// Cleared only after its contents were copied into currentStates, so the functions fill it
		// afresh.
		nextStates.clear();
		// Visits live states in ascending index order. The order does not change the result, since
		// kinds combine by minimum and state sets by union.
		for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive + 1)) {
			ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
			int returnedKind = func.applyAsInt(curChar, nextStates);
			// The lower kind wins among states accepting at the same length, the same rule the
			// composite functions apply inside with their kind > n tests.
			kind = Math.min(returnedKind, kind);
		}
		// A kind accepted at this step is a longer match than any earlier one, so it replaces
		// matchedKind even when the earlier kind was lower. Example: for -5, step 0 records kind 2
		// and step 1 replaces it with 37.
		if (kind != Integer.MAX_VALUE)
		{
			matchedKind = kind;
			matchedPos = charsRead;
			// Cleared so that the next step's minimum starts over.
			kind = Integer.MAX_VALUE;
		}
		charsRead++;
	} while (!nextStates.isEmpty());
}

	/**
	 * Start state of BLOCK_COMMENT_STATE: every code point accepts kind 62, and a star also sets
	 * state 1.
	 */
	static int NFA_COMPOSITE_BLOCK_COMMENT_STATE_0(int cc, BitSet nextStates)
	{
	int kind = Integer.MAX_VALUE;
	if (cc >= 0 && cc <= 1114111){

		if (kind > 62)
			kind = 62;
	}
	if (cc == 42)
	 nextStates.set(1);
	return kind;
	}

/**
 * A slash after a star accepts 61, which newLexicalStates maps back to MAPLANG. Example: for a
 * star then a slash the run accepts 62 at the star and 61 at the slash, so the two-character
 * kind-61 match wins; for a star then x, the x finds no live state and backup(1) leaves a
 * one-character kind-62 match.
 */
static int NFA_BLOCK_COMMENT_STATE_1(int cc, BitSet nextStates)
{
if (cc == 47)
	return 61;
return Integer.MAX_VALUE;
}

/**
 * Accepts kind 62 for any code point.
 */
static int NFA_BLOCK_COMMENT_STATE_2(int cc, BitSet nextStates)
{
if (cc >= 0 && cc <= 1114111)
	return 62;
return Integer.MAX_VALUE;
}

/**
 * A star leads to state 1, where a slash closes the comment.
 */
static int NFA_BLOCK_COMMENT_STATE_6(int cc, BitSet nextStates)
{
if (cc == 42)
 nextStates.set(1);
return Integer.MAX_VALUE;
}

/**
 * Declared without an initializer ahead of its static block, so no field initializer overwrites
 * the array the block builds.
 */
private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_BLOCK_COMMENT_STATE;
static {
	NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init();
}
/**
 * Sparse table of length 7; indexes 3 to 5 stay null.
 */
private static void NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init()
{
	NFA_FUNCTIONS_BLOCK_COMMENT_STATE = new ToIntBiFunction[7];
	NFA_FUNCTIONS_BLOCK_COMMENT_STATE[0] = ExprLangLexer::NFA_COMPOSITE_BLOCK_COMMENT_STATE_0;
	NFA_FUNCTIONS_BLOCK_COMMENT_STATE[1] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_1;
	NFA_FUNCTIONS_BLOCK_COMMENT_STATE[2] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_2;
	NFA_FUNCTIONS_BLOCK_COMMENT_STATE[6] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_6;
}

/**
 * Same stepping as moveNfa_MAPLANG, with start state 0 and this state's table. Each run matches
 * either a single code point as kind 62 or a star followed by a slash as kind 61.
 */
private final void moveNfa_BLOCK_COMMENT_STATE()
{
	charsRead = 0;
	kind = Integer.MAX_VALUE;
	do {
		currentStates.clear();
		if (charsRead == 0) {
			// Start state 0 is the only live state on the first step.
			currentStates.set(0);
		}
		else {
			currentStates.or(nextStates);
			int retval = input_stream.readChar();
			// End of input right after a star leaves that single star as the kind-62 match.
			if (retval < 0) return;
			curChar = retval;
		}
		nextStates.clear();
		for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive + 1)) {
			ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_BLOCK_COMMENT_STATE[nextActive];
			int returnedKind = func.applyAsInt(curChar, nextStates);
			kind = Math.min(returnedKind, kind);
		}
		if (kind != Integer.MAX_VALUE)
		{
			matchedKind = kind;
			matchedPos = charsRead;
			kind = Integer.MAX_VALUE;
		}
		charsRead++;
	} while (!nextStates.isEmpty());
}
}
