/*
 * Resolves and fetches images for merchants, coupons and products. getPhotoById and getPhotoByPtr
 * first map a kind and ids to a cache file and return its Uri if the file exists. Otherwise they
 * ask the PhotoWebService, sending an encrypted id or pointer, and let BaseService.toGetUri turn
 * the reply and the target file into a Uri. The album methods fetch XML lists and pass parsing to
 * BizService, CouponService and ProductService. getPhotoFromServlet decodes a Bitmap straight from
 * the image servlet URL.
 */
package com.fennozo.ematchbiz.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.fennozo.ematchbiz.model.BizPhoto;
import com.fennozo.ematchbiz.model.CouponPhoto;
import com.fennozo.ematchbiz.model.ProductPhoto;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 
 *         图片接口
 */
public class PhotoService {
	private static final String WEB_SERVICE_NAME = "PhotoWebService";

	// 商家头像
	public static final String PHOTO_KIND_USER_HEAD = "UH";
	// 商家大图
	public static final String PHOTO_KIND_BIZ_BIG_PIC = "BBP";
	// 商家小图
	public static final String PHOTO_KIND_BIZ_SMALL_PIC = "BSP";
	// 商家头像和大小图全部一起
	public static final String PHOTO_KIND_BIZ_PHOTOS = "BPS";

	// 优惠卷大图
	public static final String PHOTO_KIND_COUPON_BIG_PIC = "CBP";
	// 优惠券小图
	public static final String PHOTO_KIND_COUPON_SMALL_PIC = "CSP";
	// 现实需要用到的优惠卷头像小图合集，像订单的头像和大小图全部一起
	public static final String PHOTO_KIND_COUPON_PHOTOS = "CPS";
	
	// 产品大图
	public static final String PHOTO_KIND_PRODUCT_BIG_PIC = "PBP";
	// 产品小图
	public static final String PHOTO_KIND_PRODUCT_SMALL_PIC = "PSP";
	// 现实需要用到的产品头像小图合集，像订单的头像和大小图全部一起
	public static final String PHOTO_KIND_PRODUCT_PHOTOS = "PPS";

	// 商家多媒体广告
	public static final String PHOTO_KIND_SINGLE_ADV = "SA";
	// 未过期的商家广告
	public static final String PHOTO_KIND_NOT_EXPIRED_ADVS = "NEAS";
	
	// 安卓端
	public static final String PHOTO_TYPE_ANDROID = "ANDROID";
	//IOS端
	public static final String PHOTO_TYPE_IOS = "IOS";
	
	// 正在使用头像
	public static final String PHOTO_FLAG_HAS_MAIN_PIC = "1";
	// 未使用头像
	public static final String PHOTO_FLAG_NO_MAIN_PIC = "2";
	
	// 图片查看servlet名称
	public static final String PHOTO_SERVLET_URL = "ShowImageServlet.do";

	/**
	 * 查看图片，有大小图的用这个方法
	 * 
	 * @param kind
	 *            图片种类
	 * @param id
	 *            信息ID
	 * @param picModTime
	 *            图片修改时间
	 */
	public static Uri getPhotoById(String kind, String id, String picModTime) {
		// Only the six big and small picture kinds map to a file; any other kind gives null, which
		// skips the cache check and passes null on to toGetUri.
		File fPhoto = getLocalFileByPhotoKind(kind, id, picModTime);
		if(fPhoto != null && fPhoto.exists()){
			// 已有头像
            return Uri.fromFile(fPhoto);
		}else {
			String methodName = "getPhotoById";
			Map<Object, Object> map = BaseService.getMap();
			map.put("token", AuthManager.getUserAuthToken());
			map.put("kind", kind);
			map.put("type", PHOTO_TYPE_ANDROID);
			// The id is encrypted with AuthManager.getEncrypt here, while getPhotosById sends its
			// id as given.
			map.put("id", AuthManager.getEncrypt(id));
			String photoData = BaseService.toSendBaseService(WEB_SERVICE_NAME,
					methodName, map);
			// What ends up at fPhoto and the Uri returned are both decided by BaseService.toGetUri
			// from the raw reply.
			return BaseService.toGetUri(fPhoto, photoData);
		}
	}
	

	/**
	 * 查看图片，按父ID分文件夹存放
	 * 
	 * @param kind
	 *            信息种类
	 * @param id1
	 *            父ID
	 * @param id2
	 *            子ID
	 * @param photoPtr
	 *            图片指针
	 * @param picModTime
	 *            图片修改时间
	 */
	public static Uri getPhotoByPtr(String kind, String id1, String id2, String photoPtr, String picModTime) {
		// Only photoPtr is sent to the server; id1 and id2 serve only to build the cache path.
		File fPhoto = getLocalFileByPhotoKind(kind, id1, id2, picModTime);
		if (fPhoto != null && fPhoto.exists()) {
			// 已有头像
			return Uri.fromFile(fPhoto);
		} else {
			String methodName = "getPhotoByPtr";
			Map<Object, Object> map = BaseService.getMap();
			map.put("token", AuthManager.getUserAuthToken());
			map.put("kind", kind);
			map.put("type", PHOTO_TYPE_ANDROID);
			map.put("photoPtr", AuthManager.getEncrypt(photoPtr));
			String photoData = BaseService.toSendBaseService(WEB_SERVICE_NAME,
					methodName, map);
			return BaseService.toGetUri(fPhoto, photoData);
		}
	}

	/**
	 * 获取本地图片文件
	 */
	public static File getLocalFileByPhotoKind(String kind, String id, String picModTime) {
		// Example: kind BSP, id "42" and picModTime "7" map to bizHeadCache/bizimage42_7_s.png,
		// and an empty picModTime gives bizimage42_s.png. Because the time is part of the name, a
		// changed time misses the old file and triggers a fresh download.
		File fPhoto = null;
		// Kinds not matched below, such as the collection kinds BPS, CPS and PPS or the advert
		// kinds, return null.
		if (PHOTO_KIND_BIZ_BIG_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.bizHeadCache, "bizimage"
						+ id + "_" + picModTime + ".png");
			}else{
				fPhoto = new File(EmatchBizUtil.bizHeadCache, "bizimage"
						+ id + ".png");
			}
		} else if (PHOTO_KIND_BIZ_SMALL_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.bizHeadCache, "bizimage"
						+ id + "_" + picModTime + "_s.png");
			}else{
				fPhoto = new File(EmatchBizUtil.bizHeadCache, "bizimage"
						+ id + "_s.png");
			}
		} else if (PHOTO_KIND_COUPON_BIG_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.couponCache, "coupon"
						+ id + "_" + picModTime + ".png");
			}else{
				fPhoto = new File(EmatchBizUtil.couponCache, "coupon"
						+ id + ".png");
			}
		} else if (PHOTO_KIND_COUPON_SMALL_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.couponCache, "coupon"
						+ id + "_" + picModTime + "_s.png");
			}else{
				fPhoto = new File(EmatchBizUtil.couponCache, "coupon"
						+ id + "_s.png");
			}
		} else if (PHOTO_KIND_PRODUCT_BIG_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.productCache, "product"
						+ id + "_" + picModTime + ".png");
			}else{
				fPhoto = new File(EmatchBizUtil.productCache, "product"
						+ id + ".png");
			}			
		} else if (PHOTO_KIND_PRODUCT_SMALL_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.productCache, "product"
						+ id + "_" + picModTime + "_s.png");
			}else{
				fPhoto = new File(EmatchBizUtil.productCache, "product"
						+ id + "_s.png");
			}			
		}
		return fPhoto;
	}

	/**
	 * 获取本地图片文件，按父ID分文件夹
	 */
	private static File getLocalFileByPhotoKind(String kind, String id1,
			String id2, String picModTime) {
		// Only BBP, CBP and PBP map to a file; id1 names a subfolder and id2 the file. Example:
		// CBP, id1 "5", id2 "9" and picModTime "3" map to couponCache/5/couponphoto9_3.png.
		File fPhoto = null;
		if (PHOTO_KIND_BIZ_BIG_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.bizHeadCache
						+ "/" + id1, "bizphoto"
						+ id2 + "_" + picModTime + ".png");
			}else{
				fPhoto = new File(EmatchBizUtil.bizHeadCache
						+ "/" + id1, "bizphoto"
						+ id2 + ".png");
			}					
		} else if (PHOTO_KIND_COUPON_BIG_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.couponCache + "/"
						+ id1, "couponphoto" + id2 + "_" + picModTime + ".png");
			}else{
				fPhoto = new File(EmatchBizUtil.couponCache + "/"
						+ id1, "couponphoto" + id2 + ".png");
			}			
		} else if (PHOTO_KIND_PRODUCT_BIG_PIC.equals(kind)) {
			if (ValidateUtil.isNotEmpty(picModTime)) {
				fPhoto = new File(EmatchBizUtil.productCache + "/"
						+ id1, "productphoto" + id2 + "_" + picModTime + ".png");
			}else{
				fPhoto = new File(EmatchBizUtil.productCache + "/"
						+ id1, "productphoto" + id2 + ".png");
			}		
		}
		return fPhoto;
	}
	

	/**
	 * 增加相册
	 */
	public static String addPhotos(String photoKindHead, String parameter) {
		String methodName = "addPhotos";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("kind", photoKindHead);
		map.put("type", PHOTO_TYPE_ANDROID);
		map.put("parameter", parameter);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
	}

	/**
	 * 查看企业相册
	 */
	public static List<BizPhoto> getPhotosByIdBiz(String id, String type,
			Context context) {
		// Requests the BPS collection kind; a null reply gives null, otherwise BizService parses
		// the XML.
		String xml = getPhotosById(PHOTO_KIND_BIZ_PHOTOS, id, type, context);
		return xml != null ? BizService.getBizPhotosFromXml(xml) : null;
	}

	/**
	 * 查看优惠券相册
	 */
	public static List<CouponPhoto> getPhotosByIdCoupon(String id, String type,
			Context context) {
		// Same flow as the merchant album, but with the CPS kind and parsing by CouponService.
		String xml = getPhotosById(PHOTO_KIND_COUPON_PHOTOS, id, type, context);
		return xml != null ? CouponService.getCouponPhotosFromXml(xml) : null;
	}

	/**
	 * 查看产品相册
	 */
	public static List<ProductPhoto> getPhotosByIdProduct(String id,
			String type, Context context) {
		String xml = getPhotosById(PHOTO_KIND_PRODUCT_PHOTOS, id, type,
				context);
		return xml != null ? ProductService.getProductPhotosFromXml(xml) : null;
	}

	/**
	 * 获取相册xml
	 */
	private static String getPhotosById(String photoKindHead, String id,
			String type, Context context) {
		String methodName = "getPhotosById";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("kind", photoKindHead);
		map.put("type", PHOTO_TYPE_ANDROID);
		map.put("id", id);
		// The caller's type argument is sent as flag, while type itself is always ANDROID.
		map.put("flag", type);

		return BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
	}

	/**
	 * servlet取图片
	 */
	public static Bitmap getPhotoFromServlet(String kind, String id){
		Bitmap img = null;
		try {
			// The servlet URL joins WLET_BASE_URL, the servlet name and token, type and id query
			// values, with kind sent as type.
			String imgUrl = new StringBuilder(EmatchBizUtil.WLET_BASE_URL).append(PHOTO_SERVLET_URL)
			.append("?token=").append(AuthManager.getUserAuthToken())
			.append("&type=").append(kind)
			.append("&id=").append(id).toString(); 
			URL url = new URL(imgUrl);
			// decodeStream gives null for data it cannot decode, and errors opening the URL are
			// caught, so both cases return null.
			img = BitmapFactory.decodeStream(url.openStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}
	
}
