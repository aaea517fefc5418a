package org.talend.transform.io.expr;

import java.util.Map;

import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;

/**
 * getElemProp(hpath, key): a property the reader recorded for an element, for example its offset
 * (key "talend.element.property.key.offset"); null when none was recorded.
 */
public class GetElemProp extends AbstractExprLangFunction {

    public static final String NAME = "getElemProp";

    private final Map<String, Map<String, Object>> _elemProperties;

    public GetElemProp(Map<String, Map<String, Object>> elemProperties) {
        super(NAME);
        _elemProperties = elemProperties;
    }

    @Override
    public Object call(Object... parms) throws ExprLangFunctionException {
        checkNbrOfArguments(parms, 2);
        checkArgumentsNotNull(parms);
        Map<String, Object> properties = _elemProperties.get(parms[0].toString());
        return properties == null ? null : properties.get(parms[1].toString());
    }
}
