package com.dorbevel.reflect;

import java.io.PrintStream;
import java.io.PrintWriter;

public class UndeclaredExceptionTypeException extends RuntimeException
{
  private Throwable t;
  
  public UndeclaredExceptionTypeException(String type, Throwable t)
  {
    // The cause is also passed to super, whose printStackTrace already prints it after this trace.
    super(type, t);
    this.t = t;
  }
  
  public void printStackTrace()
  {
    super.printStackTrace();
  }
    
  public void printStackTrace(PrintWriter w)
  {
    super.printStackTrace(w);
  }
    
  public void printStackTrace(PrintStream s)
  {
    super.printStackTrace(s);
  }
}
