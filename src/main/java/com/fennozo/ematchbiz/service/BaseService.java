/*
 * Shared helpers for calling the SOAP web services through ksoap2, plus two file utilities. getMap
 * builds an ordered parameter table. toSendBaseService turns that table into a SOAP 1.1 request,
 * sends it with a 30-second timeout and returns the response text or null. toGetUri writes Base64
 * content to a file and returns its Uri, and toNewFile copies one file to another.
 */
package com.fennozo.ematchbiz.service;

import android.net.Uri;

import com.chainway.decoder.BASE64Decoder;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class BaseService {

	/**
	 * 创建保持插入顺序的请求参数表
	 */
	public static Map<Object, Object> getMap() {
		// LinkedHashMap keeps insertion order, so properties appear in the SOAP body in the order
		// callers put them.
		return new LinkedHashMap<Object, Object>();
	}
	
	/**
	 * 
	 * @param webServiceName webService 名称
	 * @param methodName WebService 方法名   同时也是 调用的接口名
	 * @param paraMap WebService 参数 
	 * @return 返回内容, 为空或异常时返回 null
	 */
	@SuppressWarnings("null")
	public static String toSendBaseService(String webServiceName, String methodName,Map<Object, Object> paraMap) {
		/**
		 * 组装请求地址
		 */
		webServiceName = EmatchBizUtil.WS_BASE_URL + webServiceName;
		// The SOAP action is the service namespace followed by "/" and the method name, while the
		// request object uses the namespace without the trailing slash.
		String namespace = "http://service.ematchws.fennozo.com/" + methodName;
		SoapObject request = new SoapObject("http://service.ematchws.fennozo.com", methodName);
		/**
		 * 组装soapObject对象
		 */
		if(paraMap != null){
			for(Object key:paraMap.keySet()){
				// Null values are sent as "" and all others through toString, so an int like 20
				// goes out as the text "20".
				request.addProperty(key.toString(), paraMap.get(key) == null ? ""
						: paraMap.get(key).toString());
			}
		}
		/**
		 * 创建   SoapSerializationEnvelope对象
		 */
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		/**
		 * 给上面对象赋值
		 */
		envelope.bodyOut = request;
		/**
		 * 初始化方法体  MyAndroidHttpTransport
		 * @param url
		 * @param timeOut
		 */
		MyAndroidHttpTransport aht = new MyAndroidHttpTransport(webServiceName, 30000);
		// With debug on, the ksoap2 transport keeps request and response dumps.
		aht.debug = true;

		String reResult = null;
		try {
			/**
			 * 发出请求
			 */
			aht.call(namespace, envelope);
			/**
			 * 解析返回内容
			 */
			if (envelope.getResponse() != null) {
				Object result = envelope.getResponse();
				// An empty response string is treated like no response, so the caller gets null in
				// both cases.
				if (result != null && (!"".equals(result.toString()))) {
					reResult = result.toString();
				} 
			} else {
				System.err.println("请求响应为空");
			}

		} catch (Exception e) {
			// Any failure, timeout included, is only printed, and the method returns null.
			System.err.println("请求响应超时异常:" + e.toString());
		}
		
		return reResult;
	}
	
	
	/**
	 * 通过BASE64Decoder 解码内容写入文件  并以 uri 形式返回
	 * @param files
	 * @param content
	 * @return
	 */
	public static Uri toGetUri(File files ,String content){
		Uri uri = null;
		 BASE64Decoder decoder = null ;
		 byte[] bytes = null ;
		try {
			// Decoding and writing happen only for non-empty content; with empty content an
			// existing file is still returned as a Uri.
			if (!ValidateUtil.isEmpty(content)) {
				decoder = new BASE64Decoder();
				bytes = decoder.decodeBuffer(content);
				FileUtil.writeBytes(files.getPath(), bytes);
			}
			// If decoding or writing throws, control skips this check and the result stays null.
			if(files.exists()){
				uri = Uri.fromFile(files);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri ;
		
	}
	
	
	/**
	 * 拷贝文件
	 * @param filepathin
	 * @param filepathout
	 * @return
	 */
	public static boolean toNewFile(String filepathin, String filepathout) {
		boolean flag = false;
		try {
			// 构造函数中的参数既可以是File实例也可以是String, 只不过一个是传入文件的绝对路径,一个是传入一个文件路径. 最终都是转成文件输入流
			File filein  = new File(filepathin);  
			File fileou  = new File(filepathout);  
			FileInputStream fis = new FileInputStream(filein);// 输入流
			FileOutputStream fos = new FileOutputStream(fileou);// 输出流
			BufferedInputStream bis = new BufferedInputStream(fis);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// The buffer is sized to the whole input file, which is read with a single read call.
			byte[] b = new byte[(int) filein.length()];// 创建合适的byte[]
			int len = bis.read(b);// 读取内容到byte[], len为实际长度
			if (len != -1) {
				bos.write(b, 0, len);// 实际要写入的数据是byte[0:len]
			}
			// bos wraps fos, and closing fos directly does not empty bos's buffer, so without this
			// flush the copied bytes would never reach the file.
			bos.flush();
			fis.close();
			fos.close();
			// This becomes true only when no exception was thrown while opening, reading or
			// writing.
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
}
