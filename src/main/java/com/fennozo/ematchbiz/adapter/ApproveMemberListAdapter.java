/*
 * Binds a list of MemberInfo records to rows of a caller-supplied layout, showing name, join date,
 * points and a photo. getView reuses recycled rows through a DataWrapper kept in the row's tag,
 * then starts an AsyncImageTask that fetches the member's photo through PhotoService off the main
 * thread. The image view's own tag holds the uid last requested for it, and a task applies its
 * result only if the tag still matches, so a recycled row never shows an earlier member's photo.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.model.MemberInfo;
import com.fennozo.ematchbiz.service.PhotoService;

import java.io.File;
import java.util.List;

public class ApproveMemberListAdapter extends BaseAdapter{
	private List<MemberInfo> members;
	private int listviewItem;
	private File cache;
	private Context context;
	LayoutInflater layoutInflater;
	
	
	public ApproveMemberListAdapter(Context context, List<MemberInfo> members, int listviewItem, File cache) 
	{   
		this.members = members;
		this.listviewItem = listviewItem;
		this.cache = cache;
		this.context = context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	
	@Override
	public int getCount() {
		// A null list counts as empty; getItem then returns null as well.
		return members == null ? 0 : members.size();
	}

	@Override
	public Object getItem(int position) {
		return members == null ? null : members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView memberPhoto;
		TextView userName;
		TextView joinDate;
		TextView memberPoint;
		
		if(convertView == null)
		{
			convertView = layoutInflater.inflate(listviewItem, null);
			
			memberPhoto = (ImageView)convertView.findViewById(R.id.memberPhoto);
			userName = (TextView)convertView.findViewById(R.id.memberName);
			joinDate = (TextView)convertView.findViewById(R.id.joinDate);
			memberPoint = (TextView)convertView.findViewById(R.id.memberPoint);
			
			// The holder is stored once at inflation so reused rows skip the findViewById lookups.
			convertView.setTag(new DataWrapper(memberPhoto, userName, joinDate, memberPoint));
		}
		else 
		{
			//直接复用，把原来的缓存数据拿过来
			DataWrapper dataWrapper = (DataWrapper)convertView.getTag();
			
			memberPhoto = dataWrapper.userPhoto;
			userName = dataWrapper.memberName;
			joinDate = dataWrapper.joinDate;
			memberPoint = dataWrapper.memberPoint;
			
		}
		
		MemberInfo member = members.get(position);
		// Only the literal text "null" as nickname falls back to the login id.
		if(member.getNickName().equals("null"))
			userName.setText(member.getLoginid());
		else
			userName.setText(member.getNickName());
		
		joinDate.setText(member.getJoinDate());
		
		memberPoint.setText("积分：" + member.getPoint());
	
		// Requested by uid with an empty modify time; the photo later arrives as the background,
		// while setImageResource(0) clears any foreground left from the row's earlier use.
		asyncImageLoad(memberPhoto, member.getUid(), "");
		memberPhoto.setImageResource(0);
		convertView.setBackgroundColor(Color.TRANSPARENT);
		return convertView;
	}
	
	//异步获取图片
	private void asyncImageLoad(ImageView imageView, String  path, String modifyTime) 
	{
		// 行被复用时只有最后一次请求的图片生效
		imageView.setTag(path);
		AsyncImageTask asyncImageTask = new AsyncImageTask(imageView);
		asyncImageTask.execute(new String[]{path, modifyTime});
	}
	
	//读取图片的异步任务类
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri>{

		private ImageView imageView;
		private String path;
		public AsyncImageTask(ImageView imageView) {
			this.imageView = imageView;
		}
		
		@Override
		protected Uri doInBackground(String... params) 
		{
			// Kept for the tag comparison in onPostExecute.
			path = params[0];
			Uri photoById = null;
			// Any exception is printed and yields null, which leads to the default image.
			try {
				photoById = PhotoService.getPhotoById("CSP", params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photoById;
		}

		@Override
		protected void onPostExecute(Uri result) 
		{
			//设置图片
			if(!path.equals(imageView.getTag()))
				return;
			// Example: a row bound to uid "7" is reused for uid "9" before the "7" fetch ends; the
			// tag is now "9", so that result was dropped above. Otherwise the cached file becomes
			// the background, or moren_small when nothing came back.
			if(result != null && imageView != null)
			{
				Drawable d = Drawable.createFromPath(result.getPath());  
				imageView.setBackgroundDrawable(d);
			}
			else 
				imageView.setBackgroundResource(R.drawable.moren_small);
		}
		
	}
	
	/**
	 * Holds one row's four child views, attached to the row with setTag.
	 */
	private final class DataWrapper
	{
		public ImageView userPhoto;
		public TextView memberName;
		public TextView joinDate;
		public TextView memberPoint;

		
		public DataWrapper(ImageView userPhoto, TextView memberName, TextView joinDate, TextView memberPoint) {
			this.userPhoto = userPhoto;
			this.memberName = memberName;
			this.joinDate = joinDate;
			this.memberPoint = memberPoint;
		}
	}

}
