/*
 * Drives the coupon detail screen, the targeting-attribute screen and the publish screen through
 * Robolectric, and checks what each screen shows and what each writes to backend.store. Each test
 * logs a business in and creates coupons through the app's own services, using the base class.
 * Where the screens offer no quick way to set a field, the test edits the stored record directly.
 * It then reads back toasts, started intents and stored records. Each screen is built from the
 * intent the previous screen started, so every step consumes exactly one started intent.
 */
package com.fennozo.ematchbiz;

import static backend.Store.rec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import backend.ProfileMethods;

import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.io.File;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J29 view a coupon, J31 its targeting attributes, J32 publish a quantity. */
@RunWith(RobolectricTestRunner.class)
public class CouponInfoTest extends CouponJobsBase {

	/**
	 * Builds the detail screen for a coupon with the given status extra, then waits until its
	 * progress bar is hidden, which is when loading has finished. The controller is returned so a
	 * caller can drive the screen's lifecycle afterwards.
	 */
	private static ActivityController<CouponInfoActivity> info(String cid, String status) {
		ActivityController<CouponInfoActivity> c = Robolectric.buildActivity(CouponInfoActivity.class,
				new Intent().putExtra("cid", cid).putExtra("status", status)).setup();
		waitFor(() -> !c.get().findViewById(R.id.progressBar).isShown());
		return c;
	}

	@Test
	public void showsACouponWithItsPhotoPager() {
		String bid = loggedInBiz("i8_view@example.com", "查看店");
		String cid = addCoupon(bid, "火锅代金券", 10);
		// The category, detail and product are set straight in the stored record. The product name
		// and the category then appear among the detail fields checked below.
		coupon(cid, "couponCat", "1003", "detail", "1、仅限堂食\n", "pid", addProduct(bid, "鸳鸯锅底", 40));
		byte[] picture = png(Color.RED);
		// This sets the coupon's main photo, which the big-picture action later copies to a file.
		// The pager's album stays empty.
		ProfileMethods.setMainPhoto(backend, "CBP", cid, Base64.getEncoder().encodeToString(picture));
		Coupon1Activity tab = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		// newBtn switches the tab to the unpublished coupons, and this coupon is the only one.
		click(tab, R.id.newBtn);
		// Position 0 of this list is the header, so the coupon's row, clicked next, is at position
		// 1.
		waitFor(() -> rows(tab, R.id.couponList) == 1 && tab.findViewById(R.id.couponList).isShown());
		((ListView) tab.findViewById(R.id.couponList)).performItemClick(null, 1, 0);
		CouponInfoActivity a = next(tab, CouponInfoActivity.class);
		ViewPager pager = (ViewPager) a.findViewById(R.id.photoViewPager);
		waitFor(() -> !a.findViewById(R.id.progressBar).isShown());
		// The values addCoupon set appear here as display labels: voucher type, value 5, the end
		// date thirty days on, total 10, UNTAKE, BOTH and isBook N.
		assertEquals("代金券 火锅 鸳鸯锅底 火锅代金券 5 " + day(30) + " 10 无需领取 使用或分享 否",
				String.join(" ", text(a, R.id.tvCouponType), text(a, R.id.tvCouponCat), text(a, R.id.tvProdName),
						text(a, R.id.tvCouponName), text(a, R.id.tvCouponValue), text(a, R.id.tvEffectTo), text(a, R.id.tvTotalNum),
						text(a, R.id.takeType), text(a, R.id.useType), text(a, R.id.tvIsBook)));
		// The screen appends the per-person and per-use limits to the stored detail, numbering on
		// from its one numbered line. eachUsed -1 shows as unlimited and onceUsed 1 as one coupon.
		assertEquals("1、仅限堂食\n2、每人限用：不限\n3、每次限用：1张", text(a, R.id.tvUsageRule));
		assertTrue(a.findViewById(R.id.save).isShown() && a.findViewById(R.id.modi_info).isShown());
		// no photo yet: the pager shows the default picture, and a tap on it opens the album
		assertEquals(1, pager.getAdapter().getCount());
		pager.getChildAt(0).performClick();
		Intent album = shadowOf(a).getNextStartedActivity();
		// The class name and the cid are joined so one assertion checks both the target screen and
		// the coupon it is opened for.
		assertEquals(CouponPhotosActivity.class.getName() + cid, album.getComponent().getClassName() + album.getStringExtra("cid"));
		// 查看大图 opens a copy of the coupon's picture once it has arrived
		waitFor(() -> ReflectionHelpers.getField(a, "uri") != null);
		clickText(a, "查看大图");
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " image/*", view.getAction() + " " + view.getType());
		// Equal lengths show that the viewed file holds the bytes given to setMainPhoto.
		assertEquals(picture.length, new File(view.getData().getPath()).length());

		// Once the coupon is published and reviewed to ACTIVE, its detail screen offers neither
		// publishing nor editing.
		CouponInfoActivity online = info(online(cid, 3), "ACTIVE").get();
		assertTrue(!online.findViewById(R.id.save).isShown() && !online.findViewById(R.id.modi_info).isShown());
	}

	@Test
	public void setsTargetingAttributes() {
		String bid = loggedInBiz("i8_attr@example.com", "对象店");
		String cid = addCoupon(bid, "会员专享", 10);
		CouponInfoActivity a = info(cid, "OPEN").get();
		// Choosing the target audience starts the attribute screen, which is then built from that
		// very intent.
		clickText(a, "发放对象");
		Intent asked = shadowOf(a).getNextStartedActivity();
		CouponAttrActivity attr = Robolectric.buildActivity(CouponAttrActivity.class, asked).setup().get();
		waitFor(() -> !attr.findViewById(R.id.progressBar).isShown());
		// Item 2 of each chooser is stored as the codes C2 and S2 respectively. AgeLevel is left
		// unchosen.
		choose(attr, R.id.etCarLevel1, 2);
		choose(attr, R.id.etGenderPref1, 2);
		clickText(attr, "保存");
		waitFor(() -> attr.getString(R.string.modify_pro_att_success).equals(toast()));
		// Saving closes both the attribute screen and the detail screen behind it, and the
		// attribute screen starts a screen for the same coupon.
		assertTrue(attr.isFinishing() && a.isFinishing());
		assertEquals(cid, shadowOf(attr).getNextStartedActivity().getStringExtra("cid"));
		assertEquals("C2 S2 ", fields(backend.store.first("couponattrs", "cid", cid, "attrType", "CarLevel"), "attrValue") + " "
				+ fields(backend.store.first("couponattrs", "cid", cid, "attrType", "GenderPref"), "attrValue") + " "
				+ fields(backend.store.first("couponattrs", "cid", cid, "attrType", "AgeLevel"), "attrValue"));

		// Reopening with the same intent reloads the stored codes and shows their labels.
		CouponAttrActivity again = Robolectric.buildActivity(CouponAttrActivity.class, asked).setup().get();
		waitFor(() -> !again.findViewById(R.id.progressBar).isShown());
		assertEquals("经济型车 女性 ", text(again, R.id.etCarLevel1) + " " + text(again, R.id.etGenderPref1) + " " + text(again, R.id.etAgeLevel1));
	}

	@Test
	public void refusesToPublishUntilTheBusinessCanPublish() {
		String bid = loggedInBiz("i8_pubcheck@example.com", "检查店");
		String cid = addCoupon(bid, "待发放券", 10);
		// Each business status is refused with its own message. A new detail screen is built each
		// time, so it reads the status just stored. After the loop the status stays Y, so only the
		// missing location still blocks publishing.
		String[] states = { "N", "A", "Y" };
		int[] refusals = { R.string.biz_has_no_active, R.string.biz_is_auditing, R.string.biz_has_no_loc };
		for (int i = 0; i < states.length; i++) {
			backend.store.get("biz", bid).put("status", states[i]);
			click(info(cid, "OPEN").get(), R.id.save);
			assertEquals(s(refusals[i]), toast());
		}
		// With a location added the business passes, so now the coupon's dates decide. A coupon
		// that ended two days ago is refused as expired.
		backend.store.insert("bizlocs", rec("bid", bid, "locAddr", "人民路1号"));
		coupon(cid, "effectFrom", day(-20), "effectTo", day(-2));
		click(info(cid, "OPEN").get(), R.id.save);
		assertEquals(s(R.string.coupon_is_expiry2), toast());

		// A coupon ending today still counts as valid, and the publish screen receives its name
		// and total.
		coupon(cid, "effectTo", day(0));
		CouponInfoActivity ok = info(cid, "OPEN").get();
		click(ok, R.id.save);
		Intent publish = shadowOf(ok).getNextStartedActivity();
		assertEquals(CouponPublishActivity.class.getName() + " 待发放券 10", publish.getComponent().getClassName() + " "
				+ publish.getStringExtra("couponName") + " " + publish.getIntExtra("totalNum", 0));
	}

	@Test
	public void publishesAQuantityAndTheListShowsIt() {
		String bid = loggedInBiz("i8_publish@example.com", "发放店");
		backend.store.insert("bizlocs", rec("bid", bid, "locAddr", "人民路2号"));
		String cid = addCoupon(bid, "蛋糕券", 10);
		// A product stock of 6, lower than the coupon's total of 10, gives the publish screen a
		// second limit to check.
		coupon(cid, "pid", addProduct(bid, "限量蛋糕", 6), "takeType", "TAKE");
		// The tab is built first so it can be resumed after publishing and show the coupon's new
		// state.
		ActivityController<Coupon1Activity> tab = Robolectric.buildActivity(Coupon1Activity.class).setup();
		ActivityController<CouponInfoActivity> infoC = info(cid, "OPEN");
		click(infoC.get(), R.id.save);
		CouponPublishActivity p = next(infoC.get(), CouponPublishActivity.class);
		EditText n = (EditText) p.findViewById(R.id.etPublishNum);
		// Both the reserve and the default quantity start at the total of 10 before anything is
		// published.
		waitFor(() -> "10".equals(text(p, R.id.tvReserveNum2)) && "10".equals(n.getText().toString()));
		// An empty quantity is refused as no quantity. 11 is refused as more than the reserve of
		// 10, and 7 as more than the product's stock of 6.
		String[] asks = { "", "11", "7" };
		String[] refusals = { p.getString(R.string.has_no_coupon_num), p.getString(R.string.public_num) + "10张",
				p.getString(R.string.alert_mesg_public_num) + "6" };
		for (int i = 0; i < asks.length; i++) {
			n.setText(asks[i]);
			clickText(p, "发放");
			assertEquals(refusals[i], toast());
		}
		// 5 passes both limits. The coupon becomes NEW with 10 - 5 = 5 left in reserve, and one
		// notice is recorded for it.
		n.setText("5");
		clickText(p, "发放");
		waitFor(() -> p.getString(R.string.pub_cou_success).equals(toast()));
		assertTrue(p.isFinishing());
		assertEquals("NEW 5", fields(coupon(cid), "status", "reserveNum"));
		assertEquals(1, backend.store.where("notices", "cid", cid).size());

		// back through the detail screen to the coupons tab: the coupon waits for review, 5 published
		infoC.pause().resume().pause().stop().destroy();
		tab.pause().resume();
		Coupon1Activity list = tab.get();
		waitFor(() -> rows(list, R.id.couponList) == 1 && list.findViewById(R.id.couponList).isShown());
		Coupon row = (Coupon) ((ListView) list.findViewById(R.id.couponList)).getItemAtPosition(1);
		// The published count is total minus reserve: 10 - 5 = 5.
		assertEquals("NEW 5", Coupon1Activity.status + " " + (row.getTotalNum() - row.getReserveNum()));

		// A coupon with a total of 0 leaves nothing in reserve, so publishing is refused with its
		// own message.
		CouponPublishActivity none = Robolectric.buildActivity(CouponPublishActivity.class,
				new Intent().putExtra("cid", addCoupon(bid, "零张券", 0)).putExtra("pid", "0")).setup().get();
		waitFor(() -> "0".equals(text(none, R.id.tvReserveNum2)));
		clickText(none, "发放");
		assertEquals(none.getString(R.string.has_no_public_coupon), toast());
	}

	@Test
	public void numbersRulesAfterTenAndUnnumberedDetail() {
		String bid = loggedInBiz("i19_rules@example.com", "规则店");
		// Ten numbered lines, each ending in a newline, so the screen's appended limits continue
		// as 11 and 12.
		StringBuilder ten = new StringBuilder();
		for (int i = 1; i <= 10; i++) {
			ten.append(i).append("、规则").append(i).append("\n");
		}
		String many = addCoupon(bid, "十条规则券", 10);
		coupon(many, "detail", ten.toString());
		assertTrue(text(info(many, "OPEN").get(), R.id.tvUsageRule).endsWith("规则10\n11、每人限用：不限\n12、每次限用：1张"));
		String plain = addCoupon(bid, "无编号券", 10);
		// When the detail has no numbered lines, the limits start again at 1 and follow the text
		// with no newline between them.
		coupon(plain, "detail", "仅限堂食");
		assertEquals("仅限堂食1、每人限用：不限\n2、每次限用：1张", text(info(plain, "OPEN").get(), R.id.tvUsageRule));
	}

	@Test
	public void loadsWhenThePhotoListFails() {
		String cid = addCoupon(loggedInBiz("i19_nophotos@example.com", "无图店"), "无图券", 10);
		// The photo list call answers null, and the screen must still show the coupon's fields.
		answering("PhotoWebService", "getPhotosById", real -> p -> null, () -> {
			CouponInfoActivity a = info(cid, "OPEN").get();
			assertEquals("无图券", text(a, R.id.tvCouponName));
		});
	}

	@Test
	public void showsTheCouponWhenACategoryGroupFails() {
		String cid = addCoupon(loggedInBiz("i19_nocats@example.com", "缺类别店"), "缺类别券", 10);
		// Only the category group with keyCode 15 answers null. Every other call goes to the real
		// method.
		answering("MasterWebService", "getSonMastersByKeyCode", real -> p -> "15".equals(p.get("keyCode")) ? null
				: real.call(p), () -> {
			CouponInfoActivity a = info(cid, "OPEN").get();
			waitFor(() -> "缺类别券".equals(text(a, R.id.tvCouponName)));
		});
		assertEquals(null, SystemConfig.mastersList); // fetched whole again by the next screen that needs it
	}

	@Test
	public void retriesAFailedPublishWithTheLoadedReserve() {
		String cid = addCoupon(loggedInBiz("i19_retry@example.com", "重试店"), "重试券", 10);
		CouponPublishActivity p = Robolectric.buildActivity(CouponPublishActivity.class,
				new Intent().putExtra("cid", cid).putExtra("pid", "0").putExtra("totalNum", 10)).setup().get();
		waitFor(() -> "10".equals(text(p, R.id.tvReserveNum2)));
		((EditText) p.findViewById(R.id.etPublishNum)).setText("8");
		// The refused publish must leave the reserve at 10, so the retry of 8 leaves 10 - 8 = 2.
		coupon(cid, "status", "COMPLETE"); // the back end refuses this one
		clickText(p, "发放");
		waitFor(() -> p.getString(R.string.pub_cou_fail).equals(toast()));
		coupon(cid, "status", "OPEN");
		clickText(p, "发放");
		waitFor(() -> p.getString(R.string.pub_cou_success).equals(toast()));
		assertEquals("NEW 2", fields(coupon(cid), "status", "reserveNum"));
	}
}
