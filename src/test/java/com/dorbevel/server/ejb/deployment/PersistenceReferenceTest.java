/*
 * Tests the persistence-context-ref and persistence-unit-ref deployment elements. Each is parsed
 * from a DOM element, written back as XML, parsed again and compared field by field. Writing the
 * reparsed copy must give the same text, so writeXML output is stable after one round. A last test
 * feeds malformed elements and expects the constructors to throw InstantiationException.
 */
package com.dorbevel.server.ejb.deployment;

import static org.junit.Assert.*;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizableJrf;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PersistenceReferenceTest {

    /**
     * Parses the string and returns its root element, the input the reference constructors take.
     */
    static Node parse(String xml) throws Exception {
        return XMLUtils.getJavaxDocument(new InputSource(new StringReader(xml)), null, false)
            .getDocumentElement();
    }

    /**
     * writeXML writes to a PrintWriter over a StringWriter; flushing before toString keeps
     * buffered output from being lost.
     */
    static String write(XMLizableJrf x) {
        StringWriter s = new StringWriter();
        PrintWriter w = new PrintWriter(s);
        x.writeXML(w, "  ");
        w.flush();
        return s.toString();
    }

    /**
     * A shared injection target naming class app.OrderBean and member em, appended to both kinds
     * of reference.
     */
    private static final String TARGET = "<injection-target><injection-target-class>app.OrderBean"
        + "</injection-target-class><injection-target-name>em</injection-target-name></injection-target>";

    @Test
    public void contextReferenceRoundTrip() throws Exception {
        // The input mixes in a comment, whitespace between elements and escaped characters; &amp;
        // and &lt; must come back as & and <.
        PersistenceContextReference ref = new PersistenceContextReference(parse(
            "<persistence-context-ref>\n <!-- orders -->\n <description>Orders &amp; &lt;lines&gt;</description>\n"
            + " <persistence-context-ref-name>persistence/orders</persistence-context-ref-name>\n"
            + " <persistence-unit-name>orders</persistence-unit-name>\n"
            + " <persistence-context-type>Extended</persistence-context-type>\n"
            + " <persistence-property><name>cache</name><value>on</value></persistence-property>\n"
            + " <persistence-property><name>fetch</name><value>lazy</value></persistence-property>\n"
            + TARGET + "\n</persistence-context-ref>"));
        // The text "Extended" maps to the EXTENDED constant.
        assertEquals(PersistenceContextReference.EXTENDED, ref.getUnitType());

        String written = write(ref);
        PersistenceContextReference again = new PersistenceContextReference(parse(written));
        assertEquals("Orders & <lines>", again.getDescription());
        assertEquals("persistence/orders", again.getName());
        assertEquals("orders", again.getUnitName());
        assertEquals(PersistenceContextReference.EXTENDED, again.getUnitType());
        // Comparing the property lists checks both name/value pairs after the round trip.
        assertEquals(ref.getProperties(), again.getProperties());
        assertEquals(2, again.getProperties().size());
        assertTrue(written, written.contains("<injection-target-class>app.OrderBean</injection-target-class>"));
        // Identical text from the reparsed copy shows that & and < are escaped once and unescaped
        // once.
        assertEquals(written, write(again));
    }

    @Test
    public void unitReferenceRoundTrip() throws Exception {
        PersistenceUnitReference ref = new PersistenceUnitReference(parse(
            "<persistence-unit-ref><persistence-unit-ref-name>persistence/emf</persistence-unit-ref-name>"
            + "<persistence-unit-name>orders</persistence-unit-name>" + TARGET + "</persistence-unit-ref>"));
        String written = write(ref);
        PersistenceUnitReference again = new PersistenceUnitReference(parse(written));
        assertEquals("persistence/emf", again.getName());
        assertEquals("orders", again.getUnitName());
        assertTrue(written, written.contains("<injection-target-name>em</injection-target-name>"));
        assertEquals(written, write(again));
    }

    @Test
    public void badReferencesAreRefused() throws Exception {
        // Each of these is expected to fail: one carries a mapped-name, one a context type of
        // NONE, and one lacks the ref-name.
        String[] bad = {
            "<persistence-context-ref><persistence-context-ref-name>a</persistence-context-ref-name><mapped-name>x</mapped-name></persistence-context-ref>",
            "<persistence-context-ref><persistence-context-ref-name>a</persistence-context-ref-name><persistence-context-type>NONE</persistence-context-type></persistence-context-ref>",
            "<persistence-context-ref><persistence-unit-name>u</persistence-unit-name></persistence-context-ref>",
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                new PersistenceContextReference(parse(bad[i]));
                fail(bad[i]);
            } catch (InstantiationException expected) {
            }
        }
        try {
            // A name made of a single space counts as blank and is refused.
            new PersistenceUnitReference(parse("<persistence-unit-ref><persistence-unit-ref-name> </persistence-unit-ref-name></persistence-unit-ref>"));
            fail();
        } catch (InstantiationException expected) {
        }
    }
}
