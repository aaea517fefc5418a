package org.talend.transform.io.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Turns a producer writing to an output stream into an input stream: the producer runs on its
 * own thread and what it writes is read from the returned stream. The output stream is closed when
 * the producer returns; when the producer failed, reading the end of the stream throws an
 * IOException with the failure as cause.
 */
public final class PipeStreamUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Writes the content of the stream.
     */
    public interface PipeProducer {
        void execute(OutputStream out) throws IOException;
    }

    private PipeStreamUtils() {
    }

    public static InputStream get(final PipeProducer producer) throws IOException {
        final PipedInputStream pipeIn = new PipedInputStream(BUFFER_SIZE);
        final PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
        final Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try (OutputStream out = pipeOut) {
                producer.execute(out);
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "PipeStreamUtils-producer");
        thread.setDaemon(true);
        thread.start();
        return new FilterInputStream(pipeIn) {

            @Override
            public int read() throws IOException {
                return checkEnd(super.read());
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return checkEnd(super.read(b, off, len));
            }

            private int checkEnd(int n) throws IOException {
                if (n < 0) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (failure[0] != null) {
                        throw new IOException(failure[0]);
                    }
                }
                return n;
            }
        };
    }
}
