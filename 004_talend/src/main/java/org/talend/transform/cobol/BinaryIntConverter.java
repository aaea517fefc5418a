package org.talend.transform.cobol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class implements conversion of number represented as COMP-5 (binary) into numbers classes byte,short,int and long.
 * 
 * Conversion takes into account byte order byte order setting
 * 
 *
 */
public class BinaryIntConverter extends CobolConverterBase {

	/** byte order used for binary buffers */
	private final ByteOrder _byteOrder;

	/**
	 * Sole constructor taking {@link CobolConverterConfiguration} and {@link ConversionErrorListener} parameters
	 * 
	 * @param config conversion parameters
	 * @param listener {@link ConversionErrorListener} instance
	 */
	public BinaryIntConverter(CobolConverterConfiguration config, ConversionErrorListener listener) {
		super(config,listener);
		// The byte order is read once here; every later conversion by this instance uses it.
		this._byteOrder = config.getByteOrder();
	}

	/**
	 * Convert <code>data</code> variable into COMP-5 binary representation with field length equal to <code>size</code>.
	 * If length is too small to capture the data value, from the data significant marks are dropped accepting possible
	 * loss of data. Information about the event is reported throw the listener.
	 * 
	 * @param data converted value
	 * @param size returned array length
	 * 
	 * @return COMP-5 binary value of provided number
	 */
	public byte[] asBinary(byte data, int size) {
		// The source buffer is exactly as wide as the Java type, so numToComp can tell which bytes
		// do not fit into the field.
		ByteBuffer src = getNumByteBuffer(1);
		src.put(data);
		return numToComp(src,size,data);
	}

	/**
	 * Convert <code>data</code> variable into COMP-5 binary representation with field length equal to <code>size</code>.
	 * If length is too small to capture the data value, from the data significant marks are dropped accepting possible
	 * loss of data. Information about the event is reported throw the listener.
	 * 
	 * @param data converted value
	 * @param size returned array length
	 * 
	 * @return COMP-5 binary value of provided number
	 */
	public byte[] asBinary(short data, int size) {
		ByteBuffer src = getNumByteBuffer(2);
		src.putShort(data);
		return numToComp(src,size,data);
	}

	/**
	 * Convert <code>data</code> variable into COMP-5 binary representation with field length equal to <code>size</code>.
	 * If length is too small to capture the data value, from the data significant marks are dropped accepting possible
	 * loss of data. Information about the event is reported throw the listener.
	 * 
	 * @param data converted value
	 * @param size returned array length
	 * 
	 * @return COMP-5 binary value of provided number
	 */
	public byte[] asBinary(int data, int size) {
		ByteBuffer src = getNumByteBuffer(4);
		src.putInt(data);
		return numToComp(src,size,data);
	}

	/**
	 * Convert <code>data</code> variable into COMP-5 binary representation with field length equal to <code>size</code>.
	 * If length is too small to capture the data value, from the data significant marks are dropped accepting possible
	 * loss of data. Information about the event is reported throw the listener.
	 * 
	 * @param data converted value
	 * @param size returned array length
	 * 
	 * @return COMP-5 binary value of provided number
	 */
	public byte[] asBinary(long data, int size) {
		ByteBuffer src = getNumByteBuffer(8);
		src.putLong(data);
		return numToComp(src,size,data);
	}

	/**
	 * Convert value represented by <code>size</code> bytes of <code>intb</code> array starting at <code>start</code>.
	 * 
	 * @param intb represented by Cobol binary value
	 * @param start position of the first byte of the field to convert
	 * @param size field binary length
	 * 
	 * @return data converted to Java short
	 */
	public short asShort(byte[] intb, int start, int size) {
		ByteBuffer dst = getNumByteBuffer(intb, start, size);
		// A one-byte field is sign-extended from its single byte.
		if (size == 1) {
			return dst.get();
		} else {
			return dst.getShort();
		}
	}

	/**
	 * Convert value represented by <code>size</code> bytes of <code>intb</code> array starting at <code>start</code>.
	 * 
	 * @param intb represented by Cobol binary value
	 * @param start position of the first byte of the field to convert
	 * @param size field binary length
	 * 
	 * @return data converted to Java integer
	 */
	public int asInt(byte[] intb, int start, int size) {
		ByteBuffer dst = getNumByteBuffer(intb, start, size);
		if (size == 1) {
			return dst.get();
		} else if (size == 2) {
			return dst.getShort();
		} else {
			return dst.getInt();
		}
	}

	/**
	 * Convert value represented by <code>size</code> bytes of <code>intb</code> array starting at <code>start</code>.
	 * 
	 * @param intb represented by Cobol binary value
	 * @param start position of the first byte of the field to convert
	 * @param size field binary length
	 * 
	 * @return data converted to Java long
	 */
	public long asLong(byte[] intb, int start, int size) {
		ByteBuffer dst = getNumByteBuffer(intb, start, size);
		// The aligned length, not size, picks the read: size 3 becomes 4, and sizes 5 to 7 or
		// above 8 become 8.
		if (dst.limit() == 1) {
			return dst.get();
		} else if (dst.limit() == 2) {
			return dst.getShort();
		} else if (dst.limit() == 4) {
			return dst.getInt();
		} else {
			return dst.getLong();
		}
	}

	/**
	 * Validates the binary length of the field.
	 * 
	 * @param intb represented by Cobol binary value
	 * @param start position of the first byte of the field to convert
	 * @param size field binary length
	 * 
	 * @return <code>true</code> if field binary length is 1, 2, 4 or 8 otherwise
	 *         <code>false</code>
	 */
	public boolean isValid(byte[] intb, int start, int size) {

		// Only the length is checked; intb and start are not inspected.
		if (size == 1 || size == 2 || size == 4 || size == 8) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Copies the low-order bytes of the source array into a field of size bytes in the configured
	 * byte order; positions with no source byte get the sign fill (0 or 0xFF). Example: big-endian int 300 is {0,0,1,44}; size
	 * 2 gives {1,44}, and size 1 gives {44} plus a warning, because the dropped byte 1 is neither
	 * 0 nor 0xFF.
	 */
	private byte[] numToComp(ByteBuffer src, int size, Object value) {
		byte[] dst = new byte[size];
		boolean le = _byteOrder == ByteOrder.LITTLE_ENDIAN;
		int n = src.capacity();
		byte fill = (src.array()[le ? n - 1 : 0] < 0) ? (byte) -1 : (byte) 0;
		int j = n - 1;
		for (int i = size - 1; i >= 0; i--) {
			dst[le ? size - 1 - i : i] = (j >= 0) ? src.array()[le ? n - 1 - j : j] : fill;
			j--;
		}
		// bytes left over did not fit into the target field
		if (j >= 0) {
			// pos is the index of the last dropped byte and goes into the message; at most one
			// warning is raised per call.
			int pos = j;
			boolean lost = size > 0 && (dst[le ? size - 1 : 0] < 0) != (fill < 0);
			for (; j >= 0; j--) {
				if (lost || src.array()[le ? n - 1 - j : j] != fill) {
					reportWarning(Messages.getMessage("CobolConverter.DataLossMsg", value.toString(), size, pos)); //$NON-NLS-1$
					break;
				}
			}
		}
		return dst;

	}

	private ByteBuffer getNumByteBuffer(int size) {
		// allocate gives a zero-filled, array-backed buffer, which numToComp reads through
		// array().
		ByteBuffer src = ByteBuffer.allocate(size);
		src.order(_byteOrder);
		return src;
	}

	private ByteBuffer getNumByteBuffer(byte[] intb, int start, int size) {
		ByteBuffer dst = ByteBuffer.wrap(align(intb, start, size));
		dst.order(_byteOrder);
		return dst;
	}

	/**
	 * Widens the field to a Java integer width and pads it with zero bytes at the high-order end,
	 * e.g. big-endian size 3 {1,2,3} becomes {0,1,2,3}. A field longer than 8 keeps only its 8
	 * low-order bytes; size 0 gives
	 * an empty array, on which every read underflows.
	 */
	private byte[] align(byte[] intb, int start, int size) {
		int l = size;
		if (l == 3) {
			l = l + 1;
		} else if ((l > 4) && (l < 8)) {
			l = l + (8 - l);
		} else if (l > 8) {
			l = 8;
		}
		byte[] res = new byte[l];
		boolean le = _byteOrder == ByteOrder.LITTLE_ENDIAN;
		if (l < size) {
			// Keep the low-order bytes: for big-endian size 10 the copy starts at start + 2.
			System.arraycopy(intb, le ? start : start + (size - l), res, 0, l);
		} else {
			System.arraycopy(intb, start, res, le ? 0 : l - size, size);
		}
		return res;
	}

}
