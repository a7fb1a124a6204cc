/*
 * Input checks that return false on null instead of throwing. Each uses String.matches, which must
 * match the whole string.
 */
package com.fennozo.ematchbiz.util;

import java.util.Collection;

/**
 * 数据校验
 */
public final class ValidateUtil {

	private ValidateUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * 是否为整数（可转为int）
	 */
	public static boolean isInteger(String s) {
		if (s == null || !s.matches("-?\\d+")) {
			return false;
		}
		try {
			// The regex alone accepts digit runs too long for an int; parseInt rejects those, for
			// example "2147483648".
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isEmail(String s) {
		// At least one dot-separated part must follow the domain, so text with no dot after @
		// fails.
		return s != null && s.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * 11位手机号，且以给定号段之一开头
	 * @param prefixes 逗号分隔的号段，如"13,15,18"
	 */
	public static boolean isMsisdn11(String s, String prefixes) {
		if (s == null || !s.matches("\\d{11}") || prefixes == null) {
			return false;
		}
		for (String prefix : prefixes.split(",")) {
			prefix = prefix.trim();
			// Empty entries, as in "13,,15", are skipped; without this step every number would
			// pass.
			if (prefix.length() > 0 && s.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 联系电话：固定电话（可带区号、分机号）或手机号
	 */
	public static boolean isPhone(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^1\\d{10}$")
				|| s.matches("^(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?$");
	}
}
