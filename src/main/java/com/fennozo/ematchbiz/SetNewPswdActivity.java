/*
 * Lets a user set a new password for an account whose name comes from the launching intent's
 * extras or, when there are none, from the "ematch_shared" preferences. On submit, the code checks
 * the network and both password fields, then sends the MD5 hash of the new password from a worker
 * thread. The handler on the main thread dismisses the progress dialog and turns the server reply
 * into a toast. On "success" it opens the login screen. setvalue runs in onCreate, so username is
 * set before any submit reads it on the worker thread.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.fennozo.ematchbiz.service.ForgetPswdService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.MD5;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

public class SetNewPswdActivity extends Activity {

	TextView forgetusername;
	SharedPreferences shared;
	private EditText etNewPassword, etConfirmPass;
	private String newPass, confirmPass;
	private ProgressDialog pd;
	private String username;

	/**
	 * Created on the main thread, so it receives the worker thread's messages there and can safely
	 * dismiss the dialog and show toasts; what 3 means a null reply and what 15 carries the reply
	 * string.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 连接服务器超时
			case 3:
				// pd is assigned only when a submit starts, so it can still be null here.
				if (pd != null) {
					pd.dismiss();
				}
				AlertMsg.ToastLong(SetNewPswdActivity.this,
						getString(R.string.link_server_timeout));
				break;

			// 修改密码返回结果
			case 15:
				if (pd != null) {
					pd.dismiss();
				}
				doModiPassResult((String) msg.obj);
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_new_pswd);
		setViews();
		setvalue();
	}

	// 初始化视图
	private void setViews() {
		forgetusername = (TextView) findViewById(R.id.forgetusername);
		etNewPassword = (EditText) findViewById(R.id.etNewPassword);
		etConfirmPass = (EditText) findViewById(R.id.etConfirmPass);

	}

	private void setvalue() {

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// When extras exist, they take priority over the stored name.
			username = bundle.getString("username");
		} else {
			shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
			// The second argument is only the default returned when the key was never written.
			username = shared.getString("forgetpswdUsername",
					"forgetpswdUsername");
		}
		forgetusername.setText("账号：" + username);
	}

	public void submitnewpswd(View view) {
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			// 校验密码信息是否正确
			if (valiPassInfo()) {
				// 显示正在提交
				pd = ProgressDialog.show(SetNewPswdActivity.this, null,
						getString(R.string.saving), true, false);
				new Thread() {
					@Override
					public void run() {
						// newPass was filled by valiPassInfo just before this thread started, and
						// only its MD5 digest is sent to the server.
						String res = ForgetPswdService.updateBizPswd(username,
								MD5.encode(newPass));
						System.out.println("修改密码返回结果：" + res);
						// Only a null reply counts as a timeout; any string, even an empty one,
						// goes to doModiPassResult through what 15.
						if (res == null) {
							handler.sendMessage(handler.obtainMessage(
									3, null));
						} else {
							handler.sendMessage(handler.obtainMessage(
									15, res));
						}
					}
				}.start();

			}
		}
	}

	/**
	 * 校验修改密码信息
	 */
	public boolean valiPassInfo() {

		// These fields are stored so the worker thread in submitnewpswd can read newPass after
		// validation.
		newPass = etNewPassword.getText().toString();
		confirmPass = etConfirmPass.getText().toString();

		if (ValidateUtil.isEmpty(newPass)) {
			AlertMsg.ToastShort(this, getString(R.string.tip_new_pass_null));
			return false;
		} else {
			// The allowed length is 6 to 18 inclusive: "abc12" (5 characters) is rejected, and
			// "abc123" (6) passes.
			if (newPass.length() < 6 || newPass.length() > 18) {
				AlertMsg.ToastShort(this,
						getString(R.string.tip_new_pass_error));
				return false;
			}
		}

		if (ValidateUtil.isEmpty(confirmPass)) {
			AlertMsg.ToastShort(this,
					getString(R.string.tip_confirm_pass_null));
			return false;
		} else {
			if (!confirmPass.equals(newPass)) {
				AlertMsg.ToastShort(this,
						getString(R.string.tip_confirm_pass_error));
				return false;
			}
		}

		return true;
	}

	public void doModiPassResult(String rs) {

		// An empty reply shows a connection failure. "success" toasts, opens LoginActivity and
		// closes this screen, and "fail" toasts. Any other string changes nothing visible.
		if (ValidateUtil.isEmpty(rs)) {
			AlertMsg.ToastShort(this, getString(R.string.conn_server_fail));
		} else {
			if ("success".equals(rs)) {
				AlertMsg.ToastShort(this,
						getString(R.string.modify_password_success));
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
				finish();
			}
			if ("fail".equals(rs)) {
				AlertMsg.ToastShort(this,
						getString(R.string.modify_password_fail));
			}
		}
	}

	/**
	 * 返回键的单击事件
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}
}
