/*
 * Describes one method of a class for serialization: access flags, name, descriptor, attribute
 * list and declared exception names. write emits the method record, with the name and descriptor
 * as constant-pool indexes, then each attribute, then an Exceptions attribute when exceptions is
 * set. add appends attributes one at a time. getCodeAttribute looks among them for a
 * RawCodeAttribute, and getReadableForm renders a source-like signature.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;
import com.dorbevel.util.ClassUtilsJrf;

import java.io.IOException;
import java.lang.reflect.Modifier;

public class MethodData {

  /**
   * This attribute name is shared with ExceptionsAttribute, which uses it both when reading and
   * when writing.
   */
  static final ByteStringJrf EXCEPTIONS = new ByteStringJrf("Exceptions");


  public final static short ACC_PUBLIC = 0x0001;
  public final static short ACC_PRIVATE = 0x0002;
  public final static short ACC_PROTECTED = 0x0004;
  public final static short ACC_STATIC = 0x0008;
  public final static short ACC_FINAL = 0x0010;
  public final static short ACC_SYNCHRONIZED = 0x0020;
  public final static short ACC_NATIVE = 0x0100;
  public final static short ACC_ABSTRACT = 0x0400;

  public ByteStringJrf name;
  public ByteStringJrf descriptor;
  /**
   * Stored as an int but set through setModifiers with a short; written as two bytes.
   */
  protected int modifiers;
  public Attribute[] attributes;
  public ByteStringJrf[] exceptions;

  public short flags;

  public MethodData(ByteStringJrf name, ByteStringJrf descriptor,
                    int modifiers) {
    this.name = name;
    this.descriptor = descriptor;
    this.modifiers = modifiers;
  }

  public void write(ClassSerialization s, InteractiveByteArrayOutputStream out)
      throws IOException, CompilationException {

    out.writeShort(modifiers);
    out.writeShort(s.getPoolIndex(name));
    out.writeShort(s.getPoolIndex(descriptor));
    out.getPos();
    // The count includes the Exceptions attribute that is written after the list, so two
    // attributes plus exceptions give 3.
    int count = (attributes == null) ? 0 : attributes.length;
    if (exceptions != null)
      count++;
    out.writeShort(count);
    if (attributes != null) {
      for (int y = 0; y < attributes.length; y++) {
        attributes[y].write(s, out);
      }
    }
    if (exceptions != null) {
      ExceptionsAttribute.writeExceptionsAttribute(s, out, exceptions);
    }
  }

  /**
   * Grows by one slot per call, keeping insertion order, which is the order in which write emits
   * the attributes.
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

  public int getModifiers() {
    return modifiers;
  }

  public Attribute[] getAttributes() {
    return attributes;
  }

  /**
   * Returns the first RawCodeAttribute in the list, or null when none matches or there are no
   * attributes.
   */
  public RawCodeAttribute getCodeAttribute() {
    if (attributes != null) {
      for (int y = 0; y < attributes.length; y++) {
        Attribute a = attributes[y];
        if (a instanceof RawCodeAttribute)
          return ((RawCodeAttribute) a);
      }
    }
    return null;
  }

  public void setModifiers(short modifiers) {
    this.modifiers = modifiers;
  }

  public String toString() {
    return name.toString() + descriptor;
  }

  public String getReadableForm() {
    // Names starting with '<' followed by c or C are reported as Static initializer; all other
    // names, including those starting with '<' and another letter, get a full signature.
    if (name.charAt(0) != '<' || !(name.charAt(1) == 'c' || name.charAt(1) == 'C'))
    {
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
      // For a name starting with '<', the return type and the name are left out, leaving only the
      // modifiers and the parameter list.
      if (name.charAt(0) != '<')
        response.append(ClassUtilsJrf.getStandaloneParams(descriptor.substring(descriptor.lastIndexOf(')') + 1).toString()));
      response.append(" ");
      if (name.charAt(0) != '<')
        response.append(name.toString());
      response.append("(");
      response.append(ClassUtilsJrf.getStandaloneParams(descriptor.substring(1, descriptor.lastIndexOf(')')).toString()));
      response.append(")");
      if (exceptions != null && exceptions.length > 0) {
        response.append(" throws ");
        for (int y = 0; y < exceptions.length; y++) {
          if (y > 0)
            response.append(", ");
          // Exception names are stored in slash form and printed with dots.
          response.append(exceptions[y].toString().replace('/', '.'));
        }
      }
      return response.toString();
    }
    return "Static initializer";
  }
}
