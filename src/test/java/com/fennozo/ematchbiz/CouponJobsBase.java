package com.fennozo.ematchbiz;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import backend.CouponMethods;

import com.fennozo.ematchbiz.model.Coupon;
import com.fennozo.ematchbiz.service.CouponService;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.FileUtil;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;

/** The coupon screens' tests (J25-J34): each starts as a freshly started app would, with the coupon helpers. */
public abstract class CouponJobsBase extends AppTestBase {

	@Before
	public void freshApp() {
		// process-wide state the app keeps across screens, as a new process has it
		SystemConfig.productNames = null;
		SystemConfig.proNameIDMap = null;
		SystemConfig.proIDNameMap = null;
		SystemConfig.handler = null;
		Coupon1Activity.status = "ACTIVE";
		CouponCreate1Activity.templateCoupon = null;
		CouponInfoActivity.publishSucess = false;
		FileUtil.deleteDirectory(EmatchBizUtil.baseCache, null);
	}

	protected static String day(int fromToday) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	/** An unpublished (OPEN) coupon of the business, added through the app's own service; returns its cid. */
	protected static String addCoupon(String bid, String name, int total, String pid, String takeType) {
		Coupon c = new Coupon();
		c.setBid(Integer.parseInt(bid));
		c.setPid(pid);
		c.setCouponType("V");
		c.setValue("5");
		c.setCouponName(name);
		c.setDescription(name + "说明");
		c.setDetail("");
		c.setEffectFrom(day(-1));
		c.setEffectTo(day(30));
		c.setTotalNum(total);
		c.setIsBook("N");
		c.setEachUsed(-1);
		c.setOnceUsed(1);
		c.setTakeType(takeType);
		c.setUseType("BOTH");
		String res = CouponService.addCoupon(CouponService.genAddCouponXml(c));
		return res.split("`")[1];
	}

	/** Publishes n of the coupon and lets the stand-in's review take it online (ACTIVE). */
	protected String online(String cid, int n) {
		CouponService.publishCoupon(cid, n, 0);
		CouponMethods.review(backend, cid, "ACTIVE");
		return cid;
	}

	protected static int rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		ListAdapter ad = list.getAdapter();
		return ad == null ? 0 : ad.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
