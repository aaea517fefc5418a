/*
 * Exception that copies the tokener's line, character and column when it is built. The position
 * therefore stays fixed even though the tokener keeps advancing. The cause-only constructor reuses
 * the cause's message.
 */
package org.talend.transform.org.json;

public class JSONTokenerException extends JSONException
{
    private static final long serialVersionUID = 0L;

    private final long _line; // current line
    private final long _character; // current char
    private final long _column; // current position in line

    public JSONTokenerException(JSONTokener tokener, String message)
    {
        this(tokener, message, null);
    }

    public JSONTokenerException(JSONTokener tokener, String message, Throwable cause)
    {
        super(message, cause);

        // The position is read here, at construction, rather than when the getters are called, so
        // it matches the point of failure.
        _line = tokener.getLine();
        _character = tokener.getCharacter();
        _column = tokener.getColumn();
    }

    public JSONTokenerException(JSONTokener tokener, Throwable cause)
    {
        // The cause must not be null, because its message is read before the delegating
        // constructor runs.
        this(tokener, cause.getMessage(), cause);
    }

    public long getLine()
    {
        return _line;
    }

    public long getCharacter()
    {
        return _character;
    }

    public long getColumn()
    {
        return _column;
    }
}
