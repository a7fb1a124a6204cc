/*
 * Process-wide mutable state shared by screens and background threads through static volatile
 * fields. volatile makes each single write visible to other threads. Groups are written field by
 * field, though: productNames with its two maps, or the map-point fields. A reader running during
 * an update can therefore see a mix of old and new values.
 */
package com.fennozo.ematchbiz.util;

import android.os.Handler;

import com.fennozo.ematchbiz.map.util.Result;
import com.fennozo.ematchbiz.model.Master;

import java.util.List;
import java.util.Map;

/**
 * 全局状态（多个界面和后台线程共用）
 */
public final class SystemConfig {

	private SystemConfig() {
	}

	// 当前显示界面的handler，暂停时为null；上传服务发送62（剩余张数）和61（上传完成）
	public static volatile Handler handler;

	// 商家是否已设置位置
	public static volatile boolean isLoc = false;

	// 商家状态：Y已激活，N未激活，A审核中
	public static volatile String bizStatus = "N";

	// 优惠券分类列表（含各组标题行），null表示未加载
	public static volatile List<Master> mastersList;

	// 分类组标题，依次对应编码10~18、20、21
	public static volatile String[] catStrings = { "美食", "休闲娱乐", "购物", "丽人", "酒店",
			"生活服务", "运动健身", "教育培训", "汽车服务", "旅游出行", "其他" };

	// 分类编码 -> 名称
	public static volatile Map<String, String> catCodeMap;

	// 商品名称，[0]为全部商品
	public static volatile String[] productNames;
	// 商品ID -> 名称
	public static volatile Map<String, String> proIDNameMap;
	// 商品名称 -> ID
	public static volatile Map<String, String> proNameIDMap;

	// 地图选点
	public static volatile float lat;
	/**
	 * lat and lon are floats, which hold about seven significant digits.
	 */
	public static volatile float lon;
	public static volatile String fulladdress;
	public static volatile String province;
	public static volatile String city;
	public static volatile String district;
	public static volatile String street;
	public static volatile String streetNumber;
	public static volatile List<Result> results;
	public static volatile boolean isMapClicked = false;
	public static volatile boolean isMapPointUpdate = false;
}
