package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;

import java.io.IOException;

public class InterfaceMethodPoolEntry extends PoolEntry {
    /**
     * Pool indices of the class entry and of the name and type entry.
     */
    public short classDataIndex;
    public short nameAndTypeIndex;

    /**
     * There is no empty constructor here, so both indices must be known when the entry is made.
     */
    public InterfaceMethodPoolEntry(short classDataIndex, short nameAndTypeIndex) {
        this.classDataIndex = classDataIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
    }

    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        // Tag 11, then the class index and the name and type index.
        out.write(11);
        // An index above 32767 is held negative; only its low 16 bits are written.
        out.writeShort(this.classDataIndex);
        out.writeShort(this.nameAndTypeIndex);
    }

    public String toString() {
        return "interfaceMethod " + this.classDataIndex + " " + this.nameAndTypeIndex;
    }
}
