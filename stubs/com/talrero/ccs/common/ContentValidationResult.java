package com.talrero.ccs.common;

/**
 * Stand-in for the configuration server's API, which is not in this repo: what a content
 * validation handler returns. It keeps the status, message and replacement contents it is given.
 */
public class ContentValidationResult {
	private int status;
	private StringBuffer message;
	private byte[] contents;

	public ContentValidationResult() {
	}

	public ContentValidationResult(int status, StringBuffer message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public StringBuffer getMessage() {
		return message;
	}

	public byte[] getContents() {
		return contents;
	}

	public void setContents(byte[] contents) {
		this.contents = contents;
	}
}
