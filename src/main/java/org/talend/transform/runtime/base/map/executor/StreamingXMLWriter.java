package org.talend.transform.runtime.base.map.executor;

import org.xml.sax.ContentHandler;

/**
 * Output writer of a streaming map, producing one record at a time: it forwards the events to the
 * wrapped writer and carries the context locating the streamed record and the streaming status.
 *
 */
public class StreamingXMLWriter extends WrapperContentHandler {

	private final StreamingContext _streamingContext;
	private final StreamingStatus _streamingStatus;

	public StreamingXMLWriter(ContentHandler contentHandler, StreamingContext streamingContext,
			StreamingStatus streamingStatus) {
		super(contentHandler);
		_streamingContext = streamingContext;
		_streamingStatus = streamingStatus;
	}

	public StreamingContext getStreamingContext() {
		return _streamingContext;
	}

	public StreamingStatus getStreamingStatus() {
		return _streamingStatus;
	}
}
