/*
 * Runs the cache settings handler, created by class name, over coherence XML built by cluster. A
 * cluster name gives status 1. A missing or blank name gives status 3, whose contents parse back
 * through CacheConfiguration with a generated name and the original listener settings. A DOCTYPE
 * that declares an external parameter entity must still pass, and truncated XML must throw with a
 * fixed message.
 */
package com.talrero.configuration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.ccs.common.ContentValidation;
import com.talrero.ccs.common.ContentValidationException;
import com.talrero.ccs.common.ContentValidationResult;

import org.junit.Test;

public class CacheConfigurationValidationTest {
	/**
	 * Also used by CacheConfigurationTest, which asserts these exact listener values.
	 */
	static final String LISTENERS = "<unicast-listener><port>8088</port></unicast-listener>"
			+ "<multicast-listener><address>237.0.0.1</address><port>7574</port><time-to-live>4</time-to-live></multicast-listener>";

	/**
	 * header goes before the root element so it can carry a DOCTYPE; an empty memberIdentity
	 * leaves that element out.
	 */
	static byte[] cluster(String header, String memberIdentity) {
		return (header + "<coherence><cluster-config>" + memberIdentity + LISTENERS + "</cluster-config></coherence>").getBytes();
	}

	private static ContentValidationResult validate(byte[] contents) throws Exception {
		ContentValidation validation = (ContentValidation) Class.forName("com.talrero.configuration.util.CacheConfigurationValidation")
				.getDeclaredConstructor().newInstance();
		return validation.validate(contents);
	}

	@Test
	public void namedClusterIsValid() throws Exception {
		assertEquals(1, validate(cluster("", "<member-identity><cluster-name>prod</cluster-name></member-identity>")).getStatus());
	}

	@Test
	public void missingOrBlankNameIsFilledIn() throws Exception {
		// An absent member-identity and a whitespace-only name must both count as missing.
		String[] memberIdentities = { "", "<member-identity><cluster-name>  </cluster-name></member-identity>" };
		for (String memberIdentity : memberIdentities) {
			ContentValidationResult result = validate(cluster("", memberIdentity));
			assertEquals(3, result.getStatus());
			CacheConfiguration configuration = CacheConfiguration.fromXML(result.getContents());
			// Only the prefix is fixed; the rest of the generated name is not checked.
			assertTrue(configuration.getClusterName().startsWith("unclustered-"));
			assertEquals("237.0.0.1", configuration.getAddress());
			assertEquals(8088, configuration.getLocalPort());
		}
	}

	@Test
	public void doctypeParameterEntitiesAreNotFetched() throws Exception {
		// missing.dtd does not exist, so status 1 for it shows that the handler validates without
		// loading the entity.
		for (String dtd : new String[] { "http://www.tangosol.com/dtd/coherence.dtd", "missing.dtd" }) {
			String header = "<!DOCTYPE coherence [ <!ENTITY % d SYSTEM \"" + dtd + "\"> %d; ]>";
			assertEquals(1, validate(cluster(header, "<member-identity><cluster-name>prod</cluster-name></member-identity>")).getStatus());
		}
	}

	@Test
	public void malformedXmlThrows() throws Exception {
		try {
			validate("<coherence><cluster-config>".getBytes());
			fail("expected ContentValidationException");
		} catch (ContentValidationException e) {
			assertEquals("Fatal error processing cache settings", e.getMessage());
		}
	}
}
