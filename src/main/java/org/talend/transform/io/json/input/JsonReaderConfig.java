/*
 * Mutable settings for the JSON reader. Each setter returns this so calls can be chained. The
 * defaults are five validate array items and UTF-8 encoding; the flags start false and the model
 * and cache start null.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.cache.ParseTreeCache;
import org.talend.transform.io.json.model.JsonModel;

public class JsonReaderConfig implements RepConfiguration {

	public static final String JSON_REPRESENTATION = "JSON";

	private int _maxValidateArrayItems;
	private String _encoding;
	private boolean _trimInput;
	private boolean _isMatching;
	/**
	 * Marked transient, so Java serialization does not write the model and a deserialized config
	 * holds null here until setRootModel is called.
	 */
	private transient JsonModel<?> _rootModel;
	private ParseTreeCache _parseTreeCache;
	private boolean _requiresLocationTracking;

	public JsonReaderConfig() {

		// An encoding set to null later makes JsonCharReader use the platform default charset.
		this._maxValidateArrayItems = 5;
		this._encoding = "UTF-8";
	}

	public int getMaxValidateArrayItems() {
		return _maxValidateArrayItems;
	}

	public JsonReaderConfig setMaxValidateArrayItems(int maxValidateArrayItems) {
		this._maxValidateArrayItems = maxValidateArrayItems;
		return this;
	}

	public String getEncoding() {
		return _encoding;
	}

	public JsonReaderConfig setEncoding(String encoding) {
		this._encoding = encoding;
		return this;
	}

	public boolean isMatching() {
		return _isMatching;
	}

	public JsonReaderConfig setIsMatching(boolean isMatching) {
		this._isMatching = isMatching;
		return this;
	}

	public JsonModel<?> getRootModel() {
		return _rootModel;
	}

	public JsonReaderConfig setRootModel(JsonModel<?> rootModel) {
		this._rootModel = rootModel;
		return this;
	}

	public ParseTreeCache getParseTreeCache() {
		return _parseTreeCache;
	}

	public JsonReaderConfig setParseTreeCache(ParseTreeCache cache) {
		this._parseTreeCache = cache;
		return this;
	}

	public boolean isRequiresLocationTracking() {
		return _requiresLocationTracking;
	}

	public JsonReaderConfig setRequiresLocationTracking(boolean requiresLocationTracking) {
		this._requiresLocationTracking = requiresLocationTracking;
		return this;
	}

	@Override
	public boolean isTrimInput() {
		return _trimInput;
	}

	public JsonReaderConfig setTrimInput(boolean trimInput) {
		this._trimInput = trimInput;
		return this;
	}

}
