/*
 * Stand-in for the parser vendor's XMLNode, the base of its own DOM nodes. The stand-in DOMParser
 * builds JDK DOM nodes, so no XMLNode is ever made; the type is here for the instanceof checks.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Node;

public abstract class XMLNode implements Node {
}
