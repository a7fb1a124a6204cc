/*
 * Runs the verification-code step of registration. On start it reads username and urid from the
 * launching intent, records them with a timestamp in the "ematch_shared" preferences, and starts a
 * 50-second countdown during which resend is disabled. reApply and submit each show a progress
 * dialog and call RegisterService on a new thread. The result is posted to handler, which
 * dismisses the dialog and acts on the main thread. A numeric confirm reply replaces the stored
 * registration keys with login keys and opens MainActivity.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennozo.ematchbiz.service.RegisterService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ValidateUtil;

public class ValiCodeActivity extends Activity {
	private EditText etVcodeInput;
	private Button btReapply;
	private TextView timeShow;
	private SharedPreferences shared;
	private ProgressDialog pd;

	private MyCount mc;
	/**
	 * True exactly while the resend button is enabled, that is after the countdown ends or after a
	 * failed resend; submit is refused while it is true.
	 */
	private boolean timeOutFlag;
	private String username, urid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vcode);

		// setViews must run first because saveRegInfo and setBtReapplyInfo use shared and
		// btReapply.
		setViews();
		getIntentExtra();

		// 50,000 ms in total with a tick every 1,000 ms.
		mc = new MyCount(50000, 1000);
		mc.start();
		setBtReapplyInfo(false);

		saveRegInfo();
	}

	// 动态设置重发按钮的属性：是否能点击
	private void setBtReapplyInfo(boolean isEnabled) {
		btReapply.setClickable(isEnabled);
		btReapply.setEnabled(isEnabled);
		timeOutFlag = isEnabled;
	}

	// 将用户名保存到shared_prefrence里,供登陆用,它只在注册成功后才被登陆
	private void saveLoginInfo() {
		Editor editor = shared.edit();
		editor.putString("loginUserId", urid);// 注册成功后用于保存登陆USER ID
		editor.putString("loginUsername", username);// 注册成功后用于保存登陆USER NAME
		editor.commit();
	}

	// 将未注册成功之前的用户信息保存到本机里
	private void saveRegInfo() {
		Editor editor = shared.edit();
		editor.putString("regUserId", urid);
		editor.putString("regUsername", username);
		editor.putLong("saveTime", System.currentTimeMillis());
		editor.commit();
	}

	// 清除未注册成功之前的用户信息
	private void clearRegInfo() {
		Editor editor = shared.edit();
		editor.putString("regUserId", null);
		editor.putString("regUsername", null);
		editor.putLong("saveTime", 0);
		editor.commit();
	}

	private void getIntentExtra() {
		Intent intent = this.getIntent();
		// The launching intent must carry extras; with none, getExtras returns null and the next
		// line throws.
		Bundle bundle = intent.getExtras();
		username = bundle.getString("username");
		urid = bundle.getString("urid");
	}

	private void setViews() {
		etVcodeInput = (EditText) this.findViewById(R.id.etVcodeInput);
		btReapply = (Button) this.findViewById(R.id.btReapply);
		timeShow = (TextView) this.findViewById(R.id.timeShow);
		shared = super.getSharedPreferences("ematch_shared",
				Context.MODE_PRIVATE); // 配置文件名
	}

	public void reApply(View v) {
		// Not cancelable; it is dismissed when handler receives message 3 or 11.
		pd = ProgressDialog.show(this, null, getString(R.string.getting_valicode), true, false);
		new Thread() {
			public void run() {
				String res = RegisterService
						.reGetPassportBiz(ValiCodeActivity.this.urid);
				// A null reply is reported as a server timeout through message 3.
				if (null == res) {
					handler.sendMessage(handler.obtainMessage(3, null));
				} else {
					handler.sendMessage(handler.obtainMessage(11, res));
				}
			}
		}.start();
	}

	public void submit(View v) {
		// Code must be non-empty and the countdown still running, since timeOutFlag turns true
		// once resend is enabled.
		if (ValidateUtil.isEmpty(etVcodeInput.getText().toString())) {
			AlertMsg.ToastShort(ValiCodeActivity.this,
					getString(R.string.vcodeInputTip));
			return;
		} else if (timeOutFlag) {
			AlertMsg.ToastShort(ValiCodeActivity.this,
					getString(R.string.getVcodeTimeOut));
			return;
		}
		pd = ProgressDialog.show(this, null, getString(R.string.submitting), true, false);
		new Thread() {
			public void run() {
				String res = RegisterService.bizRegisterConfirm(
						ValiCodeActivity.this.urid,
						ValiCodeActivity.this.etVcodeInput.getText().toString());

				// An empty reply is treated as a timeout; any other reply is interpreted in case
				// 15.
				if (ValidateUtil.isEmpty(res)) {
					handler.sendMessage(handler.obtainMessage(3, null));
				} else {
					handler.sendMessage(handler.obtainMessage(15, res));
				}

			}
		}.start();
	}

	public void back(View v) {
		finish();
	}

	/* 定义一个倒计时的内部类 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			timeShow.setText(getString(R.string.tvVcodeTime1)
					+ getString(R.string.tvVcodeTime3));
			setBtReapplyInfo(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds, e.g. 49,800 ms remaining displays 49.
			timeShow.setText(getString(R.string.tvVcodeTime1)
					+ millisUntilFinished / 1000
					+ getString(R.string.tvVcodeTime2));
		}
	}

	/**
	 * Created as a field on the main thread, so handleMessage may touch views; what 3 means no or
	 * empty reply, 11 a resend result, 15 a confirm result.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if(pd != null)
					pd.dismiss();
				AlertMsg.ToastLong(ValiCodeActivity.this,
						getString(R.string.link_server_timeout));
				break;

			case 11:
				if(pd != null)
					pd.dismiss();
				String res = (String) msg.obj;
				if ("success".equals(res)) {
					// Restarting the same timer counts a fresh 50 seconds and disables resend
					// again, which allows submit once more.
					mc.start();
					setBtReapplyInfo(false);
				} else if ("fail".equals(res)) {
					AlertMsg.ToastShort(ValiCodeActivity.this,
							getString(R.string.username_error));
					// 进行矫正
					setBtReapplyInfo(true);
				} else {
					AlertMsg.ToastShort(ValiCodeActivity.this,
							getString(R.string.getVcodeError));
					// 进行矫正
					setBtReapplyInfo(true);
				}
				break;

			case 15:
				if(pd != null)
					pd.dismiss();
				String rs = (String) msg.obj;
				Intent intent = null;
				// An integer reply counts as success and becomes urid, e.g. "1024", before
				// saveLoginInfo stores it; replies other than "portfail" only dismiss the dialog.
				if (ValidateUtil.isInteger(rs)) {
					urid = rs;
					intent = new Intent();
					intent.setClass(ValiCodeActivity.this, MainActivity.class);
					intent.putExtra("index", 3);
					startActivity(intent);
					// 注册成功后，提示“登录成功”
					AlertMsg.ToastShort(ValiCodeActivity.this,
							getString(R.string.login_success));
					// Registration keys are cleared before login keys are written in the same
					// file; finish removes this screen so back does not return to it.
					clearRegInfo();
					saveLoginInfo();
					finish();
				} else if ("portfail".equals(rs)) {// 验证码错误
					AlertMsg.ToastShort(ValiCodeActivity.this,
							getString(R.string.vcode_error));
				}
				break;
			}
		}
	};
}
