/*
 * Gives ExprModelVisitor a default traversal, so a subclass overrides only the node kinds it
 * needs. Literal, HPath and variable nodes return getDefaultValue, and every other visit method
 * visits selected nodes through accept and folds their results with mergeValues, starting from the
 * default. A ConditionalExprVisitPolicy fixed at construction decides which parts of if/else and
 * switch expressions are walked. Subclasses supply the default and the merge.
 */
package org.talend.maplang.el.parser.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.DslContent;

public abstract class BaseExprModelVisitor<T> implements ExprModelVisitor<T> {

    /**
     * Selects what conditional expressions contribute: CONDITION only the tests, THEN only the
     * result branches, ALL both.
     */
    public enum ConditionalExprVisitPolicy {
        CONDITION,
        THEN,
        ALL;

        public boolean visitCondition() {
            return this == CONDITION || this == ALL;
        }

        public boolean visitThen() {
            return this == THEN || this == ALL;
        }
    }

    private ConditionalExprVisitPolicy conditionalExprVisitPolicy;

    /**
     * Stored for subclasses through getDslContent; the traversal here never reads it.
     */
    private DslContent dslContent;

    protected BaseExprModelVisitor() {
        // The default policy visits result branches only.
        this(ConditionalExprVisitPolicy.THEN);
    }

    protected BaseExprModelVisitor(ConditionalExprVisitPolicy conditionalExprVisitPolicy) {
        this.conditionalExprVisitPolicy = conditionalExprVisitPolicy;
    }

    @Override
    public void setDslContent(DslContent dslContent) {
        this.dslContent = dslContent;
    }

    protected DslContent getDslContent() {
        return dslContent;
    }

    @Override
    public T visitRoot(ELNode rootNode) {
        return visitChildren(rootNode);
    }

    @Override
    public T visitBlock(ELNode blockNode) {
        return visitChildren(blockNode);
    }

    @Override
    public T visitLiteral(ELNode literalNode) {
        return getDefaultValue();
    }

    @Override
    public T visitArray(ELNode arrayNode) {
        return visitChildren(arrayNode);
    }

    @Override
    public T visitCompOp(ELNode compOpNode) {
        return visitChildren(compOpNode);
    }

    @Override
    public T visitAddOp(ELNode addOpNode) {
        return visitChildren(addOpNode);
    }

    @Override
    public T visitMultOp(ELNode multOpNode) {
        return visitChildren(multOpNode);
    }

    @Override
    public T visitLogicalOp(ELNode logicalOpNode) {
        return visitChildren(logicalOpNode);
    }

    @Override
    public T visitNot(ELNode notNode) {
        return visitChildren(notNode);
    }

    @Override
    public T visitHPath(ELNode hPathNode) {
        return getDefaultValue();
    }

    @Override
    public T visitVariable(ELNode variableNode) {
        return getDefaultValue();
    }

    @Override
    public T visitFunctionCall(ELNode functionNode) {
        return visitChildren(functionNode);
    }

    @Override
    public T visitAssignment(ELNode assignNode) {
        return visitChildren(assignNode);
    }

    @Override
    public T visitIfThenElse(ELNode ifThenElseNode) {
        // Collects the THEN bodies (one per if or elseif), then the first ELSE body, then the
        // tests, unwrapping each wrapper to its child 0. With ALL on IF x THEN y ELSE z the visit
        // order is y, z, x.
        List<ELNode> nodes = new ArrayList<>();
        if (conditionalExprVisitPolicy.visitThen()) {
            nodes.addAll(
                ifThenElseNode
                    .getChildren(ELNodeType.THEN)
                    .stream()
                    .map(n -> n.getChild(0))
                    .collect(Collectors.toList())); // for elseif
            if (ifThenElseNode.hasChildOfType(ELNodeType.ELSE)) {
                nodes.add(ifThenElseNode.getFirstChild(ELNodeType.ELSE).getChild(0));
            }
        }
        if (conditionalExprVisitPolicy.visitCondition()) {
            nodes.addAll(
                ifThenElseNode
                    .getChildren(ELNodeType.CONDITION)
                    .stream()
                    .map(n -> n.getChild(0))
                    .collect(Collectors.toList())); // for elseif
        }
        return visitNodes(nodes);
    }

    @Override
    public T visitSwitchCases(ELNode switchNode) {
        // Collects the case results (child 1 of each CASE), then the DEFAULT body, then the
        // switched value from the first CONDITION child; case match values at child 0 are never
        // visited. Under CONDITION or ALL, a switch without a CONDITION child fails with
        // NullPointerException.
        List<ELNode> nodes = new ArrayList<>();
        if (conditionalExprVisitPolicy.visitThen()) {
            nodes.addAll(switchNode.getChildren(ELNodeType.CASE).stream().map(n -> n.getChild(1)).collect(Collectors.toList()));
            if (switchNode.hasChildOfType(ELNodeType.DEFAULT)) {
                nodes.add(switchNode.getFirstChild(ELNodeType.DEFAULT).getChild(0));
            }
        }
        if (conditionalExprVisitPolicy.visitCondition()) {
            nodes.add(switchNode.getFirstChild(ELNodeType.CONDITION).getChild(0));
        }
        return visitNodes(nodes);
    }

    @Override
    public T visitExternal(ELNode externalNode) {
        return visitChildren(externalNode);
    }

    /**
     * Left fold that passes each new result first and the running value second, so results r1, r2
     * give mergeValues(r2, mergeValues(r1, default)); an empty list yields the default.
     */
    protected T visitNodes(List<ELNode> nodes) {
        T value = getDefaultValue();
        for (ELNode node : nodes) {
            value = mergeValues(node.accept(this), value);
        }
        return value;
    }

    protected T visitChildren(ELNode node) {
        return visitNodes(node.getChildren());
    }

    /**
     * Result for leaves and for empty node lists, and the seed of every fold.
     */
    protected abstract T getDefaultValue();

    /**
     * t1 is the newest child result and t2 the value accumulated so far.
     */
    protected abstract T mergeValues(T t1, T t2);

}
