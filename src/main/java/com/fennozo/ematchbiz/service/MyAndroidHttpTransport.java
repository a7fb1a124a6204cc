/*
 * Thin ksoap2 HttpTransportSE subclass whose only addition is passing a timeout in milliseconds to
 * the parent constructor.
 */
package com.fennozo.ematchbiz.service;

import org.ksoap2.transport.HttpTransportSE;

/**
 * 带超时设置的HttpTransport
 */
public class MyAndroidHttpTransport extends HttpTransportSE {

	/**
	 * @param url WebService地址
	 * @param timeout 超时（毫秒）
	 */
	public MyAndroidHttpTransport(String url, int timeout) {
		super(url, timeout);
	}
}
