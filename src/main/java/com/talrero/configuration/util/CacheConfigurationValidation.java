package com.talrero.configuration.util;

import com.talrero.ccs.common.ContentValidation;
import com.talrero.ccs.common.ContentValidationException;
import com.talrero.ccs.common.ContentValidationResult;

import java.util.ResourceBundle;

/**
 * A custom content validation handler that ensures that a Coherence XML file has a member 
 * identity with a cluster name that is neither null nor empty (whitespace). If the member
 * element does not exist or the cluster name is null/empty then the contents are replaced. 
 * 
 */
public class CacheConfigurationValidation implements ContentValidation {
	private static ResourceBundle resource = ResourceBundle.getBundle("com.talrero.configuration.util.CacheConfigurationResources");

	/**
	 * Validates the content. If the cluster name was null/empty and was replaced then the result carries the new contents.
	 * If the cluster name exists then the configuration is valid.
	 */
	public ContentValidationResult validate(byte[] contents) throws ContentValidationException {
		try {
			CacheConfiguration configuration = CacheConfiguration.fromXML(contents);
			// The flag is read right after fromXML, which resets it and then clears it if a
			// cluster name had to be created or filled in.
			if (configuration.memberIdWasPresent()) {
				return new ContentValidationResult(1, null);
			} else {
				// Status 3 carries the rewritten, re-serialized document in place of the input.
				ContentValidationResult result = new ContentValidationResult();
				result.setStatus(3);
				result.setContents(configuration.toXML());
				return result;
			}
		} catch (Throwable ex) {
			// Catches Throwable, so runtime errors and Errors are also wrapped with CCE-0001.
			throw new ContentValidationException(resource.getString("CCE-0001"), ex);
		}
	}
}
