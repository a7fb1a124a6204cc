/*
 * Splash screen: shows a full-screen image fading from 0.9 to full opacity over one second. When
 * the fade ends it opens MainActivity if a login username is stored, or LoginActivity if not. It
 * then finishes itself so Back does not return to the splash.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

public class LogoActivity extends Activity {
	
	SharedPreferences shared;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.logo);
        
        shared = super.getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
        
        final ImageView imageView = (ImageView) findViewById(R.id.logo_bg);
        imageView.setImageResource(R.drawable.pic8);
        
        final AlphaAnimation aa = new AlphaAnimation(0.9f, 1.0f);  
        aa.setDuration(1000);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);// 设置缩放
        imageView.startAnimation(aa); 
		// The listener is attached in the same onCreate pass, before any frame runs the animation,
		// so onAnimationEnd is still delivered.
		aa.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				  // Because the default is null, any stored value counts as logged in.
				  // ModiPassActivity removes this key after a password change.
				  if(shared.getString("loginUsername", null)!=null){//已经登录
	            	Intent mainIntent = new Intent(LogoActivity.this, MainActivity.class);
			        startActivity(mainIntent);
	            }else{
	            	Intent loginIntent = new Intent(LogoActivity.this, LoginActivity.class);
			        startActivity(loginIntent);          
	            }
				  LogoActivity.this.finish();
			}
		});
    }
}
