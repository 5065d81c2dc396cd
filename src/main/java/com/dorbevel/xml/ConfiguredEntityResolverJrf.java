package com.dorbevel.xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import oracle.j2ee.xml.XMLMessagesJrf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Resolver whose tables come from an entity-resolver-config document. Each entity child of the
 * root maps a public-id and/or system-id to a location.
 */
public class ConfiguredEntityResolverJrf
    extends BasicEntityResolverJrf
    implements ErrorHandler, EntityResolver {

    public static final String CONFIG_NODE_NAME_ROOT_NODE = "entity-resolver-config";
    public static final String CONFIG_NODE_NAME_ENTITY = "entity";
    public static final String CONFIG_NODE_NAME_DESCRIPTION = "description";
    public static final String CONFIG_NODE_NAME_PUBLIC_ID = "public-id";
    public static final String CONFIG_NODE_NAME_SYSTEM_ID = "system-id";
    public static final String CONFIG_NODE_NAME_LOCATION = "location";

    /**
     * The configuration file, once it has been read and parsed; null if none was.
     */
    String m_configFileName = null;

    /**
    *  Natural Constructor
    */
    public ConfiguredEntityResolverJrf() {
      // Empty Constructor - Leaves member variables unassigned
    }

    /**
     * Parse the entity configuration file and register its entities.
     *
     * @param configFileName  The name of the configuration file to parse.
     */
    public ConfiguredEntityResolverJrf(String configFileName) {

      FileInputStream in = null;
      try {
        // A null name leaves the resolver empty, with m_configFileName null, the same as a failed
        // read.
        if (configFileName != null) {

            in = new FileInputStream(configFileName);
            final Document configDoc = parse(in, configFileName);
            procConfig(configDoc);
            // Set only after parsing and registration complete, so callers test this field to
            // learn whether the file was loaded.
            m_configFileName = configFileName;
        }
       }
       catch (FileNotFoundException e) {
         // Read and parse failures are reported rather than thrown. The resolver is left without
         // entities and m_configFileName stays null.
         XMLMessagesJrf.warningEntityResolverConfigNotFound(configFileName, e);
       } catch (SAXException e) {
         XMLMessagesJrf.warningException(e);
       } catch (IOException e) {
         XMLMessagesJrf.warningEntityResolverConfigNotReadable(configFileName, e);
       } finally {
         if (in != null) {
           try {
             // Closed here because parse leaves the stream open.
             in.close();
           } catch (IOException e) {
             XMLMessagesJrf.finerException(e);
           }
         }
       }
    }
    
    /**
     * A null document gives an empty resolver. m_configFileName stays null even when the document
     * registers entities.
     */
    public ConfiguredEntityResolverJrf(Document configDoc) {
       procConfig(configDoc);
    }

    /**
     *  Registers the entities of the entity resolver configuration document
     *
     *@param  configDoc  Entity resolver configuration file
     */
    public void procConfig(Document configDoc) {
        int i;
        String nodeName;
        Element root;

        // process each entity element
        if (configDoc != null) {
            root = configDoc.getDocumentElement();
            final NodeList nodes = root.getChildNodes();
            // Only direct children of the root named exactly "entity" are read. Text, comments and
            // other elements are skipped.
            for (i = 0; i < nodes.getLength(); i++) {
                final Node node = nodes.item(i);
                nodeName = node.getNodeName();
                if (nodeName.equals(CONFIG_NODE_NAME_ENTITY)) {
                    procEntityNode(node);
                }
            }
        }
    }

    /**
     *  Read an single entity element to create entity references
     *
     *@param  entityNode  Entity element to read
     */
    protected void procEntityNode(Node entityNode) {
        int i;
        String publicId = null;
        String systemId = null;
        String location = null;
        Node childNode = null;
        String nodeName = null;

        NodeList nodes = entityNode.getChildNodes();
        // Process each node in the entity element looking for public-id, system-
        // id, and local file name.
        for (i = 0; i < nodes.getLength(); i++) {
            childNode = nodes.item(i);
            // If a child element repeats, its last occurrence wins.
            nodeName = childNode.getNodeName();
            if (nodeName.equals(CONFIG_NODE_NAME_PUBLIC_ID)) {
                publicId = getStringValue(childNode);
            }
            else if (nodeName.equals(CONFIG_NODE_NAME_SYSTEM_ID)) {
                systemId = getStringValue(childNode);
            }
            else if (nodeName.equals(CONFIG_NODE_NAME_LOCATION)) {
                location = getStringValue(childNode);
            }
        }

        // with public-id, systemId, and location, install this as a new entity in
        // the table
        if ((location != null) && ((publicId != null) || (systemId != null))) {
            registerEntity(publicId, systemId, location);
        }
    }

    /**
     *@param  exception  The exception in the warning
     */
    public void warning(SAXParseException exception)
        throws SAXException {
      // Warnings and recoverable errors are only logged, not rethrown, so parsing continues.
      XMLMessagesJrf.finerException(exception);
    }

    /**
     *@param  exception  The exception in the error
     */
    public void error(SAXParseException exception)
        throws SAXException {
      XMLMessagesJrf.finerException(exception);
    }

    /**
     *@param  exception  The exception in the fatal error
     */
    public void fatalError(SAXParseException exception)
        throws SAXException {
      // Fatal errors are also not rethrown from here.
      XMLMessagesJrf.warningException(exception);
    }

    /**
     * Gets the String value in the Node.
     *
     * @param node Node containing String value.
     * @return String value in the Node.
     */
    private static String getStringValue(Node node) {
        //get the child node
        Node child = node.getFirstChild();
        // Only the first child is read. A value split by a comment or CDATA boundary keeps just
        // its first piece, and an element child gives "".
        if (child == null) {
            return "";
        }
        // get the string value
        String value = child.getNodeValue();
        if (value == null) {
            return "";
        }
        // trim the white spaces and return
        return value.trim();
    }
}
