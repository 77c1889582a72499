/*
 * Discards the bytes written to it and only keeps a running total of how many there were, so a
 * caller can learn an encoded length without buffering the output.
 */
package encoder;

import java.io.OutputStream;

final class CountingOutputStream extends OutputStream {
    private long count = 0;

    CountingOutputStream() {
    }

    long getCount() {
        return count;
    }

    @Override
    public void write(int b) {
        count += 1;
    }

    @Override
    public void write(byte[] bytes) {
        count += bytes.length;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // Rejects any off/len pair that falls outside the array, including one where off + len
        // overflows to a negative value. For example, off 2 with len 3 on a 4-byte array throws.
        if ((off >= 0) && (off <= b.length) && (len >= 0) && ((off + len) <= b.length) && ((off + len) >= 0)) {
            count += len;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }
}
