/*
 * Holds a persistence-unit-ref deployment entry, read from and written back to descriptor XML: its
 * reference name, description and the persistence unit it points to. The Node constructor first
 * fixes the reference class to javax.persistence.EntityManagerFactory and then runs parseXML,
 * which fills the fields through the setters. Any subtag it does not recognise goes to
 * parseInjectionTarget. writeXML writes the known subtags in a fixed order and then appends the
 * injection data from writeInjectableXML.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.deployment.InjectableReference;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizableJrf;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * EJB 3.0 persistence-context-ref - injection metadata
 *
 */
public class PersistenceContextReference extends InjectableReference implements XMLizableJrf, Serializable
{
  /**
   * Both constructors set this as the reference class, so the injected type is fixed whichever way
   * the object is built.
   */
  public final static String PERSISTENCE_CTX_CLASS_NAME = "javax.persistence.EntityManager";

  public final static String TRANSACTION = "TRANSACTION";
  public final static String EXTENDED = "EXTENDED";

  public final static String PERSISTENCE_CTX_REF_TAG = "persistence-context-ref";

  private final static String DESCRIPTION_TAG = "description";
  public  final static String PERSISTENCE_CTX_REF_NAME_TAG = "persistence-context-ref-name";
  private final static String PERSISTENCE_UNIT_NAME_TAG = "persistence-unit-name";
  private final static String PERSISTENCE_CTX_TYPE_TAG = "persistence-context-type";
  private final static String PERSISTENCE_PROPERTY_TAG = "persistence-property";

  private final static String PROPERTY_NAME_TAG = "name";
  private final static String PROPERTY_VALUE_TAG = "value";

  private String unitName = "";
  /**
   * Stays at this default when no persistence-context-type subtag is parsed; parseXML stores only
   * TRANSACTION or EXTENDED here, but setUnitType accepts any string.
   */
  private String unitType = TRANSACTION;
  /**
   * Created lazily by addProperty, so null simply means no property has been added yet.
   */
  private Map properties;

  public PersistenceContextReference( String name )
  {
    super( name );
    setReferenceClass( PERSISTENCE_CTX_CLASS_NAME );
  }

  public PersistenceContextReference( Node n )
    throws InstantiationException
  {
    setReferenceClass( PERSISTENCE_CTX_CLASS_NAME );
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

  public String getUnitType()
  {
    return unitType;
  }

  public void setUnitType( String unitType )
  {
    this.unitType = unitType;
  }

  public Map getProperties()
  {
    // Until a property is added this returns the shared immutable empty map, so callers must not
    // modify the result; afterwards it returns the live internal map.
    if ( properties == null )
      return Collections.EMPTY_MAP;
    else
      return properties;
  }

  public void addProperty( String name, String value )
  {
    if ( properties == null )
      properties = new HashMap();

    // A repeated property name replaces the earlier value, so writeXML emits each name only once.
    properties.put( name, value );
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
        // Children that XMLUtils.isCommentOrID flags are skipped before any tag matching.
        if( ! XMLUtils.isCommentOrID(name) ) {
          String val = XMLUtils.getStringValue( n );
          // Each recognised tag sets one field, and a later duplicate overwrites an earlier one.
          // Anything else goes to parseInjectionTarget, and the parse fails if that returns false.
          if( name.equals( PERSISTENCE_CTX_REF_NAME_TAG ) )
            setName( val );
          else if( name.equals( DESCRIPTION_TAG ) )
            setDescription( val );
          else if( name.equals( PERSISTENCE_UNIT_NAME_TAG ) )
            setUnitName( val );
          else if( name.equals( PERSISTENCE_CTX_TYPE_TAG ) )
          {
            // Matching ignores case but stores the constant, so "extended" becomes EXTENDED and is
            // written back in canonical form; any other value aborts parsing.
            if( val.equalsIgnoreCase(TRANSACTION) )
              setUnitType( TRANSACTION );
            else if ( val.equalsIgnoreCase(EXTENDED) )
              setUnitType( EXTENDED );
            else
              throw new InstantiationException( "Unknown <"+PERSISTENCE_CTX_TYPE_TAG+"> value: " + val );
          }
          else if( name.equals( PERSISTENCE_PROPERTY_TAG ) )
            addProperty( XMLUtils.getSubnodeValue( n, PROPERTY_NAME_TAG ), XMLUtils.getSubnodeValue( n, PROPERTY_VALUE_TAG ) );
          else if( ! parseInjectionTarget(n) )
            throw new InstantiationException( "Unknown <"+PERSISTENCE_CTX_REF_TAG+"> subtag: " + name );
        }
      }
    }
    // This runs after the loop, so the name subtag may appear in any position; a missing or empty
    // name rejects the whole element.
    if( getName() == null || getName().equals("") )
      throw new InstantiationException( "<"+PERSISTENCE_CTX_REF_TAG+"> tag with missing <"+PERSISTENCE_CTX_REF_NAME_TAG+"> subtag" );
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Interface: com.dorbevel.xml.XMLizableJrf                                                            //
  /////////////////////////////////////////////////////////////////////////////////////////////////////////

  public void writeXML( PrintWriter w, String indent )
  {
    w.println( indent + "<" + PERSISTENCE_CTX_REF_TAG + ">" );
    // writeTag drops null values, so an unset description writes nothing. An unset unit name is
    // "", so it still yields an empty element.
    writeTag( DESCRIPTION_TAG, getDescription(), w, indent );
    writeTag( PERSISTENCE_CTX_REF_NAME_TAG, getName(), w, indent );
    writeTag( PERSISTENCE_UNIT_NAME_TAG, getUnitName(), w, indent );
    writeTag( PERSISTENCE_CTX_TYPE_TAG, getUnitType(), w, indent );
    // Each property becomes a persistence-property element one tab in, with name and value a
    // further tab in, because writeTag adds its own tab.
    for( Iterator it = getProperties().entrySet().iterator(); it.hasNext(); ) {
      Map.Entry property = (Map.Entry) it.next();
      w.println( indent + "\t<" + PERSISTENCE_PROPERTY_TAG + ">" );
      writeTag( PROPERTY_NAME_TAG, (String) property.getKey(), w, indent + "\t" );
      writeTag( PROPERTY_VALUE_TAG, (String) property.getValue(), w, indent + "\t" );
      w.println( indent + "\t</" + PERSISTENCE_PROPERTY_TAG + ">" );
    }
    writeInjectableXML( w, indent + "\t");
    w.println( indent + "</" + PERSISTENCE_CTX_REF_TAG + ">" );
  }

  /**
   * Adds one tab to the given indent and escapes the value with XMLUtils.encode; a null value
   * produces no output at all.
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
