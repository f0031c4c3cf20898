/*
 * Posts to a URL and returns the response body as one string. create_connection is the only way to
 * get an instance. It gives null when no network is available, so callers must check for null
 * before calling get_Json_String. That method uses the Url passed to it, with ten-second connect
 * and read timeouts, and returns null when the request throws.
 */
package com.bravavia.connection;

import android.content.Context;

import com.bravavia.constant.Constant;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnection {

	private String Url;
	Context ctxt;
	private String line;

	public static HttpConnection create_connection(String Url, Context ctx) {
		if (!check_network.isNetworkAvailable(ctx))

			return null;

		return new HttpConnection(Url, ctx);
	}

	private HttpConnection(String Url, Context ctx) {
		this.Url = Url;
		this.ctxt = ctx;
	}

	public String get_Json_String(String Url) {
		String result = null;
		Constant.print("Json_Parser get_Json_String url: " + Url);

		StringBuffer sb = new StringBuffer("");
		int timeoutConnection = 10000;
		try {

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			// The read timeout bounds each wait for data, apart from the connect timeout above, so
			// a stalled server also ends in an exception after 10000 ms.
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParameters);

			HttpPost httppost = new HttpPost(Url);
			Constant.print("url " + Url);
			Constant.print(httppost.toString());
			HttpResponse httpresponse = client.execute(httppost);
			Constant.print("Json_Parser get_Json_String request executed set");

			InputStream inputstream = httpresponse.getEntity().getContent();
			Constant.print("Json_Parser get_Json_String inputstreame set");

			if (inputstream != null) {
				Constant.print("Json_Parser get_Json_String inputstream not null");
				BufferedReader bufferreader = new BufferedReader(
						new InputStreamReader(inputstream));

				// readLine drops line terminators, so a body of the two lines "a" and "b" comes
				// back as "ab".
				while ((line = bufferreader.readLine()) != null)

					sb.append(line);
				bufferreader.close();
				Constant.print("Json_Parser get_Json_String JSON: "
						+ sb.toString());

			} else {
				Constant.print("Json_Parser get_Json_String inputstream null");

				sb = null;
			}
		} catch (ConnectTimeoutException e) {

			e.printStackTrace();

			// A timeout, an unknown host or any other exception all end in null, the initial value
			// of result.
			return result;
		} catch (UnknownHostException e) {

			e.printStackTrace();

			return result;
		} catch (Exception e) {

			e.printStackTrace();

			return result;
		}
		result = sb.toString();
		return result;
	}

}
