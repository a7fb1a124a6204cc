/*
 * Builds and sends news items. genAddNewsXml escapes one News object's pid, cid, newsType, news
 * and media fields and wraps them in a newses/news document with an XML declaration. addNews sends
 * the parameter string it is given, with the auth token, to the NewsWebService addNews method and
 * returns the raw reply.
 */
package com.fennozo.ematchbiz.service;

import com.fennozo.ematchbiz.model.News;
import com.fennozo.ematchbiz.util.AuthManager;

import java.util.Map;

/**
 * 
 *         推送新闻
 */
public class NewsService {
	private static final String WEB_SERVICE_NAME = "NewsWebService";

	public static String addNews(String parameter) {
		String methodName = "addNews";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("parameter", parameter);

		return BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
	}
	
	//公用接口，直接传入新闻类地址等参数，生成添加新闻的xml
	public static String genAddNewsXml(News news) {
		String root = "<?xml version='1.0' encoding='UTF-8'?>";
		String prefixNewses = "<newses>";
		String suffixNewses = "</newses>";
		String prefixNews = "<news>";
		String suffixNews = "</news>";
		
		// Each field is escaped, so "a<b & c" becomes "a&lt;b &amp; c". A null field becomes the
		// text "null".
		String pid = "<pid>" + escapeXml(news.getPid()) + "</pid>";
		String cid = "<cid>" + escapeXml(news.getCid()) + "</cid>";
		String newsType = "<newsType>" + escapeXml(news.getNewsType()) + "</newsType>";
		// The body element is also named news, so the output nests a news element inside the outer
		// news element.
		String realnews = "<news>" + escapeXml(news.getNews()) + "</news>";
		String media = "<media>" + escapeXml(news.getMedia()) + "</media>";
		
		// No whitespace is added; the fields appear in the fixed order pid, cid, newsType, news,
		// media inside a single news item.
		return root + prefixNewses + prefixNews + pid + cid + newsType + realnews + media + suffixNews + suffixNewses;
	}

	// 转义xml文本内容
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only these five characters are replaced, and all in one pass, so an & produced by an
			// entity is never escaped again; every other character is copied unchanged.
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
