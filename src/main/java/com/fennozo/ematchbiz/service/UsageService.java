/*
 * Wraps calls to the remote "UsageWebService". Each public method fills a map from
 * BaseService.getMap with the user's auth token and its arguments. It sends the map with
 * BaseService.toSendBaseService under its own method name and treats an empty reply as null.
 * getBizUsages is the only method that parses the reply, turning each usage element into a
 * CouponUsage with a pull parser. The other methods return the raw response string for the caller
 * to read.
 */
package com.fennozo.ematchbiz.service;

import android.util.Xml;

import com.fennozo.ematchbiz.model.CouponUsage;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class UsageService {

	/**
	 * Every request goes to this service name; the method name set in each method picks the remote
	 * operation.
	 */
	private static final String WEB_SERVICE_NAME = "UsageWebService";
	
	/**
	 * Requests one page of usage records for business bid. It returns null when the reply is
	 * empty; otherwise it returns the parsed list, which may be empty, or partial if parsing
	 * stopped early.
	 */
	public static List<CouponUsage> getBizUsages(int currentPage, int pageSize, String bid) {
		List<CouponUsage> list = null;
		String methodName = "getBizUsages";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("currentPage", currentPage);
		map.put("pageSize", pageSize);
		map.put("bid", bid);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (ValidateUtil.isEmpty(xml)) {
			list = null;
		} else {
			list = getCouponUsagesFromXml(xml);
		}
		return list;
	}
	
	/**
	 * Returns the raw reply of the remote getBizUsageNum operation for bid, or null when it is
	 * empty; the caller parses the number.
	 */
	public static String getBizUsageNum(String bid) {
		String methodName = "getBizUsageNum";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (ValidateUtil.isEmpty(xml)) {
			xml = null;
		}
		return xml;
	}
	
	/**
	 * Builds one CouponUsage per usage element. A start tag creates a fresh object, each known
	 * child tag fills a field from its text, and the closing tag appends the object. Unknown tags
	 * are skipped. Any exception is printed, and the entries completed so far are returned.
	 * Examples are a non-numeric uid or a child tag that comes before the first usage tag.
	 */
	private static List<CouponUsage> getCouponUsagesFromXml(String inxml) {
		List<CouponUsage> list = new ArrayList<CouponUsage>();
		CouponUsage couponusage = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			// The string is turned into a stream and decoded as UTF-8.
			xmlParser.setInput(StringUtils.String2InputStream(inxml), "UTF-8");
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("usage".equals(xmlParser.getName())) {
						couponusage = new CouponUsage();
					}
					if ("cid".equals(xmlParser.getName())) {
						couponusage.setCid(xmlParser.nextText());
					}
					if ("uid".equals(xmlParser.getName())) {
						// Integer.valueOf turns text such as "12" into 12; empty or non-numeric
						// text throws and ends parsing with the partial list.
						couponusage.setUid(Integer.valueOf(xmlParser.nextText()));
					}
					if ("userName".equals(xmlParser.getName())) {
						couponusage.setUserName(xmlParser.nextText());
					}
					if ("couponName".equals(xmlParser.getName())) {
						couponusage.setCouponName(xmlParser.nextText());
					}
					if ("consumeTime".equals(xmlParser.getName())) {
						couponusage.setConsumeTime(xmlParser.nextText());
					}
					if ("confirmTime".equals(xmlParser.getName())) {
						couponusage.setConfirmTime(xmlParser.nextText());
					}
					if ("seqNum".equals(xmlParser.getName())) {
						couponusage.setSeqNum(xmlParser.nextText());
					}
					if ("couponCatDes".equals(xmlParser.getName())) {
						// The couponCatDes tag fills the coupon category field, so the tag and
						// setter names differ here.
						couponusage.setCouponCat(xmlParser.nextText());
					}
					if ("produceName".equals(xmlParser.getName())) {
						// The produceName tag fills the product name field.
						couponusage.setProName(xmlParser.nextText());
					}
					if ("modifyTime".equals(xmlParser.getName())) {
						couponusage.setModifyTime(xmlParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Only a closing usage tag adds the object, so an element cut off before its
					// end tag is left out.
					if ("usage".equals(xmlParser.getName())) {
						list.add(couponusage);
					}
					break;
				}
				// nextText above already moved to the child's end tag, so next() reaches that end
				// tag here, and the switch ignores it.
				evtType = xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Sends business, coupon, user, quantity and both prices as strings, with oprice sent as
	 * orgPrice and cprice as price. Returns the raw reply, or null when it is empty.
	 */
	public static String consumeCoupon2(String bid, String cid, String uid, String usedNum, String oprice, String cprice) {
		String methodName = "consumeCoupon2";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		map.put("cid", cid);
		map.put("uid", uid);
		map.put("usedNum", usedNum);
		map.put("orgPrice", oprice);
		map.put("price", cprice);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (ValidateUtil.isEmpty(xml)) {
			xml = null;
		}
		return xml;
	}
	
	/*  消费优惠券 */
	public static String consumeCoupon(String cid, long uid, int usedNum) {
		// Unlike consumeCoupon2, this sends uid as a long and usedNum as an int, with no business
		// id or prices.
		String methodName = "consumeCoupon";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("cid", cid);
		map.put("uid", uid);
		map.put("usedNum", usedNum);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (ValidateUtil.isEmpty(xml)) {
			xml = null;
		}
		return xml;
	}
	
	/**
	 * Calls the remote getUserBookNum operation for coupon cid and user uid; returns the raw
	 * reply, or null when it is empty.
	 */
	public static String getUserBookNum(String cid, String uid) {
		String methodName = "getUserBookNum";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("cid", cid);
		map.put("uid", uid);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (ValidateUtil.isEmpty(xml)) {
			xml = null;
		}
		return xml;
	}
	
	/**
	 * Same request shape as getUserBookNum, but sent to the getUserCanUseNum operation; an empty
	 * reply also becomes null.
	 */
	public static String getUserCanUseNum(String cid, String uid) {
		String methodName = "getUserCanUseNum";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("cid", cid);
		map.put("uid", uid);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (ValidateUtil.isEmpty(xml)) {
			xml = null;
		}
		return xml;
	}
}
