package com.dorbevel.io;

import com.dorbevel.util.ByteStringJrf;

import java.io.OutputStream;

/**
 * A growing byte buffer whose write position can be moved back to fill in a value written ahead,
 * such as a length, and then forward again. Its size is the furthest position written.
 */
public class InteractiveByteArrayOutputStream extends OutputStream {
    private byte[] data = new byte[256];
    private int pos;
    private int size;

    public void write(int b) {
        ensure(pos + 1);
        data[pos++] = (byte) b;
        // Writing after a move back leaves size at the furthest point, so filling in a length
        // never truncates.
        size = Math.max(size, pos);
    }

    public void write(byte[] bytes, int offset, int length) {
        ensure(pos + length);
        System.arraycopy(bytes, offset, data, pos, length);
        pos += length;
        size = Math.max(size, pos);
    }

    public void writeShort(int value) {
        // Big-endian; write keeps only the low eight bits of each argument.
        write(value >>> 8);
        write(value);
    }

    public void writeInt(int value) {
        writeShort(value >>> 16);
        writeShort(value);
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        // Moving past size counts the skipped bytes, still zero, as written.
        ensure(pos);
        this.pos = pos;
        size = Math.max(size, pos);
    }

    /**
     * The internal buffer itself, valid up to the size written.
     */
    public byte[] getData() {
        return data;
    }

    public ByteStringJrf toByteString() {
        return new ByteStringJrf(data, 0, size);
    }

    private void ensure(int capacity) {
        if (capacity > data.length) {
            byte[] newData = new byte[Math.max(capacity, data.length * 2)];
            // Only bytes up to size are copied, since none past it were ever written.
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
    }
}
