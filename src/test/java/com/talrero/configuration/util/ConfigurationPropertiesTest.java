/*
 * Checks that ConfigurationProperties loads the typed entries in MAIL (plain, list, map and
 * integer values, each with a type and optional rendering properties), writes them with storeToXML
 * and reads the result back unchanged apart from the new comment. Malformed input must raise
 * InvalidPropertiesFormatException.
 */
package com.talrero.configuration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConfigurationPropertiesTest {
	/**
	 * Public so that CommandLineTest can write the same document for its command-line run. Port
	 * has no rendering-properties, and Templates holds two map entries.
	 */
	public static final String MAIL = "<properties><comments>mail settings</comments>"
			+ "<entry key='Host' type='String'><rendering-properties><property name='type' value='textfield'/></rendering-properties>"
			+ "<value>smtp.local</value></entry>"
			+ "<entry key='Recipients' type='List'><rendering-properties><property name='type' value='list'/></rendering-properties>"
			+ "<list-value>a@local</list-value><list-value>b@local</list-value></entry>"
			+ "<entry key='Templates' type='Map'><rendering-properties><property name='type' value='map'/></rendering-properties>"
			+ "<map-value name='THRESHOLD_process_template_rule' value='rule.vm'/><map-value name='other' value='other.vm'/></entry>"
			+ "<entry key='Port' type='Integer'><value>25</value></entry>"
			+ "</properties>";

	private static ConfigurationProperties load(byte[] xml) throws Exception {
		ConfigurationProperties properties = new ConfigurationProperties();
		properties.loadFromXML(new ByteArrayInputStream(xml));
		return properties;
	}

	@Test
	public void loadsAndStoresTypedEntries() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Storing and then reloading tests the writer and the reader together; the original
		// comment is replaced by "stored".
		load(MAIL.getBytes()).storeToXML(out, "stored");
		ConfigurationProperties properties = load(out.toByteArray());

		// propertyNames must return the keys in document order.
		assertEquals(Arrays.asList("Host", "Recipients", "Templates", "Port"), Collections.list(properties.propertyNames()));
		assertEquals("stored", properties.getComments().toString());
		assertEquals("smtp.local", properties.getProperty("Host"));
		// List and map entries come back as List and Map objects, so they are read with get;
		// getProperty is used only for the plain and integer values.
		assertEquals(Arrays.asList("a@local", "b@local"), (List<?>) properties.get("Recipients"));
		assertEquals("rule.vm", ((Map<?, ?>) properties.get("Templates")).get("THRESHOLD_process_template_rule"));
		assertEquals(2, ((Map<?, ?>) properties.get("Templates")).size());
		// getType returns the type attribute as written, and getRenderer returns the
		// rendering-properties as properties keyed by their name attribute.
		assertEquals("List", properties.getType("Recipients"));
		assertEquals("map", properties.getRenderer("Templates").getProperty("type"));
		// The Integer entry still reads back as the string "25".
		assertEquals("25", properties.getProperty("Port"));
	}

	@Test
	public void malformedXmlThrows() throws Exception {
		try {
			// The input stops inside an entry tag.
			load("<properties><entry".getBytes());
			fail("expected InvalidPropertiesFormatException");
		} catch (InvalidPropertiesFormatException e) {
			// expected
		}
	}
}
