// Stand-in for the image search site (Bing's image pages), which can't be had here. A small HTTP
// server on 127.0.0.1 that answers the app's own URLs from a catalog of its own, with images that
// it generates in solid colours. The app keeps its URLs: pointJvmAtIt() sets http.proxyHost and
// http.proxyPort, so every plain http request arrives here with the absolute URL in its request line.
package imagesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ImageSearchStandIn implements HttpHandler {
	/** Results in one answer; later ones are asked for with &first= (1-based). */
	public static final int PAGE_SIZE = 12;
	private static final int THUMBNAIL_HEIGHT = 160;

	/** One catalog image. */
	static class Item {
		String id;
		List<String> keywords;
		int w, h;
		boolean bw, graphics, mature;
		String face;
		Color color;

		String extension() {
			return graphics ? "png" : "jpg";
		}

		boolean matches(String filter) {
			switch (filter) {
			case "imagesize-small": return Math.max(w, h) < 400;
			case "imagesize-medium": return Math.max(w, h) >= 400 && Math.max(w, h) < 1000;
			case "imagesize-large": return Math.max(w, h) >= 1000;
			case "imagesize-wallpaper": return w >= 1920 && w > h;
			case "aspect-square": return w == h;
			case "aspect-wide": return w > h;
			case "aspect-tall": return h > w;
			case "color-bw": return bw;
			case "color-color": return !bw;
			case "photo-photo": return !graphics;
			case "photo-graphics": return graphics;
			case "face-face": case "face-portrait": case "face-nonportrait": return filter.equals("face-" + face);
			default: return true; // Filters it doesn't know narrow nothing
			}
		}
	}

	private static final String[][] SPECIES = {
		{ "cat", "pet" }, { "dog", "pet" }, { "rabbit", "pet" }, { "horse", "farm" }, { "cow", "farm" },
		{ "lion", "wild" }, { "tiger", "wild" }, { "bear", "wild" }, { "wolf", "wild" }, { "dolphin", "sea" } };
	private static final int[][] SIZES = {
		{ 160, 160 }, { 640, 480 }, { 480, 720 }, { 1600, 1200 }, { 1024, 1024 }, { 1200, 1600 }, { 1920, 1200 }, { 2560, 1600 } };
	private static final String[] FACES = { "nonportrait", "face", "portrait" };

	/**
	 * The catalog is a fixed set of forty items, four per species, whose size, flags and face
	 * cycle with the index n. For example, cat-2 (n = 1) is a 640 x 480 colour jpg. The site's
	 * results come from the web instead.
	 */
	private final List<Item> catalog = new ArrayList<Item>();
	/**
	 * Only queries made through this server since it was built are counted, and page requests that
	 * carry first are left out. Related searches and the home page therefore reflect this run, not
	 * the site's traffic.
	 */
	private final Map<String, Integer> searchCounts = new HashMap<String, Integer>();
	private HttpServer server;

	public ImageSearchStandIn() {
		for (int s = 0; s < SPECIES.length; s++) {
			for (int v = 0; v < 4; v++) {
				int n = s * 4 + v;
				Item item = new Item();
				item.id = SPECIES[s][0] + "-" + (v + 1);
				item.keywords = Arrays.asList(SPECIES[s][0], SPECIES[s][1], "animal");
				item.w = SIZES[n % SIZES.length][0];
				item.h = SIZES[n % SIZES.length][1];
				item.bw = n % 5 == 4;
				item.graphics = n % 4 == 3;
				item.mature = n % 12 == 11;
				item.face = FACES[n % 3];
				Color hue = Color.getHSBColor(s / (float) SPECIES.length, 0.8f, 0.5f + v * 0.15f);
				int grey = 60 + v * 50;
				item.color = item.bw ? new Color(grey, grey, grey) : hue;
				catalog.add(item);
			}
		}
	}

	public ImageSearchStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "image-search-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Sends the JVM's plain http requests here. */
	public ImageSearchStandIn pointJvmAtIt() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port()));
		return this;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		Map<String, String> params = parameters(uri.getRawQuery());
		// The request's host is never checked. Through the proxy, a /th or /animals/ path on any
		// host is answered from the catalog, e.g. .../animals/cat-2.jpg gives a 640 x 480 jpeg and
		// .../animals/missing.jpg gives 404.
		Item thumbnail = path.equals("/th") ? find(params.get("id")) : null;
		Item original = path.startsWith("/animals/") ? find(path.substring(9).replaceAll("\\.\\w+$", "")) : null;
		try {
			// Detail links from the results land here too. They carry no q, so they get a page
			// without results, where the site would show the image.
			if (path.equals("/images/search")) {
				send(exchange, 200, "text/html; charset=utf-8", searchPage(params).getBytes("UTF-8"));
			} else if (path.equals("/images/") || path.equals("/images")) {
				send(exchange, 200, "text/html; charset=utf-8", homePage().getBytes("UTF-8"));
			} else if (thumbnail != null) {
				send(exchange, 200, "image/jpeg", image(thumbnail.color, number(params.get("w"), thumbnail.w), number(params.get("h"), thumbnail.h), "jpg"));
			} else if (original != null) {
				send(exchange, 200, "image/" + (original.graphics ? "png" : "jpeg"), image(original.color, original.w, original.h, original.extension()));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			}
		} finally {
			exchange.close();
		}
	}

	/** Items holding every query word, narrowed by each filterui value and by adlt, from first. */
	private String searchPage(Map<String, String> params) {
		String query = params.containsKey("q") ? params.get("q").trim().toLowerCase() : "";
		List<String> words = query.length() == 0 ? new ArrayList<String>() : Arrays.asList(query.split("\\s+"));
		if (query.length() > 0 && !params.containsKey("first")) {
			synchronized (searchCounts) {
				Integer count = searchCounts.get(query);
				searchCounts.put(query, count == null ? 1 : count + 1);
			}
		}
		List<String> filters = new ArrayList<String>();
		for (String part : params.containsKey("qft") ? params.get("qft").split("[+ ]") : new String[0]) {
			if (part.startsWith("filterui:")) filters.add(part.substring("filterui:".length()));
		}
		String adult = params.containsKey("adlt") ? params.get("adlt") : "demote";

		List<Item> found = new ArrayList<Item>();
		List<Item> demoted = new ArrayList<Item>();
		for (Item item : catalog) {
			boolean keep = !words.isEmpty() && item.keywords.containsAll(words);
			for (String filter : filters) keep = keep && item.matches(filter);
			if (!keep || (item.mature && adult.equals("strict"))) continue;
			if (item.mature && adult.equals("demote")) demoted.add(item);
			else found.add(item);
		}
		found.addAll(demoted);

		int first = Math.max(1, number(params.get("first"), 1));
		StringBuilder html = new StringBuilder("<html><body>\n<div id=\"rfPane\">\n");
		for (String phrase : relatedSearches(words)) {
			html.append("<a class=\"iol_rsc\" href=\"/images/search?q=").append(phrase.replace(' ', '+'))
				.append("\" title=\"Search for:").append(phrase).append("\">").append(phrase).append("</a>\n");
		}
		html.append("</div>\n<div id=\"mmComponent_images_1\">\n");
		for (int i = first - 1; i < found.size() && i < first - 1 + PAGE_SIZE; i++) {
			html.append(resultBlock(found.get(i))).append('\n');
		}
		return html.append("</div>\n</body></html>\n").toString();
	}

	/** One result, on one line, as the results page lays it out. */
	private String resultBlock(Item item) {
		int th = THUMBNAIL_HEIGHT;
		int tw = Math.round(item.w * th / (float) item.h);
		String thumb = "http://www.bing.com/th?id=" + item.id + "&amp;w=" + tw + "&amp;h=" + th;
		String original = "http://photos.example.org/animals/" + item.id + "." + item.extension();
		return "<div class=\"dg_u\" style=\"width:" + tw + "px;height:" + th + "px;\">"
			+ "<a href=\"/images/search?view=detail&amp;id=" + item.id + "\" m=\"{ns:&quot;images&quot;,oi:&quot;" + original + "&quot;}\""
			+ " t1=\"" + item.id + "\" t2=\"" + item.w + " x " + item.h + " &#183; " + item.extension() + "\""
			+ " t3=\"photos.example.org/animals/" + item.id + ".html\">"
			+ "<img class=\"img_hid\" src=\"" + thumb + "\" width=\"" + tw + "\" height=\"" + th + "\"></a></div>";
	}

	/**
	 * Related searches. When items hold every query word: their other keywords, each joined to the
	 * query, then the first few keywords with "pictures". Otherwise the queries searched most here
	 * that share a word with it.
	 */
	private List<String> relatedSearches(List<String> words) {
		Set<String> related = new LinkedHashSet<String>();
		for (Item item : catalog) {
			if (words.isEmpty() || !item.keywords.containsAll(words)) continue;
			for (String keyword : item.keywords) {
				if (!words.contains(keyword)) related.add(keyword);
			}
		}
		List<String> phrases = new ArrayList<String>();
		for (String keyword : related) phrases.add(keyword + " " + String.join(" ", words));
		int pictures = 0;
		for (String keyword : related) {
			if (pictures++ < 3) phrases.add(keyword + " pictures");
		}
		// The fallback uses this server's own counts. For example, after "lion" was searched,
		// "lion cub" matches no item and is offered "lion".
		if (related.isEmpty()) {
			for (String searched : mostSearched()) {
				if (!searched.equals(String.join(" ", words)) && !Collections.disjoint(words, Arrays.asList(searched.split(" ")))) phrases.add(searched);
			}
		}
		return phrases;
	}

	private List<String> mostSearched() {
		List<Map.Entry<String, Integer>> searched;
		synchronized (searchCounts) {
			searched = new ArrayList<Map.Entry<String, Integer>>(searchCounts.entrySet());
		}
		searched.sort((a, b) -> b.getValue() - a.getValue());
		List<String> queries = new ArrayList<String>();
		for (Map.Entry<String, Integer> entry : searched) queries.add(entry.getKey());
		return queries;
	}

	/** The home page: what has been searched most here, then the catalog's keywords. */
	private String homePage() {
		Set<String> keywords = new LinkedHashSet<String>(mostSearched());
		for (Item item : catalog) keywords.addAll(item.keywords);
		StringBuilder html = new StringBuilder("<html><body>\n<ul>\n");
		int rank = 1;
		for (String keyword : keywords) {
			html.append("<li><a href=\"/images/search?q=").append(keyword.replace(' ', '+'))
				.append("\"><span class=\"sg_txt\">").append(rank++).append(". ").append(keyword).append("</span></a></li>\n");
		}
		return html.append("</ul>\n</body></html>\n").toString();
	}

	private Item find(String id) {
		for (Item item : catalog) {
			if (item.id.equals(id)) return item;
		}
		return null;
	}

	/**
	 * The image is drawn at any size asked for, with 0 or less raised to 1. Thumbnails keep the w
	 * and h given even when these don't keep the item's aspect ratio.
	 */
	private static byte[] image(Color color, int w, int h, String format) throws IOException {
		BufferedImage image = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format.equals("png") ? "png" : "jpg", out);
		return out.toByteArray();
	}

	private static Map<String, String> parameters(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery == null) return params;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static int number(String text, int fallback) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return fallback;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
