/*
 * Tests the class-file reader and writer by reading compiled classes in each mode, writing a class
 * back and loading it, verifying pool entries, generating a constructor, and counting stack depth
 * while writing code. Every read goes through the read helper, which replaces the shared static s,
 * so the pool queries that follow a read always see the pool of the class read last.
 */
package com.dorbevel.bytecode;

import static org.junit.Assert.*;

import com.dorbevel.io.InteractiveByteArrayOutputStream;
import com.dorbevel.util.ByteStringJrf;
import com.dorbevel.util.ClassUtilsJrf;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClassSerializationTest
{
  /** A class whose pool holds every kind of constant and reference entry. */
  public static class Sample
  {
    /**
     * One field for each constant kind (int, long, float, double, String), in the same order as
     * the expected array of testConstantValues.
     */
    public static final int I = 123456;
    public static final long L = 1234567890123L;
    public static final float F = 1.25f;
    public static final double D = 2.5;
    public static final String S = "text";

    public static String describe(long a, double b) throws IOException
    {
      List list = new ArrayList();
      // Uses all five constants in one expression, so the method body refers to each of them
      // through the pool.
      list.add(S + (a * L) + (b * D) + (I * F));
      try
      {
        // The try and catch give describe an exception handler that the written-back copy must
        // keep; for a = -2 the list gains "neg" after "text-24691357802467.5154320.0".
        if (a < 0)
          throw new IllegalStateException("neg");
      }
      catch (IllegalStateException e)
      {
        list.add(e.getMessage());
      }
      return list.toString();
    }
  }

  /** A superclass whose constructor takes primitives of one and two words. */
  public static class Base
  {
    public final String seen;

    public Base(int i, long l, double d, String s)
    {
      // Joins the arguments in order, so a two-word long or double passed in the wrong slots
      // changes the text.
      seen = i + " " + l + " " + d + " " + s;
    }
  }

  /**
   * Replaced on each call to read; the tests query its pool after reading, which is why every test
   * reads its class first.
   */
  private static ClassSerialization s;

  private static ClassData read(Class c, int mode) throws IOException
  {
    // Turns the binary name into the resource path, e.g.
    // com.dorbevel.bytecode.ClassSerializationTest$Sample becomes
    // com/dorbevel/bytecode/ClassSerializationTest$Sample.class.
    String name = c.getName().replace('.', '/') + ".class";
    s = new ClassSerialization();
    return s.read(name, new DataInputStream(c.getClassLoader().getResourceAsStream(name)),
      null, mode, false);
  }

  @Test
  public void testReadModes() throws Exception
  {
    // The attributes-only mode returns no ClassData but still fills the pool; its count is kept to
    // compare against the compiler mode.
    assertNull(read(ClassUtilsJrf.class, ClassSerialization.READ_ATTRIBUTES_ONLY));
    int poolCount = s.getConstantPoolCount();
    assertEquals("java/lang/reflect/Method", s.accessesPackage(new ByteStringJrf("java/lang/reflect")).toString());
    assertNull(s.accessesPackage(new ByteStringJrf("java/io")));

    ClassData compiled = read(ClassUtilsJrf.class, ClassSerialization.READ_COMPILER);
    assertEquals(poolCount, s.getConstantPoolCount());
    assertEquals("com.dorbevel.util.ClassUtilsJrf", compiled.toString());
    assertEquals("java/lang/Object", compiled.superClassName.toString());

    ClassData full = read(ClassSerialization.class, ClassSerialization.READ_FULLY);
    MethodData readMethod = null;
    for (int i = 0; i < full.methodCount; i++)
    {
      if (full.methods[i].name.equals("read"))
        readMethod = full.methods[i];
    }
    assertEquals("public com.dorbevel.bytecode.ClassData read(java.lang.Object, java.io.DataInputStream,"
      + " java.io.PrintWriter, int, boolean) throws java.io.IOException", readMethod.getReadableForm());
    assertNotNull(readMethod.getCodeAttribute());
    // The last method and field read depend on the declaration order inside ClassSerialization.
    assertEquals("Static initializer", full.methods[full.methodCount - 1].getReadableForm());
    assertEquals("public static final int READ_FULLY", full.fields[full.fieldCount - 1].getReadableForm());
  }

  @Test
  public void testConstantValues() throws Exception
  {
    ClassData data = read(Sample.class, ClassSerialization.READ_COMPILER);
    // In Sample's declaration order, since fields are compared by index.
    Object[] expected = {new Integer(Sample.I), new Long(Sample.L), new Float(Sample.F),
      new Double(Sample.D), new ByteStringJrf(Sample.S)};
    assertEquals(expected.length, data.fieldCount);
    for (int i = 0; i < expected.length; i++)
      assertEquals(expected[i], data.fields[i].initialValue);
    // the fully read form keeps ConstantValue as a raw attribute instead
    assertNull(read(Sample.class, ClassSerialization.READ_FULLY).fields[0].initialValue);
  }

  @Test
  public void testWrittenBackClassLoadsAndRuns() throws Exception
  {
    ClassData data = read(Sample.class, ClassSerialization.READ_FULLY);
    int poolCount = s.getConstantPoolCount();
    ByteStringJrf binary = data.getBinary(s, false);
    // every name and constant was found again, so the pool did not grow
    assertEquals(poolCount, s.getConstantPoolCount());

    final byte[] bytes = binary.getBytes(true);
    // Defines Sample itself from the written bytes instead of delegating, so the copy is a
    // distinct Class; findLoadedClass keeps a second request from defining it twice.
    ClassLoader loader = new ClassLoader(Sample.class.getClassLoader())
    {
      protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        if (!name.equals(Sample.class.getName()))
          return super.loadClass(name, resolve);
        Class c = findLoadedClass(name);
        return c != null ? c : defineClass(name, bytes, 0, bytes.length);
      }
    };
    Class copy = loader.loadClass(Sample.class.getName());
    assertNotSame(Sample.class, copy);
    Method describe = copy.getMethod("describe", new Class[] {long.class, double.class});
    // With -2 and 3 the catch branch runs, so both the arithmetic and the exception handler of the
    // copy are checked against the original.
    assertEquals(Sample.describe(-2, 3), describe.invoke(null, new Object[] {new Long(-2), new Double(3)}));
    assertEquals(new Long(Sample.L), copy.getField("L").get(null));
    assertEquals(Sample.S, copy.getField("S").get(null));

    // Runs main with no arguments; any exception it throws fails the test.
    ClassSerialization.main(new String[0]);
  }

  @Test
  public void testVerifyAcceptsRealPoolAndRejectsBadNames() throws Exception
  {
    // Reading a real class fills the pool with well-formed class and name-and-type entries for the
    // loop below.
    read(ClassSerialization.class, ClassSerialization.READ_FULLY);
    s.verifyConstantPool();
    int checked = 0;
    for (int i = 0; i < s.getConstantPoolCount(); i++)
    {
      PoolEntry entry = s.getConstantPool()[i];
      if (entry instanceof ClassPoolEntry)
        ((ClassPoolEntry)entry).verify(s);
      else if (entry instanceof NameAndTypePoolEntry)
        ((NameAndTypePoolEntry)entry).verify(s);
      else
        continue;
      checked++;
    }
    // Makes sure the loop verified many real entries instead of passing on an almost empty pool.
    assertTrue(checked > 50);

    String[] badClasses = {"9abc", "a.b", "[", "[Ljava/lang/Object;x", "[V"};
    for (int i = 0; i < badClasses.length; i++)
    {
      try
      {
        new ClassPoolEntry(s.getPoolIndex(new ByteStringJrf(badClasses[i]))).verify(s);
        fail(badClasses[i]);
      }
      catch (ClassFormatException expected)
      {
      }
    }
    short ok = s.getPoolIndex(new ByteStringJrf("ok"));
    short init = s.getPoolIndex(new ByteStringJrf("<init>"));
    short voidMethod = s.getPoolIndex(new ByteStringJrf("()V"));
    // A constructor name with a void, no-argument type is a valid pair and must verify.
    new NameAndTypePoolEntry(init, voidMethod).verify(s);
    String[] badNames = {"a-b", "9x", "a;"};
    String[] badTypes = {"", "(I", "(V)V", "(I)VI", "IJ", "Lx", "L9x;", "[", "Q"};
    String[] bad = new String[badNames.length + badTypes.length];
    // The first indices pair a bad name with the valid type ()V, the rest pair the valid name "ok"
    // with a bad type, so each failure has a single cause.
    for (int i = 0; i < bad.length; i++)
    {
      boolean isName = i < badNames.length;
      short index = s.getPoolIndex(new ByteStringJrf(isName ? badNames[i] : badTypes[i - badNames.length]));
      try
      {
        new NameAndTypePoolEntry(isName ? index : ok, isName ? voidMethod : index).verify(s);
        fail(s.getUTF8Entry(index).toString());
      }
      catch (ClassFormatException expected)
      {
      }
    }

    // A method reference whose class and name-and-type indices both point at the UTF8 entry "ok"
    // makes verification of the whole pool end in VerifyError.
    s.addPoolEntry(new MethodPoolEntry(ok, ok));
    try
    {
      s.verifyConstantPool();
      fail();
    }
    catch (VerifyError expected)
    {
    }
  }

  @Test
  public void testGeneratedConstructorPassesPrimitiveArguments() throws Exception
  {
    Constructor c = Base.class.getConstructor(new Class[] {int.class, long.class, double.class, String.class});
    // Names the new class and its superclass Base, in the slash form that the class file uses.
    ClassData data = new ClassData(new ByteStringJrf("GeneratedBase"),
      new ByteStringJrf(Base.class.getName().replace('.', '/')));
    data.addMethod(new ConstructorMethodData(c));
    final byte[] bytes = data.getBinary(new ClassSerialization()).getBytes(true);
    // The parent loader cannot find GeneratedBase, so loadClass falls through to findClass, which
    // defines it from the generated bytes.
    Class generated = new ClassLoader(Base.class.getClassLoader())
    {
      protected Class findClass(String name)
      {
        return defineClass(name, bytes, 0, bytes.length);
      }
    }.loadClass("GeneratedBase");
    Base made = (Base)generated.getConstructor(c.getParameterTypes())
      .newInstance(new Object[] {new Integer(-7), new Long(1L << 40), new Double(2.5), "s"});
    // 1L << 40 is 1099511627776; the int, the long, the double and the String must all arrive in
    // their own slots.
    assertEquals("-7 1099511627776 2.5 s", made.seen);
  }

  @Test
  public void testCodeOutputTracksStackDepthAndPeak() throws Exception
  {
    CodeOutputStream out = new CodeOutputStream(new InteractiveByteArrayOutputStream(), new ClassSerialization());
    // Each object load pushes one word: depth 1 after the first and 2 after the second.
    out.writeLoadObject(1, String.class);
    assertEquals(1, out.getCurrentStackDepth());
    out.writeLoadObject(2, boolean.class);
    assertEquals(2, out.getCurrentStackDepth());
    ByteStringJrf name = new ByteStringJrf("x/Y");
    ByteStringJrf longResult = new ByteStringJrf("()J");
    // The call's long result takes two words, so the peak reaches 4 above the two words already
    // loaded.
    out.writeInvokeStaticMethod(name, name, longResult, -2);
    assertEquals(4, out.getMaxStack());
    // the call pops its receiver and pushes a long
    out.writeInvokeInterfaceMethod(name, name, longResult, 1, -2);
    assertEquals(5, out.getMaxStack());
  }
}
