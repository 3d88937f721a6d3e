/*
 * Checks that CacheConfiguration reads the cluster name, multicast address, multicast port,
 * time-to-live and unicast port from coherence XML, and that values changed through its setters
 * survive toXML followed by a second fromXML.
 */
package com.talrero.configuration.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CacheConfigurationTest {
	@Test
	public void readsEditsAndWritesBack() throws Exception {
		// Uses the shared builder with an empty header; the expected numbers come from its
		// LISTENERS text, where 8088 is the unicast port and 7574 the multicast port.
		CacheConfiguration configuration = CacheConfiguration.fromXML(CacheConfigurationValidationTest.cluster("",
				"<member-identity><cluster-name>prod</cluster-name></member-identity>"));
		assertEquals("237.0.0.1", configuration.getAddress());
		assertEquals(7574, configuration.getPort());
		assertEquals(8088, configuration.getLocalPort());
		assertEquals(4, configuration.getTTL());
		assertEquals("prod", configuration.getClusterName());

		configuration.setAddress("238.1.1.1");
		configuration.setPort(9000);
		configuration.setLocalPort(9001);
		configuration.setTTL(2);
		configuration.setClusterName("test");
		CacheConfiguration copy = CacheConfiguration.fromXML(configuration.toXML());
		assertEquals("238.1.1.1", copy.getAddress());
		assertEquals(9000, copy.getPort());
		assertEquals(9001, copy.getLocalPort());
		assertEquals(2, copy.getTTL());
		assertEquals("test", copy.getClusterName());
	}
}
