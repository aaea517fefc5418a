package org.talend.transform.io;

import javax.xml.transform.Source;

/**
 * A source holding a Java object (for example a Reader, an InputStream, a byte array or Mavro
 * values), read by the readers that accept it.
 */
public class ObjectSource implements Source {

    private Object _object;

    private String _systemId;

    public ObjectSource(Object object) {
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
