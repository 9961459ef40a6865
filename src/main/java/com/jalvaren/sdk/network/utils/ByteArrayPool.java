package com.jalvaren.sdk.network.utils;

import java.util.ArrayList;

/**
 * Keeps returned byte buffers for reuse, so reading response bodies doesn't allocate a new buffer
 * each time. The kept buffers never add up to more than the size limit; the largest go first
 * when it is passed. Shared by the SDK's and the app's network layers.
 */
public class ByteArrayPool {

    private final int sizeLimit;
    private int currentSize = 0;
    // Kept sorted by length, smallest first.
    private final ArrayList<byte[]> buffers = new ArrayList<>();

    public ByteArrayPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    /**
     * Returns a kept buffer of at least len bytes, or a new one when none is big enough.
     */
    public synchronized byte[] getBuf(int len) {
        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = buffers.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                buffers.remove(i);
                return buf;
            }
        }
        return new byte[len];
    }

    /**
     * Keeps the buffer for a later getBuf; null and buffers larger than the limit are dropped.
     */
    public synchronized void returnBuf(byte[] buf) {
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        int pos = 0;
        while (pos < buffers.size() && buffers.get(pos).length < buf.length) {
            pos++;
        }
        buffers.add(pos, buf);
        currentSize += buf.length;
        while (currentSize > sizeLimit) {
            currentSize -= buffers.remove(buffers.size() - 1).length;
        }
    }
}
