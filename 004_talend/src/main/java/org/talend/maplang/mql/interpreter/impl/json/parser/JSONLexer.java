/*
 * Turns a character sequence or Reader into a linked chain of Token objects for the JSON parser by
 * simulating a nondeterministic automaton over the input. Each getNextToken call runs nextToken,
 * which asks the FileLineMap for a token start and lets moveNfa_MAPLANG step every active state
 * function over successive characters. The last position where any state completed a kind wins
 * (longest match), and ties at one position go to the lowest kind number. The stream is then
 * backed up to just after that match and a Token is built from the matched text. Kinds in skipSet
 * are dropped and scanning restarts; characters nothing accepts are merged into one InvalidToken.
 */
package org.talend.maplang.mql.interpreter.impl.json.parser;

import java.io.Reader;
import java.util.Arrays;
import java.util.BitSet;
import java.util.function.ToIntBiFunction;
import java.util.logging.Logger;

public class JSONLexer implements JSONConstants {

    /**
     * The logger is looked up under JSONParser's simple name, so the lexer's trace output appears
     * under the parser's logger name.
     */
    private static final Logger LOGGER =
            Logger.getLogger(JSONParser.class.getSimpleName());

    /**
     * Gates the info log in switchTo; it starts false.
     */
    private boolean trace_enabled = false;
    /**
     * Source of characters and of line and column positions; token images and coordinates are read
     * back from it after a match, and backup, goTo and forward move its read position.
     */
    FileLineMap input_stream;
    /**
     * Label for the input, passed to every InvalidToken and kept in step with the FileLineMap by
     * setInputSource.
     */
    private String inputSource = "input";

    public String getInputSource() {
        return inputSource;
    }

    /**
     * @param inputSource the inputSource to set
     */
    public void setInputSource(String inputSource) {
        this.inputSource = inputSource;
        // The same label is pushed into the FileLineMap; every constructor creates input_stream,
        // so it is never null here.
        input_stream.setInputSource(inputSource);
    }

    public JSONLexer(final CharSequence chars) {
        this("input", chars);
    }

    public JSONLexer(final String inputSource, final CharSequence chars) {
        this(inputSource, chars, LexicalState.MAPLANG, 1, 1);
    }

    /**
     * line and column seed the FileLineMap, so reported positions count from them rather than from
     * 1,1.
     */
    public JSONLexer(final String inputSource, final CharSequence chars, final LexicalState lexState, final int line,
            final int column) {
        this.inputSource = inputSource;
        input_stream = new FileLineMap(inputSource, chars, line, column);
        // lexicalState already holds MAPLANG from its field initializer, which runs before this
        // body, so switchTo only reports a change when another state is requested.
        switchTo(lexState);
    }

    /**
     * Reader forms mirror the CharSequence ones; the FileLineMap pulls its characters from the
     * Reader.
     */
    public JSONLexer(final Reader reader) {
        this("input", reader, LexicalState.MAPLANG, 1, 1);
    }

    public JSONLexer(final String inputSource, final Reader reader) {
        this(inputSource, reader, LexicalState.MAPLANG, 1, 1);
    }

    public JSONLexer(final String inputSource, final Reader reader, final LexicalState lexState, final int line,
            final int column) {
        this.inputSource = inputSource;
        input_stream = new FileLineMap(inputSource, reader, line, column);
        switchTo(lexState);
    }

    /**
     * Un-reads amount characters so the FileLineMap hands them out again; nextToken uses the same
     * call to return what the automaton read past the end of a match.
     */
    public final void backup(final int amount) {
        input_stream.backup(amount);
    }

    /**
     * Selects the automaton nextToken runs; the switch there only has a MAPLANG case.
     */
    LexicalState lexicalState = LexicalState.MAPLANG;

    /**
     * Returns true only when the state really changes, so a caller can tell a no-op switch from a
     * real one.
     */
    public boolean switchTo(final LexicalState lexState) {
        if (this.lexicalState != lexState) {
            if (trace_enabled) {
                LOGGER.info("Switching from lexical state " + this.lexicalState + " to " + lexState);
            }
            this.lexicalState = lexState;
            return true;
        }
        return false;
    }

    /**
     * InvalidToken being built from a run of unmatched characters; non-null only between the first
     * bad character of a run and the next real token.
     */
    private InvalidToken invalidToken;
    /**
     * Last token returned on getNextToken's normal path, used to link each new token back to it.
     */
    private Token previousToken;

    /**
     * Returns the next token from the input, linked to the previously returned one.
     * Consecutive invalid characters are gathered into a single InvalidToken, which
     * is returned ahead of the token that follows them.
     */
    public Token getNextToken() {
        Token token = null;
        // handleInvalidChar returns the same pending InvalidToken every time, growing its image,
        // so this loop consumes a whole run of bad characters until a real token or the end token
        // arrives. Example: for "$$1" the first two rounds build an invalid image "$$" and the
        // third yields the token for "1".
        do {
            token = nextToken();
        } while (token instanceof InvalidToken);
        // A run of bad characters came first: the InvalidToken is returned ahead of the real
        // token, which is attached as its next token. The field is cleared so the next run starts
        // fresh, and previousToken is left unchanged on this path.
        if (invalidToken != null) {
            invalidToken.setNextToken(token);
            token.setPreviousToken(invalidToken);
            final Token it = invalidToken;
            invalidToken = null;
            return it;
        }
        // Normal path: link both ways with the last returned token, then remember this one for the
        // next call.
        token.setPreviousToken(previousToken);
        if (previousToken != null) {
            previousToken.setNextToken(token);
        }
        return previousToken = token;
    }

    /*
     * Delegates to ParseException.addEscapes.
     */
    public static String addEscapes(final String str) {
        return ParseException.addEscapes(str);
    }

    /**
     * Moves the stream to t's end line and column and one character further, so the next scan
     * starts after t. t's forward links are cut so the chain can be rebuilt from there; a null
     * state keeps the current lexical state.
     */
    void reset(final Token t, final LexicalState state) {
        input_stream.goTo(t.getEndLine(), t.getEndColumn());
        input_stream.forward(1);
        t.setNext(null);
        t.setNextToken(null);
        if (state != null) {
            switchTo(state);
        }
    }

    void reset(final Token t) {
        reset(t, null);
    }

    FileLineMap getFileLineMap() {
        return input_stream;
    }

    /**
     * Working sets for the automaton: currentStates holds the states active for the character
     * being read and nextStates collects the states they lead to. Both are reused across tokens
     * and cleared by moveNfa_MAPLANG on every round.
     */
    private BitSet nextStates = new BitSet();
    private BitSet currentStates = new BitSet();
    /**
     * Bit i set means kind i yields a Token; kinds are ordinals of JSONConstants.TokenType, as
     * fillToken's values()[matchedKind] lookup requires.
     */
    private static final BitSet tokenSet = BitSet.valueOf(new long[] {
            259502338488614911L
    });
    /**
     * Kinds whose tokens instantiateToken marks as unparsed; together with tokenSet it also
     * decides whether a Token is built at all.
     */
    private static final BitSet specialSet = BitSet.valueOf(new long[] {
            0L
    });
    /**
     * Kinds that are consumed and discarded: nextToken restarts at the following character instead
     * of returning. A matched kind in neither this set nor tokenSet falls through to the
     * invalid-character path.
     */
    private static final BitSet skipSet = BitSet.valueOf(new long[] {
            2130303778816L
    });
    /**
     * Per-token scan results. matchedKind and matchedPos hold the best match so far, the kind and
     * the 0-based index of its last character; charsRead counts characters processed, including
     * the one that ended the scan.
     */
    private int matchedPos;
    private int charsRead;
    private int matchedKind;
    /**
     * Lowest kind reported by the states for the current character, 0x7fffffff when none.
     */
    private int kind;
    private Token matchedToken;
    private TokenType matchedType;
    /**
     * Character fed to the state functions; the first one comes from beginToken, later ones from
     * readChar.
     */
    private int curChar;

    /**
     * Generate EOF token.
     */
    private Token generateEOF() {
        // fillToken builds from matchedKind, so setting it to 0 picks the first TokenType constant
        // for the end token; its image and positions come from what the stream reports at end of
        // input.
        matchedKind = 0;
        matchedType = TokenType.EOF;
        // No tokenSet or specialSet check and no setUnparsed call here: the end token is built on
        // every call that reaches end of input.
        final Token eof = fillToken();
        tokenLexicalActions();
        return eof;
    }

    /**
     * Main tokenizer.
     */
    private Token nextToken() {
        // Cleared up front so a round that only skips leaves no stale token behind; a skip round
        // continues with it still null.
        matchedToken = null;
        OUTER:
        while (true) {
            // beginToken marks the start of a new token and returns its first character, or -1 at
            // end of input. That character already counts as read, which is why moveNfa_MAPLANG's
            // first round uses curChar instead of reading.
            curChar = input_stream.beginToken();
            if (curChar == -1) {
                return generateEOF();
            }
            // Saved for the invalid-character path, because curChar is overwritten as the
            // automaton reads ahead.
            final int firstChar = curChar;
            switch (lexicalState) {
                case MAPLANG:
                    // Integer.MAX_VALUE means no match yet; the state functions use the same
                    // value, written 0x7fffffff, for no kind.
                    matchedKind = Integer.MAX_VALUE;
                    matchedType = null;
                    matchedPos = 0;
                    moveNfa_MAPLANG();
                    break;
                default:
                    break;
            }
            if (matchedKind != Integer.MAX_VALUE) {
                // Gives back everything read after the match. Example: on "12.x" the scan
                // processes four characters (charsRead 4) and the last accepting point was the '2'
                // (matchedPos 1), so 4 - 1 - 1 = 2 characters, ".x", return to the stream.
                input_stream.backup(charsRead - matchedPos - 1);
                // Only kinds in tokenSet or specialSet become Token objects; any other kind leaves
                // matchedToken null.
                if (tokenSet.get(matchedKind) || specialSet.get(matchedKind)) {
                    instantiateToken();
                }
                tokenLexicalActions();
                // A built token ends the call; a skip kind starts a fresh scan at the next
                // character, so consecutive skipped runs are passed over within one call.
                if (matchedToken != null) {
                    break OUTER;
                } else if (skipSet.get(matchedKind)) {
                    continue OUTER;
                }
            }
            // No state accepted even the first character: all but that character are given back,
            // so it alone is reported and the next scan starts right after it. For a lone '|'
            // followed by 'a', charsRead is 2 and one character is returned.
            if (matchedKind == Integer.MAX_VALUE) {
                input_stream.backup(charsRead - 1);
            }
            // Reached when nothing matched, or when the matched kind is in neither tokenSet nor
            // skipSet; only firstChar is added to the invalid image.
            matchedToken = handleInvalidChar(firstChar);
            break OUTER;
        }
        return matchedToken;
    }

    /**
     * Appends one character to the pending InvalidToken, creating it at the current position when
     * none is pending. The end position moves with every character, so the token spans the whole
     * bad run.
     */
    private InvalidToken handleInvalidChar(final int ch) {
        final int line = input_stream.getEndLine();
        final int column = input_stream.getEndColumn();
        // The image is built from a code point, so a character outside the Basic Multilingual
        // Plane becomes a two-char surrogate pair in it.
        final String img = new String(new int[]{ch}, 0, 1);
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
     * matchedKind is re-read from the built token's type ordinal, and specialSet then decides the
     * unparsed flag.
     */
    private void instantiateToken() {
        matchedToken = fillToken();
        matchedKind = matchedToken.getType().ordinal();
        matchedToken.setUnparsed(specialSet.get(matchedKind));
    }

    private void tokenLexicalActions() {
        int matchedKind = this.matchedKind;
    }

    /**
     * Image and coordinates are read after nextToken's backup, so they cover the matched
     * characters; matchedKind must be a valid TokenType ordinal or values()[matchedKind] throws.
     */
    private Token fillToken() {
        final String curTokenImage = input_stream.getImage();
        final int beginLine = input_stream.getBeginLine();
        final int beginColumn = input_stream.getBeginColumn();
        final int endLine = input_stream.getEndLine();
        final int endColumn = input_stream.getEndColumn();
        final Token t = Token.newToken(JSONConstants.TokenType.values()[matchedKind], curTokenImage, this);
        t.setBeginLine(beginLine);
        t.setEndLine(endLine);
        t.setBeginColumn(beginColumn);
        t.setEndColumn(endColumn);
        return t;
    }

    /**
     * Each state function takes the current character and the set for the next round: it adds the
     * states this character leads to and returns the lowest kind the character completes, or
     * 0x7fffffff for none. Numbers passed to nextStates.set are state indexes into
     * NFA_FUNCTIONS_MAPLANG; returned numbers are token kinds. State 0: integer digits that began
     * with 1-9 loop here, and '.' moves to 392 for the fraction.
     */
    static int NFA_COMPOSITE_MAPLANG_0(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch >= 48 && ch <= 57) {
            nextStates.set(0);  /* 0, [0-9] */
        } else if (ch == 0x2e || ch == 0x2e || ch == 0x2e) {
            nextStates.set(392);  /* 392, 46 */
        }
        return kind;
    }

    /**
     * Digits after a decimal point loop here and E or e moves to 18; this state itself completes
     * no kind.
     */
    static int NFA_COMPOSITE_MAPLANG_1(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch >= 48 && ch <= 57) {
            nextStates.set(1);  /* 1, [0-9] */
        } else if (ch == 0x45 || ch == 0x65) {
            nextStates.set(18);  /* 18, [Ee] */
        }
        return kind;
    }

    /**
     * Just after an exponent marker reached from 14: a sign or digit moves to 277, and a digit
     * already completes kind 45. A sign alone completes nothing, so on "0.5e+" the match ends at
     * "0.5" with kind 45 and "e+" is given back.
     */
    static int NFA_COMPOSITE_MAPLANG_2(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 0x2b || ch == 0x2d) {
            nextStates.set(277);  /* 277, [+-] */
        } else if (ch >= 48 && ch <= 57) {
            nextStates.set(277);  /* 277, [0-9] */
            kind = Math.min(kind, 45);
        }
        return kind;
    }

    /**
     * Body of a single-quoted string: characters other than line terminators, quote and backslash
     * stay here, a backslash moves to 215 for an escape, and the closing quote completes kind 55
     * with no further state.
     */
    static int NFA_COMPOSITE_MAPLANG_3(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 38 || ch >= 40 && ch <= 91 || ch >= 93 && ch <= 1114111) {
            nextStates.set(3);  /* 3, any char except line terminators, ' and backslash */
        } else if (ch == 0x5c || ch == 0x5c || ch == 0x5c) {
            nextStates.set(215);  /* 215, backslash */
        } else if (ch == 0x27 || ch == 0x27 || ch == 0x27) {
            kind = Math.min(kind, 55);
        }
        return kind;
    }

    /**
     * Exponent start reached from 139: a sign or digit moves to 375, which only loops on digits
     * and completes no kind.
     */
    static int NFA_COMPOSITE_MAPLANG_4(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 0x2b || ch == 0x2d) {
            nextStates.set(375);  /* 375, [+-] */
        } else if (ch >= 48 && ch <= 57) {
            nextStates.set(375);  /* 375, [0-9] */
        }
        return kind;
    }

    /**
     * After a leading '-' on the fraction path: 1-9 go to 0 and '0' to 9, which is how "-3.5"
     * reaches the fraction states.
     */
    static int NFA_COMPOSITE_MAPLANG_5(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch >= 49 && ch <= 57) {
            nextStates.set(0);  /* 0, [1-9] */
        } else if (ch == 48) {
            nextStates.set(9);  /* 9, 48 */
        }
        return kind;
    }

    /**
     * First character after an opening double quote: same body rules as 15, but a quote here is
     * not accepted; the empty string "" is completed by 142 instead.
     */
    static int NFA_COMPOSITE_MAPLANG_6(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 33 || ch >= 35 && ch <= 91 || ch >= 93 && ch <= 1114111) {
            nextStates.set(15);  /* 15, any char except line terminators, " and backslash */
        } else if (ch == 0x5c || ch == 0x5c || ch == 0x5c) {
            nextStates.set(385);  /* 385, backslash */
        }
        return kind;
    }

    /**
     * A '-' moves to 17, and a digit completes kind 44 directly, '0' continuing in 80 and 1-9 in
     * 276.
     */
    static int NFA_COMPOSITE_MAPLANG_7(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 45) {
            nextStates.set(17);  /* 17, 45 */
        } else if (ch == 48) {
            nextStates.set(80);  /* 80, 48 */
            kind = Math.min(kind, 44);
        } else if (ch >= 49 && ch <= 57) {
            nextStates.set(276);  /* 276, [1-9] */
            kind = Math.min(kind, 44);
        }
        return kind;
    }

    /**
     * First character after an opening single quote; as with 6, an immediate closing quote is
     * handled by 387 instead.
     */
    static int NFA_COMPOSITE_MAPLANG_8(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 38 || ch >= 40 && ch <= 91 || ch >= 93 && ch <= 1114111) {
            nextStates.set(3);  /* 3, any char except line terminators, ' and backslash */
        } else if (ch == 0x5c || ch == 0x5c || ch == 0x5c) {
            nextStates.set(215);  /* 215, backslash */
        }
        return kind;
    }

    /**
     * Leading zeros of a number that began with '0': more zeros stay here and '.' moves to 392.
     * This state completes nothing itself; kind 44 for "0" comes from 80.
     */
    static int NFA_COMPOSITE_MAPLANG_9(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 48) {
            nextStates.set(9);  /* 9, 48 */
        } else if (ch == 0x2e || ch == 0x2e || ch == 0x2e) {
            nextStates.set(392);  /* 392, 46 */
        }
        return kind;
    }

    /**
     * Exponent start reached from 280: a sign or digit moves to 218, which loops on digits without
     * completing a kind.
     */
    static int NFA_COMPOSITE_MAPLANG_10(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 0x2b || ch == 0x2d) {
            nextStates.set(218);  /* 218, [+-] */
        } else if (ch >= 48 && ch <= 57) {
            nextStates.set(218);  /* 218, [0-9] */
        }
        return kind;
    }

    /* Start state: dispatches on the first character of a token. */
    static int NFA_COMPOSITE_MAPLANG_11(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        // Single-character punctuation returns at once with no next state, so the scan stops after
        // this character with the given kind.
        if (ch == 0x2c || ch == 0x2c || ch == 0x2c) {
            return Math.min(kind, 13);
        }
        if (ch == 0x5d || ch == 0x5d || ch == 0x5d) {
            return Math.min(kind, 11);
        }
        if (ch == 0x3b || ch == 0x3b || ch == 0x3b) {
            return Math.min(kind, 17);
        }
        if (ch == 0x2a || ch == 0x2a || ch == 0x2a) {
            return Math.min(kind, 3);
        }
        if (ch == 0x7b || ch == 0x7b || ch == 0x7b) {
            return Math.min(kind, 8);
        }
        if (ch == 0x25 || ch == 0x25 || ch == 0x25) {
            return Math.min(kind, 5);
        }
        // Each line terminator character is its own match of kind 40, so a CR LF pair yields two
        // matches.
        if (ch == 0xa || ch == 0xc || ch == 0xd) {
            return Math.min(kind, 40);
        }
        if (ch == 40 || ch == 40 || ch == 40) {
            return Math.min(kind, 6);
        }
        // Tab or space, one character per match.
        if (ch == 9 || ch == 32) {
            return Math.min(kind, 39);
        }
        if (ch == 0x2b || ch == 0x2b || ch == 0x2b) {
            return Math.min(kind, 4);
        }
        if (ch == 0x5b || ch == 0x5b || ch == 0x5b) {
            return Math.min(kind, 10);
        }
        // '|' completes nothing alone; only the pair "||" through 36 completes kind 29, so a lone
        // '|' is reported as invalid.
        if (ch == 0x7c || ch == 0x7c || ch == 0x7c) {
            nextStates.set(36);  /* 36, 124 */
            return kind;
        }
        if (ch == 0x2e || ch == 0x2e || ch == 0x2e) {
            return Math.min(kind, 16);
        }
        if (ch == 0x40 || ch == 0x40 || ch == 0x40) {
            return Math.min(kind, 18);
        }
        if (ch == 0x7d || ch == 0x7d || ch == 0x7d) {
            return Math.min(kind, 9);
        }
        if (ch == 0x3a || ch == 0x3a || ch == 0x3a) {
            return Math.min(kind, 12);
        }
        if (ch == 41 || ch == 41 || ch == 41) {
            return Math.min(kind, 7);
        }
        // From here the checks do not all return, so one character can open several states and
        // later checks still see it. For '/', 254 is set here and 196 further down, and kind 1 is
        // returned.
        if (ch == 0x2f || ch == 0x2f || ch == 0x2f) {
            nextStates.set(254);  /* 254, 47 */
        } else if (ch == 0x27 || ch == 0x27 || ch == 0x27) {
            nextStates.set(387);  /* 387, 39 */
        }
        if (ch == 0x27 || ch == 0x27 || ch == 0x27) {
            nextStates.set(8);  /* 8, 39 */
            return kind;
        }
        // Example for '5': 276 is set here with kind 44, 32 is added below with kind 57, and 0 is
        // added before returning. All three paths stay open (plain integer, alphanumeric run,
        // fraction) and min(44, 57) = 44 is reported.
        if (ch >= 49 && ch <= 57) {
            nextStates.set(276);  /* 276, [1-9] */
            kind = Math.min(kind, 44);
        } else if (ch == 0x2d || ch == 0x2d || ch == 0x2d) {
            // '-' alone completes kind 2; 17 and 5 are added further down so a number can follow.
            kind = Math.min(kind, 2);
        } else if (ch == 35 || ch == 35 || ch == 35) {
            kind = Math.min(kind, 20);
        }
        // '#' completes kind 20 and also opens 16, which runs to the end of the line.
        if (ch == 35 || ch == 35 || ch == 35) {
            nextStates.set(16);  /* 16, 35 */
            return kind;
        }
        // '>' completes kind 22 alone and kind 24 with a following '=' through 209; the '!', '=',
        // '&' and '<' cases below follow the same pattern.
        if (ch == 0x3e || ch == 0x3e || ch == 0x3e) {
            kind = Math.min(kind, 22);
            nextStates.set(209);  /* 209, 62 */
            return kind;
        }
        if (ch == 0x21 || ch == 0x21 || ch == 0x21) {
            nextStates.set(282);  /* 282, 33 */
            kind = Math.min(kind, 28);
            return kind;
        }
        // Example for '0': 9 is set here, 32 with kind 57 below, and 80 with kind 44 at the later
        // '0' check, so "0" ends as kind 44, the lower number.
        if (ch == 48) {
            nextStates.set(9);  /* 9, 48 */
        } else if (ch == 0x74 || ch == 0x74 || ch == 0x54) {
            nextStates.set(51);  /* 51, [tT] */
        }
        if (ch >= 48 && ch <= 57 || ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122) {
            nextStates.set(32);  /* 32, [0-9], [A-Z], [a-z] */
            kind = Math.min(kind, 57);
        }
        if (ch == 0x66 || ch == 0x66 || ch == 0x46) {
            nextStates.set(246);  /* 246, [fF] */
            return kind;
        }
        if (ch >= 49 && ch <= 57) {
            nextStates.set(0);  /* 0, [1-9] */
            return kind;
        }
        if (ch == 0x6e || ch == 0x6e || ch == 0x4e) {
            nextStates.set(104);  /* 104, [nN] */
            return kind;
        }
        if (ch == 48) {
            nextStates.set(80);  /* 80, 48 */
            kind = Math.min(kind, 44);
            return kind;
        }
        if (ch == 0x2d) {
            nextStates.set(17);  /* 17, 45 */
            nextStates.set(5);  /* 5, 45 */
            return kind;
        }
        if (ch == 0x3d || ch == 0x3d || ch == 0x3d) {
            kind = Math.min(kind, 25);
            nextStates.set(236);  /* 236, 61 */
            return kind;
        }
        if (ch == 0x26 || ch == 0x26 || ch == 0x26) {
            nextStates.set(323);  /* 323, 38 */
            kind = Math.min(kind, 19);
            return kind;
        }
        // A double quote opens 142 for the empty string and 6 for a string body.
        if (ch == 0x22 || ch == 0x22 || ch == 0x22) {
            nextStates.set(142);  /* 142, 34 */
            nextStates.set(6);  /* 6, 34 */
            return kind;
        }
        if (ch == 0x2f || ch == 0x2f || ch == 0x2f) {
            kind = Math.min(kind, 1);
            nextStates.set(196);  /* 196, 47 */
            return kind;
        }
        // Last case: a character that took no branch above returns 0x7fffffff and sets no state,
        // which nextToken turns into an invalid character.
        if (ch == 0x3c || ch == 0x3c || ch == 0x3c) {
            nextStates.set(295);  /* 295, 60 */
            kind = Math.min(kind, 21);
        }
        return kind;
    }

    /**
     * Body of a line comment opened by "//" through 254: any non-terminator stays, and the first
     * line terminator completes kind 36 with the terminator included in the match.
     */
    static int NFA_COMPOSITE_MAPLANG_12(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 0xa || ch == 0xc || ch == 0xd) {
            kind = Math.min(kind, 36);
        } else if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 1114111) {
            nextStates.set(12);  /* 12, any char except line terminators */
        }
        return kind;
    }

    static int NFA_COMPOSITE_MAPLANG_13(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 0x2a || ch == 0x2a || ch == 0x2a) {
            nextStates.set(366);  /* 366, 42 */
        }
        if (ch >= 0 && ch <= 1114111) {
            nextStates.set(13);  /* 13, any char */
        }
        return kind;
    }

    /**
     * Fraction digits after 392: each digit completes kind 45 again, so the match grows digit by
     * digit, and E or e moves to 2 for an exponent.
     */
    static int NFA_COMPOSITE_MAPLANG_14(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch >= 48 && ch <= 57) {
            nextStates.set(14);  /* 14, [0-9] */
            kind = Math.min(kind, 45);
        } else if (ch == 0x45 || ch == 0x65) {
            nextStates.set(2);  /* 2, [Ee] */
        }
        return kind;
    }

    /**
     * Body of a double-quoted string after its first character: the closing quote completes kind
     * 56, a backslash goes to 385 for an escape, and a line terminator sets no state.
     */
    static int NFA_COMPOSITE_MAPLANG_15(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 0x22 || ch == 0x22 || ch == 0x22) {
            kind = Math.min(kind, 56);
        } else if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 33 || ch >= 35 && ch <= 91 || ch >= 93 && ch <= 1114111) {
            nextStates.set(15);  /* 15, any char except line terminators, " and backslash */
        } else if (ch == 0x5c || ch == 0x5c || ch == 0x5c) {
            nextStates.set(385);  /* 385, backslash */
        }
        return kind;
    }

    /**
     * Rest of a '#' line: stays until a line terminator, which completes kind 38.
     */
    static int NFA_COMPOSITE_MAPLANG_16(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 0xa || ch == 0xc || ch == 0xd) {
            kind = Math.min(kind, 38);
        } else if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 1114111) {
            nextStates.set(16);  /* 16, any char except line terminators */
        }
        return kind;
    }

    /**
     * After '-': a digit completes kind 44, '0' continuing in 80 and 1-9 in 276, so "-7" is one
     * match of kind 44.
     */
    static int NFA_COMPOSITE_MAPLANG_17(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 48) {
            nextStates.set(80);  /* 80, 48 */
            kind = Math.min(kind, 44);
        } else if (ch >= 49 && ch <= 57) {
            nextStates.set(276);  /* 276, [1-9] */
            kind = Math.min(kind, 44);
        }
        return kind;
    }

    /**
     * Exponent after 1: a sign or digit leads to 158, which loops on digits and completes nothing.
     */
    static int NFA_COMPOSITE_MAPLANG_18(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch == 0x2b || ch == 0x2d) {
            nextStates.set(158);  /* 158, [+-] */
        } else if (ch >= 48 && ch <= 57) {
            nextStates.set(158);  /* 158, [0-9] */
        }
        return kind;
    }

    /**
     * Like 5, with an extra '-' leading to 5.
     */
    static int NFA_COMPOSITE_MAPLANG_19(final int ch, final BitSet nextStates) {
        int kind = 0x7fffffff;
        if (ch >= 49 && ch <= 57) {
            nextStates.set(0);  /* 0, [1-9] */
        } else if (ch == 48) {
            nextStates.set(9);  /* 9, 48 */
        } else if (ch == 0x2d) {
            nextStates.set(5);  /* 5, 45 */
        }
        return kind;
    }

    /**
     * The single-step states below each test one character: some set a next state, others return
     * the kind that character completes.
     */
    static int NFA_MAPLANG_25(final int ch, final BitSet nextStates) {
        if (ch == 0x2b || ch == 0x2d) nextStates.set(218);  /* 218, [+-] */
        return 0x7fffffff;
    }

    /**
     * Letters and digits loop here, each completing kind 57, so an alphanumeric run matches as
     * long as it lasts; any other character ends it.
     */
    static int NFA_MAPLANG_32(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57 || ch >= 65 && ch <= 90 || ch >= 97 && ch <= 122) {
            nextStates.set(32);  /* 32, [0-9], [A-Z], [a-z] */
            return 57;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_33(final int ch, final BitSet nextStates) {
        if (ch == 0x2e || ch == 0x2e) nextStates.set(392);  /* 392, 46 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_35(final int ch, final BitSet nextStates) {
        if (ch == 0x3d || ch == 0x3d) return 25;
        return 0x7fffffff;
    }

    /**
     * Second '|' of "||".
     */
    static int NFA_MAPLANG_36(final int ch, final BitSet nextStates) {
        if (ch == 0x7c || ch == 0x7c) return 29;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_41(final int ch, final BitSet nextStates) {
        if (ch == 0x2b || ch == 0x2b) return 4;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_44(final int ch, final BitSet nextStates) {
        if (ch == 0x3e || ch == 0x3e) nextStates.set(209);  /* 209, [\x3e-\x3e] */
        return 0x7fffffff;
    }

    /**
     * Keyword chains, each letter in either case: 51 r to 116 u to 55 e completes 46; 246 a to 88
     * l to 349 s to 268 e completes 47; 104 u to 91 l to 324 l completes 48.
     */
    static int NFA_MAPLANG_51(final int ch, final BitSet nextStates) {
        if (ch == 0x72 || ch == 0x52) nextStates.set(116);  /* 116, [rR] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_55(final int ch, final BitSet nextStates) {
        if (ch == 0x65 || ch == 0x45) return 46;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_57(final int ch, final BitSet nextStates) {
        if (ch == 0x22 || ch == 0x22) nextStates.set(6);  /* 6, 34 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_58(final int ch, final BitSet nextStates) {
        if (ch == 0x2f || ch == 0x2f) return 1;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_70(final int ch, final BitSet nextStates) {
        if (ch >= 49 && ch <= 57) {
            nextStates.set(276);  /* 276, [1-9] */
            return 44;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_79(final int ch, final BitSet nextStates) {
        if (ch == 0x3d || ch == 0x3d) nextStates.set(236);  /* 236, 61 */
        return 0x7fffffff;
    }

    /**
     * Further zeros after a leading '0' keep kind 44, so "00" is one match; a following 1-9 is not
     * taken here, so "007" ends as kind 57 through 32.
     */
    static int NFA_MAPLANG_80(final int ch, final BitSet nextStates) {
        if (ch == 48) {
            nextStates.set(80);  /* 80, 48 */
            return 44;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_88(final int ch, final BitSet nextStates) {
        if (ch == 0x6c || ch == 0x4c) nextStates.set(349);  /* 349, [lL] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_91(final int ch, final BitSet nextStates) {
        if (ch == 0x6c || ch == 0x4c) nextStates.set(324);  /* 324, [lL] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_93(final int ch, final BitSet nextStates) {
        if (ch == 0x45 || ch == 0x65) nextStates.set(18);  /* 18, [Ee] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_96(final int ch, final BitSet nextStates) {
        if (ch >= 0 && ch <= 1114111) nextStates.set(13);  /* 13, any char */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_97(final int ch, final BitSet nextStates) {
        if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 33 || ch >= 35 && ch <= 91 || ch >= 93 && ch <= 1114111) {
            nextStates.set(15);  /* 15, any char except line terminators, " and backslash */
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_100(final int ch, final BitSet nextStates) {
        if (ch == 0x2d) nextStates.set(5);  /* 5, 45 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_104(final int ch, final BitSet nextStates) {
        if (ch == 0x75 || ch == 0x55) nextStates.set(91);  /* 91, [uU] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_116(final int ch, final BitSet nextStates) {
        if (ch == 0x75 || ch == 0x55) nextStates.set(55);  /* 55, [uU] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_117(final int ch, final BitSet nextStates) {
        if (ch == 0x3e || ch == 0x3e) return 22;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_126(final int ch, final BitSet nextStates) {
        if (ch == 0x3c || ch == 0x3c) nextStates.set(295);  /* 295, [\x3c-\x3c] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_130(final int ch, final BitSet nextStates) {
        if (ch >= 49 && ch <= 57) nextStates.set(0);  /* 0, [1-9] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_132(final int ch, final BitSet nextStates) {
        if (ch == 0x6e || ch == 0x4e) nextStates.set(104);  /* 104, [nN] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_139(final int ch, final BitSet nextStates) {
        if (ch == 0x45 || ch == 0x65) nextStates.set(4);  /* 4, [Ee] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_142(final int ch, final BitSet nextStates) {
        // Closing quote right after the opening one: the empty string "" completes kind 52.
        if (ch == 0x22 || ch == 0x22) return 52;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_146(final int ch, final BitSet nextStates) {
        if (ch == 0x5d || ch == 0x5d) return 11;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_147(final int ch, final BitSet nextStates) {
        if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 1114111) nextStates.set(16);  /* 16, any char except line terminators */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_153(final int ch, final BitSet nextStates) {
        if (ch == 0x26 || ch == 0x26) return 19;
        return 0x7fffffff;
    }

    /**
     * Digit loop for 18's exponent; completes no kind.
     */
    static int NFA_MAPLANG_158(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57) nextStates.set(158);  /* 158, [0-9] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_167(final int ch, final BitSet nextStates) {
        if (ch == 0x2f || ch == 0x2f) nextStates.set(254);  /* 254, [/-/] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_168(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57) nextStates.set(0);  /* 0, [0-9] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_171(final int ch, final BitSet nextStates) {
        if (ch == 0xa || ch == 0xc || ch == 0xd) return 36;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_175(final int ch, final BitSet nextStates) {
        if (ch == 0x2b || ch == 0x2d) nextStates.set(277);  /* 277, [+-] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_177(final int ch, final BitSet nextStates) {
        if (ch == 0x21 || ch == 0x21) nextStates.set(282);  /* 282, 33 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_178(final int ch, final BitSet nextStates) {
        if (ch == 48) nextStates.set(9);  /* 9, [0-0] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_179(final int ch, final BitSet nextStates) {
        if (ch == 0x25 || ch == 0x25) return 5;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_180(final int ch, final BitSet nextStates) {
        if (ch == 0xa || ch == 0xc || ch == 0xd) return 40;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_188(final int ch, final BitSet nextStates) {
        if (ch == 41 || ch == 41) return 7;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_196(final int ch, final BitSet nextStates) {
        if (ch == 0x2a || ch == 0x2a) nextStates.set(13);  /* 13, 42 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_202(final int ch, final BitSet nextStates) {
        if (ch == 0x45 || ch == 0x65) nextStates.set(2);  /* 2, [Ee] */
        return 0x7fffffff;
    }

    private static int[] NFA_MOVES_MAPLANG_204_init() {
        final int[] moves = new int[16];
        moves[0] = 0x22;
        moves[1] = 0x22;
        moves[2] = 0x2f;
        moves[3] = 0x2f;
        moves[4] = 0x5c;
        moves[5] = 0x5c;
        moves[6] = 0x62;
        moves[7] = 0x62;
        moves[8] = 0x66;
        moves[9] = 0x66;
        moves[10] = 0x6e;
        moves[11] = 0x6e;
        moves[12] = 0x72;
        moves[13] = 0x72;
        moves[14] = 0x74;
        moves[15] = 0x74;
        return moves;
    }

    static int NFA_MAPLANG_207(final int ch, final BitSet nextStates) {
        if (ch == 0x7c || ch == 0x7c) nextStates.set(36);  /* 36, 124 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_208(final int ch, final BitSet nextStates) {
        if (ch == 0x22 || ch == 0x22) return 56;
        return 0x7fffffff;
    }

    /**
     * '=' after '>' completes 24.
     */
    static int NFA_MAPLANG_209(final int ch, final BitSet nextStates) {
        if (ch == 61 || ch == 61) return 24;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_211(final int ch, final BitSet nextStates) {
        if (ch == 0x40 || ch == 0x40) return 18;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_213(final int ch, final BitSet nextStates) {
        if (ch == 35 || ch == 35) nextStates.set(16);  /* 16, [#-#] */
        return 0x7fffffff;
    }

    /**
     * Escape table for single-quoted strings, sorted for Arrays.binarySearch and laid out as
     * inclusive low and high pairs. Each pair here has equal bounds, so each names one character
     * allowed after a backslash.
     */
    private static int[] NFA_MOVES_MAPLANG_215 = NFA_MOVES_MAPLANG_215_init();

    private static int[] NFA_MOVES_MAPLANG_215_init() {
        final int[] moves = new int[16];
        moves[0] = 0x27;
        moves[1] = 0x27;
        moves[2] = 0x2f;
        moves[3] = 0x2f;
        moves[4] = 0x5c;
        moves[5] = 0x5c;
        moves[6] = 0x62;
        moves[7] = 0x62;
        moves[8] = 0x66;
        moves[9] = 0x66;
        moves[10] = 0x6e;
        moves[11] = 0x6e;
        moves[12] = 0x72;
        moves[13] = 0x72;
        moves[14] = 0x74;
        moves[15] = 0x74;
        return moves;
    }

    static int NFA_MAPLANG_215(final int ch, final BitSet nextStates) {
        int temp;
        // A hit (temp >= 0) or an even negative result accepts ch. binarySearch returns
        // -(insertion point) - 1 when absent, which is even only for an odd insertion point, that
        // is, ch strictly between a pair's bounds. With equal bounds that never happens, so only
        // listed characters pass; for 'x' the insertion point is 16, temp is -17, odd, rejected.
        if ((temp = Arrays.binarySearch(NFA_MOVES_MAPLANG_215, ch)) >= 0 || temp % 2 == 0) nextStates.set(3);  /* 3, escaped char */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_216(final int ch, final BitSet nextStates) {
        if (ch == 92 || ch == 92 || ch == 92) nextStates.set(385);  /* 385, backslash */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_218(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57) nextStates.set(218);  /* 218, [0-9] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_220(final int ch, final BitSet nextStates) {
        if (ch == 39 || ch == 39) nextStates.set(387);  /* 387, 39 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_224(final int ch, final BitSet nextStates) {
        if (ch == 40 || ch == 40) return 6;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_228(final int ch, final BitSet nextStates) {
        if (ch == 0x2e || ch == 0x2e) return 16;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_236(final int ch, final BitSet nextStates) {
        if (ch == 61 || ch == 61) return 26;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_237(final int ch, final BitSet nextStates) {
        if (ch == 42 || ch == 42) nextStates.set(366);  /* 366, [*-*] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_238(final int ch, final BitSet nextStates) {
        if (ch == 0x5c || ch == 0x5c) nextStates.set(215);  /* 215, backslash */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_240(final int ch, final BitSet nextStates) {
        if (ch == 0x27 || ch == 0x27) nextStates.set(8);  /* 8, 39 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_246(final int ch, final BitSet nextStates) {
        if (ch == 0x61 || ch == 0x41) nextStates.set(88);  /* 88, [aA] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_247(final int ch, final BitSet nextStates) {
        if (ch == 0x3c || ch == 0x3c) return 21;
        return 0x7fffffff;
    }

    /**
     * Second '/' of "//": enters the line-comment body 12.
     */
    static int NFA_MAPLANG_254(final int ch, final BitSet nextStates) {
        if (ch == 0x2f || ch == 0x2f) nextStates.set(12);  /* 12, [/-/] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_268(final int ch, final BitSet nextStates) {
        if (ch == 0x65 || ch == 0x45) return 47;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_269(final int ch, final BitSet nextStates) {
        if (ch == 0xa || ch == 0xc || ch == 0xd) return 38;
        return 0x7fffffff;
    }

    /**
     * Integer digits after 1-9, each completing 44; there is no '.' branch here, as the fraction
     * path runs through 0 alongside.
     */
    static int NFA_MAPLANG_276(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57) {
            nextStates.set(276);  /* 276, [0-9] */
            return 44;
        }
        return 0x7fffffff;
    }

    /**
     * Exponent digits after 2, each completing 45.
     */
    static int NFA_MAPLANG_277(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57) {
            nextStates.set(277);  /* 277, [0-9] */
            return 45;
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_280(final int ch, final BitSet nextStates) {
        if (ch == 0x45 || ch == 0x65) nextStates.set(10);  /* 10, [Ee] */
        return 0x7fffffff;
    }

    /**
     * '=' after '!' completes 27.
     */
    static int NFA_MAPLANG_282(final int ch, final BitSet nextStates) {
        if (ch == 61 || ch == 61) return 27;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_287(final int ch, final BitSet nextStates) {
        if (ch == 0x3b || ch == 0x3b) return 17;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_288(final int ch, final BitSet nextStates) {
        if (ch == 0x2b || ch == 0x2d) nextStates.set(375);  /* 375, [+-] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_292(final int ch, final BitSet nextStates) {
        if (ch == 0x74 || ch == 0x54) nextStates.set(51);  /* 51, [tT] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_293(final int ch, final BitSet nextStates) {
        if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 1114111) nextStates.set(12);  /* 12, any char except line terminators */
        return 0x7fffffff;
    }

    /**
     * '=' after '<' completes 23.
     */
    static int NFA_MAPLANG_295(final int ch, final BitSet nextStates) {
        if (ch == 0x3d || ch == 0x3d) return 23;
        return 0x7fffffff;
    }

    private static int[] NFA_MOVES_MAPLANG_296_init() {
        final int[] moves = new int[16];
        moves[0] = 0x27;
        moves[1] = 0x27;
        moves[2] = 0x2f;
        moves[3] = 0x2f;
        moves[4] = 0x5c;
        moves[5] = 0x5c;
        moves[6] = 0x62;
        moves[7] = 0x62;
        moves[8] = 0x66;
        moves[9] = 0x66;
        moves[10] = 0x6e;
        moves[11] = 0x6e;
        moves[12] = 0x72;
        moves[13] = 0x72;
        moves[14] = 0x74;
        moves[15] = 0x74;
        return moves;
    }

    static int NFA_MAPLANG_302(final int ch, final BitSet nextStates) {
        if (ch == 0x2e || ch == 0x2e) nextStates.set(304);  /* 304, 46 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_303(final int ch, final BitSet nextStates) {
        if (ch == 0x7d || ch == 0x7d) return 9;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_304(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57) nextStates.set(1);  /* 1, [0-9] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_305(final int ch, final BitSet nextStates) {
        if (ch >= 0 && ch <= 9 || ch == 11 || ch >= 14 && ch <= 38 || ch >= 40 && ch <= 91 || ch >= 93 && ch <= 1114111) {
            nextStates.set(3);  /* 3, any char except line terminators, ' and backslash */
        }
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_307(final int ch, final BitSet nextStates) {
        if (ch == 0x2f || ch == 0x2f) nextStates.set(196);  /* 196, 47 */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_310(final int ch, final BitSet nextStates) {
        if (ch == 0x2c || ch == 0x2c) return 13;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_314(final int ch, final BitSet nextStates) {
        if (ch == 39 || ch == 39) return 55;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_319(final int ch, final BitSet nextStates) {
        if (ch == 0x26 || ch == 0x26) nextStates.set(323);  /* 323, [&-&] */
        return 0x7fffffff;
    }

    /**
     * Second '&' of "&&" completes 30.
     */
    static int NFA_MAPLANG_323(final int ch, final BitSet nextStates) {
        if (ch == 0x26 || ch == 0x26) return 30;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_324(final int ch, final BitSet nextStates) {
        if (ch == 0x6c || ch == 0x4c) return 48;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_332(final int ch, final BitSet nextStates) {
        if (ch == 0x21 || ch == 0x21) return 28;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_340(final int ch, final BitSet nextStates) {
        if (ch == 0x2b || ch == 0x2d) nextStates.set(158);  /* 158, [+-] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_343(final int ch, final BitSet nextStates) {
        if (ch == 35 || ch == 35) return 20;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_346(final int ch, final BitSet nextStates) {
        if (ch == 0x2d) nextStates.set(17);  /* 17, [\-\-] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_348(final int ch, final BitSet nextStates) {
        if (ch == 0x22 || ch == 0x22) nextStates.set(142);  /* 142, [\"-\"] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_349(final int ch, final BitSet nextStates) {
        if (ch == 0x73 || ch == 0x53) nextStates.set(268);  /* 268, [sS] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_361(final int ch, final BitSet nextStates) {
        if (ch == 9 || ch == 32) return 39;
        return 0x7fffffff;
    }

    /**
     * '/' after '*' inside a block comment completes 37; any other character drops this state
     * while 13 carries on.
     */
    static int NFA_MAPLANG_366(final int ch, final BitSet nextStates) {
        if (ch == 0x2f || ch == 0x2f) return 37;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_375(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57) nextStates.set(375);  /* 375, [0-9] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_379(final int ch, final BitSet nextStates) {
        if (ch == 0x2d || ch == 0x2d) return 2;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_380(final int ch, final BitSet nextStates) {
        if (ch == 0x2a || ch == 0x2a) return 3;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_382(final int ch, final BitSet nextStates) {
        if (ch == 0x7b || ch == 0x7b) return 8;
        return 0x7fffffff;
    }

    /**
     * Escape table for double-quoted strings, with the same pair layout as NFA_MOVES_MAPLANG_215;
     * only the first pair differs.
     */
    private static int[] NFA_MOVES_MAPLANG_385 = NFA_MOVES_MAPLANG_385_init();

    private static int[] NFA_MOVES_MAPLANG_385_init() {
        final int[] moves = new int[16];
        moves[0] = 0x22;
        moves[1] = 0x22;
        moves[2] = 0x2f;
        moves[3] = 0x2f;
        moves[4] = 0x5c;
        moves[5] = 0x5c;
        moves[6] = 0x62;
        moves[7] = 0x62;
        moves[8] = 0x66;
        moves[9] = 0x66;
        moves[10] = 0x6e;
        moves[11] = 0x6e;
        moves[12] = 0x72;
        moves[13] = 0x72;
        moves[14] = 0x74;
        moves[15] = 0x74;
        return moves;
    }

    static int NFA_MAPLANG_385(final int ch, final BitSet nextStates) {
        int temp;
        // Same binary-search test as 215; an accepted escape returns to the string body 15.
        if ((temp = Arrays.binarySearch(NFA_MOVES_MAPLANG_385, ch)) >= 0 || temp % 2 == 0) nextStates.set(15);  /* 15, escaped char */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_386(final int ch, final BitSet nextStates) {
        if (ch == 0x5b || ch == 0x5b) return 10;
        return 0x7fffffff;
    }

    /**
     * Closing quote right after an opening single quote completes kind 51.
     */
    static int NFA_MAPLANG_387(final int ch, final BitSet nextStates) {
        if (ch == 0x27 || ch == 0x27) return 51;
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_388(final int ch, final BitSet nextStates) {
        if (ch == 102 || ch == 70) nextStates.set(246);  /* 246, [fF] */
        return 0x7fffffff;
    }

    static int NFA_MAPLANG_391(final int ch, final BitSet nextStates) {
        if (ch == 0x3a || ch == 0x3a) return 12;
        return 0x7fffffff;
    }

    /**
     * First fraction digit after '.', completing kind 45 and continuing in 14. A '.' with no digit
     * after it completes nothing, so for "1." the match is "1" and the '.' is given back.
     */
    static int NFA_MAPLANG_392(final int ch, final BitSet nextStates) {
        if (ch >= 48 && ch <= 57) {
            nextStates.set(14);  /* 14, [0-9] */
            return 45;
        }
        return 0x7fffffff;
    }

    @SuppressWarnings("unchecked")
    private static final ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_MAPLANG_init() {
        // Maps each state index to its function; the array has 400 slots and only the listed
        // indexes are filled. Every index any function passes to nextStates.set must have an entry
        // here, otherwise moveNfa_MAPLANG fetches null and throws NullPointerException.
        final ToIntBiFunction<Integer, BitSet>[] functions = new ToIntBiFunction[400];
        functions[0] = JSONLexer::NFA_COMPOSITE_MAPLANG_0;
        functions[1] = JSONLexer::NFA_COMPOSITE_MAPLANG_1;
        functions[2] = JSONLexer::NFA_COMPOSITE_MAPLANG_2;
        functions[3] = JSONLexer::NFA_COMPOSITE_MAPLANG_3;
        functions[4] = JSONLexer::NFA_COMPOSITE_MAPLANG_4;
        functions[5] = JSONLexer::NFA_COMPOSITE_MAPLANG_5;
        functions[6] = JSONLexer::NFA_COMPOSITE_MAPLANG_6;
        functions[7] = JSONLexer::NFA_COMPOSITE_MAPLANG_7;
        functions[8] = JSONLexer::NFA_COMPOSITE_MAPLANG_8;
        functions[9] = JSONLexer::NFA_COMPOSITE_MAPLANG_9;
        functions[10] = JSONLexer::NFA_COMPOSITE_MAPLANG_10;
        functions[11] = JSONLexer::NFA_COMPOSITE_MAPLANG_11;
        functions[12] = JSONLexer::NFA_COMPOSITE_MAPLANG_12;
        functions[13] = JSONLexer::NFA_COMPOSITE_MAPLANG_13;
        functions[14] = JSONLexer::NFA_COMPOSITE_MAPLANG_14;
        functions[15] = JSONLexer::NFA_COMPOSITE_MAPLANG_15;
        functions[16] = JSONLexer::NFA_COMPOSITE_MAPLANG_16;
        functions[17] = JSONLexer::NFA_COMPOSITE_MAPLANG_17;
        functions[18] = JSONLexer::NFA_COMPOSITE_MAPLANG_18;
        functions[19] = JSONLexer::NFA_COMPOSITE_MAPLANG_19;
        functions[25] = JSONLexer::NFA_MAPLANG_25;
        functions[32] = JSONLexer::NFA_MAPLANG_32;
        functions[33] = JSONLexer::NFA_MAPLANG_33;
        functions[35] = JSONLexer::NFA_MAPLANG_35;
        functions[36] = JSONLexer::NFA_MAPLANG_36;
        functions[41] = JSONLexer::NFA_MAPLANG_41;
        functions[44] = JSONLexer::NFA_MAPLANG_44;
        functions[51] = JSONLexer::NFA_MAPLANG_51;
        functions[55] = JSONLexer::NFA_MAPLANG_55;
        functions[57] = JSONLexer::NFA_MAPLANG_57;
        functions[58] = JSONLexer::NFA_MAPLANG_58;
        functions[70] = JSONLexer::NFA_MAPLANG_70;
        functions[79] = JSONLexer::NFA_MAPLANG_79;
        functions[80] = JSONLexer::NFA_MAPLANG_80;
        functions[88] = JSONLexer::NFA_MAPLANG_88;
        functions[91] = JSONLexer::NFA_MAPLANG_91;
        functions[93] = JSONLexer::NFA_MAPLANG_93;
        functions[96] = JSONLexer::NFA_MAPLANG_96;
        functions[97] = JSONLexer::NFA_MAPLANG_97;
        functions[100] = JSONLexer::NFA_MAPLANG_100;
        functions[104] = JSONLexer::NFA_MAPLANG_104;
        functions[116] = JSONLexer::NFA_MAPLANG_116;
        functions[117] = JSONLexer::NFA_MAPLANG_117;
        functions[126] = JSONLexer::NFA_MAPLANG_126;
        functions[130] = JSONLexer::NFA_MAPLANG_130;
        functions[132] = JSONLexer::NFA_MAPLANG_132;
        functions[139] = JSONLexer::NFA_MAPLANG_139;
        functions[142] = JSONLexer::NFA_MAPLANG_142;
        functions[146] = JSONLexer::NFA_MAPLANG_146;
        functions[147] = JSONLexer::NFA_MAPLANG_147;
        functions[153] = JSONLexer::NFA_MAPLANG_153;
        functions[158] = JSONLexer::NFA_MAPLANG_158;
        functions[167] = JSONLexer::NFA_MAPLANG_167;
        functions[168] = JSONLexer::NFA_MAPLANG_168;
        functions[171] = JSONLexer::NFA_MAPLANG_171;
        functions[175] = JSONLexer::NFA_MAPLANG_175;
        functions[177] = JSONLexer::NFA_MAPLANG_177;
        functions[178] = JSONLexer::NFA_MAPLANG_178;
        functions[179] = JSONLexer::NFA_MAPLANG_179;
        functions[180] = JSONLexer::NFA_MAPLANG_180;
        functions[188] = JSONLexer::NFA_MAPLANG_188;
        functions[196] = JSONLexer::NFA_MAPLANG_196;
        functions[202] = JSONLexer::NFA_MAPLANG_202;
        functions[207] = JSONLexer::NFA_MAPLANG_207;
        functions[208] = JSONLexer::NFA_MAPLANG_208;
        functions[209] = JSONLexer::NFA_MAPLANG_209;
        functions[211] = JSONLexer::NFA_MAPLANG_211;
        functions[213] = JSONLexer::NFA_MAPLANG_213;
        functions[215] = JSONLexer::NFA_MAPLANG_215;
        functions[216] = JSONLexer::NFA_MAPLANG_216;
        functions[218] = JSONLexer::NFA_MAPLANG_218;
        functions[220] = JSONLexer::NFA_MAPLANG_220;
        functions[224] = JSONLexer::NFA_MAPLANG_224;
        functions[228] = JSONLexer::NFA_MAPLANG_228;
        functions[236] = JSONLexer::NFA_MAPLANG_236;
        functions[237] = JSONLexer::NFA_MAPLANG_237;
        functions[238] = JSONLexer::NFA_MAPLANG_238;
        functions[240] = JSONLexer::NFA_MAPLANG_240;
        functions[246] = JSONLexer::NFA_MAPLANG_246;
        functions[247] = JSONLexer::NFA_MAPLANG_247;
        functions[254] = JSONLexer::NFA_MAPLANG_254;
        functions[268] = JSONLexer::NFA_MAPLANG_268;
        functions[269] = JSONLexer::NFA_MAPLANG_269;
        functions[276] = JSONLexer::NFA_MAPLANG_276;
        functions[277] = JSONLexer::NFA_MAPLANG_277;
        functions[280] = JSONLexer::NFA_MAPLANG_280;
        functions[282] = JSONLexer::NFA_MAPLANG_282;
        functions[287] = JSONLexer::NFA_MAPLANG_287;
        functions[288] = JSONLexer::NFA_MAPLANG_288;
        functions[292] = JSONLexer::NFA_MAPLANG_292;
        functions[293] = JSONLexer::NFA_MAPLANG_293;
        functions[295] = JSONLexer::NFA_MAPLANG_295;
        functions[302] = JSONLexer::NFA_MAPLANG_302;
        functions[303] = JSONLexer::NFA_MAPLANG_303;
        functions[304] = JSONLexer::NFA_MAPLANG_304;
        functions[305] = JSONLexer::NFA_MAPLANG_305;
        functions[307] = JSONLexer::NFA_MAPLANG_307;
        functions[310] = JSONLexer::NFA_MAPLANG_310;
        functions[314] = JSONLexer::NFA_MAPLANG_314;
        functions[319] = JSONLexer::NFA_MAPLANG_319;
        functions[323] = JSONLexer::NFA_MAPLANG_323;
        functions[324] = JSONLexer::NFA_MAPLANG_324;
        functions[332] = JSONLexer::NFA_MAPLANG_332;
        functions[340] = JSONLexer::NFA_MAPLANG_340;
        functions[343] = JSONLexer::NFA_MAPLANG_343;
        functions[346] = JSONLexer::NFA_MAPLANG_346;
        functions[348] = JSONLexer::NFA_MAPLANG_348;
        functions[349] = JSONLexer::NFA_MAPLANG_349;
        functions[361] = JSONLexer::NFA_MAPLANG_361;
        functions[366] = JSONLexer::NFA_MAPLANG_366;
        functions[375] = JSONLexer::NFA_MAPLANG_375;
        functions[379] = JSONLexer::NFA_MAPLANG_379;
        functions[380] = JSONLexer::NFA_MAPLANG_380;
        functions[382] = JSONLexer::NFA_MAPLANG_382;
        functions[385] = JSONLexer::NFA_MAPLANG_385;
        functions[386] = JSONLexer::NFA_MAPLANG_386;
        functions[387] = JSONLexer::NFA_MAPLANG_387;
        functions[388] = JSONLexer::NFA_MAPLANG_388;
        functions[391] = JSONLexer::NFA_MAPLANG_391;
        functions[392] = JSONLexer::NFA_MAPLANG_392;
        return functions;
    }
    /**
     * Built once when the class loads and shared by every lexer; the functions are static and only
     * write into the BitSet they are given.
     */
    private static ToIntBiFunction<Integer, BitSet>[] NFA_FUNCTIONS_MAPLANG = NFA_FUNCTIONS_MAPLANG_init();
    /**
     * Runs the automaton from start state 11, one character per round: each active state reports a
     * kind and adds successors. A round's lowest kind, if any, replaces matchedKind with
     * matchedPos at that character's index, so the last accepting round wins. The scan stops when
     * no state survives or the input ends.
     */
    private final void moveNfa_MAPLANG() {
        charsRead = 0;
        kind = 0x7fffffff;

        for (;;) {
            currentStates.clear();
            // The first round uses curChar, already obtained by nextToken from beginToken; later
            // rounds read a fresh character.
            if (charsRead == 0) {
                currentStates.set(11);  /* 11, start state */
            } else {
                currentStates.or(nextStates);
                final int retval = input_stream.readChar();
                // End of input: stop before counting, so charsRead covers only characters actually
                // read.
                if (retval < 0) {
                    break;
                }
                curChar = retval;
            }
            nextStates.clear();

            // States are visited in ascending order; order has no effect, since results combine
            // through min and set union.
            for (int nextActive = currentStates.nextSetBit(0); nextActive != -1; nextActive = currentStates.nextSetBit(nextActive + 1)) {
                final ToIntBiFunction<Integer, BitSet> func = NFA_FUNCTIONS_MAPLANG[nextActive];
                final int returnedKind = func.applyAsInt(curChar, nextStates);
                kind = Math.min(returnedKind, kind);
            }
            // kind is reset after an accepting round so the next round records only what it
            // completes itself.
            if (kind != 0x7fffffff) {
                matchedKind = kind;
                matchedPos = charsRead;
                kind = 0x7fffffff;
            }
            // Counted before the emptiness test, so the character that ended every state is
            // included in charsRead and later given back by nextToken's backup.
            charsRead++;
            if (nextStates.isEmpty()) {
                break;
            }
        }
    }

}
