// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.core.SearchResult: a search reply's outcome.
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		NO_ERROR, RESULT_NOT_FOUND, NETWORK_ERROR
	}

	public ERRORNO error;
}
