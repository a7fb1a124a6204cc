/*
 * Client calls for the member and audit-record web services. Each method fills an ordered
 * parameter map, starting with the user's auth token, and sends it through
 * BaseService.toSendBaseService to one of two service names. Count methods return the raw response
 * and store any non-null one in a cache file. List methods parse the XML reply with a pull parser,
 * which builds one object per user element and adds it to the list when that element closes. A
 * null response yields null, while a reply with no users yields an empty list.
 */
package com.fennozo.ematchbiz.service;

import android.content.Context;
import android.util.Xml;

import com.fennozo.ematchbiz.model.MemberInfo;
import com.fennozo.ematchbiz.model.ReqAuditRecord;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.ConfigCache;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class BizMemberService {
	/**
	 * WEB_SERVICE_NAME serves member queries; WEB_SERVICE_NAME_AUDIT is used only by
	 * updateAuditRecord.
	 */
	private static final String WEB_SERVICE_NAME = "BizMemberWebService";
	private static final String WEB_SERVICE_NAME_AUDIT = "ReqAuditRecordWebService";
	
	/**
	 * 更新审核记录 
	 * @param parameter
	 * @return
	 */
	public static String updateAuditRecord(String parameter){
		String  methodName = "updateAuditRecord";
		Map<Object, Object> map =  BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		// parameter is sent as given, and the result is the raw response text or null on failure.
		map.put("parameter", parameter);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME_AUDIT,methodName,map);
	}
	
	/**
	 * 根据bid获取某商家下的会员申请人信息 
	 * @return
	 */
	public static List<ReqAuditRecord> getReqBizMemberByBid(String bid,String status, int currentPage,
			int pageSize) {
		String methodName ="getReqBizMemberByBid";
		Map<Object, Object> map =  BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		map.put("status", status);
		// The int paging values become text in BaseService; the paging key here is currentPage.
		map.put("currentPage", currentPage);
		map.put("pageSize", pageSize);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		// null means the call failed, while an empty list means the reply contained no user
		// elements.
		return null != xml ?  getReqAuditRecordsFromXml(xml) : null;
	}

	/**
	 * 根据商家BID的会员信息 
	 * @return
	 */
	public static List<MemberInfo> getUserInfoByBid(String bid,String status, int pageIndex,
			int pageSize) {
		String methodName ="getUserInfoByBid";
		Map<Object, Object> map =  BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		map.put("status", status);
		// The paging key here is pageIndex, unlike getReqBizMemberByBid, which sends currentPage.
		map.put("pageIndex", pageIndex);
		map.put("pageSize", pageSize);
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		return null != xml ? getMemberInfosFromXml(xml) : null;
	}

	/**
	 * 会员申请人总数
	 * @param bid
	 * @param status
	 * @param context
	 * @return
	 */
	public static String getReqBizMemberByBidNum(String bid,String status,Context context){
		// Both count methods write to the same "productnum" file, so whichever runs last
		// overwrites the cached value.
		File cache = new File(EmatchBizUtil.contentCache, "productnum");
		System.out.println("重新获取内容1");
		String methodName ="getReqBizMemberByBidNum";
		Map<Object, Object> map =  BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		map.put("status", status);
		String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		// A failed call (null) leaves the previously cached value in place.
		if (res != null) {
			ConfigCache.setUrlCache(res, cache);
		}
		return res;
	
	}
	/**
	 * 会员总数
	 * @param bid
	 * @param status
	 * @param context
	 * @return
	 */
	public static String getUserInfoByBidNum(String bid,String status,Context context){
		// Same cache file as getReqBizMemberByBidNum, so the two counts overwrite each other.
		File cache = new File(EmatchBizUtil.contentCache, "productnum");
		System.out.println("重新获取内容1");
		String methodName ="getUserInfoByBidNum";
		Map<Object, Object> map =  BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		map.put("status", status);
		String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (res != null) {
			ConfigCache.setUrlCache(res, cache);
		}
		return res;
	}
	
	
	// 解析xml
	private static List<MemberInfo> getMemberInfosFromXml(String xmlStr) {
		List<MemberInfo> list = new ArrayList<MemberInfo>();
		MemberInfo memberInfo = null;
		XmlPullParser pullParser = null;
		pullParser = Xml.newPullParser();
		try {
			// The XML string is turned into a stream and read as UTF-8.
			InputStream input = StringUtils.String2InputStream(xmlStr);
			pullParser.setInput(input, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Each user start tag begins a fresh object, and the child tags after it fill
					// that object.
					if ("user".equals(pullParser.getName())) {
						memberInfo = new MemberInfo();
					} else if ("point".equals(pullParser.getName())) {
						// A non-numeric point value makes parseInt throw, and a child tag that
						// comes before any user tag causes a NullPointerException; both end the
						// parse through the catch below.
						memberInfo.setPoint(Integer.parseInt(pullParser.nextText()));
					} else if ("joinDate".equals(pullParser.getName())) {
						memberInfo.setJoinDate(pullParser.nextText());
					} else if ("effectFrom"
							.equals(pullParser.getName())) {
						memberInfo.setEffectFrom(pullParser.nextText());
					} else if ("effectTo"
							.equals(pullParser.getName())) {
						memberInfo.setEffectTo((pullParser.nextText()));
					} else if ("status".equals(pullParser.getName())) {
						memberInfo.setStatus(pullParser.nextText());
					} else if ("nickName".equals(pullParser.getName())) {
						memberInfo.setNickName(pullParser.nextText());
					} else if("loginid".equals(pullParser.getName())){
						memberInfo.setLoginid(pullParser.nextText());
					}else if("uid".equals(pullParser.getName())){
						memberInfo.setUid(pullParser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					if ("user".equals(pullParser.getName())) {
						// A user is added only at its end tag, so one cut short by an exception is
						// dropped.
						list.add(memberInfo);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On error, the users completed before the failure are returned, not null.
			return list;
		}
		return list;
	}

	/**
	 * Works like getMemberInfosFromXml, but every field is a string, so no number parsing can fail
	 * here.
	 */
	private static List<ReqAuditRecord> getReqAuditRecordsFromXml(String xmlStr) {
		List<ReqAuditRecord> list = new ArrayList<ReqAuditRecord>();
		ReqAuditRecord reqAuditRecord = null;
		XmlPullParser pullParser = null;
		pullParser = Xml.newPullParser();
		try {
			InputStream input = StringUtils.String2InputStream(xmlStr);
			pullParser.setInput(input, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("user".equals(pullParser.getName())) {
						reqAuditRecord = new ReqAuditRecord();
					} else if ("uid".equals(pullParser.getName())) {
						// Child tags fill the current record, so a child tag seen before any user
						// tag would hit a null record and stop the parse.
						reqAuditRecord.setUid(pullParser.nextText());
					} else if ("loginid"
							.equals(pullParser.getName())) {
						reqAuditRecord.setLoginid(pullParser.nextText());
					} else if ("nickName"
							.equals(pullParser.getName())) {
						reqAuditRecord.setNickName((pullParser.nextText()));
					} else if ("rarid".equals(pullParser.getName())) {
						reqAuditRecord.setRarid((pullParser.nextText()));
					} else if ("reqDate".equals(pullParser.getName())) {
						reqAuditRecord.setReqDate(pullParser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					if ("user".equals(pullParser.getName())) {
						// The record is added only when its user element closes, and on an
						// exception the list so far is returned.
						list.add(reqAuditRecord);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return list;
		}
		return list;
	}
	
}
