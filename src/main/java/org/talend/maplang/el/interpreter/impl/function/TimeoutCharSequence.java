package org.talend.maplang.el.interpreter.impl.function;

import org.talend.maplang.el.interpreter.Messages;

/**
 * Text given to a regular expression with a time limit: once the limit, counted from the creation
 * of the sequence, is passed, reading a character throws an ExprLangFunctionException, which stops
 * the match.
 */
public class TimeoutCharSequence implements CharSequence {

    private final String _inner;

    private final long _timeoutMillis;

    private final long _deadline;

    /**
     * @param inner the text
     * @param timeoutMillis the time limit in milliseconds
     */
    public TimeoutCharSequence(String inner, long timeoutMillis) {
        this(inner, timeoutMillis, System.currentTimeMillis() + timeoutMillis);
    }

    private TimeoutCharSequence(String inner, long timeoutMillis, long deadline) {
        _inner = inner;
        _timeoutMillis = timeoutMillis;
        _deadline = deadline;
    }

    @Override
    public char charAt(int index) {
        if (System.currentTimeMillis() > _deadline) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.regexTimeout", _timeoutMillis));
        }
        return _inner.charAt(index);
    }

    @Override
    public int length() {
        return _inner.length();
    }

    /**
     * The part keeps the time limit of the whole text.
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        return new TimeoutCharSequence(_inner.substring(start, end), _timeoutMillis, _deadline);
    }

    @Override
    public String toString() {
        return _inner;
    }
}
