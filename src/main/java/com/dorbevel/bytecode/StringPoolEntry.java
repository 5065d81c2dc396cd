package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;

import java.io.IOException;

public class StringPoolEntry extends PoolEntry {
    /**
     * Pool index of the UTF8 entry holding the string.
     */
    public short index;

    /**
     * index must point at a UTF8 entry, which is a different slot from this entry's own.
     */
    public StringPoolEntry(short index) {
        this.index = index;
    }

    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        // Tag 8, then the index of the UTF8 entry.
        out.write(8);
        out.writeShort(this.index);
    }

    public String toString() {
        return "string " + this.index;
    }
}
