/*
 * Lets the merchant validate a scanned coupon QR code and record its use. onResume reads and
 * clears the "scanResult" preference; buyService decrypts it, pulls out the coupon and user ids,
 * and on a worker thread validates the code, loads the coupon and fetches the booked and usable
 * counts before posting to reshandler. After a "success" validation, confrimConsume shows a dialog
 * where the merchant enters the original price and picks a count; getNewPrice keeps the payable
 * amount current, and confirming sends consumeCoupon2 on another thread. The counts, coupon,
 * usedNumChoose and newPrice are shared by the worker threads and the dialogs, and clearResult
 * resets the counts.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.QRCodeService;
import com.fennozo.ematchbiz.service.UsageService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.Des;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

/**
 * 服务窗主页面
 */
public class ServiceActivity extends Activity {
	
	private SharedPreferences shared;
	private String bid;//商家的id
	private String cid;//优惠券的id
	private String uid;//用户的id
	private Coupon coupon;
	/**
	 * Message codes for reshandler; code 3 is used for any missing server response.
	 */
	private static final int VALID_COUPON_HADDLER = 1;
	private static final int CONSUME_COUPON_HADDLER = 2;
	private LinearLayout consumeInfo;
	private Button btUsedNum;
	private EditText service_original_price;
	private TextView service_reality_price;
	private TextView service_coupon_name;
	private TextView service_coupon_type;
	private String orgPrice;//传入的原价
	/**
	 * Zero-based index into the count choices: the count sent is usedNumChoose + 1, and -1 means
	 * no coupon can be used.
	 */
	private int usedNumChoose = 0;//重新选择的选项
	private int bookNum = 0;//用户预约的票数量
	private int canUse = 0;//能用的票数量
	/**
	 * Copied from bookNum when positive, otherwise from canUse, in confrimConsume.
	 */
	private int canUsedNum = 0;//可用数
	private ProgressDialog pd;
	/**
	 * Written on the main thread by getNewPrice and read by the consume worker thread.
	 */
	float newPrice = 0;//新的价格
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service);
		shared = super.getSharedPreferences("ematch_shared", Activity.MODE_PRIVATE);
		// Clears any scan left in preferences so the following onResume does not validate it
		// again.
		clearResult();
	}
	
	/**
	 * 进入二维码扫描验证页面
	 */
	public void goToScanQrcode(View v) {
		Intent intent = new Intent(this, CaptureActivity1.class);
		startActivity(intent);
	}

	/**
	 * 进入用户优惠券的使用管理页面查看历史记录
	 * @param v
	 */
	public void toUsageHistory(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			Intent intent = new Intent(this, UsageHistoryActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * 进入用户预约预订管理页面查看历史记录
	 * @param v
	 */
	public void toMyOrder(View v) {
		if(!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			String username = shared.getString("loginUsername", null);
			// Only the presence of a stored username is checked before opening order management.
			if(username!=null) {
				startActivity(new Intent(this, OrderManagerActivity.class));
			} else {
				AlertMsg.ToastShort(this, getString(R.string.un_login));
			}
		}
	}
	
	/**
	 * 显示扫描结果自信息
	 */
	private void showResult(final String scanResult) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.scan_result));
		builder.setMessage(scanResult);
		builder.setPositiveButton(R.string.button_valid, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//验证
				buyService(scanResult);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * 处理扫描状态
	 * @param qrcodeString
	 */
	public void buyService(String qrcodeString) {
		// The progress dialog cannot be cancelled, so every path below must dismiss pd itself.
		pd = ProgressDialog.show(ServiceActivity.this, null, getString(R.string.data_is_validing), true, false);
		//解密扫描结果
		String resultString = "";
		try {
			// If decryption throws, resultString stays empty and goes on to the cid/uid check
			// below.
			resultString = Des.decryptDES(qrcodeString, "CHANGEME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		cid = QRCodeService.getCidFromResult(resultString);
		uid = QRCodeService.getUidFromResult(resultString);
		if(ValidateUtil.isEmpty(cid) || ValidateUtil.isEmpty(uid)) {
			AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.dimensional_code_not_valid));
			if(pd!=null) {
				pd.dismiss();
			}
		} else {
			// bid is read again for each scan, so it follows the login currently stored.
			bid = shared.getString("loginUserId", null);
			new Thread(new Runnable() {
				@Override
				public void run() {
					String valResult = QRCodeService.validCouponQRCode(bid, cid, uid);
					if(valResult == null) {
						// A null validation reply is shown as a server timeout through message 3.
						reshandler.sendMessage(reshandler.obtainMessage(3, null));
					} else {
						//设置参数
						coupon = CouponService.getCouponByCid(cid);
						if(coupon == null) {
							reshandler.sendMessage(reshandler.obtainMessage(3, null));
						} else {
							System.out.println("valResult==" + valResult);
							String _bookNum = UsageService.getUserBookNum(cid, uid);
							String _canUse    = UsageService.getUserCanUseNum(cid, uid);
							// A non-integer count is treated as 0: "2" gives 2, "abc" or null
							// gives 0.
							if(ValidateUtil.isInteger(_bookNum)) {//预约数量
								bookNum = Integer.valueOf(_bookNum);
							} else {
								bookNum = 0;
							}
							if(ValidateUtil.isInteger(_canUse)) {//可用数量
								canUse = Integer.valueOf(_canUse);
							} else {
								canUse = 0;
							}
							System.out.println("_bookNum=" + _bookNum + ",_canUse=" + _canUse);
							// bookNum and canUse are set before this send, so the handler sees the
							// new counts.
							reshandler.sendMessage(reshandler.obtainMessage(VALID_COUPON_HADDLER, valResult));
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * 处理验证和消费的结果
	 */
	Handler reshandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case VALID_COUPON_HADDLER:
					String valResult = (String) msg.obj;
					if(pd!=null) {
						pd.dismiss();
					}
					// Unknown non-empty replies show no toast but still fall through to
					// clearResult below.
					if(ValidateUtil.isEmpty(valResult)) {
						AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.coupon_val_fail));
					}else if("no_match_biz".equals(valResult)) {//与商家不符
						AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.no_match_biz));
					}else if("not_start".equals(valResult)) {//没有开始
						AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.coupon_not_start));
					}else if("is_expiry".equals(valResult)) {//已经过期
						AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.coupon_is_expiry));
					}
					// Only the exact reply "success" opens the consume dialog; any other reply
					// resets the counts.
					if("success".equals(valResult)) {//验证通过
						confrimConsume();
					} else {//验证未通过
						clearResult();
					}
					break;
				case CONSUME_COUPON_HADDLER:
					if(pd!=null) {
						pd.dismiss();
					}
					String res = (String)msg.obj;
					// Any reply containing "success" counts as consumed, only the exact "fail" is
					// a failure, and anything else is a system error.
					if(res.contains("success")) {
						AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.consume_success));
					} else if("fail".equals(res)) {
						AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.consume_fail));
					} else {
						AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.system_error));
					}
					break;
				case 3:
					if(pd!=null) {
						pd.dismiss();
					}
					AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.link_server_timeout));
					break;
			}
		};
	};
	
	TextWatcher watcher = new TextWatcher() {
		//输入前的回调
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			System.out.println("+++++beforeTextChange+++++=" + service_original_price.getText().toString());
		}
		//正在输入的回调
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// before == 0 means text was only added, not removed; getRealityPrice only logs the
			// current text.
			if(before == 0) {
				if(service_original_price.length()==0) {
					service_original_price.requestFocus();
				} else {
					getRealityPrice();
				}
				
			}
		}
		//输入后完成的回调
		@Override
		public void afterTextChanged(Editable s) {
			//设置新的价格
			getNewPrice();
		}
	};
	
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return false;
		}
	};
	
	private void getRealityPrice() {
		System.out.println("++++++getRealityPrice+++++" + service_original_price.getText().toString());
	}
	
	private void addTextListener() {
		service_original_price.setOnKeyListener(keyListener);
		service_original_price.addTextChangedListener(watcher);
	}
	
	private void getNewPrice() {
		orgPrice = service_original_price.getText().toString();
		try {
			// The parse only checks the input: "." or "" throws, and the amount is then treated as
			// not entered.
			Float.parseFloat(orgPrice);
		} catch (NumberFormatException e) {
			orgPrice = "";//空的或不完整的数字（如只有小数点）都按没有输入
		}
		if(orgPrice == null || orgPrice.length() == 0) {
			newPrice = 0;//没有金额时不沿用上次算出的实付金额
			service_reality_price.setText(orgPrice);
		} else {
			// Discount: original × value, e.g. 100 × 0.8 = 80.0. Voucher: original − value ×
			// count, e.g. 100 − 20 × 2 = 60.0. A negative result shows "0.0" while newPrice keeps
			// the negative value. Any other type description leaves newPrice and the shown amount
			// unchanged.
			if("折扣券".equals(coupon.getCouponTypeDes())) {
				newPrice = Float.parseFloat(orgPrice) * Float.parseFloat(coupon.getValue());//折扣
				if(newPrice < 0) {
					service_reality_price.setText("0.0");
				} else {
					service_reality_price.setText(newPrice + "");
				}
			} else if("代金券".equals(coupon.getCouponTypeDes())) {
				newPrice = Float.parseFloat(orgPrice) - Float.parseFloat(coupon.getValue()) * (usedNumChoose + 1);//按选择的张数抵扣
				if(newPrice < 0) {
					service_reality_price.setText("0.0");
				} else {
					service_reality_price.setText(newPrice + "");
				}
			}
		}
	}
	
	/**
	 * 确定消费的内容
	 */
	private void confrimConsume() {
		String canUsedTip;//提示用户当前可以用券的数量
		// Bookings take priority over free usable coupons: bookNum 2 and canUse 5 offer 2.
		if(bookNum > 0) {
			canUsedTip = getString(R.string.book_success) + bookNum + getString(R.string.choose_num_and_ok);
			canUsedNum = bookNum;
		} else if(canUse > 0) {
			canUsedTip = getString(R.string.you_can_use) + canUse + getString(R.string.choose_num_and_ok);
			canUsedNum = canUse;
		} else {
			canUsedTip = getString(R.string.no_used_coupon);
		}
		// A fresh layout is inflated on each confirmation, so setView and addTextListener must
		// rebind the fields and listener to its new views.
		consumeInfo = (LinearLayout) getLayoutInflater().inflate(R.layout.consume_info, null);
		setView();
		//设置
		if(coupon != null) {
			service_coupon_name.setText(coupon.getCouponName());
			service_coupon_type.setText(coupon.getCouponTypeDes());
		}
		addTextListener();//添加监听事件
		//初始化
		orgPrice = "";//新的一次消费，不沿用上次输入的金额和算出的实付金额
		newPrice = 0;
		// The button shows "1" with index 0 when coupons remain, or "0" with index -1 when none
		// do.
		if(canUsedNum>0) {
			//可以用的次数大于0，默认选择0
			btUsedNum.setText("1" + getString(R.string.coupon_unit));
			usedNumChoose = 0;
		} else {
			btUsedNum.setText("0" + getString(R.string.coupon_unit));
			usedNumChoose = -1;
		}
		System.out.println("canUsedNum=" + canUsedNum);
		if(canUsedNum > 0) {
			TextView tvCanUsedTip = (TextView) consumeInfo.findViewById(R.id.tvCanUsedTip);
			tvCanUsedTip.setText(canUsedTip);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.valid_result));
			builder.setView(consumeInfo);
			builder.setPositiveButton(R.string.ok_used, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//确定消费进入等待
					pd = ProgressDialog.show(ServiceActivity.this, null, getString(R.string.data_is_consume), true, false);
					//提交数据
					if(canUsedNum > 0) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Negative payable amounts are sent as 0.
								if(newPrice < 0) {
									newPrice = 0;
								}
								// The count is sent as text (index 0 sends "1"), and orgPrice may
								// be the empty string when no amount was entered.
								String res = UsageService.consumeCoupon2(bid, cid, uid, (usedNumChoose + 1) + "", orgPrice, newPrice+"");
								if(res == null) {
									reshandler.sendMessage(reshandler.obtainMessage(3, null));
								} else {
									reshandler.sendMessage(reshandler.obtainMessage(CONSUME_COUPON_HADDLER, res));
								}
							}
						}).start();
					} else {
						AlertMsg.ToastLong(ServiceActivity.this, getString(R.string.end_coupon));
						if(pd!=null) {
							pd.dismiss();
						}
					}
					dialog.dismiss();
				}	
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			// With no usable coupons, only an information dialog is shown and nothing is consumed.
			AlertMsg.ShowDialog(ServiceActivity.this, getString(R.string.valid_result), canUsedTip);
		}
	}
	
	public void selectUsedNum(View v) {
		// Handled by onCreateDialog case 12, which lists 1..canUsedNum coupons.
		showDialog(12);
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Removing the managed dialog means it is not reused later and is rebuilt with the current
		// counts and selection.
		removeDialog(id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 12:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_settings);
			builder.setTitle(R.string.choose_num);
			System.out.println("canUsedNum==" + canUsedNum);
			String[] usedNum = null;
			if(canUsedNum > 0) {
				// With canUsedNum 3 the items are "1", "2" and "3" plus the unit text, and
				// usedNumChoose preselects one.
				usedNum = new String[canUsedNum];
				for(int i=0; i<canUsedNum; i++){
					usedNum[i] = (i + 1) + getString(R.string.coupon_unit);
				}
			}
			final String[] usedNumItems = usedNum;
			builder.setSingleChoiceItems(usedNum, usedNumChoose, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					btUsedNum.setText(usedNumItems[which]);
					usedNumChoose = which;
					// Changing the count changes the voucher deduction, so the payable amount is
					// recomputed.
					getNewPrice();//张数变了，重算实付金额
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	/**
	 * 获取消费信息对话框中的控件
	 */
	private void setView() {
		btUsedNum = (Button) consumeInfo.findViewById(R.id.btUsedNum);
		service_original_price = (EditText)consumeInfo.findViewById(R.id.service_original_price);
		service_reality_price = (TextView)consumeInfo.findViewById(R.id.service_reality_price);
		service_coupon_name = (TextView)consumeInfo.findViewById(R.id.service_coupon_name);
		service_coupon_type = (TextView)consumeInfo.findViewById(R.id.service_coupon_type);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String scanResult = shared.getString("scanResult", "");
		// The stored scan is cleared right after it is read, so each scan is validated only once,
		// and the counts are reset before the new validation.
		clearResult();
		if(!ValidateUtil.isEmpty(scanResult)) {
			System.out.println("scanResult=" + scanResult);
			buyService(scanResult);
		} else {
			System.out.println("scanResult是空的");
		}
	}
	
	private void clearResult() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putString("scanResult", "");
		editor.commit();
		usedNumChoose = 0;
		bookNum = 0;
		canUse = 0;
		canUsedNum = 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//退出
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(getString(R.string.notice));
			build.setMessage(getString(R.string.isok_exit));
			build.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ServiceActivity.this.finish();
				}
			 });
			build.setNegativeButton(getString(R.string.cancel), null);
			build.show();
			// Back asks for confirmation before finishing; other keys return false without calling
			// super.
			return true;
		}
		return false;
	}
}
