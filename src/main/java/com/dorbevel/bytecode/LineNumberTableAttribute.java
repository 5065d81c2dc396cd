/*
 * Reads a LineNumberTable from a class file, maps a bytecode offset to a source line, and writes
 * the table back.
 */
package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.DataInputStream;
import java.io.IOException;

public class LineNumberTableAttribute implements Attribute {

  /**
   * As read and written, each int packs a start offset in its high 16 bits and a line number in
   * its low 16 bits.
   */
  int[] lineData;
  int count;

  public LineNumberTableAttribute(DataInputStream in)
      throws IOException {
    count = in.readShort();
    lineData = new int[count];
    for (int y = 0; y < count; y++) {
      lineData[y] = in.readInt();
    }
  }

  public int getLineNumber(int pos) {
    for (int y = 0; y < count; y++) {
      if ((lineData[y] >>> 16) > pos) {
        return lineData[y - 1] & 0x0ffff;
      }
    }
    return lineData[count - 1] & 0x0000ffff;
  }

  public ByteStringJrf getName() {
    return new ByteStringJrf("LineNumberTable");
  }

  public void write(ClassSerialization serialization, InteractiveByteArrayOutputStream out)
      throws IOException {
    out.writeShort(serialization.getPoolIndex(getName()));
    // The length is the two-byte count plus four bytes per entry.
    out.writeInt(2 + count * 4);
    out.writeShort(count);
    for (int y = 0; y < count; y++) {
      out.writeInt(lineData[y]);
    }
  }

}
