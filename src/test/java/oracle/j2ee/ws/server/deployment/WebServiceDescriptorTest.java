/*
 * Parses web service deployment descriptors with ServiceRefPortInfo and WebServiceHandlerJrf. A
 * port component reference is read from its standard element and from the extra port-info element.
 * It is then written back with writeXML and parsed again, so the round trip keeps names,
 * properties, WSDL port and the raw runtime configuration. postInit is where required elements are
 * checked, so incomplete descriptors fail there with InstantiationException. Handler tests cover
 * both written forms of SOAP headers and how repeated values are merged.
 */
package oracle.j2ee.ws.server.deployment;

import static org.junit.Assert.*;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WebServiceDescriptorTest {

    /**
     * Parses without an entity resolver and without validation, so the test markup needs no DTD or
     * schema.
     */
    static Element parse(String xml) throws Exception {
        return XMLUtils.getJavaxDocument(new InputSource(new StringReader(xml)), null, false)
            .getDocumentElement();
    }

    static Node firstElement(Element parent, String name) {
        // The first descendant with that tag name, or null when there is none.
        return parent.getElementsByTagName(name).item(0);
    }

    @Test
    public void serviceRefPortInfoParsedAndWritten() throws Exception {
        ServiceRefPortInfo port = new ServiceRefPortInfo(parse(
            "<port-component-ref>\n <!-- c -->\n <service-endpoint-interface>app.Quote</service-endpoint-interface>\n"
            + " <port-component-link>QuotePort</port-component-link>\n</port-component-ref>"));
        assertEquals("QuotePort", port.getPortComponentLinkName());
        port.parseProprietaryNode(parse(
            "<port-info>\n <wsdl-port namespaceURI='urn:q' localpart='QuotePort'/>\n"
            + " <stub-property><name>endpoint</name><value>http://h/q?a=1&amp;b=2</value></stub-property>\n"
            + " <call-property><name>timeout</name><value>30</value></call-property>\n"
            + " <call-property><name>timeout</name><value>60</value></call-property>\n"
            + " <runtime enabled='true'><security/></runtime>\n</port-info>"));
        port.postInit();

        StringWriter s = new StringWriter();
        // Written with an empty indent; the output is read back through parseProprietaryNode
        // alone, so it must also carry the endpoint interface taken from the standard element.
        port.writeXML(new PrintWriter(s, true), "");
        ServiceRefPortInfo again = new ServiceRefPortInfo();
        again.parseProprietaryNode(parse(s.toString()));
        again.postInit();
        assertEquals("app.Quote", again.getServiceEndpointInterface());
        assertEquals(new QName("urn:q", "QuotePort"), again.getWsdlPort());
        // The &amp; written in the source comes back as a single &, so the value was escaped again
        // on the way out.
        assertEquals("http://h/q?a=1&b=2", again.getStubPropertyValue("endpoint"));
        assertEquals(1, again.getCallProperties().size());
        // Two call properties named timeout leave a single entry holding the later value, "60".
        assertEquals("60", again.getCallPropertyByName("timeout").getValue());
        Element runtime = (Element) again.getWsmConfig().getFirstChild();
        assertEquals("true", runtime.getAttribute("enabled"));
        assertEquals("security", runtime.getElementsByTagName("security").item(0).getNodeName());

        try {
            // Without a service-endpoint-interface element, postInit refuses the descriptor.
            new ServiceRefPortInfo(parse("<port-component-ref><port-component-link>P</port-component-link></port-component-ref>")).postInit();
            fail();
        } catch (InstantiationException expected) {
        }
    }

    @Test
    public void wsmConfigWithMarkupCharactersIsRewrittenWellFormed() throws Exception {
        ServiceRefPortInfo port = new ServiceRefPortInfo();
        // The operations name holds & and quotes and the text holds < and &; after writing and
        // parsing again, both must read back as the same characters.
        port.parseProprietaryNode(parse("<port-info><operations name='a&amp;b &quot;c&quot;'>"
            + "<operation>x &lt; y &amp; z</operation></operations></port-info>"));
        StringWriter s = new StringWriter();
        port.writeXML(new PrintWriter(s, true), "");
        ServiceRefPortInfo again = new ServiceRefPortInfo();
        again.parseProprietaryNode(parse(s.toString()));
        Element operations = (Element) again.getWsmConfig().getFirstChild();
        assertEquals("a&b \"c\"", operations.getAttribute("name"));
        assertEquals("x < y & z", operations.getElementsByTagName("operation").item(0).getTextContent().trim());
    }

    @Test
    public void propertyGivenAgainCanBeRemoved() throws Exception {
        ServiceRefPortInfo port = new ServiceRefPortInfo();
        port.addStubProperty("endpoint", "http://h/a");
        port.addStubProperty("endpoint", "http://h/b");
        // The endpoint was added twice but kept as one entry, so a single remove leaves none.
        port.removeStubProperty(port.getStubPropertyByName("endpoint"));
        assertFalse(port.hasStubProperty("endpoint"));
        port.parseProprietaryNode(parse("<port-info><call-property><name>timeout</name><value>30</value></call-property>"
            + "<call-property><name>timeout</name><value>60</value></call-property></port-info>"));
        port.removeCallProperty(port.getCallPropertyByName("timeout"));
        assertFalse(port.hasCallProperty("timeout"));
    }

    @Test
    public void handlerParsed() throws Exception {
        // Shows both SOAP header forms: the prefixed text "ns:Trace" resolved through its xmlns
        // declaration, and namespaceURI with several localpart children, each giving one QName.
        Element ref = parse("<service-ref><handler>\n"
            + " <handler-name>audit</handler-name><handler-class>app.AuditHandler</handler-class>\n"
            + " <init-param><param-name>level</param-name><param-value>high</param-value></init-param>\n"
            + " <soap-header xmlns:ns='urn:h'>ns:Trace</soap-header>\n"
            + " <soap-header>\n  <namespaceURI>urn:s</namespaceURI><localpart>A</localpart><localpart>B</localpart>\n </soap-header>\n"
            + " <soap-role>next</soap-role><soap-role>next</soap-role>\n"
            + " <port-name>QuotePort</port-name>\n</handler></service-ref>");
        WebServiceHandlerJrf h = new WebServiceHandlerJrf(firstElement(ref, "handler"));
        h.postInit();
        assertEquals("audit", h.getHandlerName());
        assertEquals("app.AuditHandler", h.getHandlerClass());
        assertEquals("high", h.getInitParams().get("level"));
        assertEquals(new HashSet(Arrays.asList(new QName[] {
            new QName("urn:h", "Trace"), new QName("urn:s", "A"), new QName("urn:s", "B") })),
            h.getSoapHeaders());
        // The repeated soap-role "next" collapses into one set entry.
        assertEquals(new HashSet(Arrays.asList(new String[] { "next" })), h.getSoapRoles());
        assertEquals(new HashSet(Arrays.asList(new String[] { "QuotePort" })), h.getPortNames());
    }

    @Test
    public void handlerRules() throws Exception {
        WebServiceHandlerJrf h = new WebServiceHandlerJrf(firstElement(parse(
            "<port-component><handler><handler-name>a</handler-name><handler-class>C</handler-class>"
            + "<port-name>P</port-name></handler></port-component>"), "handler"));
        // The handler sits under port-component, not service-ref, and there its port-name is not
        // collected.
        assertTrue(h.getPortNames().isEmpty());
        // Each fragment leaves out one required element, the handler name in the first and the
        // class in the second, so postInit must throw for both.
        String[] incomplete = { "<handler-class>C</handler-class>", "<handler-name>a</handler-name>" };
        for (int i = 0; i < incomplete.length; i++) {
            try {
                new WebServiceHandlerJrf(firstElement(parse(
                    "<service-ref><handler>" + incomplete[i] + "</handler></service-ref>"), "handler")).postInit();
                fail(incomplete[i]);
            } catch (InstantiationException expected) {
            }
        }
    }
}
