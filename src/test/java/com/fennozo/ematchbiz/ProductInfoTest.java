package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.ProductMethods;

import com.fennozo.ematchbiz.model.Product;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductInfoTest extends ProductTestBase {

	/** Opens the first product of a status tab as a tap on its row does. */
	private static ProductInfoActivity openFromTab(Product1Activity tab, int tabButton, String name) {
		ListView list = (ListView) tab.findViewById(R.id.productList);
		tab.findViewById(tabButton).performClick();
		waitFor(() -> list.isShown() && list.getCount() == 2 && name.equals(((Product) list.getItemAtPosition(1)).getProductName()));
		list.performItemClick(list.getChildAt(1), 1, 0);
		ProductInfoActivity info = next(tab, ProductInfoActivity.class);
		waitFor(() -> name.equals(text(info, R.id.productName1)) && info.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return info;
	}

	private static String buttons(ProductInfoActivity info) {
		return (info.findViewById(R.id.save).isShown() ? "发布 " : "") + (info.findViewById(R.id.modi_info).isShown() ? text(info, R.id.modi_info) : "");
	}

	/** J19, J20, J21: an unpublished product shows its fields, photos and buttons, is edited, then published and reviewed. */
	@Test
	public void viewsEditsAndPublishesAProduct() throws Exception {
		String bid = loggedInBiz("i7info@example.com", "i7详情店");
		String pid = ProductMethods.addProduct(backend, bid, "i7详情商品", "1001", "OPEN");
		String png = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(galleryPicture().getPath()).toPath()));
		ProductMethods.addAlbumPhoto(backend, pid, png);
		ProductMethods.addAlbumPhoto(backend, pid, png);
		ActivityController<Product1Activity> tabController = Robolectric.buildActivity(Product1Activity.class).setup();
		ProductInfoActivity info = openFromTab(tabController.get(), R.id.newBtn, "i7详情商品");

		LocalDate today = LocalDate.now();
		assertEquals(today + " " + today.plusMonths(1) + " 10.0 5 i7详情商品的介绍", String.join(" ", text(info, R.id.effectFrom1),
				text(info, R.id.effectTo1), text(info, R.id.productPrice1), text(info, R.id.productNum1), text(info, R.id.productDesc1)));
		ViewPager pager = (ViewPager) info.findViewById(R.id.photoViewPager);
		waitFor(() -> pager.getAdapter().getCount() == 2);
		assertTrue(info.findViewById(R.id.dot2).isShown() && !info.findViewById(R.id.dot3).isShown());
		assertEquals("发布 修改", buttons(info));

		info.findViewById(R.id.modi_info).performClick();
		ProductAdd1Activity edit = next(info, ProductAdd1Activity.class);
		waitFor(() -> "i7详情商品".equals(text(edit, R.id.etProductName)));
		assertEquals("修改商品|" + today + "|20.0", text(edit, R.id.titleTv) + "|" + text(edit, R.id.effectFrom) + "|" + text(edit, R.id.etServicePrice));
		((EditText) edit.findViewById(R.id.etProductName)).setText("i7详情商品改");
		((EditText) edit.findViewById(R.id.etProductPrice)).setText("15");
		click(edit, "提交");
		waitToast("修改商品成功");
		Map<String, String> p = backend.store.get("products", pid);
		assertEquals("i7详情商品改 15.0 OPEN", p.get("productName") + " " + p.get("price") + " " + p.get("status"));
		assertTrue(info.isFinishing() && edit.isFinishing());
		ProductInfoActivity again = next(edit, ProductInfoActivity.class);
		waitFor(() -> "15.0".equals(text(again, R.id.productPrice1)));

		again.findViewById(R.id.save).performClick();
		waitToast("发布成功，等待系统审核...");
		assertEquals("NEW", p.get("status"));
		assertTrue(again.isFinishing());
		tabController.pause().resume();
		ProductInfoActivity waiting = openFromTab(tabController.get(), R.id.auditBtn, "i7详情商品改");
		assertEquals("", buttons(waiting));

		ProductMethods.review(backend, pid, "ACTIVE");
		ProductInfoActivity online = openFromTab(tabController.get(), R.id.onlineBtn, "i7详情商品改");
		assertEquals("", buttons(online));
	}

	/** J20: an offline product is resubmitted as a new unpublished copy; the old one stays offline. */
	@Test
	public void resubmitsAnOfflineProduct() {
		String bid = loggedInBiz("i7offline@example.com", "i7下线店");
		String pid = ProductMethods.addProduct(backend, bid, "i7下线商品", "1001", "ACTIVE");
		ProductMethods.review(backend, pid, "COMPLETE");
		ActivityController<Product1Activity> tabController = Robolectric.buildActivity(Product1Activity.class).setup();
		ProductInfoActivity info = openFromTab(tabController.get(), R.id.offlineBtn, "i7下线商品");
		assertEquals("重新提交", buttons(info));

		info.findViewById(R.id.modi_info).performClick();
		ProductAdd1Activity copy = next(info, ProductAdd1Activity.class);
		waitFor(() -> "i7下线商品".equals(text(copy, R.id.etProductName)));
		assertEquals("添加商品", text(copy, R.id.titleTv));
		((EditText) copy.findViewById(R.id.etProductDesc)).setText("换了新说明");
		click(copy, "提交");
		waitToast("重新提交产品成功");
		assertTrue(copy.isFinishing() && info.isFinishing());
		List<Map<String, String>> both = backend.store.where("products", "bid", bid, "productName", "i7下线商品");
		assertEquals(2, both.size());
		assertEquals("COMPLETE i7下线商品的介绍", both.get(0).get("status") + " " + both.get(0).get("productDesc"));
		assertEquals("OPEN 换了新说明", both.get(1).get("status") + " " + both.get(1).get("productDesc"));
		tabController.pause().resume();
		ListView list = (ListView) tabController.get().findViewById(R.id.productList);
		waitFor(() -> list.isShown() && list.getCount() == 2 && both.get(1).get("pid").equals(((Product) list.getItemAtPosition(1)).getPid()));
	}
}
