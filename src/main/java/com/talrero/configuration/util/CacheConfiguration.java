package com.talrero.configuration.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Contains convenience methods for dealing with Coherence's cluster configuration XML.
 * 
 */
public class CacheConfiguration {

	/**
	 * These are live nodes of the document, so the setters edit it directly and toXML writes their
	 * current values.
	 */
	private Element port;
	private Element address;
	private Element localPort;
	private Element clusterName;
	private Element ttl;
	private Document document;
	private static final String DTD_PREFIX = "http://www.tangosol.com/dtd/coherence";
	private static final String DTD_EXTENSION = ".dtd";
	/**
	 * Static: every instance reads the value left by the most recent getClusterNameElement call,
	 * and fromXML resets it to true first.
	 */
	private static boolean memberIdWasPresent = true;

	private CacheConfiguration(Document document, Element address, Element port, Element localPort, Element ttl, Element clusterName) {
		this.document = document;
		this.address = address;
		this.port = port;
		this.localPort = localPort;
		this.clusterName = clusterName;
		this.ttl = ttl;
		// The fallback finds or creates the element and also updates the static flag.
		if (clusterName == null) {
			this.clusterName = getClusterNameElement(document);
		}
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address.getTextContent();
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address.setTextContent(address);
	}

	/**
	 * @return the port
	 */
	public long getPort() {
		// Text must be a bare number. " 8088 " with spaces throws NumberFormatException, and a
		// missing element throws NullPointerException.
		return Long.parseLong(port.getTextContent());
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(long port) {
		this.port.setTextContent(String.valueOf(port));
	}

	/**
	 * @return the local port
	 */
	public long getLocalPort() {
		return Long.parseLong(localPort.getTextContent());
	}

	/**
	 * @param localPort the local port
	 */
	public void setLocalPort(long localPort) {
		this.localPort.setTextContent(String.valueOf(localPort));
	}

	/**
	 * @return the name
	 */
	public String getClusterName() {
		return clusterName.getTextContent();
	}

	/**
	 * @param name the name to set
	 */
	public void setClusterName(String name) {
		this.clusterName.setTextContent(name);
	}

	/**
	 * @return the time-to-live
	 */
	public int getTTL() {
		// Same parsing rule as the ports, limited to the int range.
		return Integer.valueOf(ttl.getTextContent());
	}

	/**
	 * @param ttl the time-to-live
	 */
	public void setTTL(int ttl) {
		this.ttl.setTextContent(String.valueOf(ttl));
	}

	/**
	 * Returns true if the member-id was present in the input configuration, false if not.
	 */
	boolean memberIdWasPresent() {
		return memberIdWasPresent;
	}

	/**
	 * Creates an instance of this class from the XML of a cache configuration file.
	 */
	public static CacheConfiguration fromXML(byte[] data) throws Exception {

		// parse the document
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// External general and parameter entities and external DTD loading are turned off. A parser
		// that lacks any of these features makes fromXML throw.
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		builder.setErrorHandler(new Handler());
		builder.setEntityResolver(new Resolver());
		InputSource input = new InputSource(new ByteArrayInputStream(data));
		Document document = builder.parse(input);
		Element root = document.getDocumentElement();

		// get elements of interest
		Element cluster = getElement(root, "cluster-config");
		Element unicast = getElement(cluster, "unicast-listener");
		Element localPort = getElement(unicast, "port");
		Element multicast = getElement(cluster, "multicast-listener");
		Element address = getElement(multicast, "address");
		Element port = getElement(multicast, "port");
		Element ttl = getElement(multicast, "time-to-live");
		// reset the flag for this document before checking the cluster name
		memberIdWasPresent = true;
		Element clusterName = getClusterNameElement(document);

		return new CacheConfiguration(document, address, port, localPort, ttl, clusterName);
	}

	/**
	 * Returns the cluster name element, creating the name element if the name from 
	 * the configuration file is null/empty or if the cluster-name element does not exist.
	 * The member-identity element is also created if it does not exist.
	 */
	private static Element getClusterNameElement(Document document) {
		Element root = document.getDocumentElement();
		Element cluster = getElement(root, "cluster-config");
		// A new member-identity is appended as the last child of cluster-config.
		Element memberIdentity = getElement(cluster, "member-identity");
		if (memberIdentity == null) {
			memberIdentity = document.createElement("member-identity");
			cluster.appendChild(memberIdentity);
		}
		Element clusterName = getElement(memberIdentity, "cluster-name");
		if (clusterName == null) {
			clusterName = document.createElement("cluster-name");
			// The name is "unclustered-" plus the current time in milliseconds, so two calls in
			// the same millisecond produce the same name.
			clusterName.setTextContent("unclustered-" + System.currentTimeMillis());
			memberIdentity.appendChild(clusterName);
			memberIdWasPresent = false;
		} else if (clusterName.getTextContent() == null || clusterName.getTextContent().trim().length() == 0) {
			clusterName.setTextContent("unclustered-" + System.currentTimeMillis());
			memberIdWasPresent = false;
		}
		return clusterName;
	}

	/**
	 * Returns the child element with the given name.
	 */
	private static Element getElement(Element current, String name) {
		// Searches direct children only and returns the first element whose node name matches
		// exactly.
		NodeList children = current.getChildNodes();
		int size = children.getLength();
		for (int i = 0; i < size; i++) {
			Node child = children.item(i);
			if (child instanceof Element && child.getNodeName().equals(name)) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * Returns the bytes of the resulting Coherence XML cache configuration file.
	 * @throws Exception
	 */
	public byte[] toXML() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Output is always UTF-8 and indented, so the bytes differ from the input even when
		// nothing was changed.
		serialize(document, bos, true, "utf-8");
		return bos.toByteArray();
	}

	/**
	 * Serializes the DOM to the output stream and with the given settings.
	 */
	private static void serialize(Document document, OutputStream out, boolean prettyPrint, String encoding)
			throws IOException, TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(out));
	}

	/**
	 * Error handler for parser
	 */
	private static class Handler implements ErrorHandler {
		public void warning(SAXParseException exception) throws SAXException {
			// Ignore warnings
		}

		/**
		 * Prints to standard error, then rethrows so recoverable errors also abort the parse.
		 */
		public void error(SAXParseException exception) throws SAXException {
			exception.printStackTrace();
			throw exception;
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			exception.printStackTrace();
			throw exception;
		}
	}

	private static class Resolver implements EntityResolver {

		public InputSource resolveEntity(String publicId, String systemId) {
			// Any system id under the prefix that ends in .dtd maps to the one classpath resource
			// "coherence.dtd". Returning null leaves resolution to the parser.
			if (systemId.startsWith(DTD_PREFIX) && systemId.endsWith(DTD_EXTENSION)) {
				ClassLoader loader = this.getClass().getClassLoader();
				try {
					return new InputSource(loader.getResourceAsStream("coherence" + DTD_EXTENSION));
				} catch (Exception e) {
					// Ignore
				}
			}
			return null;
		}
	}
}
