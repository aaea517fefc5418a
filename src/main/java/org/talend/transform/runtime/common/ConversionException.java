package org.talend.transform.runtime.common;

/**
 * Exception raised when a value cannot be converted to or from a data format. It carries the
 * data type and format codes, the value and an error code.
 *
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int _dataType;
    private final int _dataFormat;
    private final String _value;
    private final int _errorCode;

    public ConversionException(String elem, int dataType, int dataFormat, String value, int errorCode) {
        this(elem, dataType, dataFormat, value, errorCode, null, null);
    }

    public ConversionException(String elem, int dataType, int dataFormat, String value, int errorCode, String msg) {
        this(elem, dataType, dataFormat, value, errorCode, msg, null);
    }

    /**
     * With no message, the message names the value, the element and the codes.
     */
    public ConversionException(String elem, int dataType, int dataFormat, String value, int errorCode, String msg,
            Throwable cause) {
        super((msg != null) ? msg
                : "Cannot convert value '" + value + "' of element " + elem + " (data type " + dataType
                        + ", data format " + dataFormat + ", error " + errorCode + ")",
                cause);
        _dataType = dataType;
        _dataFormat = dataFormat;
        _value = value;
        _errorCode = errorCode;
    }

    public int getDataType() {
        return _dataType;
    }

    public int getDataFormat() {
        return _dataFormat;
    }

    public String getValue() {
        return _value;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
