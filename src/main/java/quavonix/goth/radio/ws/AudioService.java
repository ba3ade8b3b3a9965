package quavonix.goth.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The activity binds to it to read the state
 * and starts it with PLAY, PAUSE, STOP, PREV and NEXT requests; every change is reported through
 * local broadcasts. While a track is loaded the service stays in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "quavonix.goth.radio.ws.audio.action.PLAY";
	private static final String ACTION_PAUSE = "quavonix.goth.radio.ws.audio.action.PAUSE";
	private static final String ACTION_STOP = "quavonix.goth.radio.ws.audio.action.STOP";
	private static final String ACTION_PREV = "quavonix.goth.radio.ws.audio.action.PREV";
	private static final String ACTION_NEXT = "quavonix.goth.radio.ws.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "quavonix.goth.radio.ws.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "quavonix.goth.radio.ws.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "quavonix.goth.radio.ws.extra.PLAYLIST_LOAD_INTENT";

	private static final String CHANNEL_ID = "audio_playback";

	// The running instance, for the playlist manager's static calls.
	private static volatile AudioService instance;

	// Where the next prepared track starts, in ms. Used once, then cleared.
	public int resumePosition;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem item;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;

	// A PLAY request that waits for its playlist to be loaded. setAutoStart(false) drops it, so a
	// later user action is not overridden when the download and the load finish.
	private boolean autoStart;
	private String waitingPlaylistId;
	private int waitingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Notification channels exist only from Android 8.0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	} // onCreate

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	} // onBind

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);

		if (ACTION_PLAY.equals(action)) {
			onPlayRequest(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (playlist != null && (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action))) {
			int oldIndex = playlist.currentIndex();
			if (ACTION_PREV.equals(action)) {
				playlist.previous();
			}
			else {
				playlist.advance(Playlist.AdvanceType.MANUAL);
			}
			// A stopped player only moves the selection; otherwise the new track plays.
			changeTrack(oldIndex, state != PlaybackState.Stopped);
		}

		return START_NOT_STICKY;
	} // onStartCommand

	@Override
	public void onDestroy() {
		mainHandler.removeCallbacksAndMessages(null);
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	} // onDestroy

	private void onPlayRequest(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

		// A request for a playlist the service does not hold (download, then play) has the
		// playlist manager load it; onPlaylistLoaded then plays the track.
		if (playlistId != null && loadIntent != null && (playlist == null || ! playlistId.equals(playlist.id))) {
			waitingPlaylistId = playlistId;
			waitingIndex = index;
			autoStart = true;
			try {
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				autoStart = false;
			}
			return;
		}

		play(index);
	} // onPlayRequest

	// Plays the track at index, or the current one (the first when there is none) for an invalid
	// index.
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if ( ! playlist.isValidIndex(index)) {
			index = (playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0);
		}
		AudioItem next = playlist.itemAt(index);
		if (next == null) {
			return;
		}

		// The track already in the player is resumed or left running rather than loaded again,
		// e.g. when its download ends while it is being streamed.
		if (state != PlaybackState.Stopped && AudioItem.isSameTrack(next, item)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}

		int oldIndex = playlist.currentIndex();
		playlist.setCurrentIndex(index);
		changeTrack(oldIndex, true);
	} // play

	// Tells the activity when the playlist's current index moved, then loads that track if asked.
	private void changeTrack(int oldIndex, boolean load) {
		if (playlist.currentIndex() != oldIndex) {
			sendLocal(new Intent("quavonix.goth.radio.ws.broadcast.TRACK_CHANGED"));
		}
		if (load) {
			loadCurrentTrack();
		}
	} // changeTrack

	// Loads the playlist's current track into a new player; onPrepared starts it.
	private void loadCurrentTrack() {
		releasePlayer();
		AudioItem next = playlist.currentItem();
		if (next == null) {
			stop();
			return;
		}

		item = next;
		player = new MediaPlayer();
		// Keeps the CPU awake while playing with the screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		setState(PlaybackState.Preparing);
		sendLocal(new Intent("quavonix.goth.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("quavonix.goth.radio.ws.extra.NOW_PLAYING_TEXT", getTitle()));

		try {
			if (next.isAsset()) {
				// Asset names are relative to the playlist's folder, when it has one.
				String folder = playlist.itsFolderName;
				String path = (folder != null && ! folder.isEmpty() ? folder + "/" + next.url : next.url);
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				streaming = false;
			}
			else {
				// A track downloaded into the activity's cache plays from its file.
				String path = null;
				AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
				if (map != null && map.isCached(next.url)) {
					path = map.getFilePath(next.url);
					if (path != null && ! new File(path).exists()) {
						path = null;
					}
				}
				streaming = (path == null);
				player.setDataSource(streaming ? next.url : path);
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			fail();
		}
	} // loadCurrentTrack

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (resumePosition > 0) {
			mp.seekTo(resumePosition);
			resumePosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	} // onPrepared

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist applies the repeat and shuffle modes; false means the end was reached.
		int oldIndex = (playlist != null ? playlist.currentIndex() : -1);
		if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
			changeTrack(oldIndex, true);
		}
		else {
			stop();
		}
	} // onCompletion

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Handled here, so onCompletion is not called as well.
		return true;
	} // onError

	// The error goes out after the Stopped state, because the activity clears its title text on
	// Stopped and would otherwise erase the message.
	private void fail() {
		String message = getString(R.string.error_playing_track, getTitle());
		stop();
		sendLocal(new Intent("quavonix.goth.radio.ws.broadcast.ERROR")
				.putExtra("quavonix.goth.radio.ws.extra.ERROR_MESSAGE", message));
	} // fail

	private void stop() {
		releasePlayer();
		item = null;
		setState(PlaybackState.Stopped);
		// Ends the started state; the service lives on while the activity is bound.
		stopSelf();
	} // stop

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	} // releasePlayer

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}

		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		}
		else {
			startForeground(R.id.audio_playback_notification, buildNotification());
		}

		sendLocal(new Intent("quavonix.goth.radio.ws.broadcast.STATE_CHANGED")
				.putExtra("quavonix.goth.radio.ws.extra.STATE", newState.name())
				.putExtra("quavonix.goth.radio.ws.extra.PLAYER_TYPE", 0));
	} // setState

	private Notification buildNotification() {
		Intent openIntent = new Intent(this, Audio536123.class)
				.putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTitle())
				.setContentIntent(contentIntent)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	} // buildNotification

	private void sendLocal(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	} // sendLocal

	// Called by the playlist manager on its worker thread; the player is used only on the main one.
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					service.playWaitingRequest(loaded);
				}
			});
		}
	} // onPlaylistLoaded

	// An expansion keeps the playlist's id: a PLAY request waiting for it plays, as after a load. A
	// service playing it goes on; the activity hands it over when it receives PLAYLIST_EXPANDED.
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	} // onPlaylistExpanded

	private void playWaitingRequest(Playlist loaded) {
		if (autoStart && waitingPlaylistId != null && waitingPlaylistId.equals(loaded.id)) {
			autoStart = false;
			waitingPlaylistId = null;
			playlist = loaded;
			play(waitingIndex);
		}
	} // playWaitingRequest

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	public String getTitle() {
		return (item != null && item.trackTitle != null && ! item.trackTitle.isEmpty() ?
				item.trackTitle : getString(R.string.no_track));
	}

	public PlaybackState getPlayerState() {
		return state;
	}

	// Only a prepared player has a duration and a position.
	public boolean isLoaded() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isActive() {
		return instance == this && state != PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return item != null && streaming;
	}

	public int getDuration() {
		return (isLoaded() ? player.getDuration() : -1);
	}

	public int getPosition() {
		return (isLoaded() ? player.getCurrentPosition() : -1);
	}

	public void seekTo(int position) {
		if (isLoaded()) {
			player.seekTo(position);
			sendLocal(new Intent("quavonix.goth.radio.ws.broadcast.POSITION_CHANGED")
					.putExtra("quavonix.goth.radio.ws.extra.SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
} // AudioService
