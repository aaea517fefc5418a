package org.talend.maplang.el.parser;

import java.io.Reader;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

/**
 * Lexer for the expression language. Each lexical state is an NFA held as a table of state
 * functions. Every token is found by running the table from a fixed start state over a BitSet of
 * live states. The longest accepted prefix wins, and among accepts at the same length the lowest
 * kind number wins. Per-token scratch lives in instance fields, so one instance must be driven by
 * one thread at a time.
 */
public class ExprLangLexer implements ExprLangConstants {
	/**
	 * Only switchTo writes to this logger, and only while trace_enabled is true, so no other path
	 * in the lexer produces log output.
	 */
	private static final Logger LOGGER = Logger.getLogger("ExprLangParser");

	/**
	 * Checked only in switchTo. While it is false, lexical-state changes happen silently and no
	 * message string is built.
	 */
	private boolean trace_enabled = false;
	/**
	 * Assigned in every constructor; setInputSource and reset rely on it being non-null.
	 */
	FileLineMap input_stream;

	/**
	 * Returns the name last set by a constructor or by setInputSource. The constructors that take
	 * no name pass "input".
	 */
	public String getInputSource() {
		return inputSource;
	}

	/**
	 * Keeps the lexer's name and the FileLineMap's name in step, so tokens and position lookups
	 * report the same source.
	 */
	public void setInputSource(String source) {
		this.inputSource = source;
		input_stream.setInputSource(source);
	}

	public ExprLangLexer(CharSequence chars) {
		this("input", chars);
	}

	public ExprLangLexer(String inputSource, CharSequence chars) {
		this(inputSource, chars, LexicalState.MAPLANG, 1, 1);
	}

	/**
	 * line and column give the position of the first character, 1-based in the shorter
	 * constructors. lexicalState already starts as MAPLANG, so switchTo here only changes anything
	 * when a different state is passed.
	 */
	public ExprLangLexer(String inputSource, CharSequence chars, LexicalState lexState, int line, int column) {
		// Set before the FileLineMap is built. handleInvalidChar later passes this field to every
		// InvalidToken it creates, so the name in force at that moment is the one invalid tokens
		// carry.
		this.inputSource = inputSource;
		// The FileLineMap owns the characters and the token window that beginToken, readChar,
		// backup, getImage and the position getters work on. Every token image and every line and
		// column the lexer reports comes from this one object.
		input_stream = new FileLineMap(inputSource, chars, line, column);
		switchTo(lexState);
	}

	public ExprLangLexer(Reader reader) {
		this("input", reader, LexicalState.MAPLANG, 1, 1);
	}

	/**
	 * Same defaults as the Reader constructor above, but with a name chosen by the caller.
	 */
	public ExprLangLexer(String inputSource, Reader reader) {
		this(inputSource, reader, LexicalState.MAPLANG, 1, 1);
	}

	/**
	 * Reader counterpart of the CharSequence constructor above; same defaults and same start-state
	 * rule.
	 */
	public ExprLangLexer(String inputSource, Reader reader, LexicalState lexState, int line, int column) {
		this.inputSource = inputSource;
		// Plays the same role as in the CharSequence constructor. Only the source of the
		// characters differs.
		input_stream = new FileLineMap(inputSource, reader, line, column);
		switchTo(lexState);
	}

	/**
	 * Makes the same FileLineMap call that nextToken uses to give back characters the NFA read
	 * past the end of a match.
	 */
	public final void backup(int amount) {
		input_stream.backup(amount);
	}

	/**
	 * Chooses which NFA table nextToken runs. switchTo changes it, and the skip path in nextToken
	 * also assigns it directly.
	 */
	LexicalState lexicalState = LexicalState.MAPLANG;
	/**
	 * Looks up the state to enter after kind tokenType. A kind at or past the length of
	 * newLexicalStates throws ArrayIndexOutOfBoundsException. Returns true only when the state
	 * actually changed.
	 */
	boolean doLexicalStateSwitch(int tokenType) {
		// Only kind 59 (to BLOCK_COMMENT_STATE) and kind 60 (to MAPLANG) have entries. Every other
		// kind from 0 to 61 reads null, so the call returns false for them.
		LexicalState newLexState = newLexicalStates[tokenType];
		if (newLexState != null)
			return switchTo(newLexState);
		return false;
	}

	boolean doLexicalStateSwitch(TokenType tokenType) {
		// Relies on TokenType ordinals being identical to the kind numbers used by the NFA tables.
		return doLexicalStateSwitch(tokenType.ordinal());
	}

	// Lexical state to enter after matching each token kind, or null to stay
	private static final LexicalState[] newLexicalStates = { null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, null,
			LexicalState.BLOCK_COMMENT_STATE, LexicalState.MAPLANG, null};

	/**
	 * Returns false and logs nothing when already in lexState, so callers can use the result to
	 * tell whether a switch happened.
	 */
	public boolean switchTo(LexicalState lexState) {
		// LexicalState values are compared by reference, which is exact for enum constants.
		// Calling this again with the current state is therefore a cheap no-op.
		if (lexicalState != lexState) {
			if (trace_enabled)
				LOGGER.info("Switching from lexical state " + lexicalState + " to " + lexState);
			lexicalState = lexState;
			return true;
		}
		return false;
	}

	/**
	 * Pending run of unmatched characters. It is non-null only between the first bad character and
	 * the next real token.
	 */
	private InvalidToken invalidToken;
	/**
	 * Last token handed out by getNextToken, used to chain previous/next links.
	 */
	private Token previousToken;
	/**
	 * Index, within the current attempt, of the last character of the longest match so far. Index
	 * 0 is the character returned by beginToken.
	 */
	private int matchedPos;
	/**
	 * Number of characters the current NFA run has consumed, counting the first.
	 */
	private int charsRead;
	/**
	 * Kind of the longest match found so far, or Integer.MAX_VALUE when there is none. It indexes
	 * tokenSet, specialSet, skipSet, newLexicalStates and TokenType.values(), so every kind an NFA
	 * can return must be a valid index into all of them.
	 */
	private int matchedKind;
	/**
	 * Lowest kind accepted at the current NFA step only. moveNfa resets it at the start of each
	 * run and after each recorded accept, so kinds from one position never mix with those of the
	 * next.
	 */
	private int kind;
	/**
	 * Set by instantiateToken or handleInvalidChar. A matched kind that leaves it null is either
	 * skipped or falls through to the invalid-character path in nextToken.
	 */
	private Token matchedToken;
	private TokenType matchedType;

	/**
	 * Returns tokens in order and links each to the one before. nextToken returns the same
	 * InvalidToken object for every bad character in a row, so the loop ends on the first real
	 * token or EOF.
	 */
	public Token getNextToken() {
		Token token = null;

		// Runs of invalid characters are accumulated into a single InvalidToken
		do {
			token = nextToken();
		} while (token instanceof InvalidToken);

		// When a run of bad characters ended, the run is returned now and the real token that
		// ended it is linked as its next token. That real token is not returned by this call, and
		// previousToken is left unchanged on this path.
		if (invalidToken != null) {
			// Example with "^^x": two passes grow one InvalidToken to "^^", the third pass returns
			// the "x" token, and this branch returns "^^" with "x" linked as its next token.
			invalidToken.setNextToken(token);
			token.setPreviousToken(invalidToken);
			// Cleared before returning, so the next bad character starts a new InvalidToken
			// instead of extending one that has already been handed out.
			var it = invalidToken;
			invalidToken = null;
			return it;
		}

		// Normal path: link in both directions and remember the token for the next call.
		token.setPreviousToken(previousToken);
		// previousToken is null only before the first token is handed out. The first token
		// therefore gets a null previous link, and nothing links forward to it until the next
		// call.
		if (previousToken  != null) {
			previousToken.setNextToken(token);
		}
		previousToken = token;
		return token;
	}

	/**
	 * Stateless pass-through to ParseException.addEscapes. It needs no lexer instance and touches
	 * no lexer field.
	 */
	public static String addEscapes(String s) {
		return ParseException.addEscapes(s);
	}

	/**
	 * Re-positions the input just past t and clears t's forward links, so lexing restarts after t.
	 * state, when non-null, is entered before the next token is read.
	 */
	void reset(Token t, LexicalState state) {
		// t's end line and column must refer to this lexer's own input, because they are passed
		// straight to the FileLineMap's goTo.
		input_stream.goTo(t.getEndLine(), t.getEndColumn());
		input_stream.forward(1);
		// Both the setNext link and the setNextToken link are cleared. getNextToken itself only
		// sets links through setNextToken and setPreviousToken.
		t.setNext(null);
		t.setNextToken(null);
		// previousToken and any pending InvalidToken are left unchanged. The next getNextToken
		// therefore links its token to the last token handed out, which is t only if t was that
		// token.
		if (state != null)
			switchTo(state);
	}

	/**
	 * Passes null, so lexing resumes in whatever lexical state is current.
	 */
	void reset(Token t) {
		reset(t, null);
	}

	/**
	 * Returns the lexer's own FileLineMap reference, so any position change made through it also
	 * affects where the next beginToken starts.
	 */
	FileLineMap getFileLineMap() {
		return input_stream;
	}

	/**
	 * Every constructor path assigns this field, so this initializer value is always replaced
	 * before any token is built.
	 */
	private String inputSource = "input";
	/**
	 * Live states for the next character. It is filled by the state functions and copied into
	 * currentStates at the start of each step.
	 */
	private BitSet nextStates = new BitSet();
	/**
	 * States being stepped for the current character. Both sets are reused across tokens and
	 * across both lexical states.
	 */
	private BitSet currentStates = new BitSet();

	/**
	 * Bit n set means kind n becomes a Token. This table, specialSet and skipSet are all indexed
	 * by the same kind numbers as newLexicalStates.
	 */
	private static final BitSet tokenSet = BitSet.valueOf(new long[] { 989493892956159L });
	/**
	 * A kind in this set is still instantiated, and instantiateToken then flags the token with
	 * setUnparsed(true).
	 */
	private static final BitSet specialSet = BitSet.valueOf(new long[] { 0L });
	/**
	 * Kinds that are matched and then dropped; nextToken loops again after them.
	 */
	private static final BitSet skipSet = BitSet.valueOf(new long[] { 4602678819172646912L });

	/**
	 * Current input as a Unicode code point (0 to 1114111), not a char, so supplementary
	 * characters are one step. It is -1 from beginToken at end of input.
	 */
	private int curChar;

	/**
	 * Filled by the static block below. That block must stay after these declarations: static
	 * initializers run in text order, and these "= null" initializers would otherwise wipe the
	 * tables.
	 */
	@SuppressWarnings("unchecked")
	private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_MAPLANG = null;

	/**
	 * Filled by NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init. It uses the same layout and the same
	 * null-slot rule as the MAPLANG table.
	 */
	@SuppressWarnings("unchecked")
	private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_BLOCK_COMMENT_STATE = null;

	static {
		// Both tables are built once, when the class is initialized and before any lexer exists.
		// All instances share them. They hold only static method references, so sharing needs no
		// locking.
		NFA_FUNCTIONS_MAPLANG_init();
		NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init();
	}

	/**
	 * EOF is kind 0 and gets the usual position fields from the current token start. It goes
	 * through the same action hook as other tokens.
	 */
	private Token generateEOF() {
		// fillToken takes the type from TokenType.values()[matchedKind], not from matchedType, so
		// this 0 decides the EOF token's type.
		matchedKind = 0;
		matchedType = TokenType.EOF;
		// Built directly rather than through instantiateToken, so EOF causes no lexical-state
		// switch and gets no unparsed flag.
		final Token eof = fillToken();
		tokenLexicalActions();
		return eof;
	}

	/**
	 * Tries one token from the current position. A skipped kind restarts the attempt at the new
	 * position. Any other outcome ends with a Token, an InvalidToken or EOF.
	 */
	private Token nextToken() {
		// Cleared first, so a token left over from the previous call cannot make a skipped match
		// look like a finished token.
		matchedToken = null;
		// Skipped tokens restart the loop; anything else ends it
		EOFLoop: for (;;) {
			// Marks the token start and consumes the first character. -1 here means nothing is
			// left, so EOF is produced before any NFA runs.
			curChar = input_stream.beginToken();
			// End of input is checked before the lexical state, so reaching the end inside
			// BLOCK_COMMENT_STATE also yields a plain EOF token.
			if (curChar == -1)
				return generateEOF();
			switch (lexicalState) {
			case MAPLANG:
				// Integer.MAX_VALUE is the "nothing accepted" sentinel. Every state function
				// returns it when it does not accept.
				matchedKind = Integer.MAX_VALUE;
				matchedType = null;
				// matchedPos is read only when an accept was recorded, and any recorded accept
				// overwrites this 0 first.
				matchedPos = 0;
				// On return, charsRead, matchedPos and matchedKind describe the whole run. curChar
				// now holds the last code point read, not the first.
				moveNfa_MAPLANG();
				break;
			case BLOCK_COMMENT_STATE:
				matchedKind = Integer.MAX_VALUE;
				matchedType = null;
				matchedPos = 0;
				// In this table state 0 accepts kind 61 on every code point, so every attempt here
				// matches at least one character. Only kinds 60 and 61 are ever returned.
				moveNfa_BLOCK_COMMENT_STATE();
				break;
			default:
				break;
			}
			// Push back what the NFA read past the end of the longest match. Example: after 5
			// characters (charsRead 5) with the last accept at index 2, the token is 3 characters
			// and 5 - 2 - 1 = 2 characters are returned to the input.
			if (matchedKind != Integer.MAX_VALUE) {
				input_stream.backup(charsRead - matchedPos - 1);
				// Only token and special kinds become objects. instantiateToken also applies the
				// kind's state switch.
				if (tokenSet.get(matchedKind) || specialSet.get(matchedKind))
					instantiateToken();
				tokenLexicalActions();
				if (matchedToken != null) {
					// A token or special kind ends the attempt here without touching any pending
					// InvalidToken. getNextToken is what joins the two.
					break EOFLoop;
				}
				// Skipped kinds never reach instantiateToken, so their state switch is applied
				// here. The assignment bypasses switchTo and its trace logging.
				if (skipSet.get(matchedKind)) {
					if (newLexicalStates[matchedKind] != null)
						lexicalState = newLexicalStates[matchedKind];
					// The restart calls beginToken again, so skipped characters belong to no token
					// image and the next match begins right after them.
					continue EOFLoop;
				}
			}
			// Reached when nothing matched, or when the matched kind is in none of tokenSet,
			// specialSet and skipSet. The NFA may have read past the first character (a lone "|"
			// arms "||"), so step back to just after it and report that first character.
			if (matchedKind == Integer.MAX_VALUE && charsRead > 1) {
				input_stream.backup(charsRead - 1);
				// The first code point is re-read from the image because the NFA steps overwrote
				// curChar with the later characters.
				curChar = input_stream.getImage().codePointAt(0);
			}
			// One code point is added to the pending InvalidToken per pass. Everything after that
			// character is lexed again on the next attempt.
			matchedToken = handleInvalidChar(curChar);
			break EOFLoop;
		}
		// Each break leaves matchedToken non-null. At the first break it is the built token; at
		// the second it is the InvalidToken.
		return matchedToken;
	}

	/**
	 * Grows the pending InvalidToken by one code point. The begin position is fixed by the first
	 * bad character and the end moves with each one. Three bad characters in a row therefore give
	 * one InvalidToken with a three-character image spanning all three.
	 */
	private InvalidToken handleInvalidChar(int ch) {
		// Read after nextToken has stepped the input back, so this is the position of the bad
		// character itself.
		int line = input_stream.getEndLine();
		int column = input_stream.getEndColumn();
		// Built from the code point, so a supplementary character becomes its two-char surrogate
		// pair rather than a truncated char.
		String img = new String(new int[] {ch}, 0, 1);
		if (invalidToken == null) {
			// The first bad character of a run fixes the token's source name and its begin line
			// and column.
			invalidToken = new InvalidToken(img, inputSource);
			invalidToken.setBeginLine(line);
			invalidToken.setBeginColumn(column);
		} else {
			// Appends rather than replaces, so the image keeps every character of the run in input
			// order.
			invalidToken.setImage(invalidToken.getImage() + img);
		}
		invalidToken.setEndLine(line);
		invalidToken.setEndColumn(column);
		return invalidToken;
	}

	/**
	 * Re-reads the kind from the token's own type, then applies that kind's state switch.
	 * specialSet membership is recorded as the unparsed flag.
	 */
	private void instantiateToken() {
		// fillToken reads matchedKind, so the kind the NFA recorded decides the token type.
		matchedToken = fillToken();
		// When newToken keeps the type it was given, this gives back the same number fillToken
		// used.
		matchedKind = matchedToken.getType().ordinal();
		// Goes through switchTo, unlike the skip path, so the trace message is logged here when
		// tracing is on. Example: a token of kind 59 moves the lexer into BLOCK_COMMENT_STATE
		// before the next attempt.
		if (newLexicalStates[matchedKind] != null)
			switchTo(newLexicalStates[matchedKind]);
		matchedToken.setUnparsed(specialSet.get(matchedKind));
	}

	/**
	 * No kind has an action; every kind falls to default. Both the EOF path and the token path
	 * still call this.
	 */
	private void tokenLexicalActions() {
		int jjmatchedKind = matchedKind;
		switch (jjmatchedKind) {
		default:
			break;
		}
	}

	/**
	 * Image and span come from the input's current token window, so this must run after the backup
	 * in nextToken and before the next beginToken.
	 */
	private Token fillToken() {
		// All five values are read from the same token window before the Token exists, so the
		// image and the span always describe the same characters.
		final String curTokenImage = input_stream.getImage();
		final int beginLine = input_stream.getBeginLine();
		final int beginColumn = input_stream.getBeginColumn();
		final int endLine = input_stream.getEndLine();
		final int endColumn = input_stream.getEndColumn();
		// matchedKind indexes TokenType.values(), so every kind the tables return must be below
		// the number of TokenType constants.
		final Token t = Token.newToken(TokenType.values()[matchedKind], curTokenImage, this);

		t.setBeginLine(beginLine);
		t.setEndLine(endLine);
		t.setBeginColumn(beginColumn);
		t.setEndColumn(endColumn);

		return t;
	}

	/**
	 * A state function steps one NFA state on curChar. It sets successor states in nextStates and
	 * returns the lowest kind it accepts at this character, or Integer.MAX_VALUE. Where a function
	 * returns early for a character, every set for that character must come before that return, or
	 * those successors are lost.
	 */
	static int NFA_COMPOSITE_MAPLANG_0(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 0 is entered from 398, on a digit after a '[' that follows a name in state 32 or
		// 7. A ']' closes the index with kind 49 and moves to 7. Example: "a.b[2]" is one kind 49
		// match of six characters.
		if (curChar == 93) {
			nextStates.set(7);
			kind = Math.min(kind, 49);
			return kind;
		}
		// More digits keep the index open without accepting. With no ']', as in "a.b[12" followed
		// by a space, the match falls back to the shorter kind 49 prefix "a.b".
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(0);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_1(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 1 holds exponent digits, reached through 18 or 431. Each digit accepts 39, and a
		// final 'd' or 'D' accepts 39 and ends the run. Example: in "2e10d", position 4 ('d') is
		// accepted as 39 here, while state 8 offers only 49.
		if (curChar == 68 || curChar == 100) {
			kind = Math.min(kind, 39);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(1);
			kind = Math.min(kind, 39);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_2(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 46) {
			nextStates.set(298);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(349);
		}
		if (curChar == 45) {
			nextStates.set(666);
		}
		if (curChar == 45) {
			nextStates.set(120);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(48);
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(51);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_3(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(3);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_4(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 4 is reached from 603, after digits, a '.' and one digit, as in "1.25". It accepts
		// nothing itself; kind 38 for that text comes through state 457.
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(4);
			return kind;
		}
		// An 'e' or 'E' hands over to state 18, so a fraction such as "1.5e3" can go on to accept
		// 39 through state 1.
		if (curChar == 69 || curChar == 101) {
			nextStates.set(18);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_5(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(5);
			return kind;
		}
		if (curChar == 93) {
			nextStates.set(366);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_6(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 43 || curChar == 45) {
			nextStates.set(239);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(239);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_7(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 7 follows a ']' that closes an index opened from state 32. A '.' or '[' lets the
		// name continue, so "a.b[1].c" is one kind 49 match. Any other character ends the run at
		// the ']'.
		if (curChar == 46) {
			nextStates.set(11);
			return kind;
		}
		if (curChar == 91) {
			nextStates.set(398);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_8(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 8 is the main name state. '.' goes to 11 and '[' to 623, neither of which accepts.
		// Example: for "a." followed by a space, the last accept is at position 0, so nextToken
		// backs up 3 - 0 - 1 = 2 characters and "a" alone is the token.
		if (curChar == 46) {
			nextStates.set(11);
			return kind;
		}
		if (curChar == 91) {
			nextStates.set(623);
			return kind;
		}
		// Each further name character stays in state 8 and accepts 49, so "ab1_" is a single
		// 4-character match.
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(8);
			kind = Math.min(kind, 49);
			return kind;
		}
		// A backslash starts the chain 282, 385, 128, 303, 463. The chain takes a 'u' and then
		// four hex digits, one per state, and returns to state 8 with kind 49.
		if (curChar == 92) {
			nextStates.set(282);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_9(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 9 holds index digits after 623, that is, after a '[' that directly follows a
		// state-8 name. A ']' accepts 49 and moves to 38, so "a[0]" and "a[0][1]" are single kind
		// 49 matches.
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(9);
			return kind;
		}
		if (curChar == 93) {
			nextStates.set(38);
			kind = Math.min(kind, 49);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_10(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// Each hex digit after "0x" stays in state 10 and accepts 41. State 8, started by the
		// leading '0', runs alongside. Example: in "0x1G", the 'G' ends state 10 but state 8
		// accepts it, so the 4-character match is kind 49.
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(10);
			kind = Math.min(kind, 41);
		}
		if (curChar == 48) {
			nextStates.set(289);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_11(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 11 follows a '.' after a name. A backslash starts the second escape chain, 584,
		// 307, 571, 741, 321, which takes a 'u' and four hex digits and lands in state 32 with
		// kind 49.
		if (curChar == 92) {
			nextStates.set(584);
			return kind;
		}
		// Any name character moves to 32 and accepts 49. This is what makes "a.b" one kind 49
		// match rather than three tokens.
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(32);
			kind = Math.min(kind, 49);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_12(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 12 is reached from 670, after a leading '.' (or "-.") and one digit. Only 'f' or
		// 'F' accepts here, giving kind 40 for ".5f", while ".5" itself is accepted as 38 through
		// 425.
		if (curChar == 70 || curChar == 102) {
			kind = Math.min(kind, 40);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(12);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_13(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 46) {
			nextStates.set(603);
			return kind;
		}
		if (curChar == 69 || curChar == 101) {
			nextStates.set(18);
		}
		return kind;
	}

	/**
	 * Start state of MAPLANG. Each character's successors are scattered through the body, and the
	 * order of the early returns decides which of them take effect. For example, '-' reaches no
	 * return: it accepts kind 2 and sets ten successors, from 349 through 120.
	 */
	static int NFA_COMPOSITE_MAPLANG_14(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// A double quote only arms state 31. With no closing quote and no escaped quote before end
		// of input, nothing is accepted, and the quote alone becomes invalid input.
		if (curChar == 34) {
			nextStates.set(31);
			return kind;
		}
		// Single-character operators such as '(' return at once with their kind and arm nothing,
		// so the NFA stops after this one step.
		if (curChar == 40) {
			kind = Math.min(kind, 6);
			return kind;
		}
		if (curChar == 92) {
			nextStates.set(282);
			return kind;
		}
		// LF, tab, space and CR each have their own kind here (56, 54, 53 and 55), always as a
		// one-character match.
		if (curChar == 10) {
			kind = Math.min(kind, 56);
			return kind;
		}
		if (curChar == 59) {
			kind = Math.min(kind, 17);
			return kind;
		}
		if (curChar == 41) {
			kind = Math.min(kind, 7);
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
		if (curChar == 39) {
			nextStates.set(40);
			return kind;
		}
		// '|' only sets a successor and accepts nothing, so a lone '|' has no match and becomes
		// invalid input. "||" is accepted through state 720.
		if (curChar == 124) {
			nextStates.set(720);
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
		if (curChar == 123) {
			kind = Math.min(kind, 8);
			return kind;
		}
		if (curChar == 42) {
			kind = Math.min(kind, 3);
			return kind;
		}
		if (curChar == 44) {
			kind = Math.min(kind, 13);
			return kind;
		}
		if (curChar == 93) {
			kind = Math.min(kind, 11);
			return kind;
		}
		if (curChar == 91) {
			kind = Math.min(kind, 10);
			return kind;
		}
		if (curChar == 37) {
			kind = Math.min(kind, 5);
			return kind;
		}
		if (curChar == 32) {
			kind = Math.min(kind, 53);
			return kind;
		}
		if (curChar == 13) {
			kind = Math.min(kind, 55);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			// A digit accepts kind 36 here and kind 49 below; the lower, 36, wins. The digit also
			// starts states 711, 30, 48, 28, 8, 51 and 25 before the return at state 25.
			nextStates.set(711);
			kind = Math.min(kind, 36);
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(30);
		} else if (curChar == 47) {
			nextStates.set(96);
		} else if (curChar == 33) {
			kind = Math.min(kind, 28);
		}
		// '!' already got kind 28 in the else-if chain just above. Arming 423 here means a lone
		// '!' is 28 and "!=" is 27.
		if (curChar == 33) {
			nextStates.set(423);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(48);
		} else if (curChar == 46) {
			kind = Math.min(kind, 16);
		} else if (curChar == 45) {
			nextStates.set(349);
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(28);
		}
		// Characters '#', '$', '0'-'9', '@', 'A'-'Z', '_' and 'a'-'z' all enter state 8 with kind
		// 49. '#', '@' and '$' also have their own branches below, which run after this one.
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(8);
			kind = Math.min(kind, 49);
		}
		// A lone '#' is kind 20, but state 8 was armed just above. "#a" therefore continues to a
		// 2-character kind 49 match, because the longer match beats the lower kind. '@' behaves
		// the same way with 18.
		if (curChar == 35) {
			kind = Math.min(kind, 20);
			return kind;
		}
		if (curChar == 64) {
			kind = Math.min(kind, 18);
			return kind;
		}
		// A lone '$' therefore matches kind 49 through state 8. "$a" matches kind 48, because
		// state 55 accepts 48 and that beats state 8's 49 at the same length.
		if (curChar == 36) {
			nextStates.set(55);
			return kind;
		}
		// '&' records 19 and then arms 226 before returning, so '&' alone is 19 and "&&" is 30.
		if (curChar == 38) {
			kind = Math.min(kind, 19);
		}
		if (curChar == 38) {
			nextStates.set(226);
			return kind;
		}
		if (curChar == 62) {
			nextStates.set(364);
		}
		if (curChar == 62) {
			kind = Math.min(kind, 22);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(555);
		} else if (curChar == 61) {
			kind = Math.min(kind, 25);
		}
		if (curChar == 61) {
			nextStates.set(260);
			return kind;
		}
		if (curChar == 47) {
			nextStates.set(481);
		}
		// A leading '.' arms 298, 425 and 670, and it has already accepted 16 in the earlier
		// else-if. ".5" then becomes kind 38 through 425.
		if (curChar == 46) {
			nextStates.set(298);
		}
		if (curChar == 45) {
			nextStates.set(711);
		}
		if (curChar == 46) {
			nextStates.set(425);
		}
		if (curChar == 46) {
			nextStates.set(670);
			return kind;
		}
		// '<' and '>' follow the same pattern: each arms a state that accepts a following '=', so
		// "<=" is 23 and ">=" is 24, while alone they are 21 and 22.
		if (curChar == 60) {
			nextStates.set(725);
		}
		if (curChar == 60) {
			kind = Math.min(kind, 21);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(51);
		}
		if (curChar == 45) {
			nextStates.set(666);
		}
		if (curChar == 45) {
			nextStates.set(172);
		}
		if (curChar == 45) {
			nextStates.set(770);
		}
		if (curChar == 47) {
			nextStates.set(814);
		}
		if (curChar == 47) {
			kind = Math.min(kind, 1);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(591);
		}
		// '0' also starts state 289. "0x1F" then ends as kind 41: after "0x", state 289 gives 41
		// and state 8 gives 49. Each following character in 0-9, A-F, a-f keeps 41 through state
		// 10, so the 4-character match is kind 41.
		if (curChar == 48) {
			nextStates.set(289);
		}
		// The digit branch returns here, so the '-' branches below never see a digit. Only '-' and
		// characters that match no branch get past this point.
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(25);
			return kind;
		}
		// '-' accepts 2, but several of its successors lead into number states. Example: in "-5",
		// state 711 accepts 36 at position 1, so the minus and the digit form one kind 36 match.
		if (curChar == 45) {
			kind = Math.min(kind, 2);
		}
		if (curChar == 45) {
			nextStates.set(576);
		}
		if (curChar == 45) {
			nextStates.set(120);
		}
		// A character with no branch, such as '^', returns the sentinel and arms nothing, so
		// nextToken reports it as invalid.
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_15(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(25);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(555);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_16(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(8);
			kind = Math.min(kind, 49);
			return kind;
		}
		if (curChar == 92) {
			nextStates.set(282);
		}
		return kind;
	}

	/**
	 * Accepts kind 58 on every character except CR and LF, so a "//" run that reaches end of input
	 * still ends in an accept. CR moves to 207, which accepts LF, so a CRLF pair is taken whole.
	 */
	static int NFA_COMPOSITE_MAPLANG_17(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if ((curChar >= 0 && curChar <= 9) || (curChar >= 11 && curChar <= 12) || (curChar >= 14 && curChar <= 1114111)) {
			nextStates.set(17);
			kind = Math.min(kind, 58);
			return kind;
		}
		if (curChar == 13) {
			nextStates.set(207);
		}
		if (curChar == 10 || curChar == 13) {
			kind = Math.min(kind, 58);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_18(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 18 follows 'e' or 'E' in a mantissa from state 48 or 4. A sign must be followed by
		// a digit (state 431), and a digit goes straight to state 1 with kind 39.
		if (curChar == 43 || curChar == 45) {
			nextStates.set(431);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(1);
			kind = Math.min(kind, 39);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_19(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if ((curChar >= 0 && curChar <= 38) || (curChar >= 40 && curChar <= 1114111)) {
			nextStates.set(40);
		}
		if (curChar == 92) {
			nextStates.set(224);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_20(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 20 holds the fraction reached through 469 (digits, '.', a digit, starting in state
		// 51). It accepts only at a 'd' or 'D', so "1.5d" is kind 39 while "1.5" stays 38.
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(20);
			return kind;
		}
		if (curChar == 68 || curChar == 100) {
			kind = Math.min(kind, 39);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_21(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 45) {
			nextStates.set(349);
			return kind;
		}
		if (curChar == 46) {
			nextStates.set(298);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_22(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 70 || curChar == 102) {
			kind = Math.min(kind, 40);
			return kind;
		}
		if (curChar == 69 || curChar == 101) {
			nextStates.set(36);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_23(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 91) {
			nextStates.set(600);
			return kind;
		}
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(23);
			return kind;
		}
		if (curChar == 92) {
			nextStates.set(192);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_24(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 45) {
			nextStates.set(120);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(51);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_25(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 25 carries digits entered from the start state, or through 555 after '-'. 'f'
		// gives 40 ("2f"), 'e' goes to 36 and '.' to 497, so this route accepts only at an 'f' or
		// 'F' suffix.
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(25);
			return kind;
		}
		if (curChar == 70 || curChar == 102) {
			kind = Math.min(kind, 40);
			return kind;
		}
		if (curChar == 69 || curChar == 101) {
			nextStates.set(36);
			return kind;
		}
		if (curChar == 46) {
			nextStates.set(497);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_26(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 45) {
			nextStates.set(666);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(48);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_27(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 46) {
			nextStates.set(425);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(591);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_28(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			// Example "12L" followed by a space: positions 0 and 1 accept 36 through 711, position
			// 2 accepts 37 here, and the space leaves no live state. The match is three characters
			// and nextToken backs up 4 - 2 - 1 = 1.
			nextStates.set(28);
			return kind;
		}
		// A trailing 'L' or 'l' after digits accepts kind 37. State 8 offers 49 for the same
		// character, and 37 wins.
		if (curChar == 76 || curChar == 108) {
			kind = Math.min(kind, 37);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_29(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 45) {
			nextStates.set(576);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(28);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_30(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 30 loops on digits and passes a '.' to 457, whose digits accept 38. This is the
		// route by which "1.5" and, through 770 after '-', "-1.5" become kind 38.
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(30);
			return kind;
		}
		if (curChar == 46) {
			nextStates.set(457);
		}
		return kind;
	}

	/**
	 * Inside a double-quoted run. A backslash keeps state 31 and adds 443, which returns to 31 on
	 * '"'. An escaped quote therefore both accepts kind 47 and continues. For "a\"b" followed by a
	 * closing quote, the escaped quote records a 4-character match, and the closing quote later
	 * replaces it with the full 6-character one. With no later quote, the token ends at the
	 * escaped quote.
	 */
	static int NFA_COMPOSITE_MAPLANG_31(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 34) {
			kind = Math.min(kind, 47);
			return kind;
		}
		// The backslash is also kept in state 31 by the range test below, because 92 lies inside
		// that range.
		if (curChar == 92) {
			nextStates.set(443);
		}
		// Every code point except '"' keeps the run alive, including CR and LF, so quoted text may
		// span lines.
		if ((curChar >= 0 && curChar <= 33) || (curChar >= 35 && curChar <= 1114111)) {
			nextStates.set(31);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_32(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 32 continues a dotted name. Because '.', '[' and '\' return early, those
		// characters never accept here on their own.
		if (curChar == 46) {
			nextStates.set(11);
			return kind;
		}
		if (curChar == 91) {
			nextStates.set(398);
			return kind;
		}
		if (curChar == 92) {
			nextStates.set(584);
			return kind;
		}
		// Name characters stay in 32 with kind 49, so "a.b.c" keeps extending a single match.
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(32);
			kind = Math.min(kind, 49);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_33(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 33 holds fraction digits reached through 497. Like 25, it accepts only at 'f' or
		// 'F' (kind 40), so "1.5f" is 40 while state 8 offers only 49 at the same position.
		if (curChar == 70 || curChar == 102) {
			kind = Math.min(kind, 40);
			return kind;
		}
		if (curChar == 69 || curChar == 101) {
			nextStates.set(36);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(33);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_34(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 46) {
			nextStates.set(670);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(25);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(172);
		}
		if (curChar == 45) {
			nextStates.set(555);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_35(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(35);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_36(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 36 starts the exponent on the float route. A digit moves to 49 without accepting,
		// and a sign moves to 232, which needs a digit next.
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(49);
			return kind;
		}
		if (curChar == 43 || curChar == 45) {
			nextStates.set(232);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_37(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 92) {
			nextStates.set(443);
		}
		if ((curChar >= 0 && curChar <= 33) || (curChar >= 35 && curChar <= 1114111)) {
			nextStates.set(31);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_38(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// Same role as state 7, but '[' goes to 623, so the next index digits run in state 9.
		if (curChar == 46) {
			nextStates.set(11);
			return kind;
		}
		if (curChar == 91) {
			nextStates.set(623);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_39(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(30);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(770);
		}
		return kind;
	}

	/**
	 * Single-quoted counterpart of state 31. The escape goes through state 224, and '\'' is the
	 * terminator.
	 */
	static int NFA_COMPOSITE_MAPLANG_40(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 39) {
			kind = Math.min(kind, 47);
			return kind;
		}
		// Any code point except the single quote, including line breaks, continues the run. A
		// backslash also arms 224.
		if ((curChar >= 0 && curChar <= 38) || (curChar >= 40 && curChar <= 1114111)) {
			nextStates.set(40);
		}
		if (curChar == 92) {
			nextStates.set(224);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_41(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 41 holds digits after a leading '.', reached through 298, or through 349 after '-'
		// and '.'. It accepts only at 'd' or 'D', so ".5d" is kind 39.
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(41);
			return kind;
		}
		if (curChar == 68 || curChar == 100) {
			kind = Math.min(kind, 39);
		}
		return kind;
	}

	/**
	 * Body of a run started by "//". It accepts kind 57 only at LF, which ends the run, and the LF
	 * is included. At that same LF, state 17 offers 58, and 57 wins. Without a final LF, the run
	 * ends as kind 58 through state 17.
	 */
	static int NFA_COMPOSITE_MAPLANG_42(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 10) {
			kind = Math.min(kind, 57);
			return kind;
		}
		// CR stays inside the run; only LF can end it.
		if ((curChar >= 0 && curChar <= 9) || (curChar >= 11 && curChar <= 1114111)) {
			nextStates.set(42);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_43(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 70 || curChar == 102) {
			kind = Math.min(kind, 40);
			return kind;
		}
		if (curChar == 69 || curChar == 101) {
			nextStates.set(36);
			return kind;
		}
		if (curChar == 46) {
			nextStates.set(497);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_44(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 46) {
			nextStates.set(469);
			return kind;
		}
		if (curChar == 68 || curChar == 100) {
			kind = Math.min(kind, 39);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_45(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(30);
			return kind;
		}
		if (curChar == 46) {
			nextStates.set(425);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(591);
		}
		if (curChar == 45) {
			nextStates.set(770);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_46(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 46) {
			nextStates.set(670);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(172);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_47(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(47);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_48(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 48 is the integer part of a mantissa, entered on a digit from the start state or
		// through 666 after '-'. '.' leads to 603 and 'e' to 18.
		if (curChar == 46) {
			nextStates.set(603);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(48);
			return kind;
		}
		if (curChar == 69 || curChar == 101) {
			nextStates.set(18);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_49(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 49 holds exponent digits on the float route. Only 'f' or 'F' accepts (40), so
		// "1e5f" ends as 40, while "1e5" is 39 through state 1.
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
		int kind = Integer.MAX_VALUE;
		if (curChar == 13) {
			nextStates.set(207);
		}
		if (curChar == 10 || curChar == 13) {
			kind = Math.min(kind, 58);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_51(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// State 51 holds digits entered from the start state or through 120 after '-'. 'd' or 'D'
		// accepts 39 at once, so "3d" is kind 39, and '.' leads on to 469 and state 20.
		if (curChar == 46) {
			nextStates.set(469);
			return kind;
		}
		if (curChar == 68 || curChar == 100) {
			kind = Math.min(kind, 39);
			return kind;
		}
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(51);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_52(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(23);
			return kind;
		}
		if (curChar == 92) {
			nextStates.set(192);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_53(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(711);
			kind = Math.min(kind, 36);
			return kind;
		}
		if (curChar == 45) {
			nextStates.set(711);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_54(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 34) {
			nextStates.set(31);
			return kind;
		}
		if (curChar == 39) {
			nextStates.set(40);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_55(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		// Each name character after '$' stays in 55 and accepts 48. A backslash starts the chain
		// 227, 167, 537, 210, 561, which takes a 'u' and four hex digits and returns to 55 with
		// 48.
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(55);
			kind = Math.min(kind, 48);
			return kind;
		}
		if (curChar == 92) {
			nextStates.set(227);
		}
		return kind;
	}
	static int NFA_MAPLANG_60(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(52);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_63(int curChar, BitSet nextStates) {
		if (curChar == 43 || curChar == 45) {
			nextStates.set(239);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_70(int curChar, BitSet nextStates) {
		if (curChar == 38) {
			return 19;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_73(int curChar, BitSet nextStates) {
		if (curChar == 62) {
			nextStates.set(364);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_83(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(603);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_85(int curChar, BitSet nextStates) {
		if (curChar == 91) {
			nextStates.set(418);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_87(int curChar, BitSet nextStates) {
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(32);
			return 49;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_95(int curChar, BitSet nextStates) {
		if ((curChar >= 0 && curChar <= 33) || (curChar >= 35 && curChar <= 1114111)) {
			nextStates.set(31);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Second '/' of "//". It accepts 58 and starts state 17, while 481 starts state 42 on the same
	 * character.
	 */
	static int NFA_MAPLANG_96(int curChar, BitSet nextStates) {
		if (curChar == 47) {
			nextStates.set(17);
			return 58;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_98(int curChar, BitSet nextStates) {
		if (curChar == 43 || curChar == 45) {
			nextStates.set(431);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_106(int curChar, BitSet nextStates) {
		if (curChar == 76 || curChar == 108) {
			return 37;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_110(int curChar, BitSet nextStates) {
		if (curChar == 35) {
			return 20;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_113(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(209);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After a leading '-', a digit enters 51, the digit run that can end with a 'd' suffix.
	 */
	static int NFA_MAPLANG_120(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(51);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_121(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(23);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_122(int curChar, BitSet nextStates) {
		if (curChar == 39) {
			return 47;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_128(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(303);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_147(int curChar, BitSet nextStates) {
		if (curChar == 92) {
			nextStates.set(443);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_149(int curChar, BitSet nextStates) {
		if (curChar == 69 || curChar == 101) {
			nextStates.set(6);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_155(int curChar, BitSet nextStates) {
		if (curChar == 59) {
			return 17;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_161(int curChar, BitSet nextStates) {
		if (curChar == 9) {
			return 54;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_167(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(537);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_171(int curChar, BitSet nextStates) {
		if (curChar == 43) {
			return 4;
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After '-', a '.' enters 670. Example: "-.5f" then reaches state 12 and ends as kind 40.
	 */
	static int NFA_MAPLANG_172(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(670);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_176(int curChar, BitSet nextStates) {
		if (curChar == 68 || curChar == 100) {
			return 39;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_192(int curChar, BitSet nextStates) {
		if (curChar == 117) {
			nextStates.set(113);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Reached only from state 17 on CR. An LF here extends the match by one, so a CR LF pair ends
	 * the run as one unit.
	 */
	static int NFA_MAPLANG_207(int curChar, BitSet nextStates) {
		if (curChar == 10) {
			return 58;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_208(int curChar, BitSet nextStates) {
		if (curChar == 33) {
			nextStates.set(423);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_209(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(585);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_210(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(561);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_221(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(770);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_222(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(222);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After a backslash in a single-quoted run, a quote re-arms 40. At the same character state 40
	 * accepts 47, so the quote both ends a match and lets the run continue.
	 */
	static int NFA_MAPLANG_224(int curChar, BitSet nextStates) {
		if (curChar == 39) {
			nextStates.set(40);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Second '&' of "&&", kind 30. A single '&' keeps the 19 that the start state already
	 * accepted.
	 */
	static int NFA_MAPLANG_226(int curChar, BitSet nextStates) {
		if (curChar == 38) {
			return 30;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_227(int curChar, BitSet nextStates) {
		if (curChar == 117) {
			nextStates.set(167);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_230(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(497);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * A sign after the exponent letter on the float route must be followed by a digit, which
	 * enters 49.
	 */
	static int NFA_MAPLANG_232(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(49);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_233(int curChar, BitSet nextStates) {
		if (curChar == 64) {
			return 18;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_234(int curChar, BitSet nextStates) {
		if (curChar == 91) {
			return 10;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_239(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(239);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_248(int curChar, BitSet nextStates) {
		if (curChar == 10 || curChar == 13) {
			return 58;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_249(int curChar, BitSet nextStates) {
		if (curChar == 92) {
			nextStates.set(224);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_251(int curChar, BitSet nextStates) {
		if (curChar == 48) {
			nextStates.set(601);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_252(int curChar, BitSet nextStates) {
		if (curChar == 10) {
			return 56;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_258(int curChar, BitSet nextStates) {
		if (curChar == 41) {
			return 7;
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Second '=' of "==", kind 26. A lone '=' keeps 25.
	 */
	static int NFA_MAPLANG_260(int curChar, BitSet nextStates) {
		if (curChar == 61) {
			return 26;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_271(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(591);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * A backslash from the start state or from state 8 must be followed by 'u'; any other
	 * character leaves no successor.
	 */
	static int NFA_MAPLANG_282(int curChar, BitSet nextStates) {
		if (curChar == 117) {
			nextStates.set(385);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Reached after '0'. 'x' or 'X' accepts kind 41 right away and hands further characters to
	 * state 10.
	 */
	static int NFA_MAPLANG_289(int curChar, BitSet nextStates) {
		if (curChar == 88 || curChar == 120) {
			nextStates.set(10);
			return 41;
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After a leading '.', or after "-." through 349, a digit enters 41, which accepts only with a
	 * 'd' suffix.
	 */
	static int NFA_MAPLANG_298(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(41);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_299(int curChar, BitSet nextStates) {
		if ((curChar >= 0 && curChar <= 9) || (curChar >= 11 && curChar <= 12) || (curChar >= 14 && curChar <= 1114111)) {
			nextStates.set(17);
			return 58;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_301(int curChar, BitSet nextStates) {
		if (curChar == 125) {
			return 9;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_303(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(463);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_307(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(571);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_315(int curChar, BitSet nextStates) {
		if (curChar == 47) {
			nextStates.set(814);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Last link of the escape chain that starts at 584. The fourth hex digit lands in 32 and
	 * accepts 49.
	 */
	static int NFA_MAPLANG_321(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(32);
			return 49;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_323(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(323);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_327(int curChar, BitSet nextStates) {
		if (curChar == 60) {
			return 21;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_329(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			return 2;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_334(int curChar, BitSet nextStates) {
		if (curChar == 93) {
			nextStates.set(366);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_339(int curChar, BitSet nextStates) {
		if (curChar == 40) {
			return 6;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_346(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(11);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_348(int curChar, BitSet nextStates) {
		if (curChar == 47) {
			nextStates.set(481);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * '-' followed by '.' reaches 298 just as a leading '.' does.
	 */
	static int NFA_MAPLANG_349(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(298);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_350(int curChar, BitSet nextStates) {
		if (curChar == 91) {
			nextStates.set(624);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_357(int curChar, BitSet nextStates) {
		if (curChar == 60) {
			nextStates.set(725);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_359(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(323);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_360(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(360);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * ">=" gives 24. A lone '>' keeps the 22 accepted by the start state.
	 */
	static int NFA_MAPLANG_364(int curChar, BitSet nextStates) {
		if (curChar == 61) {
			return 24;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_365(int curChar, BitSet nextStates) {
		if (curChar == 70 || curChar == 102) {
			return 40;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_366(int curChar, BitSet nextStates) {
		if (curChar == 91) {
			nextStates.set(600);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Second link of the backslash chain from 282: after 'u', each of the four hex digits moves
	 * one state further, and only the last one accepts.
	 */
	static int NFA_MAPLANG_385(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(128);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_390(int curChar, BitSet nextStates) {
		if (curChar == 39) {
			nextStates.set(40);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * '[' after a dotted name must be followed by a digit, which enters state 0.
	 */
	static int NFA_MAPLANG_398(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(0);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_401(int curChar, BitSet nextStates) {
		if (curChar == 47) {
			return 1;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_406(int curChar, BitSet nextStates) {
		if (curChar == 34) {
			return 47;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_409(int curChar, BitSet nextStates) {
		if (curChar == 37) {
			return 5;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_414(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(120);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_417(int curChar, BitSet nextStates) {
		if (curChar == 34) {
			nextStates.set(31);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_418(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(35);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * "!=" gives 27. A lone '!' keeps 28.
	 */
	static int NFA_MAPLANG_423(int curChar, BitSet nextStates) {
		if (curChar == 61) {
			return 27;
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Digits after a leading '.', or after "-." through 591, accept 38 at every step, so ".25" and
	 * "-.25" are kind 38.
	 */
	static int NFA_MAPLANG_425(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(425);
			return 38;
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * A sign after the exponent letter must be followed by a digit, which enters state 1 and
	 * accepts 39. Example: "1e-5" is kind 39 at position 3.
	 */
	static int NFA_MAPLANG_431(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(1);
			return 39;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_438(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(222);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_443(int curChar, BitSet nextStates) {
		if (curChar == 34) {
			nextStates.set(31);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_452(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(452);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Digits after "digits." accept 38 at each step. This state makes "1.5" kind 38, beating state
	 * 32's 49 at the same position.
	 */
	static int NFA_MAPLANG_457(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(457);
			return 38;
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Fourth hex digit of the backslash chain from 282. It lands in state 8 and accepts 49, so an
	 * escape can begin a name.
	 */
	static int NFA_MAPLANG_463(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(8);
			return 49;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_465(int curChar, BitSet nextStates) {
		if (curChar == 36) {
			nextStates.set(55);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After "digits." from state 51, a digit enters 20, which accepts only with a 'd' suffix.
	 */
	static int NFA_MAPLANG_469(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(20);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Second '/' of "//" enters 42, alongside state 17 started through 96.
	 */
	static int NFA_MAPLANG_481(int curChar, BitSet nextStates) {
		if (curChar == 47) {
			nextStates.set(42);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After "digits." from state 25, a digit enters 33.
	 */
	static int NFA_MAPLANG_497(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(33);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_498(int curChar, BitSet nextStates) {
		if (curChar == 38) {
			nextStates.set(226);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_507(int curChar, BitSet nextStates) {
		if (curChar == 32) {
			return 53;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_513(int curChar, BitSet nextStates) {
		if (curChar == 10) {
			return 57;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_515(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			return 16;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_521(int curChar, BitSet nextStates) {
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(55);
			return 48;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_523(int curChar, BitSet nextStates) {
		if (curChar == 69 || curChar == 101) {
			nextStates.set(18);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_525(int curChar, BitSet nextStates) {
		if (curChar == 69 || curChar == 101) {
			nextStates.set(36);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_536(int curChar, BitSet nextStates) {
		if (curChar == 61) {
			nextStates.set(260);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_537(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(210);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_552(int curChar, BitSet nextStates) {
		if (curChar == 93) {
			return 11;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_553(int curChar, BitSet nextStates) {
		if (curChar == 48) {
			nextStates.set(289);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After '-', a digit enters 25, the digit run that accepts at an 'f' suffix.
	 */
	static int NFA_MAPLANG_555(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(25);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Fourth hex digit of the chain after '$' and a backslash. It returns to 55 and accepts 48.
	 */
	static int NFA_MAPLANG_561(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(55);
			return 48;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_566(int curChar, BitSet nextStates) {
		if (curChar == 93) {
			nextStates.set(7);
			return 49;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_567(int curChar, BitSet nextStates) {
		if (curChar == 47) {
			nextStates.set(96);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_568(int curChar, BitSet nextStates) {
		if (curChar == 33) {
			return 28;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_571(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(741);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After '-', a digit enters 28. Example: "-7L" is kind 37 at position 2.
	 */
	static int NFA_MAPLANG_576(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(28);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Start of the escape chain for states 11 and 32: a 'u' must follow the backslash.
	 */
	static int NFA_MAPLANG_584(int curChar, BitSet nextStates) {
		if (curChar == 117) {
			nextStates.set(307);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_585(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(121);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_589(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(469);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After '-', a '.' enters 425.
	 */
	static int NFA_MAPLANG_591(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(425);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_600(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(5);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_601(int curChar, BitSet nextStates) {
		if (curChar == 88 || curChar == 120) {
			nextStates.set(360);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After "digits." from state 48, a digit enters state 4.
	 */
	static int NFA_MAPLANG_603(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(4);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_611(int curChar, BitSet nextStates) {
		if ((curChar >= 0 && curChar <= 38) || (curChar >= 40 && curChar <= 1114111)) {
			nextStates.set(40);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_616(int curChar, BitSet nextStates) {
		if (curChar == 91) {
			nextStates.set(623);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * '[' directly after a state-8 name must be followed by a digit, which enters state 9.
	 */
	static int NFA_MAPLANG_623(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(9);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_624(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(3);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_630(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(47);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_636(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(172);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_645(int curChar, BitSet nextStates) {
		if (curChar == 44) {
			return 13;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_653(int curChar, BitSet nextStates) {
		if (curChar == 91) {
			nextStates.set(630);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_658(int curChar, BitSet nextStates) {
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(23);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After '-', a digit enters 48, which keeps the exponent route through 18 open.
	 */
	static int NFA_MAPLANG_666(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(48);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_667(int curChar, BitSet nextStates) {
		if (curChar == 92) {
			nextStates.set(282);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After a leading '.', or after "-." through 172, a digit enters 12.
	 */
	static int NFA_MAPLANG_670(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(12);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_672(int curChar, BitSet nextStates) {
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || curChar == 95
				|| (curChar >= 97 && curChar <= 122)) {
			nextStates.set(8);
			return 49;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_689(int curChar, BitSet nextStates) {
		if (curChar == 62) {
			return 22;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_690(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(666);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_693(int curChar, BitSet nextStates) {
		if (curChar == 123) {
			return 8;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_700(int curChar, BitSet nextStates) {
		if (curChar == 91) {
			nextStates.set(398);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_706(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(576);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_709(int curChar, BitSet nextStates) {
		if (curChar == 92) {
			nextStates.set(192);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Integer run in which each digit accepts 36. State 8 offers 49 on the same digits and loses,
	 * so a plain digit string such as "123" ends as kind 36.
	 */
	static int NFA_MAPLANG_711(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(711);
			return 36;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_720(int curChar, BitSet nextStates) {
		if (curChar == 124) {
			return 29;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_721(int curChar, BitSet nextStates) {
		if (curChar == 68 || curChar == 100) {
			return 39;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_724(int curChar, BitSet nextStates) {
		if (curChar == 43 || curChar == 45) {
			nextStates.set(232);
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * "<=" gives 23. A lone '<' keeps 21.
	 */
	static int NFA_MAPLANG_725(int curChar, BitSet nextStates) {
		if (curChar == 61) {
			return 23;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_726(int curChar, BitSet nextStates) {
		if ((curChar >= 0 && curChar <= 9) || (curChar >= 11 && curChar <= 1114111)) {
			nextStates.set(42);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_727(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(555);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_730(int curChar, BitSet nextStates) {
		if (curChar == 61) {
			return 25;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_738(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(10);
			return 41;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_741(int curChar, BitSet nextStates) {
		if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)) {
			nextStates.set(321);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_744(int curChar, BitSet nextStates) {
		if (curChar == 92) {
			nextStates.set(584);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_751(int curChar, BitSet nextStates) {
		if (curChar == 58) {
			return 12;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_766(int curChar, BitSet nextStates) {
		if (curChar == 13) {
			return 55;
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * After '-', a digit enters 30. Example: "-1.5" then reaches 457 and ends as kind 38.
	 */
	static int NFA_MAPLANG_770(int curChar, BitSet nextStates) {
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(30);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_773(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(349);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_774(int curChar, BitSet nextStates) {
		if (curChar == 92) {
			nextStates.set(227);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_785(int curChar, BitSet nextStates) {
		if (curChar == 45) {
			nextStates.set(711);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_792(int curChar, BitSet nextStates) {
		if (curChar == 124) {
			nextStates.set(720);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_796(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(457);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_798(int curChar, BitSet nextStates) {
		if (curChar == 13) {
			nextStates.set(207);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_803(int curChar, BitSet nextStates) {
		if (curChar == 42) {
			return 3;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_806(int curChar, BitSet nextStates) {
		if (curChar == 93) {
			nextStates.set(38);
			return 49;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_807(int curChar, BitSet nextStates) {
		if (curChar == 70 || curChar == 102) {
			return 40;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_808(int curChar, BitSet nextStates) {
		if (curChar == 46) {
			nextStates.set(452);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_812(int curChar, BitSet nextStates) {
		if (curChar == 68 || curChar == 100) {
			return 39;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_MAPLANG_814(int curChar, BitSet nextStates) {
		if (curChar == 42) {
			return 59;
		}
		return Integer.MAX_VALUE;
	}
	/**
	 * Indexed by state number. Unassigned slots stay null, so any state set into nextStates must
	 * have an entry here, or moveNfa_MAPLANG fails with a NullPointerException. The length, 817,
	 * must exceed the highest state number set.
	 */
	private static void NFA_FUNCTIONS_MAPLANG_init() {
		// Java cannot create an array of a parameterized type, so a raw array is allocated and
		// assigned to the typed field.
		NFA_FUNCTIONS_MAPLANG = new ToIntBiFunction[817];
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
		// Slot 14 is the start state that moveNfa_MAPLANG sets on every first step.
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
		// Slots 56 to 59 and every other gap between the numbers assigned here stay null.
		NFA_FUNCTIONS_MAPLANG[60] = ExprLangLexer::NFA_MAPLANG_60;
		NFA_FUNCTIONS_MAPLANG[63] = ExprLangLexer::NFA_MAPLANG_63;
		NFA_FUNCTIONS_MAPLANG[70] = ExprLangLexer::NFA_MAPLANG_70;
		NFA_FUNCTIONS_MAPLANG[73] = ExprLangLexer::NFA_MAPLANG_73;
		NFA_FUNCTIONS_MAPLANG[83] = ExprLangLexer::NFA_MAPLANG_83;
		NFA_FUNCTIONS_MAPLANG[85] = ExprLangLexer::NFA_MAPLANG_85;
		NFA_FUNCTIONS_MAPLANG[87] = ExprLangLexer::NFA_MAPLANG_87;
		NFA_FUNCTIONS_MAPLANG[95] = ExprLangLexer::NFA_MAPLANG_95;
		NFA_FUNCTIONS_MAPLANG[96] = ExprLangLexer::NFA_MAPLANG_96;
		NFA_FUNCTIONS_MAPLANG[98] = ExprLangLexer::NFA_MAPLANG_98;
		NFA_FUNCTIONS_MAPLANG[106] = ExprLangLexer::NFA_MAPLANG_106;
		NFA_FUNCTIONS_MAPLANG[110] = ExprLangLexer::NFA_MAPLANG_110;
		NFA_FUNCTIONS_MAPLANG[113] = ExprLangLexer::NFA_MAPLANG_113;
		NFA_FUNCTIONS_MAPLANG[120] = ExprLangLexer::NFA_MAPLANG_120;
		NFA_FUNCTIONS_MAPLANG[121] = ExprLangLexer::NFA_MAPLANG_121;
		NFA_FUNCTIONS_MAPLANG[122] = ExprLangLexer::NFA_MAPLANG_122;
		NFA_FUNCTIONS_MAPLANG[128] = ExprLangLexer::NFA_MAPLANG_128;
		NFA_FUNCTIONS_MAPLANG[147] = ExprLangLexer::NFA_MAPLANG_147;
		NFA_FUNCTIONS_MAPLANG[149] = ExprLangLexer::NFA_MAPLANG_149;
		NFA_FUNCTIONS_MAPLANG[155] = ExprLangLexer::NFA_MAPLANG_155;
		NFA_FUNCTIONS_MAPLANG[161] = ExprLangLexer::NFA_MAPLANG_161;
		NFA_FUNCTIONS_MAPLANG[167] = ExprLangLexer::NFA_MAPLANG_167;
		NFA_FUNCTIONS_MAPLANG[171] = ExprLangLexer::NFA_MAPLANG_171;
		NFA_FUNCTIONS_MAPLANG[172] = ExprLangLexer::NFA_MAPLANG_172;
		NFA_FUNCTIONS_MAPLANG[176] = ExprLangLexer::NFA_MAPLANG_176;
		NFA_FUNCTIONS_MAPLANG[192] = ExprLangLexer::NFA_MAPLANG_192;
		NFA_FUNCTIONS_MAPLANG[207] = ExprLangLexer::NFA_MAPLANG_207;
		NFA_FUNCTIONS_MAPLANG[208] = ExprLangLexer::NFA_MAPLANG_208;
		NFA_FUNCTIONS_MAPLANG[209] = ExprLangLexer::NFA_MAPLANG_209;
		NFA_FUNCTIONS_MAPLANG[210] = ExprLangLexer::NFA_MAPLANG_210;
		NFA_FUNCTIONS_MAPLANG[221] = ExprLangLexer::NFA_MAPLANG_221;
		NFA_FUNCTIONS_MAPLANG[222] = ExprLangLexer::NFA_MAPLANG_222;
		NFA_FUNCTIONS_MAPLANG[224] = ExprLangLexer::NFA_MAPLANG_224;
		NFA_FUNCTIONS_MAPLANG[226] = ExprLangLexer::NFA_MAPLANG_226;
		NFA_FUNCTIONS_MAPLANG[227] = ExprLangLexer::NFA_MAPLANG_227;
		NFA_FUNCTIONS_MAPLANG[230] = ExprLangLexer::NFA_MAPLANG_230;
		NFA_FUNCTIONS_MAPLANG[232] = ExprLangLexer::NFA_MAPLANG_232;
		NFA_FUNCTIONS_MAPLANG[233] = ExprLangLexer::NFA_MAPLANG_233;
		NFA_FUNCTIONS_MAPLANG[234] = ExprLangLexer::NFA_MAPLANG_234;
		NFA_FUNCTIONS_MAPLANG[239] = ExprLangLexer::NFA_MAPLANG_239;
		NFA_FUNCTIONS_MAPLANG[248] = ExprLangLexer::NFA_MAPLANG_248;
		NFA_FUNCTIONS_MAPLANG[249] = ExprLangLexer::NFA_MAPLANG_249;
		NFA_FUNCTIONS_MAPLANG[251] = ExprLangLexer::NFA_MAPLANG_251;
		NFA_FUNCTIONS_MAPLANG[252] = ExprLangLexer::NFA_MAPLANG_252;
		NFA_FUNCTIONS_MAPLANG[258] = ExprLangLexer::NFA_MAPLANG_258;
		NFA_FUNCTIONS_MAPLANG[260] = ExprLangLexer::NFA_MAPLANG_260;
		NFA_FUNCTIONS_MAPLANG[271] = ExprLangLexer::NFA_MAPLANG_271;
		NFA_FUNCTIONS_MAPLANG[282] = ExprLangLexer::NFA_MAPLANG_282;
		NFA_FUNCTIONS_MAPLANG[289] = ExprLangLexer::NFA_MAPLANG_289;
		NFA_FUNCTIONS_MAPLANG[298] = ExprLangLexer::NFA_MAPLANG_298;
		NFA_FUNCTIONS_MAPLANG[299] = ExprLangLexer::NFA_MAPLANG_299;
		NFA_FUNCTIONS_MAPLANG[301] = ExprLangLexer::NFA_MAPLANG_301;
		NFA_FUNCTIONS_MAPLANG[303] = ExprLangLexer::NFA_MAPLANG_303;
		NFA_FUNCTIONS_MAPLANG[307] = ExprLangLexer::NFA_MAPLANG_307;
		NFA_FUNCTIONS_MAPLANG[315] = ExprLangLexer::NFA_MAPLANG_315;
		NFA_FUNCTIONS_MAPLANG[321] = ExprLangLexer::NFA_MAPLANG_321;
		NFA_FUNCTIONS_MAPLANG[323] = ExprLangLexer::NFA_MAPLANG_323;
		NFA_FUNCTIONS_MAPLANG[327] = ExprLangLexer::NFA_MAPLANG_327;
		NFA_FUNCTIONS_MAPLANG[329] = ExprLangLexer::NFA_MAPLANG_329;
		NFA_FUNCTIONS_MAPLANG[334] = ExprLangLexer::NFA_MAPLANG_334;
		NFA_FUNCTIONS_MAPLANG[339] = ExprLangLexer::NFA_MAPLANG_339;
		NFA_FUNCTIONS_MAPLANG[346] = ExprLangLexer::NFA_MAPLANG_346;
		NFA_FUNCTIONS_MAPLANG[348] = ExprLangLexer::NFA_MAPLANG_348;
		NFA_FUNCTIONS_MAPLANG[349] = ExprLangLexer::NFA_MAPLANG_349;
		NFA_FUNCTIONS_MAPLANG[350] = ExprLangLexer::NFA_MAPLANG_350;
		NFA_FUNCTIONS_MAPLANG[357] = ExprLangLexer::NFA_MAPLANG_357;
		NFA_FUNCTIONS_MAPLANG[359] = ExprLangLexer::NFA_MAPLANG_359;
		NFA_FUNCTIONS_MAPLANG[360] = ExprLangLexer::NFA_MAPLANG_360;
		NFA_FUNCTIONS_MAPLANG[364] = ExprLangLexer::NFA_MAPLANG_364;
		NFA_FUNCTIONS_MAPLANG[365] = ExprLangLexer::NFA_MAPLANG_365;
		NFA_FUNCTIONS_MAPLANG[366] = ExprLangLexer::NFA_MAPLANG_366;
		NFA_FUNCTIONS_MAPLANG[385] = ExprLangLexer::NFA_MAPLANG_385;
		NFA_FUNCTIONS_MAPLANG[390] = ExprLangLexer::NFA_MAPLANG_390;
		NFA_FUNCTIONS_MAPLANG[398] = ExprLangLexer::NFA_MAPLANG_398;
		NFA_FUNCTIONS_MAPLANG[401] = ExprLangLexer::NFA_MAPLANG_401;
		NFA_FUNCTIONS_MAPLANG[406] = ExprLangLexer::NFA_MAPLANG_406;
		NFA_FUNCTIONS_MAPLANG[409] = ExprLangLexer::NFA_MAPLANG_409;
		NFA_FUNCTIONS_MAPLANG[414] = ExprLangLexer::NFA_MAPLANG_414;
		NFA_FUNCTIONS_MAPLANG[417] = ExprLangLexer::NFA_MAPLANG_417;
		NFA_FUNCTIONS_MAPLANG[418] = ExprLangLexer::NFA_MAPLANG_418;
		NFA_FUNCTIONS_MAPLANG[423] = ExprLangLexer::NFA_MAPLANG_423;
		NFA_FUNCTIONS_MAPLANG[425] = ExprLangLexer::NFA_MAPLANG_425;
		NFA_FUNCTIONS_MAPLANG[431] = ExprLangLexer::NFA_MAPLANG_431;
		NFA_FUNCTIONS_MAPLANG[438] = ExprLangLexer::NFA_MAPLANG_438;
		NFA_FUNCTIONS_MAPLANG[443] = ExprLangLexer::NFA_MAPLANG_443;
		NFA_FUNCTIONS_MAPLANG[452] = ExprLangLexer::NFA_MAPLANG_452;
		NFA_FUNCTIONS_MAPLANG[457] = ExprLangLexer::NFA_MAPLANG_457;
		NFA_FUNCTIONS_MAPLANG[463] = ExprLangLexer::NFA_MAPLANG_463;
		NFA_FUNCTIONS_MAPLANG[465] = ExprLangLexer::NFA_MAPLANG_465;
		NFA_FUNCTIONS_MAPLANG[469] = ExprLangLexer::NFA_MAPLANG_469;
		NFA_FUNCTIONS_MAPLANG[481] = ExprLangLexer::NFA_MAPLANG_481;
		NFA_FUNCTIONS_MAPLANG[497] = ExprLangLexer::NFA_MAPLANG_497;
		NFA_FUNCTIONS_MAPLANG[498] = ExprLangLexer::NFA_MAPLANG_498;
		NFA_FUNCTIONS_MAPLANG[507] = ExprLangLexer::NFA_MAPLANG_507;
		NFA_FUNCTIONS_MAPLANG[513] = ExprLangLexer::NFA_MAPLANG_513;
		NFA_FUNCTIONS_MAPLANG[515] = ExprLangLexer::NFA_MAPLANG_515;
		NFA_FUNCTIONS_MAPLANG[521] = ExprLangLexer::NFA_MAPLANG_521;
		NFA_FUNCTIONS_MAPLANG[523] = ExprLangLexer::NFA_MAPLANG_523;
		NFA_FUNCTIONS_MAPLANG[525] = ExprLangLexer::NFA_MAPLANG_525;
		NFA_FUNCTIONS_MAPLANG[536] = ExprLangLexer::NFA_MAPLANG_536;
		NFA_FUNCTIONS_MAPLANG[537] = ExprLangLexer::NFA_MAPLANG_537;
		NFA_FUNCTIONS_MAPLANG[552] = ExprLangLexer::NFA_MAPLANG_552;
		NFA_FUNCTIONS_MAPLANG[553] = ExprLangLexer::NFA_MAPLANG_553;
		NFA_FUNCTIONS_MAPLANG[555] = ExprLangLexer::NFA_MAPLANG_555;
		NFA_FUNCTIONS_MAPLANG[561] = ExprLangLexer::NFA_MAPLANG_561;
		NFA_FUNCTIONS_MAPLANG[566] = ExprLangLexer::NFA_MAPLANG_566;
		NFA_FUNCTIONS_MAPLANG[567] = ExprLangLexer::NFA_MAPLANG_567;
		NFA_FUNCTIONS_MAPLANG[568] = ExprLangLexer::NFA_MAPLANG_568;
		NFA_FUNCTIONS_MAPLANG[571] = ExprLangLexer::NFA_MAPLANG_571;
		NFA_FUNCTIONS_MAPLANG[576] = ExprLangLexer::NFA_MAPLANG_576;
		NFA_FUNCTIONS_MAPLANG[584] = ExprLangLexer::NFA_MAPLANG_584;
		NFA_FUNCTIONS_MAPLANG[585] = ExprLangLexer::NFA_MAPLANG_585;
		NFA_FUNCTIONS_MAPLANG[589] = ExprLangLexer::NFA_MAPLANG_589;
		NFA_FUNCTIONS_MAPLANG[591] = ExprLangLexer::NFA_MAPLANG_591;
		NFA_FUNCTIONS_MAPLANG[600] = ExprLangLexer::NFA_MAPLANG_600;
		NFA_FUNCTIONS_MAPLANG[601] = ExprLangLexer::NFA_MAPLANG_601;
		NFA_FUNCTIONS_MAPLANG[603] = ExprLangLexer::NFA_MAPLANG_603;
		NFA_FUNCTIONS_MAPLANG[611] = ExprLangLexer::NFA_MAPLANG_611;
		NFA_FUNCTIONS_MAPLANG[616] = ExprLangLexer::NFA_MAPLANG_616;
		NFA_FUNCTIONS_MAPLANG[623] = ExprLangLexer::NFA_MAPLANG_623;
		NFA_FUNCTIONS_MAPLANG[624] = ExprLangLexer::NFA_MAPLANG_624;
		NFA_FUNCTIONS_MAPLANG[630] = ExprLangLexer::NFA_MAPLANG_630;
		NFA_FUNCTIONS_MAPLANG[636] = ExprLangLexer::NFA_MAPLANG_636;
		NFA_FUNCTIONS_MAPLANG[645] = ExprLangLexer::NFA_MAPLANG_645;
		NFA_FUNCTIONS_MAPLANG[653] = ExprLangLexer::NFA_MAPLANG_653;
		NFA_FUNCTIONS_MAPLANG[658] = ExprLangLexer::NFA_MAPLANG_658;
		NFA_FUNCTIONS_MAPLANG[666] = ExprLangLexer::NFA_MAPLANG_666;
		NFA_FUNCTIONS_MAPLANG[667] = ExprLangLexer::NFA_MAPLANG_667;
		NFA_FUNCTIONS_MAPLANG[670] = ExprLangLexer::NFA_MAPLANG_670;
		NFA_FUNCTIONS_MAPLANG[672] = ExprLangLexer::NFA_MAPLANG_672;
		NFA_FUNCTIONS_MAPLANG[689] = ExprLangLexer::NFA_MAPLANG_689;
		NFA_FUNCTIONS_MAPLANG[690] = ExprLangLexer::NFA_MAPLANG_690;
		NFA_FUNCTIONS_MAPLANG[693] = ExprLangLexer::NFA_MAPLANG_693;
		NFA_FUNCTIONS_MAPLANG[700] = ExprLangLexer::NFA_MAPLANG_700;
		NFA_FUNCTIONS_MAPLANG[706] = ExprLangLexer::NFA_MAPLANG_706;
		NFA_FUNCTIONS_MAPLANG[709] = ExprLangLexer::NFA_MAPLANG_709;
		NFA_FUNCTIONS_MAPLANG[711] = ExprLangLexer::NFA_MAPLANG_711;
		NFA_FUNCTIONS_MAPLANG[720] = ExprLangLexer::NFA_MAPLANG_720;
		NFA_FUNCTIONS_MAPLANG[721] = ExprLangLexer::NFA_MAPLANG_721;
		NFA_FUNCTIONS_MAPLANG[724] = ExprLangLexer::NFA_MAPLANG_724;
		NFA_FUNCTIONS_MAPLANG[725] = ExprLangLexer::NFA_MAPLANG_725;
		NFA_FUNCTIONS_MAPLANG[726] = ExprLangLexer::NFA_MAPLANG_726;
		NFA_FUNCTIONS_MAPLANG[727] = ExprLangLexer::NFA_MAPLANG_727;
		NFA_FUNCTIONS_MAPLANG[730] = ExprLangLexer::NFA_MAPLANG_730;
		NFA_FUNCTIONS_MAPLANG[738] = ExprLangLexer::NFA_MAPLANG_738;
		NFA_FUNCTIONS_MAPLANG[741] = ExprLangLexer::NFA_MAPLANG_741;
		NFA_FUNCTIONS_MAPLANG[744] = ExprLangLexer::NFA_MAPLANG_744;
		NFA_FUNCTIONS_MAPLANG[751] = ExprLangLexer::NFA_MAPLANG_751;
		NFA_FUNCTIONS_MAPLANG[766] = ExprLangLexer::NFA_MAPLANG_766;
		NFA_FUNCTIONS_MAPLANG[770] = ExprLangLexer::NFA_MAPLANG_770;
		NFA_FUNCTIONS_MAPLANG[773] = ExprLangLexer::NFA_MAPLANG_773;
		NFA_FUNCTIONS_MAPLANG[774] = ExprLangLexer::NFA_MAPLANG_774;
		NFA_FUNCTIONS_MAPLANG[785] = ExprLangLexer::NFA_MAPLANG_785;
		NFA_FUNCTIONS_MAPLANG[792] = ExprLangLexer::NFA_MAPLANG_792;
		NFA_FUNCTIONS_MAPLANG[796] = ExprLangLexer::NFA_MAPLANG_796;
		NFA_FUNCTIONS_MAPLANG[798] = ExprLangLexer::NFA_MAPLANG_798;
		NFA_FUNCTIONS_MAPLANG[803] = ExprLangLexer::NFA_MAPLANG_803;
		NFA_FUNCTIONS_MAPLANG[806] = ExprLangLexer::NFA_MAPLANG_806;
		NFA_FUNCTIONS_MAPLANG[807] = ExprLangLexer::NFA_MAPLANG_807;
		NFA_FUNCTIONS_MAPLANG[808] = ExprLangLexer::NFA_MAPLANG_808;
		NFA_FUNCTIONS_MAPLANG[812] = ExprLangLexer::NFA_MAPLANG_812;
		// 814 is the highest slot filled, which fits within the array length of 817.
		NFA_FUNCTIONS_MAPLANG[814] = ExprLangLexer::NFA_MAPLANG_814;
	}
	// Runs the NFA from the start state, remembering the longest accepted match
	private final void moveNfa_MAPLANG() {
		// charsRead 0 marks the first step, which uses the character beginToken already consumed.
		charsRead = 0;
		// kind starts at the sentinel, so a step in which no state accepts records nothing.
		kind = Integer.MAX_VALUE;
		// Example "<=": step 0 accepts 21 and arms only 725; step 1 accepts 23 at position 1 and
		// arms nothing. The loop stops with charsRead 2, and nextToken backs up 2 - 1 - 1 = 0
		// characters.
		do {
			// Cleared every step, so states from two steps back cannot survive into the current
			// one.
			currentStates.clear();
			if (charsRead == 0) {
				// The MAPLANG NFA always starts from state 14.
				currentStates.set(14);
			} else {
				// Copy before nextStates is cleared below. Reversing these steps would leave no
				// live states after the first character.
				currentStates.or(nextStates);
				// Each read after the first step consumes one more code point. That code point
				// stays part of the token only if a later accept reaches it; otherwise nextToken's
				// backup returns it.
				int retval = input_stream.readChar();
				// End of input mid-attempt keeps whatever match was already recorded. charsRead is
				// not incremented, so the backup in nextToken stays exact.
				if (retval < 0) {
					return;
				}
				curChar = retval;
			}
			nextStates.clear();
			// States are visited in ascending number. Each function only sets bits in nextStates
			// and returns a kind, so the visiting order does not change the result.
			for (int nextActive = currentStates
					.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive + 1)) {
				ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
				// curChar is boxed to Integer for the ToIntBiFunction call and unboxed again
				// inside the state function.
				int returnedKind = func.applyAsInt(curChar, nextStates);
				// The lowest kind among all live states accepting at this character wins ties of
				// equal length.
				kind = Math.min(returnedKind, kind);
			}
			// Later positions overwrite earlier ones, so the longest accepted prefix wins over a
			// lower kind at a shorter length. kind is reset so each position is judged on its own.
			if (kind != Integer.MAX_VALUE) {
				matchedKind = kind;
				matchedPos = charsRead;
				kind = Integer.MAX_VALUE;
			}
			// Counts the character just stepped. The loop ends once no state survives it.
			++charsRead;
		} while (!nextStates.isEmpty());
	}


	/**
	 * Start state of BLOCK_COMMENT_STATE. Every code point accepts 61 as a one-character match,
	 * and '*' also arms state 1.
	 */
	static int NFA_COMPOSITE_BLOCK_COMMENT_STATE_0(int curChar, BitSet nextStates) {
		int kind = Integer.MAX_VALUE;
		if (curChar == 42) {
			nextStates.set(1);
		}
		if (curChar >= 0 && curChar <= 1114111) {
			kind = Math.min(kind, 61);
		}
		return kind;
	}
	/**
	 * '/' right after '*' accepts 60, whose newLexicalStates entry is MAPLANG. This two-character
	 * match beats the one-character 61.
	 */
	static int NFA_BLOCK_COMMENT_STATE_1(int curChar, BitSet nextStates) {
		if (curChar == 47) {
			return 60;
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_BLOCK_COMMENT_STATE_2(int curChar, BitSet nextStates) {
		if (curChar == 42) {
			nextStates.set(1);
		}
		return Integer.MAX_VALUE;
	}
	static int NFA_BLOCK_COMMENT_STATE_3(int curChar, BitSet nextStates) {
		if (curChar >= 0 && curChar <= 1114111) {
			return 61;
		}
		return Integer.MAX_VALUE;
	}
	private static void NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init() {
		// Only slots 0 to 3 are filled; state 1 is the only successor ever set.
		NFA_FUNCTIONS_BLOCK_COMMENT_STATE = new ToIntBiFunction[7];
		NFA_FUNCTIONS_BLOCK_COMMENT_STATE[0] = ExprLangLexer::NFA_COMPOSITE_BLOCK_COMMENT_STATE_0;
		NFA_FUNCTIONS_BLOCK_COMMENT_STATE[1] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_1;
		NFA_FUNCTIONS_BLOCK_COMMENT_STATE[2] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_2;
		NFA_FUNCTIONS_BLOCK_COMMENT_STATE[3] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_3;
	}
	/**
	 * Same stepping and longest-match rules as moveNfa_MAPLANG, starting from state 0.
	 */
	private final void moveNfa_BLOCK_COMMENT_STATE() {
		charsRead = 0;
		kind = Integer.MAX_VALUE;
		do {
			currentStates.clear();
			if (charsRead == 0) {
				currentStates.set(0);
			} else {
				currentStates.or(nextStates);
				int retval = input_stream.readChar();
				if (retval < 0) {
					// If input ends right after a '*', the 61 recorded at step 0 stands, the
					// backup is 1 - 0 - 1 = 0, and the following attempt gets -1 from beginToken
					// and produces EOF.
					return;
				}
				curChar = retval;
			}
			nextStates.clear();
			for (int nextActive = currentStates
					.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive + 1)) {
				ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_BLOCK_COMMENT_STATE[nextActive];
				int returnedKind = func.applyAsInt(curChar, nextStates);
				kind = Math.min(returnedKind, kind);
			}
			if (kind != Integer.MAX_VALUE) {
				matchedKind = kind;
				matchedPos = charsRead;
				kind = Integer.MAX_VALUE;
			}
			++charsRead;
		} while (!nextStates.isEmpty());
	}
}
