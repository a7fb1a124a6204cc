/*
 * Sends three merchant password-reset calls to the ForgetPswdWebService through BaseService, each
 * with the user auth token and the username. getBizPassport sends only those two,
 * forgetpswdConfirmBiz adds the confirm value, and updateBizPswd adds the new password. Each
 * returns the raw reply string unparsed, so callers decide what counts as success.
 */
package com.fennozo.ematchbiz.service;

import com.fennozo.ematchbiz.util.AuthManager;

import java.util.Map;

/**
 * 
 *         商家忘记密码接口
 */
public class ForgetPswdService {
	private static final String WEB_SERVICE_NAME = "ForgetPswdWebService";
	
	/**
	 * 忘记密码，请求验证
	 */
	public static String getBizPassport(String username){
		String methodName = "getBizPassport";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("username", username);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
	}
	
	/**
	 * 忘记密码，验证
	 */
	public static String forgetpswdConfirmBiz(String username, String confirm){
		String methodName = "forgetpswdConfirmBiz";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("username", username);
		map.put("confirm", confirm);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
	}
	
	
	/**
	 * 忘记密码，提交新密码
	 */
	public static String updateBizPswd(String username, String newpswd){
		String methodName = "updateBizPswd";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("username", username);
		map.put("newpswd", newpswd);
		return BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
	}
}
