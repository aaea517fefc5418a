package org.talend.transform.io.json.output;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.Separators;

/**
 * Writes JSON text with a Jackson generator, applying the options of the JsonWriterConfig:
 * <ul>
 * <li>pretty printing with the configured indent (members as "name": value);</li>
 * <li>omitted members: a member whose value is null, an empty string, an empty array or an empty
 * object is left out when the matching option is set (array items are never left out). To know
 * whether an array or object stays empty, its start (and the starts of the enclosing ones not
 * written yet) is held back until a value is written inside;</li>
 * <li>rows: each {@link #endOfRow()} ends a row (a top-level value). By default several rows are
 * written in an array and a single row alone; the first row is held back until it is known
 * whether a second follows. Forced wrapping always writes the array (an empty one when there is no
 * row); disabled wrapping writes the rows one after the other, separated by a line feed;
 * newline-delimited JSON writes each row on one line followed by a line feed, never pretty
 * printed.</li>
 * </ul>
 */
public class JsonWriter implements Flushable, Closeable {

    private static final String LINE_FEED = "\n"; //$NON-NLS-1$

    /**
     * A write on the generator, kept while the first row is held back.
     */
    private interface Output {
        void write(JsonGenerator generator) throws IOException;
    }

    /**
     * An array or object started by the caller; written is false while its start is held back.
     */
    private static final class Container {
        private final boolean _array;

        private final String _name;

        private boolean _written;

        private Container(boolean array, String name) {
            _array = array;
            _name = name;
        }
    }

    private final JsonGenerator _generator;

    private final JsonWriterConfig _config;

    private final boolean _autoWrapping;

    private final Deque<Container> _containers = new ArrayDeque<>();

    private String _pendingName;

    private List<Output> _heldRow;

    private boolean _rowStarted;

    private int _rows;

    private boolean _wrapped;

    public JsonWriter(Writer writer, JsonWriterConfig config) throws IOException {
        _config = config;
        _generator = new JsonFactory().createGenerator(writer);
        boolean ndjson = config.isNewlineDelimitedJson();
        if (config.isPretty() && !ndjson) {
            DefaultIndenter indenter = new DefaultIndenter(" ".repeat(Math.max(0, config.getIndentCount())), LINE_FEED);
            DefaultPrettyPrinter printer = new DefaultPrettyPrinter()
                    .withSeparators(Separators.createDefaultInstance()
                            .withObjectFieldValueSpacing(Separators.Spacing.AFTER).withRootSeparator(LINE_FEED)
                            .withObjectEmptySeparator("").withArrayEmptySeparator(""));
            printer.indentObjectsWith(indenter);
            printer.indentArraysWith(indenter);
            _generator.setPrettyPrinter(printer);
        } else {
            _generator.setRootValueSeparator(new SerializedString(LINE_FEED));
        }
        _autoWrapping = !ndjson && !config.isDisableArrayWrapping() && !config.isForceArrayWrapping();
    }

    public void writeStartArray() throws IOException {
        startContainer(true, _config.isOmitEmptyArrays());
    }

    public void writeEndArray() throws IOException {
        endContainer();
    }

    public void writeStartObject() throws IOException {
        startContainer(false, _config.isOmitEmptyObjects());
    }

    public void writeEndObject() throws IOException {
        endContainer();
    }

    /**
     * Names the next member; it is written with its value.
     */
    public void writeFieldName(String name) throws IOException {
        _pendingName = name;
    }

    public void writeString(String value) throws IOException {
        writeValue(_config.isOmitEmptyValues() && value.isEmpty(), g -> g.writeString(value));
    }

    public void writeNumber(int value) throws IOException {
        writeValue(false, g -> g.writeNumber(value));
    }

    public void writeNumber(long value) throws IOException {
        writeValue(false, g -> g.writeNumber(value));
    }

    public void writeNumber(float value) throws IOException {
        writeValue(false, g -> g.writeNumber(value));
    }

    public void writeNumber(double value) throws IOException {
        writeValue(false, g -> g.writeNumber(value));
    }

    public void writeNumber(BigDecimal value) throws IOException {
        writeValue(false, g -> g.writeNumber(value));
    }

    public void writeBoolean(boolean value) throws IOException {
        writeValue(false, g -> g.writeBoolean(value));
    }

    public void writeNull() throws IOException {
        writeValue(_config.isOmitNullValues(), JsonGenerator::writeNull);
    }

    /**
     * Ends the current row (top-level value).
     */
    public void endOfRow() throws IOException {
        if (_rowStarted) {
            _rowStarted = false;
            _rows++;
        }
    }

    @Override
    public void flush() throws IOException {
        _generator.flush();
    }

    /**
     * Writes what is held back and the end of the wrapping array, then closes the generator and
     * the writer.
     */
    @Override
    public void close() throws IOException {
        if (_heldRow != null) {
            for (Output output : _heldRow) {
                output.write(_generator);
            }
            _heldRow = null;
        }
        if (_config.isForceArrayWrapping() && !_wrapped && !_config.isNewlineDelimitedJson()) {
            _generator.writeStartArray();
            _wrapped = true;
        }
        if (_wrapped) {
            _generator.writeEndArray();
        }
        if (_config.isNewlineDelimitedJson() && _rows > 0) {
            _generator.writeRaw(LINE_FEED);
        }
        _generator.close();
    }

    private void startContainer(boolean array, boolean omittable) throws IOException {
        Container container = new Container(array, _pendingName);
        _pendingName = null;
        _containers.push(container);
        // Only a member can be left out; an array item or a row is always written.
        if (!omittable || container._name == null) {
            writeHeldContainers();
        }
    }

    private void endContainer() throws IOException {
        Container container = _containers.pop();
        if (container._written) {
            emit(container._array ? JsonGenerator::writeEndArray : JsonGenerator::writeEndObject);
        }
    }

    private void writeValue(boolean omit, Output output) throws IOException {
        if (omit && _pendingName != null) {
            _pendingName = null;
            return;
        }
        writeHeldContainers();
        String name = _pendingName;
        _pendingName = null;
        if (name != null) {
            emit(g -> g.writeFieldName(name));
        }
        emit(output);
    }

    /**
     * Writes the starts held back, outermost first.
     */
    private void writeHeldContainers() throws IOException {
        Iterator<Container> it = _containers.descendingIterator();
        while (it.hasNext()) {
            Container container = it.next();
            if (!container._written) {
                container._written = true;
                String name = container._name;
                if (name != null) {
                    emit(g -> g.writeFieldName(name));
                }
                emit(container._array ? JsonGenerator::writeStartArray : JsonGenerator::writeStartObject);
            }
        }
    }

    private void emit(Output output) throws IOException {
        if (!_rowStarted) {
            startRow();
        }
        if (_heldRow != null) {
            _heldRow.add(output);
        } else {
            output.write(_generator);
        }
    }

    private void startRow() throws IOException {
        _rowStarted = true;
        if (_config.isNewlineDelimitedJson() || _config.isDisableArrayWrapping()) {
            return;
        }
        if (_config.isForceArrayWrapping()) {
            if (!_wrapped) {
                _generator.writeStartArray();
                _wrapped = true;
            }
        } else if (_autoWrapping) {
            if (_rows == 0) {
                _heldRow = new ArrayList<>();
            } else if (!_wrapped) {
                // a second row: the rows go in an array
                _generator.writeStartArray();
                _wrapped = true;
                for (Output output : _heldRow) {
                    output.write(_generator);
                }
                _heldRow = null;
            }
        }
    }
}
