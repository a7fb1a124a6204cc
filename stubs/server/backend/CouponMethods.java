// Stand-in for the app's back end (not part of the app): CouponWebService and TemplateCouponWebService
// computed from the tables "coupons", "couponattrs" and "templates".
package backend;

import static backend.Backend.num;
import static backend.Backend.page;
import static backend.Backend.parseXml;
import static backend.Backend.today;
import static backend.Backend.val;
import static backend.Backend.xml;
import static backend.Store.rec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * coupons      id=cid, cid, bid, pid ("0" = all products), proName, couponType, couponCat, valueType, value, couponName,
 *              description, detail, specialTip, isBook, eachUsed, onceUsed, effectFrom, effectTo (yyyy-MM-dd), totalNum,
 *              reserveNum (not yet released; published = total - reserve), usedNum, attentionNum, takeType, useType,
 *              status OPEN|NEW|ACTIVE|COMPLETE, copyId, createTime, modifyTime (digits: the client caches thumbnails by it)
 * couponattrs  cid, attrType, attrValue
 * notices      cid, day, members, time: the members told of a coupon to take (notifyCouponToUser)
 * templates    id=tcid, tcid, bid, tempName, createTime, modifyTime, flag and the template fields of TEMPLATE
 */
public final class CouponMethods {

	/** Coupon fields the client sends and may change (genAddCouponXml). */
	static final String[] EDITABLE = { "pid", "couponType", "couponCat", "valueType", "value", "couponName", "description",
			"detail", "specialTip", "isBook", "eachUsed", "onceUsed", "effectFrom", "effectTo", "takeType", "useType" };
	/** Coupon reply fields (both of the client's parsers pick theirs by name). */
	static final String[] REPLY = { "cid", "bid", "pid", "couponType", "couponCat", "valueType", "value", "couponName",
			"description", "effectFrom", "effectTo", "totalNum", "reserveNum", "usedNum", "attentionNum", "detail", "specialTip",
			"isBook", "eachUsed", "onceUsed", "takeType", "useType", "bizName", "status", "modifyTime" };
	static final String[] TEMPLATE = { "tcid", "tempName", "bid", "createTime", "modifyTime", "flag", "pid", "pidName",
			"couponType", "couponCatCode", "couponCatName", "valueNum", "couponName", "couponNameEng", "description",
			"descriptionEng", "effectFrom", "effectTo", "totalNum", "detail", "specialTip", "eachUsed", "onceUsed", "takeType",
			"useType" };

	private CouponMethods() {
	}

	public static void register(final Backend b) {
		final Store s = b.store;
		final String cws = "CouponWebService";

		// lists and counts (same filters)
		b.on(cws, "getCouponsByBid", p -> list(b, p, coupons(b, val(p, "bid"))));
		b.on(cws, "getAllCouponByBidNum", p -> String.valueOf(coupons(b, val(p, "bid")).size()));
		b.on(cws, "getCouponsByCouponType", p -> list(b, p, byField(b, p, "couponType")));
		b.on(cws, "getAllCouponByTypeNum", p -> String.valueOf(byField(b, p, "couponType").size()));
		b.on(cws, "getCouponsByBidAndStatus", p -> list(b, p, byField(b, p, "status")));
		b.on(cws, "getCouponsNumByBidAndStatus", p -> String.valueOf(byField(b, p, "status").size()));
		b.on(cws, "getBizCouponsBySearch", p -> list(b, p, search(b, p)));
		b.on(cws, "getBizCouponNumBySearch", p -> String.valueOf(search(b, p).size()));

		// one coupon
		b.on(cws, "getCouponByCid", p -> one(b, s.get("coupons", val(p, "cid"))));
		b.on(cws, "getCouponNumByCid", p -> one(b, s.get("coupons", val(p, "cid"))));

		b.on(cws, "addCoupon", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			String bid = val(m, "bid");
			if (s.get("biz", bid) == null || val(m, "couponName").isEmpty()) {
				return "fail";
			}
			if (nameTaken(b, bid, val(m, "couponName"), null)) {
				return "exist";
			}
			return "success`" + create(b, m, "").get("id");
		});
		b.on(cws, "saveCopyCoupon", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			Map<String, String> old = s.get("coupons", val(m, "copyId").isEmpty() ? val(m, "cid") : val(m, "copyId"));
			if (old == null || !val(old, "bid").equals(val(m, "bid"))) {
				return "fail";
			}
			if (nameTaken(b, val(old, "bid"), val(m, "couponName"), old.get("id"))) {
				return "exist";
			}
			Map<String, String> c = create(b, m, old.get("id"));
			for (Map<String, String> a : s.where("couponattrs", "cid", old.get("id"))) {
				s.insert("couponattrs", rec("cid", c.get("id"), "attrType", a.get("attrType"), "attrValue", a.get("attrValue")));
			}
			return "success";
		});
		b.on(cws, "updateCoupon", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			Map<String, String> c = s.get("coupons", val(m, "cid"));
			if (c == null) {
				return "fail";
			}
			if (nameTaken(b, val(c, "bid"), val(m, "couponName"), c.get("id"))) {
				return "exist";
			}
			int oldTotal = num(val(c, "totalNum"), 0), oldReserve = num(val(c, "reserveNum"), 0);
			int total = num(val(m, "totalNum"), oldTotal);
			if (total < oldTotal - oldReserve) {
				return "fail";
			}
			copy(b, m, c);
			c.put("totalNum", String.valueOf(total));
			c.put("reserveNum", String.valueOf(Math.max(0, oldReserve + total - oldTotal)));
			c.put("modifyTime", ProfileMethods.stamp());
			return "success";
		});
		b.on(cws, "deleteCoupon", p -> {
			String cid = val(p, "cid");
			if (!s.delete("coupons", cid)) {
				return "fail";
			}
			for (Map<String, String> a : s.where("couponattrs", "cid", cid)) {
				s.delete("couponattrs", a.get("id"));
			}
			ProfileMethods.deletePhotos(b, "CBP", cid);
			ProfileMethods.deletePhotos(b, "CPS", cid);
			return "success";
		});
		b.on(cws, "publishCoupon", p -> {
			Map<String, String> c = s.get("coupons", val(p, "cid"));
			String st = val(c, "status");
			int n = num(val(p, "publishNum"), 0), reserve = num(val(c, "reserveNum"), 0);
			if (c == null || !("OPEN".equals(st) || "ACTIVE".equals(st)) || n <= 0 || n > reserve) {
				return "fail";
			}
			c.put("reserveNum", String.valueOf(reserve - n));
			if ("OPEN".equals(st)) {
				c.put("status", "NEW");
			}
			return "success";
		});
		b.on(cws, "notifyCouponToUser", p -> {
			Map<String, String> c = s.get("coupons", val(p, "cid"));
			if (c == null) {
				return "fail";
			}
			int members = s.where("members", "bid", val(c, "bid")).size();
			s.insert("notices", rec("cid", c.get("id"), "day", String.valueOf(num(val(p, "day"), 0)), "members", String.valueOf(members),
					"time", Backend.now()));
			System.out.println("[backend] 通知 " + members + " 位会员领取优惠券 " + val(c, "couponName") + "（" + num(val(p, "day"), 0) + " 天内）");
			return "success";
		});
		b.on(cws, "consumeCoupon", p -> {
			Map<String, String> c = s.get("coupons", val(p, "cid"));
			if (c == null) {
				return "fail";
			}
			c.put("usedNum", String.valueOf(num(val(c, "usedNum"), 0) + 1));
			return "success";
		});
		b.on(cws, "getCouponAttrs", p -> {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> a : s.where("couponattrs", "cid", val(p, "cid"))) {
				if (!val(a, "attrValue").isEmpty()) {
					rows.add(a);
				}
			}
			return xml("attrs", "attr", rows, "attrType", "attrValue");
		});
		b.on(cws, "saveCouponAttrs", p -> {
			List<Map<String, String>> rows = Backend.records(val(p, "parameter"), "attr");
			for (Map<String, String> r : rows) {
				if (s.get("coupons", val(r, "cid")) == null || val(r, "attrType").isEmpty()) {
					return "fail";
				}
			}
			for (Map<String, String> r : rows) {
				Map<String, String> a = s.first("couponattrs", "cid", val(r, "cid"), "attrType", val(r, "attrType"));
				if (a == null) {
					a = s.insert("couponattrs", rec("cid", val(r, "cid"), "attrType", val(r, "attrType")));
				}
				a.put("attrValue", val(r, "attrValue"));
			}
			return "success";
		});

		// TemplateCouponWebService
		b.on("TemplateCouponWebService", "saveTemplateCoupon", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			String bid = val(m, "bid"), tcid = val(m, "tcid");
			Map<String, String> t = tcid.isEmpty() ? null : s.get("templates", tcid);
			if (s.get("biz", bid) == null || (!tcid.isEmpty() && (t == null || !bid.equals(t.get("bid"))))) {
				return "fail";
			}
			for (Map<String, String> o : s.where("templates", "bid", bid, "tempName", val(m, "tempName"))) {
				if (o != t) {
					return "exist";
				}
			}
			if (t == null) {
				t = s.insert("templates", rec("bid", bid, "createTime", Backend.now(), "flag", "0"));
				t.put("tcid", t.get("id"));
			}
			for (String f : TEMPLATE) {
				if (!f.equals("tcid") && !f.equals("bid") && !f.equals("createTime") && !f.equals("modifyTime")
						&& !(f.equals("flag") && val(m, f).isEmpty())) {
					t.put(f, text(m, f));
				}
			}
			t.put("modifyTime", Backend.now());
			return "success`" + t.get("id");
		});
		b.on("TemplateCouponWebService", "getTempCoupDetailListByBid", p -> {
			List<Map<String, String>> rows = s.where("templates", "bid", val(p, "bid"));
			Collections.reverse(rows);
			rows.sort(Comparator.comparing((Map<String, String> t) -> val(t, "modifyTime")).reversed());
			return xml("templateCoupons", "templateCoupon", rows, TEMPLATE);
		});

		// the stand-in's own call: review (NEW -> ACTIVE) or take offline (NEW/ACTIVE -> COMPLETE)
		b.on("Admin", "reviewCoupon", p -> review(b, val(p, "cid"), val(p, "status")) ? "success" : "fail");
	}

	/** Approves a coupon awaiting review (status ACTIVE) or takes one offline (status COMPLETE). */
	public static boolean review(Backend b, String cid, String status) {
		Map<String, String> c = b.store.get("coupons", cid);
		String st = val(c, "status");
		boolean ok = c != null && ("ACTIVE".equals(status) ? "NEW".equals(st)
				: "COMPLETE".equals(status) && ("NEW".equals(st) || "ACTIVE".equals(st)));
		if (ok) {
			c.put("status", status);
		}
		return ok;
	}

	// ---- internals ----

	/** The business's coupons, newest first; online coupons past their last day go offline. */
	private static List<Map<String, String>> coupons(Backend b, String bid) {
		List<Map<String, String>> rows = b.store.where("coupons", "bid", bid);
		String t = today();
		for (Map<String, String> c : rows) {
			if ("ACTIVE".equals(c.get("status")) && !val(c, "effectTo").isEmpty() && val(c, "effectTo").compareTo(t) < 0) {
				c.put("status", "COMPLETE");
			}
		}
		Collections.reverse(rows);
		rows.sort(Comparator.comparing((Map<String, String> c) -> val(c, "modifyTime")).reversed());
		return rows;
	}

	private static List<Map<String, String>> byField(Backend b, Map<String, String> p, String field) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : coupons(b, val(p, "bid"))) {
			if (val(c, field).equals(val(p, field))) {
				rows.add(c);
			}
		}
		return rows;
	}

	private static List<Map<String, String>> search(Backend b, Map<String, String> p) {
		String key = val(p, "content").toLowerCase();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : coupons(b, val(p, "bid"))) {
			if (val(c, "couponName").toLowerCase().contains(key) || val(c, "description").toLowerCase().contains(key)) {
				rows.add(c);
			}
		}
		return rows;
	}

	private static String list(Backend b, Map<String, String> p, List<Map<String, String>> rows) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : page(rows, val(p, "currentPage"), num(val(p, "pageSize"), 7))) {
			out.add(shown(b, c));
		}
		return xml("coupons", "coupon", out, REPLY);
	}

	private static String one(Backend b, Map<String, String> c) {
		return xml("coupons", "coupon", c == null ? Collections.<Map<String, String>>emptyList()
				: Collections.singletonList(shown(b, c)), REPLY);
	}

	/** A reply copy of the coupon, with the business name. */
	private static Map<String, String> shown(Backend b, Map<String, String> c) {
		Map<String, String> r = rec();
		r.putAll(c);
		r.put("bizName", val(b.store.get("biz", val(c, "bid")), "name"));
		return r;
	}

	/** A coupon name is taken when another coupon of the business that is not offline has it. */
	private static boolean nameTaken(Backend b, String bid, String name, String exceptCid) {
		for (Map<String, String> o : b.store.where("coupons", "bid", bid, "couponName", name)) {
			if (!o.get("id").equals(exceptCid) && !"COMPLETE".equals(o.get("status"))) {
				return true;
			}
		}
		return false;
	}

	/** A new unpublished coupon from the client's fields: everything in reserve, nothing used. */
	private static Map<String, String> create(Backend b, Map<String, String> m, String copyId) {
		Map<String, String> c = b.store.insert("coupons", rec("bid", val(m, "bid")));
		c.put("cid", c.get("id"));
		copy(b, m, c);
		String total = String.valueOf(Math.max(0, num(val(m, "totalNum"), 0)));
		c.put("totalNum", total);
		c.put("reserveNum", total);
		c.put("usedNum", "0");
		c.put("attentionNum", "0");
		c.put("status", "OPEN");
		c.put("copyId", copyId);
		c.put("createTime", Backend.now());
		c.put("modifyTime", ProfileMethods.stamp());
		return c;
	}

	private static void copy(Backend b, Map<String, String> m, Map<String, String> c) {
		for (String f : EDITABLE) {
			c.put(f, text(m, f));
		}
		if (c.get("pid").isEmpty()) {
			c.put("pid", "0");
		}
		Map<String, String> product = b.store.get("products", c.get("pid"));
		c.put("proName", product == null ? "" : val(product, "productName"));
		c.put("value", c.get("value").isEmpty() ? "0" : c.get("value"));
		c.put("eachUsed", String.valueOf(num(c.get("eachUsed"), -1)));
		c.put("onceUsed", String.valueOf(num(c.get("onceUsed"), 1)));
		c.put("effectFrom", day(c.get("effectFrom")));
		c.put("effectTo", day(c.get("effectTo")));
	}

	/** The field's text as sent (free texts keep their line breaks); absent or the literal "null" give "". */
	static String text(Map<String, String> m, String field) {
		String v = m.get(field);
		return v == null || "null".equals(v.trim()) ? "" : v;
	}

	/** "2024-3-5.." -> "2024-03-05"; other text stays as it is. */
	static String day(String date) {
		String[] f = date.trim().split("[-/ :T]");
		try {
			return String.format("%04d-%02d-%02d", Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		} catch (Exception e) {
			return date;
		}
	}
}
