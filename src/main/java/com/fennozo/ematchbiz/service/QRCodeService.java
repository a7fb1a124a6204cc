/*
 * Validates a scanned coupon QR code through the remote service, sending the auth token and three
 * ids, and cuts single fields out of the reply text at fixed offsets.
 */
package com.fennozo.ematchbiz.service;

import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.Map;

public class QRCodeService {

	private static final String WEB_SERVICE_NAME = "QRCodeService";

	public static String validCouponQRCode(String bid, String cid, String uid) {

		String methodName = "validCouponQRCode";

		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		map.put("cid", cid);
		map.put("uid", uid);

		String res = BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);
		if (ValidateUtil.isEmpty(res)) {
			res = null;
		} else {
			System.out.println("res==" + res);
		}

		return res;
	}

	public static String getCidFromResult(String result) {

		String cid = null;
		if (result.contains("cid")) {
			// With "cid=12,uid=7", indexOf gives 0, +4 skips "cid" and one separator, and the cut
			// ends at the last comma, giving "12"; the uid helper gives "7" the same way.
			cid = result.substring(result.indexOf("cid") + 4, result.lastIndexOf(","));
		}
		return cid;
	}

	public static String getUidFromResult(String result) {

		String uid = null;
		if (result.contains("cid")) {
			uid = result.substring(result.indexOf("uid") + 4);
		}
		return uid;
	}
}
