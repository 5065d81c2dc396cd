/*
 * Stand-in for the parser vendor's XMLParseException: the parse error of the stand-in DOMParser,
 * carrying the JAXP error's message and location.
 */
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException {

    XMLParseException(SAXParseException e) {
        super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(),
              e.getColumnNumber(), e);
    }
}
