/*
 * Builds a ViewPager with one full-size ImageView per picture in PICS and a matching row of dot
 * indicators in ll. Each page change calls showPage, which highlights the current dot and shows
 * the button only on the last page. The button stores firstUsed as false in ematch_shared, opens
 * LogoActivity and closes the guide.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 第一次使用时的引导页：左右滑动看介绍图，最后一页点按钮进入应用
 */
public class GuideActivity extends Activity {

	private static final int[] PICS = { R.drawable.pic1, R.drawable.pic2, R.drawable.pic3 };

	private ImageView[] pages = new ImageView[PICS.length];
	private ImageView[] dots = new ImageView[PICS.length];
	private Button guideButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		guideButton = (Button) findViewById(R.id.guide_button);

		for (int i = 0; i < PICS.length; i++) {
			pages[i] = new ImageView(this);
			pages[i].setImageResource(PICS[i]);
			pages[i].setScaleType(ImageView.ScaleType.FIT_XY);

			dots[i] = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels, not dp.
			lp.setMargins(8, 0, 8, 0);
			ll.addView(dots[i], lp);
		}

		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page view is created once and reused; destroyItem detaches it, so it can be
				// added again when the user swipes back.
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// The listener does not fire for the initial page, so the first dot and the button state
		// are set here.
		showPage(0);

		guideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 记下已经看过引导页，以后直接进入欢迎页
				SharedPreferences shared = getSharedPreferences("ematch_shared", Context.MODE_PRIVATE);
				shared.edit().putBoolean("firstUsed", false).commit();
				startActivity(new Intent(GuideActivity.this, LogoActivity.class));
				finish();
			}
		});
	}

	// 更新圆点，最后一页才显示按钮
	private void showPage(int position) {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setImageResource(i == position ? R.drawable.dot_selected : R.drawable.dot_unselected);
		}
		// With the three pictures, the button is visible only at position 2.
		guideButton.setVisibility(position == PICS.length - 1 ? View.VISIBLE : View.GONE);
	}

}
