/*
 * Tests how EntityResolverUtil finds the entity resolver config and how
 * ConfiguredEntityResolverJrf maps public and system IDs to local DTD and schema files. The
 * locations tested are plain file paths, file URLs and class path resources. EntityResolverUtil
 * searches in this order: the given directory, then config/ under user.dir, then META-INF/ on the
 * context class loader's path. The tests change the thread's context class loader, the user.dir
 * property and the EntityResolverUtil singleton; restore puts them back after every test. Further
 * tests cover logging of missing and unreadable config files, and parsing with XMLUtils where the
 * resolver supplies a DTD entity and a schema default.
 */
package com.dorbevel.xml;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class EntityResolverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 builds a new instance for each test, so this captures the loader and working
     * directory as they were before that test changed them.
     */
    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    private final String userDir = System.getProperty("user.dir");

    @After
    public void restore() {
        Thread.currentThread().setContextClassLoader(loader);
        System.setProperty("user.dir", userDir);
        // Without the clear, the next test's init could find the resolver already built from this
        // test's config.
        EntityResolverUtil.clearSingleton();
    }

    private File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Creates the parent directories for nested names such as "dtd/cp.dtd".
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * Builds a config with one entity and omits the public-id or system-id element when that
     * argument is null. The XML comment sits between elements, so the reader has to skip over it.
     */
    private String config(String publicId, String systemId, String location) {
        return "<entity-resolver-config><!-- test -->\n <entity>\n"
            + (publicId == null ? "" : "  <public-id>" + publicId + "</public-id>\n")
            + (systemId == null ? "" : "  <system-id>" + systemId + "</system-id>\n")
            + "  <location>" + location + "</location>\n </entity>\n</entity-resolver-config>";
    }

    private static String firstLine(InputSource in) throws Exception {
        // Reads the byte stream with the platform charset and returns only the first line, which
        // is enough for the one-line test files.
        return new BufferedReader(new InputStreamReader(in.getByteStream())).readLine();
    }

    /** Puts dir on the class path through the thread's context class loader. */
    private void classPath(File dir) throws Exception {
        // The original loader is the parent, so every class and resource it already serves stays
        // visible.
        Thread.currentThread().setContextClassLoader(
            new URLClassLoader(new URL[] { dir.toURI().toURL() }, loader));
    }

    @Test
    public void resolvesByPublicIdSystemIdFileUrlAndClassPath() throws Exception {
        File dtd = write(tmp.getRoot(), "local.dtd", "<!-- local -->");
        File cp = tmp.newFolder("cp");
        write(cp, "dtd/cp.dtd", "<!-- from class path -->");
        classPath(cp);
        File dir = tmp.newFolder("cfg");
        write(dir, "entity-resolver-config.xml", "<entity-resolver-config>"
            + "<entity><public-id>-//T//DTD A//EN</public-id><location>" + dtd.getPath() + "</location></entity>"
            + "<entity><system-id>http://nowhere.invalid/b.dtd</system-id><location>" + dtd.toURI() + "</location></entity>"
            + "<entity><public-id>-//T//DTD C//EN</public-id><location>dtd/cp.dtd</location></entity>"
            + "</entity-resolver-config>");

        // init returns true when the config is found in the directory it is given.
        assertTrue(EntityResolverUtil.init(dir.getPath()));
        ConfiguredEntityResolverJrf r = EntityResolverUtil.getConfiguredEntityResolver();
        InputSource byPublic = r.resolveEntity("-//T//DTD A//EN", "http://nowhere.invalid/a.dtd");
        assertEquals("<!-- local -->", firstLine(byPublic));
        // The returned source keeps the system ID the parser asked for, not the local path it was
        // served from.
        assertEquals("http://nowhere.invalid/a.dtd", byPublic.getSystemId());
        assertEquals("<!-- local -->", firstLine(r.resolveEntity(null, "http://nowhere.invalid/b.dtd")));
        // The location "dtd/cp.dtd" is neither an absolute path nor a URL, so it is found as a
        // resource through the context class loader.
        assertEquals("<!-- from class path -->", firstLine(r.resolveEntity("-//T//DTD C//EN", null)));
        // An ID with no entry yields null, which leaves resolution to the parser's default.
        assertNull(r.resolveEntity("-//T//DTD Unknown//EN", "http://nowhere.invalid/unknown.dtd"));
    }

    @Test
    public void initFallsBackToWorkingDirectoryThenClassPath() throws Exception {
        File dtd = write(tmp.getRoot(), "local.dtd", "x");
        File cwd = tmp.newFolder("cwd");
        write(cwd, "config/entity-resolver-config.xml", config("-//T//CWD//EN", null, dtd.getPath()));
        System.setProperty("user.dir", cwd.getPath());
        // The given directory does not exist, so the config under user.dir/config is used and init
        // still reports true.
        assertTrue(EntityResolverUtil.init(tmp.getRoot() + "/missing"));
        assertNotNull(EntityResolverUtil.getConfiguredEntityResolver().resolveEntity("-//T//CWD//EN", null));

        EntityResolverUtil.clearSingleton();
        System.setProperty("user.dir", tmp.getRoot().getPath());
        File cp = tmp.newFolder("cp");
        write(cp, "META-INF/entity-resolver-config.xml", config(null, "urn:cp", dtd.getPath()));
        classPath(cp);
        // user.dir now points at the temp root, which has no config directory, so only the
        // META-INF copy on the class path is found; init then reports false even though a resolver
        // is built.
        assertFalse(EntityResolverUtil.init(tmp.getRoot() + "/missing"));
        ConfiguredEntityResolverJrf r = EntityResolverUtil.getConfiguredEntityResolver();
        assertNotNull(r.resolveEntity(null, "urn:cp"));
        // The working-directory entry is gone, which shows the class path config replaced it
        // rather than being merged with it.
        assertNull(r.resolveEntity("-//T//CWD//EN", null));

        EntityResolverUtil.clearSingleton();
        File dir = tmp.newFolder("malformed");
        write(dir, "entity-resolver-config.xml", "<entity-resolver-config><entity>");
        // A truncated config in the given directory does not parse, so init reports false and
        // falls back to the class path config still on the context loader.
        assertFalse(EntityResolverUtil.init(dir.getPath()));
        assertNotNull(EntityResolverUtil.getConfiguredEntityResolver().resolveEntity(null, "urn:cp"));
    }

    @Test
    public void missingAndUnreadableConfigsAreLogged() throws Exception {
        final List messages = new ArrayList();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                // formatMessage substitutes the record's parameters, so the assertions below can
                // compare whole sentences.
                messages.add(new SimpleFormatter().formatMessage(record));
            }
            public void flush() { }
            public void close() { }
        };
        Logger logger = Logger.getLogger("oracle.j2ee.xml");
        logger.addHandler(handler);
        try {
            String missing = tmp.getRoot() + "/none.xml";
            // The constructor logs the missing file and returns normally; nothing else is checked
            // on this instance.
            new ConfiguredEntityResolverJrf(missing);
            // The config names a DTD whose jar: URL cannot be opened: an IOException while reading.
            File plain = write(tmp.getRoot(), "plain.txt", "not a jar");
            File unreadable = write(tmp.getRoot(), "bad.xml", "<!DOCTYPE e SYSTEM \"jar:"
                + plain.toURI() + "!/e.dtd\"><entity-resolver-config/>");
            new ConfiguredEntityResolverJrf(unreadable.getPath());
            assertTrue(messages.toString(), messages.contains(
                "Entity Resolver config file " + missing + " not found. This error will prohibit XML validation"));
            assertTrue(messages.toString(), messages.contains(
                "IOException happened reading " + unreadable.getPath() + " . Ensure this file is readable"));
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    public void descriptorParsedWithConfiguredResolver() throws Exception {
        // The DTD declares the entity unit as "orders", so the document text can become "orders"
        // only if the public ID is resolved to this file.
        File dtd = write(tmp.getRoot(), "refs.dtd", "<!ENTITY unit \"orders\">");
        File xsd = write(tmp.getRoot(), "refs.xsd",
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:refs'>"
            + "<xs:element name='refs'><xs:complexType><xs:attribute name='version' default='3.0'/>"
            + "</xs:complexType></xs:element></xs:schema>");
        File cfg = write(tmp.getRoot(), "cfg.xml", "<entity-resolver-config>"
            + "<entity><public-id>-//T//DTD Refs//EN</public-id><location>" + dtd + "</location></entity>"
            + "<entity><system-id>http://nowhere.invalid/refs.xsd</system-id><location>" + xsd + "</location></entity>"
            + "</entity-resolver-config>");
        ConfiguredEntityResolverJrf r = new ConfiguredEntityResolverJrf(cfg.getPath());

        Document doc = XMLUtils.getJavaxDocument(new InputSource(new StringReader(
            "<!DOCTYPE u PUBLIC '-//T//DTD Refs//EN' 'http://nowhere.invalid/refs.dtd'><u>&unit;</u>")), r, false);
        assertEquals("orders", XMLUtils.getStringValue(doc.getDocumentElement()));

        String refs = "<refs xmlns='urn:refs' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
            + " xsi:schemaLocation='urn:refs http://nowhere.invalid/refs.xsd'/>";
        // With validation on, the schema location points at a host that is never reached. The
        // resolver supplies the local XSD, and the version attribute the document omits is filled
        // with the schema default "3.0".
        doc = XMLUtils.getJavaxDocument(new InputSource(new StringReader(refs)), r, true);
        assertEquals("3.0", doc.getDocumentElement().getAttribute("version"));
    }
}
