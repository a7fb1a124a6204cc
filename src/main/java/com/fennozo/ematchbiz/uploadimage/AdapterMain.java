/*
 * Grid adapter over a list of bitmaps owned by the caller. getView reuses recycled cells through a
 * ViewHolder stored in the view tag, and shows a default drawable plus the txvUpload label for
 * null entries.
 */
package com.fennozo.ematchbiz.uploadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;

import java.util.List;

/**
 * 相册照片的网格适配器，第i格显示第i张图片
 */
public class AdapterMain extends BaseAdapter {

	private List<Bitmap> datas;
	private LayoutInflater inflater;

	public AdapterMain(Context context, List<Bitmap> datas) {
		// Keeps the caller's list rather than a copy, so changes to that list followed by
		// notifyDataSetChanged update the grid. A null list makes getCount throw.
		this.datas = datas;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// attachToRoot is false because the grid adds the cell itself; parent is still passed
			// so the layout params are resolved.
			convertView = inflater.inflate(R.layout.adapter_main, parent, false);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.txvUpload = (TextView) convertView.findViewById(R.id.txv_upload);
			// The holder travels with the view, so a recycled cell skips findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Bitmap bitmap = datas.get(position);
		if (bitmap == null) {
			// 图片解码失败时显示默认图
			holder.imgIcon.setImageResource(R.drawable.moren_small);
			// Both branches set the visibility, because a recycled cell may still carry the state
			// from another position.
			holder.txvUpload.setVisibility(View.VISIBLE);
		} else {
			holder.imgIcon.setImageBitmap(bitmap);
			holder.txvUpload.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView imgIcon;
		TextView txvUpload;
	}

}
