package com.talrero.ccs.common;

/**
 * Stand-in for the configuration server's API, which is not in this repo: thrown by a content
 * validation handler that cannot process the contents.
 */
public class ContentValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ContentValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
