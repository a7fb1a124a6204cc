/*
 * Holds one configuration entry. cfgName groups entries, keyCat picks a category within a group,
 * and keyCode, keyDescription and keyOrder give the entry's code, its text and its sort position.
 * The class has only getters and setters, with no logic.
 */
package com.fennozo.ematchbiz.model;

public class Master {

	/**
	 * String values declared for cfgName, one per attribute group named in the constant.
	 */
	public static final String CFG_NAME_COUPON_ATTR = "C_ATTR";
	public static final String CFG_NAME_USER_ATTR = "U_ATTR";
	public static final String CFG_NAME_BIZ_ATTR = "B_ATTR";
	public static final String CFG_NAME_PRO_ATTR = "P_ATTR";	

	/**
	 * String values declared for keyCat; because both fields are plain strings, nothing in this
	 * class ties a keyCat to a particular cfgName.
	 */
	public static final String KEY_CAT_COUPONCAT_TYPE = "CouponCat";
	public static final String KEY_CAT_SERVICE_TYPE = "ServiceType";
	public static final String KEY_CAT_PRICE_LEVEL = "PriceLevel";
	public static final String KEY_CAT_CONSUM_LEVEL = "ConsumLevel";
	public static final String KEY_CAT_SERVICE_LEVEL = "ServiceLevel";
	public static final String KEY_CAT_AGE_LEVEL = "AgeLevel";
	public static final String KEY_CAT_GENDER_PREF = "GenderPref";
	public static final String KEY_CAT_CAR_LEVEL = "CarLevel";
	public static final String KEY_CAT_GRADE_LEVEL = "GradeLevel";

	private String keyCat;
	private String keyCode;
	private String keyDescription;
	/**
	 * An int that defaults to 0 until set, so entries never given an order share position 0.
	 */
	private int keyOrder;	
	private String cfgName;

	public String getCfgName() {
		return cfgName;
	}
	public void setCfgName(String cfgName) {
		this.cfgName = cfgName;
	}
	public String getKeyCat() {
		return keyCat;
	}
	public void setKeyCat(String keyCat) {
		this.keyCat = keyCat;
	}
	public String getKeyCode() {
		return keyCode;
	}
	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}
	public String getKeyDescription() {
		return keyDescription;
	}
	public void setKeyDescription(String keyDescription) {
		this.keyDescription = keyDescription;
	}
	public int getKeyOrder() {
		return keyOrder;
	}
	public void setKeyOrder(int keyOrder) {
		this.keyOrder = keyOrder;
	}
}
