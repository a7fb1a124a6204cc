/*
 * Runs the Account tab's screens end to end under Robolectric. Each test logs a business in,
 * builds the screens in the order a user reaches them, and checks both the views and the records
 * in backend, the back end inherited from AppTestBase. Robolectric does not pass results between
 * separately built activities. The tests therefore take each started Intent with
 * getNextStartedActivity, build the target activity from it, and hand its result back with
 * receiveResult. Gallery pictures come from MediaStoreStandIn, which is registered before every
 * test and filled by galleryPicture, and static state a test changes is restored in a finally
 * block.
 */
package com.fennozo.ematchbiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.AccountMethods;
import backend.ProfileMethods;

import com.amap.mapapi.core.GeoPoint;
import com.fennozo.ematchbiz.adapter.ApproveMemberListAdapter;
import com.fennozo.ematchbiz.adapter.AuditMemberListAdapter;
import com.fennozo.ematchbiz.db.DbUtil;
import com.fennozo.ematchbiz.map.util.MyItemizedOverlay;
import com.fennozo.ematchbiz.model.Master;
import com.fennozo.ematchbiz.model.MemberInfo;
import com.fennozo.ematchbiz.model.ReqAuditRecord;
import com.fennozo.ematchbiz.service.UploadBizService;
import com.fennozo.ematchbiz.util.ConstantUtil;
import com.fennozo.ematchbiz.util.EmatchBizUtil;
import com.fennozo.ematchbiz.util.SystemConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs of the Account tab (jobs.md J8-J15), run as a business would, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTabJobsTest extends AppTestBase {

	// ---- J8 account overview ----

	@Test
	public void overviewShowsNameAuditStateAndLogoFromTheStandIn() throws Exception {
		String bid = loggedInBiz("i6a@example.com", "六号小馆");
		byte[] logo = png(Color.RED);
		// The logo is stored under kind "BBP" as Base64 of the exact PNG bytes, and the check
		// below expects the cached file to hold those same bytes.
		ProfileMethods.setMainPhoto(backend, "BBP", bid, Base64.getEncoder().encodeToString(logo));
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// The name and the logo come from separate loads, so the wait covers both before the
		// cached file is read.
		waitFor(() -> "六号小馆".equals(text(account, R.id.bizName)) && logoFile(bid).exists());
		assertEquals("i6a@example.com", text(account, R.id.loginInfo));
		assertArrayEquals(logo, Files.readAllBytes(logoFile(bid).toPath()));

		// nobody logged in (a new business's states: see the profile test)
		prefs().edit().clear().commit();
		Activity nobody = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals(nobody.getString(R.string.un_login), text(nobody, R.id.loginInfo));
		nobody.findViewById(R.id.imBizImage).performClick();
		assertEquals(nobody.getString(R.string.un_login), toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(nobody).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- J9 change the logo ----

	@Test
	public void logoChangedOnAccountAndBizInfoLoadsFromTheStandIn() throws Exception {
		String bid = loggedInBiz("i6c@example.com", "换标店");
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		account.findViewById(R.id.imBizImage).performClick();
		// Item 0 of the picture dialog is the camera and item 1 the album, an order every picture
		// test here relies on.
		pickFromDialog(0);
		shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), Activity.RESULT_CANCELED, null); // the camera cancelled
		assertNull(shadowOf(account).getNextStartedActivity()); // nothing to crop
		account.findViewById(R.id.imBizImage).performClick();
		pickFromDialog(1); // album
		// The album answers with a content Uri from galleryPicture, and the screen then starts the
		// system cropper, whose request crop() checks and answers.
		shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(galleryPicture(png(Color.RED))));
		// The cropper returns this bitmap in the "data" extra, and the upload is compared with
		// png(cropped), so the screen must send it as PNG.
		Bitmap cropped = Bitmap.createBitmap(390, 260, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		crop(account, cropped);
		waitFor(() -> "更换头像成功".equals(toast()));
		byte[] sent = png(cropped);
		// The upload is read back under kind "BSP", not the "BBP" seeded in the overview test, so
		// this checks what the screen sent.
		assertArrayEquals(sent, standInLogo(bid));
		// the tab shows the new logo again, fetched from the stand-in
		Robolectric.buildActivity(AccountActivity.class).setup();
		waitFor(() -> logoFile(bid).exists());
		assertArrayEquals(sent, Files.readAllBytes(logoFile(bid).toPath()));

		// BizInfoActivity, with the camera
		Activity info = Robolectric.buildActivity(BizInfoActivity.class).setup().get();
		waitFor(() -> "换标店".equals(text(info, R.id.etBizName)));
		click(info, "更换头像");
		pickFromDialog(0);
		// With the camera, RESULT_OK carries no data Intent, yet the screen must still start the
		// cropper, since crop() requires a CROP request.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, null); // the camera
		cropped.eraseColor(Color.GREEN);
		crop(info, cropped);
		// After a change from BizInfoActivity the cached logo file must be gone as well, so a
		// later tab fetches the new picture.
		waitFor(() -> "更换头像成功".equals(toast()) && !logoFile(bid).exists());
		assertArrayEquals(png(cropped), standInLogo(bid));

		// a business the back end does not know: the change fails
		prefs().edit().putString("loginUserId", "987654321").commit();
		Activity unknown = Robolectric.buildActivity(AccountActivity.class).setup().get();
		unknown.findViewById(R.id.imBizImage).performClick();
		pickFromDialog(1);
		shadowOf(unknown).receiveResult(shadowOf(unknown).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(galleryPicture(png(Color.RED))));
		crop(unknown, cropped);
		waitFor(() -> "更换头像失败".equals(toast()));
	}

	// ---- J10 complete the profile and submit it for audit ----

	@Test
	public void profileSubmittedWithLicenceWaitsForTheReviewersThenShowsTheName() throws Exception {
		// Created in the back end with an empty name instead of through loggedInBiz, so the
		// business has no profile yet and the tab asks for one.
		String bid = AccountMethods.createBiz(backend, "i6d@example.com", AccountMethods.md5("123456"), "");
		prefs().edit().putString("loginUserId", bid).putString("loginUsername", "i6d@example.com").commit();
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		waitFor(() -> "点此完善资料提交审核".equals(text(account, R.id.bizName)));
		click(account, account.getString(R.string.btn_biz_info));
		Activity form = Robolectric.buildActivity(RegisterImproveActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		// The form loads its data first, and clicking before the progress bar is gone would race
		// that load.
		waitFor(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// Submitting checks the fields in order, name first and then contact, and each refusal
		// toasts the field's hint.
		click(form, "提交审核");
		assertEquals(form.getString(R.string.et_biz_name_hint), toast());
		type(form, R.id.etBizName, "六号面馆");
		click(form, "提交审核");
		assertEquals(form.getString(R.string.et_biz_contact_hint), toast());
		type(form, R.id.etBizContact, "王六");
		type(form, R.id.etBizPhone, "020-66666666");
		type(form, R.id.etBizNo, "440106000666");
		byte[] licence = png(Color.YELLOW);
		// The licence comes from the album with no cropper, and once it is read the label switches
		// to has_uploaded.
		form.findViewById(R.id.tvUpLicense).performClick();
		pickFromDialog(1);
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(galleryPicture(licence)));
		assertEquals(form.getString(R.string.has_uploaded), text(form, R.id.tvUpLicense));
		click(form, "提交审核");
		waitFor(form::isFinishing);
		assertEquals(form.getString(R.string.submit_check_success), toast());
		// The licence is stored under kind "LIC" with the picked bytes unchanged.
		assertArrayEquals(licence, Base64.getDecoder().decode(ProfileMethods.mainPhoto(backend, "LIC", bid)));

		// back on the tab: under audit, the profile cannot be opened
		Activity waiting = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// While the audit is pending, the name line shows the waiting text, and the information
		// button toasts a refusal instead of starting a screen.
		waitFor(() -> "正在审核商家信息,请稍后...".equals(text(waiting, R.id.bizName)));
		click(waiting, waiting.getString(R.string.btn_biz_info));
		assertEquals("商家正在审核，请稍后再试", toast());

		// the platform's reviewers approve it; the next login brings the name
		assertTrue(AccountMethods.approveBiz(backend, bid));
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.autoUsername, "i6d@example.com");
		type(login, R.id.etPassword, "123456");
		login.findViewById(R.id.btLogin).performClick();
		waitFor(() -> "六号面馆".equals(prefs().getString("loginBizName", null)));
		// Built after the login so it reads the saved name, and once the business is approved the
		// information button opens BizInfoActivity.
		Activity approved = Robolectric.buildActivity(AccountActivity.class).setup().get();
		waitFor(() -> "六号面馆".equals(text(approved, R.id.bizName)));
		click(approved, approved.getString(R.string.btn_biz_info));
		assertEquals(BizInfoActivity.class.getName(), shadowOf(approved).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- J11 edit the business information ----

	@Test
	public void editedBizInfoIsSavedAndNamesTheAccount() throws Exception {
		loggedInBiz("i6e@example.com", "旧名字");
		// The controller is kept so the same tab can be paused and resumed, which shows that the
		// existing tab refreshes itself.
		ActivityController<AccountActivity> tab = Robolectric.buildActivity(AccountActivity.class).setup();
		Activity account = tab.get();
		waitFor(() -> "旧名字".equals(text(account, R.id.bizName)));
		click(account, account.getString(R.string.btn_biz_info));
		Activity info = Robolectric.buildActivity(BizInfoActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		waitFor(() -> "旧名字".equals(text(info, R.id.etBizName)));
		type(info, R.id.etBizName, "新名字");
		// The "&" checks that a character with meaning in markup or query strings survives the
		// save and the reload.
		type(info, R.id.bizIntro, "手工面 & 小菜");
		type(info, R.id.bizQQ, "10000666");
		click(info, "保存");
		waitFor(info::isFinishing);
		assertEquals(info.getString(R.string.modify_info_success), toast());
		// Pausing and resuming runs the tab's resume path, which must pick up the new name.
		tab.pause().resume();
		waitFor(() -> "新名字".equals(text(account, R.id.bizName)));
		Activity reopened = Robolectric.buildActivity(BizInfoActivity.class).setup().get();
		waitFor(() -> "新名字".equals(text(reopened, R.id.etBizName)));
		assertEquals("手工面 & 小菜", text(reopened, R.id.bizIntro));
		assertEquals("10000666", text(reopened, R.id.bizQQ));

		// a business the back end does not know: the screen reports it and closes
		prefs().edit().putString("loginUserId", "987654321").commit();
		// For an unknown business the load fails, and the screen toasts link_server_timeout and
		// finishes.
		Activity unknown = Robolectric.buildActivity(BizInfoActivity.class).setup().get();
		waitFor(unknown::isFinishing);
		assertEquals(unknown.getString(R.string.link_server_timeout), toast());
	}

	// ---- J12 category and service level ----

	@Test
	public void categoryAndServiceLevelComeFromReferenceDataAndAreSaved() throws Exception {
		loggedInBiz("i6f@example.com", "类别店");
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, account.getString(R.string.btn_biz_property));
		Activity attrs = Robolectric.buildActivity(BizAttributeActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		waitFor(() -> attrs.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		attrs.findViewById(R.id.etServiceType).performClick();
		Intent catRequest = shadowOf(attrs).getNextStartedActivity();
		// Built from the request the attribute screen started, so its result can go back through
		// receiveResult.
		Activity cats = Robolectric.buildActivity(CouponCatActivity.class, catRequest).setup().get();
		ListView list = cats.findViewById(R.id.lvCouponCatList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Finds the position whose description is "KTV" in the list loaded from reference data; if
		// none matched, getItem would run past the end.
		int ktv = 0;
		while (!"KTV".equals(((Master) list.getAdapter().getItem(ktv)).getKeyDescription())) {
			ktv++;
		}
		// A null view is enough for the picker's item listener, which finishes with the chosen
		// category as its result.
		list.performItemClick(null, ktv, ktv);
		assertTrue(cats.isFinishing());
		shadowOf(attrs).receiveResult(catRequest, shadowOf(cats).getResultCode(), shadowOf(cats).getResultIntent());
		assertEquals("KTV", text(attrs, R.id.etServiceType));
		attrs.findViewById(R.id.etServiceLevel).performClick();
		// Builds the dialog the screen asked for with showDialog(1); item 2 is the third entry,
		// which then shows in the field.
		shadowOf(managedDialog(attrs, 1)).clickOnItem(2);
		assertEquals("三星级", text(attrs, R.id.etServiceLevel));
		click(attrs, "保存");
		waitFor(attrs::isFinishing);
		assertEquals(attrs.getString(R.string.modify_attribute_success), toast());
		// Opened without an Intent, the screen must still show both saved values.
		Activity reopened = Robolectric.buildActivity(BizAttributeActivity.class).setup().get();
		waitFor(() -> "KTV".equals(text(reopened, R.id.etServiceType)) && "三星级".equals(text(reopened, R.id.etServiceLevel)));

		// a business the back end does not know: the save is refused
		prefs().edit().putString("loginUserId", "987654321").commit();
		// The unknown business loads nothing, yet saving is still possible, and the back end's
		// refusal shows modify_attribute_fail.
		Activity unknown = Robolectric.buildActivity(BizAttributeActivity.class).setup().get();
		waitFor(() -> unknown.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		click(unknown, "保存");
		waitFor(() -> unknown.getString(R.string.modify_attribute_fail).equals(toast()));
	}

	// ---- J13 location ----

	@Test
	public void locationFromTheDeviceAndTheRegionListsIsSaved() throws Exception {
		loggedInBiz("i6g@example.com", "定位店");
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, account.getString(R.string.btn_location));
		Activity loc = Robolectric.buildActivity(BizLocationActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		waitFor(() -> loc.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// The region buttons check in order: the city button needs a province and the district
		// button needs a city, each toasting its tip, and saving needs a located point.
		loc.findViewById(R.id.btBizLocation2).performClick();
		assertEquals(loc.getString(R.string.select_province_tip), toast());
		loc.findViewById(R.id.btBizLocation3).performClick();
		assertEquals(loc.getString(R.string.select_city_tip), toast());
		click(loc, "保存");
		assertEquals("请先定位到信息", toast());

		// the map opens on the stand-in's point; "locate me" takes the device's fix and its address
		loc.findViewById(R.id.btMapLocation).performClick();
		Intent mapRequest = shadowOf(loc).getNextStartedActivity();
		// The GPS fix is set before ShowMapActivity is built, so its "locate me" button finds it
		// as the last known location.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5431);
		fix.setLongitude(113.9366);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) loc.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Activity map = Robolectric.buildActivity(ShowMapActivity.class, mapRequest).setup().get();
		Address found = new Address(Locale.CHINA);
		found.setAdminArea("广东省");
		found.setLocality("深圳市");
		found.setSubLocality("南山区");
		found.setAddressLine(0, "广东省深圳市南山区科技园路6号");
		// The map screen keeps its Geocoder inside locationClient, reached by reflection to
		// program its shadow with the address above.
		Object geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "locationClient"), "geocoder");
		shadowOf((Geocoder) geocoder).setFromLocation(Arrays.asList(found));
		click(map, "定位到当前位置");
		// The field "address" is filled once the geocoder has answered, and only then is the
		// finish button pressed.
		waitFor(() -> ReflectionHelpers.getField(map, "address") != null);
		click(map, "完成");
		shadowOf(loc).receiveResult(mapRequest, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		// Province and city lose their suffix, so "广东省" becomes "广东" and "深圳市" becomes "深圳", while
		// the address line is kept whole.
		assertEquals("广东", text(loc, R.id.btBizLocation1));
		assertEquals("深圳", text(loc, R.id.btBizLocation2));
		assertEquals("广东省深圳市南山区科技园路6号", text(loc, R.id.etBizAddress));

		// the district list of the city, from the stand-in
		loc.findViewById(R.id.btBizLocation3).performClick();
		// Builds the dialog for showDialog(33): the city's three districts from the back end, with
		// the geocoded "南山区" already checked.
		AlertDialog districts = managedDialog(loc, 33);
		assertEquals(3, districts.getListView().getCount());
		assertEquals("南山区", districts.getListView().getItemAtPosition(districts.getListView().getCheckedItemPosition()));
		// Item 0 differs from the checked district, so the reload below proves the chosen district
		// was stored, not the geocoded one.
		shadowOf(districts).clickOnItem(0);
		assertEquals("福田区", text(loc, R.id.btBizLocation3));
		click(loc, "保存");
		waitFor(loc::isFinishing);
		assertEquals(loc.getString(R.string.modify_attribute_success), toast());

		// getBizMainLocation brings it back
		Activity reopened = Robolectric.buildActivity(BizLocationActivity.class).setup().get();
		waitFor(() -> "福田区".equals(text(reopened, R.id.btBizLocation3)));
		assertEquals("广东省深圳市南山区科技园路6号", text(reopened, R.id.btMapLocation));
		reopened.findViewById(R.id.btMapLocation).performClick();
		// The map request carries the saved longitude in the "Y" extra, compared within 1e-4.
		assertEquals(113.9366, shadowOf(reopened).getNextStartedActivity().getExtras().getDouble("Y"), 1e-4);
	}

	@Test
	public void showMap1OpensOnThePassedPointAndReturnsIt() {
		// In this screen's extras X is the latitude and Y the longitude.
		Intent intent = new Intent().putExtra("X", 31.2304).putExtra("Y", 121.4737).putExtra("BIZLOC", "上海市黄浦区南京东路1号")
				.putExtra("province", "上海").putExtra("city", "上海").putExtra("district", "黄浦区");
		// setClass gives the Intent an explicit component, as startActivity would deliver it.
		Activity map = Robolectric.buildActivity(ShowMap1Activity.class, intent.setClass(RuntimeEnvironment.getApplication(), ShowMap1Activity.class))
				.setup().get();
		com.amap.mapapi.map.MapView view = map.findViewById(R.id.mapview);
		// A passed point opens with one overlay and the passed address in its bubble.
		assertEquals(1, view.getOverlays().size());
		assertEquals("上海市黄浦区南京东路1号", ((TextView) view.findViewById(R.id.map_bubbleText)).getText().toString());
		click(map, map.getString(R.string.set_location));
		// In the set_location dialog the negative button keeps the passed point and ends the
		// screen, while the positive one, used in the tap test, asks for a typed address.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(map::isFinishing);
		Intent result = shadowOf(map).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		// Coordinates return as strings with eight decimals, so 31.2304 becomes "31.23040000" and
		// 121.4737 becomes "121.47370000".
		assertEquals("31.23040000", result.getStringExtra("x"));
		assertEquals("121.47370000", result.getStringExtra("y"));
		assertEquals("上海市黄浦区南京东路1号", result.getStringExtra("fulladdress"));
	}

	// ---- J14 photo album ----

	@Test
	public void albumPicturesAreUploadedOnceDeletedByLongPressAndReloaded() throws Exception {
		String bid = loggedInBiz("i6h@example.com", "相册店");
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// Opens an empty album; with nothing changed, the send button refuses to upload.
		Activity album = openAlbum(account, 0);
		album.findViewById(R.id.btn_send).performClick();
		assertEquals("相册没有被修改，无须上传", toast());
		album.findViewById(R.id.btn_add).performClick();
		pickFromDialog(1); // from the gallery
		shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(galleryPicture(png(Color.CYAN))));
		// Album pictures go through CropImgActivity, the app's own cropper, and not the system
		// CROP action used for the logo.
		cropInApp(album);
		saveAlbumAndUpload(album);
		assertEquals(1, albumSize(bid));
		// Creating the service again must send nothing, so the count stays 1; the first run
		// emptied the local table.
		Robolectric.buildService(UploadBizService.class).create(); // a later run sends nothing again
		waitFor(() -> prefs().getBoolean("uploadImageFlag", false));
		assertEquals(1, albumSize(bid));

		// again, with the camera: the album reloads from the stand-in first
		album = openAlbum(account, 1);
		album.findViewById(R.id.btn_add).performClick();
		pickFromDialog(0);
		Intent camera = shadowOf(album).getNextStartedActivity();
		// The camera's output is read from photoTemp.png in productCache, so the test writes that
		// file before returning RESULT_OK with no data.
		EmatchBizUtil.productCache.mkdirs();
		Files.write(new File(EmatchBizUtil.productCache, "photoTemp.png").toPath(), png(Color.MAGENTA));
		shadowOf(album).receiveResult(camera, Activity.RESULT_OK, null);
		cropInApp(album);
		saveAlbumAndUpload(album);
		assertEquals(2, albumSize(bid));

		// a long press deletes a picture
		album = openAlbum(account, 2);
		GridView grid = album.findViewById(R.id.grv_content);
		// The listener is called directly with a null view, and entry 0 leaves the grid at once,
		// before any upload.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		assertEquals(1, grid.getAdapter().getCount());
		// Sending after a deletion uploads the change, leaving one picture in the back end and one
		// on reopening.
		album.findViewById(R.id.btn_send).performClick();
		waitFor(() -> "上传成功！".equals(toast()));
		assertEquals(1, albumSize(bid));
		openAlbum(account, 1);
	}

	// ---- J15 members ----

	@Test
	public void joinRequestsAreApprovedOrRejectedAndMembersPage() throws Exception {
		String bid = loggedInBiz("i6i@example.com", "会员店");
		// Nine users ask to join. User 1 has an empty nickname and users 2 to 9 are named by
		// number, so rows can be told apart.
		for (int i = 1; i <= 9; i++) {
			AccountMethods.addMemberRequest(backend, bid, AccountMethods.addUser(backend, "i6m" + i + "@example.com", i == 1 ? "" : "会员" + i));
		}
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		click(account, account.getString(R.string.member_manager));
		Activity members = Robolectric.buildActivity(BizMemberListActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		// The screen opens on the approved members, of whom there are none yet, hence this toast.
		waitFor(() -> members.getString(R.string.has_no_member_status).equals(toast()));
		ListView requests = members.findViewById(R.id.auditMemberList);
		members.findViewById(R.id.auditBtn).performClick();
		// Requests come newest first, seven a page. With 9 pending, the page holds 7 and row 0 is
		// 会员9; after 3 approvals 6 remain, the page holds 6 and row 0 is 会员6.
		for (int approved = 0; approved < 8; approved++) {
			Object shown = waitForRows(requests, null);
			assertEquals(Math.min(7, 9 - approved), rows(requests).getCount());
			assertEquals("会员" + (9 - approved), text(row(requests, 0), R.id.userName));
			row(requests, 0).findViewById(R.id.memberAgree).performClick();
			// Each approval is done only when the list shows a new adapter instance.
			waitForRows(requests, shown);
		}
		// After eight approvals only user 1 is left, shown by its email because it has no
		// nickname.
		View last = row(requests, 0);
		assertEquals("i6m1@example.com", text(last, R.id.userName));
		last.findViewById(R.id.memberReject).performClick();
		waitFor(() -> members.getString(R.string.has_no_member_status).equals(toast()));
		assertEquals(View.GONE, requests.getVisibility());
		// The kept row's button still fires, but the request is already handled, so the refusal
		// shows audit_member_fail.
		last.findViewById(R.id.memberReject).performClick(); // already handled
		waitFor(() -> members.getString(R.string.audit_member_fail).equals(toast()));

		// the approved members, 7 a page: scrolling to the end brings page 2
		ListView approvedList = members.findViewById(R.id.approveMemberList);
		members.findViewById(R.id.completeBtn).performClick();
		waitForRows(approvedList, null);
		assertEquals(7, rows(approvedList).getCount());
		assertEquals("会员2", text(row(approvedList, 0), R.id.memberName));
		approvedList.setSelection(approvedList.getCount() - 1);
		// Each check advances the main looper 50 ms so the page load started by the scroll can be
		// delivered.
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			return rows(approvedList).getCount() == 8;
		});
		assertEquals("会员9", text(row(approvedList, 7), R.id.memberName));
		assertEquals("积分：0", text(row(approvedList, 7), R.id.memberPoint));
	}

	// ---- the map picker, album, members, category, information and licence when things fail ----

	@Test
	public void showMap1TapAndTypedAddressWorkWithoutTheGeocoderAndEndWithTheScreen() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowMap1Activity.class).putExtra("X", 31.2304)
				.putExtra("Y", 121.4737).putExtra("BIZLOC", "上海市黄浦区南京东路1号");
		ActivityController<ShowMap1Activity> controller = Robolectric.buildActivity(ShowMap1Activity.class, intent).setup();
		ShowMap1Activity map = controller.get();
		com.amap.mapapi.map.MapView view = map.findViewById(R.id.mapview);
		// a tap: the geocoder cannot be reached here, so the list of places is empty
		((MyItemizedOverlay) view.getOverlays().get(0)).onTap(new GeoPoint(31230400, 121473700), view);
		// Each check advances the main looper 100 ms until the dialog titled current_location
		// appears.
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && map.getString(R.string.current_location).equals(shadowOf(d).getTitle().toString());
		});
		dialogButton(AlertDialog.BUTTON_POSITIVE); // type it in
		dialogButton(AlertDialog.BUTTON_NEGATIVE); // no
		// The second pass goes through set_location, and the typed address then needs two positive
		// clicks: one for the input and one for the confirmation.
		click(map, map.getString(R.string.set_location));
		dialogButton(AlertDialog.BUTTON_POSITIVE); // type it in, a second time
		((EditText) ReflectionHelpers.getField(map, "locationinput")).setText("上海市人民广场");
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		dialogButton(AlertDialog.BUTTON_POSITIVE); // yes
		waitFor(map::isFinishing);
		assertEquals("上海市人民广场", shadowOf(map).getResultIntent().getStringExtra("fulladdress"));
		// Destroying the screen must remove the pending waitrRunnable from cycleHandler, so
		// nothing keeps polling afterwards.
		controller.destroy();
		android.os.Handler poll = ReflectionHelpers.getField(map, "cycleHandler");
		assertFalse(poll.hasCallbacks(ReflectionHelpers.getField(map, "waitrRunnable")));
	}

	@Test
	public void showMap1PutsTheDevicesFixOnTheMapAndLeavesTheGpsSettingAlone() {
		// Both providers are enabled so isGpsEnabled reports true, and the loop at the end checks
		// that no broadcast went to the settings package.
		LocationManager device = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(device).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// This is a static flag, set back in the finally block so it cannot leak into other tests.
		SystemConfig.isMapPointUpdate = true; // as after a place was picked from the tap's list
		try {
			// Built with no extras, so no point is passed and the map shows the device's fix.
			ShowMap1Activity map = Robolectric.buildActivity(ShowMap1Activity.class).setup().get();
			assertTrue(map.isGpsEnabled(map));
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(22.5431);
			fix.setLongitude(113.9366);
			fix.setTime(System.currentTimeMillis());
			shadowOf(device).simulateLocation(fix);
			com.amap.mapapi.map.MapView view = map.findViewById(R.id.mapview);
			waitFor(() -> view.getOverlays().size() == 1);
			// updatePoints holds the shown point in microdegrees: 22.5431 gives 22543100 and
			// 113.9366 gives 113936600, each within 10.
			GeoPoint shown = ((java.util.List<GeoPoint>) ReflectionHelpers.getField(map, "updatePoints")).get(0);
			assertEquals(22543100, shown.getLatitudeE6(), 10);
			assertEquals(113936600, shown.getLongitudeE6(), 10);
			for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				assertTrue(sent.getComponent() == null || !"com.android.settings".equals(sent.getComponent().getPackageName()));
			}
		} finally {
			SystemConfig.isMapPointUpdate = false;
		}
	}

	@Test
	public void albumWaitsForItsPicturesShowsUnfetchablePhotosAndSurvivesAFailedListAndACancelledCamera() throws Exception {
		String bid = loggedInBiz("i20a@example.com", "相册二十");
		for (int i = 1; i <= 2; i++) {
			// Two album photos are written straight into the back end's table, each given a
			// photoPtr built from the id that insert returned.
			Map<String, String> ph = backend.store.insert("photos", new HashMap<String, String>(Map.of("kind", "BPS", "owner", bid,
					"bid", bid, "index", "" + i, "picModTime", "20260101000000", "data", Base64.getEncoder().encodeToString(png(Color.RED)))));
			ph.put("photoPtr", "ptr" + ph.get("id"));
		}
		Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		// The latch holds every photo fetch until the test has tried to add a picture.
		java.util.concurrent.CountDownLatch fetching = new java.util.concurrent.CountDownLatch(1);
		// For the length of the block, getPhotoByPtr is answered by this lambda, which ignores the
		// real call and returns null.
		answering("PhotoWebService", "getPhotoByPtr", real -> p -> {
			fetching.await();
			return null; // neither picture can be fetched
		}, () -> {
			click(account, "商家相册");
			Activity album = Robolectric.buildActivity(BizPhotosActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
			// "photos" is set once the list has arrived while the pictures are still held, so
			// adding is refused with data_not_load_finish.
			waitFor(() -> ReflectionHelpers.getField(album, "photos") != null);
			album.findViewById(R.id.btn_add).performClick();
			assertEquals(s(R.string.data_not_load_finish), toast());
			fetching.countDown();
			GridView grid = album.findViewById(R.id.grv_content);
			// Once released, both fetches return nothing, yet the grid still shows two entries and
			// the progress bar goes away.
			waitFor(() -> album.findViewById(R.id.progressBar).getVisibility() == View.GONE && grid.getAdapter().getCount() == 2);
		});

		// the list itself cannot be fetched: an empty album, pictures can still be added
		Uri cyan = galleryPicture(png(Color.CYAN));
		// With getPhotosById returning null the album opens empty, and adding a picture still
		// works.
		answering("PhotoWebService", "getPhotosById", real -> p -> null, () -> {
			Activity album = openAlbum(account, 0);
			album.findViewById(R.id.btn_add).performClick();
			pickFromDialog(0); // the camera, cancelled: no cropper
			shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			assertEquals(null, shadowOf(album).getNextStartedActivity());
			album.findViewById(R.id.btn_add).performClick();
			pickFromDialog(1);
			shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(cyan));
			cropInApp(album);
			assertEquals(1, ((GridView) album.findViewById(R.id.grv_content)).getAdapter().getCount());
		});
	}

	@Test
	public void bizInfoKeepsItsEditsWhenTheSaveGetsNoAnswerAndIgnoresACancelledCamera() {
		loggedInBiz("i20i@example.com", "信息二十");
		Activity info = Robolectric.buildActivity(BizInfoActivity.class).setup().get();
		waitFor(() -> "信息二十".equals(text(info, R.id.etBizName)));
		type(info, R.id.etBizName, "改过的名字");
		// saveBizInfo gets no answer: the screen shows link_server_timeout but stays open with the
		// edit kept.
		answering("BizWebService", "saveBizInfo", real -> p -> null, () -> {
			click(info, "保存");
			waitToast(info.getString(R.string.link_server_timeout));
		});
		assertFalse(info.isFinishing());
		assertEquals("改过的名字", text(info, R.id.etBizName));
		click(info, "更换头像");
		pickFromDialog(0);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void aLicencePictureThatCannotBeReadIsNotShownAsUploaded() throws Exception {
		String bid = AccountMethods.createBiz(backend, "i20l@example.com", AccountMethods.md5("123456"), "");
		prefs().edit().putString("loginUserId", bid).putString("loginUsername", "i20l@example.com").commit();
		Activity form = Robolectric.buildActivity(RegisterImproveActivity.class).setup().get();
		waitFor(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		Uri picture = galleryPicture(png(Color.YELLOW));
		// The file is deleted but its map entry stays, so the provider still names the path while
		// the bytes cannot be read, and the label must remain click_to_upload.
		assertTrue(MediaStoreStandIn.PICTURES.get(picture.toString()).delete()); // gone before it is read
		form.findViewById(R.id.tvUpLicense).performClick();
		pickFromDialog(1);
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(form.getString(R.string.click_to_upload), text(form, R.id.tvUpLicense));
	}

	@Test
	public void aStoredCategoryThatMatchesNoCodeIsNotReplacedByTheFirst() {
		String bid = loggedInBiz("i20c@example.com", "类别二十");
		// A stored category value that matches no code; the map insert returned is read again
		// after the save.
		Map<String, String> cat = backend.store.insert("bizattrs",
				new HashMap<String, String>(Map.of("bid", bid, "attrType", "CouponCat", "attrValue", "9999")));
		Activity attrs = Robolectric.buildActivity(BizAttributeActivity.class).setup().get();
		waitFor(() -> attrs.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// An unmatched category leaves the field empty instead of showing the first category.
		assertEquals("", text(attrs, R.id.etServiceType));
		click(attrs, "保存");
		waitFor(attrs::isFinishing);
		assertEquals("9999", cat.get("attrValue"));
	}

	@Test
	public void membersScreenOpensOnTheApprovedTabAfterTheLastOneWasLeftOnTheAuditTab() {
		String bid = loggedInBiz("i20m@example.com", "会员二十");
		// Both instances are built from the same Intent carrying the business id.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), BizMemberListActivity.class).putExtra("bid", bid);
		Robolectric.buildActivity(BizMemberListActivity.class, open).setup().get().findViewById(R.id.auditBtn).performClick();
		BizMemberListActivity again = Robolectric.buildActivity(BizMemberListActivity.class, open).setup().get();
		// toRefresh is called with a null view, as its retry button would; the new instance must
		// show the approved tab and hide the audit one.
		again.toRefresh(null); // its retry button
		assertEquals(View.VISIBLE, again.findViewById(R.id.approveRelativeLayout).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.auditRelativeLayout).getVisibility());
	}

	@Test
	public void aRecycledMemberRowShowsItsOwnMembersPhotoWhenAnEarlierTaskEndsLate() {
		// Two users with one-colour photos of kind "CBP": red for the first, blue for the second.
		String[] uids = { AccountMethods.addUser(backend, "i20r@example.com", "红"), AccountMethods.addUser(backend, "i20b@example.com", "蓝") };
		ProfileMethods.setMainPhoto(backend, "CBP", uids[0], Base64.getEncoder().encodeToString(png(Color.RED)));
		ProfileMethods.setMainPhoto(backend, "CBP", uids[1], Base64.getEncoder().encodeToString(png(Color.BLUE)));
		java.util.List<ReqAuditRecord> requests = new java.util.ArrayList<ReqAuditRecord>();
		java.util.List<MemberInfo> members = new java.util.ArrayList<MemberInfo>();
		for (String uid : uids) {
			ReqAuditRecord r = new ReqAuditRecord();
			r.setUid(uid);
			r.setNickName(uid);
			requests.add(r);
			MemberInfo m = new MemberInfo();
			m.setUid(uid);
			m.setNickName(uid);
			members.add(m);
		}
		java.util.concurrent.atomic.AtomicInteger started = new java.util.concurrent.atomic.AtomicInteger();
		java.util.concurrent.atomic.AtomicInteger ended = new java.util.concurrent.atomic.AtomicInteger();
		// the photo tasks run side by side, as for this app on a device; the first one of a row ends last
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			if (started.getAndIncrement() % 2 == 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			task.run();
			ended.incrementAndGet();
		}).start());
		try {
			Context app = RuntimeEnvironment.getApplication();
			android.widget.BaseAdapter[] adapters = { new AuditMemberListAdapter(app, requests, R.layout.memberlist_audit_item, EmatchBizUtil.productCache, null),
					new ApproveMemberListAdapter(app, members, R.layout.memberlist_approve_item, EmatchBizUtil.productCache) };
			for (android.widget.BaseAdapter rows : adapters) {
				// Each adapter starts two photo tasks, one per getView, so the wait is for two
				// more ended tasks.
				int tasks = ended.get() + 2;
				View row = rows.getView(0, null, null);
				// Passing the row as convertView reuses it for the blue member, as a list does
				// when scrolling.
				rows.getView(1, row, null); // the row scrolled out and came back for the second member
				waitFor(() -> ended.get() == tasks);
				idle();
				// The late red result must not overwrite the row: its background pixel has to be
				// blue.
				Bitmap shown = ((android.graphics.drawable.BitmapDrawable) row.findViewById(R.id.memberPhoto).getBackground()).getBitmap();
				assertEquals(Color.BLUE, shown.getPixel(0, 0));
			}
		} finally {
			// Puts back the default AsyncTask executor for the other tests.
			ShadowPausedAsyncTask.reset();
		}
	}

	// ---- helpers ----

	/** Clicks a button of the latest alert dialog and runs what it posts. */
	private static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private static android.widget.ListAdapter rows(ListView list) {
		// The cast holds only when the ListView wraps its adapter in a HeaderViewListAdapter, as
		// it does once a header or footer is added; the wrapped adapter holds the rows.
		return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View row(ListView list, int position) {
		// Builds a row with no view to reuse, so it is not the view the list is showing.
		return rows(list).getView(position, null, list);
	}

	/** Waits until the list shows rows from an adapter other than the given one; returns it. */
	private static Object waitForRows(ListView list, Object before) {
		// Compared by identity: a new adapter instance means the list reloaded, and a null before
		// accepts the first adapter.
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && rows(list) != before);
		return rows(list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Activity openAlbum(Activity account, int pictures) {
		click(account, "商家相册");
		Activity album = Robolectric.buildActivity(BizPhotosActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
		GridView grid = album.findViewById(R.id.grv_content);
		// pictures is the entry count expected after loading, so the helper also checks what the
		// back end returned.
		waitFor(() -> album.findViewById(R.id.progressBar).getVisibility() == View.GONE && grid.getAdapter().getCount() == pictures);
		return album;
	}

	/** CropImgActivity, started by the album for the picture just taken or picked: save as it is. */
	private static void cropInApp(Activity album) {
		Intent request = shadowOf(album).getNextStartedActivity();
		Activity crop = Robolectric.buildActivity(CropImgActivity.class, request).setup().get();
		crop.findViewById(R.id.save).performClick();
		shadowOf(album).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** Saves the album (new pictures go to the local table) and runs the upload service it starts. */
	private void saveAlbumAndUpload(Activity album) {
		album.findViewById(R.id.btn_send).performClick();
		waitFor(album::isFinishing);
		// The save must start UploadBizService, and only create() is run on it, so the upload must
		// begin there.
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadBizService.class.getName(), upload.getComponent().getClassName());
		Robolectric.buildService(UploadBizService.class, upload).create();
		// uploadImageFlag marks a finished upload, after which the local table of pending pictures
		// must be empty.
		waitFor(() -> prefs().getBoolean("uploadImageFlag", false));
		assertEquals(0, DbUtil.getCount(album, ConstantUtil.LOCAL_BIZ_TABLE_NAME));
	}

	private int albumSize(String bid) {
		return backend.store.where("photos", "kind", "BPS", "owner", bid).size();
	}

	/** The phone's media store: gallery pictures by content Uri (path and bytes), and the scan of a camera's output file. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Maps a content Uri string to the file holding the picture's bytes. The map is static and
		 * nothing here removes entries, so they remain for later tests.
		 */
		static final Map<String, File> PICTURES = new HashMap<String, File>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Only the DATA column is offered, whatever was asked, and selection and order are
			// ignored; an unknown Uri makes get return null and getPath throw.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { PICTURES.get(uri.toString()).getPath() });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(PICTURES.get(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Any method name gets the same answer: arg taken as a file path and returned as a
			// file Uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		// (nothing else is asked of it)
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	@Before
	public void phone() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** A picture in the phone's gallery; returns its content Uri. */
	private static Uri galleryPicture(byte[] png) throws Exception {
		File f = File.createTempFile("gallery", ".png");
		Files.write(f.toPath(), png);
		// Numbered by map size plus one, so with two pictures stored the next Uri ends in /3.
		Uri uri = Uri.parse("content://media/external/images/media/" + (MediaStoreStandIn.PICTURES.size() + 1));
		MediaStoreStandIn.PICTURES.put(uri.toString(), f);
		return uri;
	}

	private static File logoFile(String bid) {
		// For bid "42" the cached logo is bizimage42_s.png in bizHeadCache.
		return new File(EmatchBizUtil.bizHeadCache, "bizimage" + bid + "_s.png");
	}

	private byte[] standInLogo(String bid) {
		return Base64.getDecoder().decode(ProfileMethods.mainPhoto(backend, "BSP", bid));
	}

	/** The system cropper's answer to the crop request the screen just started. */
	private static void crop(Activity screen, Bitmap result) {
		Intent cropRequest = shadowOf(screen).getNextStartedActivity();
		// The request must use the system cropper's action, and the bitmap goes back in the "data"
		// extra.
		assertEquals("com.android.camera.action.CROP", cropRequest.getAction());
		shadowOf(screen).receiveResult(cropRequest, Activity.RESULT_OK, new Intent().putExtra("data", result));
	}

	/**
	 * The managed dialog the screen asked for with showDialog(id), as Android builds it: Robolectric's
	 * showDialog only calls onCreateDialog(int), while these screens override onCreateDialog(int, Bundle).
	 */
	private static AlertDialog managedDialog(Activity screen, int id) {
		// Waits until showDialog(id) was the latest dialog call, then builds a new dialog by
		// reflection with a null Bundle and shows it, so its list and listeners exist.
		waitFor(() -> Integer.valueOf(id).equals(shadowOf(screen).getLastShownDialogId()));
		AlertDialog dialog = ReflectionHelpers.callInstanceMethod(screen, "onCreateDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Bundle.class, null));
		dialog.show();
		return dialog;
	}

	private static void pickFromDialog(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		shadowOf(dialog).clickOnItem(item);
	}

	/** As AppTestBase.click, and the click must reach a listener. */
	protected static void click(Activity screen, String label) {
		// Searches the whole window for the label. It hides AppTestBase.click, and performClick
		// returns true only when a click listener ran.
		View v = find(screen.getWindow().getDecorView(), label);
		assertNotNull("no view shows " + label, v);
		assertTrue(v.performClick());
	}
}
