package com.dorbevel.reflect;

import java.io.PrintStream;
import java.io.PrintWriter;

public class UndeclaredExceptionTypeException extends RuntimeException
{
  private Throwable t;
  
  public UndeclaredExceptionTypeException(String type, Throwable t)
  {
    // The cause is kept in a field as well so each printStackTrace overload prints its trace after
    // this one.
    super(type, t);
    this.t = t;
  }
  
  public void printStackTrace()
  {
    super.printStackTrace();
    if ( t != null ) t.printStackTrace();
  }
    
  public void printStackTrace(PrintWriter w)
  {
    super.printStackTrace(w);
    if ( t != null ) t.printStackTrace( w );
  }
    
  public void printStackTrace(PrintStream s)
  {
    super.printStackTrace(s);
    if ( t != null ) t.printStackTrace( s );
  }
}
