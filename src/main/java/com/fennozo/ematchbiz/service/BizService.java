/*
 * Wraps calls to one remote business service and converts between model objects and the XML text
 * that service exchanges. Each call method puts the user's auth token and its own arguments into a
 * map from BaseService.getMap, then sends it with the service and method names through
 * BaseService.toSendBaseService. It returns the reply either as text or parsed into a model. The
 * gen methods build outgoing payloads as XML strings and pass every value through escapeXml. The
 * parse methods read replies with an Android pull parser; in the list parsers, an object is
 * created when its element opens and added when that element closes. The two photo helpers search
 * an in-memory list and make no network call.
 */
package com.fennozo.ematchbiz.service;

import android.util.Xml;

import com.fennozo.ematchbiz.model.BizAttribute;
import com.fennozo.ematchbiz.model.BizInfo;
import com.fennozo.ematchbiz.model.BizLocation;
import com.fennozo.ematchbiz.model.BizPhoto;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 商家信息服务
 * @File BizService.java
 */
public class BizService {
	
	/**
	 * Service name sent with every request from this class; each method pairs it with its own
	 * remote method name.
	 */
	private static final String WEB_SERVICE_NAME = "BizWebService";

	
	/**
	 * 保存商家信息
	 * @param parameter
	 */
	public static String saveBizInfo(String parameter){
        // What ValidateUtil.isEmpty treats as empty is turned into null, so a caller needs only
        // one null check; any other reply is returned as the server sent it.
        String methodName = "saveBizInfo";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("parameter", parameter);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (ValidateUtil.isEmpty(res)) {
            res = null;
        }
        return res;
    }
	
	/**
	 * Same request shape and empty-to-null handling as saveBizInfo; only the remote method name
	 * differs.
	 */
	public static String saveCheckBizInfo(String parameter){
        String methodName = "saveCheckBizInfo";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("parameter", parameter);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (ValidateUtil.isEmpty(res)) {
            res = null;
        }
        return res;
    }
	
	/**
	 * 保存商家属性信息
	 * @param parameter
	 */
	public static String saveBizAttr(String parameter){
        // The remote method name, saveBizAttribute, differs from this Java method's name, so a
        // search for one will not find the other.
        String methodName = "saveBizAttribute";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("parameter", parameter);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (ValidateUtil.isEmpty(res)) {
            res = null;
        }
        return res;
    }
	
	/**
	 * 根据bid保存商户LOGO
	 * @param bid
	 * @param imgBuffer
	 */
	public static String saveBizHead(String bid ,String imgBuffer){
        // bid and the image text travel as two separate map entries rather than inside one XML
        // parameter.
        String methodName = "saveBizHead";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("bid", bid);
        map.put("imgBuffer", imgBuffer);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (ValidateUtil.isEmpty(res)) {
            res = null;
        }
        return res;
    }
	
	/**
	 * 根据bid获取商家信息
	 * @param bid
	 */
	public static BizInfo getBizInfoById(String bid){
        String methodName = "getBizInfoById";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("bid", bid);
        // Only a null reply skips parsing; an empty or malformed reply still goes to the parser,
        // which prints the error and returns whatever BizInfo it built, possibly null.
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (res != null) {
            return BizService.getBizByIdFromXml(res);
        }
        return null;
    }
	
	/**
	 * Reuses getBizByIdFromXml, so this remote method must answer with the same biz element layout
	 * as getBizInfoById.
	 */
	public static BizInfo getCheckBizInfoById(String bid){
        String methodName = "getCheckBizInfoById";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("bid", bid);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (res != null) {
            return BizService.getBizByIdFromXml(res);
        }
        return null;
    }
	
	/**
	 * 根据bid获取商家主要位置信息
	 * @param bid
	 */
	public static BizLocation getBizMainLocation(String bid){
        String methodName = "getBizMainLocation";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("bid", bid);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        // A null reply gives null; otherwise the reply is parsed into a single BizLocation.
        if (res != null) {
            return BizService.getBizMainLocationFromXml(res);
        }
        return null;
    }
	
	/**
	 * 判断商家地址信息是否已经填写
	 * @param bid
	 */
	public static boolean getBizIsLoc(String bid){
		// Starts false, so a null reply or any text other than 1 or 0 (for example 2 or an empty
		// string) reports no location.
		boolean isLoc = false;
        String methodName = "getBizIsLoc";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("bid", bid);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (res != null) {
            if ("1".equals(res)) {
            	isLoc = true;
			}else if ("0".equals(res)) {
				isLoc = false;
			}
        }
        return isLoc;
    }
	
	/**
	 * 判断商家是否已经激活
	 * @param bid
	 */
	public static String getBizIsActive(String bid){
        String methodName = "getBizIsActive";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("bid", bid);
        // A null reply is reported as N; any other reply, including an empty one, is returned
        // unchanged.
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (res == null) {
			res = "N";
		}
        return res;
    }
	
	/**
	 * 删除缓存中的图片
	 * @param bid
	 * @param cacheDir
	 */
	public static void deleteCacheImage(String bid ,File cacheDir){
		// For bid 42, the files checked are bizimage42.png and bizimage42_s.png inside cacheDir; a
		// missing file is skipped, and the results of delete are not checked.
		File picPath = new File(cacheDir, "bizimage" + bid + ".png");
		File picSPath = new File(cacheDir, "bizimage" + bid + "_s" + ".png");
		if (picPath.exists()) {
			picPath.delete();
		}
		if (picSPath.exists()) {
			picSPath.delete();
		}
	}

	/**
	 * 根据bid获取商家属性信息
	 * @param bid
	 */
	public static List<BizAttribute> getBizAttrById(String bid){
        String methodName = "getBizAttrById";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("bid", bid);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        // A null reply gives null, while any other reply yields a list that is empty if no
        // attribute element closes.
        if (res != null) {
            return BizService.getBizAttrByIdFromXml(res);
        }
        return null;
    }
	
	/**
	 * 根据bid修改商家登陆密码
	 * @param bid
	 * @param oldPass
	 * @param newPass
	 */
	public static String modiBizPass(String bid ,String oldPass ,String newPass){
        // The old and new passwords are sent as separate map entries next to the token, and the
        // reply is returned without any empty-to-null conversion.
        String methodName = "modiBizPass";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("bid", bid);
        map.put("oldPass", oldPass);
        map.put("newPass", newPass);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (res == null) {
        	res = null;
        }
        return res;
    }

	/**
	 * Prints the parameter to standard output before sending; unlike saveBizInfo, an empty reply
	 * is returned as is rather than turned into null.
	 */
	public static String saveBizLoc(String parameter) {
		System.out.println("parameter="+parameter);
		String methodName = "saveBizLoc";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("parameter", parameter);
        String res = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        if (res == null) {
			res = null;
		}
		return res;
	}
	
	/**
	 * 解析获取商家属性信息
	 * @param xml
	 */
	private static List<BizAttribute> getBizAttrByIdFromXml(String xml){
		// Builds one BizAttribute per attribute element: its start tag creates the object,
		// attrType and attrValue fill it, and its end tag adds it to the list.
		List<BizAttribute> bizAttrList = new ArrayList<BizAttribute>();
		BizAttribute bizAttr = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			// Any conversion or parse exception is printed by the catch below, and the list built
			// so far is returned, so a reply cut off midway gives only the attributes that had
			// already closed.
			parser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("attribute".equals(parser.getName())) {
						bizAttr = new BizAttribute();
					}
					if ("attrType".equals(parser.getName())) {
						// nextText leaves the parser on the matching end tag, so the next() call
						// at the bottom of the loop moves past it without reading the text twice.
						bizAttr.setAttrType(parser.nextText());
					}
					if ("attrValue".equals(parser.getName())) {
						bizAttr.setAttrValue(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("attribute".equals(parser.getName())) {
						bizAttrList.add(bizAttr);
					}
					break;
				default:
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bizAttrList;
	}
	
	/**
	 * 解析获取商家信息
	 * @param xml
	 */
	public static BizInfo getBizByIdFromXml(String xml){
		// Only one BizInfo is kept: each biz start tag replaces the previous one, so with several
		// biz elements the last one wins, and with none the method returns null.
		BizInfo bizInfo = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("biz".equals(parser.getName())) {
						bizInfo = new BizInfo();
					}
					if ("bid".equals(parser.getName())) {
						// Text that is not a valid long makes parseLong throw; the catch below
						// stops parsing, and fields after bid stay unset.
						long bid = Long.parseLong(parser.nextText());
						bizInfo.setBid(bid);
					}
					if ("name".equals(parser.getName())) {
						bizInfo.setName(parser.nextText());
					}
					if ("mobile".equals(parser.getName())) {
						bizInfo.setMobile(parser.nextText());
					}
					if ("email".equals(parser.getName())) {
						bizInfo.setEmail(parser.nextText());
					}
					if ("address".equals(parser.getName())) {
						bizInfo.setAddress(parser.nextText());
					}
					if ("intro".equals(parser.getName())) {
						bizInfo.setIntro(parser.nextText());
					}
					if ("qq".equals(parser.getName())) {
						bizInfo.setQq(parser.nextText());
					}
					if ("weibo".equals(parser.getName())) {
						// The reply's element names differ from the setters here: weibo fills
						// weibo1 and bizno fills the license field, while genSaveBizInfoXml writes
						// the elements weibo1 and license.
						bizInfo.setWeibo1(parser.nextText());
					}
					if ("website".equals(parser.getName())) {
						bizInfo.setWebsite(parser.nextText());
					}
					if ("facebook".equals(parser.getName())) {
						bizInfo.setFacebook(parser.nextText());
					}
					if ("tel".equals(parser.getName())) {
						bizInfo.setTel(parser.nextText());
					}
					if ("bookPhone".equals(parser.getName())) {
						bizInfo.setBookPhone(parser.nextText());
					}
					if ("contact".equals(parser.getName())) {
						bizInfo.setContact(parser.nextText());
					}
					if ("bizno".equals(parser.getName())) {
						bizInfo.setLicense(parser.nextText());
					}
					break;
				default:
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bizInfo;
	}
	
	/**
	 * 拼凑保存商家属性XML
	 * @param bizAttrs
	 */
	public static String genSaveBizAttrXml(List<BizAttribute> bizAttrs){
		// Writes one biz element per attribute in list order; an empty list gives just the
		// declaration followed by <bizs></bizs>.
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<bizs>");
		for (BizAttribute bizAttr : bizAttrs) {
			xmlBuff.append("<biz>");
			xmlBuff.append("<bid>" + escapeXml(bizAttr.getBid()) + "</bid>");
			xmlBuff.append("<attrType>" + escapeXml(bizAttr.getAttrType()) + "</attrType>");
			xmlBuff.append("<attrValue>" + escapeXml(bizAttr.getAttrValue()) + "</attrValue>");
			xmlBuff.append("</biz>");
		}
		xmlBuff.append("</bizs>");
		return xmlBuff.toString();
	}
	
	/**
	 * 解析获取商家主要位置信息
	 * @param xml
	 */
	public static BizLocation getBizMainLocationFromXml(String xml){
		// Fills one BizLocation from the loc element; a later loc start tag replaces it, and a
		// reply with no loc element returns null.
		BizLocation bizLoc = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("loc".equals(parser.getName())) {
						bizLoc = new BizLocation();
					}
					if ("x".equals(parser.getName())) {
						// x and y go through Float.valueOf and bid through Long.valueOf; bad
						// numeric text throws and is caught below, leaving only the fields read
						// before it.
						bizLoc.setX(Float.valueOf(parser.nextText()));
					}
					if ("y".equals(parser.getName())) {
						bizLoc.setY(Float.valueOf(parser.nextText()));
					}
					if ("locType".equals(parser.getName())) {
						bizLoc.setLocType(parser.nextText());
					}
					if ("locAddr".equals(parser.getName())) {
						bizLoc.setLocAddr(parser.nextText());
					}
					if ("province".equals(parser.getName())) {
						bizLoc.setProvince(parser.nextText());
					}
					if ("city".equals(parser.getName())) {
						bizLoc.setCity(parser.nextText());
					}
					if ("district".equals(parser.getName())) {
						bizLoc.setDistrict(parser.nextText());
					}
					if ("street".equals(parser.getName())) {
						bizLoc.setStreet(parser.nextText());
					}
					if ("address".equals(parser.getName())) {
						bizLoc.setAddress(parser.nextText());
					}
					if ("bid".equals(parser.getName())) {
						bizLoc.setBid(Long.valueOf(parser.nextText()));
					}
					break;
				default:
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bizLoc;
	}
	
	/**
	 * 拼凑保存商家位置XML
	 * @param bizLoc
	 */
	public static String genSaveBizLocXml(BizLocation bizLoc){
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<locs>");
		xmlBuff.append("<loc>");
		// These five elements are always written, with a null value written as the text null; the
		// five address parts below are added only when ValidateUtil.isNotEmpty accepts them.
		xmlBuff.append("<bid>"+ escapeXml(bizLoc.getBid()) +"</bid>");
		xmlBuff.append("<locAddr>"+ escapeXml(bizLoc.getLocAddr()) +"</locAddr>");
		xmlBuff.append("<x>"+ escapeXml(bizLoc.getX()) +"</x>");
		xmlBuff.append("<y>"+ escapeXml(bizLoc.getY()) +"</y>");
		xmlBuff.append("<locType>"+ escapeXml(bizLoc.getLocType()) +"</locType>");
		
		if(ValidateUtil.isNotEmpty(bizLoc.getProvince())){
			xmlBuff.append("<province>"+ escapeXml(bizLoc.getProvince()) +"</province>");
		}
		if(ValidateUtil.isNotEmpty(bizLoc.getCity())){
			xmlBuff.append("<city>"+ escapeXml(bizLoc.getCity()) +"</city>");
		}
		if(ValidateUtil.isNotEmpty(bizLoc.getDistrict())){
			xmlBuff.append("<district>"+ escapeXml(bizLoc.getDistrict()) +"</district>");
		}
		if(ValidateUtil.isNotEmpty(bizLoc.getStreet())){
			xmlBuff.append("<street>"+ escapeXml(bizLoc.getStreet()) +"</street>");
		}
		if(ValidateUtil.isNotEmpty(bizLoc.getAddress())){
			xmlBuff.append("<address>"+ escapeXml(bizLoc.getAddress()) +"</address>");
		}
		xmlBuff.append("</loc>");
		xmlBuff.append("</locs>");
		return xmlBuff.toString();
	}
	
	/**
	 * 拼凑保存商家信息XML
	 * @param bizInfo
	 */
	public static String genSaveBizInfoXml(BizInfo bizInfo){
		StringBuilder xmlBuff = new StringBuilder();
		// Each field is escaped and wrapped in its own element first; all fourteen are always
		// emitted, in the fixed order of the append below, with null values sent as the text null.
		String bid = "<bid>"+ escapeXml(bizInfo.getBid()) +"</bid>";
		String name = "<name>"+ escapeXml(bizInfo.getName()) +"</name>";
		String mobile = "<mobile>"+ escapeXml(bizInfo.getMobile()) +"</mobile>";
		String intro = "<intro>"+ escapeXml(bizInfo.getIntro()) +"</intro>";
		String email = "<email>"+ escapeXml(bizInfo.getEmail()) +"</email>";
		String website = "<website>"+ escapeXml(bizInfo.getWebsite()) +"</website>";
		String tel = "<tel>"+ escapeXml(bizInfo.getTel()) +"</tel>";
		String bookPhone = "<bookPhone>"+ escapeXml(bizInfo.getBookPhone()) +"</bookPhone>";
		String contact = "<contact>"+ escapeXml(bizInfo.getContact()) +"</contact>";
		String qq = "<qq>"+ escapeXml(bizInfo.getQq()) +"</qq>";
		String weibo1 = "<weibo1>"+ escapeXml(bizInfo.getWeibo1()) +"</weibo1>";
		String facebook = "<facebook>"+ escapeXml(bizInfo.getFacebook()) +"</facebook>";
		String license = "<license>"+ escapeXml(bizInfo.getLicense()) +"</license>";
		String licenseBuffer = "<licenseBuffer>"+ escapeXml(bizInfo.getLicenseBuffer()) +"</licenseBuffer>";
		
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<bizinfos>"+ "<bizinfo>" + bid + name + mobile + intro + email + website + tel + bookPhone + contact + qq + weibo1 + facebook + license + licenseBuffer +"</bizinfo></bizinfos>");
		return xmlBuff.toString();
	}
	
	/**
	 * 拼凑保存商家属性及位置XML
	 * @param bizAttrs
	 * @param bizLoc
	 */
	public static String genSaveBizAttrXml(List<BizAttribute> bizAttrs ,BizLocation bizLoc){
		// Attributes and one location share a single bizs root: the biz elements come first, then
		// one loc element carrying only bid, locAddr, x, y and locType, without the optional
		// address parts that genSaveBizLocXml may add.
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<bizs>");
		for (BizAttribute bizAttr : bizAttrs) {
			xmlBuff.append("<biz>");
			xmlBuff.append("<bid>" + escapeXml(bizAttr.getBid()) + "</bid>");
			xmlBuff.append("<attrType>" + escapeXml(bizAttr.getAttrType()) + "</attrType>");
			xmlBuff.append("<attrValue>" + escapeXml(bizAttr.getAttrValue()) + "</attrValue>");
			xmlBuff.append("</biz>");
		}
		xmlBuff.append("<loc>");
		xmlBuff.append("<bid>"+ escapeXml(bizLoc.getBid()) +"</bid>");
		xmlBuff.append("<locAddr>"+ escapeXml(bizLoc.getLocAddr()) +"</locAddr>");
		xmlBuff.append("<x>"+ escapeXml(bizLoc.getX()) +"</x>");
		xmlBuff.append("<y>"+ escapeXml(bizLoc.getY()) +"</y>");
		xmlBuff.append("<locType>"+ escapeXml(bizLoc.getLocType()) +"</locType>");
		xmlBuff.append("</loc>");
		xmlBuff.append("</bizs>");
		return xmlBuff.toString();
	}
	
	/**
	 * 解析获取商家图片信息
	 * @param xml
	 */
	public static List<BizPhoto> getBizPhotosFromXml(String xml){
		// Uses biz as the record element: its start tag creates a BizPhoto, its children fill it,
		// and its end tag adds it. Replies carry photoPtr and picModTime, while genAddBizPhotosXml
		// sends photoBuff and operaFlag instead.
		List<BizPhoto> bizPhotos = new ArrayList<BizPhoto>();
		BizPhoto bizPhoto = null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("biz".equals(parser.getName())) {
						bizPhoto = new BizPhoto();
					}
					if ("bpid".equals(parser.getName())) {
						bizPhoto.setBpid(parser.nextText());
					}
					if ("bid".equals(parser.getName())) {
						bizPhoto.setBid(parser.nextText());
					}
					if ("index".equals(parser.getName())) {
						// Text that is not an integer makes Integer.valueOf throw; parsing stops
						// at the catch, and only photos whose biz element had already closed are
						// returned.
						bizPhoto.setIndex(Integer.valueOf(parser.nextText()));
					}
					if ("photoPtr".equals(parser.getName())) {
						bizPhoto.setPhotoPtr(parser.nextText());
					}
					if ("picModTime".equals(parser.getName())) {
						bizPhoto.setPicModTime(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("biz".equals(parser.getName())) {
						bizPhotos.add(bizPhoto);
					}
					break;
				default:
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bizPhotos;
	}
	
	/**
	 * 拼凑添加商家图片XML
	 * @param bizPhotos
	 */
	public static String genAddBizPhotosXml(List<BizPhoto> bizPhotos){
		// Each photo becomes one biz element containing bpid, bid, index, photoBuff and operaFlag
		// in that order, every value escaped.
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<bizs>");
		for (BizPhoto bizPhoto : bizPhotos) {
			xmlBuff.append("<biz>");
			xmlBuff.append("<bpid>" + escapeXml(bizPhoto.getBpid()) + "</bpid>");
			xmlBuff.append("<bid>" + escapeXml(bizPhoto.getBid()) + "</bid>");
			xmlBuff.append("<index>" + escapeXml(bizPhoto.getIndex()) + "</index>");
			xmlBuff.append("<photoBuff>" + escapeXml(bizPhoto.getPhotoBuff()) + "</photoBuff>");
			xmlBuff.append("<operaFlag>" + escapeXml(bizPhoto.getOperaFlag()) + "</operaFlag>");
			xmlBuff.append("</biz>");
		}
		xmlBuff.append("</bizs>");
		return xmlBuff.toString();
	}
	
	/**
	 * 获取图片列表中的最大序号
	 * @param bizPhotos
	 */
	public static int getMaxIndexFromArray(List<BizPhoto> bizPhotos){
		// Returns 0 for a null or empty list and never less than 0: indexes 2, 5 and 3 give 5,
		// while indexes -1 and -4 give 0.
		if (bizPhotos == null) {
			return 0;
		}else {
			int max = 0;
			for (BizPhoto bizPhoto : bizPhotos) {
				if (bizPhoto.getIndex() > max) {
					max = bizPhoto.getIndex();
				}
			}
			return max;
		}
	}
	
	/**
	 * Linear search that returns the first photo whose index equals the argument; it returns null
	 * when the list is null or nothing matches, and with duplicate indexes the earlier entry wins.
	 */
	public static BizPhoto getBizPhotoByIndex(int index ,List<BizPhoto> bizPhotos){
		if (bizPhotos != null) {
			BizPhoto bizPhoto = null;
			for (BizPhoto bizPho : bizPhotos) {
				if (bizPho.getIndex() == index) {
					bizPhoto = bizPho;
					return bizPhoto;
				}
			}
			return bizPhoto;
		}else {
			return null;
		}
	}
	
	/**
	 * Escapes all five predefined XML entities so a value can never close or open an element in
	 * the generated XML, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Each character is
	 * mapped once, so an existing &amp; becomes &amp;amp;. A null value passes through
	 * String.valueOf and is sent as the four letters null.
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
