/*
 * Looks up parcel tracking for a carrier code and tracking number, and returns it as a KuaiDiAiCha
 * that holds a list of KuaiDiMessage entries. getKuaiDiService builds a query URL, reads the whole
 * HTTP reply into one string and passes it to getExpressMessageFromXml. That method walks the XML
 * with a pull parser and fills the result as tags arrive. Failures in either step are printed, not
 * thrown, so callers get null or a partly filled object.
 */
package com.fennozo.ematchbiz.service;

import android.util.Xml;

import com.fennozo.ematchbiz.model.KuaiDiAiCha;
import com.fennozo.ematchbiz.model.KuaiDiMessage;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 
 *         订单快递
 */
public class ExpressService {

	/**
	 * 根据 快递类型快递编号查询信息
	 * @param shipper 快递类型
	 * @param shipperNo 快递编号
	 * @return 解析后的快递信息，失败时为null
	 */
	public static KuaiDiAiCha getKuaiDiService(String shipper, String shipperNo,
			String order) {
		KuaiDiAiCha ret = null;
		// 拼接URL
		StringBuffer strBuffer = new StringBuffer();
		// shipper and shipperNo go in as given after com= and nu=; the rest of the query is a
		// fixed tail asking for xml, utf8 and desc order, with lang left empty.
		String strUrl = new StringBuilder(EmatchBizUtil.KUAIDIAICHA_URL)
				.append("&com=").append(shipper).append("&nu=")
				.append(shipperNo).append("&type=")
				.append("xml&encode=utf8&ord=desc&lang=").toString();
		System.out.println("爱查快递 查询->" + strUrl);
		try {
			// 根据URL请求得到连接对象
			URL url = new URL(strUrl);
			URLConnection connection = url.openConnection();
			// 设置超时时间为6s
			connection.setConnectTimeout(6000);
			// 设置连接有输出流
			connection.setDoOutput(true);
			// 得到字符输入流
			InputStreamReader inReader = new InputStreamReader(connection
					.getInputStream(), "UTF-8");
			BufferedReader bufReader = new BufferedReader(inReader);
			// 读取数据
			String lineBreak = "\n";
			String line;
			// readLine strips line ends, so every line, including the last, gets a newline added
			// back.
			while ((line = bufReader.readLine()) != null) {
				strBuffer.append(line).append(lineBreak);
			}
			// 关闭流
			bufReader.close();
			inReader.close();
			// 处理成String
			String xml = strBuffer.toString().replaceAll("&lt;", "<")
					.replaceAll("&gt;", ">");
			// The &lt;/&gt; replacement above runs before parsing, so escaped markup in the body
			// is parsed as elements.
			System.out.println("查询结果xml：-->\n" + xml);
				// 解析返回的xml
				if (xml != null) {
					ret = getExpressMessageFromXml(xml);
				}
		} catch (Exception e) {
			// ret is only assigned after a complete read, so connection or read errors return
			// null.
			e.printStackTrace();
			return ret;
		}
		return ret;
	}

	// 解析订单快递
	private static KuaiDiAiCha getExpressMessageFromXml(String xml){
		// ret exists only after a response start tag; the status, message, errCode, mailNo,
		// expTextName, expSpellName, update and cache handlers all write into it, so these
		// elements must appear inside response.
		KuaiDiAiCha ret = null;
		List<KuaiDiMessage> messages = new ArrayList<KuaiDiMessage>();
		// The item being built: it is created on an item start tag, filled by time and context,
		// and added to messages on the matching end tag.
		KuaiDiMessage message = null;
		
		XmlPullParser pullParser = Xml.newPullParser();

		try {
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			// 开始事件
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("response".equals(pullParser.getName())) {
						ret = new KuaiDiAiCha();
					}
					if ("status".equals(pullParser.getName())) {
						// parseInt throws on empty or non-numeric text; the catch below then ends
						// parsing and ret is returned as filled so far.
						ret.setStatus(Integer.parseInt(pullParser.nextText()));
					}
					if ("message".equals(pullParser.getName())) {
						ret.setMessage(pullParser.nextText());
					}
					if ("errCode".equals(pullParser.getName())) {
						ret.setErrCode(Integer.parseInt(pullParser.nextText()));
					}
					if ("item".equals(pullParser.getName())) {
						message = new KuaiDiMessage();
					}
					if ("time".equals(pullParser.getName())) {
						message.setTime(pullParser.nextText());
					}
					if ("context".equals(pullParser.getName())) {
						message.setContext(pullParser.nextText());
					}
					if ("mailNo".equals(pullParser.getName())) {
						ret.setNu(pullParser.nextText());
					}
					if ("expTextName".equals(pullParser.getName())) {
						ret.setComName(pullParser.nextText());
					}
					if ("expSpellName".equals(pullParser.getName())) {
						ret.setCom(pullParser.nextText());
					}
					if ("update".equals(pullParser.getName())) {
						ret.setUpdate(Integer.parseInt(pullParser.nextText()));
					}
					if ("cache".equals(pullParser.getName())) {
						ret.setCache(Integer.parseInt(pullParser.nextText()));
					}
					break;
				case XmlPullParser.END_TAG:
					if("item".equals(pullParser.getName())){
						messages.add(message);
					}
					if ("response".equals(pullParser.getName())) {
						// The list is attached only when response closes, so a parse that stops
						// earlier returns ret without data set here.
						ret.setData(messages);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;		
	}
	

}
