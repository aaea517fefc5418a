/*
 * Holds one lexer token as mutable data: its type, its text, the name of its input source, its
 * span and links to neighbouring tokens. The constructor sets only the type, image and source, and
 * the positions stay 0 until their setters are called. JSONParser reads only the type, the image
 * and the begin position.
 */
package org.talend.maplang.mql.datum.json.impl.parser;

import org.talend.maplang.mql.datum.json.impl.parser.JSONConstants.TokenType;

/**
 * A token of the JSON lexer: its type, its text and where it starts and ends (lines and columns
 * from 1). Tokens are chained to the ones before and after them.
 */
public class Token {

    private TokenType type;

    private String image;

    private String inputSource;

    private int beginLine;

    private int beginColumn;

    private int endLine;

    private int endColumn;

    /**
     * next and nextToken are separate links with their own accessors; this class sets neither
     * itself.
     */
    private Token next;

    private Token nextToken;

    private Token previousToken;

    /**
     * A flag with no effect inside this class; only its accessors read or write it.
     */
    private boolean unparsed;

    public Token(TokenType type, String image, String inputSource) {
        this.type = type;
        this.image = image;
        this.inputSource = inputSource;
    }

    /**
     * Factory form that takes the source name from the lexer that produces the token.
     */
    public static Token newToken(TokenType type, String image, JSONLexer lexer) {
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

    public Token getNext() {
        return next;
    }

    public void setNext(Token next) {
        this.next = next;
    }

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

    public boolean isUnparsed() {
        return unparsed;
    }

    public void setUnparsed(boolean unparsed) {
        this.unparsed = unparsed;
    }

    @Override
    public String toString() {
        // Printing a token yields its text, so a token can be placed straight into a message.
        return image;
    }
}
