/*
 * Serializes an output value to JSON text with JsonValueUtil.json2string. The context and both
 * output schemas are ignored, so the text follows only the value itself.
 */
package org.talend.maplang.mql.datum.json;

import org.talend.maplang.mql.datum.DatumContext;
import org.talend.maplang.mql.datum.MqlWriter;
import org.talend.maplang.mql.datum.json.model.JsonValueUtil;
import org.talend.maplang.mql.schema.MqlSchema;

public class JsonMqlWriter implements MqlWriter {

  @Override
  public String writeOutput(DatumContext context, Object output,
      MqlSchema outputMqlSchema, Object outputSchema) {
    return JsonValueUtil.json2string(output);
  }

}
