/*
 * Robolectric tests that drive the product detail, attribute, album, add, modify and category-list
 * screens against the in-process `backend` that ProductTestBase supplies. Each test seeds products
 * and photos through ProductMethods or ProfileMethods, builds an activity, and polls with waitFor
 * until the screen's asynchronous load settles. It then checks both the views and the rows in
 * `backend.store`. Photo tests share one path: the picker dialog's second item starts a gallery
 * pick, and feeding that result back produces a crop request. That request goes to the system crop
 * action in ProductAddActivity and to CropImgActivity in ProductPhotosActivity. The static fields
 * `EmatchBizUtil.WS_BASE_URL` and `ProductInfoActivity.instance` are shared across tests, so any
 * test that changes them resets or restores them.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import backend.ProductMethods;
import backend.ProfileMethods;

import com.fennozo.ematchbiz.service.UploadService;
import com.fennozo.ematchbiz.util.EmatchBizUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** J22 and J23 (attributes and photos of a product), and the product screens that nothing starts. */
@RunWith(RobolectricTestRunner.class)
public class ProductPhotosAndUnusedScreensTest extends ProductTestBase {

	/**
	 * The "pid" and "status" extras are what the detail screen loads from. Waiting for the
	 * progress bar to go away means the first load has finished, so callers can read the fields
	 * and pager at once.
	 */
	private ProductInfoActivity openInfo(String pid) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ProductInfoActivity.class).putExtra("pid", pid).putExtra("status", "OPEN");
		ProductInfoActivity info = Robolectric.buildActivity(ProductInfoActivity.class, in).setup().get();
		waitFor(() -> info.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return info;
	}

	/**
	 * Counts the product's album photos (kind "PPS") as the store holds them, independent of what
	 * any grid shows. This is how tests check what an upload really saved.
	 */
	private int album(String pid) {
		return backend.store.where("photos", "kind", "PPS", "owner", pid).size();
	}

	/** Answers the picker with the gallery picture, then the crop request (a started intent for result) with what came back. */
	private static ShadowActivity.IntentForResult pickFromAlbum(Activity a) throws Exception {
		// Item 1 of the picker is the gallery choice, and choosing it starts an activity for
		// result.
		shadowOf(latestAlert()).clickOnItem(1);
		// getNextStartedActivityForResult consumes the pick request, so the peek below sees the
		// request the screen starts next, which is the crop.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
		// Peeking instead of getting leaves the crop request queued, so it can still be looked up
		// afterwards.
		return shadowOf(a).peekNextStartedActivityForResult();
	}

	/** J22 then J23: target attributes saved and shown again, then a photo added through the crop screen and uploaded. */
	@Test
	public void setsAttributesThenAddsAPhoto() throws Exception {
		String bid = loggedInBiz("i7photo@example.com", "i7相册店");
		String pid = ProductMethods.addProduct(backend, bid, "i7属性商品", "1001", "OPEN");
		ProductInfoActivity info = openInfo(pid);
		clickText(info, "产品属性");
		ProductAttrActivity attr = next(info, ProductAttrActivity.class);
		waitFor(() -> attr.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		attr.findViewById(R.id.etCarLevel).performClick();
		// Item 2 in both choice dialogs maps to the stored codes "C2" and "S2" checked below.
		shadowOf(latestAlert()).clickOnItem(2);
		attr.findViewById(R.id.etGenderPref).performClick();
		shadowOf(latestAlert()).clickOnItem(2);
		clickText(attr, "保存");
		waitToast("保存属性成功");
		assertEquals("C2 S2", backend.store.first("productAttrs", "pid", pid, "attrType", "CarLevel").get("attrValue") + " "
				+ backend.store.first("productAttrs", "pid", pid, "attrType", "GenderPref").get("attrValue"));

		// Saving the attributes opens a fresh detail screen, and it is the one that later receives
		// the uploaded photo.
		ProductInfoActivity info2 = next(attr, ProductInfoActivity.class);
		waitFor(() -> info2.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		clickText(info2, "产品属性");
		ProductAttrActivity again = next(info2, ProductAttrActivity.class);
		// The reopened attribute screen turns the stored codes back into labels, which proves the
		// round trip.
		waitFor(() -> "经济型车".equals(text(again, R.id.etCarLevel)) && "女性".equals(text(again, R.id.etGenderPref)));

		clickText(info2, "编辑图片");
		ProductPhotosActivity photos = next(info2, ProductPhotosActivity.class);
		waitFor(() -> photos.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		addCroppedPhoto(photos);
		// The album started empty, so the one cropped photo is the whole grid.
		assertEquals(1, ((GridView) photos.findViewById(R.id.grv_content)).getCount());
		clickText(photos, "上传");
		// The upload button closes the album screen straight away and hands the upload to a
		// service instead of waiting for it.
		waitFor(photos::isFinishing);

		Intent upload = shadowOf(photos).getNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
		// Robolectric does not run started services on its own; creating the service with the
		// captured intent is what performs the upload.
		Robolectric.buildService(UploadService.class, upload).create();
		waitFor(() -> album(pid) == 1);
		ViewPager pager = (ViewPager) info2.findViewById(R.id.photoViewPager);
		// One dot and one pager page show that the detail screen reloaded its photos after the
		// upload.
		waitFor(() -> info2.findViewById(R.id.dot1).isShown() && pager.getAdapter().getCount() == 1);
	}

	/** J23: a photo deleted by long press and saved on leaving; an unchanged album and a full one refused. */
	@Test
	public void deletesAPhotoAndKeepsToTheLimits() throws Exception {
		String bid = loggedInBiz("i7photodel@example.com", "i7删图店");
		String pid = ProductMethods.addProduct(backend, bid, "i7删图商品", "1001", "ACTIVE");
		// Eight photos is the album limit, as the refusal at the add button below confirms.
		for (int i = 0; i < 8; i++) {
			ProductMethods.addAlbumPhoto(backend, pid, galleryBase64());
		}
		ProductInfoActivity info = openInfo(pid);
		ViewPager pager = (ViewPager) info.findViewById(R.id.photoViewPager);
		waitFor(() -> pager.getAdapter().getCount() == 8 && info.findViewById(R.id.dot8).isShown());
		clickText(info, "编辑图片");
		ProductPhotosActivity photos = next(info, ProductPhotosActivity.class);
		GridView grid = (GridView) photos.findViewById(R.id.grv_content);
		waitFor(() -> grid.getCount() == 8);
		// The album is unchanged, so the upload button only shows a toast and starts nothing.
		clickText(photos, "上传");
		assertEquals("相册没有被修改，无须上传", toast());
		clickText(photos, "添加照片");
		assertEquals("相册照片数限定为8张", toast());

		// A long press removes the photo from the grid at once (8 becomes 7). The store keeps all
		// eight until the change is saved.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		assertEquals(7, grid.getCount());
		clickText(photos, "返回");
		assertEquals("图片还未保存，是否保存？", shadowOf(latestAlert()).getMessage());
		// The positive button of the unsaved-changes prompt uploads from this screen itself.
		// Unlike the upload button, no UploadService has to be run for the store to reach 7.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("上传成功！");
		assertTrue(photos.isFinishing());
		assertEquals(7, album(pid));
	}

	/** ProductActivity: every product of the business, then one category; delete by long press. */
	@Test
	public void listsByCategoryAndDeletes() {
		String bid = loggedInBiz("i7cats@example.com", "i7分类店");
		ProductMethods.addProduct(backend, bid, "i7火锅", "1003", "ACTIVE");
		String film = ProductMethods.addProduct(backend, bid, "i7电影", "1102", "OPEN");
		ProductActivity a = Robolectric.buildActivity(ProductActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.productList);
		// Two products plus the list's refresh header give a count of 3.
		waitFor(() -> list.isShown() && list.getCount() == 3);
		list.performItemClick(null, 0, 0); // the refresh header
		// Position 3 lies past the last product row, so neither click may open a product screen.
		list.performItemClick(null, 3, 3); // the row of the loading footer
		assertNull(shadowOf(a).getNextStartedActivity());
		// A long press on the header returns false, so no delete dialog opens.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0)); // no delete offered
		a.findViewById(R.id.selectCat).performClick();
		// Category item 2 keeps only the film, whose category code 1102 differs from the hot pot's
		// 1003. The header plus one row make a count of 2.
		shadowOf(latestAlert()).clickOnItem(2);
		waitFor(() -> list.getCount() == 2 && "i7电影".equals(name(list, 1)));
		assertEquals("休闲娱乐", text(a, R.id.selectCat));

		// Position 1 is the film row. Item 0 of the dialog that follows is the delete.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0));
		shadowOf(latestAlert()).clickOnItem(0);
		waitToast("删除成功");
		assertNull(backend.store.get("products", film));
		// Only the header is left once the film's row is removed.
		assertEquals(1, list.getCount());
	}

	/** ProductAddActivity: a photo is required; the cropped photo becomes the product's main picture. */
	@Test
	public void addsAProductWithItsPhoto() throws Exception {
		String bid = loggedInBiz("i7addphoto@example.com", "i7带图店");
		ProductAddActivity add = Robolectric.buildActivity(ProductAddActivity.class).setup().get();
		// Request code 2 with a cancelled result is the camera path. No crop may start when there
		// is no picture.
		shadowOf(add).callOnActivityResult(2, Activity.RESULT_CANCELED, null); // the camera cancelled: nothing to crop
		assertNull(shadowOf(add).getNextStartedActivity());
		// With no photo chosen, saving is refused before any other field is checked.
		clickText(add, "保存");
		assertEquals("请先添加商品图片", toast());
		add.findViewById(R.id.productImage).performClick();
		ShadowActivity.IntentForResult crop = pickFromAlbum(add);
		// This screen crops with the system crop action, not CropImgActivity.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap cropped = Bitmap.createBitmap(390, 260, Bitmap.Config.ARGB_8888);
		// The cropped bitmap comes back in the "data" extra, as the crop action returns it.
		shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		type(add, R.id.etProductName, "i7带图商品");
		pickDate(add.findViewById(R.id.effectFrom), 2030, 5, 1);
		pickDate(add.findViewById(R.id.effectTo), 2030, 6, 1);
		clickText(add, "保存");
		waitToast("添加商品成功");
		assertTrue(add.isFinishing());
		Map<String, String> p = backend.store.first("products", "bid", bid, "productName", "i7带图商品");
		// A new product starts as OPEN, and its start date is stored at midnight.
		assertEquals("OPEN 2030-05-01 00:00:00", p.get("status") + " " + p.get("effectFrom"));
		assertNotNull(ProfileMethods.mainPhoto(backend, "PBP", p.get("pid")));
	}

	/** ProductInfo1Activity shows the product page; ProductAttrActivity and ProductModiActivity change the product. */
	@Test
	public void showsTheProductPageThenModifiesIt() throws Exception {
		// The field is static, so a value left by an earlier test in the same process would change
		// how the attribute save below ends.
		ProductInfoActivity.instance = null; // a fresh start: no ProductInfoActivity was opened before
		String bid = loggedInBiz("i7page@example.com", "i7页面店");
		String pid = ProductMethods.addProduct(backend, bid, "i7页面商品", "1001", "OPEN");
		ProfileMethods.setMainPhoto(backend, "PBP", pid, galleryBase64());
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ProductInfo1Activity.class).putExtra("pid", pid);
		ProductInfo1Activity page = Robolectric.buildActivity(ProductInfo1Activity.class, in).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The page is a web view of a JSP under `EmatchBizUtil.HOST`, with the pid passed as a
		// query parameter.
		assertEquals(EmatchBizUtil.HOST + "EmatchService/model/default.jsp?pid=" + pid, shadowOf(web).getLastLoadedUrl());
		clickText(page, "属性");
		ProductAttrActivity attr = next(page, ProductAttrActivity.class);
		waitFor(() -> attr.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		clickText(attr, "保存");
		waitToast("保存属性成功");
		// Saving attributes from the web page closes both screens and opens the ordinary detail
		// screen for the same pid.
		assertTrue(attr.isFinishing() && page.isFinishing());
		assertEquals(pid, next(attr, ProductInfoActivity.class).getIntent().getStringExtra("pid"));

		// The first page has finished, so a second one is built from the same intent.
		ProductInfo1Activity again = Robolectric.buildActivity(ProductInfo1Activity.class, in).setup().get();
		clickText(again, "修改");
		ProductModiActivity modi = next(again, ProductModiActivity.class);
		waitFor(() -> modi.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("i7页面商品", text(modi, R.id.etProductName2));
		assertNotNull(((ImageView) modi.findViewById(R.id.productImage2)).getDrawable());
		shadowOf(modi).callOnActivityResult(2, Activity.RESULT_CANCELED, null); // the camera cancelled (it cannot start here)
		assertNull(shadowOf(modi).getNextStartedActivity());
		type(modi, R.id.etProductName2, "i7页面商品改");
		// A price of only "." still lets the save through. The checks below compare only the name
		// and the count.
		type(modi, R.id.etProductPrice2, ".");
		type(modi, R.id.etProductNum2, "9");
		clickText(modi, "保存");
		waitToast("修改商品成功");
		Map<String, String> p = backend.store.get("products", pid);
		assertEquals("i7页面商品改 9", p.get("productName") + " " + p.get("totalNum"));
		// As with the attributes, a successful modify closes the page too and reopens
		// ProductInfoActivity.
		assertTrue(modi.isFinishing() && again.isFinishing());
		assertEquals(pid, next(modi, ProductInfoActivity.class).getIntent().getStringExtra("pid"));
	}

	/** J23: the grid keeps in line with the photos, also for one the server cannot serve; no change while they load. */
	@Test
	public void keepsTheGridInLineWithThePhotos() throws Exception {
		String bid = loggedInBiz("i7photoline@example.com", "i7对齐店");
		String pid = ProductMethods.addProduct(backend, bid, "i7对齐商品", "1001", "ACTIVE");
		ProductMethods.addAlbumPhoto(backend, pid, galleryBase64());
		ProductMethods.addAlbumPhoto(backend, pid, galleryBase64());
		// The first stored album photo loses its "data" entry, so the server cannot serve its
		// picture.
		Map<String, String> unserved = backend.store.first("photos", "kind", "PPS", "owner", pid);
		unserved.remove("data");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ProductPhotosActivity.class).putExtra("pid", pid);
		ProductPhotosActivity photos;
		// Holding the backend's monitor keeps it from answering, so the album is still loading
		// when "添加照片" is tapped, and the add is refused.
		synchronized (backend) { // the stand-in answers nothing meanwhile: the album is still loading
			photos = Robolectric.buildActivity(ProductPhotosActivity.class, in).setup().get();
			clickText(photos, "添加照片");
			assertEquals("数据还未加载完成，请稍候", toast());
		}
		GridView grid = (GridView) photos.findViewById(R.id.grv_content);
		waitFor(() -> photos.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// The photo that cannot be served still gets a grid cell, so the positions keep matching
		// the stored photos.
		assertEquals(2, grid.getCount());
		// Removing position 1 must remove the second stored photo. The id check after the upload
		// shows the first one, the unserved photo, survived.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1));
		clickText(photos, "上传");
		waitToast("上传成功！");
		assertEquals(unserved.get("id"), backend.store.first("photos", "kind", "PPS", "owner", pid).get("id"));
	}

	/** The back end out of reach: the attribute lookup says so; photos go into an album that did not load, past a file that is no picture. */
	@Test
	public void addsPhotosWhenTheBackEndCannotBeReached() throws Exception {
		String bid = loggedInBiz("i7unreached@example.com", "i7断网店");
		String pid = ProductMethods.addProduct(backend, bid, "i7断网商品", "1001", "OPEN");
		Intent in = new Intent().putExtra("pid", pid).putExtra("status", "OPEN");
		ProductPhotosActivity photos;
		// Port 1 on loopback refuses connections, so every call fails quickly. The finally block
		// restores the address so later tests reach the backend again.
		EmatchBizUtil.WS_BASE_URL = "http://127.0.0.1:1/";
		try {
			Robolectric.buildActivity(ProductAttrActivity.class, in).setup();
			waitToast(s(R.string.link_server_timeout));
			// The album load fails while the server is unreachable, yet the progress bar must
			// still be hidden for the screen to be usable.
			photos = Robolectric.buildActivity(ProductPhotosActivity.class, in).setup().get();
			waitFor(() -> photos.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		} finally {
			EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_OFFICE;
		}
		// A plain text file returned as the gallery result cannot be decoded as a picture, so the
		// crop screen finishes itself.
		File note = new File(EmatchBizUtil.baseCache, "note.txt");
		Files.write(note.toPath(), "no picture".getBytes());
		clickText(photos, "添加照片");
		shadowOf(latestAlert()).clickOnItem(1);
		shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));
		assertTrue(next(photos, CropImgActivity.class).isFinishing());

		// A real photo can still be added afterwards, to an album that never loaded.
		addCroppedPhoto(photos);
		assertEquals(1, ((GridView) photos.findViewById(R.id.grv_content)).getCount());
		prefs().edit().putInt("productRefresh", 1).commit(); // as a save of the attributes leaves it
		clickText(photos, "上传");
		// The upload button closes the screen here as well, even though the album never loaded.
		waitFor(photos::isFinishing);
	}

	/** Adds a photo from the album through the in-app cropper. */
	private static void addCroppedPhoto(ProductPhotosActivity photos) throws Exception {
		// Runs the picker, gallery and crop steps in the order the screen expects, then completes
		// the crop.
		clickText(photos, "添加照片");
		pickFromAlbum(photos);
		CropImgActivity crop = next(photos, CropImgActivity.class);
		clickText(crop, "保存");
		// The crop screen's own result code and intent are delivered back to the album screen,
		// just as the system would deliver the result of the crop request.
		shadowOf(photos).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}
}
