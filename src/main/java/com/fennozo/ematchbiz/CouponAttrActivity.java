/*
 * Lets the user edit five targeting attributes of one coupon by picking from server-supplied
 * lists, then saves them back. onCreate binds the buttons, then a worker thread reads the coupon
 * id from the intent, loads five MasterData lists and the coupon's stored attributes, and posts
 * message 11 to the handler. The handler preselects each button on the UI thread and sets
 * isLoadFinish. The choose methods open single-choice dialogs that write the *Choose indexes.
 * saveCouponAttr turns those indexes into codes on another worker and reports back through the
 * same handler with message 15 or 3.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.fennozo.ematchbiz.model.CouponAttribute;
import com.fennozo.ematchbiz.model.MasterData;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.MasterService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.ArrayList;
import java.util.List;

public class CouponAttrActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each id maps to one
	 * picker.
	 */
	private static final int CAR_LEVEL = 1;
	private static final int GRADE_LEVEL = 2;
	private static final int CONSUM_LEVEL = 3;
	private static final int AGE_LEVEL = 5;
	private static final int GENDER_PREF = 6;
	/**
	 * Index into the matching label array and into the parallel code array of its MasterData. It
	 * starts at 0, so the first entry is the checked item until a stored value or a pick changes
	 * it.
	 */
	private int carChoose = 0;
	private int gradeChoose = 0;
	private int consumChoose = 0;
	private int ageChoose = 0;
	private int genderChoose = 0;
	/**
	 * MasterData supplies both the labels (getData) and the codes (getCode) for one attribute
	 * type; labels are shown, codes are saved.
	 */
	private MasterData carMData;
	private MasterData gradeMData;
	private MasterData consumMData;
	private MasterData ageMData;
	private MasterData genderMData;
	private String[] carLevelData;
	private String[] gradeLevelData;
	private String[] consumLevelData;
	private String[] ageLevelData;
	private String[] genderPrefData;
	Button etCarLevel;
	Button etGradeLevel;
	Button etConsumLevel;
	Button etAgeLevel;
	Button etGenderPref;
	private ProgressBar progressBar;
	private List<CouponAttribute> attributes;
	/**
	 * Set to true only by handler case 11; the choose and save methods refuse to act until then.
	 */
	private boolean isLoadFinish = false;
	/**
	 * Read from the intent extras and forwarded to CouponInfoActivity after a successful save.
	 */
	private String cid;
	private String status;
	/**
	 * Progress dialog shown only while saving; cases 15 and 3 dismiss it when present.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_attr);
		// setView must run before getCouponAttrs, because the handler touches the buttons and
		// progressBar once loading ends.
		setView();
		getCouponAttrs();
	}

	private void setView() {
		etCarLevel = (Button) findViewById(R.id.etCarLevel1);
		etGradeLevel = (Button) findViewById(R.id.etGradeLevel1);
		etConsumLevel = (Button) findViewById(R.id.etConsumLevel1);
		etAgeLevel = (Button) findViewById(R.id.etAgeLevel1);
		etGenderPref = (Button) findViewById(R.id.etGenderPref1);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	/**
	 * Loads everything on a worker thread and signals the UI thread by message code: 3 when the
	 * car-level lookup returns null, 22 when cid is empty or any step throws, 11 when all data is
	 * ready.
	 */
	private void getCouponAttrs() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Bundle extras = getIntent().getExtras();
					// With no extras, cid and status keep their current values.
					if (extras != null) {
						cid = extras.getString("cid");
						status = extras.getString("status");
					}
					if (!ValidateUtil.isEmpty(cid)) {
						carMData = MasterService.getArrayByKeyCat("C_ATTR",
								"CarLevel");
						// Only this first lookup is tested for null; a null from a later lookup
						// throws inside the try and ends in message 22.
						if (carMData == null) {
							handler.sendEmptyMessage(3);
						} else {
							carLevelData = carMData.getData();
							gradeMData = MasterService.getArrayByKeyCat(
									"C_ATTR", "GradeLevel");
							gradeLevelData = gradeMData.getData();
							consumMData = MasterService.getArrayByKeyCat(
									"C_ATTR", "ConsumLevel");
							consumLevelData = consumMData.getData();
							ageMData = MasterService.getArrayByKeyCat("C_ATTR",
									"AgeLevel");
							ageLevelData = ageMData.getData();
							genderMData = MasterService.getArrayByKeyCat(
									"C_ATTR", "GenderPref");
							genderPrefData = genderMData.getData();

							// Loaded last, after every label and code array is set, because case
							// 11 reads all of them through initLevelEditText.
							attributes = CouponService
									.getCouponAttrByCid(cid);
							// The handler was created on the main thread during field
							// initialisation, so this message is handled on the UI thread, where
							// views may be changed.
							handler.sendMessage(handler.obtainMessage(
									11, null));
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

	public void back(View view) {
		finish();
	}

	/**
	 * For each stored attribute, finds the position of its value in that type's code array and
	 * shows the label at that position. For example, with codes {"A","B","C"} and a stored value
	 * "B", carChoose becomes 1 and the button shows carLevelData[1]. With no match, the index
	 * keeps its earlier value (0 at first) and that label is shown. With duplicate codes, the last
	 * match wins. An attribute of an unknown type is skipped.
	 */
	private void initLevelEditText() {
		for (CouponAttribute attr : attributes) {
			if ("CarLevel".equals(attr.getAttrType())) {
				for (int i = 0; i < carLevelData.length; i++) {
					if (carMData.getCode()[i].equals(attr.getAttrValue()))
						carChoose = i;
				}
				etCarLevel.setText(carLevelData[carChoose]);
			}
			if ("GradeLevel".equals(attr.getAttrType())) {
				for (int i = 0; i < gradeLevelData.length; i++) {
					if (gradeMData.getCode()[i].equals(attr.getAttrValue()))
						gradeChoose = i;
				}
				etGradeLevel.setText(gradeLevelData[gradeChoose]);
			}
			if ("ConsumLevel".equals(attr.getAttrType())) {
				for (int i = 0; i < consumLevelData.length; i++) {
					if (consumMData.getCode()[i].equals(attr.getAttrValue()))
						consumChoose = i;
				}
				etConsumLevel.setText(consumLevelData[consumChoose]);
			}
			if ("AgeLevel".equals(attr.getAttrType())) {
				for (int i = 0; i < ageLevelData.length; i++) {
					if (ageMData.getCode()[i].equals(attr.getAttrValue()))
						ageChoose = i;
				}
				etAgeLevel.setText(ageLevelData[ageChoose]);
			}
			if ("GenderPref".equals(attr.getAttrType())) {
				for (int i = 0; i < genderPrefData.length; i++) {
					if (genderMData.getCode()[i].equals(attr.getAttrValue()))
						genderChoose = i;
				}
				etGenderPref.setText(genderPrefData[genderChoose]);
			}

		}
	}

	/**
	 * The load check comes before the emptiness check, so before case 11 the user sees the "not
	 * loaded" toast even if the list would be empty.
	 */
	public void chooseCarLevel(View view) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.data_not_load_finish));
		} else {
			if (carLevelData != null && carLevelData.length > 0) {
				showDialog(CAR_LEVEL);
			} else {
				AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.no_vehicle));
			}
		}
	}

	public void chooseGradeLevel(View view) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.data_not_load_finish));
		} else {
			if (gradeLevelData != null && gradeLevelData.length > 0) {
				showDialog(GRADE_LEVEL);
			} else {
				AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.no_title));
			}
		}
	}

	public void chooseConsumLevel(View view) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.data_not_load_finish));
		} else {
			if (consumLevelData != null && consumLevelData.length > 0) {
				showDialog(CONSUM_LEVEL);
			} else {
				AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.no_comsume_level));
			}
		}
	}

	public void chooseAgeLevel(View view) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.data_not_load_finish));
		} else {
			if (ageLevelData != null && ageLevelData.length > 0) {
				showDialog(AGE_LEVEL);
			} else {
				AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.no_age_level));
			}
		}
	}

	public void chooseGenderPref(View view) {
		if (!isLoadFinish) {
			AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.data_not_load_finish));
		} else {
			if (genderPrefData != null && genderPrefData.length > 0) {
				showDialog(GENDER_PREF);
			} else {
				AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.no_sex));
			}
		}
	}

	/**
	 * Removes the managed dialog, so the next showDialog call rebuilds it through onCreateDialog
	 * with the current index as the checked item.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		removeDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case CAR_LEVEL:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_settings);
			builder.setTitle(getString(R.string.vehicle_level));
			builder.setSingleChoiceItems(carLevelData, carChoose,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							carChoose = which;
							etCarLevel.setText(carLevelData[carChoose]);
							dialog.cancel();
						}
					});
			builder.setPositiveButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		case GRADE_LEVEL:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_settings);
			builder.setTitle(getString(R.string.title_level));
			builder.setSingleChoiceItems(gradeLevelData, gradeChoose,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							gradeChoose = which;
							etGradeLevel.setText(gradeLevelData[gradeChoose]);
							dialog.cancel();
						}
					});
			builder.setPositiveButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		case CONSUM_LEVEL:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_settings);
			builder.setTitle(getString(R.string.comsume_level));
			builder.setSingleChoiceItems(consumLevelData, consumChoose,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							consumChoose = which;
							etConsumLevel
									.setText(consumLevelData[consumChoose]);
							dialog.cancel();
						}
					});
			builder.setPositiveButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		case AGE_LEVEL:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_settings);
			builder.setTitle(getString(R.string.age_level));
			builder.setSingleChoiceItems(ageLevelData, ageChoose,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ageChoose = which;
							etAgeLevel.setText(ageLevelData[ageChoose]);
							dialog.cancel();
						}
					});
			builder.setPositiveButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		case GENDER_PREF:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.menu_settings);
			builder.setTitle(getString(R.string.select_sex));
			builder.setSingleChoiceItems(genderPrefData, genderChoose,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							genderChoose = which;
							etGenderPref
									.setText(genderPrefData[genderChoose]);
							dialog.cancel();
						}
					});
			builder.setPositiveButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Message codes: 11 means loading finished, 15 carries the save result string, 3 means no data
	 * from the server (from the load or the save), and 22 means a load error.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				initLevelEditText();
				// The progress bar is hidden and isLoadFinish is set only after the buttons are
				// filled, so a save cannot read buttons that are still empty.
				progressBar.setVisibility(View.GONE);
				isLoadFinish = true;
				break;
			case 15:
				if (pd != null) {
					pd.dismiss();
				}
				// Only the exact string "success" counts as success; any other non-null reply is
				// shown as a failure.
				String rs = (String) msg.obj;
				if ("success".equals(rs)) {
					AlertMsg.ToastShort(CouponAttrActivity.this, getString(R.string.modify_pro_att_success));
					// Opens a new CouponInfoActivity with the same cid and status plus frashFlag
					// 1, then finishes both this screen and the existing info instance, so the
					// info screen is recreated rather than resumed.
					Intent intent = new Intent(CouponAttrActivity.this, CouponInfoActivity.class);
					intent.putExtra("cid", cid);
					intent.putExtra("frashFlag", 1);
					intent.putExtra("status", status);
					CouponAttrActivity.this.startActivity(intent);
					CouponAttrActivity.this.finish();
					CouponInfoActivity.instane.finish();
				} else {
					AlertMsg.ToastShort(CouponAttrActivity.this, getString(R.string.modify_pro_att_fail));
				}
				break;
			// Reached from a null car-level lookup during loading or a null save reply; pd is
			// non-null only in the save path.
			case 3:
				if (pd != null) {
					pd.dismiss();
				}
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.link_server_timeout));
				break;
			case 22:
				progressBar.setVisibility(View.GONE);
				AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.link_server_error));
				break;
			}
		}
	};

	/**
	 * Checks the network first, then that loading has finished. It then shows a modal progress
	 * dialog that cannot be cancelled and saves on a worker thread. A null reply posts 3; any
	 * other reply is passed in message 15.
	 */
	public void saveCouponAttr(View view) {
		if (!NetworkUtil.isNetworkConnected(CouponAttrActivity.this)) {
			AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.network_is_error));
		} else {
			if (!isLoadFinish) {
				AlertMsg.ToastLong(CouponAttrActivity.this, getString(R.string.data_not_load_finish));
			} else {
				pd = ProgressDialog.show(CouponAttrActivity.this, null, getString(R.string.data_loading), true, false);
				new Thread() {
					public void run() {
						List<CouponAttribute> attrs = getCouponAttrsFromView();
						// The attribute list is serialised to XML before it is sent, and the reply
						// string is passed on as it is.
						String xml = CouponService.genSaveCouponAttrXml(attrs);
						String rs = CouponService.saveCouponAttrs(xml);
						if (rs == null) {
							handler.sendMessage(handler.obtainMessage(
									3, null));
						} else {
							handler.sendMessage(handler.obtainMessage(
									15, rs));
						}
					}

				}.start();
			}
		}
	}

	/**
	 * Always returns five attributes in a fixed order, each tagged with cid. The value is the code
	 * at the chosen index when the button shows any text, else an empty string. For example,
	 * gradeChoose 2 with visible text saves gradeMData.getCode()[2]. A button that got no stored
	 * value and no pick keeps its layout text, so whether it sends "" depends on that text.
	 */
	protected List<CouponAttribute> getCouponAttrsFromView() {
		List<CouponAttribute> attrs = new ArrayList<CouponAttribute>();
		CouponAttribute attr = new CouponAttribute();
		attr.setCid(cid);
		attr.setAttrType("CarLevel");
		if (!ValidateUtil.isEmpty(etCarLevel.getText().toString())) {
			attr.setAttrValue(carMData.getCode()[carChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);

		// A fresh object for each attribute; reusing the previous one would make every list entry
		// the same object.
		attr = new CouponAttribute();
		attr.setCid(cid);
		attr.setAttrType("GradeLevel");
		if (!ValidateUtil.isEmpty(etGradeLevel.getText().toString())) {
			attr.setAttrValue(gradeMData.getCode()[gradeChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);

		attr = new CouponAttribute();
		attr.setCid(cid);
		attr.setAttrType("ConsumLevel");
		if (!ValidateUtil.isEmpty(etConsumLevel.getText().toString())) {
			attr.setAttrValue(consumMData.getCode()[consumChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);

		attr = new CouponAttribute();
		attr.setCid(cid);
		attr.setAttrType("AgeLevel");
		if (!ValidateUtil.isEmpty(etAgeLevel.getText().toString())) {
			attr.setAttrValue(ageMData.getCode()[ageChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);

		attr = new CouponAttribute();
		attr.setCid(cid);
		attr.setAttrType("GenderPref");
		if (!ValidateUtil.isEmpty(etGenderPref.getText().toString())) {
			attr.setAttrValue(genderMData.getCode()[genderChoose]);
		} else {
			attr.setAttrValue("");
		}
		attrs.add(attr);

		// The order here (car, grade, consumption, age, gender) is the order passed to
		// genSaveCouponAttrXml.
		return attrs;
	}
}
