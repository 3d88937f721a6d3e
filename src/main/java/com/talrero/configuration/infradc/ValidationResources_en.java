package com.talrero.configuration.infradc;

/**
 * English (explicit) resource bundle for messages.
 * 
 */
public class ValidationResources_en extends ValidationResources {
	// Use defaults
}
