/*
 * Lists TemplateCoupon entries by template name, one TextView per row, reusing recycled rows
 * through a ViewHolder tag. mChecked keeps one selection flag per template, filled with false in
 * the constructor, for callers to read and change by position.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.model.TemplateCoupon;

import java.util.ArrayList;
import java.util.List;

public class TemplateListAdapter extends BaseAdapter{
	
	private List<TemplateCoupon> templates;
	private Context context;
	
	/** 各项的选中状态 */
    public List<Boolean> mChecked;

	
	public TemplateListAdapter(Context context, List<TemplateCoupon> templates){
		this.templates = templates;
		this.context = context;
        mChecked = new ArrayList<Boolean>();
        // templates must be non-null here. Index i of mChecked matches template position i as long
        // as the list keeps the size it had at construction.
        for (int i = 0; i < templates.size(); i++) {
        	mChecked.add(false);
        }
	}
	
	@Override
	public int getCount() {
		return templates == null ? 0 : templates.size();
	}

	@Override
	public Object getItem(int position) {
		return templates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		
        //判断是否可以使用convertView
        if ( view == null ){
            //通过inflater获得布局
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflater is fetched from the context on each new inflation rather than stored in
            // a field.
            view = inflater.inflate(R.layout.template_list_item, null);
            holder = new ViewHolder();

            holder.templateName =(TextView)view.findViewById(R.id.templateNameTv);
            view.setTag(holder);
        } else {
            //取出holder
            holder = (ViewHolder) view.getTag();
        }
        
        String templateName = templates.get(position).getTempName();
        
        //设置名称
        holder.templateName.setText(templateName);
		

		return view;
	}
	public class ViewHolder{
		TextView templateName;
	}
	

}
