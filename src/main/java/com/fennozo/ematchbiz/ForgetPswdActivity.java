/*
 * Lets a user request a verification code for a forgotten password and confirm it before moving to
 * the new-password screen. Input is checked as a phone number or email, then a worker thread calls
 * ForgetPswdService and posts to the handler: 11 with the request reply, 3 when that reply is
 * null, and 15 with the confirmation reply. A successful request starts a 50-second countdown and
 * disables the request button. When it ends, timeOutFlag becomes true and submitting is refused
 * until a new code is requested. The typed username is saved in shared preferences after each
 * request reply and cleared after a successful confirmation.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennozo.ematchbiz.service.ForgetPswdService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 忘记密码
 */
public class ForgetPswdActivity extends Activity {
	private ProgressDialog pd;
	private EditText forgetpswdUsername;
	private EditText etVcodeInput;    //验证码
	private ToggleButton btapplyPassport;     //申请验证码
	private TextView timeShow;
    private MyCount mc; //计时器
	private SharedPreferences shared;
	private String username;
	private String passport;
	/**
	 * Starts false, so a code can be submitted before any request; setBtReapplyInfo sets it true
	 * whenever the request button is re-enabled.
	 */
	private boolean timeOutFlag;   //标识验证码是否已超时
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_pswd);
		//获取控件对象
		setViews();
		//设值并注册监听器
		setValue();
	}
	/**
	 * 获取控件对象
	 */
	private void setViews(){
		shared=super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
		forgetpswdUsername=(EditText)findViewById(R.id.forgetpswdUsername);
		etVcodeInput=(EditText)findViewById(R.id.etVcodeInput);
		btapplyPassport=(ToggleButton)findViewById(R.id.btapplyPassport);
		timeShow=(TextView)findViewById(R.id.timeShow);
	}
	/**
	 * 设值并注册监听器
	 */
	private void setValue(){
		// Restores the name stored by saveinputInfo; a stored value equal to the key itself counts
		// as no name.
		username=shared.getString("forgetpswdUsername", "");
		if(username.equals("forgetpswdUsername")||ValidateUtil.isEmpty(username)){
			username="";
		}else{
			forgetpswdUsername.setText(username);
		}
		btapplyPassport.setOnClickListener(btReapplylistener);
	}
	OnClickListener btReapplylistener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// From the first tap on, the unchecked button reads as a request for a new code.
			btapplyPassport.setTextOff("重新获取");
			toGetPassport();
		}
	};
	/**
	 * 设置重新获取控件的按钮状态
	 * @param isEnabled
	 */
	private void setBtReapplyInfo(boolean isEnabled){
		// The enabled state and the timeout flag move together: a re-enabled button means the last
		// code expired or failed, so submission is blocked.
		btapplyPassport.setClickable(isEnabled);
		btapplyPassport.setEnabled(isEnabled);
		timeOutFlag=isEnabled;
	}
	/**
	 * 保存输入的信息
	 * @param username
	 */
	private void saveinputInfo(String username){		
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("forgetpswdUsername", username);
		editor.commit();
	}
	/**
	 * 清除保存的信息
	 */
	private void clearinputInfo(){
		SharedPreferences.Editor editor = shared.edit();
		// Storing null removes the key, so setValue falls back to the empty default next time.
		editor.putString("forgetpswdUsername",null);
		editor.commit();
	}
	/**
	 * 获取验证码计时
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			timeShow.setText(getString(R.string.tvVcodeTime1) + 
					getString(R.string.tvVcodeTime3));
			setBtReapplyInfo(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division gives whole seconds, for example 12400 ms left shows 12 between the
			// two strings.
			timeShow.setText(getString(R.string.tvVcodeTime1) + 
					(millisUntilFinished / 1000) + 
					getString(R.string.tvVcodeTime2));
		}

	}
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if(pd!=null)
					pd.dismiss();
				AlertMsg.ToastLong(ForgetPswdActivity.this,
						getString(R.string.conn_server_timed_out));
				break;
			case 11:
				if(pd!=null)
				pd.dismiss();
				String res=(String)msg.obj;
				// Only "success" starts the countdown and locks the button; "noexist" and any
				// other reply re-enable it so the user can retry.
				if("success".equals(res)){
					mc.start();
					setBtReapplyInfo(false);
				}else if("noexist".equals(res)){
					AlertMsg.ToastShort(ForgetPswdActivity.this,
							getString(R.string.user_noexist));
					setBtReapplyInfo(true);
				}else{
					AlertMsg.ToastShort(ForgetPswdActivity.this,
							getString(R.string.getVcodeError));	
					setBtReapplyInfo(true);
				}
				// The name is saved whatever the reply, so it is refilled if the screen is
				// reopened.
				saveinputInfo(username);
				break;
			case 15:
				// Unlike cases 3 and 11 there is no null check; submitconfirmnum always shows pd
				// before its thread can send 15.
				pd.dismiss();
				String rs=(String) msg.obj;
				// A numeric reply counts as a confirmed code: the name goes to SetNewPswdActivity,
				// the saved name is cleared and this screen closes.
				if(ValidateUtil.isInteger(rs)){
					//清除保存的信息
					Intent intent=new Intent(ForgetPswdActivity.this,SetNewPswdActivity.class);
					intent.putExtra("username", username);
					startActivity(intent);
					AlertMsg.ToastShort(ForgetPswdActivity.this,getString(R.string.vcode_isright));
					clearinputInfo();
					finish();
				}else if("portfail".equals(rs)){
					AlertMsg.ToastShort(ForgetPswdActivity.this,
							getString(R.string.vcode_error));
				}else{
					AlertMsg.ToastShort(ForgetPswdActivity.this,
							"未知错误:" + rs);
				}
				break;
			}
		}
	};
	/**
	 * 申请验证码
	 */
	public void toGetPassport() {
		if(!NetworkUtil.isNetworkConnected(ForgetPswdActivity.this)){
			AlertMsg.ToastLong(ForgetPswdActivity.this,
					                   getString(R.string.network_is_error));
		}else{
		if(valiRegInfo()){	
			// A new timer is built on every request, 50000 ms total with 1000 ms ticks; the
			// handler starts it only on a "success" reply.
			mc=new MyCount(50000, 1000);
			// Indeterminate and not cancelable, so the screen stays blocked until case 3 or 11
			// dismisses it.
			pd=ProgressDialog.show(ForgetPswdActivity.this, null, "正在获取验证码...", true, false);
			new Thread(){
				@Override
				public void run() {
				String	rs = ForgetPswdService.getBizPassport(username);
				if(rs==null){
					handler.sendMessage(handler.obtainMessage(3, null));
				}else{
						handler.sendMessage
						(handler.obtainMessage(11, rs));	
					}
				}
			}.start();
			}
		}
	}
	/**
	 * 验证注册提交信息
	 * @return 验证合格
	 */
	public boolean valiRegInfo() {
		// Besides validating, this sets the username field that the worker threads and the handler
		// read.
		username = forgetpswdUsername.getText().toString().trim();
		if (ValidateUtil.isEmpty(username)) {
			AlertMsg.ToastShort(ForgetPswdActivity.this,
					getString(R.string.username_null));
			return false;
		}
		// Rejected only when the name fails both the mobile-number check with prefixes 13, 15 and
		// 18 and the mail pattern.
		if ((!ValidateUtil.isMsisdn11(username,"13,15,18"))
				&& (!isMail(username))) {
			AlertMsg.ToastShort(ForgetPswdActivity.this, username
					+ getString(R.string.username_error));
			return false;
		}
		return true;
	}
	/**
	 * 提交验证码
	 * @param view
	 */
	public void submitconfirmnum(View view){
		if(!NetworkUtil.isNetworkConnected(ForgetPswdActivity.this)){
			AlertMsg.ToastLong(ForgetPswdActivity.this,
					                   getString(R.string.network_is_error));
		}else if(valiRegInfo()){
			passport=etVcodeInput.getText().toString().trim();
			if(ValidateUtil.isEmpty(passport)){
				AlertMsg.ToastShort(ForgetPswdActivity.this,
						getString(R.string.vcodeInputTip));		
			}else if(timeOutFlag){
				AlertMsg.ToastShort(ForgetPswdActivity.this,
						getString(R.string.getVcodeTimeOut));		
			}else{pd=ProgressDialog.show(ForgetPswdActivity.this, null, "正在提交中,请稍候...",
					true, false);
			new Thread() {

				@Override
				public void run() {
					String rs = ForgetPswdService.forgetpswdConfirmBiz(username,
							passport);
					System.out.println("提交验证码返回结果：" + rs);
					handler.sendMessage
					(handler.obtainMessage(15, rs));
				}
			}.start();
			}
		}
	}
	private boolean isMail(String email) {
		String check = "^([a-z0-9A-Z]+[-|._]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?.)+[a-zA-Z]{2,}$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(email.trim());
		return matcher.matches();
	}
	/**
     * Activity跳转
     */
    public void back(View v) {
    	finish();
    }
}
