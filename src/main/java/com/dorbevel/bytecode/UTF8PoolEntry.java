/*
 * Represents a UTF8 constant-pool entry. write emits tag 1, a 16-bit byte length, and the bytes as
 * stored. The hashCode field holds whatever value the constructor was given and is not computed
 * here.
 */
package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;

public class UTF8PoolEntry extends PoolEntry {
    public ByteStringJrf value;
    public int hashCode;

    /**
     * Extra pool positions and a next link, kept with the entry; no code shown here reads or sets
     * them.
     */
    public short stringEntryPos;
    public short classEntryPos;

    public UTF8PoolEntry next;

    public UTF8PoolEntry() {
    }

    public UTF8PoolEntry(ByteStringJrf value, int hashCode) {
        this.value = value;
        this.hashCode = hashCode;
    }

    public ByteStringJrf getValue() {
        return this.value;
    }

    public void write(InteractiveByteArrayOutputStream out) throws IOException {
        out.write(1);
        out.writeShort(this.value.length);
        out.write(this.value.data, this.value.offset, this.value.length);
    }

    public String toString() {
        // Values longer than 40 characters are cut to their first 38 followed by "...", which
        // keeps debug output short.
        if (this.value.length() > 40) {
            return "utf 8 \"" + this.value.substring(0, 38) + "...\"";
        }
        return "utf8 \"" + this.value + '"';
    }
}
