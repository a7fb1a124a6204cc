/*
 * Binds a list of KuaiDiMessage entries to rows that show a time with the message text, plus a
 * date label above the row. getView parses each message's time string through DateUtils into a
 * full date, a year-month-day date and two display strings. It then compares that day with the
 * previous message's day to decide whether the label shows. The date fields are scratch state that
 * every getView call overwrites, so their values only mean something within one call.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;
import com.fennozo.ematchbiz.model.KuaiDiMessage;
import com.fennozo.ematchbiz.util.DateUtils;

import java.util.Date;
import java.util.List;

/**
 * 自定义的适配器，用于填充数据到模型视图。
 * 
 */
public class ExpressMsgAdapter extends BaseAdapter
{
	/** 上下文对象 context */
	private Context context;
	/**
	 * 自定义列表项视图
	 */
	private int listviewItem;
	/** 自定义的布局填充器 */
	private LayoutInflater layoutInflater;
	/** 用于显示每条信息的对象 */
	private List<KuaiDiMessage> kuaiDiMessages;
	/** 信息时间字符串 */
	private String dateStr;
	/** 信息时间 */
	private Date date;
	/** 信息时间的年月日 */
	private Date yearMonthDayDate;
	/** 上条信息时间 */
	private Date lastYearMonthDayDate = null;
	/** 信息年月日 */
	private String yearMonthDayStr;
	/** 信息时分 */
	private String hourMinuteStr;
	/** 计算两个日期的大小 */
	private int dateCompareFlag;

	/**
	 * Each row's day is compared with the day of the message at the position before it, so the
	 * date label depends only on position, not on the order in which rows are drawn.
	 */
	public ExpressMsgAdapter(Context context,
			List<KuaiDiMessage> kuaiDiMessages, int item)
	{
		this.context = context;
		this.kuaiDiMessages = kuaiDiMessages;
		this.listviewItem = item;
		// The inflater is fetched once here and reused by every getView call. listviewItem is the
		// layout resource id inflated for new rows.
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return kuaiDiMessages == null ? 0 : kuaiDiMessages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return kuaiDiMessages == null ? null : kuaiDiMessages.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// 用于封装列表项中各个组件的布局
		ViewHolder holder;

		// A null convertView means no recycled row is available, so the layout is inflated and its
		// child views are looked up once and stored in the tag. Recycled rows reuse that holder
		// instead of calling findViewById again.
		if (convertView == null)
		{
			// 获得组件布局
			convertView = layoutInflater.inflate(listviewItem, null);

			holder = new ViewHolder();
			holder.item_dot = (ImageView) convertView
					.findViewById(R.id.context_item_dot);
			holder.context_item = (TextView) convertView
					.findViewById(R.id.context_item);
			holder.context_date = (TextView) convertView
					.findViewById(R.id.context_date);
			holder.line = convertView.findViewById(R.id.line);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		KuaiDiMessage kuaiDiMessage = kuaiDiMessages.get(position);
		// getTime() is turned into a string and every date value below is parsed from that string,
		// so the time's string form must be one DateUtils can parse.
		dateStr = kuaiDiMessage.getTime().toString();
		System.out.println("dateStr:" + dateStr);
		date = DateUtils.genDateFromStr(dateStr);
		yearMonthDayDate = DateUtils.genYearMonthDayFromStr(dateStr);
		yearMonthDayStr = DateUtils.getYearMonthDay(date);
		hourMinuteStr = DateUtils.getHourMinute(date);
		holder.context_date.setText(yearMonthDayStr.toString());

		// 与上一条信息（按位置，而不是上次绘制的行）比较年月日：第一条和换了一天的信息显示日期
		lastYearMonthDayDate = position == 0 ? null : DateUtils.genYearMonthDayFromStr(
				kuaiDiMessages.get(position - 1).getTime().toString());
		if (lastYearMonthDayDate == null)
		{
			// A flag of 1 forces the first row to show its date. For example, messages on days A,
			// A, B give labels visible, hidden, visible, since only a compare result of 0 hides
			// the label.
			dateCompareFlag = 1;
		}
		else
		{
			dateCompareFlag = DateUtils.compareYearMonthDay(
					lastYearMonthDayDate, yearMonthDayDate);
		}

		// Every row sets the label, so a recycled view never keeps another row's state.
		if (dateCompareFlag == 0)
		{
			holder.context_date.setVisibility(View.GONE);
		}
		else
		{
			holder.context_date.setVisibility(View.VISIBLE);
		}

		// The hour-minute string and the message text are joined with no separator between them.
		holder.context_item
				.setText(hourMinuteStr + kuaiDiMessage.getContext());
		convertView.setBackgroundColor(Color.TRANSPARENT);

		return convertView;

	}

	final class ViewHolder
	{
		ImageView item_dot; // list item ---- dot
		TextView context_item;// 上下文信息(每条)
		TextView context_date;// 每条信息时间
		View line;// 竖着的线
	}


}
