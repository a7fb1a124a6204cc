/*
 * Changes the merchant's password. After the three fields pass validation, the stored id and the
 * MD5-encoded old and new passwords are sent on a worker thread, and the handler deals with the
 * reply on the main thread. "success" clears the stored login, closes the account screen and opens
 * login. "fail" and "passNomatch" show their own toasts, an empty reply shows a connection
 * failure, and any other reply is ignored.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fennozo.ematchbiz.service.BizService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.MD5;
import com.fennozo.ematchbiz.util.ValidateUtil;

public class ModiPassActivity extends Activity {
	
	EditText etOldPassword, etNewPassword, etConfirmPass;
	String bid, oldPass, newPass, confirmPass;
	SharedPreferences shared;
	ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modi_pass);
		setViews();
	}
	
	private void setViews(){
		etOldPassword = (EditText)findViewById(R.id.etOldPassword);
		etNewPassword = (EditText)findViewById(R.id.etNewPassword);
		etConfirmPass = (EditText)findViewById(R.id.etConfirmPass);
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}
	
	public void modiFinished(View v){
		if(valiPassInfo()){
			pd = ProgressDialog.show(this, null, getString(R.string.saving), true, false);
			new Thread(){
				public void run(){
					// The id is read on the worker thread and is sent as null if no login is
					// stored.
					bid = shared.getString("loginUserId", null);
					String rs = BizService.modiBizPass(bid, MD5.encode(oldPass), MD5.encode(newPass));
					handler.sendMessage(handler.obtainMessage(1,rs)); 
				}
			}.start();
		}
	}
	
	/**
	 * Every message is treated as the server reply. pd is always shown before the worker starts,
	 * so it exists when this runs.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			pd.dismiss();
			doModiPassResult((String)msg.obj);
		}
	};
	
	/**
	 * The checks run in order, and the first failure is toasted. Only the old password is trimmed.
	 * The new password must differ from the old one and have 6 to 18 characters inclusive, so
	 * "12345" is rejected and an 18-character password passes.
	 */
	public boolean valiPassInfo(){
		boolean valid = false;
		oldPass = etOldPassword.getText().toString().trim();
		newPass = etNewPassword.getText().toString();
		confirmPass = etConfirmPass.getText().toString();
		if(ValidateUtil.isEmpty(oldPass)){
			AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.tip_old_pass_null));
		}else if(ValidateUtil.isEmpty(newPass)){
			AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.tip_new_pass_null));
		}else if(!(confirmPass.equals(newPass))){
			AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.tip_confirm_pass_error));
		}else if(newPass.equals(oldPass)){
			AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.tip_newp_equal_old));
		}else if(newPass.length() < 6 || newPass.length() > 18){
			AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.tip_new_pass_error));
		}else{
			valid = true;
		}
		return valid;
	}
	
	public void doModiPassResult(String rs){
		if(ValidateUtil.isEmpty(rs)){
			AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.conn_server_fail));
		}else{
			if( "success".equals(rs)){
				AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.modify_password_success));
				// Only the id and username are cleared; other stored login fields remain.
				if(shared.getString("loginUsername", null)!=null){//登录过
					clearLoginInfo();
				}
				// The account screen is finished through its static instance before login opens,
				// so it does not stay behind login.
				AccountActivity.instance.finish();
				startActivity(new Intent(ModiPassActivity.this,LoginActivity.class));
				finish();
			}
			if( "fail".equals(rs)){
				AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.modify_password_fail));
			}
			if( "passNomatch".equals(rs)){
				AlertMsg.ToastShort(ModiPassActivity.this, getString(R.string.modify_password_error));
			}
		}
	}
	
	/**
	 * Storing null under these keys removes them, which makes LogoActivity route to login on the
	 * next start.
	 */
	private void clearLoginInfo(){
		Editor ed = shared.edit();
		ed.putString("loginUserId", null);
		ed.putString("loginUsername", null);
		ed.commit();
	}
	
	public void back(View v){
		finish();
	}
}
