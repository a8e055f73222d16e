/*
 * Stand-in for the web services the app calls by name (these machines reach no such server):
 * one HTTP server on 127.0.0.1, set as the JVM's HTTP proxy, so the app keeps its URLs.
 *  - maps.googleapis.com /maps/api/elevation/xml?locations=lat,lon: the elevation of the nearest
 *    point of the table it is given;
 *  - api.openweathermap.org /data/2.5/weather: the pressure values it is given;
 *  - ip-lookup-one.example and ip-lookup-two.example /ip.php: the caller's address as seen here;
 *  - www.app-site.example /mailupload.php (the app's mail upload): stores each mail, the file as
 *    <n>_<filename> and its addresses as <n>_<filename>.to, in the folder it is given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServices {
	private final HttpServer server;
	private final File mailDir;
	private final List<double[]> elevations = new ArrayList<double[]>();
	private String weather = "{\"main\":{}}";
	private int mails;

	public WebServices(File mailDir) throws IOException {
		this.mailDir = mailDir;
		mailDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public synchronized void elevation(double latitude, double longitude, double metres) {
		elevations.add(new double[] {latitude, longitude, metres});
	}

	public synchronized void weather(double pressure, double seaLevel) {
		weather = "{\"main\":{\"pressure\":" + pressure + ",\"sea_level\":" + seaLevel + "}}";
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		if (path.equals("/maps/api/elevation/xml")) {
			body = elevationXml(query.get("locations"));
		} else if (path.equals("/data/2.5/weather")) {
			synchronized (this) {
				body = weather;
			}
		} else if (path.equals("/ip.php")) {
			body = exchange.getRemoteAddress().getAddress().getHostAddress();
		} else if (path.equals("/mailupload.php") && query.containsKey("emails") && query.containsKey("filename")) {
			storeMail(query.get("emails"), new File(query.get("filename")).getName(), exchange.getRequestBody());
			body = "OK";
		} else {
			status = 404;
			body = "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String elevationXml(String locations) {
		double[] nearest = null;
		if (locations != null && locations.contains(",")) {
			double lat = Double.parseDouble(locations.split(",")[0]);
			double lon = Double.parseDouble(locations.split(",")[1]);
			double best = Double.MAX_VALUE;
			for (double[] point : elevations) {
				double d = (point[0] - lat) * (point[0] - lat) + (point[1] - lon) * (point[1] - lon);
				if (d < best) {
					best = d;
					nearest = point;
				}
			}
		}
		if (nearest == null) return "<ElevationResponse><status>ZERO_RESULTS</status></ElevationResponse>";
		return "<ElevationResponse><status>OK</status><result><elevation>" + nearest[2]
				+ "</elevation></result></ElevationResponse>";
	}

	private synchronized void storeMail(String emails, String filename, InputStream content) throws IOException {
		String name = (++mails) + "_" + filename;
		Files.copy(content, new File(mailDir, name).toPath());
		Files.write(new File(mailDir, name + ".to").toPath(), emails.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}
}
