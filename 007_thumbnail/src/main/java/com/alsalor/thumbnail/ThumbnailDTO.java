/*
 * Carries a thumbnail request's source, destination, content type, width and height as mutable
 * properties with plain getters and setters. The strings stay null and the sizes stay 0 until set.
 */
package com.alsalor.thumbnail;

public class ThumbnailDTO {
	private String src;
	private String dest;
	private String contentType;
	private int width;
	private int height;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
