/*
 * Holds the per-port settings of a service reference and writes them back as XML. The constructor
 * reads the standard port element, taking the service endpoint interface and port component link;
 * parseProprietaryNode then adds a WSDL port, call and stub properties, and deep copies of runtime
 * and operations elements. postInit rejects a port that still has no service endpoint interface.
 * Call and stub properties are Map.Entry name/value pairs kept in sets, and the add methods keep
 * each name unique within its set. writeXML emits only the proprietary port-info element: the WSDL
 * port, the endpoint interface, both property sets and the copied configuration.
 */
package oracle.j2ee.ws.server.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizableJrf;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceRefPortInfo implements XMLizableJrf {

    /**
     * Created on first use by appendToWsmConfig as an unattached "port" element owned by the
     * document of the first node added; only its element children are written out.
     */
    private Element wsmConfig;
    private Object m_runtimeData;
    
    private QName wsdlPort;
    /**
     * HashSet equality of Map.Entry uses both key and value, so the set alone would allow two
     * entries with the same name; addCallProperty and addStubProperty keep names unique.
     */
    private Set callProperties = new HashSet();
    private Set stubProperties = new HashSet();
    private String portComponentLinkName;
    private String serviceEndpointInterfaceName;
    
    
    ServiceRefPortInfo(){}
    
     /**
      * Only direct children are read, skipping any that XMLUtils.isCommentOrID matches; unknown
      * children are ignored and a repeated tag overwrites the earlier value.
      */
     ServiceRefPortInfo(Node parent) throws InstantiationException {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String name = node.getNodeName();
            if (!XMLUtils.isCommentOrID(name))
            parseNode(name, node);

        }
    }
    
    /**
     * The interface may come from the constructor, parseProprietaryNode or the setter; if none of
     * them set it, this throws.
     */
    public void postInit() throws InstantiationException { 
        if (this.getServiceEndpointInterface() == null)
            throw new InstantiationException(
            "service-endpoint-interface tag is missing from port-component-ref group ");
    }
    
    private void parseNode(String name, Node node) {
        if (name.equals("service-endpoint-interface"))
            this.setServiceEndpointInterface(XMLUtils.getStringValue(node));
        else if (name.equals("port-component-link"))
            this.portComponentLinkName = XMLUtils.getStringValue(node);
    }
    
    
    /**
     * A service-endpoint-interface here replaces any value read by the constructor; wsdl-port
     * takes its namespace and local part from attributes, not from text.
     */
    void parseProprietaryNode(Node parent) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String name = node.getNodeName();
            if (!XMLUtils.isCommentOrID(name))
            if (name.equals("wsdl-port")) {
                setWsdlPort(new QName(XMLUtils.getNodeAttribute(node, "namespaceURI"), XMLUtils.getNodeAttribute(node, "localpart")));
            }
            else if (name.equals("service-endpoint-interface"))
                 setServiceEndpointInterface(XMLUtils.getStringValue(node));
            else if (name.equals("call-property"))
                 parseProperty("call-property", node);
            else if (name.equals("stub-property"))
                 parseProperty("stub-property", node);
            else if ((name.equals("runtime"))||(name.equals("operations")))
                appendToWsmConfig(node);
        }
    }
    
    /**
     * The node is deep-cloned, so its own document is never changed; later calls add to the same
     * wrapper.
     */
    private void appendToWsmConfig(Node node) {
        if (wsmConfig == null)
            wsmConfig = node.getOwnerDocument().createElement("port");
        wsmConfig.appendChild(node.cloneNode(true));
    }

    /**
     * Each value is paired with the most recent name seen before it, and a value before any name
     * is dropped. For name a, value 1, value 2, the second value reuses a and replaces the first,
     * so the property ends as a=2.
     */
    private void parseProperty(String type, Node parent) {
        NodeList nodes = parent.getChildNodes();
        String paramName = null;
        String paramValue = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String name = node.getNodeName();
            if (!XMLUtils.isCommentOrID(name))
            if (name.equals("name")) {
                paramName = XMLUtils.getStringValue(node);
            }
            else if (name.equals("value") && paramName != null) {
                 paramValue = XMLUtils.getStringValue(node);
                 // The single-entry HashMap only serves to build a Map.Entry whose setValue works
                 // when a later pair with the same name updates it.
                 Map nvPair = new HashMap();
                 nvPair.put(paramName, paramValue);
                 if (type.equals("call-property"))
                    addCallProperty((Map.Entry)nvPair.entrySet().iterator().next());
                 else if (type.equals("stub-property"))
                    addStubProperty((Map.Entry)nvPair.entrySet().iterator().next());
            }
        }
    }
    
    
    /**
     * Nothing is written unless there is at least one property or copied configuration, so a port
     * with only a WSDL port or interface produces no output. Properties appear in HashSet
     * iteration order, not input order.
     */
    public void writeXML(PrintWriter out, String indention) {
        if (!stubProperties.isEmpty() ||!callProperties.isEmpty() || hasWsmConfig()) {
            
            out.println(indention + "<port-info>");
            if (hasWsdlPort()) {
                out.println(indention + "\t<wsdl-port namespaceURI=\"" +
                    XMLUtils.encode(getWsdlPort().getNamespaceURI()) + 
                    "\" localpart=\"" +
                    XMLUtils.encode(getWsdlPort().getLocalPart()) + "\"/>");
            }
            
            if (hasServiceEndpointInterface())
                out.println(indention + "\t<service-endpoint-interface>" +
                    getServiceEndpointInterface() +
                    "</service-endpoint-interface>");


            if (stubProperties != null) {
                
                for (Iterator it = stubProperties.iterator(); it.hasNext();) {
                    out.println(indention + "\t<stub-property>");
                    Map.Entry entry = (Map.Entry)it.next();
                    out.println(indention + "\t\t<name>" +
                        XMLUtils.encode((String)entry.getKey()) +
                        "</name>");
                    out.println(indention + "\t\t<value>" +
                        XMLUtils.encode((String)entry.getValue()) +
                        "</value>");
                    out.println(indention + "\t</stub-property>");
                }
            }
            if (callProperties != null) {
                
                for (Iterator it = callProperties.iterator(); it.hasNext();) {
                    out.println(indention + "\t<call-property>");
                    Map.Entry entry = (Map.Entry)it.next();
                    out.println(indention + "\t\t<name>" +
                        XMLUtils.encode((String)entry.getKey()) +
                        "</name>");
                    out.println(indention + "\t\t<value>" +
                        XMLUtils.encode((String)entry.getValue()) +
                        "</value>");
                    out.println(indention + "\t</call-property>");
                }
            }
            // Copied configuration is printed at a fixed depth of four tabs, regardless of the
            // indention argument.
            if (wsmConfig != null) {
                NodeList child = wsmConfig.getChildNodes();
                for (int i = 0; i < child.getLength(); i++) {
                    Node node = child.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE)
                        printElement((Element)node, out, 4);
                }
            }
            // Both sets are assigned at declaration and never reassigned here, so whenever the
            // opening tag was written the closing tag is written too.
            if (this.hasWsdlPort() || stubProperties != null ||
                callProperties != null)
                out.println(indention + "</port-info>");
        }
    }
    
    /**
     * Attribute values and text are printed XML-encoded, and text is printed next to the tags.
     */
    private void printElement(Element source, PrintWriter out, int indentLevel) {
        // Each level adds one tab, and child elements are printed one level deeper than their
        // parent.
        String thisIndent = "";
        for (int thisIndentLevel = indentLevel; thisIndentLevel > 0;
             thisIndentLevel--) {
            thisIndent = thisIndent + "\t";
        }
        out.print(thisIndent + "<" + source.getTagName());
        NamedNodeMap attr = source.getAttributes();
        for (int attrIndex = 0; attrIndex < attr.getLength(); attrIndex++) {
            out.print(" ");
            out.print(attr.item(attrIndex).getNodeName() + "=\"" +
                XMLUtils.encode(attr.item(attrIndex).getNodeValue()) + "\"");
        }
        // Any child, even a whitespace text node, selects the open-and-close form. For a level-4
        // element b holding only the text x, the output is four tabs then <b> on one line, then x,
        // four tabs and </b> on the next.
        if (source.hasChildNodes()) {
            out.print(">\n");
            boolean hasElementChild = false;
            NodeList list = source.getChildNodes();
            for (int childIndex = 0; childIndex < list.getLength();
                 childIndex++) {
                if (list.item(childIndex).getNodeType() == Node.ELEMENT_NODE)
                    hasElementChild = true;
            }
            // Text content is only printed for elements without element children
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                    printElement((Element)node, out, indentLevel + 1);
                else if ((node.getNodeType() == Node.TEXT_NODE) &&
                         (!hasElementChild))
                    out.print(XMLUtils.encode(node.getNodeValue()));
            }
            out.println(thisIndent + "</" + source.getTagName() + ">");
        } else
            out.print("/>\n");
    }

    public Object getRuntimeData() {
        return m_runtimeData;
    }
    
    public void setRuntimeData(Object runtimeData){
        m_runtimeData = runtimeData;
    }

    public boolean hasWsmConfig() {
        return wsmConfig != null;
    }

    public Element getWsmConfig() {
        return wsmConfig;
    }
    
    public void setWsmConfig(Element wsmConfig) {
        this.wsmConfig = wsmConfig;
    }


    public boolean hasServiceEndpointInterface() {
        return serviceEndpointInterfaceName != null;
    }

    public void setServiceEndpointInterface(String sei) {
        this.serviceEndpointInterfaceName = sei;
    }

    public String getServiceEndpointInterface() {
        return serviceEndpointInterfaceName;
    }

    public boolean hasPortComponentLinkName() {
        return portComponentLinkName != null;
    }

    public String getPortComponentLinkName() {
        return portComponentLinkName;
    }

    public boolean hasWsdlPort() { return wsdlPort != null; }
    
    public void setWsdlPort(QName port) {
        this.wsdlPort = port;
    }

    public QName getWsdlPort() {
        return wsdlPort;
    }

    public Set getStubProperties() { return stubProperties; }
    
    public boolean hasStubProperty(String name){
        return getStubPropertyValue(name) != null;
    }
    
    /**
     * Returns the value of the first entry whose name matches, or null. A stored null value also
     * gives null, so hasStubProperty reports false for it.
     */
    public String getStubPropertyValue(String name){
        String value = null;
        
        Iterator iter = stubProperties.iterator();
        while (iter.hasNext()) {
            Map.Entry next = (Map.Entry)iter.next();
            // A null name never matches an entry.
            if (next.getKey().equals(name)) {
                value = (String)next.getValue();
                break;
            }
        }
        return value;
    }

    public Map.Entry getStubPropertyByName(String name){
        Map.Entry prop = null;
        
        Iterator iter = stubProperties.iterator();
        while (iter.hasNext()) {
            Map.Entry next = (Map.Entry)iter.next();
            if (next.getKey().equals(name)) {
                prop = next;
                break;
            }
        }
        return prop;
    }

    public void addStubProperty(Map.Entry property){
        // Names are unique within the set: an existing entry with the same key keeps its identity
        // and only takes the new value; it is taken out while its hash changes.
        Map.Entry prop = getStubPropertyByName((String)property.getKey());
        if (prop != null) {
            stubProperties.remove(prop);
            prop.setValue(property.getValue());
            stubProperties.add(prop);
        } else {
            stubProperties.add(property);
        }
    }
    /**
     * The name only checks presence; the set then removes the passed entry, which matches a stored
     * one only when both name and value are equal, so a stale value leaves the set unchanged.
     */
    public void removeStubProperty(Map.Entry property){
        Map.Entry prop = getStubPropertyByName((String)property.getKey());
        if (prop != null) {
            stubProperties.remove(property);
        }
    }

    /**
     * Wraps the pair in an entry and follows the same replace-by-name rule as the entry form.
     */
    public void addStubProperty(String name, String value){
             Map nvPair = new HashMap();
             nvPair.put(name, value);
             addStubProperty((Map.Entry)nvPair.entrySet().iterator().next());
        }

    public Set getCallProperties() { return callProperties; }
    public boolean hasCallProperty(String name){
        return getCallPropertyByName(name) != null;
    }
    
    /**
     * Works like getStubPropertyByName over the call properties, returning the first entry with an
     * equal name or null.
     */
    public Map.Entry getCallPropertyByName(String name){
        Map.Entry prop = null;
        
        Iterator iter = callProperties.iterator();
        while (iter.hasNext()) {
            Map.Entry next = (Map.Entry)iter.next();
            if (next.getKey().equals(name)) {
                prop = next;
                break;
            }
        }
        return prop;
    }

    /**
     * Same rule as addStubProperty: an existing entry is taken out, given the new value and put
     * back.
     */
    public void addCallProperty(Map.Entry property){
        Map.Entry prop = getCallPropertyByName((String)property.getKey());
        if (prop != null) {
            callProperties.remove(prop);
            prop.setValue(property.getValue());
            callProperties.add(prop);
        } else {
            callProperties.add(property);
        }
    }

    /**
     * As with stub properties, removal succeeds only when the passed entry equals the stored one
     * in both name and value.
     */
    public void removeCallProperty(Map.Entry property){
        Map.Entry prop = getCallPropertyByName((String)property.getKey());
        if (prop != null) {
            callProperties.remove(property);
        }
    }

    /**
     * Builds debug lines; an unset interface or link prints as null, and properties follow set
     * iteration order.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("\n[debug]\t\t SEI               = " + this.serviceEndpointInterfaceName);
        sb.append("\n[debug]\t\t portComponentLink = " + this.portComponentLinkName);
        if (wsdlPort != null)
            sb.append("\n[debug]\t\t wsdl-port         = " + this.wsdlPort);

        Iterator itr = callProperties.iterator();
        while (itr.hasNext()){
          Map.Entry calls = (Map.Entry)itr.next();
          sb.append("\n[debug]\t\t  Call props : name =" + calls.getKey() + ":value =" + calls.getValue());
        }
      
        Iterator stubItr = stubProperties.iterator();
        while (stubItr.hasNext()){
          Map.Entry stubs = (Map.Entry)stubItr.next();
          sb.append("\n[debug]\t\t  Stub props : name =" + stubs.getKey() + ":value =" + stubs.getValue());
        }

      return sb.toString();  
    }
}
