/*
 * Contract for a class-file attribute: getName gives its name, and write emits the whole attribute
 * into the output using the serialization's constant pool.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;

public interface Attribute {

  public ByteStringJrf getName();


  public void write(ClassSerialization serialization,
                    InteractiveByteArrayOutputStream output)
      throws IOException, CompilationException;

}
