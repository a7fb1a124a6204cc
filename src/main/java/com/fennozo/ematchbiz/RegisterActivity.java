/*
 * Collects a merchant's sign-up form and checks it on the UI thread, then sends an XML request
 * through RegisterService on a background thread. The worker never touches the toasts or the
 * progress dialog itself. It posts message 3 when the service returns an empty reply, or message
 * 15 with the reply string, and the handler shows the outcome. The terms checkbox listener decides
 * whether the submit button takes clicks. submitChech must fill username, password and rePass
 * before valiRegInfo and genParameterXml read them.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fennozo.ematchbiz.service.RegisterService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.MD5;
import com.fennozo.ematchbiz.util.ValidateUtil;

/**
 * 用户注册
 * 
 */
public class RegisterActivity extends Activity {

	private CheckBox cbRegDeal;// 注册条款

	private Button submitChech;

	private EditText regUsername, regPassword, regRePass,etBizName,etLinkMan,etLinkPhone; // 注册信息输入框
	private String username, password, rePass;

	private ProgressDialog pd = null;// 等待对话框

	/**
	 * Created with the activity, so handleMessage runs on the main thread; code 3 means no reply
	 * and code 15 carries the server's reply string.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: // 链接不上服务器
				if (pd != null) {
					pd.dismiss();
				}
				AlertMsg
						.ToastLong(RegisterActivity.this,
								getString(R.string.link_server_timeout));
				break;
			case 15: // 注册结果
				if (pd != null) {
					pd.dismiss();
				}
				String rs = (String) msg.obj;
				// Only "regsuc" closes the screen; the other three known replies just toast, and
				// any unknown reply only dismisses the dialog.
				if (rs.equals("regsuc")) {
					AlertMsg.ToastLong(RegisterActivity.this,
							getString(R.string.reg_success));
					finish();
				} else if (rs.equals("exist")) {
					AlertMsg.ToastLong(RegisterActivity.this,
							getString(R.string.user_isexist));
				} else if (rs.equals("valfail")) {
					AlertMsg.ToastLong(RegisterActivity.this,
							getString(R.string.account_vali_fail));
				} else if (rs.equals("regfail")) {
					AlertMsg.ToastLong(RegisterActivity.this,
							getString(R.string.reg_fail));
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置显示界面
		setContentView(R.layout.biz_register);
		// 读取控件
		setViews();
		// 初始化注册条款
		cbRegDeal.setOnCheckedChangeListener(changeListener);
	}

	private void setViews() {
		regUsername = (EditText) findViewById(R.id.regUsername);
		regPassword = (EditText) findViewById(R.id.regPassword);
		regRePass = (EditText) findViewById(R.id.regRePass);
		etBizName = (EditText) findViewById(R.id.etBizName);
		etLinkMan = (EditText) findViewById(R.id.etLinkMan);
		etLinkPhone = (EditText) findViewById(R.id.etLinkPhone);
		cbRegDeal = (CheckBox) findViewById(R.id.cbRegDeal);
		submitChech = (Button) findViewById(R.id.submitChech);
	}

	/**
	 * The username is trimmed but both passwords are taken exactly as typed, so spaces count
	 * toward the length limit and the match.
	 */
	public void submitChech(View v) {
		// 取出用户的输入
		username = regUsername.getText().toString().trim();
		password = regPassword.getText().toString();
		rePass = regRePass.getText().toString();
		// 验证注册信息
		if (valiRegInfo()) {
			// Indeterminate and not cancelable, so only handler message 3 or 15 can dismiss it.
			pd = ProgressDialog.show(this, null,
					getString(R.string.submit_checking), true, false);
			new Thread() {
				public void run() {
					// genParameterXml runs here on the worker thread and reads the EditText
					// contents directly.
					String res = RegisterService.bizRegister(genParameterXml());
					// A null or empty reply is treated as a failure to reach the server.
					if (ValidateUtil.isEmpty(res)) {
						handler.sendMessage(handler.obtainMessage(3, null));
					} else {
						handler.sendMessage(handler.obtainMessage(15,
								res));
					}
				}
			}.start();
		}
	}

	public void toRegDeal(View v) {
		Intent intent = new Intent(this, DealActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_uptodown, R.anim.immovable);
	}

	public void back(View v) {
		finish();
	}

	/**
	 * 验证注册信息
	 * 
	 * @return
	 */
	public boolean valiRegInfo() {
		// Checks run in a fixed order and stop at the first failure, so one toast is shown. The
		// username must pass isMsisdn11 with "13,15,18" or isEmail, and an empty password reports
		// password_null before any mismatch is checked.
		boolean valid = false;

		if (ValidateUtil.isEmpty(username))// 判断账号是否为空
		{
			AlertMsg.ToastShort(this, getString(R.string.username_null));
		} else if (!ValidateUtil.isMsisdn11(username, "13,15,18")
				&& !ValidateUtil.isEmail(username)) {
			AlertMsg.ToastShort(this, getString(R.string.username_error));
		} else if (ValidateUtil.isEmpty(password))// 判断密码是否为空
		{
			AlertMsg.ToastShort(this, getString(R.string.password_null));
		} else if (!rePass.equals(password))// 密码是否不匹配
		{
			AlertMsg.ToastShort(this, getString(R.string.repass_error));
		} else if (password.length() < 6 || password.length() > 18) {
			AlertMsg.ToastShort(this, getString(R.string.password_error));
		} else if (ValidateUtil.isEmpty(etBizName.getText().toString())) {
			AlertMsg.ToastShort(this, getString(R.string.bizname_null));
		} else if (ValidateUtil.isEmpty(etLinkMan.getText().toString())) {
			AlertMsg.ToastShort(this, getString(R.string.linkman_null));
		} else if (ValidateUtil.isEmpty(etLinkPhone.getText().toString())) {
			AlertMsg.ToastShort(this, getString(R.string.linkphone_null));
		} else if (!ValidateUtil.isPhone(etLinkPhone.getText().toString())) {
			AlertMsg.ToastShort(this, getString(R.string.linkphone_error));
		} else {
			valid = true;
		}

		return valid;
	}
	
	CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Ticking gives the red background and enables clicks; unticking gives the grey one
			// and disables them, so submitChech cannot fire until the terms are accepted.
			if (isChecked) {
				submitChech.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_red));
				submitChech.setClickable(true);
			} else {
				submitChech.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_gury));
				submitChech.setClickable(false);
			}
		}
	};
	
	/**
	 * Wraps one biz element in bizs. User text is escaped, and the password is sent as MD5.encode
	 * output. For example, the username a&b becomes <loginid>a&amp;b</loginid>.
	 */
	private String genParameterXml() {
		String loginId = "<loginid>" + escapeXml(username) + "</loginid>";
		String passwd = "<passwd>" + MD5.encode(password) + "</passwd>";
		String name = "<name>" + escapeXml(etBizName.getText().toString()) + "</name>";
		String contact = "<contact>" + escapeXml(etLinkMan.getText().toString()) + "</contact>";
		String tel = "<tel>" + escapeXml(etLinkPhone.getText().toString()) + "</tel>";
		return "<?xml version='1.0' encoding='UTF-8'?><bizs><biz>" +loginId + passwd + name + contact + tel
				+ "</biz></bizs>";
	}

	// 转义用户输入中的XML特殊字符
	private static String escapeXml(String value) {
		// The ampersand is replaced first so that the ampersands added for < and > are not escaped
		// again: "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
