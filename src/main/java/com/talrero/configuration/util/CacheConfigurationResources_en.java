package com.talrero.configuration.util;

/**
 * English (explicit) translations for messages.
 * 
 */
public class CacheConfigurationResources_en extends CacheConfigurationResources {
	// Use default translations
}
