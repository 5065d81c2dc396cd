/*
 * Builds a DOM Document from an InputSource through JAXP, namespace-aware and ignoring
 * element-content whitespace, and validating against W3C XML Schema when asked. getJavaxDocument
 * gets its factory from getFactory, which retries factory creation once in the thread's system
 * context if the first attempt fails. Parser configuration problems surface as
 * InstantiationException, while parse and I/O errors propagate unchanged.
 */
package com.dorbevel.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import oracle.oc4j.common.CommonThreadState;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class JavaxXMLUtilsJrf {
    
    private static final String JAXP_SCHEMA_LANGUAGE = 
        "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    
    /*
     * Uses Javax API and returns a Document using the InputSource provided
     */
    static Document getJavaxDocument(InputSource in, ErrorHandler errHandler,
                                    EntityResolver entityResolver,
                                    boolean isValidating)
    throws InstantiationException, IOException, SAXException{
        
        Document doc = null;
        DocumentBuilderFactory dbf;
        try{
            //Get the DocumentBuilderFactory to use, retrying in the system
            //context if the factory cannot be created
            dbf = getFactory();
            
            dbf.setValidating(isValidating);
            dbf.setNamespaceAware(true);
            // JAXP drops whitespace between elements only when validating against a grammar that
            // marks the content as element-only.
            dbf.setIgnoringElementContentWhitespace(true);
            
            if(isValidating) {
            // setAttribute throws IllegalArgumentException if the implementation lacks the
            // schema-language property, which the catch below turns into InstantiationException.
            dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // A null resolver or handler leaves the builder's defaults in place.
            if(entityResolver != null){
                db.setEntityResolver(entityResolver);
            }
            if(errHandler != null){
                db.setErrorHandler(errHandler);
            }
            // SAXException and IOException from parsing reach the caller unchanged.
            doc = db.parse(in);
            
        } catch (ParserConfigurationException e){
            //throw the exception if the document builder cannot be created
            throw new InstantiationException("Invalid parser configuration: " + e.getMessage());
         } catch (IllegalArgumentException iae) {
            throw new InstantiationException("Underlying parser implementation doesn't recognize the attribute to support w3 schemas");
         }
        return doc;
    }   

    /*
     * Return instance of DocumentBuilderFactory.
     */
    private static DocumentBuilderFactory getFactory() {
        try {
            return DocumentBuilderFactory.newInstance();
        } catch (FactoryConfigurationError e) {
            CommonThreadState ts = CommonThreadState.getCurrent();
            if(ts != null) {
                Object oldCl = ts.setSystemContext();
                // When no previous context comes back, no retry is made and the original error is
                // rethrown below.
                if(oldCl != null) {
                    try {
                        return DocumentBuilderFactory.newInstance();
                    } finally {
                        // Runs in finally so the thread gets its earlier context back even if the
                        // retry also fails.
                        ts.restoreContext(oldCl);
                    }
                }
            }
           
            throw e;
        } 
    }
}
