package station;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the radio station's web server, for runs and tests on this machine. It serves the
 * files of a folder by request path on 127.0.0.1, 404 for what the folder does not hold. The app's
 * station URLs stay as they are: start points the JVM's http.proxyHost and http.proxyPort at this
 * server, a proxy request names the whole URL, and its path alone picks the file.
 */
public class StationServer {

	/** The station's files: the stream list, the song titles and the streams. */
	public static final Path FILES = Paths.get("stubs/station/www");

	public static HttpServer start(Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		// Unlike the real station's server, this one answers for any host: these JVM-wide proxy
		// properties send http requests for remote hosts here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
