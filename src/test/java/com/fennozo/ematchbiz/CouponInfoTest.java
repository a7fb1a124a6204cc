package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.CouponMethods;

import com.fennozo.ematchbiz.model.Coupon;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static backend.Store.rec;

/** J29 view a coupon, J31 its targeting attributes, J32 publish a quantity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CouponJobsBase.DialogArgsActivity.class)
public class CouponInfoTest extends CouponJobsBase {

	private CouponInfoActivity info(String cid, String status) {
		CouponInfoActivity a = Robolectric.buildActivity(CouponInfoActivity.class,
				new Intent().putExtra("cid", cid).putExtra("status", status)).setup().get();
		waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return a;
	}

	@Test
	public void showsACouponWithItsPhotoPager() {
		String bid = loggedInBiz("i8_view@example.com", "查看店");
		String pid = addProduct(bid, "鸳鸯锅底", 40);
		String cid = addCoupon(bid, "火锅代金券", 10, pid, "UNTAKE");
		backend.store.get("coupons", cid).putAll(rec("couponCat", "1003", "detail", "1、仅限堂食\n"));
		addAlbumPhoto(bid, cid, Color.RED);
		addAlbumPhoto(bid, cid, Color.BLUE);
		Coupon1Activity tab = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		tab.findViewById(R.id.newBtn).performClick();
		ListView rows = (ListView) tab.findViewById(R.id.couponList);
		waitFor(() -> rows(tab, R.id.couponList) == 1 && rows.getVisibility() == View.VISIBLE);
		rows.performItemClick(null, 1, 0);
		Intent open = shadowOf(tab).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("needPublish", false));
		CouponInfoActivity a = Robolectric.buildActivity(CouponInfoActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.photoViewPager);
		waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE && pager.getAdapter() != null
				&& pager.getAdapter().getCount() == 2);
		assertEquals("代金券 火锅 鸳鸯锅底 火锅代金券 5 " + day(30) + " 10 无需领取 使用或分享 否",
				String.join(" ", text(a, R.id.tvCouponType), text(a, R.id.tvCouponCat), text(a, R.id.tvProdName),
						text(a, R.id.tvCouponName), text(a, R.id.tvCouponValue), text(a, R.id.tvEffectTo), text(a, R.id.tvTotalNum),
						text(a, R.id.takeType), text(a, R.id.useType), text(a, R.id.tvIsBook)));
		assertEquals("1、仅限堂食\n2、每人限用：不限\n3、每次限用：1张", text(a, R.id.tvUsageRule));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dot2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.dot3).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.save).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.modi_info).getVisibility());
		pager.getChildAt(0).performClick();
		Intent photos = shadowOf(a).getNextStartedActivity();
		assertEquals(CouponPhotosActivity.class.getName() + " " + cid, photos.getComponent().getClassName() + " " + photos.getStringExtra("cid"));

		CouponInfoActivity online = info(online(cid, 3), "ACTIVE");
		assertEquals(View.GONE, online.findViewById(R.id.save).getVisibility());
		assertEquals(View.GONE, online.findViewById(R.id.modi_info).getVisibility());
	}

	@Test
	public void setsTargetingAttributes() {
		String bid = loggedInBiz("i8_attr@example.com", "对象店");
		String cid = addCoupon(bid, "会员专享", 10, "0", "UNTAKE");
		CouponInfoActivity a = info(cid, "OPEN");
		clickText(a, "发放对象");
		Intent asked = shadowOf(a).getNextStartedActivity();
		CouponAttrActivity attr = Robolectric.buildActivity(CouponAttrActivity.class, asked).setup().get();
		attr.findViewById(R.id.etCarLevel1).performClick();
		assertEquals(attr.getString(R.string.data_not_load_finish), toast());
		waitFor(() -> attr.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		attr.findViewById(R.id.etCarLevel1).performClick();
		chooseItem(2);
		attr.findViewById(R.id.etGenderPref1).performClick();
		chooseItem(2);
		assertEquals("经济型车 女性", text(attr, R.id.etCarLevel1) + " " + text(attr, R.id.etGenderPref1));
		clickText(attr, "保存");
		waitFor(() -> attr.getString(R.string.modify_pro_att_success).equals(toast()));
		assertTrue(attr.isFinishing() && a.isFinishing());
		assertEquals(CouponInfoActivity.class.getName(), shadowOf(attr).getNextStartedActivity().getComponent().getClassName());
		assertEquals("C2", backend.store.first("couponattrs", "cid", cid, "attrType", "CarLevel").get("attrValue"));
		assertEquals("S2", backend.store.first("couponattrs", "cid", cid, "attrType", "GenderPref").get("attrValue"));
		assertEquals("", backend.store.first("couponattrs", "cid", cid, "attrType", "AgeLevel").get("attrValue"));

		CouponAttrActivity again = Robolectric.buildActivity(CouponAttrActivity.class, asked).setup().get();
		waitFor(() -> again.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("经济型车 女性 ", text(again, R.id.etCarLevel1) + " " + text(again, R.id.etGenderPref1) + " " + text(again, R.id.etAgeLevel1));
	}

	@Test
	public void refusesToPublishUntilTheBusinessCanPublish() {
		String bid = loggedInBiz("i8_pubcheck@example.com", "检查店");
		String cid = addCoupon(bid, "待发放券", 10, "0", "UNTAKE");
		Map<String, String> biz = backend.store.get("biz", bid);
		String[] states = { "N", "A", "Y" };
		int[] refusals = { R.string.biz_has_no_active, R.string.biz_is_auditing, R.string.biz_has_no_loc };
		for (int i = 0; i < states.length; i++) {
			biz.put("status", states[i]);
			CouponInfoActivity a = info(cid, "OPEN");
			a.findViewById(R.id.save).performClick();
			assertEquals(a.getString(refusals[i]), toast());
		}
		backend.store.insert("bizlocs", rec("bid", bid, "locAddr", "人民路1号"));
		backend.store.get("coupons", cid).putAll(rec("effectFrom", day(-20), "effectTo", day(-2)));
		CouponInfoActivity expired = info(cid, "OPEN");
		expired.findViewById(R.id.save).performClick();
		assertEquals(expired.getString(R.string.coupon_is_expiry2), toast());

		backend.store.get("coupons", cid).put("effectTo", day(0));
		CouponInfoActivity ok = info(cid, "OPEN");
		ok.findViewById(R.id.save).performClick();
		Intent publish = shadowOf(ok).getNextStartedActivity();
		assertEquals(CouponPublishActivity.class.getName() + " 待发放券 10", publish.getComponent().getClassName() + " "
				+ publish.getStringExtra("couponName") + " " + publish.getIntExtra("totalNum", 0));
	}

	@Test
	public void publishesAQuantityAndTheListShowsIt() {
		String bid = loggedInBiz("i8_publish@example.com", "发放店");
		backend.store.insert("bizlocs", rec("bid", bid, "locAddr", "人民路2号"));
		String pid = addProduct(bid, "限量蛋糕", 6);
		String cid = addCoupon(bid, "蛋糕券", 10, pid, "TAKE");
		ActivityController<Coupon1Activity> tabC = Robolectric.buildActivity(Coupon1Activity.class).setup();
		Coupon1Activity tab = tabC.get();
		ActivityController<CouponInfoActivity> infoC = Robolectric.buildActivity(CouponInfoActivity.class,
				new Intent().putExtra("cid", cid).putExtra("status", "OPEN").putExtra("needPublish", true)).setup();
		CouponInfoActivity a = infoC.get();
		waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		a.findViewById(R.id.save).performClick();
		CouponPublishActivity p = Robolectric.buildActivity(CouponPublishActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		EditText n = (EditText) p.findViewById(R.id.etPublishNum);
		waitFor(() -> "10".equals(text(p, R.id.tvReserveNum2)));
		assertEquals("10", n.getText().toString());
		String[][] cases = { { "", p.getString(R.string.has_no_coupon_num) }, { "11", p.getString(R.string.public_num) + "10张" },
				{ "7", p.getString(R.string.alert_mesg_public_num) + "6" } };
		for (String[] c : cases) {
			n.setText(c[0]);
			clickText(p, "发放");
			assertEquals(c[1], toast());
		}
		n.setText("5");
		clickText(p, "发放");
		waitFor(() -> p.getString(R.string.pub_cou_success).equals(toast()));
		assertTrue(p.isFinishing());
		Map<String, String> c = backend.store.get("coupons", cid);
		assertEquals("NEW 5", c.get("status") + " " + c.get("reserveNum"));
		assertEquals(1, backend.store.where("notices", "cid", cid).size());

		// back on the coupons tab, the coupon waits for review with 5 published
		infoC.pause().resume();
		infoC.pause().stop().destroy();
		tabC.pause().resume();
		ListView rows = (ListView) tab.findViewById(R.id.couponList);
		waitFor(() -> rows(tab, R.id.couponList) == 1 && rows.getVisibility() == View.VISIBLE);
		assertEquals("NEW", Coupon1Activity.status);
		assertTrue(((Coupon) rows.getItemAtPosition(1)).getTotalNum() - ((Coupon) rows.getItemAtPosition(1)).getReserveNum() == 5);

		// nothing left to publish
		String empty = addCoupon(bid, "零张券", 0, "0", "UNTAKE");
		CouponPublishActivity none = Robolectric.buildActivity(CouponPublishActivity.class,
				new Intent().putExtra("cid", empty).putExtra("pid", "0")).setup().get();
		waitFor(() -> "0".equals(text(none, R.id.tvReserveNum2)));
		clickText(none, "发放");
		assertEquals(none.getString(R.string.has_no_public_coupon), toast());
		CouponMethods.review(backend, cid, "ACTIVE");
	}
}
