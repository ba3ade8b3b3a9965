/*
 * Keeps an in-memory map from audio URIs to cached files, starts separate worker services to
 * download, load and save that map, and turns their local broadcasts into the service's own
 * AudioCache broadcasts. onStartCommand sends each action to saveFile, loadFile, queueDownload or
 * deleteCachedFile. Four receivers registered in onCreate handle results from FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Shared state ties these together:
 * cacheMap and the static caches registry keyed by cache filename, savingFilename and
 * loadingFilename guarding jobs in flight, pendingDownloads and activeDownloads counting downloads
 * that hold the foreground notification, and the lastChangeTime/lastSaveTime pair that decides
 * whether a save is needed.
 */
package quavonix.goth.radio.ws;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Owns one current AudioCacheMap, named by currentFilename, and also reaches other maps through
 * the static registry when a loaded or downloaded result belongs to a different cache file.
 */
public class AudioCacheService extends Service implements CacheLoadTask {


/**
 * Registry of maps keyed by cache filename. registerCache creates it lazily as a
 * ConcurrentHashMap. startSaver registers the map under its filename before passing only that name
 * to AudioCacheSaver, so the map can then be found through getCacheMap.
 */
private static Map<String, AudioCacheMap> caches;
/**
 * Name of the cache file whose save is in flight, or "" when there is none. startSaver skips a
 * second save of the same name, and the saver receiver acts only on results carrying this name.
 */
private String                            savingFilename;
/**
 * Name of the cache file whose load is in flight, or "" when there is none. loadFile skips a
 * repeat of the same name, and loader results for other names are ignored.
 */
private String                            loadingFilename;


//========== Instance ==========


private AudioCacheSaverReceiver  saverReceiver;
private AudioCacheLoaderReceiver loaderReceiver;
private AudioCacheUpdaterReceiver updaterReceiver;
private FileDownloaderReceiver   downloaderReceiver;
/**
 * Name under which cacheMap is registered and saved; "" until setCurrentFile runs. It is the
 * default filename for SAVE_CACHE and LOAD_CACHE and travels with each download, so results can be
 * matched to the current cache.
 */
String                   currentFilename = "";
/**
 * A load waiting for the current save to end. The saver receiver calls loadFile with it after
 * SAVED, CANCELLED or ERROR. It is cleared once that name is loaded.
 */
private String                           nextFilename    = "";
/**
 * Local broadcaster used both to send AudioCache broadcasts and to receive worker results. It is
 * only set in onCreate, so every broadcast helper depends on onCreate having run.
 */
android.support.v4.content.LocalBroadcastManager broadcaster;
/**
 * Optional outside listener; itemListener forwards each status change to it after broadcasting.
 */
private CacheLoadTask.ItemListener                        listener;
private NotificationCompat.Builder notificationBuilder;
private NotificationManager        notificationManager;
/**
 * Downloads started by queueDownload that have not yet reported a result. The foreground
 * notification stays up while this is above zero. Each decrement clamps it at 0.
 */
private int                        activeDownloads;
/**
 * URIs queued or reported as DOWNLOADING. It is reset to null whenever it empties, so isPending
 * needs only a null check plus contains. Being a set, a URI added twice is held once.
 */
private Set<String>                pendingDownloads;
/**
 * Example: a change at t=1000 and a save starting at t=1200 set saveStartTime=1200. A further
 * change at t=1300 is followed by SAVED, which sets lastSaveTime=1200. isChanged then sees 1300 >
 * 1200 and the next saveIfChanged saves again.
 */
private long                       lastChangeTime;
private long                       lastSaveTime;
private long                       saveStartTime;
/**
 * Turns file deletions reported by the map into a DELETED broadcast on success, or an ERROR
 * broadcast with a localized message naming the path on failure.
 */
private AudioCacheMap.MapListener mapListener
	= new AudioCacheMap.MapListener() {
	@Override
	public final void onFileDeleted(String fromUri, String path, boolean success) {
		if (success) {
			broadcastDeleted(fromUri, path);
		} else {
			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	}
};
/**
 * Starts with a map wired to mapListener. onCreate replaces it if it is missing or the shared
 * EMPTY map, then attaches itemListener.
 */
AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
private ItemListener itemListener = new ItemListener() {
	@Override
	public final void onStatusChanged(String fromUri, CacheItem.Status newStatus) {
		// Every status change stamps lastChangeTime. isChanged compares it with lastSaveTime,
		// which is set to the save's start only when the saver reports SAVED.
		lastChangeTime = System.currentTimeMillis();
		
		// The status goes out as its enum name string, together with the URI under the FILE extra.
		android.content.Intent updateIntent = new android.content.Intent();
		updateIntent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.STATUS_CHANGE");
		updateIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra("quavonix.goth.radio.ws.extra.STATUS", newStatus.name());
		updateIntent.putExtra("quavonix.goth.radio.ws.extra.FILE", fromUri);
		broadcaster.sendBroadcast(updateIntent);
		
		if (AudioCacheService.this.listener != null) {
			AudioCacheService.this.listener.onStatusChanged(fromUri, newStatus);
		}
	}
};


//========== Static ==========


public static void registerCache(String cacheName, AudioCacheMap cache) {
	// A null or empty name is ignored. A null cache removes the entry, so callers can unregister a
	// map with registerCache(name, null).
	if ((cacheName == null) || (cacheName.length() <= 0)) return;
	
	if (AudioCacheService.caches == null) {
		AudioCacheService.caches
			= new java.util.concurrent.ConcurrentHashMap<String, AudioCacheMap>();
	}
	
	if (AudioCacheService.caches != null) {
		if (cache != null) {
			AudioCacheService.caches.put(cacheName, cache);
		} else {
			AudioCacheService.caches.remove(cacheName);
		}
	}
}

/**
 * Reads the flag that markNotFound writes under "notfound_" plus the URI in the private
 * "AudioCacheService" preferences. fromUri must not be null. An empty URI returns false without
 * reading preferences.
 */
static boolean isNotFound(android.content.Context context, String fromUri) {
	boolean notFound = false;
	if (fromUri.length() > 0) {
		android.content.SharedPreferences prefs
			= context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
		if (prefs != null) notFound = prefs.getBoolean("notfound_" + fromUri, false);
	}
	return notFound;
}


//========== Instance ==========


@Override
public android.os.IBinder onBind(android.content.Intent intent) {
	// Bound clients get a LocalBinder holding this service, so callers in the same process can
	// call its public methods directly.
	return new LocalBinder<>(this);
}

@Override
public void onCreate() {
	super.onCreate();
	
	// Must be set before the receivers below are registered, because registration goes through it.
	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	
	notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	// Notification channels exist only from Android O. The id "audio_cache" matches the one used
	// by getNotificationBuilder. Low importance, no badge, lights or vibration, and hidden on the
	// lock screen keep download progress quiet.
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		android.app.NotificationChannel channel = new android.app.NotificationChannel(
			"audio_cache"
			, getString(R.string.audio_manager_notification_channel)
			, android.app.NotificationManager.IMPORTANCE_LOW
		);
		channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
		channel.setShowBadge(false); // Don't show Notification badge on app's launcher icon
		channel.enableLights(false);
		channel.enableVibration(false);
		
		notificationManager.createNotificationChannel(channel);
	}
	
	// The shared EMPTY map is never used as the live map, because items are written into cacheMap.
	if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
		cacheMap = new AudioCacheMap(mapListener);
	}
	// Status changes in the map now reach itemListener, which stamps lastChangeTime and broadcasts
	// them.
	cacheMap.itemListener = itemListener;
	
	// Each receiver is registered only if not already present, and onDestroy unregisters it and
	// nulls the field, so a registration is never doubled.
	if (downloaderReceiver == null) {
		android.content.IntentFilter filter
			= new android.content.IntentFilter("quavonix.goth.radio.ws.FileDownloader.broadcast.DOWNLOADED");
		filter.addAction("quavonix.goth.radio.ws.FileDownloader.broadcast.DOWNLOADING");
		filter.addAction("quavonix.goth.radio.ws.FileDownloader.broadcast.PROGRESS");
		filter.addAction("quavonix.goth.radio.ws.FileDownloader.broadcast.CANCELLED");
		filter.addAction("quavonix.goth.radio.ws.FileDownloader.broadcast.ERROR");
		filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		
		downloaderReceiver = new FileDownloaderReceiver();
		if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
	}

	if (saverReceiver == null) {
		android.content.IntentFilter filter
			= new android.content.IntentFilter("quavonix.goth.radio.ws.AudioCacheSaver.broadcast.SAVED");
		filter.addAction("quavonix.goth.radio.ws.AudioCacheSaver.broadcast.CANCELLED");
		filter.addAction("quavonix.goth.radio.ws.AudioCacheSaver.broadcast.ERROR");
		filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		
		saverReceiver = new AudioCacheSaverReceiver();
		if (saverReceiver != null) {
			broadcaster.registerReceiver(saverReceiver, filter);
			// No save can be in flight for this receiver yet, so the guard starts empty.
			savingFilename = "";
		}
	}

	if (loaderReceiver == null) {
		android.content.IntentFilter filter
			= new android.content.IntentFilter("quavonix.goth.radio.ws.AudioCacheLoader.broadcast.LOADED");
		filter.addAction("quavonix.goth.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		filter.addAction("quavonix.goth.radio.ws.AudioCacheLoader.broadcast.CANCELLED");
		filter.addAction("quavonix.goth.radio.ws.AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		
		loaderReceiver = new AudioCacheLoaderReceiver();
		if (loaderReceiver != null) {
			broadcaster.registerReceiver(loaderReceiver, filter);
			// Same for loads: startSaver and loadFile compare against these fields, so they must
			// start as "".
			loadingFilename = "";
		}
	}

	if (updaterReceiver == null) {
		android.content.IntentFilter filter
			= new android.content.IntentFilter("quavonix.goth.radio.ws.AudioCacheUpdater.broadcast.SAVED");
		filter.addAction("quavonix.goth.radio.ws.AudioCacheUpdater.broadcast.CANCELLED");
		filter.addAction("quavonix.goth.radio.ws.AudioCacheUpdater.broadcast.ERROR");
		filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		
		updaterReceiver = new AudioCacheUpdaterReceiver();
		if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, filter);
	}
}

@Override
public void onDestroy() {
	// Receivers are removed first, so results arriving after this point never touch a service that
	// is shutting down.
	if (downloaderReceiver != null) {
		broadcaster.unregisterReceiver(downloaderReceiver);
		downloaderReceiver = null;
	}

	if (saverReceiver != null) {
		broadcaster.unregisterReceiver(saverReceiver);
		saverReceiver = null;
		savingFilename = "";
	}

	if (loaderReceiver != null) {
		broadcaster.unregisterReceiver(loaderReceiver);
		loaderReceiver = null;
		loadingFilename = "";
	}

	if (updaterReceiver != null) {
		broadcaster.unregisterReceiver(updaterReceiver);
		updaterReceiver = null;
	}
	
	// Runs before cacheMap is cleared, because startSaver registers and saves the current map
	// under currentFilename. Its SAVED result is no longer received by this instance.
	saveIfChanged();
	
	// The map may still sit in the static registry, so its listeners are detached to stop it
	// calling into this destroyed service.
	if (cacheMap != null) {
		cacheMap.itemListener = null;
		cacheMap.mapListener = null;
	}
	cacheMap = null;
	
	super.onDestroy();
}

@Override
public void onLowMemory() {
	super.onLowMemory();
}

@Override
public int onStartCommand(android.content.Intent intent, int flags, int startId) {
	// The intent and its action are used without a null check. START and SET_ITEM only start the
	// service and do nothing else here.
	String action = intent.getAction();
	
	if (action.equals("quavonix.goth.radio.ws.AudioCache.action.START")) {
		// nothing to do
	} else if (action.equals("quavonix.goth.radio.ws.AudioCache.action.SAVE_CACHE")) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		// An empty or missing FILENAME falls back to currentFilename when there is one. Otherwise
		// the empty name reaches startSaver, which ignores it.
		if (((filename == null) || (filename.length() == 0))
			&& (currentFilename != null) && (currentFilename.length() > 0)) {
			filename = currentFilename;
		}
		// With ONLY_IF_CHANGED set, a save runs only if a status change happened after the last
		// completed save started.
		if (!intent.getBooleanExtra("quavonix.goth.radio.ws.extra.ONLY_IF_CHANGED", false)
			|| isChanged()) {
			saveFile(filename);
		}
	} else if (action.equals("quavonix.goth.radio.ws.AudioCache.action.LOAD_CACHE")) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		if (((filename == null) || (filename.length() == 0))
			&& (currentFilename != null) && (currentFilename.length() > 0)) {
			filename = currentFilename;
		}
		// Uses the same fallback as SAVE_CACHE; loadFile ignores an empty name.
		loadFile(filename);
	} else if (action.equals("quavonix.goth.radio.ws.AudioCache.action.SET_ITEM")) {
		// nothing to do
	} else if (action.equals("quavonix.goth.radio.ws.AudioCache.action.DOWNLOAD")) {
		String fromUri = intent.getStringExtra("quavonix.goth.radio.ws.extra.FROM_URI");
		boolean autoplay = intent.getBooleanExtra("quavonix.goth.radio.ws.extra.AUTOPLAY", false);
		PendingIntent autoplayIntent
			= intent.getParcelableExtra("quavonix.goth.radio.ws.extra.AUTOPLAY_INTENT"); 
		// OVERWRITE defaults to false, so an already cached file with an existing file on disk is
		// reported rather than downloaded again.
		queueDownload(
			fromUri
			, intent.getBooleanExtra("quavonix.goth.radio.ws.extra.OVERWRITE", false)
			, autoplay
			, autoplayIntent
		);
	} else if (action.equals("quavonix.goth.radio.ws.AudioCache.action.DELETE")) {
		deleteCachedFile(intent.getStringExtra("quavonix.goth.radio.ws.extra.FROM_URI"));
	}
	
	// START_NOT_STICKY means the system does not recreate the service after killing it unless new
	// start intents are pending.
	return android.app.Service.START_NOT_STICKY;
}

@Override
public void onTaskRemoved(android.content.Intent rootIntent) {
	super.onTaskRemoved(rootIntent);
}

@Override
public boolean onUnbind(android.content.Intent intent) {
	// Returning true makes the system call onRebind when clients bind again later.
	return true;
}


/**
 * Starts a save of the current map only when isChanged reports an unsaved status change.
 */
private void saveIfChanged() {
	if (isChanged()) {
		startSaver(currentFilename, cacheMap);
	}
}

/**
 * Ignores an empty filename or a null map. Starting a different filename while another save runs
 * replaces savingFilename, so the earlier save's result is then ignored by the saver receiver.
 */
private void startSaver(String filename, AudioCacheMap cacheMap) {
	if ((filename == null) || (filename.length() <= 0)) return;
	if (cacheMap == null) return;
	
	if (filename.equals(savingFilename)) return;
	
	android.content.Intent intent
		= new android.content.Intent(this, AudioCacheSaver.class);
	// The saver receives only the name, so the map has to be registered under it first.
	registerCache(filename, cacheMap);
	
	intent.putExtra("quavonix.goth.radio.ws.extra.FILENAME", filename);
	
	savingFilename = filename;
	// Recorded now rather than on completion, so changes made during the save still count as
	// unsaved afterwards.
	saveStartTime = System.currentTimeMillis();
	// ContextCompat uses startForegroundService on Android O and later, and plain startService
	// before that.
	android.support.v4.content.ContextCompat.startForegroundService(this, intent);
}

/**
 * Returns null for a null or empty name, before any registry exists, or when nothing is registered
 * under the name.
 */
public static AudioCacheMap getCacheMap(String cacheName) {
	if ((cacheName != null) && (cacheName.length() > 0)) {
		if (caches != null) return caches.get(cacheName);
	}
	
	return null;
}

/**
 * apply writes asynchronously. The flag is only ever set to true here; nothing shown clears it.
 */
private static void markNotFound(android.content.Context context, String fromUri) {
	if ((fromUri != null) && (fromUri.length() > 0)) {
		android.content.SharedPreferences prefs
			= context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + fromUri, true);
				editor.apply();
			}
		}
	}
}

/**
 * True only when a status change is newer than the start time of the last save that ended in
 * SAVED. Both fields start at 0, so a fresh service reports no change.
 */
private boolean isChanged() {
	return lastChangeTime > lastSaveTime;
}

/**
 * Built once and reused, so each PROGRESS update only changes text and progress on the same
 * builder. setOnlyAlertOnce keeps those updates from alerting again.
 */
private NotificationCompat.Builder getNotificationBuilder() {
	if (notificationBuilder == null) {
		
		notificationBuilder = new NotificationCompat.Builder(
			getApplicationContext()
			, "audio_cache"
		).setContentTitle(getString(R.string.status_downloading))
		.setCategory(NotificationCompat.CATEGORY_SERVICE)
		.setSmallIcon(android.R.drawable.stat_sys_download)
		.setTicker("")
		.setOnlyAlertOnce(true)
		.setOngoing(true)
		.setShowWhen(false);
		
	}
	return notificationBuilder;
}

/**
 * Creates the set on first use because the release code nulls it whenever it empties.
 */
private void trackPending(String fromUri) {
	if (pendingDownloads == null) {
		pendingDownloads = new android.support.v4.util.ArraySet<String>();
	}
	pendingDownloads.add(fromUri);
}


/**
 * A generic error: FILE is empty and there is no ERROR_MESSAGE extra.
 */
final void broadcastError() {
	android.content.Intent intent = new android.content.Intent();
	intent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.ERROR");
	intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	intent.putExtra("quavonix.goth.radio.ws.extra.FILE", "");
	broadcaster.sendBroadcast(intent);
}

final void saveFile(String filename) {
	// Saves the current map under the given name; startSaver's guards apply.
	startSaver(filename, cacheMap);
}

final void broadcastDownloaded(String fromUri, String toPath) {
	Intent intent = new Intent();
	intent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.DOWNLOADED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", fromUri);
	intent.putExtra("quavonix.goth.radio.ws.extra.TO_PATH", toPath);
	broadcaster.sendBroadcast(intent);
}

final void broadcastLoaded(String filename) {
	android.content.Intent intent = new android.content.Intent();
	intent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.LOADED");
	intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	intent.putExtra("quavonix.goth.radio.ws.extra.FILENAME", filename);
	broadcaster.sendBroadcast(intent);
}

final void broadcastCancelled(String filename) {
	android.content.Intent intent = new android.content.Intent();
	intent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.CANCELLED");
	intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	intent.putExtra("quavonix.goth.radio.ws.extra.FILENAME", filename);
	broadcaster.sendBroadcast(intent);
}

/**
 * If no map is registered under filename, a fresh empty map replaces the current one, is
 * registered, and a load is started to fill it; the old map's entries are not carried over.
 * Otherwise the registered map is adopted. Example: current map A, map B registered under "x",
 * autoLoad true: B.mergeFrom(A), then cacheMap becomes B.
 */
final void setCurrentFile(String filename, boolean autoLoad) {
	AudioCacheMap map = getCacheMap(filename);
	if (map == null) {
		cacheMap = new AudioCacheMap(mapListener);
		cacheMap.itemListener = itemListener;
		registerCache(filename, cacheMap);
		loadFile(filename);
	} else {
		// Rebinding both listeners makes events from the adopted map reach this service.
		map.mapListener = mapListener;
		map.itemListener = itemListener;
		if (autoLoad && (cacheMap != null) && (map != cacheMap)) {
			map.mergeFrom(cacheMap);
		}
		
		cacheMap = map;
	}
	
	// Set last in both branches, so loadFile above runs while currentFilename still names the
	// previous file.
	currentFilename = filename;
}

final void broadcastDeleted(String fromUri, String toPath) {
	Intent intent = new Intent();
	intent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.DELETED");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", fromUri);
	intent.putExtra("quavonix.goth.radio.ws.extra.TO_PATH", toPath);
	broadcaster.sendBroadcast(intent);
}

final void broadcastErrorMessage(String fromUri, String message) {
	
	android.content.Intent intent = new android.content.Intent();
	intent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.ERROR");
	intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	intent.putExtra("quavonix.goth.radio.ws.extra.ERROR_MESSAGE", message);
	intent.putExtra("quavonix.goth.radio.ws.extra.FILE", fromUri);
	broadcaster.sendBroadcast(intent);
	
}

/**
 * Returns true when the URI is already pending, when it is already cached with its file on disk
 * (ALREADY_IN_CACHE is broadcast and autoplay fired), or when a download was started. Returns
 * false with no map, an empty URI, or no network. A cached entry whose file is missing falls
 * through to a fresh download.
 */
public final boolean queueDownload(
	String     fromUri
	, boolean  overwrite
	, boolean  autoplay
	, PendingIntent autoplayIntent
) {
	// isPending tolerates a null URI, so this check can come before the null guard below.
	if (isPending(fromUri)) return true;
	
	if ((cacheMap != null)
		&& (fromUri != null) && (fromUri.length() > 0)) {
		
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String toPath = cacheMap.getFilePath(fromUri);
			if ((new File(toPath)).exists()) {
				cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
				Intent intent = new Intent();
				intent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", fromUri);
				intent.putExtra("quavonix.goth.radio.ws.extra.TO_PATH", toPath);
				broadcaster.sendBroadcast(intent);
				if (autoplay && (autoplayIntent != null)) {
					try {
						// A PendingIntent cancelled by its owner is skipped silently, so autoplay
						// just does not happen.
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException e) {}
				}
				return true;
			}
		}
		
		if (NetworkUtils.isConnected()) {
			Notification notification = getNotificationBuilder().setContentText("").build();
			// Counted before startForeground so every started download matches exactly one
			// decrement when its result arrives.
			++activeDownloads;
			
			// The service goes foreground before the download starts, and only for a download
			// that starts, since only its result gives the slot back. PROGRESS updates reuse this
			// notification id, so they replace this notification instead of adding new ones.
			startForeground(R.id.audio_download_notification, notification);
			
			// A new filename is generated and stored before getFilePath is read below, so TO_PATH
			// points at the new file rather than any earlier one.
			cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
			File dir = new File(cacheMap.getDirectory());
			// Creates the cache directory, and any missing parents, before the downloader writes
			// into it.
			dir.mkdirs();
			String newFilename = cacheMap.generateFilename(fromUri);
			cacheMap.setFilename(fromUri, newFilename);
			
			android.content.Intent intent
				= new android.content.Intent(this, FileDownloader.class);
			intent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", fromUri);
			intent.putExtra("quavonix.goth.radio.ws.extra.TO_PATH", cacheMap.getFilePath(fromUri));
			intent.putExtra("quavonix.goth.radio.ws.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("quavonix.goth.radio.ws.extra.AUTOPLAY", autoplay);
			// The downloader echoes this back, and the receiver compares it with currentFilename
			// to decide whether the result belongs to the current cache.
			intent.putExtra("quavonix.goth.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("quavonix.goth.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("quavonix.goth.radio.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("quavonix.goth.radio.ws.extra.OVERWRITE", false);
			
			// Lists text/html as a response type the downloader should not accept for an audio
			// request.
			ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			
			intent.putStringArrayListExtra(
				"quavonix.goth.radio.ws.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			
			startService(intent);
			// Tracked only after the download starts, so a URI is pending only while a downloader
			// result is expected.
			trackPending(fromUri);
			return true;
		}
	}
	
	return false;
}
final void loadFile(String filename) {
	// An empty name or a load already in flight for the same name is ignored, so repeated
	// LOAD_CACHE requests start only one loader.
	if ((filename == null) || (filename.length() <= 0)) return;
	if (filename.equals(loadingFilename)) return;
	
	android.content.Intent intent
		= new android.content.Intent(this, AudioCacheLoader.class);
	
	intent.putExtra("quavonix.goth.radio.ws.extra.FILENAME", filename);
	
	loadingFilename = filename;
	startService(intent);
	// A queued next load for this same name is now satisfied, so the saver receiver will not start
	// it again.
	if (filename.equals(nextFilename)) nextFilename = "";
}

/**
 * Handles downloader results. Results for the current cache are always applied. Results for
 * another cache file are applied to the current map only if it tracks the URI, and DOWNLOADED also
 * forwards them to AudioCacheUpdater.
 */
public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

@Override
public void onReceive(android.content.Context context, android.content.Intent intent) {
	String action = intent.getAction();
	
	String cacheFilename = intent.getStringExtra("quavonix.goth.radio.ws.extra.AUDIO_CACHE_FILENAME");
	// A null AUDIO_CACHE_FILENAME counts as not the current cache.
	boolean mainCache = ((cacheFilename != null) && cacheFilename.equals(currentFilename));
	
	if ("quavonix.goth.radio.ws.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		String fromUri = intent.getStringExtra("quavonix.goth.radio.ws.extra.FROM_URI");
		if ((fromUri != null) && (fromUri.length() > 0)) {
			// A download for another cache file is shown here only if the current map also tracks
			// the URI.
			if (!mainCache && !cacheMap.isTracked(fromUri)) return;
			String toPath = intent.getStringExtra("quavonix.goth.radio.ws.extra.TO_PATH");
			cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
			// Marks the URI pending even when this service did not start the download. It does not
			// change activeDownloads.
			trackPending(fromUri);
			
			android.content.Intent updateIntent = new android.content.Intent();
			updateIntent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.DOWNLOADING");
			updateIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updateIntent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", fromUri);
			updateIntent.putExtra("quavonix.goth.radio.ws.extra.TO_PATH", toPath);
			broadcaster.sendBroadcast(updateIntent);
			
		}
	}
	
	if ("quavonix.goth.radio.ws.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		String fromUri = intent.getStringExtra("quavonix.goth.radio.ws.extra.FROM_URI");
		if ((fromUri == null) || (fromUri.length() <= 0)) return;
		
		// The current map is updated only when the result belongs to it or it tracks the URI. The
		// forwarding below runs independently, for any result from another cache file.
		if (mainCache || cacheMap.isTracked(fromUri)) {
			
			String toPath = intent.getStringExtra("quavonix.goth.radio.ws.extra.TO_PATH");
			// Pinned marks a finished download, and deleteCachedFile clears it again.
			cacheMap.setPinned(fromUri, true);
			cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
			if (intent.getBooleanExtra("quavonix.goth.radio.ws.extra.AUTOPLAY", false)) {
				PendingIntent autoplayIntent
					= intent.getParcelableExtra("quavonix.goth.radio.ws.extra.AUTOPLAY_INTENT"); 
				if (autoplayIntent != null) {
					try {
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException e) {}
				}
			}
			
			// Read before the URI is removed from the pending set, because removing it would make
			// isPending false. Example: activeDownloads=2; two DOWNLOADED results drop it to 1 and
			// then 0, and only the second triggers saveIfChanged and stopForeground.
			boolean dec = mainCache || isPending(fromUri);
			if (pendingDownloads != null) {
				pendingDownloads.remove(fromUri);
				if (pendingDownloads.isEmpty()) {
					pendingDownloads = null;
				}
			}
				 
			AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
				 
			if (dec) {
				AudioCacheService.this.activeDownloads--;
				if (AudioCacheService.this.activeDownloads <= 0) {
					AudioCacheService.this.activeDownloads = 0;
					AudioCacheService.this.saveIfChanged();
					stopForeground(true);
				}
			}
		}
		
		// The downloaded file belongs to another cache file, so AudioCacheUpdater is asked to
		// record KEY and PATH in that file. Its result comes back to AudioCacheUpdaterReceiver.
		if (!mainCache) {
			String toPath = intent.getStringExtra("quavonix.goth.radio.ws.extra.TO_PATH");
			
			// All three values are needed to update the other cache file; if any is missing,
			// nothing is forwarded.
			if ((cacheFilename == null) || (cacheFilename.isEmpty())
				|| (fromUri == null) || (fromUri.isEmpty())
				|| (toPath == null) || (toPath.isEmpty())) return;
			
			android.content.Intent updateIntent
				=  new android.content.Intent(
					"quavonix.goth.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED"
					, null
					, getApplicationContext()
					, AudioCacheUpdater.class
				);
			// Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, so they
			// travel on to the updater.
			if (intent != null) updateIntent.putExtras(intent.getExtras());
			
			updateIntent.putExtra("quavonix.goth.radio.ws.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			updateIntent.putExtra("quavonix.goth.radio.ws.extra.KEY", fromUri);
			updateIntent.putExtra("quavonix.goth.radio.ws.extra.PATH", toPath);
			
			android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.FileDownloader.broadcast.PROGRESS".equals(action)) {
		String fromUri = intent.getStringExtra("quavonix.goth.radio.ws.extra.FROM_URI");
		if ((fromUri != null) && (fromUri.length() > 0)) {
			if (!mainCache && !cacheMap.isTracked(fromUri)) return;
			
			long downloadProgress = intent.getLongExtra("quavonix.goth.radio.ws.extra.PROGRESS_BYTES", 0);
			long downloadTotal    = intent.getLongExtra("quavonix.goth.radio.ws.extra.TOTAL_BYTES",    0);
			String toPath = intent.getStringExtra("quavonix.goth.radio.ws.extra.TO_PATH");
			// Only the last path segment is shown. Example: "/data/cache/a1.mp3" gives "a1.mp3";
			// backslashes are tried only when the path has no '/'.
			String filename = "";
			if (toPath != null) {
				filename = toPath;
				int lastSlash = filename.lastIndexOf('/');
				if (lastSlash < 0) lastSlash = filename.lastIndexOf('\\');
				if (lastSlash >= 0) filename = filename.substring(lastSlash + 1);
			}
			
			Notification notification
				= getNotificationBuilder()
					.setContentText(filename)
					.setProgress((int) downloadTotal, (int) downloadProgress, false)
					.build();
			
			// Uses the same id as startForeground, so this replaces the foreground notification
			// instead of adding a second one.
			notificationManager.notify(R.id.audio_download_notification, notification);
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.FileDownloader.broadcast.CANCELLED".equals(action)) {
		String fromUri = intent.getStringExtra("quavonix.goth.radio.ws.extra.FROM_URI");
		if ((fromUri != null) && (fromUri.length() > 0)) {
			if (!mainCache && !cacheMap.isTracked(fromUri)) return;
			
			// The item is marked CANCELLED even if this service never counted the download. Only
			// counted ones release a slot below.
			cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
			
			if (mainCache || isPending(fromUri)) {
				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				
				--activeDownloads;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.FileDownloader.broadcast.ERROR".equals(action)) {
		String fromUri = intent.getStringExtra("quavonix.goth.radio.ws.extra.FROM_URI");
		if ((fromUri != null) && (fromUri.length() > 0)) {
			if (!mainCache && !cacheMap.isTracked(fromUri)) return;
			
			cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
			
			String errorMessage = intent.getStringExtra("quavonix.goth.radio.ws.extra.ERROR_MESSAGE");
			// Passes on the downloader's message when there is one; otherwise sends the generic
			// error with an empty FILE.
			if ((errorMessage != null) && (errorMessage.length() > 0)) {
				android.content.Intent updateIntent = new android.content.Intent();
				updateIntent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.ERROR");
				updateIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				updateIntent.putExtra("quavonix.goth.radio.ws.extra.ERROR_MESSAGE", errorMessage);
				updateIntent.putExtra("quavonix.goth.radio.ws.extra.FILE", fromUri);
				broadcaster.sendBroadcast(updateIntent);
			} else {
				broadcastError();
			}
			
			// Releases the pending entry and the foreground slot the same way as DOWNLOADED, so a
			// failed download still lets the notification go away.
			if (mainCache || isPending(fromUri)) {
				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				--activeDownloads;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
		
		return;
	}
}

}//FileDownloaderReceiver()

/**
 * Handles loader results. Results with MERGE_AND_DELETE fold another cache file into the current
 * one. The others finish a load of the current file or report its cancellation or failure.
 */
public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

@Override
public void onReceive(android.content.Context context, android.content.Intent intent) {
	String action = intent.getAction();
	
	if ("quavonix.goth.radio.ws.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		if ((filename != null) && (filename.length() > 0)) {
			// Merge path: the map registered under the loaded name absorbs the current map and
			// becomes current. It is registered under currentFilename, so it is saved under that
			// name. The loaded file is then deleted, flagged not found and dropped from the
			// registry. currentFilename itself does not change.
			if (intent.getBooleanExtra("quavonix.goth.radio.ws.extra.MERGE_AND_DELETE", false)) {
				boolean merged = false;
				if ((filename.length() > 0) && !filename.equals(currentFilename)) {
					AudioCacheMap map = getCacheMap(filename);
					if (map != null) {
						map.mapListener = mapListener;
						map.itemListener = itemListener;
						
						if ((map != cacheMap) && (cacheMap != null)) {
							map.mergeFrom(cacheMap);
						}
						
						cacheMap = map;
						registerCache(currentFilename, cacheMap);
						
						File file = AudioCacheService.this.getFileStreamPath(filename);
						String path = file.getAbsolutePath();
						if (file.exists()) {
							// Deletion runs in the background, and its result is ignored.
							new DeleteFileTask(new DeleteFileTask.Callback() {
								@Override
								public void onDeleted(boolean success) {
								}
							}).execute(path);
						}
						
						// Flags the merged file so isNotFound reports it from now on.
						markNotFound(AudioCacheService.this, filename);
						if (caches != null) caches.remove(filename);
						
						merged = true;
					}
				}
				
				if (merged) {
					// Stamped so a later saveIfChanged writes the merged map under
					// currentFilename.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
				}
				
				return;
			}
			
			// Only a load of the current file is applied. setCurrentFile with autoLoad adopts the
			// loaded map and merges the entries already in memory into it.
			if (filename.equals(currentFilename)) {
				setCurrentFile(filename, true);
				if (filename.equals(nextFilename)) nextFilename = "";
				lastChangeTime = System.currentTimeMillis();
				broadcastLoaded(filename);
				
				// The load guard is cleared only here, after the loaded map has been adopted.
				loadingFilename = "";
			}
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		// Only the load this service is waiting on reports a cancellation.
		if ((filename != null) && filename.equals(loadingFilename)) {
			broadcastCancelled(filename);
			loadingFilename = "";
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		// A merge source that no longer exists is flagged so isNotFound reports it. No error is
		// broadcast for it.
		if (intent.getBooleanExtra("quavonix.goth.radio.ws.extra.MERGE_AND_DELETE", false)) {
			markNotFound(AudioCacheService.this, filename);
			return;
		}
		
		if ((filename != null) && filename.equals(loadingFilename)) {
			broadcastError();
			loadingFilename = "";
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		if (intent.getBooleanExtra("quavonix.goth.radio.ws.extra.MERGE_AND_DELETE", false)) {
			// A failed merge load is ignored; the current map stays as it was.
			return;
		}
		
		if ((filename != null) && filename.equals(loadingFilename)) {
			broadcastError();
			loadingFilename = "";
		}
		
		return;
	}
}

}//AudioCacheLoaderReceiver

/**
 * Handles saver results. SAVED, CANCELLED and ERROR for the save in flight all clear
 * savingFilename and start any queued nextFilename load. Only SAVED advances lastSaveTime, so
 * after a cancelled or failed save isChanged stays true.
 */
public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

@Override
public void onReceive(android.content.Context context, android.content.Intent intent) {
	String action = intent.getAction();
	
	if ("quavonix.goth.radio.ws.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		if ((filename != null) && filename.equals(savingFilename)) {
			// The save holds what the map had when it started; later changes are saved again.
			lastSaveTime = saveStartTime;
			
			android.content.Intent updateIntent = new android.content.Intent();
			updateIntent.setAction("quavonix.goth.radio.ws.AudioCache.broadcast.SAVED");
			updateIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updateIntent.putExtra("quavonix.goth.radio.ws.extra.FILENAME", filename);
			broadcaster.sendBroadcast(updateIntent);
			
			savingFilename = "";
			if ((nextFilename != null) && (nextFilename.length() > 0)) {
				// loadFile runs before nextFilename is cleared, and clears it itself when the
				// names match.
				loadFile(nextFilename);
				nextFilename = "";
			}
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		if ((filename != null) && filename.equals(savingFilename)) {
			broadcastCancelled(filename);
			savingFilename = "";
			if ((nextFilename != null) && (nextFilename.length() > 0)) {
				loadFile(nextFilename);
				nextFilename = "";
			}
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		String filename = intent.getStringExtra("quavonix.goth.radio.ws.extra.FILENAME");
		if ((filename != null) && filename.equals(savingFilename)) {
			broadcastError();
			savingFilename = "";
			if ((nextFilename != null) && (nextFilename.length() > 0)) {
				loadFile(nextFilename);
				nextFilename = "";
			}
		}
		
		return;
	}
}

}//AudioCacheSaverReceiver

/**
 * Handles AudioCacheUpdater results for downloads recorded in other cache files. SAVED always
 * broadcasts DOWNLOADED and fires autoplay if requested. All three actions release the pending
 * entry and a foreground slot only when the key is pending.
 */
public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

@Override
public void onReceive(android.content.Context context, android.content.Intent intent) {
	String action = intent.getAction();
	
	if ("quavonix.goth.radio.ws.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
		String key = intent.getStringExtra("quavonix.goth.radio.ws.extra.KEY");
		if ((key != null) && (key.length() > 0)) {
			String path = intent.getStringExtra("quavonix.goth.radio.ws.extra.PATH");
			if (intent.getBooleanExtra("quavonix.goth.radio.ws.extra.AUTOPLAY", false)) {
				PendingIntent autoplayIntent
					= intent.getParcelableExtra("quavonix.goth.radio.ws.extra.AUTOPLAY_INTENT"); 
				if (autoplayIntent != null) {
					try {
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException e) {}
				}
			}
			
			if (isPending(key)) {
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}

				broadcastDownloaded(key, path);

				// The prefix decrement happens first, so reaching 0 triggers the save and drops
				// the foreground notification.
				if (--activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else {
				broadcastDownloaded(key, path);
			}
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
		String key = intent.getStringExtra("quavonix.goth.radio.ws.extra.KEY");
		if ((key != null) && (key.length() > 0)) {
			if (isPending(key)) {
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				
				// A cancelled update sends no broadcast; it only gives back the pending entry and
				// the foreground slot.
				if (--activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
		
		return;
	}
	
	if ("quavonix.goth.radio.ws.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
		String key = intent.getStringExtra("quavonix.goth.radio.ws.extra.KEY");
		if ((key != null) && (key.length() > 0)) {
			if (isPending(key)) {
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
				}
				
				if (--activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
		
		return;
	}
}

}//AudioCacheUpdaterReceiver

/**
 * False for a null URI or when nothing is pending.
 */
final boolean isPending(String fromUri) {
	return ((pendingDownloads != null)
		&& (fromUri != null) && pendingDownloads.contains(fromUri));
}

public final boolean downloadFile(String fromUri) {
	// Plain download: no overwrite and no autoplay, so an already cached file with its file on
	// disk is only reported.
	return queueDownload(fromUri, false, false, null);
}

/**
 * Returns false with no map, an empty URI, no network, or an item that is not cached. Returns true
 * for any cached item, even one whose path is empty. An existing file is deleted in the
 * background; on success the item is unpinned, set READY and DELETED is broadcast, and on failure
 * an error message is sent. A file already missing is unpinned and set READY at once.
 */
public final boolean deleteCachedFile(final String fromUri) {
	if ((cacheMap == null) || (fromUri == null)
		|| (fromUri.length() <= 0)
		|| !NetworkUtils.isConnected())
		return false;
	
	if (cacheMap.isCached(fromUri)) {
		final String path = cacheMap.getFilePath(fromUri);
		if ((path != null) && (path.length() > 0)) {
			if ((new File(path)).exists()) {
				new DeleteFileTask(new DeleteFileTask.Callback() {
					@Override
					public void onDeleted(boolean success) {
						if (success) {
							cacheMap.setPinned(fromUri, false);
							cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, path);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
				return true;
			} else {
				cacheMap.setPinned(fromUri, false);
				cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
			}
		}
		return true;
	}
	
	return false;
}

/**
 * Returns CacheItem.empty() rather than null when there is no map, as after onDestroy.
 */
public final CacheItem getItem(String fromUri) {
	if (cacheMap != null) return cacheMap.getItem(fromUri);
	return CacheItem.empty();
}

/**
 * This and the delegates below do nothing, or return a neutral value, once onDestroy has cleared
 * cacheMap.
 */
public final boolean isTracked(String fromUri) {
	if (cacheMap != null) return cacheMap.isTracked(fromUri);
	return false;
}

public final boolean isCached(String fromUri) {
	if (cacheMap != null) return cacheMap.isCached(fromUri);
	return false;
}

/**
 * Returns "" when there is no map.
 */
public final String getFilePath(String key) {
	if (cacheMap != null) return cacheMap.getFilePath(key);
	return "";
}

public final void setItemStatus(String key, CacheItem.Status newStatus) {
	if (cacheMap != null) cacheMap.setItemStatus(key, newStatus);
}

public final void setPinned(String key, boolean pinned) {
	if (cacheMap != null) cacheMap.setPinned(key, pinned);
}

/**
 * The progress value is passed to the map unchanged.
 */
public final void setProgress(String fromUri, int progress) {
	if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
}


}
