/*
 * Shows product names held in an ArrayAdapter<String> as simple rows, handing count and item
 * lookup to that wrapped adapter. getView inflates the given layout only when no recycled view is
 * passed. It caches the name TextView in a DataWrapper tag and fills it with the name at that
 * position.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;

/**
 * 自定义的适配器，用于填充数据到模型视图。<br/>
 */
public class ProductLinkAdapter extends BaseAdapter
{
    
    // 自定义的布局填充器
    LayoutInflater layoutInflater;
    // 商品名列表
    private ArrayAdapter<String> productNames;
    // 自定义列表项视图
    private int listviewItem;
    
    public ProductLinkAdapter(Context context, ArrayAdapter<String> productNames,
        int item)
    {
        this.productNames = productNames;
        this.listviewItem = item;
        this.layoutInflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount()
    {
        // A null wrapped adapter gives an empty list. getView does not check for null, so it
        // relies on the list asking for no rows when the count is 0.
        return productNames == null ? 0 : productNames.getCount();
    }
    
    @Override
    public Object getItem(int position)
    {
        return productNames == null ? null : productNames.getItem(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        
        // 品牌名
        TextView productName;
        
        if (convertView == null)
        {
            // 获得组件布局
            convertView = layoutInflater.inflate(listviewItem, null);
            
            productName = (TextView) convertView.findViewById(R.id.tv_proname);
            
            // The tag carries the looked-up TextView, so recycled rows skip findViewById.
            convertView.setTag(new DataWrapper(productName));
        }
        else
        {
            DataWrapper dataWrapper = (DataWrapper) convertView.getTag();
            productName = dataWrapper.productName;
        }
        
        // 填充商品名
        productName.setText(productNames.getItem(position));
        
        // 背景透明
        convertView.setBackgroundColor(Color.TRANSPARENT);
        
        return convertView;
        
    }
    
    /**
     * 用于封装列表项中各个组件的布局
     */
    private final class DataWrapper
    {
        // 品牌名
        public TextView productName;
        
        public DataWrapper(TextView productName)
        {
            this.productName = productName;
        }
    }
}
