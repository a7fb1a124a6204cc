/*
 * Lets the user create or edit a coupon, or create or edit a coupon template, across three panels
 * that share one set of fields: base fields, advanced fields and template name. onCreate binds the
 * views and loads the choice arrays, then initCouponView reads the launch extras. A non-empty cid
 * loads that coupon on a worker thread, isMorC 80000 starts a blank template, and 80001 fills the
 * form from the static templateCoupon. Pickers and child screens store choices as array positions
 * and button text. submit and saveTemplate rebuild a Coupon or TemplateCoupon from these, send it
 * on a worker thread, and the Handler turns the reply into toasts, navigation and the refresh
 * flag.
 */
package com.fennozo.ematchbiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.model.Product;
import com.fennozo.ematchbiz.model.TemplateCoupon;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.service.ProductService;
import com.fennozo.ematchbiz.service.TemplateCouponService;
import com.fennozo.ematchbiz.util.AlertMsg;
import com.fennozo.ematchbiz.util.DateUtils;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.NetworkUtil;
import com.fennozo.ematchbiz.util.SystemConfig;
import com.fennozo.ematchbiz.util.ValidateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps all form state in fields because worker threads, dialogs and the Handler read and write
 * the same values. The choice fields below hold positions in resource string arrays; only
 * getCouponFromView and getTemplateCouponFromView turn them into server codes.
 */
public class CouponCreate1Activity extends Activity {
	/**
	 * Display name of the linked product. On save it becomes a product ID through
	 * SystemConfig.proNameIDMap, so it has to be one of the names that map was built from.
	 */
	private String proName;
	private String catName;
	private EditText etCouponName;
	private Button btCouponCat;
	private Button btProName;
	private Button btCouponType;
	private EditText etCouponDesc;
	private EditText etCouponValue;
	private EditText etTotalNum;
	private Button etEffectFrom;
	private Button etEffectTo;
	private Button btUsageRule;
	private Button btTakeType;
	private Button btUseType;

	private EditText etSpecialTip;
	private EditText tempNameEt;
	private Button btOnceUsed;
	private Button btEachUsed;
	/**
	 * Coupon shown in the form. It is filled by the load thread or from a template, and rebuilt
	 * from the widgets just before sending.
	 */
	private Coupon coupon = null;
	/**
	 * Static and shared. It is read when editing a template (isMorC 80001) and after the template
	 * list returns with returned=true, and getTemplateCouponFromView replaces it on each template
	 * save.
	 */
	public static TemplateCoupon templateCoupon = null;
	/**
	 * Position in the couponTypes array; the same position selects the server code from
	 * EmatchBizUtil.COUPON_TYPE_CODES.
	 */
	private int couponTypeChoose = 0;
	/**
	 * Position 0 in the per-person list means no limit and is saved as -1; any other position is
	 * saved as the count itself.
	 */
	private int eachUsedChoose = 0;
	/**
	 * Position in the single-use list; the saved count is position + 1, so position 0 means 1.
	 */
	private int onceUsedChoose = 0;
	/**
	 * Positions 0, 1 and 2 map to TAKE, UNTAKE and AUTO. The default 1 matches the useTypes2 list
	 * that onCreate builds.
	 */
	private int takeTypeChoose = 1;
	/**
	 * Index into the full useTypes array, where 0, 1 and 2 mean USE, SHARE and BOTH. It is not the
	 * row shown in the use-type dialog.
	 */
	private int useTypeChoose = 2;
	/**
	 * Row highlighted in the use-type dialog, that is, a position within useTypes2 rather than
	 * within useTypes.
	 */
	private int useTypeChooseTemp = 0;

	private String[] takeTypes;
	private String[] useTypes;
	/**
	 * Use types offered for the current take type: TAKE and UNTAKE offer useTypes[1] and [2],
	 * while AUTO offers only useTypes[0].
	 */
	private String[] useTypes2;

	private String bid;
	private SharedPreferences shared;

	private View baseView;
	private View advancedView;
	private View templateNameView;

	private String catCode;
	private ProgressDialog pd;
	private String cid;
	private Button saveAsTempBtn;
	private Button toTmpListBtn;
	private String status;
	private Button nextBtn;
	private Button finishBtn1;
	private Button finishBtn2;
	private Button backBtn;
	private View cancelBtn;
	private TextView titleTv;

	/**
	 * Running number and text of the rules picked in the rule dialog. usageRule is what gets saved
	 * as the coupon detail.
	 */
	private int ruleCount = 0;
	private String usageRule = "";
	
	private int viewType = 0;  // 当前页面：0基本页面、1高级页面、2模板名页面
	
	private int isMorC; // 是模板或优惠券
	private String tcid;  // 模板优惠券id
	private String couponType;

	/**
	 * 使用规则的选中状态，checkStatus[0]同时决定是否预订
	 */
	private boolean[] checkStatus = new boolean[9];

	/**
	 * Order matters here. setView must run first because it binds the views and opens the shared
	 * preferences that initCouponView reads. takeTypes and useTypes must be loaded before
	 * initCouponView because setCouponView indexes them when a template is edited.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_create1);
		setView();
		takeTypes = getResources().getStringArray(R.array.takeTypes);
		useTypes = getResources().getStringArray(R.array.useTypes);
		// Starting list for the default take type UNTAKE (position 1), so the use-type dialog can
		// open before any take type is picked.
		useTypes2 = new String[2];
		useTypes2[0] = useTypes[1];
		useTypes2[1] = useTypes[2];
		setEffectDateListener();

		initCouponView();
	}

	/**
	 * 初始化优惠券
	 */
	private void initCouponView() {
		// Login user ID, read here because initProNameIDMap on the product thread started next
		// needs it.
		bid = shared.getString("loginUserId", null);
		// 查询产品
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 初始化产品名称
				if (SystemConfig.proNameIDMap == null
						|| SystemConfig.productNames == null) {
					initProNameIDMap();
				}
			}
		});
		// The product tables are built only when one of the shared name/ID structures is missing.
		// The coupon load thread below joins this thread before using them.
		thread.start();

		// The extras are optional. With none, cid and status stay null and isMorC stays 0, which
		// is handled as creating a plain coupon.
		Bundle data = getIntent().getExtras();
		if( data != null ) {
			cid = data.getString("cid");
			isMorC = data.getInt("isMorC");  //优惠券或者模板
			status = data.getString("status");
		}
		if (isMorC != 80001) {
			templateCoupon = null; // only a template being edited is kept: "save as template" makes a new one
		}
		
		if (!ValidateUtil.isEmpty(cid)) { //cid不为空时，说明是修改优惠劵
			titleTv.setText(getString(R.string.title_coupon_modi));
			if ("COMPLETE".equals(status)) {
				titleTv.setText(getString(R.string.tv_create_coupon)); // 当状态为COMPLETE时，说明为已下线的优惠劵，点击重新发布时出现的页面进行修改
			}
			//启动进度条以表示数据加载的过程
			pd = ProgressDialog.show(CouponCreate1Activity.this, null,
					"正在初始化数据,请稍候...", true, false);
			// Does the network load off the UI thread and reports through handler: what 3 on
			// failure, 11 to fill the form. pd stays up until one of those messages is handled.
			Thread loadThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// 获得当前优惠劵的信息
					coupon = CouponService.getCouponByCid(cid);
					try {
						thread.join(); // setCouponView由产品ID查产品名，需等产品名称表填好
					} catch (InterruptedException e) {
					}
					if(coupon == null){
						handler.sendMessage(handler.obtainMessage(3, null));
					}else{
						// 设置当前View
						handler.sendMessage(handler.obtainMessage(11, null));
					}
					
				}
			});
			loadThread.start();
			
		} else { // cid为空时，则有两种方案，一是针对模板的创建、一是针对消息优惠劵的新增两种方案

			//针对模板的创建，需要先去掉相应的显示
			if(isMorC == 80000) {
				// Creating a template hides the coupon-only finish, template-list and back buttons
				// and relabels the save button as a next step.
				finishBtn1.setVisibility(View.GONE);
				toTmpListBtn.setVisibility(View.GONE);
				backBtn.setVisibility(View.GONE);
				finishBtn2.setVisibility(View.GONE);
				saveAsTempBtn.setText(R.string.next_step);
				titleTv.setText(R.string.create_template);
				nextBtn.setText(R.string.next_step);
			}
			//针对模板的修改，基本过程同优惠劵的修改
			else if(isMorC == 80001) {
				//利用模板数据进行处理
				coupon = new Coupon(templateCoupon);
				// Runs on the UI thread at once, possibly before the product thread has filled
				// proIDNameMap. In that case setCouponView uses the product name stored with the
				// template.
				setCouponView(); 
				titleTv.setText(R.string.mod_template);
				nextBtn.setText(R.string.next_step);
				finishBtn1.setVisibility(View.GONE);
				toTmpListBtn.setVisibility(View.GONE);
				backBtn.setVisibility(View.GONE);
				finishBtn2.setVisibility(View.GONE);
				saveAsTempBtn.setText(R.string.next_step);
				// templateCoupon must be non-null on this path; it also supplies the name shown on
				// the template-name panel.
				tempNameEt.setText(templateCoupon.getTempName());
			}
		}
	}

	/**
	 * Builds three shared lookups from the server's product list. productNames feeds the picker
	 * and has the all-products entry at position 0. Two maps go both ways between ID and name,
	 * with the all-products entry bound to ID "0". Two products give a names array of length 3. If
	 * a product name repeats, proNameIDMap keeps only the last ID for it.
	 */
	private void initProNameIDMap() {
		List<Product> products = ProductService.getAllProNameByBid(bid);
		SystemConfig.productNames = new String[products.size() + 1];
		SystemConfig.proIDNameMap = new HashMap<String, String>();
		SystemConfig.proNameIDMap = new HashMap<String, String>();
		SystemConfig.productNames[0] = getString(R.string.all_product); // 优惠券默认产品为全部产品
		SystemConfig.proIDNameMap.put("0", SystemConfig.productNames[0]);
		SystemConfig.proNameIDMap.put(SystemConfig.productNames[0], "0");
		int number = 1;
		for (Product product : products) {
			SystemConfig.productNames[number] = product.getProductName();
			SystemConfig.proIDNameMap.put(product.getPid(),
					SystemConfig.productNames[number]);
			SystemConfig.proNameIDMap.put(SystemConfig.productNames[number],
					product.getPid());
			number++;
		}
	}

	/**
	 * Binds every view used later and opens the "ematch_shared" preferences; their
	 * loginedBizCatCode becomes the default category code.
	 */
	private void setView() {
		baseView = findViewById(R.id.baseView);
		advancedView = findViewById(R.id.advancedView);
		templateNameView = findViewById(R.id.templateNameView);
		titleTv = (TextView) findViewById(R.id.titleTv);
		cancelBtn = findViewById(R.id.cancelBtn);

		etEffectFrom = (Button) findViewById(R.id.etEffectFrom);
		etTotalNum = (EditText) findViewById(R.id.etTotalNum);
		etEffectTo = (Button) findViewById(R.id.etEffectTo);
		btCouponCat = (Button) findViewById(R.id.btCouponCat);
		btProName = (Button) findViewById(R.id.couponProName);
		btCouponType = (Button) findViewById(R.id.btCouponType);
		btUsageRule = (Button) findViewById(R.id.btUsageRule);
		btEachUsed = (Button) findViewById(R.id.btEachUsed);
		btOnceUsed = (Button) findViewById(R.id.btOnceUsed);
		btTakeType = (Button) findViewById(R.id.takeType);
		btUseType = (Button) findViewById(R.id.useType);

		etCouponDesc = (EditText) findViewById(R.id.etCouponDesc);
		etCouponValue = (EditText) findViewById(R.id.etCouponValue);
		etCouponName = (EditText) findViewById(R.id.etCouponName);
		etSpecialTip = (EditText) findViewById(R.id.etSpecialTip);
		tempNameEt = (EditText) findViewById(R.id.templateNameEt);
		toTmpListBtn = (Button) findViewById(R.id.toTmpListBtn);
		saveAsTempBtn = (Button) findViewById(R.id.saveAsTempBtn);
		shared = getSharedPreferences("ematch_shared",
				Context.MODE_PRIVATE);
		catCode = shared.getString("loginedBizCatCode", null);
		catName = shared.getString("", null);
		btCouponCat.setText(catName);

		nextBtn = (Button) findViewById(R.id.nextBtn);
		finishBtn1 = (Button) findViewById(R.id.finishBtn1);
		backBtn = (Button) findViewById(R.id.backBtn);
		finishBtn2 = (Button) findViewById(R.id.finishBtn2);
	}

	/**
	 * The end-date picker opens only once a start date is set, since dialog 5 can fall back to the
	 * start date as its initial value.
	 */
	private void setEffectDateListener() {
		etEffectFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(4);
			}
		});

		etEffectTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ValidateUtil.isEmpty(etEffectFrom.getText().toString())) {
					AlertMsg.ToastLong(CouponCreate1Activity.this,
							getString(R.string.effect_date_error));
				} else {
					showDialog(5);
				}
			}
		});
	}

	/**
	 * Builds the dialogs opened with showDialog: 4 and 5 for dates, 7 for coupon type, 8 for usage
	 * rules, 9 and 10 for usage counts, 14 for take type and 15 for use type. Android calls this
	 * once per id and reuses the dialog afterwards. So initial values read here, such as the
	 * preselected row or the starting date, come from the first time each dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar calendar;
		Dialog dialog;
		switch (id) {
		case 4: // 起始日期
			// 使用当前日期创建一个新的日期 PICK 对话框
			calendar = Calendar.getInstance();
			// Opens on the chosen start date if there is one, otherwise on the current date.
			if (!ValidateUtil.isEmpty(etEffectFrom.getText().toString())) {
				calendar.setTime(DateUtils.parseDateOrToday(etEffectFrom.getText()
						.toString()));
			}
			dialog = new DatePickerDialog(CouponCreate1Activity.this,
					new DatePickerDialog.OnDateSetListener() {
						// 当日期被设置时要做什么
						@Override
						public void onDateSet(DatePicker dp, int year,
								int month, int dayOfMonth) {
							// The picker month is 0-based, hence +1. Month and day are zero-padded
							// to yyyy-MM-dd, the form DateUtils.parseDateOrToday parses back. Month index
							// 2, day 5 gives "-03-05".
							etEffectFrom.setText(new StringBuilder().append(
									year).append("-")
									.append((month + 1 < 10) ? "0"
											+ (month + 1) : (month + 1))
									.append("-")
									.append((dayOfMonth < 10) ? "0"
											+ dayOfMonth : dayOfMonth));
						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 5: // 结束日期
			// 使用当前日期创建一个新的日期 PICK 对话框
			calendar = Calendar.getInstance();
			if (!ValidateUtil.isEmpty(etEffectTo.getText().toString())) {
				calendar.setTime(DateUtils.parseDateOrToday(etEffectTo.getText()
						.toString()));
			} else {
				// Reached only when the start field has text, because the end button refuses to
				// open this dialog otherwise.
				calendar.setTime(DateUtils.parseDateOrToday(etEffectFrom.getText()
						.toString())); // 默认以From日期为准
			}
			dialog = new DatePickerDialog(CouponCreate1Activity.this,
					new DatePickerDialog.OnDateSetListener() {
						// 当日期被设置时要做什么
						@Override
						public void onDateSet(DatePicker dp, int year,
								int month, int dayOfMonth) {
							// Uses the same zero-padded yyyy-MM-dd form as the start date, so
							// validateCouponInfo can parse and compare the two.
							etEffectTo.setText(new StringBuilder().append(year)
									.append("-")
									.append(month + 1 < 10 ? "0" + (month + 1)
											: (month + 1))
									.append("-")
									.append((dayOfMonth < 10) ? "0"
											+ dayOfMonth : dayOfMonth));
						}
					}, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			break;
		case 8: // 使用规则
			AlertDialog.Builder ruleBuilder = new AlertDialog.Builder(this);
			ruleBuilder.setIcon(R.drawable.menu_settings);
			ruleBuilder.setTitle(R.string.choose_rule);
			final String[] rules = getResources().getStringArray(
					R.array.usageRules);
			// checkStatus is passed as the checked array, so the dialog keeps it in step with the
			// ticks and the ticks survive reopening.
			ruleBuilder.setMultiChoiceItems(rules, checkStatus,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean ischecked) {
							// Rebuilds the whole list on each tick, numbering only the checked
							// rules in array order. Ticking rules 0 and 2 gives "1、<rule
							// 0>\n2、<rule 2>\n". The loop walks all nine flags and reads rules at
							// the same position.
							ruleCount = 1;
							usageRule = "";
							for (int i = 0; i < checkStatus.length; i++) {
								if (checkStatus[i]) {
									usageRule += ruleCount++ + "、" + rules[i] + "\n";
								}
							}
						}
					});
			ruleBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The button shows the rules only once confirmed; usageRule itself is
							// already updated on every tick.
							btUsageRule.setText(usageRule);
						}
					});
			ruleBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						dialog.dismiss();
						// Back also copies the text, so closing with Back keeps the ticked rules
						// just as confirming does. Returning false leaves the key to normal dialog
						// handling.
						btUsageRule.setText(usageRule);
						break;
					}
					return false;
				}
			});
			dialog = ruleBuilder.create();
			break;
		case 7: // 优惠券类型
			AlertDialog.Builder couponTypeBuilder = new AlertDialog.Builder(
					this);
			couponTypeBuilder.setIcon(R.drawable.menu_settings);
			couponTypeBuilder.setTitle(R.string.choose_type);
			final String[] couponTypes = getResources().getStringArray(
					R.array.couponTypes);
			final String[] couponDescExas = getResources().getStringArray(
					R.array.couponDescExas);
			couponTypeBuilder.setSingleChoiceItems(couponTypes,
					couponTypeChoose, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.out.println("onclick");
							// Picking a type also sets the description hint to that type's example
							// and sets couponType, the server code that validateCouponInfo checks.
							couponTypeChoose = which;
							btCouponType.setText(couponTypes[which]);
							etCouponDesc.setHint(couponDescExas[which]);
							etCouponValue
									.setHint(R.string.choose_type_hint);
							couponType = EmatchBizUtil.COUPON_TYPE_CODES[couponTypeChoose];
							dialog.dismiss();
						}
					});
			couponTypeBuilder.setPositiveButton(getString(R.string.cancel),
					null);
			dialog = couponTypeBuilder.create();
			break;
		case 9: // 每人使用数量
			AlertDialog.Builder eachUsedBuilder = new AlertDialog.Builder(this);
			eachUsedBuilder.setIcon(R.drawable.menu_settings);
			eachUsedBuilder.setTitle(R.string.choose_num);
			final String[] usedNum1 = getResources().getStringArray(
					R.array.usedLimtiNum1);
			eachUsedBuilder.setSingleChoiceItems(usedNum1, eachUsedChoose,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stored as a position; getCouponFromView turns it into the count.
							eachUsedChoose = which;
							btEachUsed.setText(usedNum1[eachUsedChoose]);
							dialog.dismiss();
						}
					});
			eachUsedBuilder.setPositiveButton(getString(R.string.cancel), null);
			dialog = eachUsedBuilder.create();
			break;
		case 10: // 单次使用数量
			AlertDialog.Builder onceUsedBuilder = new AlertDialog.Builder(this);
			onceUsedBuilder.setIcon(R.drawable.menu_settings);
			onceUsedBuilder.setTitle(R.string.choose_num);
			final String[] usedNum2 = getResources().getStringArray(
					R.array.usedLimtiNum2);
			onceUsedBuilder.setSingleChoiceItems(usedNum2, onceUsedChoose,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onceUsedChoose = which;
							btOnceUsed.setText(usedNum2[onceUsedChoose]);
							dialog.dismiss();
						}
					});
			onceUsedBuilder.setPositiveButton(getString(R.string.cancel), null);
			dialog = onceUsedBuilder.create();
			break;
		case 14: // 领取方式
			AlertDialog.Builder takeTypeBuilder = new AlertDialog.Builder(this);
			takeTypeBuilder.setIcon(R.drawable.menu_settings);
			takeTypeBuilder.setTitle(R.string.tv_take_type_hint);
			takeTypeBuilder.setSingleChoiceItems(takeTypes, takeTypeChoose,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Switching to another take type clears the shown use type and the
							// highlighted row, but useTypeChoose keeps its old value.
							// validateCouponInfo then rejects the pair until a matching use type
							// is picked. From UNTAKE with BOTH, picking AUTO leaves useTypeChoose
							// at 2, which fails that check.
							if (takeTypeChoose != which) {
								btUseType.setText("");
								useTypeChooseTemp = 0;
							}
							takeTypeChoose = which;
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
							// AUTO allows only useTypes[0], so its list has a single entry.
							if (which == 2) {
								useTypes2 = new String[1];
								useTypes2[0] = useTypes[0];
							}
							btTakeType.setText(takeTypes[takeTypeChoose]);
							dialog.dismiss();
						}
					});
			takeTypeBuilder.setPositiveButton(getString(R.string.cancel), null);
			dialog = takeTypeBuilder.create();
			break;
		case 15: // 使用方式
			AlertDialog.Builder useTypeBuilder = new AlertDialog.Builder(this);
			useTypeBuilder.setIcon(R.drawable.menu_settings);
			useTypeBuilder.setTitle(R.string.tv_use_type_hint);
			useTypeBuilder.setSingleChoiceItems(useTypes2, useTypeChooseTemp,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Turns a row in useTypes2 back into an index into useTypes. With two
							// rows the list starts at useTypes[1], so row 0 gives 1 and row 1
							// gives 2. With one row, row 0 is useTypes[0].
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
			useTypeBuilder.setPositiveButton(getString(R.string.cancel), null);
			dialog = useTypeBuilder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Opens the product picker with the shared name list; request 6 returns the chosen proName in
	 * onActivityResult.
	 */
	public void changeProName(View v) {
		Intent intent = new Intent(this, ProductLinkActivity.class);
		intent.putExtra("productNames", SystemConfig.productNames);
		startActivityForResult(intent, 6);
	}

	/**
	 * The result arrives in onActivityResult under request 12, carrying catName and catCode.
	 */
	public void changeCouponCat(View v) {
		Intent intent = new Intent(this, CouponCatActivity.class);
		startActivityForResult(intent, 12);
	}

	public void selectCouponType(View v) {
		showDialog(7);
	}

	public void selectUsageRule(View v) {
		showDialog(8);
	}

	public void selectEachUsedNum(View v) {
		showDialog(9);
	}

	public void selectOnceUsedNum(View v) {
		showDialog(10);
	}

	public void selectTakeType(View v) {
		showDialog(14);
	}
	
	/**
	 * Builds a new dialog on every call instead of the reused dialog 15, so the rows always come
	 * from the current useTypes2 set by the latest take-type choice. Rows map to useTypes the same
	 * way as in dialog 15.
	 */
	public void selectUseType(View v) {
		AlertDialog.Builder useTypeBuilder = new AlertDialog.Builder(this);
		useTypeBuilder.setIcon(R.drawable.menu_settings);
		useTypeBuilder.setTitle(R.string.tv_use_type_hint);
		useTypeBuilder.setSingleChoiceItems(useTypes2, useTypeChooseTemp,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
		useTypeBuilder.setPositiveButton(getString(R.string.cancel), null);
		useTypeBuilder.create().show();
	}

	/**
	 * Steps back one panel: template name to advanced, advanced to base. Only the base panel
	 * finishes the activity.
	 */
	public void back(View v) {
		if(viewType == 2) {
			showAdvancedView(v);
		}else if(viewType == 1) {
			showBaseView(v);
		}else {
			finish();
		}
	}

	/**
	 * 新增、修改或重新发布优惠券
	 * @param view
	 */
	public void submit(View view) {
		// The network and form checks run on the UI thread before any progress dialog, so only a
		// valid form reaches the worker thread.
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else if (validateCouponInfo()) {
			pd = ProgressDialog.show(this, null, getString(R.string.saving),
					true, false);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String res = null;
					// Reads widget text from the worker thread. The Coupon is rebuilt from the
					// form each time, so values loaded earlier survive only through the widgets
					// and fields.
					getCouponFromView();
					if(ValidateUtil.isEmpty(cid)){//cid为空时，为新增优惠劵
						res = CouponService.addCoupon(CouponService
								.genAddCouponXml(coupon));
					}else{//当优惠劵状态为COMPLETE，为已下线的优惠劵，点击重新发布时出现的页面进行修改
						if("COMPLETE".equals(status)){
							// A completed coupon is saved as a copy; all three requests use the
							// same XML builder.
							res = CouponService.saveCopyCoupon(CouponService.genAddCouponXml(coupon));
						}else{
							res = CouponService.updateCoupon(CouponService.genAddCouponXml(coupon));
						}
						
					}

					// A null reply is handled as a connection failure (what 3); any other string
					// goes to what 15 for parsing.
					if( res == null ) {
						handler.sendMessage(handler.obtainMessage(3, null));
					}else {
						handler.sendMessage(handler.obtainMessage(15, res));
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * 获得页面的Coupon信息
	 */
	public void getCouponFromView() {
		// Always a new object, so anything not set below keeps the Coupon defaults. cid is set
		// last and only when editing; it names the coupon to update or copy.
		coupon = new Coupon();
		// proName must be a name present in proNameIDMap; an unset or unknown name gives a null
		// pid.
		coupon.setPid(SystemConfig.proNameIDMap.get(proName));
		bid = shared.getString("loginUserId", null);
		if (!ValidateUtil.isEmpty(bid)) {
			// Integer.valueOf needs the stored user ID to be numeric text.
			coupon.setBid(Integer.valueOf(bid));
		}
		coupon.setCouponCat(catCode);
		coupon.setCouponName(etCouponName.getText().toString());
		coupon.setDescription(etCouponDesc.getText().toString());
		coupon.setCouponType(couponType);
		coupon.setSpecialTip(etSpecialTip.getText().toString());
		coupon.setEffectFrom(etEffectFrom.getText().toString());
		coupon.setEffectTo(etEffectTo.getText().toString());
		
		if (ValidateUtil.isEmpty(etCouponValue.getText().toString())) {
			coupon.setValue("0");
		} else {
			coupon.setValue(etCouponValue.getText().toString());
		}
		
		// validateCouponInfo has already required a non-empty total before this runs.
		coupon.setTotalNum(Integer.valueOf(etTotalNum.getText().toString()));
		if (checkStatus[0]) {
			coupon.setIsBook("Y");
		} else {
			coupon.setIsBook("N");
		}
		coupon.setDetail(usageRule);
		// Position 0 becomes -1 (no limit); position 3 becomes 3.
		if (eachUsedChoose < 1) {
			coupon.setEachUsed(-1);
		} else {
			coupon.setEachUsed(eachUsedChoose);
		}
		// Position 0 is saved as 1 and position 2 as 3.
		coupon.setOnceUsed(onceUsedChoose + 1);
		if (takeTypeChoose == 0) {
			coupon.setTakeType("TAKE");
		}
		if (takeTypeChoose == 1) {
			coupon.setTakeType("UNTAKE");
		}
		if (takeTypeChoose == 2) {
			coupon.setTakeType("AUTO");
		}
		if (useTypeChoose == 0) {
			coupon.setUseType("USE");
		}
		if (useTypeChoose == 1) {
			coupon.setUseType("SHARE");
		}
		if (useTypeChoose == 2) {
			coupon.setUseType("BOTH");
		}
		
		if(!ValidateUtil.isEmpty(cid)) {
			coupon.setCid(cid);
		}
	}

	/**
	 * 获得页面的模板信息
	 */
	public void getTemplateCouponFromView() {
		// Keeps the ID of the template being edited before the static field is replaced, so the
		// save updates that template. With no current template, tcid keeps whatever value it
		// already had.
		if(templateCoupon != null){
			tcid = templateCoupon.getTcid();
		}
		templateCoupon = new TemplateCoupon();
		// Unlike the coupon, the template also stores the product and category names.
		// setCouponView can fall back to the product name when the ID tables are not ready.
		templateCoupon.setPid(SystemConfig.proNameIDMap.get(proName));
		templateCoupon.setPidName(proName);
		bid = shared.getString("loginUserId", null);
		if (!ValidateUtil.isEmpty(bid)) {
			templateCoupon.setBid(bid);
		}
		templateCoupon.setCouponCatCode(catCode);
		templateCoupon.setCouponCatName(catName);
		templateCoupon.setCouponName(etCouponName.getText().toString());
		templateCoupon.setDescription(etCouponDesc.getText().toString());
		templateCoupon.setCouponType(couponType);
		templateCoupon.setSpecialTip(etSpecialTip.getText().toString());
		templateCoupon.setEffectFrom(etEffectFrom.getText().toString());
		templateCoupon.setEffectTo(etEffectTo.getText().toString());
		
		if (ValidateUtil.isEmpty(etCouponValue.getText().toString())) {
			templateCoupon.setValueNum("0");
		} else {
			templateCoupon.setValueNum(etCouponValue.getText().toString());
		}
		
		// Stored as raw text; saveTemplate checks only the template name before calling this.
		templateCoupon.setTotalNum(etTotalNum.getText().toString());
		templateCoupon.setDetail(usageRule);
		if (eachUsedChoose < 1) {
			templateCoupon.setEachUsed("-1");
		} else {
			templateCoupon.setEachUsed(eachUsedChoose+"");
		}
		templateCoupon.setOnceUsed((onceUsedChoose + 1)+"");
		if (takeTypeChoose == 0) {
			templateCoupon.setTakeType("TAKE");
		}
		if (takeTypeChoose == 1) {
			templateCoupon.setTakeType("UNTAKE");
		}
		if (takeTypeChoose == 2) {
			templateCoupon.setTakeType("AUTO");
		}
		if (useTypeChoose == 0) {
			templateCoupon.setUseType("USE");
		}
		if (useTypeChoose == 1) {
			templateCoupon.setUseType("SHARE");
		}
		if (useTypeChoose == 2) {
			templateCoupon.setUseType("BOTH");
		}
		templateCoupon.setTempName(tempNameEt.getText().toString());
		
		if(!ValidateUtil.isEmpty(tcid)) {
			templateCoupon.setTcid(tcid);
		}
		
	}
	
	
	/**
	 * 保存优惠券模板时，获取新写入的模板信息
	 * 
	 * @param view
	 */
	public void saveTemplate(View view) {
		// Only the network and the template name are checked here; the other fields go in as
		// typed.
		if (!NetworkUtil.isNetworkConnected(this)) {
			AlertMsg.ToastLong(this, getString(R.string.network_is_error));
		} else if (ValidateUtil.isEmpty(tempNameEt.getText().toString())) {
			AlertMsg.ToastLong(this, "请输入模板名");
		} else {  //此时点击新建模板
			pd = ProgressDialog.show(this, null, getString(R.string.saving),
					true, false);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					getTemplateCouponFromView();
					// Sends what 3 on a null reply, otherwise what 42 with the reply.
					String res = TemplateCouponService
							.saveTemplateCoupon(TemplateCouponService
									.genSaveTempCouponXml(templateCoupon));
					if( res == null ) { 
						handler.sendMessage(handler.obtainMessage(3, null));
					}else {
						handler.sendMessage(handler.obtainMessage(42, res));
					}
				}
			});
			thread.start();
		}
	}
	
	
	/**
	 * 设置显示为高级显示状态
	 * 
	 * @param view
	 */
	public void showAdvancedView(View view) {
		// Shows only the advanced panel and picks its title by mode: editing or re-publishing a
		// coupon, editing or creating a template, or creating a coupon. viewType 1 lets back() and
		// the Back key return to the base panel.
		baseView.setVisibility(View.GONE);
		advancedView.setVisibility(View.VISIBLE);
		templateNameView.setVisibility(View.GONE);
		//优惠券在查看和修改操作时出现
		if (!ValidateUtil.isEmpty(cid)) { //修改状态时
			toTmpListBtn.setVisibility(View.GONE);
			titleTv.setText(R.string.title_coupon_modi);
			if ("COMPLETE".equals(status)) { //重新发布时
				titleTv.setText(R.string.tv_create_coupon);
			}
		} else { 			// 否则是新建
			if(isMorC == 80001) {  // 模板修改仍然改变为模板修改页面
				titleTv.setText(R.string.mod_template);
			}else if(isMorC == 80000) {
				titleTv.setText(R.string.create_template);
			}else {
				titleTv.setText(getString(R.string.tv_create_coupon));
			}
			
		}
		toTmpListBtn.setVisibility(View.GONE);
		viewType = 1;
	}

	/**
	 * 显示基本显示状态
	 * 
	 * @param view
	 */
	public void showBaseView(View view) {
		// Base panel of the flow. The template-list button is offered when editing a coupon or
		// creating a plain coupon, but not in the two template modes.
		baseView.setVisibility(View.VISIBLE);
		advancedView.setVisibility(View.GONE);
		templateNameView.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.VISIBLE);
		if (!ValidateUtil.isEmpty(cid)) { //优惠券修改时，返回到第一个界面
			toTmpListBtn.setVisibility(View.VISIBLE);
			titleTv.setText("修改优惠券");
		} else { //新增
			if(isMorC == 80001) {  // 模板修改仍然改变为模板修改页面
				titleTv.setText(R.string.mod_template);
			}else if(isMorC == 80000) {
				titleTv.setText(R.string.create_template);
			}else {
				titleTv.setText(getString(R.string.tv_create_coupon)); // 显示创建优惠券
				toTmpListBtn.setVisibility(View.VISIBLE);
			}			
		}
		 viewType = 0;
	}

	/**
	 * 显示输入模板名界面
	 * 
	 * @param view
	 */
	public void showTemplateNameView(View view) {
		// Template-name panel, viewType 2; going back from here returns to the advanced panel.
		baseView.setVisibility(View.GONE);
		advancedView.setVisibility(View.GONE);
		templateNameView.setVisibility(View.VISIBLE);
		
		// 优惠券在查看和修改操作时出现
		if (!ValidateUtil.isEmpty(cid)) {
			toTmpListBtn.setVisibility(View.GONE);
			titleTv.setText(getString(R.string.create_template));
		} else { // 否则是新建
			   //模板修改仍然改变为模板修改页面
				if(isMorC == 80001) {  
					titleTv.setText(R.string.mod_template);
				}else if(isMorC == 80000) {
					titleTv.setText(R.string.create_template);
				}else {
					titleTv.setText(getString(R.string.tv_create_coupon));
					toTmpListBtn.setVisibility(View.VISIBLE);
				}
			
		}
		 viewType = 2;
	}

	/**
	 * 选择模板列表，切断创建优惠券流程处理
	 * @param view
	 */
	public void toTemplateList(View view) {
		// Request 18. onActivityResult loads the template only when the list returns
		// returned=true.
		Intent intent = new Intent(this, SelectTemplateActivity.class);
		intent.putExtra("type", 10000);
		startActivityForResult(intent, 18);
	}

	// 更新界面
	private Handler handler = new Handler() {
		// Created with the activity on the UI thread, so each message runs there and may touch
		// views. Worker threads only send what codes and the reply string. Each branch dismisses
		// pd first, because every worker was started with it showing.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11: // 初始化优惠券视图
				if (pd != null) {
					pd.dismiss();
				}
				setCouponView();// 设置为为服务器传回的结果
				break;
			case 15: // 优惠券保存结果
				if (pd != null) {
					pd.dismiss();
				}
				String res = (String) msg.obj;
				//当新增优惠劵时
				if (ValidateUtil.isEmpty(cid)) {
					// The ID after the backtick ("123" from "success`123") goes to the add-photos
					// prompt, which finishes this screen.
					if (res.startsWith("success")) {  // 新增时，返回号为success`cid
						String cid = res.split("`")[1];
						showAddPhotosDialog(cid);
						Coupon1Activity.status = "OPEN"; // 新建优惠劵时返回到优惠劵页面，重新进行状态显示
					} else if ("fail".equals(res)) {
						AlertMsg.ToastShort(CouponCreate1Activity.this,
								getString(R.string.create_cou_fail));
					} else if ("exist".equals(res)) {
						AlertMsg.ToastShort(CouponCreate1Activity.this,
								getString(R.string.mod_cou_name_exist));
					}
				} else if ("success".equals(res) && !"COMPLETE".equals(status)) { // 修改成功
					// An edit replaces both this screen and the open detail screen with a new
					// CouponInfoActivity for the same cid and status, so the detail screen shows
					// the saved values.
					AlertMsg.ToastShort(CouponCreate1Activity.this,
							getString(R.string.mod_cou_success));
					//关闭优惠券编辑页面，重新返回到优惠券详细页面
					Intent intent = new Intent(CouponCreate1Activity.this,
							CouponInfoActivity.class);
					intent.putExtra("cid", cid);
					intent.putExtra("status", status);
					finish();
					CouponInfoActivity.instane.finish();
					startActivity(intent);

					setRefreshTrue();
					// 修改优惠券后删除之前编辑的图片缓存
					if (!EmatchBizUtil.couponCache.exists()) {
						// Creates the cache folder if it is absent, before deleting this coupon's
						// cached images from it.
						EmatchBizUtil.couponCache.mkdirs();
					}
					CouponService.deleteCacheImage(cid,
							EmatchBizUtil.couponCache);
				} else if( "success".equals(res) && "COMPLETE".equals(status)) {
					AlertMsg.ToastShort(CouponCreate1Activity.this,	"重新发布优惠券成功");
					//修改优惠券后删除之前编辑的图片缓存
					if (!EmatchBizUtil.couponCache.exists()) {
						EmatchBizUtil.couponCache.mkdirs();
					}
					CouponService.deleteCacheImage(cid, EmatchBizUtil.couponCache);
					setRefreshTrue();
					//返回至优惠劵首页面
					Coupon1Activity.status = "OPEN"; //重新发布时返回优惠劵时显示开始状态的优惠劵
					CouponInfoActivity.instane.finish();
					CouponCreate1Activity.this.finish();	
				} else if ("fail".equals(res)) {
					AlertMsg.ToastShort(CouponCreate1Activity.this,
							getString(R.string.mod_cou_fail));
				} else if ("exist".equals(res)) {
					AlertMsg.ToastShort(CouponCreate1Activity.this,
							getString(R.string.mod_cou_name_exist));
				}

				break;
			case 42:  // 保存模板返回页面处理（包括更新模板）
				if (pd != null) {
					pd.dismiss();
				}
				String result = (String) msg.obj;
				// Any reply starting with "success" counts, covering both a new template and an
				// update; the screen then finishes.
				if (result.startsWith("success")) {
					AlertMsg.ToastShort(CouponCreate1Activity.this,
							getString(R.string.save_template_succ));
					showAdvancedView(null);
					saveAsTempBtn.setVisibility(View.GONE);
					setRefreshTrue();
					finish();
				} else if ("exist".equals(result)) {
					AlertMsg.ToastShort(CouponCreate1Activity.this,
							getString(R.string.template_is_limited));
				} else {
					AlertMsg.ToastShort(CouponCreate1Activity.this,
							getString(R.string.save_template_fail));
				}
				break;
			case 3: // 连接服务器失败
				if (pd != null) {
					pd.dismiss();
				}
				AlertMsg.ToastLong(CouponCreate1Activity.this,
						getString(R.string.link_server_timeout));
				break;
			}
		}
	};

	/**
	 * 根据服务器返回的数据设置相应的优惠券视图 目前是适应于优惠券修改时进行相应的设置
	 */
	private void setCouponView() {
		// Copies a loaded coupon, or one built from a template, into the widgets and choice
		// fields, so a later save rebuilds the same values. Type codes D, V, F and E map to
		// positions 0 to 3; an unknown code leaves the previous position.
		if (coupon != null) {
			// 优惠券类型设置
			String[] couponTypes = getResources().getStringArray(
					R.array.couponTypes);
			if( "D".equals(coupon.getCouponType() ) ) {
				btCouponType.setText(couponTypes[0]);
				couponTypeChoose = 0;
			}
			if( "V".equals(coupon.getCouponType() ) ) {
				btCouponType.setText(couponTypes[1]);
				couponTypeChoose = 1;
			}
			if( "F".equals(coupon.getCouponType() ) ) {
				btCouponType.setText(couponTypes[2]);
				couponTypeChoose = 2;
			}
			if( "E".equals(coupon.getCouponType() ) ) {
				btCouponType.setText(couponTypes[3]);
				couponTypeChoose = 3;
			}
			
			catCode = coupon.getCouponCat();
			if( SystemConfig.catCodeMap != null ) {  //执行转换操作
				// The category text is shown only when the shared code-to-name map exists; catCode
				// is kept either way for saving.
				btCouponCat.setText( SystemConfig.catCodeMap.get(catCode) );
			}
			couponType = EmatchBizUtil.COUPON_TYPE_CODES[couponTypeChoose];
			// 优惠券产品设置
			if (ValidateUtil.isEmpty(coupon.getPid())) {
				proName = getString(R.string.all_product); //产品名
			} else if(SystemConfig.proIDNameMap != null ) {
				proName = SystemConfig.proIDNameMap.get(coupon.getPid()); //根据产品ID得到产品名
			}else{ // 产品名称表尚未取回（修改模板时）：用模板所存的产品名
				proName = ValidateUtil.isEmpty(coupon.getProName()) ? getString(R.string.all_product) : coupon.getProName(); //产品名
			}
			btProName.setText(proName);
			
			// 优惠券预订选项设置
			if ("Y".equals(coupon.getIsBook())) {
				checkStatus[0] = true;
			}
			if ("N".equals(coupon.getIsBook())) {
				checkStatus[0] = false;
			}
			// Reverses getCouponFromView. A stored -1 or 0 becomes position 0 (no limit), a stored
			// 3 becomes position 3, and a single-use count of 1 becomes position 0.
			if (coupon.getEachUsed() < 1) {
				eachUsedChoose = 0;
			} else {
				eachUsedChoose = coupon.getEachUsed();
			}
			onceUsedChoose = coupon.getOnceUsed() - 1;
			if (coupon.getEachUsed() < 1) {  //不限制时
				btEachUsed.setText(getString(R.string.unlimit));
			} else {
				btEachUsed.setText(coupon.getEachUsed()
						+ getString(R.string.coupon_unit));
			}
			btOnceUsed.setText(coupon.getOnceUsed()
					+ getString(R.string.coupon_unit));
			etCouponName.setText(coupon.getCouponName());
			etCouponDesc.setText(coupon.getDescription());
			etCouponValue.setText(coupon.getValue());
			
			// 优惠券有效起始时间判断
			if (!ValidateUtil.isEmpty(coupon.getEffectFrom())) {
				// Keeps only the first ten characters, the yyyy-MM-dd part, when the server sends
				// a longer timestamp.
				if (coupon.getEffectFrom().length() > 10) {
					etEffectFrom.setText(coupon.getEffectFrom().substring(0, 10));
				} else {
					etEffectFrom.setText(coupon.getEffectFrom());
				}
			}else{
				etEffectFrom.setText("");
			}
			
			// 优惠券有效结束时间判断
			if (!ValidateUtil.isEmpty(coupon.getEffectTo())) {
				if (coupon.getEffectTo().length() > 10) {
					etEffectTo.setText(coupon.getEffectTo().substring(0, 10));
				} else {
					etEffectTo.setText(coupon.getEffectTo());
				}
			}else{
				etEffectTo.setText("");
			}
			
			
			// 优惠券总量设置
			etTotalNum.setText(coupon.getTotalNum()+""); 
			
			// 优惠券使用限制设置
			String rules = coupon.getDetail();
			usageRule = ValidateUtil.isEmpty(rules) ? "" : rules; // saved again unless the rules are picked anew
			int ruleNum = getRuleNum(rules); 
			rules += (++ruleNum)+"、"+getString(R.string.each_used_num)+btEachUsed.getText().toString()+"\n";
			rules += (++ruleNum)+"、"+getString(R.string.once_used_num)+btOnceUsed.getText().toString();
			btUsageRule.setText(rules);
			
			// 优惠券消息提醒设置
			etSpecialTip.setText(coupon.getSpecialTip());
			// Restoring the take type also rebuilds useTypes2 as the take-type dialog does, so the
			// use-type picker offers the matching choices.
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
			
			// 优惠券使用方式设置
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

			toTmpListBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 从使用限制字符串中获取已有规则数量
	 * @param rules
	 * @return
	 */
	private int getRuleNum(String rules) {
		// Reads the number from the start of its line up to the last "、" as the count. For
		// "1、A\n2、B\n" that is "2", for "...\n10、J\n" it is "10". A detail with no number there gives 0.
		int ruleNum = 0;
		if (!ValidateUtil.isEmpty(rules)) {
			// 获得包含有数量在中的字符串
			int mark = rules.lastIndexOf("、");
			// Math.max keeps the end index at 0 when no "、" is found, so the substring is empty
			// instead of throwing.
			String num = rules.substring(rules.lastIndexOf("\n", mark) + 1, Math.max(mark, 0));
			if (ValidateUtil.isInteger(num)) {
				ruleNum = Integer.valueOf(num);
			}
		}
		return ruleNum;
	}

	/**
	 * 显示添加图片对话框
	 * @param cid
	 */
	private void showAddPhotosDialog(final String cid) {
		// All three exits (add now, next time, cancel) set the refresh flag and finish. Only "add
		// now" goes on to the photo screen with the new cid.
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(getString(R.string.notice))
				.setMessage(getString(R.string.save_coupon_success))
				.setPositiveButton(
						getString(R.string.add_immediately),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setRefreshTrue(); // 设置更新状态
								finish(); // 直接结束当前页面
								Intent intent = new Intent(
										CouponCreate1Activity.this,
										CouponPhotosActivity.class);
								intent.putExtra("cid", cid);
								startActivity(intent);
							}
						})
				.setNegativeButton(getString(R.string.next_time),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setRefreshTrue(); // 设置更新状态
								finish(); // 直接结束当前页面
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						setRefreshTrue(); // 设置更新状态
						finish(); // 直接结束当前页面
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a non-null data Intent is checked; resultCode is not read.
		switch (requestCode) {
		case 12: // 选择优惠券分类
			if (data != null) {
				catName = data.getStringExtra("catName");
				catCode = data.getStringExtra("catCode");
				btCouponCat.setText(catName);
			}
			break;
		case 6: // 选择关联产品
			if (data != null) {
				proName = data.getStringExtra("proName");
				btProName.setText(proName);
			}
			break;
		case 18: // 从模板列表返回
			if (data != null) { // 当返回的数据不为空时，点击列表的ok时返回
				boolean returned = data.getBooleanExtra("returned", false);
				if (returned) { // 当返回值为true时，设置coupon
					// Loads the form from templateCoupon and hides the save-as-template button,
					// since the form now comes from an existing template.
					coupon = new Coupon(templateCoupon);
					setCouponView();
					//同时隐藏模板保存
					saveAsTempBtn.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * 检测优惠券信息
	 * 
	 * @return
	 */
	public boolean validateCouponInfo() {
		// Checks in a fixed order and shows a toast for the first problem only. The order is: type
		// chosen, a value for discount and amount coupons, name, both dates, end not before start,
		// total, limits, and the take/use pairing. It returns true only when every check passes.
		boolean suc = false;
		if (ValidateUtil.isEmpty(btCouponType.getText().toString())) {
			AlertMsg.ToastLong(this, getString(R.string.bt_coupon_type_hint));
		} else {
			if( couponType.equals("D")) {  //折扣券
				if (ValidateUtil.isEmpty(etCouponValue.getText().toString())) {
					AlertMsg.ToastLong(this,
							getString(R.string.tv_coupon_value_hint));
					return suc;
				}
				// A discount must lie in 0 to 1 inclusive: 0.8 passes and 1.5 fails.
				float couponValue = Float.parseFloat(etCouponValue.getText().toString());
				if ( couponValue < 0 || couponValue > 1) {
					AlertMsg.ToastLong(this, getString(R.string.tv_coupon_value_dicont_hint));
					return suc;
				}
			} 
			if(couponType.equals("V")) {  //金额券
				if (ValidateUtil.isEmpty(etCouponValue.getText().toString())) {
					AlertMsg.ToastLong(this,
							getString(R.string.tv_coupon_value_hint));
					return suc;
				}
			}
			
			if (ValidateUtil.isEmpty(etCouponName.getText().toString())) {
				AlertMsg.ToastLong(this, getString(R.string.et_coupon_name_hint));
			} else if (ValidateUtil.isEmpty(etEffectFrom.getText().toString())
					|| ValidateUtil.isEmpty(etEffectTo.getText().toString())) {
				AlertMsg.ToastLong(this, getString(R.string.effect_date_error));
			} else {
				Date dateFrom = DateUtils.parseDateOrToday(etEffectFrom.getText()
						.toString());
				Date dateTo = DateUtils.parseDateOrToday(etEffectTo.getText().toString());
				if (dateTo.before(dateFrom)) {
					AlertMsg.ToastLong(this,
							getString(R.string.effect_date_error1));
				} else if (ValidateUtil.isEmpty(etTotalNum.getText().toString())) {
					AlertMsg.ToastLong(this, getString(R.string.tv_total_num_hint));
				} else if (eachUsedChoose > 0
						&& onceUsedChoose > eachUsedChoose) {
					// Applies only when a per-person limit is set, and compares the single-use
					// position with the per-person count. Per-person 2 with single-use position 3
					// (4 per use) is rejected.
					AlertMsg.ToastLong(this, getString(R.string.once_used_error));
				} else if ((takeTypeChoose == 2) != (useTypeChoose == 0)) { // 领取方式改变后，原使用方式不再可选
					AlertMsg.ToastLong(this, getString(R.string.tv_use_type_hint));
				} else {
					suc = true; // 合理的数据才能new一个对象
				}
			}
		}
		return suc;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back moves back one page, as back() does, and finishes only from the first page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (viewType) {
			case 0:
				finish();
				break;
			case 1: 
				showBaseView(null);
				break;
			case 2: 
				showAdvancedView(null);
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Sets refreshFlag to 1 in the shared preferences. commit writes synchronously, so the value
	 * is stored before the caller finishes the screen.
	 */
	private void setRefreshTrue() {
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("refreshFlag", 1);
		editor.commit();
	}
	
}
