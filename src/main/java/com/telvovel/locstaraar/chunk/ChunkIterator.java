/*
 * Splits a byte array into copied chunks of up to 20 bytes, tracked by one offset shared by next
 * and nextChunk.
 */
package com.telvovel.locstaraar.chunk;

import java.util.Iterator;

/**
 * Iterates over a byte array in chunks of at most 20 bytes.
 */
public class ChunkIterator implements Iterator<byte[]> {
    private byte[] data;
    private int offset = 0;

    public ChunkIterator(byte[] input) {
        data = input;
    }

    @Override
    public boolean hasNext() {
        return offset < data.length;
    }

    public byte[] nextChunk() {
        int remain = data.length - offset;
        int len = remain > 20 ? 20 : remain;
        byte[] chunk = new byte[len];
        System.arraycopy(data, offset, chunk, 0, len);
        // Steps a full 20 even after a short last chunk; hasNext compares with <, so 45 bytes
        // yield chunks of 20, 20 and 5, then stop.
        offset += 20;
        return chunk;
    }

    @Override
    public byte[] next() {
        return nextChunk();
    }
}
