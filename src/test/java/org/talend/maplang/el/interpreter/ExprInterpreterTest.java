/*
 * Tests the expression language through helpers that build a new interpreter for each expression,
 * with x stored as 3. The helper eval returns the raw result, and evalFails checks both the
 * exception type and its exact message. The tests cover arithmetic and type promotion, comparison,
 * short-circuit logic, if and switch branches, built-in functions, custom operators, the context
 * store, Java calls allowed by a context flag, and syntax error positions. Some tests build their
 * own ExprLangContext to show that values stored in a context are seen by every interpreter
 * created on it.
 */
package org.talend.maplang.el.interpreter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ArithmeticOperationException;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprInterpreterFactory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.api.NotComparableException;
import org.talend.maplang.el.interpreter.api.NotEvaluableAsBooleanException;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.parser.DSLException;

/**
 * The expression language as a library: ExprInterpreterFactory.create(new ExprLangContext()), as the
 * rules runtime calls it, and ExprInterpreterImpl.
 */
class ExprInterpreterTest {

    /**
     * A fresh context on each call, so no test sees values stored by another. Expressions that
     * read x get 3.
     */
    private static ExprInterpreter interpreter() {
        return ExprInterpreterFactory.create(new ExprLangContext()).storeValue("x", 3);
    }

    private static Object eval(String expression) {
        return interpreter().setExpression(expression).eval();
    }

    /**
     * The expression is passed as the assertion message, so a failure names it. The exception is
     * returned for further checks, such as its source range.
     */
    private static <T extends DSLException> T evalFails(Class<T> expected, String expression, String message) {
        T e = assertThrows(expected, () -> eval(expression), expression);
        assertEquals(message, e.getMessage(), expression);
        return e;
    }

    @Test
    void evaluatesAnExpressionOnStoredValues() {
        ExprInterpreter interpreter = ExprInterpreterFactory.create(new ExprLangContext());
        // The expression is set before a is stored, and the later setExpression calls on this
        // interpreter still read a as "1".
        interpreter.setExpression("concat(a, \"x\") + 1").storeValue("a", "1");
        // + is numeric only: "1x" is not a number
        evalFails(ArithmeticOperationException.class, "concat(\"1\", \"x\") + 1", "Cannot convert \"1x\" to a number.");
        assertEquals("1x", interpreter.setExpression("concat(a, \"x\")").eval());
        // concat gives "12", and + converts that numeric string, so the result is 13.
        assertEquals(13, interpreter.setExpression("concat(a, \"2\") + 1").eval());
        assertEquals("ab", new ExprInterpreterImpl(new ExprLangContext()).setExpression("concat('a', 'b')").evalAsString());
    }

    @Test
    void arithmeticFollowsPrecedenceAndPromotesTypes() {
        assertEquals(7, eval("1 + 2 * 3"));
        assertEquals(9, eval("(1 + 2) * 3"));
        assertEquals(2, eval("x-1"));
        assertEquals(1, eval("7 % x"));
        assertEquals(2, eval("8 / 4"));
        // 8 / 4 stays the int 2, but 10 / 4 gives the float 2.5f, so a quotient that is not whole
        // changes the result type.
        assertEquals(2.5f, eval("10 / 4"));
        assertEquals(5L, eval("2L + x"));
        // Dividing by a decimal literal gives a BigDecimal, here with 18 fractional digits.
        assertEquals(new BigDecimal("0.333333333333333333"), eval("1 / 3.0"));
        // The scale of "1.50" is kept, so doubling it gives 3.00 and not 3.
        assertEquals(new BigDecimal("3.00"), eval("toDecimal(\"1.50\") * 2"));
        assertEquals(13, eval("\"12\" + 1"));
    }

    @Test
    void arithmeticErrorsPointAtTheOperator() {
        ArithmeticOperationException e = evalFails(ArithmeticOperationException.class, "2147483647 + 1", "integer overflow");
        // The column is 1-based and points at the +: ten digits, a space, then + at column 12.
        assertEquals(12, e.getRange().getBeginLocation().getColumn());
        evalFails(ArithmeticOperationException.class, "1 / 0", "/ by zero");
        evalFails(ArithmeticOperationException.class, "true + 1",
                "Invalid operands for +: both must be numbers (or a number and a numeric string).");
        // Ten times 1e308 is above the largest double, about 1.8e308.
        evalFails(ArithmeticOperationException.class, "1e308d * 10", "The result is too large for a double.");
        evalFails(ArithmeticOperationException.class, "\"C:\\\\user\" + 1", "Cannot convert \"C:\\user\" to a number.");
    }

    @Test
    void comparesAcrossNumericTypesAndStrings() {
        assertEquals(true, eval("1 == 1.0"));
        assertEquals(true, eval("x != 2L"));
        // A string against a number compares numerically (10 < 9 is false). Two strings compare as
        // text, where "1" sorts before "9".
        assertEquals(false, eval("\"10\" < 9"));
        assertEquals(true, eval("\"10\" < \"9\""));
        assertEquals(true, eval("null == null"));
        // The string operand is compared as a date with the LocalDate on the left.
        assertEquals(true, eval("toDate(\"2020-01-02\") > \"2020-01-01\""));
        evalFails(NotComparableException.class, "null < 1",
                "A null value can only be compared with = or != (it has no order and matches no pattern).");
        evalFails(NotComparableException.class, "\"abc\" > 1", "Cannot convert \"abc\" to a number.");
        evalFails(NotComparableException.class, "true > 1", "A BOOLEAN cannot be compared with a INTEGER.");
    }

    @Test
    void logicalOperatorsStopAsSoonAsTheResultIsKnown() {
        assertEquals(true, eval("x > 1 && x < 5 || false"));
        assertEquals(false, eval("!(x == 3)"));
        assertEquals(true, eval("x > 1 and not (x = 4) or false"));
        // a failing operand is ignored when a later one decides the result
        assertEquals(false, eval("(1 / 0 == 1) && false"));
        assertEquals(true, eval("(1 / 0 == 1) || true"));
        // Here the failing operand decides the result, so the arithmetic message comes back
        // wrapped in NotEvaluableAsBooleanException.
        evalFails(NotEvaluableAsBooleanException.class, "true && (1 / 0 == 1)", "/ by zero");
        evalFails(NotEvaluableAsBooleanException.class, "!toDate(\"2020-01-01\")", "Cannot convert 2020-01-01 to a boolean.");
    }

    @Test
    void ifAndSwitchPickTheFirstMatchingBranch() {
        // With x = 3, the first test fails and the second holds, so "mid". With x = 1 (next line)
        // neither holds, so "small".
        String ifExpr = "if (x > 5) \"big\" elseif (x > 2) \"mid\" else \"small\"";
        assertEquals("mid", eval(ifExpr));
        assertEquals("small", interpreter().storeValue("x", 1).setExpression(ifExpr).eval());
        // An if without else whose condition fails gives null.
        assertNull(eval("if (x > 5) 1"));
        // The case 3 branch runs two statements and yields the last one, $y + x = 1 + 3 = 4. The
        // default branch answers any other x.
        String switchExpr = "switch (x) { case 1 : \"one\" case 3 : $y = 1; $y + x default : \"other\" }";
        assertEquals(4, eval(switchExpr));
        assertEquals("other", interpreter().storeValue("x", 2).setExpression(switchExpr).eval());
        assertNull(eval("switch (x) { case 1 : 2 }"));
    }

    @Test
    void builtInFunctionsOfEachKind() {
        // The substring call yields "ell" here, which upperCase turns into "ELL".
        assertEquals("ELL", eval("upperCase(substring(\"hello\", 1, 3))"));
        // The null part is skipped, so no empty slot appears between the separators.
        assertEquals("a-b", eval("concatWith(\"-\", \"a\", null, \"b\")"));
        // The third argument true makes the match ignore case, since "Hello" holds "ELL" only that
        // way.
        assertEquals(true, eval("contains(\"Hello\", \"ELL\", true)"));
        assertEquals(true, eval("matches(\"aaa\", \"a+\", false, false, 1000)"));
        // 2.5 rounds up to 3, returned as a long.
        assertEquals(3L, eval("round(2.5)"));
        assertEquals(13, eval("toInteger(\"12\") + 1"));
        assertEquals(5, eval("max(1, 5)"));
        // 16777216 is 2 to the 24th, beyond which a float cannot tell neighbouring integers apart.
        // The false result shows the two longs are not compared as floats.
        assertEquals(false, eval("equals(16777217L, 16777216L, 0.0d)"));
        // The difference 0.05 is within the tolerance 0.1.
        assertEquals(true, eval("equals(1.0, 1.05, 0.1d)"));
        assertEquals(LocalDate.of(2020, 1, 2), eval("toDate(\"2020-01-02\")"));
        assertEquals(3, eval("extractFromDateTime(\"2020-03-04T10:00:00Z\", \"Month\")"));
        // One day after January 31 rolls over into February, and the UTC offset is kept.
        assertEquals(OffsetDateTime.parse("2020-02-01T00:00Z"), eval("addToDateTime(\"Day\", 1, \"2020-01-31T00:00:00Z\")"));
        // makeDateTime joins a date and a time, and the pattern leaves out the seconds.
        assertEquals("03/02/2020 04:05", eval("formatDateTime(makeDateTime(\"2020-02-03\", \"04:05:06Z\"), \"dd/MM/yyyy HH:mm\")"));
        assertEquals(true, eval("isToday(getCurrentDate())"));
        assertEquals(false, eval("isCastable(\"abc\", \"integer\")"));
        assertEquals(true, eval("isNull(null) && !hasValue(\"\") && isInteger(x)"));
        assertArrayEquals(new byte[] { 0x0A, 0x1F }, (byte[]) eval("toBytes(\"0x0A1F\")"));
        // Lower-case hex input is read, and the output is upper case with the 0x prefix.
        assertEquals("0x0A1F", eval("toString(toBytes(\"0x0a1f\"))"));
        assertEquals(true, eval("contains(toBytes(\"0x0A0B0C\"), \"0x0B0C\")"));
        // The text "A0" occurs inside "0A0B0C" but across a byte boundary, so it is no match.
        assertEquals(false, eval("contains(toBytes(\"0x0A0B0C\"), \"0xA0\")"));
        // the first text match of "10" straddles two bytes; the aligned one is byte 2
        assertEquals(2, eval("indexOf(toBytes(\"0x010210\"), \"0x10\")"));
        assertEquals(true, eval("contains(toBytes(\"0x010210\"), \"0x10\")"));
    }

    @Test
    void functionErrorsComeFromTheBundle() {
        // Only the end of the message is checked, since the full message carries more before it.
        assertTrue(assertThrows(ExprInterpreterException.class, () -> eval("unknownFn(1)")).getMessage()
                .endsWith("Unknown function: unknownFn"));
        // concatWith needs a separator and at least two parts.
        evalFails(FunctionCallException.class, "concatWith(\"-\", \"a\")", "Function concatWith takes at least 3 argument(s).");
        // The start index 5 is checked against bounds 0 to 2 for the three-character "abc".
        evalFails(FunctionCallException.class, "substring(\"abc\", 5, 1)", "Argument 2: the value 5 is out of the bounds 0 to 2.");
        evalFails(FunctionCallException.class, "extractFromDateTime(\"2020-01-01\", \"Fortnight\")", "Unknown date/time part: Fortnight");
        evalFails(FunctionCallException.class, "addToDateTime(\"Fortnight\", 1, \"2020-01-01\")", "Unknown date/time part: Fortnight");
        evalFails(FunctionCallException.class, "isCastable(1, \"planet\")", "Unknown target type: planet");
    }

    @Test
    void customOperators() {
        assertEquals(true, eval("x between 1 and 5"));
        // Reversed bounds are not swapped, so nothing lies between 5 and 1.
        assertEquals(false, eval("x between 5 and 1"));
        // The between function includes both bounds by default, so 3 lies between 1 and 3.
        assertEquals(true, eval("x not between 4 and 5 && between(3, 1, 3)"));
        // With the two extra boolean arguments, the same check gives false.
        assertEquals(false, eval("between(3, 1, 3, false, true)"));
        // The list may mix types: x (3) matches the string "3".
        assertEquals(true, eval("x in [1, \"3\", 5]"));
        assertEquals(true, eval("x not in [1, 2]"));
        assertEquals(false, eval("x in []"));
        assertEquals(true, eval("isPresentIn(x, [3])"));
        // % matches any run and _ one character. The Java literal gives a\\% in the source, which
        // the string reads as \%, a literal percent sign. So "a%c" matches a, %, any character.
        assertEquals(true, eval("\"abc\" like \"a%\" && \"abc\" like \"_b_\" && like(\"a%c\", \"a\\\\%_\")"));
        assertEquals(false, eval("\"abc\" like \"a\\\\%_\""));
        // "a_" fits only two-character values, so "abc" is not like it.
        assertEquals(true, eval("\"abc\" not like \"a_\""));
        evalFails(FunctionCallException.class, "null like \"a\"",
                "A null value can only be compared with = or != (it has no order and matches no pattern).");
        ExprInterpreterException e = assertThrows(ExprInterpreterException.class, () -> eval("[1] in [1]"));
        assertTrue(e.getMessage().endsWith("The value tested by \"in\" or \"not in\" cannot be a list."), e.getMessage());
    }

    @Test
    void variablesAndPathsLiveInTheContextStore() {
        ExprLangContext context = new ExprLangContext();
        // Keys with dots and brackets are stored as given and read back by the path expressions
        // a.b[1] and a.b[2].
        ExprInterpreter interpreter = ExprInterpreterFactory.create(context)
                .storeValues(Map.of("a.b[1]", 4, "a.b[2]", 5, "$v", 1));
        assertEquals(9, interpreter.setExpression("a.b[1] + a.b[2]").eval());
        // Assigning $v writes through to the shared context store, as the next line reads it
        // there.
        assertEquals(3, interpreter.setExpression("$v = $v + 2; $v").eval());
        assertEquals(3, context.getStore().get("$v"));
        // An assignment without $ also stores the value and yields it. A second interpreter on the
        // same context then reads total.
        assertEquals(5, interpreter.setExpression("total = a.b[1] + 1").eval());
        assertEquals(5, ExprInterpreterFactory.create(context).setExpression("total").eval());
        // After removeValue, an unknown name reads as null rather than failing.
        assertNull(interpreter.removeValue("total").setExpression("total").eval());
        assertThrows(ExprInterpreterException.class, () -> interpreter.setExpression(null).eval());
    }

    @Test
    void javaCallsOnlyWhenAllowed() {
        // The message repeats the call with the spaces after the commas removed.
        evalFails(FunctionCallException.class, "java:call(\"java.lang.Math\", \"max\", 3, 4)",
                "Java calls are not allowed in this context: java:call(\"java.lang.Math\",\"max\",3,4)");
        ExprLangContext context = new ExprLangContext();
        // The flag belongs to the context, so only interpreters built on this context may call
        // Java.
        context.setJavaCallAllowed(true);
        ExprInterpreter interpreter = ExprInterpreterFactory.create(context);
        assertEquals(4, interpreter.setExpression("java:call(\"java.lang.Math\", \"max\", 3, 4)").eval());
        assertEquals("a-b", interpreter.setExpression("java:call(\"java.lang.String\", \"format\", \"%s-%s\", \"a\", \"b\")").eval());
        assertEquals("ABC", interpreter.setExpression("java:call(java:new(\"java.lang.String\", \"abc\"), \"toUpperCase\")").eval());
        // A null argument is passed through to the Java method, which returns true.
        assertEquals(true, interpreter.setExpression("java:call(\"java.util.Objects\", \"isNull\", null)").eval());
        // a constructor with variable arguments
        assertEquals("a+b", interpreter.setExpression("java:call(java:new(\"" + Joiner.class.getName()
                + "\", \"+\", \"a\", \"b\"), \"joined\")").eval());
        // A class that cannot be found ends in FunctionCallException.
        assertThrows(FunctionCallException.class, () -> interpreter.setExpression("java:call(\"no.such.Class\", \"m\")").eval());
    }

    @Test
    void syntaxErrorsGiveLineAndColumn() {
        ExprInterpreterException e = assertThrows(ExprInterpreterException.class, () -> eval("x +\n * 2"));
        assertEquals("Syntax error: unexpected '*', expected an expression.", e.getMessage());
        assertTrue(e.getFullMessage().startsWith("Error at line 2, column 2"), e.getFullMessage());
    }

    /** Called from an expression through java:new. */
    public static class Joiner {
        private final String joined;

        /**
         * The constructor takes variable arguments, so java:new has to gather "a" and "b" into
         * parts.
         */
        public Joiner(String separator, String... parts) {
            joined = String.join(separator, parts);
        }

        public String joined() {
            return joined;
        }
    }
}
