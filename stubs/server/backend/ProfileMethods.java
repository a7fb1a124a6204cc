// Stand-in for the app's back end (not part of the app): master data, photos (PhotoWebService and the
// image servlet), the version servlet and the express-tracking query.
package backend;

import static backend.Backend.esc;
import static backend.Backend.num;
import static backend.Backend.query;
import static backend.Backend.send;
import static backend.Backend.val;
import static backend.Backend.xml;
import static backend.Store.rec;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Photos live in table "photos": kind BBP (business head), CBP (coupon), PBP (product), UH (user head),
 * LIC (licence) are main pictures, one per owner; BPS, CPS, PPS are albums (at most 8 per owner). The
 * record id is the bpid/cpid/ppid; photoPtr is "ptr" + id; data is Base64 without line breaks.
 * getPhotoById and getPhotoByPtr undo AuthManager.getEncrypt (URL-safe Base64), else take the text as sent.
 */
public final class ProfileMethods {

	/** Album kind -> root tag, record tag, id field, owner field, owner table. */
	private static final String[][] ALBUMS = {
			{ "BPS", "bizs", "biz", "bpid", "bid", "biz" },
			{ "CPS", "coupons", "coupon", "cpid", "cid", "coupons" },
			{ "PPS", "products", "product", "ppid", "pid", "products" } };
	static final int ALBUM_MAX = 8;

	private ProfileMethods() {
	}

	public static void register(final Backend b) {
		final Store s = b.store;

		// MasterWebService
		b.on("MasterWebService", "getAllProvinces", p -> names(s.all("provinces")));
		b.on("MasterWebService", "getCityesByProvince", p -> names(s.where("cities", "province", place(val(p, "province")))));
		b.on("MasterWebService", "getDistrictsByCity", p -> names(s.where("districts", "city", place(val(p, "city")))));
		b.on("MasterWebService", "getMastersByKeyCat", p -> masters(s.where("masters", "cfgName", val(p, "cfgName"), "keyCat", val(p, "keyCat"))));
		b.on("MasterWebService", "getSonMastersByKeyCode", p -> masters(s.where("masters", "parent", val(p, "keyCode"))));

		// PhotoWebService
		b.on("PhotoWebService", "getPhotoById", p -> {
			String data = mainPhoto(b, val(p, "kind"), decrypt(val(p, "id")));
			return data != null ? data : mainPhoto(b, val(p, "kind"), val(p, "id"));
		});
		b.on("PhotoWebService", "getPhotoByPtr", p -> {
			String data = photoByPtr(b, decrypt(val(p, "photoPtr")));
			return data != null ? data : photoByPtr(b, val(p, "photoPtr"));
		});
		b.on("PhotoWebService", "getPhotosById", p -> albumXml(b, val(p, "kind"), val(p, "id")));
		b.on("PhotoWebService", "addPhotos", p -> {
			String[] spec = album(val(p, "kind"));
			if (spec == null) {
				return "fail";
			}
			List<Map<String, String>> recs = Backend.records(val(p, "parameter"), spec[2]);
			List<String> owners = new ArrayList<String>();
			// check every record first, then apply them all
			for (Map<String, String> r : recs) {
				if ("A".equals(val(r, "operaFlag"))) {
					String owner = val(r, spec[4]);
					if (owner.isEmpty() || base64(val(r, "photoBuff")) == null
							|| s.where("photos", "kind", spec[0], "owner", owner).size() >= ALBUM_MAX) {
						return "fail";
					}
				} else if ("D".equals(val(r, "operaFlag"))) {
					Map<String, String> ph = s.get("photos", val(r, spec[3]));
					if (ph == null || !spec[0].equals(ph.get("kind"))) {
						return "fail";
					}
				} else {
					return "fail";
				}
			}
			for (Map<String, String> r : recs) {
				if ("A".equals(val(r, "operaFlag"))) {
					String owner = val(r, spec[4]);
					int index = num(val(r, "index"), -1);
					if (index < 0) {
						for (Map<String, String> ph : s.where("photos", "kind", spec[0], "owner", owner)) {
							index = Math.max(index, num(ph.get("index"), 0));
						}
						index++;
					}
					addPhoto(b, spec[0], owner, val(r, "bid"), String.valueOf(index), base64(val(r, "photoBuff")));
					owners.add(owner);
				} else {
					Map<String, String> ph = s.get("photos", val(r, spec[3]));
					owners.add(ph.get("owner"));
					s.delete("photos", ph.get("id"));
				}
			}
			for (String owner : owners) {
				touch(s.get(spec[5], owner));
			}
			return "success";
		});

		// image servlet: raw bytes of a main picture
		b.http("/EmatchWlet/ShowImageServlet.do", ex -> {
			try {
				Map<String, String> q = query(ex);
				String data = mainPhoto(b, val(q, "type"), val(q, "id"));
				if (data == null) {
					send(ex, 404, "text/plain;charset=utf-8", "no image".getBytes(StandardCharsets.UTF_8));
				} else {
					byte[] img = Base64.getDecoder().decode(data);
					boolean jpeg = img.length > 1 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
					send(ex, 200, jpeg ? "image/jpeg" : "image/png", img);
				}
			} finally {
				ex.close();
			}
		});

		// version servlet
		b.http("/EmatchVersion/VersionServlet", ex -> {
			try {
				String method = val(query(ex), "method");
				if ("APK".equals(method)) {
					Map<String, String> apk = s.first("apk");
					if (apk == null) {
						send(ex, 404, "text/plain;charset=utf-8", "no package".getBytes(StandardCharsets.UTF_8));
					} else {
						send(ex, 200, "application/vnd.android.package-archive", Base64.getDecoder().decode(apk.get("data")));
					}
				} else {
					Map<String, String> v = s.first("version");
					String json = "[{\"verCode\":" + num(val(v, "verCode"), 0) + ",\"verName\":\""
							+ val(v, "verName").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]";
					send(ex, 200, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
				}
			} finally {
				ex.close();
			}
		});

		// express tracking, from table "shipments" (com, nu, data = "time|context" lines)
		b.http("/kuaidi/query", ex -> {
			try {
				Map<String, String> q = query(ex);
				String com = val(q, "com"), nu = val(q, "nu");
				List<Map<String, String>> found = s.where("shipments", "com", com, "nu", nu);
				List<String[]> items = new ArrayList<String[]>();
				if (!found.isEmpty()) {
					for (String line : val(found.get(found.size() - 1), "data").split("\n")) {
						int bar = line.indexOf('|');
						if (bar > 0) {
							items.add(new String[] { line.substring(0, bar).trim(), line.substring(bar + 1).replaceAll("[<>]", "").trim() });
						}
					}
				}
				Comparator<String[]> byTime = Comparator.comparing(i -> i[0]);
				items.sort("asc".equals(val(q, "ord")) ? byTime : byTime.reversed());
				String name = val(s.first("shippers", "shipperCode", com), "shipperName");
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
				sb.append("<status>").append(found.isEmpty() ? 0 : 1).append("</status><message>")
						.append(found.isEmpty() ? "无查询结果" : "ok").append("</message><errCode>0</errCode><update>0</update><cache>0</cache>\n")
						.append("<mailNo>").append(esc(nu)).append("</mailNo><expSpellName>").append(esc(com))
						.append("</expSpellName><expTextName>").append(esc(name)).append("</expTextName>\n<data>\n");
				for (String[] i : items) {
					sb.append("<item><time>").append(esc(i[0])).append("</time><context>").append(esc(i[1])).append("</context></item>\n");
				}
				sb.append("</data>\n</response>\n");
				send(ex, 200, "text/xml;charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
	}

	// ---- helpers for the other groups and for tests ----

	/** Sets the newest app version the version servlet reports. */
	public static void setVersion(Backend b, int verCode, String verName) {
		Map<String, String> v = b.store.first("version");
		if (v == null) {
			v = b.store.insert("version", rec());
		}
		v.put("verCode", String.valueOf(verCode));
		v.put("verName", verName);
	}

	/** Sets the package file the version servlet serves for method=APK. */
	public static void setApk(Backend b, byte[] apk) {
		Map<String, String> row = b.store.first("apk");
		if (row == null) {
			row = b.store.insert("apk", rec());
		}
		row.put("data", Base64.getEncoder().encodeToString(apk));
	}

	/** Base64 text with line breaks removed, or null when empty/"null" or not Base64. */
	public static String base64(String text) {
		if (text == null || text.trim().isEmpty() || "null".equals(text.trim())) {
			return null;
		}
		String clean = text.replaceAll("\\s", "");
		try {
			return Base64.getDecoder().decode(clean).length == 0 ? null : clean;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Replaces the main picture (kind BBP, CBP, PBP, UH or LIC) of an owner; data is clean Base64. */
	public static void setMainPhoto(Backend b, String kind, String owner, String data) {
		Map<String, String> ph = b.store.first("photos", "kind", kind, "owner", owner);
		if (ph == null) {
			addPhoto(b, kind, owner, "", "0", data);
		} else {
			ph.put("data", data);
			ph.put("picModTime", stamp());
		}
	}

	/**
	 * Base64 of the picture getPhotoById serves for kind (big or small: the same bytes) and id, or null.
	 * Coupons and products without a main picture show their first album photo.
	 */
	public static String mainPhoto(Backend b, String kind, String id) {
		String main = kind.startsWith("B") ? "BBP" : kind.startsWith("C") ? "CBP" : kind.startsWith("P") ? "PBP" : kind;
		Map<String, String> ph = b.store.first("photos", "kind", main, "owner", id);
		if (ph == null && !"BBP".equals(main) && main.endsWith("BP")) {
			List<Map<String, String>> album = albumRows(b, main.charAt(0) + "PS", id);
			ph = album.isEmpty() ? null : album.get(0);
		}
		return ph == null ? null : ph.get("data");
	}

	/** Base64 of the photo with this photoPtr (any kind), or null. */
	public static String photoByPtr(Backend b, String photoPtr) {
		Map<String, String> ph = b.store.first("photos", "photoPtr", photoPtr);
		return ph == null ? null : ph.get("data");
	}

	/** The album reply for kind BPS, CPS or PPS (the records the client's parser of that kind reads). */
	public static String albumXml(Backend b, String kind, String owner) {
		String[] spec = album(kind);
		if (spec == null) {
			return null;
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> ph : albumRows(b, kind, owner)) {
			Map<String, String> r = rec(spec[3], ph.get("id"), spec[4], owner, "bid", val(ph, "bid"));
			r.put("index", ph.get("index"));
			r.put("photoPtr", ph.get("photoPtr"));
			r.put("picModTime", ph.get("picModTime"));
			rows.add(r);
		}
		return "bid".equals(spec[4]) ? xml(spec[1], spec[2], rows, spec[3], "bid", "index", "photoPtr", "picModTime")
				: xml(spec[1], spec[2], rows, spec[3], spec[4], "bid", "index", "photoPtr", "picModTime");
	}

	/** Deletes every photo of kind (main or album) of the owner. */
	public static void deletePhotos(Backend b, String kind, String owner) {
		for (Map<String, String> ph : b.store.where("photos", "kind", kind, "owner", owner)) {
			b.store.delete("photos", ph.get("id"));
		}
	}

	// ---- internals ----

	private static String[] album(String kind) {
		for (String[] spec : ALBUMS) {
			if (spec[0].equals(kind)) {
				return spec;
			}
		}
		return null;
	}

	private static List<Map<String, String>> albumRows(Backend b, String kind, String owner) {
		List<Map<String, String>> rows = b.store.where("photos", "kind", kind, "owner", owner);
		rows.sort(Comparator.comparingInt(ph -> num(ph.get("index"), 0)));
		return rows;
	}

	private static void addPhoto(Backend b, String kind, String owner, String bid, String index, String data) {
		Map<String, String> ph = b.store.insert("photos", rec("kind", kind, "owner", owner, "bid", bid, "index", index,
				"picModTime", stamp(), "data", data));
		ph.put("photoPtr", "ptr" + ph.get("id"));
	}

	/** Undoes AuthManager.getEncrypt (URL-safe Base64 of the UTF-8 text, no padding); "" when it is not that. */
	static String decrypt(String text) {
		try {
			return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** File-name-safe time stamp, as picModTime. */
	static String stamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** Marks a coupon/product as changed (its list thumbnail is cached by modifyTime), keeping the field's format. */
	private static void touch(Map<String, String> owner) {
		if (owner != null && owner.containsKey("modifyTime")) {
			owner.put("modifyTime", owner.get("modifyTime").matches("\\d+") ? stamp() : Backend.now());
		}
	}

	/** A place name as the reference data has it (no 省/市 suffix). */
	private static String place(String name) {
		return name.length() > 2 && (name.endsWith("省") || name.endsWith("市")) ? name.substring(0, name.length() - 1) : name;
	}

	/** The client's "array string": {list:a,b,c} (last character dropped, the rest after ':' split on ','). */
	private static String names(List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("{list:");
		for (int i = 0; i < rows.size(); i++) {
			sb.append(i > 0 ? "," : "").append(val(rows.get(i), "name"));
		}
		return sb.append('}').toString();
	}

	private static String masters(List<Map<String, String>> rows) {
		rows.sort(Comparator.comparingInt(m -> num(m.get("keyOrder"), 0)));
		return xml("masters", "master", rows, "keyCat", "keyCode", "keyDescription", "keyOrder");
	}
}
