package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import backend.ProductMethods;
import backend.ProfileMethods;

import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.util.EmatchBizUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The product screens nothing starts, on the same back-end methods as the live ones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductOrphanScreensTest extends ProductTestBase {

	/** ProductActivity: every product of the business, then one category; delete by long press. */
	@Test
	public void listsByCategoryAndDeletes() {
		String bid = loggedInBiz("i7cats@example.com", "i7分类店");
		ProductMethods.addProduct(backend, bid, "i7火锅", "1003", "ACTIVE");
		String film = ProductMethods.addProduct(backend, bid, "i7电影", "1102", "OPEN");
		ProductActivity a = Robolectric.buildActivity(ProductActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.productList);
		waitFor(() -> list.isShown() && list.getCount() == 3);

		a.findViewById(R.id.selectCat).performClick();
		shadowOf(latestAlert()).clickOnItem(2);
		waitFor(() -> list.getCount() == 2 && "i7电影".equals(((Product) list.getItemAtPosition(1)).getProductName()));
		assertEquals("休闲娱乐", text(a, R.id.selectCat));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		shadowOf(latestAlert()).clickOnItem(0);
		waitToast("删除成功");
		assertEquals(null, backend.store.get("products", film));
		assertEquals(1, list.getCount());
	}

	/** ProductAddActivity: a photo is required; the cropped photo becomes the product's main picture. */
	@Test
	public void addsAProductWithItsPhoto() throws Exception {
		String bid = loggedInBiz("i7addphoto@example.com", "i7带图店");
		ProductAddActivity add = Robolectric.buildActivity(ProductAddActivity.class).setup().get();
		click(add, "保存");
		assertEquals("请先添加商品图片", ShadowToast.getTextOfLatestToast());

		add.findViewById(R.id.productImage).performClick();
		shadowOf(latestAlert()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
		ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap cropped = Bitmap.createBitmap(390, 260, Bitmap.Config.ARGB_8888);
		shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		click(add, "保存");
		assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast());

		((EditText) add.findViewById(R.id.etProductName)).setText("i7带图商品");
		pickDate(add.findViewById(R.id.effectFrom), 2030, 5, 1);
		pickDate(add.findViewById(R.id.effectTo), 2030, 6, 1);
		click(add, "保存");
		waitToast("添加商品成功");
		assertTrue(add.isFinishing());
		Map<String, String> p = backend.store.first("products", "bid", bid, "productName", "i7带图商品");
		assertEquals("OPEN 2030-05-01 00:00:00", p.get("status") + " " + p.get("effectFrom"));
		assertNotNull(ProfileMethods.mainPhoto(backend, "PBP", p.get("pid")));
	}

	/** ProductInfo1Activity shows the product page; ProductModiActivity changes the product and its picture. */
	@Test
	public void showsTheProductPageThenModifiesIt() throws Exception {
		ProductInfoActivity.instance = null; // a fresh start: no detail screen was opened before
		String bid = loggedInBiz("i7page@example.com", "i7页面店");
		String pid = ProductMethods.addProduct(backend, bid, "i7页面商品", "1001", "OPEN");
		String png = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(galleryPicture().getPath()).toPath()));
		ProfileMethods.setMainPhoto(backend, "PBP", pid, png);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ProductInfo1Activity.class).putExtra("pid", pid);
		ProductInfo1Activity page = Robolectric.buildActivity(ProductInfo1Activity.class, in).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(EmatchBizUtil.HOST + "EmatchService/model/default.jsp?pid=" + pid, shadowOf(web).getLastLoadedUrl());

		click(page, "属性");
		assertEquals(pid, next(page, ProductAttrActivity.class).getIntent().getStringExtra("pid"));
		click(page, "修改");
		ProductModiActivity modi = next(page, ProductModiActivity.class);
		waitFor(() -> modi.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("i7页面商品", text(modi, R.id.etProductName2));
		assertNotNull(((ImageView) modi.findViewById(R.id.productImage2)).getDrawable());
		((EditText) modi.findViewById(R.id.etProductName2)).setText("i7页面商品改");
		((EditText) modi.findViewById(R.id.etProductNum2)).setText("9");
		click(modi, "保存");
		waitToast("修改商品成功");
		Map<String, String> p = backend.store.get("products", pid);
		assertEquals("i7页面商品改 9", p.get("productName") + " " + p.get("totalNum"));
		assertTrue(modi.isFinishing() && page.isFinishing());
		assertEquals(pid, next(modi, ProductInfoActivity.class).getIntent().getStringExtra("pid"));
	}
}
