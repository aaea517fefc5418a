package org.talend.transform.io.json.input;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.talend.transform.org.json.JSONTokener;

/**
 * The top-level values of a JSON text, one after the other (a single value, or several values
 * separated by white space as in newline-delimited JSON). Syntax errors are thrown as
 * JSONTokenerException while iterating.
 */
public class JsonIterator implements Iterator<Object> {

    private final JSONTokener _tokener;

    private Object _next;

    private boolean _done;

    public JsonIterator(JSONTokener tokener) {
        _tokener = tokener;
    }

    @Override
    public boolean hasNext() {
        if (_next == null && !_done) {
            _next = _tokener.nextValue();
            _done = _next == null;
        }
        return _next != null;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object value = _next;
        _next = null;
        return value;
    }

    /**
     * The line (from 1) where the tokener stands.
     */
    public long getLine() {
        return _tokener.getLine();
    }

    /**
     * The column where the tokener stands (characters read on the current line).
     */
    public long getColumn() {
        return _tokener.getColumn();
    }
}
