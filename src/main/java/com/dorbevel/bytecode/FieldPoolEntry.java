package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;

import java.io.IOException;

public class FieldPoolEntry extends PoolEntry {
    /**
     * Pool indices of the class entry and of the name and type entry.
     */
    public short classDataIndex;
    public short nameAndTypeIndex;

    /**
     * Both indices stay zero until assigned, and zero is never a valid pool index.
     */
    public FieldPoolEntry() {
    }

    public FieldPoolEntry(short classDataIndex, short nameAndTypeIndex) {
        this.classDataIndex = classDataIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
    }

    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        // Tag 9, then the class index and the name and type index.
        out.write(9);
        // A short index above 32767 reads negative here, yet writeShort still emits its low 16
        // bits unchanged.
        out.writeShort(this.classDataIndex);
        out.writeShort(this.nameAndTypeIndex);
    }

    public String toString() {
        return "field " + this.classDataIndex + " " + this.nameAndTypeIndex;
    }
}
