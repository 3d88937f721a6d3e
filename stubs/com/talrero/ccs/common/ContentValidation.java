package com.talrero.ccs.common;

/**
 * Stand-in for the configuration server's API, which is not in this repo: the type a content
 * validation handler implements. The server creates a handler by class name and calls validate.
 */
public interface ContentValidation {
	ContentValidationResult validate(byte[] contents) throws ContentValidationException;
}
