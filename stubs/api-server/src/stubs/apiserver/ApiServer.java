// Stand-in for the app's mobile API server (not reachable here): HTTP on 127.0.0.1, images and tiles.
package stubs.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's mobile API server (not reachable here): a small HTTP server on 127.0.0.1
 * that answers the /v2.1/{key}/{deviceuid}/get|post/... endpoints from the data files in
 * stubs/api-server/data/ and from what the app writes, plus the images, map tiles, web pages and
 * the widgets' carto.php reply that its own answers name. Start it alone with
 * {@code java -cp <classes> stubs.apiserver.ApiServer [port]}, or in-process with {@link #start(int)}.
 */
public final class ApiServer {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** Routes whose forms the app encodes in ISO-8859-1 (one-argument UrlEncodedFormEntity). */
	private static final List<String> LATIN1_ROUTES = Arrays.asList("observation/like", "observation/unlike",
			"photolive", "photolive/like", "photolive/unlike", "push/register");

	private final HttpServer server;
	private final ExecutorService pool;
	private final Api api;

	private ApiServer(HttpServer server, ExecutorService pool, Api api) {
		this.server = server;
		this.pool = pool;
		this.api = api;
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port). */
	public static ApiServer start(int port) throws IOException {
		Api api = new Api(dataDir());
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		final ApiServer s = new ApiServer(http, pool, api);
		http.createContext("/", s::handle);
		http.setExecutor(pool);
		http.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.baseUrl());
	}

	/** The data folder: -Dcaldarix.api.data, else stubs/api-server/data found from the working folder or the classes' folder upwards. */
	private static File dataDir() {
		String prop = System.getProperty("caldarix.api.data");
		if (prop != null)
			return new File(prop);
		List<File> starts = new ArrayList<>();
		starts.add(new File("").getAbsoluteFile());
		try {
			starts.add(new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception e) {
			// no code source: the working folder only
		}
		for (File f : starts) {
			for (; f != null; f = f.getParentFile()) {
				if (new File(f, "stubs/api-server/data/cities.json").isFile())
					return new File(f, "stubs/api-server/data");
				if (new File(f, "data/cities.json").isFile())
					return new File(f, "data");
			}
		}
		throw new IllegalStateException("stubs/api-server/data not found; set -Dcaldarix.api.data=<folder>");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String[] seg = path.split("/");
			if (path.startsWith("/v2.1/") && seg.length >= 6 && !seg[2].isEmpty() && !seg[3].isEmpty()
					&& (seg[4].equals("get") || seg[4].equals("post"))) {
				String route = String.join("/", Arrays.copyOfRange(seg, 5, seg.length));
				Req r = new Req(ex, seg[3], LATIN1_ROUTES.contains(route) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
				send(ex, 200, "application/json; charset=utf-8", Json.write(api.call(route, r)).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/carto.php")) {
				Req r = new Req(ex, "", StandardCharsets.UTF_8);
				send(ex, 200, "application/json; charset=utf-8", Json.write(api.carto(r)).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/") || path.startsWith("/tiles/")) {
				Req r = new Req(ex, "", StandardCharsets.UTF_8);
				boolean tile = path.startsWith("/tiles/");
				// A dated tile must carry the sign its layer's keys give.
				if (tile && r.p("sign") != null && !Api.tileSigned(seg[2], r.p("date"), r.p("sign"))) {
					send(ex, 403, "text/plain", "bad sign".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String name = path + (tile && r.p("date") != null ? r.p("date") : "");
				int w = tile ? 256 : 64, h = w;
				Matcher m = Pattern.compile("-(\\d+)x(\\d+)\\.png$").matcher(path);
				if (m.find()) {
					w = Integer.parseInt(m.group(1));
					h = Integer.parseInt(m.group(2));
				}
				w = Math.max(1, Math.min(2048, r.i("w", w)));
				h = Math.max(1, Math.min(2048, r.i("h", h)));
				send(ex, 200, "image/png", png(w, h, name.hashCode(), tile ? 110 : 255));
			} else if (path.startsWith("/photos/")) {
				Object[] photo = api.photo(path.substring("/photos/".length()));
				if (photo == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, (String) photo[0], (byte[]) photo[1]);
			} else if (path.startsWith("/page/") && seg.length == 4) {
				String html = api.page(seg[2], seg[3].replace(".html", ""));
				if (html == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** A solid-colour placeholder PNG; the colour comes from the seed. */
	static byte[] png(int w, int h, int seed, int alpha) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(64 + (seed >> 16 & 127), 64 + (seed >> 8 & 127), 64 + (seed & 127), alpha));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** One request: the query, form or multipart values by name (repeatable), and the uploaded files. */
	static final class Req {
		final String base;
		final String uid;
		final Map<String, List<String>> params = new LinkedHashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileTypes = new HashMap<>();

		Req(HttpExchange ex, String uid, Charset formCharset) throws IOException {
			String host = ex.getRequestHeaders().getFirst("Host");
			this.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
			this.uid = uid;
			// '?' splits pairs too: two app templates add a second '?' (carte/layers, observation).
			String q = ex.getRequestURI().getRawQuery();
			if (q != null)
				pairs(q, "[&?]", StandardCharsets.UTF_8, false);
			byte[] body;
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type;
			Matcher cs = Pattern.compile("(?i)charset=\"?([\\w-]+)").matcher(type);
			Charset charset = cs.find() ? Charset.forName(cs.group(1)) : formCharset;
			if (type.toLowerCase().startsWith("multipart/")) {
				Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(type);
				if (b.find())
					multipart(body, b.group(1));
			} else if (body.length > 0) {
				pairs(new String(body, StandardCharsets.ISO_8859_1), "&", charset, true);
			}
		}

		private void pairs(String raw, String sep, Charset cs, boolean plus) {
			for (String pair : raw.split(sep)) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				add(decode(k, cs, plus), decode(v, cs, plus));
			}
		}

		private static String decode(String s, Charset cs, boolean plus) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '%' && i + 2 < s.length() && isHex(s, i + 1)) {
					b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
				} else if (c == '+' && plus) {
					b.write(' ');
				} else {
					byte[] raw = String.valueOf(c).getBytes(c < 256 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
					b.write(raw, 0, raw.length);
				}
			}
			return new String(b.toByteArray(), cs);
		}

		private static boolean isHex(String s, int i) {
			return Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
					break;
				start += 2;
				int next = indexOf(body, delim, start);
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || headEnd < 0 || headEnd > next)
					break;
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
				Matcher name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
				Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
				Matcher ctype = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
				if (name.find()) {
					if (file.find()) {
						files.put(name.group(1), data);
						fileTypes.put(name.group(1), ctype.find() ? ctype.group(1).trim() : "image/jpeg");
					} else {
						add(name.group(1), new String(data, StandardCharsets.UTF_8));
					}
				}
				pos = next;
			}
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++)
					if (a[i + j] != b[j])
						continue outer;
				return i;
			}
			return -1;
		}

		void add(String k, String v) {
			params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}

		String p(String k) {
			List<String> l = params.get(k);
			return l == null || l.isEmpty() ? null : l.get(0);
		}

		String p(String k, String def) {
			String v = p(k);
			return v == null || v.isEmpty() ? def : v;
		}

		List<String> all(String k) {
			List<String> l = params.get(k);
			return l == null ? new ArrayList<>() : l;
		}

		/** A lenient number: the leading numeric part ("640?" gives 640), or def. */
		double d(String k, double def) {
			String v = p(k);
			if (v == null)
				return def;
			Matcher m = Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?").matcher(v);
			return m.find() ? Double.parseDouble(m.group().trim()) : def;
		}

		int i(String k, int def) {
			return (int) d(k, def);
		}
	}
}
