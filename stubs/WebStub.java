/*
 * Stand-in for the web services that the app names (geocoding, map print pages, map pictures,
 * traffic alerts around a point, city traffic feeds). It is not those services: it answers as the
 * HTTP proxy of the app's JVM (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), tells the
 * services apart by host and path, and works from places.txt and incidents.txt beside it. The map
 * picture is a plain stand-in for a map renderer: a flat picture that names its centre, zoom, map
 * type and the route's ends.
 *
 * Run from the project's root: java stubs/WebStub.java PORT [DATA_FOLDER]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class WebStub {

	static final Map<String, double[]> places = new HashMap<>();
	static final List<String[]> incidents = new ArrayList<>();
	static final double NEAR = 0.5;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		File dir = new File(args.length > 1 ? args[1] : "stubs");
		for (String[] f : read(new File(dir, "places.txt")))
			places.put(key(f[0]), new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
		incidents.addAll(read(new File(dir, "incidents.txt")));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", WebStub::handle);
		server.start();
		System.out.println("WebStub listening on " + args[0]);
	}

	static List<String[]> read(File f) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\\|"));
		return rows;
	}

	static String key(String city) {
		return city.replace(" ", "").toLowerCase(Locale.ROOT);
	}

	static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		Map<String, String> q = query(uri.getRawQuery());
		System.out.println("GET " + host + path + " " + q);
		try {
			if (path.endsWith("/geocode"))
				send(ex, 200, "text/xml", geocode(q.get("location")));
			else if (path.endsWith("/trafficData.xml"))
				send(ex, 200, "text/xml", alerts(q.get("location")));
			else if (path.startsWith("/feeds/rss_"))
				send(ex, 200, "text/xml", cityFeed(path.substring("/feeds/rss_".length())));
			else if (path.endsWith("/prnt.php"))
				send(ex, 200, "text/html", printPage(host, q));
			else if (path.endsWith("/mapimg"))
				send(ex, 200, "image/png", picture(q));
			else
				send(ex, 404, "text/plain", bytes("not found"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", bytes(String.valueOf(e)));
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A point "lat,lon", or an address "street,city,zip" looked up by its city; null if unknown. */
	static double[] locate(String location) {
		if (location == null)
			return null;
		String[] parts = location.split(",");
		try {
			if (parts.length == 2)
				return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			// not a point: an address
		}
		// An address is placed by its city alone, with the street and zip ignored, and geocode
		// still labels the result with address precision. A real geocoder places the street
		// address itself, so every address in one city gets the same point here.
		return parts.length > 1 ? places.get(key(parts[1])) : null;
	}

	static byte[] geocode(String location) {
		double[] p = locate(location);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<ResultSet>\n");
		if (p != null)
			sb.append("<Result precision=\"address\"><Latitude>").append(p[0]).append("</Latitude><Longitude>")
					.append(p[1]).append("</Longitude></Result>\n");
		return bytes(sb.append("</ResultSet>\n").toString());
	}

	static String item(String[] inc, boolean withPoint) {
		StringBuilder sb = new StringBuilder("<item>\n<title>").append(inc[1])
				.append(withPoint ? "" : ": JAMFACTOR " + inc[2]).append("</title>\n<description>").append(inc[6])
				.append("</description>\n<pubDate>").append(inc[5]).append("</pubDate>\n");
		if (withPoint)
			sb.append("<geo:lat>").append(inc[3]).append("</geo:lat>\n<geo:long>").append(inc[4])
					.append("</geo:long>\n");
		return sb.append("</item>\n").toString();
	}

	static String rss(String title, StringBuilder items) {
		return "<?xml version=\"1.0\"?>\n<rss version=\"2.0\" xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\">\n"
				+ "<channel>\n<title>" + title + "</title>\n" + items + "</channel>\n</rss>\n";
	}

	static byte[] alerts(String location) {
		double[] p = locate(location);
		StringBuilder items = new StringBuilder();
		for (String[] inc : incidents)
			if (p != null && Math.abs(Double.parseDouble(inc[3]) - p[0]) <= NEAR
					&& Math.abs(Double.parseDouble(inc[4]) - p[1]) <= NEAR)
				items.append(item(inc, true));
		return bytes(rss("Traffic alerts", items));
	}

	static byte[] cityFeed(String city) {
		StringBuilder items = new StringBuilder();
		for (String[] inc : incidents)
			if (key(inc[0]).equals(key(city)))
				items.append(item(inc, false));
		return bytes(rss("Traffic in " + city, items));
	}

	static String pictureUrl(String host, double[] c, String zoom, String type, double[] a, double[] b) {
		String url = "http://" + host + "/mapimg?clat=" + c[0] + "&clon=" + c[1] + "&mag=" + zoom + "&mvt=" + type;
		if (a != null && b != null)
			url += "&alat=" + a[0] + "&alon=" + a[1] + "&blat=" + b[0] + "&blon=" + b[1];
		return url;
	}

	static byte[] printPage(String host, Map<String, String> q) {
		String zoom = q.getOrDefault("mag", "6"), type = q.getOrDefault("mvt", "m");
		double[] a = locate(q.get("q1"));
		StringBuilder page = new StringBuilder("<html><head><title>Print</title></head><body>\n");
		if (q.containsKey("q2")) {
			double[] b = locate(q.get("q2"));
			if (a != null && b != null) {
				double[] c = centre(q, a);
				page.append("<div id='ymap_m' class='ymapimgcont'><div id='ymap_f'><img src='")
						.append(pictureUrl(host, c, zoom, type, a, b)).append("'></div></div>\n")
						.append("<script>YAHOO.Maps.Print.Controls.imgs = {a:'")
						.append(pictureUrl(host, a, zoom, type, null, null)).append("', b:'")
						.append(pictureUrl(host, b, zoom, type, null, null)).append("'};</script>\n");
			}
		} else if (a != null) {
			page.append("<img id='map' name='map' alt='map' src='")
					.append(pictureUrl(host, centre(q, a), zoom, type, null, null)).append("'>\n");
		}
		return bytes(page.append("</body></html>\n").toString());
	}

	static double[] centre(Map<String, String> q, double[] fallback) {
		if (q.containsKey("clat") && q.containsKey("clon"))
			return new double[] { Double.parseDouble(q.get("clat")), Double.parseDouble(q.get("clon")) };
		return fallback;
	}

	static byte[] picture(Map<String, String> q) {
		int size = 400;
		boolean satellite = "s".equals(q.get("mvt"));
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(satellite ? new Color(0x3A5A3A) : new Color(0xE8E0C8));
		g.fillRect(0, 0, size, size);
		g.setColor(satellite ? Color.WHITE : Color.BLACK);
		List<String> lines = new ArrayList<>();
		lines.add("centre " + q.get("clat") + ", " + q.get("clon"));
		lines.add("zoom " + q.get("mag") + "  type " + (satellite ? "s (satellite)" : "m (map)"));
		if (q.containsKey("alat")) {
			lines.add("A " + q.get("alat") + ", " + q.get("alon"));
			lines.add("B " + q.get("blat") + ", " + q.get("blon"));
		}
		int y = 150;
		for (String line : lines) {
			g.drawString(line, 90, y);
			y += 18;
		}
		g.drawLine(size / 2 - 8, size / 2 + 40, size / 2 + 8, size / 2 + 40);
		g.drawLine(size / 2, size / 2 + 32, size / 2, size / 2 + 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}
