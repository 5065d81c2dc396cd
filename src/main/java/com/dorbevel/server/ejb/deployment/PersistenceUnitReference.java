package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.deployment.InjectableReference;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizableJrf;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * EJB 3.0 persistence-unit-ref - injection metadata
 *
 */
public class PersistenceUnitReference extends InjectableReference implements XMLizableJrf, Serializable
{
  /**
   * Both constructors set this as the reference class, so the injected type is an
   * EntityManagerFactory however the object is created.
   */
  public final static String PERSISTENCE_UNIT_CLASS_NAME = "javax.persistence.EntityManagerFactory";

  public final static String PERSISTENCE_UNIT_REF_TAG = "persistence-unit-ref";

  private final static String DESCRIPTION_TAG = "description";
  public  final static String PERSISTENCE_UNIT_REF_NAME_TAG = "persistence-unit-ref-name";
  private final static String PERSISTENCE_UNIT_NAME_TAG = "persistence-unit-name";

  /**
   * Starts as "", so writeXML still emits an empty persistence-unit-name element when no unit was
   * parsed or set.
   */
  private String unitName = "";

  public PersistenceUnitReference( String name )
  {
    super( name );
    setReferenceClass( PERSISTENCE_UNIT_CLASS_NAME );
  }

  public PersistenceUnitReference( Node n )
    throws InstantiationException
  {
    setReferenceClass( PERSISTENCE_UNIT_CLASS_NAME );
    this.parseXML( n );
  }

  public String getUnitName()
  {
    return unitName;
  }

  public void setUnitName( String name )
  {
    unitName = name;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Interface: com.dorbevel.xml.XMLizable                                                               //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////

  public void parseXML( Node parent )
    throws InstantiationException
  {
    NodeList nl = parent.getChildNodes();
    if( nl != null )
    {
      for( int i = 0; i < nl.getLength(); i ++ ) {
        Node n = nl.item( i );
        String name = n.getNodeName();
        if( ! XMLUtils.isCommentOrID(name) ) {
          String val = XMLUtils.getStringValue( n );
          // A repeated subtag overwrites the earlier value. Unrecognised subtags are passed to
          // parseInjectionTarget, and parsing fails if that returns false.
          if( name.equals( PERSISTENCE_UNIT_REF_NAME_TAG ) )
            setName( val );
          else if( name.equals( DESCRIPTION_TAG ) )
            setDescription( val );
          else if( name.equals( PERSISTENCE_UNIT_NAME_TAG ) )
            setUnitName( val );
          else if( ! parseInjectionTarget(n) )
            throw new InstantiationException( "Unknown <"+PERSISTENCE_UNIT_REF_TAG+"> subtag: " + name );
        }
      }
    }
    // Checked after all children are read, so the position of the name subtag does not matter; an
    // absent or empty name rejects the element.
    if( getName() == null || getName().equals("") )
      throw new InstantiationException( "<"+PERSISTENCE_UNIT_REF_TAG+"> tag with missing <"+PERSISTENCE_UNIT_REF_NAME_TAG+"> subtag" );
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Interface: com.dorbevel.xml.XMLizableJrf                                                            //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////

  public void writeXML( PrintWriter w, String indent )
  {
    w.println( indent + "<" + PERSISTENCE_UNIT_REF_TAG + ">" );
    writeTag( DESCRIPTION_TAG, getDescription(), w, indent );
    writeTag( PERSISTENCE_UNIT_REF_NAME_TAG, getName(), w, indent );
    writeTag( PERSISTENCE_UNIT_NAME_TAG, getUnitName(), w, indent );
    // Injection data is written one tab deeper, after the fixed subtags, before the closing tag.
    writeInjectableXML( w, indent + "\t");
    w.println( indent + "</" + PERSISTENCE_UNIT_REF_TAG + ">" );
  }

  /**
   * Indents one tab beyond the given indent, escapes the value with XMLUtils.encode and writes
   * nothing for null, so an unset description produces no element.
   */
  protected void writeTag( String tagName, String value, PrintWriter w, String indent )
  {
    if( value != null )
      w.println( indent + "\t<" + tagName + ">" + XMLUtils.encode( value )+ "</"+tagName+">" );
  }

  public String toString()
  {
    return "PersistenceUnit: " + this.getUnitName();
  }
}
