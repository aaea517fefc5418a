/*
 * Splits text from a CharSequence or a Reader into tokens for a parser, using a nondeterministic
 * automaton stored as one transition function per state number. getNextToken asks nextToken for
 * one token at a time. nextToken marks the token start in a FileLineMap, runs moveNfa_MAPLANG to
 * find the longest prefix that some token kind accepts, then pushes the look-ahead back. It then
 * builds a Token, skips the text, or reports the first character as invalid. Each transition
 * function takes the current code point, adds the states reachable after it to a shared BitSet,
 * and returns the lowest kind number that accepts there. Consecutive unmatched characters are
 * merged into one InvalidToken, which is handed out before the token that follows them.
 */
package org.talend.maplang.mql.datum.json.impl.parser;

import static java.lang.Math.min;

import java.util.Arrays;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

/**
 * One instance scans one input. The read position lives in input_stream, while the token chain,
 * the pending invalid run and the automaton bookkeeping live in the fields below, all of which
 * getNextToken changes.
 */
public class JSONLexer implements JSONConstants {

	private static final Logger LOGGER = Logger.getLogger("JSONParser");
	/**
	 * When true, switchTo logs each real change of lexical state through LOGGER at INFO level.
	 */
	private boolean trace_enabled = false;
	/**
	 * Holds the read position, the start of the current token and the line and column tracking.
	 * Every lexing step reads, backs up or moves through it, and fillToken takes each token's text
	 * and span from it.
	 */
	FileLineMap input_stream;

	public String getInputSource() {
		return inputSource;
	}

	/**
	 * Passes the new name on to input_stream as well as storing it here, because InvalidToken
	 * takes its source name from this field.
	 */
	public void setInputSource(String inputSource) {
		this.inputSource = inputSource;
		input_stream.setInputSource(inputSource);
	}

	public JSONLexer(CharSequence chars) {
		this("input", chars);
	}

	public JSONLexer(String inputSource, CharSequence chars) {
		this(inputSource, chars, LexicalState.MAPLANG, 1, 1);
	}

	/**
	 * The line and column go to FileLineMap as the position of the first character. The switchTo
	 * call changes nothing for MAPLANG, because the lexicalState field initializer has already set
	 * MAPLANG before this constructor body runs.
	 */
	public JSONLexer(String inputSource, CharSequence chars,
			LexicalState lexState, int line, int column) {
		this.inputSource = inputSource;
		input_stream = new FileLineMap(inputSource, chars, line, column);
		switchTo(lexState);
	}

	/**
	 * The Reader forms take the same defaults as the CharSequence forms; when the reader is read
	 * is up to FileLineMap.
	 */
	public JSONLexer(java.io.Reader reader) {
		this("input", reader, LexicalState.MAPLANG, 1, 1);
	}

	public JSONLexer(String inputSource, java.io.Reader reader) {
		this(inputSource, reader, LexicalState.MAPLANG, 1, 1);
	}

	public JSONLexer(String inputSource, java.io.Reader reader,
			LexicalState lexState, int line, int column) {
		this.inputSource = inputSource;
		input_stream = new FileLineMap(inputSource, reader, line, column);
		switchTo(lexState);
	}

	/**
	 * nextToken uses the same FileLineMap operation to give back characters that the automaton
	 * read beyond the end of a match.
	 */
	public final void backup(int amount) {
		input_stream.backup(amount);
	}

	/**
	 * Selects which automaton nextToken runs; MAPLANG is the only state with a case there.
	 */
	LexicalState lexicalState = LexicalState.MAPLANG;

	/**
	 * Pending run of consecutive unmatched characters. handleInvalidChar builds it, and
	 * getNextToken clears it when it hands the run out.
	 */
	private InvalidToken invalidToken;
	/**
	 * Last token handed out on the normal path of getNextToken; the next token is linked back to
	 * it.
	 */
	private Token previousToken;
	/**
	 * matchedKind is the kind of the longest match so far, or 0x7fffffff when nothing has matched.
	 * matchedPos is the zero-based index of that match's last character. charsRead counts the
	 * characters consumed for this token, including the first one from beginToken. kind holds the
	 * best kind accepted at the current character only.
	 */
	private int matchedPos, charsRead, matchedKind, kind;
	/**
	 * Token built for the current match; it is null when the match was skipped or its kind is not
	 * a token kind.
	 */
	private Token matchedToken;
	private TokenType matchedType;

	/**
	 * Returns true only when the state really changes; switching to the current state does nothing
	 * and returns false.
	 */
	public boolean switchTo(LexicalState lexState) {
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
		do {
			token = nextToken();
			// If invalid token then accumulate them until we find a valid one.
		} while (token instanceof InvalidToken);
		// A run of unmatched characters came before this token, so the run is returned now and the
		// new token is linked as its next token.
		if (invalidToken != null) {
			invalidToken.setNextToken(token);
			token.setPreviousToken(invalidToken);
			// Return the accumulated invalid token first; the valid one follows it.
			Token it = invalidToken;
			// Cleared so that the next unmatched character starts a fresh InvalidToken with its
			// own begin position.
			invalidToken = null;
			return it;
		} else {
			// Normal path: link the token both ways to the last token handed out, and make it the
			// new last one.
			token.setPreviousToken(previousToken);
			if (previousToken != null) {
				previousToken.setNextToken(token);
			}
			previousToken = token;
			return token;
		}
	}

	public static String addEscapes(String str) {
		return ParseException.addEscapes(str);
	}

	/**
	 * Moves scanning to just after token t. goTo goes to the position recorded as t's end, and
	 * forward(1) steps one character past it, so the next token starts right after t. Clearing
	 * both next links detaches any tokens lexed after t, so following t no longer reaches them.
	 */
	void reset(Token t, LexicalState state) {
		input_stream.goTo(t.getEndLine(), t.getEndColumn());
		input_stream.forward(1);
		t.setNext(null);
		t.setNextToken(null);
		// A null state keeps the current lexical state.
		if (state != null)
			switchTo(state);
	}

	void reset(Token t) {
		reset(t, null);
	}

	FileLineMap getFileLineMap() {
		return input_stream;
	}

	/**
	 * Source name passed to each InvalidToken and returned by getInputSource; every constructor
	 * replaces this default.
	 */
	private String inputSource = "input";
	/**
	 * nextStates collects the states reachable after the current character, and currentStates
	 * holds the states being stepped. Both are reused across tokens and cleared by moveNfa_MAPLANG
	 * before use.
	 */
	private BitSet nextStates, currentStates;
	/**
	 * Bit masks indexed by kind number. A kind in tokenSet or specialSet yields a Token, and
	 * specialSet members are marked unparsed. A kind in skipSet is consumed without producing a
	 * token. A matched kind in none of them is reported by nextToken as an invalid character.
	 */
	private static final BitSet tokenSet, specialSet, skipSet;
	static {
		// BitSet.valueOf puts kind n at bit n%64 of long n/64. A single long therefore covers
		// kinds 0 to 63, and a kind of 64 or more needs a second long in each array.
		tokenSet = BitSet.valueOf(new long[] { 259502338488352767L });
		specialSet = BitSet.valueOf(new long[] { 0 });
		skipSet = BitSet.valueOf(new long[] { 2130303778816L });
	}

	{
		// Each lexer gets its own pair of sets, and a BitSet grows as higher state numbers are
		// set.
		nextStates = new BitSet();
		currentStates = new BitSet();
	}

	/**
	 * Builds the end-of-input token. fillToken picks the type from matchedKind, so kind 0 means
	 * TokenType.values()[0], and the span is whatever input_stream reports at the end.
	 */
	private Token generateEOF() {
		matchedKind = 0;
		matchedType = TokenType.EOF;
		Token eof = fillToken();
		tokenLexicalActions();
		return eof;
	}

	/**
	 * Each pass of OUTER consumes one match or one invalid character. Only skipped kinds loop
	 * back, so skipped text is swallowed before the token that follows it. matchedToken is reset
	 * first so that no token left from the previous call can be returned.
	 */
	private Token nextToken() {
		matchedToken = null;

		OUTER: for (;;) {
			// Marks the start of a new token and returns its first code point; -1 means nothing is
			// left.
			curChar = input_stream.beginToken();
			if (curChar == -1) {
				return generateEOF();
			}

			switch ( lexicalState) {
			case MAPLANG:
				// 0x7fffffff is Integer.MAX_VALUE and means "no kind matched" throughout. Every
				// real kind number is smaller, so min keeps the lowest accepted kind.
				matchedKind = 0x7fffffff;
				matchedType = null;
				matchedPos = 0;
				moveNfa_MAPLANG();
				break;

			default:
				break;
			}
			if (matchedKind != 0x7fffffff) {
				// Gives back the characters read after the match. For "12,", the digit states
				// accept kind 44 at indexes 0 and 1, and ',' kills every state, so charsRead is 3
				// and matchedPos is 1. The backup of 3-1-1 = 1 leaves ',' for the next call.
				input_stream.backup(charsRead - matchedPos - 1);

				if (tokenSet.get(matchedKind) || specialSet.get(matchedKind)) {
					// Must come after the backup, because fillToken takes the image and end
					// position from input_stream as they stand.
					instantiateToken();
				}
				tokenLexicalActions();
				// A built token ends the call. A skipped kind restarts OUTER with a new beginToken
				// at the next character.
				if (matchedToken != null) {
					break OUTER;
				} else if (skipSet.get(matchedKind)) {
					continue OUTER;
				}
			}
			// Reached when no kind matched, and also when a matched kind produced no token and is
			// not in skipSet. The NFA may have read past the first character (an unterminated
			// string reads to the end), so step back to just after it and report that first
			// character.
			if (matchedKind == 0x7fffffff && charsRead > 1) {
				// For an unclosed `"ab` at the end of input, charsRead is 3, so the backup of 2
				// leaves only the quote consumed, and the next call starts at 'a'.
				input_stream.backup(charsRead - 1);
				curChar = input_stream.getImage().codePointAt(0);
			}
			// Only one character has been consumed at this point, so the next pass resumes at the
			// following character and may extend the same InvalidToken.
			matchedToken = handleInvalidChar(curChar);
			break OUTER;
		}

		return matchedToken;
	}

	/**
	 * Appends ch to the pending InvalidToken, creating it on the first unmatched character of a
	 * run. The begin position is set only once, while the end position moves to each new
	 * character, so the token spans the whole run.
	 */
	private InvalidToken handleInvalidChar(int ch) {
		int line = input_stream.getEndLine();
		int column = input_stream.getEndColumn();
		// Collect invalid chars
		String img = new String(new int[] { ch }, 0, 1);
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
	 * Called only for kinds in tokenSet or specialSet. matchedKind is then read back from the
	 * built token's type, so the specialSet test and tokenLexicalActions use that type's ordinal.
	 */
	private void instantiateToken() {
		matchedToken = fillToken();
		matchedKind = matchedToken.getType().ordinal();
		matchedToken.setUnparsed(specialSet.get(matchedKind));
	}

	/**
	 * Hook for actions that depend on the kind, run after each match and after EOF; its switch has
	 * only a default branch.
	 */
	private void tokenLexicalActions() {
		switch (matchedKind) {
		default:
			break;
		}
	}

	/**
	 * matchedKind must be a valid TokenType ordinal, or values() throws. The image covers the span
	 * from beginToken to the current position. The four position setters are needed because
	 * Token.newToken receives only the type, the image and the lexer.
	 */
	private Token fillToken() {
		final String curTokenImage = input_stream.getImage();
		final int beginLine = input_stream.getBeginLine();
		final int beginColumn = input_stream.getBeginColumn();
		final int endLine = input_stream.getEndLine();
		final int endColumn = input_stream.getEndColumn();
		final Token t = Token.newToken(TokenType.values()[matchedKind],
				curTokenImage, this);

		t.setBeginLine(beginLine);
		t.setEndLine(endLine);
		t.setBeginColumn(beginColumn);
		t.setEndColumn(endColumn);

		return t;
	}

	/**
	 * Code point fed to the automaton. It is set from beginToken for the first character and then
	 * by each readChar, so after moveNfa_MAPLANG it holds the last character read, not the first.
	 */
	private int curChar;

	static int NFA_COMPOSITE_MAPLANG_0(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 37 || curChar == 37 || curChar == 37)
			kind = min(kind, 5);
		if (curChar == 91 || curChar == 91 || curChar == 91)
			kind = min(kind, 10);
		if (curChar == 123 || curChar == 123 || curChar == 123)
			kind = min(kind, 8);
		if (curChar == 59 || curChar == 59 || curChar == 59)
			kind = min(kind, 17);
		if (curChar == 93 || curChar == 93 || curChar == 93)
			kind = min(kind, 11);
		if (curChar == 43 || curChar == 43 || curChar == 43)
			kind = min(kind, 4);
		if (curChar == 58 || curChar == 58 || curChar == 58)
			kind = min(kind, 12);
		if (curChar == 124 || curChar == 124 || curChar == 124)
			nextStates.set(20);
		if (curChar == 42 || curChar == 42 || curChar == 42)
			kind = min(kind, 3);
		// Tab and space each form a one-character match with no looping state, so a run of blanks
		// is consumed one character per pass of OUTER.
		if (curChar == 9 || curChar == 32)
			kind = min(kind, 39);
		if (curChar == 40 || curChar == 40 || curChar == 40)
			kind = min(kind, 6);
		if (curChar == 41 || curChar == 41 || curChar == 41)
			kind = min(kind, 7);
		if (curChar == 44 || curChar == 44 || curChar == 44)
			kind = min(kind, 13);
		if (curChar == 125 || curChar == 125 || curChar == 125)
			kind = min(kind, 9);
		// '\n', form feed and '\r' each match alone as kind 40, so "\r\n" is two matches.
		if (curChar == 10 || curChar == 12 || curChar == 13)
			kind = min(kind, 40);
		if (curChar == 46 || curChar == 46 || curChar == 46)
			kind = min(kind, 16);
		// '"' enters both 301 and 15. A quote right after it gives kind 52 through 301, while a
		// non-empty body reaches kind 56 at the closing quote through 15 and 12. So "" is kind 52
		// and "a" is kind 56.
		if (curChar == 34 || curChar == 34 || curChar == 34)
			nextStates.set(301);
		if (curChar == 34 || curChar == 34 || curChar == 34)
			nextStates.set(15);
		// A leading '-' is kind 2 by itself. It also enters 6, the integer path that accepts kind
		// 44 on the next digit, and 5, the path that can continue to a fraction.
		if (curChar == 45)
			nextStates.set(6);
		if (curChar == 45)
			nextStates.set(5);
		if (curChar == 45 || curChar == 45 || curChar == 45)
			kind = min(kind, 2);
		if (curChar == 62 || curChar == 62 || curChar == 62)
			kind = min(kind, 22);
		if (curChar == 62 || curChar == 62 || curChar == 62)
			nextStates.set(108);
		// Digits start two paths each. 8 and 1 can go on to a fraction through '.', while 280 and
		// 57 accept integer digits as kind 44.
		if (curChar == 48)
			nextStates.set(8);
		else if (curChar >= 49 && curChar <= 57) {
			nextStates.set(57);
			kind = min(kind, 44);
		}
		if (curChar == 48) {
			nextStates.set(280);
			kind = min(kind, 44);
		} else if (curChar == 61 || curChar == 61 || curChar == 61)
			kind = min(kind, 25);
		if (curChar == 61 || curChar == 61 || curChar == 61)
			nextStates.set(234);
		if (curChar == 47 || curChar == 47 || curChar == 47)
			kind = min(kind, 1);
		if (curChar == 47 || curChar == 47 || curChar == 47)
			nextStates.set(48);
		if (curChar == 35 || curChar == 35 || curChar == 35)
			kind = min(kind, 20);
		if (curChar == 35 || curChar == 35 || curChar == 35)
			nextStates.set(16);
		// A single quote mirrors the double quote: 100 gives kind 51 for an empty pair, and 9
		// leads into the body states 17 and 25.
		if (curChar == 39 || curChar == 39 || curChar == 39)
			nextStates.set(100);
		if (curChar == 39 || curChar == 39 || curChar == 39)
			nextStates.set(9);
		// Any ASCII letter or digit also starts state 197, which accepts kind 57. On digits the
		// lower kind 44 wins at equal length, but a letter after the digits extends only 197, so
		// "12a" is a single kind 57 match.
		if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 90 || curChar >= 97 && curChar <= 122))) {
			nextStates.set(197);
			kind = min(kind, 57);
		}
		// Case-insensitive keyword chains start here. t→28→45→288 accepts "true" as kind 46,
		// n→205→200→324 accepts "null" as kind 48, and f→316→365→97→129 accepts "false" as kind
		// 47. They beat 197's kind 57 only if the word ends there, so "trueX" is kind 57.
		if (curChar == 116 || curChar == 116 || curChar == 84)
			nextStates.set(28);
		if (curChar == 110 || curChar == 110 || curChar == 78)
			nextStates.set(205);
		if (curChar >= 49 && curChar <= 57)
			nextStates.set(1);
		if (curChar == 102 || curChar == 102 || curChar == 70)
			nextStates.set(316);
		// Two-character operators work through a follow-up state. '<' is kind 21 alone and kind 23
		// with '=' via 112. The same pattern gives '>' 22/24 via 108, '=' 25/26 via 234, '!' 28/27
		// via 242 and '&' 19/30 via 203. '|' has no single-character kind and needs a second '|'
		// through state 20 to give kind 29.
		if (curChar == 60 || curChar == 60 || curChar == 60)
			kind = min(kind, 21);
		if (curChar == 60 || curChar == 60 || curChar == 60)
			nextStates.set(112);
		if (curChar == 38 || curChar == 38 || curChar == 38)
			kind = min(kind, 19);
		if (curChar == 38 || curChar == 38 || curChar == 38)
			nextStates.set(203);
		if (curChar == 47 || curChar == 47 || curChar == 47)
			nextStates.set(382);
		if (curChar == 33 || curChar == 33 || curChar == 33)
			kind = min(kind, 28);
		if (curChar == 33 || curChar == 33 || curChar == 33)
			nextStates.set(242);
		return kind;
	}

	/**
	 * Digits after a nonzero leading digit on the fraction path. This state accepts no kind
	 * itself, since 57 supplies kind 44, and '.' moves to 308.
	 */
	static int NFA_COMPOSITE_MAPLANG_1(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(1);
		if (curChar == 46 || curChar == 46 || curChar == 46)
			nextStates.set(308);
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_2(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		// 1114111 is 0x10FFFF, the highest Unicode code point, so this test takes every code
		// point except 42, which moves to state 119 instead.
		if (curChar >= 0 && curChar <= 1114111 && curChar != 42)
			nextStates.set(2);

		if (curChar == 42 || curChar == 42 || curChar == 42)
			nextStates.set(119);
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_3(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(264);
		if (curChar == 43 || curChar == 45)
			nextStates.set(264);
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_4(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(113);
		if (curChar == 43 || curChar == 45)
			nextStates.set(113);
		return kind;
	}

	/**
	 * After a leading '-' on the fraction path, '0' enters 8 and '1'-'9' enter 1.
	 */
	static int NFA_COMPOSITE_MAPLANG_5(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 48)
			nextStates.set(8);
		else if (curChar >= 49 && curChar <= 57)
			nextStates.set(1);
		return kind;
	}

	/**
	 * After a leading '-' on the integer path, the first digit already accepts kind 44. "-0"
	 * continues in 280 and "-7" in 57.
	 */
	static int NFA_COMPOSITE_MAPLANG_6(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 49 && curChar <= 57) {
			nextStates.set(57);
			kind = min(kind, 44);
		} else if (curChar == 48) {
			nextStates.set(280);
			kind = min(kind, 44);
		}
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_7(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(7);
		if (curChar == 69 || curChar == 101)
			nextStates.set(3);
		return kind;
	}

	/**
	 * After a leading '0' on the fraction path, more zeros stay in 8 and '.' goes to 308. Digits
	 * 1-9 end this path.
	 */
	static int NFA_COMPOSITE_MAPLANG_8(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 48)
			nextStates.set(8);
		if (curChar == 46 || curChar == 46 || curChar == 46)
			nextStates.set(308);
		return kind;
	}

	/**
	 * First character inside single quotes. Anything except line breaks (10, 12, 13), the quote 39
	 * and the backslash 92 enters body state 17, and a backslash goes to escape state 25.
	 */
	static int NFA_COMPOSITE_MAPLANG_9(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 92 || curChar == 92 || curChar == 92)
			nextStates.set(25);
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
			curChar >= 14 && (curChar <= 38 || curChar>=40 && (curChar <= 91 || curChar >= 93 && curChar<= 1114111))))
			nextStates.set(17);
		return kind;
	}

	/**
	 * Fraction digits: each one accepts kind 45, and 'e' or 'E' moves to 19 for an exponent.
	 */
	static int NFA_COMPOSITE_MAPLANG_10(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(10);
			kind = min(kind, 45);
		}
		if (curChar == 69 || curChar == 101)
			nextStates.set(19);
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_11(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 45)
			nextStates.set(6);
		else if (curChar >= 49 && curChar <= 57) {
			nextStates.set(57);
			kind = min(kind, 44);
		} else if (curChar == 48) {
			nextStates.set(280);
			kind = min(kind, 44);
		}
		return kind;
	}

	/**
	 * Body of a double-quoted string after at least one character. Any code point except 10, 12,
	 * 13, 34 and 92 stays here, a backslash goes to 53, and the closing quote accepts kind 56. A
	 * line break ends every path, so a string cannot span lines.
	 */
	static int NFA_COMPOSITE_MAPLANG_12(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 92 || curChar == 92 || curChar == 92)
			nextStates.set(53);
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
			curChar >= 14 && (curChar <= 33 || curChar>=35 && (curChar <= 91 || curChar >= 93 && curChar<= 1114111))))
			nextStates.set(12);
		if (curChar == 34 || curChar == 34 || curChar == 34)
			kind = min(kind, 56);
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_13(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 45)
			nextStates.set(5);
		else if (curChar == 48)
			nextStates.set(8);
		else if (curChar >= 49 && curChar <= 57)
			nextStates.set(1);
		return kind;
	}

	/**
	 * Line comment after "//". Every character except '\n', form feed and '\r' stays in 14, and
	 * one of those three accepts kind 36, so the terminator is part of the match.
	 */
	static int NFA_COMPOSITE_MAPLANG_14(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 10 || curChar == 12 || curChar == 13)
			kind = min(kind, 36);
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
			curChar >= 14 && curChar <= 1114111))
			nextStates.set(14);
		return kind;
	}

	/**
	 * First character after the opening double quote: same moves as 12, except that a quote
	 * accepts nothing here, leaving the empty string to state 301.
	 */
	static int NFA_COMPOSITE_MAPLANG_15(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 92 || curChar == 92 || curChar == 92)
			nextStates.set(53);
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
			curChar >= 14 && (curChar <= 33 || curChar>=35 && (curChar <= 91 || curChar >= 93 && curChar<= 1114111))))
			nextStates.set(12);
		return kind;
	}

	/**
	 * Comment after '#': the same shape as the "//" comment, accepting kind 38 at the line
	 * terminator.
	 */
	static int NFA_COMPOSITE_MAPLANG_16(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
				curChar >= 14 && curChar<= 1114111))
			nextStates.set(16);
		if (curChar == 10 || curChar == 12 || curChar == 13)
			kind = min(kind, 38);
		return kind;
	}

	/**
	 * Body of a single-quoted string, with the closing quote accepting kind 55.
	 */
	static int NFA_COMPOSITE_MAPLANG_17(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 92 || curChar == 92 || curChar == 92)
			nextStates.set(25);
		if (curChar == 39 || curChar == 39 || curChar == 39)
			kind = min(kind, 55);
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
			curChar >= 14 && (curChar <= 38 || curChar>=40 && (curChar <= 91 || curChar >= 93 && curChar<= 1114111))))
			nextStates.set(17);
		return kind;
	}

	static int NFA_COMPOSITE_MAPLANG_18(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(132);
		if (curChar == 43 || curChar == 45)
			nextStates.set(132);
		return kind;
	}

	/**
	 * After 'e' or 'E' in a fraction, a digit accepts kind 45 at once, while a sign must be
	 * followed by a digit in 189. For "1.5e" at the end of input, the last accept is at index 2,
	 * so charsRead 4 gives a backup of 1 and the 'e' is lexed again.
	 */
	static int NFA_COMPOSITE_MAPLANG_19(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(189);
			kind = min(kind, 45);
		}
		if (curChar == 43 || curChar == 45)
			nextStates.set(189);
		return kind;
	}

	/**
	 * Second '|' of the two-character operator.
	 */
	static int NFA_MAPLANG_20(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 124 || curChar == 124 || curChar == 124)
			kind = min(kind, 29);
		return kind;
	}

	private static final int[] NFA_MOVES_MAPLANG_22_init() {
		final int[] result = new int[16];
		result[0] = 34;
		result[1] = 34;
		result[2] = 47;
		result[3] = 47;
		result[4] = 92;
		result[5] = 92;
		result[6] = 98;
		result[7] = 98;
		result[8] = 102;
		result[9] = 102;
		result[10] = 110;
		result[11] = 110;
		result[12] = 114;
		result[13] = 114;
		result[14] = 116;
		result[15] = 116;
		return result;
	}

	/**
	 * Pairs of equal low and high bounds, each allowing one code point after a backslash in a
	 * single-quoted string. The values must stay sorted ascending, or Arrays.binarySearch gives
	 * wrong answers.
	 */
	private static final int[] NFA_MOVES_MAPLANG_25 = NFA_MOVES_MAPLANG_25_init();
	private static final int[] NFA_MOVES_MAPLANG_25_init() {
		final int[] result = new int[16];
		result[0] = 39;
		result[1] = 39;
		result[2] = 47;
		result[3] = 47;
		result[4] = 92;
		result[5] = 92;
		result[6] = 98;
		result[7] = 98;
		result[8] = 102;
		result[9] = 102;
		result[10] = 110;
		result[11] = 110;
		result[12] = 114;
		result[13] = 114;
		result[14] = 116;
		result[15] = 116;
		return result;
	}

	// The moves array holds [low, high] range pairs; a negative even result
	// means the char falls inside one of the ranges.
	static int NFA_MAPLANG_25(int curChar, BitSet nextStates) {
		int temp;
		int kind = 0x7fffffff;
		// binarySearch returns -(insertionPoint)-1 when the value is absent. A value strictly
		// inside a pair lands at an odd insertion point and gives an even negative result, while a
		// value between pairs gives an odd one. Example: 110 is found at index 10, but 97 has
		// insertion point 6, gives -7, and is rejected.
		if ((temp = Arrays.binarySearch(NFA_MOVES_MAPLANG_25, curChar)) >= 0  || temp % 2 == 0)
			nextStates.set(17);
		return kind;
	}

	static int NFA_MAPLANG_28(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 114 || curChar == 114 || curChar == 82)
			nextStates.set(45);
		return kind;
	}

	static int NFA_MAPLANG_32(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 42 || curChar == 42 || curChar == 42)
			kind = min(kind, 3);
		return kind;
	}

	static int NFA_MAPLANG_40(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 39 || curChar == 39 || curChar == 39)
			nextStates.set(100);
		return kind;
	}

	static int NFA_MAPLANG_43(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 43 || curChar == 45)
			nextStates.set(113);
		return kind;
	}

	static int NFA_MAPLANG_44(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 60 || curChar == 60 || curChar == 60)
			kind = min(kind, 21);
		return kind;
	}

	static int NFA_MAPLANG_45(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 117 || curChar == 117 || curChar == 85)
			nextStates.set(288);
		return kind;
	}

	static int NFA_MAPLANG_48(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 42 || curChar == 42 || curChar == 42)
			nextStates.set(2);
		return kind;
	}

	static int NFA_MAPLANG_50(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 9 || curChar == 32)
			kind = min(kind, 39);
		return kind;
	}

	static int NFA_MAPLANG_51(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 49 && curChar <= 57)
			nextStates.set(1);
		return kind;
	}

	/**
	 * Same layout as NFA_MOVES_MAPLANG_25, differing only in the first pair (34 instead of 39),
	 * for escapes inside double-quoted strings.
	 */
	private static final int[] NFA_MOVES_MAPLANG_53 = NFA_MOVES_MAPLANG_53_init();
	/**
	 * Transition function per state number, called by moveNfa_MAPLANG for each active state.
	 * Unregistered slots stay null, so every state number that any function sets in nextStates
	 * must be registered, and every state number must be below the array length of 398.
	 */
	private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_MAPLANG;

	static {
		NFA_FUNCTIONS_MAPLANG_init();
	}

	private static final int[] NFA_MOVES_MAPLANG_53_init() {
		final int[] result = new int[16];
		result[0] = 34;
		result[1] = 34;
		result[2] = 47;
		result[3] = 47;
		result[4] = 92;
		result[5] = 92;
		result[6] = 98;
		result[7] = 98;
		result[8] = 102;
		result[9] = 102;
		result[10] = 110;
		result[11] = 110;
		result[12] = 114;
		result[13] = 114;
		result[14] = 116;
		result[15] = 116;
		return result;
	}

	/**
	 * Escape character inside a double-quoted string: a listed code point returns to body state
	 * 12, while any other ends the path.
	 */
	static int NFA_MAPLANG_53(int curChar, BitSet nextStates) {
		int temp;
		int kind = 0x7fffffff;
		if ((temp = Arrays.binarySearch(NFA_MOVES_MAPLANG_53, curChar)) >= 0  || temp % 2 == 0)
			nextStates.set(12);
		return kind;
	}

	/**
	 * Integer digits loop here, each accepting kind 44.
	 */
	static int NFA_MAPLANG_57(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(57);
			kind = min(kind, 44);
		}
		return kind;
	}

	static int NFA_MAPLANG_58(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 33 || curChar == 33 || curChar == 33)
			nextStates.set(242);
		return kind;
	}

	static int NFA_MAPLANG_67(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 48)
			nextStates.set(8);
		return kind;
	}

	static int NFA_MAPLANG_70(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 123 || curChar == 123 || curChar == 123)
			kind = min(kind, 8);
		return kind;
	}

	static int NFA_MAPLANG_73(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 59 || curChar == 59 || curChar == 59)
			kind = min(kind, 17);
		return kind;
	}

	static int NFA_MAPLANG_78(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 61 || curChar == 61 || curChar == 61)
			nextStates.set(234);
		return kind;
	}

	static int NFA_MAPLANG_86(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 39 || curChar == 39 || curChar == 39)
			kind = min(kind, 55);
		return kind;
	}

	static int NFA_MAPLANG_97(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 115 || curChar == 115 || curChar == 83)
			nextStates.set(129);
		return kind;
	}

	static int NFA_MAPLANG_100(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 39 || curChar == 39 || curChar == 39)
			kind = min(kind, 51);
		return kind;
	}

	static int NFA_MAPLANG_105(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 47 || curChar == 47 || curChar == 47)
			nextStates.set(382);
		return kind;
	}

	static int NFA_MAPLANG_108(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 61 || curChar == 61 || curChar == 61)
			kind = min(kind, 24);
		return kind;
	}

	static int NFA_MAPLANG_112(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 61 || curChar == 61 || curChar == 61)
			kind = min(kind, 23);
		return kind;
	}

	static int NFA_MAPLANG_113(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(113);
		return kind;
	}

	static int NFA_MAPLANG_115(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 45)
			nextStates.set(5);
		return kind;
	}

	static int NFA_MAPLANG_116(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 37 || curChar == 37 || curChar == 37)
			kind = min(kind, 5);
		return kind;
	}

	static int NFA_MAPLANG_118(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 49 && curChar <= 57) {
			nextStates.set(57);
			kind = min(kind, 44);
		}
		return kind;
	}

	static int NFA_MAPLANG_119(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 47 || curChar == 47 || curChar == 47)
			kind = min(kind, 37);
		else if (curChar == 42)
			nextStates.set(119);
		else if (curChar >= 0 && curChar <= 1114111)
			nextStates.set(2);
		return kind;
	}

	static int NFA_MAPLANG_123(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 93 || curChar == 93 || curChar == 93)
			kind = min(kind, 11);
		return kind;
	}

	static int NFA_MAPLANG_129(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 101 || curChar == 101 || curChar == 69)
			kind = min(kind, 47);
		return kind;
	}

	static int NFA_MAPLANG_130(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 43 || curChar == 45)
			nextStates.set(132);
		return kind;
	}

	static int NFA_MAPLANG_132(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(132);
		return kind;
	}

	static int NFA_MAPLANG_144(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
			curChar >= 14 && (curChar <= 33 || curChar>=35 && (curChar <= 91 || curChar >= 93 && curChar<= 1114111))))
			nextStates.set(12);
		return kind;
	}

	static int NFA_MAPLANG_152(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 46 || curChar == 46 || curChar == 46)
			nextStates.set(308);
		return kind;
	}

	static int NFA_MAPLANG_167(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 62 || curChar == 62 || curChar == 62)
			kind = min(kind, 22);
		return kind;
	}

	static int NFA_MAPLANG_176(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
				curChar >= 14 && (curChar <= 38 || curChar>=40 && (curChar <= 91 || curChar >= 93 && curChar<= 1114111))))
			nextStates.set(17);
		return kind;
	}

	static int NFA_MAPLANG_178(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 44 || curChar == 44 || curChar == 44)
			kind = min(kind, 13);
		return kind;
	}

	static int NFA_MAPLANG_184(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 47 || curChar == 47 || curChar == 47)
			nextStates.set(48);
		return kind;
	}

	static int NFA_MAPLANG_186(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 58 || curChar == 58 || curChar == 58)
			kind = min(kind, 12);
		return kind;
	}

	static int NFA_MAPLANG_189(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(189);
			kind = min(kind, 45);
		}
		return kind;
	}

	/**
	 * Letters and digits loop here, accepting kind 57 at every step. State 0 also enters 197 on
	 * digits, so when the integer path stops early, 197 can extend the match: "012" ends 280 at
	 * '1' and is matched whole as kind 57.
	 */
	static int NFA_MAPLANG_197(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && (curChar <= 57 || curChar >= 65 && (curChar <= 90 || curChar >= 97 && curChar <= 122))) {
			nextStates.set(197);
			kind = min(kind, 57);
		}
		return kind;
	}

	static int NFA_MAPLANG_198(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 35 || curChar == 35 || curChar == 35)
			kind = min(kind, 20);
		return kind;
	}

	static int NFA_MAPLANG_200(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 108 || curChar == 108 || curChar == 76)
			nextStates.set(324);
		return kind;
	}

	static int NFA_MAPLANG_201(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 116 || curChar == 116 || curChar == 84)
			nextStates.set(28);
		return kind;
	}

	static int NFA_MAPLANG_203(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 38 || curChar == 38 || curChar == 38)
			kind = min(kind, 30);
		return kind;
	}

	static int NFA_MAPLANG_205(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 117 || curChar == 117 || curChar == 85)
			nextStates.set(200);
		return kind;
	}

	static int NFA_MAPLANG_211(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 38 || curChar == 38 || curChar == 38)
			kind = min(kind, 19);
		return kind;
	}

	static int NFA_MAPLANG_212(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(1);
		return kind;
	}

	static int NFA_MAPLANG_214(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 47 || curChar == 47 || curChar == 47)
			kind = min(kind, 1);
		return kind;
	}

	static int NFA_MAPLANG_218(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 125 || curChar == 125 || curChar == 125)
			kind = min(kind, 9);
		return kind;
	}

	static int NFA_MAPLANG_219(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 10 || curChar == 12 || curChar == 13)
			kind = min(kind, 40);
		return kind;
	}

	static int NFA_MAPLANG_234(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 61 || curChar == 61 || curChar == 61)
			kind = min(kind, 26);
		return kind;
	}

	static int NFA_MAPLANG_236(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 69 || curChar == 101)
			nextStates.set(19);
		return kind;
	}

	static int NFA_MAPLANG_242(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 61 || curChar == 61 || curChar == 61)
			kind = min(kind, 27);
		return kind;
	}

	static int NFA_MAPLANG_247(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 34 || curChar == 34 || curChar == 34)
			kind = min(kind, 56);
		return kind;
	}

	private static final int[] NFA_MOVES_MAPLANG_249_init() {
		final int[] result = new int[16];
		result[0] = 39;
		result[1] = 39;
		result[2] = 47;
		result[3] = 47;
		result[4] = 92;
		result[5] = 92;
		result[6] = 98;
		result[7] = 98;
		result[8] = 102;
		result[9] = 102;
		result[10] = 110;
		result[11] = 110;
		result[12] = 114;
		result[13] = 114;
		result[14] = 116;
		result[15] = 116;
		return result;
	}

	static int NFA_MAPLANG_252(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 33 || curChar == 33 || curChar == 33)
			kind = min(kind, 28);
		return kind;
	}

	static int NFA_MAPLANG_259(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 91 || curChar == 91 || curChar == 91)
			kind = min(kind, 10);
		return kind;
	}

	static int NFA_MAPLANG_262(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 62 || curChar == 62 || curChar == 62)
			nextStates.set(108);
		return kind;
	}

	static int NFA_MAPLANG_263(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 35 || curChar == 35 || curChar == 35)
			nextStates.set(16);
		return kind;
	}

	static int NFA_MAPLANG_264(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(264);
		return kind;
	}

	static int NFA_MAPLANG_267(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57)
			nextStates.set(7);
		return kind;
	}

	static int NFA_MAPLANG_268(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 124 || curChar == 124 || curChar == 124)
			nextStates.set(20);
		return kind;
	}

	static int NFA_MAPLANG_272(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 10 || curChar == 12 || curChar == 13)
			kind = min(kind, 38);
		return kind;
	}

	static int NFA_MAPLANG_274(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 102 || curChar == 102 || curChar == 70)
			nextStates.set(316);
		return kind;
	}

	/**
	 * Zeros after a leading '0' on the integer path, each accepting kind 44.
	 */
	static int NFA_MAPLANG_280(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 48) {
			nextStates.set(280);
			kind = min(kind, 44);
		}
		return kind;
	}

	static int NFA_MAPLANG_285(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 43 || curChar == 45)
			nextStates.set(189);
		return kind;
	}

	static int NFA_MAPLANG_288(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 101 || curChar == 101 || curChar == 69)
			kind = min(kind, 46);
		return kind;
	}

	static int NFA_MAPLANG_295(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 92 || curChar == 92 || curChar == 92)
			nextStates.set(25);
		return kind;
	}

	static int NFA_MAPLANG_297(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
				curChar >= 14 && curChar<= 1114111))
			nextStates.set(14);
		return kind;
	}

	static int NFA_MAPLANG_299(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 45)
			nextStates.set(6);
		return kind;
	}

	/**
	 * A second double quote right after the opening one: the empty string as kind 52.
	 */
	static int NFA_MAPLANG_301(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 34 || curChar == 34 || curChar == 34)
			kind = min(kind, 52);
		return kind;
	}

	static int NFA_MAPLANG_302(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 43 || curChar == 45)
			nextStates.set(264);
		return kind;
	}

	/**
	 * Digit after the '.'. For "-1.5" the accepts run: '-' kind 2, then '1' kind 44 through 57,
	 * then '.' nothing as it moves 1 to 308, then '5' kind 45. matchedPos therefore moves 0, 1, 3,
	 * and the token is kind 45.
	 */
	static int NFA_MAPLANG_308(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 48 && curChar <= 57) {
			nextStates.set(10);
			kind = min(kind, 45);
		}
		return kind;
	}

	static int NFA_MAPLANG_314(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 38 || curChar == 38 || curChar == 38)
			nextStates.set(203);
		return kind;
	}

	static int NFA_MAPLANG_315(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 92 || curChar == 92 || curChar == 92)
			nextStates.set(53);
		return kind;
	}

	static int NFA_MAPLANG_316(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 97 || curChar == 97 || curChar == 65)
			nextStates.set(365);
		return kind;
	}

	static int NFA_MAPLANG_318(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 69 || curChar == 101)
			nextStates.set(4);
		return kind;
	}

	static int NFA_MAPLANG_323(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 69 || curChar == 101)
			nextStates.set(18);
		return kind;
	}

	static int NFA_MAPLANG_324(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 108 || curChar == 108 || curChar == 76)
			kind = min(kind, 48);
		return kind;
	}

	static int NFA_MAPLANG_327(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 39 || curChar == 39 || curChar == 39)
			nextStates.set(9);
		return kind;
	}

	static int NFA_MAPLANG_328(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 43 || curChar == 43 || curChar == 43)
			kind = min(kind, 4);
		return kind;
	}

	static int NFA_MAPLANG_335(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 46 || curChar == 46 || curChar == 46)
			nextStates.set(267);
		return kind;
	}

	static int NFA_MAPLANG_337(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 69 || curChar == 101)
			nextStates.set(3);
		return kind;
	}

	static int NFA_MAPLANG_342(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 46 || curChar == 46 || curChar == 46)
			kind = min(kind, 16);
		return kind;
	}

	static int NFA_MAPLANG_349(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 34 || curChar == 34 || curChar == 34)
			nextStates.set(301);
		return kind;
	}

	static int NFA_MAPLANG_351(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 0 && curChar <= 1114111)
			nextStates.set(2);
		return kind;
	}

	static int NFA_MAPLANG_352(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 61 || curChar == 61 || curChar == 61)
			kind = min(kind, 25);
		return kind;
	}

	static int NFA_MAPLANG_354(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 45 || curChar == 45 || curChar == 45)
			kind = min(kind, 2);
		return kind;
	}

	static int NFA_MAPLANG_359(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 40 || curChar == 40 || curChar == 40)
			kind = min(kind, 6);
		return kind;
	}

	static int NFA_MAPLANG_360(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 110 || curChar == 110 || curChar == 78)
			nextStates.set(205);
		return kind;
	}

	static int NFA_MAPLANG_361(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 10 || curChar == 12 || curChar == 13)
			kind = min(kind, 36);
		return kind;
	}

	static int NFA_MAPLANG_362(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 60 || curChar == 60 || curChar == 60)
			nextStates.set(112);
		return kind;
	}

	static int NFA_MAPLANG_365(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 108 || curChar == 108 || curChar == 76)
			nextStates.set(97);
		return kind;
	}

	static int NFA_MAPLANG_376(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 42 || curChar == 42 || curChar == 42)
			nextStates.set(119);
		return kind;
	}

	static int NFA_MAPLANG_379(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar >= 0 && (curChar <= 9 || curChar == 11 || 
				curChar >= 14 && curChar<= 1114111))
			nextStates.set(16);
		return kind;
	}

	static int NFA_MAPLANG_382(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 47 || curChar == 47 || curChar == 47)
			nextStates.set(14);
		return kind;
	}

	static int NFA_MAPLANG_388(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 41 || curChar == 41 || curChar == 41)
			kind = min(kind, 7);
		return kind;
	}

	static int NFA_MAPLANG_397(int curChar, BitSet nextStates) {
		int kind = 0x7fffffff;
		if (curChar == 34 || curChar == 34 || curChar == 34)
			nextStates.set(15);
		return kind;
	}

	/**
	 * Java cannot create an array with a generic element type, so a raw ToIntBiFunction array is
	 * created and the unchecked warning suppressed. Each method reference adapts a static int(int,
	 * BitSet) method and unboxes the Integer argument on every call.
	 */
	@SuppressWarnings("unchecked")
	private static void NFA_FUNCTIONS_MAPLANG_init() {
		NFA_FUNCTIONS_MAPLANG = new ToIntBiFunction[398];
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
		NFA_FUNCTIONS_MAPLANG[20] = JSONLexer::NFA_MAPLANG_20;
		NFA_FUNCTIONS_MAPLANG[25] = JSONLexer::NFA_MAPLANG_25;
		NFA_FUNCTIONS_MAPLANG[28] = JSONLexer::NFA_MAPLANG_28;
		NFA_FUNCTIONS_MAPLANG[32] = JSONLexer::NFA_MAPLANG_32;
		NFA_FUNCTIONS_MAPLANG[40] = JSONLexer::NFA_MAPLANG_40;
		NFA_FUNCTIONS_MAPLANG[43] = JSONLexer::NFA_MAPLANG_43;
		NFA_FUNCTIONS_MAPLANG[44] = JSONLexer::NFA_MAPLANG_44;
		NFA_FUNCTIONS_MAPLANG[45] = JSONLexer::NFA_MAPLANG_45;
		NFA_FUNCTIONS_MAPLANG[48] = JSONLexer::NFA_MAPLANG_48;
		NFA_FUNCTIONS_MAPLANG[50] = JSONLexer::NFA_MAPLANG_50;
		NFA_FUNCTIONS_MAPLANG[51] = JSONLexer::NFA_MAPLANG_51;
		NFA_FUNCTIONS_MAPLANG[53] = JSONLexer::NFA_MAPLANG_53;
		NFA_FUNCTIONS_MAPLANG[57] = JSONLexer::NFA_MAPLANG_57;
		NFA_FUNCTIONS_MAPLANG[58] = JSONLexer::NFA_MAPLANG_58;
		NFA_FUNCTIONS_MAPLANG[67] = JSONLexer::NFA_MAPLANG_67;
		NFA_FUNCTIONS_MAPLANG[70] = JSONLexer::NFA_MAPLANG_70;
		NFA_FUNCTIONS_MAPLANG[73] = JSONLexer::NFA_MAPLANG_73;
		NFA_FUNCTIONS_MAPLANG[78] = JSONLexer::NFA_MAPLANG_78;
		NFA_FUNCTIONS_MAPLANG[86] = JSONLexer::NFA_MAPLANG_86;
		NFA_FUNCTIONS_MAPLANG[97] = JSONLexer::NFA_MAPLANG_97;
		NFA_FUNCTIONS_MAPLANG[100] = JSONLexer::NFA_MAPLANG_100;
		NFA_FUNCTIONS_MAPLANG[105] = JSONLexer::NFA_MAPLANG_105;
		NFA_FUNCTIONS_MAPLANG[108] = JSONLexer::NFA_MAPLANG_108;
		NFA_FUNCTIONS_MAPLANG[112] = JSONLexer::NFA_MAPLANG_112;
		NFA_FUNCTIONS_MAPLANG[113] = JSONLexer::NFA_MAPLANG_113;
		NFA_FUNCTIONS_MAPLANG[115] = JSONLexer::NFA_MAPLANG_115;
		NFA_FUNCTIONS_MAPLANG[116] = JSONLexer::NFA_MAPLANG_116;
		NFA_FUNCTIONS_MAPLANG[118] = JSONLexer::NFA_MAPLANG_118;
		NFA_FUNCTIONS_MAPLANG[119] = JSONLexer::NFA_MAPLANG_119;
		NFA_FUNCTIONS_MAPLANG[123] = JSONLexer::NFA_MAPLANG_123;
		NFA_FUNCTIONS_MAPLANG[129] = JSONLexer::NFA_MAPLANG_129;
		NFA_FUNCTIONS_MAPLANG[130] = JSONLexer::NFA_MAPLANG_130;
		NFA_FUNCTIONS_MAPLANG[132] = JSONLexer::NFA_MAPLANG_132;
		NFA_FUNCTIONS_MAPLANG[144] = JSONLexer::NFA_MAPLANG_144;
		NFA_FUNCTIONS_MAPLANG[152] = JSONLexer::NFA_MAPLANG_152;
		NFA_FUNCTIONS_MAPLANG[167] = JSONLexer::NFA_MAPLANG_167;
		NFA_FUNCTIONS_MAPLANG[176] = JSONLexer::NFA_MAPLANG_176;
		NFA_FUNCTIONS_MAPLANG[178] = JSONLexer::NFA_MAPLANG_178;
		NFA_FUNCTIONS_MAPLANG[184] = JSONLexer::NFA_MAPLANG_184;
		NFA_FUNCTIONS_MAPLANG[186] = JSONLexer::NFA_MAPLANG_186;
		NFA_FUNCTIONS_MAPLANG[189] = JSONLexer::NFA_MAPLANG_189;
		NFA_FUNCTIONS_MAPLANG[197] = JSONLexer::NFA_MAPLANG_197;
		NFA_FUNCTIONS_MAPLANG[198] = JSONLexer::NFA_MAPLANG_198;
		NFA_FUNCTIONS_MAPLANG[200] = JSONLexer::NFA_MAPLANG_200;
		NFA_FUNCTIONS_MAPLANG[201] = JSONLexer::NFA_MAPLANG_201;
		NFA_FUNCTIONS_MAPLANG[203] = JSONLexer::NFA_MAPLANG_203;
		NFA_FUNCTIONS_MAPLANG[205] = JSONLexer::NFA_MAPLANG_205;
		NFA_FUNCTIONS_MAPLANG[211] = JSONLexer::NFA_MAPLANG_211;
		NFA_FUNCTIONS_MAPLANG[212] = JSONLexer::NFA_MAPLANG_212;
		NFA_FUNCTIONS_MAPLANG[214] = JSONLexer::NFA_MAPLANG_214;
		NFA_FUNCTIONS_MAPLANG[218] = JSONLexer::NFA_MAPLANG_218;
		NFA_FUNCTIONS_MAPLANG[219] = JSONLexer::NFA_MAPLANG_219;
		NFA_FUNCTIONS_MAPLANG[234] = JSONLexer::NFA_MAPLANG_234;
		NFA_FUNCTIONS_MAPLANG[236] = JSONLexer::NFA_MAPLANG_236;
		NFA_FUNCTIONS_MAPLANG[242] = JSONLexer::NFA_MAPLANG_242;
		NFA_FUNCTIONS_MAPLANG[247] = JSONLexer::NFA_MAPLANG_247;
		NFA_FUNCTIONS_MAPLANG[252] = JSONLexer::NFA_MAPLANG_252;
		NFA_FUNCTIONS_MAPLANG[259] = JSONLexer::NFA_MAPLANG_259;
		NFA_FUNCTIONS_MAPLANG[262] = JSONLexer::NFA_MAPLANG_262;
		NFA_FUNCTIONS_MAPLANG[263] = JSONLexer::NFA_MAPLANG_263;
		NFA_FUNCTIONS_MAPLANG[264] = JSONLexer::NFA_MAPLANG_264;
		NFA_FUNCTIONS_MAPLANG[267] = JSONLexer::NFA_MAPLANG_267;
		NFA_FUNCTIONS_MAPLANG[268] = JSONLexer::NFA_MAPLANG_268;
		NFA_FUNCTIONS_MAPLANG[272] = JSONLexer::NFA_MAPLANG_272;
		NFA_FUNCTIONS_MAPLANG[274] = JSONLexer::NFA_MAPLANG_274;
		NFA_FUNCTIONS_MAPLANG[280] = JSONLexer::NFA_MAPLANG_280;
		NFA_FUNCTIONS_MAPLANG[285] = JSONLexer::NFA_MAPLANG_285;
		NFA_FUNCTIONS_MAPLANG[288] = JSONLexer::NFA_MAPLANG_288;
		NFA_FUNCTIONS_MAPLANG[295] = JSONLexer::NFA_MAPLANG_295;
		NFA_FUNCTIONS_MAPLANG[297] = JSONLexer::NFA_MAPLANG_297;
		NFA_FUNCTIONS_MAPLANG[299] = JSONLexer::NFA_MAPLANG_299;
		NFA_FUNCTIONS_MAPLANG[301] = JSONLexer::NFA_MAPLANG_301;
		NFA_FUNCTIONS_MAPLANG[302] = JSONLexer::NFA_MAPLANG_302;
		NFA_FUNCTIONS_MAPLANG[308] = JSONLexer::NFA_MAPLANG_308;
		NFA_FUNCTIONS_MAPLANG[314] = JSONLexer::NFA_MAPLANG_314;
		NFA_FUNCTIONS_MAPLANG[315] = JSONLexer::NFA_MAPLANG_315;
		NFA_FUNCTIONS_MAPLANG[316] = JSONLexer::NFA_MAPLANG_316;
		NFA_FUNCTIONS_MAPLANG[318] = JSONLexer::NFA_MAPLANG_318;
		NFA_FUNCTIONS_MAPLANG[323] = JSONLexer::NFA_MAPLANG_323;
		NFA_FUNCTIONS_MAPLANG[324] = JSONLexer::NFA_MAPLANG_324;
		NFA_FUNCTIONS_MAPLANG[327] = JSONLexer::NFA_MAPLANG_327;
		NFA_FUNCTIONS_MAPLANG[328] = JSONLexer::NFA_MAPLANG_328;
		NFA_FUNCTIONS_MAPLANG[335] = JSONLexer::NFA_MAPLANG_335;
		NFA_FUNCTIONS_MAPLANG[337] = JSONLexer::NFA_MAPLANG_337;
		NFA_FUNCTIONS_MAPLANG[342] = JSONLexer::NFA_MAPLANG_342;
		NFA_FUNCTIONS_MAPLANG[349] = JSONLexer::NFA_MAPLANG_349;
		NFA_FUNCTIONS_MAPLANG[351] = JSONLexer::NFA_MAPLANG_351;
		NFA_FUNCTIONS_MAPLANG[352] = JSONLexer::NFA_MAPLANG_352;
		NFA_FUNCTIONS_MAPLANG[354] = JSONLexer::NFA_MAPLANG_354;
		NFA_FUNCTIONS_MAPLANG[359] = JSONLexer::NFA_MAPLANG_359;
		NFA_FUNCTIONS_MAPLANG[360] = JSONLexer::NFA_MAPLANG_360;
		NFA_FUNCTIONS_MAPLANG[361] = JSONLexer::NFA_MAPLANG_361;
		NFA_FUNCTIONS_MAPLANG[362] = JSONLexer::NFA_MAPLANG_362;
		NFA_FUNCTIONS_MAPLANG[365] = JSONLexer::NFA_MAPLANG_365;
		NFA_FUNCTIONS_MAPLANG[376] = JSONLexer::NFA_MAPLANG_376;
		NFA_FUNCTIONS_MAPLANG[379] = JSONLexer::NFA_MAPLANG_379;
		NFA_FUNCTIONS_MAPLANG[382] = JSONLexer::NFA_MAPLANG_382;
		NFA_FUNCTIONS_MAPLANG[388] = JSONLexer::NFA_MAPLANG_388;
		NFA_FUNCTIONS_MAPLANG[397] = JSONLexer::NFA_MAPLANG_397;
	}

	// Runs the NFA from the start state, remembering the longest match seen so far.
	private final void moveNfa_MAPLANG() {
		// Reset for each token. charsRead 0 marks the first pass, which uses the character
		// beginToken already returned instead of reading a new one.
		charsRead = 0;
		kind = 0x7fffffff;

		for (;;) {
			currentStates.clear();
			if (charsRead == 0) {
				// Only the start state is active for the first character.
				currentStates.set(0);
			} else {
				// currentStates takes the previous step's results, so nextStates can be cleared
				// and refilled while the active states are iterated.
				currentStates.or(nextStates);
				final int retval = input_stream.readChar();
				// End of input in the middle of a token stops with the longest match recorded so
				// far. charsRead is not incremented for the failed read, so the backup count in
				// nextToken stays correct.
				if (retval < 0) {
					return;
				} else {
					curChar = retval;
				}
			}
			nextStates.clear();

			// Every active state steps on the same character, and their kinds are combined with
			// min, so the lowest kind number wins among matches of the same length.
			for (int nextActive = currentStates.nextSetBit(0); nextActive != -1;
				nextActive = currentStates.nextSetBit(nextActive+1))
			{
				final ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
				final int returnedKind = func.applyAsInt(curChar, nextStates);
				kind = min(returnedKind, kind);
			}

			// A kind at this character overwrites any shorter match, which gives longest-match
			// behaviour. Resetting kind keeps the next step from inheriting it.
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPos = charsRead;
				kind = 0x7fffffff;
			}
			// After the increment, charsRead counts every character consumed, including the one
			// just stepped.
			charsRead++;

			// No live state means no longer match is possible. The character just read is
			// look-ahead that nextToken pushes back.
			if (nextStates.isEmpty()) {
				break;
			}
		}
	}
}
