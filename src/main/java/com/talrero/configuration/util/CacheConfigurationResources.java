/*
 * Holds the single message text, keyed CCE-0001, that the cache configuration validator attaches
 * to its exception.
 */
package com.talrero.configuration.util;

import java.util.ListResourceBundle;

/**
 * Default (English) translations for messages.
 * 
 */
public class CacheConfigurationResources extends ListResourceBundle {
	private Object[][] contents = { { "CCE-0001", "Fatal error processing cache settings" } };

	protected Object[][] getContents() {
		return contents;
	}
}
