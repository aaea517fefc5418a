/*
 * Holds one node of a mutable expression tree: a type, an optional image string, a parent link and
 * an ordered list of children. Parser-side helpers take a token plus holder nodes (type NONE, one
 * child) and move the holders' children under a new node built from the token, so the holders
 * themselves never appear in the tree. A finished tree is consumed by type-based visitor dispatch,
 * by a depth-first listener walk, or by the two string renderings.
 */
package org.talend.transform.expression.language;

import exprlang.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Node {

	private NodeType type;
	private String image;

	private Node parent;
	/**
	 * Order matters: it is the operand order seen by visitors, listeners and both renderings.
	 */
	private List<Node> children = new ArrayList<Node>();

	public Node(NodeType type) {
		this.type = type;
		// Types without a fixed keyword, such as literals, operators and NONE, get a null image
		// here.
		this.image = initImage(type);
	}

	public Node(NodeType type, String image) {
		this.type = type;
		this.image = image;
	}

	/**
	 * Only structural node types map to a fixed image; every other type falls through to null.
	 */
	private String initImage(NodeType type) {
		switch (type) {
		case NOT:           return ExprLangConstants.NOT;
		case IF_THEN_ELSE:  return "ifThenElse";
		case CONDITION:     return ExprLangConstants.CONDITION;
		case THEN:          return ExprLangConstants.THEN;
		case ELSE:          return ExprLangConstants.ELSE;
		case SWITCH:        return ExprLangConstants.SWITCH;
		case CASE: 			return ExprLangConstants.CASE;
		case DEFAULT: 		return ExprLangConstants.DEFAULT_CASE;
		case ASSIGN_VAR: 	return ExprLangConstants.ASSIGN;
		default:
			return null;
		}
	}
	
	public boolean hasNoType() {
		if (type == NodeType.NONE) {
			return true;
		}
		return false;
	}
	
	public boolean isRoot() {
		if (parent == null) {
			return true;
		}
		return false;
	}
	public Node getParent() {
		return this.parent;
	}

	private void setParent(Node parent) {
		this.parent = parent;
	}

	public NodeType getType() {
		return this.type;
	}

	public String getImage() {
		return this.image;
	}
	
	
	public boolean hasChildren() {
		return ! this.children.isEmpty();
	}
	
	public boolean hasChildOfType(NodeType type) {
		for (Node child : this.children) {
			if (child.getType() == type) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasSingleChild() {
		if (this.children.size() == 1) {
			return true;
		}
		return false;
	}
	
	public int getChildrenSize() {
		return this.children.size();
	}
	
	public int getChildrenSize(NodeType childType) {
		int size = 0;
		for (Node child : this.children) {
			if (child.getType() == childType) {
				size++;
			}
		}
		return size;
	}
	
	/**
	 * Returns the first child whatever the count; on an empty list this throws
	 * IndexOutOfBoundsException.
	 */
	public Node getSingleChild() {
		return this.children.get(0);
	}

	public Node getFirstChild(NodeType childType) {
		for (Node child : this.children) {
			if (child.getType() == childType) {
				return child;
			}
		}
		// Callers get null rather than an exception when no child has the type.
		return null;
	}
	
	public List<Node> getChildren(NodeType childType) {
		List<Node> result = new ArrayList<Node>();
		for (Node child : this.children) {
			if (child.getType() == childType) {
				result.add(child);
			}
		}
		return result;
	}

	public Node getChild(int index) {
		return this.children.get(index);
	}

	/**
	 * The index counts only children of the given type, zero based.
	 */
	public Node getChild(NodeType type, int index) {
		int pos = -1;
		for (Node child : this.children) {
			// Because of the short-circuit, pos advances only on matching children; with children
			// [A, B, A], getChild(A, 1) returns the third child.
			if (child.getType() == type && index == ++pos) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Only the child's parent link is updated; the child stays in any other list that already held
	 * it.
	 */
	public void addChild(Node child) {
		this.children.add(child);
		child.setParent(this);
	}

	public void addChild(Node child, int index) {
		this.children.add(index, child);
		child.setParent(this);
	}

	public void addChild(NodeType type, String image) {
		addChild(new Node(type, image));
	}

	public void addChild(NodeType type, String image, int index) {
		addChild(new Node(type, image), index);
	}

	public void addChild(Token token) {
		addChild(NodeType.getType(token.kind), token.image);
	}

	public void addChild(Token token, int index) {
		addChild(NodeType.getType(token.kind), token.image, index);
	}
	
	/**
	 * These checks run only when Java assertions are enabled; otherwise a holder with several
	 * children silently contributes just its first.
	 */
	private void checkBuildNode(Node node) {
		assert node.hasNoType();
		assert node.hasSingleChild();
	}
	
	private void checkBuildNodes(Node ... nodes) {
		for (Node node : nodes) {
			checkBuildNode(node);
		}
	}

	public void addBuildNode(Node buildNode) {
		checkBuildNode(buildNode);
		addChild(buildNode.getSingleChild());
	}
	
	public void addBuildNode(Token token, Node buildNode) {
		checkBuildNode(buildNode);
		Node node = new Node(NodeType.getType(token.kind), token.image);
		node.addChild(buildNode.getSingleChild());
		addChild(node);
	}
	
	public void addArguments(Token token, Node argsNode) {
		// Every argument is taken as is, unlike addOperands, which unwraps each operand from its
		// holder.
		Node[] args = argsNode.children.toArray(new Node[argsNode.children.size()]);
		Node node = new Node(NodeType.getType(token.kind), token.image);
		for (Node arg : args) {
			node.addChild(arg);
		}
		addChild(node);
	}
	
	public void addOperands(Token token, Node ... operands) {
		checkBuildNodes(operands);
		Node node = new Node(NodeType.getType(token.kind), token.image);
		for (Node operand : operands) {
			node.addChild(operand.getSingleChild());
		}
		addChild(node);
	}
	
	// Turns a flat list of operators and operands into a nested operator tree,
	// walking the children from last to first.
	public void addMultiOperandNode(Node node) {
		Node currentNode = this;
		Stack<Node> stack = new Stack<Node>(); 
		for (int i=node.getChildrenSize()-1; i >= 0; i--) {	
			Node child = node.getChild(i);
			// An operator that already has children is a finished subexpression and is stacked
			// like any operand.
			if (child.isOp() && ! child.hasChildren()) {
				currentNode.addChild(child);
				currentNode = child;
			}
			else {
				stack.push(child);
			}
		}
		while (! stack.isEmpty()) {
			Node n = stack.pop();
			// Climbs one level per popped operand, which suffices because each operator takes
			// exactly two operands.
			if (currentNode.getChildrenSize() >= 2) {
				currentNode = currentNode.getParent();
			}
			currentNode.addChild(n);
		}
	}
	
	public boolean isOp() {
		switch (type) {
		case OR:
		case AND:
		case EQUAL:
		case NOT_EQUAL:
		case GREATER_THAN:
		case GREATER_OR_EQUAL:
		case LOWER_THAN:
		case LOWER_OR_EQUAL:
		case PLUS:
		case MINUS:
		case MULTIPLY:
		case DIVIDE:
		case MODULO:
			return true;
		}
		return false;
	}
	
	public boolean isFunction() {
		if (type == NodeType.JAVA_FUNCTION || type == NodeType.TDM_FUNCTION) {
			return true;
		}
		return false;
	}
	
	public <T> T accept(ExprModelVisitor<T> visitor) {
		switch (type) {
		case ROOT:          return visitor.visitRoot(this);
		case BLOCK: 		return visitor.visitBlock(this);	
		case DATE_LITERAL:
		case TIME_LITERAL:
		case DATE_TIME_LITERAL:
		case STRING_LITERAL:
		case BOOLEAN_LITERAL: 
		case DOUBLE_LITERAL:
		case LONG_LITERAL:
		case BYTES_LITERAL:
		case NULL_LITERAL: return visitor.visitLiteral(this);	
		case AVRO_LOC:     return visitor.visitAvroLoc(this);	
		case OR:
		case AND:          return visitor.visitLogicalOp(this);
		case EQUAL:
		case NOT_EQUAL:
		case GREATER_THAN:
		case GREATER_OR_EQUAL:
		case LOWER_THAN:
		case LOWER_OR_EQUAL: return visitor.visitCompOp(this);
		case PLUS:
		case MINUS:        return visitor.visitAddOp(this);
		case MULTIPLY:
		case DIVIDE:
		case MODULO:      return visitor.visitMultOp(this);
		case NOT:          return visitor.visitNot(this);	
		case VARIABLE:     return visitor.visitVariable(this);	
		case TDM_FUNCTION: return visitor.visitTdmFunction(this);
		case JAVA_FUNCTION:return visitor.visitJavaFunction(this);
		case IF_THEN_ELSE: return visitor.visitIfThenElse(this);
		case CONDITION:
		case THEN:
		case ELSE: 
		case DEFAULT:
			           // These wrapper types have no visitor method of their own and evaluate as
			           // their single child.
			           return getSingleChild().accept(visitor);	
		case SWITCH:       return visitor.visitSwitchCases(this);
		case ASSIGN_VAR:   return visitor.visitAssignVariable(this);
		}
		// Reached by NONE and any other type not listed above, for example a holder node visited
		// by mistake.
		throw new IllegalStateException(Messages.getMessage("ExprLang.model.node.type.invalid", type));
	}
	
	public void parse(ExprModelListener listener) {
		// Each node's enter and exit bracket the calls for its whole subtree.
		listener.enterNode(this);
		for (Node child : this.children) {
			child.parse(listener);
		}
		listener.exitNode(this);
	}
		
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		appendString(buf);
		return buf.toString();
	}
	
	protected void appendString(StringBuilder buf) {
		boolean appended = false;
		if (image != null) {
			buf.append(image);
			appended = true;
		}
		if (hasChildren()) {
			int size = getChildrenSize();
			// Parentheses wrap the children when there is an image or more than one child: "+"
			// over a and b gives "+(a,b)", while an imageless node with a single child prints just
			// that child.
			if (appended || size > 1) {
				buf.append("(");
			}
			for (int i=0; i < size; i++) {
				Node child = getChild(i);
				child.appendString(buf);
				if (i < size-1) {
					buf.append(",");
				}
			}
			if (appended || size > 1) {
				buf.append(")");
			}
		}
		else {
			// A childless function still prints as a call, so f renders as "f()".
			if (isFunction()) {
				buf.append("()");
			}
		}
    }
	
	public void exportAsReadableString(StringBuilder buf) {
	    exportAsReadableString(buf, "\t");
	}
	
	public void exportAsReadableString(StringBuilder buf, String tab) {
	    exportAsReadableString(buf, 0, tab);
	}
	
	protected void exportAsReadableString(StringBuilder buf, int level, String tab) {
	    
	    for (int i=0; i < level; i++) {
	        buf.append(tab);
	    }
	    
	    buf.append(type);
	    buf.append(" [");
	    // A null image appends the text "null", so every line keeps the form TYPE [image].
	    buf.append(image);
	    buf.append("]");
	    buf.append("\n");
	    
	    for (int i=0; i < getChildrenSize(); i++) {
            // Each depth level adds one copy of tab before the line.
            getChild(i).exportAsReadableString(buf, level + 1 , tab);
        }
	}
}
