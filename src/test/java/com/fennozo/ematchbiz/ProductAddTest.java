package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import backend.ProductMethods;

import com.fennozo.ematchbiz.model.Master;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
public class ProductAddTest extends ProductTestBase {

	private static void type(ProductAdd1Activity add, int id, String text) {
		((EditText) add.findViewById(id)).setText(text);
	}

	private String submitAndToast(ProductAdd1Activity add) {
		int shown = ShadowToast.shownToastCount();
		click(add, "提交");
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		return ShadowToast.getTextOfLatestToast();
	}

	/** J18: added from the products tab with a category and dates picked; photos offered at once; the tab reloads. */
	@Test
	public void addsAProductThenOffersPhotos() {
		String bid = loggedInBiz("i7add@example.com", "i7添加店");
		ActivityController<Product1Activity> tabController = Robolectric.buildActivity(Product1Activity.class).setup();
		Product1Activity tab = tabController.get();
		click(tab, "添加");
		ProductAdd1Activity add = next(tab, ProductAdd1Activity.class);

		add.findViewById(R.id.btServiceCat).performClick();
		CouponCatActivity cat = next(add, CouponCatActivity.class);
		ListView cats = (ListView) cat.findViewById(R.id.lvCouponCatList);
		waitFor(() -> cats.getAdapter() != null);
		for (int row = 0; row < cats.getCount(); row++) {
			if ("1002".equals(((Master) cats.getItemAtPosition(row)).getKeyCode())) {
				cats.performItemClick(null, row, row);
			}
		}
		shadowOf(add).receiveResult(cat.getIntent(), shadowOf(cat).getResultCode(), shadowOf(cat).getResultIntent());
		assertEquals("西餐", text(add, R.id.btServiceCat));

		type(add, R.id.etProductName, "i7牛排套餐");
		pickDate(add.findViewById(R.id.effectFrom), 2030, 3, 5);
		pickDate(add.findViewById(R.id.effectTo), 2030, 4, 5);
		type(add, R.id.etProductPrice, "88");
		type(add, R.id.etServicePrice, "99");
		type(add, R.id.etProductNum, "6");
		type(add, R.id.etProductDesc, "两人份");
		click(add, "提交");
		waitFor(() -> latestAlert() != null && latestAlert().isShowing() && "添加商品成功".equals(shadowOf(latestAlert()).getMessage().toString()));

		Map<String, String> p = backend.store.first("products", "bid", bid, "productName", "i7牛排套餐");
		assertEquals("OPEN|1002|2030-03-05 00:00:00|2030-04-05 00:00:00|88.0|99.0|6|两人份", String.join("|", p.get("status"), p.get("productCat"),
				p.get("effectFrom"), p.get("effectTo"), p.get("price"), p.get("maxPrice"), p.get("totalNum"), p.get("productDesc")));
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(add.isFinishing());
		Intent photos = shadowOf(add).getNextStartedActivity();
		assertEquals(ProductPhotosActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(p.get("pid"), photos.getStringExtra("pid"));

		tabController.pause().resume();
		ListView list = (ListView) tab.findViewById(R.id.productList);
		waitFor(() -> list.isShown() && list.getCount() == 2 && "i7牛排套餐".equals(
				((com.fennozo.ematchbiz.model.Product) list.getItemAtPosition(1)).getProductName()));
	}

	/** J18 errors, in the code's order; a taken name; then photos left for later. */
	@Test
	public void refusesIncompleteProductsAndTakenNames() {
		String bid = loggedInBiz("i7addbad@example.com", "i7校验店");
		ProductMethods.addProduct(backend, bid, "i7重名", "1001", "OPEN");
		ProductAdd1Activity add = Robolectric.buildActivity(ProductAdd1Activity.class).setup().get();
		assertEquals("请输入商品名称", submitAndToast(add));
		type(add, R.id.etProductName, "i7重名");
		assertEquals("请选择有效日期", submitAndToast(add));
		add.findViewById(R.id.effectTo).performClick();
		assertEquals("请选择有效日期", ShadowToast.getTextOfLatestToast());
		assertNull(latestAlert());
		pickDate(add.findViewById(R.id.effectFrom), 2030, 3, 5);
		pickDate(add.findViewById(R.id.effectTo), 2030, 3, 1);
		assertEquals("请输入正确的价格", submitAndToast(add));
		type(add, R.id.etProductPrice, "30");
		type(add, R.id.etServicePrice, "20");
		assertEquals("商品价格不能高于服务最高价格", submitAndToast(add));
		type(add, R.id.etProductPrice, "20");
		assertEquals("结束日期不能早于开始日期", submitAndToast(add));

		pickDate(add.findViewById(R.id.effectTo), 2030, 3, 5);
		click(add, "提交");
		waitToast("商品名称已存在");
		assertEquals(1, backend.store.where("products", "bid", bid).size());

		type(add, R.id.etProductName, "i7不重名");
		click(add, "提交");
		waitFor(() -> latestAlert() != null && latestAlert().isShowing());
		click(latestAlert().getWindow().getDecorView(), "下次再说");
		idle();
		assertTrue(add.isFinishing());
		assertNull(shadowOf(add).getNextStartedActivity());
		assertEquals(2, backend.store.where("products", "bid", bid).size());
	}
}
