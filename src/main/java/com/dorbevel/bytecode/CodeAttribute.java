/*
 * Writes the body of a Code attribute: max stack and max locals, the code bytes produced by the
 * writeCode hook through a CodeOutputStream, the exception table, and an optional LineNumberTable
 * sub-attribute. Subclasses override writeCode. The stream collects stack and local sizes,
 * exception regions and line numbers as code is written, and these are read back only after
 * writeCode returns.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;
import java.util.List;

public class CodeAttribute extends BasicAttribute {

  /**
   * Set on each writeContent call to the stream just used, so callers can inspect it after
   * serialization.
   */
  public CodeOutputStream codeOut;
  public ByteStringJrf sourceFile;

  public CodeAttribute() {
    super(ClassSerialization.CODE);
  }

  protected void writeContent(ClassSerialization serialization,
                              InteractiveByteArrayOutputStream out)
      throws IOException, CompilationException {

    // Four bytes are reserved here and patched later with the two-byte max stack and max locals,
    // which are known only after the code is written.
    int localsPos = out.getPos();
    out.writeInt(0);

    int codeLengthPos = out.getPos();
    out.writeInt(0);

    CodeOutputStream codeOut = new CodeOutputStream(out, serialization);
    this.codeOut = codeOut;
    writeCode(codeOut);

    int newPos = out.getPos();
    out.setPos(localsPos);
    out.writeShort(codeOut.getMaxStack());
    out.writeShort(codeOut.getMaxLocals());

    out.setPos(newPos);
    out.setPos(codeLengthPos);
    // The code length is the number of bytes writeCode produced after the reserved length field.
    out.writeInt(newPos - (codeLengthPos + 4));

    out.setPos(newPos);

    // The exception table follows the code, then the attribute count, which is 1 if any line
    // numbers were recorded and 0 otherwise.
    writeExceptions(serialization, codeOut.getExceptions(), out);

    int attributeCount = 0;

    int lineNumbers = codeOut.getLineNumberCount();
    if (lineNumbers != 0) {
      attributeCount++;
    }

    out.writeShort(attributeCount);

    if (lineNumbers != 0) {

      if (lineNumbers != 0) {
        out.writeShort(serialization.getPoolIndex(new ByteStringJrf("LineNumberTable")));
        // Each entry is one four-byte int, after a two-byte count, so three entries give a length
        // of 14.
        out.writeInt(2 + codeOut.getLineNumberCount() * 4);

        int[] lines = codeOut.getLineNumbers();
        out.writeShort(lineNumbers);
        for (int y = 0; y < lineNumbers; y++) {
          out.writeInt(lines[y]);
        }
      }

    }

  }

  /**
   * Each region takes four shorts; a null type name is written as index 0, which in a class file
   * catches any exception type.
   */
  public static void writeExceptions(ClassSerialization serialization,
                                     List exc,
                                     InteractiveByteArrayOutputStream out)
      throws IOException {
    out.writeShort(exc.size());
    for (int y = 0; y < exc.size(); y++) {
      ExceptionRegion er = (ExceptionRegion) exc.get(y);
      out.writeShort(er.getStart());
      out.writeShort(er.getEnd());
      out.writeShort(er.getHandler());
      if (er.getTypeName() == null) {
        out.writeShort(0);
      } else {
        out.writeShort(serialization.getClassPoolIndex(er.getTypeName()));
      }
    }
  }

  protected void writeCode(CodeOutputStream out)
      throws IOException, CompilationException {
  }

}
