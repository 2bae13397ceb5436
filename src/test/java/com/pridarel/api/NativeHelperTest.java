/*
 * Exercises the NativeHelper bridge against a running GameBaseActivity: GPS queries answered to
 * Lua, AMap location updates, device values, clipboard, vibration and settings screens, the camera
 * and gallery picker with optional crop, saving images to the media store, WAV recording and the
 * portrait web page. Calls go in as static NativeHelper methods. Answers come back as "handle:
 * text" lines read through HostSupport.nextLua, or as started activities, toasts and files checked
 * through Robolectric shadows. setUp clears HostSupport and builds a new resumed activity for each
 * test. MediaStoreProvider serves the media store authority from temp files, so the picker and
 * save tests can inspect exactly what was written.
 */
package com.pridarel.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.pridarel.HostSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private GameBaseActivity activity;

	@Before
	public void setUp() {
		HostSupport.clear();
		activity = Robolectric.buildActivity(GameBaseActivity.class, new Intent()).setup().get();
	}

	/**
	 * The GPS and network providers are switched together, matching the all-on and all-off states
	 * the tests check.
	 */
	private void setLocationOn(boolean on) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/**
	 * Builds the exact Lua chunk the GPS answers are compared with. Doubles print in Java form, so
	 * 0 becomes "0.0" and 30.5 stays "30.5".
	 */
	private static String gps(boolean enable, double lat, double lng) {
		return "return { enable=" + enable + ",latitude=" + lat + ",longitude=" + lng + "}";
	}

	@Test
	public void gpsInfoAsyncAnswersOffTimeoutThenFixThenAtOnce() throws Exception {
		setLocationOn(false);
		assertEquals(0, NativeHelper.getDeviceGpsEnable());
		NativeHelper.getDeviceGpsInfoAsync(10);
		// With location off, the answer comes at once with enable=false and zero coordinates.
		assertEquals("10: " + gps(false, 0, 0), HostSupport.nextLua(1000));

		setLocationOn(true);
		assertEquals(1, NativeHelper.getDeviceGpsEnable());
		NativeHelper.getDeviceGpsInfoAsync(11);
		// With location on but no fix, nothing arrives within 4 s, then the request times out and
		// answers with zero coordinates; the two waits put that timeout between 4 and 7 s after
		// the call.
		assertNull(HostSupport.nextLua(4000));
		assertEquals("11: " + gps(true, 0, 0), HostSupport.nextLua(3000));

		// The Lua side calls from the GL thread.
		Cocos2dxHelper.runOnGLThread(() -> {
			NativeHelper.getDeviceGpsInfoAsync(12);
			NativeHelper.getDeviceGpsInfoAsync(13);
		});
		AMapLocation fix = new AMapLocation("gps");
		fix.setLatitude(30.5);
		fix.setLongitude(114.25);
		// The listener is driven directly. A single fix answers both waiting requests, in the
		// order they were made.
		activity.mLocationListener.onLocationChanged(fix);
		assertEquals("12: " + gps(true, 30.5, 114.25), HostSupport.nextLua(2000));
		assertEquals("13: " + gps(true, 30.5, 114.25), HostSupport.nextLua(2000));

		// Once a fix is held, a new request answers at once, and getDeviceGpsInfo returns the same
		// chunk synchronously.
		NativeHelper.getDeviceGpsInfoAsync(14);
		assertEquals("14: " + gps(true, 30.5, 114.25), HostSupport.nextLua(1000));
		assertEquals(gps(true, 30.5, 114.25), NativeHelper.getDeviceGpsInfo());
	}

	/** How many answers from the AMap client reached the activity's listener. */
	private static int fixes() {
		// A log line is the only trace of a fix here, because the AMap client calls the listener
		// itself; only messages starting "Location changed" count.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameBaseActivity")) {
			n += item.msg.startsWith("Location changed") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void locationUpdatesRunTheAMapClientOnlyWithAKey() throws Exception {
		// Without the AMap key in the package metadata, no client is created, so starting updates
		// does nothing and no fix is logged.
		NativeHelper.startUpdatingLocation();
		assertNull(activity.mLocationClient);
		assertEquals(0, fixes());

		// The key is put into the package metadata and the activity is rebuilt so that the new
		// instance sees it; the instance from setUp still has no client.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("com.amap.api.v2.apikey", "test-key");
		activity = Robolectric.buildActivity(GameBaseActivity.class, new Intent()).setup().get();
		NativeHelper.startUpdatingLocation();
		// Waits until the client runs and exactly one fix has been logged, then stops the updates.
		HostSupport.idleUntil(() -> activity.mLocationClient.isStarted() && fixes() == 1, 5000);
		NativeHelper.stopUpdatingLocation();

		NativeHelper.openGpsSetting();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void deviceValuesClipboardVibrateAndSettings() throws Exception {
		// getExternalDirectory returns Object, so it is cast; the path must exist as a directory.
		String dir = (String) NativeHelper.getExternalDirectory();
		assertTrue(new File(dir).isDirectory());
		assertEquals(Build.MODEL, NativeHelper.getDeviceName());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// Only a prefix is checked: the device code starts with the telephony device id and may
		// carry more after it.
		assertTrue(NativeHelper.getDeviceCode().startsWith("860000000000001"));

		NativeHelper.copyToClipboard("invite 42");
		assertEquals("invite 42", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		NativeHelper.vibrate(300);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		// A repeat index of -1 plays the pattern once instead of looping.
		NativeHelper.vibrate(new long[] { 0, 100, 50, 100 }, -1);
		assertArrayEquals(new long[] { 0, 100, 50, 100 }, shadowOf(vibrator).getPattern());

		NativeHelper.showToast("hello");
		// The test idles the main looper until the latest toast carries the text, rather than
		// checking at once.
		HostSupport.idleUntil(() -> "hello".equals(ShadowToast.getTextOfLatestToast()), 2000);

		NativeHelper.openSettingActivity();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void installApkStartsNothingForAnInvalidFile() throws Exception {
		File notApk = File.createTempFile("update", ".apk");
		// An empty temp file is not a valid package, so no install screen is started.
		NativeHelper.installApk(notApk.getPath());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static File writePng(File file, int color) throws Exception {
		// The bitmap is 8 by 8 ARGB, filled with one color and written as lossless PNG; the picker
		// and save tests check that width of 8.
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private void giveStorageAndCamera() {
		// Registers 100000 total, free and available blocks for external storage, and a camera app
		// for ACTION_IMAGE_CAPTURE. pickerErrorPaths shows that a missing one of these gives a
		// toast instead of a capture.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	@Test
	public void cameraPhotoPathReachesLua() throws Exception {
		// The provider must be registered before the picker runs, because the capture's output Uri
		// is created through it.
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		giveStorageAndCamera();
		NativeHelper.callImagePicker("camera", 21, false);
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The platform hands the camera a media store Uri for the app's file:// one.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output id maps back to the provider's temp file, which is the photo the activity is
		// expected to report.
		File photo = store.file(output);
		// The shot is 8 wide and 4 high and is tagged as rotated 90 degrees, so a correctly
		// handled result is upright at 4 by 8.
		Bitmap shot = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// On RESULT_OK, Lua gets handle 21 with the photo path. The file has been rewritten
		// rotated, so width 8 became 4, and its orientation tag was reset to normal so that
		// viewers do not rotate it again.
		assertEquals("21: " + photo.getPath(), HostSupport.nextLua(2000));
		assertEquals(4, BitmapFactory.decodeFile(photo.getPath()).getWidth());
		assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
	}

	@Test
	public void galleryPickWithCropReturnsTheCroppedFile() throws Exception {
		// With crop=true, a picked image is not returned directly; it is first sent to the system
		// crop action.
		NativeHelper.callImagePicker("album", 22, true);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = writePng(File.createTempFile("picked", ".png"), 0xff00ff00);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		// The crop result arrives as a 240 by 240 bitmap in the "data" extra. The activity writes
		// it to a file whose name ends in temp_avatar_corp.png and sends that path.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		String line = HostSupport.nextLua(2000);
		assertTrue(line, line.startsWith("22: ") && line.endsWith("temp_avatar_corp.png"));
		// substring(4) drops the "22: " prefix, leaving the path.
		assertEquals(240, BitmapFactory.decodeFile(line.substring(4)).getWidth());
	}

	@Test
	public void pickerErrorPaths() throws Exception {
		// With no storage stats registered, the capture is refused with one toast. With stats but
		// no camera app, a different toast is shown. No activity is started in either case.
		NativeHelper.callImagePicker("camera", 23, false);
		HostSupport.idleUntil(() -> "默认存储空间已满！".equals(ShadowToast.getTextOfLatestToast()), 2000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		NativeHelper.callImagePicker("camera", 23, false);
		HostSupport.idleUntil(() -> "系统相机不可用！".equals(ShadowToast.getTextOfLatestToast()), 2000);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		NativeHelper.callImagePicker("album", 24, false);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled gallery pick sends nothing to Lua within 300 ms.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(HostSupport.nextLua(300));

		NativeHelper.callImagePicker("album", 25, false);
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// No provider answers this Uri yet, so the path lookup fails and Lua gets the handle with
		// an empty path.
		Uri unknown = Uri.parse("content://media/external/images/media/404");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(unknown));
		assertEquals("25: ", HostSupport.nextLua(2000));

		// A cancelled camera or crop leaves no picture: Lua gets "".
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		giveStorageAndCamera();
		NativeHelper.callImagePicker("camera", 26, false);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("26: ", HostSupport.nextLua(2000));
		NativeHelper.callImagePicker("album", 27, true);
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePng(File.createTempFile("picked", ".png"), 0xff00ff00))));
		// Here the crop is cancelled after a successful pick, and that also ends with an empty
		// path, unlike the cancelled gallery pick above, which sends nothing.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("27: ", HostSupport.nextLua(2000));
	}

	/** The host's media store: rows of images kept as files in a temp folder. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Index i holds the file for id i + 1. delete removes a file from disk but keeps its slot,
		 * so later ids stay valid.
		 */
		final List<File> files = new ArrayList<File>();
		/**
		 * When set, openFile fails, which the save test uses to make the store refuse a write.
		 */
		boolean full;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			try {
				files.add(File.createTempFile("media", ".jpg"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The new id is the list size after adding, so the first insert gets id 1.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// "scan_file": the file at arg joins the store.
			files.add(new File(arg));
			android.os.Bundle out = new android.os.Bundle();
			// The store Uri of the scanned file is returned under EXTRA_STREAM and is numbered the
			// same way as insert.
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size()));
			return out;
		}

		File file(Uri uri) {
			// Ids are 1-based, hence the - 1; an id past the list throws
			// IndexOutOfBoundsException.
			return files.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (full) {
				throw new FileNotFoundException("no room");
			}
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Returns one row with only the DATA column, the file path, whatever projection was
			// asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates are accepted without storing anything.
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return file(uri).delete() ? 1 : 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}

	@Test
	public void savedImageGoesIntoTheMediaStore() throws Exception {
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		File image = writePng(File.createTempFile("shot", ".png"), 0xffff0000);
		NativeHelper.saveImageToPhotosAlbum(image.getPath(), 31);
		// A successful save answers state=0, and the store's first file decodes as the
		// 8-pixel-wide PNG.
		assertEquals("31: return { state=0 }", HostSupport.nextLua(2000));
		assertEquals(8, BitmapFactory.decodeFile(store.files.get(0).getPath()).getWidth());

		// A missing source file and a store that cannot be opened both answer state=1.
		NativeHelper.saveImageToPhotosAlbum(image.getPath() + ".missing", 32);
		assertEquals("32: return { state=1 }", HostSupport.nextLua(2000));
		store.full = true;
		NativeHelper.saveImageToPhotosAlbum(image.getPath(), 33);
		assertEquals("33: return { state=1 }", HostSupport.nextLua(2000));
	}

	@Test
	public void recordingLeavesAWavFile() throws Exception {
		File wav = File.createTempFile("voice", ".wav");
		wav.delete();
		// The 200 ms sleep lets some audio be captured, so the data chunk is not empty.
		NativeHelper.startRecord(wav.getPath());
		Thread.sleep(200);
		NativeHelper.stopRecord();

		RandomAccessFile in = new RandomAccessFile(wav, "r");
		// This is the canonical little-endian 44-byte WAV header: byte 22 holds the channel count,
		// bytes 24-25 the sample rate, byte 34 the bits per sample, bytes 40-43 the data size and
		// bytes 4-7 the RIFF size. Only the low bytes are assembled, which is enough for these
		// small values; 8000 is 0x1F40 in two bytes.
		byte[] header = new byte[44];
		in.readFully(header);
		in.close();
		assertEquals("RIFF", new String(header, 0, 4));
		assertEquals("WAVE", new String(header, 8, 4));
		assertEquals(1, header[22]);
		assertEquals(8000, (header[24] & 0xff) | (header[25] & 0xff) << 8);
		assertEquals(16, header[34]);
		int dataLength = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16;
		assertTrue(dataLength > 0);
		// The file holds the header plus exactly the data, and the RIFF size leaves out the first
		// 8 bytes. For example, 3200 data bytes give a 3244-byte file with a RIFF size of 3236.
		assertEquals(44 + dataLength, wav.length());
		assertEquals(wav.length() - 8, (header[4] & 0xff) | (header[5] & 0xff) << 8 | (header[6] & 0xff) << 16);
	}

	@Test
	public void portraitWebViewShowsPageTitleAndClose() throws Exception {
		// Opening the page starts an activity, and the test builds PortraitGameWebView from that
		// intent itself.
		NativeHelper.openPortraitWebView("https://example.test/notice", "Notice");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		PortraitGameWebView page = Robolectric.buildActivity(PortraitGameWebView.class, intent).setup().get();
		View root = page.getWindow().getDecorView();
		WebView web = HostSupport.find(root, WebView.class, null);
		assertEquals("https://example.test/notice", shadowOf(web).getLastLoadedUrl());
		assertNotNull(HostSupport.find(root, TextView.class, "Notice"));

		// The page registers an object named webviewController for its JavaScript. The test calls
		// refreshWebViewHeader on it by reflection, as page script would, with a new title and the
		// other arguments empty.
		Object controller = shadowOf(web).getJavascriptInterface("webviewController");
		shadowOf(web).setCanGoBack(true);
		controller.getClass().getMethod("refreshWebViewHeader", String.class, String.class, String.class)
				.invoke(controller, "Rules", "", "");
		// The header is updated through the main looper, so the looper is idled before checking.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(HostSupport.find(root, TextView.class, "Rules"));
		// canGoBack was set to true, so the label shown for going back must be visible.
		assertEquals(View.VISIBLE, HostSupport.find(root, TextView.class, "< 返回   ").getVisibility());

		// Clicking this label finishes the page.
		HostSupport.find(root, TextView.class, "关闭").performClick();
		assertTrue(page.isFinishing());
	}
}
