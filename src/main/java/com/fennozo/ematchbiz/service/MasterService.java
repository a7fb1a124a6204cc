/*
 * Fetches reference lists from the MasterWebService. Region lookups for provinces, cities and
 * districts return string arrays cut out of a delimited reply. Master lookups parse XML into
 * Master objects. getArrayByKeyCat flattens such a list into parallel description and code arrays.
 * getSonMastersByKeyCode first checks a per-keyCode file cache under contentCache and only calls
 * the service on a miss, saving the reply for later calls.
 */
package com.fennozo.ematchbiz.service;

import android.util.Xml;

import com.fennozo.ematchbiz.model.Master;
import com.fennozo.ematchbiz.model.MasterData;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.ConfigCache;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class MasterService {
	private static final String WEB_SERVICE_NAME = "MasterWebService";

	/**
	 * 获取所有省份信息
	 */
	public static String[] getAllProvinces() {
		String methodName = "getAllProvinces";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		// 得到数组
		String res = BaseService
				.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		// A null reply gives null; otherwise getArrayFromString decides, and it can also return
		// null.
		return (res != null) ? getArrayFromString(res) : null;		
	}

	/**
	 * 根据省份获取城市信息
	 */
	public static String[] getCityesByProvince(String province) {
		String methodName = "getCityesByProvince";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("province", province);
		// 得到数组
		String res = BaseService
				.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		return (res != null) ? getArrayFromString(res) : null;
	}

	/**
	 * 根据城市获取区县信息
	 */
	public static String[] getDistrictsByCity(String city) {
		String methodName = "getDistrictsByCity";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("city", city);
		// 得到数组
		String res = BaseService
				.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		return (res != null) ? getArrayFromString(res) : null;
	}

	// 从字符串中取得String[]
	private static String[] getArrayFromString(String res) {
		System.out.println("res="+res);
		String[] data = null;
		// Takes the text after the first colon up to, but not including, the last character, then
		// splits on commas. Example: "list:A,B," has length 9 and yields ["A", "B"]. A reply
		// containing a colon but 7 or fewer characters long gives an empty array, and a reply with
		// no colon gives null.
		if (res.contains(":")) {
			if(res.length()>7){
				data = res.substring(res.indexOf(":") + 1, res.length() - 1).split(",");	
			}else {
				data = new String[]{};
			}			
		}
		return data;
	}
	
	/**
	 * 根据Key获取Master列表，配置文件名，关键字
	 */
	public static List<Master> getMastersByKeyCat(String cfgName, String keyCat){
		String methodName = "getMastersByKeyCat";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("cfgName", cfgName);
		map.put("keyCat", keyCat);
		
		String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		// A null reply gives null; otherwise a list is returned, which may be empty.
		return (xml != null) ? getMastersByKeyCatFromXml(xml) : null;
	}
	
	/**
	 * 根据Key获取Master数组，配置文件名，关键字
	 */
	public static MasterData getArrayByKeyCat(String cfgName, String keyCat){
		List<Master> masters = getMastersByKeyCat(cfgName, keyCat);
		if (masters == null) {
			return null; // 调用失败，调用者按超时处理
		}

		// data[i] and code[i] come from the same Master, so the two arrays stay index-aligned; an
		// empty list gives two zero-length arrays.
		MasterData mData = new MasterData();
		String[] data = new String[masters.size()];
		String[] code = new String[masters.size()];
		int i = 0;
		for (Master master : masters) {				
			data[i] = master.getKeyDescription();
			code[i] = master.getKeyCode();
			i++;				
		}
		mData.setData(data);
		mData.setCode(code);

		return mData;			
	}
	
	/**
	 * 根据KeyCode获取子Master列表
	 */
	public static List<Master> getSonMastersByKeyCode(String keyCode){
		// The cache file name is "couponCat" plus the keyCode; for example, keyCode "12" maps to
		// contentCache/couponCat12.
		File mySonFile = new File(EmatchBizUtil.contentCache, "couponCat"+keyCode);
		String mySon = ConfigCache.getUrlCache(mySonFile);
		// A cache hit parses the stored XML without contacting the service.
		if (mySon != null) {
			return getMastersByKeyCatFromXml(mySon);
		} else {
			String methodName = "getSonMastersByKeyCode";
			Map<Object, Object> map = BaseService.getMap();
			map.put("token", AuthManager.getUserAuthToken());
			map.put("keyCode", keyCode);
			String xml = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);				
			if(xml != null){
				// 设置缓存
				ConfigCache.setUrlCache(xml, mySonFile);
				return getMastersByKeyCatFromXml(xml);
			}
		}
		return null;
	}
	
	// 解析Master列表
	public static List<Master> getMastersByKeyCatFromXml(String xml){
		// A list is returned even when parsing fails, and it keeps every master completed before
		// the failure.
		List<Master> masters = new ArrayList<Master>();
		Master master = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			// 开始事件
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("master".equals(pullParser.getName())) {
						master = new Master();
					}
					// keyCat, keyCode, keyDescription and keyOrder write into the current master,
					// so they must sit inside a master element; a non-numeric keyOrder ends
					// parsing through the catch.
					if ("keyCat".equals(pullParser.getName())) {
						master.setKeyCat(pullParser.nextText());
					}
					if ("keyCode".equals(pullParser.getName())) {
						master.setKeyCode(pullParser.nextText());
					}
					if ("keyDescription".equals(pullParser.getName())) {
						master.setKeyDescription(pullParser.nextText());
					}
					if ("keyOrder".equals(pullParser.getName())) {
						master.setKeyOrder(Integer.valueOf(pullParser.nextText()));
					}
					break;
				case XmlPullParser.END_TAG:
					if ("master".equals(pullParser.getName())) {
						// Entries are added only at their end tag, so a master element cut off by
						// an error is left out.
						masters.add(master);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return masters;
	}
}
