/*
 * Writes a generic attribute as a name index, a four-byte length and a body supplied by
 * writeContent, which subclasses override; the base body is empty.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;

public class BasicAttribute implements Attribute {

  protected ByteStringJrf name;

  public BasicAttribute(ByteStringJrf name) {
    this.name = name;
  }

  public ByteStringJrf getName() {
    return name;
  }

  public void write(ClassSerialization serialization,
                    InteractiveByteArrayOutputStream output)
      throws IOException, CompilationException {

    output.writeShort(serialization.getPoolIndex(name));

    // The body length is not known until the body is written, so a zero is reserved here and
    // patched afterwards.
    int codeLengthPos = output.getPos();

    output.writeInt(0);

    writeContent(serialization, output);

    int newPos = output.getPos();
    output.setPos(codeLengthPos);
    // The length counts only the body: a 10-byte body starting at codeLengthPos+4 gives
    // newPos-(codeLengthPos+4) = 10.
    output.writeInt(newPos - (codeLengthPos + 4));
    // Restores the end position so following writes append after the body.
    output.setPos(newPos);


  }


  protected void writeContent(ClassSerialization serialization,
                              InteractiveByteArrayOutputStream out)
      throws IOException, CompilationException {
  }

}
