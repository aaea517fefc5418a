/*
 * Parses DSQL script text into a model tree of script, query and clause nodes, built through a
 * replaceable MqlModelFactory. Query structure (with, set, from, unnest, join, group by, order by,
 * offset, limit, select and assign content) is read by this class's own recursive-descent methods.
 * Every expression inside a clause is delegated to the inherited expression parser. That parser
 * calls back into the overridden primaryExpr and pathOrKeyword, so sub-queries, paths with array
 * predicates and with-method calls can appear anywhere an expression can. Clauses are collected in
 * a QueryBlockContext that is built after each select block, and content goes into
 * ConditionalAssignContext objects. The MqlParsingContext shared across the parse records each
 * parameterized with-method once its declaration is complete, and only calls read after that point
 * are recognised as calls.
 */
package org.talend.maplang.mql.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.ExprLangParser;
import org.talend.maplang.el.parser.ParseException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.Token;
import org.talend.maplang.el.parser.internal.ParsingContext;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.internal.MqlParsingContext;
import org.talend.maplang.mql.parser.model.AbstractMqlNode;
import org.talend.maplang.mql.parser.model.AbstractVariableNode;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionType;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.HavingNode;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinConditionNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LimitNode;
import org.talend.maplang.mql.parser.model.MqlModelFactory;
import org.talend.maplang.mql.parser.model.OffsetNode;
import org.talend.maplang.mql.parser.model.OrderByNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithELNode;
import org.talend.maplang.mql.parser.model.WithNode;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.internal.AssignContext;
import org.talend.maplang.mql.parser.model.internal.ConditionalAssignContext;
import org.talend.maplang.mql.parser.model.internal.MultiConditionalAssignContext;
import org.talend.maplang.mql.parser.model.internal.QueryBlockContext;
import org.talend.maplang.mql.parser.model.internal.QueryContext;

/**
 * Recursive-descent parser of DSQL scripts over the tokens of {@link MapLangLexer}. Expressions are
 * read by the expression-language parser it extends, which this parser completes with sub-queries,
 * paths with array predicates and calls of parameterized with-methods. Words are matched in any case
 * on path tokens (see {@link MqlConstants}), since the lexer has no keyword tokens.
 *
 * <pre>
 * script      := annotation* ('select' '*' | query | '(' query ')' index*) EOF
 * query       := (with | set)* selectBlock ('union' 'all' selectBlock)*
 * with        := 'with' $var '=' content | 'with' name '(' [name (',' name)*] ')' '=' content
 * set, let    := 'set' $var '=' expression, 'let' $var '=' expression
 * selectBlock := [from [orderBy] ['offset' expression] ['limit' expression]] 'select' ['entry'] content
 * from        := 'from' iteration ('unnest' iteration)* [join] [groupBy]
 * iteration   := expression ['as' alias] ['index' $var] (let | set)* ['where' expression]
 * join        := ['inner' | 'left' ['outer']] 'join' expression ['as' alias] ['index' $var]
 *                'on' expression (let | set)* ['where' expression]
 * groupBy     := 'group' 'by' (key | '[' key (',' key)* ']' ['as' alias]) ['group' 'as' alias]
 *                (let | set)* ['having' expression]
 * key         := expression ['as' alias]
 * orderBy     := 'order' 'by' expression ['asc' | 'desc'] (',' expression ['asc' | 'desc'])*
 * content     := conditions | '(' conditions ')' | block | array | expression
 * conditions  := 'if' '(' expression ')' content ('else' 'if' '(' expression ')' content)* ['else' content]
 * block       := '{' [entry ((',' | ';') entry)* [',' | ';']] '}'
 * entry       := annotation* field '=' content | annotation* path | let | set
 * array       := '[' [content (separator content)*] ']'    separator := ',' | 'union' 'all' ['entry']
 * annotation  := '@'name ['(' [name '=' expression (',' name '=' expression)*] ')']
 * primary     := query | '(' query ')' index* | method '(' [expression (',' expression)*] ')'
 *              | path ('[' expression ']' | '.' path)* | ...the primaries of the expression language
 * index       := '[' integer ']'
 * </pre>
 */
public class MapLangParser extends ExprLangParser implements MapLangConstants {

    /**
     * Creates the script, query and clause nodes at the moment each is parsed, so replacing it
     * affects only nodes created after the replacement.
     */
    private MqlModelFactory modelFactory = new DefaultMqlModelFactory();

    /**
     * Kept here as well as in the superclass because blockContent hands it to the assign contexts
     * the model factory creates. setELNodeFactory keeps both references in step.
     */
    private ELNodeFactory elNodeFactory;

    public MapLangParser(Reader reader) {
        // The lexer's getNextToken method becomes the token supplier of the inherited expression
        // parser.
        this(new MapLangLexer(reader));
    }

    public MapLangParser(MapLangLexer lexer) {
        // The DSQL node factory is required because subQuery and pathWithPredicates cast the
        // EXTERNAL nodes it returns. Replacing the MqlParsingContext with another ParsingContext
        // makes getMqlParsingContext return null, so with-method declarations are no longer
        // registered and calls are read as ordinary paths.
        super(lexer::getNextToken);
        setELNodeFactory(new DefaultELNodeFactory());
        setParsingContext(new MqlParsingContext());
    }

    @Override
    public void setELNodeFactory(ELNodeFactory nodeFactory) {
        // Storing the factory locally before passing it on means blockContent and the inherited
        // parser use the same factory.
        this.elNodeFactory = nodeFactory;
        super.setELNodeFactory(nodeFactory);
    }

    public void setMqlModelFactory(MqlModelFactory modelFactory) {
        this.modelFactory = modelFactory;
    }

    /////////////////////////////////////////////////////////
    //        Entry points
    /////////////////////////////////////////////////////////

    /**
     * Parses a whole script.
     */
    public ScriptNode parseScript() throws ParseException {
        // The script node is created first so that the root annotations read next can be attached
        // to it in the order they were written.
        ScriptNode scriptNode = modelFactory.createScriptNode(getDslContent());
        for (MqlAnnotationNode annotationNode : annotations(AnnotationType.ROOT)) {
            scriptNode.addAnnotationNode(annotationNode);
        }
        // A bare select of everything is recognised only when the star is followed directly by the
        // end of the text; "select * where ..." or any longer text falls through to the query
        // branches.
        if (isWord(getToken(0), MqlConstants.SELECT) && getToken(1).getType() == TokenType.STAR
                && getToken(2).getType() == TokenType.EOF) {
            // Consumes the select word and the star; the end of text is then checked by expectEnd.
            consume();
            consume();
            scriptNode.setSelectAll(true);
        } else if (at(TokenType.LEFT_PAREN) && isQueryStart(1)) {
            consume();
            scriptNode.setQueryNode(query(true));
            expect(TokenType.RIGHT_PAREN);
            arrayIndexes(scriptNode);
        } else {
            // Passing true marks the query as the script's top-level query; sub-queries pass
            // false.
            scriptNode.setQueryNode(query(true));
        }
        // Tokens left after a complete query are rejected rather than silently ignored.
        expectEnd();
        return scriptNode;
    }

    /**
     * Parses a path, possibly with array predicates. The caller checks that the result is a path.
     */
    public ELNode parsePath() throws ParseException {
        // Read as a general expression. primaryExpr turns a path followed by '[' into an
        // HPathNodeWithPredicates, but any other expression also passes this method.
        ELNode node = expression();
        expectEnd();
        return node;
    }

    /**
     * Parses a query (a sub-query of the running script).
     *
     * @return a ROOT node holding the sub-query node
     */
    public ELNode parseQuery() throws ParseException {
        // The same look-ahead is repeated in primaryExpr, so the parseExpression call below builds
        // a sub-query node with root set to false and returns it under the ROOT node.
        if (!isQueryStart(0) && !(at(TokenType.LEFT_PAREN) && isQueryStart(1))) {
            throw error(expected("query"));
        }
        return parseExpression();
    }

    /**
     * Parses an expression.
     *
     * @return a ROOT node holding the expression
     */
    public ELNode parseExpression() throws ParseException {
        // The expression is wrapped before the end check, so a failed end check discards the
        // wrapped node.
        ELNode root = wrap(expression());
        expectEnd();
        return root;
    }

    /////////////////////////////////////////////////////////
    //        Queries
    /////////////////////////////////////////////////////////

    protected QueryNode query(boolean root) throws ParseException {
        // Taken before any clause, so the query's range runs from its first with, set, from or
        // select word to the last token consumed.
        Token begin = getToken(0);
        QueryNode queryNode = modelFactory.createQueryNode();
        queryNode.setRoot(root);
        // One context gathers the clauses of every select block of this query; selectBlock calls
        // build() on it at the end of each block.
        QueryBlockContext context = modelFactory.createQueryBlockContext(queryNode);
        // With and set declarations may be mixed in any order and number before the first select
        // block. A 'set' not followed by a variable ends the loop.
        for (;;) {
            if (isWord(getToken(0), MqlConstants.WITH)) {
                with(queryNode, context);
            } else if (isVariableClause(MqlConstants.SET)) {
                context.addSetNode(variableClause(modelFactory.createSetNode()));
            } else {
                break;
            }
        }
        selectBlock(context);
        // 'union all' continues this query only before from or select; otherwise it is left to an
        // enclosing array. In "[select a union all b]", the query stops after a, and b becomes the
        // second array item.
        while (isWord(getToken(0), MqlConstants.UNION) && isWord(getToken(1), MqlConstants.ALL)
                && (isWord(getToken(2), MqlConstants.FROM) || isWord(getToken(2), MqlConstants.SELECT))) {
            consume();
            consume();
            selectBlock(context);
        }
        queryNode.setRange(range(begin, getLastConsumedToken()));
        return queryNode;
    }

    /**
     * Tells whether a query starts at the look-ahead position.
     */
    protected boolean isQueryStart(int position) throws ParseException {
        // Words are matched in any case. A path named from, select or with therefore always starts
        // a query here, while 'set' counts only when a $variable follows it.
        Token token = getToken(position);
        return isWord(token, MqlConstants.FROM) || isWord(token, MqlConstants.SELECT)
                || isWord(token, MqlConstants.WITH)
                || (isWord(token, MqlConstants.SET) && getToken(position + 1).getType() == TokenType.VARIABLE);
    }

    /**
     * Two forms share the 'with' word and are told apart by the next token: a variable, or a name
     * directly followed by '('.
     */
    private void with(QueryNode queryNode, QueryBlockContext context) throws ParseException {
        Token begin = consume();
        if (at(TokenType.VARIABLE)) {
            Token variable = consume();
            WithNode withNode = modelFactory.createWithNode();
            withNode.setVariable(variable.getImage());
            withNode.setVariableRange(variable.getRange());
            expect(TokenType.EQ_1);
            // A fresh MultiConditionalAssignContext on the with node lets its value be an
            // expression, a block, an array or an if/else chain.
            content(new MultiConditionalAssignContext(withNode.getMultiConditionAssignContentNode()));
            withNode.setRange(range(begin, getLastConsumedToken()));
            context.addWithNode(withNode);
        } else if (at(TokenType.HPATH) && getToken(1).getType() == TokenType.LEFT_PAREN) {
            Token name = consume();
            // Created directly rather than through modelFactory, so a custom model factory does
            // not change this node's class.
            ParameterizedWithNode paramWithNode = new ParameterizedWithNode();
            paramWithNode.setMethodName(name.getImage());
            consume();
            // Parameters are bare names, each stored as an HPATH node spanning its own token; an
            // empty list "()" is accepted.
            if (!at(TokenType.RIGHT_PAREN)) {
                do {
                    Token parameter = expect(TokenType.HPATH);
                    paramWithNode.addParameterNode(createNode(ELNodeType.HPATH, parameter.getImage(), parameter, parameter));
                } while (accept(TokenType.COMMA));
            }
            expect(TokenType.RIGHT_PAREN, quote(TokenType.COMMA));
            expect(TokenType.EQ_1);
            content(new MultiConditionalAssignContext(paramWithNode.getMultiConditionAssignContentNode()));
            paramWithNode.setRange(range(begin, getLastConsumedToken()));
            // Declarations are stored on the query node itself, not in the block context.
            queryNode.addParameterizedWithNode(paramWithNode);
            // known from here on, so the contents and the query that follow can call it
            MqlParsingContext parsingContext = getMqlParsingContext();
            // Registration happens only after the body is parsed, so the body cannot call its own
            // method as a call. It also happens only when the parsing context is an
            // MqlParsingContext.
            if (parsingContext != null) {
                parsingContext.addParameterizedWithMethod(name.getImage());
            }
        } else {
            // Both alternatives are reported because either form could have followed 'with'.
            throw error(expected("variable"), expected("methodDeclaration"));
        }
    }

    private boolean isVariableClause(String word) throws ParseException {
        // Requiring a $variable as the second token lets words such as let, set or index still be
        // used as plain paths or fields.
        return isWord(getToken(0), word) && getToken(1).getType() == TokenType.VARIABLE;
    }

    /**
     * "let|set $variable = expression"
     */
    private <T extends AbstractVariableNode> T variableClause(T node) throws ParseException {
        // Precondition: isVariableClause has matched, so the two tokens consumed here are the
        // keyword and the variable.
        Token begin = consume();
        Token variable = consume();
        node.setVariable(variable.getImage());
        node.setVariableRange(variable.getRange());
        expect(TokenType.EQ_1);
        node.setELNode(wrap(expression()));
        node.setRange(range(begin, getLastConsumedToken()));
        return node;
    }

    private void selectBlock(QueryBlockContext context) throws ParseException {
        // The from part and its trailing order by, offset and limit are optional, and their order
        // is fixed. For example, "from x limit 5 offset 2 select y" reads the limit, leaves
        // 'offset' unread, and then fails at expectWord(select).
        if (isWord(getToken(0), MqlConstants.FROM)) {
            from(context);
            if (isWord(getToken(0), MqlConstants.ORDER) && isWord(getToken(1), MqlConstants.BY)) {
                orderBy(context);
            }
            if (acceptWord(MqlConstants.OFFSET)) {
                OffsetNode offsetNode = modelFactory.createOffsetNode();
                // The offset word just consumed becomes the start of the clause's range; the same
                // holds for limit below.
                valueClause(offsetNode, getLastConsumedToken());
                context.setOffsetNode(offsetNode);
            }
            if (acceptWord(MqlConstants.LIMIT)) {
                LimitNode limitNode = modelFactory.createLimitNode();
                valueClause(limitNode, getLastConsumedToken());
                context.setLimitNode(limitNode);
            }
        }
        Token begin = expectWord(MqlConstants.SELECT);
        SelectNode selectNode = modelFactory.createSelectNode();
        // 'entry' is a modifier only when something that can start content follows it. In "select
        // entry" at the end of the text, or before 'union', 'entry' is read as the selected path
        // itself.
        if (isWord(getToken(0), MqlConstants.ENTRY) && startsContent(getToken(1))) {
            consume();
            selectNode.setMapEntry(true);
        }
        // The select node is handed to the context before content(context) runs, so the content
        // read next is given to the context that already holds this select. build() comes last,
        // after the range is set.
        context.setSelectNode(selectNode);
        content(context);
        selectNode.setRange(range(begin, getLastConsumedToken()));
        context.build();
    }

    /**
     * Tells whether the token can start content that follows a word ("select entry {...}").
     */
    private static boolean startsContent(Token token) {
        // HPATH tokens include words, so 'union' is excluded to keep "entry union all" from
        // treating entry as a modifier. Other tokens qualify if they open a variable, group,
        // block, array or negation, or if literalType gives them a literal type.
        switch (token.getType()) {
        case HPATH:
            return !isWord(token, MqlConstants.UNION);
        case VARIABLE:
        case LEFT_PAREN:
        case LEFT_CURLY_BRACKET:
        case LEFT_SQ_BRACKET:
        case NOT:
            return true;
        default:
            return literalType(token.getType()) != null;
        }
    }

    private void from(QueryBlockContext context) throws ParseException {
        // Consumes the 'from' word matched by the caller.
        Token begin = consume();
        FromNode fromNode = modelFactory.createFromNode();
        source(fromNode);
        // The from node is registered before its alias, index, let/set and where clauses are read,
        // so those clauses apply to it; each unnest below is handled the same way.
        context.setFromNode(fromNode);
        iterationClauses(context);
        // Any number of unnest iterations may follow, each with its own clauses, with one
        // setUnnestNode call per unnest in the order written.
        while (isWord(getToken(0), MqlConstants.UNNEST)) {
            Token unnestBegin = consume();
            UnnestNode unnestNode = modelFactory.createUnnestNode();
            source(unnestNode);
            context.setUnnestNode(unnestNode);
            iterationClauses(context);
            unnestNode.setRange(range(unnestBegin, getLastConsumedToken()));
        }
        // At most one join, and it must come after every unnest and before group by.
        if (isJoinStart()) {
            join(context);
        }
        if (isWord(getToken(0), MqlConstants.GROUP) && isWord(getToken(1), MqlConstants.BY)) {
            groupBy(context);
        }
        // The from node's range covers every unnest, join and group by clause read above, not just
        // its source.
        fromNode.setRange(range(begin, getLastConsumedToken()));
    }

    private void source(IterationNode iterationNode) throws ParseException {
        // The source is any expression, including a sub-query, stored under its own ROOT node.
        iterationNode.setSourceNode(wrap(expression()));
    }

    /**
     * "[as alias] [index $i] (let | set)* [where expression]" of the last iteration given.
     */
    private void iterationClauses(QueryBlockContext context) throws ParseException {
        // The order is fixed: alias before index, let/set before where. For example, "where ... as
        // x" leaves 'as' unread.
        aliasAndIndex(context);
        letAndSet(context);
        if (acceptWord(MqlConstants.WHERE)) {
            WhereNode whereNode = modelFactory.createWhereNode();
            valueClause(whereNode, getLastConsumedToken());
            context.setWhereNode(whereNode);
        }
    }

    private void aliasAndIndex(QueryBlockContext context) throws ParseException {
        // The alias must be a single HPATH token, so "as $x" fails in expect.
        if (acceptWord(MqlConstants.AS)) {
            Token alias = expect(TokenType.HPATH);
            context.setAlias(alias.getImage(), alias.getRange());
        }
        // 'index' is a keyword here only when a $variable follows it.
        if (isVariableClause(MqlConstants.INDEX)) {
            consume();
            Token variable = consume();
            context.setIndexVariable(variable.getImage(), variable.getRange());
        }
    }

    private void letAndSet(QueryBlockContext context) throws ParseException {
        // Let and set clauses may alternate in any order and number; the first token that starts
        // neither ends the loop.
        for (;;) {
            if (isVariableClause(MqlConstants.LET)) {
                context.addLetNode(variableClause(modelFactory.createLetNode()));
            } else if (isVariableClause(MqlConstants.SET)) {
                context.addSetNode(variableClause(modelFactory.createSetNode()));
            } else {
                return;
            }
        }
    }

    private boolean isJoinStart() throws ParseException {
        Token token = getToken(0);
        Token next = getToken(1);
        // Accepts join, inner join, left join and left outer join; "outer join" alone and "inner
        // outer join" are not join starts.
        return isWord(token, MqlConstants.JOIN)
                || (isWord(token, MqlConstants.INNER) && isWord(next, MqlConstants.JOIN))
                || (isWord(token, MqlConstants.LEFT) && (isWord(next, MqlConstants.JOIN)
                        || (isWord(next, MqlConstants.OUTER) && isWord(getToken(2), MqlConstants.JOIN))));
    }

    private void join(QueryBlockContext context) throws ParseException {
        Token begin = getToken(0);
        // True for both left and left outer; plain join and inner join leave it false.
        boolean leftOuter = acceptWord(MqlConstants.LEFT);
        if (leftOuter) {
            acceptWord(MqlConstants.OUTER);
        } else {
            acceptWord(MqlConstants.INNER);
        }
        // isJoinStart has fixed the shape, so after the optional words this consumes 'join'
        // itself.
        consume();
        JoinNode joinNode = modelFactory.createJoinNode();
        joinNode.setLeftOuter(leftOuter);
        source(joinNode);
        context.setJoinNode(joinNode);
        // Unlike a from iteration, a join reads its alias and index before 'on', and its let, set
        // and where clauses after the condition.
        aliasAndIndex(context);
        Token on = expectWord(MqlConstants.ON);
        JoinConditionNode joinConditionNode = modelFactory.createJoinConditionNode();
        // The 'on' token starts the join condition's range.
        valueClause(joinConditionNode, on);
        context.setJoinConditionNode(joinConditionNode);
        letAndSet(context);
        if (acceptWord(MqlConstants.WHERE)) {
            WhereNode whereNode = modelFactory.createWhereNode();
            valueClause(whereNode, getLastConsumedToken());
            context.setWhereNode(whereNode);
        }
        joinNode.setRange(range(begin, getLastConsumedToken()));
    }

    private void groupBy(QueryBlockContext context) throws ParseException {
        // Consumes 'group' and 'by', which the caller has already checked.
        Token begin = consume();
        consume();
        GroupByNode groupByNode = modelFactory.createGroupByNode();
        // Registered before its keys are read, so the aliases set below on the context follow it.
        context.setGroupByNode(groupByNode);
        // A bracketed list takes several keys plus an optional alias for the whole list after ']',
        // as in "group by [a as x, b] as k". A single unbracketed key can only have its own alias.
        if (accept(TokenType.LEFT_SQ_BRACKET)) {
            do {
                groupByNode.addGroupByKey(groupByKey());
            } while (accept(TokenType.COMMA));
            expect(TokenType.RIGHT_SQ_BRACKET, quote(TokenType.COMMA));
            if (acceptWord(MqlConstants.AS)) {
                Token alias = expect(TokenType.HPATH);
                context.setAlias(alias.getImage(), alias.getRange());
            }
        } else {
            groupByNode.addGroupByKey(groupByKey());
        }
        if (isWord(getToken(0), MqlConstants.GROUP) && isWord(getToken(1), MqlConstants.AS)) {
            consume();
            consume();
            Token alias = expect(TokenType.HPATH);
            // The group-as range runs from the 'group' of "group by" to the alias token.
            context.setGroupAs(alias.getImage(), alias.getRange(), range(begin, alias));
        }
        letAndSet(context);
        if (acceptWord(MqlConstants.HAVING)) {
            HavingNode havingNode = modelFactory.createHavingNode();
            valueClause(havingNode, getLastConsumedToken());
            context.setHavingNode(havingNode);
        }
        // The parser itself sets no range on this node before this point, so a range already
        // present came from the context. Otherwise the range spans from 'group' to the last clause
        // read.
        if (!groupByNode.hasRange()) {
            groupByNode.setRange(range(begin, getLastConsumedToken()));
        }
    }

    private GroupByKeyNode groupByKey() throws ParseException {
        Token begin = getToken(0);
        // Created directly rather than through modelFactory, like the parameterized with, array
        // and array item nodes.
        GroupByKeyNode groupByKeyNode = new GroupByKeyNode();
        groupByKeyNode.setELNode(wrap(expression()));
        if (acceptWord(MqlConstants.AS)) {
            Token alias = expect(TokenType.HPATH);
            groupByKeyNode.setAlias(alias.getImage(), alias.getRange());
        }
        groupByKeyNode.setRange(range(begin, getLastConsumedToken()));
        return groupByKeyNode;
    }

    private void orderBy(QueryBlockContext context) throws ParseException {
        // Consumes 'order' and 'by', which the caller has already checked.
        consume();
        consume();
        do {
            Token begin = getToken(0);
            OrderByNode orderByNode = modelFactory.createOrderByNode();
            orderByNode.setELNode(wrap(expression()));
            String order = null;
            Range orderRange = null;
            // The direction word is passed with its image as written, for example "DESC" or "asc".
            // Order and range stay null when no direction follows.
            if (isWord(getToken(0), MqlConstants.ASC) || isWord(getToken(0), MqlConstants.DESC)) {
                Token orderToken = consume();
                order = orderToken.getImage();
                orderRange = orderToken.getRange();
            }
            // The range includes the direction word when one was consumed.
            orderByNode.setRange(range(begin, getLastConsumedToken()));
            context.addOrderByNode(orderByNode, order, orderRange);
        } while (accept(TokenType.COMMA));
    }

    /**
     * Reads the expression of a clause whose keyword was consumed.
     */
    private <T extends AbstractMqlNode & WithELNode> void valueClause(T node, Token begin) throws ParseException {
        // The range starts at the given token, which is the keyword, so it spans keyword plus
        // expression.
        node.setELNode(wrap(expression()));
        node.setRange(range(begin, getLastConsumedToken()));
    }

    /**
     * Reads "[n]" indexes after a parenthesized query.
     */
    private void arrayIndexes(QueryContext context) throws ParseException {
        // Only integer literals in brackets are accepted. "(select ...)[0][2]" calls setArrayIndex
        // twice, in written order, each with the range of its brackets.
        while (at(TokenType.LEFT_SQ_BRACKET)) {
            Token begin = consume();
            Token index = expect(TokenType.INTEGER_LITERAL);
            Token end = expect(TokenType.RIGHT_SQ_BRACKET);
            context.setArrayIndex(Integer.parseInt(index.getImage()), range(begin, end));
        }
    }

    /////////////////////////////////////////////////////////
    //        Assign content
    /////////////////////////////////////////////////////////

    /**
     * Reads assign content into the context.
     */
    protected void content(ConditionalAssignContext context) throws ParseException {
        // A nested context is used when this one already holds content, so a further if chain
        // starts its own level instead of extending the current one.
        if (isConditionStart(0)) {
            conditions(context.hasAssignContentDefined() ? context.newNestedConditionalAssignContext() : context);
        } else if (at(TokenType.LEFT_PAREN) && isConditionStart(1)) {
            consume();
            conditions(context.hasAssignContentDefined() ? context.newNestedConditionalAssignContext() : context);
            expect(TokenType.RIGHT_PAREN);
        } else if (at(TokenType.LEFT_CURLY_BRACKET)) {
            context.setBlockNode(blockContent());
        } else if (at(TokenType.LEFT_SQ_BRACKET)) {
            context.setArrayNode(arrayContent());
        } else {
            // Any other token, including a '(' not followed by 'if', starts a plain expression.
            Token begin = getToken(0);
            ExpressionNode expressionNode = modelFactory.createExpressionNode();
            expressionNode.setELNode(wrap(expression()));
            expressionNode.setRange(range(begin, getLastConsumedToken()));
            context.setExpressionNode(expressionNode);
        }
    }

    private boolean isConditionStart(int position) throws ParseException {
        // 'if' counts only before '(', so a path named if is still ordinary content.
        return isWord(getToken(position), MqlConstants.IF) && getToken(position + 1).getType() == TokenType.LEFT_PAREN;
    }

    /**
     * "if (c) content else if (c) content ... else content"
     */
    private void conditions(ConditionalAssignContext context) throws ParseException {
        // The first round records IF and every later round ELSE_IF. "if (a) x else if (b) y else
        // z" gives setCondition(a, IF), content x, setCondition(b, ELSE_IF), content y, then
        // content z as the else branch.
        ConditionType conditionType = ConditionType.IF;
        for (;;) {
            // Consumes 'if'; on later rounds the 'else' has already been consumed and
            // isConditionStart has matched.
            Token begin = consume();
            expect(TokenType.LEFT_PAREN);
            ELNode conditionNode = wrap(expression());
            Token end = expect(TokenType.RIGHT_PAREN);
            context.setCondition(conditionNode, range(begin, end), conditionType);
            content(context);
            // An if chain may end without any else.
            if (!isWord(getToken(0), MqlConstants.ELSE)) {
                return;
            }
            consume();
            if (!isConditionStart(0)) {
                // else content: the last condition has its content, so it goes to the holder
                content(context);
                return;
            }
            conditionType = ConditionType.ELSE_IF;
        }
    }

    /**
     * "{ field = content, let $v = expression, set $w = expression, path, ... }"
     */
    private BlockNode blockContent() throws ParseException {
        // An empty block and a trailing separator are both allowed, and commas and semicolons may
        // be mixed, for example "{a = 1; b, c = 2,}" ends at '}' right after the last comma.
        Token begin = consume();
        BlockNode blockNode = modelFactory.createBlockNode();
        // The assign context receives the same ELNodeFactory as the expression parser.
        AssignContext assignContext = modelFactory.createAssignContext(blockNode, elNodeFactory);
        while (!at(TokenType.RIGHT_CURLY_BRACKET)) {
            blockEntry(assignContext);
            // A missing separator ends the loop, and expect then reports the '}' that was not
            // found.
            if (!accept(TokenType.COMMA) && !accept(TokenType.SEMICOLON)) {
                break;
            }
        }
        expect(TokenType.RIGHT_CURLY_BRACKET, quote(TokenType.COMMA));
        blockNode.setRange(range(begin, getLastConsumedToken()));
        return blockNode;
    }

    private void blockEntry(AssignContext assignContext) throws ParseException {
        Token begin = getToken(0);
        // Annotations are read first. An annotated let or set is therefore not a variable clause:
        // 'let' becomes the field name, and the $variable after it fails the '=' check.
        List<MqlAnnotationNode> annotationNodes = annotations(AnnotationType.ASSIGN);
        if (annotationNodes.isEmpty() && isVariableClause(MqlConstants.LET)) {
            assignContext.addLetNode(variableClause(modelFactory.createLetNode()));
            return;
        }
        if (annotationNodes.isEmpty() && isVariableClause(MqlConstants.SET)) {
            assignContext.addSetNode(variableClause(modelFactory.createSetNode()));
            return;
        }
        // Begin was taken before the annotations, so the entry's range starts at its first
        // annotation.
        if (!at(TokenType.HPATH)) {
            throw error(expected("field"));
        }
        Token field = consume();
        AssignNode assignNode;
        // "field = content" gives an explicit assign. A bare field directly before ',', ';' or '}'
        // gives an implicit assign of the same name, as with id in "{id, name = x}".
        if (accept(TokenType.EQ_1)) {
            assignNode = assignContext.addAssignNode(field.getImage(), field.getRange());
            content(new MultiConditionalAssignContext(assignNode.getMultiConditionAssignContentNode()));
        } else if (at(TokenType.COMMA) || at(TokenType.SEMICOLON) || at(TokenType.RIGHT_CURLY_BRACKET)) {
            assignNode = assignContext.addImplicitAssignNode(field.getImage(), field.getRange());
        } else {
            throw error(quote(TokenType.EQ_1), quote(TokenType.COMMA));
        }
        // Annotations are attached only once the assign node exists, in the order they were
        // written.
        for (MqlAnnotationNode annotationNode : annotationNodes) {
            assignNode.addAnnotationNode(annotationNode);
        }
        assignNode.setRange(range(begin, getLastConsumedToken()));
    }

    /**
     * "[content, content]" or "[content union all content]" or "[content union all entry content]"
     */
    private ArrayNode arrayContent() throws ParseException {
        // All separators in one array must be of one kind. The first fixes mergeType, and a
        // different later one raises an error naming the first kind: "[a, b union all c]" fails at
        // 'union' expecting a comma.
        Token begin = consume();
        ArrayNode arrayNode = new ArrayNode();
        // Stays null until the first separator, so "[]" and single-item arrays end up as NONE.
        ArrayNode.MergeType mergeType = null;
        if (!at(TokenType.RIGHT_SQ_BRACKET)) {
            arrayItem(arrayNode);
            for (;;) {
                ArrayNode.MergeType separator = arraySeparator();
                if (separator == null) {
                    break;
                }
                if (mergeType != null && separator != mergeType) {
                    throw error(arraySeparatorText(mergeType));
                }
                mergeType = separator;
                // Consumes the comma or 'union', then 'all', then 'entry' for the entry form,
                // following the look-ahead arraySeparator already checked.
                consume();
                if (separator != ArrayNode.MergeType.NONE) {
                    consume();
                    if (separator == ArrayNode.MergeType.UNION_ALL_ENTRY) {
                        consume();
                    }
                }
                // Unlike in a block, a separator must be followed by an item, so "[a,]" fails when
                // the ']' is read as content.
                arrayItem(arrayNode);
            }
        }
        expect(TokenType.RIGHT_SQ_BRACKET,
                mergeType == null ? quote(TokenType.COMMA) : arraySeparatorText(mergeType));
        arrayNode.setMergeType(mergeType == null ? ArrayNode.MergeType.NONE : mergeType);
        arrayNode.setRange(range(begin, getLastConsumedToken()));
        return arrayNode;
    }

    /**
     * The merge type of the array separator that follows, not consumed, or null.
     */
    private ArrayNode.MergeType arraySeparator() throws ParseException {
        if (at(TokenType.COMMA)) {
            return ArrayNode.MergeType.NONE;
        }
        if (isWord(getToken(0), MqlConstants.UNION) && isWord(getToken(1), MqlConstants.ALL)) {
            // 'entry' after "union all" is the modifier only when content follows it. In "[a union
            // all entry]", entry is the second item and the type is UNION_ALL.
            return isWord(getToken(2), MqlConstants.ENTRY) && startsContent(getToken(3))
                    ? ArrayNode.MergeType.UNION_ALL_ENTRY : ArrayNode.MergeType.UNION_ALL;
        }
        return null;
    }

    private static String arraySeparatorText(ArrayNode.MergeType mergeType) {
        // Produces the quoted separator used in error messages for a mismatched separator or a
        // missing ']'.
        switch (mergeType) {
        case UNION_ALL:
            return quote(MqlConstants.UNION_ALL);
        case UNION_ALL_ENTRY:
            return quote(MqlConstants.UNION_ALL + " " + MqlConstants.ENTRY);
        default:
            return quote(TokenType.COMMA);
        }
    }

    private void arrayItem(ArrayNode arrayNode) throws ParseException {
        Token begin = getToken(0);
        ArrayItemNode itemNode = new ArrayItemNode();
        // Each item gets its own conditional context, so an item may itself be an if chain, a
        // block or a nested array.
        content(new MultiConditionalAssignContext(itemNode.getMultiConditionAssignContentNode()));
        itemNode.setRange(range(begin, getLastConsumedToken()));
        arrayNode.addItemNode(itemNode);
    }

    /**
     * "@name(parameter = expression, ...)" annotations, as many as written.
     */
    private List<MqlAnnotationNode> annotations(AnnotationType type) throws ParseException {
        List<MqlAnnotationNode> annotationNodes = new ArrayList<>();
        // An annotation is an HPATH whose image starts with the prefix and is longer than it, so
        // the prefix on its own is a plain path. The list is empty when no annotation is written.
        while (at(TokenType.HPATH) && getToken(0).getImage().startsWith(MqlConstants.ANNOTATION_PREFIX)
                && getToken(0).getImage().length() > MqlConstants.ANNOTATION_PREFIX.length()) {
            Token name = consume();
            MqlAnnotationNode annotationNode = new MqlAnnotationNode(type,
                    name.getImage().substring(MqlConstants.ANNOTATION_PREFIX.length()));
            if (accept(TokenType.LEFT_PAREN)) {
                if (!at(TokenType.RIGHT_PAREN)) {
                    do {
                        Token parameter = expect(TokenType.HPATH);
                        expect(TokenType.EQ_1);
                        // Parameter values are full expressions, each under its own ROOT node;
                        // names are not checked for duplicates here.
                        annotationNode.addParameter(parameter.getImage(), wrap(expression()));
                    } while (accept(TokenType.COMMA));
                }
                expect(TokenType.RIGHT_PAREN, quote(TokenType.COMMA));
            }
            annotationNode.setRange(range(name, getLastConsumedToken()));
            annotationNodes.add(annotationNode);
        }
        return annotationNodes;
    }

    /////////////////////////////////////////////////////////
    //        Expressions
    /////////////////////////////////////////////////////////

    /**
     * Adds sub-queries and paths with array predicates to the primaries of the expression language.
     */
    @Override
    protected ELNode primaryExpr() throws ParseException {
        // Checked before the inherited primaries, so query words take priority over paths of the
        // same name.
        if (isQueryStart(0) || (at(TokenType.LEFT_PAREN) && isQueryStart(1))) {
            return subQuery();
        }
        ELNode node = super.primaryExpr();
        // Predicates follow only HPATH or VARIABLE primaries. For the tokens $items [ 0 ] . name,
        // the result holds path $items, predicate 0 and path name.
        if ((node.getType() == ELNodeType.HPATH || node.getType() == ELNodeType.VARIABLE)
                && at(TokenType.LEFT_SQ_BRACKET)) {
            return pathWithPredicates(node);
        }
        return node;
    }

    /**
     * Reads a call of a parameterized with-method as an EXTERNAL node named by the method, whose
     * children are the arguments.
     */
    @Override
    protected ELNode pathOrKeyword() throws ParseException {
        // Becomes a call only for a name already registered by a completed with declaration and
        // directly followed by '('; any other name goes to the inherited reading.
        Token name = getToken(0);
        MqlParsingContext parsingContext = getMqlParsingContext();
        if (getToken(1).getType() == TokenType.LEFT_PAREN && parsingContext != null
                && parsingContext.isParameterizedWithMethod(name.getImage())) {
            consume();
            consume();
            ELNode callNode = createNode(ELNodeType.EXTERNAL, name.getImage());
            if (!at(TokenType.RIGHT_PAREN)) {
                do {
                    // Arguments are added as direct children without a ROOT wrapper, unlike clause
                    // expressions in the model.
                    callNode.addChild(expression());
                } while (accept(TokenType.COMMA));
            }
            Token end = expect(TokenType.RIGHT_PAREN, quote(TokenType.COMMA));
            // The call's range runs from the method name to the closing parenthesis.
            setRange(callNode, name, end);
            return callNode;
        }
        return super.pathOrKeyword();
    }

    /**
     * "query" or "(query)[n]..." as a sub-query node.
     */
    private ELNode subQuery() throws ParseException {
        Token begin = getToken(0);
        // The cast relies on the ELNodeFactory returning a BaseQueryELNode for this image; the
        // node is created before the query inside it is parsed.
        BaseQueryELNode queryELNode = (BaseQueryELNode) createNode(ELNodeType.EXTERNAL, MqlConstants.SUB_QUERY_NODE);
        // Only the parenthesized form takes indexes; without parentheses the query's own content
        // ends the sub-query.
        if (accept(TokenType.LEFT_PAREN)) {
            queryELNode.setQueryNode(query(false));
            expect(TokenType.RIGHT_PAREN);
            arrayIndexes(queryELNode);
        } else {
            queryELNode.setQueryNode(query(false));
        }
        Token end = getLastConsumedToken();
        // The range runs from the first token, which is '(' in the parenthesized form, to the last
        // token consumed.
        queryELNode.setRange(begin.getBeginLine(), begin.getBeginColumn(), end.getEndLine(), end.getEndColumn());
        return queryELNode;
    }

    /**
     * "path[predicate].path[predicate]..." after its first path.
     */
    private ELNode pathWithPredicates(ELNode firstPathNode) throws ParseException {
        HPathNodeWithPredicates pathNode = (HPathNodeWithPredicates) createNode(ELNodeType.EXTERNAL,
                MqlConstants.HPATH_WITH_PREDICATES_NODE);
        pathNode.addPathNode(firstPathNode);
        // Predicates and dotted steps may alternate in any order until neither follows. A '.'
        // counts only when a path token comes after it, otherwise it is left to the caller.
        for (;;) {
            if (accept(TokenType.LEFT_SQ_BRACKET)) {
                pathNode.addArrayPredicate(wrap(expression()));
                expect(TokenType.RIGHT_SQ_BRACKET);
            } else if (at(TokenType.DOT) && getToken(1).getType() == TokenType.HPATH) {
                consume();
                Token step = consume();
                pathNode.addPathNode(createNode(ELNodeType.HPATH, step.getImage(), step, step));
            } else {
                break;
            }
        }
        // The range starts at the first path node's range rather than at a token, since that node
        // was already parsed by primaryExpr.
        pathNode.setRange(new Range(firstPathNode.getRange().getBeginLocation(),
                getLastConsumedToken().getRange().getEndLocation()));
        return pathNode;
    }

    /////////////////////////////////////////////////////////
    //        Helpers
    /////////////////////////////////////////////////////////

    /**
     * Model expressions are held under a ROOT node that knows the parsed content.
     */
    private ELNode wrap(ELNode node) {
        // Each call makes a new ROOT node holding the parsed content, so every model expression
        // has a root of its own.
        ELNode root = new ELNode(getDslContent());
        root.addChild(node);
        return root;
    }

    private MqlParsingContext getMqlParsingContext() {
        ParsingContext parsingContext = getParsingContext();
        // Returns null for any other context type; every caller checks for null before using it.
        return parsingContext instanceof MqlParsingContext ? (MqlParsingContext) parsingContext : null;
    }

    private boolean accept(TokenType type) throws ParseException {
        // Consumes the token only on a match and leaves the input untouched otherwise.
        if (at(type)) {
            consume();
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) throws ParseException {
        // Matches the word with isWord on the current token, consuming it only on a match.
        if (isWord(getToken(0), word)) {
            consume();
            return true;
        }
        return false;
    }

    private Token expectWord(String word) throws ParseException {
        if (!isWord(getToken(0), word)) {
            // The error names the quoted word that was expected.
            throw error(quote(word));
        }
        return consume();
    }

    private static String quote(String word) {
        return "'" + word + "'";
    }

    /**
     * Reads the end of the text.
     */
    private void expectEnd() throws ParseException {
        // Only checks for the end; the EOF token itself is not consumed.
        if (!at(TokenType.EOF)) {
            throw error(expected("end"));
        }
    }

    private static String expected(String what) {
        // The message key is the fixed prefix plus the name, so expected("end") looks up
        // "MqlParserError.expected.end".
        return Messages.getMessage("MqlParserError.expected." + what); //$NON-NLS-1$
    }

    private static Range range(Token begin, Token end) {
        // Spans from the start of the first token to the end of the last, on possibly different
        // lines.
        return new Range(begin.getBeginLine(), begin.getBeginColumn(), end.getEndLine(), end.getEndColumn());
    }

    /**
     * Creates the nodes of the expression language, and for the EXTERNAL type the DSQL nodes: a
     * {@link BaseQueryELNode} for {@link MqlConstants#SUB_QUERY_NODE}, an
     * {@link HPathNodeWithPredicates} for {@link MqlConstants#HPATH_WITH_PREDICATES_NODE}, and a plain
     * node for a call of a with-method (image: the method name). A factory given to the parser must
     * give the same classes, or subclasses of them.
     */
    public static class DefaultELNodeFactory implements ELNodeFactory {

        @Override
        public ELNode createNode(ELNodeType type, String image) {
            // Any other EXTERNAL image, such as a with-method name, and every other node type
            // produce a plain ELNode.
            if (type == ELNodeType.EXTERNAL) {
                if (MqlConstants.SUB_QUERY_NODE.equals(image)) {
                    return new BaseQueryELNode(type, image);
                }
                if (MqlConstants.HPATH_WITH_PREDICATES_NODE.equals(image)) {
                    return new HPathNodeWithPredicates(type, image);
                }
            }
            return new ELNode(type, image);
        }
    }
}
