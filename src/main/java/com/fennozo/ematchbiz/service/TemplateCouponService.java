/*
 * Saves and lists coupon templates through the remote template-coupon service, converting between
 * TemplateCoupon objects and XML. To save, a caller builds the XML with genSaveTempCouponXml and
 * passes it to saveTemplateCoupon; to read, getTempCoupDetailListByBid fetches a business's
 * templates and the pull parser turns the reply into objects. Both requests carry the current auth
 * token, and an empty reply becomes null instead of a string or list.
 */
package com.fennozo.ematchbiz.service;

import android.util.Xml;

import com.fennozo.ematchbiz.model.TemplateCoupon;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class TemplateCouponService {

	private static final String WEB_SERVICE_NAME = "TemplateCouponWebService";

	/**
	 * Returns the reply text, or null when it is empty, so callers have one case to test.
	 */
	public static String saveTemplateCoupon(String parameter) {

		String methodName = "saveTemplateCoupon";

		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("parameter", parameter);

		String res = BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);

		if (ValidateUtil.isEmpty(res)) {
			res = null;
		}
		return res;
	}

	/**
	 * Null means the service sent nothing back; an empty list means a reply came but held no
	 * complete templateCoupon element or failed to parse at its start.
	 */
	public static List<TemplateCoupon> getTempCoupDetailListByBid(String bid) {
		String methodName = "getTempCoupDetailListByBid";

		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);

		String res = BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);
		if (ValidateUtil.isEmpty(res)) {
			return null;
		}

		return getTempCouponsFromXml(res);
	}

	/**
	 * Walks the reply one event at a time: a templateCoupon start tag opens a new object, each
	 * known child tag fills one field, and the matching end tag adds the object to the list.
	 * Unknown tags are passed over, and a repeated child tag inside one coupon overwrites the
	 * earlier value.
	 */
	private static List<TemplateCoupon> getTempCouponsFromXml(String xml) {

		List<TemplateCoupon> templateCoupons = new ArrayList<TemplateCoupon>();
		TemplateCoupon templateCoupon = null;

		XmlPullParser pullParser = Xml.newPullParser();
		try {
			// Parses the text as a UTF-8 byte stream, the same encoding genSaveTempCouponXml
			// declares.
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						if ("templateCoupon".equals(pullParser.getName())) {
							// A fresh object per element keeps values of one coupon from carrying
							// into the next.
							templateCoupon = new TemplateCoupon();
						}
						if ("tcid".equals(pullParser.getName())) {
							// nextText returns the element's text and leaves the parser on its end
							// tag, so the next() at the bottom of the loop moves past it; field
							// tags are expected inside a templateCoupon, as the object is created
							// only there.
							templateCoupon.setTcid(pullParser.nextText());
						}
						if ("tempName".equals(pullParser.getName())) {
							templateCoupon.setTempName(pullParser.nextText());
						}
						if ("bid".equals(pullParser.getName())) {
							templateCoupon.setBid(pullParser.nextText());
						}
						if ("createTime".equals(pullParser.getName())) {
							templateCoupon.setCreateTime(pullParser.nextText());
						}
						if ("modifyTime".equals(pullParser.getName())) {
							templateCoupon.setModifyTime(pullParser.nextText());
						}
						if ("flag".equals(pullParser.getName())) {
							templateCoupon.setFlag(pullParser.nextText());
						}
						if ("pid".equals(pullParser.getName())) {
							templateCoupon.setPid(pullParser.nextText());
						}
						if ("pidName".equals(pullParser.getName())) {
							templateCoupon.setPidName(pullParser.nextText());
						}
						if ("couponType".equals(pullParser.getName())) {
							templateCoupon.setCouponType(pullParser.nextText());
						}
						if ("couponCatCode".equals(pullParser.getName())) {
							templateCoupon.setCouponCatCode(pullParser.nextText());
						}
						if ("couponCatName".equals(pullParser.getName())) {
							templateCoupon.setCouponCatName(pullParser.nextText());
						}
						if ("valueNum".equals(pullParser.getName())) {
							templateCoupon.setValueNum(pullParser.nextText());
						}
						if ("couponName".equals(pullParser.getName())) {
							templateCoupon.setCouponName(pullParser.nextText());
						}
						if ("couponNameEng".equals(pullParser.getName())) {
							templateCoupon.setCouponNameEng(pullParser.nextText());
						}
						if ("description".equals(pullParser.getName())) {
							templateCoupon.setDescription(pullParser.nextText());
						}
						if ("effectFrom".equals(pullParser.getName())) {
							templateCoupon.setEffectFrom(pullParser.nextText());
						}
						if ("effectTo".equals(pullParser.getName())) {
							templateCoupon.setEffectTo(pullParser.nextText());
						}
						if ("totalNum".equals(pullParser.getName())) {
							templateCoupon.setTotalNum(pullParser.nextText());
						}
						if ("detail".equals(pullParser.getName())) {
							templateCoupon.setDetail(pullParser.nextText());
						}
						if ("specialTip".equals(pullParser.getName())) {
							templateCoupon.setSpecialTip(pullParser.nextText());
						}
						if ("eachUsed".equals(pullParser.getName())) {
							templateCoupon.setEachUsed(pullParser.nextText());
						}
						if ("onceUsed".equals(pullParser.getName())) {
							templateCoupon.setOnceUsed(pullParser.nextText());
						}
						if ("takeType".equals(pullParser.getName())) {
							templateCoupon.setTakeType(pullParser.nextText());
						}
						if ("useType".equals(pullParser.getName())) {
							templateCoupon.setUseType(pullParser.nextText());
						}
						break;

					case XmlPullParser.END_TAG:
						if ("templateCoupon".equals(pullParser.getName())) {
							// Adding only on the closing tag means a coupon cut off before its end
							// tag is left out.
							templateCoupons.add(templateCoupon);
						}
						break;

					default:
						break;
				}

				event = pullParser.next();
			}

		} catch (Exception e) {
			// Any parse failure is logged and the coupons completed before it are still returned,
			// so a malformed reply gives a short or empty list, never null.
			e.printStackTrace();
		}

		return templateCoupons;
	}

	/**
	 * Builds a one-coupon save document using the same element names the parser reads, each value
	 * passed through escapeXml so text containing <, > or & keeps the document well formed. A null
	 * coupon throws NullPointerException at the first getter.
	 */
	public static String genSaveTempCouponXml(TemplateCoupon templateCoupon) {

		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");

		// The templateCoupons root could hold several coupons, though this method always writes
		// exactly one.
		xmlBuff.append("<templateCoupons>");

		xmlBuff.append("<templateCoupon>");

		// Element order follows the model's getters; the parser above matches by name, so
		// reordering here changes nothing on its side.
		xmlBuff.append("<tcid>").append(escapeXml(templateCoupon.getTcid()))
				.append("</tcid>");
		xmlBuff.append("<tempName>").append(escapeXml(templateCoupon.getTempName()))
				.append("</tempName>");
		xmlBuff.append("<bid>").append(escapeXml(templateCoupon.getBid()))
				.append("</bid>");
		xmlBuff.append("<createTime>").append(escapeXml(templateCoupon.getCreateTime()))
				.append("</createTime>");
		xmlBuff.append("<modifyTime>").append(escapeXml(templateCoupon.getModifyTime()))
				.append("</modifyTime>");
		xmlBuff.append("<flag>").append(escapeXml(templateCoupon.getFlag()))
				.append("</flag>");
		xmlBuff.append("<pid>").append(escapeXml(templateCoupon.getPid()))
				.append("</pid>");
		xmlBuff.append("<pidName>").append(escapeXml(templateCoupon.getPidName()))
				.append("</pidName>");
		xmlBuff.append("<couponType>").append(escapeXml(templateCoupon.getCouponType()))
				.append("</couponType>");
		xmlBuff.append("<couponCatCode>").append(
				escapeXml(templateCoupon.getCouponCatCode())).append("</couponCatCode>");
		xmlBuff.append("<couponCatName>").append(
				escapeXml(templateCoupon.getCouponCatName())).append("</couponCatName>");
		xmlBuff.append("<valueNum>").append(escapeXml(templateCoupon.getValueNum()))
				.append("</valueNum>");
		xmlBuff.append("<couponName>").append(escapeXml(templateCoupon.getCouponName()))
				.append("</couponName>");
		xmlBuff.append("<couponNameEng>").append(
				escapeXml(templateCoupon.getCouponNameEng())).append("</couponNameEng>");
		xmlBuff.append("<description>").append(escapeXml(templateCoupon.getDescription()))
				.append("</description>");
		// descriptionEng is written on save but the parser above has no case for it, so this value
		// does not come back through getTempCoupDetailListByBid.
		xmlBuff.append("<descriptionEng>").append(
				escapeXml(templateCoupon.getDescriptionEng())).append("</descriptionEng>");
		xmlBuff.append("<effectFrom>").append(escapeXml(templateCoupon.getEffectFrom()))
				.append("</effectFrom>");
		xmlBuff.append("<effectTo>").append(escapeXml(templateCoupon.getEffectTo()))
				.append("</effectTo>");
		xmlBuff.append("<totalNum>").append(escapeXml(templateCoupon.getTotalNum()))
				.append("</totalNum>");
		xmlBuff.append("<detail>").append(escapeXml(templateCoupon.getDetail()))
				.append("</detail>");
		xmlBuff.append("<specialTip>").append(escapeXml(templateCoupon.getSpecialTip()))
				.append("</specialTip>");
		xmlBuff.append("<eachUsed>").append(escapeXml(templateCoupon.getEachUsed()))
				.append("</eachUsed>");
		xmlBuff.append("<onceUsed>").append(escapeXml(templateCoupon.getOnceUsed()))
				.append("</onceUsed>");
		xmlBuff.append("<takeType>").append(escapeXml(templateCoupon.getTakeType()))
				.append("</takeType>");
		xmlBuff.append("<useType>").append(escapeXml(templateCoupon.getUseType()))
				.append("</useType>");
		xmlBuff.append("</templateCoupon>");

		xmlBuff.append("</templateCoupons>");

		return xmlBuff.toString();
	}

	private static String escapeXml(Object value) {
		// String.valueOf keeps an unset field as the text "null", as it was sent before; & goes
		// first so the "&" of "&lt;" is not escaped again.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
