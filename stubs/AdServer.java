/*
 * Stand-in for the Dranedor ad server, for the README's example and the tests: not the real server.
 * It listens on 127.0.0.1 on a free port; the view reaches it through the JVM's proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=getPort()), set by whoever starts it.
 * GET /ad/<slot> answers the ad file <slot>.json of its folder, {"error": ...} when there is none,
 * and 500 when that file can't be read; any other GET (the beacons) answers 200.
 * It keeps the requests it got, each as path?query.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
	private static final String AD_PATH = "/ad/";
	
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>()); ///< path?query of each request, oldest first
	private final HttpServer server;

	/**
	 * Starts the stand-in.
	 * @param adFolder Folder holding an ad file <slot>.json for each slot that has an ad.
	 */
	public AdServer(final File adFolder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				//A proxied request names an absolute URI: only its path and query count
				URI uri = exchange.getRequestURI();
				String path = uri.getPath();
				requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
				
				int status = 200;
				byte[] body = new byte[0];
				if(path.startsWith(AD_PATH)) {
					File adFile = new File(adFolder, path.substring(AD_PATH.length()) + ".json");
					if(!adFile.exists()) {
						body = "{\"error\": \"No ad for this slot\"}".getBytes(StandardCharsets.UTF_8);
					} else {
						try {
							body = Files.readAllBytes(adFile.toPath());
						} catch (IOException e) {
							status = 500;
						}
					}
				}
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}
	
	public int getPort() {
		return server.getAddress().getPort();
	}
	
	public void stop() {
		server.stop(0);
	}
}
