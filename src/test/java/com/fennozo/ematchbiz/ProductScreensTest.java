/*
 * Robolectric tests for the product tab (Product1Activity) and the screens it opens: the status
 * buttons, paging in sevens, pull-to-refresh, search, add, edit, publish and resubmit. The helpers
 * press a status button, open its first row and synthesize a pull gesture. Positions in the tab's
 * list count a refresh header at 0, so product rows start at 1; the search list has no header.
 * Static state spans tests: `Product1Activity.status` picks the tab a new activity opens on,
 * `EmatchBizUtil.WS_BASE_URL` is swapped only inside try/finally, and ShadowToast is reset so
 * toast() reports only the newest action.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.ProductMethods;
import backend.ProfileMethods;

import com.fennozo.ematchbiz.adapter.ProductListAdapter;
import com.fennozo.ematchbiz.model.Master;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.service.UploadService;
import com.fennozo.ematchbiz.util.EmatchBizUtil;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The products tab and the screens it opens: J16 to J21 and J24. */
@RunWith(RobolectricTestRunner.class)
public class ProductScreensTest extends ProductTestBase {

	private static ListView list(Product1Activity tab) {
		return (ListView) tab.findViewById(R.id.productList);
	}

	/** Shows a status tab and waits for its first product. */
	private static void showTab(Product1Activity tab, int button, int rows, String first) {
		tab.findViewById(button).performClick();
		// The count is rows + 1 because of the refresh header, and position 1 holds the first
		// product.
		waitFor(() -> list(tab).isShown() && list(tab).getCount() == rows + 1 && first.equals(name(list(tab), 1)));
	}

	/** Opens the first product of a status tab as a tap on its row does. */
	private static ProductInfoActivity open(Product1Activity tab, int button, String name) {
		showTab(tab, button, 1, name);
		// Taps position 1, the first product under the header, the way a finger on that row would.
		list(tab).performItemClick(list(tab).getChildAt(1), 1, 0);
		ProductInfoActivity info = next(tab, ProductInfoActivity.class);
		// The name appears before the album finishes loading, so the progress bar is waited on as
		// well.
		waitFor(() -> name.equals(text(info, R.id.productName1)) && info.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return info;
	}

	private static String buttons(ProductInfoActivity info) {
		// Builds one string from the publish button and the modify button's label, so one
		// assertion covers the button set for each status. A screen showing neither gives "".
		return (info.findViewById(R.id.save).isShown() ? "发布 " : "") + (info.findViewById(R.id.modi_info).isShown() ? text(info, R.id.modi_info) : "");
	}

	private static void pullDown(View v) {
		// A down, two moves and an up, 50 ms apart at x = 50. The y values follow 10 + 1500 *
		// min(i, 2), giving 10, 1510, 3010, 3010, a drag far longer than any refresh threshold.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 50, 10 + 1500 * Math.min(i, 2), 0));
		}
	}

	/** J16, J24: the four status tabs, 7 products a page, pull to refresh, delete by long press. */
	@Test
	public void browsesByStatusPagesRefreshesAndDeletes() {
		String bid = loggedInBiz("i7list@example.com", "i7列表店");
		// Nine unpublished products are more than one page of seven.
		for (int i = 1; i <= 9; i++) {
			ProductMethods.addProduct(backend, bid, "i7待发布" + i, "1001", "OPEN");
		}
		ProductMethods.addProduct(backend, bid, "i7待审核", "1001", "NEW");
		ProductMethods.addProduct(backend, bid, "i7已上线", "1001", "ACTIVE");
		String offline = ProductMethods.addProduct(backend, bid, "i7已下线", "1001", "COMPLETE");
		Product1Activity tab = Robolectric.buildActivity(Product1Activity.class).setup().get();
		ListView list = list(tab);
		showTab(tab, R.id.onlineBtn, 1, "i7已上线");
		showTab(tab, R.id.auditBtn, 1, "i7待审核");
		showTab(tab, R.id.offlineBtn, 1, "i7已下线");
		list.performItemClick(null, 0, 0); // the refresh header
		// The offline tab has one product, so position 2 is the footer row past it.
		list.performItemClick(null, 2, 2); // the row of the loading footer
		assertNull(shadowOf(tab).getNextStartedActivity());
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0)); // no delete offered

		// Row 1 is the offline product. Item 0 of the dialog deletes it.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0));
		shadowOf(latestAlert()).clickOnItem(0);
		waitToast("删除成功");
		assertEquals(1, list.getCount());
		assertNull(backend.store.get("products", offline));
		tab.findViewById(R.id.offlineBtn).performClick();
		// Showing the tab again reloads it and, with nothing left, shows the empty state instead
		// of the list.
		waitFor(() -> tab.findViewById(R.id.loadingFail).isShown());
		assertEquals("该状态下暂无商品", text(tab, R.id.tvLoadTip));

		// The newest product comes first, so the first page holds numbers 9 down to 3.
		showTab(tab, R.id.newBtn, 7, "i7待发布9");
		list.setSelection(list.getCount() - 1);
		// Scrolling to the end loads page two: the header plus 9 products make 10, ending with the
		// oldest.
		waitFor(() -> list.getCount() == 10 && "i7待发布1".equals(name(list, 9)));

		// A product added now stays hidden until a refresh.
		ProductMethods.addProduct(backend, bid, "i7新到", "1001", "OPEN");
		// The pull only counts from the very top, so the list is scrolled up half a screen at a
		// time until row 0 sits fully in view.
		waitFor(() -> {
			list.scrollListBy(-list.getHeight() / 2);
			return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0;
		});
		pullDown(list);
		// A refresh starts again from page one: the header plus 7 rows, with the newcomer on top.
		waitFor(() -> list.getCount() == 8 && "i7新到".equals(name(list, 1)));
	}

	/** J17, J24: search, open a result, delete one by long press; empty and fruitless searches. */
	@Test
	public void searchesOpensAndDeletes() {
		String bid = loggedInBiz("i7search@example.com", "i7搜索店");
		ProductMethods.addProduct(backend, bid, "i7搜索甲", "1001", "ACTIVE");
		String second = ProductMethods.addProduct(backend, bid, "i7搜索乙", "1001", "OPEN");
		ProductMethods.addProduct(backend, bid, "i7别的", "1001", "OPEN");
		Product1Activity tab = Robolectric.buildActivity(Product1Activity.class).setup().get();
		clickText(tab, "搜索");
		ProductSearchActivity s = next(tab, ProductSearchActivity.class);
		EditText box = (EditText) s.findViewById(R.id.etProSearch);
		ListView list = (ListView) s.findViewById(R.id.proSearchList);
		// An empty keyword and a keyword without matches each answer with their own toast.
		String[][] searches = { { "", "请输入搜索关键字" }, { "没有这个", "没有找到相关商品" } };
		for (String[] search : searches) {
			box.setText(search[0]);
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			waitToast(search[1]);
		}
		box.setText("i7搜索");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// "i7搜索" matches two of the three products, newest first. This list has no header, so the
		// newest is at position 0.
		waitFor(() -> list.getCount() == 2 && "i7搜索乙".equals(name(list, 0)));

		list.performItemClick(list.getChildAt(0), 0, 0);
		ProductInfoActivity info = next(s, ProductInfoActivity.class);
		waitFor(() -> "i7搜索乙".equals(text(info, R.id.productName1)));

		// The search list stays live beneath the opened detail screen, and its rows can still be
		// deleted.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
		ShadowToast.reset();
		shadowOf(latestAlert()).clickOnItem(0);
		assertNull(toast()); // the delete runs on a worker, not in the dialog's click
		waitToast("删除成功");
		assertEquals(1, list.getCount());
		assertNull(backend.store.get("products", second));

		box.setText("没有这个");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitToast("没有找到相关商品");
		// A fruitless search empties the list instead of keeping the earlier results.
		assertEquals(0, list.getCount());
	}

	/** J17: a page of results that fails to load leaves the list as it was; scrolling on loads it. */
	@Test
	public void searchesPastAPageThatFailed() {
		String bid = loggedInBiz("i7searchpage@example.com", "i7翻页店");
		for (int i = 1; i <= 9; i++) {
			ProductMethods.addProduct(backend, bid, "i7翻页" + i, "1001", "OPEN");
		}
		ProductSearchActivity s = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
		EditText box = (EditText) s.findViewById(R.id.etProSearch);
		ListView list = (ListView) s.findViewById(R.id.proSearchList);
		box.setText("i7翻页");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The first page holds seven of the nine matches.
		waitFor(() -> list.getCount() == 7);
		EmatchBizUtil.WS_BASE_URL = "http://127.0.0.1:1/";
		try {
			// Selecting the last row asks for page two while the server is unreachable.
			list.setSelection(6);
			long failed = System.currentTimeMillis() + 1500; // a page load waits 1 s before it answers
			waitFor(() -> System.currentTimeMillis() > failed);
			// The outer adapter also counts header and footer views, so the product count is read
			// from the wrapped adapter. Seven means the failed page neither cleared nor duplicated
			// anything.
			assertEquals(7, ((ProductListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCount());
		} finally {
			EmatchBizUtil.WS_BASE_URL = EmatchBizUtil.WS_BASE_URL_OFFICE;
		}
		// After the address is restored, selecting the end again loads the missing two. With all
		// nine shown, the loading footer is removed.
		waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return list.getCount() == 9 && list.getFooterViewsCount() == 0;
		});
	}

	/** J16: a tab's first load may come from the cache; one business's or status's counts and pages are not another's. */
	@Test
	public void cachesCountsAndPagesPerBusinessAndStatus() {
		String other = loggedInBiz("i7cache1@example.com", "i7缓存甲店");
		ProductMethods.addProduct(backend, other, "i7甲店商品", "1001", "ACTIVE");
		// The static status makes a new tab open on its ACTIVE list.
		Product1Activity.status = "ACTIVE";
		ListView first = list(Robolectric.buildActivity(Product1Activity.class).setup().get());
		waitFor(() -> first.isShown() && "i7甲店商品".equals(name(first, 1)));

		String bid = loggedInBiz("i7cache2@example.com", "i7缓存乙店");
		ProductMethods.addProduct(backend, bid, "i7乙店待发布", "1001", "OPEN");
		for (int i = 1; i <= 9; i++) {
			ProductMethods.addProduct(backend, bid, "i7乙店" + i, "1001", "ACTIVE");
		}
		Product1Activity.status = "OPEN";
		// The second business has one OPEN and nine ACTIVE products.
		ListView open = list(Robolectric.buildActivity(Product1Activity.class).setup().get());
		waitFor(() -> open.isShown() && "i7乙店待发布".equals(name(open, 1)));
		Product1Activity.status = "ACTIVE";
		ListView active = list(Robolectric.buildActivity(Product1Activity.class).setup().get());
		// The ACTIVE tab must show the second business's first page (header plus 7), not the first
		// business's cached single product.
		waitFor(() -> active.isShown() && active.getCount() == 8 && "i7乙店9".equals(name(active, 1)));
		active.setSelection(active.getCount() - 1);
		// Paging on continues with the second business's own page two.
		waitFor(() -> active.getCount() == 10 && "i7乙店1".equals(name(active, 9)));
	}

	/** A tab that found no products takes the end of a background photo upload. */
	@Test
	public void anEmptyTabTakesTheEndOfAnUpload() {
		loggedInBiz("i7upload@example.com", "i7上传店");
		Product1Activity.status = "ACTIVE";
		Product1Activity tab = Robolectric.buildActivity(Product1Activity.class).setup().get();
		// No products for this business, so the tab shows its empty state.
		waitFor(() -> tab.findViewById(R.id.loadingFail).isShown());
		// Created without an intent, the upload service stops itself. idle() then runs whatever it
		// posted to the main thread, and the empty tab must come through unchanged.
		UploadService upload = Robolectric.buildService(UploadService.class).create().get();
		waitFor(() -> shadowOf(upload).isStoppedBySelf());
		idle();
		assertTrue(tab.findViewById(R.id.loadingFail).isShown());
	}

	/** A recycled list row shows its new product only: neither the description nor a late picture of the one before. */
	@Test
	public void recycledRowsShowTheirNewProductOnly() throws Exception {
		String bid = loggedInBiz("i7rows@example.com", "i7复用店");
		String pictured = ProductMethods.addProduct(backend, bid, "i7有图", "1001", "ACTIVE");
		ProfileMethods.setMainPhoto(backend, "PBP", pictured, galleryBase64());
		String bare = ProductMethods.addProduct(backend, bid, "i7无介绍", "1001", "ACTIVE");
		// The empty description checks that a recycled row clears the text shown for the product
		// before.
		backend.store.get("products", bare).put("productDesc", "");
		Context c = RuntimeEnvironment.getApplication();
		List<Product> products = ProductService.getProductsByBidAndStatus(1, 7, bid, "ACTIVE", true, c);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// AsyncTasks are collected instead of run, so the test decides the order in which the two
		// picture loads finish.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		ProductListAdapter adapter = new ProductListAdapter(c, products, R.layout.productlist_item, EmatchBizUtil.productCache);
		// Position 1 is the pictured product because the bare one, added later, comes first.
		View row = adapter.getView(1, null, new FrameLayout(c)); // i7有图
		adapter.getView(0, row, new FrameLayout(c)); // the row recycled for i7无介绍
		assertEquals("", ((TextView) row.findViewById(R.id.productDesc)).getText().toString());
		View photo = row.findViewById(R.id.productPhoto);
		// Task 1, queued for the row's current product, finishes first. Task 0, for the row's
		// previous product, then finishes late and must not replace the background.
		tasks.get(1).run();
		idle();
		Drawable own = photo.getBackground();
		tasks.get(0).run(); // the first product's picture arrives late
		idle();
		assertSame(own, photo.getBackground());
	}

	/** J18: category and dates picked, photos offered at once; the tab then shows the new product. */
	@Test
	public void addsAProductThenOffersPhotos() {
		String bid = loggedInBiz("i7add@example.com", "i7添加店");
		ActivityController<Product1Activity> tab = Robolectric.buildActivity(Product1Activity.class).setup();
		clickText(tab.get(), "添加");
		ProductAdd1Activity add = next(tab.get(), ProductAdd1Activity.class);
		add.findViewById(R.id.btServiceCat).performClick();
		CouponCatActivity cat = next(add, CouponCatActivity.class);
		ListView cats = (ListView) cat.findViewById(R.id.lvCouponCatList);
		// The category list fills asynchronously, so rows are read only once its adapter is set.
		waitFor(() -> cats.getAdapter() != null);
		for (int row = 0; row < cats.getCount(); row++) {
			// Rows are found by key code 1002 instead of by position.
			if ("1002".equals(((Master) cats.getItemAtPosition(row)).getKeyCode())) {
				cats.performItemClick(null, row, row);
			}
		}
		// The category screen's result is delivered back to the add screen as its activity result.
		shadowOf(add).receiveResult(cat.getIntent(), shadowOf(cat).getResultCode(), shadowOf(cat).getResultIntent());
		assertEquals("西餐", text(add, R.id.btServiceCat));

		type(add, R.id.etProductName, "i7牛排套餐");
		pickDate(add.findViewById(R.id.effectFrom), 2030, 3, 5);
		pickDate(add.findViewById(R.id.effectTo), 2030, 4, 5);
		type(add, R.id.etProductPrice, "88");
		type(add, R.id.etServicePrice, "99");
		type(add, R.id.etProductNum, "6");
		clickText(add, "提交");
		AlertDialog added = dialog("添加商品成功");
		Map<String, String> p = backend.store.first("products", "bid", bid, "productName", "i7牛排套餐");
		// Prices are stored as doubles ("88.0"), and the service price field is stored as
		// maxPrice.
		assertEquals("OPEN|1002|2030-03-05 00:00:00|2030-04-05 00:00:00|88.0|99.0|6", String.join("|", p.get("status"),
				p.get("productCat"), p.get("effectFrom"), p.get("effectTo"), p.get("price"), p.get("maxPrice"), p.get("totalNum")));

		// The dialog's positive button closes the add screen and opens the album screen for the
		// new pid.
		added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(add.isFinishing());
		Intent photos = shadowOf(add).getNextStartedActivity();
		assertEquals(ProductPhotosActivity.class.getName() + " " + p.get("pid"), photos.getComponent().getClassName() + " " + photos.getStringExtra("pid"));
		// Pausing and resuming the tab reloads it, so the new product shows: the header plus one
		// row.
		tab.pause().resume();
		waitFor(() -> list(tab.get()).isShown() && list(tab.get()).getCount() == 2 && "i7牛排套餐".equals(name(list(tab.get()), 1)));
	}

	/** The toast a tap on submit shows at once (a check refused the product). */
	private static String submit(ProductAdd1Activity add) {
		// Resets first, so toast() is null when the tap did not refuse at once and a server call
		// runs instead.
		ShadowToast.reset();
		clickText(add, "提交");
		return toast();
	}

	/** J18 errors in the code's order, a taken name, then photos left for later. */
	@Test
	public void refusesIncompleteProductsAndTakenNames() {
		String bid = loggedInBiz("i7addbad@example.com", "i7校验店");
		ProductMethods.addProduct(backend, bid, "i7重名", "1001", "OPEN");
		ProductAdd1Activity add = Robolectric.buildActivity(ProductAdd1Activity.class).setup().get();
		assertEquals("请输入商品名称", submit(add));
		type(add, R.id.etProductName, "i7重名");
		// With a name present, the dates are checked next.
		assertEquals("请选择有效日期", submit(add));
		ShadowToast.reset();
		// Tapping the end date before a start date is chosen is refused with the same toast.
		add.findViewById(R.id.effectTo).performClick();
		assertEquals("请选择有效日期", toast());
		pickDate(add.findViewById(R.id.effectFrom), 2030, 3, 5);
		// The end date lies before the start date on purpose, but the price check comes first.
		pickDate(add.findViewById(R.id.effectTo), 2030, 3, 1);
		assertEquals("请输入正确的价格", submit(add));
		type(add, R.id.etProductPrice, "30");
		type(add, R.id.etServicePrice, "20");
		// A price above the service's maximum price is refused.
		assertEquals("商品价格不能高于服务最高价格", submit(add));
		type(add, R.id.etProductPrice, "20");
		// A price equal to the maximum (20 and 20) passes, so the date order is checked next.
		assertEquals("结束日期不能早于开始日期", submit(add));
		pickDate(add.findViewById(R.id.effectTo), 2030, 3, 5);
		// Only the server knows the name is taken, so this toast arrives asynchronously.
		clickText(add, "提交");
		waitToast("商品名称已存在");

		type(add, R.id.etProductName, "i7不重名");
		clickText(add, "提交");
		// The dialog's second button closes the add screen without offering photos.
		clickText(dialog("添加商品成功").getWindow().getDecorView(), "下次再说");
		idle();
		assertTrue(add.isFinishing());
		assertNull(shadowOf(add).getNextStartedActivity());
		// The seeded product plus the one just added.
		assertEquals(2, backend.store.where("products", "bid", bid).size());
	}

	/** J19, J20, J21: fields, photos and buttons of an unpublished product; edited; published; reviewed. */
	@Test
	public void viewsEditsAndPublishesAProduct() throws Exception {
		String bid = loggedInBiz("i7info@example.com", "i7详情店");
		// The business category differs from the product's 1002, and the edit below must keep
		// 1002.
		prefs().edit().putString("loginedBizCatCode", "1001").commit(); // the business's category, as the login keeps it
		String pid = ProductMethods.addProduct(backend, bid, "i7详情商品", "1002", "OPEN");
		ProductMethods.addAlbumPhoto(backend, pid, galleryBase64());
		ProductMethods.addAlbumPhoto(backend, pid, galleryBase64());
		ActivityController<Product1Activity> tab = Robolectric.buildActivity(Product1Activity.class).setup();
		ProductInfoActivity info = open(tab.get(), R.id.newBtn, "i7详情商品");
		LocalDate today = LocalDate.now();
		// The expected text follows the defaults addProduct gives a product: valid from today for
		// one month, price 10.0, count 5, and a description built from the name.
		assertEquals(today + " " + today.plusMonths(1) + " 10.0 5 i7详情商品的介绍", String.join(" ", text(info, R.id.effectFrom1),
				text(info, R.id.effectTo1), text(info, R.id.productPrice1), text(info, R.id.productNum1), text(info, R.id.productDesc1)));
		ViewPager pager = (ViewPager) info.findViewById(R.id.photoViewPager);
		waitFor(() -> pager.getAdapter().getCount() == 2);
		// There is one dot per album photo, so two photos show dot2 and hide dot3.
		assertTrue(info.findViewById(R.id.dot2).isShown() && !info.findViewById(R.id.dot3).isShown());
		assertEquals("发布 修改", buttons(info));
		clickText(info, "查看大图");
		// The large picture is written to a file before the viewer is started, so the start is
		// waited for.
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		Intent view = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " image/*", view.getAction() + " " + view.getType());
		assertTrue(new File(view.getData().getPath()).length() > 0);

		info.findViewById(R.id.modi_info).performClick();
		ProductAdd1Activity edit = next(info, ProductAdd1Activity.class);
		waitFor(() -> "i7详情商品".equals(text(edit, R.id.etProductName)));
		// Editing reuses the add screen, titled as a modify, with the stored dates and service
		// price filled in.
		assertEquals("修改商品 " + today + " 20.0", text(edit, R.id.titleTv) + " " + text(edit, R.id.effectFrom) + " " + text(edit, R.id.etServicePrice));
		type(edit, R.id.etProductName, "i7详情商品改");
		type(edit, R.id.etProductPrice, "15");
		clickText(edit, "提交");
		waitToast("修改商品成功");
		Map<String, String> p = backend.store.get("products", pid);
		assertEquals("i7详情商品改 15.0 OPEN 1002", String.join(" ", p.get("productName"), p.get("price"), p.get("status"), p.get("productCat")));
		// A successful edit closes both screens and opens a fresh detail screen.
		assertTrue(info.isFinishing() && edit.isFinishing());
		ProductInfoActivity again = next(edit, ProductInfoActivity.class);
		waitFor(() -> "15.0".equals(text(again, R.id.productPrice1)));

		again.findViewById(R.id.save).performClick();
		waitToast("发布成功，等待系统审核...");
		// p was fetched before publishing, so this check sees the status change only because the
		// store returns the live row.
		assertEquals("NEW", p.get("status"));
		assertTrue(again.isFinishing());
		tab.pause().resume();
		// Once published, the product shows no buttons while under review or once online.
		assertEquals("", buttons(open(tab.get(), R.id.auditBtn, "i7详情商品改")));
		ProductMethods.review(backend, pid, "ACTIVE");
		assertEquals("", buttons(open(tab.get(), R.id.onlineBtn, "i7详情商品改")));
	}

	/** J20: an offline product is resubmitted as a new unpublished copy; the old one stays offline. */
	@Test
	public void resubmitsAnOfflineProduct() {
		String bid = loggedInBiz("i7offline@example.com", "i7下线店");
		String pid = ProductMethods.addProduct(backend, bid, "i7下线商品", "1001", "ACTIVE");
		// The review moves the product offline (COMPLETE).
		ProductMethods.review(backend, pid, "COMPLETE");
		ActivityController<Product1Activity> tab = Robolectric.buildActivity(Product1Activity.class).setup();
		ProductInfoActivity info = open(tab.get(), R.id.offlineBtn, "i7下线商品");
		// An offline product offers only the resubmit button.
		assertEquals("重新提交", buttons(info));

		info.findViewById(R.id.modi_info).performClick();
		ProductAdd1Activity copy = next(info, ProductAdd1Activity.class);
		waitFor(() -> "i7下线商品".equals(text(copy, R.id.etProductName)));
		// The resubmit opens the add screen with the old fields filled in, titled as an add.
		assertEquals("添加商品", text(copy, R.id.titleTv));
		type(copy, R.id.etProductDesc, "换了新说明");
		clickText(copy, "提交");
		waitToast("重新提交产品成功");
		assertTrue(copy.isFinishing() && info.isFinishing());
		List<Map<String, String>> both = backend.store.where("products", "bid", bid, "productName", "i7下线商品");
		// The store lists the old row first: it stays COMPLETE with its old description, and the
		// copy is OPEN with the new one.
		assertEquals("COMPLETE i7下线商品的介绍 OPEN 换了新说明", both.get(0).get("status") + " " + both.get(0).get("productDesc") + " "
				+ both.get(1).get("status") + " " + both.get(1).get("productDesc"));
		tab.pause().resume();
		// The resumed tab lists the copy's pid, so the tab shows the new row and not the old
		// offline one.
		waitFor(() -> list(tab.get()).isShown() && list(tab.get()).getCount() == 2
				&& both.get(1).get("pid").equals(((Product) list(tab.get()).getItemAtPosition(1)).getPid()));
	}
}
