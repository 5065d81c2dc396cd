/*
 * Describes one field of a class: access flags, name, descriptor, attributes and an initial value.
 * write emits the field record, with the name and descriptor as constant-pool indexes, followed by
 * each attribute. readAcknowledgedAttributes reads the attributes of a field being loaded, keeps
 * only a ConstantValue and turns it into a Java object through getValueFromIndex. getReadableForm
 * renders a source-like declaration for display.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;
import com.dorbevel.util.ClassUtilsJrf;
import com.dorbevel.util.ObjectUtilsJrf;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public class FieldData {

  public final static ByteStringJrf CONSTANTVALUE
      = new ByteStringJrf("ConstantValue");

  public int modifiers;
  public ByteStringJrf name;
  public ByteStringJrf descriptor;
  /**
   * Filled only by readAcknowledgedAttributes from a ConstantValue attribute; write does not emit
   * it.
   */
  public Object initialValue;

  public short flags;

  public Attribute[] attributes;

  public FieldData(ByteStringJrf name, ByteStringJrf descriptor, int modifiers) {
    this.modifiers = modifiers;
    this.name = name;
    this.descriptor = descriptor;
  }

  public void write(ClassSerialization s, InteractiveByteArrayOutputStream out)
      throws IOException, CompilationException {

    out.writeShort(modifiers);
    out.writeShort(s.getPoolIndex(name));
    out.writeShort(s.getPoolIndex(descriptor));
    // A null array means no attributes and writes a count of zero.
    out.writeShort(attributes == null ? 0 : attributes.length);
    if (attributes != null) {
      for (int y = 0; y < attributes.length; y++) {
        attributes[y].write(s, out);
      }
    }
  }



  /**
   * Grows the array by exactly one slot per call, appending at the end so attributes keep their
   * order.
   */
  public void add(Attribute attribute) {
    if (attributes == null) {
      attributes = new Attribute[1];
    } else {
      Attribute[] newAttributes = new Attribute[attributes.length + 1];
      System.arraycopy(attributes, 0, newAttributes, 0, attributes.length);
      attributes = newAttributes;
    }
    attributes[attributes.length - 1] = attribute;
  }


  public void readAcknowledgedAttributes(DataInputStream in,
                                         ClassSerialization s)
      throws IOException {
    // The count, and each attribute's name index below, are read as signed shorts.
    int attributeCount = in.readShort();

    try {
      for (int y = 0; y < attributeCount; y++) {
        ByteStringJrf attributeName = s.getUTF8Entry(in.readShort());
        int size = in.readInt();

        if (attributeName.equals(CONSTANTVALUE)) {
          // The ConstantValue body is read as a single two-byte pool index; size is not consulted
          // on this path.
          initialValue = getValueFromIndex(s, in.readShort());
        } else {
          // skipBytes keeps skipping until size bytes are passed or the stream ends, so the next
          // attribute is read from its own start.
          in.skipBytes(size);
        }
      }
    } catch (Throwable t) {
      throw t;
    }
  }

  /**
   * Maps a constant-pool entry to a Java value: Integer, Float, Long and Double entries become
   * boxed numbers, and a String entry becomes the UTF8 text it points at, as a ByteStringJrf. Any
   * other entry throws ClassFormatError.
   */
  public static Object getValueFromIndex(ClassSerialization s,
                                         int index) {
    PoolEntry entry = s.getPoolEntry(index);
    if (entry instanceof IntegerPoolEntry)
      return ObjectUtilsJrf.getInteger(((IntegerPoolEntry) entry).value);
    if (entry instanceof FloatPoolEntry)
      return new Float(((FloatPoolEntry) entry).value);
    if (entry instanceof LongPoolEntry)
      return new Long(((LongPoolEntry) entry).value);
    if (entry instanceof DoublePoolEntry)
      return new Double(((DoublePoolEntry) entry).value);
    if (entry instanceof StringPoolEntry)
      return s.getUTF8Entry(((StringPoolEntry) entry).index);

    throw new ClassFormatError("Expected constant pool entry at " + index
        + " (not " + entry + ")");
  }

  /**
   * Modifier words come first in a fixed order, then the type decoded from the descriptor, then
   * the field name.
   */
  public String getReadableForm() {
    StringBuffer response = new StringBuffer();
    if (Modifier.isPublic(modifiers))
      response.append("public ");
    if (Modifier.isPrivate(modifiers))
      response.append("private ");
    if (Modifier.isProtected(modifiers))
      response.append("protected ");
    if (Modifier.isAbstract(modifiers))
      response.append("abstract ");
    if (Modifier.isSynchronized(modifiers))
      response.append("synchronized ");
    if (Modifier.isStatic(modifiers))
      response.append("static ");
    if (Modifier.isFinal(modifiers))
      response.append("final ");
    if (Modifier.isNative(modifiers))
      response.append("native ");
    response.append(ClassUtilsJrf.getStandaloneParams(descriptor.toString()));
    response.append(" ");
    response.append(name.toString());
    return response.toString();
  }

}
