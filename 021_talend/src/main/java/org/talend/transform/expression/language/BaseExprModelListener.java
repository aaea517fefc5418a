/*
 * Dispatches expression-model nodes to per-kind enter and exit hooks, so a listener can react to
 * only the node kinds it cares about. The traversal that drives it calls enterNode and exitNode,
 * and each switches on the node's type to pick a protected hook. Several related types share one
 * hook, and every hook is an empty no-op here. A subclass overrides just the hooks it needs and
 * inherits silent behaviour for all the others.
 */
package org.talend.transform.expression.language;

public class BaseExprModelListener implements ExprModelListener {

  /**
   * Call the proper callback on entering a node
   */
  @Override
  public void enterNode(Node node) {
    // Related types are grouped. The nine literal kinds share enterLiteral, the six comparisons
    // share enterCompOp, and so on. A hook that needs the exact kind must read node.getType()
    // itself: a MODULO node reaches enterMultOp exactly as MULTIPLY does.
    switch (node.getType()) {
    case ROOT:
      enterRoot(node);
      break;
    case BLOCK:
      enterBlock(node);
      break;
    case DATE_LITERAL:
    case TIME_LITERAL:
    case DATE_TIME_LITERAL:
    case STRING_LITERAL:
    case BOOLEAN_LITERAL:
    case DOUBLE_LITERAL:
    case LONG_LITERAL:
    case BYTES_LITERAL:
    case NULL_LITERAL:
      enterLiteral(node);
      break;
    case AVRO_LOC:
      enterAvroLoc(node);
      break;
    case OR:
      enterOr(node);
      break;
    case AND:
      enterAnd(node);
      break;
    case EQUAL:
    case NOT_EQUAL:
    case GREATER_THAN:
    case GREATER_OR_EQUAL:
    case LOWER_THAN:
    case LOWER_OR_EQUAL:
      enterCompOp(node);
      break;
    case PLUS:
    case MINUS:
      enterAddOp(node);
      break;
    case MULTIPLY:
    case DIVIDE:
    case MODULO:
      enterMultOp(node);
      break;
    case NOT:
      enterNot(node);
      break;
    case VARIABLE:
      enterVariable(node);
      break;
    case TDM_FUNCTION:
      enterTdmFunction(node);
      break;
    case JAVA_FUNCTION:
      enterJavaFunction(node);
      break;
    case IF_THEN_ELSE:
      enterIfStatement(node);
      break;
    case CONDITION:
      enterCondition(node);
      break;
    case THEN:
      enterThen(node);
      break;
    case ELSE:
      enterElse(node);
      break;
    case SWITCH:
      enterSwitch(node);
      break;
    case CASE:
      enterCase(node);
      break;
    case DEFAULT:
      enterDefault(node);
      break;
    case ASSIGN_VAR:
      enterAssignVar(node);
      break;
    // Any type not listed above gets no callback at all. A new node type therefore needs a case
    // here and in exitNode before listeners can see it.
    default:
      break;
    }
  }

  /**
   * Call the proper callback just before exiting a node.
   */
  @Override
  public void exitNode(Node node) {
    // This mirrors enterNode case for case, so each hook's enter and exit partners fire for the
    // same node kinds. Keeping the two switches in step preserves that pairing for subclasses that
    // push state on enter and pop it on exit.
    switch (node.getType()) {
    case ROOT:
      exitRoot(node);
      break;
    case BLOCK:
      exitBlock(node);
      break;
    case DATE_LITERAL:
    case TIME_LITERAL:
    case DATE_TIME_LITERAL:
    case STRING_LITERAL:
    case BOOLEAN_LITERAL:
    case DOUBLE_LITERAL:
    case LONG_LITERAL:
    case BYTES_LITERAL:
    case NULL_LITERAL:
      exitLiteral(node);
      break;
    case AVRO_LOC:
      exitAvroLoc(node);
      break;
    case OR:
      exitOr(node);
      break;
    case AND:
      exitAnd(node);
      break;
    case EQUAL:
    case NOT_EQUAL:
    case GREATER_THAN:
    case GREATER_OR_EQUAL:
    case LOWER_THAN:
    case LOWER_OR_EQUAL:
      exitCompOp(node);
      break;
    case PLUS:
    case MINUS:
      exitAddOp(node);
      break;
    case MULTIPLY:
    case DIVIDE:
    case MODULO:
      exitMultOp(node);
      break;
    case NOT:
      exitNot(node);
      break;
    case VARIABLE:
      exitVariable(node);
      break;
    case TDM_FUNCTION:
      exitTdmFunction(node);
      break;
    case JAVA_FUNCTION:
      exitJavaFunction(node);
      break;
    case IF_THEN_ELSE:
      exitIfStatement(node);
      break;
    case CONDITION:
      exitCondition(node);
      break;
    case THEN:
      exitThen(node);
      break;
    case ELSE:
      exitElse(node);
      break;
    case SWITCH:
      exitSwitch(node);
      break;
    case CASE:
      exitCase(node);
      break;
    case DEFAULT:
      exitDefault(node);
      break;
    case ASSIGN_VAR:
      exitAssignVar(node);
      break;
    default:
      break;
    }
  }

  /**
   * Each hook below does nothing, so overriding one never requires calling super. A node whose
   * hook is not overridden passes through unnoticed.
   */
  protected void enterRoot(Node rootNode) {
  }

  protected void exitRoot(Node rootNode) {
  }

  protected void enterBlock(Node blockNode) {
  }

  protected void exitBlock(Node blockNode) {
  }

  /**
   * IF_THEN_ELSE routes here. Its CONDITION, THEN and ELSE parts are separate node types with
   * their own hooks.
   */
  protected void enterIfStatement(Node ifStatNode) {
  }

  protected void exitIfStatement(Node ifStatNode) {
  }

  protected void enterCondition(Node conditionNode) {
  }

  protected void exitCondition(Node conditionNode) {
  }

  protected void enterThen(Node thenNode) {
  }

  protected void exitThen(Node thenNode) {
  }

  protected void enterElse(Node elseNode) {
  }

  protected void exitElse(Node elseNode) {
  }

  protected void enterSwitch(Node switchNode) {
  }

  protected void exitSwitch(Node switchNode) {
  }

  protected void enterCase(Node caseNode) {
  }

  protected void exitCase(Node caseNode) {
  }

  protected void enterDefault(Node defaultNode) {
  }

  protected void exitDefault(Node defaultNode) {
  }

  protected void enterAssignVar(Node assignVarNode) {
  }

  protected void exitAssignVar(Node assignVarNode) {
  }

  protected void enterVariable(Node variableNode) {
  }

  protected void exitVariable(Node variableNode) {
  }

  protected void enterTdmFunction(Node tdmFuncNode) {
  }

  protected void exitTdmFunction(Node tdmFuncNode) {
  }

  protected void enterJavaFunction(Node javaFuncNode) {
  }

  protected void exitJavaFunction(Node javaFuncNode) {
  }

  protected void enterNot(Node notNode) {
  }

  protected void exitNot(Node notNode) {
  }

  protected void enterAnd(Node andNode) {
  }

  protected void exitAnd(Node andNode) {
  }

  protected void enterOr(Node orNode) {
  }

  protected void exitOr(Node orNode) {
  }

  /**
   * Both PLUS and MINUS arrive here.
   */
  protected void enterAddOp(Node addOpNode) {
  }

  protected void exitAddOp(Node addOpNode) {
  }

  protected void enterMultOp(Node multOpNode) {
  }

  protected void exitMultOp(Node multOpNode) {
  }

  /**
   * Any of EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_OR_EQUAL, LOWER_THAN or LOWER_OR_EQUAL arrives
   * here.
   */
  protected void enterCompOp(Node compOpNode) {
  }

  protected void exitCompOp(Node compOpNode) {
  }

  protected void enterAvroLoc(Node avroLocNode) {
  }

  protected void exitAvroLoc(Node avroLocNode) {
  }

  /**
   * Receives every literal kind, from date, time and string through bytes and null.
   */
  protected void enterLiteral(Node literalNode) {
  }

  protected void exitLiteral(Node literalNode) {
  }

}
