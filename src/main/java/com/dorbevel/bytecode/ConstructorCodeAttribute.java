/*
 * Generates a constructor body that passes all its arguments unchanged to the matching constructor
 * of the reflected class: it loads this and each parameter, calls that constructor with
 * invokespecial, and returns.
 */
package com.dorbevel.bytecode;

import com.dorbevel.util.ByteStringJrf;
import com.dorbevel.util.ClassUtilsJrf;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class ConstructorCodeAttribute extends CodeAttribute {

  protected Constructor constructor;

  public ConstructorCodeAttribute(Constructor constructor) {
    this.constructor = constructor;
  }

  protected void writeCode(CodeOutputStream out)
      throws IOException {

    Class[] args = constructor.getParameterTypes();
    // This is an upper bound on local slots: two per argument, which covers long and double, plus
    // room for this.
    out.setMaxLocals(args.length * 2 + 2);

    // Do the super initializer
    out.writeLoadObject(0);
    // argsSize counts argument words after this, with long and double taking two; for (int, long)
    // it becomes 1 and then 3, so the int is loaded from slot 1 and the long from slot 2.
    int argsSize = 0;

    for (int y = 0; y < args.length; y++) {
      if ((args[y] == Long.TYPE) || (args[y] == Double.TYPE)) {
        argsSize += 2;
      } else {
        argsSize++;
      }
      // Each argument is loaded with the opcode of its type from its own slot, the last one or two
      // of the argsSize words after this.
      if (args[y] == Long.TYPE) {
        out.writeLoadLong(argsSize - 1);
      } else if (args[y] == Double.TYPE) {
        out.writeLoadDouble(argsSize - 1);
      } else if (args[y] == Float.TYPE) {
        out.writeLoadFloat(argsSize);
      } else if (args[y].isPrimitive()) {
        out.writeLoadInteger(argsSize);
      } else {
        out.writeLoadObject(argsSize);
      }
    }

    // The target class name is converted to slash form, and the descriptor is built from the
    // parameter types with a void return.
    out.writeInvokeSpecialMethod(new ByteStringJrf(constructor.getDeclaringClass().getName().replace('.', '/')),
                                 CodeOutputStream.INIT,
                                 new ByteStringJrf(ClassUtilsJrf.getCodedArguments(args, Void.TYPE)),
                                 argsSize);
    out.writeReturn();
  }

}
