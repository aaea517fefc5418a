/*
 * Renders an ELNode tree as text in three forms: an indented dump with one line per node, a
 * compact prefix form used by ELNode.toString, and an infix prettyPrint close to source syntax.
 * Each form recurses over the children in order and appends to a single StringBuilder passed down
 * the calls; the public methods create that builder and return its contents. A ROOT node's image
 * is never written in any of the three forms.
 */
package org.talend.maplang.el.parser.model;

public class ELNodePrinter {

    private static final String DEFAULT_TAB = "\t";

    /**
     * Indents with one tab per level and leaves out locations.
     */
    public static String printAsTree(ELNode node) {
        StringBuilder buf = new StringBuilder();
        exportAsReadableString(buf, node);
        return buf.toString();
    }

    public static String printAsTree(ELNode node, String tab) {
        StringBuilder buf = new StringBuilder();
        exportAsReadableString(buf, node, tab);
        return buf.toString();
    }

    public static String printAsTree(ELNode node, String tab, boolean withLocation) {
        StringBuilder buf = new StringBuilder();
        exportAsReadableString(buf, node, tab, withLocation);
        return buf.toString();
    }

    protected static void exportAsReadableString(StringBuilder buf, ELNode node) {
        exportAsReadableString(buf, node, DEFAULT_TAB);
    }

    protected static void exportAsReadableString(StringBuilder buf, ELNode node, boolean withLocation) {
        exportAsReadableString(buf, node, DEFAULT_TAB, withLocation);
    }

    protected static void exportAsReadableString(StringBuilder buf, ELNode node, String tab) {
        exportAsReadableString(buf, node, 0, tab, false);
    }

    protected static void exportAsReadableString(StringBuilder buf, ELNode node, String tab, boolean withLocation) {
        exportAsReadableString(buf, node, 0, tab, withLocation);
    }

    /**
     * Prefixes each line with tab repeated level times, then recurses with level + 1, so PLUS(a,
     * b) gives a "PLUS [+]" line followed by one line per child indented once.
     */
    protected static void exportAsReadableString(StringBuilder buf, ELNode node, int level, String tab, boolean withLocation) {
        for (int i = 0; i < level; i++)
            buf.append(tab);
        exportTypeAndImage(buf, node, withLocation);
        buf.append("\n");
        node.getChildren().stream().forEach(child -> exportAsReadableString(buf, child, level + 1, tab, withLocation));
    }

    /**
     * A ROOT prints as [null] whatever its image. With withLocation set, a node lacking a begin
     * location shows (-1, -1) from getLine and getColumn.
     */
    protected static void exportTypeAndImage(StringBuilder buf, ELNode node, boolean withLocation) {
        ELNodeType type = node.getType();
        String image = node.getImage();
        buf.append(type);
        buf.append(" [");
        if (type == ELNodeType.ROOT) {
            buf.append("null");
        } else {
            buf.append(image);
        }
        buf.append("]");
        if(withLocation) {
            buf.append(" (");
            buf.append(node.getLine());
            buf.append(", ");
            buf.append(node.getColumn());
            buf.append(")");
        }
    }

    /**
     * Prefix form without spaces, e.g. PLUS over variables a and b prints as +(a,b).
     */
    public static String print(ELNode node) {
        StringBuilder buf = new StringBuilder();
        appendString(buf, node);
        return buf.toString();
    }

    /**
     * Reports whether text was written, which decides the parentheses in appendString.
     */
    protected static boolean appendImage(StringBuilder buf, ELNode node) {
        String image = node.getImage();
        ELNodeType type = node.getType();
        if ((image != null) && (type != ELNodeType.ROOT)) {
            buf.append(image);
            return true;
        }
        return false;
    }

    protected static void appendString(StringBuilder buf, ELNode node) {
        boolean appended = appendImage(buf, node);
        if (node.hasChildren()) {
            int size = node.getNbrOfChildren();
            // Children are wrapped when the node printed an image or has several children, so a
            // ROOT or null-image node with one child prints just that child, e.g. ROOT(+(a,b))
            // gives +(a,b).
            if (appended || size > 1) {
                buf.append("(");
            }
            for (int i = 0; i < size; i++) {
                appendString(buf, node.getChild(i));
                if (i < size - 1) {
                    buf.append(",");
                }
            }
            if (appended || size > 1) {
                buf.append(")");
            }
        } else if (node.isFunction()) {
            buf.append("()");
        }
    }

    public static String prettyPrint(ELNode node) {
        StringBuilder buf = new StringBuilder();
        prettyPrint(buf, node);
        return buf.toString();
    }

    /**
     * Chooses an infix layout per type; a type not listed prints only its image, and its children
     * are ignored.
     */
    protected static void prettyPrint(StringBuilder buf, ELNode node) {
        int size = node.getNbrOfChildren();
        ELNodeType type = node.getType();
        String image = node.getImage();
        switch (type) {
        // Only the first child of a ROOT is printed.
        case ROOT:
            prettyPrintChild(buf, node, false);
            break;
        case EXPR_BLOCK:
            // Braces appear only when the block holds more than one expression; a single
            // expression prints bare.
            if (size > 1) {
                buf.append("{");
            }
            prettyPrintChildren(buf, node, "; ", false);
            if (size > 1) {
                buf.append("}");
            }
            break;
        case AND:
        case OR:
        case PLUS:
        case MINUS:
        case MULTIPLY:
        case DIVIDE:
        case MODULO:
        case EQUAL:
        case NOT_EQUAL:
        case GREATER_OR_EQUAL:
        case GREATER_THAN:
        case LOWER_OR_EQUAL:
        case LOWER_THAN:
            // Children are joined by the spaced operator and wrapped whenever the parent is itself
            // an expression, without regard to precedence, so MULTIPLY(PLUS(a, b), c) gives (a +
            // b) * c and PLUS(MULTIPLY(a, b), c) gives (a * b) + c.
            prettyPrintChildren(buf, node, " " + image + " ", needParentheses(node));
            break;
        case FUNCTION_CALL:
        case NOT:
            buf.append(image);
            // Arguments always follow the image in parentheses, so NOT(x) prints as !(x).
            prettyPrintChildren(buf, node, ", ", true);
            break;
        case ASSIGN:
            prettyPrintChildren(buf, node, " " + image + " ", false);
            break;
        case IF_THEN_ELSE:
            // Child 0 is printed after IF without a type check. Later children print by type: a
            // CONDITION after ELSEIF, a THEN after a space, an ELSE after ELSE, and other types
            // are skipped. For [CONDITION(x), THEN(y), ELSE(z)] this gives IF (x) y ELSE z.
            int index = 0;
            buf.append("IF ");
            prettyPrint(buf, node.getChild(index++));
            for ( ; index < size; index++) {
                ELNode child = node.getChild(index);
                if (child.getType() == ELNodeType.CONDITION) {
                    buf.append(" ELSEIF ");
                    prettyPrint(buf, child);
                }
                else if (child.getType() == ELNodeType.THEN) {
                    buf.append(" ");
                    prettyPrint(buf, child);
                }
                else if (child.getType() == ELNodeType.ELSE) {
                    buf.append(" ELSE ");
                    prettyPrint(buf, child);
                }
            }
            break;
        case CONDITION:
            // Tests are always parenthesized, which produces the (x) after IF and ELSEIF.
            prettyPrintChild(buf, node, true);
            break;
        case THEN:
        case ELSE:
            prettyPrintChild(buf, node, false);
            break;
        case SWITCH:
            // index was declared in the IF_THEN_ELSE case; a switch body forms one scope, so it is
            // reused here and must be reset.
            index = 0;
            // Child 0 comes first, then the rest in order between braces, with CASE and DEFAULT
            // supplying their own spaces, e.g. SWITCH (x) { CASE 1 : a DEFAULT : b } followed by a
            // trailing space.
            buf.append("SWITCH ");
            prettyPrint(buf, node.getChild(index++));
            buf.append(" {");
            for ( ; index < size; index++) {
                prettyPrint(buf, node.getChild(index));
            }
            buf.append(" } ");
            break;
        case CASE:
            buf.append(" CASE ");
            // Reads exactly children 0 and 1, the value and the result around the colon.
            prettyPrint(buf, node.getChild(0));
            buf.append(" : ");
            prettyPrint(buf, node.getChild(1));
            break;
        case DEFAULT:
            buf.append(" DEFAULT : ");
            prettyPrintChild(buf, node, false);
            break;
        default:
            buf.append(image);
            break;
        }
    }

    /**
     * Prints child 0 only; a node with no children makes getChild throw IndexOutOfBoundsException.
     */
    protected static void prettyPrintChild(StringBuilder buf, ELNode node, boolean withParentheses) {
        if (withParentheses) {
            buf.append("(");
        }
        prettyPrint(buf, node.getChild(0));
        if (withParentheses) {
            buf.append(")");
        }
    }

    protected static void prettyPrintChildren(StringBuilder buf, ELNode node, String separator, boolean withParentheses) {
        int size = node.getNbrOfChildren();
        if (withParentheses) {
            buf.append("(");
        }
        for (int i = 0; i < size; i++) {
            prettyPrint(buf, node.getChild(i));
            if (i < size - 1) {
                buf.append(separator);
            }
        }
        if (withParentheses) {
            buf.append(")");
        }
    }

    /**
     * No parentheses at the top of a tree or directly under a root, a block or a conditional
     * wrapper, whose own layout already sets the expression apart.
     */
    protected static boolean needParentheses(ELNode node) {
        ELNode parent = node.getParent();
        return parent != null
            && parent.getType() != ELNodeType.ROOT
            && parent.getType() != ELNodeType.EXPR_BLOCK
            && parent.getType() != ELNodeType.THEN
            && parent.getType() != ELNodeType.ELSE
            && parent.getType() != ELNodeType.CONDITION
            && parent.getType() != ELNodeType.CASE
            && parent.getType() != ELNodeType.DEFAULT;
    }
}
