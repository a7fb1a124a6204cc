/*
 * Runs BaseService against a local JDK HTTP server that answers as the web service would. The
 * handler records the path, SOAPAction and body of each request. It replies with a SOAP envelope
 * whose result element holds escaped text only for the echo operation. The test points WS_BASE_URL
 * at the server and checks the unescaped reply, a null for a reply with no result, and the path,
 * action and parameter order of the request, then restores the URL.
 */
package com.fennozo.ematchbiz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {

	@Test
	public void sendsParametersInOrderAndReturnsTheReplyOrNull() throws Exception {
		final List<String> requests = new ArrayList<String>();
		// Port 0 lets the system choose a free port, read back below to build the URL.
		HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		endpoint.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// One line per request: path, SOAPAction header, then body.
			requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("SOAPAction") + " " + body);
			// Only echo gets a return element; any other operation gets an empty ns2:r, for which
			// the call gives null.
			String inner = body.contains("echo") ? "<return>a &amp; &lt;b&gt;</return>" : "";
			byte[] reply = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
					+ "<ns2:r xmlns:ns2=\"http://service.ematchws.fennozo.com\">" + inner
					+ "</ns2:r></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		endpoint.start();
		// Saved and restored in finally, because the URL is a static field that other tests rely
		// on.
		String saved = EmatchBizUtil.WS_BASE_URL;
		try {
			EmatchBizUtil.WS_BASE_URL = "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/ws/";
			Map<Object, Object> map = BaseService.getMap();
			// Put in non-alphabetical order, so the checks below show the map keeps insertion
			// order.
			map.put("zeta", "1 < 2");
			map.put("alpha", 7);
			// A null value is still sent, as an element of its own.
			map.put("empty", null);
			// The entities in the reply come back decoded.
			assertEquals("a & <b>", BaseService.toSendBaseService("TestWebService", "echo", map));
			assertNull(BaseService.toSendBaseService("TestWebService", "quiet", BaseService.getMap()));

			String first = requests.get(0);
			// The service name is appended to the base URL path, and the action is the namespace
			// followed by the operation.
			assertTrue(first, first.startsWith("/ws/TestWebService http://service.ematchws.fennozo.com/echo "));
			// The less-than sign in the value arrives escaped.
			int zeta = first.indexOf(">1 &lt; 2</zeta>");
			int alpha = first.indexOf(">7</alpha>");
			// zeta, then alpha, then empty appear in the body in the order they were put.
			assertTrue(first, zeta > 0 && alpha > zeta && first.indexOf("<empty") > alpha);
		} finally {
			EmatchBizUtil.WS_BASE_URL = saved;
			endpoint.stop(0);
		}
	}
}
