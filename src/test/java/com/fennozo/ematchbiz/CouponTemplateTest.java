/*
 * Covers coupon templates end to end. SelectTemplateActivity lists a business's templates and
 * starts CouponCreate1Activity to create or edit one; the coupon form can also start that list to
 * copy a template into a new coupon. The helpers fill and saveAs drive the two-page form, and a
 * template is saved from the second page once it has a name. A screen started by another is built
 * from the starter's next started intent through next, and results travel back with receiveResult.
 * Outcomes are checked in the templates and coupons rows of backend.store.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fennozo.ematchbiz.util.SystemConfig;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J28 templates from the Account tab (create, edit), and J27 filling a new coupon from one. */
@RunWith(RobolectricTestRunner.class)
public class CouponTemplateTest extends CouponJobsBase {

	/** Fills the form's base page; the rule (if any) goes on the second page. */
	private static void fill(CouponCreate1Activity t, String name, String value, int rule) {
		// Type position 1 shows as a voucher type and is stored as V.
		choose(t, R.id.btCouponType, 1);
		type(t, R.id.etCouponValue, value);
		type(t, R.id.etCouponName, name);
		pickDate(t, R.id.etEffectFrom, day(1));
		pickDate(t, R.id.etEffectTo, day(20));
		type(t, R.id.etTotalNum, "500");
		click(t, R.id.nextBtn);
		// A negative rule skips the usage-rule chooser. Otherwise the chosen rule is confirmed
		// with ok, and its text ends up in the saved detail.
		if (rule >= 0) {
			choose(t, R.id.btUsageRule, rule);
			ok();
		}
	}

	/** The template-name page (the second page's button), then save. */
	private static void saveAs(CouponCreate1Activity t, String tempName) {
		click(t, R.id.saveAsTempBtn);
		// The name page must be showing before the name is typed into it.
		assertTrue(t.findViewById(R.id.templateNameView).isShown());
		type(t, R.id.templateNameEt, tempName);
		clickText(t, "保存模板");
	}

	@Test
	public void createsAndEditsTemplatesFromTheAccountTab() {
		String bid = loggedInBiz("i8_tpl@example.com", "模板店");
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		clickText(account, account.getString(R.string.template_manager));
		// The list is built from the intent the Account tab started. Its controller is kept so
		// that a later pause and resume reload the list.
		ActivityController<SelectTemplateActivity> sc = Robolectric.buildActivity(SelectTemplateActivity.class,
				shadowOf(account).getNextStartedActivity()).setup();
		SelectTemplateActivity s = sc.get();
		waitFor(() -> s.findViewById(R.id.templateList).isShown());
		// A new business has no templates yet.
		assertEquals(0, rows(s, R.id.templateList));

		click(s, R.id.create_template);
		CouponCreate1Activity t = next(s, CouponCreate1Activity.class);
		assertEquals(t.getString(R.string.create_template), text(t, R.id.titleTv));
		fill(t, "满100减20", "20", 1);
		// An empty template name is refused with a toast before anything is sent.
		saveAs(t, "");
		assertEquals("请输入模板名", toast());
		type(t, R.id.templateNameEt, "周末模板");
		clickText(t, "保存模板");
		waitFor(() -> t.getString(R.string.save_template_succ).equals(toast()));
		assertTrue(t.isFinishing());
		// The category code is changed directly in the store, so the edit below must keep it; the
		// saved template still shows 1002.
		backend.store.first("templates", "bid", bid).put("couponCatCode", "1002");

		// Pausing and resuming reload the list, which now shows the saved template.
		sc.pause().resume();
		waitFor(() -> rows(s, R.id.templateList) == 1);
		((ListView) s.findViewById(R.id.templateList)).performItemClick(null, 1, 0);
		// Position 1 opens the template for editing, with its title, coupon name and template name
		// already filled in.
		CouponCreate1Activity e = next(s, CouponCreate1Activity.class);
		assertEquals(e.getString(R.string.mod_template) + " 满100减20 周末模板", text(e, R.id.titleTv) + " "
				+ text(e, R.id.etCouponName) + " " + text(e, R.id.templateNameEt));
		type(e, R.id.etCouponValue, "30");
		click(e, R.id.nextBtn);
		// Saving again under the same name updates the template in place: there is still one row,
		// now with value 30 and the rule from the first save.
		saveAs(e, "周末模板");
		waitFor(e::isFinishing);
		List<Map<String, String>> saved = backend.store.where("templates", "bid", bid);
		assertEquals("1 1002 30 1、不与店内其他优惠同时使用\n", saved.size() + " " + fields(saved.get(0), "couponCatCode", "valueNum", "detail"));

		// another template: a taken name is refused; a new name is added beside the first
		click(s, R.id.create_template);
		CouponCreate1Activity n = next(s, CouponCreate1Activity.class);
		fill(n, "午市套餐券", "10", -1);
		saveAs(n, "周末模板");
		// The refusal of the taken name comes back from the backend, so the test waits for it.
		waitFor(() -> n.getString(R.string.template_is_limited).equals(toast()));
		type(n, R.id.templateNameEt, "午市模板");
		clickText(n, "保存模板");
		waitFor(n::isFinishing);
		sc.pause().resume();
		waitFor(() -> rows(s, R.id.templateList) == 2);

		// markup in the texts is saved as typed
		click(s, R.id.create_template);
		CouponCreate1Activity x = next(s, CouponCreate1Activity.class);
		// The description is typed before fill moves the form on to its second page.
		type(x, R.id.etCouponDesc, "满<100>减20 & 送饮料");
		fill(x, "<VIP>专享券", "5", -1);
		saveAs(x, "符号&模板");
		waitFor(x::isFinishing);
		// Both texts read back exactly as typed, angle brackets and ampersand included.
		assertEquals("<VIP>专享券 满<100>减20 & 送饮料", fields(backend.store.first("templates", "tempName", "符号&模板"), "couponName", "description"));
	}

	@Test
	public void fillsANewCouponFromATemplate() {
		String bid = loggedInBiz("i8_fill@example.com", "套用店");
		// Built with the type extra 10001, the list offers the create button, which the list the
		// coupon form starts below hides.
		SelectTemplateActivity s0 = Robolectric.buildActivity(SelectTemplateActivity.class,
				new Intent().putExtra("type", 10001)).setup().get();
		click(s0, R.id.create_template);
		CouponCreate1Activity t = next(s0, CouponCreate1Activity.class);
		fill(t, "套用来的券", "15", 3);
		saveAs(t, "常用模板");
		waitFor(t::isFinishing);

		// The coupon tab's add button opens the form for a new coupon. toTmpListBtn starts the
		// template list for a result.
		Coupon1Activity tab = Robolectric.buildActivity(Coupon1Activity.class).setup().get();
		clickText(tab, tab.getString(R.string.add));
		CouponCreate1Activity c = next(tab, CouponCreate1Activity.class);
		click(c, R.id.toTmpListBtn);
		Intent pick = shadowOf(c).getNextStartedActivity();
		SelectTemplateActivity s = Robolectric.buildActivity(SelectTemplateActivity.class, pick).setup().get();
		assertEquals(View.GONE, s.findViewById(R.id.create_template).getVisibility());
		waitFor(() -> rows(s, R.id.templateList) == 1);
		((ListView) s.findViewById(R.id.templateList)).performItemClick(null, 1, 0);
		// In this mode, tapping a template finishes the list with a result instead of opening the
		// form.
		assertTrue(s.isFinishing());
		shadowOf(c).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		// The form now holds the template's name, type, value, total and end date.
		assertEquals("套用来的券 代金券 15 500 " + day(20), text(c, R.id.etCouponName) + " " + text(c, R.id.btCouponType) + " "
				+ text(c, R.id.etCouponValue) + " " + text(c, R.id.etTotalNum) + " " + text(c, R.id.etEffectTo));
		// finishBtn1 saves the coupon straight from the copied values.
		click(c, R.id.finishBtn1);
		waitFor(() -> c.getString(R.string.save_coupon_success).equals(dialogMessage()));
		// The text of rule position 3 is stored as the coupon's detail, and the voucher type is
		// stored as V.
		assertEquals("套用来的券 V 15 500 1、仅限堂食\n", fields(backend.store.first("coupons", "bid", bid), "couponName", "couponType",
				"value", "totalNum", "detail"));
	}

	@Test
	public void editsATemplateKeepingItsProduct() {
		String bid = loggedInBiz("i19_tplpro@example.com", "模板产品店");
		String pid = addProduct(bid, "酸菜鱼", 30);
		SelectTemplateActivity s0 = Robolectric.buildActivity(SelectTemplateActivity.class,
				new Intent().putExtra("type", 10001)).setup().get();
		click(s0, R.id.create_template);
		CouponCreate1Activity t = next(s0, CouponCreate1Activity.class);
		fill(t, "鱼券", "8", -1);
		saveAs(t, "鱼模板");
		waitFor(t::isFinishing);
		// A product link is added in the store after saving, and freshApp drops the fetched
		// product names. The form must therefore show the stored name on its own.
		backend.store.first("templates", "bid", bid).putAll(Map.of("pid", pid, "pidName", "酸菜鱼"));
		freshApp(); // the product names not fetched yet

		SelectTemplateActivity s = Robolectric.buildActivity(SelectTemplateActivity.class,
				new Intent().putExtra("type", 10001)).setup().get();
		waitFor(() -> rows(s, R.id.templateList) == 1);
		((ListView) s.findViewById(R.id.templateList)).performItemClick(null, 1, 0);
		CouponCreate1Activity e = next(s, CouponCreate1Activity.class);
		assertEquals("酸菜鱼", text(e, R.id.couponProName));
		// The save waits until the product names have arrived, so it runs with them loaded.
		waitFor(() -> SystemConfig.productNames != null);
		click(e, R.id.nextBtn);
		saveAs(e, "鱼模板");
		waitFor(e::isFinishing);
		// The product link survives the edit.
		assertEquals(pid, backend.store.first("templates", "bid", bid).get("pid"));
	}
}
