/*
 * Collects a URL and ordered name/value params, then Execute sends them. GET appends them as a
 * URL-encoded query, and POST writes them as a form-encoded body or as multipart when any name
 * ends in ":file". Only a 2xx status stores the UTF-8 body for getResponse. Params are never
 * cleared, so each Execute sends every param added so far.
 */
package com.eh.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import android.content.Context;

import com.eh.howeather.R;

/**
 * One request to the app's server or to an absolute URL. A relative url is put after the
 * server_url string. A param named "field:file" holds a local file path, sent in a
 * multipart/form-data body as field "field". Execute throws on any failure.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private static final String FILE_SUFFIX = ":file";

	private Context mContext;
	private String url;
	private ArrayList<String[]> params = new ArrayList<String[]>();
	private String response;

	public RestClient(Context context) {
		mContext = context;
	}

	public void AddUrl(String url) {
		if (url.startsWith("http://") || url.startsWith("https://"))
			this.url = url;
		else
			this.url = mContext.getString(R.string.server_url) + url;
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws Exception {
		HttpURLConnection conn;
		if (method == RequestMethod.GET) {
			String query = getQuery();
			// An empty query leaves the URL as is; otherwise "?" or "&" is picked by whether url
			// already has a query, so "x?a=1" plus "b=2" gives "x?a=1&b=2".
			if (query.length() == 0)
				conn = (HttpURLConnection) new URL(url).openConnection();
			else
				conn = (HttpURLConnection) new URL(url + (url.indexOf('?') < 0 ? "?" : "&") + query).openConnection();
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			String boundary = "----howeather" + System.currentTimeMillis();
			if (hasFile())
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			else
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				if (hasFile())
					writeMultipart(out, boundary);
				else
					write(out, getQuery());
			} finally {
				out.close();
			}
		}
		try {
			int code = conn.getResponseCode();
			// Integer division keeps the first digit, so 200 to 299 pass, while 304 or 404 throws
			// before any body is read.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " for " + url);
			response = read(conn.getInputStream());
		} finally {
			// Runs after success and after a throw, so a rejected status still releases the
			// connection.
			conn.disconnect();
		}
	}

	private boolean hasFile() {
		for (String[] p : params)
			if (p[0].endsWith(FILE_SUFFIX))
				return true;
		return false;
	}

	// A null value is sent as an empty one.
	private String getQuery() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			if (sb.length() > 0)
				sb.append('&');
			// Both sides are percent-encoded as UTF-8 with spaces as "+", so ("q", "a b") gives
			// q=a+b.
			sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
					.append(p[1] == null ? "" : URLEncoder.encode(p[1], "UTF-8"));
		}
		return sb.toString();
	}

	private void writeMultipart(OutputStream out, String boundary) throws IOException {
		for (String[] p : params) {
			write(out, "--" + boundary + "\r\n");
			if (p[0].endsWith(FILE_SUFFIX)) {
				File f = new File(p[1]);
				// The ":file" suffix is cut from the field name, and the filename is only the last
				// path segment; the file bytes then follow raw in 8 KB chunks.
				write(out, "Content-Disposition: form-data; name=\""
						+ p[0].substring(0, p[0].length() - FILE_SUFFIX.length())
						+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				InputStream in = new FileInputStream(f);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
				} finally {
					in.close();
				}
			} else {
				write(out, "Content-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n"
						+ (p[1] == null ? "" : p[1]));
			}
			// Each part ends with CRLF before the next boundary line, and the body closes with the
			// boundary followed by "--".
			write(out, "\r\n");
		}
		write(out, "--" + boundary + "--\r\n");
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
