/*
 * Holds an attribute as an uninterpreted byte array and writes it back unchanged. The output is
 * the pool index of its name, a 4-byte length, and the bytes themselves.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;

public class RawAttribute implements Attribute {
    private ByteStringJrf name;
    private byte[] data;

    public RawAttribute(ByteStringJrf name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public ByteStringJrf getName() {
        return this.name;
    }

    public void write(ClassSerialization serialization,
            InteractiveByteArrayOutputStream out) throws IOException, CompilationException {
        out.writeShort(serialization.getPoolIndex(this.name));
        out.writeInt(this.data.length);
        out.write(this.data);
    }

    /**
     * Returns the array that is held internally, not a copy, so changes made through it affect
     * what write emits.
     */
    public byte[] getData() {
        return this.data;
    }
}
