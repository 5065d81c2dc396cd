/*
 * Stand-in for the parser vendor's XMLElement: an element node that resolves a namespace prefix
 * through the DOM's own lookup.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Element;

public abstract class XMLElement extends XMLNode implements Element {

    /**
     * The namespace URI bound to the prefix on this element or an ancestor; "" is the default
     * namespace. Null when the prefix is not bound.
     */
    public String resolveNamespacePrefix(String prefix) {
        return lookupNamespaceURI(prefix.length() == 0 ? null : prefix);
    }
}
