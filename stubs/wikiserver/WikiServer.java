// Stand-in for the article server the app reads from (androidapp.wapedia.mobi, and
// androidapp.wapedia.org in stealth mode), which can't be had here; see README.
// A plain HTTP server on 127.0.0.1 port 80 that builds its replies from the article files in
// stubs/wikiserver/articles/<site>/<Title>.txt (with optional extra metadata in <Title>.json):
// articles as text/x-wapedia-article JSON, the wiki lists, CSS, PNG images, title and full-text
// search, the network test page and stealth mode's base64 paths and replies.
package wikiserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WikiServer implements Runnable {

	private static final Pattern LINK = Pattern.compile("\\[\\[([^\\]|]+)(?:\\|([^\\]]+))?\\]\\]");
	private static final Pattern IMAGE = Pattern.compile("\\{\\{([^}|]+)\\|(\\d+)\\}\\}");
	private static final String CSS_LINK = "/css/wapedia.css?v=1__APP_REPLACE__CSS_PARAMETERS__";

	private static ServerSocket serverSocket = null;
	/** The request targets received, oldest first, as they came over the wire. */
	public static final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());
	private final File articles;

	private WikiServer(File articles) {
		this.articles = articles;
	}

	/** Starts the server once; the article files are read from stubs/wikiserver/articles. */
	public static synchronized void start() throws IOException {
		if (serverSocket != null && !serverSocket.isClosed()) return;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80));
		Thread thread = new Thread(new WikiServer(new File("stubs/wikiserver/articles")), "wikiserver");
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void stop() throws IOException {
		if (serverSocket != null) serverSocket.close();
	}

	public void run() {
		ServerSocket socket = serverSocket;
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(client);
					}
				}).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			String requestLine = readLine(in);
			while (!readLine(in).equals("")) {
				// headers are not needed
			}
			String[] parts = requestLine.split(" ");
			if (parts.length >= 2) requests.add(parts[1]);
			Reply reply = parts.length >= 2 ? answer(parts[1]) : Reply.error(400, "bad request");
			OutputStream out = client.getOutputStream();
			out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\n"
					+ "Content-Type: " + reply.type + "\r\n"
					+ "Content-Length: " + reply.body.length + "\r\n"
					+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(reply.body);
			out.flush();
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.write(c);
		}
		if (c == -1 && line.size() == 0) return "";
		return line.toString("UTF-8");
	}

	static class Reply {
		int status = 200;
		String type;
		byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		static Reply text(String type, String body) {
			return new Reply(type, body.getBytes(StandardCharsets.UTF_8));
		}

		static Reply error(int status, String message) {
			Reply reply = text("text/plain", "error:" + message);
			reply.status = status;
			return reply;
		}
	}

	Reply answer(String target) throws IOException, JSONException {
		boolean stealth = false;
		int b64 = target.indexOf("b64enc:");
		if (b64 >= 0) {
			// stealth mode: the whole path comes base64 encoded after the plain prefix
			target = new String(Base64.getDecoder().decode(target.substring(b64 + 7)), StandardCharsets.UTF_8);
			stealth = true;
		}
		String path = target;
		Map<String, String> query = new HashMap<String, String>();
		int q = target.indexOf('?');
		if (q >= 0) {
			path = target.substring(0, q);
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");

		if (path.equals("/nowiki/index.php")) return Reply.text("text/plain", "INORDNUNG");
		if (path.equals("/api/search/") || path.equals("/search/")) return search(query);
		if (path.startsWith("/thumb/") || path.startsWith("/math/") || path.startsWith("/pics/")) return image(path);
		if (path.startsWith("/css/")) return css(query);

		String[] segments = path.split("/", 3);
		if (segments.length < 2 || !new File(articles, segments[1]).isDirectory()) {
			return Reply.error(404, "There is no wiki at " + path);
		}
		String site = segments[1];
		String title = segments.length > 2 && !segments[2].equals("") ? segments[2].replace(' ', '_') : "Main_Page";
		String source;
		if (title.equals("Special:AllWikis") || title.equals("Special:AllLanguages")) {
			StringBuilder list = new StringBuilder("The wikis on this server:\n\n");
			for (String other : sites()) list.append("[[").append(other).append(":Main_Page|").append(siteName(other)).append("]]\n\n");
			source = list.toString();
		} else {
			File file = new File(new File(articles, site), title + ".txt");
			if (!file.isFile()) return Reply.error(404, "The page " + title.replace('_', ' ') + " does not exist.");
			source = read(file);
		}
		JSONObject article = article(site, title, source);
		File extra = new File(new File(articles, site), title + ".json");
		if (extra.isFile()) {
			JSONObject extraMetadata = new JSONObject(read(extra));
			java.util.Iterator<String> keys = extraMetadata.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				article.getJSONObject("metadata").put(key, extraMetadata.get(key));
			}
		}
		byte[] json = article.toString().getBytes(StandardCharsets.UTF_8);
		if (stealth) return new Reply("text/x-wapedia-article-base64", Base64.getEncoder().encode(json));
		return new Reply("text/x-wapedia-article", json);
	}

	private JSONObject article(String site, String title, String source) throws JSONException {
		JSONArray links = new JSONArray();
		StringBuilder html = new StringBuilder("<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'>"
				+ "__APP_REPLACE__END_OF_HEAD__</head><body>__APP_REPLACE__SPACER_TOP__<h1>" + title.replace('_', ' ') + "</h1>");
		for (String paragraph : source.trim().split("\n\\s*\n")) {
			Matcher image = IMAGE.matcher(paragraph);
			StringBuffer p = new StringBuffer();
			while (image.find()) {
				image.appendReplacement(p, Matcher.quoteReplacement("<img src=\"/thumb/" + site + "/" + image.group(2) + "/"
						+ image.group(1) + "\" width=\"" + image.group(2) + "\"/>"));
			}
			image.appendTail(p);
			Matcher link = LINK.matcher(p.toString());
			p = new StringBuffer();
			while (link.find()) {
				String target = link.group(1).trim();
				String label = link.group(2) != null ? link.group(2) : target;
				String href;
				if (target.startsWith("http://") || target.startsWith("https://")) {
					href = target;
				} else {
					String linkSite = site;
					int colon = target.indexOf(':');
					if (colon > 0 && new File(articles, target.substring(0, colon)).isDirectory()) {
						linkSite = target.substring(0, colon);
						target = target.substring(colon + 1);
					}
					href = "/" + linkSite + "/" + (target.equals("Main_Page") ? "" : target.replace(' ', '_'));
					links.put(new JSONObject().put("title", label).put("link", href));
				}
				link.appendReplacement(p, Matcher.quoteReplacement("<a href=\"" + href + "\">" + label + "</a>"));
			}
			link.appendTail(p);
			html.append("<p>").append(p).append("</p>");
		}
		html.append("__APP_REPLACE__SPACER_BOTTOM__</body></html>");

		JSONObject metadata = new JSONObject()
				.put("sitecode", site)
				.put("title", title.replace('_', ' '))
				.put("showtitle", title.replace('_', ' '))
				.put("articleid", site + ":" + title)
				.put("historysubtitle", siteName(site))
				.put("url_article", "/" + site + "/" + (title.equals("Main_Page") ? "" : title))
				.put("save_in_history", 1)
				.put("cache_lifetime", 3600)
				.put("site_links", new JSONObject().put("search_site", new JSONObject().put("title", siteName(site))))
				.put("metalinks", new JSONObject()
						.put("css", new JSONObject().put("link", CSS_LINK))
						.put("landingpage", new JSONObject().put("link", "http://wiki-mirror.example/" + site + "/" + title)));
		if (links.length() > 0) {
			metadata.put("article_context", new JSONArray().put(new JSONObject().put("title", "Links").put("elements", links)));
		}
		return new JSONObject().put("article", html.toString()).put("metadata", metadata);
	}

	private Reply search(Map<String, String> query) throws IOException, JSONException {
		String site = query.get("site");
		String text = query.get("search");
		if (site == null || text == null || !new File(articles, site).isDirectory()) {
			return Reply.error(404, "There is no wiki " + site);
		}
		boolean fulltext = "androidfulltext".equals(query.get("method"));
		text = text.toLowerCase();
		JSONArray results = new JSONArray();
		for (File file : new File(articles, site).listFiles()) {
			String name = file.getName();
			if (!name.endsWith(".txt") || name.startsWith("Special:")) continue;
			String title = name.substring(0, name.length() - 4);
			String plain = read(file).replaceAll("\\[\\[(?:[^\\]|]*\\|)?([^\\]]*)\\]\\]", "$1").replaceAll("\\{\\{[^}]*\\}\\}", "").trim();
			boolean match = fulltext ? plain.toLowerCase().contains(text) : title.replace('_', ' ').toLowerCase().startsWith(text);
			if (match) {
				String firstSentence = plain.split("(?<=\\.)\\s", 2)[0];
				results.put(new JSONObject().put("title", title).put("text", firstSentence).put("link", "/" + site + "/" + title));
			}
		}
		return Reply.text("application/json", new JSONObject().put("results", results).toString());
	}

	private Reply css(Map<String, String> query) {
		boolean black = "black".equals(query.get("theme"));
		int fontsize = 7;
		try {
			fontsize = Integer.parseInt(query.get("aapp_fontsize"));
		} catch (Exception e) {
		}
		return Reply.text("text/css", "body { background: " + (black ? "#000000" : "#ffffff") + "; color: "
				+ (black ? "#cccccc" : "#000000") + "; font-size: " + (24 - fontsize) + "px; }\n"
				+ "a { color: " + (black ? "#88aaff" : "#0033aa") + "; }\n");
	}

	/** A solid square whose side is the last number in the path, coloured after the file name. */
	private Reply image(String path) throws IOException {
		int size = 16;
		for (String segment : path.split("/")) {
			if (segment.matches("\\d+")) size = Math.min(400, Integer.parseInt(segment));
		}
		int rgb = path.substring(path.lastIndexOf('/') + 1).hashCode() & 0x7f7f7f;
		return new Reply("image/png", png(size, rgb));
	}

	private static byte[] png(int size, int rgb) throws IOException {
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int at = y * (1 + size * 3) + 1 + x * 3;
				raw[at] = (byte) (rgb >> 16);
				raw[at + 1] = (byte) (rgb >> 8);
				raw[at + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", new byte[] {0, 0, (byte) (size >> 8), (byte) size, 0, 0, (byte) (size >> 8), (byte) size, 8, 2, 0, 0, 0});
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		out.write(new byte[] {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		long value = crc.getValue();
		out.write(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
	}

	private List<String> sites() {
		List<String> sites = new ArrayList<String>();
		for (File dir : articles.listFiles()) {
			if (dir.isDirectory()) sites.add(dir.getName());
		}
		java.util.Collections.sort(sites);
		return sites;
	}

	private static String siteName(String site) {
		return "Wikipedia (" + site + ")";
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
