// Stand-in for the app's back end (not part of the app): ShoppingWebService, the buyer's cart
// and orders and the business's side of them, computed from the tables "carts", "orders" and "orderitems".
package backend;

import static backend.Backend.now;
import static backend.Backend.num;
import static backend.Backend.page;
import static backend.Backend.parseXml;
import static backend.Backend.val;
import static backend.Backend.xml;
import static backend.Store.rec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * carts       id=scid, scid, uid, bid, pid, qty, price, status ADD|DEL|COM
 * orders      id=oid, oid, uid, bid, status, price, orgPrice, recid, recAddr, message, recName, recMobile, zip,
 *             shipperid ("0" while unset), shipno, shipPrice, orderDate, payDate, shipDate, receiveDate, completeTime
 * orderitems  oid, pid, proName, qty, proPrice, cid, couponName, couponType, couponValue (a product line has cid "",
 *             a coupon line has pid "" and follows the product it applies to)
 * Status: NEW_LOCKING (the business confirms the price) -> NEW (the buyer pays) -> PAID (the business ships)
 * -> SHIPPED (the buyer confirms receipt) -> RECEIVED; CANCEL before shipping.
 */
public final class OrderMethods {

	public static final String NEW_LOCKING = "NEW_LOCKING", NEW = "NEW", PAID = "PAID", SHIPPED = "SHIPPED",
			RECEIVED = "RECEIVED", CANCEL = "CANCEL";
	/** Order reply fields; the dates and bizName only when set. */
	private static final String[] FIELDS = { "oid", "uid", "bid", "status", "userName", "userMobile", "bizName", "price", "recid",
			"recAddr", "shipperid", "shipno", "orderDate", "payDate", "shipDate", "receiveDate", "completeTime" };
	private static final String[] ITEM = { "pid", "qty", "proPrice", "proName", "cid", "couponName", "couponType", "couponValue" };
	private static final Pattern ORDER = Pattern.compile("<order(?:\\s[^<>]*)?>(.*?)</order\\s*>", Pattern.DOTALL);

	private OrderMethods() {
	}

	public static void register(final Backend b) {
		final Store s = b.store;
		final String sws = "ShoppingWebService";

		// business side
		b.on(sws, "getBusinessOrderNum", p -> String.valueOf(orders(b, "bid", val(p, "bid"), val(p, "status")).size()));
		b.on(sws, "getBusinessOrderList", p -> list(b, p, orders(b, "bid", val(p, "bid"), val(p, "status"))));
		b.on(sws, "getUserOrderListByOid", p -> {
			Map<String, String> o = s.get("orders", val(p, "oid"));
			return "<orders>" + (o == null ? "" : orderXml(b, o, true)) + "</orders>";
		});
		b.on(sws, "submitUpdateConfirmOrder", p -> {
			List<Map<String, String>> sent = heads(val(p, "xml"));
			for (Map<String, String> m : sent) {
				Map<String, String> o = s.get("orders", val(m, "oid"));
				if (o == null || !NEW_LOCKING.equals(o.get("status")) || money(val(m, "price"), null) == null) {
					return "fail";
				}
			}
			for (Map<String, String> m : sent) {
				Map<String, String> o = s.get("orders", val(m, "oid"));
				o.put("price", money(val(m, "price"), null));
				o.put("orgPrice", money(val(m, "orgPrice"), o.get("orgPrice")));
				o.put("status", NEW);
			}
			return sent.isEmpty() ? "fail" : "success";
		});
		b.on(sws, "submitShipOrder", p -> {
			List<Map<String, String>> sent = heads(val(p, "xml"));
			for (Map<String, String> m : sent) {
				Map<String, String> o = s.get("orders", val(m, "oid"));
				String st = val(o, "status");
				if (o == null || !(PAID.equals(st) || SHIPPED.equals(st)) || shipper(b, val(m, "shipperid")) == null
						|| val(m, "shipno").isEmpty()) {
					return "fail";
				}
			}
			for (Map<String, String> m : sent) {
				ship(b, s.get("orders", val(m, "oid")), shipper(b, val(m, "shipperid")), val(m, "shipno"), val(m, "shipPrice"));
			}
			return sent.isEmpty() ? "fail" : "success";
		});
		b.on(sws, "getAllShipper", p -> xml("shippers", "shipper", s.all("shippers"), "shipperid", "shipperName", "shipperCode"));
		b.on(sws, "getShipperById", p -> {
			Map<String, String> sh = shipper(b, val(p, "shipperid"));
			return xml("shippers", "shipper", sh == null ? Collections.<Map<String, String>>emptyList()
					: Collections.singletonList(sh), "shipperid", "shipperName", "shipperCode");
		});

		// buyer side: cart
		b.on(sws, "addGoodsToShoppingCart", p -> {
			List<Map<String, String>> lines = Backend.records(val(p, "xml"), "cart");
			for (Map<String, String> c : lines) {
				if (s.get("products", val(c, "pid")) == null || s.get("users", val(c, "uid")) == null || num(val(c, "qty"), 0) <= 0) {
					return "fail";
				}
			}
			for (Map<String, String> c : lines) {
				Map<String, String> pr = s.get("products", val(c, "pid"));
				Map<String, String> line = s.insert("carts", rec("uid", val(c, "uid"), "bid", val(pr, "bid"), "pid", val(c, "pid"),
						"qty", String.valueOf(num(val(c, "qty"), 1)), "status", "ADD"));
				line.put("scid", line.get("id"));
				line.put("price", positive(val(c, "price"), money(val(pr, "price"), "0")));
			}
			return lines.isEmpty() ? "fail" : "success";
		});
		b.on(sws, "getUserShoppingCart", p -> {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> c : s.where("carts", "uid", val(p, "uid"), "status", "ADD")) {
				Map<String, String> r = rec();
				r.putAll(c);
				r.put("bizName", val(s.get("biz", c.get("bid")), "name"));
				r.put("proName", val(s.get("products", c.get("pid")), "productName"));
				rows.add(r);
			}
			return xml("carts", "cart", rows, "scid", "bid", "uid", "pid", "qty", "bizName", "proName", "price");
		});
		b.on(sws, "getUserShoppingCartNum", p -> String.valueOf(s.where("carts", "uid", val(p, "uid"), "status", "ADD").size()));
		b.on(sws, "delShoppingCartGoods", p -> {
			Map<String, String> c = s.first("carts", "id", val(p, "scid"), "status", "ADD");
			if (c == null) {
				return "fail";
			}
			c.put("status", "DEL");
			return "success";
		});

		// buyer side: orders
		b.on(sws, "genNewOrderid", p -> newOid(b));
		b.on(sws, "submitConfirmOrder", p -> confirm(b, val(p, "xml")));
		b.on(sws, "payForOrders", p -> {
			String[] oids = val(p, "orderno").split("\\s*,\\s*");
			for (String oid : oids) {
				if (!NEW.equals(val(s.get("orders", oid), "status"))) {
					return "fail";
				}
			}
			for (String oid : oids) {
				Map<String, String> o = s.get("orders", oid);
				o.put("status", PAID);
				o.put("payDate", now());
			}
			return "success";
		});
		b.on(sws, "confirmReceiveGoods", p -> {
			List<Map<String, String>> sent = heads(val(p, "xml"));
			for (Map<String, String> m : sent) {
				if (!SHIPPED.equals(val(s.get("orders", val(m, "oid")), "status"))) {
					return "fail";
				}
			}
			for (Map<String, String> m : sent) {
				Map<String, String> o = s.get("orders", val(m, "oid"));
				String t = now();
				o.put("status", RECEIVED);
				o.put("receiveDate", t);
				o.put("completeTime", t);
			}
			return sent.isEmpty() ? "fail" : "success";
		});
		b.on(sws, "getUserOrderNum", p -> String.valueOf(orders(b, "uid", val(p, "uid"), val(p, "status")).size()));
		b.on(sws, "getUserOrderList", p -> list(b, p, orders(b, "uid", val(p, "uid"), val(p, "status"))));

		// the stand-in's own call: the buyer or the platform closes an order that is not shipped yet
		b.on("Admin", "cancelOrder", p -> cancel(b, val(p, "oid")) ? "success" : "fail");
	}

	/** Closes an order that has not been shipped (status CANCEL). */
	public static boolean cancel(Backend b, String oid) {
		Map<String, String> o = b.store.get("orders", oid);
		String st = val(o, "status");
		boolean ok = NEW_LOCKING.equals(st) || NEW.equals(st) || PAID.equals(st);
		if (ok) {
			o.put("status", CANCEL);
			o.put("completeTime", now());
		}
		return ok;
	}

	// ---- internals ----

	/**
	 * The buyer's order XML (genOrderListXml, optionally with message, recName, recMobile, zip): one order per
	 * &lt;order&gt;, waiting for the business to confirm the price. Replies "success`oid,oid..".
	 */
	private static String confirm(Backend b, String xml) {
		Store s = b.store;
		List<Map<String, String>> heads = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> lines = new ArrayList<List<Map<String, String>>>();
		Matcher om = ORDER.matcher(xml);
		while (om.find()) {
			Map<String, String> head = parseXml(om.group(1).replaceAll("(?s)<items\\s*>.*?</items\\s*>", ""));
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			for (Map<String, String> it : Backend.records(om.group(1), "item")) {
				Map<String, String> cart = s.first("carts", "id", val(it, "scid"), "status", "ADD");
				String pid = val(it, "pid").isEmpty() || "0".equals(val(it, "pid")) ? val(cart, "pid") : val(it, "pid");
				Map<String, String> pr = s.get("products", pid), c = s.get("coupons", val(it, "cid"));
				if ((!pid.isEmpty() && pr == null) || (!val(it, "cid").isEmpty() && c == null) || (pr == null && c == null)) {
					return "fail";
				}
				int qty = num(val(it, "qty"), 0) > 0 ? num(val(it, "qty"), 0) : Math.max(1, num(val(cart, "qty"), 1));
				if (pr != null) {
					items.add(rec("pid", pid, "proName", val(pr, "productName"), "qty", String.valueOf(qty),
							"proPrice", positive(val(it, "proPrice"), money(val(pr, "price"), "0")),
							"cid", "", "couponName", "", "couponType", "", "couponValue", "0", "scid", val(cart, "id"), "bid", val(pr, "bid")));
				}
				if (c != null) {
					items.add(rec("pid", "", "proName", "", "qty", pr != null ? "1" : String.valueOf(qty), "proPrice", "0", "cid", c.get("id"),
							"couponName", val(c, "couponName"), "couponType", val(c, "couponType"),
							"couponValue", money(val(c, "value"), "0"), "bid", val(c, "bid")));
				}
			}
			String bid = val(head, "bid").isEmpty() || "0".equals(val(head, "bid")) ? (items.isEmpty() ? "" : items.get(0).get("bid"))
					: val(head, "bid");
			String oid = val(head, "oid");
			if (items.isEmpty() || s.get("users", val(head, "uid")) == null || s.get("biz", bid) == null
					|| (!oid.isEmpty() && s.get("orders", oid) != null)) {
				return "fail";
			}
			head.put("bid", bid);
			heads.add(head);
			lines.add(items);
		}
		if (heads.isEmpty()) {
			return "fail";
		}
		StringBuilder oids = new StringBuilder();
		for (int i = 0; i < heads.size(); i++) {
			Map<String, String> m = heads.get(i);
			String oid = val(m, "oid").isEmpty() ? newOid(b) : val(m, "oid");
			float org = 0, price;
			for (Map<String, String> it : lines.get(i)) {
				if (!it.get("pid").isEmpty()) {
					org += Float.parseFloat(it.get("proPrice")) * num(it.get("qty"), 1);
				}
			}
			price = org;
			for (Map<String, String> it : lines.get(i)) {
				float v = Float.parseFloat(it.get("couponValue"));
				price = "D".equals(it.get("couponType")) ? price * v : "V".equals(it.get("couponType")) ? price - v : price;
			}
			Map<String, String> u = b.store.get("users", val(m, "uid"));
			String login = val(u, "loginid");
			b.store.insert("orders", rec("id", oid, "oid", oid, "uid", val(m, "uid"), "bid", val(m, "bid"), "status", NEW_LOCKING,
					"price", positive(val(m, "price"), String.valueOf(Math.max(0, price))),
					"orgPrice", positive(val(m, "orgPrice"), String.valueOf(org)),
					"recid", val(m, "recid"), "recAddr", val(m, "recAddr"), "message", val(m, "message"),
					"recName", val(m, "recName").isEmpty() ? userName(u) : val(m, "recName"),
					"recMobile", val(m, "recMobile").isEmpty() && !login.contains("@") ? login : val(m, "recMobile"),
					"zip", val(m, "zip"), "shipperid", "0", "shipno", "", "shipPrice", "0", "orderDate", now()));
			for (Map<String, String> it : lines.get(i)) {
				Map<String, String> cart = b.store.get("carts", it.remove("scid"));
				if (cart != null) {
					cart.put("status", "COM");
				}
				it.remove("bid");
				it.put("oid", oid);
				b.store.insert("orderitems", it);
			}
			oids.append(i == 0 ? "" : ",").append(oid);
		}
		return "success`" + oids;
	}

	/** Records the shipment: the order goes to SHIPPED and the carrier's tracking starts with the pick-up. */
	private static void ship(Backend b, Map<String, String> o, Map<String, String> shipper, String shipno, String shipPrice) {
		String oid = o.get("id"), com = val(shipper, "shipperCode");
		Map<String, String> old = b.store.first("shipments", "orderId", oid);
		if (old == null || !com.equals(old.get("com")) || !shipno.equals(old.get("nu"))) {
			if (old != null) {
				b.store.delete("shipments", old.get("id"));
			}
			b.store.insert("shipments", rec("com", com, "nu", shipno, "orderId", oid,
					"data", now() + "|【" + val(shipper, "shipperName") + "】快递员已揽件，运单号 " + shipno));
		}
		o.put("shipperid", val(shipper, "shipperid"));
		o.put("shipno", shipno);
		o.put("shipPrice", money(shipPrice, "0"));
		o.put("status", SHIPPED);
		o.put("shipDate", now());
	}

	/** Orders of a business or buyer (field bid or uid) with the status code ("" or ALL: any; NEW takes NEW_LOCKING in), newest first. */
	private static List<Map<String, String>> orders(Backend b, String field, String id, String status) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> o : b.store.where("orders", field, id)) {
			String st = o.get("status");
			if (status.isEmpty() || "ALL".equals(status) || status.equals(st) || (NEW.equals(status) && NEW_LOCKING.equals(st))) {
				rows.add(o);
			}
		}
		Collections.reverse(rows);
		return rows;
	}

	private static String list(Backend b, Map<String, String> p, List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("<orders>");
		for (Map<String, String> o : page(rows, val(p, "currentPage"), num(val(p, "pageSize"), 7))) {
			sb.append(orderXml(b, o, false));
		}
		return sb.append("</orders>").toString();
	}

	/**
	 * One &lt;order&gt;. Items carry attributes in the order pid, qty, proPrice, proName (the list parser reads them by
	 * position). The single-order reply has the buyer's message and no bizName.
	 */
	private static String orderXml(Backend b, Map<String, String> o, boolean single) {
		Map<String, String> u = b.store.get("users", val(o, "uid"));
		String login = val(u, "loginid");
		Map<String, String> r = rec();
		r.putAll(o);
		r.put("userName", userName(u));
		r.put("userMobile", login.contains("@") ? "" : login);
		r.put("bizName", single ? "" : val(b.store.get("biz", val(o, "bid")), "name"));
		StringBuilder sb = new StringBuilder("<order>");
		for (String f : FIELDS) {
			if (!val(r, f).isEmpty() || !(f.endsWith("Date") || f.equals("completeTime") || f.equals("bizName"))) {
				sb.append('<').append(f).append('>').append(Backend.esc(r.get(f))).append("</").append(f).append('>');
			}
		}
		if (single) {
			sb.append("<message>").append(Backend.esc(val(o, "message"))).append("</message>");
		}
		sb.append("<items>");
		for (Map<String, String> it : b.store.where("orderitems", "oid", o.get("id"))) {
			sb.append("<item");
			for (String a : ITEM) {
				sb.append(' ').append(a).append("=\"").append(Backend.esc(it.get(a))).append('"');
			}
			sb.append("/>");
		}
		return sb.append("</items><address name=\"").append(Backend.esc(val(o, "recName"))).append("\" mobile=\"")
				.append(Backend.esc(val(o, "recMobile"))).append("\" zip=\"").append(Backend.esc(val(o, "zip")))
				.append("\"/></order>").toString();
	}

	/** Order-level fields of each &lt;order&gt; in the client's XML (items left out). */
	private static List<Map<String, String>> heads(String xml) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		Matcher m = ORDER.matcher(xml);
		while (m.find()) {
			out.add(parseXml(m.group(1).replaceAll("(?s)<items\\s*>.*?</items\\s*>", "")));
		}
		return out;
	}

	private static Map<String, String> shipper(Backend b, String shipperid) {
		return shipperid.isEmpty() ? null : b.store.first("shippers", "shipperid", shipperid);
	}

	/** A new order number: the time to the second and a running count. */
	private static String newOid(Backend b) {
		int n = num(b.store.insert("oids", rec()).get("id"), 0);
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", n % 1000);
	}

	private static String userName(Map<String, String> u) {
		return val(u, "nickName").isEmpty() ? val(u, "loginid") : val(u, "nickName");
	}

	/** A money text as a float text ("80" -> "80.0"), or dflt when not a number. */
	private static String money(String s, String dflt) {
		try {
			return String.valueOf(Float.parseFloat(s.trim()));
		} catch (Exception e) {
			return dflt;
		}
	}

	/** As money, but only an amount above 0 counts. */
	private static String positive(String s, String dflt) {
		String m = money(s, null);
		return m == null || Float.parseFloat(m) <= 0 ? dflt : m;
	}
}
