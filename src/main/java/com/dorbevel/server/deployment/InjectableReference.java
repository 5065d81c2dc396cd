package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A descriptor reference that is injected into fields or setters: its name, description, the
 * class of the injected value and the injection targets (class and field or property name).
 */
public abstract class InjectableReference implements Serializable
{
  /**
   * Element names of the descriptor; parsing and writing share them so the two agree.
   */
  private final static String INJECTION_TARGET_TAG = "injection-target";
  private final static String INJECTION_TARGET_CLASS_TAG = "injection-target-class";
  private final static String INJECTION_TARGET_NAME_TAG = "injection-target-name";

  private String name;
  private String description;
  private String referenceClass;
  /**
   * Each entry is a String[] of the target class and the target name.
   */
  private List injectionTargets = new ArrayList();

  protected InjectableReference()
  {
  }

  protected InjectableReference( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription( String description )
  {
    this.description = description;
  }

  public void setReferenceClass( String referenceClass )
  {
    this.referenceClass = referenceClass;
  }

  /**
   * Reads an injection-target node; false for a node of any other name.
   */
  protected boolean parseInjectionTarget( Node n )
  {
    // Callers can offer every child node and handle the ones this does not take.
    if( ! n.getNodeName().equals( INJECTION_TARGET_TAG ) )
      return false;
    // Targets gather in document order, so the same node parsed twice is added twice.
    injectionTargets.add( new String[] { XMLUtils.getSubnodeValue( n, INJECTION_TARGET_CLASS_TAG ),
                                         XMLUtils.getSubnodeValue( n, INJECTION_TARGET_NAME_TAG ) } );
    return true;
  }

  /**
   * Writes one injection-target element per target, each line starting with the indent.
   */
  protected void writeInjectableXML( PrintWriter w, String indent )
  {
    // Each target is written even when both parts are null, giving an empty injection-target
    // element.
    for( Iterator it = injectionTargets.iterator(); it.hasNext(); ) {
      String[] target = (String[]) it.next();
      w.println( indent + "<" + INJECTION_TARGET_TAG + ">" );
      // A null class or name is left out rather than written as an empty element.
      if( target[0] != null )
        w.println( indent + "\t<" + INJECTION_TARGET_CLASS_TAG + ">" + XMLUtils.encode( target[0] ) + "</" + INJECTION_TARGET_CLASS_TAG + ">" );
      if( target[1] != null )
        w.println( indent + "\t<" + INJECTION_TARGET_NAME_TAG + ">" + XMLUtils.encode( target[1] ) + "</" + INJECTION_TARGET_NAME_TAG + ">" );
      w.println( indent + "</" + INJECTION_TARGET_TAG + ">" );
    }
  }
}
