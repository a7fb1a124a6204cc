/*
 * Edits one existing coupon. A worker thread loads the coupon named by the "cid" extra and reports
 * back through handler message codes; message 11 fills the form and starts a photo download, and
 * message 18 marks loading as finished. Until message 18 arrives, most pickers and saving are
 * refused. Picker dialogs (by showDialog id) and child activities (by request code) update the
 * selection fields. saveCoupon validates the form, then on a worker thread copies the form back
 * into the same Coupon object, sends it to the server and reports the result as message 15 or 3.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.chainway.decoder.BASE64Encoder;
import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.PhotoService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.ImageTool;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class CouponModiActivity extends Activity {

	/**
	 * Shows the coupon photo, first the downloaded one and later any cropped replacement;
	 * getCouponFromView reads its drawable back to upload it.
	 */
	private ImageView ivCouponPhoto;

	private Button btCouponType;
	private Button btCouponCat;
	private Button btProName;
	private Button btEachUsed;
	private Button btOnceUsed;
	private EditText etCouponName;
	private EditText etCouponDesc;
	private EditText etCouponValue;
	/**
	 * Both date fields are buttons whose text holds the chosen date; date dialogs 4 and 5 set that
	 * text, and setCouponView fills it from the coupon.
	 */
	private Button etEffectFrom;
	private Button etEffectTo;
	private EditText etTotalNum;
	private Button btUsageRule;
	private EditText etSpecialTip;

	private ProgressBar progressBar;

	/**
	 * Non-cancelable progress dialog shown while saving; handler codes 3 and 15 dismiss it.
	 */
	private ProgressDialog pd;

	private Button btTakeType;
	private Button btUseType;

	private String proName;
	private String catName;
	private String catCode;

	/**
	 * Becomes true only when handler message 18 arrives after the photo download, and gates the
	 * photo change, the pickers and saving.
	 */
	private boolean isLoadFinish = false;

	/**
	 * Loaded on a worker thread and read on the UI thread; saving then overwrites its fields in
	 * place and serialises it.
	 */
	private Coupon coupon;
	private String cid;
	private String bid;
	private SharedPreferences shared;

	// 1:设置领用方式，2:使用方式
	private String[] takeTypes;
	/**
	 * useTypes is the full list, while useTypes2 is the subset offered by dialog 15: take types 0
	 * and 1 offer useTypes[1] and useTypes[2], and take type 2 offers only useTypes[0].
	 */
	private String[] useTypes;
	private String[] useTypes2;

	/**
	 * Index shared by the couponTypes resource array and EmatchBizUtil.COUPON_TYPE_CODES, so both
	 * must list types in the same order.
	 */
	private int couponTypeChoose = 0;
	/**
	 * Index 0 means unlimited and is saved as -1; any other index equals the count itself.
	 */
	private int eachUsedChoose = 1;
	/**
	 * A count starting at 1, so dialog 10 selects position onceUsedChoose - 1.
	 */
	private int onceUsedChoose = 1;
	private String couponType;
	private int takeTypeChoose = 0;
	private int useTypeChoose = 0;
	/**
	 * Position inside useTypes2, whereas useTypeChoose indexes the full useTypes array.
	 */
	private int useTypeChooseTemp = 0;

	/**
	 * Numbered rule text built by dialog 8; it stays empty unless a rule is toggled, and in that
	 * case the coupon's stored detail is kept on save.
	 */
	private String usageRule = "";
	private int ruleCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_modi);

		setView();

		// Both arrays are loaded before the fetch starts, because setCouponView indexes them when
		// message 11 is handled.
		takeTypes = getResources().getStringArray(R.array.takeTypes);
		useTypes = getResources().getStringArray(R.array.useTypes);

		getCouponInfo();
		setEffectDateListener();
	}

	private void setView() {
		ivCouponPhoto = (ImageView) findViewById(R.id.ivCouponPhoto1);

		btCouponType = (Button) findViewById(R.id.btCouponType1);
		btCouponCat = (Button) findViewById(R.id.btCouponCat1);
		btProName = (Button) findViewById(R.id.couponProName1);
		btEachUsed = (Button) findViewById(R.id.btEachUsed1);
		btOnceUsed = (Button) findViewById(R.id.btOnceUsed1);
		etCouponName = (EditText) findViewById(R.id.etCouponName1);
		etCouponDesc = (EditText) findViewById(R.id.etCouponDesc1);
		etCouponValue = (EditText) findViewById(R.id.etCouponValue1);
		etEffectFrom = (Button) findViewById(R.id.etEffectFrom1);
		etEffectTo = (Button) findViewById(R.id.etEffectTo1);
		etTotalNum = (EditText) findViewById(R.id.etTotalNum1);

		btUsageRule = (Button) findViewById(R.id.btUsageRule1);
		etSpecialTip = (EditText) findViewById(R.id.etSpecialTip1);

		btTakeType = (Button) findViewById(R.id.takeType);
		btUseType = (Button) findViewById(R.id.useType);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Holds loginUserId, read when saving, and refreshFlag, written after a successful save.
		shared = super.getSharedPreferences("ematch_shared", MODE_PRIVATE);
	}

	/**
	 * Runs the network lookup off the UI thread and answers with a message code: 11 when the
	 * coupon loaded, 3 when the service returned null, and 22 when there are no extras or an
	 * exception occurs.
	 */
	private void getCouponInfo() {
		takeTypes = getResources().getStringArray(R.array.takeTypes);
		new Thread(new Runnable() {
			public void run() {
				try {
					Intent intent = getIntent();
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						cid = bundle.getString("cid");
						// Assigned on the worker thread; the UI thread reads it only after message
						// 11 is delivered.
						coupon = CouponService.getCouponByCid(cid);
						if (null == coupon) {
							handler.sendMessage(handler.obtainMessage(3, null));
						} else {
							handler.sendMessage(handler.obtainMessage(11, null));
						}
					} else {
						handler.sendEmptyMessage(22);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(22);
				}
			}
		}).start();
	}

	private void setEffectDateListener() {
		// Start and end buttons open date dialogs 4 and 5 respectively.
		etEffectFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(4);
			}
		});

		etEffectTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(5);
			}
		});
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. The codes are 3 for a null result, 11 for loaded, 15 for the save result, 18 for the
	 * photo uri and 22 for an error.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (pd != null) {
					pd.dismiss();
				}
				// Code 3 is also sent when the update call returns null, which is why the progress
				// dialog is dismissed here.
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(CouponModiActivity.this, getString(R.string.link_server_timeout));
				break;
			case 11:
				setCouponView();
				break;
			case 15:
				if (pd != null) {
					pd.dismiss();
				}
				// The server answer is compared with "success", "fail" and "exist"; any other
				// string only dismisses the progress dialog.
				String res = (String) msg.obj;
				if ("success".equals(res)) {
					AlertMsg.ToastShort(CouponModiActivity.this, getString(R.string.mod_cou_success));
					// This activity and the open CouponInfoActivity are finished, and a new
					// CouponInfoActivity is started for the same cid so that it loads the edited
					// data.
					Intent intent = new Intent(CouponModiActivity.this, CouponInfoActivity.class);
					intent.putExtra("cid", cid);
					finish();
					CouponInfoActivity.instane.finish();
					startActivity(intent);
					setRefreshTrue();
					if (!EmatchBizUtil.couponCache.exists()) {
						EmatchBizUtil.couponCache.mkdirs();
					}
					// The cached image for this cid is deleted so that the updated photo is
					// fetched again.
					CouponService.deleteCacheImage(cid, EmatchBizUtil.couponCache);
				} else if ("fail".equals(res)) {
					AlertMsg.ToastShort(CouponModiActivity.this, getString(R.string.mod_cou_fail));
				} else if ("exist".equals(res)) {
					AlertMsg.ToastShort(CouponModiActivity.this, getString(R.string.mod_cou_name_exist));
				}
				break;
			case 18:
				Uri uri = (Uri) msg.obj;
				ivCouponPhoto.setImageURI(uri);
				progressBar.setVisibility(View.GONE);
				// Set only here, once the download thread has posted, whatever uri it delivered.
				isLoadFinish = true;
				break;
			case 22:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(CouponModiActivity.this, getString(R.string.link_server_error));
				break;
			}
		};
	};

	private void setRefreshTrue() {
		// commit writes synchronously, so the flag is stored before this method returns.
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 1);
		editor.commit();
	}

	public void changeCouponPhoto(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else {
			showDialog(1);
		}
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		// Drops the dialog from the managed set so the next showDialog with this id runs
		// onCreateDialog again, building it from the current choose indices and arrays.
		removeDialog(id);
	}

	/**
	 * The ids are 1 for photo source, 4 and 5 for dates, 7 for coupon type, 8 for usage rules, 9
	 * and 10 for use limits, 14 for take type and 15 for use type; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1: {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getString(R.string.upload_photo));
			dialogBuilder.setItems(new String[] { getString(R.string.take_picture), getString(R.string.album) }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes into photoTemp.png in couponCache, and request code 2
						// in onActivityResult reads that same file.
						takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(EmatchBizUtil.couponCache, "photoTemp.png")));
						startActivityForResult(takePhotoIntent, 2);
						break;
					case 1:
						Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(pickPhotoIntent, 3);
						break;
					}
				}
			});
			// A positive button with a null listener simply closes the dialog.
			dialogBuilder.setPositiveButton(getString(R.string.cancel), null);
			return dialogBuilder.create();
		}
		case 4: {
			// The picker opens on today's date, not on the date already shown on the button.
			Calendar calendar = Calendar.getInstance();
			return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					// DatePicker months are zero-based, hence the +1; values are not padded, so
					// month index 2 and day 5 end in "-3-5".
					etEffectFrom.setText(new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth));
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		case 5: {
			Calendar calendar = Calendar.getInstance();
			return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					etEffectTo.setText(new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth));
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		}
		case 7: {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(R.drawable.menu_settings);
			dialogBuilder.setTitle(getString(R.string.choose_type));
			final String couponTypes[] = getResources().getStringArray(R.array.couponTypes);
			final String couponDescExas[] = getResources().getStringArray(R.array.couponDescExas);
			// One index selects the label, the description hint and the type code, and the arrays
			// are read in parallel.
			dialogBuilder.setSingleChoiceItems(couponTypes, couponTypeChoose, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					couponTypeChoose = which;
					btCouponType.setText(couponTypes[which]);
					etCouponDesc.setHint(couponDescExas[which]);
					etCouponValue.setHint(CouponModiActivity.this.getString(R.string.choose_type_hint));
					couponType = EmatchBizUtil.COUPON_TYPE_CODES[which];
					dialog.dismiss();
				}
			});
			dialogBuilder.setPositiveButton(getString(R.string.cancel), null);
			return dialogBuilder.create();
		}
		case 8: {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(R.drawable.menu_settings);
			dialogBuilder.setTitle(getString(R.string.choose_rule));
			final String rules[] = getResources().getStringArray(R.array.usageRules);
			// checkStatus serves as the checked-state array, which the dialog updates in place as
			// items toggle, so the loop below sees the current states.
			dialogBuilder.setMultiChoiceItems(rules, checkStatus, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					ruleCount = 1;
					usageRule = "";
					// The text is rebuilt from scratch on every toggle; with items 0 and 2 checked
					// it becomes "1、rules[0]\n2、rules[2]\n".
					for (int i = 0; i < checkStatus.length; i++) {
						if (checkStatus[i]) {
							usageRule += (ruleCount++) + "、" + rules[i] + "\n";
						}
					}
				}
			});
			dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					btUsageRule.setText(usageRule);
				}
			});
			// Back also applies the built text to the button; returning false lets the key
			// continue to its default handling.
			dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						dialog.dismiss();
						btUsageRule.setText(usageRule);
						break;
					}
					return false;
				}
			});

			return dialogBuilder.create();
		}
		case 9: {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(R.drawable.menu_settings);
			dialogBuilder.setTitle(getString(R.string.choose_num));
			final String[] usedNum1 = getResources().getStringArray(R.array.usedLimtiNum1);
			dialogBuilder.setSingleChoiceItems(usedNum1, eachUsedChoose, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					eachUsedChoose = which;
					btEachUsed.setText(usedNum1[eachUsedChoose]);
					dialog.dismiss();
				}
			});
			dialogBuilder.setPositiveButton(getString(R.string.cancel), null);

			return dialogBuilder.create();
		}
		case 10: {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(R.drawable.menu_settings);
			dialogBuilder.setTitle(getString(R.string.choose_num));
			final String[] usedNum2 = getResources().getStringArray(R.array.usedLimtiNum2);
			// The dialog positions start at 0 while the count starts at 1, so the stored value is
			// the position plus 1.
			dialogBuilder.setSingleChoiceItems(usedNum2, onceUsedChoose - 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onceUsedChoose = which + 1;
					btOnceUsed.setText(usedNum2[which]);
					dialog.dismiss();
				}
			});
			dialogBuilder.setPositiveButton(getString(R.string.cancel), null);

			return dialogBuilder.create();
		}
		case 14: {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(R.drawable.menu_settings);
			dialogBuilder.setTitle(R.string.tv_take_type_hint);
			final String[] takeTypes = getResources().getStringArray(R.array.takeTypes);
			dialogBuilder.setSingleChoiceItems(takeTypes, takeTypeChoose, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Changing the take type clears the use type, so validation forces a new
					// choice from the new subset.
					if (takeTypeChoose != which) {
						btUseType.setText("");
						useTypeChooseTemp = 0;
					}
					takeTypeChoose = which;
					// Builds the useTypes2 subset for the chosen take type, using the same mapping
					// as setCouponView.
					if (which == 0) {
						useTypes2 = new String[2];
						useTypes2[0] = useTypes[1];
						useTypes2[1] = useTypes[2];
					}
					if (which == 1) {
						useTypes2 = new String[2];
						useTypes2[0] = useTypes[1];
						useTypes2[1] = useTypes[2];
					}
					if (which == 2) {
						useTypes2 = new String[1];
						useTypes2[0] = useTypes[0];
					}
					btTakeType.setText(takeTypes[takeTypeChoose]);
					dialog.dismiss();
				}
			});
			dialogBuilder.setPositiveButton(getString(R.string.cancel), null);

			return dialogBuilder.create();
		}
		case 15: {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(R.drawable.menu_settings);
			dialogBuilder.setTitle(R.string.tv_use_type_hint);
			dialogBuilder.setSingleChoiceItems(useTypes2, useTypeChooseTemp, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Maps the position back to the full useTypes index: with two options, 0 gives
					// 1 and 1 gives 2; with one option, 0 stays 0.
					if (useTypes2.length > 1) {
						useTypeChoose = which + 1;
					} else {
						useTypeChoose = which;
					}

					useTypeChooseTemp = which;
					btUseType.setText(useTypes[useTypeChoose]);
					dialog.dismiss();
				}
			});
			dialogBuilder.setPositiveButton(getString(R.string.cancel), null);

			return dialogBuilder.create();
		}
		default:
			return null;
		}
	}

	// request codes: 2 camera, 3 album, 6 product, 11 crop, 12 category
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The camera writes to the file named in EXTRA_OUTPUT, so that file is cropped rather than
		// anything in data (only when a photo was taken).
		case 2:
			if (resultCode == RESULT_OK) {
				File photoTemp = new File(EmatchBizUtil.couponCache, "photoTemp.png");
				startPhotoZoom(Uri.fromFile(photoTemp));
			}
			break;
		case 3:
			// The album returns the picked image's uri in data, and that image is sent to
			// cropping.
			if (data != null) {
				Uri uri = data.getData();
				startPhotoZoom(uri);
			}
			break;
		case 6:
			if (data != null) {
				proName = data.getStringExtra("proName");
				btProName.setText(proName);
			}
			break;
		case 11:
			// The crop activity returns the bitmap inline under "data".
			if (data != null) {
				setPicToView(data);
			}
			break;
		case 12:
			if (data != null) {
				catName = data.getStringExtra("catName");
				catCode = data.getStringExtra("catCode");
				btCouponCat.setText(catName);
			}
			break;
		}
	}

	/**
	 * Asks for a crop with a 390:260 aspect ratio and a 390×260 output returned inline, and routes
	 * the result to request code 11.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 390);
		intent.putExtra("aspectY", 260);
		intent.putExtra("outputX", 390);
		intent.putExtra("outputY", 260);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 11);
	}

	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// The cropped bitmap replaces the photo, and saving later encodes it.
			ivCouponPhoto.setImageBitmap(photo);
		}
	}

	/**
	 * Copies the loaded coupon into the views and selection fields, then downloads its photo; it
	 * does nothing when the coupon is null.
	 */
	private void setCouponView() {

		if (coupon != null) {
			// Coupon Type
			String[] couponTypes = getResources().getStringArray(R.array.couponTypes);
			// Codes D, V, F and E map to indices 0 to 3; any other code leaves couponTypeChoose at
			// its previous value.
			if ("D".equals(coupon.getCouponType())) {
				btCouponType.setText(couponTypes[0]);
				couponTypeChoose = 0;
			}
			if ("V".equals(coupon.getCouponType())) {
				btCouponType.setText(couponTypes[1]);
				couponTypeChoose = 1;
			}
			if ("F".equals(coupon.getCouponType())) {
				btCouponType.setText(couponTypes[2]);
				couponTypeChoose = 2;
			}
			if ("E".equals(coupon.getCouponType())) {
				btCouponType.setText(couponTypes[3]);
				couponTypeChoose = 3;
			}

			// Coupon Cat
			if (SystemConfig.catCodeMap != null) {
				catCode = coupon.getCouponCat();
				btCouponCat.setText(SystemConfig.catCodeMap.get(catCode));
			}

			couponType = EmatchBizUtil.COUPON_TYPE_CODES[couponTypeChoose];
			// proName
			if (ValidateUtil.isEmpty(coupon.getPid())) {
				proName = getString(R.string.all_product);
			} else {
				if (SystemConfig.proIDNameMap != null) {
					proName = SystemConfig.proIDNameMap.get(coupon.getPid());
				} else {
					proName = getString(R.string.all_product);
				}
			}
			btProName.setText(proName);

			// isBook
			if ("Y".equals(coupon.getIsBook())) {
				checkStatus[0] = true;
			}
			if ("N".equals(coupon.getIsBook())) {
				checkStatus[0] = false;
			}

			// An eachUsed below 1 shows as unlimited at index 0; otherwise the count is itself the
			// index, so 3 selects position 3 of usedLimtiNum1.
			if (coupon.getEachUsed() < 1) {
				eachUsedChoose = 0;
			} else {
				eachUsedChoose = (coupon.getEachUsed());
			}
			onceUsedChoose = (coupon.getOnceUsed());

			if (coupon.getEachUsed() < 1) {
				btEachUsed.setText(getString(R.string.unlimit));
			} else {
				btEachUsed.setText(coupon.getEachUsed() + getString(R.string.coupon_unit));
			}
			btOnceUsed.setText(coupon.getOnceUsed() + getString(R.string.coupon_unit));

			etCouponName.setText(coupon.getCouponName());
			etCouponDesc.setText(coupon.getDescription());
			etCouponValue.setText(coupon.getValue());

			// Keeps the first ten characters of the stored value, which requires it to be at least
			// ten long.
			etEffectFrom.setText(ValidateUtil.isEmpty(coupon.getEffectFrom()) ? "" : coupon.getEffectFrom().substring(0, 10));
			etEffectTo.setText(ValidateUtil.isEmpty(coupon.getEffectTo()) ? "" : coupon.getEffectTo().substring(0, 10));
			etTotalNum.setText(coupon.getTotalNum() + "");

			// Only the displayed text gains two numbered lines for the limits; if the detail ends
			// with rule 2, they are numbered 3 and 4. The saved detail comes from usageRule
			// instead.
			String rules = coupon.getDetail();
			int ruleNum = getRuleNum(rules);
			rules += (ruleNum + 1) + "、" + getString(R.string.each_used_num) + btEachUsed.getText().toString() + "\n";
			rules += (ruleNum + 2) + "、" + getString(R.string.once_used_num) + btOnceUsed.getText().toString();
			btUsageRule.setText(rules);

			etSpecialTip.setText(coupon.getSpecialTip());

			// TAKE, UNTAKE and AUTO give take indices 0 to 2, and useTypes2 is filled as in dialog
			// 14.
			if ("TAKE".equals(coupon.getTakeType())) {
				takeTypeChoose = 0;
				btTakeType.setText(takeTypes[0]);
				useTypes2 = new String[2];
				useTypes2[0] = useTypes[1];
				useTypes2[1] = useTypes[2];
			}
			if ("UNTAKE".equals(coupon.getTakeType())) {
				takeTypeChoose = 1;
				btTakeType.setText(takeTypes[1]);
				useTypes2 = new String[2];
				useTypes2[0] = useTypes[1];
				useTypes2[1] = useTypes[2];
			}
			if ("AUTO".equals(coupon.getTakeType())) {
				takeTypeChoose = 2;
				btTakeType.setText(takeTypes[2]);
				useTypes2 = new String[1];
				useTypes2[0] = useTypes[0];
			}
			// USE, SHARE and BOTH give use indices 0 to 2 into the full useTypes array.
			if ("USE".equals(coupon.getUseType())) {
				useTypeChoose = 0;
				btUseType.setText(useTypes[0]);
			}
			if ("SHARE".equals(coupon.getUseType())) {
				useTypeChoose = 1;
				btUseType.setText(useTypes[1]);
			}
			if ("BOTH".equals(coupon.getUseType())) {
				useTypeChoose = 2;
				btUseType.setText(useTypes[2]);
			}

			if (!EmatchBizUtil.couponCache.exists()) {
				EmatchBizUtil.couponCache.mkdirs();
			}
			// download coupon picture
			new Thread(new Runnable() {
				public void run() {
					// The download runs after the form is filled, and message 18 then shows the
					// photo and ends loading.
					Uri uri = PhotoService.getPhotoById("CBP", cid, "");
					handler.sendMessage(handler.obtainMessage(18, uri));

				}
			}).start();
		}
	}

	// number of the last rule: the text from the start of its line to the last "、"
	private int getRuleNum(String rules) {
		int ruleNum = 0;

		if (!ValidateUtil.isEmpty(rules)) {
			// The whole number before the last "、" is read, so "10、" gives 10. A non-number there,
			// or a "、" at position 0, gives 0.
			int index = rules.lastIndexOf('、');
			if (index > 0) {
				// Searches back from the "、" for the nearest newline, so the number starts after
				// it, or at 0 when there is none; "1、a\n2、b" yields "2".
				String num = rules.substring(rules.lastIndexOf('\n', index) + 1, index);

				if (ValidateUtil.isInteger(num)) {
					ruleNum = Integer.valueOf(num);
				}
			}
		}

		return ruleNum;
	}

	public void back(View v) {
		// Closes without saving anything.
		CouponModiActivity.this.finish();

	}

	/**
	 * Requires a network connection, completed loading and passing validation, in that order. The
	 * server call then runs on a worker thread, and the result is posted as code 15, or as code 3
	 * when the response is null.
	 */
	public void saveCoupon(View v) {
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else {
			if (!isLoadFinish) {
				AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
			} else {
				if (validateCouponInfo()) {
					pd = ProgressDialog.show(this, null, getString(R.string.saving), true, false);
					new Thread() {
						public void run() {
							// The coupon is filled from the form before serialising, because
							// genAddCouponXml reads the updated object.
							getCouponFromView();
							String res = CouponService.updateCoupon(CouponService.genAddCouponXml(coupon));
							if (res == null) {
								handler.sendMessage(handler.obtainMessage(3, null));
							} else {
								handler.sendMessage(handler.obtainMessage(15, res));
							}
						};
					}.start();
				}
			}
		}
	}

	/**
	 * Checks run in order; the first one that fails shows its toast and returns false.
	 */
	public boolean validateCouponInfo() {
		if (ivCouponPhoto.getDrawable() == null) {
			AlertMsg.ToastLong(this, getString(R.string.coupon_photo_error));
		} else if (ValidateUtil.isEmpty(btCouponType.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.bt_coupon_type_hint));
		} else if (ValidateUtil.isEmpty(catCode)) {
			AlertMsg.ToastLong(this, getString(R.string.tv_coupon_cat_tip));
		} else if (ValidateUtil.isEmpty(etCouponName.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.et_coupon_name_hint));
		} else if (ValidateUtil.isEmpty(etEffectFrom.getText().toString()) || ValidateUtil.isEmpty(etEffectTo.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.effect_date_error));
		} else if (ValidateUtil.isEmpty(etTotalNum.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.tv_total_num_tip1));
		} else {
			// The new total must be at least the coupon's total minus its reserve; with total 100
			// and reserve 30, anything below 70 is refused.
			int num = Integer.valueOf(etTotalNum.getText().toString());
			int pubNum = coupon.getTotalNum() - coupon.getReserveNum();
			if (num < pubNum) {
				AlertMsg.ToastLong(this, getString(R.string.tv_total_num_tip1) + pubNum + getString(R.string.tv_total_num_tip2));
			} else if (eachUsedChoose > 0 && onceUsedChoose > eachUsedChoose) {
				AlertMsg.ToastLong(this, getString(R.string.once_used_error));
			} else if (ValidateUtil.isEmpty(btTakeType.getText().toString())) {
				AlertMsg.ToastLong(this, getString(R.string.tv_take_type_hint));
			} else if (ValidateUtil.isEmpty(btUseType.getText().toString())) {
				AlertMsg.ToastLong(this, getString(R.string.tv_use_type_hint));
			} else {
				return true;
			}
		}

		return false;
	}

	public void selectCouponType(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else {
			showDialog(7);
		}
	}

	public void selectUsageRule(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else {
			showDialog(8);
		}
	}

	public void selectEachUsedNum(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else {
			showDialog(9);
		}
	}

	public void selectOnceUsedNum(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else {
			showDialog(10);
		}
	}

	public void changeProName(View v) throws IOException {
		// Request code 6 returns the chosen name under "proName".
		Intent intent = new Intent(this, ProductLinkActivity.class);
		intent.putExtra("productNames", SystemConfig.productNames);
		startActivityForResult(intent, 6);
	}

	public void changeCouponCat(View v) {
		// Request code 12 returns "catName" and "catCode".
		Intent intent = new Intent(this, CouponCatActivity.class);
		startActivityForResult(intent, 12);
	}

	public void selectTakeType(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else {
			showDialog(14);
		}
	}

	public void selectUseType(View v) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(this, getString(R.string.data_not_load_finish));
		} else {
			// The use-type dialog needs useTypes2, which is set only once a take type exists.
			if (ValidateUtil.isEmpty(btTakeType.getText().toString())) {
				AlertMsg.ToastLong(this, getString(R.string.tv_take_type_hint2));
			} else {
				showDialog(15);
			}
		}
	}

	/**
	 * Checked states of the usage-rule items, shared with dialog 8; index 0 also stands for
	 * isBook.
	 */
	boolean[] checkStatus = new boolean[9];

	/**
	 * Overwrites the loaded coupon's fields from the form, converting selection indices back into
	 * server codes.
	 */
	public void getCouponFromView() {
		coupon.setCid(cid);

		coupon.setPid(SystemConfig.proNameIDMap.get(proName));
		// bid is set only when a login id is stored; otherwise the coupon keeps its loaded value.
		bid = shared.getString("loginUserId", null);
		if (!ValidateUtil.isEmpty(bid)) {
			coupon.setBid(Integer.valueOf(bid));
		}
		coupon.setCouponCat(catCode);
		coupon.setCouponName(etCouponName.getText().toString());
		coupon.setDescription(etCouponDesc.getText().toString());
		coupon.setEffectFrom(etEffectFrom.getText().toString());
		coupon.setEffectTo(etEffectTo.getText().toString());
		if (ValidateUtil.isEmpty(etCouponValue.getText().toString())) {
			coupon.setValue("0");
		} else {
			coupon.setValue(etCouponValue.getText().toString());
		}
		// The stored detail is replaced only when rules were chosen in this session.
		if (!ValidateUtil.isEmpty(usageRule)) {
			coupon.setDetail(usageRule);
		}
		if (checkStatus[0]) {
			coupon.setIsBook("Y");
		} else {
			coupon.setIsBook("N");
		}
		if (eachUsedChoose < 1) {
			coupon.setEachUsed(-1);
		} else {
			coupon.setEachUsed(eachUsedChoose);
		}
		coupon.setOnceUsed(onceUsedChoose);
		coupon.setCouponType(couponType);
		coupon.setSpecialTip(etSpecialTip.getText().toString());
		// Reserve moves by the change in total: with reserve 30, raising the total from 100 to 120
		// gives 50 and lowering it to 80 gives 10, and the result never goes below 0.
		int reserveNum = coupon.getReserveNum() + (Integer.valueOf(etTotalNum.getText().toString()) - coupon.getTotalNum());
		if (reserveNum < 0) {
			reserveNum = 0;
		}
		coupon.setReserveNum(reserveNum);
		coupon.setTotalNum(Integer.valueOf(etTotalNum.getText().toString()));
		Bitmap bitmap = ((BitmapDrawable) ivCouponPhoto.getDrawable()).getBitmap();

		// Scaled only when both sides exceed 390×260, so a 400×200 image is sent unchanged.
		if (bitmap.getWidth() > 390 && bitmap.getHeight() > 260) {
			bitmap = ImageTool.createBitmapBySize(bitmap, 390, 260);
		}

		byte[] buffer = ImageTool.convertBitmap2Bytes(bitmap);
		// The image bytes are sent as Base64 text inside the coupon.
		String imgBuffer = new BASE64Encoder().encodeBuffer(buffer);
		coupon.setPhotoBuff(imgBuffer);

		// Inverse of the mapping in setCouponView: take indices 0 to 2 become TAKE, UNTAKE and
		// AUTO.
		if (takeTypeChoose == 0) {
			coupon.setTakeType("TAKE");
		}
		if (takeTypeChoose == 1) {
			coupon.setTakeType("UNTAKE");
		}
		if (takeTypeChoose == 2) {
			coupon.setTakeType("AUTO");
		}

		// Use indices 0 to 2 become USE, SHARE and BOTH.
		if (useTypeChoose == 0) {
			coupon.setUseType("USE");
		}
		if (useTypeChoose == 1) {
			coupon.setUseType("SHARE");
		}
		if (useTypeChoose == 2) {
			coupon.setUseType("BOTH");
		}
	}
}
