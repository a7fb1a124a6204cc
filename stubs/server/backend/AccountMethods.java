// Stand-in for the app's back end (not part of the app): login, push info, registration, password reset,
// business profile/attributes/location, members and join requests, coupon check-out and usage history.
package backend;

import static backend.Backend.now;
import static backend.Backend.num;
import static backend.Backend.page;
import static backend.Backend.parseXml;
import static backend.Backend.today;
import static backend.Backend.val;
import static backend.Backend.xml;
import static backend.Store.rec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AccountMethods {

	/** Live profile fields of a business, in the order the client's parser knows them. */
	static final String[] PROFILE = { "name", "mobile", "email", "address", "intro", "qq", "weibo", "website",
			"facebook", "tel", "bookPhone", "contact", "bizno" };
	static final String[] LOC = { "bid", "x", "y", "locType", "locAddr", "province", "city", "district", "street", "address" };
	static final long CODE_MILLIS = 10 * 60 * 1000L;
	private static final Random RANDOM = new Random();

	private AccountMethods() {
	}

	public static void register(final Backend b) {
		final Store s = b.store;

		// LoginWebService
		b.on("LoginWebService", "bizLogin", p -> {
			Map<String, String> biz = s.first("biz", "loginid", val(p, "username"));
			if (biz == null || !val(biz, "passwd").equals(val(p, "password"))) {
				return "用户名或密码错误";
			}
			String bid = biz.get("id");
			if (!"Y".equals(biz.get("status")) || val(biz, "name").isEmpty()) {
				return bid + "`";
			}
			String cat = attr(b, bid, "CouponCat");
			return bid + "`" + val(biz, "name") + "`" + cat + "`" + catDesc(b, cat);
		});

		// JPushInfoWebService: alias and tags derived from (kind, kindid)
		b.on("JPushInfoWebService", "getJPushInfoById", p -> {
			String kind = val(p, "kind"), id = val(p, "kindid");
			return "<jpush><jpalias>" + Backend.esc(kind + "_" + id) + "</jpalias><jptags>"
					+ Backend.esc(kind + ";" + kind + "_" + id) + "</jptags></jpush>";
		});

		// RegisterWebService
		b.on("RegisterWebService", "bizRegister", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			String loginid = val(m, "loginid");
			if (!validLoginid(loginid)) {
				return "valfail";
			}
			if (s.first("biz", "loginid", loginid) != null) {
				return "exist";
			}
			if (m.containsKey("name")) { // RegisterActivity: the account is made at once
				String bid = newBiz(b, loginid, val(m, "passwd"));
				s.insert("bizchecks", rec("bid", bid, "name", val(m, "name"), "contact", val(m, "contact"), "tel", val(m, "tel"),
						"mobile", loginid.contains("@") ? "" : loginid, "email", loginid.contains("@") ? loginid : ""));
				return "regsuc";
			}
			return newRegistration(b, "biz", loginid, val(m, "passwd"));
		});
		b.on("RegisterWebService", "reGetPassportBiz", p -> resendCode(b, "biz", val(p, "urid")));
		b.on("RegisterWebService", "bizRegisterConfirm", p -> confirmRegistration(b, "biz", val(p, "urid"), val(p, "confirm")));
		b.on("RegisterWebService", "userRegister", p -> {
			String loginid = val(p, "username");
			if (!validLoginid(loginid)) {
				return "valfail";
			}
			if (s.first("users", "loginid", loginid) != null) {
				return "exist";
			}
			return newRegistration(b, "user", loginid, val(p, "password"));
		});
		b.on("RegisterWebService", "reGetPassport", p -> resendCode(b, "user", val(p, "urid")));
		b.on("RegisterWebService", "userRegisterConfirm", p -> confirmRegistration(b, "user", val(p, "urid"), val(p, "confirm")));

		// ForgetPswdWebService
		b.on("ForgetPswdWebService", "getBizPassport", p -> {
			String loginid = val(p, "username");
			if (s.first("biz", "loginid", loginid) == null) {
				return "noexist";
			}
			for (Map<String, String> old : s.where("resets", "loginid", loginid)) {
				s.delete("resets", old.get("id"));
			}
			String code = code();
			s.insert("resets", rec("loginid", loginid, "code", code, "time", String.valueOf(System.currentTimeMillis()), "confirmed", "N"));
			System.out.println("[backend] 找回密码验证码 " + loginid + ": " + code);
			return "success";
		});
		b.on("ForgetPswdWebService", "forgetpswdConfirmBiz", p -> {
			String loginid = val(p, "username");
			Map<String, String> biz = s.first("biz", "loginid", loginid);
			if (biz == null) {
				return "noexist";
			}
			Map<String, String> r = s.first("resets", "loginid", loginid);
			if (r == null || expired(r) || !r.get("code").equals(val(p, "confirm"))) {
				return "portfail";
			}
			r.put("confirmed", "Y");
			return biz.get("id");
		});
		b.on("ForgetPswdWebService", "updateBizPswd", p -> {
			String loginid = val(p, "username");
			Map<String, String> biz = s.first("biz", "loginid", loginid);
			Map<String, String> r = s.first("resets", "loginid", loginid, "confirmed", "Y");
			if (biz == null || r == null || val(p, "newpswd").isEmpty()) {
				return "fail";
			}
			biz.put("passwd", val(p, "newpswd"));
			s.delete("resets", r.get("id"));
			return "success";
		});

		// BizWebService
		b.on("BizWebService", "saveBizInfo", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			Map<String, String> biz = bizOf(b, val(m, "bid"), val(p, "token"));
			if (biz == null) {
				return "fail";
			}
			copyProfile(m, biz);
			saveLicence(b, biz.get("id"), val(m, "licenseBuffer"));
			return "success";
		});
		b.on("BizWebService", "saveCheckBizInfo", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			Map<String, String> biz = bizOf(b, val(m, "bid"), val(p, "token"));
			if (biz == null) {
				return "fail";
			}
			String bid = biz.get("id");
			Map<String, String> check = s.first("bizchecks", "bid", bid);
			if (check == null) {
				check = s.insert("bizchecks", rec("bid", bid));
			}
			copyProfile(m, check);
			saveLicence(b, bid, val(m, "licenseBuffer"));
			if (!"Y".equals(biz.get("status"))) {
				biz.put("status", "A");
			}
			return "success";
		});
		b.on("BizWebService", "saveBizAttribute", p -> {
			List<Map<String, String>> rows = Backend.records(val(p, "parameter"), "biz");
			for (Map<String, String> r : rows) {
				if (biz(b, val(r, "bid")) == null || val(r, "attrType").isEmpty()) {
					return "fail";
				}
			}
			for (Map<String, String> r : rows) {
				setAttr(b, val(r, "bid"), val(r, "attrType"), val(r, "attrValue"));
			}
			return "success";
		});
		b.on("BizWebService", "saveBizHead", p -> {
			String data = ProfileMethods.base64(val(p, "imgBuffer"));
			if (biz(b, val(p, "bid")) == null || data == null) {
				return "fail";
			}
			ProfileMethods.setMainPhoto(b, "BBP", val(p, "bid"), data);
			return "success";
		});
		b.on("BizWebService", "getBizInfoById", p -> {
			Map<String, String> biz = biz(b, val(p, "bid"));
			return profileXml(biz == null ? Collections.<Map<String, String>>emptyList() : Collections.singletonList(biz));
		});
		b.on("BizWebService", "getCheckBizInfoById", p -> {
			Map<String, String> biz = biz(b, val(p, "bid"));
			if (biz == null) {
				return profileXml(Collections.<Map<String, String>>emptyList());
			}
			Map<String, String> check = s.first("bizchecks", "bid", biz.get("id"));
			Map<String, String> shown = rec();
			shown.putAll(check != null ? check : biz);
			shown.put("bid", biz.get("id"));
			String loginid = val(biz, "loginid");
			if (val(shown, "mobile").isEmpty() && !loginid.contains("@")) {
				shown.put("mobile", loginid);
			}
			if (val(shown, "email").isEmpty() && loginid.contains("@")) {
				shown.put("email", loginid);
			}
			return profileXml(Collections.singletonList(shown));
		});
		b.on("BizWebService", "getBizMainLocation", p -> {
			String bid = val(p, "bid");
			Map<String, String> loc = s.first("bizlocs", "bid", bid);
			if (loc == null) { // nothing saved yet: the map opens on the capital, the address stays empty
				loc = rec("bid", bid, "x", "39.9087", "y", "116.3975");
			}
			StringBuilder sb = new StringBuilder("<locs><loc>");
			for (String f : LOC) {
				String v = val(loc, f);
				if (!v.isEmpty() && !("bid".equals(f) && !v.matches("\\d+"))) {
					sb.append('<').append(f).append('>').append(Backend.esc(v)).append("</").append(f).append('>');
				}
			}
			return sb.append("</loc></locs>").toString();
		});
		b.on("BizWebService", "getBizIsLoc", p -> {
			Map<String, String> loc = s.first("bizlocs", "bid", val(p, "bid"));
			return loc != null && !val(loc, "locAddr").isEmpty() ? "1" : "0";
		});
		b.on("BizWebService", "getBizIsActive", p -> {
			Map<String, String> biz = biz(b, val(p, "bid"));
			return biz == null ? "N" : biz.get("status");
		});
		b.on("BizWebService", "getBizAttrById", p -> {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> a : s.where("bizattrs", "bid", val(p, "bid"))) {
				if (!val(a, "attrValue").isEmpty()) {
					rows.add(a);
				}
			}
			return xml("attributes", "attribute", rows, "attrType", "attrValue");
		});
		b.on("BizWebService", "modiBizPass", p -> {
			Map<String, String> biz = biz(b, val(p, "bid"));
			if (biz == null || val(p, "newPass").isEmpty()) {
				return "fail";
			}
			if (!val(biz, "passwd").equals(val(p, "oldPass"))) {
				return "passNomatch";
			}
			biz.put("passwd", val(p, "newPass"));
			return "success";
		});
		b.on("BizWebService", "saveBizLoc", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			String bid = val(m, "bid");
			if (biz(b, bid) == null) {
				return "fail";
			}
			Map<String, String> loc = s.first("bizlocs", "bid", bid);
			if (loc == null) {
				loc = s.insert("bizlocs", rec("bid", bid));
			}
			for (String f : LOC) {
				if (!"bid".equals(f)) {
					loc.put(f, val(m, f)); // the client leaves out empty address parts
				}
			}
			return "success";
		});

		// BizMemberWebService and ReqAuditRecordWebService
		b.on("BizMemberWebService", "getReqBizMemberByBidNum", p -> String.valueOf(requests(b, p).size()));
		b.on("BizMemberWebService", "getReqBizMemberByBid", p -> xml("users", "user",
				page(requests(b, p), val(p, "currentPage"), num(val(p, "pageSize"), 7)), "uid", "loginid", "nickName", "rarid", "reqDate"));
		b.on("BizMemberWebService", "getUserInfoByBidNum", p -> String.valueOf(members(b, p).size()));
		b.on("BizMemberWebService", "getUserInfoByBid", p -> xml("users", "user",
				page(members(b, p), val(p, "pageIndex"), num(val(p, "pageSize"), 7)),
				"uid", "loginid", "nickName", "point", "joinDate", "effectFrom", "effectTo", "status"));
		b.on("ReqAuditRecordWebService", "updateAuditRecord", p -> {
			Map<String, String> m = parseXml(val(p, "parameter"));
			Map<String, String> req = s.get("memberreqs", val(m, "rarid"));
			String status = val(m, "status"), auditBy = val(m, "auditBy");
			if (req == null || !"REQUEST".equals(req.get("status")) || !("APPROVE".equals(status) || "REJECT".equals(status))
					|| !(auditBy.isEmpty() || auditBy.equals(req.get("bid")))) {
				return "fail";
			}
			req.put("status", status);
			req.put("auditBy", auditBy.isEmpty() ? req.get("bid") : auditBy);
			if ("APPROVE".equals(status)) {
				Map<String, String> member = s.first("members", "bid", req.get("bid"), "uid", req.get("uid"));
				if (member == null) {
					member = s.insert("members", rec("bid", req.get("bid"), "uid", req.get("uid"), "point", "0"));
				}
				String from = today();
				member.put("joinDate", from);
				member.put("effectFrom", from);
				member.put("effectTo", (Integer.parseInt(from.substring(0, 4)) + 1) + from.substring(4));
				member.put("status", "COMPLETE");
			}
			return "success";
		});

		// QRCodeService and UsageWebService
		b.on("QRCodeService", "validCouponQRCode", p -> {
			Map<String, String> c = s.get("coupons", val(p, "cid"));
			if (c == null || !val(c, "bid").equals(val(p, "bid"))) {
				return "no_match_biz";
			}
			String t = today(), from = day(val(c, "effectFrom")), to = day(val(c, "effectTo"));
			if (!from.isEmpty() && t.compareTo(from) < 0) {
				return "not_start";
			}
			if (!to.isEmpty() && t.compareTo(to) > 0) {
				return "is_expiry";
			}
			return "success";
		});
		b.on("UsageWebService", "getUserBookNum", p -> String.valueOf(usable(b, val(p, "cid"), val(p, "uid"), "booked")));
		b.on("UsageWebService", "getUserCanUseNum", p -> String.valueOf(usable(b, val(p, "cid"), val(p, "uid"), "canUse")));
		b.on("UsageWebService", "consumeCoupon2", p -> consume(b, val(p, "bid"), val(p, "cid"), val(p, "uid"), val(p, "usedNum"),
				val(p, "orgPrice"), val(p, "price")));
		b.on("UsageWebService", "consumeCoupon", p -> {
			Map<String, String> c = s.get("coupons", val(p, "cid"));
			return consume(b, c == null ? "" : val(c, "bid"), val(p, "cid"), val(p, "uid"), val(p, "usedNum"), "", "");
		});
		b.on("UsageWebService", "getBizUsageNum", p -> String.valueOf(usages(b, val(p, "bid")).size()));
		b.on("UsageWebService", "getBizUsages", p -> xml("usages", "usage",
				page(usages(b, val(p, "bid")), val(p, "currentPage"), num(val(p, "pageSize"), 7)),
				"cid", "uid", "userName", "couponName", "consumeTime", "confirmTime", "seqNum", "couponCatDes", "produceName", "modifyTime"));

		// The stand-in's own calls, for tries by hand (tests may call the static helpers directly)
		b.on("Admin", "createBiz", p -> createBiz(b, val(p, "loginid"), val(p, "passwd"), val(p, "name")));
		b.on("Admin", "approveBiz", p -> approveBiz(b, val(p, "bid")) ? "success" : "fail");
		b.on("Admin", "addUser", p -> addUser(b, val(p, "loginid"), val(p, "nickName")));
		b.on("Admin", "addMemberRequest", p -> addMemberRequest(b, val(p, "bid"), val(p, "uid")));
		b.on("Admin", "addHolding", p -> {
			addHolding(b, val(p, "uid"), val(p, "cid"), num(val(p, "canUse"), 0), num(val(p, "booked"), 0));
			return "success";
		});
	}

	// ---- helpers for tests ----

	/** Lower-case hex MD5 of the UTF-8 text (what the stand-in assumes util.MD5.encode gives). */
	public static String md5(String plain) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates a business account directly and returns its bid. passwd is stored and compared as given,
	 * so pass what the client sends (MD5.encode of the plain password, e.g. md5("123456")). With a
	 * non-empty name the business is approved (status Y) under that name; otherwise it is new (N).
	 */
	public static String createBiz(Backend b, String loginid, String passwd, String name) {
		String bid = newBiz(b, loginid, passwd);
		if (name != null && !name.isEmpty()) {
			Map<String, String> biz = b.store.get("biz", bid);
			biz.put("name", name);
			biz.put("status", "Y");
		}
		return bid;
	}

	/** Approves a business: the submitted profile (if any) becomes the live one and the status Y. */
	public static boolean approveBiz(Backend b, String bid) {
		Map<String, String> biz = biz(b, bid);
		if (biz == null) {
			return false;
		}
		Map<String, String> check = b.store.first("bizchecks", "bid", bid);
		if (check != null) {
			for (String f : PROFILE) {
				biz.put(f, val(check, f));
			}
			b.store.delete("bizchecks", check.get("id"));
		}
		biz.put("status", "Y");
		return true;
	}

	/** A buyer (made once per loginid); returns the uid. */
	public static String addUser(Backend b, String loginid, String nickName) {
		Map<String, String> u = b.store.first("users", "loginid", loginid);
		if (u == null) {
			u = b.store.insert("users", rec("loginid", loginid, "passwd", "", "nickName", nickName == null ? "" : nickName));
		}
		return u.get("id");
	}

	/** A buyer's request to join the business's members (status REQUEST); returns the rarid. */
	public static String addMemberRequest(Backend b, String bid, String uid) {
		return b.store.insert("memberreqs", rec("bid", bid, "uid", uid, "reqDate", now(), "status", "REQUEST", "auditBy", "")).get("id");
	}

	/** Gives a buyer coupons: canUse to use, booked already reserved (replaces earlier numbers). */
	public static void addHolding(Backend b, String uid, String cid, int canUse, int booked) {
		Map<String, String> h = b.store.first("holdings", "uid", uid, "cid", cid);
		if (h == null) {
			h = b.store.insert("holdings", rec("uid", uid, "cid", cid));
		}
		h.put("canUse", String.valueOf(canUse));
		h.put("booked", String.valueOf(booked));
	}

	// ---- internals ----

	static Map<String, String> biz(Backend b, String bid) {
		return bid == null || bid.isEmpty() ? null : b.store.get("biz", bid);
	}

	/** The business named in a request document, else the one whose bid is the token. */
	private static Map<String, String> bizOf(Backend b, String bid, String token) {
		Map<String, String> biz = biz(b, bid);
		return biz != null ? biz : biz(b, token);
	}

	private static String newBiz(Backend b, String loginid, String passwd) {
		Map<String, String> biz = rec("loginid", loginid, "passwd", passwd, "status", "N", "regTime", now());
		for (String f : PROFILE) {
			biz.put(f, "");
		}
		b.store.insert("biz", biz);
		biz.put("bid", biz.get("id"));
		return biz.get("id");
	}

	private static void copyProfile(Map<String, String> m, Map<String, String> to) {
		for (String f : PROFILE) {
			String from = "weibo".equals(f) ? "weibo1" : "bizno".equals(f) ? "license" : f;
			if (m.containsKey(from)) {
				to.put(f, val(m, from));
			}
		}
	}

	private static void saveLicence(Backend b, String bid, String buffer) {
		String data = ProfileMethods.base64(buffer);
		if (data != null) {
			ProfileMethods.setMainPhoto(b, "LIC", bid, data);
		}
	}

	private static String profileXml(List<Map<String, String>> rows) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : rows) {
			Map<String, String> x = rec("bid", r.containsKey("bid") ? r.get("bid") : r.get("id"));
			for (String f : PROFILE) {
				x.put(f, val(r, f));
			}
			out.add(x);
		}
		String[] fields = new String[PROFILE.length + 1];
		fields[0] = "bid";
		System.arraycopy(PROFILE, 0, fields, 1, PROFILE.length);
		return xml("bizs", "biz", out, fields);
	}

	static String attr(Backend b, String bid, String type) {
		return val(b.store.first("bizattrs", "bid", bid, "attrType", type), "attrValue");
	}

	private static void setAttr(Backend b, String bid, String type, String value) {
		Map<String, String> a = b.store.first("bizattrs", "bid", bid, "attrType", type);
		if (a == null) {
			a = b.store.insert("bizattrs", rec("bid", bid, "attrType", type));
		}
		a.put("attrValue", value);
	}

	/** The description of a coupon/service category code, or "". */
	static String catDesc(Backend b, String code) {
		return code.isEmpty() ? "" : val(b.store.first("masters", "keyCat", "CouponCat", "keyCode", code), "keyDescription");
	}

	private static boolean validLoginid(String id) {
		return id.matches("1[358]\\d{9}") || id.matches("[^@\\s<>&]+@[^@\\s<>&]+\\.[^@\\s<>&]+");
	}

	private static String code() {
		return String.format("%06d", RANDOM.nextInt(1000000));
	}

	private static boolean expired(Map<String, String> r) {
		return System.currentTimeMillis() - Long.parseLong(r.get("time")) > CODE_MILLIS;
	}

	private static String newRegistration(Backend b, String kind, String loginid, String passwd) {
		for (Map<String, String> old : b.store.where("registrations", "kind", kind, "loginid", loginid)) {
			b.store.delete("registrations", old.get("id"));
		}
		String code = code();
		Map<String, String> r = b.store.insert("registrations", rec("kind", kind, "loginid", loginid, "passwd", passwd,
				"code", code, "time", String.valueOf(System.currentTimeMillis())));
		System.out.println("[backend] 注册验证码 " + loginid + ": " + code);
		return r.get("id");
	}

	private static String resendCode(Backend b, String kind, String urid) {
		Map<String, String> r = b.store.first("registrations", "id", urid, "kind", kind);
		if (r == null) {
			return "fail";
		}
		r.put("code", code());
		r.put("time", String.valueOf(System.currentTimeMillis()));
		System.out.println("[backend] 注册验证码 " + r.get("loginid") + ": " + r.get("code"));
		return "success";
	}

	private static String confirmRegistration(Backend b, String kind, String urid, String confirm) {
		Map<String, String> r = b.store.first("registrations", "id", urid, "kind", kind);
		if (r == null) {
			return "valfail";
		}
		if (expired(r) || !r.get("code").equals(confirm)) {
			return "portfail";
		}
		String loginid = r.get("loginid");
		if (b.store.first("biz".equals(kind) ? "biz" : "users", "loginid", loginid) != null) {
			return "exist";
		}
		b.store.delete("registrations", urid);
		if ("biz".equals(kind)) {
			return newBiz(b, loginid, r.get("passwd"));
		}
		return b.store.insert("users", rec("loginid", loginid, "passwd", r.get("passwd"), "nickName", "")).get("id");
	}

	/** Join requests of a business with the given status, newest first, as the client's user records. */
	private static List<Map<String, String>> requests(Backend b, Map<String, String> p) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : b.store.where("memberreqs", "bid", val(p, "bid"), "status", val(p, "status"))) {
			Map<String, String> x = user(b, r.get("uid"));
			x.put("rarid", r.get("id"));
			x.put("reqDate", r.get("reqDate"));
			out.add(0, x);
		}
		return out;
	}

	/** Members of a business, newest first (memberships are always COMPLETE, so the status asked does not filter). */
	private static List<Map<String, String>> members(Backend b, Map<String, String> p) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : b.store.where("members", "bid", val(p, "bid"))) {
			Map<String, String> x = user(b, m.get("uid"));
			for (String f : new String[] { "point", "joinDate", "effectFrom", "effectTo", "status" }) {
				x.put(f, val(m, f));
			}
			out.add(0, x);
		}
		return out;
	}

	private static Map<String, String> user(Backend b, String uid) {
		Map<String, String> u = b.store.get("users", uid);
		String nick = val(u, "nickName");
		return rec("uid", uid, "loginid", val(u, "loginid"), "nickName", nick.isEmpty() ? "null" : nick);
	}

	private static Map<String, String> holding(Backend b, String cid, String uid) {
		return b.store.first("holdings", "uid", uid, "cid", cid);
	}

	/**
	 * How many of the coupon the buyer may use now from the holding's field (canUse or booked): at most
	 * onceUsed at a time, eachUsed per buyer less the buyer's usages so far, and the published coupons not used.
	 */
	private static int usable(Backend b, String cid, String uid, String field) {
		Map<String, String> c = b.store.get("coupons", cid);
		int n = num(val(holding(b, cid, uid), field), 0);
		if (c == null) {
			return 0;
		}
		int once = num(val(c, "onceUsed"), 0), each = num(val(c, "eachUsed"), -1);
		if (once > 0) {
			n = Math.min(n, once);
		}
		if (each > 0) {
			n = Math.min(n, each - b.store.where("usages", "cid", cid, "uid", uid).size());
		}
		int left = num(val(c, "totalNum"), 0) - num(val(c, "reserveNum"), 0) - num(val(c, "usedNum"), 0);
		return Math.max(0, Math.min(n, left));
	}

	/** "2024-3-5 .." -> "2024-03-05"; "" when unreadable. */
	static String day(String date) {
		String[] f = date.trim().split("[-/ :T]");
		try {
			return String.format("%04d-%02d-%02d", Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		} catch (Exception e) {
			return "";
		}
	}

	private static String consume(Backend b, String bid, String cid, String uid, String usedNum, String orgPrice, String price) {
		Map<String, String> c = b.store.get("coupons", cid);
		Map<String, String> h = holding(b, cid, uid);
		int n = num(usedNum, 0);
		if (c == null || !val(c, "bid").equals(bid) || h == null || n <= 0) {
			return "fail";
		}
		int booked = num(val(h, "booked"), 0), canUse = num(val(h, "canUse"), 0);
		if (n > usable(b, cid, uid, booked > 0 ? "booked" : "canUse")) {
			return "fail";
		}
		if (booked > 0) {
			if (n > booked) {
				return "fail";
			}
			h.put("booked", String.valueOf(booked - n));
		} else {
			if (n > canUse) {
				return "fail";
			}
			h.put("canUse", String.valueOf(canUse - n));
		}
		Map<String, String> u = b.store.get("users", uid);
		String userName = val(u, "nickName").isEmpty() ? val(u, "loginid") : val(u, "nickName");
		Map<String, String> product = b.store.get("products", val(c, "pid"));
		String proName = product != null ? val(product, "productName") : val(c, "proName");
		int seq = b.store.where("usages", "cid", cid).size();
		String t = now();
		for (int i = 1; i <= n; i++) {
			b.store.insert("usages", rec("cid", cid, "uid", uid, "bid", bid, "userName", userName, "couponName", val(c, "couponName"),
					"consumeTime", t, "confirmTime", t, "seqNum", String.valueOf(seq + i), "couponCatDes", catDesc(b, val(c, "couponCat")),
					"produceName", proName, "modifyTime", val(c, "modifyTime"), "orgPrice", orgPrice, "price", price));
		}
		c.put("usedNum", String.valueOf(num(val(c, "usedNum"), 0) + n));
		return "success";
	}

	private static List<Map<String, String>> usages(Backend b, String bid) {
		List<Map<String, String>> rows = b.store.where("usages", "bid", bid);
		Collections.reverse(rows);
		return rows;
	}
}
