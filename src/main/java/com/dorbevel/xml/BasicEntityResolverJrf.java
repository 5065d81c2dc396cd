package com.dorbevel.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import oracle.j2ee.xml.XMLMessagesJrf;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves entities through two lookup tables filled by registerEntity. If neither table gives a
 * usable source, the ids themselves are tried as a file path, a file URL or a classpath resource.
 */
public class BasicEntityResolverJrf
   implements EntityResolver {

   /**
    * Both tables map an id to a location string. Registering the same id again replaces the
    * earlier location.
    */
   protected Hashtable m_publicEntities = new Hashtable();
   protected Hashtable m_systemEntities = new Hashtable();   

   /**
    *  Checks if a String is either null or blank and returns an boolean
    *  indication.
    *
    *@param  value  String to check
    *@return      true if the String is NULL or Blank, false if not
    */
   protected boolean isEmpty(String value) {
      boolean retVal = false;
      // Whitespace-only strings count as empty, so "  " is never registered or looked up.
      if (value == null || value.trim().length() == 0) {
         retVal = true;
      }
      return retVal;
   }

   /**
    * @param publicId
    * @param systemId
    * @param location
    */
   public void registerEntity(String publicId, String systemId,
                              String location) {

      // A registration without a location is dropped entirely. With a location, each non-empty id
      // gets its own entry.
      if (!isEmpty(location)) {
         if (!isEmpty(publicId)) {
            m_publicEntities.put(publicId, location);
                XMLMessagesJrf.finerRegisterEntityPublicId(publicId, location);
         }
         if (!isEmpty(systemId)) {
            m_systemEntities.put(systemId, location);
                XMLMessagesJrf.finerRegisterEntitySystemId(systemId, location);
         }
      }
   }
 
   /**
    * @param publicId
    * @param systemId
    * @throws SAXException
    * @throws IOException
    * @return InputSource
    * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
    */
   public InputSource resolveEntity(String publicId,
                                    String systemId)
      throws SAXException, IOException {

      InputSource inputSource = null;
      String location = null;
	  
      // The public id takes precedence; the system table is consulted only when the public id has
      // no entry.
      if (!isEmpty(publicId)) {
         location = (String) m_publicEntities.get(publicId);
         if (location != null) {
            inputSource = getLocalEntity(location); 
         } 
      } 
      
      // Testing location as well means a public mapping whose location cannot be opened stops the
      // system-table lookup.
      if ((location == null) && (inputSource == null) && !isEmpty(systemId)) {
         location = (String) m_systemEntities.get(systemId);
         if (location != null) {
            inputSource = getLocalEntity(location);            
         }
      }

       // When no mapping yields a source, the ids themselves are tried as locations, public id
       // first.
       if (inputSource == null) {
          inputSource = getLocalEntity(publicId);
          
          if (inputSource == null) {
             inputSource = getLocalEntity(systemId);
          }   
       }

       if (inputSource != null) {
           XMLMessagesJrf.finerSucessfullyResolvedEntity(publicId,
                                              systemId, location);
           // The requested ids replace those of the local source, so the parser reports the ids
           // from the document rather than the local location.
           inputSource.setPublicId(publicId);
           inputSource.setSystemId(systemId);
       }
       
      // Null tells the SAX parser to fall back to its default handling of the system id.
      return inputSource;
   }
   
   /**
    * @param entity
    * @return InputSource
    */
   protected InputSource getLocalEntity(String entity) {

     InputSource retVal = null;   
     if (!isEmpty(entity))  {
         try {
             File file = new File(entity);
             // A readable path wins over URL parsing. Otherwise only file: URLs are opened here,
             // and other protocols fall through to the classpath.
             if (file.canRead()) {
                 // we have a regular file -- no protocol associated
                 retVal = new InputSource(new FileInputStream(file));
             } else {
                 // A string that is not a valid URL throws here. The empty catch below turns that,
                 // and any failure to open, into "not found as a file".
                 URL url = new URL(entity);
                 String protocol = url.getProtocol();

                 if (protocol.equals("file")) {
                     // we have a file protocol.                 
                     retVal = new InputSource(url.openStream());    
                 }
             }
         } catch (Exception exc) {}
         
         // if retVal is null, we could not find the entity as a file.
         // Try to find it in the class path.
         if (retVal == null) {
             XMLMessagesJrf.finerEntityNotFoundAsFileCheckClassPath(entity);
             retVal = getClasspathEntity(entity);
         } else {
            XMLMessagesJrf.finerEntityFoundAsFile(entity);
         }
   
     }   
     return retVal;
   }

   /**
    * @param entity
    * @return InputSource
    */
   protected InputSource getClasspathEntity(String entity) {

     InputSource retVal = null;      
     InputStream inputStream = null;      
     if (entity != null) {

         // The context loader is tried first, then this class, then the system loader. With no
         // context loader, none of them is tried.
         ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
         if (classLoader != null) {
             inputStream = classLoader.getResourceAsStream(entity);
             
             // Try the current class classloader.
             if (inputStream == null) {
                 // Unlike the ClassLoader lookups, a name without a leading slash resolves
                 // relative to this class's package here.
                 inputStream = getClass().getResourceAsStream(entity);
             
                 // Finally, try the system classloader
                 if (inputStream == null) {
                     inputStream = 
                         ClassLoader.getSystemResourceAsStream(entity);
                 }
             }
         }
             
         if (inputStream != null) {
             // The stream belongs to the parser that receives this source and is not closed here.
             retVal = new InputSource(inputStream);    
             // we have a valid input source, return it.
             XMLMessagesJrf.finerEntityFoundInClasspath(entity);
               
         } else {
             XMLMessagesJrf.finerEntityNotFoundInClasspath(entity);
         }
   
     }   
     return retVal;
   }
   
   /**
    * Parses with the DOMParser rather than JAXP. The system id lets relative references resolve
    * against it. The stream is not closed here.
    */
   static final Document parse(InputStream is, String systemId) throws SAXException, 
   IOException, XMLParseException {

      final InputSource inputSource = new InputSource(is);
      inputSource.setSystemId(systemId);
      final DOMParser parser = new DOMParser();
      parser.parse(inputSource);
       
      return parser.getDocument();
   }
}
