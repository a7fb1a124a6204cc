/*
 * Shows a flat list of Master entries as two kinds of category rows. Entries whose keyOrder is -1
 * use coupon_cat_item_1 and fill tvMainCat; all others use coupon_cat_item_2 and fill tvSonCat,
 * both with the key description.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.model.Master;

import java.util.List;

public class CouponCatAdapter extends BaseAdapter {

	private List<Master> masters;
	Context context;
	ViewHolder viewHolder2 = null;

	public CouponCatAdapter(Context context, List<Master> masters) {
		this.masters = masters;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem then returns null as well.
		return masters == null ? 0 : masters.size();
	}

	@Override
	public Object getItem(int position) {
		return masters == null ? null : masters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated on every call, so a recycled row of the
		// other layout is never rebound.
		Master master = masters.get(position);
		if (master.getKeyOrder() == -1) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.coupon_cat_item_1, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvMainCat = (TextView) convertView
					.findViewById(R.id.tvMainCat);
			convertView.setTag(viewHolder);
			viewHolder.tvMainCat.setText(master.getKeyDescription());
		} else{
			convertView = LayoutInflater.from(context).inflate(
					R.layout.coupon_cat_item_2, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvSonCat = (TextView) convertView
					.findViewById(R.id.tvSonCat);
			convertView.setTag(viewHolder);
			viewHolder.tvSonCat.setText(master.getKeyDescription());
		}
		return convertView;
	}

	/**
	 * Only one field is filled per row, matching the layout it was inflated from.
	 */
	public class ViewHolder {
		TextView tvMainCat;
		TextView tvSonCat;
	}
}
