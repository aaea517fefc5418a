package org.talend.transform.io.context;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;

/**
 * One level of the writer's context stack: the schema written at that level and the state to go
 * back to when it ends. A context that is not started stands for a schema level with no XML
 * element of its own.
 */
public abstract class StateContext {

    private final Schema _schema;

    private final SaxWriterState _returnState;

    private final boolean _started;

    protected StateContext(Schema schema, SaxWriterState returnState, boolean started) {
        _schema = schema;
        _returnState = returnState;
        _started = started;
    }

    public Schema getSchema() {
        return _schema;
    }

    public SaxWriterState getReturnState() {
        return _returnState;
    }

    public boolean isStarted() {
        return _started;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (_schema == null ? null : _schema.getName())
                + (_started ? "" : ", implicit") + "]";
    }
}
