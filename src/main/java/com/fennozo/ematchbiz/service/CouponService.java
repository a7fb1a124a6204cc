/*
 * Wraps calls to a remote coupon web service for a business account. Each request method builds a
 * parameter map from BaseService.getMap(), and most add the user's auth token. It then sends the
 * map under one fixed service name and either returns the raw reply text or turns its XML into
 * Coupon, CouponPhoto or CouponAttribute objects with pull parsers. Listing and count queries keep
 * each reply in a file under EmatchBizUtil.contentCache, read it back unless a refresh is
 * requested, and overwrite it after every non-null network reply. The gen methods go the other
 * way, assembling XML text by string concatenation. Small helpers delete cached coupon images and
 * search photo lists by index.
 */
package com.fennozo.ematchbiz.service;

import android.content.Context;
import android.util.Xml;

import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.model.CouponAttribute;
import com.fennozo.ematchbiz.model.CouponPhoto;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.ConfigCache;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CouponService {
	/**
	 * Name of the remote service that every request in this class is sent to; only the method name
	 * and the parameters change between calls.
	 */
	private static final String WEB_SERVICE_NAME = "CouponWebService";
	/**
	 * @Description: 获取商户发布的所有优惠
	 * @param currentPage
	 * @param pageSize
	 * @param bid
	 * @return
	 */
	public static List<Coupon>getCouponsByBid(int currentPage,int pageSize, long bid,
			boolean isRefresh,Context context){
		// The cache file is named by business and page; for example, page 2 of business 5 uses
		// "coupon_all_5_2".
		File urlCache = new File(EmatchBizUtil.contentCache,"coupon_all_"+bid+"_"+currentPage);
		String content = null;
		// With isRefresh true the cached file is not read at all, but a non-null reply is still
		// written back below, so a refresh also updates the cache for later non-refresh calls.
		if(!isRefresh)
			content = ConfigCache.getUrlCache(urlCache, context);// 获取本地缓存文件
		if (content != null) {
			System.out.println("读取缓存内容2");
			// A cache hit skips the network entirely; getCouponsFromXml returns an empty list
			// rather than null if the cached text cannot be parsed.
			return getCouponsFromXml(content);
		} else {
			String method = "getCouponsByBid";
			Map<Object,Object> params =BaseService.getMap();
			params.put("token", AuthManager.getUserAuthToken());
			params.put("currentPage", currentPage);
			params.put("pageSize", pageSize);
			params.put("bid", bid);
			// A null reply from toSendBaseService counts as failure: nothing is cached and null is
			// returned. Callers therefore see null for a failed request, but a list, possibly
			// empty, whenever any text came back.
			String result=BaseService.toSendBaseService(WEB_SERVICE_NAME, method,params);
			if(result!=null){
				// The file is written before parsing, so even a reply that parses to no coupons
				// replaces the earlier file for this page.
				ConfigCache.setUrlCache(result, urlCache);// 写入本地缓存文件
				return getCouponsFromXml(result);
			}
		}
		return null;
	}
	/**
	 * Builds one CouponPhoto per <coupon> element. A new object starts at the element's start tag,
	 * child tags fill it, and it is added to the list at the closing tag; unknown tags are
	 * ignored. Any exception is printed and the photos completed so far are returned, so the
	 * result is never null.
	 */
	public static List<CouponPhoto> getCouponPhotosFromXml(String result){
		List<CouponPhoto> cps = new ArrayList<CouponPhoto>();
		CouponPhoto photo = null;
		// A fresh parser is created on every call, so the parse methods in this class share no
		// parser state between calls.
		XmlPullParser xmlPullParser =Xml.newPullParser();
		try{
			// setInput is told UTF-8, so the stream built from the string must hold UTF-8 bytes
			// for non-ASCII text to decode correctly.
			InputStream inputStream = StringUtils.String2InputStream(result);
			xmlPullParser.setInput(inputStream, "UTF-8");
			int eventType=xmlPullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// The field checks below all write into the current photo, so a field tag
						// that appears before any <coupon> start tag meets a null photo, and that
						// exception ends the parse through the catch.
						if("coupon".equals(xmlPullParser.getName())){
							photo = new CouponPhoto();
						}
						// nextText returns the element's text and leaves the parser on that
						// element's end tag. The next() call at the bottom of the loop then moves
						// past it, so the end tags of fields never reach the END_TAG case; the
						// same holds in every parser here.
						if("cpid".equals(xmlPullParser.getName())){
							photo.setCpid(xmlPullParser.nextText());
						}
						if("cid".equals(xmlPullParser.getName())){
							photo.setCid(xmlPullParser.nextText());
						}
						if("index".equals(xmlPullParser.getName())){
							// Integer.valueOf throws NumberFormatException on empty or non-numeric
							// text, which stops parsing for this photo and every later one;
							// <index>2</index> sets index 2.
							photo.setIndex(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("photoPtr".equals(xmlPullParser.getName())){
							photo.setPhotoPtr(xmlPullParser.nextText());
						}
						if("picModTime".equals(xmlPullParser.getName())){
							photo.setPicModTime(xmlPullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						// Only the closing coupon tag commits the photo, so a <coupon> element cut
						// off before its end tag is not returned.
						if("coupon".equals(xmlPullParser.getName())){
							cps.add(photo);
						}
						break;
				}
				eventType =xmlPullParser.next();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return cps;
		
	}
	/**
	 * @Description: 根据优惠类型获取商户发布的优惠
	 * @param currentPage
	 * @param pageSize
	 * @param bid
	 * @return
	 */
	public static List<Coupon>getCouponsByCouponType(int currentPage,int pageSize, long bid,String couponType,
			boolean isRefresh,Context context){
		// The type is part of the file name, so for example type T on page 3 of business 5 is
		// stored as "coupon_type_5_T_3", and each type and page keeps its own file.
		File urlCache = new File(EmatchBizUtil.contentCache,"coupon_type_"+bid+"_"+couponType+"_"+currentPage);
		String content = null;
		// Same read-unless-refresh flow as getCouponsByBid: a refresh skips this read, but a
		// non-null reply still overwrites the file.
		if(!isRefresh)
			content = ConfigCache.getUrlCache(urlCache, context);// 获取本地缓存文件
		if (content != null) {
			System.out.println("读取缓存内容2");
			return getCouponsFromXml(content);
		} else {
			String method = "getCouponsByCouponType";
			Map<Object,Object> params =BaseService.getMap();
			params.put("token", AuthManager.getUserAuthToken());
			params.put("currentPage", currentPage);
			params.put("pageSize", pageSize);
			params.put("bid", bid);
			params.put("couponType", couponType);
			// A null reply leaves any existing cache file untouched and makes the method return
			// null.
			String result=BaseService.toSendBaseService(WEB_SERVICE_NAME, method,params);
			if(result!=null){
				ConfigCache.setUrlCache(result, urlCache);// 写入本地缓存文件
				return getCouponsFromXml(result);
			}
		}
		return null;
	}
	/**
	 * @Description: 获取商户发布的所有优惠(根据优惠状态)
	 * @param currentPage
	 * @param pageSize
	 * @param bid
	 * @param status
	 * @return
	 */
	public static List<Coupon>getCouponsByBidAndStatus(int currentPage,int pageSize, String bid,String status,boolean isRefresh,Context context){
		// The cache file is named by business, status and page; for example, page 2 of ACTIVE uses
		// "coupon_status_5_ACTIVE_2".
		File urlCache = new File(EmatchBizUtil.contentCache,"coupon_status_"+bid+"_"+status+"_"+currentPage);
		String content = null;
		if(!isRefresh)
			content = ConfigCache.getUrlCache(urlCache, context);// 获取本地缓存文件
		if (content != null) {
			System.out.println("读取缓存内容2");
			return getCouponsFromXml(content);
		} else {
			String method = "getCouponsByBidAndStatus";
			Map<Object,Object> params = BaseService.getMap();
			AuthManager.getUserAuthToken();
			params.put("token", AuthManager.getUserAuthToken());
			params.put("currentPage", currentPage);
			params.put("pageSize", pageSize);
			params.put("bid", bid);
			params.put("status", status);
			// bid is a String here, unlike the long taken by getCouponsByBid, and is sent exactly
			// as given.
			String result=BaseService.toSendBaseService(WEB_SERVICE_NAME, method,params);
			if(result!=null){
				ConfigCache.setUrlCache(result, urlCache);// 写入本地缓存文件
				return getCouponsFromXml(result);
			}
		}
		return null;
	}
	/**
	 * 
	 * @Description:该方法获取指定状态下优惠总数量
	 * @param bid
	 * @param status
	 * @return
	 */
	public static String getCouponsNumByBidAndStatus(String bid,String status,boolean isRefresh,Context context){
		// The raw response text is cached (per business and status) and returned unparsed, so the
		// caller reads the count from it.
		File urlCache = new File(EmatchBizUtil.contentCache,"couponnum_status_"+bid+"_"+status);
		String content = null;
		if(!isRefresh)
			content = ConfigCache.getUrlCache(urlCache, context);// 获取本地缓存文件
		// The cached text is returned as is: it is whatever the service last sent for this
		// business and status.
		if (content != null) {
			System.out.println("读取缓存内容1");
			return content;
		}else{
			String method = "getCouponsNumByBidAndStatus";
			Map<Object,Object> params = BaseService.getMap();
			params.put("token", AuthManager.getUserAuthToken());
			params.put("bid", bid);
			params.put("status", status);
			String result=BaseService.toSendBaseService(WEB_SERVICE_NAME, method,params);
			// On a null reply nothing is written and null is returned; otherwise the same text is
			// both cached and returned unchanged.
			if(result!=null){
				ConfigCache.setUrlCache(result, urlCache);// 写入本地缓存文件
			}
			return result;
		}
	}
	/**
	 * @Description: 根据关键词搜索优惠
	 * @param currentPage
	 * @param pageSize
	 * @param bid
	 * @param content
	 * @return
	 */
	public static List<Coupon>getBizCouponsBySearch(int currentPage,int pageSize, long bid,String content){
		// Unlike the listing methods, search results are neither read from nor written to the file
		// cache, so every call goes to the network.
		String method = "getBizCouponsBySearch";
		Map<Object,Object> params = BaseService.getMap();
		params.put("token",AuthManager.getUserAuthToken());
		params.put("currentPage", currentPage);
		params.put("pageSize", pageSize);
		params.put("bid", bid);
		params.put("content", content);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
		// A null reply gives null; any other text gives a list, which is empty if nothing parses.
		if(result!=null){
			return getCouponsFromXml(result);
		}
		return null;
	}
	/**
	 * 
	 * @Description：保存优惠
	 * @param parameter
	 * @return
	 *
	 */
	public static String addCoupon(String parameter){
		// The whole request body travels in the single parameter entry, and the service's reply is
		// returned raw for the caller to inspect.
		String method = "addCoupon";
		Map<Object,Object> params = BaseService.getMap();
		params.put("token",AuthManager.getUserAuthToken());
		params.put("parameter", parameter);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
	}
	/**
	 * 
	 * @Description:复制优惠
	 * @param parameter
	 * @return
	 *
	 */
	public static String saveCopyCoupon(String parameter){
		// Same request shape as addCoupon; only the remote method name differs.
		String method = "saveCopyCoupon";
		Map<Object,Object> params = BaseService.getMap();
		params.put("token",AuthManager.getUserAuthToken());
		params.put("parameter", parameter);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
	}
	/**
	 * 
	 * @Description：修改优惠
	 * @param parameter
	 * @return
	 *
	 */
	public static String updateCoupon(String parameter){
		// Same request shape as addCoupon, sent to the updateCoupon method, with the raw reply
		// returned.
		String method = "updateCoupon";
		Map<Object,Object> params = BaseService.getMap();
		params.put("token",AuthManager.getUserAuthToken());
		params.put("parameter", parameter);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
	}
	/**
	 * @Description: 消费(兑换)一个优惠
	 * @param cid
	 * @param uid
	 * @return
	 */
	public static String consumeCoupon(String cid,long uid){
		// uid is sent as a long alongside the coupon id, and the service's reply is returned
		// unparsed.
		String method="consumeCoupon";
		Map<Object,Object> params = BaseService.getMap();
		params.put("cid",cid);
		params.put("uid",uid);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
	}
	/**
	 * @Description: 根据优惠ID获取优惠信息
	 * @param cid
	 * @return
	 */
	public static Coupon getCouponByCid(String cid){
		// Parsed with the single-coupon parser, which also fills couponCat, detail, specialTip,
		// isBook and the usage fields that the list parser skips.
		String method = "getCouponByCid";	
		Map<Object,Object> params = BaseService.getMap();
		params.put("token", AuthManager.getUserAuthToken());
		params.put("cid", cid);	
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
		if(result!=null){
			return getCouponByCidFromXml(result);
		}
		return null;
	}
	/**
	 * @Description: 根据优惠ID获取优惠信息
	 * @param cid
	 * @return
	 */
	public static Coupon getCouponNumByCid(String cid){
		// Uses the same single-coupon parser as getCouponByCid, so the result is a Coupon filled
		// from whatever tags the reply holds. Null means there was no reply or no <coupon>
		// element.
		String method = "getCouponNumByCid";	
		Map<Object,Object> params = BaseService.getMap();
		params.put("token", AuthManager.getUserAuthToken());
		params.put("cid", cid);	
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
		if(result!=null){
			return getCouponByCidFromXml(result);
		}
		return null;
	}
	/**
	 * 
	 * @Description:删除优惠
	 * @param cid
	 * @return
	 *
	 */
	public static String deleteCoupon(String cid){
		// Only the remote record is asked to be removed here; cached list files and images stay
		// until they are refreshed or cleared with deleteCacheImage.
		String method = "deleteCoupon";	
		Map<Object,Object> params = BaseService.getMap();
		params.put("token", AuthManager.getUserAuthToken());
		params.put("cid", cid);	
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
	}
	/**
	 * 
	 * @Description:从XML中解析单个优惠的完整信息
	 * @param result
	 * @return
	 */
	private static Coupon getCouponByCidFromXml(String result) {
		// Stays null unless a <coupon> start tag is seen, which is how callers of this parser
		// learn that the reply held no coupon.
		Coupon coupon = null;
		XmlPullParser xmlPullParser= Xml.newPullParser();
		try{
			InputStream inputStream=StringUtils.String2InputStream(result);
			xmlPullParser.setInput(inputStream,"UTF-8");
			int eventType=xmlPullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// A second <coupon> element would replace the first object, so only the
						// last coupon in the reply is returned.
						if("coupon".equals(xmlPullParser.getName())){
							coupon = new Coupon();
						}
						if("cid".equals(xmlPullParser.getName())){
							coupon.setCid(xmlPullParser.nextText());
						}
						if("bid".equals(xmlPullParser.getName())){
							// bid and the other numeric fields go through Integer.valueOf. Empty
							// text throws, and the catch then returns the coupon with only the
							// fields read before the failure.
							coupon.setBid(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("pid".equals(xmlPullParser.getName())){
							coupon.setPid(xmlPullParser.nextText());
						}
						if("couponType".equals(xmlPullParser.getName())){
							coupon.setCouponType(xmlPullParser.nextText());
						}
						if("couponCat".equals(xmlPullParser.getName())){
							coupon.setCouponCat(xmlPullParser.nextText());
						}
						if("valueType".equals(xmlPullParser.getName())){
							coupon.setValueType(xmlPullParser.nextText());
						}
						if("value".equals(xmlPullParser.getName())){
							coupon.setValue(xmlPullParser.nextText());
						}
						if("description".equals(xmlPullParser.getName())){
							coupon.setDescription(xmlPullParser.nextText());
						}
						if("couponName".equals(xmlPullParser.getName())){
							coupon.setCouponName(xmlPullParser.nextText());
						}
						if("effectFrom".equals(xmlPullParser.getName())){
							coupon.setEffectFrom(xmlPullParser.nextText());
						}
						if("effectTo".equals(xmlPullParser.getName())){
							coupon.setEffectTo(xmlPullParser.nextText());
						}
						if("totalNum".equals(xmlPullParser.getName())){
							coupon.setTotalNum(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("attentionNum".equals(xmlPullParser.getName())){
							coupon.setAttentionNum(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("usedNum".equals(xmlPullParser.getName())){
							coupon.setUsedNum(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("photoBuff".equals(xmlPullParser.getName())){
							coupon.setPhotoBuff(xmlPullParser.nextText());
						}
						if("bizName".equals(xmlPullParser.getName())){
							coupon.setBizName(xmlPullParser.nextText());
						}
						if("reserveNum".equals(xmlPullParser.getName())){
							coupon.setReserveNum(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("detail".equals(xmlPullParser.getName())){
							coupon.setDetail(xmlPullParser.nextText());
						}
						if("specialTip".equals(xmlPullParser.getName())){
							coupon.setSpecialTip(xmlPullParser.nextText());
						}
						if("isBook".equals(xmlPullParser.getName())){
							coupon.setIsBook(xmlPullParser.nextText());
						}
						if("eachUsed".equals(xmlPullParser.getName())){
							coupon.setEachUsed(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("onceUsed".equals(xmlPullParser.getName())){
							coupon.setOnceUsed(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("takeType".equals(xmlPullParser.getName())){
							coupon.setTakeType(xmlPullParser.nextText());
						}
						if("useType".equals(xmlPullParser.getName())){
							coupon.setUseType(xmlPullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						// No action is needed at the closing tag because the single object is
						// returned directly instead of being collected.
						if("coupon".equals(xmlPullParser.getName())){
						}
						break;
				}
				eventType =xmlPullParser.next();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return coupon;
	}
	/**
	 * @param result
	 * @return
	 * @Description: 从xML中得到集合
	 */
	private static List<Coupon> getCouponsFromXml(String result) {
		// Shared by every list query and by the cache path. It reads a smaller field set than the
		// single-coupon parser, leaving out couponCat, detail, specialTip, isBook and the usage
		// fields, but it adds modifyTime.
		List<Coupon> coupons = new ArrayList<Coupon>();
		Coupon coupon = null;
		XmlPullParser xmlPullParser= Xml.newPullParser();
		try{
			InputStream inputStream=StringUtils.String2InputStream(result);
			xmlPullParser.setInput(inputStream,"UTF-8");
			int eventType=xmlPullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// A new Coupon is started at each <coupon> start tag, and the field checks
						// below write into it.
						if("coupon".equals(xmlPullParser.getName())){
							coupon = new Coupon();
						}
						if("cid".equals(xmlPullParser.getName())){
							coupon.setCid(xmlPullParser.nextText());
						}
						if("bid".equals(xmlPullParser.getName())){
							coupon.setBid(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("pid".equals(xmlPullParser.getName())){
							coupon.setPid(xmlPullParser.nextText());
						}
						if("couponType".equals(xmlPullParser.getName())){
							coupon.setCouponType(xmlPullParser.nextText());
						}
						if("valueType".equals(xmlPullParser.getName())){
							coupon.setValueType(xmlPullParser.nextText());
						}
						if("value".equals(xmlPullParser.getName())){
							coupon.setValue(xmlPullParser.nextText());
						}
						if("description".equals(xmlPullParser.getName())){
							coupon.setDescription(xmlPullParser.nextText());
						}
						if("couponName".equals(xmlPullParser.getName())){
							coupon.setCouponName(xmlPullParser.nextText());
						}
						if("effectFrom".equals(xmlPullParser.getName())){
							coupon.setEffectFrom(xmlPullParser.nextText());
						}
						if("effectTo".equals(xmlPullParser.getName())){
							coupon.setEffectTo(xmlPullParser.nextText());
						}
						if("totalNum".equals(xmlPullParser.getName())){
							coupon.setTotalNum(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("attentionNum".equals(xmlPullParser.getName())){
							coupon.setAttentionNum(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("usedNum".equals(xmlPullParser.getName())){
							coupon.setUsedNum(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("reserveNum".equals(xmlPullParser.getName())){
							coupon.setReserveNum(Integer.valueOf(xmlPullParser.nextText()));
						}
						if("modifyTime".equals(xmlPullParser.getName())){
							coupon.setModifyTime(xmlPullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						if("coupon".equals(xmlPullParser.getName())){
							// A coupon is committed only at its closing tag. If a numeric field
							// throws, the coupon being read is dropped and the earlier ones are
							// kept; for example, three coupons where the second holds an empty
							// totalNum yield a list of one.
							coupons.add(coupon);
						}
						break;
				}
				eventType =xmlPullParser.next();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return coupons;
	}
	/**
	 * @Description: 删除缓存图片
	 * @param cid
	 * @param cacheDir
	 */
	public static void deleteCacheImage(String cid,File cacheDir){
		// For cid 12 the two files are coupon12.png and coupon12_s.png in cacheDir. Each is
		// deleted only if present, and the result of delete is ignored, so a file that cannot be
		// removed stays without notice.
		File refFile = new File(cacheDir,"coupon"+cid+".png");
		File refFileSmall = new File(cacheDir,"coupon"+cid+"_s.png");
		if(refFile.exists()){
			refFile.delete();
		}
		if(refFileSmall.exists()){
			refFileSmall.delete();
		}
	}
	
	/**
	 * @Description: 获取商户的优惠总数
	 * @param bid
	 * @return
	 */
	public static String getAllCouponByBidNum(String bid,boolean isRefresh,Context context){
		// The raw response is cached under "couponnum_all_" and the business, and returned unparsed.
		File urlCache = new File(EmatchBizUtil.contentCache,"couponnum_all_"+bid);
		String content = null;
		if(!isRefresh)
			content = ConfigCache.getUrlCache(urlCache, context);// 获取本地缓存文件
		// Same read-unless-refresh rule as getCouponsNumByBidAndStatus, under its own file name.
		if (content != null) {
			System.out.println("读取缓存内容1");
			return content;
		}else{
			String method = "getAllCouponByBidNum";
			Map<Object,Object> params = BaseService.getMap();
			params.put("token", AuthManager.getUserAuthToken());
			params.put("bid", bid);
			String result=BaseService.toSendBaseService(WEB_SERVICE_NAME, method,params);
			// A null reply writes nothing and is returned as null; any other reply is cached and
			// returned unparsed.
			if(result!=null){
				ConfigCache.setUrlCache(result, urlCache);// 写入本地缓存文件
			}
			return result;
		}
	}
	
	/**
	 * @Description: 获取商户指定类型的优惠总数
	 * @param bid
	 * @param couponType
	 * @return
	 */
	public static String getAllCouponByTypeNum(String bid,String couponType,boolean isRefresh,Context context){
		// The raw response is cached under "couponnum_type_", the business and the type, and
		// returned unparsed.
		File urlCache = new File(EmatchBizUtil.contentCache,"couponnum_type_"+bid+"_"+couponType);
		String content = null;
		if(!isRefresh)
			content = ConfigCache.getUrlCache(urlCache, context);// 获取本地缓存文件
		if (content != null) {
			// A cache hit returns the stored text without any network call.
			System.out.println("读取缓存内容3");
			return content;
		}else{
			String method = "getAllCouponByTypeNum";
			Map<Object,Object> params = BaseService.getMap();
			params.put("token", AuthManager.getUserAuthToken());
			params.put("bid", bid);
			params.put("couponType",couponType);
			String result=BaseService.toSendBaseService(WEB_SERVICE_NAME, method,params);
			// Only a non-null reply replaces the cached count file.
			if(result!=null){
				ConfigCache.setUrlCache(result, urlCache);// 写入本地缓存文件
			}
			return result;
		}
	}
	/**
	 * @Description: 获取查询结果的商户优惠数目
	 * @param bid
	 * @param content
	 * @return
	 */
	public static String getBizCouponNumBySearch(String bid,String content){
		
			// Like the search listing, this count is never cached and always asks the service.
			String method = "getBizCouponNumBySearch";
			Map<Object,Object> params = BaseService.getMap();
			params.put("token", AuthManager.getUserAuthToken());
			params.put("bid", bid);
			params.put("content",content);
			return BaseService.toSendBaseService(WEB_SERVICE_NAME, method,params);
		
	}
	/**
	 * 生成优惠商品xml
	 * @return
	 */
	public static String genAddCouponXml(Coupon coupon){
		// Builds a <coupons> document holding exactly one <coupon>. Only pid is optional and is
		// left out when ValidateUtil reports it empty; every other tag is always written. Values
		// are joined by string concatenation, so a null getter result appears as the text "null".
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<coupons>");	
		
		xmlBuff.append("<coupon>");
		xmlBuff.append("<cid>"+coupon.getCid()+"</cid>");
		if(ValidateUtil.isNotEmpty(coupon.getPid())){
			xmlBuff.append("<pid>"+coupon.getPid()+"</pid>");
		}
		xmlBuff.append("<bid>"+coupon.getBid()+"</bid>");
		xmlBuff.append("<couponType>"+coupon.getCouponType()+"</couponType>");
		xmlBuff.append("<couponCat>"+coupon.getCouponCat()+"</couponCat>");
		xmlBuff.append("<valueType>"+coupon.getValueType()+"</valueType>");
		xmlBuff.append("<value>"+coupon.getValue()+"</value>");
		// Only the free-text fields (description, detail, specialTip and couponName) pass through
		// escapeXml; the other values are written as they are.
		xmlBuff.append("<description>"+escapeXml(coupon.getDescription())+"</description>");
		//额外保存的属性
		xmlBuff.append("<detail>"+escapeXml(coupon.getDetail())+"</detail>");
		xmlBuff.append("<specialTip>"+escapeXml(coupon.getSpecialTip())+"</specialTip>");	
		xmlBuff.append("<couponName>"+escapeXml(coupon.getCouponName())+"</couponName>");
		xmlBuff.append("<effectFrom>"+coupon.getEffectFrom()+"</effectFrom>");
		xmlBuff.append("<isBook>"+coupon.getIsBook()+"</isBook>");
		
		xmlBuff.append("<eachUsed>"+coupon.getEachUsed()+"</eachUsed>");
		xmlBuff.append("<onceUsed>"+coupon.getOnceUsed()+"</onceUsed>");
		xmlBuff.append("<effectTo>"+coupon.getEffectTo()+"</effectTo>");
		xmlBuff.append("<totalNum>"+coupon.getTotalNum()+"</totalNum>");
		xmlBuff.append("<reserveNum>"+coupon.getReserveNum()+"</reserveNum>");
		xmlBuff.append("<takeType>"+coupon.getTakeType()+"</takeType>");
		xmlBuff.append("<useType>"+coupon.getUseType()+"</useType>");
		// copyId carries the same value as cid.
		xmlBuff.append("<copyId>"+coupon.getCid()+"</copyId>");
		xmlBuff.append("</coupon>");
		xmlBuff.append("</coupons>");
		return xmlBuff.toString();
	}
	/**
	 * 获取优惠属性
	 * @param cid
	 * @return
	 */
	public static List<CouponAttribute> getCouponAttrByCid(String cid){
		// The remote method name is getCouponAttrs; a null reply gives null, and any other reply
		// gives a list.
		String method = "getCouponAttrs";	
		Map<Object,Object> params = BaseService.getMap();
		params.put("token", AuthManager.getUserAuthToken());
		params.put("cid", cid);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, params);
		if(result!=null){
			return getCouponAttrsFromXml(result);
		}
		return null;
	}
	
	/**
	 * 从xml中获取优惠属性
	 * @param result
	 * @return
	 */
	private static List<CouponAttribute> getCouponAttrsFromXml(String result){
		// Same pattern as the photo parser but keyed on <attr>: a new attribute starts at each
		// start tag, is filled from attrType and attrValue, and is added at the end tag. cid is
		// not read back, so the returned attributes carry only type and value.
		List<CouponAttribute> attrs= new ArrayList<CouponAttribute>();
		CouponAttribute attr =null;
		XmlPullParser xmlPullParser= Xml.newPullParser();
		try{
			InputStream inputStream=StringUtils.String2InputStream(result);
			xmlPullParser.setInput(inputStream,"UTF-8");
			int eventType=xmlPullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if("attr".equals(xmlPullParser.getName())){
							attr = new CouponAttribute();
						}
						if("attrType".equals(xmlPullParser.getName())){
							attr.setAttrType(xmlPullParser.nextText());
						}
						if("attrValue".equals(xmlPullParser.getName())){
							attr.setAttrValue(xmlPullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						if("attr".equals(xmlPullParser.getName())){
							attrs.add(attr);
						}
						break;
				}
				eventType =xmlPullParser.next();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return attrs;
	}
	/**
	 * @param parameter
	 * @return
	 * @Description: 保存优惠属性
	 */
	public static String saveCouponAttrs(String parameter){
		// The whole body goes in the single parameter entry, and the raw reply is returned.
		String method = "saveCouponAttrs";
		Map<Object,Object> params = BaseService.getMap();
		params.put("token",AuthManager.getUserAuthToken());
		params.put("parameter", parameter);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, method,params);
	}
	/**
	 * 生成优惠属性xml
	 * @param attrs
	 * @return
	 */
	public static String genSaveCouponAttrXml(List<CouponAttribute> attrs) {
		// attrs must not be null; an empty list yields only the declaration and an empty <attrs>
		// element. Each entry becomes one <attr> with cid, attrType and an escaped attrValue,
		// which are element names that getCouponAttrsFromXml reads.
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<attrs>");
		for(CouponAttribute attr:attrs){
			xmlBuff.append("<attr>");
			xmlBuff.append(" <cid>"+attr.getCid()+"</cid>");
			xmlBuff.append(" <attrType>"+attr.getAttrType()+"</attrType>");
			xmlBuff.append(" <attrValue>"+escapeXml(attr.getAttrValue())+"</attrValue>");
			xmlBuff.append("</attr>");
		}
		xmlBuff.append("</attrs>");
		return xmlBuff.toString();
	}
	/**
	 * 
	 * @param cid
	 * @param publishNum
	 * @param reserveNum
	 * @return
	 */
	public static String publishCoupon(String cid,int publishNum,int reserveNum){
		// publishNum and reserveNum are sent as ints exactly as given, with no range check here,
		// and the service's reply is returned raw.
		String method = "publishCoupon";
		Map<Object,Object> params = BaseService.getMap();
		params.put("token", AuthManager.getUserAuthToken());
		params.put("cid", cid);
		params.put("publishNum", publishNum);
		params.put("reserveNum", reserveNum);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME,method,params);
	}
	/**
	 * 通知用户此优惠
	 * @param cid
	 * @param day
	 */
	public static void notifyCouponToUser(String cid,int day){
		// The reply is discarded, so the caller cannot tell whether the request was accepted.
		String method = "notifyCouponToUser";
		Map<Object,Object> params = BaseService.getMap();
		params.put("token", AuthManager.getUserAuthToken());
		params.put("cid", cid);
		params.put("day", day);
		BaseService.toSendBaseService(WEB_SERVICE_NAME,method,params);
	}
	/**
	 * 优惠图片转为xml
	 * @param bid 商户ID
	 * @param photos 优惠图片
	 * @return
	 */
	public static String genAddCouponPhotosXml(String bid,List<CouponPhoto> photos){
		// Writes one <coupon> element per photo, each tagged with the same bid argument rather
		// than a value taken from the photo. photoBuff and operaFlag are written unescaped. An
		// empty list gives an empty <coupons> element, and a null list throws
		// NullPointerException.
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<coupons>");
		for(CouponPhoto photo:photos){
			xmlBuff.append("<coupon>");
			xmlBuff.append("<cpid>"+photo.getCpid()+"</cpid>");
			xmlBuff.append("<bid>"+bid+"</bid>");
			xmlBuff.append("<cid>"+photo.getCid()+"</cid>");
			xmlBuff.append("<index>"+photo.getIndex()+"</index>");
			xmlBuff.append("<photoBuff>"+photo.getPhotoBuff()+"</photoBuff>");
			xmlBuff.append("<operaFlag>"+photo.getOperaFlag()+"</operaFlag>");
			xmlBuff.append("</coupon>");
		}
		xmlBuff.append("</coupons>");
		return xmlBuff.toString();
	}
	/**
	 * 从一组对象中  找出Index最大的
	 * @param array
	 * @return
	 */
	public static int getMaxIndexFromArray(List<CouponPhoto> array){
		// The maximum starts at 0, so a null or empty list, or one whose indexes are all 0 or
		// below, returns 0; indexes 2, 5 and 3 return 5.
		int index = 0;
		if(array == null)return index;
		for(CouponPhoto photo:array){
			if(photo.getIndex()>index){
				index = photo.getIndex();
			}
		}
		return index;
	}
	/**
	 * 从一组优惠图中找出对应index的那个
	 * @param index
	 * @param array
	 * @return
	 */
	public static CouponPhoto getCouponPhotoByIndex(int index,List<CouponPhoto> array){
		// Linear search that returns the first photo with exactly this index, so with duplicates
		// the earlier one wins; null comes back for a null list or when nothing matches.
		if(array !=null){
			for(CouponPhoto photo:array){
				if(photo.getIndex()==index){
					return photo;
				}
			}
		}
		return null;
	}
	/**
	 * 转义文本中的XML特殊字符，null 仍输出为 "null"
	 * @param value
	 * @return
	 */
	private static String escapeXml(Object value){
		// Taking Object lets values of any type be passed; each value is turned into text once,
		// before the three replacements run.
		String text = String.valueOf(value);
		// & must be replaced first, or the "&" inside "&lt;" and "&gt;" would be escaped a second
		// time. For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, which is
		// enough for element text but not for attribute values.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
