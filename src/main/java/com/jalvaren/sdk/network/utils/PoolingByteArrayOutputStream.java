package com.jalvaren.sdk.network.utils;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose working buffers come from, and go back to, a ByteArrayPool.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {

    private static final int DEFAULT_SIZE = 256;

    private final ByteArrayPool pool;

    /**
     * size is a first guess of the length (0 when unknown); the buffer grows past it as needed.
     */
    public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        this.buf = pool.getBuf(Math.max(size, DEFAULT_SIZE));
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(count + len);
        super.write(buffer, offset, len);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(count + 1);
        super.write(oneByte);
    }

    /**
     * Gives the buffer back to the pool; the stream must not be written after this.
     */
    @Override
    public void close() {
        pool.returnBuf(buf);
        buf = null;
    }

    private void ensureCapacity(int needed) {
        if (needed > buf.length) {
            byte[] bigger = pool.getBuf(Math.max(needed, buf.length * 2));
            System.arraycopy(buf, 0, bigger, 0, count);
            pool.returnBuf(buf);
            buf = bigger;
        }
    }
}
