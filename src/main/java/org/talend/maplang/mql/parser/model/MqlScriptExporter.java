/*
 * Walks a query model and rebuilds DSQL text in one StringBuilder. A query prints its with-method
 * definitions, then its with variables, then its set variables, and then its selects joined by
 * union all. Each select prints its from chain, order by, offset and limit before the select
 * keyword and its content. Content recurses through conditional branches, blocks, arrays and
 * sub-queries, while expressions go through ELNodePrinter. The buf and level fields hold the state
 * of one export, so one instance must not run two exports at once.
 */
package org.talend.maplang.mql.parser.model;

import java.util.List;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodePrinter;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExternalNodePrinter;
import org.talend.maplang.mql.parser.MqlConstants;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.internal.ArrayIndex;

/**
 * Prints a query model back to DSQL text that {@link org.talend.maplang.mql.parser.MqlParser} parses
 * into the same model. Expressions are printed by {@link ELNodePrinter#prettyPrint(ELNode)}, with a
 * {@link DsqlExternalNodePrinter} for sub-queries, paths with predicates and with-method calls.
 * Sub-queries are always written in parentheses, and nested conditional content as "(if ...)".
 */
public class MqlScriptExporter {

    /** one clause or entry per line, indented by nesting level; otherwise one line */
    private final boolean multiLine;

    /**
     * Written once per nesting level after each line break, and also handed to the expression
     * printer. A null indent becomes the empty string.
     */
    private final String indent;

    /** keywords in lower case; otherwise in upper case */
    private final boolean lowerCaseKeywords;

    /**
     * Output of the export in progress. Each exportAsString replaces it, so text already returned
     * by an earlier export is not touched.
     */
    private StringBuilder buf;

    /**
     * Current nesting depth. The let/set/where, having, block and sub-query printers raise and
     * lower it in pairs, and only newLine reads it.
     */
    private int level;

    public MqlScriptExporter(boolean multiLine, String indent, boolean lowerCaseKeywords) {
        this.multiLine = multiLine;
        this.indent = indent == null ? "" : indent;
        this.lowerCaseKeywords = lowerCaseKeywords;
    }

    /**
     * Prints a script: its annotations and its query (or "select *").
     */
    public String exportAsString(ScriptNode scriptNode) {
        // Both fields are reset here, so a reused exporter starts fresh text at depth zero.
        buf = new StringBuilder();
        level = 0;
        // Each annotation goes on its own line ahead of the query. In single-line mode that break
        // is a single space.
        for (MqlAnnotationNode annotationNode : scriptNode.getAnnotationNodes()) {
            printAnnotation(annotationNode);
            newLine();
        }
        // Select-all is checked first, so it wins over any query node. A script with neither
        // prints only its annotations.
        if (scriptNode.isSelectAll()) {
            keyword(MqlConstants.SELECT).append(" *");
        } else if (scriptNode.hasQueryNode()) {
            printQuery(scriptNode.getQueryNode());
        }
        return buf.toString();
    }

    /**
     * Prints a query.
     */
    public String exportAsString(QueryNode queryNode) {
        buf = new StringBuilder();
        level = 0;
        printQuery(queryNode);
        return buf.toString();
    }

    /////////////////////////////////////////////////////////
    //        Queries
    /////////////////////////////////////////////////////////

    private void printQuery(QueryNode queryNode) {
        // Parameter images are printed as they are, comma separated. Example: "with f(a, b) = "
        // followed by the content.
        for (ParameterizedWithNode paramWithNode : queryNode.getParameterizedWithNodes()) {
            keyword(MqlConstants.WITH).append(' ').append(paramWithNode.getMethodName()).append('(');
            for (int i = 0; i < paramWithNode.getNbrOfParameters(); i++) {
                buf.append(i > 0 ? ", " : "").append(paramWithNode.getParameterNode(i).getImage());
            }
            buf.append(") = ");
            printContent(paramWithNode.getMultiConditionAssignContentNode());
            newLine();
        }
        for (WithNode withNode : queryNode.getWithNodes()) {
            keyword(MqlConstants.WITH).append(' ').append(withNode.getVariable()).append(" = ");
            printContent(withNode.getMultiConditionAssignContentNode());
            newLine();
        }
        for (SetNode setNode : queryNode.getSetNodes()) {
            printVariableNode(setNode);
            newLine();
        }
        List<SelectNode> selectNodes = queryNode.getSelectNodes();
        // Every select after the first is preceded by union all on a line of its own. Example: two
        // selects print "select a", a break, "union all", a break, then "select b".
        for (int i = 0; i < selectNodes.size(); i++) {
            if (i > 0) {
                newLine();
                keyword(MqlConstants.UNION_ALL);
                newLine();
            }
            printSelect(selectNodes.get(i));
        }
    }

    private void printSelect(SelectNode selectNode) {
        // A select without a from part prints only "select" and its content. With a from part, the
        // from chain, order by, offset and limit all come first, each on a new line.
        if (selectNode.hasFromNode()) {
            printFrom(selectNode.getFromNode());
            if (selectNode.hasOrderByNode()) {
                newLine();
                keyword(MqlConstants.ORDER).append(' ');
                keyword(MqlConstants.BY).append(' ');
                // Keys are comma separated. A reversed key is followed by desc, and an ascending
                // key gets no keyword.
                boolean first = true;
                for (OrderByNode orderByNode : selectNode.getOrderByNodes()) {
                    buf.append(first ? "" : ", ");
                    printExpression(orderByNode.getELNode());
                    if (orderByNode.isReversed()) {
                        buf.append(' ');
                        keyword(MqlConstants.DESC);
                    }
                    first = false;
                }
            }
            if (selectNode.hasOffsetNode()) {
                newLine();
                keyword(MqlConstants.OFFSET).append(' ');
                printExpression(selectNode.getOffsetNode().getELNode());
            }
            if (selectNode.hasLimitNode()) {
                newLine();
                keyword(MqlConstants.LIMIT).append(' ');
                printExpression(selectNode.getLimitNode().getELNode());
            }
            // This break puts the select keyword on a line after the last clause.
            newLine();
        }
        keyword(MqlConstants.SELECT).append(' ');
        if (selectNode.isMapEntry()) {
            // A map-entry select prints as "select entry" followed by its content.
            keyword(MqlConstants.ENTRY).append(' ');
        }
        printContent(selectNode.getMultiConditionAssignContentNode());
    }

    private void printFrom(FromNode fromNode) {
        keyword(MqlConstants.FROM).append(' ');
        printIteration(fromNode);
        // Follows the unnest links until one is null, and prints each unnest on a new line.
        UnnestNode unnestNode = fromNode.getUnnestNode();
        while (unnestNode != null) {
            newLine();
            keyword(MqlConstants.UNNEST).append(' ');
            printIteration(unnestNode);
            unnestNode = unnestNode.getUnnestNode();
        }
        if (fromNode.hasJoinNode()) {
            JoinNode joinNode = fromNode.getJoinNode();
            newLine();
            // A left outer join prints as "left outer join"; any other join prints as just "join".
            if (joinNode.isLeftOuter()) {
                keyword(MqlConstants.LEFT).append(' ');
                keyword(MqlConstants.OUTER).append(' ');
            }
            keyword(MqlConstants.JOIN).append(' ');
            printExpression(joinNode.getSourceNode());
            printAliasAndIndex(joinNode);
            buf.append(' ');
            keyword(MqlConstants.ON).append(' ');
            printExpression(joinNode.getJoinConditionNode().getELNode());
            // The join's own let, set and where come after the on condition, one level deeper.
            // Empty lists are passed as null so that nothing is printed for them.
            printLetSetWhere(joinNode.hasLetNodes() ? joinNode.getLetNodes() : null,
                    joinNode.hasSetNodes() ? joinNode.getSetNodes() : null, joinNode.getWhereNode());
        }
        if (fromNode.hasGroupByNode()) {
            newLine();
            printGroupBy(fromNode.getGroupByNode());
        }
    }

    private void printIteration(IterationNode iterationNode) {
        printExpression(iterationNode.getSourceNode());
        printAliasAndIndex(iterationNode);
        printLetSetWhere(iterationNode.hasLetNodes() ? iterationNode.getLetNodes() : null,
                iterationNode.hasSetNodes() ? iterationNode.getSetNodes() : null, iterationNode.getWhereNode());
    }

    /**
     * The order is fixed: the alias comes first and the index variable second. Example: "as x
     * index i".
     */
    private void printAliasAndIndex(IterationNode iterationNode) {
        if (iterationNode.hasAlias()) {
            buf.append(' ');
            keyword(MqlConstants.AS).append(' ').append(iterationNode.getAlias());
        }
        if (iterationNode.hasIndexVariable()) {
            buf.append(' ');
            keyword(MqlConstants.INDEX).append(' ').append(iterationNode.getIndexVariable());
        }
    }

    private void printLetSetWhere(List<LetNode> letNodes, List<SetNode> setNodes, WhereNode whereNode) {
        // The whole group sits one level deeper, so in multi-line mode each let, set and where
        // starts on a more indented line. Level is restored at the end.
        level++;
        if (letNodes != null) {
            for (LetNode letNode : letNodes) {
                newLine();
                printVariableNode(letNode);
            }
        }
        if (setNodes != null) {
            for (SetNode setNode : setNodes) {
                newLine();
                printVariableNode(setNode);
            }
        }
        if (whereNode != null) {
            newLine();
            keyword(MqlConstants.WHERE).append(' ');
            printExpression(whereNode.getELNode());
        }
        level--;
    }

    private void printGroupBy(GroupByNode groupByNode) {
        keyword(MqlConstants.GROUP).append(' ');
        keyword(MqlConstants.BY).append(' ');
        List<GroupByKeyNode> keys = groupByNode.getGroupByKeys();
        // Brackets are used unless there is exactly one key and no alias for the key list.
        // Examples: one key prints "group by k", two keys print "group by [k1, k2]", a single key
        // with an alias prints "[k] as g", and zero keys print "[]".
        boolean list = keys.size() != 1 || groupByNode.hasAlias();
        if (list) {
            buf.append('[');
        }
        for (int i = 0; i < keys.size(); i++) {
            buf.append(i > 0 ? ", " : "");
            printExpression(keys.get(i).getELNode());
            if (keys.get(i).hasGroupByAlias()) {
                buf.append(' ');
                keyword(MqlConstants.AS).append(' ').append(keys.get(i).getGroupByAlias());
            }
        }
        if (list) {
            buf.append(']');
        }
        if (groupByNode.hasAlias()) {
            buf.append(' ');
            keyword(MqlConstants.AS).append(' ').append(groupByNode.getAlias());
        }
        if (groupByNode.hasGroupAs()) {
            buf.append(' ');
            keyword(MqlConstants.GROUP).append(' ');
            keyword(MqlConstants.AS).append(' ').append(groupByNode.getGroupAs());
        }
        // No where is passed for a group by. Its having follows the lets and sets at the same
        // extra depth.
        printLetSetWhere(groupByNode.hasLetNodes() ? groupByNode.getLetNodes() : null,
                groupByNode.hasSetNodes() ? groupByNode.getSetNodes() : null, null);
        if (groupByNode.hasHavingNode()) {
            level++;
            newLine();
            keyword(MqlConstants.HAVING).append(' ');
            printExpression(groupByNode.getHavingNode().getELNode());
            level--;
        }
    }

    private void printVariableNode(AbstractVariableNode variableNode) {
        // The keyword comes from the node itself, so this one method prints both let and set
        // entries.
        keyword(variableNode.getKeyword()).append(' ').append(variableNode.getVariable()).append(" = ");
        printExpression(variableNode.getELNode());
    }

    /////////////////////////////////////////////////////////
    //        Assign content
    /////////////////////////////////////////////////////////

    private void printContent(MultiConditionAssignContentNode multiCondAssignContentNode) {
        // Branches print as "if (cond) content" and are joined by " else ". The fallback content
        // gets an "else" in front only when a branch precedes it. Example: one branch c with
        // content a and fallback b prints "if (c) a else b".
        List<ConditionalAssignContentNode> conditionNodes = multiCondAssignContentNode.getConditionalAssignContentNodes();
        for (int i = 0; i < conditionNodes.size(); i++) {
            if (i > 0) {
                buf.append(' ');
                keyword(MqlConstants.ELSE).append(' ');
            }
            keyword(MqlConstants.IF).append(" (");
            printExpression(conditionNodes.get(i).getConditionNode());
            buf.append(") ");
            printContent(conditionNodes.get(i));
        }
        if (multiCondAssignContentNode.hasAssignContentNode()) {
            if (!conditionNodes.isEmpty()) {
                buf.append(' ');
                keyword(MqlConstants.ELSE).append(' ');
            }
            printContent(multiCondAssignContentNode.getAssignContentNode());
        }
    }

    private void printContent(AssignContentNode assignContentNode) {
        // The first kind present wins, in this order. A node with none of these kinds prints
        // nothing.
        if (assignContentNode.hasExpressionNode()) {
            printContentExpression(assignContentNode.getExpressionNode().getELNode());
        } else if (assignContentNode.hasBlockNode()) {
            printBlock(assignContentNode.getBlockNode());
        } else if (assignContentNode.hasArrayNode()) {
            printArray(assignContentNode.getArrayNode());
        } else if (assignContentNode.hasSubQueryNode()) {
            printSubQuery(assignContentNode.getSubQueryNode());
        } else if (assignContentNode.hasMultiConditionAssignContentNode()) {
            // Nested conditional content is wrapped so that its if/else chain does not merge with
            // an enclosing one.
            buf.append('(');
            printContent(assignContentNode.getMultiCondAssignContentNode());
            buf.append(')');
        }
    }

    /**
     * An expression that would read as other content is put in parentheses: an array or a block of
     * the expression language, and an if-then-else (in two, as "(if" starts conditional content).
     */
    private void printContentExpression(ELNode elNode) {
        // A root with a single child is looked through so the test sees the real expression type,
        // but the original node is still the one printed. The closing text mirrors the opening
        // one, so "((" is matched by "))".
        ELNode node = elNode.getType() == ELNodeType.ROOT && elNode.hasSingleChild() ? elNode.getFirstChild() : elNode;
        String parentheses = "";
        if (node.getType() == ELNodeType.IF_THEN_ELSE) {
            parentheses = "((";
        } else if (node.getType() == ELNodeType.ARRAY || node.getType() == ELNodeType.EXPR_BLOCK) {
            parentheses = "(";
        }
        buf.append(parentheses);
        printExpression(elNode);
        buf.append(parentheses.replace('(', ')'));
    }

    private void printBlock(BlockNode blockNode) {
        // Entries are comma separated, and each starts on a new line one level deeper. The closing
        // brace goes back to the outer level. An empty block prints "{", a break, then "}".
        buf.append('{');
        level++;
        List<MqlNode> mqlNodes = blockNode.getMqlNodes();
        for (int i = 0; i < mqlNodes.size(); i++) {
            buf.append(i > 0 ? "," : "");
            newLine();
            MqlNode mqlNode = mqlNodes.get(i);
            // Entries that are not let or set variables are cast to AssignNode. Their annotations
            // come before the target field name, each one followed by a space.
            if (mqlNode instanceof AbstractVariableNode) {
                printVariableNode((AbstractVariableNode) mqlNode);
            } else {
                AssignNode assignNode = (AssignNode) mqlNode;
                for (MqlAnnotationNode annotationNode : assignNode.getAnnotationNodes()) {
                    printAnnotation(annotationNode);
                    buf.append(' ');
                }
                buf.append(assignNode.getTargetFieldName()).append(" = ");
                printContent(assignNode.getMultiConditionAssignContentNode());
            }
        }
        level--;
        newLine();
        buf.append('}');
    }

    private void printArray(ArrayNode arrayNode) {
        String separator;
        // The merge type picks the separator: "union all", "union all entry", or ", " for any
        // other type. Example: [a union all b].
        switch (arrayNode.getMergeType()) {
        case UNION_ALL:
            separator = " " + keywordText(MqlConstants.UNION_ALL) + " ";
            break;
        case UNION_ALL_ENTRY:
            separator = " " + keywordText(MqlConstants.UNION_ALL) + " " + keywordText(MqlConstants.ENTRY) + " ";
            break;
        default:
            separator = ", ";
            break;
        }
        buf.append('[');
        for (int i = 0; i < arrayNode.getSize(); i++) {
            buf.append(i > 0 ? separator : "");
            printContent(arrayNode.getItemNode(i).getMultiConditionAssignContentNode());
        }
        buf.append(']');
    }

    private void printSubQuery(QueryNode queryNode) {
        // The sub-query is printed into the same buffer one level deeper, and its array indexes
        // follow the closing parenthesis. Example: "(select x)[0]".
        buf.append('(');
        level++;
        printQuery(queryNode);
        level--;
        buf.append(')');
        appendArrayIndex(buf, queryNode);
    }

    private static void appendArrayIndex(StringBuilder buf, QueryNode queryNode) {
        // Walks the linked index chain and puts each index in its own brackets, so two indexes
        // print as "[0][1]".
        for (ArrayIndex index = queryNode.getArrayIndex(); index != null; index = index.getNextArrayIndex()) {
            buf.append('[').append(index.getIndex()).append(']');
        }
    }

    private void printAnnotation(MqlAnnotationNode annotationNode) {
        // Parameters print as "name = value", comma separated, in the map's iteration order. An
        // annotation with no parameters gets no parentheses.
        buf.append(MqlConstants.ANNOTATION_PREFIX).append(annotationNode.getName());
        if (annotationNode.hasParameters()) {
            buf.append('(');
            boolean first = true;
            for (Map.Entry<String, ELNode> parameter : annotationNode.getParameters().entrySet()) {
                buf.append(first ? "" : ", ").append(parameter.getKey()).append(" = ");
                printExpression(parameter.getValue());
                first = false;
            }
            buf.append(')');
        }
    }

    /////////////////////////////////////////////////////////
    //        Helpers
    /////////////////////////////////////////////////////////

    private void printExpression(ELNode elNode) {
        // A new printer is built for each expression. In single-line mode the external printer
        // gets a null indent, which keeps nested sub-queries on one line.
        buf.append(new ELNodePrinter(new DsqlExternalNodePrinter(multiLine ? indent : null, lowerCaseKeywords), indent, false)
                .prettyPrint(elNode));
    }

    private StringBuilder keyword(String keyword) {
        return buf.append(keywordText(keyword));
    }

    private String keywordText(String keyword) {
        // In lower-case mode the constant is written as it is. Otherwise it is upper-cased using
        // the default locale.
        return lowerCaseKeywords ? keyword : keyword.toUpperCase();
    }

    /**
     * In single-line mode every break becomes one space and level is ignored.
     */
    private void newLine() {
        if (multiLine) {
            buf.append('\n');
            for (int i = 0; i < level; i++) {
                buf.append(indent);
            }
        } else {
            buf.append(' ');
        }
    }

    /**
     * Prints the EXTERNAL nodes of DSQL expressions as DSQL text: a sub-query in parentheses with
     * its array indexes, a path with its array predicates, a with-method call.
     */
    public static class DsqlExternalNodePrinter implements ExternalNodePrinter {

        /** indentation of multi-line sub-queries; null prints them on one line */
        private final String indent;

        /** keywords of sub-queries in lower case; otherwise in upper case */
        private final boolean lowerCaseKeywords;

        /**
         * Keywords default to lower case with this constructor.
         */
        public DsqlExternalNodePrinter(String indent) {
            this(indent, true);
        }

        public DsqlExternalNodePrinter(String indent, boolean lowerCaseKeywords) {
            this.indent = indent;
            this.lowerCaseKeywords = lowerCaseKeywords;
        }

        @Override
        public void appendString(StringBuilder buf, ELNode node) {
            prettyPrint(buf, node);
        }

        @Override
        public void exportAsReadableString(StringBuilder buf, ELNode node, int level, String tab,
                boolean withLocation) {
            // Writes the tab once per level, then the node type and its DSQL text in brackets,
            // then a line break.
            for (int i = 0; i < level; i++) {
                buf.append(tab);
            }
            buf.append(node.getType()).append(" [");
            prettyPrint(buf, node);
            buf.append("]\n");
        }

        @Override
        public void prettyPrint(StringBuilder buf, ELNode node) {
            // A non-null indent turns on multi-line output for nested queries. The child printer
            // calls back into this object for any nested external node.
            ELNodePrinter printer = new ELNodePrinter(this, indent == null ? "" : indent, false);
            // A sub-query is exported by a new MqlScriptExporter, so it shares no buffer or level
            // with the outer export, and its array indexes follow the parentheses. Any node that
            // is neither a query nor a path with predicates prints as a call: its image, then its
            // children comma separated, as in "f(a, b)".
            if (node instanceof BaseQueryELNode) {
                QueryNode queryNode = ((BaseQueryELNode) node).getQueryNode();
                MqlScriptExporter exporter = new MqlScriptExporter(indent != null, indent, lowerCaseKeywords);
                buf.append('(').append(exporter.exportAsString(queryNode)).append(')');
                appendArrayIndex(buf, queryNode);
            } else if (node instanceof HPathNodeWithPredicates) {
                buf.append(((HPathNodeWithPredicates) node).getPath(printer::prettyPrint));
            } else {
                buf.append(node.getImage()).append('(');
                for (int i = 0; i < node.getNbrOfChildren(); i++) {
                    buf.append(i > 0 ? ", " : "").append(printer.prettyPrint(node.getChild(i)));
                }
                buf.append(')');
            }
        }
    }
}
