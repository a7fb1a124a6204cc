// Stand-in for the app's back end (not part of the app): ProductWebService (products, their attributes
// and albums), the product page and the Admin call that reviews a product.
package backend;

import static backend.Backend.esc;
import static backend.Backend.num;
import static backend.Backend.page;
import static backend.Backend.parseXml;
import static backend.Backend.val;
import static backend.Backend.xml;
import static backend.Store.rec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tables: products (id = pid, pid, bid, productName, productDesc, productCat, effectFrom, effectTo as
 * "yyyy-MM-dd HH:mm:ss", price, maxPrice, totalNum, template, status OPEN|NEW|ACTIVE|COMPLETE,
 * modifyTime as yyyyMMddHHmmss digits), productAttrs (pid, attrType, attrValue). The main picture (kind
 * PBP) and the album (kind PPS) are photos of owner pid, kept by ProfileMethods.
 * A product's name is unique within its business among the products that are not COMPLETE (offline ones
 * may be resubmitted as a copy under the same name).
 */
public final class ProductMethods {

	static final String SERVICE = "ProductWebService";
	/** Leaves of a list record, and of the single-product record. */
	static final String[] LIST = { "pid", "productName", "productDesc", "productCat", "effectFrom", "effectTo", "price",
			"totalNum", "modifyTime" };
	static final String[] ONE = { "pid", "bid", "productName", "productDesc", "productCat", "effectFrom", "effectTo",
			"price", "maxPrice", "totalNum", "template", "status", "modifyTime" };
	/** The first of EmatchBizUtil.PRODUCT_CATS: every category. */
	static final String ALL_CATS = "全部";
	static final int PAGE_SIZE = 7;
	private static final Pattern DATE = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})(?:\\D+(\\d{1,2})\\D(\\d{1,2})(?:\\D(\\d{1,2}))?)?");

	private ProductMethods() {
	}

	public static void register(final Backend b) {
		final Store s = b.store;

		// lists and their counts (same filter)
		query(b, "getProductsByBid", "getAllProductNumByBid", (p, r) -> true);
		query(b, "getProductsByCat", "getBizProductNumByCat", (p, r) -> inCat(b, val(r, "productCat"), val(p, "cat")));
		query(b, "getProductsByBidAndStatus", "getProductsNumByBidAndStatus", (p, r) -> val(p, "status").equals(r.get("status")));
		query(b, "getBizProductsBySearch", "getBizProductNumBySearch", (p, r) -> {
			String c = val(p, "content").toLowerCase();
			return val(r, "productName").toLowerCase().contains(c) || val(r, "productDesc").toLowerCase().contains(c);
		});

		b.on(SERVICE, "getProductByPid", p -> {
			Map<String, String> r = s.get("products", val(p, "pid"));
			return r == null ? null : xml("products", "product", Arrays.asList(r), ONE);
		});
		b.on(SERVICE, "getAllProductNameByBid", p -> xml("products", "product", products(b, val(p, "bid")), "pid", "productName"));
		b.on(SERVICE, "getProductTotalNumByPid", p -> {
			Map<String, String> r = s.get("products", val(p, "pid"));
			return r == null ? "0" : r.get("totalNum");
		});
		b.on(SERVICE, "getProductTemplate", p -> {
			Map<String, String> r = s.get("products", val(p, "pid"));
			return r == null ? "fail" : r.get("template");
		});

		b.on(SERVICE, "addProduct", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			String bid = val(m, "bid");
			if (!bid.matches("\\d+") || "0".equals(bid) || val(m, "productName").isEmpty()) {
				return "fail";
			}
			if (taken(b, bid, val(m, "productName"))) {
				return "exist";
			}
			String photo = ProfileMethods.base64(val(m, "photoBuff"));
			if (photo == null && !val(m, "photoBuff").isEmpty()) {
				return "fail";
			}
			Map<String, String> r = create(b, bid, m);
			if (photo != null) {
				ProfileMethods.setMainPhoto(b, "PBP", r.get("id"), photo);
			}
			return r.get("id");
		});

		// resubmitting an offline product: a new OPEN product (with the old one's pictures and
		// attributes); the old one stays as it is
		b.on(SERVICE, "saveCopyProduct", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			String copyId = val(m, "copyId").isEmpty() ? val(m, "pid") : val(m, "copyId");
			Map<String, String> old = s.get("products", copyId);
			if (old == null || val(m, "productName").isEmpty()) {
				return "fail";
			}
			if (taken(b, old.get("bid"), val(m, "productName"), copyId)) {
				return "exist";
			}
			String photo = ProfileMethods.base64(val(m, "photoBuff"));
			if (photo == null && !val(m, "photoBuff").isEmpty()) {
				return "fail";
			}
			if (val(m, "productCat").isEmpty()) {
				m.put("productCat", val(old, "productCat"));
			}
			if (val(m, "template").isEmpty()) {
				m.put("template", val(old, "template"));
			}
			String pid = create(b, old.get("bid"), m).get("id");
			for (Map<String, String> a : s.where("productAttrs", "pid", copyId)) {
				s.insert("productAttrs", rec("pid", pid, "attrType", a.get("attrType"), "attrValue", a.get("attrValue")));
			}
			for (Map<String, String> ph : s.where("photos", "kind", "PPS", "owner", copyId)) {
				Map<String, String> c = s.insert("photos", rec("kind", "PPS", "owner", pid, "bid", val(ph, "bid"),
						"index", ph.get("index"), "picModTime", ProfileMethods.stamp(), "data", ph.get("data")));
				c.put("photoPtr", "ptr" + c.get("id"));
			}
			String main = photo != null ? photo : val(s.first("photos", "kind", "PBP", "owner", copyId), "data");
			if (!main.isEmpty()) {
				ProfileMethods.setMainPhoto(b, "PBP", pid, main);
			}
			return "success";
		});

		b.on(SERVICE, "updateProduct", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			Map<String, String> r = s.get("products", val(m, "pid"));
			if (r == null || val(m, "productName").isEmpty()) {
				return "fail";
			}
			if (taken(b, r.get("bid"), val(m, "productName"), r.get("id"))) {
				return "exist";
			}
			String photo = ProfileMethods.base64(val(m, "photoBuff"));
			if (photo == null && !val(m, "photoBuff").isEmpty()) {
				return "fail";
			}
			fill(r, m);
			if (photo != null) {
				ProfileMethods.setMainPhoto(b, "PBP", r.get("id"), photo);
			}
			return "success";
		});

		b.on(SERVICE, "updateProductStatus", p -> {
			Map<String, String> r = s.get("products", val(p, "pid"));
			String status = val(p, "status");
			if (r == null || !status.matches("OPEN|NEW|ACTIVE|COMPLETE")) {
				return "fail";
			}
			r.put("status", status);
			r.put("modifyTime", stamp(r));
			return "success";
		});

		b.on(SERVICE, "deleteProduct", p -> {
			String pid = val(p, "pid");
			if (!s.delete("products", pid)) {
				return "fail";
			}
			ProfileMethods.deletePhotos(b, "PBP", pid);
			ProfileMethods.deletePhotos(b, "PPS", pid);
			for (Map<String, String> a : s.where("productAttrs", "pid", pid)) {
				s.delete("productAttrs", a.get("id"));
			}
			return "success";
		});

		// albums: the editor's list and the carousel's list are the same records
		b.on(SERVICE, "getProductPhotosByPid", p -> ProfileMethods.albumXml(b, "PPS", val(p, "pid")));
		b.on(SERVICE, "getProductPhotosByPid2", p -> ProfileMethods.albumXml(b, "PPS", val(p, "pid")));
		b.on(SERVICE, "getProductPhotoByPtr", p -> ProfileMethods.photoByPtr(b, val(p, "photoPtr")));

		b.on(SERVICE, "getProductAttrs", p -> {
			List<Map<String, String>> rows = s.where("productAttrs", "pid", val(p, "pid"));
			rows.removeIf(a -> val(a, "attrValue").isEmpty());
			return xml("attrs", "attr", rows, "attrType", "attrValue");
		});
		b.on(SERVICE, "saveProductAttrs", p -> {
			List<Map<String, String>> recs = Backend.records(val(p, "parameter"), "attr");
			for (Map<String, String> a : recs) {
				if (s.get("products", val(a, "pid")) == null || val(a, "attrType").isEmpty()) {
					return "fail";
				}
			}
			for (Map<String, String> a : recs) {
				Map<String, String> old = s.first("productAttrs", "pid", val(a, "pid"), "attrType", val(a, "attrType"));
				if (old == null) {
					old = s.insert("productAttrs", rec("pid", val(a, "pid"), "attrType", val(a, "attrType")));
				}
				old.put("attrValue", val(a, "attrValue"));
			}
			return recs.isEmpty() ? "fail" : "success";
		});

		// the product page that ProductInfo1Activity shows: <base>EmatchService/model/<template>.jsp?pid=
		b.http("/EmatchService/model/", ex -> {
			try {
				Map<String, String> r = s.get("products", val(Backend.query(ex), "pid"));
				if (r == null) {
					Backend.send(ex, 404, "text/plain;charset=utf-8", "no such product".getBytes(StandardCharsets.UTF_8));
				} else {
					String html = "<html><head><meta charset=\"utf-8\"><title>" + esc(r.get("productName")) + "</title></head><body><h1>"
							+ esc(r.get("productName")) + "</h1><p>" + esc(r.get("productDesc")) + "</p><p>价格：" + esc(r.get("price"))
							+ "　库存：" + esc(r.get("totalNum")) + "</p><p>有效期：" + esc(r.get("effectFrom").substring(0, 10)) + " 至 "
							+ esc(r.get("effectTo").substring(0, 10)) + "</p></body></html>";
					Backend.send(ex, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
				}
			} finally {
				ex.close();
			}
		});

		// the platform's review, for tests and tries: params pid, status ACTIVE (default) or COMPLETE
		b.on("Admin", "reviewProduct", p -> review(b, val(p, "pid"), val(p, "status").isEmpty() ? "ACTIVE" : val(p, "status")));
	}

	/**
	 * The platform's review of a product: ACTIVE approves one awaiting review (NEW); COMPLETE rejects
	 * one awaiting review or takes an online one offline. Answers "success" or "fail".
	 */
	public static String review(Backend b, String pid, String status) {
		Map<String, String> r = b.store.get("products", pid);
		String from = val(r, "status");
		boolean ok = "ACTIVE".equals(status) ? "NEW".equals(from)
				: "COMPLETE".equals(status) && ("NEW".equals(from) || "ACTIVE".equals(from));
		if (!ok) {
			return "fail";
		}
		r.put("status", status);
		r.put("modifyTime", stamp(r));
		return "success";
	}

	/**
	 * Seeds a product of the business as addProduct would store it (category code, dates today to a
	 * month on), then puts it in the status given (OPEN, NEW, ACTIVE or COMPLETE); returns its pid.
	 */
	public static String addProduct(Backend b, String bid, String name, String cat, String status) {
		java.time.LocalDate today = java.time.LocalDate.now();
		Map<String, String> r = create(b, bid, rec("productName", name, "productDesc", name + "的介绍", "productCat", cat,
				"effectFrom", today.toString(), "effectTo", today.plusMonths(1).toString(), "price", "10", "maxPrice", "20",
				"totalNum", "5"));
		r.put("status", status);
		return r.get("id");
	}

	/** Seeds a photo (clean Base64) at the end of a product's album; returns its ppid. */
	public static String addAlbumPhoto(Backend b, String pid, String data) {
		int index = 0;
		for (Map<String, String> ph : b.store.where("photos", "kind", "PPS", "owner", pid)) {
			index = Math.max(index, num(ph.get("index"), 0) + 1);
		}
		Map<String, String> ph = b.store.insert("photos", rec("kind", "PPS", "owner", pid, "bid", val(b.store.get("products", pid), "bid"),
				"index", String.valueOf(index), "picModTime", ProfileMethods.stamp(), "data", data));
		ph.put("photoPtr", "ptr" + ph.get("id"));
		return ph.get("id");
	}

	// ---- internals ----

	/** Registers a list method and its count method over the business's products that pass the filter. */
	private static void query(final Backend b, String list, String count,
			final BiPredicate<Map<String, String>, Map<String, String>> keep) {
		b.on(SERVICE, list, p -> {
			int size = num(val(p, "pageSize"), PAGE_SIZE);
			return xml("products", "product", page(select(b, p, keep), val(p, "currentPage"), size > 0 ? size : PAGE_SIZE), LIST);
		});
		b.on(SERVICE, count, p -> String.valueOf(select(b, p, keep).size()));
	}

	private static List<Map<String, String>> select(Backend b, Map<String, String> p,
			BiPredicate<Map<String, String>, Map<String, String>> keep) {
		List<Map<String, String>> rows = products(b, val(p, "bid"));
		rows.removeIf(r -> !keep.test(p, r));
		return rows;
	}

	/** The business's products, newest first. */
	private static List<Map<String, String>> products(Backend b, String bid) {
		List<Map<String, String>> rows = b.store.where("products", "bid", bid);
		rows.sort(Comparator.comparingLong((Map<String, String> r) -> Long.parseLong(r.get("id"))).reversed());
		return rows;
	}

	/** Whether a category code is the category asked for: all, the code itself, or a code under that name. */
	private static boolean inCat(Backend b, String code, String cat) {
		if (cat.isEmpty() || ALL_CATS.equals(cat) || cat.equals(code)) {
			return true;
		}
		Map<String, String> m = b.store.first("masters", "keyCat", "CouponCat", "keyCode", code);
		for (int depth = 0; m != null && depth < 5; depth++) {
			if (cat.equals(val(m, "keyDescription"))) {
				return true;
			}
			m = val(m, "parent").isEmpty() ? null : b.store.first("masters", "keyCat", "CouponCat", "keyCode", val(m, "parent"));
		}
		return false;
	}

	/** Whether another product of the business (not COMPLETE, not one of except) has this name. */
	private static boolean taken(Backend b, String bid, String name, String... except) {
		for (Map<String, String> r : b.store.where("products", "bid", bid, "productName", name)) {
			if (!"COMPLETE".equals(r.get("status")) && !Arrays.asList(except).contains(r.get("id"))) {
				return true;
			}
		}
		return false;
	}

	/** A new OPEN product of the business from the sent fields. */
	private static Map<String, String> create(Backend b, String bid, Map<String, String> m) {
		Map<String, String> r = b.store.insert("products", rec("bid", bid, "status", "OPEN", "template", "default"));
		r.put("pid", r.get("id"));
		fill(r, m);
		return r;
	}

	/** Copies the sent fields (dates padded, numbers normalised); an empty category or template keeps the old one. */
	private static void fill(Map<String, String> r, Map<String, String> m) {
		r.put("productName", val(m, "productName"));
		r.put("productDesc", val(m, "productDesc"));
		if (!val(m, "productCat").isEmpty() || !r.containsKey("productCat")) {
			r.put("productCat", val(m, "productCat"));
		}
		String from = date(val(m, "effectFrom"));
		r.put("effectFrom", from.isEmpty() ? Backend.today() + " 00:00:00" : from);
		String to = date(val(m, "effectTo"));
		r.put("effectTo", to.isEmpty() ? r.get("effectFrom") : to);
		r.put("price", decimal(val(m, "price")));
		r.put("maxPrice", decimal(val(m, "maxPrice")));
		r.put("totalNum", String.valueOf(num(val(m, "totalNum"), 0)));
		if (!val(m, "template").isEmpty()) {
			r.put("template", val(m, "template"));
		}
		r.put("modifyTime", stamp(r));
	}

	/** "2024-3-5" (or with a time) -> "2024-03-05 00:00:00"; "" when unreadable. */
	static String date(String s) {
		Matcher d = DATE.matcher(s);
		if (!d.find()) {
			return "";
		}
		int[] f = new int[6];
		for (int i = 0; i < 6; i++) {
			f[i] = d.group(i + 1) == null ? 0 : Integer.parseInt(d.group(i + 1));
		}
		return String.format("%04d-%02d-%02d %02d:%02d:%02d", f[0], f[1], f[2], f[3], f[4], f[5]);
	}

	/** A float text as Java writes it ("12.0"), or "0.0". */
	private static String decimal(String s) {
		try {
			return String.valueOf(Float.parseFloat(s));
		} catch (NumberFormatException e) {
			return "0.0";
		}
	}

	/** A new modifyTime, later than the record's current one (the list's picture cache is keyed by it). */
	private static String stamp(Map<String, String> r) {
		String now = ProfileMethods.stamp(), old = val(r, "modifyTime");
		return old.matches("\\d{14}") && now.compareTo(old) <= 0 ? String.valueOf(Long.parseLong(old) + 1) : now;
	}
}
