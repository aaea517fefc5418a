/*
 * Adapts a javax.xml Source into a buffered character Reader for the JSON tokenizer, and keeps the
 * source's system and public ids for error reports. A StreamSource supplies its Reader, its
 * InputStream, or a URL opened from its system id, checked in that order. An ObjectSource holds a
 * Reader, an InputStream, a ByteBuffer or a byte array. Any other source or content throws
 * IllegalArgumentException. read and close delegate to the chosen reader.
 */
package org.talend.transform.io.json.input;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.ObjectSource;

public class JsonCharReader extends Reader {

	private final Reader _reader;
	private String _systemId;
	private String _publicId;

	public JsonCharReader(Source input, String encoding) {
		_reader = getReader(input, encoding);
	}

	private Reader getReader(Source input, String encoding) {
		// The system id is kept for any source; the public id is set only for a StreamSource and
		// stays null for an ObjectSource.
		this._systemId = input.getSystemId();
		Reader reader = null;
		if (input instanceof StreamSource) {
			reader = getReader((StreamSource) input, encoding);
		} else if (input instanceof ObjectSource) {
			reader = getReader((ObjectSource) input, encoding);
		} else
			throw new IllegalArgumentException(input.getClass().getName());
		// Wrapped in a BufferedReader unless it already is one.
		return reader instanceof BufferedReader ? reader : new BufferedReader(reader);
	}

	private Reader getReader(StreamSource input, String encoding) {
		this._publicId = input.getPublicId();
		// A supplied Reader wins, and in that case the encoding argument is ignored.
		if (input.getReader() != null) {
			return input.getReader();
		} else if (input.getInputStream() != null) {
			return getReader(input.getInputStream(), encoding);
		} else if (input.getSystemId() != null) {
			try {
				// The system id is opened as a URL; a malformed URL or a failed open becomes an
				// IllegalArgumentException.
				InputStream is = new URL(input.getSystemId()).openStream();
				try {
					return getReader(is, encoding);
				} catch (IllegalArgumentException e) {
					// Closes the stream opened here when no reader can be built over it, for
					// example for an unsupported encoding.
					is.close();
					throw e;
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		} else
			throw new IllegalArgumentException(input.getClass().getName());
	}

	private Reader getReader(ObjectSource input, String encoding) {
		Object content = input.getObject();
		if (content == null) {
			throw new IllegalArgumentException(input.getClass().getName());
		} else if (content instanceof Reader) {
			return (Reader) content;
		} else if (content instanceof InputStream) {
			return getReader((InputStream) content, encoding);
		} else if (content instanceof ByteBuffer) {
			// duplicate leaves the caller's buffer position unchanged; only the remaining bytes
			// are copied.
			ByteBuffer buffer = ((ByteBuffer) content).duplicate();
			byte[] payload = new byte[buffer.remaining()];
			buffer.get(payload);
			return getReader(new ByteArrayInputStream(payload), encoding);
		} else if (content instanceof byte[]) {
			byte[] payload = (byte[]) content;
			return getReader(new ByteArrayInputStream(payload), encoding);
		} else
			throw new IllegalArgumentException(content.getClass().getName());
	}

	private Reader getReader(InputStream is, String encoding) {
		try {
			// A null encoding falls back to the platform default charset.
			return encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(encoding);
		}
	}

	public String getSystemId() {
		return this._systemId;
	}

	public String getPublicId() {
		return this._publicId;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return _reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		_reader.close();
	}

}
