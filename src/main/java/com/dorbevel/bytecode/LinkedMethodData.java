package com.dorbevel.bytecode;

import com.dorbevel.util.ByteStringJrf;

/**
 * Method data that also records a LinkedClassData in its public type field.
 */
public class LinkedMethodData extends MethodData {

  public LinkedClassData type;

  public LinkedMethodData(ByteStringJrf name, ByteStringJrf descriptor, int modifiers, LinkedClassData type) {
    super(name, descriptor, modifiers);
    this.type = type;
  }
}
