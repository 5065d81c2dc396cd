/*
 * Represents a class reference in the constant pool by the index of its UTF8 name entry, writes it
 * as tag 7 followed by that index, and checks that the name is well formed.
 */
package com.dorbevel.bytecode;

import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;

public class ClassPoolEntry extends PoolEntry {

  public short classNameIndex;

  public ClassPoolEntry(short nameIndex) {
    classNameIndex = nameIndex;
  }

  public void write(InteractiveByteArrayOutputStream out)
      throws IOException {
    out.write(7);
    out.writeShort(classNameIndex);
  }

  public String toString() {
    return "class " + classNameIndex;
  }

  /**
   * An empty name fails. A name beginning with '[' is checked as an array type signature that must
   * consume every character. Any other name must pass the encoded-identifier test character by
   * character, with the first character tested as an identifier start.
   */
  public void verify(ClassSerialization serialization)
      throws ClassFormatException {
    ByteStringJrf name = serialization.getUTF8Entry(classNameIndex);
    if (name.length() == 0) {
      throw new ClassFormatException("Invalid classname: " + name);
    }
    if (name.charAt(0) == '[') {
      int pos = NameAndTypePoolEntry.verifySignaturePart(name, 0, false);
      if (pos != name.length()) {
        throw new ClassFormatException("Trash at end of classname: " + name);
      }
    } else {
      for (int y = 0; y < name.length(); y++) {
        if (!Verifier.isValidEncodedIdentifier(name.charAt(y), (y == 0))) {
          throw new ClassFormatException("Invalid classname: " + name);
        }
      }
    }
  }

}
