/*
 * Checked exception type that carries an optional message and an optional cause.
 */
package com.alsalor.thumbnail;

public class ExThumbnail extends Exception{

	public ExThumbnail() {
		super();
	}

	public ExThumbnail(String message) {
		super(message);
	}

	public ExThumbnail(String message, Throwable cause) {
		super(message, cause);
	}

	
}
