/*
 * Signs a merchant in. It checks the typed account and password, sends the login on a worker
 * thread, and handles the reply on the main thread through the handler. A reply that contains
 * backtick-separated fields counts as success: the fields are saved in the "ematch_shared"
 * preferences, JPush alias and tags are registered, a refresh flag is set and MainActivity opens.
 * Any other non-empty reply is shown as a toast, and an empty reply shows a timeout message.
 * Usernames are kept as a comma-separated history that feeds the username drop-down.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.fennozo.ematchbiz.model.JPushInfo;
import com.fennozo.ematchbiz.service.JpushService;
import com.fennozo.ematchbiz.service.LoginService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.MD5;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.HashSet;
import java.util.Set;

public class LoginActivity extends Activity {
	/**
	 * Usernames offered by the drop-down, newest first and capped at 50 entries by
	 * initAutoComplete.
	 */
	private String[] hisArrays;
	private EditText etPassword;
	private AutoCompleteTextView autoUsername;
	
	private SharedPreferences shared;
	private ProgressDialog pd;
	private ArrayAdapter<String> adapter = null;
	
	/**
	 * valiLoginInfo fills username and password, doLoginResult fills the business fields, and
	 * saveLoginInfo and the JPush thread read them afterwards.
	 */
	private String username;
	private String password;
	private String bid;
	private String bizname;
	private String bizCatCode;
	private String bizCatDesc;
	
	/**
	 * Appended after every tag when putStringSet flattens a tag set into one preference string.
	 */
	static final String regularEx="|";
	
	/**
	 * The handler is created on the main thread so the login worker can hand its reply back for UI
	 * work. Message 3 means the server gave an empty reply, and message 11 carries the non-empty
	 * reply in msg.obj.
	 */
	Handler handler=new Handler(){  
        public void handleMessage(Message msg) {  
        	switch(msg.what){
        	case 3 :
        		if(pd != null){
        			pd.dismiss();
        		}
        		AlertMsg.ToastLong(LoginActivity.this, getString(R.string.link_server_timeout));
        		break;
            case 11 :  
            	if(pd != null){
            		pd.dismiss();
            	}
            	// saveHistory runs after every non-empty reply, including error messages, so the
            	// typed name is recorded even when login is refused.
            	doLoginResult((String)msg.obj);
            	saveHistory();
            	break;
        	}
        }  
    };  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		setViews();
		// initAutoComplete reads shared and autoUsername, so it must run after setViews.
		initAutoComplete();
	}
	
	private void setViews(){
		autoUsername = (AutoCompleteTextView)findViewById(R.id.autoUsername);
		etPassword = (EditText)findViewById(R.id.etPassword);
		shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
	}

	/**
	 * The network check comes first. The progress dialog is not cancelable, so the screen stays
	 * blocked until the handler dismisses it.
	 */
	public void login(View v){
		if(!NetworkUtil.isNetworkConnected(this)){
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
			return;
		}
		if(valiLoginInfo()){
			pd = ProgressDialog.show(this, null, getString(R.string.loging), true, false);
			new Thread(){
				public void run(){
					// Only the MD5.encode form of the password is sent, and the blocking call runs
					// off the main thread.
					String res = LoginService.bizLogin(username, MD5.encode(password));
					System.out.println("res="+res);
					if(ValidateUtil.isEmpty(res)){
						handler.sendMessage(handler.obtainMessage(3,null)); 	
					}else{
						handler.sendMessage(handler.obtainMessage(11,res)); 
					}
				}
			}.start();
		}
	}
	

	/**
	 * The checks run in order and only the first failure is toasted. The username is trimmed and
	 * must pass either isMsisdn11 with the prefix list "13,15,18" or isEmail. The password is used
	 * untrimmed.
	 */
	public boolean valiLoginInfo(){
		username = autoUsername.getText().toString().trim();
		password = etPassword.getText().toString();
		boolean valid = false;
		if(ValidateUtil.isEmpty(username)){
			AlertMsg.ToastShort(this, getString(R.string.username_null));
		}else if(!(ValidateUtil.isMsisdn11(username,"13,15,18")) && !ValidateUtil.isEmail(username)){
			AlertMsg.ToastShort(this, getString(R.string.username_error));
		}else if(ValidateUtil.isEmpty(password)){
			AlertMsg.ToastShort(this, getString(R.string.password_null));
		}else{
			valid = true;
		}
		return valid;
	}
	
	public void register(View v){
		String regUsername = shared.getString("regUsername", "");
		if(ValidateUtil.isEmpty(regUsername)){
			startActivity(new Intent(this, Register2Activity.class));
		}else{
			startActivity(new Intent(this, Register2Activity.class));
		}
	}
	
	/**
	 * The login fields are committed synchronously before JPush registration starts, and
	 * choseServerFrist is reset to 0 on every login.
	 */
	private void saveLoginInfo(){
		Editor ed = shared.edit();
		ed.putString("loginUserId", bid);
		ed.putString("loginUsername", username);
		ed.putString("loginBizName", bizname);
		ed.putString("loginedBizCatCode", bizCatCode);
		ed.putString("", bizCatDesc);
		ed.commit();
		getJPshInfo();
		MainActivity.choseServerFrist = 0;
	}
	
	/**
	 * The callback stores tags and alias when the code is 0. On code 6002 it calls setAliasAndTags
	 * again with itself as the callback, so it keeps retrying until another code comes back. The
	 * thread uses the alias and tags from JpushService for bid, falls back to the stored ones when
	 * that returns null, and does nothing when bid is empty.
	 */
	private void getJPshInfo() {
		TagAliasCallback  callback=new TagAliasCallback() {  
			@Override  
			public void gotResult(int code, String alias, Set<String> tags) {  
				if(code==0){//成功
					Log.i("JPushInfo:", "alias:"+alias+"tags:"+tags);
					System.out.println("JPushInfo:"+"alias:"+alias+"tags:"+tags);
					Editor ed = shared.edit();
					putStringSet(ed,"JPushTags", tags);
					ed.putString("JPushAlias", alias);
					ed.commit();
				}else if(code==6002){//超时时重试
					if(alias!=null){
						if(null!=tags){
							JPushInterface.setAliasAndTags(getApplicationContext(), alias, tags, this); //设置标签及别名
						}
					}
				}
			}  
		};  

		new Thread(){
			public void run(){
				if(ValidateUtil.isNotEmpty(bid)){
					JPushInfo ji = JpushService.getJpushInfo(bid);
					if(ji==null){
						if(shared==null) return;
						String alias = shared.getString("JPushAlias", "");
						Set<String> tags = getStringSet(shared,"JPushTags", new HashSet<String>());
						ji = new JPushInfo(alias, tags);
					}
					JPushInterface.setAliasAndTags(getApplicationContext(), ji.getAlias(), ji.getTags(), callback); //设置标签及别名
				}
			}
		}.start();
	}
	
	/**
	 * Returns defValues as given when the stored string is empty or defValues is non-null. It only
	 * builds a new set from the stored string when defValues is null.
	 */
	private Set<String> getStringSet(SharedPreferences prefs,String key,Set<String> defValues) {
		String str = prefs.getString(key, "");
		if(ValidateUtil.isNotEmpty(str)){
			String[] values = str.split(regularEx);
			if (null == defValues) {
				defValues = new HashSet<String>();
				for(String value : values){
					if(ValidateUtil.isNotEmpty(value)){
						defValues.add(value);
					}
				}
			}
		}
		return defValues;
	}
	
	/**
	 * Each value is followed by regularEx; for example {"a","b"} becomes "a|b|" in set iteration
	 * order. A null or empty set writes nothing and leaves any earlier value in place. The caller
	 * must commit the editor.
	 */
	private Editor putStringSet(Editor ed,String key,Set<String> values) {
		boolean hasValues = (null != values) && (values.isEmpty() ? false : true);
		String str = "";
		if(hasValues){
			for(Object value : values.toArray()){
				str += value.toString()+regularEx;
			}
			ed.putString(key, str);
		}
		return ed;
	}
	
	
	/**
	 * Success is decided only by whether a backtick is present. The fields are taken in order as
	 * id, name, category code and description. For example, "12`Shop`A1" sets bid "12", bizname
	 * "Shop" and bizCatCode "A1", and leaves bizCatDesc unchanged. Data is saved before
	 * MainActivity starts, and finish removes login from the back stack.
	 */
	public void doLoginResult(String rs){
		if(rs.contains("`")){//登录成功
			String[] str = rs.split("`");
			System.out.println("len="+str.length);
			if(str.length>0){
				bid = str[0];
			}
			if(str.length>1){
				bizname = str[1];
			}
			if(str.length>2){
				bizCatCode = str[2];
				if(str.length>3){
					bizCatDesc = str[3];
				}
			}
			AlertMsg.ToastShort(LoginActivity.this, getString(R.string.login_success));
			saveLoginInfo();
			//返回首页
			Intent it = new Intent(LoginActivity.this, MainActivity.class);
			// Selects the first tab, which MainActivity reads from this extra.
			it.putExtra("index", 0);
			startActivity(it);
			setRefreshTrue();
			finish();
		}else{
			AlertMsg.ToastShort(LoginActivity.this, rs);
		}
	}
	
	private void setRefreshTrue(){
		Editor ed = shared.edit();
		ed.putInt("refreshFlag", 1);
		ed.commit();
	}
	
	public void tomispswd(View v){
		startActivity(new Intent(this,ForgetPswdActivity.class));
	}
	
	/**
	 * With no history no adapter is set. When there are more than 50 entries only the first 50 are
	 * kept, and these are the newest because saveHistory prepends.
	 */
	private void initAutoComplete() {
		String longhistory = shared.getString("login_history", "");
		if(ValidateUtil.isEmpty(longhistory)){
			hisArrays = new String[0];
		}else{
			hisArrays = longhistory.split(",");//现在获取到的是字符串数组
			if(hisArrays.length > 50){
				String[] newArrays = new String[50];
				System.arraycopy(hisArrays, 0, newArrays, 0, 50);
				hisArrays = newArrays;
			}
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, hisArrays);
			autoUsername.setAdapter(adapter);
		}
	}

	private void saveHistory() {
		String edString = autoUsername.getText().toString();
		String longhistory = shared.getString("login_history", "");
		if (!longhistory.contains(edString + ",")) {
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, edString + ",");
			shared.edit().putString("login_history", sb.toString()).commit();
		}
	}

}
