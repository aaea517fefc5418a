/*
 * Wraps the inherited execution-property lookup: null and primitive values pass through unchanged,
 * and any other object is returned inside a Saxon ObjectValue.
 */
package com.valtano.transform.runtime;

import net.sf.saxon.value.ObjectValue;

public class RuntimeSupport extends org.talend.transform.runtime.common.RuntimeSupport {

    public static Object getExecProperty(String name)
    {
    	Object val = org.talend.transform.runtime.common.RuntimeSupport.getExecProperty(name);
        if (val == null)
            return null;
        if (isPrimitive(val))
            return val;

        return new ObjectValue(val);
    }
    
    // All other runtime support static methods are inherited
}
