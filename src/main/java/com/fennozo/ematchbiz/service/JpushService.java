/*
 * Fetches push-notification settings for a merchant id. getJpushInfo sends the id with kind BIZ
 * and the auth token to the JPushInfoWebService and passes the reply to getJpshInfoFromXml. That
 * method reads a jptags element as a semicolon-separated tag set and a jpalias element as the
 * alias.
 */
package com.fennozo.ematchbiz.service;

import android.util.Xml;

import com.fennozo.ematchbiz.model.JPushInfo;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * 
 *         极光推送接口
 */
public class JpushService {
	private static final String WEB_SERVICE_NAME = "JPushInfoWebService";
	private static final String KIND = "BIZ";

	/**
	 * 获取极光推送信息
	 * 
	 * @param id
	 *            商家ID
	 */
	public static JPushInfo getJpushInfo(String id) {
		String methodName = "getJPushInfoById";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("kindid", id);
		map.put("kind", KIND);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);

		return getJpshInfoFromXml(xml);
	}
	
	// 解析JpushInfo
	private static JPushInfo getJpshInfoFromXml(String xml){
		// Created before parsing, so a JPushInfo is always returned; after an exception it holds
		// only the fields set before the failure.
		JPushInfo jInfo = new JPushInfo();
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			// 开始事件
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("jptags".equals(pullParser.getName())) {
						Set<String>tagset = new HashSet<String>();
						// Example: "a;b;a" gives the set {a, b}, because duplicates collapse.
						// Empty text gives a set holding one empty string.
						String[] tagNames = pullParser.nextText().split(";");
						for(String tag : tagNames){
							tagset.add(tag);
						}						
						jInfo.setTags(tagset);
					}
					// A later jptags or jpalias element replaces the value set by an earlier one.
					if ("jpalias".equals(pullParser.getName())) {
						jInfo.setAlias(pullParser.nextText());
					}
									
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jInfo;
	}
}
