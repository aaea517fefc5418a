/*
 * Builds MQL functions over Avro schemas for the JSON interpreter by handing a JSON interpreter
 * context to the shared base builder. The schema setters narrow their return type so chained calls
 * keep this class.
 */
package org.talend.maplang.mql.interpreter.json;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.impl.json.JsonMqlInterpreterContextImpl;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;

public class JsonMqlFunctionBuilder extends BaseMqlFunctionBuilder<Schema> {

    public JsonMqlFunctionBuilder() {
        // With no arguments, a new JsonMqlInterpreterContextImpl is created for the base builder.
        super(new JsonMqlInterpreterContextImpl());
    }

    public JsonMqlFunctionBuilder(ExprLangContext exprLangContext) {
        super(new JsonMqlInterpreterContextImpl(exprLangContext));
    }

    public JsonMqlFunctionBuilder(JsonMqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }

    @Override
    public JsonMqlFunctionBuilder setInputSchema(Schema inputSchema) {
        super.setInputSchema(inputSchema);
        return this;
    }

    @Override
    public JsonMqlFunctionBuilder setOutputSchema(Schema outputSchema) {
        super.setOutputSchema(outputSchema);
        return this;
    }

}
