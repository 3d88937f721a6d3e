/*
 * Checks the collector settings handler by creating it by class name and passing it generated
 * properties XML. settings writes one entry per flag name, with the value true only for the chosen
 * flag, so a null choice sets every flag false. One true flag gives status 1 and no message, and
 * all false gives status 2 with a fixed message. Truncated or incomplete input must raise
 * ContentValidationException.
 */
package com.talrero.configuration.infradc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talrero.ccs.common.ContentValidation;
import com.talrero.ccs.common.ContentValidationException;
import com.talrero.ccs.common.ContentValidationResult;

import org.junit.Test;

public class CollectorSettingsValidationTest {
	/**
	 * Each entry key is one of these names plus "MetaDataLoadFlag"; all thirteen make up a
	 * complete document.
	 */
	private static final String[] FLAGS = { "adabas", "applinx", "broker", "entireX", "integrationServer", "naturalAjax", "natural",
			"SNMP", "CompleteDC", "AdabasSOAGateway", "UM", "TC", "Presto" };

	private static byte[] settings(String trueFlag) {
		StringBuilder xml = new StringBuilder("<properties>");
		for (String flag : FLAGS) {
			// flag.equals(trueFlag) appends "true" or "false", so settings("TC") gives twelve
			// false entries and one true.
			xml.append("<entry key='").append(flag).append("MetaDataLoadFlag'><value>").append(flag.equals(trueFlag)).append("</value></entry>");
		}
		return xml.append("</properties>").toString().getBytes();
	}

	private static ContentValidationResult validate(byte[] contents) throws Exception {
		// Reflection creates the handler by name; a missing class, or one that does not implement
		// ContentValidation, fails the test with an exception rather than an assertion.
		ContentValidation validation = (ContentValidation) Class.forName("com.talrero.configuration.infradc.CollectorSettingsValidation")
				.getDeclaredConstructor().newInstance();
		return validation.validate(contents);
	}

	@Test
	public void oneTrueFlagIsValid() throws Exception {
		ContentValidationResult result = validate(settings("TC"));
		assertEquals(1, result.getStatus());
		assertNull(result.getMessage());
	}

	@Test
	public void noTrueFlagIsInvalid() throws Exception {
		ContentValidationResult result = validate(settings(null));
		assertEquals(2, result.getStatus());
		assertEquals("One or more definitions must be selected for load in \"Collector Settings\"", result.getMessage().toString());
	}

	@Test
	public void malformedXmlAndMissingEntryThrow() throws Exception {
		// The first input lacks its closing tag; the second is well formed but holds only the
		// broker entry. Both must raise the same fixed message.
		String[] inputs = { "<properties><entry key='adabasMetaDataLoadFlag'><value>true</value></entry>",
				"<properties><entry key='brokerMetaDataLoadFlag'><value>true</value></entry></properties>" };
		for (String input : inputs) {
			try {
				validate(input.getBytes());
				fail("expected ContentValidationException for " + input);
			} catch (ContentValidationException e) {
				assertEquals("Fatal error processing collector settings", e.getMessage());
			}
		}
	}
}
