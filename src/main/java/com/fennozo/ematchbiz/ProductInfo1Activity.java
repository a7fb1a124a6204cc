/*
 * Shows a product page in a WebView and offers links to edit the product or its attributes.
 * onCreate stores itself in the static instance, which ProductAttrActivity uses to close this
 * screen after a save. It then reads pid and fetches the page template name on a worker thread.
 * The handler reports a timeout or calls loadWebview, which builds the page URL from HOST, the
 * template and pid.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

/**
 * 
 * @description 产品信息
 * 
 */
public class ProductInfo1Activity extends Activity {

	private WebView webview;
	private String pid;
	private String template;
	/**
	 * Set in onCreate; the success path in ProductAttrActivity calls finish on it.
	 */
	public static ProductInfo1Activity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		instance = this;
		getProductWeb();
	}

	/**
	 * 获得产品的JSP模板名称
	 */
	private void getProductWeb() {

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			pid = bundle.getString("pid");
		}

		// The template lookup is a network call, so it runs off the main thread; with an empty pid
		// nothing is posted and the page stays blank.
		new Thread(new Runnable() {

			public void run() {
				try {
					if (!ValidateUtil.isEmpty(pid)) {
						template = ProductService.getProductTemplate(pid);
						// A null template is reported as a timeout and no page is loaded.
						if (template == null) {
							handler.sendMessage(handler.obtainMessage(
									TIME_OUT, null));
						} else {
							// Posted with a null obj, so res below is null, the "fail" branch is
							// skipped and loadWebview runs.
							handler.sendMessage(handler.obtainMessage(
									MODIFY_PRODUCT, null));
						}
					}
				} catch (Exception e) {
					// Exceptions are only logged; no message reaches the handler, so the user sees
					// no toast.
					e.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		finish();
		return;
	}

	private static final int TIME_OUT = 3; // 连接超时
	private static final int MODIFY_PRODUCT = 11; // 修改产品

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TIME_OUT:
				AlertMsg.ToastLong(ProductInfo1Activity.this,
						getString(R.string.link_server_timeout));
				break;
			case MODIFY_PRODUCT:
				String res = (String) msg.obj;
				if ("fail".equals(res)) {
					AlertMsg.ToastShort(ProductInfo1Activity.this,
							getString(R.string.modify_produce_fail));
				} else {
					loadWebview();
				}
				break;
			default:
			}
			;
		}
	};

	/**
	 * Registered with the page under the JavaScript name "handler" by loadWebview.
	 */
	class WebHandler {

		public void show(String _data) {
		}

		public void show2(String _data) {
		}
	}

	protected void loadWebview() {
		// Example: template "t1" and pid "42" give HOST + "EmatchService/model/t1.jsp?pid=42".
		String proURL = EmatchBizUtil.HOST + "EmatchService/model/"
				+ template + ".jsp?pid=" + pid;

		webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(proURL);

		// 设置该标识为true,则webview支持JavaScript动态
		webview.getSettings().setJavaScriptEnabled(true);
		// 设置本地调用对象及其接口
		webview.addJavascriptInterface(new WebHandler(), "handler");

		webview.setWebViewClient(new WebViewClient() {
			// 页面加载完成后回调
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}

	/**
	 * 修改产品信息
	 * 
	 * @param view
	 */
	public void modifyInfo(View view) {
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
			return;
		}

		// Only pid is passed on to the modify screen.
		Intent intent = new Intent(this, ProductModiActivity.class);
		intent.putExtra("pid", pid);
		startActivity(intent);
	}

	/**
	 * 查看产品属性
	 * 
	 * @param view
	 */
	public void viewProductAttr(View view) {
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
			return;
		}

		// Only pid is passed, with no status extra, so ProductAttrActivity closes this screen
		// rather than ProductInfoActivity after a save.
		Intent intent = new Intent(this, ProductAttrActivity.class);
		intent.putExtra("pid", pid);
		startActivity(intent);
	}

}
