package org.talend.maplang.el.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.talend.maplang.el.parser.internal.ParseExceptionDetails;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Recursive-descent parser of the expression language over the tokens of {@link ExprLangLexer}.
 * <p>
 * Grammar (words are matched case-insensitively on path tokens, since the lexer has no keyword
 * tokens):
 *
 * <pre>
 * script         := statement (';' statement)* [';'] EOF
 * statement      := (HPATH | VARIABLE) '=' expression | expression
 * expression     := and (('||' | or) and)*                   OR, flat
 * and            := comparison (('&amp;&amp;' | and) comparison)*    AND, flat
 * comparison     := additive (compOp additive | customOp)*   binary, left-associative
 * customOp       := op [additive [op2 additive]]             FUNCTION_CALL named by CustomOperators
 * additive       := multiplicative (('+' | '-') multiplicative | signedNumber)*
 * multiplicative := unary (('*' | '/' | '%') unary)*
 * unary          := ('!' | not) unary | '-' unary | primary
 * primary        := literal | true | false | null | '(' expression ')' | '{' statements '}'
 *                 | '[' [expression (',' expression)*] ']' | if | switch
 *                 | name [':' name] '(' [expression (',' expression)*] ')' | HPATH | VARIABLE
 * if             := if '(' expression ')' [then] statement (elseif '(' expression ')' [then] statement)*
 *                   [else statement]
 * switch         := switch '(' expression ')' '{' (case expression ':' caseBody | default ':' statement)* '}'
 * caseBody       := '{' statements '}' | statement (';' statement)*
 * </pre>
 *
 * A signed number glued to the operand before it (<code>a-1</code> is read as a path and the
 * literal -1) is a subtraction. Unary minus on anything else gives <code>0 - x</code>.
 * <p>
 * A language built on this one (DSQL) subclasses the parser with its own token source and extends
 * the rules through the protected methods.
 */
public class ExprLangParser implements ExprLangConstants {

    private static final String[] RESERVED_WORDS = { "if", "then", "elseif", "else", "switch", "case", "default", "and",
            "or", "not" };

    private final Supplier<? extends Token> tokenSource;

    /**
     * Tokens read from the source but not consumed yet.
     */
    private final List<Token> lookahead = new ArrayList<>();

    /**
     * The real token that ended a run of invalid characters: the lexer links it to the invalid
     * token instead of returning it.
     */
    private Token pendingToken;

    private Token lastConsumedToken;

    private ParsingContext parsingContext = new ParsingContext();

    private ELNodeFactory nodeFactory = ELNode::new;

    private DslContent dslContent;

    public ExprLangParser(Reader reader) {
        this(new ExprLangLexer(reader));
    }

    public ExprLangParser(ExprLangLexer lexer) {
        this(lexer::getNextToken);
    }

    /**
     * @param tokenSource gives the tokens one after the other, then EOF tokens
     */
    protected ExprLangParser(Supplier<? extends Token> tokenSource) {
        this.tokenSource = tokenSource;
    }

    public ParsingContext getParsingContext() {
        return parsingContext;
    }

    public void setParsingContext(ParsingContext parsingContext) {
        this.parsingContext = parsingContext;
    }

    public void setELNodeFactory(ELNodeFactory nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    public DslContent getDslContent() {
        return dslContent;
    }

    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    /**
     * The token, what was expected and the range of a syntax error thrown by this parser.
     */
    public ParseExceptionDetails getExceptionDetails(ParseException e) {
        return new ParseExceptionDetails(e.getCurrentToken(), e.getExpected());
    }

    /////////////////////////////////////////////////////////
    //        Entry points
    /////////////////////////////////////////////////////////

    /**
     * Parses a whole script: one or more statements separated by ';'.
     *
     * @return a ROOT node holding the content and one child: the statement, or an EXPR_BLOCK of
     *         the statements when there are several (as a script prints back between braces)
     */
    public ELNode parse() throws ParseException {
        ELNode root = new ELNode(dslContent);
        Token begin = getToken(0);
        ELNode block = createNode(ELNodeType.EXPR_BLOCK, null);
        statements(block);
        if (!block.hasChildren()) {
            throw error(expressionText());
        }
        setRange(block, begin, lastConsumedToken);
        expect(TokenType.EOF, quote(TokenType.SEMICOLON));
        root.addChild(block.hasSingleChild() ? block.getFirstChild() : block);
        return root;
    }

    /**
     * Parses a single expression that must make the whole input and adds it to the parent.
     */
    public void valueExpr(ELNode parent) throws ParseException {
        parent.addChild(expression());
        expect(TokenType.EOF);
    }

    /////////////////////////////////////////////////////////
    //        Statements
    /////////////////////////////////////////////////////////

    /**
     * Adds statements separated by ';' to the parent, up to a token that starts none.
     */
    protected void statements(ELNode parent) throws ParseException {
        skipSemicolons();
        while (!at(TokenType.EOF) && !at(TokenType.RIGHT_CURLY_BRACKET)) {
            parent.addChild(statement());
            if (!at(TokenType.SEMICOLON)) {
                break;
            }
            skipSemicolons();
        }
    }

    private void skipSemicolons() throws ParseException {
        while (at(TokenType.SEMICOLON)) {
            consume();
        }
    }

    protected ELNode statement() throws ParseException {
        if ((at(TokenType.HPATH) || at(TokenType.VARIABLE)) && getToken(1).getType() == TokenType.EQ_1) {
            return assignment();
        }
        return expression();
    }

    protected ELNode assignment() throws ParseException {
        Token target = consume();
        ELNode targetNode = createNode(target.getType() == TokenType.VARIABLE ? ELNodeType.VARIABLE : ELNodeType.HPATH,
                target.getImage(), target, target);
        Token operator = consume();
        ELNode assignNode = createNode(ELNodeType.ASSIGN, null, operator, operator);
        assignNode.addChild(targetNode);
        assignNode.addChild(expression());
        return assignNode;
    }

    /////////////////////////////////////////////////////////
    //        Operators
    /////////////////////////////////////////////////////////

    protected ELNode expression() throws ParseException {
        return orExpr();
    }

    protected ELNode orExpr() throws ParseException {
        return logicalExpr(TokenType.OR, ELNodeType.OR);
    }

    protected ELNode andExpr() throws ParseException {
        return logicalExpr(TokenType.AND, ELNodeType.AND);
    }

    /**
     * Operands of one logical operator in a row go under one node. The operator is the symbol or
     * its word (and, or).
     */
    private ELNode logicalExpr(TokenType operatorType, ELNodeType nodeType) throws ParseException {
        ELNode first = operatorType == TokenType.OR ? andExpr() : comparisonExpr();
        String word = operatorType == TokenType.OR ? "or" : "and";
        if (!at(operatorType) && !isWord(getToken(0), word)) {
            return first;
        }
        Token operator = getToken(0);
        ELNode node = createNode(nodeType, null, operator, operator);
        node.addChild(first);
        while (at(operatorType) || isWord(getToken(0), word)) {
            consume();
            node.addChild(operatorType == TokenType.OR ? andExpr() : comparisonExpr());
        }
        return node;
    }

    protected ELNode comparisonExpr() throws ParseException {
        ELNode left = additiveExpr();
        for (;;) {
            ELNodeType type = comparisonType(getToken(0).getType());
            if (type != null) {
                Token operator = consume();
                left = binaryNode(type, operator, left, additiveExpr());
                continue;
            }
            String customOperator = matchCustomOperator();
            if (customOperator == null) {
                return left;
            }
            left = customOperation(customOperator, left);
        }
    }

    private static ELNodeType comparisonType(TokenType tokenType) {
        switch (tokenType) {
        case EQ_1:
        case EQ_2:
            return ELNodeType.EQUAL;
        case NE:
            return ELNodeType.NOT_EQUAL;
        case GT:
            return ELNodeType.GREATER_THAN;
        case GE:
            return ELNodeType.GREATER_OR_EQUAL;
        case LT:
            return ELNodeType.LOWER_THAN;
        case LE:
            return ELNodeType.LOWER_OR_EQUAL;
        default:
            return null;
        }
    }

    /**
     * The longest custom operator whose words follow, or null.
     */
    protected String matchCustomOperator() throws ParseException {
        CustomOperators customOperators = parsingContext.getCustomOperators();
        if (customOperators == null || !at(TokenType.HPATH)) {
            return null;
        }
        String match = null;
        int matchLength = 0;
        for (String operator : customOperators.getAllOperators()) {
            int length = customOperators.getNbrOfCustomOp(operator, 0);
            if (length > matchLength && wordsFollow(operator, 0)) {
                match = operator;
                matchLength = length;
            }
        }
        return match;
    }

    /**
     * Tells whether the words of the operator follow from the look-ahead position on.
     */
    private boolean wordsFollow(String operator, int position) throws ParseException {
        String[] words = operator.split(" ");
        for (int i = 0; i < words.length; i++) {
            if (!isWord(getToken(position + i), words[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads a custom operator after its first operand: <code>x like p</code>, <code>x in [..]</code>,
     * <code>x between a and b</code>, <code>x exists</code>.
     */
    protected ELNode customOperation(String operator, ELNode firstOperand) throws ParseException {
        CustomOperators customOperators = parsingContext.getCustomOperators();
        Token begin = getToken(0);
        consumeWords(operator);
        ELNode node = createNode(ELNodeType.FUNCTION_CALL, customOperators.getCustomOpFunctionName(operator), begin,
                lastConsumedToken);
        node.addChild(firstOperand);
        if (customOperators.isUnaryOperator(operator)) {
            return node;
        }
        node.addChild(additiveExpr());
        if (customOperators.isTernaryOperator(operator)) {
            expectWords(customOperators.getOperator(operator, 1));
            node.addChild(additiveExpr());
        } else if (customOperators.isBinaryTernaryOperator(operator)
                && wordsFollow(customOperators.getOperator(operator, 1), 0)) {
            consumeWords(customOperators.getOperator(operator, 1));
            node.addChild(additiveExpr());
        }
        return node;
    }

    private void consumeWords(String operator) throws ParseException {
        for (int i = 0; i < operator.split(" ").length; i++) {
            consume();
        }
    }

    private void expectWords(String operator) throws ParseException {
        if (!wordsFollow(operator, 0)) {
            throw error("'" + operator + "'");
        }
        consumeWords(operator);
    }

    protected ELNode additiveExpr() throws ParseException {
        ELNode left = multiplicativeExpr();
        for (;;) {
            Token token = getToken(0);
            if (at(TokenType.PLUS) || at(TokenType.MINUS)) {
                consume();
                left = binaryNode(at(token, TokenType.PLUS) ? ELNodeType.PLUS : ELNodeType.MINUS, token, left,
                        multiplicativeExpr());
            } else if (isSignedNumber(token)) {
                // "a-1" is read as a path and the literal -1: split the sign off as the operator
                consume();
                ELNode literal = createNode(literalType(token.getType()), token.getImage().substring(1));
                literal.setRange(token.getBeginLine(), token.getBeginColumn() + 1, token.getEndLine(),
                        token.getEndColumn());
                ELNode minus = createNode(ELNodeType.MINUS, null);
                minus.setRange(token.getBeginLine(), token.getBeginColumn(), token.getBeginLine(),
                        token.getBeginColumn());
                minus.addChild(left);
                minus.addChild(multiplicativeRest(literal));
                left = minus;
            } else {
                return left;
            }
        }
    }

    private boolean isSignedNumber(Token token) {
        ELNodeType type = literalType(token.getType());
        return type != null && type != ELNodeType.STRING_LITERAL && type != ELNodeType.BYTES_LITERAL
                && token.getImage().startsWith("-");
    }

    protected ELNode multiplicativeExpr() throws ParseException {
        return multiplicativeRest(unaryExpr());
    }

    private ELNode multiplicativeRest(ELNode first) throws ParseException {
        ELNode left = first;
        for (;;) {
            ELNodeType type;
            if (at(TokenType.STAR)) {
                type = ELNodeType.MULTIPLY;
            } else if (at(TokenType.SLASH)) {
                type = ELNodeType.DIVIDE;
            } else if (at(TokenType.MOD)) {
                type = ELNodeType.MODULO;
            } else {
                return left;
            }
            Token operator = consume();
            left = binaryNode(type, operator, left, unaryExpr());
        }
    }

    protected ELNode unaryExpr() throws ParseException {
        if (at(TokenType.NOT) || isWord(getToken(0), "not")) {
            Token operator = consume();
            ELNode node = createNode(ELNodeType.NOT, null, operator, operator);
            node.addChild(unaryExpr());
            return node;
        }
        if (at(TokenType.MINUS)) {
            Token operator = consume();
            ELNode zero = createNode(ELNodeType.INTEGER_LITERAL, "0", operator, operator);
            return binaryNode(ELNodeType.MINUS, operator, zero, unaryExpr());
        }
        return primaryExpr();
    }

    private ELNode binaryNode(ELNodeType type, Token operator, ELNode left, ELNode right) {
        ELNode node = createNode(type, null, operator, operator);
        node.addChild(left);
        node.addChild(right);
        return node;
    }

    /////////////////////////////////////////////////////////
    //        Operands
    /////////////////////////////////////////////////////////

    protected ELNode primaryExpr() throws ParseException {
        Token token = getToken(0);
        ELNodeType literalType = literalType(token.getType());
        if (literalType != null) {
            consume();
            return createNode(literalType, token.getImage(), token, token);
        }
        switch (token.getType()) {
        case LEFT_PAREN:
            consume();
            ELNode node = expression();
            expect(TokenType.RIGHT_PAREN);
            return node;
        case LEFT_CURLY_BRACKET:
            return block();
        case LEFT_SQ_BRACKET:
            return array();
        case VARIABLE:
            consume();
            return createNode(ELNodeType.VARIABLE, token.getImage(), token, token);
        case HPATH:
            return pathOrKeyword();
        default:
            throw error(expressionText());
        }
    }

    /**
     * Reads what starts with a path token: a boolean or null literal, an if or a switch, a
     * function call or a path.
     */
    protected ELNode pathOrKeyword() throws ParseException {
        Token token = getToken(0);
        TokenType nextType = getToken(1).getType();
        if (isWord(token, DSELConstants.TRUE) || isWord(token, DSELConstants.FALSE)) {
            consume();
            return createNode(ELNodeType.BOOLEAN_LITERAL, token.getImage().toLowerCase(), token, token);
        }
        if (isWord(token, DSELConstants.NULL)) {
            consume();
            return createNode(ELNodeType.NULL_LITERAL, DSELConstants.NULL, token, token);
        }
        if (isWord(token, DSELConstants.IF) && nextType == TokenType.LEFT_PAREN) {
            return ifThenElse();
        }
        if (isWord(token, "switch") && nextType == TokenType.LEFT_PAREN) {
            return switchCases();
        }
        if (nextType == TokenType.LEFT_PAREN) {
            consume();
            return functionCall(token.getImage(), token);
        }
        if (nextType == TokenType.COLON && getToken(2).getType() == TokenType.HPATH
                && getToken(3).getType() == TokenType.LEFT_PAREN) {
            // name space call such as java:call(...)
            consume();
            consume();
            return functionCall(token.getImage() + ':' + consume().getImage(), token);
        }
        if (isReservedWord(token)) {
            throw error(expressionText());
        }
        consume();
        return createNode(ELNodeType.HPATH, token.getImage(), token, token);
    }

    protected boolean isReservedWord(Token token) {
        for (String word : RESERVED_WORDS) {
            if (isWord(token, word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the arguments of a call whose name was consumed.
     */
    protected ELNode functionCall(String name, Token begin) throws ParseException {
        ELNode node = createNode(ELNodeType.FUNCTION_CALL, name);
        expect(TokenType.LEFT_PAREN);
        expressionList(node, TokenType.RIGHT_PAREN);
        setRange(node, begin, lastConsumedToken);
        return node;
    }

    protected ELNode array() throws ParseException {
        Token begin = consume();
        ELNode node = createNode(ELNodeType.ARRAY, null);
        expressionList(node, TokenType.RIGHT_SQ_BRACKET);
        setRange(node, begin, lastConsumedToken);
        return node;
    }

    /**
     * Adds expressions separated by ',' to the parent, then reads the closing token.
     */
    private void expressionList(ELNode parent, TokenType closingType) throws ParseException {
        if (!at(closingType)) {
            parent.addChild(expression());
            while (at(TokenType.COMMA)) {
                consume();
                parent.addChild(expression());
            }
        }
        expect(closingType, quote(TokenType.COMMA));
    }

    protected ELNode block() throws ParseException {
        Token begin = expect(TokenType.LEFT_CURLY_BRACKET);
        ELNode node = createNode(ELNodeType.EXPR_BLOCK, null);
        statements(node);
        expect(TokenType.RIGHT_CURLY_BRACKET, quote(TokenType.SEMICOLON));
        setRange(node, begin, lastConsumedToken);
        return node;
    }

    /**
     * IF_THEN_ELSE(CONDITION(c1), THEN(s1), [CONDITION(c2), THEN(s2)]..., [ELSE(s)]).
     */
    protected ELNode ifThenElse() throws ParseException {
        Token begin = consume();
        ELNode node = createNode(ELNodeType.IF_THEN_ELSE, null);
        do {
            node.addChild(condition());
            if (isWord(getToken(0), DSELConstants.THEN)) {
                consume();
            }
            node.addChild(wrap(ELNodeType.THEN, getToken(0), statement()));
        } while (acceptWord(DSELConstants.ELSEIF));
        if (isWord(getToken(0), DSELConstants.ELSE)) {
            Token elseToken = consume();
            node.addChild(wrap(ELNodeType.ELSE, elseToken, statement()));
        }
        setRange(node, begin, lastConsumedToken);
        return node;
    }

    /**
     * SWITCH(CONDITION(x), CASE(value, EXPR_BLOCK(statements...))..., [DEFAULT(s)]).
     */
    protected ELNode switchCases() throws ParseException {
        Token begin = consume();
        ELNode node = createNode(ELNodeType.SWITCH, null);
        node.addChild(condition());
        expect(TokenType.LEFT_CURLY_BRACKET);
        for (;;) {
            Token token = getToken(0);
            if (acceptWord("case")) {
                ELNode caseNode = createNode(ELNodeType.CASE, null);
                caseNode.addChild(expression());
                expect(TokenType.COLON);
                caseNode.addChild(caseBody());
                setRange(caseNode, token, lastConsumedToken);
                node.addChild(caseNode);
            } else if (acceptWord("default")) {
                expect(TokenType.COLON);
                node.addChild(wrap(ELNodeType.DEFAULT, token, statement()));
            } else {
                break;
            }
        }
        expect(TokenType.RIGHT_CURLY_BRACKET, "'case'", "'default'");
        setRange(node, begin, lastConsumedToken);
        return node;
    }

    private ELNode caseBody() throws ParseException {
        if (at(TokenType.LEFT_CURLY_BRACKET)) {
            return block();
        }
        Token begin = getToken(0);
        ELNode body = createNode(ELNodeType.EXPR_BLOCK, null);
        body.addChild(statement());
        while (at(TokenType.SEMICOLON)) {
            skipSemicolons();
            if (at(TokenType.RIGHT_CURLY_BRACKET) || isWord(getToken(0), "case") || isWord(getToken(0), "default")) {
                break;
            }
            body.addChild(statement());
        }
        setRange(body, begin, lastConsumedToken);
        return body;
    }

    /**
     * CONDITION(expression) from '(' expression ')'.
     */
    private ELNode condition() throws ParseException {
        Token begin = expect(TokenType.LEFT_PAREN);
        ELNode expression = expression();
        expect(TokenType.RIGHT_PAREN);
        ELNode node = createNode(ELNodeType.CONDITION, null, begin, lastConsumedToken);
        node.addChild(expression);
        return node;
    }

    private ELNode wrap(ELNodeType type, Token begin, ELNode child) {
        ELNode node = createNode(type, null, begin, lastConsumedToken);
        node.addChild(child);
        return node;
    }

    /**
     * The literal node type of a token type, or null.
     */
    protected static ELNodeType literalType(TokenType tokenType) {
        switch (tokenType) {
        case STRING_LITERAL:
            return ELNodeType.STRING_LITERAL;
        case INTEGER_LITERAL:
            return ELNodeType.INTEGER_LITERAL;
        case LONG_LITERAL:
            return ELNodeType.LONG_LITERAL;
        case DECIMAL_LITERAL:
            return ELNodeType.DECIMAL_LITERAL;
        case DOUBLE_LITERAL:
            return ELNodeType.DOUBLE_LITERAL;
        case FLOAT_LITERAL:
            return ELNodeType.FLOAT_LITERAL;
        case BYTES_LITERAL:
            return ELNodeType.BYTES_LITERAL;
        default:
            return null;
        }
    }

    /////////////////////////////////////////////////////////
    //        Nodes
    /////////////////////////////////////////////////////////

    protected ELNode createNode(ELNodeType type, String image) {
        return nodeFactory.createNode(type, image);
    }

    protected ELNode createNode(ELNodeType type, String image, Token begin, Token end) {
        ELNode node = createNode(type, image);
        setRange(node, begin, end);
        return node;
    }

    protected static void setRange(ELNode node, Token begin, Token end) {
        node.setRange(begin.getBeginLine(), begin.getBeginColumn(), end.getEndLine(), end.getEndColumn());
    }

    /////////////////////////////////////////////////////////
    //        Tokens
    /////////////////////////////////////////////////////////

    /**
     * The token at the look-ahead position (0 is the next token to consume).
     */
    protected Token getToken(int position) throws ParseException {
        while (lookahead.size() <= position) {
            lookahead.add(readToken());
        }
        return lookahead.get(position);
    }

    private Token readToken() {
        if (!lookahead.isEmpty() && lookahead.get(lookahead.size() - 1).getType() == TokenType.EOF) {
            return lookahead.get(lookahead.size() - 1);
        }
        Token token;
        if (pendingToken != null) {
            token = pendingToken;
            pendingToken = null;
        } else {
            token = tokenSource.get();
            if (token.getType() == TokenType.INVALID) {
                pendingToken = token.getNextToken();
            }
        }
        return token;
    }

    /**
     * The last token consumed.
     */
    protected Token getLastConsumedToken() {
        return lastConsumedToken;
    }

    protected boolean at(TokenType type) throws ParseException {
        return getToken(0).getType() == type;
    }

    private static boolean at(Token token, TokenType type) {
        return token.getType() == type;
    }

    /**
     * Tells whether the token is a path token written as the word, in any case.
     */
    protected static boolean isWord(Token token, String word) {
        return token.getType() == TokenType.HPATH && token.getImage().equalsIgnoreCase(word);
    }

    private boolean acceptWord(String word) throws ParseException {
        if (isWord(getToken(0), word)) {
            consume();
            return true;
        }
        return false;
    }

    protected Token consume() throws ParseException {
        getToken(0);
        lastConsumedToken = lookahead.remove(0);
        return lastConsumedToken;
    }

    /**
     * Consumes a token of the type, or fails with that type and the other items as expected.
     */
    protected Token expect(TokenType type, String... otherExpected) throws ParseException {
        if (!at(type)) {
            List<String> expected = new ArrayList<>(Arrays.asList(otherExpected));
            expected.add(type == TokenType.EOF ? Messages.getMessage("ExprParserError.expected.end") //$NON-NLS-1$
                    : quote(type));
            throw error(expected.toArray(new String[expected.size()]));
        }
        return consume();
    }

    /**
     * A syntax error at the next token.
     */
    protected ParseException error(String... expected) throws ParseException {
        return newParseException(getToken(0), Arrays.asList(expected));
    }

    /**
     * Creates the exceptions this parser throws (a subclass may throw a subclass).
     */
    protected ParseException newParseException(Token token, List<String> expected) {
        return new ParseException(token, expected);
    }

    /**
     * The image of a token type between single quotes, e.g. ')' for RIGHT_PAREN.
     */
    protected static String quote(TokenType type) {
        return "'" + DSELConstants.get(type) + "'";
    }

    private static String expressionText() {
        return Messages.getMessage("ExprParserError.expected.expression"); //$NON-NLS-1$
    }
}
