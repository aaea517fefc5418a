/*
 * Holds the target field name of an assignment and the source ranges of the whole statement and of
 * the target field, while evaluation passes straight through to its single child function, whose
 * result is returned unchanged; the target name is used here only for printing, copying and
 * visitors.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;

/**
 * Implement an assign function to represent the
 * ASSIGN &lt;output-expr&gt; <b>TO</b> &lt;output-field-name&gt;
 */
public class AssignFunction extends AbstractMqlFunction implements MqlSingleFunction {

  private String targetName;
  private Range range;
  private Range targetFieldRange;

  public AssignFunction(String targetName) {
    this.targetName = targetName;
  }

  public String getTargetName() {
    return targetName;
  }

  public void setRange(Range range) {
    this.range = range;
  }

  public Range getRange() {
    return range;
  }

  public void setTargetFieldRange(Range targetFieldRange) {
    this.targetFieldRange = targetFieldRange;
  }

  public Range getTargetFieldRange() {
    return targetFieldRange;
  }

  @Override
  public MqlDatum apply(MqlDatum input) {

    checkCanceled();

    // The child computes the output value; cancellation is checked first so a canceled run stops
    // before evaluating it.
    return getChildAsSingleFunction().apply(input);
  }

  @Override
  public <T> T accept(MqlFunctionsVisitor<T> visitor) {
    return visitor.visitAssign(this);
  }

  @Override
  protected void print(StringBuilder buf) {
    print("assign", buf, targetName);
  }

  @Override
  protected AbstractMqlFunction doCopy() {
    // This method copies only the target name and the two ranges; no child is added here.
    AssignFunction copy = new AssignFunction(targetName);
    copy.setRange(copy(range));
    copy.setTargetFieldRange(copy(targetFieldRange));
    return copy;
  }
}
