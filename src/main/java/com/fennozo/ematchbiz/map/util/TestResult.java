/*
 * results stays null when the JSON has no results key, so callers must check it before iterating.
 */
package com.fennozo.ematchbiz.map.util;

import java.util.List;

/**
 * 地址解析(geocode)返回的JSON，由Gson填充
 */
public class TestResult {
	private List<Result> results;

	public List<Result> getResults() {
		return results;
	}
}
