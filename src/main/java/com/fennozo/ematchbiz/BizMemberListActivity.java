/*
 * Shows a business's members, identified by the "bid" intent extra, on two tabs: approved members
 * and pending join requests waiting for audit. Each tab first fetches a total count and then page
 * 1 on a background thread, and posts the outcome to the handler as a numbered message. The
 * handler then updates the views on the main thread. The approved list loads further pages as it
 * is scrolled to the end. Approving or rejecting a request builds an XML record, sends it through
 * BizMemberService, and reloads the audit tab on success. Worker threads write bid, totalNum and
 * maxpage, and the UI thread reads them.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennozo.ematchbiz.adapter.ApproveMemberListAdapter;
import com.fennozo.ematchbiz.adapter.AuditMemberListAdapter;
import com.fennozo.ematchbiz.adapter.MyListView;
import com.fennozo.ematchbiz.model.MemberInfo;
import com.fennozo.ematchbiz.model.ReqAuditRecord;
import com.fennozo.ematchbiz.service.BizMemberService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.ConstantUtil;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reacts to tab buttons, refresh and back clicks through the public methods that take a View,
 * which the layout is expected to bind.
 */
public class BizMemberListActivity extends Activity {
	private List<MemberInfo> approveMembers;

	private List<ReqAuditRecord> auditMembers;

	private ApproveMemberListAdapter approveAdapter;

	private AuditMemberListAdapter auditAdapter;

	private MyListView approveMemberList;

	private MyListView auditMemberList;

	private LinearLayout headLoading1;

	private LinearLayout headLoading2;

	private LinearLayout loadingFail1;

	private LinearLayout loadingFail2;

	private TextView tvLoadTip;

	private Button completeBtn;

	private Button auditBtn;

	private RelativeLayout approveRelativeLayout;

	private RelativeLayout auditRelativeLayout;

	private View footer;

	private boolean refresh = false;

	/**
	 * Guards against overlapping page loads. It is cleared before a next-page thread starts and
	 * set again when that page arrives (message 2) or when a failure message finds the footer
	 * still attached.
	 */
	private boolean loadfinish = true;

	/**
	 * Static, so a value read from one intent stays in place for later instances if their intent
	 * carries no "bid" extra. The static genUpdateAuditRecordXml also reads it.
	 */
	private static String bid;

	/**
	 * Either "COMPLETE" (approved tab) or "REQUEST" (audit tab). It is passed to every service
	 * call and also picks which list toRefresh reloads. Each screen opens on the approved tab.
	 */
	public String status = "COMPLETE";

	/**
	 * Item count last reported by the service for the current tab, parsed from its string reply.
	 */
	private int totalNum = 0;

	private int pageSize = 7;

	/**
	 * Number of pages for totalNum, rounded up. A value of 0 means no further page can pass the
	 * nextpage <= maxpage check.
	 */
	private int maxpage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memberlist_audit);

		// Views must be bound before setValue wires listeners to them and before the first load
		// changes their visibility.
		initView();
		setValue();
		getFirstPageApproveMember();
	}

	private void initView() {
		auditMemberList = (MyListView) findViewById(R.id.auditMemberList);
		approveMemberList = (MyListView) findViewById(R.id.approveMemberList);
		footer = getLayoutInflater().inflate(R.layout.footer, null);

		headLoading1 = (LinearLayout) findViewById(R.id.headLoading1);

		loadingFail1 = (LinearLayout) findViewById(R.id.loadingFail1);

		headLoading2 = (LinearLayout) findViewById(R.id.headLoading2);

		loadingFail2 = (LinearLayout) findViewById(R.id.loadingFail2);

		tvLoadTip = (TextView) findViewById(R.id.tvLoadTip);

		completeBtn = (Button) findViewById(R.id.completeBtn);

		auditBtn = (Button) findViewById(R.id.auditBtn);

		approveRelativeLayout = (RelativeLayout) findViewById(R.id.approveRelativeLayout);

		auditRelativeLayout = (RelativeLayout) findViewById(R.id.auditRelativeLayout);

	}

	private void setValue() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Without a bundle, bid keeps its earlier value. If that value is null, every load
			// ends in a failure message.
			bid = bundle.getString("bid");
		}
		initEvent();
	}

	private void initEvent() {
		// Only the approved list pages on scroll. The audit list shows page 1 alone.
		approveMemberList.setOnScrollListener(new ScrollListener());

		approveMemberList
				.setonRefreshListener(new MyListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refresh = true;
						getFirstPageApproveMember();
					}
				});

		approveMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
	}

	/**
	 * Shows the audit panel with its loading header, then fetches on a worker thread. It sends
	 * message 3 for a null reply, a missing bid or any exception; 49 for a zero count; and 47 with
	 * page 1 otherwise.
	 */
	private void getFirstPageAuditMember() {
		auditRelativeLayout.setVisibility(View.VISIBLE);
		approveRelativeLayout.setVisibility(View.GONE);
		headLoading1.setVisibility(View.VISIBLE);
		loadingFail1.setVisibility(View.GONE);
		auditMemberList.setVisibility(View.GONE);

		new Thread(new Runnable() {
			public void run() {
				try {
					if (bid != null) {
						String numRes = BizMemberService
								.getReqBizMemberByBidNum(bid, status,
										BizMemberListActivity.this);
						if (null == numRes) {
							handler.sendMessage(handler.obtainMessage(3, null));
						} else {
							// A non-numeric count throws NumberFormatException, which the catch
							// turns into message 3.
							totalNum = Integer.valueOf(numRes);
							if (totalNum == 0) {
								handler.sendMessage(handler.obtainMessage(49,
										null));
							} else {
								List<ReqAuditRecord> results = BizMemberService
										.getReqBizMemberByBid(bid, status, 1,
												pageSize);
								if (results == null) {
									handler.sendEmptyMessage(3);
								} else {
									// Ceiling division. For example, totalNum 15 with pageSize 7
									// gives 15 % 7 = 1, so maxpage = 2 + 1 = 3; totalNum 14 gives
									// exactly 2.
									if (totalNum % pageSize == 0) {
										maxpage = totalNum / pageSize;
									} else {
										maxpage = (totalNum / pageSize) + 1;
									}
									handler.sendMessage(handler.obtainMessage(
											47, results));
								}
							}
						}

					} else {
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(3);
					System.out.println(e);
				}
			}
		}).start();
	}

	/**
	 * Mirrors getFirstPageAuditMember for the approved panel. It uses message 60 for failure, 50
	 * for a zero count and 48 for page 1, so the handler updates the second header and fail view.
	 */
	private void getFirstPageApproveMember() {
		auditRelativeLayout.setVisibility(View.GONE);
		approveRelativeLayout.setVisibility(View.VISIBLE);
		headLoading2.setVisibility(View.VISIBLE);
		loadingFail2.setVisibility(View.GONE);
		approveMemberList.setVisibility(View.GONE);
		new Thread(new Runnable() {
			public void run() {
				try {
					if (bid != null) {
						String numRes = BizMemberService
								.getUserInfoByBidNum(bid, status,
										BizMemberListActivity.this);
						if (null == numRes) {
							handler.sendMessage(handler.obtainMessage(60, null));
						} else {
							totalNum = Integer.valueOf(numRes);
							if (totalNum == 0) {
								handler.sendMessage(handler.obtainMessage(50,
										null));
							} else {

								List<MemberInfo> results = BizMemberService
										.getUserInfoByBid(bid, status, 1,
												pageSize);
								if (results == null) {
									handler.sendEmptyMessage(60);
								} else {
									handler.sendMessage(handler.obtainMessage(
											48, results));
									// maxpage is set here by the same ceiling rule. The scroll
									// listener compares against it before asking for another page.
									if (totalNum % pageSize == 0) {
										maxpage = totalNum / pageSize;
									} else {
										maxpage = (totalNum / pageSize) + 1;
									}
									handler.sendMessage(handler.obtainMessage(
											48, results));
								}
							}
						}

					} else {
						handler.sendEmptyMessage(60);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(60);
					System.out.println(e);
				}
			}
		}).start();
	}

	public void back(View v) {
		finish();
	}

	public void toRefresh(View v) {
		// "REQUEST" is the status of the audit tab, "COMPLETE" that of the approved tab
		if ("REQUEST".equals(status)) {
			getFirstPageAuditMember();
		} else {
			getFirstPageApproveMember();
		}
	}

	/**
	 * Swaps the pressed and normal backgrounds of the two tab buttons, stores the tab's status
	 * string and reloads that tab from page 1.
	 */
	public void changeStatus(View v) {
		switch (v.getId()) {
		case R.id.auditBtn:
			auditBtn.setBackgroundResource(R.drawable.tab_manage_right_press);
			completeBtn.setBackgroundResource(R.drawable.tab_manage_left_normal);
			status = "REQUEST";
			refresh = true;
			getFirstPageAuditMember();
			break;
		case R.id.completeBtn:
			auditBtn.setBackgroundResource(R.drawable.tab_manage_right_normal);
			completeBtn.setBackgroundResource(R.drawable.tab_manage_left_press);
			status = "COMPLETE";
			getFirstPageApproveMember();
			break;
		}
	}

	/**
	 * Loads the next page of approved members once the last row becomes visible.
	 */
	private final class ScrollListener implements
			AbsListView.OnScrollListener {
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Hands the first visible position to MyListView on every scroll callback.
			approveMemberList.setOnScroll(firstVisibleItem);
			int lastItemid = approveMemberList.getLastVisiblePosition();
			// True only when the last row on screen is the final item, i.e. the list has been
			// scrolled to its end.
			if ((lastItemid + 1) == totalItemCount) {
				if (totalItemCount > 0) {
					// Works out how many pages are already shown, from one less than the item
					// count, and rounds up. For example, 8 items give temp 7, which is 7 % 7 = 0,
					// so 1 page and nextpage 2. With 15 items, temp is 14, giving 2 pages and
					// nextpage 3.
					int temp = totalItemCount - 1;
					int firstPageNum = 0;
					if (temp % pageSize == 0) {
						firstPageNum = temp / pageSize;
					} else {
						firstPageNum = temp / pageSize + 1;
					}
					final int nextpage = firstPageNum + 1;
					if (nextpage <= maxpage) {
						// The footer acts as the loading indicator. Messages 2 and 60 remove it.
						if (loadfinish) {
							loadfinish = false;
							approveMemberList.addFooterView(footer);
							new Thread(new Runnable() {
								@Override
								public void run() {
									List<MemberInfo> results = BizMemberService
											.getUserInfoByBid(bid, status,
													nextpage, pageSize);

									if (results == null) {
										handler.sendMessage(handler
												.obtainMessage(60, null));
									} else {
										handler.sendMessage(handler
												.obtainMessage(2, results));
									}
								}
							}).start();
						}
					}
				}
			}
		}
	}

	/**
	 * Created with no Looper argument during activity construction, so it runs on the main thread.
	 * Every view change requested by the worker threads goes through here, keyed by msg.what.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Appends a further page to the list the adapter already holds, then re-enables
			// paging.
			case 2:
				approveMembers.addAll((List<MemberInfo>) msg.obj);
				approveAdapter.notifyDataSetChanged();
				if (approveMemberList.getFooterViewsCount() > 0) {
					approveMemberList.removeFooterView(footer);
				}
				loadfinish = true;
				break;
			// Page 1 of pending requests. An empty result shows the no-member tip in the fail
			// panel. Otherwise a new adapter is built with clickListener, so each row can approve
			// or reject.
			case 47:
				auditMembers = (List<ReqAuditRecord>) msg.obj;
				if (ValidateUtil.isEmpty(auditMembers)) {
					tvLoadTip
							.setText(getString(R.string.has_no_member_status));
					auditMembers = new ArrayList<ReqAuditRecord>();
					if (null != auditAdapter) {
						auditAdapter.notifyDataSetChanged();
					}
					auditMemberList.setVisibility(View.GONE);
					headLoading1.setVisibility(View.GONE);
					loadingFail1.setVisibility(View.VISIBLE);
				} else {
					auditAdapter = new AuditMemberListAdapter(
							BizMemberListActivity.this, auditMembers,
							R.layout.memberlist_audit_item,
							EmatchBizUtil.productCache, clickListener);
					auditMemberList.setAdapter(auditAdapter);
					auditMemberList.onRefreshComplete();
					headLoading1.setVisibility(View.GONE);
					loadingFail1.setVisibility(View.GONE);
					auditMemberList.setVisibility(View.VISIBLE);
				}
				break;
			// Page 1 of approved members, handled like 47 but with the approved views and an
			// adapter without click callbacks.
			case 48:
				approveMembers = (List<MemberInfo>) msg.obj;
				if (ValidateUtil.isEmpty(approveMembers)) {
					tvLoadTip
							.setText(getString(R.string.has_no_member_status));
					approveMembers = new ArrayList<MemberInfo>();
					if (null != approveAdapter) {
						approveAdapter.notifyDataSetChanged();
					}
					approveMemberList.setVisibility(View.GONE);
					headLoading2.setVisibility(View.GONE);
					loadingFail2.setVisibility(View.VISIBLE);
				} else {
					approveAdapter = new ApproveMemberListAdapter(
							BizMemberListActivity.this, approveMembers,
							R.layout.memberlist_approve_item,
							EmatchBizUtil.productCache);
					approveMemberList.setAdapter(approveAdapter);
					approveMemberList.onRefreshComplete();
					headLoading2.setVisibility(View.GONE);
					loadingFail2.setVisibility(View.GONE);
					approveMemberList.setVisibility(View.VISIBLE);
				}
				break;
			// Audit-side failure: a timeout toast and the fail panel. If a footer is attached,
			// removing it also resets loadfinish.
			case 3:
				AlertMsg.ToastLong(BizMemberListActivity.this,
						getString(R.string.conn_server_timed_out));
				if (auditMemberList.getFooterViewsCount() > 0) {
					auditMemberList.removeFooterView(footer);
					loadfinish = true;
				}
				loadingFail1.setVisibility(View.VISIBLE);
				headLoading1.setVisibility(View.GONE);
				auditMemberList.setVisibility(View.GONE);
				break;
			case 60:
				AlertMsg.ToastLong(BizMemberListActivity.this,
						getString(R.string.conn_server_timed_out));
				if (approveMemberList.getFooterViewsCount() > 0) {
					approveMemberList.removeFooterView(footer);
					loadfinish = true;
				}
				loadingFail2.setVisibility(View.VISIBLE);
				headLoading2.setVisibility(View.GONE);
				approveMemberList.setVisibility(View.GONE);
				break;
			// Zero pending requests. Both the loading header and the fail panel are hidden,
			// leaving only the toast.
			case 49:
				AlertMsg.ToastLong(BizMemberListActivity.this,
						getString(R.string.has_no_member_status));
				if (auditMemberList.getFooterViewsCount() > 0) {
					auditMemberList.removeFooterView(footer);
					loadfinish = true;
				}
				loadingFail1.setVisibility(View.GONE);
				headLoading1.setVisibility(View.GONE);
				auditMemberList.setVisibility(View.GONE);
				break;
			case 50:
				AlertMsg.ToastLong(BizMemberListActivity.this,
						getString(R.string.has_no_member_status));
				if (approveMemberList.getFooterViewsCount() > 0) {
					approveMemberList.removeFooterView(footer);
					loadfinish = true;
				}
				loadingFail2.setVisibility(View.GONE);
				headLoading2.setVisibility(View.GONE);
				approveMemberList.setVisibility(View.GONE);
				break;
			// Carries the service reply to an approve or reject. Only the exact string "success"
			// reloads the audit tab, so the handled request leaves the list. Any other reply shows
			// the failure toast.
			case 46:
				String result = (String)msg.obj;
				if("success".equals(result)){
					AlertMsg.ToastLong(BizMemberListActivity.this,
							getString(R.string.audit_member_complete));
					getFirstPageAuditMember();
				}else{
					AlertMsg.ToastLong(BizMemberListActivity.this,
							getString(R.string.audit_member_fail));
				}
				break;
			}
		}
	};

	/**
	 * Row callbacks from the audit adapter. Both methods run the update off the main thread and
	 * differ only in the status written into the XML.
	 */
	private AuditMemberListAdapter.ClickListener clickListener = new AuditMemberListAdapter.ClickListener() {
		@Override
		public void rejectJoin(final String uid, final String rarid) {
			new Thread(new Runnable() {
				public void run() {
					try {
						if (bid != null) {
							// A null reply, a missing bid or an exception all map to message 3,
							// the same timeout toast used for loading failures.
							String results = BizMemberService.updateAuditRecord(genUpdateAuditRecordXml(uid,rarid,"REJECT"));
							if (results == null) {
								handler.sendEmptyMessage(3);
							} else {
								handler.sendMessage(handler.obtainMessage(46,
										results));
							}
						} else {
							handler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(3);
						System.out.println(e);
					}
				}
			}).start();
		}

		@Override
		public void agreeJoin(final String uid, final String rarid) {
			new Thread(new Runnable() {
				public void run() {
					try {
						if (bid != null) {
							String results = BizMemberService.updateAuditRecord(genUpdateAuditRecordXml(uid,rarid,"APPROVE"));
							if (results == null) {
								handler.sendEmptyMessage(3);
							} else {
								handler.sendMessage(handler.obtainMessage(46,
										results));
							}
						} else {
							handler.sendEmptyMessage(3);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(3);
						System.out.println(e);
					}
				}
			}).start();
		}
	};
	
	/**
	 * Builds the request body for updateAuditRecord. The static bid is used as both auditor and
	 * request-kind id. For example, uid "u1", rarid "r1" and "APPROVE" give reqBy u1, rarid r1 and
	 * status APPROVE inside a ReqAuditRecord root.
	 */
	public static String genUpdateAuditRecordXml(String uid,String rarid,String status) {
		StringBuilder xmlBuff = new StringBuilder();
		xmlBuff.append("<?xml version='1.0' encoding='UTF-8'?>");
		xmlBuff.append("<ReqAuditRecord>");
		// With a null uid, only the XML declaration and an empty ReqAuditRecord element are
		// returned.
		if(uid != null){
			xmlBuff.append("<rarid>" + rarid + "</rarid>");
			xmlBuff.append("<reqBy>" + uid + "</reqBy>");
			xmlBuff.append("<status>" + status + "</status>");
			xmlBuff.append("<auditBy>" + bid + "</auditBy>");
			xmlBuff.append("<reqKind>" + ConstantUtil.REQ_KIND_USE_BIZ_MEMBER + "</reqKind>");
			xmlBuff.append("<reqKindId>" + bid + "</reqKindId>");
		}
		xmlBuff.append("</ReqAuditRecord>");
		System.out.println("SearchXml=" + xmlBuff.toString());
		return xmlBuff.toString();
	}
}
