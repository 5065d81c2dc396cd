package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;

import java.io.IOException;

/**
 * An entry of a class file's constant pool. pos is its one-based pool index, set by
 * ClassSerialization.addPoolEntry; a long or double keeps the first of its two slots.
 */
public abstract class PoolEntry {
    /**
     * Zero until the entry is added; as a short, an index above 32767 reads negative.
     */
    public short pos;

    /**
     * Writes the entry's class-file form: the tag byte, then its contents.
     */
    public abstract void write(InteractiveByteArrayOutputStream out) throws IOException;
}
