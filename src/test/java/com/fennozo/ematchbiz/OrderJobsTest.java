/*
 * Runs the business's order jobs against the in-process back end: listing and filtering,
 * confirming a price, opening orders from a push, shipping and tracking. shop() creates the
 * business, a buyer, a product at 100 and a published 20-off voucher, keeping their ids in the
 * fields. buy() places an order through the service calls, and pay() prices it at 80 and pays it.
 * orders() opens the order list from the service tab. Tests pass each started intent into a newly
 * built activity and check the results both on screen and in backend.store.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import backend.AccountMethods;
import backend.CouponMethods;

import cn.jpush.android.api.JPushInterface;

import com.fennozo.ematchbiz.model.Order;
import com.fennozo.ematchbiz.model.ShoppingCart;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.service.ShoppingService;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J37-J42: the business's orders, from the service tab and from a push. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest extends AppTestBase {

	/**
	 * Set by shop() and read by buy() and pay(), so every test calls shop() first.
	 */
	private String bid, uid, pid, cid;

	@Test
	public void ordersAreFilteredByStatusAndOpenInDetail() throws Exception {
		shop("i9browse@example.com", "13900000094");
		buy();
		// One order is left unpaid and one is paid, so the status filter has something to narrow.
		String paid = pay(buy());
		ActivityController<OrderManagerActivity> manager = orders();
		ListView list = manager.get().findViewById(R.id.orderList);
		// The count is the header plus the two orders.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 2);
		manager.get().findViewById(R.id.selectOrderStatus).performClick();
		// Robolectric's showDialog asks only onCreateDialog(int); the screen builds its dialog in onCreateDialog(int, Bundle)
		AlertDialog statuses = (AlertDialog) manager.get().onCreateDialog(12, null);
		statuses.show();
		// Item 2 of the status dialog keeps only the paid order, leaving the header plus one row.
		statuses.getListView().performItemClick(null, 2, 2);
		assertEquals("待发货", text(manager.get(), R.id.selectOrderStatus));
		waitFor(() -> list.getAdapter().getCount() == 1 + 1);
		// Clicks on the header and footer positions must start nothing; only the order row opens
		// the detail screen.
		list.performItemClick(null, 0, 0); // the refresh header
		list.performItemClick(null, 2, 2); // where the loading footer shows
		assertNull(shadowOf(manager.get()).getNextStartedActivity());
		list.performItemClick(null, 1, 1);
		Activity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				shadowOf(manager.get()).getNextStartedActivity()).setup().get();
		assertEquals(paid, text(detail, R.id.orderNo));
		assertEquals(s(R.string.buyer_paided), text(detail, R.id.orderStatus));
		assertEquals("i9买家", text(detail, R.id.buyerName));
		assertEquals("i9张三", text(detail, R.id.nameText));
		assertEquals("i9路1号", text(detail, R.id.addressText));
		// The buyer's phone is loaded after the screen opens, so it is checked only once the
		// progress bar has gone.
		waitFor(() -> detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("13900000094", text(detail, R.id.buyerPhone));

		statuses.show();
		// Item 3 matches no order here, so the list gives way to the load-failure view with its
		// no-data text.
		statuses.getListView().performItemClick(null, 3, 3);
		waitFor(() -> manager.get().findViewById(R.id.loadingFail).isShown());
		assertEquals("暂无数据", text(manager.get(), R.id.tvLoadFail));
	}

	@Test
	public void confirmingThePriceMovesTheOrderOn() throws Exception {
		shop("i9confirm@example.com", "13900000095");
		String older = buy(), newer = buy();
		ActivityController<OrderManagerActivity> manager = orders();
		ListView list = manager.get().findViewById(R.id.orderList);
		// Waiting for row 1 makes sure both rows have been laid out before they are clicked.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 2 && row(list, 1) != null);
		find(row(list, 0), s(R.string.affirm)).performClick();
		Intent open = shadowOf(manager.get()).getNextStartedActivity();
		// Row 0 holds the newer order, so the list shows newest first.
		assertEquals(newer, open.getStringExtra("oid"));
		Activity consume = Robolectric.buildActivity(OrderConsumeActivity.class, open).setup().get();
		waitFor(() -> newer.equals(text(consume, R.id.order_id)));
		assertEquals("请尽快", text(consume, R.id.order_comment));
		assertEquals("代金券", text(consume, R.id.order_coupon_type));
		// The shown price is the order's 100 less the 20 voucher; typing 90 below gives 90 − 20 =
		// 70.0.
		assertEquals("80.0", text(consume, R.id.order_price_txt));
		((EditText) consume.findViewById(R.id.order_price_ed)).setText("90");
		assertEquals("70.0", text(consume, R.id.order_price_txt));
		click(consume, s(R.string.affirm_price));
		waitFor(consume::isFinishing);
		assertEquals(s(R.string.order_success), toast());
		// The consume screen's result is handed to the list by hand under request code 17; the
		// list then shows the order as waiting for the buyer's payment.
		shadowOf(manager.get()).receiveResult(open, 17, shadowOf(consume).getResultIntent());
		settle(() -> texts(row(list, 0)).contains(s(R.string.wait_buyer_pay)));
		Map<String, String> o = backend.store.get("orders", newer);
		assertEquals(Order.ORDER_STATUS_NEW, o.get("status"));
		// The store keeps the figure after the voucher, 70.0, not the 90 typed.
		assertEquals("70.0", o.get("price"));

		// Position 2 is header + 1, the older order's row.
		list.performItemClick(row(list, 1), 2, 2);
		Activity detail = Robolectric.buildActivity(OrderDetailActivity.class,
				shadowOf(manager.get()).getNextStartedActivity()).setup().get();
		detail.findViewById(R.id.orderDetailBtn1).performClick();
		assertEquals(older, shadowOf(detail).getNextStartedActivity().getStringExtra("oid"));
	}

	@Test
	public void thePriceTakesAPartNumberAndSubmitWaitsForTheOrder() throws Exception {
		shop("i18price@example.com", "13900001801");
		String oid = buy();
		// No order has the id "404", so loading ends in the timed-out toast.
		Activity none = Robolectric.buildActivity(OrderConsumeActivity.class, new Intent().putExtra("oid", "404")).setup().get();
		waitToast(s(R.string.conn_server_timed_out));
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from other threads are collected instead of ending the run; the old handler
		// comes back in finally, and the 500 ms sleep gives the submit's background work time to
		// fail.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			click(none, s(R.string.affirm_price));
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		// Submitting on the screen whose order never loaded must throw on no thread.
		assertEquals(List.of(), crashes);

		Activity consume = Robolectric.buildActivity(OrderConsumeActivity.class, new Intent().putExtra("oid", oid)).setup().get();
		waitFor(() -> oid.equals(text(consume, R.id.order_id)));
		((EditText) consume.findViewById(R.id.order_price_ed)).setText(".");
		// A lone point shows 0.0, and 90 shows 90 − 20 = 70.0, as in the previous test.
		assertEquals("0.0", text(consume, R.id.order_price_txt));
		((EditText) consume.findViewById(R.id.order_price_ed)).setText("90");
		assertEquals("70.0", text(consume, R.id.order_price_txt));
		((EditText) consume.findViewById(R.id.order_price_ed)).setText("");
		click(consume, s(R.string.affirm_price));
		waitFor(consume::isFinishing);
		assertEquals("0.0", backend.store.get("orders", oid).get("price")); // what the screen showed
	}

	@Test
	public void anOrderPushOpensThatOrder() throws Exception {
		shop("i9push@example.com", "13900000096");
		String oid = buy();
		Application app = RuntimeEnvironment.getApplication();
		// An opened-notification broadcast with no extra starts nothing.
		app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName()));
		waitFor(() -> true);
		assertNull(shadowOf(app).getNextStartedActivity());
		Intent open = null;
		// Types 9 and 11 open the consume screen for the order; type 5 and the broken JSON start
		// nothing. The last intent (type 11) is kept for use after the loop.
		for (String extra : new String[] { "{\"type\":5,\"id\":\"" + oid + "\"}", "{type:", "{\"type\":9,\"id\":\"" + oid + "\"}",
				"{\"type\":11,\"id\":\"" + oid + "\"}" }) {
			app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(app.getPackageName())
					.putExtra(JPushInterface.EXTRA_EXTRA, extra));
			waitFor(() -> true);
			open = shadowOf(app).getNextStartedActivity();
			if (extra.contains(":9") || extra.contains(":11")) {
				assertEquals(OrderConsumeActivity.class.getName(), open.getComponent().getClassName());
				assertEquals(oid, open.getStringExtra("oid"));
			} else {
				assertNull(extra, open);
			}
		}
		// Opens the screen from the type 11 push intent and checks it loads that order.
		Activity consume = Robolectric.buildActivity(OrderConsumeActivity.class, open).setup().get();
		waitFor(() -> oid.equals(text(consume, R.id.order_id)));
		assertEquals("i9洗车", text(consume, R.id.order_name));
	}

	@Test
	public void shippingAPaidOrderRecordsTheCarrierAndNumber() throws Exception {
		shop("i9ship@example.com", "13900000097");
		String oid = pay(buy());
		ActivityController<OrderManagerActivity> manager = orders();
		ListView list = manager.get().findViewById(R.id.orderList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 1 && row(list, 0) != null);
		find(row(list, 0), s(R.string.send_ship)).performClick();
		Activity ship = Robolectric.buildActivity(ShipGoodsActivity.class, shadowOf(manager.get()).getNextStartedActivity()).setup().get();
		// Confirming with no carrier only toasts the carrier hint; the number is checked only
		// after a carrier is chosen.
		click(ship, "确认发货");
		assertEquals(s(R.string.shipper_name_hint), toast());

		ship.findViewById(R.id.shipperName).performClick();
		Intent pick = shadowOf(ship).getNextStartedActivity();
		Activity shippers = Robolectric.buildActivity(ShipperNameActivity.class, pick).setup().get();
		ListView names = shippers.findViewById(R.id.lvShipperName);
		waitFor(() -> names.getAdapter() != null);
		((AutoCompleteTextView) shippers.findViewById(R.id.autoComplete)).setText("申通");
		waitFor(() -> names.getAdapter().getCount() == 1);
		names.performItemClick(null, 0, 0);
		assertTrue(shippers.isFinishing());
		shadowOf(ship).receiveResult(pick, Activity.RESULT_OK, shadowOf(shippers).getResultIntent());
		assertEquals("申通快递", text(ship, R.id.shipperName));
		click(ship, "确认发货");
		assertEquals(s(R.string.shipper_no_hint), toast());
		((EditText) ship.findViewById(R.id.shipperNo)).setText("ST0001");
		click(ship, "确认发货");
		waitFor(ship::isFinishing);
		assertEquals(s(R.string.ship_goods_success), toast());

		Map<String, String> o = backend.store.get("orders", oid);
		assertEquals("SHIPPED", o.get("status"));
		// The chosen carrier is stored as shipper id "2".
		assertEquals("2", o.get("shipperid"));
		// Pausing and resuming makes the list reload, after which the row shows the shipped state
		// and the tracking button.
		manager.pause().resume();
		settle(() -> row(list, 0) != null && texts(row(list, 0)).contains(s(R.string.seller_sended)));
		assertTrue(texts(row(list, 0)).contains(s(R.string.express_info)));
	}

	@Test
	public void trackingShowsTheCarriersRecordsAndTheShipmentCanBeCorrected() throws Exception {
		shop("i9track@example.com", "13900000098");
		String oid = pay(buy());
		Order sent = new Order();
		sent.setOid(oid);
		sent.setShipperid(1);
		sent.setShipno("SF1001");
		// The shipment is sent through the service with carrier 1; the store's shipment record is
		// then given three events, one per line as time|message.
		assertEquals("success", ShoppingService.submitShipOrder(ShoppingService.genOrderBaseInfoXml(sent)));
		backend.store.first("shipments", "nu", "SF1001").put("data",
				"2026-03-01 10:00:00|揽件\n2026-03-02 09:00:00|到达\n2026-03-02 18:00:00|派送");
		ActivityController<OrderManagerActivity> manager = orders();
		ListView list = manager.get().findViewById(R.id.orderList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 1 && row(list, 0) != null);
		find(row(list, 0), s(R.string.express_info)).performClick();
		Activity track = Robolectric.buildActivity(ExpressDetailActivity.class,
				shadowOf(manager.get()).getNextStartedActivity()).setup().get();
		ListView events = track.findViewById(R.id.expressList);
		waitFor(() -> events.getVisibility() == View.VISIBLE && row(events, 0) != null);
		// Carrier id 1 is shown by this name and stored as com "shunfeng", as the last check
		// shows.
		assertEquals("顺丰速运", text(track, R.id.tvShipperName));
		assertEquals("SF1001", text(track, R.id.tvShipno));
		waitFor(() -> row(events, 2) != null);
		assertTrue(texts(row(events, 2)).contains("揽件"));
		// newest first: a day's date shows above its first message, also when rows are drawn again out of order
		int[] shown = { View.VISIBLE, View.GONE, View.VISIBLE };
		for (int i = 0; i < 3; i++) {
			assertEquals(i + " laid out", shown[i], row(events, i).findViewById(R.id.context_date).getVisibility());
		}
		for (int i : new int[] { 1, 0, 2, 1 }) {
			// Views are built again without recycling and in mixed order, offset by the header
			// count, so the date's visibility must depend on the row's position, not on the
			// drawing order.
			View again = events.getAdapter().getView(events.getHeaderViewsCount() + i, null, events);
			assertEquals(i + " drawn again", shown[i], again.findViewById(R.id.context_date).getVisibility());
		}

		click(track, "修改物流");
		Activity ship = Robolectric.buildActivity(ShipGoodsActivity.class, shadowOf(track).getNextStartedActivity()).setup().get();
		// The ship screen opens filled in with the current number, so only the number is changed.
		assertEquals("SF1001", text(ship, R.id.shipperNo));
		((EditText) ship.findViewById(R.id.shipperNo)).setText("SF1002");
		click(ship, "确认发货");
		waitFor(ship::isFinishing);
		assertEquals("SF1002", backend.store.get("orders", oid).get("shipno"));
		// Exactly one shipment record exists for the new number under the same carrier.
		assertEquals(1, backend.store.where("shipments", "com", "shunfeng", "nu", "SF1002").size());
	}

	// ---- helpers ----

	/** A logged-in business with a product (100) and a published voucher (20 off), and a buyer. */
	private void shop(String username, String buyer) {
		bid = loggedInBiz(username, "i9订单店");
		uid = AccountMethods.addUser(backend, buyer, "i9买家");
		pid = ProductService.addProduct("<products><product><bid>" + bid + "</bid><productName>i9洗车</productName>"
				+ "<price>100</price><totalNum>10</totalNum></product></products>");
		String res = CouponService.addCoupon("<coupons><coupon><bid>" + bid + "</bid><pid>" + pid + "</pid><couponType>V</couponType>"
				+ "<value>20</value><couponName>i9洗车券</couponName><effectFrom>" + LocalDate.now() + "</effectFrom><effectTo>"
				+ LocalDate.now().plusDays(30) + "</effectTo><totalNum>10</totalNum></coupon></coupons>");
		// The coupon id is the text after the first backtick; with no backtick, indexOf gives −1
		// and the whole reply is taken.
		cid = res.substring(res.indexOf('`') + 1);
		assertEquals("success", CouponService.publishCoupon(cid, 10, 0));
		// Publishing alone is not enough; the back end's review to ACTIVE makes the voucher usable
		// in buy().
		assertTrue(CouponMethods.review(backend, cid, "ACTIVE"));
	}

	/** The buyer puts the product in the cart and orders it with the voucher; returns the oid (NEW_LOCKING). */
	private String buy() {
		ShoppingCart line = new ShoppingCart();
		line.setUid(Integer.parseInt(uid));
		line.setPid(pid);
		line.setQty(1);
		assertEquals("success", ShoppingService.addGoodsToShoppingCart(ShoppingService.genShoppingCartXml(line)));
		// The last cart entry is taken as the line just added, and its scid goes into the order.
		List<ShoppingCart> cart = ShoppingService.getUserShoppingCart(Integer.parseInt(uid));
		String res = ShoppingService.submitConfirmOrder("<orders><order><uid>" + uid + "</uid><recAddr>i9路1号</recAddr>"
				+ "<message>请尽快</message><recName>i9张三</recName><recMobile>13800000009</recMobile><zip>100000</zip><items>"
				+ "<item><scid>" + cart.get(cart.size() - 1).getScid() + "</scid><cid>" + cid + "</cid></item></items></order></orders>");
		// A successful reply has the form success`oid; the message makes a refusal's text visible
		// in the failure.
		assertTrue(res, res.startsWith("success`"));
		return res.substring(res.indexOf('`') + 1);
	}

	/** The business's price (80) and the buyer's payment: the order waits for shipping (PAID). */
	private String pay(String oid) {
		// Sets the price 80 against the original 100, then pays, leaving the order waiting for
		// shipping.
		assertEquals("success", ShoppingService.submitUpdateConfirmOrder(
				"<orders><order><oid>" + oid + "</oid><price>80</price><orgPrice>100</orgPrice></order></orders>"));
		assertEquals("success", ShoppingService.payForOrders(oid));
		return oid;
	}

	/** The shown row of the order at that index (the list has a header row and may scroll past it). */
	private static View row(ListView list, int index) {
		// Child index = header count + index − first visible position; a row scrolled out of view
		// gives null, which is why the waits also check for non-null rows.
		return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
	}

	/** Waits while the main looper's clock moves on, so that changed list rows are laid out again. */
	private static void settle(BooleanSupplier done) {
		waitFor(() -> {
			// Each poll moves the main looper on 20 ms, so delayed layout passes run between
			// checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return done.getAsBoolean();
		});
	}

	/** The order list as opened from the service tab. */
	private ActivityController<OrderManagerActivity> orders() {
		ServiceActivity tab = Robolectric.buildActivity(ServiceActivity.class).setup().get();
		click(tab, s(R.string.order_manager));
		// The list is built from the intent the service tab started, so it gets the same extras a
		// user would.
		return Robolectric.buildActivity(OrderManagerActivity.class, shadowOf(tab).getNextStartedActivity()).setup();
	}
}
