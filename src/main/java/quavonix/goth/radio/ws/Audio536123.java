/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, seek, shuffle and repeat commands while
 * mirroring the service's local broadcasts in the player controls. Loading, expanding and saving
 * the playlist run in a separate playlist manager service started by intent, and its results come
 * back as broadcasts to PlaylistManagerReceiver, which installs the new playlist and lines it up
 * with the service. onStart binds the audio and cache services and registers three receivers, and
 * onStop releases each of them, so the two must stay paired. Shuffle and repeat modes persist in a
 * named preferences file and are re-read whenever a menu, indicator or new playlist needs them.
 * The row context menu leads to track-info dialogs, ringtone setting with its permission steps,
 * and cache actions, and a background task reconciles cache state with files on disk.
 */
package quavonix.goth.radio.ws;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for clicks on the control buttons and for row clicks and context-menu builds coming from
 * PlaylistAdapter, so the adapter is given this activity three times when it is created in
 * refreshPlaylistView.
 */
public class Audio536123 extends AndromoActivity implements View.OnClickListener, 
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextMenuListener  {

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	} // setContentView

	/**
	 * Builds the event key from a fixed word, which yields "audio_event"; callers invoke it next
	 * to getActivityTitleForAnalytics after plays and refreshes.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	} // getEventName

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio536123_activity_title);
	} // getActivityTitleForAnalytics

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	} // getActivityTypeForAnalytics
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);	
	} // getParentClassNamesArray

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	} // isParentReachable
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	} // isDetailActivity

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A value of -1 means no swatch color, so the stored toolbar color and the controls
		// background stay as they were; the text color is applied either way.
		if (toolbarColor != -1) {
			itsToolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(itsToolbarColor);
			}
		}

		applyThemeColors(textColor);
	} // onToolbarSwatchReady

	/**
	 * Resolves two tints and applies them: an active color for play, pause, prev, next, the title
	 * and both time labels, and an inactive color for the shuffle and repeat indicators. A
	 * textColor of -1 asks for the toolbar theme's text color; if the theme attribute is missing,
	 * itsActiveColor keeps its current value. updateShuffleIndicator and updateRepeatIndicator
	 * later switch an indicator to the active tint when its mode is on.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				int themeStyle = ThemeUtils.getThemeStyle(this, themeAttr);
				textColor = ThemeUtils.getTextColor(themeStyle);
				itsActiveColor = textColor;
			}
		} else {
			itsActiveColor = textColor;
		}
		// Inactive starts equal to active, so without a toolbar theme attribute both indicator
		// states share one tint; with one, the theme derives the icon color from the active color.
		itsInactiveColor = itsActiveColor;
		int themeAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			int themeStyle = ThemeUtils.getThemeStyle(this, themeAttr);
			itsInactiveColor = ThemeUtils.getIconColor(themeStyle, itsActiveColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(itsActiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(itsActiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(itsActiveColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(itsActiveColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(itsActiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(itsActiveColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(itsInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(itsInactiveColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(itsActiveColor);
		}
	} // applyThemeColors

	@Override
	protected void onResume() {
		super.onResume();
	} // onResume

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only a playlist backed by a saved file is refreshed on return: status EXPANDED runs the
		// expansion again, status SAVED reloads the file with a maximum age of 86400000 ms, that
		// is 24 hours, and any other status does nothing here.
		if (itsPlaylistIsExpandable) {
			AdManager.resume();

			PlaylistManagerStatus status = Audio536123_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	} // onRestart

	@Override
	protected void onPause() {
		super.onPause();
		// Runs before the flag below is cleared, so the list position and player state are written
		// on every pause, including one that precedes a configuration change.
		savePlaybackState();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again while a
		// configuration change is in progress.
		itsIsRetainingNonConfigurationInstance = false;
	} // onPause

	/**
	 * Stores the first completely visible row under "listIndex" in the activity-private
	 * preferences, where refreshPlaylistView reads it back to scroll the list. NO_POSITION, which
	 * an empty list or a list with no fully visible row returns, is stored as 0. The player state
	 * name and current index are added only when a playlist exists, and nothing is written before
	 * onCreate has created the layout manager. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (itsLayoutManager != null) {
			int firstVisible = itsLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (itsPlaylist != null) {
						editor.putString("playerState", itsPlaylist.playerState.name());
						editor.putInt("currentTrack", itsPlaylist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is still saving or expanding, since an expansion
		// started by expandPlaylist also writes the same JSON file when it finishes.
		if (itsPlaylistIsExpandable && ! Audio536123_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (itsCacheSyncTask != null) {
			// cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not
			// deliver onPostExecute, so no list redraw arrives after the activity has stopped.
			itsCacheSyncTask.cancel(true);
			itsCacheSyncTask = null;
		}

		// Unbinds what onStart bound, connected or still pending. Both flags are cleared so the next
		// onStart binds again.
		if (itsServiceConnected || itsServiceBinding) {
			unbindService(itsAudioConnection);
			itsServiceConnected = false;
			itsServiceBinding = false;
		}
		// The flag holds the result of bindService from onStart, so a bind that failed is neither
		// unbound here nor skipped on the next start.
		if (itsCacheServiceBound) {
			unbindService(itsCacheServiceConnection);
			itsCacheServiceBound = false;
		}

		// Each receiver is set to null after unregistering because onStart registers a receiver
		// only while its field is null; this keeps each one registered exactly once per start.
		if (itsAudioServiceReceiver != null) {
			itsLocalBroadcastManager.unregisterReceiver(itsAudioServiceReceiver);
			itsAudioServiceReceiver = null;
		}

		if (itsSetRingtoneReceiver != null) {
			itsLocalBroadcastManager.unregisterReceiver(itsSetRingtoneReceiver);
			itsSetRingtoneReceiver = null;
		}

		if (itsPlaylistQueryReceiver != null) {
			itsLocalBroadcastManager.unregisterReceiver(itsPlaylistQueryReceiver);
			itsPlaylistQueryReceiver = null;
		}

		// Both views are forgotten so that setTrackTitle and updatePlayerUi look them up again; a
		// null title view also makes updatePlayerUi take the title from the service.
		itsTrackTitle = null;
		itsSeekBar = null;

		stopRefreshAnimation();
	} // onStop

	@Override
	protected void onDestroy() {
		// The metadata fetch is cancelled and its item forgotten; if a saved state was taken,
		// onSaveInstanceState already wrote the item there, so a recreated activity shows the
		// progress dialog again and restarts the fetch.
		if (itsGetTrackInfoTask != null) {
			itsGetTrackInfoTask.cancel(true);
			itsGetTrackInfoTask = null;
		}
		itsGettingTrackInfo = null;

		// The service is already unbound in onStop, so only the reference remains to be dropped.
		itsAudioService = null;

		super.onDestroy();
	} // onDestroy

	/**
	 * Named preferences shared by the shuffle and repeat getters and setters under the keys
	 * REPEAT_MODE and PLAYLIST_MODE; the list position uses the separate activity-private
	 * preferences from getPreferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("quavonix.goth.radio.ws.AudioActivity", Context.MODE_PRIVATE);
	} // getAppPreferences

	/**
	 * Reads the name that setRepeatMode stored, defaulting to OFF. Enum.valueOf throws
	 * IllegalArgumentException for a name that is not a constant. The fallback chain of local
	 * playlist, then service, then OFF is reached only when the preferences object is null, since
	 * valueOf never returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			String modeName = appPrefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (itsPlaylist != null) {
				mode = itsPlaylist.repeatMode;
			}
			else if (itsAudioService != null) {
				mode = itsAudioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getSavedRepeatMode for the PLAYLIST_MODE key: the default is SEQUENTIAL, and
	 * the playlist, service and SEQUENTIAL fallbacks apply only when the preferences object is
	 * null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			String modeName = appPrefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (itsPlaylist != null) {
				mode = itsPlaylist.shuffleMode;
			}
			else if (itsAudioService != null) {
				mode = itsAudioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	@Override
	protected void onStart() {
		super.onStart();

		itsPlayerType = PodcastPreferences.getPlayerType(this);

		if (! itsServiceConnected && ! itsServiceBinding) {
			itsServiceBinding = true;

			Intent intent = new Intent("quavonix.goth.radio.ws.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("quavonix.goth.radio.ws.extra.PLAYER_TYPE", 0);
			bindService(intent, itsAudioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound only when caching is enabled, and the flag takes
		// bindService's result, so a refused bind is tried again on the next start.
		if (itsIsCacheEnabled && ! itsCacheServiceBound) {
			itsCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), itsCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers go through LocalBroadcastManager, so only broadcasts sent inside
		// this process reach them; each filter adds CATEGORY_DEFAULT alongside its actions.
		if (itsAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.goth.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.goth.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.goth.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.goth.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.goth.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			itsAudioServiceReceiver = new AudioServiceReceiver();
			if (itsAudioServiceReceiver != null) {
				itsLocalBroadcastManager.registerReceiver(itsAudioServiceReceiver, filter);
			}
		}

		if (itsSetRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.goth.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.goth.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			itsSetRingtoneReceiver = new SetRingtoneReceiver();
			if (itsSetRingtoneReceiver != null) {
				itsLocalBroadcastManager.registerReceiver(itsSetRingtoneReceiver, filter);
			}
		}

		if (itsPlaylistQueryReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			itsPlaylistQueryReceiver = new PlaylistManagerReceiver();
			if (itsPlaylistQueryReceiver != null) {
				itsLocalBroadcastManager.registerReceiver(itsPlaylistQueryReceiver, filter);
			}
		}

		// Before the service connects this shows the no-track state; onServiceConnected calls
		// updatePlayerUi again once itsAudioService is set.
		updatePlayerUi();
	} // onStart

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (itsGettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", itsGettingTrackInfo);
		}
		// Holds the URL whose remote metadata fetch last failed, so that isDifferentUrl skips the
		// network for it after a restart.
		outState.putString("LastBad7Html", itsLastBadUrl);

		outState.putBoolean("ShowingTrackInfo", itsShowingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing, and onPrepareDialog
		// scrolls back to it after the dialog is rebuilt.
		if (itsShowingTrackInfo && itsTrackInfoView != null) {
			View scrollView = itsTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				itsScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", itsScrollY);
			}
		}
		outState.putString("TrackInfoTitle", itsTitleTextContents);
		outState.putString("TrackInfoAlbum", itsAlbumTextContents);
		outState.putString("TrackInfoArtist", itsArtistTextContents);
		outState.putString("TrackInfoYear", itsYearTextContents);
		outState.putString("TrackInfoShoutcast", itsShoutcastTextContents);
		outState.putString("TrackInfoDescription", itsDescriptionText);

		// Kept so that a refresh spinner requested before the menu existed starts when
		// onCreateOptionsMenu next runs.
		outState.putBoolean("StartProgressWhenActionReady", itsProgressPending);
		outState.putBoolean("NeedRefreshAction", itsRefreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", itsPlaylistIsExpandable);

		outState.putString("StatusText", itsStatusText);
	} // onSaveInstanceState

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	} // onRestoreInstanceState
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		itsIsRetainingNonConfigurationInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (itsShareMenuItemEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (itsRefreshNeeded) {
			itsRefreshItem = menu.findItem(R.id.refresh);
			// A spinner requested while itsRefreshItem was still null is started now that the item
			// exists.
			if (itsProgressPending) {
				startRefreshAnimation();
			}
		}
		else {
			itsRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	} // onCreateOptionsMenu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.refresh:
				// The list position is saved first, so refreshPlaylistView scrolls back to the
				// same row once the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat choices from the menu apply only when a playlist exists; otherwise they
				// stay unprocessed and go to the base class.
				if (itsPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (itsPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (itsPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			// Builds the share text in three steps. With a track loaded in the service, the
			// service's title wrapped in listening_to, unless it is the no_track placeholder, is
			// followed by the current item's URL when it shows URLs; for title "Song" that gives
			// the formatted "Song" text plus a space and the URL. Otherwise the playlist's current
			// item goes through buildNowPlayingText. If the text is still empty, the title of this
			// activity's entry in activity_000_classes is used.
			case R.id.share:
				String nowPlaying = "";
				if (itsAudioService != null && itsAudioService.isLoaded()) {
					String trackTitle = itsAudioService.getTitle();
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = itsAudioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.url;
					}
				}
				else if (itsPlaylist != null && itsPlaylist.currentIndex() != -1) {
					nowPlaying = buildNowPlayingText(itsPlaylist.currentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							ActivityNames.getTitle(this, itsActivityToStart));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);

				processed = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				// The stop command goes to whatever service class is bound, using the action that
				// service reports.
				if (itsAudioService != null) {
					Intent stopIntent = new Intent(itsAudioService.getStopAction(),
							null, this, itsAudioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;

			default:
				break;
		}

		if ( ! processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	} // onOptionsItemSelected

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int checkedID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				MenuItem checkedItem = shuffleMenu.findItem(checkedID);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				int checkedID = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						checkedID = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedID = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(checkedID);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu

	/**
	 * Builds an empty playlist descriptor with a fixed id, automatic load mode, the saved shuffle
	 * and repeat modes and this class name, and places it in the manager's current-playlist slot
	 * before starting the manager. The intent passes only resource array ids for files, titles,
	 * descriptions and track types, together with the file name and a request to save once
	 * expanded. The result comes back as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("quavonix.goth.radio.ws.Audio536123.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio536123_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio536123/playlist_365863_271569_536123";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.activityName = getClass().getName();

		Audio536123_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536123_track_files);
		expandPlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536123_track_titles);
		expandPlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536123_track_descriptions);
		expandPlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536123_track_types);

		expandPlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.FILENAME", "Audio536123_playlist.json");
		expandPlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylistIntent);

		startRefreshAnimation();
	}

	/**
	 * Hands the current playlist over through the same slot as expandPlaylist, then asks the
	 * manager to write it to the shared JSON file; a PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("quavonix.goth.radio.ws.Audio536123.PlaylistManager.action.SAVE", null,
				this, Audio536123_PlaylistManager.class);
		savePlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.FILENAME", "Audio536123_playlist.json");

		Audio536123_PlaylistManager.setCurrentPlaylist(itsPlaylist);

		startService(savePlaylistIntent);
	} // savePlaylist

	/**
	 * Asks the manager to read the JSON file when it is no older than the given age. onRestart and
	 * a normal onCreate pass 86400000 ms, and onCreate passes 0 when a track-info dialog or fetch
	 * is being restored. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back
	 * to expandPlaylist.
	 */
	private void loadPlaylist(long idleTimeMilliSecs) {
		Intent loadPlaylistIntent = new Intent("quavonix.goth.radio.ws.Audio536123.PlaylistManager.action.LOAD",
				null, this, Audio536123_PlaylistManager.class);
		loadPlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.FILENAME", "Audio536123_playlist.json");
		loadPlaylistIntent.putExtra("quavonix.goth.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", idleTimeMilliSecs);
		startService(loadPlaylistIntent);
	} // loadPlaylist

	/**
	 * Receives the manager's results, registered in onStart and removed in onStop; it runs on the
	 * main thread and reaches the activity's fields directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before itsPlaylist is replaced: the service gets the new playlist when
				// it has none or still holds the playlist this screen showed. needsReset can only
				// be true with a non-null service, which guards the dereference further down.
				boolean needsReset = false;
				if (itsAudioService != null) {
					if (itsAudioService.getPlaylist() == null || itsAudioService.getPlaylist().isSamePlaylist(itsPlaylist)) {
						needsReset = true;
					}
				}

				// Modes from preferences overwrite whatever the file held, so the user's latest
				// shuffle and repeat choices win over the stored ones.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio536123_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					itsPlaylist = newPlaylist;
					itsPlaylist.repeatMode = repeatMode;
					itsPlaylist.shuffleMode = shuffleMode;

					// Lines the new playlist up with the service's current track before the list
					// is redrawn, so the highlighted row matches playback.
					syncWithServicePlaylist(itsPlaylist);

					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					savePlaylist();

					if (needsReset) {
						itsAudioService.setPlaylist(itsPlaylist);
						itsAudioService.resumePosition = 0;
					}

					updatePlayerUi();
					// A paused track of this playlist makes the current-time text blink again
					// after the reload.
					if (itsAudioService != null && isPlayingCurrentPlaylist() &&
							itsAudioService.getPlayerState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					} // if
				}
			}
			else if ("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED except that nothing is saved here, because the
				// expand request already asked for a save, and the spinner stops even when no
				// playlist came back.
				boolean needsReset = false;
				if (itsAudioService != null) {
					if (itsAudioService.getPlaylist() == null || itsAudioService.getPlaylist().isSamePlaylist(itsPlaylist)) {
						needsReset = true;
					}
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio536123_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					itsPlaylist = newPlaylist;
					itsPlaylist.repeatMode = repeatMode;
					itsPlaylist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(itsPlaylist);

					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (needsReset) {
						itsAudioService.setPlaylist(itsPlaylist);
						itsAudioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("quavonix.goth.radio.ws.Audio536123.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds an enum name; valueOf throws for an unknown name. Only
				// ERROR_EXPANDING changes the screen, by stopping the spinner that expandPlaylist
				// started.
				String plmStatus = intent.getStringExtra("quavonix.goth.radio.ws.PlaylistManager.extra.STATUS");
				if (plmStatus != null) {
					switch((PlaylistManagerStatus.valueOf(plmStatus))) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		} // onReceive
	} // PlaylistManagerReceiver

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncWithServicePlaylist(Playlist playlist) {
		// With no service or no playlist nothing happens. When the service holds no playlist, the
		// argument is handed over unchanged. Otherwise the local field itsPlaylist, which both
		// callers have just set to the argument, is compared field by field with the service's
		// playlist; the same object counts as identical. Differing playlists that are not the same
		// list per isSamePlaylist are left alone, and the method returns before the handover.
		if (itsAudioService != null && playlist != null) {
			Playlist servicePlaylist = itsAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();

				boolean identical = true;
				Playlist current = itsPlaylist;
				if (current != servicePlaylist) {
					if (current != null) {
						if ( ! ObjectUtils.equal(servicePlaylist.activityName, current.activityName) ||
								! ObjectUtils.equal(servicePlaylist.id, current.id) ||
								! ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode) ||
								! ObjectUtils.equal(servicePlaylist.itsFolderName, current.itsFolderName) ||
								! ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
								! ObjectUtils.equal(servicePlaylist.expandState, current.expandState) ||
								! ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
								! ObjectUtils.equal(servicePlaylist.position, current.position) ||
								! ObjectUtils.equal(servicePlaylist.items, current.items) ||
								! ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
							identical = false;
						}
					}
					else {
						identical = false;
					}
				}

				if ( ! identical) {
					if ( ! servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					int index = servicePlaylist.currentIndex();
					if (index == -1 ||
							! AudioItem.isSameTrack(servicePlaylist.itemAt(index),
									itsAudioService.getCurrentItem())) {
						AudioItem currentItem = itsAudioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (playlist.items != null) {
								int size = playlist.items.size();
								for (int n = 0; n < size; n++) {
									if (currentItem.equals(playlist.items.get(n))) {
										index = n;
										break;
									}
								}
							}

							if (index == -1) {
								String url = currentItem.url;
								if (playlist.items != null && url != null) {
									int size = playlist.items.size();
									for (int n = 0; n < size; n++) {
										if (url.equalsIgnoreCase(playlist.items.get(n).url)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// as it was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so savePlaybackState
				// records the real state.
				playlist.playerState = itsAudioService.getPlayerState();
			}

			// Reached both after the comparison and when the service had no playlist; the resume
			// position is reset on each handover.
			itsAudioService.setPlaylist(playlist);
			itsAudioService.resumePosition = 0;
		}
	} // syncWithServicePlaylist

	/**
	 * Before the menu is built there is no item to expand, so the request is recorded in
	 * itsProgressPending, and onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation() {
		if (itsRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(itsRefreshItem);
			itsProgressPending = false;
		}
		else {
			itsProgressPending = true;
		}
	} // startRefreshAnimation

	/**
	 * Clears the pending flag even without a menu item, so a spinner requested earlier is not
	 * started later.
	 */
	private void stopRefreshAnimation() {
		if (itsRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(itsRefreshItem);
		}
		itsProgressPending = false;
	} // stopRefreshAnimation

	@Override
	public void onTrackClicked(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		itsLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio536123_activity_title);

		// Inflates the control bar into the stub; with NO_ID as the inflated id the inflated root
		// keeps the id from its own layout. The stub is hidden if inflation returns nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (itsPlayButton == null) {
			itsPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (itsPlayButton != null) {
			itsPlayButton.setOnClickListener(this);
		}

		if (itsPauseButton == null) {
			itsPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (itsPauseButton != null) {
			itsPauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler uses a fixed-size linear layout; itsLayoutManager is shared with
		// savePlaybackState and refreshPlaylistView for the saved scroll position.
		itsRecyclerView = (RecyclerView) findViewById(R.id.recycler);

		itsRecyclerView.setHasFixedSize(true);

		itsLayoutManager = new LinearLayoutManager(this);
		itsRecyclerView.setLayoutManager(itsLayoutManager);

		// Finds this class in activity_000_classes, whose entries are relative to the package. For
		// example, an entry "Audio536123" at index 4 matches "quavonix.goth.radio.ws.Audio536123"
		// and gives 4. No match leaves -1.
		if (itsActivityToStart == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int n = 0; n < classNames.length; n++) {
				if (className.equals(prefix + classNames[n])) {
					index = n;
					break;
				}
			}
			itsActivityToStart = index;
		}

		// Becomes true when the saved state shows an open track-info dialog or a fetch in
		// progress; loadPlaylist then gets a maximum age of 0 instead of 24 hours.
		boolean displayInterstitial = false;

		if (savedInstanceState != null) {
			itsShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			displayInterstitial = itsShowingTrackInfo;
			itsLastBadUrl = savedInstanceState.getString("LastBad7Html");
			itsGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (itsGettingTrackInfo != null) {
				displayInterstitial = true;
			}
			itsTitleTextContents = savedInstanceState.getString("TrackInfoTitle");
			itsAlbumTextContents = savedInstanceState.getString("TrackInfoAlbum");
			itsArtistTextContents = savedInstanceState.getString("TrackInfoArtist");
			itsYearTextContents = savedInstanceState.getString("TrackInfoYear");
			itsShoutcastTextContents = savedInstanceState.getString("TrackInfoShoutcast");
			itsDescriptionText = savedInstanceState.getString("TrackInfoDescription");

			itsScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			itsStatusText = savedInstanceState.getString("StatusText");
			// The restored status text goes back into the title view at once, before the service
			// reconnects.
			if (itsStatusText != null) {
				setTrackTitle(itsStatusText);
			}

			itsProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			itsRefreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			itsPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent spawnIntent = getIntent();
		if (spawnIntent != null) {
			// An AutoPlayTrack extra of -1 means none; a value of 0 or more is played once by
			// refreshPlaylistView or onServiceConnected, whichever finds the service and the
			// playlist ready, and is then reset to -1.
			itsAutoPlayTrack = spawnIntent.getIntExtra("AutoPlayTrack", -1);
			spawnIntent.getBooleanExtra("fromNotification", false);
		}

		itsAutoPlayPending = false;

		// When the manager is not already loading, the screen either loads the saved playlist
		// file, showing the refresh action, or builds a fixed playlist straight from the resource
		// arrays, marked not expandable, and shows it at once.
		if ( ! Audio536123_PlaylistManager.isLoading(this)) {
			itsPlaylistIsExpandable = Playlist.hasSavedPlaylist(this);
			if (itsPlaylistIsExpandable) {
				itsRefreshNeeded = true;
				loadPlaylist( ! itsShowingTrackInfo && ! displayInterstitial ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio536123/playlist_365863_271569_536123";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;

				Resources res = getResources();
				expander.setTracks(
						res.getStringArray(R.array.Audio536123_track_files),
						res.getStringArray(R.array.Audio536123_track_titles),
						res.getStringArray(R.array.Audio536123_track_descriptions),
						res.getStringArray(R.array.Audio536123_track_types));
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.activityName = getClass().getName();

				itsPlaylist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy the playlist will arrive by broadcast. A fresh launch
			// works out the expandable and refresh flags from whether a saved file exists, and a
			// restored instance keeps its saved flags.
			if (savedInstanceState == null) {
				itsPlaylistIsExpandable = itsRefreshNeeded = Playlist.hasSavedPlaylist(this);
			}

			if (Audio536123_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			itsLastRotation = display.getRotation();
		}

		// Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	} // onCreate

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	} // onDelayedAdLoad

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				itsTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(itsTrackInfoView).
						setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										// Both OK and cancel clear the showing flag, so the next
										// saved state does not reopen the dialog.
										itsShowingTrackInfo = false;
									}
								}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								itsShowingTrackInfo = false;
							}
						}).
						create();
				break;

			case 3: // getting track info
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) creates a new one and onPrepareDialog starts a
						// new fetch.
						if (itsGetTrackInfoTask != null) {
							itsGetTrackInfoTask.cancel(true);
							itsGetTrackInfoTask = null;
							itsGettingTrackInfo = null;
							removeDialog(3);
						}
					}});
				dialog = pdialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		} // switch

		return dialog;
	} // onCreateDialog

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2: // track info
				// Each optional section (artist, album, year, stream statistics, description)
				// shows its heading, divider and text only when its text is non-empty, and hides
				// all three otherwise. The title falls back to track_has_no_title.
				if (itsShowingTrackInfo && itsTrackInfoView != null) {
					TextView titleText = (TextView) itsTrackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((itsTitleTextContents != null && itsTitleTextContents.length() > 0 ?
								itsTitleTextContents :
								getString(R.string.track_has_no_title)));
					}

					View artistHeadingView = itsTrackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = itsTrackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) itsTrackInfoView.findViewById(R.id.artist_text);
					if (itsArtistTextContents != null && itsArtistTextContents.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(itsArtistTextContents);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = itsTrackInfoView.findViewById(R.id.album_heading);
					View albumLineView = itsTrackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) itsTrackInfoView.findViewById(R.id.album_text);
					if (itsAlbumTextContents != null && itsAlbumTextContents.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(itsAlbumTextContents);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = itsTrackInfoView.findViewById(R.id.year_heading);
					View yearLineView = itsTrackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) itsTrackInfoView.findViewById(R.id.year_text);
					if (itsYearTextContents != null && itsYearTextContents.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(itsYearTextContents);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = itsTrackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = itsTrackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) itsTrackInfoView.findViewById(R.id.shoutcast_text);
					if (itsShoutcastTextContents != null && itsShoutcastTextContents.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(itsShoutcastTextContents);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = itsTrackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = itsTrackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) itsTrackInfoView.findViewById(R.id.description_text);
					if (itsDescriptionText != null && itsDescriptionText.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(itsDescriptionText);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) itsTrackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the dialog's layout
								// pass; scrolling before layout would have no content height to
								// move through.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, itsScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: // getting track info
				// The fetch starts here, so each showing of dialog 3 begins one. Live items use
				// remote stream metadata unless the URL failed last time, in which case the info
				// is shown at once without it. Other items read tags from a bundled asset or from
				// a URL, and both report to LocalMetadataTaskMethods.
				final AudioItem trackItem = itsGettingTrackInfo;
				if (trackItem != null) {
					if (trackItem.playerType.isLive()) {
						if (isDifferentUrl(trackItem.url)) {
							itsGettingTrackInfo = trackItem;
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(new RemoteMetadataTaskMethods(trackItem));
							itsGetTrackInfoTask = remoteTask;
							remoteTask.execute(trackItem.url);
						}
						else {
							showTrackInfo(trackItem, StreamMetadata.none());
						}
					}
					else {
						itsGettingTrackInfo = trackItem;

						LocalMetadataTaskMethods methods = new LocalMetadataTaskMethods(trackItem);

						if (trackItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(methods);
							itsGetTrackInfoTask = assetTask;
							try {
								String filename = trackItem.url;
								// Asset paths are relative to the playlist folder when one is set,
								// e.g. "music/track1.mp3". A fetch restored after a rotation may
								// come before the playlist has loaded again.
								String folderName = (itsPlaylist != null ? itsPlaylist.itsFolderName : null);
								if (folderName != null && ! "".equals(folderName)) {
									filename = folderName + "/" + filename;
								}
								// The asset's file descriptor is opened here on the main thread; a
								// missing asset throws IOException and falls back to the plain
								// info.
								assetTask.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								itsGetTrackInfoTask = null;
								itsGettingTrackInfo = null;

								// The fallback is posted to run after onPrepareDialog returns, so
								// that removeDialog in showTrackInfo does not act on the dialog
								// while it is still being prepared.
								if (itsHandler != null) {
									itsHandler.post(new Runnable() {
										@Override
										public void run () {
											showTrackInfo(trackItem, StreamMetadata.none());
										} // run
									}); // new Runnable...
								} // if
							}
						} // if
						else {
							UrlMetadataTask urlTask = new UrlMetadataTask(methods);
							itsGetTrackInfoTask = urlTask;
							urlTask.execute(trackItem.url);
						}
					}
				}
				else {
					// Without a selected item the progress dialog is removed, after this
					// preparation finishes, and an error toast is shown.
					if (itsHandler != null) {
						itsHandler.post(new Runnable() {
							@Override
							public void run () {
								removeDialog(3);
								Toast.makeText(Audio536123.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							} // run
						}); // new Runnable...
					} // if
				}
				break;

			default:
				break;
		} // switch
	} // onPrepareDialog

	private boolean isDifferentUrl(String url) {
		boolean result = false;

		if (url != null) {
			if ( ! url.equals(itsLastBadUrl)) {
				result = true;
			}
			else {
				result = false;
			}
		}

		return result;
	} // isDifferentUrl

	/**
	 * Clears the fetch state immediately and posts the UI work to itsHandler, which was created on
	 * the main thread. Task callbacks may therefore call it from any thread; the posted work
	 * removes the progress dialog, fills the fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		itsGetTrackInfoTask = null;
		itsGettingTrackInfo = null;

		if (itsHandler != null) {
			itsHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					itsScrollY = 0;
					itsShowingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	} // showTrackInfo

	/**
	 * With real metadata the title gets the stream's current song after a blank line, for example
	 * "Track A", two line separators, then "Song B". A statistics block then gives online or
	 * offline, depending on whether status is non-zero, followed by the listener, peak, maximum
	 * and bitrate lines. Null metadata or the none() sentinel, compared by identity, gives only
	 * the track title. Artist, album and year are always cleared, since only tag reads fill them.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;

		if (metadata != null && metadata != StreamMetadata.none()) {
			String separator = System.getProperty("line.separator");
			itsTitleTextContents = (metadata.getCurrentSong().length() > 0 ?
					item.trackTitle + separator + separator + metadata.getCurrentSong() :
					item.trackTitle);
			shoutcastText = getString(metadata.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator +
					getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator +
					getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else {
			itsTitleTextContents = item.trackTitle;
			shoutcastText = "";
		}

		itsShoutcastTextContents = shoutcastText;
		itsArtistTextContents = "";
		itsAlbumTextContents = "";
		itsYearTextContents = "";
		itsDescriptionText = item.description;
	} // fillTrackInfo

	/**
	 * Callback for the remote stream fetch; both outcomes go through showTrackInfo, so its thread
	 * hand-off applies.
	 */
	final class RemoteMetadataTaskMethods implements RemoteMetadataTask.Callback {
		private final AudioItem itsItem;

		RemoteMetadataTaskMethods(AudioItem item) {
			itsItem = item;
		}

		@Override
		public void onMetadataReady(StreamMetadata metadata) {
			showTrackInfo(itsItem, metadata);
		}

		@Override
		public void onMetadataFailed() {
			// Recording the URL makes isDifferentUrl skip the network for it the next time info is
			// requested.
			itsLastBadUrl = itsItem.url;
			showTrackInfo(itsItem, StreamMetadata.none());
		}
	} // RemoteMetadataTaskMethods

	/**
	 * Callback for the asset and URL tag readers. On success it updates the fields and the dialogs
	 * directly, without posting to itsHandler the way showTrackInfo does.
	 */
	final class LocalMetadataTaskMethods implements AssetTask.Callback {
		private final AudioItem itsItem;

		LocalMetadataTaskMethods(AudioItem item) {
			itsItem = item;
		}

		@Override
		public void onMetadataReady(String title, String album, String artist, String year) {
			itsGetTrackInfoTask = null;
			itsGettingTrackInfo = null;
			removeDialog(3);

			// An empty or missing tag title falls back to the playlist's title, while album,
			// artist and year are taken as they come, null included.
			itsTitleTextContents = (title != null && title.length() > 0 ? title : itsItem.trackTitle);
			itsAlbumTextContents = album;
			itsArtistTextContents = artist;
			itsYearTextContents = year;
			itsShoutcastTextContents = "";
			itsDescriptionText = itsItem.description;
			itsScrollY = 0;
			itsShowingTrackInfo = true;
			showDialog(2);
		}

		@Override
		public void onMetadataFailed() {
			showTrackInfo(itsItem, StreamMetadata.none());
		}
	} // LocalMetadataTaskMethods

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (itsPendingPermissionRequest != -1 && itsPendingItemIndex != -1) {
					setRingtoneWithPermission(itsPendingPermissionRequest, itsPendingItemIndex);
				}
			}
			else {
				itsPendingPermissionRequest = -1;
				itsPendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult

	/**
	 * Before Android 6.0 (API 23) no runtime check exists and the result is always true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	} // canWriteSettings

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, returns false.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	} // hasPhoneRadio

	/**
	 * Records the request first, so that onRequestPermissionsResult or the rationale dialog can
	 * finish or cancel it. Without storage permission the method asks for it, showing a rationale
	 * first when the system advises one, and returns with the request still pending. With
	 * permission it maps request codes 1, 2 and 3 to ringtone, notification and alarm types, acts,
	 * and clears the pending values.
	 */
	private void setRingtoneWithPermission(int permissionRequest, int position) {
		itsPendingPermissionRequest = permissionRequest;
		itsPendingItemIndex = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// We do not have the permission to save files.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										itsPendingPermissionRequest = -1;
										itsPendingItemIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio536123.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itsPendingPermissionRequest);
										break;

									default:
										itsPendingPermissionRequest = -1;
										itsPendingItemIndex = -1;
										break;
								} // switch
							} // onClick
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								itsPendingPermissionRequest = -1;
								itsPendingItemIndex = -1;
							} // onCancel
						});
			} // if
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			}
			return;
		} // if

		switch(permissionRequest) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		} // switch

		itsPendingPermissionRequest = -1;
		itsPendingItemIndex = -1;
	} // setRingtoneWithPermission

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, and its which argument tells OK from cancel;
		// back-press or an outside touch goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	} // showConfirmDialog

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and, for ringtones only, a phone radio. Each failure shows its own toast. The
	 * service receives the item, the playlist's folder name and the sound type, and reports to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int position, int type) {
		String sdCardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
			if (itsPlaylist != null) {
				AudioItem item =
						(itsPlaylist.isValidIndex(position) ?
								itsPlaylist.itemAt(position) :
								null);
				if (item != null) {
					if (item.playerType.isLive()) {
						Toast.makeText(Audio536123.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} // if
					else if ( ! hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio536123.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} // else if
					else {
						Intent soundIntent = new Intent(Audio536123.this, SetRingtoneService.class);
						soundIntent.putExtra("quavonix.goth.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
						soundIntent.putExtra("quavonix.goth.radio.ws.SetRingtoneService.AUDIO_FOLDER", itsPlaylist.itsFolderName);
						soundIntent.putExtra("quavonix.goth.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
						startService(soundIntent);
					} // else
				} // if
				else {
					Toast.makeText(Audio536123.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} // else
			} // if
			else {
				Toast.makeText(Audio536123.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} // else
		} // if
		else {
			Toast.makeText(Audio536123.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} // else
	} // setAsRingtoneOrSound

	/**
	 * Puts whichever of artist, album and year are present in parentheses after the title. For
	 * example, title "T", artist "A" and year "Y" give "T (A, Y)", while album "B" and year "Y"
	 * give "T (B, Y)". The URL is appended when the item shows URLs. Without a title only the URL
	 * is used, and with neither the empty string is wrapped. The result is always passed through
	 * the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null && item.trackTitle != null && item.trackTitle.length() > 0) {
			nowPlaying = item.trackTitle;

			String artist = item.trackArtist;
			String album = item.trackAlbum;
			String year = item.trackYear;

			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasPubDate = (year != null && year.length() > 0);

			if (hasArtist || hasAlbum || hasPubDate) {
				nowPlaying += " (";
				if (hasArtist) {
					nowPlaying += artist;
					if (hasAlbum) {
						nowPlaying += ", " + album;
					}
					if (hasPubDate) {
						nowPlaying += ", " + year;
					}
				}
				else {
					if (hasAlbum) {
						nowPlaying += album;
						if (hasPubDate) {
							nowPlaying += ", " + year;
						}
					}
					else {
						if (hasPubDate) {
							nowPlaying += year;
						}
					}
				}
				nowPlaying += ")";
			}

			if (item.showsUrl()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.url;
			}
		}
		else {
			if (item != null && item.url != null && item.url.length() > 0) {
				nowPlaying = item.url;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	} // buildNowPlayingText

	/**
	 * Registered in onStart and removed in onStop; both the success and the error broadcasts from
	 * the ringtone service end here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("quavonix.goth.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("quavonix.goth.radio.ws.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	} // SetRingtoneReceiver

	@Override
	public void onBuildContextMenu(ContextMenu menu, int position) {
		if (itsPlaylist != null && itsPlaylist.isValidIndex(position)) {
			AudioItem item = itsPlaylist.itemAt(position);

			if (item != null) {
				menu.setHeaderTitle(item.trackTitle);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (itsRingtoneEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (itsNotificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (itsAlarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (itsShareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			if (item != null && item.isCacheable() && ! item.playerType.isLive()) {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	} // onBuildContextMenu

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();

		if (position != -1) {
			boolean updateUi = false;
			handled = true;

			switch (item.getGroupId()) {
				// Setting a system sound takes two grants on Android 6.0 and later: the
				// write-settings screen first, then storage permission inside
				// setRingtoneWithPermission.
				case 1: // ringtone
					if (itsRingtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
						}
						else {
							requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, position);
						}
					}
					break;

				case 2: // notification sound
					if (itsNotificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
						}
						else {
							requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position);
						}
					}
					break;

				case 3: // alarm sound
					if (itsAlarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
						}
						else {
							requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
						}
					}
					break;

				case 4: // share
					if (itsShareEnabled) {
						Intent shareIntent = null;

						if (itsPlaylist != null) {
							AudioItem selectedItem = itsPlaylist.itemAt(position);
							if (selectedItem != null) {
								String nowPlaying = buildNowPlayingText(selectedItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ActivityNames.getTitle(this, itsActivityToStart));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(Audio536123.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio536123.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 6: // track info
					if (itsPlaylist != null) {
						AudioItem selectedItem = itsPlaylist.itemAt(position);
						if (selectedItem != null) {
							// Stored before showDialog(3) because onPrepareDialog reads it to
							// choose and start the fetch.
							itsGettingTrackInfo = selectedItem;
							showDialog(3);
						}
					}
					break;

				case 11: // queue for download, then play
					if (itsPlaylist != null) {
						AudioItem selectedItem = itsPlaylist.itemAt(position);
						if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.playerType.isLive()) {
							// Two PendingIntents are built, each with a fresh request code from
							// RequestCodes.nextCode, because extras are not part of PendingIntent
							// matching and the same code with an equal intent would return an
							// existing one. The play intent carries the track index, playlist id,
							// manager action prefix, title and a second PendingIntent that reloads
							// this playlist's file.
							int requestCode = RequestCodes.nextCode();
							int trackNumber = position;

							Playlist playlist = itsPlaylist;

							String trackTitle = selectedItem.trackTitle;

							Intent intent = new Intent("quavonix.goth.radio.ws.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("quavonix.goth.radio.ws.extra.TRACK_INDEX", trackNumber);
							intent.putExtra("quavonix.goth.radio.ws.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("quavonix.goth.radio.ws.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("quavonix.goth.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
									Audio536123_PlaylistManager.getActionPrefix());

							if (trackTitle != null && ! trackTitle.isEmpty()) {
								intent.putExtra("quavonix.goth.radio.ws.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Audio536123_PlaylistManager.createLoadIntent(this, "Audio536123_playlist.json");
							intent.putExtra("quavonix.goth.radio.ws.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

							PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (playIntent != null) {
								// The bound cache service queues the download with the play intent
								// to fire once it is done; without a binding the same request goes
								// as a DOWNLOAD intent with autoplay set.
								if (itsCacheService != null) {
									itsCacheService.queueDownload(selectedItem.url, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent("quavonix.goth.radio.ws.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", selectedItem.url);
									downloadIntent.putExtra("quavonix.goth.radio.ws.extra.AUTOPLAY", true);
									downloadIntent.putExtra("quavonix.goth.radio.ws.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // download
					if (itsPlaylist != null) {
						AudioItem selectedItem = itsPlaylist.itemAt(position);
						if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.playerType.isLive()) {
							if (itsCacheService != null) {
								itsCacheService.downloadFile(selectedItem.url);
							} else {
								Intent intent = new Intent("quavonix.goth.radio.ws.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", selectedItem.url);
								intent.putExtra("quavonix.goth.radio.ws.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13: // cancel download
					// Cancellation needs the bound cache service and applies only to a QUEUED or
					// DOWNLOADING entry. The cancel intent goes to FileDownloader through the
					// cache service's context, carrying the URL, the current time and the cache
					// file name.
					if (itsPlaylist != null && itsCacheService != null) {
						AudioItem selectedItem = itsPlaylist.itemAt(position);
						if (selectedItem != null) {
							AudioCacheService cacheService = itsCacheService;
							String url = selectedItem.url;
							if (cacheService.cacheMap != null && url != null && url.length() > 0) {
								CacheItem.Status state = cacheService.cacheMap.getState(url);
								if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("quavonix.goth.radio.ws.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", url);
									cancelIntent.putExtra("quavonix.goth.radio.ws.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra("quavonix.goth.radio.ws.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFilename);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;

				case 14: // play
				// Groups 14 and 15 both play the selected row.
				case 15:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // pause
					// Pause and stop act only when the service holds this playlist and the row is
					// playable, and auto-start is turned off first.
					if (itsAudioService != null && itsPlaylist != null &&
							itsPlaylist.isSamePlaylist(itsAudioService.getPlaylist()) &&
							itsPlaylist.isPlayable(position)) {
						itsAudioService.resumePosition = 0;
						itsAudioService.setAutoStart(false);
						Intent intent = new Intent(itsAudioService.getPauseAction(),
								null, this, itsAudioService.getClass());
						startService(intent);
					}
					break;

				case 17: // stop
					if (itsAudioService != null && itsPlaylist != null &&
							itsPlaylist.isSamePlaylist(itsAudioService.getPlaylist()) &&
							itsPlaylist.isPlayable(position)) {
						itsAudioService.resumePosition = 0;
						itsAudioService.setAutoStart(false);
						Intent intent = new Intent(itsAudioService.getStopAction(),
								null, this, itsAudioService.getClass());
						startService(intent);
					}
					break;

				case 18: // rewind
					// When the service is on this playlist the player seeks to 0 and the cached
					// progress for the row is reset. Otherwise only the cached progress is reset,
					// which needs the cache service. The list is redrawn only when something
					// changed.
					if (itsAudioService != null && itsPlaylist != null) {
						if (itsPlaylist.isSamePlaylist(itsAudioService.getPlaylist()) &&
								itsPlaylist.isPlayable(position)) {
							itsAudioService.resumePosition = 0;
							itsAudioService.setAutoStart(false);
							itsAudioService.seekTo(0);

							if (itsCacheService != null) {
								itsCacheService.setProgress(itsPlaylist.urlAt(position), 0);
							}

							updateUi = true;
						}
						else if (itsCacheService != null) {
							itsCacheService.setProgress(itsPlaylist.urlAt(position), 0);
							updateUi = true;
						}

						if (updateUi) {
							RecyclerView.Adapter adapter = itsRecyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // delete
					if (itsPlaylist != null) {
						AudioItem selectedItem = itsPlaylist.itemAt(position);
						if (selectedItem != null) {
							// The bound cache service deletes the file directly; without a binding
							// a DELETE intent is started instead.
							if (itsCacheService != null) {
								itsCacheService.deleteCachedFile(selectedItem.url);
							} else {
								Intent intent = new Intent("quavonix.goth.radio.ws.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("quavonix.goth.radio.ws.extra.FROM_URI", selectedItem.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	} // onContextItemSelected

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value; the callers pass only those three types.
	 */
	private String getSoundTypeName(int type) {
		int descriptionId;

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				descriptionId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				descriptionId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				descriptionId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		} // switch

		return getString(descriptionId);
	} // getSoundTypeName

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // onBackPressed

	/**
	 * The body is empty and does not call super, so the base class's user-leave handling does not
	 * run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (itsAudioService != null) {
					itsAudioService.setPlaylist(itsPlaylist);
					itsAudioService.resumePosition = 0;
					Intent intent = new Intent(itsAudioService.getPlayAction(),
							null, this, itsAudioService.getClass());
					intent.putExtra("quavonix.goth.radio.ws.extra.TRACK_INDEX",
							(itsPlaylist != null ? itsPlaylist.currentIndex() : 0));
					intent.putExtra("quavonix.goth.radio.ws.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (itsAudioService != null) {
					Intent intent = new Intent(itsAudioService.getPauseAction(),
							null, this, itsAudioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (itsAudioService != null) {
					Intent intent = new Intent(itsAudioService.getStopAction(),
							null, this, itsAudioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(itsAudioService.getPrevAction(),
							null, this, itsAudioService.getClass());
					startService(intent);
				}
				else if (itsPlaylist != null) {
					itsPlaylist.previous();
					RecyclerView.Adapter adapter = itsRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(itsAudioService.getNextAction(),
							null, this, itsAudioService.getClass());
					startService(intent);
				}
				else if (itsPlaylist != null) {
					itsPlaylist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = itsRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the saved mode, not the
				// playlist's own mode, and announces the new state in a toast.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
				// starting from the saved mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					default:
						break;
				} // switch
			} // else if
		}
	} // onClick

	/**
	 * True whenever the service's playlist is the same list as the local one, whatever the
	 * playback state; controls and broadcasts use it to decide whether the service's state belongs
	 * to this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (itsAudioService != null &&
				itsPlaylist != null &&
				itsPlaylist.isSamePlaylist(itsAudioService.getPlaylist()));
	} // isPlayingCurrentPlaylist

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then stores it with
	 * commit so getSavedRepeatMode returns it at once. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (itsAudioService != null) {
			itsAudioService.setRepeatMode(repeatMode);
		}
		if (itsPlaylist != null) {
			itsPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			} // if
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF and any unknown mode show the plain repeat icon with the inactive tint, ONE_TRACK shows
	 * the repeat-one icon with the active tint, and ALL_TRACKS shows the plain icon with the
	 * active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeIndicator != null) {
			switch (repeatMode) {
				case OFF:
					Drawable dr = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatModeIndicator.setImageDrawable(dr);
					repeatModeIndicator.setColorFilter(itsInactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					dr = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatModeIndicator.setImageDrawable(dr);
					repeatModeIndicator.setColorFilter(itsActiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					dr = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatModeIndicator.setImageDrawable(dr);
					repeatModeIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatModeIndicator.setColorFilter(itsActiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					dr = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatModeIndicator.setImageDrawable(dr);
					repeatModeIndicator.setColorFilter(itsInactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service's playlist takes a copy of
	 * that order when it is the same list and its item count matches the shuffled list, or when it
	 * has no items; otherwise it shuffles itself. For example, 10 local shuffled items and 10
	 * service items share one order. Turning shuffle off only changes the mode, and the mode is
	 * stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		boolean listPreShuffled = false;

		if (itsPlaylist != null) {
			itsPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				itsPlaylist.shuffle();
			}
		}

		Playlist playlist = (itsAudioService != null ? itsAudioService.getPlaylist() : null);
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse the local shuffle order when the service holds this playlist.
				if (itsPlaylist != null && itsPlaylist.shuffledItems != null && itsPlaylist.isSamePlaylist(playlist) &&
						(playlist.items == null || playlist.items.size() == 0 ||
								itsPlaylist.shuffledItems.size() == playlist.items.size())) {
					playlist.shuffledItems = new ArrayList<>(itsPlaylist.shuffledItems);
					listPreShuffled = true;
				}
				if ( ! listPreShuffled) {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			} // if
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle icon and apply the inactive tint; SHUFFLE
	 * only retints, keeping whichever drawable is set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					Drawable dr = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleModeIndicator.setImageDrawable(dr);
					shuffleModeIndicator.setColorFilter(itsInactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleModeIndicator.setColorFilter(itsActiveColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					dr = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleModeIndicator.setImageDrawable(dr);
					shuffleModeIndicator.setColorFilter(itsInactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Keeps one Toast and changes its text, so quick taps on the indicators update a single
	 * message instead of creating one per tap.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (itsToast == null) {
				itsToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (itsToast != null) {
				itsToast.setText(toastText);
				itsToast.show();
			}
		}
	} // showToast

	/**
	 * Returns at once when the layout has no seek bar. When the service is missing or holds
	 * another playlist, the controls reset to zero times, the play button and the no_track title.
	 * Otherwise the bar's maximum is the track duration, a position of -1 shows 0, and while the
	 * service is playing the progress runnable is scheduled one second later.
	 */
	private void updatePlayerUi() {
		itsSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (itsSeekBar == null) {
			return;
		}

		if (itsAudioService == null || ! isPlayingCurrentPlaylist()){
			itsSeekBar.setEnabled(false);
			itsSeekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopProgressUpdates();

			RecyclerView.Adapter adapter = itsRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else {
			itsSeekBar.setEnabled(true);

			if (itsAudioService.isLoaded()) {
				itsSeekBar.setMax(itsAudioService.getDuration());
				// The title comes from the service only when no title view is cached, no status is
				// set, or the no_track placeholder is showing, so a now-playing text sent by
				// broadcast is not overwritten.
				if (itsTrackTitle == null || itsStatusText == null || itsStatusText.equals(getString(R.string.no_track))) {
					setTrackTitle(itsAudioService.getTitle());
				}

				int time = itsAudioService.getPosition();
				String s;
				if (time != -1) {
					itsSeekBar.setProgress(time);
					s = TimeFormatter.format(time);
				}
				else {
					itsSeekBar.setProgress(0);
					s = "0:00";
				}
				setCurrentTimeText(s);

				time = itsAudioService.getDuration();
				setTotalTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
	
				if (itsAudioService.isPlaying()) {
					itsSeekBar.postDelayed(itsProgressRunnable, 1000L);
				}
			} // if
			else {
				itsSeekBar.setProgress(0);
			}

			// The listener is replaced on each call. User drags seek only while the service holds
			// this playlist, but the current-time label follows the thumb in every case.
			itsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && itsAudioService != null) {
						if (isPlayingCurrentPlaylist()) {
							itsAudioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(itsAudioService.isPlaying());
		}
	} // updatePlayerUi

	/**
	 * Keeps the request pending while a confirmation is shown; OK opens the system write-settings
	 * screen for this package, and the answer comes back to onActivityResult with request code 50.
	 * Cancel, back or any other button clears the pending values.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int position) {
		itsPendingPermissionRequest = permissionRequest;
		itsPendingItemIndex = position;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								itsPendingPermissionRequest = -1;
								itsPendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:quavonix.goth.radio.ws"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
								break;

							default:
								itsPendingPermissionRequest = -1;
								itsPendingItemIndex = -1;
								break;
						} // switch
					} // onClick
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						itsPendingPermissionRequest = -1;
						itsPendingItemIndex = -1;
					} // onCancel
				});
	} // requestWriteSettingsPermission

	/**
	 * Codes 1, 2 and 3 finish the pending action for the stored row when the first result is
	 * granted; an empty result array, which an interrupted request gives, counts as denied. Every
	 * outcome then clears the pending values.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(itsPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(itsPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(itsPendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		} // switch

		itsPendingPermissionRequest = -1;
		itsPendingItemIndex = -1;
	} // onRequestPermissionsResult

	/**
	 * Every broadcast is ignored while the service holds a different playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ( ! isPlayingCurrentPlaylist()) {
				return;
			}

			if ("quavonix.goth.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				// Preparing shows the pause button, stops the blink and zeroes the time. Stopped
				// resets progress, shows play and clears the title unless the placeholder is
				// showing. Playing does a full updatePlayerUi. Paused shows play and starts
				// blinking. Every state change redraws the list.
				String stateName = intent.getStringExtra("quavonix.goth.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.goth.radio.ws.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (itsAudioService != null) {
							setTrackTitle(itsAudioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopProgressUpdates();
						if (itsSeekBar != null) {
							itsSeekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopProgressUpdates();
						if (itsStatusText != null && ! itsStatusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopProgressUpdates();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = itsRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quavonix.goth.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (itsSeekBar != null) {
					// The service sends the new position, which moves the bar and the time label
					// without waiting for the next progress tick.
					int position = intent.getIntExtra("quavonix.goth.radio.ws.extra.SEEK_POSITION", 0);
					itsSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("quavonix.goth.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A non-empty text is blanked while the service is stopped and the title is not
				// the placeholder; a missing or empty text shows no_track.
				String nowPlaying = intent.getStringExtra("quavonix.goth.radio.ws.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (itsAudioService != null && itsAudioService.getPlayerState() == AudioService.PlaybackState.Stopped &&
							itsStatusText != null && ! itsStatusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("quavonix.goth.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
				// A stopped service only moves the current index; the bold row follows it.
				RecyclerView.Adapter adapter = itsRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("quavonix.goth.radio.ws.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title until the next title or state
				// update.
				String errorMessage = intent.getStringExtra("quavonix.goth.radio.ws.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		} // onReceive
	} // AudioServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	} // AudioCacheServiceReceiver

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, then
	 * scrolls to the row saved in savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (itsRecyclerView == null) {
			return;
		}

		if (itsRecyclerView.getAdapter() == null) {
			itsRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, itsPlaylist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) itsRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(itsPlaylist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (itsLayoutManager != null) {
				itsLayoutManager.scrollToPosition(index);
			}
		}

		// Auto-play needs both the playlist and the service. A requested track plays once when the
		// service is active, or paused on another playlist, and is then cleared. A pending
		// auto-play starts row 0 under the same rule. With neither request the method returns
		// without touching the pending flag.
		if (itsPlaylist != null && itsAudioService != null) {
			if (itsAutoPlayTrack >= 0) {
				boolean samePlaylist = itsPlaylist.isSamePlaylist(itsAudioService.getPlaylist());

				if (itsAudioService.isActive() || (itsAudioService.isPaused() && ! samePlaylist)) {
					playTrack(itsAutoPlayTrack);
				}

				itsAutoPlayTrack = -1;
			}
			else if (itsAutoPlayPending) {
				boolean samePlaylist = itsPlaylist.isSamePlaylist(itsAudioService.getPlaylist());

				if (itsAudioService.isActive() || (itsAudioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				return;
			}

			itsAutoPlayPending = false;
		}
	} // refreshPlaylistView

	/**
	 * Sets the local current index first, then looks the item up through the adapter's playlist.
	 * Nothing is sent without an item or a service. If the connection was lost, for example after
	 * onServiceDisconnected, the play intent is also used to bind again, and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrack(int trackIndex) {
		if (itsPlaylist != null) {
			itsPlaylist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) itsRecyclerView.getAdapter();
		AudioItem item = (adapter != null ?
				(adapter.playlist != null ? adapter.playlist.itemAt(trackIndex) : null) :
				null);
		if (item != null && itsAudioService != null) {
			itsAudioService.setPlaylist(itsPlaylist);
			itsAudioService.resumePosition = 0;
			itsAudioService.setAutoStart(false);

			Intent intent = new Intent(itsAudioService.getPlayAction(),
					null, this, itsAudioService.getClass());
			intent.putExtra("quavonix.goth.radio.ws.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view lets updatePlayerUi take the new track's title from
			// the service.
			itsTrackTitle = null;

			if (itsServiceConnected) {
				updatePlayerUi();
			}
			else {
				itsServiceBinding = true;
				bindService(intent, itsAudioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	} // playTrack

	/**
	 * The text is stored even when the view is missing, because onSaveInstanceState saves it and
	 * several methods compare it with the no_track placeholder.
	 */
	private void setTrackTitle(String text) {
		itsStatusText = text;

		if (itsTrackTitle == null) {
			itsTrackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (itsTrackTitle != null) {
			itsTrackTitle.setText(text);
		}
	} // setTrackTitle

	private void setCurrentTimeText(String time) {
		if (itsCurrentTime == null) {
			itsCurrentTime = (TextView) findViewById(R.id.time_current);
		}
		if (itsCurrentTime != null) {
			itsCurrentTime.setText(time);
		}
	} // setCurrentTimeText

	private void setTotalTimeText(String time) {
		if (itsTotalTime == null) {
			itsTotalTime = (TextView) findViewById(R.id.time_total);
		}
		if (itsTotalTime != null) {
			itsTotalTime.setText(time);
		}
	} // setTotalTimeText

	private void resetProgress() {
		if (itsSeekBar == null) {
			itsSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (itsSeekBar != null) {
			itsSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	} // resetProgress

	/**
	 * The pause button shows only when the caller says playing and the service holds this
	 * playlist; in every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isSamePlaylist = (playing && isPlayingCurrentPlaylist());
		if (itsPlayButton == null) {
			itsPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (itsPlayButton != null) {
			if (isSamePlaylist) {
				itsPlayButton.setVisibility(View.GONE);
			}
			else {
				itsPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (itsPauseButton == null) {
			itsPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (itsPauseButton != null) {
			if (isSamePlaylist) {
				itsPauseButton.setVisibility(View.VISIBLE);
			}
			else {
				itsPauseButton.setVisibility(View.GONE);
			}
		}
	} // updatePlayPauseButtons

	// Makes the current time text blink while playback is paused.
	private void startBlinking() {
		// The running flag keeps a second call from posting the blink runnable again while it is
		// already scheduled.
		if (itsBlinker != null) {
			BlinkHandler blinker = itsBlinker;
			if ( ! blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	} // startBlinking

	private void stopProgressUpdates() {
		// Only removes the blink callback and makes the time label visible again; the seek-bar
		// progress runnable is untouched. Nothing happens before setCurrentTimeText has looked up
		// the time view.
		if (itsBlinker != null && itsCurrentTime != null) {
			BlinkHandler blinker = itsBlinker;
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			itsCurrentTime.setVisibility(View.VISIBLE);
		}
	} // stopProgressUpdates

	/**
	 * Polls the service position and reschedules itself every 1000 ms while the service reports
	 * playing. It stops once playback stops, or when itsSeekBar is null, which onStop sets.
	 */
	private Runnable itsProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (itsAudioService != null) {
				if (itsSeekBar != null) {
					int time = itsAudioService.getPosition();
					if (time != -1) {
						itsSeekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					}
					else {
						itsSeekBar.setProgress(time);
						setCurrentTimeText("0:00");
					}

					if (itsAudioService.isPlaying()) {
						itsSeekBar.postDelayed(itsProgressRunnable, 1000L);
					}
				}
			}
		} // run
	}; // new Runnable...

	/**
	 * On connect the service reference comes from the local binder and the UI is refreshed,
	 * blinking if this playlist is paused. A service without a playlist gets the local one; a
	 * service holding the same list has its instance adopted by both this screen and the adapter,
	 * so index and shuffle order stay shared. Pending auto-play then runs, and the indicators
	 * follow the saved modes.
	 */
	private ServiceConnection itsAudioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			itsAudioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			itsServiceConnected = true;

			updatePlayerUi();

			if (itsAudioService != null && isPlayingCurrentPlaylist() &&
					itsAudioService.getPlayerState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			} // if

			if (itsPlaylist != null && itsAudioService != null) {
				Playlist playlist = itsAudioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					itsAudioService.setPlaylist(itsPlaylist);
					itsAudioService.resumePosition = 0;
					itsAudioService.setAutoStart(false);
				} // if
				else {
					if (itsPlaylist.isSamePlaylist(playlist)) {
						itsPlaylist = playlist;
						itsAudioService.resumePosition = 0;
						itsAudioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) itsRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				if (itsAutoPlayTrack >= 0) {
					playTrack(itsAutoPlayTrack);
					itsAutoPlayTrack = -1;
					itsAutoPlayPending = false;
				}
				else if (itsAutoPlayPending) {
					playTrack(0);
					itsAutoPlayPending = false;
				}
			}

			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the connected flag is cleared; itsAudioService keeps its reference, and
			// itsServiceBinding is unchanged, so onStop still unbinds.
			itsServiceConnected = false;
		}
	}; // ServiceConnection

	/**
	 * Points the cache service at "audio_cache.dat". With no map loaded it loads that file; with a
	 * map but no current file it sets that file with true; with another file current it registers
	 * and saves the old one before switching. A separate "Audio536123_cache.dat", when present and
	 * not current, is merged in and deleted by AudioCacheLoader. The sync task then starts.
	 */
	private ServiceConnection itsCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			itsCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			itsCacheServiceBound = true;

			AudioCacheService cacheService = itsCacheService;
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				if (cacheService.cacheMap != null) {
					if ( ! cacheFileName.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.setCurrentFile(cacheFileName, true);
						}
						else {
							AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cacheMap);
							cacheService.saveFile(cacheService.currentFilename);
							cacheService.setCurrentFile(cacheFileName, false);
						}
					}
				}
				else {
					cacheService.setCurrentFile(cacheFileName, false);
				}
			}

			cacheService = itsCacheService;
			String defaultFileName = "Audio536123_cache.dat";
			if (defaultFileName.length() > 0 &&
					! AudioCacheService.isNotFound(cacheService, defaultFileName) &&
					! defaultFileName.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("quavonix.goth.radio.ws.extra.FILENAME", defaultFileName);
				intent.putExtra("quavonix.goth.radio.ws.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			itsCacheSyncTask = new CacheSyncTask();
			itsCacheSyncTask.activity = Audio536123.this;
			itsCacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			itsCacheServiceBound = false;
			itsCacheLoadTask = null;
		}
	}; // itsCacheServiceConnection

	/**
	 * Runs on a background thread, reading the activity's fields directly. For each tracked URL, a
	 * pinned entry whose file is missing is unpinned, and a DOWNLOADED entry is pinned if its file
	 * exists, otherwise reset to NONE. With storage neither mounted nor read-only no file counts
	 * as present. It returns whether anything changed so that onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio536123 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] nothings) {
			boolean updateUi = false;

			if (activity.itsPlaylist == null || activity.itsCacheService == null) {
				return new Boolean(updateUi);
			}

			boolean externalStorageAvailable = false;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				externalStorageAvailable = true;
			}

			boolean queueNewItems = FileUtils.isDownloadAllowed();

			CacheItem.Status st = null;
			boolean currentFound = false;

			if (activity.itsAudioService != null) {
				boolean samePlaylist = activity.itsPlaylist.isSamePlaylist(activity.itsAudioService.getPlaylist());
				// The service's current item counts only when the service holds this same
				// playlist; otherwise the none() sentinel stands in, and URLs are compared after
				// normalizing, ignoring case.
				AudioItem curr = (samePlaylist ?
						activity.itsAudioService.getCurrentItem() :
						AudioItem.none());

				int count = activity.itsPlaylist.size();
				for (int index = 0; index < count && ! isCancelled(); ++index) {
					AudioItem item = activity.itsPlaylist.itemAt(index);
					if (item == null) {
						continue;
					}

					String url = item.url;

					currentFound = false;
					if (curr != null && item.url != null && curr.url != null) {
						currentFound = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(curr.url));
					}

					if (activity.itsCacheService.isTracked(url)) {
						CacheItem cacheItem = activity.itsCacheService.getItem(url);
						if (cacheItem.pinned) {
							boolean fileExists = false;
							if (externalStorageAvailable && activity.itsCacheService != null &&
									cacheItem.filename != null && cacheItem.filename.length() > 0) {
								File file = new File(activity.itsCacheService.getFilePath(url));
								if (file.exists()) {
									fileExists = true;
								}
							}
							if ( ! fileExists) {
								activity.itsCacheService.setPinned(url, false);

								updateUi = true;
							}
						}
						else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
							boolean fileExists = false;
							if (externalStorageAvailable && activity.itsCacheService != null &&
									cacheItem.filename != null && cacheItem.filename.length() > 0) {
								File file = new File(activity.itsCacheService.getFilePath(url));
								if (file.exists()) {
									fileExists = true;
								}
							} // if

							if (fileExists) {
								activity.itsCacheService.setPinned(url, true);
							}
							else {
								activity.itsCacheService.setItemStatus(url, CacheItem.Status.NONE);
							}

							updateUi = true;
						}

						st = cacheItem.state;

						// When downloads are allowed, QUEUED entries for cacheable non-live items
						// are sent to download. A PLAYING or STREAMING entry that is not the
						// service's current track on this playlist becomes STOPPED, for example
						// after playback moved to another list.
						if (queueNewItems && st == CacheItem.Status.QUEUED) {
							if (item.isCacheable() && ! item.playerType.isLive()) {
								activity.itsCacheService.downloadFile(item.url);
							}
						}
						else if (st == CacheItem.Status.PLAYING ||
								st == CacheItem.Status.STREAMING) {
							if ( ! samePlaylist || ! currentFound) {
								activity.itsCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
								updateUi = true;
							}
						}
					}

					// The current track's entry takes its status from the service: STREAMING or
					// PLAYING while playing, PAUSED while paused, and no change otherwise.
					if (samePlaylist && currentFound) {
						if (activity.itsAudioService.isPlaying()) {
							if (activity.itsAudioService.isStreaming()) {
								st = CacheItem.Status.STREAMING;
							} // if
							else {
								st = CacheItem.Status.PLAYING;
							} // else
						} // if
						else if (activity.itsAudioService.isPaused()) {
							st = CacheItem.Status.PAUSED;
						} // else if
						else {
							st = null;
						}

						if (st != null) {
							activity.itsCacheService.setItemStatus(url, st);
							updateUi = true;
						}
					}
				}
			} // if
			else {
				// Without a service only the pinned and downloaded checks run; a pinned entry
				// whose file exists needs no change and is skipped.
				int count = activity.itsPlaylist.size();
				for (int index = 0; index < count && ! isCancelled(); ++index) {
					AudioItem item = activity.itsPlaylist.itemAt(index);
					if (item == null) {
						continue;
					}

					String url = item.url;

					if (activity.itsCacheService.isTracked(url)) {
						CacheItem cacheItem = activity.itsCacheService.getItem(url);
						if (cacheItem.pinned) {
							boolean fileExists = false;
							if (externalStorageAvailable && activity.itsCacheService != null &&
									cacheItem.filename != null && cacheItem.filename.length() > 0) {
								File file = new File(activity.itsCacheService.getFilePath(url));
								if (file.exists()) {
									fileExists = true;
								}
							}
							if (fileExists) {
								continue;
							}

							activity.itsCacheService.setPinned(url, false);
							updateUi = true;
						}
						else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
							boolean fileExists = false;
							if (externalStorageAvailable && activity.itsCacheService != null &&
									cacheItem.filename != null && cacheItem.filename.length() > 0) {
								File file = new File(activity.itsCacheService.getFilePath(url));
								if (file.exists()) {
									fileExists = true;
								}
							} // if

							if (fileExists) {
								activity.itsCacheService.setPinned(url, true);
							}
							else {
								activity.itsCacheService.setItemStatus(url, CacheItem.Status.NONE);
							}

							updateUi = true;
						}
					}
				}
			}

			return new Boolean(updateUi);
		}

		@Override
		protected final void onPostExecute (Object b) {
			Boolean result = (Boolean) b;
			if (! isCancelled()) {
				if (result && activity.itsRecyclerView != null) {
					RecyclerView.Adapter adapter = activity.itsRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	} // CacheSyncTask

	/**
	 * Each run flips the time label: blinkVisible starts false, so the first run hides the label
	 * and the second shows it again.
	 */
	private BlinkHandler itsBlinker = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (itsCurrentTime != null) {
				if (blinkVisible) {
					itsCurrentTime.setVisibility(View.VISIBLE);
				} // if
				else {
					itsCurrentTime.setVisibility(View.INVISIBLE);
				} // else

				blinkVisible = ! blinkVisible;
			} // if
		} // run
	}); // new Runnable ...

	/**
	 * Codes 1 to 3 serve both as permission request codes and as the keys that
	 * setRingtoneWithPermission maps to ringtone, notification and alarm types; 50 identifies the
	 * write-settings screen result in onActivityResult.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	private String itsStatusText;
	private TextView itsCurrentTime;
	private TextView itsTotalTime;
	private TextView itsTrackTitle;

	private AudioService itsAudioService;
	private AudioCacheService itsCacheService;
	private Playlist itsPlaylist;

	private View itsTrackInfoView;

	private SetRingtoneReceiver itsSetRingtoneReceiver;
	private AudioServiceReceiver itsAudioServiceReceiver;
	private PlaylistManagerReceiver itsPlaylistQueryReceiver;
	private SeekBar itsSeekBar;

	private ImageButton itsPauseButton;
	private ImageButton itsPlayButton;

	/**
	 * Index of this class in activity_000_classes, resolved in onCreate; -1 means not found. The
	 * share fallback uses it to look up the activity's title.
	 */
	int itsActivityToStart = -1;

	/**
	 * Row to play once the service and the playlist are both ready; -1 means none.
	 */
	private int itsAutoPlayTrack = -1;
	private boolean itsAutoPlayPending;
	private boolean itsPlaylistIsExpandable;
	private MenuItem itsRefreshItem;
	/**
	 * True while a spinner has been requested but the refresh menu item does not exist yet.
	 */
	private boolean itsProgressPending;
	private boolean itsRefreshNeeded;
	/**
	 * Created during construction on the main thread, so work posted to it, such as showTrackInfo,
	 * runs on the UI thread.
	 */
	private final Handler itsHandler = new Handler();
	private PlayerType itsPlayerType = PlayerType.STREAM;

	boolean itsShowingTrackInfo;
	String itsTitleTextContents;
	String itsArtistTextContents;
	String itsAlbumTextContents;
	String itsYearTextContents;
	String itsShoutcastTextContents;
	String itsDescriptionText;
	AudioItem itsGettingTrackInfo;
	int itsScrollY;
	private boolean itsIsRetainingNonConfigurationInstance;

	/**
	 * Written from metadata callbacks and read by isDifferentUrl and onSaveInstanceState; volatile
	 * makes the latest write visible across threads.
	 */
	volatile String itsLastBadUrl;
	AssetTask itsGetTrackInfoTask;

	protected RecyclerView itsRecyclerView;
	protected LinearLayoutManager itsLayoutManager;

	private LocalBroadcastManager itsLocalBroadcastManager;

	private Toast itsToast = null;
	/**
	 * At most one bind is outstanding: itsServiceBinding marks a request in flight,
	 * itsServiceConnected a live connection, and onStop clears both after unbinding.
	 */
	private boolean itsServiceConnected = false;
	private boolean itsServiceBinding = false;

	private CacheSyncTask itsCacheSyncTask;
	private boolean itsCacheServiceBound;

	private boolean blinkVisible = false;
	private CacheLoadTask itsCacheLoadTask;
	private int itsLastRotation = -1;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Static, so the setting is shared by every instance and decides whether onStart binds the
	 * cache service.
	 */
	private static boolean itsIsCacheEnabled = true;
	
	private int itsToolbarColor;

	private int itsActiveColor = 0xDFFFFFFF;
	private int itsInactiveColor = 0xDFFFFFFF;

	/**
	 * These flags decide which context-menu entries onBuildContextMenu adds and which of them
	 * onContextItemSelected acts on.
	 */
	private boolean itsRingtoneEnabled = true;
	private boolean itsNotificationEnabled = true;
	private boolean itsAlarmEnabled = true;

	private boolean itsShareEnabled = true;
	/**
	 * Controls whether the options menu keeps the share action, pinned to the action bar.
	 */
	private boolean itsShareMenuItemEnabled = true;
	/**
	 * A ringtone request waiting on a permission, with its row; -1 in both means nothing is
	 * pending.
	 */
	private int itsPendingPermissionRequest = -1;
	private int itsPendingItemIndex = -1;
} // Audio536123
