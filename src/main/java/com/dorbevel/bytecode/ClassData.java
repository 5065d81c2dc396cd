/*
 * Holds a class being built in memory and hands it to a ClassSerialization to produce bytes. It
 * keeps the name, superclass and access flags, plus growable arrays of interfaces, fields, methods
 * and attributes, each with its own count. Callers fill it through the constructors or init and
 * the add methods, then call getBinary, which prepares the serialization from this object and
 * writes into an in-memory stream. Each array is created lazily with four slots and doubles when
 * full, so only the first count entries of each are meaningful.
 */
package com.dorbevel.bytecode;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;

import java.io.IOException;

public class ClassData {

  public final static byte FLAG_DEPRECATED = (byte) 0x01;
  public final static byte FLAG_SYNTHETIC = (byte) 0x02;

  public final static int ACC_PUBLIC = 1;
  public final static int ACC_FINAL = 16;
  public final static int ACC_SUPER = 0x20;
  public final static int ACC_INTERFACE = 0x200;
  public final static int ACC_ABSTRACT = 0x400;


  private final static ByteStringJrf OBJECT_NAME = new ByteStringJrf("java/lang/Object");

  public ByteStringJrf name;

  /**
   * Defaults to java/lang/Object in internal slash form; the no-argument and one-argument
   * constructors keep this default.
   */
  public ByteStringJrf superClassName = OBJECT_NAME;

  /**
   * Default is 0x21, public plus ACC_SUPER; init restores the same value.
   */
  public short modifiers = ACC_PUBLIC | ACC_SUPER;

  public FieldData[] fields;
  public int fieldCount;

  public MethodData[] methods;
  public int methodCount;

  public ByteStringJrf[] interfaces;
  public int interfaceCount;

  public Attribute[] attributes;
  public int attributeCount;

  public ByteStringJrf sourceFile;

  public short flags;


  public ClassData() {
  }

  public ClassData(ByteStringJrf className) {
    name = className;
  }

  public ClassData(ByteStringJrf className, ByteStringJrf superName) {
    name = className;
    superClassName = superName;
  }

  /**
   * Resets the object for reuse: the counts drop to zero but the arrays are kept, so later adds
   * overwrite old slots instead of allocating.
   */
  public void init(ByteStringJrf className, ByteStringJrf superName) {
    name = className;
    superClassName = superName;
    modifiers = ACC_PUBLIC | ACC_SUPER;
    fieldCount = 0;
    methodCount = 0;
    attributeCount = 0;
    interfaceCount = 0;
    sourceFile = null;
    flags = 0;
  }

  public void addInterface(ByteStringJrf name) {
    if (interfaces == null)
      interfaces = new ByteStringJrf[4];
    // Grows by doubling when full: the fifth interface turns the 4-slot array into an 8-slot one.
    if (interfaceCount >= interfaces.length) {
      ByteStringJrf[] newArray = new ByteStringJrf[interfaces.length * 2];
      System.arraycopy(interfaces, 0, newArray, 0, interfaceCount);
      interfaces = newArray;
    }
    interfaces[interfaceCount++] = name;
  }

  public void addField(FieldData definition) {
    if (fields == null)
      fields = new FieldData[4];
    if (fieldCount >= fields.length) {
      FieldData[] newArray = new FieldData[fields.length * 2];
      System.arraycopy(fields, 0, newArray, 0, fieldCount);
      fields = newArray;
    }
    fields[fieldCount++] = definition;
  }

  public ByteStringJrf getName() {
    return name;
  }

  public ByteStringJrf getBinary(ClassSerialization s)
      throws CompilationException {
    return getBinary(s,true);
  }

  /**
   * With init true the serialization is first set up from this class through s.init; with false
   * only initUTF8EntryTable is called before writing.
   */
  public ByteStringJrf getBinary(ClassSerialization s,boolean init)
      throws CompilationException {
    try {
      InteractiveByteArrayOutputStream out = new InteractiveByteArrayOutputStream();
      if(init) s.init(this);
      else s.initUTF8EntryTable();
      s.write(out);
      return out.toByteString();
    } catch (IOException e) {
      // The IOException is rethrown unchecked with only its message, so the original exception is
      // not chained.
      throw new RuntimeException("IOException: " + e.getMessage());
    }
  }

  public void addMethod(MethodData data) {
    if (methods == null)
      methods = new MethodData[4];
    if (methodCount >= methods.length) {
      MethodData[] newArray = new MethodData[methods.length * 2];
      System.arraycopy(methods, 0, newArray, 0, methodCount);
      methods = newArray;
    }
    methods[methodCount++] = data;
  }

  public void add(Attribute attribute) {
    if (attributes == null)
      attributes = new Attribute[4];
    if (attributeCount >= attributes.length) {
      Attribute[] newAttributes = new Attribute[attributes.length * 2];
      System.arraycopy(attributes, 0, newAttributes, 0, attributes.length);
      attributes = newAttributes;
    }
    attributes[attributeCount++] = attribute;
  }

  /**
   * Emits a two-byte count followed by each attribute's own encoding; only the first
   * attributeCount entries are read, so the array may be longer.
   */
  public static void writeAttributes(ClassSerialization cs,
                                     Attribute[] attributes,
                                     int attributeCount,
                                     InteractiveByteArrayOutputStream out)
      throws IOException, CompilationException {
    out.writeShort(attributeCount);
    for (int y = 0; y < attributeCount; y++) {
      attributes[y].write(cs, out);
    }
  }

  public String toString() {
    // Concatenating with an empty string turns a null name into the text null instead of throwing;
    // slashes become dots, so java/lang/Object prints as java.lang.Object.
    String s = name + "";
    return s.replace('/', '.');
  }

}
