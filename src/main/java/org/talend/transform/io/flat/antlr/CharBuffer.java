package org.talend.transform.io.flat.antlr;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * The input of a {@link CharScanner}: characters read from a Reader with any amount of look-ahead
 * and nested marks. Characters are kept from the oldest mark on, so the scanner can rewind to a
 * mark; without marks, consumed characters are dropped. At the end of the input LA returns
 * {@link CharScanner#EOF_CHAR}.
 */
public class CharBuffer implements Closeable {

  private final Reader input;

  /** Characters read but not yet dropped. */
  private char[] queue = new char[1024];

  /** Index of the first kept character in queue. */
  private int queueStart = 0;

  /** Number of kept characters. */
  private int queueLength = 0;

  /** Position of the current character, relative to queueStart. */
  private int markerOffset = 0;

  /** Number of marks not yet rewound or committed. */
  private int numMarkers = 0;

  private boolean eof = false;

  public CharBuffer(Reader input) {
    this.input = input;
  }

  /**
   * The i-th character ahead (1 is the current character).
   */
  public char LA(int i) throws CharStreamException {
    fill(i);
    if (markerOffset + i - 1 >= queueLength) {
      return CharScanner.EOF_CHAR;
    }
    return queue[queueStart + markerOffset + i - 1];
  }

  /**
   * Moves past the current character.
   */
  public void consume() throws CharStreamException {
    fill(1);
    if (markerOffset >= queueLength) {
      return;
    }
    if (numMarkers == 0) {
      queueStart++;
      queueLength--;
    } else {
      markerOffset++;
    }
  }

  /**
   * @return a marker to rewind to the current position
   */
  public int mark() {
    numMarkers++;
    return markerOffset;
  }

  /**
   * Goes back to a position returned by mark.
   */
  public void rewind(int mark) {
    markerOffset = mark;
    if (numMarkers > 0) {
      numMarkers--;
    }
    syncConsume();
  }

  /**
   * Forgets the most recent mark, keeping the current position.
   */
  public void commit() {
    if (numMarkers > 0) {
      numMarkers--;
    }
    syncConsume();
  }

  /**
   * Forgets every mark and every character looked ahead but not consumed is kept.
   */
  public void reset() {
    numMarkers = 0;
    syncConsume();
  }

  /** Without marks, characters before the current position are dropped. */
  private void syncConsume() {
    if (numMarkers == 0) {
      queueStart += markerOffset;
      queueLength -= markerOffset;
      markerOffset = 0;
    }
  }

  /** Makes sure n characters from the current position are available, or the input has ended. */
  private void fill(int n) throws CharStreamException {
    while (!eof && markerOffset + n > queueLength) {
      if (queueStart + queueLength >= queue.length) {
        char[] newQueue = queue;
        if (queueLength * 2 >= queue.length) {
          newQueue = new char[queue.length * 2];
        }
        System.arraycopy(queue, queueStart, newQueue, 0, queueLength);
        queue = newQueue;
        queueStart = 0;
      }
      try {
        int read = input.read(queue, queueStart + queueLength, queue.length - queueStart - queueLength);
        if (read < 0) {
          eof = true;
        } else {
          queueLength += read;
        }
      } catch (IOException e) {
        throw new CharStreamException(e);
      }
    }
  }

  @Override
  public void close() throws IOException {
    input.close();
  }
}
