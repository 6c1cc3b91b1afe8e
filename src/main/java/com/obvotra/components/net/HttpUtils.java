/*
 * Builds and runs blocking OkHttp calls for form, multipart and DELETE requests, GET requests and
 * a file download. The post overloads funnel into one five-argument version that picks a multipart
 * or a URL-encoded body. Both paths, and delete, build the request from addHeaders plus a body
 * builder, send it through executeRequest, and wrap the raw reply in OkHttpResponse. GET traffic
 * goes through openStream instead, which returns the body stream and stores the Content-Encoding
 * in localContentEncoding so get can pick plain or gzip decoding. Each call builds a new
 * OkHttpClient.
 */
package com.obvotra.components.net;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.graphics.Point;

import com.obvotra.components.dialogs.LogDialog;
import com.obvotra.components.images.ImageDownloader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers around OkHttp. Every request runs synchronously with execute(), so callers must
 * stay off the main thread. openStream records the response encoding for the calling thread and
 * get reads it right after.
 */
public class HttpUtils {

	//Mime types
	public static final MediaType markdownMediaType
			= MediaType.parse("text/x-markdown; charset=utf-8");

	//Content encoding
	private static final ThreadLocal<String> localContentEncoding = new ThreadLocal<>();

	//=== HEADERS

	private static Request.Builder addHeaders(Map<String, String> headers) {
		// Values are set with header(), which replaces rather than appends, so a later header()
		// call with the same name on the returned builder overrides the caller's value; a null map
		// gives a bare builder.
		Request.Builder requestBuilder = new Request.Builder();
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				Utils.logDebug("HttpUtils", entry.getKey() + ": " + entry.getValue());
				requestBuilder.header(entry.getKey(), entry.getValue());
			}
		}
		return requestBuilder;
	}

	//=== BODYS

	private static RequestBody buildFormBody(List<NameValuePair> mlNameValuePairs) {
		RequestBody body;
		// A null list still yields a body, because OkHttp rejects a POST without one, so an empty
		// markdown-typed body is sent instead.
		if (mlNameValuePairs != null) {
			FormBody.Builder formBodyBuilder = new FormBody.Builder();
			for (NameValuePair pair : mlNameValuePairs) {
				formBodyBuilder.add(pair.getName(), pair.getValue());
			}
			body = formBodyBuilder.build();
		} else {
			body = RequestBody.create(markdownMediaType, "");
		}
		return body;
	}

	/**
	 * Returns null when no listener is given; postMultipart then checks the listener itself and
	 * sends the unwrapped body. The multipart builder is built here, so it must already hold every
	 * part.
	 */
	private static ProgressRequestBody wrapWithProgress(
			final ProgressListener progress_listener, MultipartBody.Builder mpBuilder) {
		ProgressRequestBody countingBody = null;
		// Wrap body in progress report body
		if (progress_listener != null) {
			countingBody = new ProgressRequestBody(mpBuilder.build(),
					new ProgressRequestBody.ProgressListener() {
						@Override
						public void onProgress(long current, long total) {
							// Turns byte counts into a percentage, e.g. 512 of 2048 bytes gives
							// 25.0; the listener is always told the data is being sent.
							float percentage = current * 100.0f / total;
							progress_listener.onProgress(percentage, true);
						}
					}
			);
		}
		return countingBody;
	}

	/**
	 * Expects a non-null list; post only routes here when the list is non-null.
	 */
	private static MultipartBody.Builder buildMultipartBody(List<NameValuePair> MLNameValuePairs) {
		MultipartBody.Builder mpBuilder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM);
		for (int i = 0; i < MLNameValuePairs.size(); i++) {
			String param_name = MLNameValuePairs.get(i).getName();
			String param_value = MLNameValuePairs.get(i).getValue();

			// For these field names, matched ignoring case, the value is a local file path: the
			// file becomes the part body, and the path itself is also sent as the part's filename.
			if (param_name.equalsIgnoreCase("image") || param_name.equalsIgnoreCase("picture[file]")
					|| param_name.equalsIgnoreCase("user[image]") ) {
				mpBuilder.addFormDataPart(param_name, param_value,
						RequestBody.create(MediaType.parse("image/*"), new File(param_value)));
				Point size = ImageDownloader.getImageSize(param_value);
				Utils.logInfo("post", "image size w=" + size.x + " h=" + size.y);
			} else if (param_name.equalsIgnoreCase("video")) {
				mpBuilder.addFormDataPart(param_name, param_value,
						RequestBody.create(MediaType.parse("video/*"), new File(param_value)));
				Utils.logInfo("post", "video added to post "+param_value);
				LogDialog.appendLog("video added to post "+param_value);
			} else if (param_name.equalsIgnoreCase("mask")) {
				// Mask files are declared as PNG whatever their extension.
				mpBuilder.addFormDataPart(param_name, param_value,
						RequestBody.create(MediaType.parse("image/png"), new File(param_value)));
			} else {
				// Plain fields with a null value are dropped and only logged, so the server never
				// receives them.
				if (param_value != null) {
					mpBuilder.addFormDataPart(param_name, param_value);
					Utils.logInfo("post", "param_name: " + param_name + ", param_value: " + param_value);
				} else {
					Utils.logError("post", "empty param name: "+param_name+" value: "+param_value);
				}
			}
		}
		return mpBuilder;
	}

	//=== CLIENT

	private static okhttp3.Response executeRequest(String tag, Request request) {
		// These timeouts apply only to requests sent from here; the GET path in openStream uses a
		// default client.
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(30L, TimeUnit.SECONDS);
		builder.readTimeout(90L, TimeUnit.SECONDS);
		okhttp3.Response response = null;
		try {
			Utils.logVerbose("HttpUtils", tag +" "+request.url());
			Utils.logVerbose("HttpUtils", "Method "+ request.method());
			response = builder.build().newCall(request).execute();
			// Non-2xx replies are logged but still returned, so callers can read the status and
			// the body.
			if (!response.isSuccessful())
				Utils.logError("HttpUtils", "Unexpected code " + response);
			Utils.logVerbose("HttpUtils", tag+" headers: " + response.headers().toString());
			Utils.logVerbose("HttpUtils", tag+" code: " + response.code());
		} catch (IOException ex) {
			// On an I/O failure null is returned; OkHttpResponse turns that into status -1 and
			// null content.
			Utils.logError("HttpUtils", "Error in " + tag + ", code: " + response);
			Utils.logException(ex);
		}
		return response;
	}

	//=== METHODS

	public static Response delete(String delete_url, List<NameValuePair> mlNameValuePairs,
								  Map<String, String> headers) {
		Utils.logDebug("server", "delete: " + delete_url);
		// DELETE carries the same form body as a URL-encoded POST, or an empty body when no pairs
		// are given.
		RequestBody formBody = buildFormBody(mlNameValuePairs);
		Request request = addHeaders(headers)
				.url(delete_url)
				.delete(formBody)
				.build();
		return new OkHttpResponse(executeRequest("Delete", request));
	}

	/**
	 * Sends an empty form through the URL-encoded path.
	 */
	public static Response post(String post_url) {
		return postUrlEncoded(post_url, null, null);
	}

	public static Response post(String post_url, List<NameValuePair> mlNameValuePairs) {
		return post(post_url, mlNameValuePairs, null);
	}

	public static Response post(String post_url, List<NameValuePair> mlNameValuePairs, ProgressListener progress_listener) {
		return post(post_url, mlNameValuePairs, progress_listener, null);
	}

	public static Response post(String post_url, List<NameValuePair> mlNameValuePairs,
								ProgressListener progress_listener, Map<String, String> headers) {
		// Callers that don't choose get multipart.
		return post(post_url, mlNameValuePairs, progress_listener, headers, true);
	}

	public static Response post(String post_url, List<NameValuePair> mlNameValuePairs,
								ProgressListener progress_listener, Map<String, String> headers,
								boolean multipart_only) {
		Response mlResponse = null;
		// On SDK level 8 or lower nothing is sent and null is returned, so callers must handle a
		// null Response.
		if (AppConfig.sdkVersion > 8) {
			// A null list falls back to URL-encoded even when multipart is asked for, since
			// buildMultipartBody needs a list.
			if (multipart_only && mlNameValuePairs != null) {
				mlResponse = postMultipart(post_url, mlNameValuePairs, progress_listener, headers);
			} else {
				mlResponse = postUrlEncoded(post_url, mlNameValuePairs, headers);
			}
		}
		return mlResponse;
	}

	// Post request
	private static Response postUrlEncoded(String post_url,
										   List<NameValuePair> mlNameValuePairs, Map<String,String> headers) {
		Utils.logDebug("server", "postOkhttp: " + post_url);
		RequestBody formBody = buildFormBody(mlNameValuePairs);
		Request request = addHeaders(headers)
				.url(post_url)
				.post(formBody)
				.build();
		return new OkHttpResponse(executeRequest("Post", request));
	}

	// Post multipart request
	private static Response postMultipart(String post_url, List<NameValuePair> mlNameValuePairs,
										  final ProgressListener progress_listener,
										  Map<String, String> headers) {
		Utils.logDebug("server", "postMultipart: " + post_url);
		MultipartBody.Builder mpBuilder = buildMultipartBody(mlNameValuePairs);
		ProgressRequestBody countingBody = wrapWithProgress(progress_listener, mpBuilder);

		// Cache-Control is set after the caller's headers, so it replaces any Cache-Control the
		// caller supplied.
		Request request = addHeaders(headers)
				.url(post_url)
				.post(progress_listener == null ? mpBuilder.build() : countingBody)
				.header("Cache-Control", "no-cache")
				.build();
		Utils.logVerbose("HttpUtils", "Request headers: " + request.headers().toString());

		return new OkHttpResponse(executeRequest("Post", request));
	}

	// GET request
	public static String get (String get_url) {
        return get(get_url, null);
	}

    public static String get (String get_url, LinkedHashMap<String,String> headers) {
        // Starts empty, so every failure path, including a caught exception, returns "" rather
        // than null.
        String response = "";
        try {
            InputStream is = null;
			// Cleared before each request, so an encoding left over from an earlier call on this
			// thread can't trigger gzip decoding.
			localContentEncoding.set("");

            // Both branches ask for gzip; on SDK 8 or lower the stream stays null and the result
            // is "".
            if (AppConfig.sdkVersion > 8 && headers == null) {
                is = openStream(get_url, true);
            } else if (AppConfig.sdkVersion > 8 && headers != null) {
                is = openStream(get_url, true, headers);
            }
            if (is == null) {
				response = "";
			} else if ("gzip".equals(localContentEncoding.get())) {
				Utils.logDebug("HttpUtils","Decoding gzip stream of " + get_url);
				response = readGzipStream(is);
			} else {
				Utils.logDebug("HttpUtils", "Decoding byte stream of " + get_url);
				response = readStream(is);
			}
        } catch (Exception e) {
			Utils.logErrorWithThrowable("HttpUtils", "Unexpected error in GET " + get_url,
					e);
        }
        return response;
    }

	// Get stream from GET request
	private static InputStream openStream(String get_url, boolean gzip_encode) {
		return openStream(get_url, gzip_encode, null);
	}

	// Get stream from GET request
	private static InputStream openStream(String get_url, boolean gzip_encode,
										  LinkedHashMap<String, String> headers) {
		InputStream is;
		try {
			Request.Builder rb = new Request.Builder()
					.url(get_url);
			// Because Accept-Encoding is set by hand, OkHttp does not decompress the reply itself,
			// which is why get has to gunzip it.
			if (gzip_encode)
				rb.header("Accept-Encoding", "gzip");
			// Caller headers are applied after Accept-Encoding, so a caller value for that name
			// replaces it.
			if (headers != null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					rb.header(entry.getKey(), entry.getValue());
				}
			}
			Request request = rb.build();
			OkHttpClient client = new OkHttpClient();
			Utils.logVerbose("HttpUtils", "GET " + request.url());
			okhttp3.Response response = client.newCall(request).execute();
			if (!response.isSuccessful())
				Utils.logError("HttpUtils","Unexpected response code " +
						response + " for " + get_url);
			Utils.logVerbose("HttpUtils", "Post headers: "+response.headers().toString());
			is = response.body().byteStream();

			// The server's encoding is recorded only when gzip was requested. The returned stream
			// stays open for the caller; readStream and readGzipStream close it.
			localContentEncoding.set(gzip_encode ? response.header("Content-Encoding") : "");
		} catch (IOException e) {
			Utils.logErrorWithThrowable("HttpUtils", "Error getting GET inputstream", e);
			is = null;
		}
		return is;
	}

	// Read a String from stream
	private static String readStream(InputStream byteStream) {
		// readLine strips line endings, so lines are joined with nothing between them: "a\nb"
		// comes back as "ab". Bytes are decoded with the platform default charset.
		StringBuilder builder = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(byteStream);
		BufferedReader in = new BufferedReader(reader, 8192);

		try {
			String readed;
			while ((readed = in.readLine()) != null) builder.append(readed);
		} catch (IOException e) {
			// On a read error, whatever text was read so far is still returned.
			Utils.logError("HttpUtils","Error in reading r");
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				Utils.logError("HttpUtils","Error in closing r");
			}
		}

		String response = builder.toString();
		Utils.logVerbose("HttpUtils","Response " + response);
		return response;
	}

	// Read a String from gzip stream
	private static String readGzipStream(InputStream byteStream) {
		StringBuilder builder = new StringBuilder();
		BufferedReader in = null;
		try {
            // GZIPInputStream reads the gzip header when it is constructed, so a stream that isn't
            // gzip fails here; in stays null, nothing is closed, and an empty string is returned.
            InputStreamReader reader = new InputStreamReader(new GZIPInputStream(byteStream));
            in = new BufferedReader(reader);
			String readed;
			while ((readed = in.readLine())!=null) builder.append(readed);
		} catch (IOException e) {
			Utils.logError("HttpUtils","Error in reading r");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Utils.logError("HttpUtils","Error in closing r");
				}
			}
		}

        String response = builder.toString();
		Utils.logVerbose("HttpUtils","Response " + response);
        return response;
    }

    //Copy an input stream to an outputstream
    public static void copyStream(InputStream in, OutputStream out, int buffer_size)
            throws IOException {
        // Neither stream is closed here; the caller owns both.
        byte[] buffer = new byte[buffer_size];
        int len;
        // A null input writes nothing and returns normally.
        if (in==null) return;
        while((len = in.read(buffer)) != -1){
            out.write(buffer, 0, len);
        }
    }

	//download a file to the filesystem
    public static boolean downloadFile(String url, String filename) {
        boolean success=false;
        try {
            InputStream stream = null;
            // On SDK 8 or lower, or when openStream fails, the stream is null: copyStream writes
            // nothing, and the method then ends in one of the catch blocks and returns false.
            if (AppConfig.sdkVersion > 8) {
                stream = openStream(url, false);
            }

            // The target file is created or truncated before any data arrives, so a failed
            // download can leave an empty or partial file.
            File localFile = new File(filename);
            FileOutputStream fileOutputStream = new FileOutputStream(localFile);
            copyStream(stream, fileOutputStream, 2048);
            fileOutputStream.flush();
            fileOutputStream.close();
            stream.close();

            // Reached only when the copy and every close finish without an exception; the HTTP
            // status is not checked.
            success=true;
        } catch (IOException e) {
			Utils.logErrorWithThrowable("HttpUtils", "IO Exception "+filename + " url " + url, e);
        } catch (Exception e) {
			Utils.logErrorWithThrowable("HttpUtils", "Exception "+filename+ " url " + url,
					e);
        }
        return success;
    }

}
