/*
 * Submits batch email to a remote service. genEmailBatchLogXml turns an EmailBatchLog into escaped
 * XML, and submitBatchSendEmail sends that text with the user's auth token through BaseService.
 * The reply is printed to standard output, and an empty reply comes back as null.
 */
package com.fennozo.ematchbiz.service;

import com.fennozo.ematchbiz.model.EmailBatchLog;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.Map;

/**
 * 群发邮件服务
 * @File EmailBatchService.java
 */
public class EmailBatchService {
	
	/**
	 * Service name paired with the method name on each request from this class.
	 */
	private static final String WEB_SERVICE_NAME = "EmailBatchWebService";

	/**
	 * 提交邮件至系统
	 * @param emailXML
	 */
	public static String submitBatchSendEmail(String emailXML){
        String methodName = "submitBatchSendEmail";
        Map<Object, Object> map = BaseService.getMap();
        map.put("token", AuthManager.getUserAuthToken());
        map.put("emailXML", emailXML);
        String xmlres = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
        System.out.println("xmlres="+xmlres);
        // What ValidateUtil.isEmpty treats as empty becomes null; any other reply is returned
        // unchanged.
        if (ValidateUtil.isEmpty(xmlres)) {
            xmlres = null;
        }
        return xmlres;
	}
	
	/**
	 * 拼凑保存邮件XML
	 * @param email
	 */
	public static String genEmailBatchLogXml(EmailBatchLog email){
		// Only one email fits in the emails root, and to, subject, format and body always appear
		// in that order, so a batch of several emails needs several calls.
		StringBuilder xmlBuff = new StringBuilder();
		String to = "<to>"+ escapeXml(email.getTo()) +"</to>";
		String subject = "<subject>"+ escapeXml(email.getSubject()) +"</subject>";
		String format = "<format>"+ escapeXml(email.getFormat()) +"</format>";
		String body = "<body>"+ escapeXml(email.getBody()) +"</body>";
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<emails>" + "<email>" + to + subject + format + body + "</email>" + "</emails>");
		return xmlBuff.toString();
	}
	
	/**
	 * Escapes the five predefined XML entities so text such as a<b & c cannot break the email
	 * element. It becomes a&lt;b &amp; c. A null field is sent as the text null.
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
