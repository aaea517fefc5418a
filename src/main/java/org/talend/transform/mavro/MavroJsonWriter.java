package org.talend.transform.mavro;

import java.math.BigDecimal;
import java.util.function.Consumer;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Renders Mavro values as JSON-like text, for toString(). The container to render supplies its own writing code, which
 * uses append, writeString and writeObject; nested containers render themselves through their toString().
 */
public class MavroJsonWriter {

    private final Consumer<MavroJsonWriter> _writer;

    private final StringBuilder _buffer = new StringBuilder();

    /**
     * @param writer the code that writes the container
     */
    public MavroJsonWriter(Consumer<MavroJsonWriter> writer) {
        _writer = writer;
    }

    /**
     * Runs the writing code for the container and returns the text.
     */
    public String toString(Object container) {
        _buffer.setLength(0);
        _writer.accept(this);
        return _buffer.toString();
    }

    public MavroJsonWriter append(char c) {
        _buffer.append(c);
        return this;
    }

    public MavroJsonWriter append(String s) {
        _buffer.append(s);
        return this;
    }

    /**
     * Writes a quoted JSON string.
     */
    public MavroJsonWriter writeString(CharSequence s) {
        _buffer.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
            case '\\':
                _buffer.append('\\').append(c);
                break;
            case '\n':
                _buffer.append("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                _buffer.append("\\r"); //$NON-NLS-1$
                break;
            case '\t':
                _buffer.append("\\t"); //$NON-NLS-1$
                break;
            default:
                if (c < ' ') {
                    _buffer.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
                } else {
                    _buffer.append(c);
                }
            }
        }
        _buffer.append('"');
        return this;
    }

    /**
     * Writes a value of the schema: null, a nested container, a number or boolean as is, and any other value (text,
     * bytes, dates, times, durations) as a string of its text form.
     */
    public MavroJsonWriter writeObject(Schema schema, Object value) {
        Schema s = AvroSchemaUtils.getMandatorySchema(schema);
        if (value == null) {
            return append("null"); //$NON-NLS-1$
        } else if (value instanceof MavroContainer) {
            return append(value.toString());
        } else if (value instanceof BigDecimal) {
            return append(((BigDecimal) value).toPlainString());
        } else if (value instanceof CharSequence) {
            return writeString((CharSequence) value);
        } else if ((value instanceof Number || value instanceof Boolean) && !AvroSchemaUtils.isDate(s)
                && !AvroSchemaUtils.isTimeMillis(s) && !AvroSchemaUtils.isTimestampMillis(s)) {
            return append(value.toString());
        }
        return writeString(MavroUtils.fromMavroValue(s, value));
    }
}
