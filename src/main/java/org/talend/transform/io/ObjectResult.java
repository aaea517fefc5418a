package org.talend.transform.io;

import javax.xml.transform.Result;

/**
 * A result receiving a Java object. Writers that accept it either fill the object given here or
 * set a new one.
 */
public class ObjectResult implements Result {

    private Object _object;

    private String _systemId;

    public ObjectResult() {
    }

    public ObjectResult(Object object) {
        _object = object;
    }

    public Object getObject() {
        return _object;
    }

    public void setObject(Object object) {
        _object = object;
    }

    @Override
    public void setSystemId(String systemId) {
        _systemId = systemId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
