/*
 * Shared constants: the name and version of the local database that holds photos waiting for
 * upload, its three table names, and the request kind used for membership requests.
 */
package com.fennozo.ematchbiz.util;

/**
 * 常量
 */
public final class ConstantUtil {

	private ConstantUtil() {
	}

	// 本地数据库（待上传照片）
	public static final String LOCAL_DATABASE_NAME = "ematchbiz.db";
	public static final int LOCAL_DATABASE_VERSION = 1;

	// 本地表名
	public static final String LOCAL_PRODUCT_TABLE_NAME = "product_photo";
	public static final String LOCAL_COUPON_TABLE_NAME = "coupon_photo";
	public static final String LOCAL_BIZ_TABLE_NAME = "biz_photo";

	// 审核申请类型：申请成为商家会员
	public static final String REQ_KIND_USE_BIZ_MEMBER = "USE_BIZ_MEMBER";
}
