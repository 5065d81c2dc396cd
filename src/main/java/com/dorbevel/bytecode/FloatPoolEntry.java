/*
 * Holds a float constant of the class-file constant pool and writes it as tag 4 followed by the
 * value's four bit bytes.
 */
package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;

import java.io.IOException;

public class FloatPoolEntry extends PoolEntry {
    public float value;

    public FloatPoolEntry(float value) {
        this.value = value;
    }

    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        // Tag 4, then the IEEE 754 bits of the value.
        out.write(4);
        // Raw bits keep a NaN's exact bit pattern, where floatToIntBits would fold every NaN into
        // one form.
        out.writeInt(Float.floatToRawIntBits(this.value));
    }

    public String toString() {
        return "float " + this.value;
    }
}
