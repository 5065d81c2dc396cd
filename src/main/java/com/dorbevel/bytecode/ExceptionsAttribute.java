/*
 * Holds the class names a method declares it throws, read from a class file through the
 * serialization's class entries, and writes such a list as an Exceptions attribute.
 */
package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.DataInputStream;
import java.io.IOException;

public class ExceptionsAttribute extends BasicAttribute {

  private ByteStringJrf[] exceptions;

  public ExceptionsAttribute(ClassSerialization serialization, DataInputStream in)
      throws IOException {
    super(MethodData.EXCEPTIONS);
    // The count is read as a signed short, while each class index after it is read unsigned.
    int count = in.readShort();
    exceptions = new ByteStringJrf[count];

    for (int y = 0; y < exceptions.length; y++) {
      exceptions[y] = serialization.getClassEntry(in.readUnsignedShort());
    }
  }

  /**
   * Returns the internal array itself.
   */
  public ByteStringJrf[] getExceptions() {
    return exceptions;
  }

  public static void writeExceptionsAttribute(ClassSerialization serialization,
                                              InteractiveByteArrayOutputStream out,
                                              ByteStringJrf[] exceptions)
      throws IOException {
    out.writeShort(serialization.getPoolIndex(MethodData.EXCEPTIONS));
    // The length is the two-byte count plus two bytes per class index, so three exceptions give 8.
    out.writeInt(2 + exceptions.length * 2);
    out.writeShort(exceptions.length);
    for (int y = 0; y < exceptions.length; y++) {
      out.writeShort(serialization.getClassPoolIndex(exceptions[y]));
    }
  }

}
