package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;

import java.io.IOException;

/**
 * Takes two pool slots; only the first is written.
 */
public class LongPoolEntry extends PoolEntry {
    public long value;

    public LongPoolEntry(long value) {
        this.value = value;
    }

    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        // Tag 5, then the high and the low four bytes.
        out.write(5);
        // High half first; -1L writes 05 then eight FF bytes, each cast keeping 32 bits.
        out.writeInt((int) (this.value >>> 32));
        out.writeInt((int) this.value);
    }

    public String toString() {
        return "long " + this.value;
    }
}
