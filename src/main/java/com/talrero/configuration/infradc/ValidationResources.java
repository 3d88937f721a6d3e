/*
 * Supplies the message texts under the codes the validator looks up, as the base bundle that
 * getBundle falls back to for any locale.
 */
package com.talrero.configuration.infradc;

import java.util.ListResourceBundle;

/**
 * English (default) resource bundle for messages.
 * 
 */
public class ValidationResources extends ListResourceBundle {
	private Object[][] contents = { { "CSE-0001", "Fatal error processing collector settings" },
			{ "CSVE-0001", "One or more definitions must be selected for load in \"Collector Settings\"" } };

	protected Object[][] getContents() {
		return contents;
	}
}
