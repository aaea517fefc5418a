package org.talend.transform.runtime.base.map.executor;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Follows the element path of an output and tells whether the current element is the streamed
 * record, given by its path from the root, e.g. <code>/Orders/Order</code> (local names, or
 * qualified names for elements without a local name).
 *
 */
public class StreamingContext {

	private final String _streamingElementPath;
	private final Deque<String> _paths = new ArrayDeque<>();

	public StreamingContext(String streamingElementPath) {
		_streamingElementPath = streamingElementPath;
	}

	public void startElement(String namespace, String localName, String qName) {
		String name = (localName == null || localName.isEmpty()) ? qName : localName;
		String parent = _paths.isEmpty() ? "" : _paths.peek();
		_paths.push(parent + '/' + name);
	}

	public void endElement(String namespace, String localName, String qName) {
		if (!_paths.isEmpty()) {
			_paths.pop();
		}
	}

	/**
	 * @return true when the innermost open element is the streamed record
	 */
	public boolean isStreamingElement() {
		return !_paths.isEmpty() && _paths.peek().equals(_streamingElementPath);
	}
}
