/*
 * Parses the given bytes as XML with external entities and external DTD loading turned off, then
 * looks up a fixed list of load-flag entries by XPath. The content is accepted as soon as one flag
 * reads as true. Parse errors, XPath errors and a missing entry all leave as
 * ContentValidationException carrying a message from the resource bundle. The main method runs the
 * validator on a local file.
 */
package com.talrero.configuration.infradc;

import com.talrero.ccs.common.ContentValidation;
import com.talrero.ccs.common.ContentValidationException;
import com.talrero.ccs.common.ContentValidationResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A custom content validation handler for the Infra-DC property XML file.
 * 
 */
public class CollectorSettingsValidation implements ContentValidation {
	/**
	 * Loaded once when the class initializes, choosing the locale variant of ValidationResources;
	 * if no bundle is found at all, the class fails to initialize with MissingResourceException.
	 */
	private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.configuration.infradc.ValidationResources");

	public enum XmlNode {
		Adabas, Applinx, Broker, EntireX, IntegrationServer, NaturalAjax, Natural, SNMP, CompleteDC, AdabasSOAGateway, UniversalMessaging, Terracotta
	}

	// Keep in the same order as "XmlNode" array
	private static String[] queries = { "/properties/entry[@key='adabasMetaDataLoadFlag']/value",
			"/properties/entry[@key='applinxMetaDataLoadFlag']/value", "/properties/entry[@key='brokerMetaDataLoadFlag']/value",
			"/properties/entry[@key='entireXMetaDataLoadFlag']/value", "/properties/entry[@key='integrationServerMetaDataLoadFlag']/value",
			"/properties/entry[@key='naturalAjaxMetaDataLoadFlag']/value", "/properties/entry[@key='naturalMetaDataLoadFlag']/value",
			"/properties/entry[@key='SNMPMetaDataLoadFlag']/value", "/properties/entry[@key='CompleteDCMetaDataLoadFlag']/value",
			"/properties/entry[@key='AdabasSOAGatewayMetaDataLoadFlag']/value", "/properties/entry[@key='UMMetaDataLoadFlag']/value",
			"/properties/entry[@key='TCMetaDataLoadFlag']/value", "/properties/entry[@key='PrestoMetaDataLoadFlag']/value" };

	/**
	 * Validates the content. Content has to include at least one "true" flag to be considered valid.
	 */
	public ContentValidationResult validate(byte[] contents) throws ContentValidationException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(contents);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setValidating(false);
			// Do not resolve external entities or load external DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = dbf.newDocumentBuilder();
			// The nested handler makes parse errors abort the parse, so the thrown
			// SAXParseException reaches the catch below instead of only being reported.
			parser.setErrorHandler(new Handler());
			Document document = parser.parse(bais);
			bais.close();
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			Element[] elements = new Element[queries.length];
			// Queries are compiled and evaluated in array order; with XPathConstants.NODE each
			// result is the first matching value element, or null when the document has no such
			// entry.
			for (int i = 0; i < queries.length; i++) {
				XPathExpression expression = xpath.compile(queries[i]);
				elements[i] = (Element) expression.evaluate(document, XPathConstants.NODE);
			}
			for (Element element : elements) {
				// Boolean.valueOf gives true only for the text true in any letter case, so TRUE
				// passes while yes, 1 or text with surrounding whitespace read as false; a null
				// element from a missing entry throws here and ends in the catch.
				boolean loadDefinitions = Boolean.valueOf(element.getTextContent());
				if (loadDefinitions) {
					/*
					 * At least one flag in the collection is "true", valid.
					 */
					return new ContentValidationResult(1, null);
				}
			}
			StringBuffer message = new StringBuffer();
			// Only status 2 carries a message, taken from the bundle under CSVE-0001; the status 1
			// result carries none.
			message.append(resource.getString("CSVE-0001"));
			// No flag is "true", invalid
			return new ContentValidationResult(2, message);
		} catch (Exception e) {
			// Each failure, including rethrown parse errors, is wrapped with the CSE-0001 text and
			// keeps the original exception as its cause.
			throw new ContentValidationException(resource.getString("CSE-0001"), e);
		}
	}

	/**
	 * Error handler for parser
	 */
	private static class Handler implements ErrorHandler {
		public void warning(SAXParseException exception) throws SAXException {
			// Ignore warnings
		}

		public void error(SAXParseException exception) throws SAXException {
			// Rethrowing stops parsing at the first recoverable error rather than letting the
			// parser carry on.
			throw exception;
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			throw exception;
		}
	}

	/**
	 * For testing purposes.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		File file = new File("c:/Workarea/InfradcProperties.xml");
		byte[] contents = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		fis.read(contents);
		fis.close();
		// The validator is loaded by class name through reflection and called through the
		// ContentValidation interface; the returned result is discarded.
		ContentValidation validation = (ContentValidation) Class.forName("com.talrero.configuration.infradc.CollectorSettingsValidation")
				.newInstance();
		validation.validate(contents);
		System.exit(0);
	}
}
