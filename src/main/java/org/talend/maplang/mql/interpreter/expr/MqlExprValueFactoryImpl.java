package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;
import org.talend.maplang.mql.datum.DatumAdapter;
import org.talend.maplang.mql.datum.expr.MqlExprValue;
import org.talend.maplang.mql.datum.expr.MqlExprValueFactory;
import org.talend.maplang.mql.datum.impl.MissingDatum;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

/**
 * Creates the expression values of the query interpreter. Besides the primitive values of the
 * expression language, such a value may hold a record, an array or a map of the value model of the
 * context (JSON, Avro...), or stand for a missing value.
 */
public class MqlExprValueFactoryImpl implements MqlExprValueFactory {

    private MqlInterpreterContext interpreterContext;

    private ExprValueFactory exprValueFactory;

    public MqlExprValueFactoryImpl(MqlInterpreterContext interpreterContext) {
        this(interpreterContext, null);
    }

    /**
     * @param interpreterContext the interpreter context, whose datum adapter tells the kind of the
     *        values
     * @param exprValueFactory the factory used to convert text to values, or null
     */
    public MqlExprValueFactoryImpl(MqlInterpreterContext interpreterContext, ExprValueFactory exprValueFactory) {
        this.interpreterContext = interpreterContext;
        this.exprValueFactory = exprValueFactory;
    }

    @Override
    public MqlExprValue create(Object value) {
        return create(value, interpreterContext.getDatumConfig().getDatumAdapter());
    }

    @Override
    public ExprValue create(String value, Class<?> valueClass) {
        if (exprValueFactory != null) {
            return exprValueFactory.create(value, valueClass);
        }
        return create(new ExprValueImpl(value, valueClass).getValue());
    }

    @Override
    public MqlExprValue create(Object value, DatumAdapter datumAdapter) {
        return new MqlExprValueImpl(value, datumAdapter);
    }

    @Override
    public MqlExprValue createMissing() {
        return new MqlExprValueImpl(MissingDatum.VALUE, null);
    }

    /**
     * An expression value that also knows the values of the query language.
     */
    private static class MqlExprValueImpl extends ExprValueImpl implements MqlExprValue {

        private DatumAdapter datumAdapter;

        MqlExprValueImpl(Object value, DatumAdapter datumAdapter) {
            this.datumAdapter = datumAdapter;
            if (ExprValue.isSupported(value)) {
                init(value);
            } else {
                // records, arrays, maps and missing values have no expression language type
                _value = value;
            }
        }

        @Override
        public boolean isMqlValue() {
            return _type == null;
        }

        @Override
        public Object getMqlValue() {
            return _value;
        }

        @Override
        public boolean isRecord() {
            return isMqlValue() && !isMissing() && datumAdapter.isRecord(_value);
        }

        @Override
        public boolean isArray() {
            return isMqlValue() && !isMissing() && datumAdapter.isArray(_value);
        }

        @Override
        public boolean isMap() {
            return isMqlValue() && !isMissing() && datumAdapter.isMap(_value);
        }

        @Override
        public boolean isMissing() {
            return MissingDatum.isMissingValue(_value);
        }

        @Override
        public boolean hasValue() {
            return !isMissing() && (isMqlValue() || super.hasValue());
        }
    }
}
