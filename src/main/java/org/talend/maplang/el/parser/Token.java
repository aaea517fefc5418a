package org.talend.maplang.el.parser;

/**
 * A token read by {@link ExprLangLexer}: its type, its image and its span in the parsed content
 * (1-based lines and columns, end inclusive). The lexer links each token to the one before and the
 * one after it.
 */
public class Token implements ExprLangConstants {

    private TokenType type;

    private String image;

    private String inputSource;

    private int beginLine;

    private int beginColumn;

    private int endLine;

    private int endColumn;

    private boolean unparsed;

    private Token next;

    private Token nextToken;

    private Token previousToken;

    public Token(TokenType type, String image, String inputSource) {
        this.type = type;
        this.image = image;
        this.inputSource = inputSource;
    }

    /**
     * Called by the lexer for every token it matches.
     */
    public static Token newToken(TokenType type, String image, ExprLangLexer lexer) {
        return new Token(type, image, lexer.getInputSource());
    }

    public TokenType getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getInputSource() {
        return inputSource;
    }

    public int getBeginLine() {
        return beginLine;
    }

    public void setBeginLine(int beginLine) {
        this.beginLine = beginLine;
    }

    public int getBeginColumn() {
        return beginColumn;
    }

    public void setBeginColumn(int beginColumn) {
        this.beginColumn = beginColumn;
    }

    public int getEndLine() {
        return endLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public int getEndColumn() {
        return endColumn;
    }

    public void setEndColumn(int endColumn) {
        this.endColumn = endColumn;
    }

    /**
     * True for tokens the lexer hands over without the parser reading them (special tokens).
     */
    public boolean isUnparsed() {
        return unparsed;
    }

    public void setUnparsed(boolean unparsed) {
        this.unparsed = unparsed;
    }

    /**
     * The next token in the parser's look-ahead chain.
     */
    public Token getNext() {
        return next;
    }

    public void setNext(Token next) {
        this.next = next;
    }

    /**
     * The next token in the lexer's chain.
     */
    public Token getNextToken() {
        return nextToken;
    }

    public void setNextToken(Token nextToken) {
        this.nextToken = nextToken;
    }

    public Token getPreviousToken() {
        return previousToken;
    }

    public void setPreviousToken(Token previousToken) {
        this.previousToken = previousToken;
    }

    /**
     * The span of this token.
     */
    public Range getRange() {
        return new Range(beginLine, beginColumn, endLine, endColumn);
    }

    @Override
    public String toString() {
        return image;
    }
}
