package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J28 templates from the Account tab (create, edit), and J27 filling a new coupon from one. */
@RunWith(RobolectricTestRunner.class)
public class CouponTemplateTest extends CouponJobsBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static CouponCreate1Activity open(Activity from) {
		return Robolectric.buildActivity(CouponCreate1Activity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** The template form: its base page, then the template-name page, then save. */
	private static void saveTemplate(CouponCreate1Activity t, String tempName) {
		t.findViewById(R.id.nextBtn).performClick();
		t.findViewById(R.id.saveAsTempBtn).performClick();
		assertEquals(View.VISIBLE, t.findViewById(R.id.templateNameView).getVisibility());
		type(t, R.id.templateNameEt, tempName);
		clickText(t, "保存模板");
	}

	private static void fill(CouponCreate1Activity t, String name, String value) {
		t.findViewById(R.id.btCouponType).performClick();
		chooseItem(1);
		type(t, R.id.etCouponValue, value);
		type(t, R.id.etCouponName, name);
		pickDate(t, R.id.etEffectFrom, day(1));
		pickDate(t, R.id.etEffectTo, day(20));
		type(t, R.id.etTotalNum, "500");
	}

	@Test
	public void createsAndEditsTemplatesFromTheAccountTab() {
		String bid = loggedInBiz("i8_tpl@example.com", "模板店");
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		clickText(account, account.getString(R.string.template_manager));
		Intent manage = shadowOf(account).getNextStartedActivity();
		assertEquals(10001, manage.getIntExtra("type", 0));
		ActivityController<SelectTemplateActivity> sc = Robolectric.buildActivity(SelectTemplateActivity.class, manage).setup();
		SelectTemplateActivity s = sc.get();
		waitFor(() -> s.findViewById(R.id.templateList).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(s, R.id.templateList));

		s.findViewById(R.id.create_template).performClick();
		CouponCreate1Activity t = open(s);
		assertEquals(t.getString(R.string.create_template), text(t, R.id.titleTv));
		fill(t, "满100减20", "20");
		t.findViewById(R.id.btUsageRule).performClick();
		chooseItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		saveTemplate(t, "");
		assertEquals("请输入模板名", toast());
		type(t, R.id.templateNameEt, "周末模板");
		clickText(t, "保存模板");
		waitFor(() -> t.getString(R.string.save_template_succ).equals(toast()));
		assertTrue(t.isFinishing());

		sc.pause().resume();
		waitFor(() -> rows(s, R.id.templateList) == 1);
		ListView list = (ListView) s.findViewById(R.id.templateList);
		list.performItemClick(null, 1, 0);
		CouponCreate1Activity e = open(s);
		assertEquals(e.getString(R.string.mod_template), text(e, R.id.titleTv));
		assertEquals("满100减20", text(e, R.id.etCouponName));
		assertEquals("周末模板", text(e, R.id.templateNameEt));
		type(e, R.id.etCouponValue, "30");
		saveTemplate(e, "周末模板");
		waitFor(() -> e.isFinishing());
		List<Map<String, String>> saved = backend.store.where("templates", "bid", bid);
		assertEquals(1, saved.size());
		assertEquals("30 1、不与店内其他优惠同时使用\n", saved.get(0).get("valueNum") + " " + saved.get(0).get("detail"));

		// a second template: a taken name is refused, a new one is added beside the first
		s.findViewById(R.id.create_template).performClick();
		CouponCreate1Activity n = open(s);
		fill(n, "午市套餐券", "10");
		saveTemplate(n, "周末模板");
		waitFor(() -> n.getString(R.string.template_is_limited).equals(toast()));
		type(n, R.id.templateNameEt, "午市模板");
		clickText(n, "保存模板");
		waitFor(() -> n.isFinishing());
		assertEquals(2, backend.store.where("templates", "bid", bid).size());
		sc.pause().resume();
		waitFor(() -> rows(s, R.id.templateList) == 2);
	}

	@Test
	public void fillsANewCouponFromATemplate() {
		String bid = loggedInBiz("i8_fill@example.com", "套用店");
		SelectTemplateActivity s0 = Robolectric.buildActivity(SelectTemplateActivity.class,
				new Intent().putExtra("type", 10001)).setup().get();
		s0.findViewById(R.id.create_template).performClick();
		CouponCreate1Activity t = open(s0);
		fill(t, "套用来的券", "15");
		t.findViewById(R.id.btUsageRule).performClick();
		chooseItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		saveTemplate(t, "常用模板");
		waitFor(() -> t.isFinishing());

		Coupon1Activity tab = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		clickText(tab, tab.getString(R.string.add));
		CouponCreate1Activity c = open(tab);
		c.findViewById(R.id.toTmpListBtn).performClick();
		Intent pick = shadowOf(c).getNextStartedActivity();
		assertEquals(10000, pick.getIntExtra("type", 0));
		SelectTemplateActivity s = Robolectric.buildActivity(SelectTemplateActivity.class, pick).setup().get();
		assertEquals(View.GONE, s.findViewById(R.id.create_template).getVisibility());
		waitFor(() -> rows(s, R.id.templateList) == 1);
		((ListView) s.findViewById(R.id.templateList)).performItemClick(null, 1, 0);
		assertTrue(s.isFinishing());
		shadowOf(c).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("套用来的券 代金券 15 500 " + day(20), text(c, R.id.etCouponName) + " " + text(c, R.id.btCouponType) + " "
				+ text(c, R.id.etCouponValue) + " " + text(c, R.id.etTotalNum) + " " + text(c, R.id.etEffectTo));
		assertEquals(View.GONE, c.findViewById(R.id.saveAsTempBtn).getVisibility());
		c.findViewById(R.id.finishBtn1).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& c.getString(R.string.save_coupon_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		Map<String, String> coupon = backend.store.first("coupons", "bid", bid);
		assertEquals("套用来的券 V 15 500 1、仅限堂食\n", coupon.get("couponName") + " " + coupon.get("couponType") + " "
				+ coupon.get("value") + " " + coupon.get("totalNum") + " " + coupon.get("detail"));
	}
}
