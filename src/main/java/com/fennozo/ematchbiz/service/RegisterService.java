/*
 * Wraps the register web service calls for users and businesses. Each method fills a fresh
 * parameter map from BaseService with the current auth token and its own arguments, sends it under
 * its method name and returns the raw reply unchanged, so parsing and empty checks fall to the
 * caller.
 */
package com.fennozo.ematchbiz.service;

import com.fennozo.ematchbiz.util.AuthManager;

import java.util.Map;

public class RegisterService {

	private static final String WEB_SERVICE_NAME = "RegisterWebService";


	public static String userRegister(String username, String password) {

		String methodName = "userRegister";

		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("username", username);
		map.put("password", password);

		return BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);

	}


	/**
	 * Sends urid and confirm as given; nothing here checks them for null or empty.
	 */
	public static String userRegisterConfirm(String urid, String confirm) {

		String methodName = "userRegisterConfirm";

		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("urid", urid);
		map.put("confirm", confirm);

		return BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);

	}



	public static String reGetPassport(String urid) {

		String methodName = "reGetPassport";

		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("urid", urid);

		return BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);

	}
	
	/**
	 * Same request shape as reGetPassport, sent under the business method name.
	 */
	public static String reGetPassportBiz(String urid) {

		String methodName = "reGetPassportBiz";

		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("urid", urid);

		return BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);

	}
	
	
	
	/**
	 * Takes one prebuilt parameter string rather than separate fields, so its format is set by
	 * whoever builds it.
	 */
	public static String bizRegister(String parameter) {
		
		String methodName = "bizRegister";
		
		Map<Object,Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("parameter",parameter);
		
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
	}


	public static String bizRegisterConfirm(String urid, String confirm) {

		String methodName = "bizRegisterConfirm";

		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("urid", urid);
		map.put("confirm", confirm);

		return BaseService.toSendBaseService(WEB_SERVICE_NAME,
				methodName, map);

	}

}
