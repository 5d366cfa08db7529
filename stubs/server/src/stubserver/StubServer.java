/*
 * Replacement server (doing the real work in place of the app's backend):
 * plain JDK com.sun.net.httpserver, data in memory. Routes on the request path only, whatever
 * the host, so every URL the app names reaches it once HttpUtil rewrites scheme and host.
 * Verification codes are printed on the console instead of being sent by SMS:
 *   [sms] +86 13800000000 code 123456
 * Start: java -cp <classes> stubserver.StubServer [port]   (default 8099; data from
 * stubs/server/data, or the system property stubserver.data)
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	private final HttpServer http;
	private final ExecutorService pool;
	private final Store db;
	private final Api api;

	private StubServer(HttpServer http, ExecutorService pool, Store db) {
		this.http = http;
		this.pool = pool;
		this.db = db;
		this.api = new Api(db);
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port). */
	public static StubServer start(int port) {
		try {
			Store db = new Store(new File(System.getProperty("stubserver.data", "stubs/server/data")));
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			StubServer s = new StubServer(http, pool, db);
			http.createContext("/", s::handle);
			http.setExecutor(pool);
			http.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("[stubserver] listening on " + s.getBaseUrl());
		Thread.currentThread().join();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---- for tests: what the SMS carrier would have delivered, and data put in directly ----

	/** The last verification code sent to this number, or null. */
	public String lastCode(String country, String mobile) {
		synchronized (db) {
			String[] c = db.codes.get(country + " " + mobile);
			return c == null ? null : c[0];
		}
	}

	/** A signed-in user with a profile named name; returns a new ssid for it. */
	public String createUser(String country, String mobile, String name) {
		synchronized (db) {
			Store.User u = db.user(country, mobile);
			u.name = name;
			u.hasProfile = true;
			db.touchContacts();
			String ssid = Api.newSsid();
			db.sessions.put(ssid, u);
			return ssid;
		}
	}

	/** The user id (member_id) behind an ssid, or null. */
	public String userId(String ssid) {
		synchronized (db) {
			Store.User u = db.sessions.get(ssid);
			return u == null ? null : u.id;
		}
	}

	/** The push token the app registered for the user behind ssid ("" when none), or null. */
	public String token(String ssid) {
		synchronized (db) {
			Store.User u = db.sessions.get(ssid);
			return u == null ? null : u.token;
		}
	}

	/**
	 * Runs one endpoint ("Event/add", "Comments/add", ...) in-process with these parameters (the
	 * caller's ssid among them) and returns the JSON reply text.
	 */
	public String call(String path, Map<String, String> params) {
		Api.Req r = new Api.Req();
		r.p.putAll(params);
		r.base = getBaseUrl();
		return Json.write(answer(path, r));
	}

	/** Event/add as the user of ssid (params as the app sends them, e.g. members); returns event_id. */
	public String addEvent(String ssid, Map<String, String> params) {
		Api.Req r = new Api.Req();
		r.p.putAll(params);
		r.p.put("ssid", ssid);
		r.base = getBaseUrl();
		Map<String, Object> reply = answer("Event/add", r);
		if (!"0".equals(reply.get("state")))
			throw new IllegalStateException(String.valueOf(reply.get("error")));
		return (String) ((Map<?, ?>) reply.get("event")).get("event_id");
	}

	/** Replaces the release Andriodversion/version offers (memo: 5 name chars, 1 separator, notes). */
	public void setRelease(String version, String memo) {
		synchronized (db) {
			db.release.put("version", version);
			db.release.put("memo", memo);
		}
	}

	// ---- HTTP ----

	private Map<String, Object> answer(String route, Api.Req r) {
		synchronized (db) {
			try {
				if (!api.routes.containsKey(route))
					throw new Api.Fail("未知接口 " + route);
				return api.routes.get(route).handle(r);
			} catch (Api.Fail f) {
				return Api.error(f.getMessage());
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Api.Req r = new Api.Req();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null)
				form(query, r.p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
				multipart(body, type, r);
			else if (body.length > 0)
				form(new String(body, StandardCharsets.UTF_8), r.p);
			String host = ex.getRequestHeaders().getFirst("Host");
			r.base = "http://" + (host == null ? "127.0.0.1:" + getPort() : host);
			List<String> segs = new ArrayList<String>();
			for (String s : ex.getRequestURI().getPath().split("/"))
				if (!s.isEmpty())
					segs.add(s);
			route(ex, segs, r);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Routes on the path alone: the last two segments ("Event/add"), "share", or c/a of index.php. */
	private void route(HttpExchange ex, List<String> segs, Api.Req r) throws IOException {
		int n = segs.size();
		String last = n > 0 ? segs.get(n - 1) : "";
		String key = n >= 2 ? segs.get(n - 2) + "/" + last : last;
		if ((n == 0 || last.endsWith(".php")) && !r.get("c").isEmpty() && !r.get("a").isEmpty())
			key = r.get("c") + "/" + r.get("a");
		else if (!api.routes.containsKey(key) && api.routes.containsKey(last))
			key = last;

		if (api.routes.containsKey(key)) {
			send(ex, 200, "application/json; charset=utf-8",
					Json.write(answer(key, r)).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = null;
		synchronized (db) {
			if (key.equals("Distribution/jumpPage"))
				html = api.jumpPage(r);
			else if (key.equals("sns/bind"))
				html = api.snsBindPage(r);
			else if (n == 2 && segs.get(0).equals("s"))
				html = api.sharePage(last);
		}
		if (html != null) {
			send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (n == 2 && segs.get(0).equals("uploads")) {
			byte[] b;
			synchronized (db) {
				b = db.uploads.get(last);
			}
			if (b != null) {
				send(ex, 200, contentType(last), b);
				return;
			}
		} else if (n == 2 && segs.get(0).equals("files") && last.equals(db.release.get("file"))) {
			// stand-in: an empty zip archive stands for the release package
			byte[] zip = new byte[22];
			zip[0] = 'P';
			zip[1] = 'K';
			zip[2] = 5;
			zip[3] = 6;
			send(ex, 200, "application/vnd.android.package-archive", zip);
			return;
		} else if (last.matches("(?i).+\\.(png|jpe?g|gif)")) {
			// stand-in: logos, icons and pictures the data names get a small plain picture for each name
			send(ex, 200, "image/png", png(last.hashCode()));
			return;
		}
		send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".jpg"))
			return "image/jpeg";
		if (name.endsWith(".gif"))
			return "image/gif";
		return "application/octet-stream";
	}

	/** Adds the fields of a query string or urlencoded form. */
	private static void form(String text, Map<String, String> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart/form-data body into fields and files. */
	private static void multipart(byte[] body, String contentType, Api.Req r) {
		int at = contentType.indexOf("boundary=");
		if (at < 0)
			return;
		String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, gap, start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int from = headEnd + 4, to = next - 2; // the CRLF before the delimiter
				byte[] content = java.util.Arrays.copyOfRange(body, from, Math.max(from, to));
				String name = attribute(head, "name");
				if (name != null) {
					if (attribute(head, "filename") != null)
						r.files.put(name, content);
					else
						r.p.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attribute(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** A 32x32 PNG of one colour. */
	static byte[] png(int rgb) {
		int w = 32, h = 32;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		int len = data.length;
		out.write(new byte[] { (byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len }, 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, len);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c }, 0, 4);
	}
}
