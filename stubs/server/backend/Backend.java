// Stand-in for the app's back end (not part of the app): a small SOAP 1.1 / HTTP server on 127.0.0.1
// that answers what the app's service classes send, computed from an in-memory store.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The back end's tables (records are text maps, "id" is the table's own id):
 * <pre>
 * biz            id=bid, bid, loginid, passwd (as the client sends it, MD5 text), status N|A|Y, regTime,
 *                live profile: name mobile email address intro qq weibo website facebook tel bookPhone contact bizno
 * bizchecks      bid + the same profile fields: the profile submitted for review
 * bizattrs       bid, attrType, attrValue
 * bizlocs        bid, x (latitude), y (longitude), locType, locAddr, province, city, district, street, address
 * registrations  id=urid, kind biz|user, loginid, passwd, code, time (millis), name, contact, tel
 * resets         loginid, code, time, confirmed Y|N
 * users          id=uid, loginid, passwd, nickName (buyers; they come from the buyer app)
 * memberreqs     id=rarid, bid, uid, reqDate, status REQUEST|APPROVE|REJECT, auditBy
 * members        bid, uid, point, joinDate, effectFrom, effectTo, status COMPLETE
 * holdings       uid, cid, canUse, booked (a buyer's coupons)
 * usages         cid, uid, bid, userName, couponName, consumeTime, confirmTime, seqNum, couponCatDes, produceName, modifyTime, orgPrice, price
 * photos         id (= bpid/cpid/ppid), kind BBP|CBP|PBP|UH|LIC (main pictures) or BPS|CPS|PPS (albums), owner (bid/cid/pid/uid),
 *                bid, index, photoPtr, picModTime, data (Base64 without line breaks)   - see ProfileMethods
 * shipments      com, nu, data ("time|context" lines joined by \n)
 * coupons        id=cid, bid, pid, couponName, couponCat, effectFrom, effectTo, usedNum, modifyTime, ... (CouponMethods)
 * products       id=pid, bid, productName, modifyTime, ... (ProductMethods)
 * Reference data (stubs/server/reference.txt): provinces(name), cities(province,name), districts(city,name),
 * masters(cfgName,keyCat,keyCode,keyDescription,keyOrder,parent), shippers(id=shipperid,shipperid,shipperName,shipperCode),
 * version(verCode,verName).
 * </pre>
 */
public final class Backend {

	public static final int PORT = 18765;
	public static final String REFERENCE = "stubs/server/reference.txt";

	public final Store store = new Store();
	private final Map<String, Map<String, Method>> services = new HashMap<String, Map<String, Method>>();
	private final Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
	private HttpServer server;
	private ExecutorService executor;
	private static Backend shared;

	public Backend() {
		loadReference(Paths.get(REFERENCE));
		AccountMethods.register(this);
		ProfileMethods.register(this);
		ProductMethods.register(this);
		CouponMethods.register(this);
		OrderMethods.register(this);
	}

	private void loadReference(Path file) {
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\|");
				Map<String, String> rec = new LinkedHashMap<String, String>();
				for (int i = 1; i < parts.length; i++) {
					int eq = parts[i].indexOf('=');
					if (eq > 0) {
						rec.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
					}
				}
				store.insert(parts[0], rec);
			}
		} catch (IOException e) {
			throw new IllegalStateException("reference data not found: " + file.toAbsolutePath()
					+ " (run from the project root)", e);
		}
	}

	public void on(String service, String method, Method m) {
		Map<String, Method> methods = services.get(service);
		if (methods == null) {
			methods = new HashMap<String, Method>();
			services.put(service, methods);
		}
		methods.put(method, m);
	}

	public synchronized void http(String path, HttpHandler h) {
		handlers.put(path, h);
		if (server != null) {
			server.createContext(path, h);
		}
	}

	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-http");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::soap);
		for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
			server.createContext(e.getKey(), e.getValue());
		}
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public static synchronized Backend shared() {
		if (shared == null) {
			Backend b = new Backend();
			try {
				b.start(PORT);
			} catch (IOException e) {
				throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
			}
			shared = b;
		}
		return shared;
	}

	public static void main(String[] args) throws IOException {
		new Backend().start(PORT);
		System.out.println("back-end stand-in listening on http://127.0.0.1:" + PORT + "/");
	}

	// ---- SOAP dispatch ----

	private void soap(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String service = path.substring(path.lastIndexOf('/') + 1);
			Map<String, Method> methods = services.get(service);
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 404, "text/plain;charset=utf-8", ("no such page: " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (methods == null) {
				send(ex, 500, "text/xml;charset=utf-8", fault("unknown service " + service).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String method;
			Map<String, String> params = new LinkedHashMap<String, String>();
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance(); // the JDK parser, whatever the class path offers
				f.setNamespaceAware(false);
				Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(readAll(ex.getRequestBody())));
				Element call = firstChild(findBody(doc.getDocumentElement()));
				method = local(call.getNodeName());
				for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						params.put(local(n.getNodeName()), n.getTextContent());
					}
				}
			} catch (Exception e) {
				send(ex, 500, "text/xml;charset=utf-8", fault("bad envelope: " + e).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Method m = methods.get(method);
			if (m == null) {
				send(ex, 500, "text/xml;charset=utf-8", fault("unknown method " + service + "." + method).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String result;
			try {
				synchronized (this) {
					result = m.call(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/xml;charset=utf-8", fault(service + "." + method + ": " + e).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String body = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:" + method
					+ "Response xmlns:ns2=\"http://service.ematchws.fennozo.com\">"
					+ (result == null ? "" : "<return>" + esc(result) + "</return>")
					+ "</ns2:" + method + "Response></S:Body></S:Envelope>";
			send(ex, 200, "text/xml;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static Element findBody(Element e) {
		if ("Body".equals(local(e.getNodeName()))) {
			return e;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element body = findBody((Element) n);
				if (body != null) {
					return body;
				}
			}
		}
		return null;
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("empty Body");
	}

	private static String local(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	private static String fault(String text) {
		return "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault><faultcode>S:Server</faultcode><faultstring>"
				+ esc(text) + "</faultstring></S:Fault></S:Body></S:Envelope>";
	}

	// ---- helpers for the method groups ----

	public static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	/** Sends a complete reply (for plain HTTP handlers too). */
	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		// the client asks for "Connection: close"; saying so keeps it from reusing a socket this server closes
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** The query string of a plain HTTP request as name -> value (not percent-decoded values stay as sent). */
	public static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				String k = eq < 0 ? part : part.substring(0, eq);
				String v = eq < 0 ? "" : part.substring(eq + 1);
				try {
					v = URLDecoder.decode(v, "UTF-8");
				} catch (Exception e) {
					// keep the raw text
				}
				q.put(k, v);
			}
		}
		return q;
	}

	public static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public static String xml(String rootTag, String recordTag, List<Map<String, String>> rows, String... fields) {
		StringBuilder sb = new StringBuilder("<").append(rootTag).append('>');
		for (Map<String, String> row : rows) {
			sb.append('<').append(recordTag).append('>');
			for (String f : fields) {
				sb.append('<').append(f).append('>').append(esc(row.get(f))).append("</").append(f).append('>');
			}
			sb.append("</").append(recordTag).append('>');
		}
		return sb.append("</").append(rootTag).append('>').toString();
	}

	/** Rows of the 1-based page (an unreadable page number counts as 1). */
	public static List<Map<String, String>> page(List<Map<String, String>> rows, String page, int size) {
		int p = 1;
		try {
			p = Math.max(1, Integer.parseInt(page.trim()));
		} catch (Exception e) {
			// page 1
		}
		int from = Math.min(rows.size(), (p - 1) * Math.max(size, 0));
		int to = Math.min(rows.size(), from + Math.max(size, 0));
		return new ArrayList<Map<String, String>>(rows.subList(from, to));
	}

	// A leaf: <name attrs>text</name> whose text has no markup ('<' only when not starting a tag), or <name/>.
	private static final Pattern LEAF = Pattern.compile(
			"<([A-Za-z_][\\w.\\-]*)(?:\\s[^<>]*?)?(?:/>|>([^<]*+(?:<(?![A-Za-z_/!?])[^<]*+)*+)</\\1\\s*>)");

	/**
	 * Flat: every leaf element name -> its text (entities decoded; the last one wins). Lenient, for the
	 * client's documents that leave '&amp;' unescaped.
	 */
	public static Map<String, String> parseXml(String xml) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (xml == null) {
			return m;
		}
		Matcher leaf = LEAF.matcher(xml);
		while (leaf.find()) {
			m.put(leaf.group(1), unesc(leaf.group(2) == null ? "" : leaf.group(2)));
		}
		return m;
	}

	/** One flat map (as parseXml) per &lt;recordTag&gt; element, in document order. */
	public static List<Map<String, String>> records(String xml, String recordTag) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		if (xml == null) {
			return out;
		}
		Matcher r = Pattern.compile("<" + recordTag + "(?:\\s[^<>]*)?>(.*?)</" + recordTag + "\\s*>", Pattern.DOTALL).matcher(xml);
		while (r.find()) {
			out.add(parseXml(r.group(1)));
		}
		return out;
	}

	public static String unesc(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		Matcher e = Pattern.compile("&(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (e.find()) {
			String n = e.group(1);
			String r = n.equals("amp") ? "&" : n.equals("lt") ? "<" : n.equals("gt") ? ">" : n.equals("quot") ? "\""
					: n.equals("apos") ? "'" : new String(Character.toChars(n.startsWith("#x")
							? Integer.parseInt(n.substring(2), 16) : Integer.parseInt(n.substring(1))));
			e.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		e.appendTail(sb);
		return sb.toString();
	}

	/** The field's text, with null and the client's literal "null" both read as "". */
	public static String val(Map<String, String> m, String field) {
		String v = m == null ? null : m.get(field);
		return v == null || "null".equals(v) ? "" : v.trim();
	}

	/** Parses an integer text, or gives the default. */
	public static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Today as "yyyy-MM-dd". */
	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
