/*
 * Tests ExprParser set up with the DSL functions and custom operators of one shared interpreter
 * context. Each test gets a fresh parser from parser() and feeds it expression text. It then
 * checks the tree's prefix toString form, the types and images of chosen nodes, a round trip
 * through ELNodePrinter, or the message and location of the ExprLangException thrown for bad
 * input.
 */
package org.talend.maplang.el.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodePrinter;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * ExprParser as the interpreter sets it up: the context's functions and custom operators.
 */
class ExprLangParserTest {

    /**
     * Built once by ExprInterpreterImpl.initContext and shared by OPERATORS and every parser, so
     * parsing sees the same functions and operators as the interpreter.
     */
    private static final ExprLangContext CONTEXT = ExprInterpreterImpl.initContext(new ExprLangContext());

    /**
     * The same operator set is also given to ELNodePrinter in the round-trip test, so printing and
     * parsing agree on which names are operators.
     */
    private static final CustomOperatorsImpl OPERATORS = new CustomOperatorsImpl(CONTEXT);

    /**
     * A new parser on each call keeps one parse from carrying state into the next; both setters
     * run before parse is called.
     */
    private static ExprParser parser() {
        ExprParser parser = new ExprParser();
        parser.setDslFunctions(new ExprLangFunctions(CONTEXT));
        parser.setCustomOperators(OPERATORS);
        return parser;
    }

    /** Each construct gives the shape ExprEvalVisitorImpl reads (prefix print of the tree). */
    @Test
    void parsesEachConstructToTheVisitorShape() {
        // Each pair is the input and the expected toString of its root. Examples: "a-1 * 2" shows
        // that "-1" after an operand is a binary minus and that * binds tighter. "-a" becomes
        // subtraction from 0. Chained && collapse into one node with three children. Statements
        // split by ';' print as an unnamed parenthesized sequence. Backticks and comments are
        // dropped from the printed tree.
        String[][] cases = {
            { "a-1 * 2", "-(a,*(1,2))" },
            { "1 + 2 * 3 - 4 % x", "-(+(1,*(2,3)),%(4,x))" },
            { "a && b && c || !d", "||(&&(a,b,c),!(d))" },
            { "x between 1 and 2 AND y or NOT z", "||(&&(between(x,1,2),y),!(z))" },
            { "a == b != c <= -2", "<=(!=(==(a,b),c),-2)" },
            { "-a", "-(0,a)" },
            { "x = 1; $y = x + 1; $y;", "(=(x,1),=($y,+(x,1)),$y)" },
            { "IF (a > 1) 'x' ELSEIF (b) {c; d} ELSE e", "ifThenElse(if(>(a,1)),then('x'),if(b),then((c,d)),else(e))" },
            { "if (a) then 1 else if (b) 2", "ifThenElse(if(a),then(1),else(ifThenElse(if(b),then(2))))" },
            { "switch (x) { case 1: a case 2: b; c default: d }", "switch(if(x),case(1,a),case(2,(b,c)),default(d))" },
            { "x BETWEEN 1 AND 5 && y not between 2 and 3", "&&(between(x,1,5),notbetween(y,2,3))" },
            { "x in [1, 2] || x NOT IN ['a'] || s like 'a%'",
                    "||(isPresentIn(x,[..](1,2)),isNotPresentIn(x,[..]('a')),like(s,'a%'))" },
            { "s not like \"b%\"", "notlike(s,\"b%\")" },
            { "java:call(java:new('java.lang.StringBuilder'), 'append', 1)",
                    "java:call(java:new('java.lang.StringBuilder'),'append',1)" },
            { "/* comment */ concat(a.b[0], $v) // end", "concat(a.b[0],$v)" },
            { "concat('a\\\\', `x`)", "concat('a\\\\',x)" },
        };
        for (String[] c : cases) {
            // The input text is the failure label, so a failing case names itself.
            assertEquals(c[1], parser().parse(c[0]).toString(), c[0]);
        }
    }

    @Test
    void keywordsAndSignedLiteralsGiveTypedNodes() {
        // The root wraps the expression, hence getChild(0); "a-1" gives MINUS with an integer
        // child whose image is "1", not a literal "-1".
        ELNode minus = parser().parse("a-1").getChild(0);
        assertEquals(ELNodeType.MINUS, minus.getType());
        assertEquals(ELNodeType.INTEGER_LITERAL, minus.getChild(1).getType());
        assertEquals("1", minus.getChild(1).getImage());
        // Keywords ignore case: TRUE is stored with the image "true".
        ELNode or = parser().parse("TRUE || null").getChild(0);
        assertEquals(ELNodeType.BOOLEAN_LITERAL, or.getChild(0).getType());
        assertEquals("true", or.getChild(0).getImage());
        assertEquals(ELNodeType.NULL_LITERAL, or.getChild(1).getType());
        assertEquals(ELNodeType.VARIABLE, parser().parseValueExpr("$v").getChild(0).getType());
    }

    /** prettyPrint gives text that parses back to the same tree. */
    @ParameterizedTest
    @ValueSource(strings = {
        "(a + 1) * 2 - b / 3 % 4 >= 5 && !(c || d)",
        "x = 1; y = IF (x == 1) {'one'} ELSEIF (x == 2) 'two' ELSE concat('n', x); y",
        "SWITCH (a) { CASE 1 : 'a' CASE 2 : b = 1; b + 1 DEFAULT : null }",
        "x between 1 and 2 || x not in [1, -2.5] && s not like 'a%'",
        "java:call('java.lang.Math', 'max', 1L, 2.5d) + 0x1F",
    })
    void prettyPrintParsesBackToTheSameTree(String expression) {
        // The round trip parses, prints with the same operators, parses the printed text again and
        // compares the two trees with equals; the printed text labels a failure.
        ELNode tree = parser().parse(expression);
        String text = new ELNodePrinter().setCustomOperators(OPERATORS).prettyPrint(tree);
        assertEquals(tree, parser().parse(text), text);
    }

    /** The message comes from the bundle; line and column are those of the original text. */
    @Test
    void syntaxErrorReportsLineColumnAndMessage() {
        assertSyntaxError("a +\n  (b * )", 2, 8, "Syntax error: unexpected ')', expected an expression.");
        assertSyntaxError("f(a", 1, 4, "Syntax error: the expression ends too early, expected ',' or ')'.");
        // The backquoted name with a space is one identifier spanning columns 5 to 14, so the
        // second é lands at column 16 and is the unexpected token.
        assertSyntaxError("\u00e9 + `my field` \u00e9", 1, 16,
                "Syntax error: unexpected '\u00e9', expected ';' or the end of the expression.");
        // "x" 1, space 2, "between" 3 to 9, space 10, "1" 11, space 12, so "or" starts at column
        // 13.
        assertSyntaxError("x between 1 or 2", 1, 13, "Syntax error: unexpected 'or', expected 'and'.");
        assertSyntaxError("SWITCH (x) { 1 }", 1, 14, "Syntax error: unexpected '1', expected 'case' or 'default' or '}'.");
        // A single '|' is not a token, so it is reported as invalid characters at column 3.
        assertSyntaxError("a |b", 1, 3, "Syntax error: invalid character(s) '|'.");
        assertSyntaxError("", 1, 1, "Syntax error: the expression ends too early, expected an expression.");
    }

    /**
     * Checks three things: the bundle message, the begin location of the error range, and the
     * prefix of the full message, which carries the same line and column.
     */
    private static void assertSyntaxError(String expression, int line, int column, String message) {
        ExprLangException e = assertThrows(ExprLangException.class, () -> parser().parse(expression));
        assertEquals(message, e.getMessage());
        assertEquals(new Location(line, column), e.getRange().getBeginLocation());
        assertTrue(e.getFullMessage().startsWith("Error at line " + line + ", column " + column + ":"));
    }

    @Test
    void valueExpressionMustMakeTheWholeInputAndArraysGoOnlyToExtendedFunctions() {
        // In a value expression "a = 1" parses as the comparison ==, and a second statement after
        // ';' is rejected.
        assertEquals("==(a,1)", parser().parseValueExpr("a = 1").getChild(0).toString());
        assertThrows(ExprLangException.class, () -> parser().parseValueExpr("a; b"));
        // An array literal passed to concat is rejected at its '[', column 8, with the
        // arrayNotSupported bundle text.
        ExprLangException e = assertThrows(ExprLangException.class, () -> parser().parse("concat([1], 'a')"));
        assertEquals(Messages.getMessage("ExprParserError.arrayNotSupported"), e.getMessage());
        assertEquals(new Location(1, 8), e.getRange().getBeginLocation());
    }
}
