/*
 * Pages are the ImageViews of the given list itself, kept by reference and not copied. Each page
 * object is the view, which isViewFromObject compares by identity.
 */
package com.fennozo.ematchbiz.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.List;

/**
 * 图片轮播的PagerAdapter，每页一张图片
 */
public class ProductPhotoAdapter extends PagerAdapter {

	private List<ImageView> photoList;

	public ProductPhotoAdapter(List<ImageView> photoList) {
		this.photoList = photoList;
	}

	@Override
	public int getCount() {
		return photoList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = photoList.get(position);
		// 每收到一张图片都会新建适配器，图片可能还挂在旧的位置上
		ViewParent parent = imageView.getParent();
		// A view may have only one parent and addView throws otherwise, so the view is detached
		// first.
		if (parent != null) {
			((ViewGroup) parent).removeView(imageView);
		}
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
