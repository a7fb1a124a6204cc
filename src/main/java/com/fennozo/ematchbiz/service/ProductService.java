/*
 * Wraps the client's calls to the remote product web service: listing, counting, searching,
 * creating, updating and deleting products, their photo albums and their attributes. Each remote
 * call puts the user's auth token and its own parameters into the map from BaseService.getMap,
 * then sends it with BaseService.toSendBaseService under one service name and gets back an XML or
 * plain string. Several read methods first look for an earlier response in a cache file whose name
 * encodes every query parameter. They go to the network when that lookup returns null or when
 * isRefresh is true, and write each non-null response back to that file. Private pull-parser
 * helpers turn XML responses into Product, ProductPhoto and ProductAttribute objects, and the gen*
 * methods build escaped XML request bodies for the other direction.
 */
package com.fennozo.ematchbiz.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.model.ProductAttribute;
import com.fennozo.ematchbiz.model.ProductPhoto;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.ConfigCache;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ProductService {

	/**
	 * Every remote call in this class passes this service name, so the methods differ only by
	 * remote method name and parameters.
	 */
	private static final String WEB_SERVICE_NAME = "ProductWebService";
	

	//根据商家id分页取得商家发布的商品
	public static List<Product> getProductsByBid(int currentPage, int pageSize, long bid,
			boolean isRefresh, Context context) {
		
		// Returns null when the cache gives nothing and the network call also returns null. An
		// empty list means the response parsed but held no complete product element.
		String result = null;
		List<Product> products = null;
		
		// The cache key carries the method and every query part. For example, business 5, 7 a
		// page, page 2 reads and writes the file "product_bid_5_7_2" in contentCache.
		File file = new File(EmatchBizUtil.contentCache, "product_bid_"+bid+"_"+pageSize+"_"+currentPage);
		// With isRefresh true the cache read is skipped, result stays null and the request always
		// goes to the server; the fresh response still overwrites the cache file below.
		if(!isRefresh)
			result = ConfigCache.getUrlCache(file, context);
		if(result!=null)
		{
			System.out.println("读取缓存内容2");
			products = getProductsFromXml(result);
		}else
		{
			System.out.println("重新获取内容2");
			String method = "getProductsByBid";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("currentPage", currentPage);
			soapData.put("pageSize", pageSize);
			soapData.put("bid", bid);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
			if(result!=null)
			{
				// Only a non-null response is written, so a failed call leaves any earlier cache
				// file in place.
				ConfigCache.setUrlCache(result, file);//缓存
				products = getProductsFromXml(result);
			}
		}
		return products;
	}
	
	//根据商品分类分页取得商品
	public static List<Product> getProductsByCat(int currentPage, int pageSize, long bid,String cat,
			boolean isRefresh, Context context) {
		
		// Follows the same cache-then-network flow as getProductsByBid; because cat is part of the
		// key, the same page of different categories is cached separately.
		String result = null;
		List<Product> products = null;
		
		// Example: business 5, cat "A", 7 a page, page 3 gives the cache file "product_cat_5_A_7_3".
		File file = new File(EmatchBizUtil.contentCache, "product_cat_"+bid+"_"+cat+"_"+pageSize+"_"+currentPage);
		if(!isRefresh)
			result = ConfigCache.getUrlCache(file, context);
		if(result!=null)
		{
			System.out.println("读取缓存内容4");
			products = getProductsFromXml(result);
		}else
		{
			System.out.println("重新获取内容4");
			String method = "getProductsByCat";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("currentPage", currentPage);
			soapData.put("pageSize", pageSize);
			soapData.put("bid", bid);
			soapData.put("cat", cat);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
			if(result!=null)
			{
				ConfigCache.setUrlCache(result, file);//缓存
				products = getProductsFromXml(result);
			}
		}
		return products;
	}
	
	//根据商品状态分页取得商品
	public static List<Product> getProductsByBidAndStatus(int currentPage, int pageSize, String bid,
			String status, boolean isRefresh, Context context) {
		
		// Here bid and status are strings, unlike the long bid of getProductsByBid, but the key is
		// joined the same way.
		String result = null;
		List<Product> products = null;
		
		// Example: business 5, status "1", 7 a page, page 2 gives the cache file "product_status_5_1_7_2".
		File file = new File(EmatchBizUtil.contentCache, "product_status_"+bid+"_"+status+"_"+pageSize+"_"+currentPage);
		if(!isRefresh)
			result = ConfigCache.getUrlCache(file, context);
		if(result!=null)
		{
			System.out.println("读取缓存内容4");
			products = getProductsFromXml(result);
		}else
		{
			System.out.println("重新获取内容4");
			String method = "getProductsByBidAndStatus";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("currentPage", currentPage);
			soapData.put("pageSize", pageSize);
			soapData.put("bid", bid);
			soapData.put("status", status);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
			if(result!=null)
			{
				ConfigCache.setUrlCache(result, file);//缓存
				products = getProductsFromXml(result);
			}
		}
		return products;
	}
	
	public static List<ProductPhoto> getProductPhotosByPid2(String pid,boolean isRefresh, Context context) {
		
		String result = null;
		List<ProductPhoto> productPhotos = null;
		
		// The file name "productphoto"+pid (e.g. pid "12" gives productphoto12) is also used by
		// getProductPhotosByPid. With isRefresh false, a response cached by either method is
		// served to both, although they call different server methods.
		File file = new File(EmatchBizUtil.contentCache, "productphoto"+pid);
		if(!isRefresh)
			result = ConfigCache.getUrlCache(file, context);
		if(result!=null)
		{
			System.out.println("读取缓存内容");
			productPhotos = getProductPhotosFromXml(result);
		}else
		{
			System.out.println("重新获取内容2");
			String method = "getProductPhotosByPid2";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("pid", pid);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
			if(result!=null)
			{
				ConfigCache.setUrlCache(result, file);//缓存
				productPhotos = getProductPhotosFromXml(result);
			}
		}
		return productPhotos;
	}
	
	//获取相册缓存，如果没有缓存则从网络读取
	public static Uri getProductPhotoByPpid(String pid, String ppid, String photoPtr, String picModtime) {
		
		// Files for one product sit in a subfolder named after pid, and the modification time is
		// part of the name, so a changed photo gets a new file. Example: pid "9", ppid "3",
		// picModtime "20" gives productCache/9/productphoto3_20.png.
		File file = new File(
				EmatchBizUtil.productCache+"/"+pid, "productphoto"+ppid+"_"+picModtime+".png");
		// An empty picModtime drops the suffix, so the same example becomes
		// productCache/9/productphoto3.png.
		if(ValidateUtil.isEmpty(picModtime))
			file = new File(
					EmatchBizUtil.productCache+"/"+pid, "productphoto"+ppid+".png");
		Uri uri = null;
		// The file merely existing counts as a hit, and no server call is made then.
		if (file.exists()) {
			uri = Uri.fromFile(file);
		} else {
			System.out.println("写入缓存："+file.getPath());
			String method = "getProductPhotoByPtr";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("photoPtr", photoPtr);
			// The photo is fetched by photoPtr, and the response and target file go to
			// BaseService.toGetUri, whose Uri is returned.
			String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
			uri = BaseService.toGetUri(file, result);
		}
		return uri;
	}
	
	//商家或消费者根据搜索条件取得符合条件的当前页商品列表
	public static List<Product> getProductsBySearch(int currentPage,
			int pageSize, long bid, String searchenquire) {
		
		// Search results are never cached; each call goes to the server. The search text travels
		// under the key "content" to the remote method getBizProductsBySearch.
		String result = null;
		List<Product> products = null;
		String method = "getBizProductsBySearch";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("currentPage", currentPage);
		soapData.put("pageSize", pageSize);
		soapData.put("bid", bid);
		soapData.put("content", searchenquire);
		result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		if (result != null) {
			products = getProductsFromXml(result);
		}
		return products;
	}

	//根据bid获取店铺所有商品的商品只包含ID和名称
	public static List<Product> getAllProNameByBid(String bid) {
		
		String result = null;
		List<Product> products = null;
		
		// This method uses the one-argument getUrlCache and has no isRefresh flag. The only way
		// shown to bypass this cache is deleteProNameCache, which removes the same "proNames"+bid
		// file.
		File file = new File(EmatchBizUtil.contentCache, "proNames"+bid);
		result = ConfigCache.getUrlCache(file);
		
		if(result!=null)
		{
			// Parsed with getProductNamesFromXml, so each Product carries only pid and
			// productName.
			products = getProductNamesFromXml(result);
		}else
		{
			String method = "getAllProductNameByBid";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("bid", bid);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
			if(result!=null)
			{
				ConfigCache.setUrlCache(result, file);//缓存
				products = getProductNamesFromXml(result);
			}
		}
		return products;
	}
	
	//商家或消费者根据产品id取得商品相册
	public static List<ProductPhoto> getProductPhotosByPid(String pid,boolean isRefresh, Context context) {
		
		String result = null;
		List<ProductPhoto> productPhotos = null;
		
		// Uses the same cache file name as getProductPhotosByPid2, so the two methods read each
		// other's cached responses.
		File file = new File(EmatchBizUtil.contentCache, "productphoto"+pid);
		if(!isRefresh)
			result = ConfigCache.getUrlCache(file, context);
		if(result!=null)
		{
			System.out.println("读取缓存内容");
			productPhotos = getProductPhotosFromXml(result);
		}else
		{
			System.out.println("重新获取内容2");
			String method = "getProductPhotosByPid";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("pid", pid);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
			if(result!=null)
			{
				ConfigCache.setUrlCache(result, file);//缓存
				productPhotos = getProductPhotosFromXml(result);
			}
		}
		return productPhotos;
	}
	
	//删除商品名称相关缓存
	public static void deleteProNameCache(String bid){
		
		// Removing the file makes the next getAllProNameByBid call fetch from the server; a
		// missing file is left alone.
		File file = new File(EmatchBizUtil.contentCache, "proNames"+bid);
		if(file.exists()){
			file.delete();
		}
	}
	
	//根据产品id取得商品总数量
	public static String getProductTotalNumByPid(String pid) {
		// Not cached or parsed: the raw response string is returned as is.
		String method = "getProductTotalNumByPid";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("pid", pid);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		return result;
	}
	
	//商家增加商品信息
	public static String addProduct(String product) {
		// The product argument is an XML body, such as one built by genAddProductXml, sent under
		// the key "parameter"; the server's reply is returned unparsed.
		String method = "addProduct";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("parameter", product);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		return result;
	}
	
	//保存复制的商品
	public static String saveCopyProduct(String products){
		
		// Uses the same "parameter" key and unparsed reply as addProduct, but calls
		// saveCopyProduct on the server.
		String method = "saveCopyProduct";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("parameter", products);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		return result;
	}
	
	//商家修改商品信息
	public static String updateProduct(String product) {
		// Same shape as addProduct, but calls updateProduct on the server.
		String method = "updateProduct";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("parameter", product);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		return result;
	}
	
	//修改商品状态
	public static String updateProductStatus(String pid, String productStatus) {
		// The new status is sent under the key "status" next to pid.
		String method = "updateProductStatus";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("pid", pid);
		soapData.put("status", productStatus);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		return result;
	}
	
	//商家或消费者根据商品pid取得商品信息
	public static Product getProductByPid(String pid) {
		
		// Returns null when the call yields null or when the response has no product element.
		String result = null;
		Product product = null;
		String method = "getProductByPid";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("pid", pid);
		result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		if (result != null) {
			product = getProductByPidFromXml(result);
		}
		return product;
	}
	

	//根据商品pid获取商品模板
	public static String getProductTemplate(String pid) {
		
		// Returns the server's template string unparsed, or null when the call gives null.
		String result = null;
		String method = "getProductTemplate";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("pid", pid);
		result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		if (result == null) {
			result = null;
		}
		return result;
	}
	
	//根据商品pid删除商品
	public static String deleteProduct(String pid) {
		// The reply is returned unparsed, and no cache file is touched here.
		String method = "deleteProduct";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("pid", pid);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		return result;
	}
	
	private static Product getProductByPidFromXml(String result) {
		
		// Stays null until a product start tag is seen. Each later product tag replaces it, so
		// with several product elements only the last one is returned.
		Product product = null;
		
		XmlPullParser pullParser = Xml.newPullParser();

		try {
			// The response string is turned into a stream and read as UTF-8.
			pullParser.setInput(StringUtils.String2InputStream(result), "UTF-8");
			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {

				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG://解析多个节点

					// Field tags are matched by name at any depth. A field tag seen before the
					// first product tag calls a setter on null, and the catch below then ends
					// parsing.
					if ("product".equals(pullParser.getName())) {
						product = new Product();
					}
					if ("pid".equals(pullParser.getName())) {
						// nextText reads the element's text and leaves the parser on that
						// element's end tag. The next() at the bottom steps past it, so field end
						// tags never reach the END_TAG case.
						product.setPid(pullParser.nextText());
					}
					if ("bid".equals(pullParser.getName())) {
						// Long.valueOf, Float.valueOf and Integer.valueOf throw on empty or
						// non-numeric text; the catch then stops parsing and returns whatever was
						// filled so far.
						product.setBid(Long.valueOf(pullParser.nextText()));
					}
					if ("productName".equals(pullParser.getName())) {
						product.setProductName(pullParser.nextText());
					}
					if ("productDesc".equals(pullParser.getName())) {
						product.setProductDesc(pullParser.nextText());
					}
					if ("productCat".equals(pullParser.getName())) {
						product.setProductCat(pullParser.nextText());
					}
					if ("effectFrom".equals(pullParser.getName())) {
						product.setEffectFrom(pullParser.nextText());
					}
					if ("effectTo".equals(pullParser.getName())) {
						product.setEffectTo(pullParser.nextText());
					}
					if ("price".equals(pullParser.getName())) {
						product.setPrice(Float.valueOf(pullParser.nextText()));
					}
					if ("maxPrice".equals(pullParser.getName())) {
						product.setMaxPrice(Float.valueOf(pullParser.nextText()));
					}
					if ("totalNum".equals(pullParser.getName())) {
						product.setTotalNum(Integer.valueOf(pullParser.nextText()));
					}
					if ("template".equals(pullParser.getName())) {
						product.setTemplate(pullParser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return product;
	}
	
	private static List<Product> getProductsFromXml(String result) {
		// Products are added only on their closing tag, so an element cut off by an error is left
		// out. Empty or unparseable input yields an empty list, never null.
		List<Product> products = new ArrayList<Product>();
		
		Product product = null;
		
		XmlPullParser pullParser = Xml.newPullParser();

		try {
			pullParser.setInput(StringUtils.String2InputStream(result), "UTF-8");
			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {

				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG://解析多个节点

					if ("product".equals(pullParser.getName())) {
						product = new Product();
					}
					// This list parser reads modifyTime but not bid, maxPrice or template; of the
					// parsers here, only getProductByPidFromXml fills those three.
					if ("pid".equals(pullParser.getName())) {
						product.setPid(pullParser.nextText());
					}
					if ("productName".equals(pullParser.getName())) {
						product.setProductName(pullParser.nextText());
					}
					if ("productDesc".equals(pullParser.getName())) {
						product.setProductDesc(pullParser.nextText());
					}
					if ("productCat".equals(pullParser.getName())) {
						product.setProductCat(pullParser.nextText());
					}
					if ("effectFrom".equals(pullParser.getName())) {
						product.setEffectFrom(pullParser.nextText());
					}
					if ("effectTo".equals(pullParser.getName())) {
						product.setEffectTo(pullParser.nextText());
					}
					if ("price".equals(pullParser.getName())) {
						product.setPrice(Float.valueOf(pullParser.nextText()));
					}
					if ("totalNum".equals(pullParser.getName())) {
						product.setTotalNum(Integer.valueOf(pullParser.nextText()));
					}
					if ("modifyTime".equals(pullParser.getName())) {
						product.setModifyTime(pullParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Each product start tag creates a fresh object, so the entries added here
					// never share state.
					if ("product".equals(pullParser.getName())) {
						products.add(product);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return products;
	}
	
	//xml转换为product相册对象
		public static List<ProductPhoto> getProductPhotosFromXml(String result) {
			// Photo entries are wrapped in product elements, not photo elements. Both photo-album
			// fetch methods parse with this one.
			List<ProductPhoto> productPhotos = new ArrayList<ProductPhoto>();
			
			ProductPhoto productPhoto = null;
			
			XmlPullParser pullParser = Xml.newPullParser();

			try {
				pullParser.setInput(StringUtils.String2InputStream(result), "UTF-8");
				int event = pullParser.getEventType();

				while (event != XmlPullParser.END_DOCUMENT) {

					switch (event) {

					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG://解析多个节点

						if ("product".equals(pullParser.getName())) {
							productPhoto = new ProductPhoto();
						}
						if ("ppid".equals(pullParser.getName())) {
							productPhoto.setPpid(pullParser.nextText());
						}
						
						if ("pid".equals(pullParser.getName())) {
							productPhoto.setPid(pullParser.nextText());
						}
						if ("index".equals(pullParser.getName())) {
							// index must be integer text; anything else throws, and the catch ends
							// parsing.
							productPhoto.setIndex(Integer.valueOf(pullParser.nextText()));
						}
						if ("photoPtr".equals(pullParser.getName())) {
							productPhoto.setPhotoPtr(pullParser.nextText());
						}
						// The tag is matched as picModTime with a capital T.
						if ("picModTime".equals(pullParser.getName())) {
							productPhoto.setPicModTime(pullParser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						if ("product".equals(pullParser.getName())) {
							productPhotos.add(productPhoto);
						}
						break;
					}
					event = pullParser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return productPhotos;
		}
	
	private static List<Product> getProductNamesFromXml(String result) {
		// Only pid and productName are read; other tags inside a product are skipped.
		List<Product> products = new ArrayList<Product>();
		
		Product product = null;
		
		XmlPullParser pullParser = Xml.newPullParser();

		try {
			pullParser.setInput(StringUtils.String2InputStream(result), "UTF-8");
			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {

				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG://解析多个节点

					if ("product".equals(pullParser.getName())) {
						product = new Product();
					}
					if ("pid".equals(pullParser.getName())) {
						product.setPid(pullParser.nextText());
					}
					if ("productName".equals(pullParser.getName())) {
						product.setProductName(pullParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("product".equals(pullParser.getName())) {
						products.add(product);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return products;
	}
	
	//删除产品相关缓存(手机)
	public static void deleteCacheImage(String pid, File file){
		
		// Deletes the product's two image files from the given directory, e.g. pid "12" removes
		// product12.png and product12_s.png; files that don't exist are skipped.
		File file1 = new File(file, "product"+pid+".png");
		File file2 = new File(file, "product"+pid+"_s.png");
		if(file1.exists()){
			file1.delete();
		}
		if(file2.exists()){
			file2.delete();
		}
	}
	
	//获取产品相册图片，如果没有缓存则从网络读取
	public static Uri getProductPhotoByPpid(String ppid, String photoPtr, String picModtime) {
		
		// Unlike the four-argument overload, the file sits directly in productCache with no pid
		// subfolder, and picModtime is always appended. An empty value gives a name like
		// productphoto3_.png, and the two overloads never share a file.
		File file = new File(
				EmatchBizUtil.productCache, "productphoto"+ppid+"_"+picModtime+".png");
		Uri uri = null;
		if (file.exists()) {
			uri = Uri.fromFile(file);
		} else {
			String method = "getProductPhotoByPtr";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("photoPtr", photoPtr);
			String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
			uri = BaseService.toGetUri(file, result);
		}
		return uri;
	}
	
	//获取店铺商品总数量
	public static String getAllProductNumByBid(String bid, boolean isRefresh, Context context) {
		
		// The count comes back as the raw response string and is cached unparsed, e.g. bid "5"
		// gives productnum_bid_5. The cache-hit branch only logs because nothing needs parsing.
		String result = null;
		File file = new File(EmatchBizUtil.contentCache, "productnum_bid_"+bid);
		if(!isRefresh)
			result = ConfigCache.getUrlCache(file, context);
		if(result!=null)
		{
			System.out.println("读取缓存内容1");
		}else
		{
			System.out.println("重新获取内容1");
			String method = "getAllProductNumByBid";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("bid", bid);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, soapData);
			if(result!=null)
			{
				ConfigCache.setUrlCache(result, file);//缓存
			}
		}
		return result;
	}
	
	//根据商品状态获取商品数量
	public static String getProductsNumByBidAndStatus(String bid, String status, boolean isRefresh, Context context){
		
		String result = null;
		// Example: bid "5", status "1" gives the cache file productnum_status_5_1.
		File file = new File(EmatchBizUtil.contentCache, "productnum_status_"+bid+"_"+status);
		if(!isRefresh)
			result = ConfigCache.getUrlCache(file, context);
		if(result!=null)
		{
			System.out.println("读取缓存内容1");
		}else
		{
			System.out.println("重新获取内容1");
			String method = "getProductsNumByBidAndStatus";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("bid", bid);
			soapData.put("status", status);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, soapData);
			if(result!=null)
			{
				ConfigCache.setUrlCache(result, file);//缓存
			}
		}
		return result;
	}
	
	//根据商品分类获取商品数量
	public static String getBizProductNumByCat(String bid, String cat,boolean isRefresh, Context context){
		
		String result = null;
		// Example: bid "5", cat "A" gives the cache file productnum_cat_5_A.
		File file = new File(EmatchBizUtil.contentCache, "productnum_cat_"+bid+"_"+cat);
		if(!isRefresh)
			result = ConfigCache.getUrlCache(file, context);
		if(result!=null)
		{
			System.out.println("读取缓存内容3");
		}else
		{
			System.out.println("重新获取内容3");
			String method = "getBizProductNumByCat";
			Map<Object, Object> soapData = BaseService.getMap();
			soapData.put("token", AuthManager.getUserAuthToken());
			soapData.put("bid", bid);
			soapData.put("cat", cat);
			result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, soapData);
			if(result!=null)
			{
				ConfigCache.setUrlCache(result, file);//缓存
			}
		}
		return result;
	}
	
	//根据搜索返回商品总数量
	public static String getBizProductNumBySearch(String bid, String content){
		
		// Not cached, like getProductsBySearch, so both the total and the pages of a search come
		// fresh from the server.
		String method = "getBizProductNumBySearch";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("bid", bid);
		soapData.put("content", content);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, soapData);
		return result;
	}
	
	//生成新增商品xml
	public static String genAddProductXml(Product product){
		
		// Builds one product element inside a products root, with its tags in a fixed order.
		String productXml = "";
		
		// Text fields go through escapeXml, while bid, price, maxPrice and totalNum are appended
		// by plain string conversion. A null text field becomes the literal text "null", because
		// escapeXml uses String.valueOf.
		String pid = "<pid>"+escapeXml(product.getPid())+"</pid>";
		String bid = "<bid>"+product.getBid()+"</bid>";
		String productName = "<productName>"+escapeXml(product.getProductName())+"</productName>";
		String productDesc = "<productDesc>"+escapeXml(product.getProductDesc())+"</productDesc>";
		String productCat = "<productCat>"+escapeXml(product.getProductCat())+"</productCat>";
		String effectFrom = "<effectFrom>"+escapeXml(product.getEffectFrom())+"</effectFrom>";
		String effectTo = "<effectTo>"+escapeXml(product.getEffectTo())+"</effectTo>";
		// A float is appended in Java's float form, e.g. 12.5f gives <price>12.5</price>.
		String price = "<price>"+product.getPrice()+"</price>";
		String maxPrice = "<maxPrice>"+product.getMaxPrice()+"</maxPrice>";
		String totalNum = "<totalNum>"+product.getTotalNum()+"</totalNum>";
		String photoBuff = "<photoBuff>"+escapeXml(product.getPhotoBuff())+"</photoBuff>";		
		String template = "<template>"+escapeXml(product.getTemplate())+"</template>";		
		// copyId is filled from the same getPid value as the pid tag.
		String copyId = "<copyId>"+escapeXml(product.getPid())+"</copyId>";
		
		productXml = "<?xml version='1.0' encoding='UTF-8'?>" +
						"<products>" +
							"<product>" +pid + bid+ productName+ productDesc+productCat+effectFrom+effectTo+
							         price+maxPrice+totalNum+photoBuff+template+copyId+"</product>" +
						 "</products>";
		return productXml;
	}
	
	//商品相册转换Xml，每张图片一个节点
	public static String genAddProductPhotosXml(String bid, List<ProductPhoto> productPhotos) {
		// Writes one product element per photo, in list order, and repeats the bid argument in
		// each one. An empty list gives a products element with no children.
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<products>");
		
		// productPhotos must not be null, because the loop dereferences it.
		for(ProductPhoto photo :productPhotos){
			xmlBuff.append("<product>");
			xmlBuff.append("<ppid>"+escapeXml(photo.getPpid())+"</ppid>");
			xmlBuff.append("<bid>"+escapeXml(bid)+"</bid>");
			xmlBuff.append("<pid>"+escapeXml(photo.getPid())+"</pid>");
			// index is an int, so it is appended without escaping.
			xmlBuff.append("<index>"+photo.getIndex()+"</index>");
			xmlBuff.append("<photoBuff>"+escapeXml(photo.getPhotoBuff())+"</photoBuff>");
			xmlBuff.append("<operaFlag>"+escapeXml(photo.getOperaFlag())+"</operaFlag>");
			xmlBuff.append("</product>");
		}
		xmlBuff.append("</products>");
		
		return xmlBuff.toString();
	}
	
	//根据id获取产品属性
	public static List<ProductAttribute> getProductAttrByPid(String pid){
		
		// No cache is used here; returns null when the call yields null.
		String result = null;
		List<ProductAttribute> attributes = null;
		
		String method = "getProductAttrs";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("pid", pid);
		result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method,soapData);
		if (result != null) {
			attributes = getProAttrByIdFromXml(result);
		}
		return attributes;
	}
	
	//生成产品属性对象
	private static List<ProductAttribute> getProAttrByIdFromXml(String result) {
		// Attributes are collected on closing attr tags. pid is not read from the response, so the
		// returned objects get only attrType and attrValue from it.
		List<ProductAttribute> productAttributes = new ArrayList<ProductAttribute>();
		
		ProductAttribute productAttribute = null;
		
		XmlPullParser pullParser = Xml.newPullParser();

		try {
			pullParser.setInput(StringUtils.String2InputStream(result), "UTF-8");
			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {

				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG://解析多个节点

					if ("attr".equals(pullParser.getName())) {
						productAttribute = new ProductAttribute();
					}
					if ("attrType".equals(pullParser.getName())) {
						productAttribute.setAttrType(pullParser.nextText());
					}
					if ("attrValue".equals(pullParser.getName())) {
						productAttribute.setAttrValue(pullParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					if ("attr".equals(pullParser.getName())) {
						productAttributes.add(productAttribute);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return productAttributes;
	}
	
	//保存产品属性
	public static String saveProductAttrs(String productAttributes) {
		
		// The body, such as one from genSaveProAttrXml, is sent under the key "parameter", and the
		// reply is returned unparsed.
		String method = "saveProductAttrs";
		Map<Object, Object> soapData = BaseService.getMap();
		soapData.put("token", AuthManager.getUserAuthToken());
		soapData.put("parameter", productAttributes);
		String result = BaseService.toSendBaseService(WEB_SERVICE_NAME, method, soapData);
		return result;
	}
	
	//属性转换Xml
	public static String genSaveProAttrXml(List<ProductAttribute> productAttributes) {
		
		// An empty list yields just the declaration followed by <attrs></attrs>.
		StringBuilder xmlBuff = new StringBuilder();
		
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<attrs>");
		
		for(ProductAttribute attr :productAttributes){
			xmlBuff.append("<attr>");
			xmlBuff.append("<pid>"+escapeXml(attr.getPid())+"</pid>");
			xmlBuff.append("<attrType>"+escapeXml(attr.getAttrType())+"</attrType>");
			xmlBuff.append("<attrValue>"+escapeXml(attr.getAttrValue())+"</attrValue>");
			xmlBuff.append("</attr>");
		}
		xmlBuff.append("</attrs>");
		
		return xmlBuff.toString();
	}
	
	//XML文本内容转义
	private static String escapeXml(Object value) {
		// TextUtils.htmlEncode turns <, >, &, ' and " into entities so a value can't break the
		// surrounding tags; e.g. "A&B" becomes "A&amp;B". Non-string values are converted first,
		// and null becomes "null".
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	
	//获取当前相册中最大index
	public static int getMaxIndexFromArray(List<ProductPhoto> array){
		
		// Starts at 0, so a null or empty list, or one whose indexes are all zero or negative,
		// returns 0. Example: indexes 2, 5, 3 give 5.
		int index = 0;
		if(array==null){
		}else{
    		for(int i=0;i<array.size();i++){
    			if(array.get(i).getIndex()>index){
    				index = array.get(i).getIndex();
    			}
    		}
		}
		return index;
	}
	
	//根据index获取图片对象
	public static ProductPhoto getProductPhotoByIndex(int index, List<ProductPhoto> photos){
		
		// Returns the first photo whose index matches, so duplicates after it are never reached;
		// null when the list is null or has no match.
		if(photos!=null){
			for(ProductPhoto photo :photos){
				if(photo.getIndex()==index){
					return photo;
				}
			}
		}
		return null;
	}
}
