package org.talend.transform.io.idocs;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * The IDoc text output: a Writer, or an OutputStream written in the configured encoding (UTF-8 by
 * default). Records end with "\n".
 */
public class SapIDocsOutputHandler {

	private final Writer _writer;

	public SapIDocsOutputHandler(Writer writer, SapIDocsConfiguration config) {
		_writer = writer;
	}

	public SapIDocsOutputHandler(OutputStream outputStream, SapIDocsConfiguration config) {
		this(new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName(config.getEncodingOrDefault()))),
				config);
	}

	public void write(String text) throws IOException {
		_writer.write(text);
	}

	/**
	 * Writes a record and its line end.
	 */
	public void writeLine(String record) throws IOException {
		_writer.write(record);
		_writer.write('\n');
	}

	/**
	 * Closes the writer (and the stream under it).
	 */
	public void close() throws IOException {
		_writer.close();
	}
}
