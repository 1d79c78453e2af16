// Stand-in for the events web server that the app's PHOTOS and ABOUT URLs name, which can't be had here:
// a small HTTP server on 127.0.0.1 over a local folder. The photos path answers an HTML index of the
// folder's files, as a web server lists a folder; a file under it answers its bytes; anything else, 404.
// The app reaches it unchanged through the JVM's standard proxy settings, which start() points here.
package example.events;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class EventsServer {
	static final String PHOTOS = "/android/events/volcano_2010/photos/";

	public static HttpServer start(File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(Math.min(PHOTOS.length(), path.length())));
			byte[] body = null;
			if (path.equals(PHOTOS)) {
				StringBuilder html = new StringBuilder("<html><body>\n<a href=\"../\">Parent Directory</a>\n");
				String[] names = folder.list();
				Arrays.sort(names);
				for (String name : names)
					if (new File(folder, name).isFile()) html.append("<a href=\"" + name + "\">" + name + "</a>\n");
				body = html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith(PHOTOS) && file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}
}
