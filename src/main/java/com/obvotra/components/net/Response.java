/*
 * An abstract HTTP reply exposing its content type, body text and status code.
 */
package com.obvotra.components.net;

public abstract class Response {
	
	public abstract String getContentType();
	
	public abstract String getContent();

	public abstract int getStatusCode();
	
}
