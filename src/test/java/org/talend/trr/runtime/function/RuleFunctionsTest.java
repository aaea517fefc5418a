/*
 * Evaluates the rule functions through an ExprInterpreter whose extension class loader is
 * OverriddenFunctionClassLoader, so names such as isBetween, isInYear, matches and isOfType
 * resolve in expressions. Before each test a new interpreter receives a dictionary snapshot with
 * two categories, PLANET defined by a list of values and CODE defined by a regex, stored under
 * IsOfType.DICTIONARY_SNAPSHOT, where isOfType looks them up. The tests assert returned booleans
 * and the exceptions that bad arguments throw.
 */
package org.talend.trr.runtime.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.dataquality.semantic.model.DQCategory;
import org.talend.dataquality.semantic.snapshot.DictionarySnapshot;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprInterpreterFactory;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.trr.runtime.exception.DQCategoryNotFoundException;

/**
 * The rule functions as the rule interpreter runs them: loaded through the overriding class loader.
 */
class RuleFunctionsTest {

    /**
     * Recreated before each test, so values stored by one test never reach another.
     */
    private ExprInterpreter interpreter;

    @BeforeEach
    void interpreter() {
        ExprLangContext context = new ExprLangContext();
        context.setExtensionsClassLoader(new OverriddenFunctionClassLoader());
        interpreter = ExprInterpreterFactory.create(context);
        DQCategory planet = new DQCategory();
        planet.setName("PLANET");
        planet.setLabel("Planet");
        planet.setValues(List.of("Mercury", "Venus", "Earth", "Mars"));
        DQCategory code = new DQCategory();
        code.setName("CODE");
        code.setLabel("Code");
        code.setRegex("[A-Z]{2}-\\d{3}");
        interpreter.storeValue(IsOfType.DICTIONARY_SNAPSHOT, new DictionarySnapshot(List.of(planet, code)));
    }

    /**
     * setExpression returns the interpreter, so it chains straight into eval.
     */
    private Object eval(String expression) {
        return interpreter.setExpression(expression).eval();
    }

    @Test
    void isBetween() {
        // Number bounds are inclusive: 5 lies in 1..5.
        assertEquals(true, eval("isBetween(5, 1, 5)"));
        assertEquals(false, eval("isBetween(0, 1, 5)"));
        // The bounds may be given in either order: 2.5 lies between 5 and 1.
        assertEquals(true, eval("isBetween(2.5, 5, 1)"));
        // Numeric strings are compared as numbers.
        assertEquals(true, eval("isBetween('3', '1', '5')"));
        assertEquals(true, eval("isBetween('2019-01-01', '2018-01-01', '2020-01-01')"));
        // dates exclude their bounds
        assertEquals(false, eval("isBetween('2018-01-01', '2018-01-01', '2020-01-01')"));
        // Variables bound to LocalDate values are accepted just like date strings.
        interpreter.storeValue("day", LocalDate.of(2019, 6, 1));
        interpreter.storeValue("low", LocalDate.of(2019, 1, 1));
        interpreter.storeValue("high", LocalDate.of(2019, 12, 31));
        assertEquals(true, eval("isBetween(day, low, high)"));

        // A value that is neither a number nor a date throws, and so does a call with only two
        // arguments.
        assertThrows(FunctionException.class, () -> eval("isBetween('soon', 1, 5)"));
        assertThrows(FunctionException.class, () -> eval("isBetween(1, 5)"));
    }

    @Test
    void partsOfDates() {
        // 2020-05-17 is a Sunday
        assertEquals(true, eval("isInYear('2020-05-17', 2020)"));
        assertEquals(false, eval("isInYear('2020-05-17', 2021)"));
        assertEquals(true, eval("isInMonth('2020-05-17', 'MAY')"));
        // A month can be given by name in any case or by number as a string.
        assertEquals(true, eval("isInMonth('2020-05-17', '5')"));
        assertEquals(false, eval("isInMonth('2020-05-17', 'June')"));
        assertEquals(true, eval("isOnDayOfMonth('2020-05-17', 17)"));
        assertEquals(true, eval("isOnDayOfWeek('2020-05-17', 'sun')"));
        // 7 is Sunday, following the java.time numbering where Monday is 1.
        assertEquals(true, eval("isOnDayOfWeek('2020-05-17', 7)"));
        assertEquals(false, eval("isOnDayOfWeek('2020-05-17', 'Monday')"));
        // a year has no names
        assertEquals(false, eval("isInYear('2020-05-17', 'twenty')"));

        // An unparsable date throws, whereas an unparsable year only gives false.
        assertThrows(FunctionException.class, () -> eval("isInYear('someday', 2020)"));
    }

    @Test
    void matchesWholeValuesWithRe2j() {
        // The pattern must match the whole value: [a-z]+ alone leaves the digits of abc123
        // unmatched.
        assertEquals(true, eval("matches('abc123', '[a-z]+[0-9]+')"));
        assertEquals(false, eval("matches('abc123', '[a-z]+')"));
        // A third argument of true makes the match ignore case.
        assertEquals(true, eval("matches('ABC', '[a-z]+', true)"));
        // The Java \n puts a real newline in the value; a fourth argument of true lets the dot
        // match it.
        assertEquals(true, eval("matches('a\nb', 'a.b', false, true)"));
        // back-references are not re2j syntax
        assertThrows(FunctionException.class, () -> eval("matches('aa', '(a)\\\\1')"));
    }

    @Test
    void isOfType() {
        assertEquals(true, eval("isOfType('Mars', 'PLANET')"));
        // A category can be named by its label, and the value is matched without regard to case.
        assertEquals(true, eval("isOfType('venus', 'Planet')"));
        assertEquals(false, eval("isOfType('Pluto', 'PLANET')"));
        assertEquals(true, eval("isOfType('AB-123', 'CODE')"));
        // The CODE regex must match the whole value, so a fourth digit fails it.
        assertEquals(false, eval("isOfType('AB-1234', 'CODE')"));
        assertEquals(true, eval("isOfType('42', 'integer')"));
        // 4.2 is not an integer, while the number 4.2 passes as a double.
        assertEquals(false, eval("isOfType('4.2', 'integer')"));
        assertEquals(true, eval("isOfType(4.2, 'double')"));
        assertEquals(true, eval("isOfType('FALSE', 'boolean')"));
        assertEquals(true, eval("isOfType('2020-02-29', 'date')"));
        // 2020 is a leap year and 2021 is not, so only the first February 29 is a valid date.
        assertEquals(false, eval("isOfType('2021-02-29', 'date')"));
        // An empty string does not count as a string.
        assertEquals(false, eval("isOfType('', 'string')"));

        // An unknown category throws rather than returning false.
        assertThrows(DQCategoryNotFoundException.class, () -> eval("isOfType('x', 'STAR')"));
    }
}
