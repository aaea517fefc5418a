package org.talend.transform.io.edi;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.edi.model.EdiLoop;

/**
 * EDI configurator base that provides all the runtime services required by EDI.
 */
public abstract class EdiConfigurationBase<T extends EdiDelimitersBase<T>> extends EdiDelimitersBase<T> implements
        EdiConfiguration, RepConfiguration {

    /**
     * Encoding. If field == null, default encoding US-ASCII.
     */
    private String _encoding;

    /**
     * The runtime loop structure. Not serialized.
     */
    private transient EdiLoop _loop;

    /**
     * Default Constructor.
     */
    public EdiConfigurationBase() {
        super();
    }

    @Override
    public String getEncodingOrDefault() {
        // A null encoding falls back to US-ASCII here, while getEncoding still returns null, so
        // callers can tell an unset encoding from an explicit one.
        return _encoding == null ? "US-ASCII" : _encoding; //$NON-NLS-1$
    }

    @Override
    public String getEncoding() {
        return _encoding;
    }

    /**
     * Sets the interchange encoding.
     * 
     * @param encoding
     *            the interchange encoding to be set.
     */
    public T setEncoding(String encoding) {
        _encoding = encoding;
        // saves object reference cast anywhere
        return self();
    }

    @Override
    public EdiLoop getLoop() {
        return _loop;
    }

    @Override
    public void setLoop(EdiLoop loop) {
        // The loop is transient, so after deserialization it is null until set again. The SAX
        // reader's epilog reads it.
        _loop = loop;
    }

}
