/*
 * Writes a sequence of JSON root nodes to a Writer, or to an OutputStream as UTF-8. start must run
 * before add, and close after the last add. Each root is held back until the next one arrives, so
 * a single root is written alone while several are wrapped in one JSON array. prettyPrint picks
 * the indentation passed to the node's write.
 */
package org.talend.transform.io.json.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.talend.transform.io.json.org.json.JSONArray;
import org.talend.transform.io.json.org.json.JSONObject;
import org.talend.transform.io.json.parse.node.JsonArrayNode;
import org.talend.transform.io.json.parse.node.JsonNode;
import org.talend.transform.io.json.parse.node.JsonObjectNode;

public class JsonRecordGenerator {

	private final static int NOPRETTYPRINT_INDENT = 0;
	private final static int PRETTYPRINT_INDENT = 1;
	private final static int NOPRETTYPRINT_INDENT_FACTOR = 0;
	private final static int PRETTYPRINT_INDENT_FACTOR = 2;
	
	private Writer _writer;
	private OutputStream _outputStream;
	
	
	protected boolean _isPrettyPrint;
	protected boolean _hasMoreThanOneRoot;
	protected JsonNode _prvJsonRoot;
	private Writer _jsonWriter;
	

	public JsonRecordGenerator(final OutputStream aOutputStream) {
		_outputStream = aOutputStream;
	}
	
	public JsonRecordGenerator(final Writer aWriter) {
		_writer = aWriter;
	}
	
	/**
	 * Resetting the held root and the array flag lets the same generator begin a fresh output.
	 */
	public void start() throws IOException {
		_prvJsonRoot = null;
		_hasMoreThanOneRoot = false;
		if(_outputStream != null){
			// Uses the UTF-8 charset. When both the stream and the writer are null,
			// every write is skipped.
			_jsonWriter = new OutputStreamWriter(_outputStream, StandardCharsets.UTF_8);
		} else if (_writer != null){
			_jsonWriter = _writer;
		}
	}
	
	/**
	 * Traced for roots A, B, C: add(A) writes nothing, add(B) writes "[" then A, add(C) writes ","
	 * then B, and close writes "," C "]", giving [A,B,C].
	 */
	public void add(JsonNode curJsonRoot) throws IOException {
		if (_prvJsonRoot != null) {
			if (!_hasMoreThanOneRoot) {
				write("[");
				_hasMoreThanOneRoot = true;
			} else {
				write(",");
			}
			write(_prvJsonRoot);
		}
		_prvJsonRoot = curJsonRoot;
	}
	
	private void write(String value) throws IOException{
		if(_jsonWriter != null) _jsonWriter.write(value);
	}
	
	private void write(JsonNode jsonNode) throws IOException {
		if(_jsonWriter == null) return;
		// Pretty print uses an indent factor of 2 with a starting indent of 1; otherwise both are
		// 0.
		int indentFactor = _isPrettyPrint ? PRETTYPRINT_INDENT_FACTOR : NOPRETTYPRINT_INDENT_FACTOR;
		int indent = _isPrettyPrint ? PRETTYPRINT_INDENT : NOPRETTYPRINT_INDENT;
		if (jsonNode.isObject()) {
			((JSONObject) jsonNode).write(_jsonWriter, indentFactor, indent);
		}
		if (jsonNode.isArray()) {
			((JSONArray) jsonNode).write(_jsonWriter, indentFactor, indent);
		}
	}
	
	public void close() throws IOException {
		// With no root added, returns before flushing or closing the writer.
		if (_prvJsonRoot == null) {
			return;
		}
		if (_hasMoreThanOneRoot) {
			write(",");
		}
		write(_prvJsonRoot);
		if (_hasMoreThanOneRoot) {
			write("]");
		}
		closeResult();
	}
	

	 private void closeResult() throws IOException{
		 if(_jsonWriter != null){
			 _jsonWriter.flush();
			 _jsonWriter.close();
		 }
	 }
	
	
	public JsonNode jsonObject() {
		return new JsonObjectNode();
	}

	public JsonNode jsonArray() {
		return new JsonArrayNode();
	}

	public void prettyPrint(boolean isPrettyPrint) {
		_isPrettyPrint = isPrettyPrint;
	}


}
