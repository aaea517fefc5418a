/*
 * Turns a character stream into a chain of Token objects for the expression language, using one of
 * two table-driven nondeterministic automata chosen by the current lexical state. nextToken marks
 * a token start in the FileLineMap and steps the active automaton one code point at a time. It
 * keeps the longest accepted prefix, taking the lowest kind number when several kinds accept at
 * the same length, then backs the stream up past the extra lookahead. The result is a token, a
 * skipped span, or an invalid character. getNextToken merges runs of invalid characters into one
 * InvalidToken and links every token it returns to the one before. The per-state transition
 * functions are static and registered into arrays when the class loads, while the scan buffers and
 * match fields belong to the instance and are reused for every token.
 */
package org.talend.maplang.el.parser;

import java.io.Reader;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

/**
 * A lexer instance keeps scan state across calls and owns one FileLineMap, so it reads one input
 * from its start forward, token by token.
 */
public class ExprLangLexer implements ExprLangConstants {
   /**
    * Written to only from switchTo, and only when trace_enabled is true.
    */
   private final static Logger LOGGER = Logger.getLogger("ExprLangParser");
   /**
    * Gates the lexical-state switch message in switchTo; nothing in this class sets it to true.
    */
   private boolean trace_enabled = false;
   /**
    * The handler for the input source in this parser.
    */
   FileLineMap input_stream;
   /**
    * Name given to the FileLineMap and to every InvalidToken; the constructors that take no name
    * pass "input".
    */
   private String inputSource = "input";
   /**
    * Gets the name of the input source. 
    * @return A string representing the name of the input source being lexed.
    */
    public String getInputSource() { return inputSource; }
    /**
     * Sets the name of the input source.
     * @param inputSource A string representing the name of the input source being lexed.
     */
    public void setInputSource(String inputSource) { 
        // Both copies of the name are updated so that FileLineMap positions and invalid tokens
        // report the same source. Every constructor builds input_stream first, so this call always
        // has a stream to update.
        this.inputSource = inputSource;
        input_stream.setInputSource(inputSource);
    }
	/**
     * Constructs a lexer for the given character sequence.
     * @param chars A character sequence to be used for the lexer input stream.
     */
    public ExprLangLexer(CharSequence chars) {
        this("input", chars);
    }
    
    /**
     * Constructs a lexer for the given character sequence.
     * @param inputSource The string name of the source of the input to be lexed (i.e. file name).
     * @param chars A character sequence to be used for the lexer input stream.
     */
    public ExprLangLexer(String inputSource, CharSequence chars) {
    	this(inputSource, chars, LexicalState.MAPLANG, 1, 1);
    }

    /**
     * Constructs a lexer for the given character sequence.
     * @param inputSource The string name of the source of the input to be lexed (i.e. file name).
     * @param chars A character sequence to be used for the lexer input stream.
     * @param lexState The lexical state of the lexer.
     * @param line The "running" line number offset for this character sequence.
     * @param column The "running" column offset for this character sequence.
     */
    public ExprLangLexer(String inputSource, CharSequence chars, LexicalState lexState, int line, int column) {
        // The lexicalState field is already initialised to MAPLANG before this body runs, so
        // switchTo changes something only when lexState is BLOCK_COMMENT_STATE.
        this.inputSource = inputSource;
        // The line and column given here are handed to the FileLineMap, which produces every
        // position that fillToken and handleInvalidChar later read.
        input_stream = new FileLineMap(inputSource, chars, line, column);
        switchTo(lexState);
    }
    /**
     * Constructs a lexer for the given reader.
     * @param reader The reader to be used for input stream.
     */
    public ExprLangLexer(Reader reader) {
        this("input", reader);
    }
    /**
     * Constructs a lexer for the given reader with the given name of the source
     * of the input.
     * @param inputSource The string name of the source of the input to be lexed (i.e. file name).
     * @param reader The reader to be used for input stream.
     */
    public ExprLangLexer(String inputSource, Reader reader) {
        this(inputSource, reader, LexicalState.MAPLANG, 1, 1);
    }
    /**
     * Constructs a lexer for the given reader.
     * @param inputSource The string name of the source of the input to be lexed (i.e. file name).
     * @param reader The reader to be used for input stream.
     * @param lexState The lexical state of the lexer.
     * @param line The "running" line number offset for this character sequence.
     * @param column The "running" column offset for this character sequence.
     */
    public ExprLangLexer(String inputSource, Reader reader, LexicalState lexState, int line, int column) {
        this.inputSource = inputSource;
        // Identical setup to the CharSequence constructor; only the source the FileLineMap reads
        // from differs.
        input_stream = new FileLineMap(inputSource, reader, line, column);
        switchTo(lexState);
    }
    /**
     * Backs up the current stream a certain number of characters.
     * @param amount The number of characters to back up the stream.
     */
    public final void backup(int amount) {
        // Pushes characters that were already read back into the stream so they are read again;
        // nextToken makes the same call to hand back lookahead read past a match.
        input_stream.backup(amount);
    }
    /**
     * Chooses which automaton nextToken runs. It changes through switchTo, through
     * instantiateToken, and through the skip branch of nextToken.
     */
    LexicalState lexicalState = LexicalState.MAPLANG;
    /**
     * Looks up the state that the token kind leads to and switches to it. Returns true only when
     * the lexer actually changed state; it returns false when the kind has no target or the lexer
     * is already in that state. The ordinal must be below 63, the length of newLexicalStates, or
     * the lookup throws ArrayIndexOutOfBoundsException.
     */
    boolean doLexicalStateSwitch(int tokenType) {
        LexicalState newLexState = newLexicalStates[tokenType];
        if (newLexState != null) 
            return switchTo(newLexState);
        return false;
    }
    /**
     * Same lookup keyed by the enum's ordinal, so TokenType constants must stay in kind-number
     * order.
     */
    boolean doLexicalStateSwitch(TokenType tokenType) {
        return doLexicalStateSwitch(tokenType.ordinal());
    }
    
    /**
     * Indexed by token kind. Entry 60 moves the lexer into BLOCK_COMMENT_STATE, entry 61 moves it
     * back to MAPLANG, and every other kind leaves the state alone. In MAPLANG a '*' after '/'
     * returns kind 60, and in BLOCK_COMMENT_STATE a '*' followed by '/' returns kind 61, so these
     * two entries bracket the comment text.
     */
    final private static LexicalState[] newLexicalStates = { 
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        LexicalState.BLOCK_COMMENT_STATE, LexicalState.MAPLANG, null
    };

	/**
	 * Run of unmatched characters being collected. It is non-null from the first bad character
	 * until the getNextToken call that hands it out, and it is cleared there.
	 */
	private InvalidToken invalidToken;
	/**
	 * Last token returned by getNextToken; the next token is linked to it. It is null before the
	 * first call.
	 */
	private Token previousToken;
	/**
	 * Zero-based offset, within the current scan, of the last character of the longest accepted
	 * prefix; 0 means the first character alone.
	 */
	private int matchedPos;
	/**
	 * Characters consumed by the current scan, counting the first one taken from beginToken. End
	 * of input is never counted.
	 */
	private int charsRead;
	/**
	 * Kind of the longest accepted prefix so far. Integer.MAX_VALUE means nothing has been
	 * accepted, and nextToken uses that value to take the invalid-character path.
	 */
	private int matchedKind;
	/**
	 * Scratch value holding the lowest kind accepted on the current character; it is put back to
	 * Integer.MAX_VALUE after each step that accepted.
	 */
	private int kind;
	/**
	 * Token built by the current nextToken call; it stays null while input is being skipped.
	 */
	private Token matchedToken;
	private TokenType matchedType;

	/**
	 * Returns true only on a real change, so callers can tell a switch from a no-op; the log
	 * message is written under the same condition.
	 */
	public boolean switchTo(LexicalState lexState) {
		if (lexicalState != lexState) {
			if (trace_enabled)
				LOGGER.info("Switching from lexical state " + lexicalState
						+ " to " + lexState);
			this.lexicalState = lexState;
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the next non-invalid token from the input stream.
	 * 
	 * @return The next non-invalid token from the input stream.
	 */
	public Token getNextToken() {
		// For each bad character nextToken returns the shared invalidToken, so looping until some
		// other token arrives folds a whole run of bad characters into one InvalidToken. Example:
		// for "~~" followed by more input, the image grows from "~" to "~~" before the loop ends
		// on the next token.
		Token token = null;
		do {
			token = nextToken();
		} while (token instanceof InvalidToken);
		// When bad characters came first, the InvalidToken is returned and the token just scanned
		// is linked after it and recorded as previousToken. A caller reaches that token through
		// the invalid token's next link, and the following call resumes scanning after it.
		if (invalidToken != null) {
			invalidToken.setPreviousToken(previousToken);
			if (previousToken != null) {
				previousToken.setNextToken(invalidToken);
			}
			invalidToken.setNextToken(token);
			token.setPreviousToken(invalidToken);
			previousToken = token;
			// invalidToken is cleared so the next bad character starts a new run instead of
			// extending this one.
			Token it = invalidToken;
			invalidToken = null;
			return it;
		}
		// Normal path: link both ways to the previous token so the returned tokens form a doubly
		// linked chain.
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
	 * Repositions the stream just after t and detaches t from any tokens scanned past it, so that
	 * scanning resumes right after t; a non-null state also switches the lexical state. goTo lands
	 * on t's end position, and forward(1) steps one character past it, so t's last character is
	 * not read again.
	 */
	void reset(Token t, LexicalState state) {
		input_stream.goTo(t.getEndLine(), t.getEndColumn());
		input_stream.forward(1);
		t.setNext(null);
		t.setNextToken(null);
		if (state != null)
			switchTo(state);
	}

	/**
	 * Rescans after t in whatever lexical state is current.
	 */
	void reset(Token t) {
		reset(t, null);
	}

	/**
	 * Package-level access to the lexer's single FileLineMap.
	 */
	FileLineMap getFileLineMap() {
		return input_stream;
	}

	/**
	 * Successor states built while currentStates is processed. Both sets are reused for every step
	 * and every token, and the two moveNfa methods share them.
	 */
	private BitSet nextStates = new BitSet();
	private BitSet currentStates = new BitSet();

	/**
	 * Bit i is set when kind i produces a token; nextToken and instantiateToken test membership by
	 * kind number.
	 */
	static private final BitSet tokenSet = BitSet.valueOf(new long[] {1978987785977855L});
	/**
	 * Kinds whose tokens are built and then marked unparsed by instantiateToken.
	 */
	static private final BitSet specialSet = BitSet.valueOf(new long[] {0L});
	/**
	 * Kinds that are consumed without building a token; nextToken applies their state switch and
	 * starts the next token.
	 */
	static private final BitSet skipSet = BitSet.valueOf(new long[] {9205357638345293824L});
	/**
	 * Code point fed to the automaton. It starts as the first character from beginToken, and
	 * moveNfa replaces it after each read.
	 */
	private int curChar;
    @SuppressWarnings("unchecked")
    private static ToIntBiFunction<Integer, BitSet> NFA_FUNCTIONS_MAPLANG[];
    @SuppressWarnings("unchecked")
    private static ToIntBiFunction<Integer, BitSet> NFA_FUNCTIONS_BLOCK_COMMENT_STATE[];
    
    static {
        // Fills both tables when the class loads, before any lexer instance can scan.
        NFA_FUNCTIONS_MAPLANG_init();
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init();
    }
    
    /**
     * Builds the kind-0 token at end of input from whatever span the stream reports, and runs the
     * lexical actions like any other token.
     */
    private Token generateEOF() {
        matchedKind = 0; // EOF
        matchedType = TokenType.EOF;
        Token eof = fillToken();
        tokenLexicalActions();
        return eof;
    }
    /**
     * Scans one token. It returns a built token, the shared invalidToken after an unmatched
     * character, or the EOF token. Kinds that are only in skipSet loop back and scan again, so
     * skipped input never reaches the caller.
     */
    private Token nextToken() {
		// Cleared so that a token left from the previous call is never returned after a skipped
		// span.
		matchedToken = null;
		while (true) {
			// Marks the start of a new token and yields its first code point; -1 means the input
			// is exhausted.
			curChar = input_stream.beginToken();
			if (curChar == -1) {
				return generateEOF();
			}
			// Kept so that an unmatched scan can report the character it started on, after moveNfa
			// has moved curChar on.
			int firstChar = curChar;
			switch (lexicalState) {
			case MAPLANG: {
				// The sentinel kind and offset are reset before every scan so that a match from an
				// earlier token cannot leak into this one.
				matchedKind = Integer.MAX_VALUE;
				matchedType = null;
				matchedPos = 0;
				moveNfa_MAPLANG();
				break;
			}
			case BLOCK_COMMENT_STATE: {
				matchedKind = Integer.MAX_VALUE;
				matchedType = null;
				matchedPos = 0;
				moveNfa_BLOCK_COMMENT_STATE();
				break;
			}
			}
			// Hands back the lookahead read past the match. matchedPos is always below charsRead,
			// so the amount is never negative. Example: for "12+" the automaton reads '1', '2' and
			// '+' (charsRead 3) and last accepts kind 37 at offset 1, so backup(3 - 1 - 1) pushes
			// '+' back and the token image is "12".
			if (matchedKind != Integer.MAX_VALUE) {
				input_stream.backup(charsRead - matchedPos - 1);
				// A token is built only for kinds in tokenSet or specialSet; instantiateToken also
				// performs any state switch for those kinds.
				if (tokenSet.get(matchedKind) || specialSet.get(matchedKind)) {
					instantiateToken();
				}
				tokenLexicalActions();
				if (matchedToken != null)
					break;
				// A skipped span can still change the lexical state through newLexicalStates, and
				// the loop then begins the next token at the character after the span.
				if (skipSet.get(matchedKind)) {
					if (newLexicalStates[matchedKind] != null) {
						lexicalState = newLexicalStates[matchedKind];
					}
					continue;
				}
			}
			// illegal char
			if (matchedKind == Integer.MAX_VALUE) {
				input_stream.backup(charsRead - 1);
				curChar = firstChar;
			}
			matchedToken = handleInvalidChar(curChar);
			break;
		}
		return matchedToken;
	}

	/**
	 * Starts a new InvalidToken at the first bad character of a run, or appends to the pending
	 * one. Either way the end position moves to this character, so the token spans the whole run.
	 * new String(int[], 0, 1) converts the code point into one or two chars, so supplementary
	 * characters keep their full value.
	 */
	private InvalidToken handleInvalidChar(int ch) {
		int line = input_stream.getEndLine();
		int column = input_stream.getEndColumn();
		String img = new String(new int[] { ch }, 0, 1);
		// A null field means no run is pending, so this character opens a new one at its own
		// position.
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
     * Creates the token for matchedKind, applies any lexical-state switch tied to that kind, and
     * marks special kinds as unparsed.
     */
    private void instantiateToken() {
        matchedToken = fillToken();
        // The kind is taken back from the built token's type, so the state lookup and the
        // special-set test use the token's own kind.
        matchedKind = matchedToken.getType().ordinal();
        if (newLexicalStates[matchedKind] != null)
            switchTo(newLexicalStates[matchedKind]);
        matchedToken.setUnparsed(specialSet.get(matchedKind));
    }
    // No token has a lexical action in this grammar.
    private void tokenLexicalActions() {
        switch(matchedKind) {
        }
    }
    /**
     * Wraps the current stream span in a Token of kind matchedKind. It has to run after
     * nextToken's backup, so that the image and end position cover only the accepted prefix and
     * not the lookahead. TokenType.values()[matchedKind] ties kind numbers to enum ordinals, so
     * the two must stay in the same order.
     */
    private Token fillToken() {
        String curTokenImage = input_stream.getImage();
        int beginLine   = input_stream.getBeginLine();
        int beginColumn = input_stream.getBeginColumn();
        int endLine     = input_stream.getEndLine();
        int endColumn   = input_stream.getEndColumn();
        Token t = Token.newToken(TokenType.values()[matchedKind], curTokenImage, this);
        t.setBeginLine(beginLine);
        t.setEndLine(endLine);
        t.setBeginColumn(beginColumn);
        t.setEndColumn(endColumn);
        
        return t;
    }
    /**
     * After a '.', moves to 258 for fraction digits; a 'd' or 'D' ends kind 40 on this character.
     */
    static int NFA_COMPOSITE_MAPLANG_0(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 46) {
            nextStates.set(258);
        }
        else if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    /**
     * Digits between '[' and ']' loop in state 1. A ']' ends kind 50 and moves to 20, so the name
     * can go on with '.' or another '['. State 129 leads here after a '[' in a name.
     */
    static int NFA_COMPOSITE_MAPLANG_1(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 93) {
            nextStates.set(20);
            kind = Math.min(kind, 50);
        }
        else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(1);
        }
        return kind;
    }

    /**
     * Accepts nothing itself; a '.' leads to 439 and a '-' to 768.
     */
    static int NFA_COMPOSITE_MAPLANG_2(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 46) {
            nextStates.set(439);
        }
        else if (curChar == 45) {
            nextStates.set(768);
        }
        return kind;
    }

    /**
     * Fraction digits loop here. An 'e' or 'E' starts an exponent at 27, and an 'f' or 'F' ends
     * kind 41. Example: "1.5f" reaches this state through 300 after the '.', and the 'f' accepts
     * 41.
     */
    static int NFA_COMPOSITE_MAPLANG_3(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 41);
        }
        else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(3);
        }
        else if (curChar == 69 || curChar == 101) {
            nextStates.set(27);
        }
        return kind;
    }

    /**
     * A '-' leads to 792 and a '.' to 91, where digits accept kind 39.
     */
    static int NFA_COMPOSITE_MAPLANG_4(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 45) {
            nextStates.set(792);
        }
        else if (curChar == 46) {
            nextStates.set(91);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_5(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 91) {
            nextStates.set(231);
        }
        else if (curChar == 92) {
            nextStates.set(623);
        }
        else if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(5);
        }
        return kind;
    }

    /**
     * An LF or CR ends kind 59. A CR also waits in 609 for an LF, so "\r\n" can be accepted as one
     * two-character kind-59 match.
     */
    static int NFA_COMPOSITE_MAPLANG_6(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 10 || curChar == 13) {
            kind = Math.min(kind, 59);
        }
        if (curChar == 13) {
            nextStates.set(609);
        }
        return kind;
    }

    /**
     * Digits loop; a ']' leads to 292, which takes a following '['.
     */
    static int NFA_COMPOSITE_MAPLANG_7(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(7);
        }
        else if (curChar == 93) {
            nextStates.set(292);
        }
        return kind;
    }

    /**
     * Several states combined. A '.' returns at once and reaches only 249. A digit sets 54 and 40
     * and then returns, so the '-' tests below it only run for other characters. A '-' sets 280,
     * 454 and 363.
     */
    static int NFA_COMPOSITE_MAPLANG_8(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 46) {
            nextStates.set(249);
            return kind;
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(54);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(40);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(280);
        }
        if (curChar == 45) {
            nextStates.set(454);
        }
        if (curChar == 45) {
            nextStates.set(363);
        }
        return kind;
    }

    /**
     * Fraction digits loop, and an 'e' or 'E' goes to the exponent state 51. Example "1.5e3": '1'
     * reaches 54, '.' reaches 630, '5' reaches 9, 'e' reaches 51, and '3' ends kind 40, which
     * outranks the kind-50 dotted-name path at the same length.
     */
    static int NFA_COMPOSITE_MAPLANG_9(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(9);
        }
        else if (curChar == 69 || curChar == 101) {
            nextStates.set(51);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_10(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(10);
            kind = Math.min(kind, 49);
        }
        else if (curChar == 92) {
            nextStates.set(572);
        }
        return kind;
    }

    /**
     * After a ']', a '.' opens another name segment (53) and a '[' another index (641).
     */
    static int NFA_COMPOSITE_MAPLANG_11(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 46) {
            nextStates.set(53);
        }
        else if (curChar == 91) {
            nextStates.set(641);
        }
        return kind;
    }

    /**
     * Digits loop without accepting.
     */
    static int NFA_COMPOSITE_MAPLANG_12(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(12);
        }
        return kind;
    }

    /**
     * 'f' ends kind 41, 'e' starts an exponent at 27, and '.' leads to fraction digits at 300.
     */
    static int NFA_COMPOSITE_MAPLANG_13(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 41);
        }
        else if (curChar == 69 || curChar == 101) {
            nextStates.set(27);
        }
        else if (curChar == 46) {
            nextStates.set(300);
        }
        return kind;
    }

    /**
     * A '-' leads to 280 and a digit to 40.
     */
    static int NFA_COMPOSITE_MAPLANG_14(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 45) {
            nextStates.set(280);
        }
        else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(40);
        }
        return kind;
    }

    /**
     * Hex digits after "0x" loop here and each one ends kind 42; a '0' also enters 649 again.
     * Example "0x1F": '0' reaches 649, 'x' returns 42 and enters 15, and '1' and 'F' keep kind 42,
     * which beats the name kind 50 reached along the same characters.
     */
    static int NFA_COMPOSITE_MAPLANG_15(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 48) {
            nextStates.set(649);
        }
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102))))) {
            nextStates.set(15);
            kind = Math.min(kind, 42);
        }
        return kind;
    }

    // Start state of the MAPLANG automaton.
    static int NFA_COMPOSITE_MAPLANG_16(int curChar, BitSet nextStates) {
        // Single-character operators return at once. Characters that can begin longer tokens set
        // their follow-on states, and several tests on the same character are combined, keeping
        // the lowest kind. Example '=': kind 26 and state 319, so "==" becomes kind 27 by longest
        // match.
        int kind = Integer.MAX_VALUE;
        // '|' only leads to 74, which returns kind 30 on a second '|'; a lone '|' matches nothing.
        if (curChar == 124) {
            nextStates.set(74);
            return kind;
        }
        if (curChar == 37) {
            kind = Math.min(kind, 5);
            return kind;
        }
        if (curChar == 40) {
            kind = Math.min(kind, 6);
            return kind;
        }
        if (curChar == 43) {
            kind = Math.min(kind, 4);
            return kind;
        }
        if (curChar == 91) {
            kind = Math.min(kind, 10);
            return kind;
        }
        if (curChar == 41) {
            kind = Math.min(kind, 7);
            return kind;
        }
        if (curChar == 34) {
            nextStates.set(39);
            return kind;
        }
        if (curChar == 93) {
            kind = Math.min(kind, 11);
            return kind;
        }
        if (curChar == 59) {
            kind = Math.min(kind, 18);
            return kind;
        }
        if (curChar == 42) {
            kind = Math.min(kind, 3);
            return kind;
        }
        // A CR returns kind 56 at once without waiting for an LF, so "\r\n" lexes here as two
        // one-character matches, kinds 56 and 57.
        if (curChar == 13) {
            kind = Math.min(kind, 56);
            return kind;
        }
        if (curChar == 92) {
            nextStates.set(492);
            return kind;
        }
        if (curChar == 39) {
            nextStates.set(18);
            return kind;
        }
        if (curChar == 10) {
            kind = Math.min(kind, 57);
            return kind;
        }
        if (curChar == 32) {
            kind = Math.min(kind, 54);
            return kind;
        }
        if (curChar == 44) {
            kind = Math.min(kind, 13);
            return kind;
        }
        if (curChar == 123) {
            kind = Math.min(kind, 8);
            return kind;
        }
        if (curChar == 9) {
            kind = Math.min(kind, 55);
            return kind;
        }
        if (curChar == 58) {
            kind = Math.min(kind, 12);
            return kind;
        }
        if (curChar == 125) {
            kind = Math.min(kind, 9);
            return kind;
        }
        // '.' also leads to 740, where a second '.' gives kind 17, and '>' leads to 815, where '='
        // gives kind 25.
        if (curChar == 46) {
            nextStates.set(740);
        }
        else if (curChar == 62) {
            nextStates.set(815);
        }
        // A lone '>' is kind 23; it returns here after its successor was set above.
        if (curChar == 62) {
            kind = Math.min(kind, 23);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(70);
        }
        if (curChar == 45) {
            nextStates.set(363);
        }
        else if (curChar == 48) {
            nextStates.set(649);
        }
        // A digit enters the number states 54 and 55, and later lines add 260, 46, 37 and 40.
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(54);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
        }
        else if (curChar == 47) {
            nextStates.set(232);
        }
        if (curChar == 45) {
            nextStates.set(729);
        }
        // A digit accepts kind 37 at once and goes on in 260. An '@' is kind 19, but it is also a
        // name character below, so "@x" ends as kind 50 by longest match.
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(260);
            kind = Math.min(kind, 37);
        }
        else if (curChar == 64) {
            kind = Math.min(kind, 19);
        }
        if (curChar == 46) {
            nextStates.set(249);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(46);
        }
        else if (curChar == 36) {
            nextStates.set(10);
        }
        if (curChar == 45) {
            nextStates.set(768);
        }
        if (curChar == 45) {
            nextStates.set(280);
        }
        if (curChar == 45) {
            nextStates.set(454);
        }
        // '.' also leads to 91, where digits accept kind 39.
        if (curChar == 46) {
            nextStates.set(91);
        }
        else if (curChar == 61) {
            kind = Math.min(kind, 26);
        }
        // '=' returns here with kind 26, its successor 319 set.
        if (curChar == 61) {
            nextStates.set(319);
            return kind;
        }
        // Name characters ('#', '$', digits, '@', letters, '_') enter 36 with kind 50. For a digit
        // the earlier kind 37 stays because the lower kind is kept. Longest match lets a longer
        // name outrank a one-character kind: "#a" ends as kind 50, not 21.
        if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(36);
            kind = Math.min(kind, 50);
        }
        if (curChar == 35) {
            kind = Math.min(kind, 21);
            return kind;
        }
        if (curChar == 95) {
            kind = Math.min(kind, 14);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(792);
        }
        // '/' also leads to 216, which takes a second '/'; with 232, also set above, it starts a
        // line that runs to its end.
        if (curChar == 47) {
            nextStates.set(216);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(37);
        }
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(40);
            return kind;
        }
        // '<' leads to 234, where '=' gives kind 24; a lone '<' is kind 22.
        if (curChar == 60) {
            nextStates.set(234);
        }
        if (curChar == 60) {
            kind = Math.min(kind, 22);
            return kind;
        }
        // A lone '-' is kind 2; the '-' successors set above let longer numeric forms outrank it.
        if (curChar == 45) {
            kind = Math.min(kind, 2);
        }
        else if (curChar == 38) {
            nextStates.set(753);
        }
        // '&' alone is kind 20, and 753 turns "&&" into kind 31.
        if (curChar == 38) {
            kind = Math.min(kind, 20);
            return kind;
        }
        if (curChar == 33) {
            kind = Math.min(kind, 29);
        }
        // '!' alone is kind 29; 336 turns "!=" into kind 28.
        if (curChar == 33) {
            nextStates.set(336);
            return kind;
        }
        if (curChar == 45) {
            nextStates.set(260);
        }
        // '-' returns here after setting every state a signed number can continue from.
        if (curChar == 45) {
            nextStates.set(276);
            return kind;
        }
        if (curChar == 47) {
            kind = Math.min(kind, 1);
        }
        if (curChar == 47) {
            nextStates.set(782);
            return kind;
        }
        // '.' alone is kind 16. Its successors let ".5" become kind 39 through 91 and ".5f" kind
        // 41 through 439 and 17.
        if (curChar == 46) {
            kind = Math.min(kind, 16);
        }
        if (curChar == 46) {
            nextStates.set(439);
        }
        return kind;
    }

    /**
     * Digits loop; an 'f' or 'F' ends kind 41. This is where ".5f" accepts.
     */
    static int NFA_COMPOSITE_MAPLANG_17(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 41);
        }
        else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(17);
        }
        return kind;
    }

    /**
     * Inside a single-quoted literal, a quote ends kind 48 and any other code point stays in 18. A
     * backslash also moves to 627, so an escaped quote keeps the literal going. Example 'a\'b':
     * the escaped quote records an early kind 48, 627 keeps 18 alive, and the closing quote gives
     * the longer match that wins.
     */
    static int NFA_COMPOSITE_MAPLANG_18(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 39) {
            kind = Math.min(kind, 48);
        }
        else if (curChar >= 0 && (curChar <= 38 || (curChar >= 40 && curChar <= 1114111))) {
            nextStates.set(18);
        }
        if (curChar == 92) {
            nextStates.set(627);
        }
        return kind;
    }

    /**
     * A '-' leads to 260; a digit ends kind 37 and continues in 260.
     */
    static int NFA_COMPOSITE_MAPLANG_19(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 45) {
            nextStates.set(260);
        }
        else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(260);
            kind = Math.min(kind, 37);
        }
        return kind;
    }

    /**
     * After the ']' of an index, a '.' opens a name segment and a '[' opens another index.
     */
    static int NFA_COMPOSITE_MAPLANG_20(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 46) {
            nextStates.set(53);
        }
        else if (curChar == 91) {
            nextStates.set(129);
        }
        return kind;
    }

    /**
     * 'f' ends kind 41; 'e' starts an exponent at 27.
     */
    static int NFA_COMPOSITE_MAPLANG_21(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 41);
        }
        else if (curChar == 69 || curChar == 101) {
            nextStates.set(27);
        }
        return kind;
    }

    /**
     * Text after "//": every code point except LF loops, and an LF ends kind 58 with the LF
     * included in the match.
     */
    static int NFA_COMPOSITE_MAPLANG_22(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 10) {
            kind = Math.min(kind, 58);
        }
        else if (curChar >= 0 && (curChar <= 9 || (curChar >= 11 && curChar <= 1114111))) {
            nextStates.set(22);
        }
        return kind;
    }

    /**
     * Same successors as 18 but without accepting, so no literal ends in this state.
     */
    static int NFA_COMPOSITE_MAPLANG_23(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 0 && (curChar <= 38 || (curChar >= 40 && curChar <= 1114111))) {
            nextStates.set(18);
        }
        if (curChar == 92) {
            nextStates.set(627);
        }
        return kind;
    }

    /**
     * Digits loop; a 'd' or 'D' ends kind 40. State 258 leads here, for example in "1.5d".
     */
    static int NFA_COMPOSITE_MAPLANG_24(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(24);
        }
        else if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    /**
     * A digit leads to 55 and a '-' to 729.
     */
    static int NFA_COMPOSITE_MAPLANG_25(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
        }
        else if (curChar == 45) {
            nextStates.set(729);
        }
        return kind;
    }

    /**
     * Digits loop without accepting.
     */
    static int NFA_COMPOSITE_MAPLANG_26(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(26);
        }
        return kind;
    }

    /**
     * Exponent start: a sign waits in 736 and a digit enters 45. Both need at least one digit
     * before 45 can accept an 'f'.
     */
    static int NFA_COMPOSITE_MAPLANG_27(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(45);
        }
        else if (curChar == 43 || curChar == 45) {
            nextStates.set(736);
        }
        return kind;
    }

    /**
     * A digit leads to 46 and a '-' to 70.
     */
    static int NFA_COMPOSITE_MAPLANG_28(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(46);
        }
        else if (curChar == 45) {
            nextStates.set(70);
        }
        return kind;
    }

    /**
     * A '-' leads to 454 and a '.' to 249.
     */
    static int NFA_COMPOSITE_MAPLANG_29(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 45) {
            nextStates.set(454);
        }
        else if (curChar == 46) {
            nextStates.set(249);
        }
        return kind;
    }

    /**
     * Exponent digits after 51 each end kind 40, and a trailing 'd' or 'D' also ends kind 40.
     */
    static int NFA_COMPOSITE_MAPLANG_30(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(30);
            kind = Math.min(kind, 40);
        }
        else if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    /**
     * A digit leads to 54 and a '-' to 363.
     */
    static int NFA_COMPOSITE_MAPLANG_31(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(54);
        }
        else if (curChar == 45) {
            nextStates.set(363);
        }
        return kind;
    }

    /**
     * Index digits loop; a ']' ends kind 50 and moves to 11 for a following '.' or '['.
     */
    static int NFA_COMPOSITE_MAPLANG_32(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(32);
        }
        else if (curChar == 93) {
            nextStates.set(11);
            kind = Math.min(kind, 50);
        }
        return kind;
    }

    /**
     * A sign or digit enters 340, which loops on digits without accepting.
     */
    static int NFA_COMPOSITE_MAPLANG_33(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 43 || curChar == 45) {
            nextStates.set(340);
        }
        else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(340);
        }
        return kind;
    }

    /**
     * A '-' sets both 792 and 729, opening two successor paths at once.
     */
    static int NFA_COMPOSITE_MAPLANG_34(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
        }
        else if (curChar == 46) {
            nextStates.set(91);
        }
        else if (curChar == 45) {
            nextStates.set(792);
            nextStates.set(729);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_35(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 92) {
            nextStates.set(746);
        }
        else if (curChar == 46) {
            nextStates.set(53);
        }
        else if (curChar == 91) {
            nextStates.set(641);
        }
        else if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(35);
            kind = Math.min(kind, 50);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_36(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(36);
            kind = Math.min(kind, 50);
        }
        else if (curChar == 46) {
            nextStates.set(53);
        }
        else if (curChar == 92) {
            nextStates.set(492);
        }
        else if (curChar == 91) {
            nextStates.set(129);
        }
        return kind;
    }

    /**
     * Digits loop; an 'l' or 'L' ends kind 38. Example "12L": '1' enters 37, '2' stays there, and
     * 'L' gives 38, which beats the name kind 50 also accepted on 'L'.
     */
    static int NFA_COMPOSITE_MAPLANG_37(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(37);
        }
        else if (curChar == 76 || curChar == 108) {
            kind = Math.min(kind, 38);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_38(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(36);
            kind = Math.min(kind, 50);
        }
        else if (curChar == 92) {
            nextStates.set(492);
        }
        return kind;
    }

    /**
     * Inside a double-quoted literal a quote ends kind 48 and returns. A backslash also enters
     * 210, so an escaped quote continues in 39, and every other code point loops.
     */
    static int NFA_COMPOSITE_MAPLANG_39(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 34) {
            kind = Math.min(kind, 48);
            return kind;
        }
        if (curChar == 92) {
            nextStates.set(210);
        }
        if (curChar >= 0 && (curChar <= 33 || (curChar >= 35 && curChar <= 1114111))) {
            nextStates.set(39);
        }
        return kind;
    }

    /**
     * Digits loop; a '.' leads to fraction digits at 258, and a 'd' or 'D' ends kind 40.
     */
    static int NFA_COMPOSITE_MAPLANG_40(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 46) {
            nextStates.set(258);
        }
        else if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 40);
        }
        else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(40);
        }
        return kind;
    }

    /**
     * A '-' sets both 70 and 768.
     */
    static int NFA_COMPOSITE_MAPLANG_41(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(46);
        }
        else if (curChar == 46) {
            nextStates.set(439);
        }
        else if (curChar == 45) {
            nextStates.set(70);
            nextStates.set(768);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_42(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 92) {
            nextStates.set(623);
        }
        else if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(5);
        }
        return kind;
    }

    /**
     * Digits after a '.' loop, and a 'd' or 'D' ends kind 40, so ".5d" is kind 40.
     */
    static int NFA_COMPOSITE_MAPLANG_43(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(43);
        }
        else if (curChar == 68 || curChar == 100) {
            kind = Math.min(kind, 40);
        }
        return kind;
    }

    /**
     * An 'e' or 'E' leads to the exponent state 51; a '.' leads to 630.
     */
    static int NFA_COMPOSITE_MAPLANG_44(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 69 || curChar == 101) {
            nextStates.set(51);
        }
        else if (curChar == 46) {
            nextStates.set(630);
        }
        return kind;
    }

    /**
     * Exponent digits loop; an 'f' or 'F' ends kind 41.
     */
    static int NFA_COMPOSITE_MAPLANG_45(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 41);
        }
        else if (curChar >= 48 && curChar <= 57) {
            nextStates.set(45);
        }
        return kind;
    }

    /**
     * Digits loop. An 'f' ends kind 41, an 'e' starts an exponent (27), and a '.' starts a
     * fraction (300). Example "-2.5f": '-' reaches 70, '2' reaches 46, '.' reaches 300, '5'
     * reaches 3, and 'f' gives kind 41.
     */
    static int NFA_COMPOSITE_MAPLANG_46(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(46);
        }
        else if (curChar == 70 || curChar == 102) {
            kind = Math.min(kind, 41);
        }
        else if (curChar == 69 || curChar == 101) {
            nextStates.set(27);
        }
        else if (curChar == 46) {
            nextStates.set(300);
        }
        return kind;
    }

    /**
     * Rest of the line after "//": every code point except LF and CR loops with kind 59. An LF or
     * CR also ends kind 59, and a CR can still take an LF through 609.
     */
    static int NFA_COMPOSITE_MAPLANG_47(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 0 && (curChar <= 9 || (curChar >= 11 && (curChar <= 12 || (curChar >= 14 && curChar <= 1114111))))) {
            nextStates.set(47);
            kind = Math.min(kind, 59);
        }
        else if (curChar == 10 || curChar == 13) {
            kind = Math.min(kind, 59);
        }
        if (curChar == 13) {
            nextStates.set(609);
        }
        return kind;
    }

    /**
     * Same successors as 39 without the closing-quote accept.
     */
    static int NFA_COMPOSITE_MAPLANG_48(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 92) {
            nextStates.set(210);
        }
        if (curChar >= 0 && (curChar <= 33 || (curChar >= 35 && curChar <= 1114111))) {
            nextStates.set(39);
        }
        return kind;
    }

    /**
     * An apostrophe opens a single-quoted literal (18); a double quote opens a double-quoted one
     * (39).
     */
    static int NFA_COMPOSITE_MAPLANG_49(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 39) {
            nextStates.set(18);
        }
        else if (curChar == 34) {
            nextStates.set(39);
        }
        return kind;
    }

    /**
     * A digit leads to 37 and a '-' to 276.
     */
    static int NFA_COMPOSITE_MAPLANG_50(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(37);
        }
        else if (curChar == 45) {
            nextStates.set(276);
        }
        return kind;
    }

    /**
     * Exponent after digits: a digit accepts kind 40 and continues in 30, while a sign waits in
     * 193 for the first digit.
     */
    static int NFA_COMPOSITE_MAPLANG_51(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(30);
            kind = Math.min(kind, 40);
        }
        else if (curChar == 43 || curChar == 45) {
            nextStates.set(193);
        }
        return kind;
    }

    /**
     * Digits loop without accepting.
     */
    static int NFA_COMPOSITE_MAPLANG_52(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(52);
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_53(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 92) {
            nextStates.set(746);
        }
        else if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(35);
            kind = Math.min(kind, 50);
        }
        return kind;
    }

    /**
     * Integer digits loop; an 'e' leads to 51 and a '.' to 630, whose digits continue in 9.
     */
    static int NFA_COMPOSITE_MAPLANG_54(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(54);
        }
        else if (curChar == 69 || curChar == 101) {
            nextStates.set(51);
        }
        else if (curChar == 46) {
            nextStates.set(630);
        }
        return kind;
    }

    /**
     * Digits loop; a '.' leads to 709, where each digit accepts kind 39.
     */
    static int NFA_COMPOSITE_MAPLANG_55(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(55);
        }
        else if (curChar == 46) {
            nextStates.set(709);
        }
        return kind;
    }

    /**
     * Single-state functions from here on test one condition each: a match either adds a successor
     * state or returns a kind directly, and Integer.MAX_VALUE means no accept.
     */
    static int NFA_MAPLANG_59(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(70);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_70(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(46);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_72(int curChar, BitSet nextStates) {
        if (curChar == 92)
            nextStates.set(492);
        return Integer.MAX_VALUE;
    }

    /**
     * The second '|' of "||" returns kind 30.
     */
    static int NFA_MAPLANG_74(int curChar, BitSet nextStates) {
        if (curChar == 124)
            return 30;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_79(int curChar, BitSet nextStates) {
        if (curChar == 43 || curChar == 45)
            nextStates.set(340);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_84(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(53);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_85(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(90);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_90(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(90);
        return Integer.MAX_VALUE;
    }

    /**
     * Digits after a '.' loop here and each accepts kind 39; 16 reaches this state for ".5", and
     * 792 reaches it after a '-'.
     */
    static int NFA_MAPLANG_91(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(91);
            return 39;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_95(int curChar, BitSet nextStates) {
        if (curChar == 43 || curChar == 45)
            nextStates.set(736);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_98(int curChar, BitSet nextStates) {
        if (curChar == 62)
            nextStates.set(815);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_104(int curChar, BitSet nextStates) {
        if (curChar == 43 || curChar == 45)
            nextStates.set(193);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_108(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(632);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_112(int curChar, BitSet nextStates) {
        if (curChar == 70 || curChar == 102)
            return 41;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_127(int curChar, BitSet nextStates) {
        if (curChar == 34)
            return 48;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_128(int curChar, BitSet nextStates) {
        if (curChar == 39)
            nextStates.set(18);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_129(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(1);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_133(int curChar, BitSet nextStates) {
        if (curChar == 61)
            return 26;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_134(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(630);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_138(int curChar, BitSet nextStates) {
        if (curChar == 91)
            nextStates.set(274);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_141(int curChar, BitSet nextStates) {
        if (curChar == 60)
            return 22;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_152(int curChar, BitSet nextStates) {
        if (curChar == 125)
            return 9;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_154(int curChar, BitSet nextStates) {
        if (curChar == 69 || curChar == 101)
            nextStates.set(27);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_164(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102))))) {
            nextStates.set(15);
            return 42;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_177(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(5);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_187(int curChar, BitSet nextStates) {
        if (curChar == 35)
            return 21;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_190(int curChar, BitSet nextStates) {
        if (curChar >= 0 && (curChar <= 38 || (curChar >= 40 && curChar <= 1114111)))
            nextStates.set(18);
        return Integer.MAX_VALUE;
    }

    /**
     * The first exponent digit after a sign accepts kind 40 and continues in 30.
     */
    static int NFA_MAPLANG_193(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(30);
            return 40;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_194(int curChar, BitSet nextStates) {
        if (curChar == 91)
            nextStates.set(129);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_204(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(668);
        return Integer.MAX_VALUE;
    }

    /**
     * A quote right after a backslash stays inside the double-quoted literal instead of ending it.
     */
    static int NFA_MAPLANG_210(int curChar, BitSet nextStates) {
        if (curChar == 34)
            nextStates.set(39);
        return Integer.MAX_VALUE;
    }

    /**
     * The second '/' of "//" leads to 22, which runs to an LF.
     */
    static int NFA_MAPLANG_216(int curChar, BitSet nextStates) {
        if (curChar == 47)
            nextStates.set(22);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_224(int curChar, BitSet nextStates) {
        if (curChar == 36)
            nextStates.set(10);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_231(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(7);
        return Integer.MAX_VALUE;
    }

    /**
     * The second '/' accepts kind 59 and enters 47. The two line states then compete: at an LF, 47
     * returns 59 and 22 returns 58, so the lower kind 58 wins. Example "//ab\n" is one kind-58
     * match of five characters, while a line that ends with the input stays kind 59.
     */
    static int NFA_MAPLANG_232(int curChar, BitSet nextStates) {
        if (curChar == 47) {
            nextStates.set(47);
            return 59;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * "<=" returns kind 24.
     */
    static int NFA_MAPLANG_234(int curChar, BitSet nextStates) {
        if (curChar == 61)
            return 24;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_237(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(52);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_245(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(108);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_246(int curChar, BitSet nextStates) {
        if (curChar == 92)
            nextStates.set(623);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_247(int curChar, BitSet nextStates) {
        if (curChar == 46)
            return 16;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_249(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(43);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_258(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(24);
        return Integer.MAX_VALUE;
    }

    /**
     * Digits loop with kind 37 each, so a run of digits stays one integer match.
     */
    static int NFA_MAPLANG_260(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(260);
            return 37;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_266(int curChar, BitSet nextStates) {
        if (curChar == 42)
            return 3;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_274(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(26);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_276(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(37);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_280(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(40);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_284(int curChar, BitSet nextStates) {
        if (curChar == 61)
            nextStates.set(319);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_292(int curChar, BitSet nextStates) {
        if (curChar == 91)
            nextStates.set(231);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_297(int curChar, BitSet nextStates) {
        if (curChar >= 0 && (curChar <= 9 || (curChar >= 11 && (curChar <= 12 || (curChar >= 14 && curChar <= 1114111))))) {
            nextStates.set(47);
            return 59;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_299(int curChar, BitSet nextStates) {
        if (curChar == 76 || curChar == 108)
            return 38;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_300(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(3);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_305(int curChar, BitSet nextStates) {
        if (curChar == 38)
            return 20;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_310(int curChar, BitSet nextStates) {
        if (curChar == 13)
            nextStates.set(609);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_313(int curChar, BitSet nextStates) {
        if (curChar == 37)
            return 5;
        return Integer.MAX_VALUE;
    }

    /**
     * "==" returns kind 27, outranking the single '=' kind 26 by length.
     */
    static int NFA_MAPLANG_319(int curChar, BitSet nextStates) {
        if (curChar == 61)
            return 27;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_328(int curChar, BitSet nextStates) {
        if (curChar >= 0 && (curChar <= 33 || (curChar >= 35 && curChar <= 1114111)))
            nextStates.set(39);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_330(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(783);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_333(int curChar, BitSet nextStates) {
        if (curChar == 10)
            return 57;
        return Integer.MAX_VALUE;
    }

    /**
     * "!=" returns kind 28.
     */
    static int NFA_MAPLANG_336(int curChar, BitSet nextStates) {
        if (curChar == 61)
            return 28;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_340(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(340);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_342(int curChar, BitSet nextStates) {
        if (curChar >= 0 && (curChar <= 9 || (curChar >= 11 && curChar <= 1114111)))
            nextStates.set(22);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_343(int curChar, BitSet nextStates) {
        if (curChar == 123)
            return 8;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_346(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(524);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_347(int curChar, BitSet nextStates) {
        if (curChar == 33)
            return 29;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_349(int curChar, BitSet nextStates) {
        if (curChar == 47)
            nextStates.set(782);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_358(int curChar, BitSet nextStates) {
        if (curChar == 43)
            return 4;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_363(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(54);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_367(int curChar, BitSet nextStates) {
        if (curChar == 69 || curChar == 101)
            nextStates.set(33);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_371(int curChar, BitSet nextStates) {
        if (curChar == 68 || curChar == 100)
            return 40;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_379(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(792);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_384(int curChar, BitSet nextStates) {
        if (curChar == 92)
            nextStates.set(746);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_393(int curChar, BitSet nextStates) {
        if (curChar == 58)
            return 12;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_398(int curChar, BitSet nextStates) {
        if (curChar == 124)
            nextStates.set(74);
        return Integer.MAX_VALUE;
    }

    /**
     * A '0' leads to 637, where an 'x' enters 504, which loops over hex digits without accepting.
     */
    static int NFA_MAPLANG_400(int curChar, BitSet nextStates) {
        if (curChar == 48)
            nextStates.set(637);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_402(int curChar, BitSet nextStates) {
        if (curChar == 48)
            nextStates.set(649);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_404(int curChar, BitSet nextStates) {
        if (curChar == 93)
            return 11;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_406(int curChar, BitSet nextStates) {
        if (curChar == 64)
            return 19;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_417(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(418);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_418(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(204);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_424(int curChar, BitSet nextStates) {
        if (curChar == 32)
            return 54;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_427(int curChar, BitSet nextStates) {
        if (curChar == 10 || curChar == 13)
            return 59;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_433(int curChar, BitSet nextStates) {
        if (curChar == 33)
            nextStates.set(336);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_434(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(260);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_435(int curChar, BitSet nextStates) {
        if (curChar == 92)
            nextStates.set(210);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_439(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(17);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_446(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(740);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_447(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(330);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_454(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(249);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_457(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(768);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_459(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(280);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_460(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(454);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_461(int curChar, BitSet nextStates) {
        if (curChar == 91)
            nextStates.set(551);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_462(int curChar, BitSet nextStates) {
        if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(5);
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_474(int curChar, BitSet nextStates) {
        if (curChar == 38)
            nextStates.set(753);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_485(int curChar, BitSet nextStates) {
        if (curChar == 95)
            return 14;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_486(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(177);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_492(int curChar, BitSet nextStates) {
        if (curChar == 117)
            nextStates.set(502);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_498(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(600);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_502(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(447);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_504(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(504);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_510(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(42);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_511(int curChar, BitSet nextStates) {
        if (curChar == 92)
            nextStates.set(627);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_512(int curChar, BitSet nextStates) {
        if (curChar == 92)
            nextStates.set(572);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_518(int curChar, BitSet nextStates) {
        if (curChar == 47)
            nextStates.set(216);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_524(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(524);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_534(int curChar, BitSet nextStates) {
        if (curChar == 47)
            return 1;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_540(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(709);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_544(int curChar, BitSet nextStates) {
        if (curChar == 41)
            return 7;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_545(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(729);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_551(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(12);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_555(int curChar, BitSet nextStates) {
        if (curChar == 69 || curChar == 101)
            nextStates.set(51);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_562(int curChar, BitSet nextStates) {
        if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(36);
            return 50;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_572(int curChar, BitSet nextStates) {
        if (curChar == 117)
            nextStates.set(417);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_573(int curChar, BitSet nextStates) {
        if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(10);
            return 49;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_578(int curChar, BitSet nextStates) {
        if (curChar == 93) {
            nextStates.set(20);
            return 50;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_587(int curChar, BitSet nextStates) {
        if (curChar == 10)
            return 58;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_597(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(363);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_600(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(600);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_602(int curChar, BitSet nextStates) {
        if (curChar == 34)
            nextStates.set(39);
        return Integer.MAX_VALUE;
    }

    /**
     * An LF right after a CR returns kind 59, letting "\r\n" close a line as one match.
     */
    static int NFA_MAPLANG_609(int curChar, BitSet nextStates) {
        if (curChar == 10)
            return 59;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_614(int curChar, BitSet nextStates) {
        if (curChar == 93)
            nextStates.set(292);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_620(int curChar, BitSet nextStates) {
        if (curChar == 45)
            nextStates.set(276);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_623(int curChar, BitSet nextStates) {
        if (curChar == 117)
            nextStates.set(655);
        return Integer.MAX_VALUE;
    }

    /**
     * An apostrophe after a backslash stays inside the single-quoted literal.
     */
    static int NFA_MAPLANG_627(int curChar, BitSet nextStates) {
        if (curChar == 39)
            nextStates.set(18);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_630(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(9);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_632(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102))))) {
            nextStates.set(35);
            return 50;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_633(int curChar, BitSet nextStates) {
        if (curChar == 59)
            return 18;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_637(int curChar, BitSet nextStates) {
        if (curChar == 88 || curChar == 120)
            nextStates.set(504);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_639(int curChar, BitSet nextStates) {
        if (curChar == 68 || curChar == 100)
            return 40;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_641(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(32);
        return Integer.MAX_VALUE;
    }

    /**
     * An 'x' or 'X' after '0' returns kind 42 and enters the hex-digit loop at 15.
     */
    static int NFA_MAPLANG_649(int curChar, BitSet nextStates) {
        if (curChar == 88 || curChar == 120) {
            nextStates.set(15);
            return 42;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_655(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(681);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_662(int curChar, BitSet nextStates) {
        if (curChar == 45)
            return 2;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_664(int curChar, BitSet nextStates) {
        if (curChar == 44)
            return 13;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_668(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102))))) {
            nextStates.set(10);
            return 49;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_672(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(258);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_681(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(486);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_683(int curChar, BitSet nextStates) {
        if (curChar >= 35 && (curChar <= 36 || (curChar >= 48 && (curChar <= 57 || (curChar >= 64 && (curChar <= 90 || curChar == 95 || (curChar >= 97 && curChar <= 122))))))) {
            nextStates.set(35);
            return 50;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_687(int curChar, BitSet nextStates) {
        if (curChar == 91)
            return 10;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_690(int curChar, BitSet nextStates) {
        if (curChar == 39)
            return 48;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_702(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(300);
        return Integer.MAX_VALUE;
    }

    /**
     * Fraction digits loop, each accepting kind 39.
     */
    static int NFA_MAPLANG_709(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57) {
            nextStates.set(709);
            return 39;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_721(int curChar, BitSet nextStates) {
        if (curChar == 40)
            return 6;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_727(int curChar, BitSet nextStates) {
        if (curChar == 68 || curChar == 100)
            return 40;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_729(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(55);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_734(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102)))))
            nextStates.set(245);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_736(int curChar, BitSet nextStates) {
        if (curChar >= 48 && curChar <= 57)
            nextStates.set(45);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_737(int curChar, BitSet nextStates) {
        if (curChar == 93) {
            nextStates.set(11);
            return 50;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * ".." returns kind 17.
     */
    static int NFA_MAPLANG_740(int curChar, BitSet nextStates) {
        if (curChar == 46)
            return 17;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_746(int curChar, BitSet nextStates) {
        if (curChar == 117)
            nextStates.set(734);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_752(int curChar, BitSet nextStates) {
        if (curChar == 91)
            nextStates.set(641);
        return Integer.MAX_VALUE;
    }

    /**
     * "&&" returns kind 31.
     */
    static int NFA_MAPLANG_753(int curChar, BitSet nextStates) {
        if (curChar == 38)
            return 31;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_764(int curChar, BitSet nextStates) {
        if (curChar == 9)
            return 55;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_768(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(439);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_773(int curChar, BitSet nextStates) {
        if (curChar == 70 || curChar == 102)
            return 41;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_776(int curChar, BitSet nextStates) {
        if (curChar == 91)
            nextStates.set(237);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_777(int curChar, BitSet nextStates) {
        if (curChar == 62)
            return 23;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_779(int curChar, BitSet nextStates) {
        if (curChar == 47)
            nextStates.set(232);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_782(int curChar, BitSet nextStates) {
        if (curChar == 42)
            return 60;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_783(int curChar, BitSet nextStates) {
        if (curChar >= 48 && (curChar <= 57 || (curChar >= 65 && (curChar <= 70 || (curChar >= 97 && curChar <= 102))))) {
            nextStates.set(36);
            return 50;
        }
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_786(int curChar, BitSet nextStates) {
        if (curChar == 13)
            return 56;
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_792(int curChar, BitSet nextStates) {
        if (curChar == 46)
            nextStates.set(91);
        return Integer.MAX_VALUE;
    }

    static int NFA_MAPLANG_798(int curChar, BitSet nextStates) {
        if (curChar == 60)
            nextStates.set(234);
        return Integer.MAX_VALUE;
    }

    /**
     * ">=" returns kind 25.
     */
    static int NFA_MAPLANG_815(int curChar, BitSet nextStates) {
        if (curChar == 61)
            return 25;
        return Integer.MAX_VALUE;
    }
    @SuppressWarnings("unchecked")
    private static void NFA_FUNCTIONS_MAPLANG_init()
    {
        // 822 slots so that the highest state number used, 815, fits; numbers without a function
        // stay null.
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
        // From here each slot holds a single-state function whose number matches its index.
        NFA_FUNCTIONS_MAPLANG[59] = ExprLangLexer::NFA_MAPLANG_59;
        NFA_FUNCTIONS_MAPLANG[70] = ExprLangLexer::NFA_MAPLANG_70;
        NFA_FUNCTIONS_MAPLANG[72] = ExprLangLexer::NFA_MAPLANG_72;
        NFA_FUNCTIONS_MAPLANG[74] = ExprLangLexer::NFA_MAPLANG_74;
        NFA_FUNCTIONS_MAPLANG[79] = ExprLangLexer::NFA_MAPLANG_79;
        NFA_FUNCTIONS_MAPLANG[84] = ExprLangLexer::NFA_MAPLANG_84;
        NFA_FUNCTIONS_MAPLANG[85] = ExprLangLexer::NFA_MAPLANG_85;
        NFA_FUNCTIONS_MAPLANG[90] = ExprLangLexer::NFA_MAPLANG_90;
        NFA_FUNCTIONS_MAPLANG[91] = ExprLangLexer::NFA_MAPLANG_91;
        NFA_FUNCTIONS_MAPLANG[95] = ExprLangLexer::NFA_MAPLANG_95;
        NFA_FUNCTIONS_MAPLANG[98] = ExprLangLexer::NFA_MAPLANG_98;
        NFA_FUNCTIONS_MAPLANG[104] = ExprLangLexer::NFA_MAPLANG_104;
        NFA_FUNCTIONS_MAPLANG[108] = ExprLangLexer::NFA_MAPLANG_108;
        NFA_FUNCTIONS_MAPLANG[112] = ExprLangLexer::NFA_MAPLANG_112;
        NFA_FUNCTIONS_MAPLANG[127] = ExprLangLexer::NFA_MAPLANG_127;
        NFA_FUNCTIONS_MAPLANG[128] = ExprLangLexer::NFA_MAPLANG_128;
        NFA_FUNCTIONS_MAPLANG[129] = ExprLangLexer::NFA_MAPLANG_129;
        NFA_FUNCTIONS_MAPLANG[133] = ExprLangLexer::NFA_MAPLANG_133;
        NFA_FUNCTIONS_MAPLANG[134] = ExprLangLexer::NFA_MAPLANG_134;
        NFA_FUNCTIONS_MAPLANG[138] = ExprLangLexer::NFA_MAPLANG_138;
        NFA_FUNCTIONS_MAPLANG[141] = ExprLangLexer::NFA_MAPLANG_141;
        NFA_FUNCTIONS_MAPLANG[152] = ExprLangLexer::NFA_MAPLANG_152;
        NFA_FUNCTIONS_MAPLANG[154] = ExprLangLexer::NFA_MAPLANG_154;
        NFA_FUNCTIONS_MAPLANG[164] = ExprLangLexer::NFA_MAPLANG_164;
        NFA_FUNCTIONS_MAPLANG[177] = ExprLangLexer::NFA_MAPLANG_177;
        NFA_FUNCTIONS_MAPLANG[187] = ExprLangLexer::NFA_MAPLANG_187;
        NFA_FUNCTIONS_MAPLANG[190] = ExprLangLexer::NFA_MAPLANG_190;
        NFA_FUNCTIONS_MAPLANG[193] = ExprLangLexer::NFA_MAPLANG_193;
        NFA_FUNCTIONS_MAPLANG[194] = ExprLangLexer::NFA_MAPLANG_194;
        NFA_FUNCTIONS_MAPLANG[204] = ExprLangLexer::NFA_MAPLANG_204;
        NFA_FUNCTIONS_MAPLANG[210] = ExprLangLexer::NFA_MAPLANG_210;
        NFA_FUNCTIONS_MAPLANG[216] = ExprLangLexer::NFA_MAPLANG_216;
        NFA_FUNCTIONS_MAPLANG[224] = ExprLangLexer::NFA_MAPLANG_224;
        NFA_FUNCTIONS_MAPLANG[231] = ExprLangLexer::NFA_MAPLANG_231;
        NFA_FUNCTIONS_MAPLANG[232] = ExprLangLexer::NFA_MAPLANG_232;
        NFA_FUNCTIONS_MAPLANG[234] = ExprLangLexer::NFA_MAPLANG_234;
        NFA_FUNCTIONS_MAPLANG[237] = ExprLangLexer::NFA_MAPLANG_237;
        NFA_FUNCTIONS_MAPLANG[245] = ExprLangLexer::NFA_MAPLANG_245;
        NFA_FUNCTIONS_MAPLANG[246] = ExprLangLexer::NFA_MAPLANG_246;
        NFA_FUNCTIONS_MAPLANG[247] = ExprLangLexer::NFA_MAPLANG_247;
        NFA_FUNCTIONS_MAPLANG[249] = ExprLangLexer::NFA_MAPLANG_249;
        NFA_FUNCTIONS_MAPLANG[258] = ExprLangLexer::NFA_MAPLANG_258;
        NFA_FUNCTIONS_MAPLANG[260] = ExprLangLexer::NFA_MAPLANG_260;
        NFA_FUNCTIONS_MAPLANG[266] = ExprLangLexer::NFA_MAPLANG_266;
        NFA_FUNCTIONS_MAPLANG[274] = ExprLangLexer::NFA_MAPLANG_274;
        NFA_FUNCTIONS_MAPLANG[276] = ExprLangLexer::NFA_MAPLANG_276;
        NFA_FUNCTIONS_MAPLANG[280] = ExprLangLexer::NFA_MAPLANG_280;
        NFA_FUNCTIONS_MAPLANG[284] = ExprLangLexer::NFA_MAPLANG_284;
        NFA_FUNCTIONS_MAPLANG[292] = ExprLangLexer::NFA_MAPLANG_292;
        NFA_FUNCTIONS_MAPLANG[297] = ExprLangLexer::NFA_MAPLANG_297;
        NFA_FUNCTIONS_MAPLANG[299] = ExprLangLexer::NFA_MAPLANG_299;
        NFA_FUNCTIONS_MAPLANG[300] = ExprLangLexer::NFA_MAPLANG_300;
        NFA_FUNCTIONS_MAPLANG[305] = ExprLangLexer::NFA_MAPLANG_305;
        NFA_FUNCTIONS_MAPLANG[310] = ExprLangLexer::NFA_MAPLANG_310;
        NFA_FUNCTIONS_MAPLANG[313] = ExprLangLexer::NFA_MAPLANG_313;
        NFA_FUNCTIONS_MAPLANG[319] = ExprLangLexer::NFA_MAPLANG_319;
        NFA_FUNCTIONS_MAPLANG[328] = ExprLangLexer::NFA_MAPLANG_328;
        NFA_FUNCTIONS_MAPLANG[330] = ExprLangLexer::NFA_MAPLANG_330;
        NFA_FUNCTIONS_MAPLANG[333] = ExprLangLexer::NFA_MAPLANG_333;
        NFA_FUNCTIONS_MAPLANG[336] = ExprLangLexer::NFA_MAPLANG_336;
        NFA_FUNCTIONS_MAPLANG[340] = ExprLangLexer::NFA_MAPLANG_340;
        NFA_FUNCTIONS_MAPLANG[342] = ExprLangLexer::NFA_MAPLANG_342;
        NFA_FUNCTIONS_MAPLANG[343] = ExprLangLexer::NFA_MAPLANG_343;
        NFA_FUNCTIONS_MAPLANG[346] = ExprLangLexer::NFA_MAPLANG_346;
        NFA_FUNCTIONS_MAPLANG[347] = ExprLangLexer::NFA_MAPLANG_347;
        NFA_FUNCTIONS_MAPLANG[349] = ExprLangLexer::NFA_MAPLANG_349;
        NFA_FUNCTIONS_MAPLANG[358] = ExprLangLexer::NFA_MAPLANG_358;
        NFA_FUNCTIONS_MAPLANG[363] = ExprLangLexer::NFA_MAPLANG_363;
        NFA_FUNCTIONS_MAPLANG[367] = ExprLangLexer::NFA_MAPLANG_367;
        NFA_FUNCTIONS_MAPLANG[371] = ExprLangLexer::NFA_MAPLANG_371;
        NFA_FUNCTIONS_MAPLANG[379] = ExprLangLexer::NFA_MAPLANG_379;
        NFA_FUNCTIONS_MAPLANG[384] = ExprLangLexer::NFA_MAPLANG_384;
        NFA_FUNCTIONS_MAPLANG[393] = ExprLangLexer::NFA_MAPLANG_393;
        NFA_FUNCTIONS_MAPLANG[398] = ExprLangLexer::NFA_MAPLANG_398;
        NFA_FUNCTIONS_MAPLANG[400] = ExprLangLexer::NFA_MAPLANG_400;
        NFA_FUNCTIONS_MAPLANG[402] = ExprLangLexer::NFA_MAPLANG_402;
        NFA_FUNCTIONS_MAPLANG[404] = ExprLangLexer::NFA_MAPLANG_404;
        NFA_FUNCTIONS_MAPLANG[406] = ExprLangLexer::NFA_MAPLANG_406;
        NFA_FUNCTIONS_MAPLANG[417] = ExprLangLexer::NFA_MAPLANG_417;
        NFA_FUNCTIONS_MAPLANG[418] = ExprLangLexer::NFA_MAPLANG_418;
        NFA_FUNCTIONS_MAPLANG[424] = ExprLangLexer::NFA_MAPLANG_424;
        NFA_FUNCTIONS_MAPLANG[427] = ExprLangLexer::NFA_MAPLANG_427;
        NFA_FUNCTIONS_MAPLANG[433] = ExprLangLexer::NFA_MAPLANG_433;
        NFA_FUNCTIONS_MAPLANG[434] = ExprLangLexer::NFA_MAPLANG_434;
        NFA_FUNCTIONS_MAPLANG[435] = ExprLangLexer::NFA_MAPLANG_435;
        NFA_FUNCTIONS_MAPLANG[439] = ExprLangLexer::NFA_MAPLANG_439;
        NFA_FUNCTIONS_MAPLANG[446] = ExprLangLexer::NFA_MAPLANG_446;
        NFA_FUNCTIONS_MAPLANG[447] = ExprLangLexer::NFA_MAPLANG_447;
        NFA_FUNCTIONS_MAPLANG[454] = ExprLangLexer::NFA_MAPLANG_454;
        NFA_FUNCTIONS_MAPLANG[457] = ExprLangLexer::NFA_MAPLANG_457;
        NFA_FUNCTIONS_MAPLANG[459] = ExprLangLexer::NFA_MAPLANG_459;
        NFA_FUNCTIONS_MAPLANG[460] = ExprLangLexer::NFA_MAPLANG_460;
        NFA_FUNCTIONS_MAPLANG[461] = ExprLangLexer::NFA_MAPLANG_461;
        NFA_FUNCTIONS_MAPLANG[462] = ExprLangLexer::NFA_MAPLANG_462;
        NFA_FUNCTIONS_MAPLANG[474] = ExprLangLexer::NFA_MAPLANG_474;
        NFA_FUNCTIONS_MAPLANG[485] = ExprLangLexer::NFA_MAPLANG_485;
        NFA_FUNCTIONS_MAPLANG[486] = ExprLangLexer::NFA_MAPLANG_486;
        NFA_FUNCTIONS_MAPLANG[492] = ExprLangLexer::NFA_MAPLANG_492;
        NFA_FUNCTIONS_MAPLANG[498] = ExprLangLexer::NFA_MAPLANG_498;
        NFA_FUNCTIONS_MAPLANG[502] = ExprLangLexer::NFA_MAPLANG_502;
        NFA_FUNCTIONS_MAPLANG[504] = ExprLangLexer::NFA_MAPLANG_504;
        NFA_FUNCTIONS_MAPLANG[510] = ExprLangLexer::NFA_MAPLANG_510;
        NFA_FUNCTIONS_MAPLANG[511] = ExprLangLexer::NFA_MAPLANG_511;
        NFA_FUNCTIONS_MAPLANG[512] = ExprLangLexer::NFA_MAPLANG_512;
        NFA_FUNCTIONS_MAPLANG[518] = ExprLangLexer::NFA_MAPLANG_518;
        NFA_FUNCTIONS_MAPLANG[524] = ExprLangLexer::NFA_MAPLANG_524;
        NFA_FUNCTIONS_MAPLANG[534] = ExprLangLexer::NFA_MAPLANG_534;
        NFA_FUNCTIONS_MAPLANG[540] = ExprLangLexer::NFA_MAPLANG_540;
        NFA_FUNCTIONS_MAPLANG[544] = ExprLangLexer::NFA_MAPLANG_544;
        NFA_FUNCTIONS_MAPLANG[545] = ExprLangLexer::NFA_MAPLANG_545;
        NFA_FUNCTIONS_MAPLANG[551] = ExprLangLexer::NFA_MAPLANG_551;
        NFA_FUNCTIONS_MAPLANG[555] = ExprLangLexer::NFA_MAPLANG_555;
        NFA_FUNCTIONS_MAPLANG[562] = ExprLangLexer::NFA_MAPLANG_562;
        NFA_FUNCTIONS_MAPLANG[572] = ExprLangLexer::NFA_MAPLANG_572;
        NFA_FUNCTIONS_MAPLANG[573] = ExprLangLexer::NFA_MAPLANG_573;
        NFA_FUNCTIONS_MAPLANG[578] = ExprLangLexer::NFA_MAPLANG_578;
        NFA_FUNCTIONS_MAPLANG[587] = ExprLangLexer::NFA_MAPLANG_587;
        NFA_FUNCTIONS_MAPLANG[597] = ExprLangLexer::NFA_MAPLANG_597;
        NFA_FUNCTIONS_MAPLANG[600] = ExprLangLexer::NFA_MAPLANG_600;
        NFA_FUNCTIONS_MAPLANG[602] = ExprLangLexer::NFA_MAPLANG_602;
        NFA_FUNCTIONS_MAPLANG[609] = ExprLangLexer::NFA_MAPLANG_609;
        NFA_FUNCTIONS_MAPLANG[614] = ExprLangLexer::NFA_MAPLANG_614;
        NFA_FUNCTIONS_MAPLANG[620] = ExprLangLexer::NFA_MAPLANG_620;
        NFA_FUNCTIONS_MAPLANG[623] = ExprLangLexer::NFA_MAPLANG_623;
        NFA_FUNCTIONS_MAPLANG[627] = ExprLangLexer::NFA_MAPLANG_627;
        NFA_FUNCTIONS_MAPLANG[630] = ExprLangLexer::NFA_MAPLANG_630;
        NFA_FUNCTIONS_MAPLANG[632] = ExprLangLexer::NFA_MAPLANG_632;
        NFA_FUNCTIONS_MAPLANG[633] = ExprLangLexer::NFA_MAPLANG_633;
        NFA_FUNCTIONS_MAPLANG[637] = ExprLangLexer::NFA_MAPLANG_637;
        NFA_FUNCTIONS_MAPLANG[639] = ExprLangLexer::NFA_MAPLANG_639;
        NFA_FUNCTIONS_MAPLANG[641] = ExprLangLexer::NFA_MAPLANG_641;
        NFA_FUNCTIONS_MAPLANG[649] = ExprLangLexer::NFA_MAPLANG_649;
        NFA_FUNCTIONS_MAPLANG[655] = ExprLangLexer::NFA_MAPLANG_655;
        NFA_FUNCTIONS_MAPLANG[662] = ExprLangLexer::NFA_MAPLANG_662;
        NFA_FUNCTIONS_MAPLANG[664] = ExprLangLexer::NFA_MAPLANG_664;
        NFA_FUNCTIONS_MAPLANG[668] = ExprLangLexer::NFA_MAPLANG_668;
        NFA_FUNCTIONS_MAPLANG[672] = ExprLangLexer::NFA_MAPLANG_672;
        NFA_FUNCTIONS_MAPLANG[681] = ExprLangLexer::NFA_MAPLANG_681;
        NFA_FUNCTIONS_MAPLANG[683] = ExprLangLexer::NFA_MAPLANG_683;
        NFA_FUNCTIONS_MAPLANG[687] = ExprLangLexer::NFA_MAPLANG_687;
        NFA_FUNCTIONS_MAPLANG[690] = ExprLangLexer::NFA_MAPLANG_690;
        NFA_FUNCTIONS_MAPLANG[702] = ExprLangLexer::NFA_MAPLANG_702;
        NFA_FUNCTIONS_MAPLANG[709] = ExprLangLexer::NFA_MAPLANG_709;
        NFA_FUNCTIONS_MAPLANG[721] = ExprLangLexer::NFA_MAPLANG_721;
        NFA_FUNCTIONS_MAPLANG[727] = ExprLangLexer::NFA_MAPLANG_727;
        NFA_FUNCTIONS_MAPLANG[729] = ExprLangLexer::NFA_MAPLANG_729;
        NFA_FUNCTIONS_MAPLANG[734] = ExprLangLexer::NFA_MAPLANG_734;
        NFA_FUNCTIONS_MAPLANG[736] = ExprLangLexer::NFA_MAPLANG_736;
        NFA_FUNCTIONS_MAPLANG[737] = ExprLangLexer::NFA_MAPLANG_737;
        NFA_FUNCTIONS_MAPLANG[740] = ExprLangLexer::NFA_MAPLANG_740;
        NFA_FUNCTIONS_MAPLANG[746] = ExprLangLexer::NFA_MAPLANG_746;
        NFA_FUNCTIONS_MAPLANG[752] = ExprLangLexer::NFA_MAPLANG_752;
        NFA_FUNCTIONS_MAPLANG[753] = ExprLangLexer::NFA_MAPLANG_753;
        NFA_FUNCTIONS_MAPLANG[764] = ExprLangLexer::NFA_MAPLANG_764;
        NFA_FUNCTIONS_MAPLANG[768] = ExprLangLexer::NFA_MAPLANG_768;
        NFA_FUNCTIONS_MAPLANG[773] = ExprLangLexer::NFA_MAPLANG_773;
        NFA_FUNCTIONS_MAPLANG[776] = ExprLangLexer::NFA_MAPLANG_776;
        NFA_FUNCTIONS_MAPLANG[777] = ExprLangLexer::NFA_MAPLANG_777;
        NFA_FUNCTIONS_MAPLANG[779] = ExprLangLexer::NFA_MAPLANG_779;
        NFA_FUNCTIONS_MAPLANG[782] = ExprLangLexer::NFA_MAPLANG_782;
        NFA_FUNCTIONS_MAPLANG[783] = ExprLangLexer::NFA_MAPLANG_783;
        NFA_FUNCTIONS_MAPLANG[786] = ExprLangLexer::NFA_MAPLANG_786;
        NFA_FUNCTIONS_MAPLANG[792] = ExprLangLexer::NFA_MAPLANG_792;
        NFA_FUNCTIONS_MAPLANG[798] = ExprLangLexer::NFA_MAPLANG_798;
        NFA_FUNCTIONS_MAPLANG[815] = ExprLangLexer::NFA_MAPLANG_815;
    }
    /**
     * Runs the MAPLANG automaton from start state 16, one code point per step, until no state
     * survives or input ends. Each step feeds curChar to every active state, and the lowest kind
     * returned is that step's accept. A later step's accept overwrites matchedKind and matchedPos,
     * so the result is the longest match, with the lowest kind preferred only at equal length.
     */
    private final void moveNfa_MAPLANG() {
        charsRead = 0;
        kind = Integer.MAX_VALUE;
        do {
            currentStates.clear();
            // The first step reuses curChar from beginToken instead of reading another character.
            if (charsRead == 0) {
                currentStates.set(16);
            }
            else {
                // States set during the previous step become this step's active set.
                currentStates.or(nextStates);
                int retval = input_stream.readChar();
                // End of input stops the scan before charsRead is incremented, so charsRead still
                // counts only characters actually consumed and nextToken's backup amount stays
                // correct.
                if (retval < 0) {
                    return;
                }
                else {
                    curChar = retval;
                }
            }
            // Cleared before the step so that it collects only this step's successors.
            nextStates.clear();
            for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive + 1)) {
                ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
                int returnedKind = func.applyAsInt(curChar, nextStates);
                kind = Math.min(returnedKind, kind);
            }
            // Only steps that accepted are recorded; a step without a kind leaves the earlier
            // match in place.
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = charsRead;
                kind = Integer.MAX_VALUE;
            }
            charsRead += 1;
        } while (!nextStates.isEmpty());
    }
    static int NFA_COMPOSITE_BLOCK_COMMENT_STATE_0(int curChar, BitSet nextStates) {
        int kind = Integer.MAX_VALUE;
        if (curChar == 42) {
            nextStates.set(1);
        }
        if (curChar >= 0 && curChar <= 1114111) {
            kind = Math.min(kind, 62);
        }
        return kind;
    }

    /**
     * The '/' after '*' returns kind 61.
     */
    static int NFA_BLOCK_COMMENT_STATE_1(int curChar, BitSet nextStates) {
        if (curChar == 47)
            return 61;
        return Integer.MAX_VALUE;
    }

    /**
     * A '*' leads to 1, the same successor the start state sets.
     */
    static int NFA_BLOCK_COMMENT_STATE_4(int curChar, BitSet nextStates) {
        if (curChar == 42)
            nextStates.set(1);
        return Integer.MAX_VALUE;
    }

    /**
     * Any code point returns kind 62.
     */
    static int NFA_BLOCK_COMMENT_STATE_5(int curChar, BitSet nextStates) {
        if (curChar >= 0 && curChar <= 1114111)
            return 62;
        return Integer.MAX_VALUE;
    }
    @SuppressWarnings("unchecked")
    private static void NFA_FUNCTIONS_BLOCK_COMMENT_STATE_init()
    {
        // Seven slots; only 0, 1, 4 and 5 are filled, so transitions in this state may set only
        // those numbers.
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE = new ToIntBiFunction[7];
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE[0] = ExprLangLexer::NFA_COMPOSITE_BLOCK_COMMENT_STATE_0;
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE[1] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_1;
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE[4] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_4;
        NFA_FUNCTIONS_BLOCK_COMMENT_STATE[5] = ExprLangLexer::NFA_BLOCK_COMMENT_STATE_5;
    }
    private final void moveNfa_BLOCK_COMMENT_STATE() {
        charsRead = 0;
        kind = Integer.MAX_VALUE;
        do {
            currentStates.clear();
            if (charsRead == 0) {
                currentStates.set(0);
            }
            else {
                // The previous step's successors become the active set before the next character
                // is read.
                currentStates.or(nextStates);
                int retval = input_stream.readChar();
                // End of input ends the scan without counting a character, as in moveNfa_MAPLANG.
                if (retval < 0) {
                    return;
                }
                else {
                    curChar = retval;
                }
                
            }
            nextStates.clear();
            for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive + 1)) {
                ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_BLOCK_COMMENT_STATE[nextActive];
                int returnedKind = func.applyAsInt(curChar, nextStates);
                kind = Math.min(returnedKind, kind);
            }
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                matchedPos = charsRead;
                kind = Integer.MAX_VALUE;
            }
            charsRead += 1;
        } while (!nextStates.isEmpty());
    }
}
