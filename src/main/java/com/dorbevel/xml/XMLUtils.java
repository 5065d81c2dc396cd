package com.dorbevel.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers for reading descriptor nodes and writing their values back.
 */
public class XMLUtils {

    /**
     * True for a node name that is no element name: a comment, text, CDATA section or another
     * node whose DOM name starts with '#'.
     */
    public static boolean isCommentOrID(String name) {
        return name.startsWith("#");
    }

    /**
     * The text directly inside the node (its text and CDATA children), trimmed; "" when it has
     * none.
     */
    public static String getStringValue(Node node) {
        StringBuffer value = new StringBuffer();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct text and CDATA children count; text inside child elements or entity
            // reference nodes is left out.
            if (child.getNodeType() == Node.TEXT_NODE ||
                child.getNodeType() == Node.CDATA_SECTION_NODE) {
                value.append(child.getNodeValue());
            }
        }
        // Trimmed once, after joining: children "a" and " b " give "a b".
        return value.toString().trim();
    }

    /**
     * The string value of the first child named subnodeName, or null when there is none.
     */
    public static String getSubnodeValue(Node node, String subnodeName) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Matched against the node name exactly, prefix included, and only among direct
            // children.
            if (child.getNodeName().equals(subnodeName)) {
                return getStringValue(child);
            }
        }
        return null;
    }

    /**
     * The value of the node's attribute, or null when the node has no such attribute.
     */
    public static String getNodeAttribute(Node node, String attributeName) {
        // A node that is not an element has null attributes under DOM, so the node must be an
        // element.
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? null : attribute.getNodeValue();
    }

    /**
     * Escapes the characters that may not stand as they are in XML text or attribute values.
     */
    public static String encode(String value) {
        // Sized for the unescaped text; escapes only make it longer.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            // Both quote kinds are escaped, so the result fits inside either attribute delimiter.
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses a descriptor through JAXP (validating against its W3C schema or not), with the
     * configured resolver as entity resolver and error handler.
     */
    public static Document getJavaxDocument(InputSource in, ConfiguredEntityResolverJrf resolver,
                                            boolean isValidating)
        throws InstantiationException, IOException, SAXException {
        return JavaxXMLUtilsJrf.getJavaxDocument(in, resolver, resolver, isValidating);
    }
}
