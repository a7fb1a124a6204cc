package com.fennozo.ematchbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import backend.ProductMethods;

import com.fennozo.ematchbiz.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogActivity.class)
public class ProductListTest extends ProductTestBase {

	/** The product on a list row (the pull-to-refresh list has its header as row 0). */
	private static String name(ListView list, int row) {
		return ((Product) list.getItemAtPosition(row)).getProductName();
	}

	private static void drag(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 10 + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 10 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
	}

	/** J16 and J24: the four status tabs, 7 products a page, pull to refresh, delete by long press. */
	@Test
	public void browsesByStatusPagesRefreshesAndDeletes() {
		String bid = loggedInBiz("i7list@example.com", "i7列表店");
		for (int i = 1; i <= 9; i++) {
			ProductMethods.addProduct(backend, bid, "i7待发布" + i, "1001", "OPEN");
		}
		ProductMethods.addProduct(backend, bid, "i7待审核", "1001", "NEW");
		ProductMethods.addProduct(backend, bid, "i7已上线", "1001", "ACTIVE");
		String offline = ProductMethods.addProduct(backend, bid, "i7已下线", "1001", "COMPLETE");
		Product1Activity a = Robolectric.buildActivity(Product1Activity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.productList);
		Object[][] tabs = { { R.id.onlineBtn, "i7已上线" }, { R.id.auditBtn, "i7待审核" }, { R.id.offlineBtn, "i7已下线" } };
		for (Object[] tab : tabs) {
			a.findViewById((Integer) tab[0]).performClick();
			waitFor(() -> list.isShown() && list.getCount() == 2 && tab[1].equals(name(list, 1)));
		}

		// a long press on the offline product deletes it; the tab is then empty
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		shadowOf(latestAlert()).clickOnItem(0);
		waitToast("删除成功");
		assertEquals(1, list.getCount());
		assertNull(backend.store.get("products", offline));
		a.findViewById(R.id.offlineBtn).performClick();
		waitFor(() -> a.findViewById(R.id.loadingFail).isShown());
		assertEquals("该状态下暂无商品", text(a, R.id.tvLoadTip));

		a.findViewById(R.id.newBtn).performClick();
		waitFor(() -> list.isShown() && list.getCount() == 8 && "i7待发布9".equals(name(list, 1)));
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getCount() == 10 && "i7待发布1".equals(name(list, 9)));

		ProductMethods.addProduct(backend, bid, "i7新到", "1001", "OPEN");
		waitFor(() -> {
			list.scrollListBy(-list.getHeight() / 2);
			return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0;
		});
		drag(list, 3000);
		waitFor(() -> list.getCount() == 8 && "i7新到".equals(name(list, 1)));
	}

	/** J17 and J24: search the own products, open one, delete one by long press; empty and fruitless searches. */
	@Test
	public void searchesOpensAndDeletes() {
		String bid = loggedInBiz("i7search@example.com", "i7搜索店");
		ProductMethods.addProduct(backend, bid, "i7搜索甲", "1001", "ACTIVE");
		String second = ProductMethods.addProduct(backend, bid, "i7搜索乙", "1001", "OPEN");
		ProductMethods.addProduct(backend, bid, "i7别的", "1001", "OPEN");
		Product1Activity tab = Robolectric.buildActivity(Product1Activity.class).setup().get();
		click(tab, "搜索");
		ProductSearchActivity s = next(tab, ProductSearchActivity.class);
		EditText box = (EditText) s.findViewById(R.id.etProSearch);
		ListView list = (ListView) s.findViewById(R.id.proSearchList);

		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitToast("请输入搜索关键字");
		box.setText("没有这个");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitToast("没有找到相关商品");
		box.setText("i7搜索");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getCount() == 2);
		assertEquals("i7搜索乙", ((Product) list.getItemAtPosition(0)).getProductName());

		list.performItemClick(list.getChildAt(0), 0, 0);
		ProductInfoActivity info = next(s, ProductInfoActivity.class);
		waitFor(() -> "i7搜索乙".equals(text(info, R.id.productName1)));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(latestAlert()).clickOnItem(0);
		waitToast("删除成功");
		assertEquals(1, list.getCount());
		assertNull(backend.store.get("products", second));
	}
}
