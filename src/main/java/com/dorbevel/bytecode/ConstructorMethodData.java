package com.dorbevel.bytecode;

import com.dorbevel.util.ByteStringJrf;
import com.dorbevel.util.ClassUtilsJrf;

import java.lang.reflect.Constructor;

/**
 * Describes a public method named CodeOutputStream.INIT whose descriptor matches the given
 * constructor's parameters, with a code attribute that forwards to that constructor.
 */
public class ConstructorMethodData extends MethodData {

  public ConstructorMethodData(Constructor constructor) {
    super(CodeOutputStream.INIT,
          new ByteStringJrf(ClassUtilsJrf.getCodedArguments(constructor.getParameterTypes(), Void.TYPE)),
          ACC_PUBLIC);
    add(new ConstructorCodeAttribute(constructor));
  }

}
