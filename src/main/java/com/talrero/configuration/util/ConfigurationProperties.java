/*
 * Extends Properties into a typed, ordered configuration store kept in an XML layout: a root whose
 * "comments" child holds free text and whose "entry" children carry a key, a type, optional
 * rendering-properties and either a value, list-value children or map-value children. loadFromXML
 * fills the inherited table and three side structures keyed by entry key: orderedKeys, types and
 * renderers. storeToXML walks orderedKeys and rebuilds the same layout from all four, so a key set
 * only through put or setProperty is not written. List and Map entries are held as ArrayList and
 * HashMap values rather than strings, and propertyNames yields keys in load order.
 */
package com.talrero.configuration.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ConfigurationProperties extends Properties{

	private static final long serialVersionUID = 50L;
	
	// property types
	public static final String CONFIG_PARAMETER_TYPE_SHORT = "Short";
	/**
	 * Values matched against an entry's type attribute; only List and Map change how an entry is
	 * parsed and written, and every other type is kept as a single string value.
	 */
	public static final String CONFIG_PARAMETER_TYPE_INTEGER = "Integer";
	public static final String CONFIG_PARAMETER_TYPE_LONG = "Long";
	public static final String CONFIG_PARAMETER_TYPE_FLOAT = "Float";
	public static final String CONFIG_PARAMETER_TYPE_DOUBLE = "Double";
	public static final String CONFIG_PARAMETER_TYPE_BOOLEAN = "Boolean";
	public static final String CONFIG_PARAMETER_TYPE_STRING = "String";
	public static final String CONFIG_PARAMETER_TYPE_LIST = "List";
	public static final String CONFIG_PARAMETER_TYPE_MAP = "Map";
	public static final String CONFIG_PARAMETER_TYPE_PASSWORD = "Password";
	public static final String CONFIG_PARAMETER_TYPE_PASSWORD_WITH_CONFIRM = "ConfirmedPassword";
	
	// render types
	public static final String CONFIG_RENDER_TYPE_KEY = "type";
	/**
	 * Names and values that may appear among an entry's rendering properties; loading and storing
	 * copy those pairs as plain strings without checking them against these constants.
	 */
	public static final String CONFIG_RENDER_TYPE_VALUE_TEXT = "textfield";
	public static final String CONFIG_RENDER_TYPE_VALUE_PASSWORD = "password";
	public static final String CONFIG_RENDER_TYPE_VALUE_CHOICE = "choice";
	public static final String CONFIG_RENDER_TYPE_VALUE_CHECKBOX = "checkbox";
	public static final String CONFIG_RENDER_TYPE_VALUE_LIST = "list";
	public static final String CONFIG_RENDER_TYPE_VALUE_MAP = "map";
	public static final String CONFIG_RENDER_TYPE_VALUE_SELECT = "select";
	
	// render properties
	public static final String CONFIG_RENDER_SIZE_KEY = "size";
	public static final String CONFIG_RENDER_LABEL_KEY = "label";
	public static final String CONFIG_RENDER_HIDDEN_KEY = "hidden";
	public static final String CONFIG_RENDER_REQUIRED_KEY = "required";
	public static final String CONFIG_RENDER_CHOICES_KEY = "choices";
	public static final String CONFIG_RENDER_TITLES_KEY = "titles";
	public static final String CONFIG_RENDER_DEFAULT_KEY = "default";
	public static final String CONFIG_RENDER_MUTIPLE_KEY = "mutiple";
	public static final String CONFIG_RENDER_OPTION_KEY = "option";
	public static final String CONFIG_RENDER_CHECKED_KEY = "checked";
	public static final String CONFIG_RENDER_CHECKED_TRUE = "true";
	public static final String CONFIG_RENDER_CHECKED_FALSE = "false";
	public static final String CONFIG_RENDER_LIST_KEY = "list";
	public static final String CONFIG_RENDER_ROWS_KEY = "rows";
	public static final String CONFIG_RENDER_COLUMN_KEY = "column";
	public static final String CONFIG_RENDER_MAP_KEY = "map";
	public static final String CONFIG_RENDER_COLUMN_SIZE_KEY = "column.size";
	public static final String CONFIG_RENDER_COLUMN1_SIZE_KEY = "column1.size";
	public static final String CONFIG_RENDER_COLUMN2_SIZE_KEY = "column2.size";
	
	/**
     * This contains comments for this Properties
     */
	private StringBuffer comments;
	
	/**
	 * Comments getter
	 * @return comments
	 */
	public StringBuffer getComments() {
		// Null until a loaded document has a comments element; storeToXML does not read this
		// field, so a caller must pass it back explicitly, as main does.
		return comments;
	}

	/**
	 * Getter at key level
	 * @param key
	 * @return type
	 */
	public String getType(String key) {
		// Null for any key that did not come from loadFromXML.
		return types.get(key);
	}
	
	/**
	 * Getter at key level
	 * @param key
	 * @return renderer
	 */
	public Renderer getRenderer(String key) {
		// Null when the key is unknown or its entry had no rendering-properties element; this
		// public overload looks up the map, while the private overload taking a Node builds a
		// Renderer during parsing.
		return renderers.get(key);
	}
	
	/**
	 * load a properties list from a XML file
	 * @param inputstream
	 * @throws IOException
	 * @throws InvalidPropertiesFormatException
	 */
	public synchronized void loadFromXML(InputStream inputstream)
			throws IOException, InvalidPropertiesFormatException {
		DocumentBuilder b;
		try {
			// The three features stop the parser from fetching external entities or an external
			// DTD named in the document; a parser that lacks one of them throws
			// ParserConfigurationException, reported below as InvalidPropertiesFormatException.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			builderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			builderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			builderFactory
					.setFeature(
							"http://apache.org/xml/features/nonvalidating/load-external-dtd",
							false);
			b = builderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new InvalidPropertiesFormatException(e);
		}
		// Handler turns parse errors into exceptions and ignores warnings.
		b.setErrorHandler(new Handler());
		Document document = null;
		InputSource in = new InputSource(inputstream);
		try {
			// SAX failures are rewrapped; an IOException from the stream passes through unchanged.
			document = b.parse(in);
		} catch (SAXException e) {
			throw new InvalidPropertiesFormatException(e);
		}
		Element propertiesElement = document.getDocumentElement();
		// Only direct children of the root are read, and the root's own name is never checked.
		NodeList nodeList = propertiesElement.getChildNodes();

		int length = nodeList.getLength();
		for (int i = 0; i < length; i++) {
			Node n = nodeList.item(i);
			if (!(n instanceof Element)) {
				continue;
			}

			final String name = n.getNodeName();
			// Dispatch uses only the first character, so an element named "custom" is treated as
			// comments and one named "extra" as an entry.
			switch (name.charAt(0)) {
			// handle comments
			case 'c':
				// A fresh buffer each time means a later comments element replaces an earlier one.
				comments = new StringBuffer();
				String aComments = getTextElement(n);
				comments.append(aComments);
				break;
			case 'e':
				String aKey = getAttribute(n, "key");
				// An entry without a type attribute leaves aType null, and the equals call below
				// then throws NullPointerException.
				String aType = getAttribute(n, "type");
				if (aType.equals(CONFIG_PARAMETER_TYPE_LIST)){
					ArrayList<String> theList = new ArrayList<String>();
					NodeList aNodeList = n.getChildNodes();
					int aLength = aNodeList.getLength();
					for (int j = 0; j < aLength; j++){
						Node aNode = aNodeList.item(j);
						// Matching by name skips text nodes, whose name is "#text"; values keep
						// document order and any surrounding whitespace.
						if (aNode.getNodeName().equals("list-value")){
							theList.add(getTextElement(aNode));
						}							
					}
					// super.put stores the list itself, so getProperty for this key returns null
					// because the value is not a String; callers must use get and cast.
					super.put(aKey, theList);
					types.put(aKey, aType);
					renderers.put(aKey, getRenderer(n));
					// A key appearing twice is appended twice here, so propertyNames and
					// storeToXML list it twice while the table keeps only the later value.
					orderedKeys.add(aKey);					
				}else if (aType.equals(CONFIG_PARAMETER_TYPE_MAP)){
					HashMap<String, String> theMap = new HashMap<String, String>();
					NodeList aNodeList = n.getChildNodes();
					int aLength = aNodeList.getLength();
					for (int j = 0; j < aLength; j++){
						Node aNode = aNodeList.item(j);
						if (aNode.getNodeName().equals("map-value")){
							String aName = getAttribute(aNode, "name");
							String aValue = getAttribute(aNode, "value");
							// A repeated name keeps the last value, and a missing attribute
							// becomes a null key or value, which HashMap accepts.
							theMap.put(aName, aValue);
						}							
					}
					super.put(aKey, theMap);
					types.put(aKey, aType);
					renderers.put(aKey, getRenderer(n));
					orderedKeys.add(aKey);	
				}else{
					// If the entry has no value child, getKeyValue returns null and setProperty
					// throws NullPointerException.
					super.setProperty(aKey, getKeyValue(n));
					types.put(aKey, aType);
					renderers.put(aKey, getRenderer(n));
					orderedKeys.add(aKey);
				}	
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * store a property list into XML file
	 * @param os
	 * @param comment
	 * @param encoding
	 * @throws IOException
	 */
	public synchronized void storeToXML(OutputStream os, String comment,
			String encoding)
		throws IOException{
	
		// prepare the document
		DocumentBuilderFactory documentBuilderFactory= DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder= null;
		try {
			documentBuilder= documentBuilderFactory.newDocumentBuilder();
		} catch (Exception e) {
			// Only the message survives; the original exception is not attached as a cause.
			throw new IOException(e.getMessage());
		}
		Document doc= documentBuilder.newDocument();
		Element props= doc.createElement("properties");
		doc.appendChild(props);
		// append comment
		if(comment!= null){
			Element commentsElem= doc.createElement("comments");
			commentsElem.setTextContent(comment);
			props.appendChild(commentsElem);
		}
		// append entries
		for(String key: orderedKeys){
			// Every key in orderedKeys got a non-null type during loading, so the equals calls
			// below cannot see null.
			String entryType = types.get(key);
			Element entryElem= doc.createElement("entry");
			entryElem.setAttribute("key", key);
			entryElem.setAttribute("type", entryType);
			props.appendChild(entryElem);
			// aNode is reused below for value, list-value and map-value elements.
			Element aNode = doc.createElement("rendering-properties");
			Renderer renderer = renderers.get(key);
			// Renderer properties come out in Hashtable order, which may differ from their order
			// in the loaded file. An entry loaded without rendering-properties is written without them.
			if (renderer != null){
				// Property names come from the Renderer's Properties enumeration.
				Enumeration aEnum = renderer.propertyNames();
				while (aEnum.hasMoreElements()){
					Element aProperty = doc.createElement("property");
					String aPropertyKey = (String) aEnum.nextElement();
					aProperty.setAttribute("name", aPropertyKey);
					aProperty.setAttribute("value", renderer.getProperty(aPropertyKey));
					aNode.appendChild(aProperty);
				}
				entryElem.appendChild(aNode);
			}
			// These casts rely on the value still being the ArrayList or HashMap made at load
			// time; replacing it through put with another type causes ClassCastException.
			if (entryType.equals(CONFIG_PARAMETER_TYPE_LIST)){
				List<String> aList = (List<String>) super.get(key);
				int aLength = aList.size();
				for (int i = 0; i < aLength; i++){
					aNode = doc.createElement("list-value");
					aNode.setTextContent(aList.get(i));
					entryElem.appendChild(aNode);
				}
			}else if (entryType.equals(CONFIG_PARAMETER_TYPE_MAP)){
				Map<String, String> aMap = (Map<String, String>) super.get(key);
				Iterator aIterator = aMap.entrySet().iterator();
				while (aIterator.hasNext()){
					Map.Entry<String, String> aEntry = (java.util.Map.Entry<String, String>) aIterator.next();
					aNode = doc.createElement("map-value");
					aNode.setAttribute("name", aEntry.getKey());
					aNode.setAttribute("value", aEntry.getValue());
					entryElem.appendChild(aNode);
				}
			}else{
				aNode = doc.createElement("value");
				aNode.setTextContent(super.getProperty(key));
				entryElem.appendChild(aNode);
			}
		}
		// serialize the document and write it to the outputstream
		try {
			// Transformer failures are rewrapped as IOException so callers see one checked type.
			serialize(doc, os, true, encoding);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Store a property list into XML file with default encoding of utf-8
	 * @param os
	 * @param comment
	 * @throws IOException
	 */
	public synchronized void storeToXML(OutputStream os, String comment)
		throws IOException{
		// Writes with UTF-8 encoding.
		storeToXML(os, comment, "utf-8");
	}

	/**
	 * For the sake of keeping the order of the properties, override this method.
	 * @see java.util.Properties#propertyNames()
	 */
	public Enumeration<?> propertyNames() {
		// Yields orderedKeys in load order, duplicates included; keySet and stringPropertyNames
		// still use the inherited table.
		return new EnumerationAdapter(orderedKeys.iterator());
	}

	/**
	 * a renderer for property.
	 */
	public class Renderer {
		Properties properties = new Properties();

		public String getProperty(String key) {
			return properties.getProperty(key);
		}

		public void setProperty(String key, String value) {
			properties.setProperty(key, value);
		}
		
		public Enumeration<?> propertyNames(){
			return properties.propertyNames();
		}
	}

	// convert 'key' to enumeration.
	@SuppressWarnings("unchecked")
	public class EnumerationAdapter implements Enumeration{

		private Iterator iterator;

		public EnumerationAdapter(Iterator iterator) {
			this.iterator = iterator;
		}

		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		public Object nextElement() {
			return iterator.next();
		}

	}

	// this list contains keys
	private ArrayList<String> orderedKeys = new ArrayList<String>();
	
	// key to renderer
	private Map<String, Renderer> renderers = new HashMap<String, Renderer>();
	
	// key to type
	private Map<String, String> types = new HashMap<String, String>();
	
	

	/**
	 * Returns null when the attribute is absent; callers reach this only with element nodes, since
	 * non-elements have no attribute map.
	 */
	private String getAttribute(Node n, String name) {
		NamedNodeMap attributes = n.getAttributes();
		Node node = attributes.getNamedItem(name);
		if (node != null) {
			return node.getNodeValue();
		}
		return null;
	}

	// get value of entry.
	private String getKeyValue(Node n) {
		NodeList childNodes = n.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			if ("value".equals(item.getNodeName())) {
				return getTextElement(item);
			}
		}
		return null;
	}

	// get renderer of entry.
	private Renderer getRenderer(Node n) {
		NodeList childNodes = n.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node item = childNodes.item(i);
			if (item.getNodeName().equals("rendering-properties")) {
				Renderer renderer = new Renderer();
				NodeList nodeList = item.getChildNodes();
				for (int j = 0; j < nodeList.getLength(); j++) {
					Node node = nodeList.item(j);
					if (node instanceof Element) {
						if (node.getNodeName().equals("property")) {
							String theKey = getAttribute(node, "name");
							String theValue = getAttribute(node, "value");
							renderer.setProperty(theKey, theValue);
						}
					}
				}
				return renderer;
			}
		}
		return null;
	}

	/**
	 * getTextContent joins the text of all descendants, so markup nested inside a value is
	 * flattened into one string.
	 */
	private String getTextElement(Node n) {
		return n.getTextContent();
	}

	// Error handler for dom parser
	private static class Handler implements ErrorHandler {

		public void warning(SAXParseException x) throws SAXException {
			// for warning, we should not raise error
		}

		public void error(SAXParseException x) throws SAXException {
			throw x;
		}

		public void fatalError(SAXParseException x) throws SAXException {
			throw x;
		}
	}

	private static void serialize(Document doc, OutputStream out, boolean indent, String encoding) throws IOException,
			TransformerException {

		// The transformer copies the DOM tree to the stream with the requested encoding and
		// indentation switched on.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, encoding);
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(out));
	}

	/**
	 * Round-trips one file: loads it, prints keys in order, reads the Templates entry as a map,
	 * then stores everything into a second file; a missing Templates entry makes aMap null and
	 * aMap.size throws.
	 */
	public static void main(String[] args) throws Exception{
		File f = new File("C:/MailProperties.xml");
		byte[] buffer=new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		fis.read(buffer);
		fis.close();
		ByteArrayInputStream bais= new ByteArrayInputStream(buffer);
		ConfigurationProperties properties = new ConfigurationProperties();
		properties.loadFromXML(bais);
		Enumeration aEnum = properties.propertyNames();
		while (aEnum.hasMoreElements()){
			System.out.println("key: " + aEnum.nextElement());
		}
		Map<String, String> aMap = (Map<String, String>) properties.get("Templates");
		System.out.println("size: " + aMap.size());
		System.out.println("[" + aMap.get("THRESHOLD_process_template_rule") + "]");
		f = new File("C:/MailProperties2.xml");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The loaded comments are passed back explicitly, because storeToXML writes only the
		// comment it is given.
		properties.storeToXML(baos, properties.getComments() == null ? null : properties.getComments().toString());
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(baos.toByteArray());
		fos.close();	
	}
}
