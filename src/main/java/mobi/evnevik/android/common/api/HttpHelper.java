/*
 * Sends form POSTs to the server and reads the XML answers. serverUrl builds the address, and
 * requestParams merges the device parameters from LinkIntents.buildParams with a request Intent's
 * extras. postForm posts those values and leaves the response body in one of two shared static
 * streams, chosen by apiVersion. parseAnswer feeds such a stream to a SAX handler, and
 * closeQuietly releases it. A caller must read the stream postForm just set before another post of
 * the same version replaces it.
 */
package mobi.evnevik.android.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.helpers.DefaultHandler;

public final class HttpHelper {
	/**
	 * Body of the latest answer posted with any apiVersion other than 28675; each such post
	 * overwrites it, and nothing here closes it.
	 */
	public static InputStream v1InputStream;

	public static InputStream v2InputStream;

	/**
	 * The maker's server address for one kind of request: the "server_url" setting, or its
	 * default, followed by the kind's path.
	 */
	public static String serverUrl(Context context, String path) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("server_url",
				"http://service.apps.example") + path;
	}

	/**
	 * The device parameters, then each of the request's own values ("" for a null one).
	 */
	public static List requestParams(Context context, Intent request) {
		// Version 0 selects VERSION_NAMES[0] as the "i_v" value.
		List params = LinkIntents.buildParams(context, 0);
		Bundle extras = request.getExtras();
		// Extras are appended after the device parameters. A request key such as "lang" is
		// therefore sent twice in the form, once from each source.
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			params.add(new BasicNameValuePair(key, value == null ? "" : value.toString()));
		}
		return params;
	}

	public static int postForm(String url, List params, String charset,
			int apiVersion) throws IOException {
		HttpParams httpParams = new BasicHttpParams();
		// Both the connect timeout and the read timeout are 30000 ms (30 seconds); a stalled
		// server makes execute or later reads throw.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpPost httpPost = new HttpPost(url);
		HttpEntity entity = new UrlEncodedFormEntity(params, charset);
		httpPost.setEntity(entity);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpResponse response = httpClient.execute(httpPost);
		// 28675 为 v2 接口
		if (apiVersion == 28675) {
			// Any other apiVersion, for example 1, stores its body in v1InputStream instead.
			v2InputStream = response.getEntity().getContent();
		} else {
			v1InputStream = response.getEntity().getContent();
		}
		// The status is returned without being checked. Even a 500 answer has its body stored and
		// left open for the caller.
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * Reads an answer with a namespace-aware SAX parser: the answers' handlers match local names.
	 */
	public static void parseAnswer(InputStream answer, DefaultHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(answer, handler);
	}

	/**
	 * Close failures are swallowed so this can be used in cleanup paths; a null stream is ignored.
	 */
	public static void closeQuietly(InputStream resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
			}
		}
	}
}
