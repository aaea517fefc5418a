/*
 * Models one node of a parsed expression tree, with a type, a text image, optional begin and end
 * source locations, a parent link and an ordered child list. The tree-building helpers take a
 * flat, untyped node produced during parsing and regroup its children into operator nodes,
 * function calls or a single unwrapped child. Each of them attaches through addChild, so the
 * parent links are set as the tree is built. accept dispatches to an ExprModelVisitor by node
 * type, and the wrapper types pass straight through to their first child. Equality and hashing
 * compare type, image and children but ignore parent and locations, and text output is delegated
 * to ELNodePrinter.
 */
package org.talend.maplang.el.parser.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Messages;

public class ELNode {

    private ELNodeType type;

    private String image;

    /**
     * Null for the tree root and for any node not yet attached; isRoot and getRoot rely on this
     * link, not on the ROOT type.
     */
    private ELNode parent;

    /**
     * Order is significant: operands keep source order, and positional roles such as a CASE's
     * value at index 0 and its result at index 1 are read by index in ELNodePrinter and
     * BaseExprModelVisitor.
     */
    private List<ELNode> children = new ArrayList<>();

    private Location beginLocation, endLocation;

    /**
     * Reference to the ELDSL which has been parsed to produce the current ELNode tree
     * Only for root !
     */
    private DslContent dslContent;

    /**
     * Creates an untyped NONE node with a null image, which is the type checkBuildNode expects of
     * a build container.
     */
    public ELNode() {
        this(ELNodeType.NONE);
    }

    /**
     * Only this constructor sets dslContent; the image stays null because initImage has no case
     * for ROOT.
     */
    public ELNode(DslContent content) {
        this(ELNodeType.ROOT);
        this.dslContent = content;
    }

    public ELNode(ELNodeType type) {
        this(type, null);
    }

    public ELNode(ELNodeType type, String image) {
        this.type = type;
        // A null image falls back to the type's default text, so new ELNode(ELNodeType.PLUS) gets
        // "+"; types without a default keep null.
        this.image = image != null ? image : initImage(type);
    }

    /**
     * These defaults are what print and prettyPrint output for a node that was created without
     * explicit text.
     */
    private String initImage(ELNodeType type) {
        switch (type) {
        case AND:
            return "&&";
        case ARRAY:
            return "[..]";
        case OR:
            return "||";
        case ASSIGN:
            return "=";
        case BOOLEAN_LITERAL:
            return "false";
        case BYTES_LITERAL:
            return "0x0000";
        case DECIMAL_LITERAL:
            return "0.0";
        case DIVIDE:
            return "/";
        case DOUBLE_LITERAL:
            return "0.0d";
        case CASE:
            return "case";
        case CONDITION:
            return "if";
        case DEFAULT:
            return "default";
        case ELSE:
            return "else";
        case EQUAL:
            return "==";
        case FLOAT_LITERAL:
            return "0.0f";
        case GREATER_OR_EQUAL:
            return ">=";
        case GREATER_THAN:
            return ">";
        case IF_THEN_ELSE:
            return "ifThenElse";
        case INTEGER_LITERAL:
            return "0";
        case LONG_LITERAL:
            return "0L";
        case LOWER_OR_EQUAL:
            return "<=";
        case LOWER_THAN:
            return "<";
        case MINUS:
            return "-";
        case MODULO:
            return "%";
        case MULTIPLY:
            return "*";
        case NOT:
            return "!";
        case NOT_EQUAL:
            return "!=";
        case NULL_LITERAL:
            return "null";
        case PLUS:
            return "+";
        case STRING_LITERAL:
            return "''";
        case SWITCH:
            return "switch";
        case THEN:
            return "then";
        // Types with no fixed text, such as ROOT, NONE, VARIABLE, HPATH or FUNCTION_CALL, get a
        // null image.
        default:
            return null;
        }
    }

    /**
     * @return the field dslContent : only for the ELNode Root
     */
    public DslContent getDslContent() {
        return dslContent;
    }

    public void setBeginLocation(int line, int column) {
        beginLocation = new Location(line, column);
    }

    public boolean hasBeginLocation() {
        return beginLocation != null;
    }

    public Location getBeginLocation() {
        return beginLocation;
    }

    /**
     * Writes the same field as setBeginLocation; hasLocation and getLocation likewise read
     * beginLocation.
     */
    public void setLocation(int line, int column) {
        beginLocation = new Location(line, column);
    }

    public boolean hasLocation() {
        return beginLocation != null;
    }

    public Location getLocation() {
        return beginLocation;
    }

    public void setEndLocation(int line, int column) {
        endLocation = new Location(line, column);
    }

    public boolean hasEndLocation() {
        return endLocation != null;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    /**
     * Presence alone is not enough here; Location.isValid must also accept the location.
     */
    public boolean hasValidLocation() {
        return beginLocation != null && beginLocation.isValid();
    }

    /**
     * Pre-order search that returns this node's begin location if valid, otherwise the first valid
     * one found depth-first through the children in order, or null when nothing in the subtree is
     * valid. For PLUS(a, b) where only b has a valid location, b's location is returned.
     */
    public Location getFirstValidLocation() {
        if (hasValidLocation()) {
            return beginLocation;
        }
        for (ELNode child : children) {
            Location firstValidLocation = child.getFirstValidLocation();
            if (firstValidLocation != null) {
                return firstValidLocation;
            }
        }
        return null;
    }

    /**
     * Returns -1 when no begin location is set; getColumn uses the same sentinel.
     */
    public int getLine() {
        return beginLocation == null ? -1 : beginLocation.getLine();
    }

    public int getColumn() {
        return beginLocation == null ? -1 : beginLocation.getColumn();
    }

    /**
     * True for any detached node as well, not only for a node of type ROOT.
     */
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Follows parent links upward and stops at the first node that has no parent.
     */
    public ELNode getRoot() {
        ELNode node = this;
        while (!node.isRoot()) {
            node = node.getParent();
        }
        return node;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public ELNode getParent() {
        return parent;
    }

    public ELNodeType getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    @Deprecated
    public String getRawText() {
        return image;
    }

    @Deprecated
    public String getLabel() {
        return image;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean hasSingleChild() {
        return children.size() == 1;
    }

    public int getNbrOfChildren() {
        return children.size();
    }

    /**
     * indexOf matches with equals, which compares type, image and children, so the index of the
     * first structurally equal sibling is returned.
     */
    public int getChildIndex(ELNode child) {
        return children.indexOf(child);
    }

    public ELNode getChild(int index) {
        return children.get(index);
    }

    /**
     * Returns the live list, so adding or removing through it bypasses the parent bookkeeping that
     * addChild and removeChild perform.
     */
    public List<ELNode> getChildren() {
        return children;
    }

    /**
     * Only the parent link is overwritten; the child is not taken out of a previous parent's list.
     */
    public void addChild(ELNode child) {
        children.add(child);
        child.setParent(this);
    }

    /**
     * List.remove also matches by the structural equals, while the given child's parent link is
     * cleared whether or not anything was removed.
     */
    public void removeChild(ELNode child) {
        children.remove(child);
        child.setParent(null);
    }

    public void addChild(ELNode child, int index) {
        children.add(index, child);
        child.setParent(this);
    }

    public void addChild(ELNodeType type, String image) {
        addChild(new ELNode(type, image));
    }

    public void addChildren(List<ELNode> children) {
        for (ELNode child : children) {
            addChild(child);
        }
    }

    /**
     * Moves each argument of argsNode under a new FUNCTION_CALL node whose image is the function
     * name, attaches that node here and returns it. argsNode's own list still holds the arguments,
     * but their parent is now the call node.
     */
    public ELNode addFunctionCall(String functionName, ELNode argsNode) {
        ELNode funcNode = new ELNode(ELNodeType.FUNCTION_CALL, functionName);
        for (ELNode arg : argsNode.getChildren()) {
            funcNode.addChild(arg);
        }
        addChild(funcNode);
        return funcNode;
    }

    /**
     * node holds a flat sequence such as [a, AND, b, AND, c]. Every leaf operator in it must share
     * one type, otherwise ExprLangException is thrown. The first operator becomes the parent of
     * all operands in order, giving AND(a, b, c), and later operators are dropped. The sequence
     * must contain at least one leaf operator.
     */
    public void addMultiOperandNode(ELNode node) {
        ELNode opNode = null;
        List<ELNode> operands = new ArrayList<>();
        for (int i = 0; i < node.children.size(); i++) {
            ELNode child = node.children.get(i);
            // An operator that already has children is a finished subexpression and counts as an
            // operand, not as a separator.
            if (child.isOp() && !child.hasChildren()) {
                if (opNode == null) {
                    opNode = child;
                } else if (opNode.getType() != child.getType()) {
                    throw new ExprLangException(Messages.getMessage("ELNode.multiOperandError"));
                }
            } else {
                operands.add(child);
            }
        }
        for (ELNode operand : operands) {
            opNode.addChild(operand);
        }
        addChild(opNode);
    }

    /**
     * Builds a left-associative chain from a flat sequence. Operators are scanned right to left,
     * each nested under the previous one. Operands are then popped left to right into the deepest
     * operator, climbing one level whenever the current one already has two children. Trace for
     * [a, -, b, -, c]: the right '-' goes under this node and the left '-' under it; a and b fill
     * the inner one and c fills the outer, giving (a - b) - c. Mixed types such as + and - are
     * accepted.
     */
    public void addBinaryOperandNode(ELNode node) {
        ELNode currentNode = this;
        Stack<ELNode> stack = new Stack<>();
        for (int i = node.children.size() - 1; i >= 0; i--) {
            ELNode child = node.children.get(i);
            if (child.isOp() && !child.hasChildren()) {
                currentNode.addChild(child);
                currentNode = child;
            } else {
                stack.push(child);
            }
        }
        while (!stack.isEmpty()) {
            ELNode n = stack.pop();
            // A full operator moves work to its parent, which already holds that operator as its
            // first operand.
            if (currentNode.children.size() >= 2) {
                currentNode = currentNode.getParent();
            }
            currentNode.addChild(n);
        }
    }

    /**
     * checkBuildNode relies on assert, so its checks only run when assertions are enabled. The
     * single child is attached here while still listed in buildNode.
     */
    public void addBuildNode(ELNode buildNode) {
        checkBuildNode(buildNode);
        addChild(buildNode.children.get(0));
    }

    public List<ELNode> getChildren(ELNodeType childType) {
        return children.stream().filter(child -> (child.getType() == childType)).collect(Collectors.toList());
    }

    /**
     * Returns the first child whose type ELNodeType.isOneOfType accepts against childTypes, or
     * null when none does.
     */
    public ELNode getFirstChild(ELNodeType... childTypes) {
        return children.stream().filter(x -> ELNodeType.isOneOfType(x.getType(), childTypes)).findFirst().orElse(null);
    }

    public boolean hasChildOfType(ELNodeType type) {
        return children.stream().anyMatch(x -> x.getType() == type);
    }

    public boolean hasNoType() {
        return type == ELNodeType.NONE;
    }

    /**
     * NOT and ASSIGN are not counted, so the operand helpers treat such nodes as operands.
     */
    public boolean isOp() {
        return isLogicalOp() || isCompOp() || isAddOp() || isMultOp();
    }

    public boolean isLogicalOp() {
        return type == ELNodeType.AND || type == ELNodeType.OR;
    }

    public boolean isCompOp() {
        return type == ELNodeType.EQUAL || type == ELNodeType.NOT_EQUAL
                || type == ELNodeType.GREATER_OR_EQUAL || type == ELNodeType.GREATER_THAN
                || type == ELNodeType.LOWER_OR_EQUAL || type == ELNodeType.LOWER_THAN;
    }

    public boolean isAddOp() {
        return type == ELNodeType.PLUS || type == ELNodeType.MINUS;
    }

    public boolean isMultOp() {
        return type == ELNodeType.MULTIPLY || type == ELNodeType.DIVIDE || type == ELNodeType.MODULO;
    }

    /**
     * True when both nodes fall in the same group (logical, comparison, additive or
     * multiplicative); PLUS and MINUS are compatible, PLUS and MULTIPLY are not.
     */
    public boolean isCompatibleOp(ELNode node) {
        return (isLogicalOp() && node.isLogicalOp()) || (isCompOp() && node.isCompOp()) || (isAddOp() && node.isAddOp())
                || (isMultOp() && node.isMultOp());
    }

    protected void checkBuildNode(ELNode node) {
        assert node.hasNoType();
        assert node.children.size() == 1;
    }

    protected void setParent(ELNode parent) {
        this.parent = parent;
    }

    public boolean isFunction() {
        return type == ELNodeType.FUNCTION_CALL;
    }

    /**
     * Each literal kind goes to visitLiteral and each operator kind to its group's method. CASE,
     * CONDITION, DEFAULT, ELSE and THEN are transparent and forward to child 0 only, so for a CASE
     * the result at index 1 is not visited. Any other type, NONE included, raises
     * ExprLangException.
     */
    public <T> T accept(ExprModelVisitor<T> visitor) {
        switch (type) {
        case AND:
        case OR:
            return visitor.visitLogicalOp(this);
        case ARRAY:
            return visitor.visitArray(this);
        case ASSIGN:
            return visitor.visitAssignment(this);
        case BOOLEAN_LITERAL:
        case BYTES_LITERAL:
        case DECIMAL_LITERAL:
        case DOUBLE_LITERAL:
        case FLOAT_LITERAL:
        case INTEGER_LITERAL:
        case LONG_LITERAL:
        case NULL_LITERAL:
        case STRING_LITERAL:
            return visitor.visitLiteral(this);
        case DIVIDE:
        case MODULO:
        case MULTIPLY:
            return visitor.visitMultOp(this);
        case CASE:
        case CONDITION:
        case DEFAULT:
        case ELSE:
        case THEN:
            return children.get(0).accept(visitor);
        case EQUAL:
        case GREATER_OR_EQUAL:
        case GREATER_THAN:
        case LOWER_OR_EQUAL:
        case LOWER_THAN:
        case NOT_EQUAL:
            return visitor.visitCompOp(this);
        case IF_THEN_ELSE:
            return visitor.visitIfThenElse(this);
        case MINUS:
        case PLUS:
            return visitor.visitAddOp(this);
        case NOT:
            return visitor.visitNot(this);
        case SWITCH:
            return visitor.visitSwitchCases(this);
        case ROOT:
            return visitor.visitRoot(this);
        case EXPR_BLOCK:
            return visitor.visitBlock(this);
        case HPATH:
            return visitor.visitHPath(this);
        case VARIABLE:
            return visitor.visitVariable(this);
        case FUNCTION_CALL:
            return visitor.visitFunctionCall(this);
        default:
            throw new ExprLangException(Messages.getMessage("ELNode.visitorError", type));
        }
    }

    /**
     * Deep copy of type, image, begin location and children. The copy has no parent, end location
     * or dslContent, so copying a ROOT built from DslContent leaves that content behind.
     */
    public ELNode copy() {
        ELNode copiedNode = new ELNode(getType(), getImage());
        if (hasBeginLocation()) {
            copiedNode.setBeginLocation(getLine(), getColumn());
        }
        for (ELNode child : children) {
            ELNode copiedChild = child.copy();
            copiedNode.addChild(copiedChild);
        }
        return copiedNode;
    }

    @Override
    public String toString() {
        // Gives the compact prefix form, e.g. +(a,b).
        return ELNodePrinter.print(this);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal subtrees at different positions or locations
        // hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((children == null) ? 0 : children.hashCode());
        result = prime * result + ((image == null) ? 0 : image.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ELNode other = (ELNode) obj;
        if (type == null ? other.type != null : !type.equals(other.type)) {
            return false;
        }
        // A ROOT node's image takes no part in the comparison.
        if (type != null && type != ELNodeType.ROOT && (image == null ? other.image != null : !image.equals(other.image))) {
            return false;
        }
        // List.equals calls equals on each child in turn, so the whole subtree is compared in
        // order.
        if (children == null ? other.children != null : !children.equals(other.children)) {
            return false;
        }
        return true;
    }
}
