/*
 * Central table of server URLs, menu labels with their codes, and cache folders. Several arrays
 * are parallel and must stay in step: servers with the four WS_BASE_URL_* constants, COUPON_TYPES
 * after its [0] with COUPON_TYPE_CODES, and ORDER_STATUSES with ORDER_STATUS_CODES, one for one.
 */
package com.fennozo.ematchbiz.util;

import android.os.Environment;

import java.io.File;

/**
 * 服务器地址、缓存目录及各类编码
 */
public final class EmatchBizUtil {

	private EmatchBizUtil() {
	}

	// 服务器地址
	public static final String HOST = "http://127.0.0.1:18765/";

	// WebService地址：正式、外网测试、内网测试、外网
	public static final String WS_BASE_URL_OFFICE = HOST + "EmatchService/services/";
	public static final String WS_BASE_URL_TEST_OUT = HOST + "testout/services/";
	public static final String WS_BASE_URL_TEST_IN = HOST + "testin/services/";
	public static final String WS_BASE_URL_OUT = HOST + "out/services/";

	// 当前使用的WebService地址，测试用户可切换
	public static volatile String WS_BASE_URL = WS_BASE_URL_OFFICE;

	// 服务器选择对话框，顺序对应上面四个地址
	public static final String[] servers = { "正式服务器", "外网测试服务器", "内网测试服务器", "外网服务器" };

	// 测试用户（登录后可选择服务器）
	public static final String[] checkUsers = { "testbiz@example.com" };

	// Web应用地址（图片Servlet）
	public static final String WLET_BASE_URL = HOST + "EmatchWlet/";

	// 快递查询地址
	public static final String KUAIDIAICHA_URL = HOST + "kuaidi/query?id=ematchbiz";

	// 商品分类，[0]为全部
	public static final String[] PRODUCT_CATS = { "全部", "美食", "休闲娱乐", "购物", "丽人", "酒店", "生活服务", "其他" };

	// 优惠券类型编码：折扣券、代金券、免费券、换购券
	public static final String[] COUPON_TYPE_CODES = { "D", "V", "F", "E" };
	// 优惠券类型，[0]为全部，其余与COUPON_TYPE_CODES对应
	public static final String[] COUPON_TYPES = { "全部", "折扣券", "代金券", "免费券", "换购券" };

	// 订单状态筛选，名称与编码一一对应；""为全部
	public static final String[] ORDER_STATUSES = { "全部订单", "待付款", "待发货", "待收货", "待评价" };
	/**
	 * Example: index 2 pairs the label ORDER_STATUSES[2] with the code PAID. Adding a status means
	 * inserting it at the same index in both arrays.
	 */
	public static final String[] ORDER_STATUS_CODES = { "", "NEW", "PAID", "SHIPPED", "RECEIVED" };

	// 缓存目录（外部存储），清除缓存时删除baseCache下的内容
	public static final File baseCache = new File(Environment.getExternalStorageDirectory(), "ematchbiz");
	/**
	 * These File objects are built once, when the class loads, from the external storage path at
	 * that moment. Nothing here creates the folders; writers such as ConfigCache.setUrlCache and
	 * FileUtil.writeBytes create them on demand.
	 */
	public static final File contentCache = new File(baseCache, "content");
	public static final File productCache = new File(baseCache, "product");
	public static final File couponCache = new File(baseCache, "coupon");
	public static final File bizHeadCache = new File(baseCache, "bizhead");
	public static final File picTempCache = new File(baseCache, "pictemp");
	public static final File bizLicenseCache = new File(baseCache, "bizlicense");
}
