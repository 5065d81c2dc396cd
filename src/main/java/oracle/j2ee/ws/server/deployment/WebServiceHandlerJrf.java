/*
 * Turns one handler element of a web-service deployment descriptor DOM into plain values: handler
 * name, handler class, init parameters, SOAP header QNames, SOAP roles and port names. The
 * constructor walks the element's direct children once and fills the fields. postInit must be
 * called afterwards to reject a handler that lacks a name or a class. SOAP headers come either as
 * prefixed text resolved against namespace declarations, or as nested namespaceURI/localpart
 * children. The getters hand out the internal collections themselves.
 */
package oracle.j2ee.ws.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceHandlerJrf {
	/**
	 * Sets drop duplicate values, so repeating the same port-name, role or header in the
	 * descriptor stores it once.
	 */
	private Collection portNames = new HashSet();
	private Collection soapHeaders = new HashSet();
	private Collection soapRoles = new HashSet();
	private Map initParams = new HashMap();

	/**
	 * Created lazily by setXmlNamespace; holds prefix-to-URI pairs read from header elements' own
	 * xmlns attributes and keeps them across headers.
	 */
	private Map xmlNamespace;

	private String handlerClass = null;
	private String handlerName = null;

	/**
	 * Parsing happens here but nothing is checked; call postInit before relying on getHandlerName
	 * or getHandlerClass.
	 */
	public WebServiceHandlerJrf(Node node) {
		parseAssemblyNode(node);
	}

	public void postInit() throws InstantiationException {
		if (getHandlerName() == null) {
			throw new InstantiationException("handler-name tag is missing from handler group");
		}
		if (getHandlerClass() == null) {
			throw new InstantiationException("handler-class tag is missing from handler group");
		}
	}

	private void parseAssemblyNode(Node handlerNode) {
		// The handler node must have a parent; its name is read only to decide how port-name
		// children are treated.
		String parentName = handlerNode.getParentNode().getNodeName(); 
		NodeList nodes = handlerNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();
			if (!XMLUtils.isCommentOrID(name)) {

				// A repeated handler-name or handler-class child overwrites the earlier value, so
				// the last one wins.
				if (name.equals("handler-name")) {
					this.handlerName = XMLUtils.getStringValue(node);
				} else if (name.equals("handler-class")) {
					this.handlerClass = XMLUtils.getStringValue(node);
				} else if (name.equals("init-param")) {
					parseInitParam(node);
				} else if (name.equals("soap-header")) {
					String value = XMLUtils.getStringValue(node);
					// Non-empty text means the prefixed form such as "ns1:Auth". Empty text means
					// the header is spelled out with namespaceURI/localpart child elements.
					if (value.length() != 0) {
						this.soapHeaders.add(getSoapHeader(node, value));
					} else {
						parseSoapHeader(node);
					}
				} else if (name.equals("soap-role")) {
					this.soapRoles.add(XMLUtils.getStringValue(node));

				} else if (name.equals("port-name")) {
					// Under a port-component parent a port-name child only prints a warning and is
					// not stored.
					if(parentName.equals("port-component")){
						System.out.println("warn:tag <port-name> is not expected inside group handler in webservices.xml "); 
					}else{
						this.portNames.add(XMLUtils.getStringValue(node));
					}
				} 
			}
		}
	}

	/**
	 * Splits at the first colon: "ns1:Auth" gives prefix "ns1" and local part "Auth", while "Auth"
	 * gives prefix "" and local part "Auth".
	 */
	private QName getSoapHeader(Node headerNode, String prefixedName) {
		String prefix = "";
		String localPart = prefixedName;
		QName soapHeader = null;

		if (prefixedName.indexOf(":") != -1) {
			prefix = prefixedName.substring(0, prefixedName.indexOf(":"));
			localPart = prefixedName.substring(prefixedName.indexOf(":") + 1);
		} 
		if (headerNode instanceof XMLNode) {
			XMLElement element = (XMLElement) headerNode;
			String nsName = element.resolveNamespacePrefix(prefix);
			soapHeader = new QName(nsName, localPart);
		} else {        
			parseNodeAttributes(headerNode);
			// An undeclared prefix yields a null URI once the map exists, and QName turns a null
			// namespace URI into the empty namespace.
			soapHeader = new QName(getXmlNamespace(prefix), localPart);
		}
		return soapHeader;
	}

	/**
	 * Each param-value is stored under the most recent param-name, and a repeated name overwrites
	 * the earlier value. A param-value seen before any param-name is stored under a null key.
	 */
	private void parseInitParam(Node initParamNode) {
		NodeList nodes = initParamNode.getChildNodes();
		String paramName = null;
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();
			String value = node.getNodeValue();
			if (!XMLUtils.isCommentOrID(name)) {
				if (name.equals("param-name")) {
					paramName = XMLUtils.getStringValue(node);
				} else if (name.equals("param-value")) {
					value = XMLUtils.getStringValue(node);
					this.initParams.put(paramName, value);
				} 
			}
		}
	}

	/**
	 * A namespaceURI applies to every localpart that follows it until the next namespaceURI.
	 * Example: namespaceURI "urn:a" then localparts "X" and "Y" add {urn:a}X and {urn:a}Y. Without
	 * a namespaceURI the namespace is "".
	 */
	private void parseSoapHeader(Node soapHeaderNode) {
		NodeList nodes = soapHeaderNode.getChildNodes();
		String namespaceUri = "";
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();
			String value = node.getNodeValue();
			if (!XMLUtils.isCommentOrID(name)) {
				if (name.equals("namespaceURI")) {
					value = XMLUtils.getStringValue(node);
					namespaceUri = value;
				} else if (name.equals("localpart")) {
					value = XMLUtils.getStringValue(node);
					QName soapHeader = new QName(namespaceUri, value);
					this.soapHeaders.add(soapHeader);
				} 
			}
		}
	}

	public String getHandlerClass() { 
		return this.handlerClass; 
	}

	public String getHandlerName() { 
		return this.handlerName; 
	}

	/**
	 * Returns the live map, not a copy, so changes by callers alter this handler's state.
	 */
	public Map getInitParams() { 
		return this.initParams; 
	}

	public Collection getSoapHeaders() { 
		return this.soapHeaders; 
	}

	public Collection getSoapRoles() { 
		return this.soapRoles; 
	}

	public Collection getPortNames() {
		return this.portNames; 
	}

	/**
	 * "xmlns:p" registers prefix "p", and a plain "xmlns" registers the default prefix "". Other
	 * attributes are ignored.
	 */
	private void parseNodeAttributes(Node node) {
		NamedNodeMap map = node.getAttributes();
		if (map == null) { 
			return;
		}
		int length = map.getLength();
		for (int i = 0; i < length; i++) {
			Node item = map.item(i);
			String name = item.getNodeName();
			String value = item.getNodeValue();
			if (name.startsWith("xmlns:")) {
				name = name.substring(name.indexOf(":") + 1);
				setXmlNamespace(name, value);
			} else if (name.startsWith("xmlns")) {
				name = "";
				setXmlNamespace(name, value);
			} 
		} 
	}

	private void setXmlNamespace(String prefix, String namespaceUri) {
		if (this.xmlNamespace == null) {
			this.xmlNamespace = new HashMap();
		}
		this.xmlNamespace.put(prefix, namespaceUri);
	}

	/**
	 * Returns "" when no declaration has been recorded yet, but null for an unknown prefix once
	 * any declaration exists.
	 */
	private String getXmlNamespace(String prefix) {
		if (this.xmlNamespace == null) {
			return "";
		} else {
			return (String) this.xmlNamespace.get(prefix);
		}
	}

	/**
	 * Debug listing; init-param keys and values are printed through toString, so they must be
	 * non-null here.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n[debug]\tHandler name = " + this.handlerName);
		sb.append("\n[debug]\tHandler class name = " + this.handlerClass);

		for (Iterator initParamIterator = getInitParams().entrySet().iterator(); initParamIterator.hasNext();) {
			Map.Entry me = (Map.Entry) initParamIterator.next();
			sb.append("\n[debug]\tInit param: name= " + me.getKey().toString() + "    value= " + me.getValue().toString());
		}
		for (Iterator headerIterator = getSoapHeaders().iterator(); headerIterator.hasNext();) {
			sb.append("\n[debug]\tSOAP Header QName =" + headerIterator.next().toString());
		}

		for (Iterator roleIterator = getSoapRoles().iterator(); roleIterator.hasNext();) {
			sb.append("\n[debug]\tSOAP Role  =" + roleIterator.next());
		}

		for (Iterator portIterator = getPortNames().iterator(); portIterator.hasNext();) {
			sb.append("\n[debug]\tPort name  =" + portIterator.next());
		}
		return sb.toString();
	}

}
