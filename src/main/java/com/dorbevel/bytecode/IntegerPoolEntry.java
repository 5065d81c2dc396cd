/*
 * Holds an int constant of the class-file constant pool and writes it as tag 3 followed by its
 * four bytes.
 */
package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;

import java.io.IOException;

public class IntegerPoolEntry extends PoolEntry {
    public int value;

    public IntegerPoolEntry(int value) {
        this.value = value;
    }

    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        // Tag 3, then the four bytes of the value.
        out.write(3);
        // writeInt sends the high byte first, so 258 goes out as 00 00 01 02.
        out.writeInt(this.value);
    }

    public String toString() {
        return "int " + this.value;
    }
}
