/*
 * Binds pending ReqAuditRecord entries to rows with name, request time, a photo and agree and
 * reject buttons. getView reuses recycled rows through a DataWrapper stored in the row's tag,
 * rebinds the buttons to the current record, and starts an AsyncImageTask that fetches the member
 * photo through PhotoService off the main thread. The image view's tag holds the uid last
 * requested for it, and the task applies its result only while the tag still matches. Button
 * presses are forwarded with the record's uid and rarid to the ClickListener given at
 * construction.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.model.ReqAuditRecord;
import com.fennozo.ematchbiz.service.PhotoService;

import java.io.File;
import java.util.List;

public class AuditMemberListAdapter extends BaseAdapter {
	private List<ReqAuditRecord> members;
	private int listviewItem;
	private File cache;
	private Context context;
	/**
	 * Receiver for both row buttons, checked for null on each click.
	 */
	private ClickListener clickListner;
	LayoutInflater layoutInflater;

	/**
	 * listener may be null, and the buttons then do nothing.
	 */
	public AuditMemberListAdapter(Context context, List<ReqAuditRecord> infos,
			int listviewItem, File cache, ClickListener listener) 
	{
		this.members = infos;
		this.listviewItem = listviewItem;
		this.cache = cache;
		this.context = context;
		this.clickListner = listener;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		// A null list counts as empty; getItem then returns null as well.
		return members == null ? 0 : members.size();
	}

	public Object getItem(int position) {
		return members == null ? null : members.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView memberPhoto;
		TextView userName = null;
		TextView applyTime;
		Button agree;
		Button reject;

		if (convertView == null) 
		{
			convertView = layoutInflater.inflate(listviewItem, null);
			
			memberPhoto = (ImageView) convertView.findViewById(R.id.memberPhoto);
			userName = (TextView) convertView.findViewById(R.id.userName);
			applyTime = (TextView) convertView.findViewById(R.id.applyTime);
			agree = (Button) convertView.findViewById(R.id.memberAgree);
			reject = (Button) convertView.findViewById(R.id.memberReject);

			// The holder is stored once at inflation so reused rows skip the findViewById lookups.
			convertView.setTag(new DataWrapper(memberPhoto, userName,
					applyTime, agree, reject));
		} 
		else {
			// 直接复用，把原来的缓存数据拿过来
			DataWrapper dataWrapper = (DataWrapper) convertView.getTag();

			memberPhoto = dataWrapper.userPhoto;
			userName = dataWrapper.memberName;
			applyTime = dataWrapper.applyTime;
			agree = dataWrapper.memberAgree;
			reject = dataWrapper.memberReject;
		}

		ReqAuditRecord member = members.get(position);
		// Only the literal text "null" as nickname falls back to the login id.
		if (member.getNickName().equals("null"))
			userName.setText(member.getLoginid());
		else
			userName.setText(member.getNickName());
		applyTime.setText(member.getReqDate());
		// Captured as finals on each bind so the buttons report the record this row shows now.
		final String uid = member.getUid();
		final String rarid = member.getRarid();
		
		// Listeners are replaced on every bind; without this a recycled row would still send the
		// uid and rarid of its earlier record.
		agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickListner != null){
					clickListner.agreeJoin(uid, rarid);
				}
					
			}
		});
		reject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickListner != null)
					clickListner.rejectJoin(uid, rarid);
			}
		});

		// Requested by uid with an empty modify time; the photo arrives as the background, and
		// setImageResource(0) clears any foreground from the row's earlier use.
		asyncImageLoad(memberPhoto, member.getUid(), "");
		memberPhoto.setImageResource(0);
		convertView.setBackgroundColor(Color.TRANSPARENT);
		return convertView;
	}

	// 异步获取图片
	private void asyncImageLoad(ImageView imageView, String path,
			String modifyTime) {
		// 行被复用时只有最后一次请求的图片生效
		imageView.setTag(path);
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(new String[] { path, modifyTime });
	}

	// 读取图片的异步任务类
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {

		private ImageView imageView;
		private String path;

		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Uri doInBackground(String... params) {
			// Kept for the tag comparison in onPostExecute.
			path = params[0];
			Uri photoById = null;
			// Any exception is printed and yields null, which leads to the default image.
			try {
				photoById = PhotoService
						.getPhotoById("CSP", params[0],
								params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photoById;
		}

		@Override
		protected void onPostExecute(Uri result) {
			// 设置图片
			if (!path.equals(imageView.getTag())) {
				return;
			}
			// Example: a row bound to uid "7" is reused for uid "9" before the "7" fetch ends, so
			// the check above returned early; otherwise the cached file becomes the background, or
			// moren_small when nothing came back.
			if (result != null && imageView != null) {
				Drawable d = Drawable.createFromPath(result.getPath());
				imageView.setBackgroundDrawable(d);
			} else
				imageView.setBackgroundResource(R.drawable.moren_small);
		}

	}

	/**
	 * Holds one row's five child views, attached to the row with setTag.
	 */
	private final class DataWrapper {
		public ImageView userPhoto;
		public TextView memberName;
		public TextView applyTime;
		public Button memberAgree;
		public Button memberReject;

		public DataWrapper(ImageView userPhoto, TextView memberName,
				TextView applyTime, Button memberAgree, Button memberReject) {
			this.userPhoto = userPhoto;
			this.memberName = memberName;
			this.applyTime = applyTime;
			this.memberAgree = memberAgree;
			this.memberReject = memberReject;
		}
	}

	/**
	 * Implemented by the hosting screen; each call passes the member uid and the audit record's
	 * rarid.
	 */
	public static interface ClickListener {
		void agreeJoin(String uid, String rarid);

		void rejectJoin(String uid, String rarid);
	}
}
