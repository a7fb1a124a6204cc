package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import backend.ProductMethods;

import com.fennozo.ematchbiz.service.UploadService;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ProductPhotosTest extends ProductTestBase {

	private ProductInfoActivity openInfo(String pid) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ProductInfoActivity.class).putExtra("pid", pid)
				.putExtra("status", "OPEN").putExtra("needPublish", true);
		ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, in).setup().get();
		waitLoaded(info);
		return info;
	}

	private static void waitLoaded(ProductInfoActivity info) {
		waitFor(() -> info.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	private int album(String pid) {
		return backend.store.where("photos", "kind", "PPS", "owner", pid).size();
	}

	/** J22 then J23: target attributes saved, then a photo added from the album through the crop screen. */
	@Test
	public void setsAttributesThenAddsAPhoto() throws Exception {
		String bid = loggedInBiz("i7photo@example.com", "i7相册店");
		String pid = ProductMethods.addProduct(backend, bid, "i7属性商品", "1001", "OPEN");
		ProductInfoActivity info = openInfo(pid);

		click(info, "产品属性");
		ProductAttrActivity attr = next(info, ProductAttrActivity.class);
		waitFor(() -> attr.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		attr.findViewById(R.id.etCarLevel).performClick();
		shadowOf(latestAlert()).clickOnItem(2);
		attr.findViewById(R.id.etGenderPref).performClick();
		shadowOf(latestAlert()).clickOnItem(2);
		click(attr, "保存");
		waitToast("保存属性成功");
		assertEquals("C2", backend.store.first("productAttrs", "pid", pid, "attrType", "CarLevel").get("attrValue"));
		assertEquals("S2", backend.store.first("productAttrs", "pid", pid, "attrType", "GenderPref").get("attrValue"));

		ProductInfoActivity info2 = next(attr, ProductInfoActivity.class);
		waitLoaded(info2);
		click(info2, "产品属性");
		ProductAttrActivity again = next(info2, ProductAttrActivity.class);
		waitFor(() -> "经济型车".equals(text(again, R.id.etCarLevel)) && "女性".equals(text(again, R.id.etGenderPref)));

		click(info2, "编辑图片");
		ProductPhotosActivity photos = next(info2, ProductPhotosActivity.class);
		waitFor(() -> photos.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		click(photos, "添加照片");
		shadowOf(latestAlert()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(photos).getNextStartedActivityForResult();
		shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
		CropImgActivity crop = next(photos, CropImgActivity.class);
		click(crop, "保存");
		shadowOf(photos).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		assertEquals(1, ((GridView) photos.findViewById(R.id.grv_content)).getCount());
		click(photos, "上传");
		waitFor(photos::isFinishing);

		Intent upload = shadowOf(photos).getNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
		Robolectric.buildService(UploadService.class, upload).create();
		waitFor(() -> album(pid) == 1);
		ViewPager pager = (ViewPager) info2.findViewById(R.id.photoViewPager);
		waitFor(() -> info2.findViewById(R.id.dot1).getVisibility() == View.VISIBLE && pager.getAdapter().getCount() == 1);
	}

	/** J23: a photo deleted by long press; unchanged albums and full albums refused. */
	@Test
	public void deletesAPhotoAndKeepsToTheLimits() throws Exception {
		String bid = loggedInBiz("i7photodel@example.com", "i7删图店");
		String pid = ProductMethods.addProduct(backend, bid, "i7删图商品", "1001", "ACTIVE");
		String png = Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(new java.io.File(galleryPicture().getPath()).toPath()));
		for (int i = 0; i < 8; i++) {
			ProductMethods.addAlbumPhoto(backend, pid, png);
		}
		ProductInfoActivity info = openInfo(pid);
		ViewPager pager = (ViewPager) info.findViewById(R.id.photoViewPager);
		waitFor(() -> pager.getAdapter().getCount() == 8 && info.findViewById(R.id.dot8).getVisibility() == View.VISIBLE);
		click(info, "编辑图片");
		ProductPhotosActivity photos = next(info, ProductPhotosActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.grv_content);
		waitFor(() -> grid.getCount() == 8);
		click(photos, "上传");
		waitToast("相册没有被修改，无须上传");
		click(photos, "添加照片");
		waitToast("相册照片数限定为8张");

		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		assertEquals(7, grid.getCount());
		click(photos, "返回");
		assertEquals("图片还未保存，是否保存？", shadowOf(latestAlert()).getMessage());
		latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("上传成功！");
		assertTrue(photos.isFinishing());
		assertEquals(7, album(pid));
	}
}
