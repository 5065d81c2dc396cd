package com.dorbevel.bytecode;

import com.dorbevel.util.ByteStringJrf;

/**
 * Record of one exception-table entry: start, end and handler code offsets plus the caught type
 * name; CodeAttribute writes a null name as type index 0.
 */
public class ExceptionRegion {

  protected int start;
  protected int end;
  protected int handler;
  protected ByteStringJrf typeName;

  public ExceptionRegion(int start,
                         int end,
                         int handler,
                         ByteStringJrf typename) {
    this.start = start;
    this.end = end;
    this.handler = handler;
    this.typeName = typename;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public int getHandler() {
    return handler;
  }

  public ByteStringJrf getTypeName() {
    return typeName;
  }

}
