/*
 * Turns a parsed path into a compact byte key and back, and orders such keys. Each step becomes an
 * int array holding a dictionary index for the step name, followed by its numeric dimensions.
 * encode writes these arrays with the nested zigzag varint encoder, and decode and toIndices read
 * them back with the decoder. The two step maps form a dictionary that grows with each new name,
 * so a key can only be decoded or compared by the codec instance that produced it.
 */
package org.talend.maplang.hpath.mapstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.hpath.HPathContent;

public class HPathCodec {
    /**
     * Dictionary from step name to index. Indices are dense from 0 in first-seen order, and
     * toStepIndex keeps this map in step with _index2Step.
     */
    private Map<String, Integer> _step2Index = new HashMap<>();
    private Map<Integer, String> _index2Step = new HashMap<>();
    private AvroBinaryEncoder _encoder = new AvroBinaryEncoder();
    private AvroBinaryDecoder _decoder = new AvroBinaryDecoder();

    /**
     * Writes the step count, then one array block per step, then a trailing zero byte. Example:
     * one step "a" with index 0 and dimension "3" gives indices [[0,3]] and the bytes 02 04 00 06
     * 00 00, since zigzag maps 1 to 2, 2 to 4 and 3 to 6. Any new step name is registered as a
     * side effect.
     */
    byte[] encode(HPathContent pathContent) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int[][] pathIndices = toIndices(pathContent);
            _encoder.writeLong(out, pathIndices.length);
            for (int[] stepIndices : pathIndices) {
                _encoder.writeArray(out, stepIndices);
            }
            out.write(0);// EOF
            return out.toByteArray();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses encode through the dictionary. Dimensions come back as decimal text of the stored
     * ints, so a dimension written as "03" decodes as "3". A step index missing from the
     * dictionary gives a null step name.
     */
    HPathContent decode(byte[] encodedPath) {
        try (ByteArrayInputStream in = new ByteArrayInputStream(encodedPath)) {
            HPathContent pc = new HPathContent();
            long nSteps = _decoder.readLong(in);
            pc.stepNames = new String[(int) nSteps];
            pc.dimensions = new String[(int) nSteps][];
            for (int i = 0; i < nSteps; i++) {
                int[] dim = _decoder.readArray(in);
                pc.stepNames[i] = _index2Step.get(dim[0]);
                // Slot 0 holds the step index, so a step has length - 1 dimensions.
                pc.dimensions[i] = new String[dim.length - 1];
                for (int j = 1; j < dim.length; j++) {
                    pc.dimensions[i][j - 1] = Integer.toString(dim[j]);
                }
            }
            in.read();// EOF
            return pc;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Orders two keys step by step: first the step names by String.compareTo, then the dimension
     * values as numbers. Where one key is a prefix of the other, the shorter sorts first. Because
     * names are compared as text, the order does not depend on the order in which indices were
     * assigned. Example: for a[1]/b against a[1]/b[2], step 0 matches and so does the name b, and
     * the first key's step has fewer values, so the result is -1.
     */
    int compare(byte[] key1, byte[] key2) {
        int[][] indices1 = toIndices(key1);
        int[][] indices2 = toIndices(key2);
        int result = 0;
        for (int s = 0; s < indices1.length; s++) {
            if (s >= indices2.length) {
                return 1;
            }
            String name1 = _index2Step.get(indices1[s][0]);
            String name2 = _index2Step.get(indices2[s][0]);
            result = name1.compareTo(name2);
            if (result != 0) {
                return result;
            }
            for (int i = 1; i < indices1[s].length; i++) {
                if (i >= indices2[s].length) {
                    return 1;
                }
                result = indices1[s][i] - indices2[s][i];
                if (result != 0) {
                    return result;
                }
            }
            // All shared values matched, so the step with fewer dimensions sorts first.
            if (indices1[s].length < indices2[s].length) {
                return -1;
            }
        }
        if (indices1.length < indices2.length) {
            return -1;
        }
        return 0;
    }

    /**
     * Builds one array per step in the form [step index, dimension values...]. Dimensions go
     * through Integer.parseInt, so non-numeric text throws NumberFormatException.
     */
    int[][] toIndices(HPathContent pathContent) {
        int[][] pathIndices = new int[pathContent.dimensions.length][];
        for (int i = 0; i < pathContent.dimensions.length; i++) {
            int[] stepIndices = new int[pathContent.dimensions[i].length + 1];
            stepIndices[0] = toStepIndex(pathContent.stepNames[i]);
            for (int j = 1; j < stepIndices.length; j++) {
                stepIndices[j] = Integer.parseInt(pathContent.dimensions[i][j - 1]);
            }
            pathIndices[i] = stepIndices;
        }
        return pathIndices;
    }

    /**
     * Reads key bytes into the same step arrays as the other toIndices, without changing the
     * dictionary.
     */
    int[][] toIndices(byte[] index) {
        try (ByteArrayInputStream in = new ByteArrayInputStream(index)) {
            long nSteps = _decoder.readLong(in);
            int[][] pathIndices = new int[(int) nSteps][];
            for (int i = 0; i < nSteps; i++) {
                pathIndices[i] = _decoder.readArray(in);
            }
            in.read();// EOF
            return pathIndices;
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the existing index, or assigns the next one, which equals the current dictionary
     * size. The first three distinct names therefore get 0, 1 and 2.
     */
    int toStepIndex(String stepName) {
        Integer index = _step2Index.get(stepName);
        if (index == null) {
            index = _step2Index.size();
            _step2Index.put(stepName, index);
            _index2Step.put(index, stepName);
        }
        return index;
    }

    String toStepName(int index) {
        return _index2Step.get(index);
    }

    String[] toStepNames(int[][] inds) {
        String[] res = new String[inds.length];
        for (int i = 0; i < inds.length; i++) {
            res[i] = _index2Step.get(inds[i][0]);
        }
        return res;
    }

    /**
     * Writes zigzag varints. The sign is folded into the low bit, the value is sent seven bits per
     * byte starting from the lowest group, and every byte but the last has its high bit set.
     */
    static class AvroBinaryEncoder {
        /**
         * Scratch space reused by each call. Ten bytes cover the longest long and five the longest
         * int.
         */
        private final byte[] buf = new byte[12];

        public void writeInt(OutputStream out, int n) throws IOException {
            // Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3, so small magnitudes of either sign stay
            // short.
            int val = (n << 1) ^ (n >> 31);
            if ((val & ~0x7F) == 0) {
                out.write(val);
                return;
            } else if ((val & ~0x3FFF) == 0) {
                out.write(0x80 | val);
                out.write(val >>> 7);
                return;
            }
            int len = encodeInt(n, buf, 0);
            out.write(buf, 0, len);
        }

        public int encodeInt(int n, byte[] buf, int pos) {
            n = (n << 1) ^ (n >> 31);
            int start = pos;
            if ((n & ~0x7F) != 0) {
                buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                n >>>= 7;
                if (n > 0x7F) {
                    buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                    n >>>= 7;
                    if (n > 0x7F) {
                        buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                        n >>>= 7;
                        if (n > 0x7F) {
                            buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                            n >>>= 7;
                        }
                    }
                }
            }
            buf[pos++] = (byte) n;
            return pos - start;
        }

        /**
         * Writes one block: the element count, the elements, then a zero count that closes the
         * array and that readArray skips.
         */
        public void writeArray(OutputStream out, int[] values) throws IOException {
            writeLong(out, values.length);
            for (int i : values) {
                writeInt(out, i);
            }
            out.write(0);// EOF
        }

        public void writeLong(OutputStream out, long n) throws IOException {
            long val = (n << 1) ^ (n >> 63);
            // When the zigzag value fits in 31 bits, the loop can shift an int. Larger values go
            // through the unrolled encodeLong, which writes up to ten bytes.
            if ((val & ~0x7FFFFFFFL) == 0) {
                int i;
                for (i = (int) val;
                     (i & ~0x7F) != 0;
                     i >>>= 7) {
                    out.write((byte) (((i | 0x80) & 0xFF)));
                }
                out.write((byte) i);
                return;
            }
            int len = encodeLong(n, buf, 0);
            out.write(buf, 0, len);
        }

        public int encodeLong(long n, byte[] buf, int pos) {
            n = (n << 1) ^ (n >> 63);
            int start = pos;
            if ((n & ~0x7FL) != 0) {
                buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                n >>>= 7;
                if (n > 0x7F) {
                    buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                    n >>>= 7;
                    if (n > 0x7F) {
                        buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                        n >>>= 7;
                        if (n > 0x7F) {
                            buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                            n >>>= 7;
                            if (n > 0x7F) {
                                buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                                n >>>= 7;
                                if (n > 0x7F) {
                                    buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                                    n >>>= 7;
                                    if (n > 0x7F) {
                                        buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                                        n >>>= 7;
                                        if (n > 0x7F) {
                                            buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                                            n >>>= 7;
                                            if (n > 0x7F) {
                                                buf[pos++] = (byte) ((n | 0x80) & 0xFF);
                                                n >>>= 7;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            buf[pos++] = (byte) n;
            return pos - start;
        }
    }

    /**
     * Reads the varints written by the encoder. A read throws EOFException if the stream ends
     * mid-value, and IOException if the continuation bit is still set at the maximum length.
     */
    static class AvroBinaryDecoder {
        public long readLong(InputStream in) throws IOException {
            long n = 0;
            int b;
            int shift = 0;
            do {
                b = in.read();
                if (b >= 0) {
                    n |= (b & 0x7FL) << shift;
                } else {
                    throw new EOFException();
                }
                shift += 7;
            } while (((b & 0x80) != 0) && shift < 64);
            if ((b & 0x80) != 0) {
                throw new IOException("Invalid long encoding");
            }
            // Undoes zigzag, for example 3 becomes 1 ^ -1 = -2.
            return (n >>> 1) ^ -(n & 1); // back to two's-complement
        }

        public int readInt(InputStream in) throws IOException {
            int n = 0;
            int b;
            int shift = 0;
            do {
                b = in.read();
                if (b >= 0) {
                    n |= (b & 0x7F) << shift;
                } else {
                    throw new EOFException();
                }
                shift += 7;
            } while (((b & 0x80) != 0) && shift < 32);
            if ((b & 0x80) != 0) {
                throw new IOException("Invalid int encoding");
            }
            return (n >>> 1) ^ -(n & 1); // back to two's-complement
        }

        /**
         * Reads one writeArray block. The length is cast to int, and the closing zero byte is
         * consumed without checking its value.
         */
        private int[] readArray(InputStream in) throws IOException {
            long nSteps = readLong(in);
            int[] res = new int[(int) nSteps];
            for (int i = 0; i < nSteps; i++) {
                res[i] = readInt(in);
            }
            in.read();// EOF
            return res;
        }
    }

}
