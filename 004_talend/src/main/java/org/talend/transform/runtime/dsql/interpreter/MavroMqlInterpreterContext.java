/*
 * Interpreter context for Avro schemas that plugs the Mavro datum and schema configurations into
 * the base context through its two factory methods. The datum configuration is given this context,
 * while the schema configuration is built without any reference to it.
 */
package org.talend.transform.runtime.dsql.interpreter;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.transform.runtime.dsql.interpreter.datum.mavro.MavroDatumConfig;
import org.talend.transform.runtime.dsql.interpreter.datum.mavro.MavroSchemaConfig;

public class MavroMqlInterpreterContext extends BaseMqlInterpreterContext<Schema> {

    public MavroMqlInterpreterContext() {
        // Delegates with a null expression-language context.
        this(null);
    }

    public MavroMqlInterpreterContext(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    @Override
    protected DatumConfig createDatumConfig() {
        return new MavroDatumConfig(this);
    }

    @Override
    protected SchemaConfig<Schema> createSchemaConfig() {
        return new MavroSchemaConfig();
    }
}
