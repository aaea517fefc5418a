/*
 * Tests MqlParser from script text through to its model, with each test getting a fresh parser
 * from parser() that carries the EL functions and custom operators. Parsed scripts are checked
 * through the ScriptNode getters and through print, which turns an expression node back into
 * script text. Three other checks use the same parser: scripts exported by MqlScriptExporter must
 * parse back to an equal model, ScriptValidator must hand over the scripts' expressions, and
 * failed parses must raise MqlParserException with a message and a begin position. SCRIPT feeds
 * the model, round-trip and validator tests, so a change to it moves all three.
 */
package org.talend.maplang.mql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodePrinter;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.internal.ScriptValidator;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.ConditionType;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.MqlScriptExporter;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

/**
 * MqlParser as the interpreters set it up: the EL functions and custom operators.
 */
class MqlParserTest {

    /**
     * One context, built once when the class loads, from which parser() builds both the function
     * set and the operator set on every call.
     */
    private static final ExprLangContext CONTEXT = ExprInterpreterImpl.initContext(new ExprLangContext());

    /** every clause of the language */
    private static final String SCRIPT = "@contextVariable(name = 'host', value = 'localhost')\n"
            + "with $rate = 1.2\n"
            + "with price(item) = item.qty * item.unit * $rate\n"
            + "set $count = 0\n"
            + "from $in.orders as o index $i\n"
            + "  let $n = o.id\n"
            + "  where o.status == 'open'\n"
            + "unnest o.items[qty > 1] as it index $j set $count = $count + 1 where it.ok\n"
            + "left outer join $in.customers as c on c.id == o.customer\n"
            + "group by [c.country as country, o.year] as g group as orders\n"
            + "  let $total = max(price(it)) having $total > 100\n"
            + "order by country desc, $total offset 1 limit 10\n"
            + "select entry { key = country, value = if ($total > 1000) { big = true, let $x = 1 }\n"
            + "  else if (c.vip) [country, $total] else (from orders as x select x.id)[0] }\n"
            + "union all from $in.extra select entry { key = 'none', value = [1 union all entry 2] }";

    /** the example of README.md */
    private static final String README_EXAMPLE = "@contextVariable(name = 'currency', value = 'EUR')\n"
            + "with $rate = 1.2\n"
            + "from $in.orders as o index $i\n"
            + "  where o.status == 'open'\n"
            + "unnest o.items[qty > 0] as it\n"
            + "left outer join $in.customers as c on c.id == o.customer\n"
            + "group by [c.country as country] group as lines\n"
            + "  let $top = max(lines.it.price)\n"
            + "  having $top > 100\n"
            + "order by $top desc\n"
            + "limit 10\n"
            + "select { country, top = $top * $rate, size = if ($top > 1000) 'big' else 'small',\n"
            + "         items = (from lines as l select l.it.name) }";

    /**
     * A new parser per call keeps tests from sharing a parser instance. The last test shows that
     * parsing checks function names against the functions set here, so both setters must run
     * before parse.
     */
    private static MqlParser parser() {
        MqlParser parser = new MqlParser();
        parser.setDslFunctions(new ExprLangFunctions(CONTEXT));
        parser.setCustomOperators(new CustomOperatorsImpl(CONTEXT));
        return parser;
    }

    private static String print(ELNode node) {
        // Renders a node as one line of script text with an empty indent; external nodes such as
        // with-method calls go through the exporter's node printer, so printed text compares
        // directly with the source, e.g. "o.status == 'open'".
        return new ELNodePrinter(new MqlScriptExporter.DsqlExternalNodePrinter(null), "", false).prettyPrint(node);
    }

    @Test
    void parsesEveryClauseIntoTheModel() {
        ScriptNode script = parser().parse(SCRIPT);
        // The annotation's parameter keys come back in written order, name then value.
        assertEquals(AnnotationType.ROOT, script.getAnnotationNodes().get(0).getType());
        assertEquals("[name, value]", script.getAnnotationNodes().get(0).getParameters().keySet().toString());
        QueryNode query = script.getQueryNode();
        assertTrue(query.isRoot());
        assertEquals("price", query.getParameterizedWithNodes().get(0).getMethodName());
        assertEquals("$rate", query.getWithNodes().get(0).getVariable());
        assertEquals("$count", query.getSetNodes().get(0).getVariable());
        // The top-level select and the one after union all make two select nodes.
        assertTrue(query.hasMultipleSelectNodes());

        SelectNode select = query.getFirstSelectNode();
        assertTrue(select.isMapEntry());
        FromNode from = select.getFromNode();
        // Joining three getters into one string lets a single assertion check source path, alias
        // and index variable.
        assertEquals("$in.orders o $i", from.getSourceHPath() + " " + from.getAlias() + " " + from.getIndexVariable());
        assertEquals("$n", from.getLetNodes().get(0).getVariable());
        assertEquals("o.status == 'open'", print(from.getWhereNode().getELNode()));
        UnnestNode unnest = from.getUnnestNode();
        // A source with a predicate is kept as an expression node, and printing it restores the
        // predicate text.
        assertTrue(unnest.hasExpressionSourceNode());
        assertEquals("o.items[qty > 1]", print(unnest.getSourceNode()));
        assertEquals("it $j it.ok", unnest.getAlias() + " " + unnest.getIndexVariable() + " " + print(unnest.getWhereNode().getELNode()));
        assertEquals("$count + 1", print(unnest.getSetNodes().get(0).getELNode()));
        JoinNode join = from.getJoinNode();
        assertTrue(join.isLeftOuter());
        assertEquals("c.id == o.customer", print(join.getJoinConditionNode().getELNode()));
        GroupByNode groupBy = from.getGroupByNode();
        assertEquals("country", groupBy.getGroupByKeys().get(0).getGroupByAlias());
        // The second key, o.year, has no "as", so it carries no alias.
        assertFalse(groupBy.getGroupByKeys().get(1).hasGroupByAlias());
        // Group alias, group-as name and the having condition are checked in one joined string.
        assertEquals("g orders $total > 100", groupBy.getAlias() + " " + groupBy.getGroupAs() + " "
                + print(groupBy.getHavingNode().getELNode()));
        // the with-method call is an EXTERNAL node named by the method
        ELNode call = groupBy.getLetNodes().get(0).getELNode().getFirstChild().getFirstChild();
        // In the let max(price(it)), the node two levels down is the price call: its type is
        // EXTERNAL, its image is the method name, and its one child is the argument it.
        assertEquals(ELNodeType.EXTERNAL + " price 1", call.getType() + " " + call.getImage() + " " + call.getNbrOfChildren());
        // Only the key written with desc is reversed; $total keeps ascending order.
        assertTrue(select.getOrderByNodes().get(0).isReversed());
        assertFalse(select.getOrderByNodes().get(1).isReversed());
        assertEquals("1 10", print(select.getOffsetNode().getELNode()) + " " + print(select.getLimitNode().getELNode()));

        // Block element 0 is key = country, so index 1 is the value assignment that holds the if
        // chain.
        AssignNode value = (AssignNode) select.getAssignContentNode().getBlockNode().getMqlNodes().get(1);
        List<ConditionalAssignContentNode> branches = value.getConditionalAssignContentNodes();
        assertEquals(ConditionType.IF, branches.get(0).getConditionType());
        // The IF branch block is { big = true, let $x = 1 }, so its second element is the let.
        assertInstanceOf(LetNode.class, branches.get(0).getBlockNode().getMqlNodes().get(1));
        assertEquals(ConditionType.ELSE_IF, branches.get(1).getConditionType());
        // The else-if branch is the array [country, $total], size 2.
        assertEquals(2, branches.get(1).getArrayNode().getSize());
        // The final else is not in the branch list; it is the assignment's own content, a subquery
        // with [0] applied, and not the root query.
        QueryNode subQuery = value.getAssignContentNode().getSubQueryNode();
        assertFalse(subQuery.isRoot());
        assertEquals(0, subQuery.getArrayIndex().getIndex());

        // The second select of the root query, after union all; its value is [1 union all entry
        // 2].
        AssignNode union = (AssignNode) query.getSelectNodes().get(1).getAssignContentNode().getBlockNode().getMqlNodes().get(1);
        assertEquals(ArrayNode.MergeType.UNION_ALL_ENTRY, union.getAssignContentNode().getArrayNode().getMergeType());
    }

    /**
     * Each text must survive parse, export and parse again with an equal model. The inputs cover
     * select *, inner join, nested if/else, unions inside arrays, upper-case IF/ELSE, chained
     * predicates, and indexed nested subqueries.
     */
    @ParameterizedTest
    @ValueSource(strings = { SCRIPT, "select *",
        "from a inner join b as y index $k on a.id = y.id let $v = 1 where $v > 0 select { a.name, n = y.n }",
        "from a group by a.k as key select if (key > 1) if (key > 2) 'x' else 'y' else (if (key < 0) 'z')",
        "select { u = [(from b select c) union all (from d select e)], n = max(from $in.items as i select i) }",
        "select { a = ((IF (c) 1 ELSE 2)), b = ([1, 2]), c = x in [1, 2] && y not like 'q%' }",
        "from $in[x > 1][y < 2] as v select $v[0].a[b == 'c'].d",
        "select (from a select (from b select c)[1][2])", README_EXAMPLE })
    void exporterPrintsScriptsThatParseBackToTheSameModel(String text) {
        ScriptNode script = parser().parse(text);
        // Two exporter settings, one with a two-space indent and one with null, so both output
        // forms must parse back.
        for (MqlScriptExporter exporter : new MqlScriptExporter[] { new MqlScriptExporter(true, "  ", true),
            new MqlScriptExporter(false, null, false) }) {
            String exported = exporter.exportAsString(script);
            ScriptNode reparsed = parser().parse(exported);
            // The exported text is the failure message, so a mismatch shows what the exporter
            // wrote.
            assertEquals(script, reparsed, exported);
            // The select-all flag and the annotations are also compared on their own.
            assertEquals(script.isSelectAll(), reparsed.isSelectAll());
            assertEquals(script.getAnnotationNodes(), reparsed.getAnnotationNodes());
        }
    }

    @Test
    void scriptValidatorHandsEveryExpressionToItsValidator() {
        List<String> expressions = new ArrayList<>();
        ScriptValidator validator = new ScriptValidator();
        // The callback records the printed text of every node the validator hands over, in
        // visiting order.
        validator.setElNodeValidator(node -> expressions.add(print(node)));
        validator.validateScript(parser().parse(SCRIPT));
        // containsAll ignores order and extra entries. The list takes expressions from the with,
        // set, from source, let, unnest where, group keys, having, order, offset, limit, if
        // condition, block value, subquery select and union clauses.
        assertTrue(expressions.containsAll(List.of("1.2", "0", "$in.orders", "o.id",
                "it.ok", "c.country", "o.year", "$total > 100", "country", "1", "10", "$total > 1000", "true", "x.id",
                "'none'")), expressions.toString());
    }

    /**
     * '#' is the column delimiter because scripts contain commas. The columns are script, line,
     * column and message. CsvSource trims the script, so "from a select x +" is 17 characters and
     * column 18 points one past the end for the early-end error. In "select a | b" the '|' sits at
     * column 10.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '#', value = {
        "from a\\n  wher x > 1 select y # 2 # 3 # Syntax error: unexpected 'wher', expected 'select'.",
        "from a select x + # 1 # 18 # Syntax error: the script ends too early, expected an expression.",
        "select a | b # 1 # 10 # Syntax error: invalid character(s) '|'.",
        "select { a = 1 b = 2 } # 1 # 16 # Syntax error: unexpected 'b', expected ',' or '}'.",
        "select [a, b union all c] # 1 # 14 # Syntax error: unexpected 'union', expected ','.",
        "with 3 = 4 select 1 # 1 # 6 # Syntax error: unexpected '3', expected a variable ($name) or a method declaration (name(parameters)).",
        "from a select x union all from b select entry y # 1 # 8 # The selects of a query joined by UNION ALL must all be SELECT or all be SELECT ENTRY.",
        "(from a select x)[0] # 1 # 18 # The query of the script cannot take an array index.",
        "select { a.$v } # 1 # 10 # 'a.$v' gives no field name: write 'field = a.$v'." })
    void errorsGiveLineColumnAndMessage(String script, int line, int column, String message) {
        MqlParserException e = assertThrows(MqlParserException.class, () -> parser().parse(script.replace("\\n", "\n")));
        assertEquals(message, e.getMessage());
        assertEquals(line, e.getRange().getBeginLocation().getLine());
        // Line and column are both 1-based and taken from the start of the error range.
        assertEquals(column, e.getRange().getBeginLocation().getColumn());
    }

    @Test
    void parsesPathsAndGeneratedQueriesAndExpressions() {
        MqlParser parser = parser();
        // getPath takes the printer used for predicate expressions, so the predicate comes back as
        // written.
        assertEquals("a.b[c > 1].d", ((HPathNodeWithPredicates) parser.parsePath("a.b[c > 1].d")).getPath(node -> print(node)));
        assertEquals(ELNodeType.HPATH, parser.parsePath("a.b[1]").getType());
        // A blank path gives null rather than an exception.
        assertNull(parser.parsePath(" "));
        assertEquals("'a + 1' is not a path.", assertThrows(MqlParserException.class, () -> parser.parsePath("a + 1")).getMessage());
        // An empty script still parses, but with no query node.
        assertFalse(parser.parse("").hasQueryNode());

        // The callback registers f as a with-method, so f(x) parses as an EXTERNAL call and the
        // trailing [1] becomes the query's array index.
        ELNode query = parser.parseQuery("(from $in select f(x))[1]", context -> context.addParameterizedWithMethod("f"));
        QueryNode queryNode = ((BaseQueryELNode) query.getFirstChild()).getQueryNode();
        assertEquals(1, queryNode.getArrayIndex().getIndex());
        ELNode call = queryNode.getFirstSelectNode().getAssignContentNode().getExpressionNode().getELNode().getFirstChild();
        assertEquals(ELNodeType.EXTERNAL, call.getType());
        // Without that registration, "f(1)" passed to parseQuery fails.
        assertThrows(MqlParserException.class, () -> parser.parseQuery("f(1)", null));
        // without the with-method, f is a function the EL functions do not define
        assertEquals("Unknown function: f", assertThrows(MqlParserException.class, () -> parser.parseExpression("f(1) + 2", null)).getMessage());
    }
}
