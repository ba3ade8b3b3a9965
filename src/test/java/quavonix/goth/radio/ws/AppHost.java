package quavonix.goth.radio.ws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of Android for the app's services under Robolectric: binds the activity to the
 * audio and cache services, and delivers every service start, running an IntentService's work on
 * the calling thread. Starts the stand-in radio server (stubs/) on localhost:8000 once.
 */
final class AppHost {
	final Application app = fresh();
	final ShadowApplication shadowApp = shadowOf(app);
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	ActivityController<Audio536123> controller;

	/**
	 * Each test is a new process: the app's static state from an earlier test is dropped, above
	 * all the local broadcast manager, whose receivers would be the earlier test's screens.
	 */
	private static Application fresh() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Audio536123_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerCache("audio_cache.dat", null);
		return RuntimeEnvironment.getApplication();
	}

	AppHost() throws Exception {
		try {
			Class.forName("RadioServer").getMethod("main", String[].class).invoke(null, (Object) new String[] { "8000" });
		} catch (java.lang.reflect.InvocationTargetException e) {
			if ( ! (e.getCause() instanceof BindException)) {
				throw e;
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("quavonix.goth.radio.ws.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Starts the launcher screen as Android would and lets its services answer. */
	Audio536123 launch(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(Audio536123.class, intent).setup();
		run();
		return controller.get();
	}

	/** Delivers the started services' intents until none is left. */
	void run() throws Exception {
		for (Intent intent; ; ) {
			idle();
			if ((intent = shadowApp.getNextStartedService()) == null) {
				return;
			}
			deliver(intent);
		}
	}

	void deliver(Intent intent) throws Exception {
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		if (intent.getAction() == null && type == AudioCacheService.class) {
			// Robolectric lists the bind as a start too; a bind never reaches onStartCommand.
			return;
		}
		if (type == AudioService.class) {
			audio.onStartCommand(intent, 0, 1);
		}
		else if (type == AudioCacheService.class) {
			cache.onStartCommand(intent, 0, 1);
		}
		else {
			Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
			Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
			service.onDestroy();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; ! condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
		}
	}
}
