/*
 * Starts the web application in-process on a free port and gives subclasses status and post
 * helpers that call it over HTTP. The server is static, so all test classes in one JVM share a
 * single started instance.
 */
package org.alrovo.znrl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Starts the web application once per test run from src/main/webapp/WEB-INF/web.xml, as the container does.
 */
public abstract class WebTestBase {

	private static Server server;
	private static String base;

	@BeforeClass
	public static void startService() throws Exception {
		// Each subclass's @BeforeClass runs this, but only the first call starts the server.
		if (server != null) {
			return;
		}
		// Port 0 lets the system pick a free port, which is read back from the connector below.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Classes from the test class path win over the application's own, so tests see the same
		// MISCommon maps that the application fills.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	protected static int status(String path) throws Exception {
		// Sends a GET and reads only the status code.
		return ((HttpURLConnection) new URL(base + path).openConnection()).getResponseCode();
	}

	protected static JSONObject post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		// Turns the request into a POST, even when the body is empty.
		conn.setDoOutput(true);
		conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// getInputStream throws on an error status, so every answer checked here must come with a
		// success status and a JSON body.
		try (InputStream in = conn.getInputStream()) {
			return JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
