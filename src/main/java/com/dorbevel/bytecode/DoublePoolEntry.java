package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;

import java.io.IOException;

/**
 * Takes two pool slots; only the first is written.
 */
public class DoublePoolEntry extends PoolEntry {
    public double value;

    public DoublePoolEntry(double value) {
        this.value = value;
    }

    /**
     * Raw bits keep a NaN's exact pattern. 1.0 writes 06 3F F0 00 00 00 00 00 00, nine bytes in
     * all.
     */
    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        // Tag 6, then the high and the low four bytes of the IEEE 754 bits.
        long bits = Double.doubleToRawLongBits(this.value);
        out.write(6);
        out.writeInt((int) (bits >>> 32));
        out.writeInt((int) bits);
    }

    public String toString() {
        return "double " + this.value;
    }
}
