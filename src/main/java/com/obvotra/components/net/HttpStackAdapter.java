/*
 * Implements Volley's HttpStack by rebuilding each Volley request as an OkHttp request and
 * executing it synchronously on the calling thread. The OkHttp response is wrapped in an Apache
 * HttpResponse with a status line, an entity and headers for Volley to parse. The body is handed
 * over as its live stream, so it is read after performRequest returns.
 */
package com.obvotra.components.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Lets Volley's request queue send its requests through an OkHttp client.
 */
public class HttpStackAdapter implements HttpStack {

	private final OkHttpClient client;

	public HttpStackAdapter(OkHttpClient client) {
		this.client = client;
	}

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
		// Volley's own headers go in first, and additionalHeaders overwrite any with the same
		// name; header() then replaces rather than appends.
		Map<String, String> headers = new HashMap<>(request.getHeaders());
		headers.putAll(additionalHeaders);
		for (Map.Entry<String, String> h : headers.entrySet())
			builder.header(h.getKey(), h.getValue());

		byte[] body = request.getBody();
		RequestBody requestBody = body == null ? null
				: RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
		switch (request.getMethod()) {
			// This legacy method becomes a POST only when there is a body; otherwise the builder
			// stays at its default, GET.
			case Request.Method.DEPRECATED_GET_OR_POST:
				if (requestBody != null)
					builder.post(requestBody);
				break;
			case Request.Method.GET:
				builder.get();
				break;
			case Request.Method.DELETE:
				// OkHttp accepts a null body here, which gives a DELETE without a body.
				builder.delete(requestBody);
				break;
			case Request.Method.HEAD:
				builder.head();
				break;
			default:
				// OkHttp refuses POST, PUT and PATCH without a body, so an empty body is supplied
				// when Volley gives none.
				builder.method(methodName(request.getMethod()),
						requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
		}

		okhttp3.Response response = client.newCall(builder.build()).execute();
		BasicHttpResponse result = new BasicHttpResponse(new BasicStatusLine(
				new ProtocolVersion("HTTP", 1, 1), response.code(), response.message()));
		ResponseBody responseBody = response.body();
		if (responseBody != null) {
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(responseBody.byteStream());
			// contentLength is -1 when the length is unknown, which BasicHttpEntity also treats as
			// unknown.
			entity.setContentLength(responseBody.contentLength());
			entity.setContentEncoding(response.header("Content-Encoding"));
			if (responseBody.contentType() != null)
				entity.setContentType(responseBody.contentType().toString());
			result.setEntity(entity);
		}
		// Every header line is copied on its own, so repeated names such as Set-Cookie stay
		// separate entries.
		for (int i = 0; i < response.headers().size(); i++)
			result.addHeader(response.headers().name(i), response.headers().value(i));
		return result;
	}

	private static String methodName(int method) {
		switch (method) {
			case Request.Method.POST: return "POST";
			case Request.Method.PUT: return "PUT";
			case Request.Method.OPTIONS: return "OPTIONS";
			case Request.Method.TRACE: return "TRACE";
			// Any other code, PATCH included, maps to "PATCH".
			default: return "PATCH";
		}
	}
}
