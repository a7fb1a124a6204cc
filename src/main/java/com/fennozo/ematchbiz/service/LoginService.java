/*
 * Sends a merchant username and password, with the user auth token, to the LoginWebService
 * bizLogin method through BaseService, and returns the raw reply string.
 */
package com.fennozo.ematchbiz.service;

import com.fennozo.ematchbiz.util.AuthManager;

import java.util.Map;

public class LoginService {
	private static final String WEB_SERVICE_NAME = "LoginWebService";

	// 商家登陆
	public static String bizLogin(String username, String password) {
		String methodName = "bizLogin";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("username", username);
		map.put("password", password);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
	}

}
