/*
 * Bundles what an expression evaluation needs: the current datum, optional stream info, the path
 * search policy, and whether the datum is an output. Every shorter constructor delegates down to
 * the four-argument one. Omitted values default to null stream info, PathSearchPolicy.FULL and a
 * false output flag.
 */
package org.talend.maplang.mql.datum.expr;

import org.talend.maplang.mql.datum.MqlDatum;
import org.talend.maplang.mql.datum.PathSearchPolicy;
import org.talend.maplang.mql.datum.StreamInfo;

public class ExprEvalContext {

  private MqlDatum datum;
  private StreamInfo streamInfo;
  private PathSearchPolicy pathSearchPolicy;
  private boolean outputDatum;
  
  /**
   * The datum may be null; hasDatum reports that case.
   */
  public ExprEvalContext(MqlDatum datum) {
    this(datum, null, PathSearchPolicy.FULL);
  }
  
  public ExprEvalContext(MqlDatum datum, StreamInfo streamInfo) {
    this(datum, streamInfo, PathSearchPolicy.FULL);
  }
  
  public ExprEvalContext(MqlDatum datum, PathSearchPolicy pathSearchPolicy) {
    this(datum, null, pathSearchPolicy);
  }
  
  public ExprEvalContext(MqlDatum datum, StreamInfo streamInfo,
      PathSearchPolicy pathSearchPolicy) {
    this(datum, streamInfo, pathSearchPolicy, false);
  }
  
  /**
   * No argument is checked or copied. The policy instance is kept as passed, so a shared preset
   * stays shared.
   */
  public ExprEvalContext(MqlDatum datum, StreamInfo streamInfo,
      PathSearchPolicy pathSearchPolicy, boolean outputDatum) {
    this.datum = datum;
    this.streamInfo = streamInfo;
    this.pathSearchPolicy = pathSearchPolicy;
    this.outputDatum = outputDatum;
  }

  public boolean hasDatum() {
    return datum != null;
  }
  
  public MqlDatum getDatum() {
    return datum;
  }

  public boolean hasStreamInfo() {
    return streamInfo != null;
  }
  
  public StreamInfo getStreamInfo() {
    return streamInfo;
  }

  public PathSearchPolicy getPathSearchPolicy() {
    return pathSearchPolicy;
  }
  
  public boolean isOutputDatum() {
    return outputDatum;
  }
  
}
