package org.talend.maplang.mql.parser;

import java.io.Reader;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

/**
 * All scanning state lives in instance fields (current character, state bitsets, match position,
 * pending tokens), so each instance serves one input, and calls on one instance that overlapped
 * would overwrite each other's progress.
 */
public class MapLangLexer implements MapLangConstants {
/**
 * Only switchTo writes to this logger, and only while traceEnabled is true.
 */
private static final Logger LOGGER = Logger.getLogger("MapLangParser");
/**
 * Gates the state-switch trace in switchTo; while false, switching logs nothing.
 */
private boolean traceEnabled = false;

/**
 * Supplies every character and position used here: nextToken starts tokens and reads through it,
 * backup hands characters back to it, and fillToken copies the image and the line and column
 * values from it.
 */
FileLineMap inputStream;

/**
 * Returns the source name that InvalidTokens carry; it stays "input" unless a constructor or
 * setInputSource gives another.
 */
public String getInputSource() {
	return inputSource;
}

/**
 * Keeps the name in both places in step, because InvalidTokens take it from this field while the
 * FileLineMap holds its own copy; setting only one would leave the two disagreeing.
 */
public void setInputSource(String inputSource) {
	this.inputSource = inputSource;
	inputStream.setInputSource(inputSource);
}

public MapLangLexer(CharSequence chars){
	this("input", chars);
}

public MapLangLexer(String inputSource, CharSequence chars){
	this(inputSource, chars, LexicalState.MAPLANG, 1, 1);
}

/**
 * Main constructor for in-memory text: line and column are the position given to the first
 * character, so reported positions can start somewhere other than 1,1, and lexState picks which
 * automaton the first scan runs.
 */
public MapLangLexer(String inputSource, CharSequence chars, LexicalState lexState, int line, int column){
	this.inputSource = inputSource;
	inputStream = new FileLineMap(inputSource, chars, line, column);
	// lexicalState already holds MAPLANG from its field initializer, which runs before this body,
	// so the call only changes anything, and only logs, when another state is asked for.
	switchTo(lexState);
}

/**
 * Reader counterpart of the one-argument CharSequence constructor, with the same name, state and
 * starting position.
 */
public MapLangLexer(Reader reader){
	this("input", reader, LexicalState.MAPLANG, 1, 1);
}

public MapLangLexer(String inputSource, Reader reader){
	this(inputSource, reader, LexicalState.MAPLANG, 1, 1);
}

/**
 * Same as the CharSequence form, except that the FileLineMap reads its characters from the Reader.
 */
public MapLangLexer(String inputSource, Reader reader, LexicalState lexState, int line, int column){
	this.inputSource = inputSource;
	inputStream = new FileLineMap(inputSource, reader, line, column);
	switchTo(lexState);
}

/**
 * Hands the last amount characters back to the FileLineMap so the next token starts earlier;
 * nextToken uses the same stream call to give back characters read past the longest match.
 */
public final void backup(int amount) {
	inputStream.backup(amount);
}

/**
 * Selects the automaton nextToken runs; changed through switchTo and, for skipped kinds, by direct
 * assignment in nextToken.
 */
LexicalState lexicalState = LexicalState.MAPLANG;

boolean doLexicalStateSwitch(int tokenType) {
	LexicalState newLexState = newLexicalStates[tokenType];
	if (newLexState != null) {
		return switchTo(newLexState);
	}
	return false;
}

boolean doLexicalStateSwitch(TokenType tokenType) {
    // Treats the enum ordinal as the kind number, the same mapping fillToken and instantiateToken
    // rely on.
    return doLexicalStateSwitch(tokenType.ordinal());
}

// Lexical state to switch to after each token kind, indexed by kind
private static final LexicalState[] newLexicalStates = {
	null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null, null,
	null, null, null, null, null, null, null, null, null,
	LexicalState.BLOCK_COMMENT_STATE,
	LexicalState.MAPLANG,
	null,
};

/**
 * Collects a run of consecutive unmatched characters; it is non-null only from the first such
 * character until getNextToken returns it and clears it.
 */
private InvalidToken invalidToken;

/**
 * Last token returned on the normal path of getNextToken, so the next one can be linked back to
 * it.
 */
private Token previousToken;

/**
 * Index, counted from 0 at the token's first character, of the last character of the longest match
 * seen so far in the current scan.
 */
private int matchedPos;
/**
 * Characters taken from the stream during the current scan, the first one included; charsRead -
 * matchedPos - 1 of them lie beyond the match and are handed back.
 */
private int charsRead;
/**
 * Lowest kind accepted at matchedPos; Integer.MAX_VALUE means the scan has found no match yet.
 */
private int matchedKind;
/**
 * Kind accepted at the current step only; reset after each step that records a match.
 */
private int kind;
/**
 * Result of the current nextToken call: the token built for a match, the pending InvalidToken, or
 * null while scanning and after a skipped match.
 */
private Token matchedToken;
/**
 * Cleared before each scan and set to EOF at end of input; fillToken does not read it.
 */
private TokenType matchedType;

/**
 * Changes the state only when it differs from the current one and reports whether it did, so
 * callers can tell a real switch from a no-op.
 */
public boolean switchTo(LexicalState lexState) {
	if (this.lexicalState != lexState) {
		if (traceEnabled) {
			LOGGER.info("Switching from lexical state "
					+ this.lexicalState + " to " + lexState);
		}
		this.lexicalState = lexState; 
		return true;
	}
	return false;
}

/** Get the next Token. */
public Token getNextToken(){
	Token token = null;
	// Keeps calling nextToken while it yields an InvalidToken; each such call adds its character
	// to the same pending invalidToken, so a run such as "~~" comes out as one token with image
	// "~~".
	do {
		token = nextToken();
	} while (token instanceof InvalidToken);
	// With an invalid run pending, that run is returned first and the token just read becomes its
	// next token; previousToken is not updated on this path.
	if (invalidToken != null) {
		invalidToken.setNextToken(token);
		token.setPreviousToken(invalidToken);
		Token it = invalidToken;
		invalidToken = null;
		return it;
	}
	// Normal path: link the new token both ways with the one returned before it, then remember it
	// for the next call.
	token.setPreviousToken(previousToken);
	if (previousToken != null) previousToken.setNextToken(token);
	previousToken = token;
	return token;
}

/**
 * Returns the string with special characters escaped, as done by ParseException.
 *
 * @param str The String to escape.
 * @return The escaped String.
 */
 public static String addEscapes(String str) {
    // Delegates to ParseException so lexer and parser escape text the same way.
    return ParseException.addEscapes(str);
 }

void reset(Token t, LexicalState state) {
	// Moves the stream to the last character of t and then one further, so the next scan starts
	// right after t; clearing both forward links of t makes the tokens that follow get lexed
	// again, and a non-null state is entered before that scan.
	inputStream.goTo(t.getEndLine(), t.getEndColumn());
	inputStream.forward(1);
	t.setNext(null);
	t.setNextToken(null);
	if (state != null) switchTo(state);
}

void reset(Token t){
	// Rescans from just after t in whatever lexical state is current.
	reset(t, null);
}

FileLineMap getFileLineMap(){
	// Gives package code direct access to the stream behind this lexer.
	return inputStream;
}

/**
 * Source name stamped on InvalidTokens; every constructor overwrites this default.
 */
private String inputSource = "input";

/**
 * Automaton state sets reused by every scan: currentStates holds the states for the character
 * being processed, nextStates gathers the states the state functions enable for the character
 * after it.
 */
private BitSet nextStates = new BitSet(), currentStates = new BitSet();

/**
 * Bit k set means a match of kind k becomes a Token; nextToken tests this before building
 * anything.
 */
private static final BitSet tokenSet  = BitSet.valueOf(new long[]{ 989493892956159L });
/**
 * Bit k set means kind k is built as a token and flagged through setUnparsed.
 */
private static final BitSet specialSet = BitSet.valueOf(new long[]{ 0L });
/**
 * Bit k set means a match of kind k produces no token and scanning restarts after it.
 */
private static final BitSet skipSet  = BitSet.valueOf(new long[]{ 4602678819172646912L });

/**
 * Code point being examined: from beginToken on the first step of a scan, then from readChar, so
 * after a scan it holds the last character read, not the token's first.
 */
private int curChar;

/**
 * One function per automaton state, indexed by state number: each takes the current code point,
 * sets in the given BitSet the states it leads to, and returns the kind it accepts or
 * Integer.MAX_VALUE.
 */
private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_MAPLANG;
/**
 * Same layout for the block comment state, with indices 1, 2 and 4 left null.
 */
private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_BLOCK_COMMENT_STATE;

static {
	// Fills both tables once when the class loads; the fields have no initializer of their own, so
	// nothing resets them afterwards.
	NFA_FUNCTIONS_MAPLANG_init();
	NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init();
}

private Token generateEOF(){
	// Builds the end-of-input token from kind 0 at the stream's current position; fillToken takes
	// the type from matchedKind, not from matchedType.
	matchedKind = 0;
	matchedType = TokenType.EOF;
	Token eof = fillToken();
	tokenLexicalActions();
	return eof;
}

/** Get the next Token. */
private Token nextToken(){
	// Cleared so a skipped match cannot return the token from the previous call.
	matchedToken = null;
	// OUTER repeats after each skipped match; the EOF block is left early, through break EOF, when
	// a match is neither built nor skipped.
	OUTER: while (true) {
		EOF:
		{
			// Starts a new token at the current stream position; -1 means no input is left.
			curChar = inputStream.beginToken();
			if (curChar == -1) {
				// End of input yields the EOF token whichever lexical state is active.
				return generateEOF();
			}
			switch (lexicalState) {
				case MAPLANG:
					// Reset before each scan so a kind left from the previous token is not
					// mistaken for a match.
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
			}
			if (matchedKind != Integer.MAX_VALUE) {
				// Drops the characters read past the match. Example: for "12;" the scan reads '1',
				// '2' and ';' (charsRead 3) with the last match at matchedPos 1, so backup(3 - 1 -
				// 1) hands ';' back for the next token.
				inputStream.backup(charsRead - matchedPos - 1);
				// Only token and special kinds get a Token object; instantiateToken also refreshes
				// matchedKind from the built token and applies any state switch.
				if ((tokenSet.get(matchedKind) || specialSet.get(matchedKind))) {
					instantiateToken();
				}
				tokenLexicalActions();
				// A built token ends the call.
				if (matchedToken != null) {
					break OUTER;
				}
				else if (skipSet.get(matchedKind)){
					// Skipped kinds never reach instantiateToken, so their state switch is applied
					// here, by direct assignment that bypasses switchTo and its trace.
					if (newLexicalStates[matchedKind] != null) lexicalState = newLexicalStates[matchedKind];
					// Starts over with a fresh beginToken at the character right after the skipped
					// text.
					continue OUTER;
				}
				else {
					// no skip, no token, so intercept since not covered
					break EOF;
				}
			}
		} // end EOF
		// we only get here if curChar is an invalid char
		if (matchedKind == Integer.MAX_VALUE) {
			// Only the first character is invalid, so every character read after it goes back to the
			// stream and curChar is taken again from the token image.
			inputStream.backup(charsRead - 1);
			// Example: for "|a" the scan reads '|' and 'a', nothing accepts, and charsRead is 2;
			// backup(1) returns 'a', and curChar, which still held 'a', is taken as '|' from the
			// image.
			curChar = inputStream.getImage().codePointAt(0);
		}
		// When the EOF block was left through break EOF, matchedKind is not MAX_VALUE, no backup
		// happens here, and curChar is the last character the scan read.
		matchedToken = handleInvalidChar(curChar);
		// The InvalidToken goes back to getNextToken, whose loop then scans on.
		break OUTER;
	} // end OUTER
	// Every path that reaches here carries either a built token or the pending InvalidToken.
	return matchedToken;
}

/**
 * Appends one code point to the pending InvalidToken and creates it on the first character of a
 * run; the begin position is fixed by that first character, while the end position moves with each
 * one added.
 */
private InvalidToken handleInvalidChar(int ch) {
	// Taken from the stream's end position as left by nextToken's backup, before this character is
	// added.
	int line = inputStream.getEndLine();
	int column = inputStream.getEndColumn();
	// The image is built from the code point, so a character outside the Basic Multilingual Plane
	// becomes a two-char surrogate pair.
	String img = new String(new int[] {ch}, 0, 1);
	if (invalidToken == null) {
		invalidToken = new InvalidToken(img, inputSource);
		invalidToken.setBeginLine(line);
		invalidToken.setBeginColumn(column);
	} else {
		// Consecutive invalid characters extend one image instead of producing separate tokens.
		invalidToken.setImage(invalidToken.getImage() + img);
	}
	invalidToken.setEndLine(line);
	invalidToken.setEndColumn(column);
	return invalidToken;
}

private void instantiateToken() {
	// Refreshing matchedKind from the token's type ordinal means the state lookup and the unparsed
	// flag use the same number the Token carries.
	matchedToken = fillToken();
	matchedKind = matchedToken.getType().ordinal();
	if (newLexicalStates[matchedKind] != null) {
		// A token listed in newLexicalStates takes effect before the next scan begins.
		switchTo(newLexicalStates[matchedKind]);
	}
	// Marks special kinds as unparsed and sets the flag to false for every other kind.
	matchedToken.setUnparsed(specialSet.get(matchedKind));
}

private void tokenLexicalActions(){
	int matchedKind = this.matchedKind;
}

private Token fillToken() {
	// Must run after nextToken's backup, otherwise the image and end position would include the
	// characters read past the match.
	String curTokenImage = inputStream.getImage();
	int beginLine = inputStream.getBeginLine();
	int beginColumn = inputStream.getBeginColumn();
	int endLine = inputStream.getEndLine();
	int endColumn = inputStream.getEndColumn();
	// The kind number is used directly as an index into TokenType.values(), so kind k and ordinal
	// k must name the same type.
	Token t = Token.newToken(TokenType.values()[matchedKind], curTokenImage, this);
	t.setBeginLine(beginLine);
	t.setEndLine(endLine);
	t.setBeginColumn(beginColumn);
	t.setEndColumn(endColumn);
	return t;
}


/**
 * Start state of every MAPLANG scan. Each separate if or if-else chain below is its own
 * alternative, so one character can accept a kind and enable several states at once, and kind
 * keeps the lowest number accepted. Example: '-' accepts kind 2 and enables 661, 377, 477, 458,
 * 699, 200, 169, 615 and 455, so "-5" continues into state 169 and ends as a single kind-36 match
 * instead of kind 2 followed by a number.
 */
static int NFA_COMPOSITE_MAPLANG_0(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 40)){
		kind = Math.min(kind, 6);
	}
	else if ((curChar == 91)){
		kind = Math.min(kind, 10);
	}
	else if ((curChar == 92)){
		// A backslash starts the chain 475, 490, 499, 446, 330, 53: 'u' and then four hex digits,
		// after which the text continues in state 53 with kind 49; a backslash not followed by
		// such an escape accepts nothing and is reported invalid.
		nextStates.set(475);
	}
	else if ((curChar == 43)){
		kind = Math.min(kind, 4);
	}
	else if ((curChar == 58)){
		kind = Math.min(kind, 12);
	}
	else if ((curChar == 59)){
		kind = Math.min(kind, 17);
	}
	else if ((curChar == 39)){
		// A single quote enters state 19, which repeats on any character but the quote, accepts
		// kind 47 at the closing quote and, through 427, continues past a backslash-quote pair, so
		// 'it\'s' is one kind-47 match.
		nextStates.set(19);
	}
	else if ((curChar == 93)){
		kind = Math.min(kind, 11);
	}
	else if ((curChar == 42)){
		kind = Math.min(kind, 3);
	}
	else if ((curChar == 10)){
		kind = Math.min(kind, 56);
	}
	else if ((curChar == 32)){
		kind = Math.min(kind, 53);
	}
	else if ((curChar == 41)){
		kind = Math.min(kind, 7);
	}
	else if ((curChar == 123)){
		kind = Math.min(kind, 8);
	}
	else if ((curChar == 9)){
		kind = Math.min(kind, 54);
	}
	else if ((curChar == 34)){
		// Double quotes use the same scheme through states 22 and 466.
		nextStates.set(22);
	}
	else if ((curChar == 37)){
		kind = Math.min(kind, 5);
	}
	else if ((curChar == 124)){
		// A lone '|' accepts nothing; only state 773 on a second '|' yields kind 29, so in "|a"
		// the '|' is reported invalid.
		nextStates.set(773);
	}
	else if ((curChar == 44)){
		kind = Math.min(kind, 13);
	}
	else if ((curChar == 125)){
		kind = Math.min(kind, 9);
	}
	else if ((curChar == 13)){
		kind = Math.min(kind, 55);
	}
	// The later chains test '-', '/', '.', '<', '=', '&' and digits again because each one enables
	// a different state for the following character.
	if ((curChar == 45)){
		nextStates.set(661);
	}
	else if ((curChar == 47)){
		kind = Math.min(kind, 1);
	}
	if ((curChar == 45)){
		nextStates.set(377);
	}
	else if ((curChar == 60)){
		nextStates.set(311);
	}
	if ((curChar == 60)){
		kind = Math.min(kind, 21);
	}
	if ((curChar == 33)){
		nextStates.set(93);
	}
	if ((curChar == 33)){
		kind = Math.min(kind, 28);
	}
	if ((curChar == 45)){
		kind = Math.min(kind, 2);
	}
	else if ((curChar == 64)){
		kind = Math.min(kind, 18);
	}
	if ((curChar == 47)){
		nextStates.set(570);
	}
	else if ((curChar == 38)){
		kind = Math.min(kind, 19);
	}
	if ((curChar == 38)){
		nextStates.set(609);
	}
	// The characters #, $, digits, @, A-Z, _ and a-z accept kind 49 and enter state 53, which
	// repeats on the same set and also allows '.', '[' and a backslash escape. Since digits are in
	// this set too, a lone "7" accepts both 49 and 36, and 36 wins as the lower kind.
	if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
		nextStates.set(53);
		kind = Math.min(kind, 49);
	}
	// '$' also enters 38, which accepts kind 48 on the same characters, so "$x" ends as 48, lower
	// than 49; '#' alone accepts 20, but "#a" is longer and becomes kind 49.
	if ((curChar == 36)){
		nextStates.set(38);
	}
	else if ((curChar == 35)){
		kind = Math.min(kind, 20);
	}
	// A digit enters 169, the plain digit run of kind 36, while the digit tests further down open
	// the other numeric forms in parallel.
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(169);
		kind = Math.min(kind, 36);
	}
	if ((curChar == 47)){
		nextStates.set(711);
	}
	if ((curChar == 47)){
		// '/' also enters 362, where '*' accepts kind 59, and 570 and 711, which lead into the two
		// forms that run to the end of a line.
		nextStates.set(362);
	}
	if ((curChar == 45)){
		nextStates.set(477);
	}
	else if ((curChar == 46)){
		nextStates.set(386);
	}
	if ((curChar == 46)){
		nextStates.set(577);
	}
	if ((curChar == 45)){
		nextStates.set(458);
	}
	else if ((curChar == 61)){
		nextStates.set(712);
	}
	// '=' accepts 25 and, through 712, a second '=' accepts 26; because each longer position
	// replaces the recorded kind, "==" gives 26 and not 25.
	if ((curChar == 61)){
		kind = Math.min(kind, 25);
	}
	if ((curChar == 46)){
		nextStates.set(692);
	}
	if ((curChar == 46)){
		kind = Math.min(kind, 16);
	}
	// '>' accepts 22 and enters 78, which accepts 24 on a following '='; '<' works the same way
	// through 311 for 21 and 23, and '!' through 93 for 28 and 27.
	if ((curChar == 62)){
		nextStates.set(78);
	}
	if ((curChar == 62)){
		kind = Math.min(kind, 22);
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(41);
	}
	// "0" enters 413, where 'x' or 'X' leads to 45 and kind 41 on each hex digit after it: "0x1F"
	// is kind 41, while "0xZ" falls back to the longer kind-49 match of state 53.
	if ((curChar == 48)){
		nextStates.set(413);
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(55);
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(8);
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(26);
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(21);
	}
	// These '-' transitions let a sign prefix each numeric form: 699, 200, 615 and 169 continue on
	// a digit into 41, 21, 8 and 169, and 455 continues on '.' into 386.
	if ((curChar == 45)){
		nextStates.set(699);
	}
	if ((curChar == 45)){
		nextStates.set(200);
	}
	if ((curChar == 45)){
		nextStates.set(169);
	}
	if ((curChar == 45)){
		nextStates.set(615);
	}
	if ((curChar == 45)){
		nextStates.set(455);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_1(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(692);
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(41);
	}
	if ((curChar == 45)){
		nextStates.set(699);
	}
	if ((curChar == 45)){
		nextStates.set(377);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_2(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
		nextStates.set(39);
	}
	if ((curChar == 92)){
		nextStates.set(784);
	}
	return kind;
}

/**
 * Digits after a leading '.' (reached through 386) stay here, and 'f' or 'F' accepts kind 40, so
 * ".5f" is kind 40.
 */
static int NFA_COMPOSITE_MAPLANG_3(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(3);
	}
	if ((curChar == 70) || (curChar == 102)){
		kind = Math.min(kind, 40);
	}
	return kind;
}

/**
 * Entered after a '.' that follows a name: the next name character accepts kind 49 and moves to
 * 42, so "a.b" stays one kind-49 match, while in "a. " nothing follows and the backup hands back
 * the '.' and the space.
 */
static int NFA_COMPOSITE_MAPLANG_4(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
		nextStates.set(42);
		kind = Math.min(kind, 49);
	}
	if ((curChar == 92)){
		nextStates.set(482);
	}
	return kind;
}

/**
 * Fraction digits after "digits." (through 566): 'e' or 'E' opens the exponent at 48 and 'f' or
 * 'F' accepts kind 40, so "1.5f" is kind 40.
 */
static int NFA_COMPOSITE_MAPLANG_5(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(48);
	}
	else {
		if ((curChar == 70) || (curChar == 102)){
			kind = Math.min(kind, 40);
		}
		
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(5);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_6(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(55);
	}
	if ((curChar == 45)){
		nextStates.set(661);
	}
	return kind;
}

/**
 * Digits after a leading '.' reached through 577; 'd' or 'D' accepts kind 39, as in ".5d".
 */
static int NFA_COMPOSITE_MAPLANG_7(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(7);
	}
	else {
		if ((curChar == 68) || (curChar == 100)){
			kind = Math.min(kind, 39);
		}
		
	}
	return kind;
}

/**
 * Digit run ending in 'l' or 'L' for kind 37: in "10L" state 53 also accepts 49 on the 'L', but 37
 * is lower and wins.
 */
static int NFA_COMPOSITE_MAPLANG_8(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 76) || (curChar == 108)){
		kind = Math.min(kind, 37);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(8);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_9(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(386);
	}
	if ((curChar == 45)){
		nextStates.set(455);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_10(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 43) || (curChar == 45)){
		nextStates.set(278);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(278);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_11(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(26);
	}
	if ((curChar == 45)){
		nextStates.set(477);
	}
	return kind;
}

/**
 * Exponent digits reached through 48 or 305; a trailing 'f' or 'F' accepts kind 40, so "1e5f" is
 * kind 40 while "1e5" alone ends as kind 39.
 */
static int NFA_COMPOSITE_MAPLANG_12(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(12);
	}
	else {
		if ((curChar == 70) || (curChar == 102)){
			kind = Math.min(kind, 40);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_13(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(41);
	}
	if ((curChar == 45)){
		nextStates.set(699);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_14(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(692);
	}
	if ((curChar == 45)){
		nextStates.set(377);
	}
	return kind;
}

/**
 * Index digits inside a '[' after a dotted name (through 576); ']' accepts kind 49 and moves to
 * 29, where '.' or another '[' can continue the path.
 */
static int NFA_COMPOSITE_MAPLANG_15(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 93)){
		nextStates.set(29);
		kind = Math.min(kind, 49);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(15);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_16(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(577);
	}
	if ((curChar == 45)){
		nextStates.set(458);
	}
	return kind;
}

/**
 * Rest of a line started by "//": every character except a line feed repeats here, and the line
 * feed itself accepts kind 57, so it becomes part of the match.
 */
static int NFA_COMPOSITE_MAPLANG_17(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 0 && curChar <= 9) || (curChar >= 11 && curChar <= 1114111)){
		nextStates.set(17);
	}
	else {
		if ((curChar == 10)){
			kind = Math.min(kind, 57);
		}
		
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_18(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(577);
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(55);
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(26);
	}
	if ((curChar == 45)){
		nextStates.set(661);
	}
	if ((curChar == 45)){
		nextStates.set(477);
	}
	if ((curChar == 45)){
		nextStates.set(458);
	}
	return kind;
}

/**
 * Single-quoted body: the quote accepts kind 47 and, being in the first branch, ends this path.
 * Text left open at end of input, such as "'abc", never accepts, so only the quote is reported
 * invalid and "abc" is scanned again.
 */
static int NFA_COMPOSITE_MAPLANG_19(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 39)){
		kind = Math.min(kind, 47);
	}
	else {
		if ((curChar == 92)){
			nextStates.set(427);
		}
		if ((curChar >= 0 && curChar <= 38) || (curChar >= 40 && curChar <= 1114111)){
			nextStates.set(19);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_20(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 92)){
		nextStates.set(427);
	}
	if ((curChar >= 0 && curChar <= 38) || (curChar >= 40 && curChar <= 1114111)){
		nextStates.set(19);
	}
	return kind;
}

/**
 * Integer part of a decimal: 'e' or 'E' opens the exponent at 48, '.' opens the fraction at 566,
 * 'f' or 'F' accepts kind 40 (so "3f" is kind 40), and digits stay here.
 */
static int NFA_COMPOSITE_MAPLANG_21(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(48);
	}
	else {
		if ((curChar == 46)){
			nextStates.set(566);
		}
		else {
			if ((curChar == 70) || (curChar == 102)){
				kind = Math.min(kind, 40);
			}
			
		}
	}
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(21);
	}
	return kind;
}

/**
 * Double-quoted body: a double quote accepts kind 47 and ends the path, and a backslash also
 * enters 466 so an escaped double quote stays inside.
 */
static int NFA_COMPOSITE_MAPLANG_22(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 34)){
		kind = Math.min(kind, 47);
	}
	else {
		if ((curChar == 92)){
			nextStates.set(466);
		}
		if ((curChar >= 0 && curChar <= 33) || (curChar >= 35 && curChar <= 1114111)){
			nextStates.set(22);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_23(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(48);
	}
	else {
		if ((curChar == 70) || (curChar == 102)){
			kind = Math.min(kind, 40);
		}
		
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_24(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(24);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_25(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(48);
	}
	else {
		if ((curChar == 46)){
			nextStates.set(566);
		}
		else {
			if ((curChar == 70) || (curChar == 102)){
				kind = Math.min(kind, 40);
			}
			
		}
	}
	return kind;
}

/**
 * Digits that can take an 'e' exponent through 27, or a '.' leading through 442 to the fraction
 * digits of 44.
 */
static int NFA_COMPOSITE_MAPLANG_26(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(27);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(26);
		}
		else {
			if ((curChar == 46)){
				nextStates.set(442);
			}
		}
	}
	return kind;
}

/**
 * After 'e': a digit accepts kind 39 and moves to 50, and a sign waits in 812 for one. For "1e5",
 * '1' gives 36, 'e' gives only 49 from state 53, and '5' gives 39 here and 49 from 53, so the
 * match ends as kind 39.
 */
static int NFA_COMPOSITE_MAPLANG_27(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(50);
		kind = Math.min(kind, 39);
	}
	else {
		if ((curChar == 43) || (curChar == 45)){
			nextStates.set(812);
		}
		
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_28(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(28);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_29(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(4);
	}
	else {
		if ((curChar == 91)){
			nextStates.set(576);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_30(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 10) || (curChar == 13)){
		kind = Math.min(kind, 58);
	}
	if ((curChar == 13)){
		nextStates.set(633);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_31(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(239);
	}
	else {
		if ((curChar == 68) || (curChar == 100)){
			kind = Math.min(kind, 39);
		}
		
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_32(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(32);
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_33(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(33);
	}
	else {
		if ((curChar == 68) || (curChar == 100)){
			kind = Math.min(kind, 39);
		}
		
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_34(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(169);
		kind = Math.min(kind, 36);
	}
	else {
		if ((curChar == 45)){
			nextStates.set(169);
		}
		
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_35(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
		nextStates.set(53);
		kind = Math.min(kind, 49);
	}
	else {
		if ((curChar == 92)){
			nextStates.set(475);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_36(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(8);
	}
	else {
		if ((curChar == 45)){
			nextStates.set(615);
		}
		
	}
	return kind;
}

/**
 * Body of the kind-58 line form: every character except carriage return and line feed repeats and
 * accepts 58, and a carriage return also enters 633 so a line feed right after it joins the same
 * match.
 */
static int NFA_COMPOSITE_MAPLANG_37(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 0 && curChar <= 9) || (curChar >= 11 && curChar <= 12) || (curChar >= 14 && curChar <= 1114111)){
		nextStates.set(37);
		kind = Math.min(kind, 58);
	}
	else {
		if ((curChar == 10) || (curChar == 13)){
			kind = Math.min(kind, 58);
		}
		if ((curChar == 13)){
			nextStates.set(633);
		}
	}
	return kind;
}

/**
 * '$'-names: name characters repeat with kind 48, and a backslash starts the 77, 569, 415, 416,
 * 203 escape chain that returns here.
 */
static int NFA_COMPOSITE_MAPLANG_38(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 92)){
		nextStates.set(77);
	}
	else {
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
			nextStates.set(38);
			kind = Math.min(kind, 48);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_39(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 91)){
		nextStates.set(512);
	}
	else {
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
			nextStates.set(39);
		}
		else {
			if ((curChar == 92)){
				nextStates.set(784);
			}
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_40(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(21);
	}
	else {
		if ((curChar == 46)){
			nextStates.set(386);
		}
		if ((curChar == 45)){
			nextStates.set(200);
		}
		if ((curChar == 45)){
			nextStates.set(455);
		}
	}
	return kind;
}

/**
 * Digits that a '.' can follow into 91, the run of kind 38. For "12.5", '1' and '2' keep kind 36
 * from 169, '.' accepts nothing, and '5' gives 38 from 91 and 49 from state 4, so the match ends
 * as kind 38.
 */
static int NFA_COMPOSITE_MAPLANG_41(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(91);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(41);
		}
	}
	return kind;
}

/**
 * Name segment after a dot: repeats on name characters with kind 49 and allows another '.', a '['
 * into 576, or a backslash escape through 482.
 */
static int NFA_COMPOSITE_MAPLANG_42(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(4);
	}
	else {
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
			nextStates.set(42);
			kind = Math.min(kind, 49);
		}
		else {
			if ((curChar == 91)){
				nextStates.set(576);
			}
			if ((curChar == 92)){
				nextStates.set(482);
			}
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_43(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 45)){
		nextStates.set(200);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(21);
		}
	}
	return kind;
}

/**
 * Fraction digits reached through 442; an 'e' or 'E' moves on to 27 for the exponent.
 */
static int NFA_COMPOSITE_MAPLANG_44(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(27);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(44);
		}
	}
	return kind;
}

/**
 * Hex digits after "0x", each accepting kind 41.
 */
static int NFA_COMPOSITE_MAPLANG_45(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 48)){
		nextStates.set(413);
	}
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(45);
		kind = Math.min(kind, 41);
	}
	return kind;
}

/**
 * After "name[digits]": '.' continues through 4 and another '[' through 428, so "a[0].b" is a
 * single kind-49 match.
 */
static int NFA_COMPOSITE_MAPLANG_46(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(4);
	}
	else {
		if ((curChar == 91)){
			nextStates.set(428);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_47(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 93)){
		nextStates.set(778);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(47);
		}
	}
	return kind;
}

/**
 * Right after an 'e' in a decimal: a sign moves to 305 and a digit to 12.
 */
static int NFA_COMPOSITE_MAPLANG_48(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 43) || (curChar == 45)){
		nextStates.set(305);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(12);
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_49(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 39)){
		nextStates.set(19);
	}
	else {
		if ((curChar == 34)){
			nextStates.set(22);
		}
	}
	return kind;
}

/**
 * Exponent digits: each one accepts kind 39, and a trailing 'd' or 'D' also accepts 39.
 */
static int NFA_COMPOSITE_MAPLANG_50(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(50);
		kind = Math.min(kind, 39);
	}
	else {
		if ((curChar == 68) || (curChar == 100)){
			kind = Math.min(kind, 39);
		}
		
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_51(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 92)){
		nextStates.set(466);
	}
	if ((curChar >= 0 && curChar <= 33) || (curChar >= 35 && curChar <= 1114111)){
		nextStates.set(22);
	}
	return kind;
}

/**
 * Index digits inside a '[' after a name; ']' accepts kind 49, so "a[0]" is one match.
 */
static int NFA_COMPOSITE_MAPLANG_52(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 93)){
		nextStates.set(46);
		kind = Math.min(kind, 49);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(52);
		}
	}
	return kind;
}

/**
 * Main name state entered from the start state: name characters repeat with kind 49, '.' moves to
 * 4, and a backslash or '[' begin an escape or an index.
 */
static int NFA_COMPOSITE_MAPLANG_53(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(4);
	}
	else {
		if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
			nextStates.set(53);
			kind = Math.min(kind, 49);
		}
		else {
			if ((curChar == 92)){
				nextStates.set(475);
			}
			if ((curChar == 91)){
				nextStates.set(428);
			}
		}
	}
	return kind;
}

static int NFA_COMPOSITE_MAPLANG_54(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(27);
	}
	else {
		if ((curChar == 46)){
			nextStates.set(442);
		}
	}
	return kind;
}

/**
 * Digit run that ends in 'd' or 'D' for kind 39 or goes through '.' into 239 and then 33, so "2d"
 * and "2.5d" both become kind 39.
 */
static int NFA_COMPOSITE_MAPLANG_55(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 46)){
		nextStates.set(239);
	}
	else {
		if ((curChar >= 48 && curChar <= 57)){
			nextStates.set(55);
		}
		else {
			if ((curChar == 68) || (curChar == 100)){
				kind = Math.min(kind, 39);
			}
			
		}
	}
	return kind;
}

static int NFA_MAPLANG_63(int curChar, BitSet nextStates) {
	if ((curChar == 92)){
		nextStates.set(475);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_64(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(377);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_74(int curChar, BitSet nextStates) {
	if ((curChar == 38)){
		nextStates.set(609);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_77(int curChar, BitSet nextStates) {
	if ((curChar == 117)){
		nextStates.set(569);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_78(int curChar, BitSet nextStates) {
	if ((curChar == 61)){
		return 24;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_82(int curChar, BitSet nextStates) {
	if ((curChar == 37)){
		return 5;
	}
	return Integer.MAX_VALUE;
}

/**
 * Digits after "digits.": each one accepts kind 38 and stays here.
 */
static int NFA_MAPLANG_91(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(91);
		return 38;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_93(int curChar, BitSet nextStates) {
	if ((curChar == 61)){
		return 27;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_106(int curChar, BitSet nextStates) {
	if ((curChar == 47)){
		return 1;
	}
	return Integer.MAX_VALUE;
}

/**
 * Last hex digit of the escape that started at 482; the name continues in 42 with kind 49.
 */
static int NFA_MAPLANG_108(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(42);
		return 49;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_109(int curChar, BitSet nextStates) {
	if ((curChar == 43) || (curChar == 45)){
		nextStates.set(278);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_128(int curChar, BitSet nextStates) {
	if ((curChar == 93)){
		nextStates.set(46);
		return 49;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_132(int curChar, BitSet nextStates) {
	if ((curChar == 61)){
		nextStates.set(712);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_140(int curChar, BitSet nextStates) {
	if ((curChar == 62)){
		return 22;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_146(int curChar, BitSet nextStates) {
	if ((curChar == 125)){
		return 9;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_154(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(566);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_157(int curChar, BitSet nextStates) {
	if ((curChar == 92)){
		nextStates.set(482);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_161(int curChar, BitSet nextStates) {
	if ((curChar == 76) || (curChar == 108)){
		return 37;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_165(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		return 2;
	}
	return Integer.MAX_VALUE;
}

/**
 * Plain digit run: every digit accepts kind 36 and stays here; entered from a digit or a '-' in
 * the start state.
 */
static int NFA_MAPLANG_169(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(169);
		return 36;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_174(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(761);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_177(int curChar, BitSet nextStates) {
	if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
		nextStates.set(39);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_181(int curChar, BitSet nextStates) {
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(48);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_187(int curChar, BitSet nextStates) {
	if ((curChar == 60)){
		return 21;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_190(int curChar, BitSet nextStates) {
	if ((curChar == 39)){
		return 47;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_192(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(336);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_200(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(21);
	}
	return Integer.MAX_VALUE;
}

/**
 * Last hex digit of an escape inside a '$'-name; returns to 38 with kind 48.
 */
static int NFA_MAPLANG_203(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(38);
		return 48;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_206(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(206);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_209(int curChar, BitSet nextStates) {
	if ((curChar >= 0 && curChar <= 33) || (curChar >= 35 && curChar <= 1114111)){
		nextStates.set(22);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_210(int curChar, BitSet nextStates) {
	if ((curChar == 40)){
		return 6;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_213(int curChar, BitSet nextStates) {
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(27);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_220(int curChar, BitSet nextStates) {
	if ((curChar >= 0 && curChar <= 9) || (curChar >= 11 && curChar <= 1114111)){
		nextStates.set(17);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_221(int curChar, BitSet nextStates) {
	if ((curChar == 47)){
		nextStates.set(711);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_229(int curChar, BitSet nextStates) {
	if ((curChar == 93)){
		nextStates.set(778);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_232(int curChar, BitSet nextStates) {
	if ((curChar == 62)){
		nextStates.set(78);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_239(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(33);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_244(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(108);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_262(int curChar, BitSet nextStates) {
	if ((curChar == 68) || (curChar == 100)){
		return 39;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_267(int curChar, BitSet nextStates) {
	if ((curChar == 42)){
		return 3;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_273(int curChar, BitSet nextStates) {
	if ((curChar == 68) || (curChar == 100)){
		return 39;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_278(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(278);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_300(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(699);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_303(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(28);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_304(int curChar, BitSet nextStates) {
	if ((curChar == 35)){
		return 20;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_305(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(12);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_308(int curChar, BitSet nextStates) {
	if ((curChar >= 0 && curChar <= 9) || (curChar >= 11 && curChar <= 12) || (curChar >= 14 && curChar <= 1114111)){
		nextStates.set(37);
		return 58;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_311(int curChar, BitSet nextStates) {
	if ((curChar == 61)){
		return 23;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_318(int curChar, BitSet nextStates) {
	if ((curChar == 33)){
		nextStates.set(93);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_322(int curChar, BitSet nextStates) {
	if ((curChar == 59)){
		return 17;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_323(int curChar, BitSet nextStates) {
	if ((curChar == 69) || (curChar == 101)){
		nextStates.set(10);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_328(int curChar, BitSet nextStates) {
	if ((curChar == 34)){
		return 47;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_330(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(53);
		return 49;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_334(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(45);
		return 41;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_335(int curChar, BitSet nextStates) {
	if ((curChar == 33)){
		return 28;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_336(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(336);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_338(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(239);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_340(int curChar, BitSet nextStates) {
	if ((curChar == 91)){
		nextStates.set(576);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_341(int curChar, BitSet nextStates) {
	if ((curChar == 10)){
		return 57;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_344(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(344);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_346(int curChar, BitSet nextStates) {
	if ((curChar == 124)){
		nextStates.set(773);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_347(int curChar, BitSet nextStates) {
	if ((curChar == 70) || (curChar == 102)){
		return 40;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_358(int curChar, BitSet nextStates) {
	if ((curChar == 48)){
		nextStates.set(598);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_362(int curChar, BitSet nextStates) {
	// '*' after '/' accepts kind 59, the kind newLexicalStates maps to BLOCK_COMMENT_STATE.
	if ((curChar == 42)){
		return 59;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_366(int curChar, BitSet nextStates) {
	if ((curChar == 47)){
		nextStates.set(570);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_377(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(692);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_380(int curChar, BitSet nextStates) {
	if ((curChar == 48)){
		nextStates.set(413);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_386(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(3);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_394(int curChar, BitSet nextStates) {
	if ((curChar == 68) || (curChar == 100)){
		return 39;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_395(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(200);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_404(int curChar, BitSet nextStates) {
	if ((curChar == 38)){
		return 19;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_405(int curChar, BitSet nextStates) {
	if ((curChar == 91)){
		nextStates.set(303);
	}
	return Integer.MAX_VALUE;
}

/**
 * 'x' or 'X' after "0" accepts kind 41 at once, so "0x" alone is kind 41.
 */
static int NFA_MAPLANG_413(int curChar, BitSet nextStates) {
	if ((curChar == 88) || (curChar == 120)){
		nextStates.set(45);
		return 41;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_415(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(416);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_416(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(203);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_422(int curChar, BitSet nextStates) {
	if ((curChar == 9)){
		return 54;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_426(int curChar, BitSet nextStates) {
	if ((curChar == 47)){
		nextStates.set(362);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_427(int curChar, BitSet nextStates) {
	if ((curChar == 39)){
		nextStates.set(19);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_428(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(52);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_442(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(44);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_446(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(330);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_451(int curChar, BitSet nextStates) {
	if ((curChar == 58)){
		return 12;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_452(int curChar, BitSet nextStates) {
	if ((curChar == 39)){
		nextStates.set(19);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_455(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(386);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_458(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(577);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_466(int curChar, BitSet nextStates) {
	if ((curChar == 34)){
		nextStates.set(22);
	}
	return Integer.MAX_VALUE;
}

/**
 * 'u' must come right after the backslash; any other character ends the escape path with nothing
 * accepted.
 */
static int NFA_MAPLANG_475(int curChar, BitSet nextStates) {
	if ((curChar == 117)){
		nextStates.set(490);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_477(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(26);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_481(int curChar, BitSet nextStates) {
	if ((curChar == 92)){
		nextStates.set(466);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_482(int curChar, BitSet nextStates) {
	if ((curChar == 117)){
		nextStates.set(741);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_484(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(39);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_485(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(169);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_490(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(499);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_498(int curChar, BitSet nextStates) {
	if ((curChar == 93)){
		return 11;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_499(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(446);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_512(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(47);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_520(int curChar, BitSet nextStates) {
	if ((curChar == 34)){
		nextStates.set(22);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_524(int curChar, BitSet nextStates) {
	if ((curChar == 92)){
		nextStates.set(427);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_546(int curChar, BitSet nextStates) {
	if ((curChar == 91)){
		nextStates.set(776);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_550(int curChar, BitSet nextStates) {
	if ((curChar == 91)){
		nextStates.set(428);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_566(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(5);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_569(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(415);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_570(int curChar, BitSet nextStates) {
	if ((curChar == 47)){
		nextStates.set(17);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_576(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(15);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_577(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(7);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_589(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(661);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_598(int curChar, BitSet nextStates) {
	if ((curChar == 88) || (curChar == 120)){
		nextStates.set(206);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_601(int curChar, BitSet nextStates) {
	if ((curChar == 36)){
		nextStates.set(38);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_603(int curChar, BitSet nextStates) {
	if ((curChar == 13)){
		nextStates.set(633);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_604(int curChar, BitSet nextStates) {
	if ((curChar == 10) || (curChar == 13)){
		return 58;
	}
	return Integer.MAX_VALUE;
}

/**
 * A second '&' accepts kind 30, which is longer and so replaces the kind 19 of a single '&'.
 */
static int NFA_MAPLANG_609(int curChar, BitSet nextStates) {
	if ((curChar == 38)){
		return 30;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_615(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(8);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_616(int curChar, BitSet nextStates) {
	if ((curChar == 92)){
		nextStates.set(784);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_621(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(652);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_625(int curChar, BitSet nextStates) {
	if ((curChar >= 0 && curChar <= 38) || (curChar >= 40 && curChar <= 1114111)){
		nextStates.set(19);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_627(int curChar, BitSet nextStates) {
	if ((curChar == 43)){
		return 4;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_630(int curChar, BitSet nextStates) {
	if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
		nextStates.set(42);
		return 49;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_631(int curChar, BitSet nextStates) {
	if ((curChar == 64)){
		return 18;
	}
	return Integer.MAX_VALUE;
}

/**
 * A line feed after a carriage return keeps the pair in one kind-58 match.
 */
static int NFA_MAPLANG_633(int curChar, BitSet nextStates) {
	if ((curChar == 10)){
		return 58;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_638(int curChar, BitSet nextStates) {
	if ((curChar == 93)){
		nextStates.set(29);
		return 49;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_640(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(477);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_641(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(4);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_652(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(677);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_658(int curChar, BitSet nextStates) {
	if ((curChar == 70) || (curChar == 102)){
		return 40;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_661(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(55);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_664(int curChar, BitSet nextStates) {
	if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
		nextStates.set(38);
		return 48;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_669(int curChar, BitSet nextStates) {
	if ((curChar == 44)){
		return 13;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_674(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		return 16;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_677(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(484);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_678(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(615);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_684(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(344);
	}
	return Integer.MAX_VALUE;
}

/**
 * Digits after a leading or signed '.': each accepts kind 38, as in ".5" and "-.5".
 */
static int NFA_MAPLANG_692(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(692);
		return 38;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_693(int curChar, BitSet nextStates) {
	if ((curChar == 91)){
		nextStates.set(789);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_699(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(41);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_700(int curChar, BitSet nextStates) {
	if ((curChar == 123)){
		return 8;
	}
	return Integer.MAX_VALUE;
}

/**
 * Second '/' of "//": accepts kind 58 at once and enters 37, while 570 enters 17 in parallel. In
 * "//x" followed by carriage return and line feed, every step through the carriage return keeps
 * kind 58, the carriage return moves 37 on to 633, and the line feed makes 17 accept 57 and 633
 * accept 58, so the whole line ends as kind 57; without a line break the text ends as kind 58.
 */
static int NFA_MAPLANG_711(int curChar, BitSet nextStates) {
	if ((curChar == 47)){
		nextStates.set(37);
		return 58;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_712(int curChar, BitSet nextStates) {
	if ((curChar == 61)){
		return 26;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_720(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(2);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_721(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(442);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_725(int curChar, BitSet nextStates) {
	if ((curChar == 46)){
		nextStates.set(91);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_730(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(244);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_733(int curChar, BitSet nextStates) {
	if ((curChar == 32)){
		return 53;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_738(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(458);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_741(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57) || (curChar >= 65 && curChar <= 70) || (curChar >= 97 && curChar <= 102)){
		nextStates.set(730);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_759(int curChar, BitSet nextStates) {
	if ((curChar == 13)){
		return 55;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_761(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(761);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_769(int curChar, BitSet nextStates) {
	if ((curChar == 91)){
		return 10;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_772(int curChar, BitSet nextStates) {
	if ((curChar == 60)){
		nextStates.set(311);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_773(int curChar, BitSet nextStates) {
	// A second '|' accepts kind 29; a single '|' has no kind of its own.
	if ((curChar == 124)){
		return 29;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_776(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(24);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_777(int curChar, BitSet nextStates) {
	if ((curChar >= 35 && curChar <= 36) || (curChar >= 48 && curChar <= 57) || (curChar >= 64 && curChar <= 90) || (curChar == 95) || (curChar >= 97 && curChar <= 122)){
		nextStates.set(53);
		return 49;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_778(int curChar, BitSet nextStates) {
	if ((curChar == 91)){
		nextStates.set(512);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_780(int curChar, BitSet nextStates) {
	if ((curChar == 10)){
		return 56;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_782(int curChar, BitSet nextStates) {
	if ((curChar == 92)){
		nextStates.set(77);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_783(int curChar, BitSet nextStates) {
	if ((curChar == 41)){
		return 7;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_784(int curChar, BitSet nextStates) {
	if ((curChar == 117)){
		nextStates.set(621);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_789(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(32);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_797(int curChar, BitSet nextStates) {
	if ((curChar == 43) || (curChar == 45)){
		nextStates.set(305);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_807(int curChar, BitSet nextStates) {
	if ((curChar == 43) || (curChar == 45)){
		nextStates.set(812);
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_809(int curChar, BitSet nextStates) {
	if ((curChar == 61)){
		return 25;
	}
	return Integer.MAX_VALUE;
}

/**
 * Digit after an exponent sign: accepts 39 and continues in 50, so "1e-5" is kind 39, while "1e-x"
 * falls back to the kind-49 match "1e".
 */
static int NFA_MAPLANG_812(int curChar, BitSet nextStates) {
	if ((curChar >= 48 && curChar <= 57)){
		nextStates.set(50);
		return 39;
	}
	return Integer.MAX_VALUE;
}

static int NFA_MAPLANG_816(int curChar, BitSet nextStates) {
	if ((curChar == 45)){
		nextStates.set(455);
	}
	return Integer.MAX_VALUE;
}

/**
 * Array index equals state number and the size, 817, fits the highest state, 816; unused slots
 * stay null, so every state number a function sets needs an entry here or moveNfa_MAPLANG would
 * call applyAsInt on null.
 */
private static void NFA_FUNCTIONS_MAPLANG_init(){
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
	NFA_FUNCTIONS_MAPLANG[63] = MapLangLexer::NFA_MAPLANG_63;
	NFA_FUNCTIONS_MAPLANG[64] = MapLangLexer::NFA_MAPLANG_64;
	NFA_FUNCTIONS_MAPLANG[74] = MapLangLexer::NFA_MAPLANG_74;
	NFA_FUNCTIONS_MAPLANG[77] = MapLangLexer::NFA_MAPLANG_77;
	NFA_FUNCTIONS_MAPLANG[78] = MapLangLexer::NFA_MAPLANG_78;
	NFA_FUNCTIONS_MAPLANG[82] = MapLangLexer::NFA_MAPLANG_82;
	NFA_FUNCTIONS_MAPLANG[91] = MapLangLexer::NFA_MAPLANG_91;
	NFA_FUNCTIONS_MAPLANG[93] = MapLangLexer::NFA_MAPLANG_93;
	NFA_FUNCTIONS_MAPLANG[106] = MapLangLexer::NFA_MAPLANG_106;
	NFA_FUNCTIONS_MAPLANG[108] = MapLangLexer::NFA_MAPLANG_108;
	NFA_FUNCTIONS_MAPLANG[109] = MapLangLexer::NFA_MAPLANG_109;
	NFA_FUNCTIONS_MAPLANG[128] = MapLangLexer::NFA_MAPLANG_128;
	NFA_FUNCTIONS_MAPLANG[132] = MapLangLexer::NFA_MAPLANG_132;
	NFA_FUNCTIONS_MAPLANG[140] = MapLangLexer::NFA_MAPLANG_140;
	NFA_FUNCTIONS_MAPLANG[146] = MapLangLexer::NFA_MAPLANG_146;
	NFA_FUNCTIONS_MAPLANG[154] = MapLangLexer::NFA_MAPLANG_154;
	NFA_FUNCTIONS_MAPLANG[157] = MapLangLexer::NFA_MAPLANG_157;
	NFA_FUNCTIONS_MAPLANG[161] = MapLangLexer::NFA_MAPLANG_161;
	NFA_FUNCTIONS_MAPLANG[165] = MapLangLexer::NFA_MAPLANG_165;
	NFA_FUNCTIONS_MAPLANG[169] = MapLangLexer::NFA_MAPLANG_169;
	NFA_FUNCTIONS_MAPLANG[174] = MapLangLexer::NFA_MAPLANG_174;
	NFA_FUNCTIONS_MAPLANG[177] = MapLangLexer::NFA_MAPLANG_177;
	NFA_FUNCTIONS_MAPLANG[181] = MapLangLexer::NFA_MAPLANG_181;
	NFA_FUNCTIONS_MAPLANG[187] = MapLangLexer::NFA_MAPLANG_187;
	NFA_FUNCTIONS_MAPLANG[190] = MapLangLexer::NFA_MAPLANG_190;
	NFA_FUNCTIONS_MAPLANG[192] = MapLangLexer::NFA_MAPLANG_192;
	NFA_FUNCTIONS_MAPLANG[200] = MapLangLexer::NFA_MAPLANG_200;
	NFA_FUNCTIONS_MAPLANG[203] = MapLangLexer::NFA_MAPLANG_203;
	NFA_FUNCTIONS_MAPLANG[206] = MapLangLexer::NFA_MAPLANG_206;
	NFA_FUNCTIONS_MAPLANG[209] = MapLangLexer::NFA_MAPLANG_209;
	NFA_FUNCTIONS_MAPLANG[210] = MapLangLexer::NFA_MAPLANG_210;
	NFA_FUNCTIONS_MAPLANG[213] = MapLangLexer::NFA_MAPLANG_213;
	NFA_FUNCTIONS_MAPLANG[220] = MapLangLexer::NFA_MAPLANG_220;
	NFA_FUNCTIONS_MAPLANG[221] = MapLangLexer::NFA_MAPLANG_221;
	NFA_FUNCTIONS_MAPLANG[229] = MapLangLexer::NFA_MAPLANG_229;
	NFA_FUNCTIONS_MAPLANG[232] = MapLangLexer::NFA_MAPLANG_232;
	NFA_FUNCTIONS_MAPLANG[239] = MapLangLexer::NFA_MAPLANG_239;
	NFA_FUNCTIONS_MAPLANG[244] = MapLangLexer::NFA_MAPLANG_244;
	NFA_FUNCTIONS_MAPLANG[262] = MapLangLexer::NFA_MAPLANG_262;
	NFA_FUNCTIONS_MAPLANG[267] = MapLangLexer::NFA_MAPLANG_267;
	NFA_FUNCTIONS_MAPLANG[273] = MapLangLexer::NFA_MAPLANG_273;
	NFA_FUNCTIONS_MAPLANG[278] = MapLangLexer::NFA_MAPLANG_278;
	NFA_FUNCTIONS_MAPLANG[300] = MapLangLexer::NFA_MAPLANG_300;
	NFA_FUNCTIONS_MAPLANG[303] = MapLangLexer::NFA_MAPLANG_303;
	NFA_FUNCTIONS_MAPLANG[304] = MapLangLexer::NFA_MAPLANG_304;
	NFA_FUNCTIONS_MAPLANG[305] = MapLangLexer::NFA_MAPLANG_305;
	NFA_FUNCTIONS_MAPLANG[308] = MapLangLexer::NFA_MAPLANG_308;
	NFA_FUNCTIONS_MAPLANG[311] = MapLangLexer::NFA_MAPLANG_311;
	NFA_FUNCTIONS_MAPLANG[318] = MapLangLexer::NFA_MAPLANG_318;
	NFA_FUNCTIONS_MAPLANG[322] = MapLangLexer::NFA_MAPLANG_322;
	NFA_FUNCTIONS_MAPLANG[323] = MapLangLexer::NFA_MAPLANG_323;
	NFA_FUNCTIONS_MAPLANG[328] = MapLangLexer::NFA_MAPLANG_328;
	NFA_FUNCTIONS_MAPLANG[330] = MapLangLexer::NFA_MAPLANG_330;
	NFA_FUNCTIONS_MAPLANG[334] = MapLangLexer::NFA_MAPLANG_334;
	NFA_FUNCTIONS_MAPLANG[335] = MapLangLexer::NFA_MAPLANG_335;
	NFA_FUNCTIONS_MAPLANG[336] = MapLangLexer::NFA_MAPLANG_336;
	NFA_FUNCTIONS_MAPLANG[338] = MapLangLexer::NFA_MAPLANG_338;
	NFA_FUNCTIONS_MAPLANG[340] = MapLangLexer::NFA_MAPLANG_340;
	NFA_FUNCTIONS_MAPLANG[341] = MapLangLexer::NFA_MAPLANG_341;
	NFA_FUNCTIONS_MAPLANG[344] = MapLangLexer::NFA_MAPLANG_344;
	NFA_FUNCTIONS_MAPLANG[346] = MapLangLexer::NFA_MAPLANG_346;
	NFA_FUNCTIONS_MAPLANG[347] = MapLangLexer::NFA_MAPLANG_347;
	NFA_FUNCTIONS_MAPLANG[358] = MapLangLexer::NFA_MAPLANG_358;
	NFA_FUNCTIONS_MAPLANG[362] = MapLangLexer::NFA_MAPLANG_362;
	NFA_FUNCTIONS_MAPLANG[366] = MapLangLexer::NFA_MAPLANG_366;
	NFA_FUNCTIONS_MAPLANG[377] = MapLangLexer::NFA_MAPLANG_377;
	NFA_FUNCTIONS_MAPLANG[380] = MapLangLexer::NFA_MAPLANG_380;
	NFA_FUNCTIONS_MAPLANG[386] = MapLangLexer::NFA_MAPLANG_386;
	NFA_FUNCTIONS_MAPLANG[394] = MapLangLexer::NFA_MAPLANG_394;
	NFA_FUNCTIONS_MAPLANG[395] = MapLangLexer::NFA_MAPLANG_395;
	NFA_FUNCTIONS_MAPLANG[404] = MapLangLexer::NFA_MAPLANG_404;
	NFA_FUNCTIONS_MAPLANG[405] = MapLangLexer::NFA_MAPLANG_405;
	NFA_FUNCTIONS_MAPLANG[413] = MapLangLexer::NFA_MAPLANG_413;
	NFA_FUNCTIONS_MAPLANG[415] = MapLangLexer::NFA_MAPLANG_415;
	NFA_FUNCTIONS_MAPLANG[416] = MapLangLexer::NFA_MAPLANG_416;
	NFA_FUNCTIONS_MAPLANG[422] = MapLangLexer::NFA_MAPLANG_422;
	NFA_FUNCTIONS_MAPLANG[426] = MapLangLexer::NFA_MAPLANG_426;
	NFA_FUNCTIONS_MAPLANG[427] = MapLangLexer::NFA_MAPLANG_427;
	NFA_FUNCTIONS_MAPLANG[428] = MapLangLexer::NFA_MAPLANG_428;
	NFA_FUNCTIONS_MAPLANG[442] = MapLangLexer::NFA_MAPLANG_442;
	NFA_FUNCTIONS_MAPLANG[446] = MapLangLexer::NFA_MAPLANG_446;
	NFA_FUNCTIONS_MAPLANG[451] = MapLangLexer::NFA_MAPLANG_451;
	NFA_FUNCTIONS_MAPLANG[452] = MapLangLexer::NFA_MAPLANG_452;
	NFA_FUNCTIONS_MAPLANG[455] = MapLangLexer::NFA_MAPLANG_455;
	NFA_FUNCTIONS_MAPLANG[458] = MapLangLexer::NFA_MAPLANG_458;
	NFA_FUNCTIONS_MAPLANG[466] = MapLangLexer::NFA_MAPLANG_466;
	NFA_FUNCTIONS_MAPLANG[475] = MapLangLexer::NFA_MAPLANG_475;
	NFA_FUNCTIONS_MAPLANG[477] = MapLangLexer::NFA_MAPLANG_477;
	NFA_FUNCTIONS_MAPLANG[481] = MapLangLexer::NFA_MAPLANG_481;
	NFA_FUNCTIONS_MAPLANG[482] = MapLangLexer::NFA_MAPLANG_482;
	NFA_FUNCTIONS_MAPLANG[484] = MapLangLexer::NFA_MAPLANG_484;
	NFA_FUNCTIONS_MAPLANG[485] = MapLangLexer::NFA_MAPLANG_485;
	NFA_FUNCTIONS_MAPLANG[490] = MapLangLexer::NFA_MAPLANG_490;
	NFA_FUNCTIONS_MAPLANG[498] = MapLangLexer::NFA_MAPLANG_498;
	NFA_FUNCTIONS_MAPLANG[499] = MapLangLexer::NFA_MAPLANG_499;
	NFA_FUNCTIONS_MAPLANG[512] = MapLangLexer::NFA_MAPLANG_512;
	NFA_FUNCTIONS_MAPLANG[520] = MapLangLexer::NFA_MAPLANG_520;
	NFA_FUNCTIONS_MAPLANG[524] = MapLangLexer::NFA_MAPLANG_524;
	NFA_FUNCTIONS_MAPLANG[546] = MapLangLexer::NFA_MAPLANG_546;
	NFA_FUNCTIONS_MAPLANG[550] = MapLangLexer::NFA_MAPLANG_550;
	NFA_FUNCTIONS_MAPLANG[566] = MapLangLexer::NFA_MAPLANG_566;
	NFA_FUNCTIONS_MAPLANG[569] = MapLangLexer::NFA_MAPLANG_569;
	NFA_FUNCTIONS_MAPLANG[570] = MapLangLexer::NFA_MAPLANG_570;
	NFA_FUNCTIONS_MAPLANG[576] = MapLangLexer::NFA_MAPLANG_576;
	NFA_FUNCTIONS_MAPLANG[577] = MapLangLexer::NFA_MAPLANG_577;
	NFA_FUNCTIONS_MAPLANG[589] = MapLangLexer::NFA_MAPLANG_589;
	NFA_FUNCTIONS_MAPLANG[598] = MapLangLexer::NFA_MAPLANG_598;
	NFA_FUNCTIONS_MAPLANG[601] = MapLangLexer::NFA_MAPLANG_601;
	NFA_FUNCTIONS_MAPLANG[603] = MapLangLexer::NFA_MAPLANG_603;
	NFA_FUNCTIONS_MAPLANG[604] = MapLangLexer::NFA_MAPLANG_604;
	NFA_FUNCTIONS_MAPLANG[609] = MapLangLexer::NFA_MAPLANG_609;
	NFA_FUNCTIONS_MAPLANG[615] = MapLangLexer::NFA_MAPLANG_615;
	NFA_FUNCTIONS_MAPLANG[616] = MapLangLexer::NFA_MAPLANG_616;
	NFA_FUNCTIONS_MAPLANG[621] = MapLangLexer::NFA_MAPLANG_621;
	NFA_FUNCTIONS_MAPLANG[625] = MapLangLexer::NFA_MAPLANG_625;
	NFA_FUNCTIONS_MAPLANG[627] = MapLangLexer::NFA_MAPLANG_627;
	NFA_FUNCTIONS_MAPLANG[630] = MapLangLexer::NFA_MAPLANG_630;
	NFA_FUNCTIONS_MAPLANG[631] = MapLangLexer::NFA_MAPLANG_631;
	NFA_FUNCTIONS_MAPLANG[633] = MapLangLexer::NFA_MAPLANG_633;
	NFA_FUNCTIONS_MAPLANG[638] = MapLangLexer::NFA_MAPLANG_638;
	NFA_FUNCTIONS_MAPLANG[640] = MapLangLexer::NFA_MAPLANG_640;
	NFA_FUNCTIONS_MAPLANG[641] = MapLangLexer::NFA_MAPLANG_641;
	NFA_FUNCTIONS_MAPLANG[652] = MapLangLexer::NFA_MAPLANG_652;
	NFA_FUNCTIONS_MAPLANG[658] = MapLangLexer::NFA_MAPLANG_658;
	NFA_FUNCTIONS_MAPLANG[661] = MapLangLexer::NFA_MAPLANG_661;
	NFA_FUNCTIONS_MAPLANG[664] = MapLangLexer::NFA_MAPLANG_664;
	NFA_FUNCTIONS_MAPLANG[669] = MapLangLexer::NFA_MAPLANG_669;
	NFA_FUNCTIONS_MAPLANG[674] = MapLangLexer::NFA_MAPLANG_674;
	NFA_FUNCTIONS_MAPLANG[677] = MapLangLexer::NFA_MAPLANG_677;
	NFA_FUNCTIONS_MAPLANG[678] = MapLangLexer::NFA_MAPLANG_678;
	NFA_FUNCTIONS_MAPLANG[684] = MapLangLexer::NFA_MAPLANG_684;
	NFA_FUNCTIONS_MAPLANG[692] = MapLangLexer::NFA_MAPLANG_692;
	NFA_FUNCTIONS_MAPLANG[693] = MapLangLexer::NFA_MAPLANG_693;
	NFA_FUNCTIONS_MAPLANG[699] = MapLangLexer::NFA_MAPLANG_699;
	NFA_FUNCTIONS_MAPLANG[700] = MapLangLexer::NFA_MAPLANG_700;
	NFA_FUNCTIONS_MAPLANG[711] = MapLangLexer::NFA_MAPLANG_711;
	NFA_FUNCTIONS_MAPLANG[712] = MapLangLexer::NFA_MAPLANG_712;
	NFA_FUNCTIONS_MAPLANG[720] = MapLangLexer::NFA_MAPLANG_720;
	NFA_FUNCTIONS_MAPLANG[721] = MapLangLexer::NFA_MAPLANG_721;
	NFA_FUNCTIONS_MAPLANG[725] = MapLangLexer::NFA_MAPLANG_725;
	NFA_FUNCTIONS_MAPLANG[730] = MapLangLexer::NFA_MAPLANG_730;
	NFA_FUNCTIONS_MAPLANG[733] = MapLangLexer::NFA_MAPLANG_733;
	NFA_FUNCTIONS_MAPLANG[738] = MapLangLexer::NFA_MAPLANG_738;
	NFA_FUNCTIONS_MAPLANG[741] = MapLangLexer::NFA_MAPLANG_741;
	NFA_FUNCTIONS_MAPLANG[759] = MapLangLexer::NFA_MAPLANG_759;
	NFA_FUNCTIONS_MAPLANG[761] = MapLangLexer::NFA_MAPLANG_761;
	NFA_FUNCTIONS_MAPLANG[769] = MapLangLexer::NFA_MAPLANG_769;
	NFA_FUNCTIONS_MAPLANG[772] = MapLangLexer::NFA_MAPLANG_772;
	NFA_FUNCTIONS_MAPLANG[773] = MapLangLexer::NFA_MAPLANG_773;
	NFA_FUNCTIONS_MAPLANG[776] = MapLangLexer::NFA_MAPLANG_776;
	NFA_FUNCTIONS_MAPLANG[777] = MapLangLexer::NFA_MAPLANG_777;
	NFA_FUNCTIONS_MAPLANG[778] = MapLangLexer::NFA_MAPLANG_778;
	NFA_FUNCTIONS_MAPLANG[780] = MapLangLexer::NFA_MAPLANG_780;
	NFA_FUNCTIONS_MAPLANG[782] = MapLangLexer::NFA_MAPLANG_782;
	NFA_FUNCTIONS_MAPLANG[783] = MapLangLexer::NFA_MAPLANG_783;
	NFA_FUNCTIONS_MAPLANG[784] = MapLangLexer::NFA_MAPLANG_784;
	NFA_FUNCTIONS_MAPLANG[789] = MapLangLexer::NFA_MAPLANG_789;
	NFA_FUNCTIONS_MAPLANG[797] = MapLangLexer::NFA_MAPLANG_797;
	NFA_FUNCTIONS_MAPLANG[807] = MapLangLexer::NFA_MAPLANG_807;
	NFA_FUNCTIONS_MAPLANG[809] = MapLangLexer::NFA_MAPLANG_809;
	NFA_FUNCTIONS_MAPLANG[812] = MapLangLexer::NFA_MAPLANG_812;
	NFA_FUNCTIONS_MAPLANG[816] = MapLangLexer::NFA_MAPLANG_816;
}

/**
 * Runs the MAPLANG automaton from state 0 until no state survives or input ends, recording after
 * each step the lowest kind accepted at that step; later steps overwrite earlier ones, so the
 * longest match wins and, at equal length, the lowest kind. It leaves matchedKind, matchedPos and
 * charsRead for nextToken.
 */
private final void moveNfa_MAPLANG(){
	charsRead = 0;
	kind = Integer.MAX_VALUE;
	do {
		int retval;
		currentStates.clear();
		// Step 0 processes the curChar that beginToken supplied and reads nothing.
		if (charsRead == 0) {
			currentStates.set(0);
		}
		else {
			// Copied before nextStates is cleared, since both sets are fields reused from step to
			// step.
			currentStates.or(nextStates);
			retval = inputStream.readChar();
			// End of input stops the scan with the last recorded match intact; charsRead is not
			// incremented for the failed read.
			if (retval < 0) {
				return;
			}
			curChar = retval;
		}
		nextStates.clear();
		// Visiting order does not change the outcome, because the functions only add bits to
		// nextStates and their kinds are combined with min.
		for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive+1)){ // states should be in ascending order
			ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
			// Functions write into nextStates, not currentStates, so states enabled by this
			// character only apply to the next one.
			int returnedKind = func.applyAsInt(curChar, nextStates);
			kind = Math.min(returnedKind, kind);
		}
		// Resetting kind after recording keeps a lower kind from a shorter prefix out of the next
		// step: for "==" step 0 records 25 and step 1 gets 26, and without the reset min(25, 26)
		// would record 25 at the longer position.
		if (kind != Integer.MAX_VALUE) {
			matchedKind = kind;
			matchedPos = charsRead;
			kind = Integer.MAX_VALUE;
		}
		// Counts the character just processed, so when the loop ends charsRead equals the
		// characters consumed.
		charsRead++;
	} while (!nextStates.isEmpty());
}

static int NFA_COMPOSITE_BLOCK_COMMENT_STATE_0(int curChar, BitSet nextStates) {
	int kind = Integer.MAX_VALUE;
	if ((curChar == 42)){
		nextStates.set(3);
	}
	if ((curChar >= 0 && curChar <= 1114111)){
		kind = Math.min(kind, 61);
	}
	return kind;
}

static int NFA_BLOCK_COMMENT_STATE_3(int curChar, BitSet nextStates) {
	if ((curChar == 47)){
		return 60;
	}
	return Integer.MAX_VALUE;
}

static int NFA_BLOCK_COMMENT_STATE_5(int curChar, BitSet nextStates) {
	if ((curChar == 42)){
		nextStates.set(3);
	}
	return Integer.MAX_VALUE;
}

static int NFA_BLOCK_COMMENT_STATE_6(int curChar, BitSet nextStates) {
	if ((curChar >= 0 && curChar <= 1114111)){
		return 61;
	}
	return Integer.MAX_VALUE;
}

/**
 * Indexed by state number like the MAPLANG table; the only state any function here sets is 3, so
 * the null slots are never looked up.
 */
private static void NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init(){
	NFA_FUNCTIONS_BLOCK_COMMENT_STATE = new ToIntBiFunction[]{
		MapLangLexer::NFA_COMPOSITE_BLOCK_COMMENT_STATE_0,
		null,
		null,
		MapLangLexer::NFA_BLOCK_COMMENT_STATE_3,
		null,
		MapLangLexer::NFA_BLOCK_COMMENT_STATE_5,
		MapLangLexer::NFA_BLOCK_COMMENT_STATE_6,
	};
}

/**
 * Same stepping as moveNfa_MAPLANG over the block comment table; because only states 0 and 3 ever
 * become active, each scan reads one character, or two when the first is '*'.
 */
private final void moveNfa_BLOCK_COMMENT_STATE(){
	charsRead = 0;
	kind = Integer.MAX_VALUE;
	do {
		int retval;
		currentStates.clear();
		if (charsRead == 0) {
			currentStates.set(0);
		}
		else {
			currentStates.or(nextStates);
			retval = inputStream.readChar();
			if (retval < 0) {
				return;
			}
			curChar = retval;
		}
		nextStates.clear();
		for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive+1)){ // states should be in ascending order
			ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_BLOCK_COMMENT_STATE[nextActive];
			int returnedKind = func.applyAsInt(curChar, nextStates);
			kind = Math.min(returnedKind, kind);
		}
		if (kind != Integer.MAX_VALUE) {
			matchedKind = kind;
			matchedPos = charsRead;
			kind = Integer.MAX_VALUE;
		}
		charsRead++;
	} while (!nextStates.isEmpty());
}

}
