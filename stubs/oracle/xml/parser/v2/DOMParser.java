/*
 * Stand-in for the parser vendor's DOMParser: parses through the JDK's JAXP DocumentBuilder
 * (namespace aware) and keeps the resulting document.
 */
package oracle.xml.parser.v2;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DOMParser {

    private Document document;

    /**
     * A malformed document gives XMLParseException; errors and warnings are not reported.
     */
    public void parse(InputSource in) throws XMLParseException, SAXException, IOException {
        DocumentBuilder builder;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        builder.setErrorHandler(new DefaultHandler());
        try {
            document = builder.parse(in);
        } catch (SAXParseException e) {
            throw new XMLParseException(e);
        }
    }

    public Document getDocument() {
        return document;
    }
}
