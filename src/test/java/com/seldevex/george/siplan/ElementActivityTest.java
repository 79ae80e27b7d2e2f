/*
 * Runs ElementActivity under Robolectric against a device started by Hosts.Device with the given
 * settings. It opens the activity as RankActivity would and waits for the first read. The tests
 * then drive the device directly with Jsoup commands and wait, with Hosts.Until and Hosts.Run, for
 * the rows to follow: readings, APR and plan marks, toggling, group switching, reset, renaming and
 * row pictures. MediaStand answers MediaStore queries with files the test writes, so gallery and
 * camera picks can be completed. Stop destroys the activity before stopping the device.
 */
package com.seldevex.george.siplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import sipstub.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class ElementActivityTest {

	/**
	 * U2 is the eight-outlet device, opened as type 0; F2 is the SiP-F2, opened as type 1.
	 */
	private static final String U2 = "http://127.0.0.21", F2 = "http://127.0.0.20";
	private DeviceStub m_device;
	private ActivityController<ElementActivity> m_controller;

	@After
	public void Stop() {
		// Null when Open failed before the activity was built.
		if (m_controller != null) {
			m_controller.pause().stop().destroy();
		}
		m_device.Stop();
	}

	/** Opens the outlet screen as RankActivity does, once the first read is shown. */
	private ElementActivity Open(String strIP, int nType, String... settings) throws Exception {
		m_device = Hosts.Device(strIP.substring(7), settings);
		Intent intent = new Intent().putExtra("DEV_ID", "0011223344A1").putExtra("DEV_NAME", "Rack")
				.putExtra("DEV_IP", strIP).putExtra("DEV_TYPE", nType);
		m_controller = Robolectric.buildActivity(ElementActivity.class, intent).setup();
		ElementActivity activity = m_controller.get();
		// "Outlet1" as the first row's name marks that the first read has been shown.
		Hosts.Until(() -> "Outlet1".equals(Item(activity, 0).Name));
		return activity;
	}

	private static ListView List(Activity activity) {
		return (ListView) activity.findViewById(R.id.listElement);
	}

	private static ElementItem Item(Activity activity, int nPos) {
		return (ElementItem) List(activity).getItemAtPosition(nPos);
	}

	private static View Row(Activity activity, int nPos) {
		// Builds a fresh view from the adapter's current item on each call, so it reflects the
		// latest read.
		return List(activity).getAdapter().getView(nPos, null, List(activity));
	}

	private static int ImageRes(View row, int nId) {
		// Gives the resource id the row's image was set from, e.g. R.drawable.fan_on.
		return shadowOf(((ImageView) row.findViewById(nId)).getDrawable()).getCreatedFromResId();
	}

	private static String Title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void ShowsReadingsNamesAprMarksAndTheFanOfAnEightOutletDevice() throws Exception {
		// Settings are "key=value" pairs for the device; curr 2250 must show as "2.250" and humi
		// 45 as "45.0".
		ElementActivity activity = Open(U2, 0, "temp=26.5", "curr=2250", "volt=221.5", "humi=45");
		// Sets APR on outlet 2, connects a fan and switches outlet 8 directly on the device, as
		// another client would.
		Jsoup.connect(U2 + "/?WAPR=2-1-8.8.8.8").execute();
		Jsoup.connect(U2 + "/?FAN=1").execute();
		Jsoup.connect(U2 + "/?sw8=1").execute();
		// Row 7 is outlet 8, the row that shows the fan.
		Hosts.Until(() -> Item(activity, 7).IsFanConnected && Item(activity, 1).APRSta > 0 && Item(activity, 7).SwitchSta == 1);
		assertEquals("221.5", ((TextView) activity.findViewById(R.id.elem_voltage)).getText().toString());
		assertEquals("2.250", ((TextView) activity.findViewById(R.id.elem_current)).getText().toString());
		assertEquals("45.0", ((TextView) activity.findViewById(R.id.elem_humi)).getText().toString());
		assertEquals(View.VISIBLE, Row(activity, 1).findViewById(R.id.imgAPR).getVisibility());
		assertEquals(View.INVISIBLE, Row(activity, 0).findViewById(R.id.imgAPR).getVisibility());
		Jsoup.connect(U2 + "/?WAPR=2-0-8.8.8.8").execute();
		// Turning APR off must clear both the item state and the row's mark on a later read.
		Hosts.Until(() -> Item(activity, 1).APRSta == 0 && Row(activity, 1).findViewById(R.id.imgAPR).getVisibility() == View.INVISIBLE);
		assertEquals(R.drawable.fan_on, ImageRes(Row(activity, 7), R.id.imgSta));
		assertEquals("Outlet3", ((TextView) Row(activity, 2).findViewById(R.id.txtName)).getText().toString());
	}

	@Test
	public void ASipF2HasTwoOutletsWithItsPlanMarks() throws Exception {
		// kind=SiP-F2 with type 1 gives two outlet rows plus the footer.
		ElementActivity activity = Open(F2, 1, "kind=SiP-F2");
		// A plan turned on through the device marks row 1 only; the same plan with its second
		// field set to 0 clears the mark.
		Jsoup.connect(F2 + "/?Plan=1-1-1-1111111-08:30-01").execute();
		Hosts.Until(() -> Item(activity, 1).SchSta > 0);
		assertEquals(2 + 1, List(activity).getCount());
		assertEquals(View.INVISIBLE, Row(activity, 0).findViewById(R.id.imgPlan).getVisibility());
		assertEquals(View.VISIBLE, Row(activity, 1).findViewById(R.id.imgPlan).getVisibility());
		Jsoup.connect(F2 + "/?Plan=1-0-1-1111111-08:30-01").execute();
		Hosts.Until(() -> Item(activity, 1).SchSta == 0 && Row(activity, 1).findViewById(R.id.imgPlan).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void AToggleIsRefusedAfterAChangeElsewhereThenSwitchesTheOutlet() throws Exception {
		ElementActivity activity = Open(U2, 0);
		Thread.sleep(300); // lets a read in flight finish; the next one waits for the main looper
		// Outlet 2 switched elsewhere leaves the app's state behind, so the next toggle is refused
		// and sw1 stays 0.
		Jsoup.connect(U2 + "/?sw2=1").execute();
		Row(activity, 0).findViewById(R.id.imgSta).performClick();
		Hosts.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& Title().equals("Switch status change please re-flush..."));
		assertEquals("0", m_device.Get("sw1"));

		// Once a read shows the change, the same tap goes through and switches outlet 1.
		Hosts.Until(() -> Item(activity, 1).SwitchSta == 1);
		Row(activity, 0).findViewById(R.id.imgSta).performClick();
		Hosts.Until(() -> "1".equals(m_device.Get("sw1")));
		Hosts.Until(() -> Item(activity, 0).SwitchSta == 1 && ImageRes(Row(activity, 0), R.id.imgSta) == R.drawable.sw_on);

		// once a check is due again, one that can't read the device asks for a refresh instead of waiting on
		java.lang.reflect.Field checker = ElementActivity.class.getDeclaredField("mTChecker");
		checker.setAccessible(true);
		Hosts.Until(((SwStaChecker) checker.get(null))::NeedUpdateBeforeSet);
		// Kept so the wait below needs a new refusal dialog, not the earlier one.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		m_device.Stop();
		Row(activity, 1).findViewById(R.id.imgSta).performClick();
		Hosts.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != refused
				&& Title().equals("Switch status change please re-flush..."));
	}

	@Test
	public void GroupOnAndOffSwitchOnlyTheGroupAndATapDuringTheWaitIsHeldBack() throws Exception {
		ElementActivity activity = Open(U2, 0, "podelay=1");
		// Group 1 is set to outlets 2 and 3, the 1 bits of the mask; Hosts.Run then lets a read
		// bring the group in.
		Jsoup.connect(U2 + "/?WGP=1-01100000").execute();
		Hosts.Run(1500);
		// Row 8 is the footer that holds the group buttons.
		View footer = Row(activity, 8);
		footer.findViewById(R.id.btn_G1_on).performClick();
		Hosts.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Title().equals("Info."));
		assertEquals("Group 1 ON please wait 2sec.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits for the device's poding flag to become 1, and later 0 once the switching
		// ends.
		Hosts.Until(() -> "1".equals(m_device.Get("poding")));
		Hosts.Run(300);
		// A tap during the wait is answered with a toast instead of a dialog, and the switching
		// still ends with only outlets 2 and 3 on.
		footer.findViewById(R.id.btn_G1_off).performClick();
		Hosts.Until(() -> "Plug change please wait...!".equals(ShadowToast.getTextOfLatestToast()));
		Hosts.Until(() -> "0".equals(m_device.Get("poding")));
		assertEquals(Arrays.asList("0", "1", "1", "0"), Arrays.asList(m_device.Get("sw1"), m_device.Get("sw2"), m_device.Get("sw3"), m_device.Get("sw4")));

		// After two seconds the off button works again and, once confirmed, switches both group
		// outlets off.
		Hosts.Run(2000);
		footer.findViewById(R.id.btn_G1_off).performClick();
		Hosts.Until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && Title().equals("Info."));
		assertEquals("Group 1 OFF please wait 2sec.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> "0".equals(m_device.Get("sw2")) && "0".equals(m_device.Get("sw3")));
	}

	@Test
	public void ResetSendsTheCheckedOutletsBits() throws Exception {
		ElementActivity activity = Open(U2, 0, "podelay=0");
		activity.element_Reset_Plug(null);
		Hosts.Until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Outlet3", ((CheckBox) dialog.findViewById(R.id.plug3)).getText().toString());
		((CheckBox) dialog.findViewById(R.id.plug1)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.plug3)).setChecked(true);
		// With outlets 1 and 3 checked, confirming must switch 1 and 3 on and leave 2 at 0.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> "1".equals(m_device.Get("sw1")) && "1".equals(m_device.Get("sw3")));
		assertEquals("0", m_device.Get("sw2"));
	}

	@Test
	public void ARenamedOutletShowsItsNameAfterTheNextRead() throws Exception {
		ElementActivity activity = Open(U2, 0);
		List(activity).getOnItemLongClickListener().onItemLongClick(List(activity), Row(activity, 8), 8, 8);
		assertNull(ShadowPopupMenu.getLatestPopupMenu()); // the footer row has no outlet to rename
		List(activity).getOnItemLongClickListener().onItemLongClick(List(activity), Row(activity, 1), 1, 1);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.option1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Desk Lamp");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The name reaches the device as sw2O, the tag SetPinFragment also reads for outlet 2.
		Hosts.Until(() -> "Desk Lamp".equals(m_device.Get("sw2O")));
		// Overwriting locally proves the name comes back from the next read, not from the dialog.
		Item(activity, 1).Name = "stale";
		Hosts.Until(() -> "Desk Lamp".equals(Item(activity, 1).Name));
	}

	/** MediaStore as the gallery and the camera use it: each item is a file, its DATA column that file's path. */
	public static class MediaStand extends ContentProvider {
		/**
		 * Counts inserts so each gets a new numeric id; because it is static, the count carries
		 * across tests.
		 */
		private static int s_nItems = 0;

		private static File Item(Uri uri) {
			// Example: an item whose address ends in 7 maps to DCIM/7.jpeg under external storage.
			return new File(Environment.getExternalStorageDirectory(), "DCIM/" + uri.getLastPathSegment() + ".jpeg");
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Gives one row with the path as its only value, so it expects a single requested
			// column.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {Item(uri).getPath()});
			return cursor;
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			Uri item = Uri.withAppendedPath(uri, Integer.toString(++s_nItems));
			// Only the folder is made here; Shoot writes the file later.
			Item(item).getParentFile().mkdirs();
			return item;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Writes a picture nWidth pixels wide to the file of the MediaStore item at uri, as the camera does. */
	private static void Shoot(Uri uri, int nWidth) throws Exception {
		try (OutputStream out = new FileOutputStream(MediaStand.Item(uri))) {
			// A 5-pixel-tall PNG whose width tells which picture a row shows; it is saved under a
			// .jpeg name.
			Bitmap.createBitmap(nWidth, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Taps row nPos's picture, picks the gallery (or the camera) and answers as that app does. */
	private static void Choose(ElementActivity activity, int nPos, boolean bCamera, int nWidth) throws Exception {
		Row(activity, nPos).findViewById(R.id.imgDev).performClick();
		// The positive button picks the gallery and the negative button the camera.
		ShadowAlertDialog.getLatestAlertDialog().getButton(bCamera ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.Until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		if (bCamera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
			// The camera writes to the address it was given in EXTRA_OUTPUT, and its result
			// carries no data.
			Shoot((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT), nWidth);
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_PICK, request.getAction());
			// The gallery's item is made here, and its address is returned as the result's data.
			Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			Shoot(picked, nWidth);
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
		}
		// The activity must copy the picture to <device id>/<position>.jpeg under external
		// storage, and the row must also show that width.
		File copy = new File(Environment.getExternalStorageDirectory(), "0011223344A1/" + nPos + ".jpeg");
		Hosts.Until(() -> copy.isFile() && Shown(activity, nPos) == nWidth);
	}

	/** The width of the picture row nPos shows, or 0 for the placeholder. */
	private static int Shown(Activity activity, int nPos) {
		ImageView picture = (ImageView) Row(activity, nPos).findViewById(R.id.imgDev);
		return picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() : 0;
	}

	@Test
	public void APictureFromTheGalleryOrTheCameraIsCopiedUnderTheDeviceAndShownOnItsRowOnlyAtOnce() throws Exception {
		// MediaStand is registered under MediaStore's authority so the activity's queries reach
		// it.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		ElementActivity activity = Open(U2, 0);
		Choose(activity, 2, false, 7);
		// Row 1 keeps the placeholder, because the picture goes only to row 2.
		assertEquals(R.drawable.ic_launcher_siplan, ImageRes(Row(activity, 1), R.id.imgDev));
		// The second pick for row 2 must show width 9, not the first picture's 7, even though the
		// copy keeps the same path.
		Choose(activity, 2, false, 9);
		Choose(activity, 3, true, 11);
		// Row 2 still shows 9 after row 3's camera pick.
		assertEquals(9, Shown(activity, 2));
		assertEquals(R.drawable.ic_launcher_siplan, ImageRes(Row(activity, 4), R.id.imgDev));
	}
}
