/*
 * Models one node of a parsed expression-language tree: a type, an image string, a parent link,
 * ordered children, an optional source range and optional tags. The parser builds trees by
 * collecting a flat sequence of operands and operator tokens under a temporary untyped node and
 * then calling addFunctionCall, addMultiOperandNode, addBinaryOperandNode or addBuildNode, which
 * regroup those children into operator subtrees under this node. Parent links are kept in step
 * only by addChild and removeChild. accept routes each node type to a visitor method, and toString
 * delegates to ELNodePrinter. Equality is structural: type, image (except for ROOT) and children,
 * recursively.
 */
package org.talend.maplang.el.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Messages;
import org.talend.maplang.el.parser.Range;

public class ELNode {

   /* fields initialized during creation */
   private ELNodeType type;
   private String image;
   private ELNode parent;
   /**
    * Order is significant, because operands and printing follow list order. getChildren hands out
    * this live list, so changes made through it do not update any parent link.
    */
   private List<ELNode> children = new ArrayList<>();
   /**
    * Null until a setRange overload is called; printers and getFullRange treat null as "no
    * position".
    */
   private Range range; //based on original dsl file.

   /**
    * Only set by the DslContent constructor, so only such ROOT nodes carry it.
    */
   private DslContent dslContent;
   /**
    * Created lazily by addTag and reset to null by clearAllTags; every tag query treats null as an
    * empty set.
    */
   private Set<String> tags;

   /**
    * Gives a NONE node whose image is null, since initImage has no case for NONE; this untyped
    * form is what checkBuildNode expects for temporary build nodes.
    */
   public ELNode() {
      this(ELNodeType.NONE);
   }

   public ELNode(DslContent content) {
      this(ELNodeType.ROOT);
      this.dslContent = content;
   }

   public ELNode(ELNodeType type) {
      this(type, null);
   }

   public ELNode(ELNodeType type, String image) {
       this.type = type;
       // Without an explicit image, a placeholder comes from initImage; types it does not list,
       // such as VARIABLE, FUNCTION_CALL or ROOT, end up with a null image.
       this.image = image != null ? image : initImage(type);
   }

   /**
    * Operators get their symbol and keywords get their word, while literal types get any sample
    * value of the right kind, so a node built from its type alone still prints as something
    * parseable.
    */
   private String initImage(ELNodeType type) {
      switch (type) {
         case AND: //== multiOp
            return "&&";
         case ARRAY:
            return "[..]";
         case OR: //== multiOp
            return "||";
         case ASSIGN:
            return "=";
         case BOOLEAN_LITERAL:
            return "false"; // any non empty string is ok
         case BYTES_LITERAL:
            return "0x0000";
         case DECIMAL_LITERAL:
            return "0.0"; // any decimal is ok = real
         case DIVIDE:
            return "/"; //== multiOp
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
            return "-"; //== multiOp
         case MODULO:
            return "%"; //== multiOp
         case MULTIPLY:
            return "*"; //== multiOp
         case NOT: //== unaryOp (multiOp with one operand)
            return "!";
         case NOT_EQUAL:
            return "!=";
         case NULL_LITERAL:
            return "null";
         case PLUS:
            return "+"; //== multiOp
         case STRING_LITERAL:
            return "''";
         case SWITCH:
            return "switch";
         case THEN:
            return "then";
         default:
            break;
     }
      return null;
   }

   public DslContent getDslContent() {
      return dslContent;
   }

   public void setRange(Range range) {
      this.range = range;
   }

   public void setRange(int beginLine, int beginColumn, int endLine, int endColumn) {
      setRange(new Location(beginLine, beginColumn), new Location(endLine, endColumn));
   }

   public void setRange(Location startLocation, Location endLocation) {
      // An existing Range is updated in place rather than replaced. Because copy() hands its Range
      // object to the copy, this also moves the source node's range.
      if (range == null) {
         range = new Range();
      }
      range.setBeginLocation(startLocation);
      range.setEndLocation(endLocation);
   }

   public Range getRange() {
      return range;
   }

   public boolean hasRange() {
      return range != null;
   }

   public boolean hasValidRange() {
      return hasRange() && range.getBeginLocation().isValid() && range.getEndLocation().isValid();
   }

   /**
    * Depth-first pre-order search: this node first, then each child's subtree left to right;
    * returns null when no node in the subtree has a valid range.
    */
   public Range getFirstValidRange() {
      if (hasValidRange()) {
         return range;
      }

      for (ELNode child : children) {
         Range firstValidRange = child.getFirstValidRange();
         if (firstValidRange != null) {
            return firstValidRange;
         }
      }

      return null;
   }

   /**
    * Begin is the smallest begin location along the leftmost chain (this, first child, its first
    * child, ...), and end is the largest end location along the rightmost chain; other descendants
    * are not looked at. Example: this (2,5)-(2,9), first child (2,1)-(2,3), last child
    * (2,11)-(2,20) gives (2,1)-(2,20). It returns null if either side found no range.
    */
   public Range getFullRange() {
      ELNode node = this;
      Location beginLoc;
      Location endLoc;
      Range range;

      beginLoc = null;
      range = getRange();
      beginLoc = range == null ? null : range.getBeginLocation();
      while (node.hasChildren()) {
         node = node.getFirstChild();
         range = node.getRange();
         // compare line and column representing positive natural location
         if (range != null && (beginLoc == null || beginLoc.compareTo(range.getBeginLocation()) > 0)) {
            beginLoc = range.getBeginLocation();
         }
      }
      
      node = this;
      endLoc = null;
      range = node.getRange();
      endLoc = range == null ? null : range.getEndLocation();
      while (node.hasChildren()) {
         node = node.getLastChild();
         range = node.getRange();
         if (range != null && (endLoc == null || endLoc.compareTo(range.getEndLocation()) < 0)) {
            endLoc = range.getEndLocation();
         }
      }
      
      if (beginLoc != null && endLoc != null) {
         return new Range(beginLoc, endLoc);
      } else {
         return null;
      }
   }

   public boolean isRoot() {
      // Root here means "no parent", not type ROOT: a detached node of any type counts as a root.
      return parent == null;
   }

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

   public int getChildIndex(ELNode child) {
      // indexOf uses the structural equals, so an earlier sibling equal to the argument yields
      // that sibling's index.
      return children.indexOf(child);
   }

   public ELNode getChild(int index) {
      return children.get(index);
   }

   public ELNode getFirstChild() {
      // Throws IndexOutOfBoundsException when there are no children; check hasChildren first, as
      // getFullRange does.
      return children.get(0);
   }

   public ELNode getLastChild() {
      return children.get(children.size()-1);
   }

   public List<ELNode> getChildren() {
      return children;
   }

   public void addChild(ELNode child) {
       // The child is not taken out of any earlier parent's list; only its parent link is
       // overwritten.
       children.add(child);
       child.setParent(this);
   }

   public void removeChild(ELNode child) {
      // List.remove drops the first child equal to the argument by structural equality, while the
      // parent link is cleared on the argument itself.
      children.remove(child);
      child.setParent(null);
   }

   public void addChild(ELNode child, int index) {
      children.add(index, child);
      child.setParent(this);
   }

   public void addChildren(List<ELNode> children) {
      for (ELNode child : children) {
         addChild(child);
      }
   }


  /**
   * Implements (partially) the abstraction :
   *  { (FUNCTION_CALL <funcName> (<args>...) } -> (<funcName> (<args>...))
   *
   * Precondition : 
   *   param node is  FUNCTION_CALL node
   *   
   * Postcondition :
   *   param node isn't built by caller
   *   returned value is node with it's children added
   */
   public ELNode addFunctionCall(ELNode funcNode, ELNode argsNode) {
      // Each argument is re-parented to funcNode; argsNode's own list is left as it was.
      for (ELNode arg : argsNode.getChildren()) {
         funcNode.addChild(arg);
      }
      addChild(funcNode);
      return funcNode;
   }


  /**
   * Implements the abstraction :
   * multi-operand: { (OP op1 op2) .. } -> (OP op1 op2 ..)
   * 
   * Precondition :
   *   Node must be have it's children added
   */
   public void addMultiOperandNode(ELNode node) {
      ELNode opNode = null;
      List<ELNode> operands = new ArrayList<>();
      // The flat list alternates operands and childless operator tokens, for example [a, PLUS, b,
      // PLUS, c], which becomes PLUS(a, b, c) under this node. The first token becomes the
      // operator node, repeated tokens of the same type are dropped, and a token of a different
      // type raises ExprLangException.
      for (int i = 0; i < node.children.size(); i++) {
         ELNode child = node.children.get(i);
         // An operator that already has children is a finished subtree, so it counts as an
         // operand.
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
    * Implements the abstraction :
    * binary-operand { (OP op1 op2) (OP op3 op4) ...} -> (OP (OP (OP (OP op1 op2) op3) op4) ...)
    * Precondition :
    *  param node must be not built by caller
    */
   public void addBinaryOperandNode(ELNode node) {
      ELNode currentNode = this;
      Stack<ELNode> stack = new Stack<>();
      // Scans right to left: each childless operator is hung under the previous one, so the
      // leftmost operator ends deepest. Operands are pushed, so they pop back out left to right.
      for (int i = node.children.size()-1; i >= 0; i--) {
         ELNode child = node.children.get(i);
         if (child.isOp() && !child.hasChildren()) {
            currentNode.addChild(child);
            currentNode = child;
         } else {
            stack.push(child);
         }
      }
      // Operands fill the deepest operator first, climbing one level once it holds two. Trace [a,
      // MINUS, b, PLUS, c]: the chain is PLUS then MINUS; a and b go into MINUS, and c climbs to
      // PLUS, giving PLUS(MINUS(a, b), c), which is left-associative. With a single operand and no
      // operator, the operand is added directly to this node.
      while (!stack.isEmpty()){
         ELNode n = stack.pop();
         if (currentNode.children.size() >= 2) {
            currentNode = currentNode.getParent();
         }
         currentNode.addChild(n);
      }
   }

   public void addBuildNode(ELNode buildNode) {
      // The checks are Java asserts, so they only run when assertions are enabled; the wrapper
      // itself is discarded and only its first child is attached.
      checkBuildNode(buildNode);
      addChild(buildNode.children.get(0));
   }

   public List<ELNode> getChildren(ELNodeType childType) {
      return children.stream().filter(child -> child.getType() == childType).collect(Collectors.toList());
   }

   public ELNode getFirstChild(ELNodeType...childTypes) {
      // Returns null when no child has one of the given types.
      return children.stream().filter(x -> ELNodeType.isOneOfType(x.getType(), childTypes)).findFirst().orElse(null);
   }

   public boolean hasChildOfType(ELNodeType type) {
      return children.stream().anyMatch(x -> x.getType() == type);
   }

   public boolean hasNoType() {
      return type == ELNodeType.NONE;
   }

   public boolean isOp() {
      // NOT and ASSIGN are not counted, so flat-list builders treat them as operands.
      return isLogicalOp() || isCompOp() || isAddOp() || isMultOp(); //could be updated to add more
   }

   public boolean isLogicalOp() {
      return type == ELNodeType.AND || type == ELNodeType.OR; //could be updated to add more
   }

   public boolean isCompOp() {
      return type == ELNodeType.EQUAL || type == ELNodeType.NOT_EQUAL || type == ELNodeType.GREATER_OR_EQUAL
            || type == ELNodeType.GREATER_THAN || type == ELNodeType.LOWER_OR_EQUAL || type == ELNodeType.LOWER_THAN; //could be updated to add more
   }

   public boolean isAddOp() {
      return type == ELNodeType.PLUS || type == ELNodeType.MINUS;  //could be updated to add more
   }

   public boolean isMultOp() {
      return type == ELNodeType.MULTIPLY || type == ELNodeType.DIVIDE || type == ELNodeType.MODULO; //could be updated to add more
   }

   /**
    * True when both nodes fall in the same operator group (logical, comparison, additive or
    * multiplicative), such as PLUS with MINUS.
    */
   public boolean isCompatibleOp(ELNode node) {
      return (isLogicalOp() && node.isLogicalOp())
               || (isCompOp() && node.isCompOp())
               || (isAddOp() && node.isAddOp())
               || (isMultOp() && node.isMultOp());
   }

   protected void checkBuildNode(ELNode node) {
     assert(node.hasNoType());
     assert(node.children.size() == 1);
   }

   protected void setParent(ELNode parent) {
      this.parent = parent;
   }

   public boolean isFunction() {
      return type == ELNodeType.FUNCTION_CALL;
   }

   public <T> T accept(ExprModelVisitor<T> visitor) {
      // CASE, CONDITION, DEFAULT, ELSE and THEN are wrappers: accept moves on to their first
      // child, so a visitor never receives them through this method. Types with no case, NONE
      // among them, raise ExprLangException.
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
         case EXTERNAL:
            return visitor.visitExternal(this);
         default:
             throw new ExprLangException(Messages.getMessage("ELNode.visitorError",type));
      }
   }
   
   public boolean hasTag(String tag) {
      return tags != null && tags.contains(tag);
   }

   /**
    * With no tags ever added this is false even for an empty argument; once a tag set exists, an
    * empty argument gives true.
    */
   public boolean hasTags(String ... tags) {
      if (this.tags != null) {
         for (String tag : tags) {
            if (!this.tags.contains(tag)) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   public Set<String> getTags() {
      // With tags still null, Collections.unmodifiableSet throws NullPointerException, so addTag
      // must have run first.
      return Collections.unmodifiableSet(tags);
   }

   public void addTag(String tag) {
      if (tags == null) {
         tags = new HashSet<>();
      }
      tags.add(tag);
   }

   public boolean removeTag(String tag) {
      return tags != null ? tags.remove(tag) : false;
   }

   public void clearAllTags() {
      if (tags != null) {
         tags.clear();
         // Dropping the set, not just emptying it, returns the node to the same state as one that
         // never had tags.
         tags = null;
      }
   }

   /**
    * Deep-copies type, image and children recursively. Tags, dslContent and the parent link are
    * not carried over, so the copy is a root, and the range object is shared rather than
    * duplicated.
    */
   public ELNode copy() {
      ELNode copiedNode = selfCopy();
      if (hasRange()) {
         copiedNode.setRange(range);
      }

      for (ELNode child : children) {
         ELNode copiedChild = child.copy();
         copiedNode.addChild(copiedChild);
      }
      return copiedNode;
   }

   /**
    * The copy of this node alone (type and image), made by copy(). A subclass returns an instance
    * of its own class.
    */
   protected ELNode selfCopy() {
      return new ELNode(getType(), getImage());
   }

   public String toString() {
      return new ELNodePrinter().print(this);
   }

   public String toString(ExternalNodePrinter externalNodePrinter) {
      return new ELNodePrinter().setExternalNodePrinter(externalNodePrinter).print(this);
   }

   /**
    * Mirrors equals: the image of a ROOT node is left out, and children hash recursively through
    * List.hashCode.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((children == null) ? 0 : children.hashCode());
      result = prime * result + ((image == null || type == ELNodeType.ROOT) ? 0 : image.hashCode());
      result = prime * result + ((type == null) ? 0 : type.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      ELNode other = (ELNode) obj;
      if (type == null) {
         if (other.type != null)
            return false;
      } else if (!type.equals(other.type))
         return false;
      if (type != null && type != ELNodeType.ROOT) {
        if (image == null) {
          if (other.image != null)
              return false;
        } else if (!image.equals(other.image))
          return false;
      }
      if (children == null) {
         if (other.children != null)
            return false;
      } else if (!children.equals(other.children))
         return false;
      return true;
   }

}
