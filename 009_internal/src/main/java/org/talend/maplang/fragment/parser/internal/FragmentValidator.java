/*
 * Validates parsed fragment trees by dispatching on each fragment's kind to validation overloads,
 * most of them inherited from ScriptValidator. validateFragment picks the subnode that matches the
 * kind. A conditional partial query has its condition checked before it is treated as a plain
 * partial query, whose clauses are then each checked in turn.
 */
package org.talend.maplang.fragment.parser.internal;

import org.talend.maplang.fragment.parser.model.ConditionalPartialQueryNode;
import org.talend.maplang.fragment.parser.model.FragmentNode;
import org.talend.maplang.fragment.parser.model.ParameterizedWithContentNode;
import org.talend.maplang.fragment.parser.model.PartialQueryNode;
import org.talend.maplang.mql.parser.internal.ScriptValidator;

public class FragmentValidator extends ScriptValidator {

	/**
	 * Only the subnode for the fragment's own kind is validated; a kind not listed in the switch
	 * leaves the fragment unchecked.
	 */
	public void validateFragment(final FragmentNode fragmentNode) {
		switch (fragmentNode.getType()) {
		case PARTIAL_QUERY:
			validate(fragmentNode.getPartialQueryNode());
			break;
		case FULL_QUERY:
			validate(fragmentNode.getQueryNode());
			break;
		case CONDITIONAL_PARTIAL_QUERY:
			validate(fragmentNode.getConditionalPartialQueryNode());
			break;
		case PARTIAL_CONDITIONAL_EXPRESSION:
			validate(fragmentNode.getConditionalContentNode());
			break;
		case FULL_EXPRESSION:
			// A full expression is validated through its multi-condition assign content, not
			// through the expression node itself.
			validate(fragmentNode.getFragmentExpressionNode().getMultiConditionAssignContentNode());
			break;
		}
	}

	public void validateParameterizedWithContent(final ParameterizedWithContentNode paramWithContentNode) {
		validate(paramWithContentNode.getMultiConditionAssignContentNode());
	}

	/**
	 * Checks the condition first, when there is one, then the clauses shared with a plain partial
	 * query.
	 */
	protected void validate(final ConditionalPartialQueryNode condPartialQueryNode) {
		if (condPartialQueryNode.hasConditionNode()) {
			validate(condPartialQueryNode.getConditionNode());

		}
		// the cast selects the partial query overload for the remaining parts
		validate((PartialQueryNode) condPartialQueryNode);
	}

	/**
	 * Clauses are checked in a fixed order: with, set, order by, offset, limit, then from. Each
	 * has-check skips an absent clause, so that clause's getter is never called.
	 */
	protected void validate(final PartialQueryNode partialQueryNode) {
		if (partialQueryNode.hasWithNodes()) {
			partialQueryNode.getWithNodes().stream().forEach(n -> validate(n.getMultiConditionAssignContentNode()));
		}
		if (partialQueryNode.hasSetNodes()) {
			partialQueryNode.getSetNodes().stream().forEach(n -> validate(n.getELNode()));
		}
		if (partialQueryNode.hasOrderByNode()) {
			partialQueryNode.getOrderByNodes().stream().forEach(n -> validate(n.getELNode()));
		}
		if (partialQueryNode.hasOffsetNode()) {
			validate(partialQueryNode.getOffsetNode().getELNode());
		}
		if (partialQueryNode.hasLimitNode()) {
			validate(partialQueryNode.getLimitNode().getELNode());
		}
		if (partialQueryNode.hasFromNode()) {
			validate(partialQueryNode.getFromNode());
		}
	}
}
