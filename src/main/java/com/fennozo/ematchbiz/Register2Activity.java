/*
 * Runs the second registration step: the user enters a phone number or e-mail and a password,
 * requests a verification code, then submits that code. getVcode validates the input and, on a
 * background thread, either registers the account or re-sends the code for the saved urid. submit
 * confirms the entered code against that urid. Both post results to the handler, which uses code
 * 11 for register, 39 for resend, 15 for confirm and 3 for no reply. The handler re-enables
 * buttons, starts the 50-second countdown and saves registration or login data to shared
 * preferences.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.fennozo.ematchbiz.util.MD5;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

/**
 * 第二部分，填写验证码
 */
public class Register2Activity extends Activity {
	private EditText etVcodeInput,regUsername,regPassword;//验证码输入框、用户输入信息
	private Button btSubmit,btReapply;//提交按钮、重发验证码按钮
	private TextView timeShow;//获取验证码后计时器显示
	/**
	 * Counts down the code's validity window. When it finishes it marks the code expired and
	 * re-enables resend.
	 */
	private MyCount mc;//计时器
	
	private ProgressDialog pd;
	private SharedPreferences shared;
	
	private String urid, username,password;//注册后返回的urid、用户名、密码
	private String nameFlag; //上次申请验证码时的用户名，用于判断输入框内用户名是否改变
	private boolean getCodeFlag = false; //是否已申请过激活串
	private boolean timeOutFlag; //是否过了激活串有效期，true：激活串过期
	
	/**
	 * Runs on the UI thread and dispatches on the codes sent by the getVcode and submit threads.
	 */
	Handler handler = new Handler(){
		@SuppressWarnings("static-access")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 11: //注册并申请验证码的结果
					if(pd != null) {
						pd.dismiss();
					}
					String rs = (String)msg.obj;
					btSubmit.setClickable(true);
					btSubmit.setEnabled(true);
					// A numeric reply is the new urid. The timer starts, resend is disabled, and
					// the urid and username are saved with a timestamp.
					if(ValidateUtil.isInteger(rs)){
						urid = rs;
						mc.start();
						setBtReapplyInfo(false);
						saveRegInfo();
						AlertMsg.ToastLong(Register2Activity.this, getString(R.string.getVcodeSuccess));
					} else {
						// On every failure reply, resend is enabled and timeOutFlag is set, so
						// submit refuses until a new code is obtained.
						if("exist".equals(rs)){
							AlertMsg.ToastLong(Register2Activity.this, getString(R.string.user_isexist));
							setBtReapplyInfo(true);
						} else if("valfail".equals(rs)){
							AlertMsg.ToastLong(Register2Activity.this, getString(R.string.username_error));
							setBtReapplyInfo(true);
						} else {
							AlertMsg.ToastLong(Register2Activity.this, getString(R.string.getVcodeError));
							setBtReapplyInfo(true);
						}
					}
					break;
				case 39: //重发激活码是否成功
					if(pd != null) {
						pd.dismiss();
					}
					btSubmit.setClickable(true);
					btSubmit.setEnabled(true);
					String res = (String)msg.obj;
					// Only "success" restarts the countdown. Any other reply re-enables resend and
					// marks the code expired.
					if("success".equals(res)){
						mc.start();
						AlertMsg.ToastLong(Register2Activity.this, getString(R.string.getVcodeSuccess));
						setBtReapplyInfo(false);
					} else {
						if("fail".equals(res)){
							AlertMsg.ToastShort(Register2Activity.this, getString(R.string.username_error));
							setBtReapplyInfo(true);
						} else {
							AlertMsg.ToastShort(Register2Activity.this, getString(R.string.getVcodeError));
							setBtReapplyInfo(true);
						}
					}
					break;
				case 15: //注册是否成功
					if(pd != null) {
						pd.dismiss();
					}
					String result = (String)msg.obj;
					// A numeric result is the new user id. It is stored as the login, the pending
					// registration is cleared and the activity closes.
					if(ValidateUtil.isInteger(result)){
						AlertMsg.ToastLong(Register2Activity.this, getString(R.string.reg_success));
						saveLoginInfo(result);
						clearRegInfo();
						finish();
					} else {
						// Replies other than these three strings dismiss the dialog without
						// showing a message.
						if(result.equals("exist")){
							AlertMsg.ToastLong(Register2Activity.this, getString(R.string.user_isexist));
						}else if(result.equals("valfail")){
							AlertMsg.ToastLong(Register2Activity.this, getString(R.string.account_vali_fail));
						}else if(result.equals("regfail")){
							AlertMsg.ToastLong(Register2Activity.this, getString(R.string.reg_fail));
						}
					}
					break;
				case 3:
					if(pd != null) {
						pd.dismiss();
					}
					AlertMsg.ToastLong(Register2Activity.this, getString(R.string.link_server_timeout));
					break;
				default:break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.biz_register2);
		//获取各组件
		setViews();
		// 50,000 ms in total with 1,000 ms ticks gives a 50-second validity window, shown second
		// by second.
		mc = new MyCount(50000, 1000);
		shared = super.getSharedPreferences("ematch_shared", 
				Context.MODE_PRIVATE);
	}
	
	private void setViews(){
		regUsername = (EditText)findViewById(R.id.regUsername); //手机号输入框
		regPassword = (EditText)findViewById(R.id.regPassword); //密码输入框
		etVcodeInput = (EditText)findViewById(R.id.etVcodeInput); //验证码输入框
		timeShow = (TextView)findViewById(R.id.timeShow); //计时器显示
		btSubmit = (Button)findViewById(R.id.btSubmit); //提交注册按钮
		btReapply = (Button)findViewById(R.id.btReapply); //重发验证码按钮
	}
	
	/**
	 * 获得验证码按钮
	 */
	public void getVcode(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			username = regUsername.getText().toString().trim();
			password = regPassword.getText().toString();
			if(valiRegInfo()) {
				pd = ProgressDialog.show(this, null, getString(R.string.getting_valicode), true, false);                   	
				btSubmit.setClickable(false);
				btSubmit.setEnabled(false);
				new Thread(){
					@Override
					public void run() {
						String rs = null;
						// The resend path needs three things: a code requested earlier, a username
						// equal to nameFlag and a non-empty urid. Otherwise the full registration
						// call runs.
						if(getCodeFlag && regUsername.getText().toString().trim().equals(nameFlag)
								&& (!ValidateUtil.isEmpty(urid))){//如果已申请过激活串，且手机号未改变，则直接重发验证码
							rs = RegisterService.reGetPassportBiz(urid);
							if(rs==null){handler.sendMessage(handler.obtainMessage(3, null));}
							else {handler.sendMessage(handler.obtainMessage(39, rs));}
						} else {//如果未申请过激活串，或手机号已改变，则调用注册接口
							// Records the username before the request so later taps can detect a
							// changed username.
							nameFlag = username;
							rs = RegisterService.bizRegister(genParameterXml());
							if(rs==null){handler.sendMessage(handler.obtainMessage(3, null));}
							else {getCodeFlag = true;handler.sendMessage(handler.obtainMessage(11, rs));}
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * 提交按钮，提交注册
	 */
	public void submit(View v){
		if(ValidateUtil.isEmpty(etVcodeInput.getText().toString())){
			AlertMsg.ToastShort(this, getString(R.string.vcodeInputTip));
		} else {
			// timeOutFlag is true after the countdown ends or a request fails, which blocks
			// submission.
			if(timeOutFlag){//如果激活串已过期
				AlertMsg.ToastShort(this, getString(R.string.getVcodeTimeOut));
			} else { 
				pd = ProgressDialog.show(this, null, getString(R.string.submitting), true, false);
				new Thread(){
					@Override
					public void run() {
						// The entered code is checked against the urid from the last successful
						// registration reply.
						String rs = RegisterService.bizRegisterConfirm(urid, etVcodeInput.getText().toString());
						if(rs==null){
							handler.sendMessage(handler.obtainMessage(3, null));
						} else {
							handler.sendMessage(handler.obtainMessage(15, rs));
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * 注册成功后保存登陆信息
	 * @param uid
	 */
	private void saveLoginInfo(String uid) {
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("loginUserId", uid);
		editor.putString("loginUsername", username);
		editor.commit();
	}
	
	/**
	 * 注册成功后清除注册信息
	 */
	private void clearRegInfo() {
		SharedPreferences.Editor editor = shared.edit();
		// In SharedPreferences, putting null for a string removes the key, so the pending
		// registration is cleared.
		editor.putString("regUserId", null);
		editor.putString("regUsername", null);
		editor.putLong("saveTime", 0);
		editor.commit();
	}
	
	/**
	 * 申请验证码成功后，保存注册信息
	 */
	private void saveRegInfo() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("regUserId", urid);
		editor.putString("regUsername", username);
		// saveTime stores when the code was requested, in milliseconds since the epoch.
		editor.putLong("saveTime", System.currentTimeMillis());
		editor.commit();
	}
	
	/** 返回上一页 */
	public void back(View v){
		finish();
	}
	
	/** 验证注册信息的正确性 */
	public boolean valiRegInfo(){
		boolean res = false;
		// Checks run in order, and only the first failure is shown as a toast.
		if(ValidateUtil.isEmpty(username)) {
			AlertMsg.ToastShort(this, getString(R.string.username_null));
		} else if(!(ValidateUtil.isMsisdn11(username,"13,15,18") || ValidateUtil.isEmail(username))) {
			AlertMsg.ToastShort(this, getString(R.string.username_error));
		} else if(ValidateUtil.isEmpty(password)) {
			AlertMsg.ToastShort(this, getString(R.string.password_null));
		} else if(password.length() < 6 || password.length() > 18) {
			AlertMsg.ToastShort(this, getString(R.string.password_error));
		} else {
			res = true;
		}
		return res;
	}
	/** 生成注册所用xml */
	private String genParameterXml(){
		// The username goes into the XML as typed. Only the MD5.encode result of the password is
		// sent, never the password itself.
		String loginId = "<loginid>"+username+"</loginid>";
		String passwd = "<passwd>"+MD5.encode(password)+"</passwd>";
		return "<?xml version='1.0' encoding='UTF-8'?><bizs><biz>"+loginId+passwd+"</biz></bizs>";
	}
	
	/** 设置重新申请验证码按钮和过期标识信息 */
	private void setBtReapplyInfo(boolean isEnabled){
		// One flag drives both states: an enabled resend button always means the current code
		// counts as expired.
		btReapply.setClickable(isEnabled);
		btReapply.setEnabled(isEnabled);
		timeOutFlag = isEnabled;
	}
	
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// Shows the expiry text and enables resend, which also sets timeOutFlag.
			timeShow.setText(getString(R.string.tvVcodeTime1)+getString(R.string.tvVcodeTime3));
			setBtReapplyInfo(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left, truncated. For example, 37,400 ms left shows 37.
			timeShow.setText(getString(R.string.tvVcodeTime1)+
					(millisUntilFinished / 1000)+getString(R.string.tvVcodeTime2));
		}
	}
	
}
