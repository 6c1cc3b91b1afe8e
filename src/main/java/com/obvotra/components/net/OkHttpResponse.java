/*
 * Adapts an OkHttp reply to Response and tolerates the null reply left by a failed request, giving
 * null type and content and status -1.
 */
package com.obvotra.components.net;

import com.obvotra.components.utils.Utils;

import java.io.IOException;

public class OkHttpResponse extends Response {
	
	private okhttp3.Response response;
	
	public OkHttpResponse(okhttp3.Response response) {
		this.response = response;
	}
	
	@Override
	public String getContentType() {
		return this.response != null ? this.response.header("Content-Type") : null;
	}

	@Override
	public String getContent() {
		try {
			// string() reads the whole body into memory and closes it.
			return this.response != null ? this.response.body().string() : null;
		}
		catch (IOException e) {
			Utils.logErrorWithThrowable("MLResponse", "Error getting content as String", e);
			return null;
		}
	}

	@Override
	public int getStatusCode() {
		return this.response != null ? this.response.code() : -1;
	}
}
