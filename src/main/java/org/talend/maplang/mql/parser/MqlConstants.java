package org.talend.maplang.mql.parser;

/**
 * Words of the DSQL language. The lexer has no keyword token: the parser recognises these words,
 * in any case, on path tokens, and the exporter writes them.
 */
public final class MqlConstants {

    public static final String WITH = "with";

    public static final String SET = "set";

    public static final String LET = "let";

    public static final String FROM = "from";

    public static final String AS = "as";

    public static final String INDEX = "index";

    public static final String WHERE = "where";

    public static final String UNNEST = "unnest";

    public static final String INNER = "inner";

    public static final String LEFT = "left";

    public static final String OUTER = "outer";

    public static final String JOIN = "join";

    public static final String ON = "on";

    public static final String GROUP = "group";

    public static final String BY = "by";

    public static final String HAVING = "having";

    public static final String ORDER = "order";

    public static final String ASC = "asc";

    public static final String DESC = "desc";

    public static final String OFFSET = "offset";

    public static final String LIMIT = "limit";

    public static final String SELECT = "select";

    /** "select entry" selects map entries; "union all entry" merges arrays of map entries */
    public static final String ENTRY = "entry";

    public static final String UNION = "union";

    public static final String ALL = "all";

    public static final String UNION_ALL = UNION + " " + ALL;

    public static final String IF = "if";

    public static final String ELSE = "else";

    /** Starts an annotation name: <code>@name(parameter = value, ...)</code> */
    public static final String ANNOTATION_PREFIX = "@";

    /**
     * Image asked of the EL node factory, with type EXTERNAL, for a sub-query node (a
     * BaseQueryELNode). Not a name a user can write, so it never meets a with-method name.
     */
    public static final String SUB_QUERY_NODE = "<subQuery>";

    /**
     * Image asked of the EL node factory, with type EXTERNAL, for a path with array predicates (an
     * HPathNodeWithPredicates). Any other EXTERNAL image asked by the parser is the name of a called
     * parameterized with-method.
     */
    public static final String HPATH_WITH_PREDICATES_NODE = "<hpathWithPredicates>";

    private MqlConstants() {
    }
}
