/*
 * Renders ELNode trees as text in three forms: printAsTree gives an indented dump with one node
 * per line and optional ranges, print gives a compact prefix form used by ELNode.toString, and
 * prettyPrint gives an infix, source-like form. EXTERNAL nodes are handed to an optional
 * ExternalNodePrinter; without one, an error is logged and nothing is written for that subtree.
 * Custom operators, when set, only change how matching function calls pretty-print. The setters
 * return this for chaining, and their settings apply to every later call on the instance.
 */
package org.talend.maplang.el.parser.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.Messages;
import org.talend.maplang.el.parser.Range;

/**
 * Prints a tree of {@link ELNode}s.
 */
public class ELNodePrinter {
	private static final Logger LOG = LoggerFactory.getLogger(ELNodePrinter.class);

	private final static String DEFAULT_TAB = "\t";

	/**
	 * May be null; each of the three printing paths checks it before use.
	 */
	private ExternalNodePrinter externalNodePrinter;

	/**
	 * Indentation used by the exportAsReadableString method.
	 */
	private String tab;

	/**
	 * Indicates if the node ranges are printed by the exportAsReadableString method.
	 */
	private boolean withLocation;
	/**
	 * Null by default; only the FUNCTION_CALL case of prettyPrint consults it.
	 */
	private CustomOperators customOperators;

	public ELNodePrinter() {
		// Tab indentation, no ranges and no external printer.
		this(null, DEFAULT_TAB, false);
	}

	public ELNodePrinter(String tab, boolean withLocation) {
		this(null, tab, withLocation);
	}

	public ELNodePrinter(ExternalNodePrinter externalNodePrinter, String tab, boolean withLocation) {
		this.externalNodePrinter = externalNodePrinter;
		this.tab = tab;
		this.withLocation = withLocation;
	}

	public ELNodePrinter setCustomOperators(CustomOperators customOperators) {
		this.customOperators = customOperators;
		return this;
	}

	public ELNodePrinter setExternalNodePrinter(ExternalNodePrinter externalNodePrinter) {
		this.externalNodePrinter = externalNodePrinter;
		return this;
	}

	/**
	 * Returns the string that represents the sub-tree rooted at node,
	 * one node per line, indented by its depth.
	 * @param node 
	 * @return the tree as a single string.
	 */
	public String printAsTree(ELNode node) {
		StringBuilder buf = new StringBuilder();
		exportAsReadableString(buf, node, 0);
		return buf.toString();
	}
	
	/**
	 * Appends, to the passed StringBuilder buf, the string that
	 * represents the sub-tree of nodes.
	 * @param buf
	 * @param node
	 * @param level
	 */
	protected void exportAsReadableString(StringBuilder buf, ELNode node, int level) {
		if (node.getType() == ELNodeType.EXTERNAL) {
			if(externalNodePrinter == null) {
				LOG.error(Messages.getMessage("ELNodePrinter.cannotPrintExternalNode"));
			} else {
				externalNodePrinter.exportAsReadableString(buf, node, level, tab, withLocation);
			}
		} else {
			// Indentation equals the node's depth below the starting node, which is given level 0
			// by printAsTree.
			for (int i = 0; i < level; i++) {
				buf.append(tab);
			}

			exportTypeAndImage(buf, node, withLocation);
			buf.append("\n");
			final int nextLevel = level + 1;
			node.getChildren().stream().forEach(child -> exportAsReadableString(buf, child, nextLevel));
		}
	}

	protected void exportTypeAndImage(StringBuilder buf, ELNode node, boolean withRange) {
		final ELNodeType type = node.getType();
		final String image = node.getImage();

		buf.append(type);
		buf.append(" [");
		// The ROOT image is always shown as null, matching equals and hashCode, which ignore it.
		if(type == ELNodeType.ROOT) {
			buf.append("null");
		} else {
			buf.append(image);
		}

		buf.append("]");
		
		// Appends the range as ((line, column), (line, column)), for example "VARIABLE [x] ((1,
		// 3), (1, 4))"; a node without a range prints -1 in all four places.
		if (withRange) {
			Range range = node.getRange();
			buf.append(" (");
			buf.append("(");
			buf.append(range != null ? range.getBeginLocation().getLine() : -1);
			buf.append(", ");
			buf.append(range != null ? range.getBeginLocation().getColumn() : -1);
			buf.append(")");
			buf.append(", ");
			buf.append("(");
			buf.append(range != null ? range.getEndLocation().getLine() : -1);
			buf.append(", ");
			buf.append(range != null ? range.getEndLocation().getColumn() : -1);
			buf.append(")");
			buf.append(")");
		}
	}

	/**
	 * Returns the image of the node and all its children in prefix notation,
	 * children being separated by commas.
	 * Resulting syntax is compatible with a function call even if there are
	 * no children, except for the syntax that uses symbols.
	 */
	public String print(ELNode node) {
		StringBuilder buf = new StringBuilder();
		appendString(buf, node);
		return buf.toString();
	}
	
	/**
	 * @param buf
	 * @param node
	 * @return true if an image has been added to the buffer
	 */
	protected boolean appendImage(StringBuilder buf, ELNode node) {
		String image = node.getImage();
		ELNodeType type = node.getType();

		// ROOT images are never printed, and a null image writes nothing, so the caller knows not
		// to open parentheses for it.
		if(image != null && type != ELNodeType.ROOT) {
			buf.append(image);
			return true;
		}

		return false;
	}

	protected void appendString(StringBuilder buf, ELNode node) {
		if (node.getType() == ELNodeType.EXTERNAL) {
			if (externalNodePrinter == null) {
				LOG.error(Messages.getMessage("ELNodePrinter.cannotPrintExternalNode"));
			} else {
				externalNodePrinter.appendString(buf, node);
			}
		}
		else { // not an external node
			boolean appended = appendImage(buf, node);

			if (node.hasChildren()) {
				int size = node.getNbrOfChildren();
				// Parentheses appear when an image was written or when there are several children.
				// PLUS(a, b) prints "+(a,b)"; a ROOT with one child prints just that child, and
				// with two it prints "(a,b)".
				if (appended || size > 1) {
					buf.append("(");
				}
				for (int i = 0; i < size; i++) {
					appendString(buf, node.getChild(i));
					if (i < size - 1) buf.append(",");
				}
				if (appended || size > 1) {
					buf.append(")");
				}
			}
			else if (node.isFunction()){
				buf.append("()");
			}
		}
	}

	public String prettyPrint(ELNode node) {
		StringBuilder buf = new StringBuilder();
		prettyPrint(buf, node);
		return buf.toString();
	}

	protected void prettyPrint(StringBuilder buf, ELNode node) {
		int j, size = node.getNbrOfChildren();
		ELNodeType type = node.getType();
		String image = node.getImage();

		switch (type) {
			case ROOT:
				prettyPrintChild(buf, node, false);
				break;
			case EXPR_BLOCK:
				// A block directly under THEN or ELSE keeps its braces even with one statement;
				// elsewhere a single-statement block is printed bare.
				boolean isNestedIf = node.getParent() != null &&
								(node.getParent().getType() == ELNodeType.THEN || node.getParent().getType().equals(ELNodeType.ELSE));
				if (size > 1 || isNestedIf) {
					buf.append("{");
				}

				prettyPrintChildren(buf, node, "; ", false);

				// if in 'if condition' keep {}, otherwise remove {}
				if (size > 1 || isNestedIf) {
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
				// Binary operators print infix with spaced symbols, parenthesised unless the
				// parent is a statement-level wrapper. For example, PLUS(a, MULTIPLY(b, c)) under
				// ROOT prints "a + (b * c)".
				prettyPrintChildren(buf, node, " "+image+" ", needParentheses(node));
				break;
			case FUNCTION_CALL:
				String functionName = image;
				if (customOperators != null && customOperators.isCustomOpFunction(functionName)) { //CustomOp
					prettyPrintCustomOp(buf, node, functionName);
				}
				else {
					buf.append(functionName);
					prettyPrintChildren(buf, node, ", ", true);
				}
				break;
			case NOT:
					buf.append(image);
					prettyPrintChildren(buf, node, ", ", true);
					break;
			case ASSIGN:
				prettyPrintChildren(buf, node, " "+image+" ", false);
				break;
			case IF_THEN_ELSE:
				// The first child is expected to be a CONDITION, which prints in parentheses;
				// later CONDITIONs become ELSEIF and ELSE gets its keyword. [CONDITION(a),
				// THEN(b), ELSE(c)] prints "IF (a) b ELSE c", and children of other types are
				// skipped.
				j=0;
				buf.append("IF ");
				prettyPrint(buf, node.getChild(j++));
				while (j < size) {
					ELNode child = node.getChild(j);
					if(child.getType() == ELNodeType.CONDITION) {
						buf.append(" ELSEIF ");
						prettyPrint(buf, child);
					} else if(child.getType() == ELNodeType.THEN) {
						buf.append(" ");
						prettyPrint(buf, child);
					}  else if(child.getType() == ELNodeType.ELSE) {
						buf.append(" ELSE ");
						prettyPrint(buf, child);
					}
					j++;
				}
				break;
			case CONDITION:
				prettyPrintChild(buf, node, true);
				break;
			case THEN:
			case ELSE:
				prettyPrintChild(buf, node, false);
				break;
			case SWITCH:
				// The first child is the switch subject; the remaining CASE and DEFAULT children
				// print their own leading spaces.
				j=0;
				buf.append("SWITCH ");
				prettyPrint(buf, node.getChild(j++));
				buf.append(" {");
				while (j < size) {
					prettyPrint(buf, node.getChild(j));
					j++;
				}
				buf.append(" } ");
				break;
			case CASE:
				// Expects exactly two children, the matched value and the result; any further
				// children are not printed.
				buf.append(" CASE ");
				prettyPrint(buf, node.getChild(0));
				buf.append(" : ");
				prettyPrint(buf, node.getChild(1));
				break;
			case DEFAULT:
				buf.append(" DEFAULT : ");
				prettyPrintChild(buf, node, false);
				break;
			case ARRAY:
				buf.append("[");
				prettyPrintChildren(buf, node, ",", false);
				buf.append("]");
				break;
			case EXTERNAL:
				if(externalNodePrinter == null) {
					LOG.error(Messages.getMessage("ELNodePrinter.cannotPrintExternalNode"));
				}
				else {
					externalNodePrinter.prettyPrint(buf, node);
				}
				break;
			default:
				// Leaf types such as literals and variables print only their image; any children
				// are ignored.
				buf.append(image);
				break;
		}
	}

	protected void prettyPrintCustomOp(StringBuilder buf, ELNode node, String functionName) {
		// The function name maps to an operator, whose keywords are printed in upper case between
		// the children. A unary operator gives "x KW"; a binary operator, or a binary-ternary one
		// with two children, gives "x KW y"; a ternary operator, or a binary-ternary one with
		// three children, gives "x KW1 y KW2 z".
		String operator = customOperators.getOperator(functionName);
		prettyPrintChild(buf, node, 0, false);
		buf.append(" ");
		buf.append(customOperators.getOperator(operator,0).toUpperCase());
		if (customOperators.isBinaryOperator(operator) ||
				customOperators.isBinaryTernaryOperator(operator) ||
				customOperators.isTernaryOperator(operator)) {
			buf.append(" ");
			prettyPrintChild(buf, node, 1, false);
		}
		if (customOperators.isTernaryOperator(operator) ||
				(customOperators.isBinaryTernaryOperator(operator) && node.getNbrOfChildren() == 3)) {
			buf.append(" ");
			buf.append(customOperators.getOperator(operator,1).toUpperCase());
			buf.append(" ");
			prettyPrintChild(buf, node, 2, false);
		}
	}

	protected void prettyPrintChild(StringBuilder buf, ELNode node, boolean withParentheses) {
		prettyPrintChild(buf, node, 0, withParentheses);
	}

	protected void prettyPrintChild(StringBuilder buf, ELNode node, int index, boolean withParentheses) {
		if (withParentheses) {
			buf.append("(");
		}
		prettyPrint(buf, node.getChild(index));

		if (withParentheses) {
			buf.append(")");
		}
	}

	protected void prettyPrintChildren(StringBuilder buf, ELNode node, String separator, boolean withParentheses) {
		int size = node.getNbrOfChildren();

		if (withParentheses) {
			buf.append("(");
		}

		for (int i = 0; i < size; i++) {
			ELNode child = node.getChild(i);
			prettyPrint(buf, child);

			if (i < size - 1) {
				buf.append(separator);
			}
		}

		if (withParentheses) {
			buf.append(")");
		}
	}

	/**
	 * Only operators nested inside another expression are parenthesised; directly under ROOT, a
	 * block, an if branch or a switch branch, the expression is printed bare.
	 */
	protected boolean needParentheses(ELNode node) {
		ELNode parent = node.getParent();
		return
						parent != null
						&& parent.getType() != ELNodeType.ROOT
						&& parent.getType() != ELNodeType.EXPR_BLOCK
						&& parent.getType() != ELNodeType.CONDITION
						&& parent.getType() != ELNodeType.THEN
						&& parent.getType() != ELNodeType.ELSE
						&& parent.getType() != ELNodeType.CASE
						&& parent.getType() != ELNodeType.DEFAULT;
	}
	
}
