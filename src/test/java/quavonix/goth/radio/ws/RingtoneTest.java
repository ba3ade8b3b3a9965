/*
 * Drives the choice of a station row as ringtone, notification or alarm sound through the launched
 * activity under Robolectric. A test long-presses a row, picks a context menu group, answers the
 * confirm dialogs and permission screens as the system would, then checks RingtoneManager's
 * default, the saved file and SetRingtoneService's broadcasts. As the checks show, group 1 sets
 * the ringtone, 2 the notification sound and 3 the alarm. launch runs before each test: it mounts
 * external storage and records every RINGTONE_SET and ERROR broadcast in results, so the asserts
 * read the latest entry.
 */
package quavonix.goth.radio.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Every action and extra name of SetRingtoneService used here begins with this prefix.
	 */
	static final String PREFIX = "quavonix.goth.radio.ws.SetRingtoneService.";
	// Rows of the station list: the live station, two files on the server, the asset.
	static final int LIVE = 0, TRACK1 = 1, TRACK2 = 2, ASSET = 3;

	AppHost host;
	Audio536123 activity;
	/**
	 * Filled by the receiver registered in launch, in the order the broadcasts arrive.
	 */
	final List<Intent> results = new ArrayList<>();

	@Before
	public void launch() throws Exception {
		// Storage starts mounted, so saving is not refused unless a test unmounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AppHost();
		activity = host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// Broadcasts that carry the DEFAULT category still match this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
	}

	/** The entry of a group in the row's context menu as a long press builds it, or null. */
	MenuItem item(int row, int group) throws Exception {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Repeats until the row has a view holder: each try scrolls to it and runs one 100 ms
		// frame.
		AppHost.waitFor(() -> {
			list.scrollToPosition(row);
			// One frame, so the list lays the row out.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return list.findViewHolderForAdapterPosition(row) != null;
		});
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Builds the context menu the way a long press would, without a touch event. Returns null
		// when no entry has the group, as for the ringtone entry on a device without a phone.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int index = 0; index < menu.size(); index++) {
			if (menu.getItem(index).getGroupId() == group) {
				return menu.getItem(index);
			}
		}
		return null;
	}

	void choose(MenuItem item) throws Exception {
		activity.onContextItemSelected(item);
		// host.run lets the work the choice starts finish before the test checks its outcome.
		host.run();
	}

	/** Answers the latest confirm dialog with OK and returns its message. */
	String confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		// Clicks OK, then idles so the click's follow-up runs before the message is returned.
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		return message;
	}

	/** The default sound's file: in the public folder, holding the track's bytes. */
	void assertDefault(int type, String folder, byte[] sound) throws Exception {
		// Reads the DATA column of the media store row behind the default URI to get the file
		// path. The file must sit in the public folder with exactly the given bytes, and the last
		// broadcast must be RINGTONE_SET carrying that URI as a string.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		assertNotNull(uri);
		String path;
		try (Cursor cursor = host.app.getContentResolver().query(uri,
				new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			cursor.moveToFirst();
			path = cursor.getString(0);
		}
		assertEquals(new File(Environment.getExternalStorageDirectory(), folder), new File(path).getParentFile());
		assertArrayEquals(sound, Files.readAllBytes(new File(path).toPath()));
		Intent set = results.get(results.size() - 1);
		assertEquals(PREFIX + "RINGTONE_SET", set.getAction());
		assertEquals(uri.toString(), set.getStringExtra(PREFIX + "RINGTONE_URI"));
	}

	/** The system screen's switch: Settings.System.canWrite reads this app op. */
	void writeSettings(boolean allowed) {
		// MODE_ERRORED stands for a refusal and MODE_ALLOWED for a grant.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void writeSettingsScreenGrantGoesOnRefusalDropsTheRingtone() throws Exception {
		// Storage is already granted, so only the write-settings permission decides the outcome.
		shadowOf(host.app).grantPermissions(STORAGE);
		ShadowActivity screen = shadowOf(activity);
		writeSettings(false);
		// Two rounds: the first is refused and must leave no ringtone, the second is granted. The
		// settings screen returns RESULT_CANCELED in both rounds, so only the app op, set before
		// the result arrives, tells them apart.
		for (boolean granted : new boolean[] {false, true}) {
			choose(item(ASSET, 1));
			assertEquals(activity.getString(R.string.write_settings_permission_request), confirm());
			ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			writeSettings(granted);
			screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			host.run();
			if ( ! granted) {
				assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
			}
		}
		// After the granted round, the ringtone file holds the bytes of the chime asset.
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, host.app.getAssets().open("chime.wav").readAllBytes());
	}

	/** Answers the storage request as Android's permission screen does. */
	void answerStorage(int grant) throws Exception {
		ShadowActivity screen = shadowOf(activity);
		// The next screen started for a result must be the permission request for storage alone;
		// it is answered with the given result in the same extras Android uses.
		Intent request = screen.getNextStartedActivityForResult().intent;
		assertArrayEquals(new String[] {STORAGE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		screen.receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
		host.run();
	}

	@Test
	public void storageRequestGrantGoesOnDenialDropsTheNotificationSound() throws Exception {
		// No rationale: Android asks at once; the user denies.
		choose(item(TRACK1, 2));
		// The denial must leave no notification sound behind.
		answerStorage(PackageManager.PERMISSION_DENIED);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

		// The rationale first, then a grant.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		// With a rationale due, the file_save_permission_request confirm comes before the request.
		choose(item(TRACK1, 2));
		assertEquals(activity.getString(R.string.file_save_permission_request), confirm());
		// The permission is granted in the shadow before the answer arrives, so later checks by
		// the app find it held.
		shadowOf(host.app).grantPermissions(STORAGE);
		answerStorage(PackageManager.PERMISSION_GRANTED);
		// The expected bytes are read from the server, so this test needs the radio server
		// listening on localhost:8000.
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
				new URL("http://localhost:8000/files/track1.wav").openStream().readAllBytes());
	}

	@Test
	public void withBothGrantsTheDownloadedCopyBecomesTheAlarm() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Group 12 runs first; the cached file's path is then looked up in audio_cache.dat by the
		// track's URL.
		choose(item(TRACK2, 12));
		File cached = new File(AudioCacheService.getCacheMap("audio_cache.dat").getFilePath("http://localhost:8000/files/track2.wav"));
		// Other bytes than the server's show that the downloaded copy is the one used.
		byte[] sound = "RIFF-cached".getBytes();
		Files.write(cached.toPath(), sound);
		choose(item(TRACK2, 3));
		// The alarm file holds the overwritten bytes, which shows the cached copy was used rather
		// than a fresh download.
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, sound);
	}

	@Test
	public void liveStationNoStorageOrNoPhoneGiveAToast() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		// A live row can't become a sound: choosing it only shows a toast naming the notification
		// sound.
		choose(item(LIVE, 2));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());

		// Taken before the phone type becomes NONE; afterwards the menu has no ringtone entry at
		// all.
		MenuItem ringtone = item(ASSET, 1);
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(item(ASSET, 1));
		// A menu opened before the phone went away still offers it.
		choose(ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// With storage unmounted, the alarm choice only shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(item(ASSET, 3));
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		// All three refusals come from the activity itself: no broadcast arrives and results stays
		// empty.
		assertEquals(0, results.size());
	}

	@Test
	public void serviceSendsAnErrorForALiveItemNoStorageOrAnUnreadableItem() throws Exception {
		// Here the service gets intents directly through host.deliver, each with an item and
		// TYPE_ALARM. The three items are a live stream, a file the server doesn't have, and a
		// real file that fails because storage was unmounted just before.
		AudioItem live = new AudioItem("http://localhost:8000/stream", "Live", "", PlayerType.LIVE);
		AudioItem missing = new AudioItem("http://localhost:8000/files/missing.wav", "Missing", "", PlayerType.STREAM);
		AudioItem file = new AudioItem("http://localhost:8000/files/track1.wav", "File", "", PlayerType.STREAM);
		for (AudioItem item : new AudioItem[] {live, missing, file}) {
			// Storage is unmounted only for the last item, so the first two fail for their own
			// reasons.
			if (item == file) {
				ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			}
			Intent intent = new Intent(host.app, SetRingtoneService.class);
			intent.putExtra(PREFIX + "AUDIO_ITEM", item);
			intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
			host.deliver(intent);
			AppHost.idle();
			Intent error = results.get(results.size() - 1);
			assertEquals(PREFIX + "ERROR", error.getAction());
			// Each failure must broadcast ERROR with unable_to_set_sound formatted with the item's
			// title.
			assertEquals(activity.getString(R.string.unable_to_set_sound, item.trackTitle), error.getStringExtra(PREFIX + "ERROR_MESSAGE"));
		}
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		// Nothing half-made is left in the media store.
		try (Cursor cursor = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// The external audio table has no rows at all.
			assertFalse(cursor.moveToFirst());
		}
	}
}
