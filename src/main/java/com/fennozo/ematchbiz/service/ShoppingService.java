/*
 * Wraps a remote shopping web service, translating between the app's cart, order and shipper
 * models and the XML strings that service exchanges. Each request method puts the user's auth
 * token from AuthManager plus its own arguments into a map from BaseService.getMap and sends it
 * under WEB_SERVICE_NAME with the operation name. The reply string is then either returned
 * unchanged or handed to a private pull-parser method that builds model objects. The gen...Xml
 * methods go the other way, concatenating model fields into XML text. The coupon helpers turn a
 * one-letter coupon type into display text.
 */
package com.fennozo.ematchbiz.service;

import android.util.Log;
import android.util.Xml;

import com.fennozo.ematchbiz.model.Order;
import com.fennozo.ematchbiz.model.OrderItem;
import com.fennozo.ematchbiz.model.ReceiveAddress;
import com.fennozo.ematchbiz.model.Shipper;
import com.fennozo.ematchbiz.model.ShoppingCart;
import com.fennozo.ematchbiz.util.AuthManager;
import com.fennozo.ematchbiz.util.StringUtils;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ShoppingService {
	
	/**
	 * Service name sent with every request in this class; only the operation name and the map
	 * contents differ between calls.
	 */
	private static final String WEB_SERVICE_NAME = "ShoppingWebService";
	
	// 用户获取购物车列表
	public static List<ShoppingCart> getUserShoppingCart(int uid) {
		// The reply is fed to an XML pull parser despite the variable's name. Callers get null
		// when no reply arrives, and a possibly empty list when a reply was parsed, so the two
		// cases stay distinguishable.
		List<ShoppingCart> list = null;
		String methodName = "getUserShoppingCart";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("uid", uid);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			list = getUserShoppingCartFromXml(jsonString);
		}
		return list;
	}
	
	// 用户获取购物车数量
	public static String getUserShoppingCartNum(int uid) {
		String num = null;
		String methodName = "getUserShoppingCartNum";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("uid", uid);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			// The reply is returned as text without number parsing, so a count such as "3" reaches
			// the caller as the string "3".
			num = jsonString;
		}
		return num;
	}
		
	/**
	 * The xml argument goes into the map untouched; the service's reply string is returned, or
	 * null if there was none.
	 */
	public static String addGoodsToShoppingCart(String xml) {
		String json = null;
		String methodName = "addGoodsToShoppingCart";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("xml", xml);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	/**
	 * Identifies the cart entry to remove by its scid string, the same id the cart parser reads
	 * from the scid element.
	 */
	public static String delShoppingCartGoods(String scid) {
		String json = null;
		String methodName = "delShoppingCartGoods";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("scid", scid);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	/**
	 * Builds one ShoppingCart per cart element. A cart start tag creates a fresh object, each
	 * recognised child tag sets one field on the most recent cart, and the cart end tag appends
	 * it. Child tags are therefore only meaningful inside a cart element. Any exception, such as
	 * malformed XML or a non-numeric value, stops parsing, and the list holds only the carts
	 * already closed.
	 */
	private static List<ShoppingCart> getUserShoppingCartFromXml(String xml){
		List<ShoppingCart> list = new ArrayList<ShoppingCart>();
		ShoppingCart cart = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			// The reply string is turned into a stream and read with the encoding given as UTF-8.
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = pullParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("cart".equals(pullParser.getName())) {
						cart = new ShoppingCart();
					}
					if ("scid".equals(pullParser.getName())) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the next() at the bottom of the loop moves past that element rather
						// than seeing its text separately.
						cart.setScid(pullParser.nextText());					}
					if ("bid".equals(pullParser.getName())) {
						// Integer.valueOf throws NumberFormatException on non-numeric or empty
						// text; the catch below then ends the whole parse.
						cart.setBid(Integer.valueOf(pullParser.nextText()));
					}
					if ("uid".equals(pullParser.getName())) {
						cart.setUid(Integer.valueOf(pullParser.nextText()));					}
					if ("pid".equals(pullParser.getName())) {
						cart.setPid(pullParser.nextText());					}
					if ("qty".equals(pullParser.getName())) {
						cart.setQty(Integer.valueOf(pullParser.nextText()));					}
					if ("bizName".equals(pullParser.getName())) {
						cart.setBizName(pullParser.nextText());					}
					if ("proName".equals(pullParser.getName())) {
						cart.setProName(pullParser.nextText());					}
					if ("price".equals(pullParser.getName())) {
						cart.setPrice(Float.valueOf(pullParser.nextText()));					}
							
					break;
				case XmlPullParser.END_TAG:
					if ("cart".equals(pullParser.getName())) {
						// A cart is added only when its end tag is reached, so a cart element cut
						// off before closing is not returned.
						list.add(cart);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			// The exception is printed and swallowed; the caller sees a normal return with
			// whatever was parsed so far.
			e.printStackTrace();
		}
		return list;
		
	}
	
	//多条购物车信息的xml
	public static String genShoppingCartsXml(List<ShoppingCart> shoppingCarts){
		// Example: one cart with uid 5, pid "P1", bid 2, qty 3 and price 9.5 yields the
		// declaration followed by
		// <carts><cart><uid>5</uid><pid>P1</pid><bid>2</bid><qty>3</qty><price>9.5</price></cart></carts>.
		// An empty list yields just <carts></carts>. scid, bizName and proName are not written.
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<carts>");
		for(ShoppingCart cart : shoppingCarts){
			xmlBuff.append("<cart>");
			xmlBuff.append("<uid>" + cart.getUid() + "</uid>");
			xmlBuff.append("<pid>" + cart.getPid() + "</pid>");
			xmlBuff.append("<bid>" + cart.getBid() + "</bid>");
			xmlBuff.append("<qty>" + cart.getQty() + "</qty>");
			xmlBuff.append("<price>" + cart.getPrice() + "</price>");
			xmlBuff.append("</cart>");
		}
		xmlBuff.append("</carts>");
		// Prints the finished document to standard output before returning it.
		System.out.println("xml==" + xmlBuff.toString());
		return xmlBuff.toString();
	}
	
	//生成单条购物车信息的xml
	public static String genShoppingCartXml(ShoppingCart shoppingCart){
		// Same layout as genShoppingCartsXml for a single cart; a null cart still yields a carts
		// root with no children.
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<carts>");
		if(shoppingCart!=null){
			xmlBuff.append("<cart>");
			xmlBuff.append("<uid>" + shoppingCart.getUid() + "</uid>");
			xmlBuff.append("<pid>" + shoppingCart.getPid() + "</pid>");
			xmlBuff.append("<bid>" + shoppingCart.getBid() + "</bid>");
			xmlBuff.append("<qty>" + shoppingCart.getQty() + "</qty>");
			xmlBuff.append("<price>" + shoppingCart.getPrice() + "</price>");
			xmlBuff.append("</cart>");
		}
		xmlBuff.append("</carts>");
		return xmlBuff.toString();
	}
	
	/**
	 * Writes each order with its header fields and a nested items block. getOrderItems must return
	 * a list for every order, since the inner loop iterates it directly.
	 */
	public static String genOrderListXml(List<Order> orders){
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<orders>");
		for(Order o : orders){
			xmlBuff.append("<order>");
			xmlBuff.append("<oid>" + o.getOid() + "</oid>");
			xmlBuff.append("<uid>" + o.getUid() + "</uid>");
			xmlBuff.append("<bid>" + o.getBid() + "</bid>");
			xmlBuff.append("<price>" + o.getPrice() + "</price>");
			xmlBuff.append("<orgPrice>" + o.getOrgPrice() + "</orgPrice>");
			xmlBuff.append("<recid>" + o.getRecid() + "</recid>");
			// recAddr is the one field here passed through escapeXml. When it is null, escapeXml
			// returns null and string concatenation writes the text "null" into the element.
			xmlBuff.append("<recAddr>" + escapeXml(o.getRecAddr()) + "</recAddr>");
			xmlBuff.append("<items>");
			for(OrderItem item : o.getOrderItems()){
				xmlBuff.append("<item>");
				// The item's oid is copied from its parent order, not read from the item, so every
				// item carries its order's id.
				xmlBuff.append("<oid>" + o.getOid() + "</oid>");
				xmlBuff.append("<scid>" + item.getScid() + "</scid>");
				xmlBuff.append("<pid>" + item.getPid() + "</pid>");
				xmlBuff.append("<cid>" + item.getCid() + "</cid>");
				xmlBuff.append("<qty>" + item.getQty() + "</qty>");
				xmlBuff.append("<proPrice>" + item.getProPrice() + "</proPrice>");
				xmlBuff.append("</item>");
			}
			xmlBuff.append("</items>");
			xmlBuff.append("</order>");
		}
		xmlBuff.append("</orders>");
		System.out.println("xml==" + xmlBuff.toString());
		return xmlBuff.toString();
	}
	
	public static String genNewOrderid(){
		String json = null;
		String methodName = "genNewOrderid";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	//提交订单确认数据
	public static String submitConfirmOrder(String xml){
		String json = null;
		String methodName = "submitConfirmOrder";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("xml", xml);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	//提交修改订单数据
	public static String submitUpdateConfirmOrder(String xml){
		String json = null;
		String methodName = "submitUpdateConfirmOrder";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("xml", xml);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	//确认收货
	public static String confirmReceiveGoods(String xml){
		String json = null;
		String methodName = "confirmReceiveGoods";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("xml", xml);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	//提交订单发货信息
	public static String submitShipOrder(String xml){
		String json = null;
		String methodName = "submitShipOrder";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("xml", xml);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	/**
	 * Writes a single order using the same orders/order wrapper as genOrderListXml, but with only
	 * the shipping fields oid, shipperid, shipno and shipPrice. shipno is escaped, the numeric
	 * fields are not. o must be non-null.
	 */
	public static String genOrderBaseInfoXml(Order o){
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<orders>");
			xmlBuff.append("<order>");
			xmlBuff.append("<oid>" + o.getOid() + "</oid>");
			xmlBuff.append("<shipperid>" + o.getShipperid() + "</shipperid>");
			xmlBuff.append("<shipno>" + escapeXml(o.getShipno()) + "</shipno>");
			xmlBuff.append("<shipPrice>" + o.getShipPrice()+ "</shipPrice>");
			xmlBuff.append("</order>");
		xmlBuff.append("</orders>");
		System.out.println("xml==" + xmlBuff.toString());
		return xmlBuff.toString();
	}
	
	//付款
	public static String payForOrders(String orderno){
		String json = null;
		String methodName = "payForOrders";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("orderno", orderno);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	
	/**
	 * uid and status travel as strings, while currentPage and pageSize go into the map as ints. A
	 * null reply gives null, and a parsed reply gives a possibly empty list.
	 */
	public static List<Order> getUserOrderList(String uid , String status ,int currentPage ,int pageSize) {
		List<Order> orderList = null;
		String methodName = "getUserOrderList";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("uid", uid);
		map.put("status",status);
		map.put("currentPage",currentPage);
		map.put("pageSize",pageSize);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (jsonString != null) {
			orderList = getUserOrderListFromXml(jsonString);
		}
		return orderList;
	}
	
	public static List<Order> getBusinessOrderList(String bid , String status ,int currentPage ,int pageSize) {

		List<Order> orderList = null;
		String methodName = "getBusinessOrderList";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		map.put("status", status);
		map.put("currentPage", currentPage);
		map.put("pageSize",pageSize);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if (jsonString != null) {
			System.out.println(jsonString);
			// Business order replies are parsed with the same method as user order replies, so
			// both must use the same order element layout.
			orderList = getUserOrderListFromXml(jsonString);
		}
		return orderList;
	}
	
	/**
	 * Builds an Order per order element, together with its item list and receive address. An order
	 * start tag creates the Order and a new item list. Items and an address found inside it are
	 * collected, and the order end tag attaches both and appends the order. Header fields come
	 * from element text via nextText, while items and the address come from tag attributes.
	 * Parsing stops at the first exception, keeping the orders already closed.
	 */
	private static List<Order> getUserOrderListFromXml(String xml){
		List<Order> list = new ArrayList<Order>();
		Order order = null;
		List<OrderItem> itemList = null;
		ReceiveAddress receiverAddress = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = pullParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("order".equals(pullParser.getName())) {
						order = new Order();
						itemList = new ArrayList<OrderItem>();
					}
					if ("oid".equals(pullParser.getName())) {
						order.setOid(pullParser.nextText());
					}
					if ("uid".equals(pullParser.getName())) {
						order.setUid(Integer.valueOf(pullParser.nextText()));					}
					if ("bid".equals(pullParser.getName())) {
						order.setBid(Integer.valueOf(pullParser.nextText()));				}
					if ("shipperid".equals(pullParser.getName())) {
						order.setShipperid(Integer.valueOf(pullParser.nextText()));			
					}
					
					if ("userMobile".equals(pullParser.getName())) {
						order.setUserMobile(pullParser.nextText());		
					}
					if ("bizName".equals(pullParser.getName())) {
						order.setBizName(pullParser.nextText());				}
					if ("userName".equals(pullParser.getName())) {
						order.setUserName(pullParser.nextText());	
							}
					if ("status".equals(pullParser.getName())) {
						order.setStatus(pullParser.nextText());				}
					if ("recid".equals(pullParser.getName())) {
						order.setRecid(pullParser.nextText());				}
					if ("recAddr".equals(pullParser.getName())) {
						order.setRecAddr(pullParser.nextText());				}
					if ("shipno".equals(pullParser.getName())) {
						order.setShipno(pullParser.nextText());				}
					if ("orderDate".equals(pullParser.getName())) {
						order.setOrderDate(pullParser.nextText());				}
					if ("payDate".equals(pullParser.getName())) {
						order.setPayDate(pullParser.nextText());				}
					if ("shipDate".equals(pullParser.getName())) {
						order.setShipDate(pullParser.nextText());				}
					if ("receiveDate".equals(pullParser.getName())) {
						order.setReceiveDate(pullParser.nextText());				}
					if ("completeTime".equals(pullParser.getName())) {
						order.setCompleteTime(pullParser.nextText());				}
					if ("price".equals(pullParser.getName())) {
						order.setPrice(Float.valueOf(pullParser.nextText()));				}
					
					if ("item".equals(pullParser.getName())) {
						OrderItem orderItem = new OrderItem();
						// The first four item attributes are read by position: 0 pid, 1 qty, 2
						// proPrice, 3 proName. The service must emit them in that order, while the
						// coupon attributes are looked up by name.
						orderItem.setPid(pullParser.getAttributeValue(0));
						orderItem.setQty(Integer.valueOf(pullParser.getAttributeValue(1)));
						orderItem.setProPrice(Float.valueOf(pullParser.getAttributeValue(2)));
						orderItem.setProName(pullParser.getAttributeValue(3));
						// getAttributeValue with a name returns null when the attribute is absent,
						// so cid and the coupon name and type may be null.
						orderItem.setCid(pullParser.getAttributeValue(null, "cid"));
						orderItem.setCouponName(pullParser.getAttributeValue(null, "couponName"));
						orderItem.setCouponType(pullParser.getAttributeValue(null, "couponType"));
						// couponValue goes through StringToFloat, so a missing or non-numeric
						// value becomes 0.0 instead of aborting the parse.
						orderItem.setCouponValue(StringToFloat(pullParser.getAttributeValue(null, "couponValue")));
						itemList.add(orderItem);
					}
					if ("address".equals(pullParser.getName())) {
						receiverAddress = new ReceiveAddress();
						// The address attributes are also positional: 0 name, 1 mobile, 2 zip.
						receiverAddress.setName(pullParser.getAttributeValue(0));
						receiverAddress.setMobile(pullParser.getAttributeValue(1));
						receiverAddress.setZip(pullParser.getAttributeValue(2));
					}
					
					break;
				case XmlPullParser.END_TAG:
					if ("order".equals(pullParser.getName())) {
						// Attaching happens at the end tag so that items and the address appearing
						// anywhere inside the order element are included.
						order.setOrderItems(itemList);
						order.setReceiveAddress(receiverAddress);
						list.add(order);
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
		
	}
	
	/**
	 * The count is returned as the reply string, filtered by uid and status on the service side.
	 */
	public static String getUserOrderNum(String uid, String status) {
		String json = null;
		String methodName = "getUserOrderNum";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("uid", uid);
		map.put("status", status);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	/**
	 * Business counterpart of getUserOrderNum, keyed by bid instead of uid.
	 */
	public static String getBusinessOrderNum(String bid, String status) {
		String json = null;
		String methodName = "getBusinessOrderNum";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("bid", bid);
		map.put("status", status);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			json = jsonString;
		}
		return json;
	}
	
	/**
	 * The reply is parsed into one Shipper; null means either no reply or no shipper element in
	 * it.
	 */
	public static Shipper getShipperById(int shipperid) {
		Shipper shipper = null;
		String methodName = "getShipperById";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("shipperid", shipperid);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			shipper = getShipperByIdFromXml(jsonString);
		}
		return shipper;
	}
	
	public static Order getUserOrderListByOid(String oid) {
		Order order = null;
		String methodName = "getUserOrderListByOid";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		map.put("oid", oid);
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		// String.valueOf lets a null reply be logged as the text "null" instead of failing.
		Log.i("getUserOrderListByOid", String.valueOf(jsonString));
		if(jsonString != null){
			System.out.println("+++++++++++res+++++"+jsonString);
			order = getOrderByOidFromXml(jsonString);
		}
		return order;
	}
	
	/**
	 * Parses a single order's detail. Each order start tag replaces the current Order, so with
	 * several order elements only the last is returned, and with none the result is null. Items
	 * are appended straight to the list created at the order tag, reading all attributes by name.
	 * Unlike the list parser, couponValue goes through Float.parseFloat, so it must be present and
	 * numeric or the parse ends with the order as built so far.
	 */
	private static Order getOrderByOidFromXml(String xml){
		Order order = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = pullParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("order".equals(pullParser.getName())) {
						order = new Order();
						order.setOrderItems(new ArrayList<OrderItem>());
					}
					if ("oid".equals(pullParser.getName())) {
						order.setOid(pullParser.nextText());
					}
					if ("uid".equals(pullParser.getName())) {
						order.setUid(Integer.parseInt(pullParser.nextText()));					}
					if ("bid".equals(pullParser.getName())) {
						order.setBid(Integer.parseInt(pullParser.nextText()));				}
					if ("status".equals(pullParser.getName())) {
						order.setStatus(pullParser.nextText());
					}	
					if ("price".equals(pullParser.getName())) {
						order.setPrice(Float.parseFloat(pullParser.nextText()));
					}		
					if ("recid".equals(pullParser.getName())) {
						order.setRecid(pullParser.nextText());
					}	
					if ("shipperid".equals(pullParser.getName())) {
						order.setShipperid(Integer.parseInt(pullParser.nextText()));			
					}
					if ("recAddr".equals(pullParser.getName())) {
						order.setRecAddr(pullParser.nextText());			
					}
					if ("orderDate".equals(pullParser.getName())) {
						order.setOrderDate(pullParser.nextText());
					}	
					if ("message".equals(pullParser.getName())) {
						order.setMessage(pullParser.nextText());
					}	if ("payDate".equals(pullParser.getName())) {
						order.setPayDate(pullParser.nextText());
					}	if ("shipDate".equals(pullParser.getName())) {
						order.setShipDate(pullParser.nextText());
					}	if ("receiveDate".equals(pullParser.getName())) {
						order.setReceiveDate(pullParser.nextText());
					}	if ("completeTime".equals(pullParser.getName())) {
						order.setCompleteTime(pullParser.nextText());
					}
					if ("shipno".equals(pullParser.getName())) {
						order.setShipno(pullParser.nextText());
					}	
					if ("userName".equals(pullParser.getName())) {
						order.setUserName(pullParser.nextText());
					}
					if ("bizName".equals(pullParser.getName())) {
						order.setBizName(pullParser.nextText());
					}	
					if("item".equals(pullParser.getName())){
						OrderItem orderItem = new OrderItem();
						orderItem.setPid(pullParser.getAttributeValue(null,"pid"));
						orderItem.setQty(Integer.parseInt(pullParser.getAttributeValue(null,"qty")));
						orderItem.setProPrice(Float.parseFloat(pullParser.getAttributeValue(null,"proPrice")));
						orderItem.setProName(pullParser.getAttributeValue(null,"proName"));
						orderItem.setCid(pullParser.getAttributeValue(null,"cid"));
						orderItem.setCouponName(pullParser.getAttributeValue(null,"couponName"));
						orderItem.setCouponType(pullParser.getAttributeValue(null,"couponType"));
						orderItem.setCouponValue(Float.parseFloat(pullParser.getAttributeValue(null,"couponValue")));
						order.getOrderItems().add(orderItem);
						
					}
					break;
				case XmlPullParser.END_TAG:
						if ("shipper".equals(pullParser.getName())) {
						
					
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return order;
		
	}
	
	/**
	 * Returns the Shipper from the last shipper element seen, or null when none appears. Child
	 * tags must follow a shipper start tag, since they write into the current object.
	 */
	private static Shipper getShipperByIdFromXml(String xml){
		Shipper shipper = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = pullParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("shipper".equals(pullParser.getName())) {
						shipper = new Shipper();
					}
					if ("shipperid".equals(pullParser.getName())) {
						shipper.setShipperid(Integer.valueOf(pullParser.nextText()));
					}
					if ("shipperName".equals(pullParser.getName())) {
						shipper.setShipperName(pullParser.nextText());		
					}
					if ("shipperCode".equals(pullParser.getName())) {
						shipper.setShipperCode(pullParser.nextText());		
					}
					break;
				case XmlPullParser.END_TAG:
						if ("shipper".equals(pullParser.getName())) {
						
					
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shipper;
		
	}
	
	//得到所有物流服务商
	public static List<Shipper> getAllShipper(){
		List<Shipper> shipperList = null;
		String methodName = "getAllShipper";
		Map<Object, Object> map = BaseService.getMap();
		map.put("token", AuthManager.getUserAuthToken());
		String jsonString = BaseService.toSendBaseService(WEB_SERVICE_NAME, methodName, map);
		if(jsonString != null){
			shipperList = getAllShipperFromXml(jsonString);
		}
		return shipperList;
	}
	
	/**
	 * Same pattern as the cart parser: a shipper start tag creates the object, its child tags fill
	 * it, and the shipper end tag appends it. An exception ends parsing with the shippers already
	 * closed.
	 */
	private static List<Shipper> getAllShipperFromXml(String xml){
		List<Shipper> list = new ArrayList<Shipper>();
		Shipper shipper = null;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(StringUtils.String2InputStream(xml), "UTF-8");
			int event = pullParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("shipper".equals(pullParser.getName())) {
						shipper = new Shipper();
					}
					if ("shipperid".equals(pullParser.getName())) {
						shipper.setShipperid(Integer.valueOf(pullParser.nextText()));
					}
					if ("shipperName".equals(pullParser.getName())) {
						shipper.setShipperName(pullParser.nextText());		
					}
					if ("shipperCode".equals(pullParser.getName())) {
						shipper.setShipperCode(pullParser.nextText());		
					}
					break;
				case XmlPullParser.END_TAG:
						if ("shipper".equals(pullParser.getName())) {
						list.add(shipper);
					
					}
					break;
				}
				event = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
		
	}
	
	/**
	 * Maps the coupon type letter to its label: D discount coupon, V cash voucher, F free coupon,
	 * and any other letter the exchange coupon label. type must be non-null, since equals is
	 * called on it.
	 */
	public static String getCouponTypeStr(String type){
		String str = "";
		if(type.equals("D")){
			str = "折扣券";
		}else if(type.equals("V")){
			str = "代金券";
		}else if(type.equals("F")){
			str = "免费券";
		}else {
			str = "换购券";
		}
		return str;
	}
	
	/**
	 * D multiplies by ten and appends the discount suffix, so 0.5 becomes "5.0折". V prefixes a
	 * minus, so 20 becomes "-20.0", and F and E print the plain value. Any other letter yields an
	 * empty string, unlike getCouponTypeStr, which labels every unknown letter as an exchange
	 * coupon.
	 */
	public static String getCouponValuestr(String type,float value){
		String str = "";
		if(type.equals("D")){
			str = value*10 + "折";
		}else if(type.equals("V")){
			str = "-"+value;
		}else if(type.equals("F")){
			str = value +"";
		}else if(type.equals("E")){
			str = value +"";
		}
		return str;
	}
	
	/**
	 * Lenient float conversion: text that ValidateUtil.isEmpty reports as empty, and any text
	 * Float.parseFloat rejects, both give 0.0f, while "12.5" gives 12.5.
	 */
	private static float StringToFloat(String str){
		float value = 0.0f;
		if(ValidateUtil.isEmpty(str)){
			value = 0.0f;
		}else{
			try{
				value = Float.parseFloat(str);
			}catch (Exception e) {
				value = 0.0f;
			}
			
		}
		return value;
	}
	
	// 转义xml文本中的特殊字符，null原样返回
	private static String escapeXml(String text){
		if(text == null){
			return null;
		}
		// The ampersand must be replaced first. Otherwise the & produced for "<" would be escaped
		// again, turning "<" into "&amp;lt;". Quotes are left alone, which is enough for element
		// text, the only place this is used.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
