package com.eh.host;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the outside network the host can't reach: http and https URLs to the hosts the
 * app names for geocoding and photos go to the server stand-in on localhost over plain http,
 * keeping path and query. Every other URL is opened by the JDK's own handlers, taken from two
 * URLs made before the factory is set (a URL built on a context URL of its protocol keeps that
 * context's handler).
 */
public class Router implements URLStreamHandlerFactory {
	static final List<String> HOSTS = Arrays.asList("maps.googleapis.com", "s3.amazonaws.com", "photos.example");

	private final URL http, https;

	private Router() throws IOException {
		http = new URL("http://localhost/");
		https = new URL("https://localhost/");
	}

	/** Installs the factory once per JVM. */
	public static synchronized void install() throws IOException {
		if (System.getProperty(Router.class.getName()) != null)
			return;
		URL.setURLStreamHandlerFactory(new Router());
		System.setProperty(Router.class.getName(), "installed");
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!protocol.equals("http") && !protocol.equals("https"))
			return null;
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				if (HOSTS.contains(u.getHost()))
					return new URL(http, "http://localhost:" + ServerStandIn.PORT + u.getFile()).openConnection();
				return new URL(u.getProtocol().equals("http") ? http : https, u.toExternalForm()).openConnection();
			}
		};
	}
}
