/*
 * The header is inflated and measured once in init, then hidden with a top padding of minus its
 * height. onTouchEvent tracks a pull that starts while firstItemIndex is 0, which the owner must
 * keep current through setOnScroll. It maps finger travel divided by RATIO onto the header's
 * padding and moves between PULL_TO_REFRESH and RELEASE_TO_REFRESH. Lifting the finger in the
 * release state sets REFRESHING and calls onRefresh, and the header then stays open until the
 * owner calls onRefreshComplete. With no listener set, no pull is tracked at all.
 */
package com.fennozo.ematchbiz.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennozo.ematchbiz.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的ListView：列表顶部有一行刷新头（第0行），数据从第1行开始。
 * 在顶部下拉超过刷新头的高度后松开，即调用OnRefreshListener.onRefresh()。
 */
public class MyListView extends ListView {

	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;

	// 手指移动距离与刷新头下移距离之比
	private static final int RATIO = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;

	/**
	 * Used both as the hiding padding and as the pull distance at which a release starts a
	 * refresh.
	 */
	private int headContentHeight;
	private int startY;
	/**
	 * True from the first DOWN or MOVE seen at the top until UP or CANCEL, so startY stays fixed
	 * for the whole gesture.
	 */
	private boolean isRecored;
	private int state = DONE;
	// 第一个可见项的位置，由调用者的滚动监听通过setOnScroll传入
	private int firstItemIndex = 0;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflated with no parent, so it has no LayoutParams and measureView falls back to a
		// wrap-content height.
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
		changeHeaderViewByState();
	}

	/**
	 * 记录第一个可见项的位置，只有它为0（列表在顶部）时才能下拉
	 */
	public void setOnScroll(int firstVisibleItem) {
		firstItemIndex = firstVisibleItem;
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 刷新结束：隐藏刷新头并更新最近更新时间
	 */
	public void onRefreshComplete() {
		// Without a listener the call does nothing, and the header and the time are left as they
		// are.
		if (refreshListener == null) {
			return;
		}
		state = DONE;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		lastUpdatedTextView.setText(getContext().getString(R.string.last_updated_time, time));
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (firstItemIndex == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!isRecored && firstItemIndex == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecored) {
					// Example: with a header 60 px high, a finger 150 px down gives pull 50,
					// PULL_TO_REFRESH and padding -10. At 180 px the pull is 60, giving
					// RELEASE_TO_REFRESH and padding 0, and further travel pushes the header below
					// its own height.
					int pull = (tempY - startY) / RATIO;
					// Moving back above the start point hides the header again.
					if (pull <= 0) {
						if (state != DONE) {
							state = DONE;
							changeHeaderViewByState();
						}
						break;
					}
					int newState = pull >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					if (newState != state) {
						state = newState;
						changeHeaderViewByState();
					}
					headView.setPadding(0, pull - headContentHeight, 0, 0);
					// Keeps position 0, the header, at the top while the padding grows.
					setSelection(0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					// Called synchronously on the UI thread; state stays REFRESHING, which blocks
					// further pulls, until onRefreshComplete runs.
					refreshListener.onRefresh();
				}
				isRecored = false;
				break;
			}
		}
		// The event always reaches ListView as well, so ordinary scrolling keeps working during
		// and after a pull.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.release_to_refresh);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		case REFRESHING:
			// Zero padding shows the whole header while refreshing, whatever height the pull had
			// reached.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.refreshing);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.refresh_done);
			break;
		}
	}

	// 未布局前先量出刷新头的高度
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// Only the height is read afterwards; without a fixed height the header is measured
		// unbounded to get its natural height.
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

}
