/*
 * Stand-in for the media storage server behind Constants.MEDIA_URI_BASE, which cannot be reached
 * here: a small HTTP server on a free loopback port that serves the files of a folder by the
 * request's path, and answers 404 for what the folder lacks. The app's URLs stay as they are; set
 * the JVM's http.proxyHost to 127.0.0.1 and http.proxyPort to getPort() to send them here.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MediaServer {
	private final HttpServer mServer;
	private final File mRoot;

	public MediaServer(File root) throws IOException {
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(mRoot, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
