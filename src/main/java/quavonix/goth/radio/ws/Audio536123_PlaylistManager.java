/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request sets a status that is held in a
 * volatile field and also committed to private shared preferences, so the static readers can query
 * it from any component with a context. A loaded or expanded playlist becomes the process-wide
 * current playlist, and later save and expand requests work on it. An expand or save with no
 * current playlist ends in an error status, so a playlist must be loaded or set first. Cancel
 * requests are seen in onStartCommand before queueing and act through the shared loader, expander
 * and cancel flag.
 */
package quavonix.goth.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536123_PlaylistManager extends IntentService
{
	//---------------------------------------------------------------------------------------------------------------------
	// Namespaces: Used for action names and extras names in intents.
	//---------------------------------------------------------------------------------------------------------------------
	public static String getActionPrefix()
	{
		// Every action and broadcast name is built by appending to this prefix, so changing it
		// renames all of them at once.
		return "quavonix.goth.radio.ws.Audio536123.PlaylistManager.";
	}

	/**
	 * These stay private: only the load action gets a ready-made intent here, through
	 * createLoadIntent, while the other three are matched by string in onHandleIntent and
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD_PLAYLIST = (getActionPrefix() + "action.LOAD");
	private static final String ACTION_SAVE_PLAYLIST = (getActionPrefix() + "action.SAVE");
	private static final String ACTION_EXPAND_PLAYLIST = (getActionPrefix() + "action.EXPAND");
	private static final String ACTION_CANCEL_REQUESTED = (getActionPrefix() + "action.CANCEL");

	/**
	 * Receivers register for these names; PLAYLIST_NOT_LOADED and ERROR carry the status name in
	 * EXTRA_STATUS_BROADCAST, so a receiver can tell, for example, STALE from NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = (getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	public static final String BROADCAST_PLAYLIST_LOADED = (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	public static final String BROADCAST_PLAYLIST_EXPANDED = (getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	public static final String BROADCAST_ERROR = (getActionPrefix() + "broadcast.ERROR");

	// Extras use a prefix of their own.
	public static final String EXTRA_FILENAME_PARAM = "quavonix.goth.radio.ws.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_PLAYLIST_PARAM =
			"quavonix.goth.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID_PARAM = "quavonix.goth.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID_PARAM = "quavonix.goth.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID_PARAM =
			"quavonix.goth.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID_PARAM =
			"quavonix.goth.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS_PARAM =
			"quavonix.goth.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Set to the playlist's id on loaded and expanded broadcasts, and on errors that concern an
	 * existing playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID_BROADCAST =
			"quavonix.goth.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS_BROADCAST = "quavonix.goth.radio.ws.PlaylistManager.extra.STATUS";

	//---------------------------------------------------------------------------------------------------------------------
	// Preferences.
	//---------------------------------------------------------------------------------------------------------------------
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "quavonix.goth.radio.ws.Audio536123.PlaylistManager";
	/**
	 * The single key under which setStatus stores the status name and readStatus looks it up.
	 */
	private static final String PLAYLIST_MANAGER_STATUS_PREFS_KEY = "STATUS";

	//---------------------------------------------------------------------------------------------------------------------
	// The current playlist.
	//---------------------------------------------------------------------------------------------------------------------
	private static Playlist currentPlaylist = null;

	/**
	 * Static, so the playlist survives between requests and is shared with any caller in the
	 * process; onHandleIntent replaces it from the worker thread after a successful load or
	 * expansion.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Playlist manager status flag & getter.
	//---------------------------------------------------------------------------------------------------------------------
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * Reads the committed status rather than the instance field, so it works with no service
	 * instance at hand; missing preferences or a missing key yield UNKNOWN. The stored string is
	 * turned back with valueOf, so it must be a constant name, which is what setStatus writes.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context)
	{
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREFS_KEY))
		{
			return PlaylistManagerStatus.valueOf(
					prefs.getString(PLAYLIST_MANAGER_STATUS_PREFS_KEY, PlaylistManagerStatus.UNKNOWN.name()));
		}

		return PlaylistManagerStatus.UNKNOWN;
	}

	/**
	 * True only while an expand request is in progress; LOADING does not count here.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) // "Loading" is really "loading or expanding."
	{
		final PlaylistManagerStatus status = readStatus(context);

		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	/**
	 * Groups EXPANDING with SAVING because an expand request can end in a save when
	 * EXTRA_SAVE_PLAYLIST_PARAM is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistManagerStatus status = readStatus(context);

		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Working variables.
	//---------------------------------------------------------------------------------------------------------------------
	// Broadcast manager is used for all UI purposes
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// The loader of the current load or save. Kept so that a cancel or destroy can stop it.
	private volatile Playlist.PlaylistLoader playlistLoader;

	// The expander of the current expansion. Kept so that a cancel or destroy can stop it.
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Set by a cancel request; loads and expansions handled after it are reported as cancelled.
	private volatile boolean cancelRequested;

	//---------------------------------------------------------------------------------------------------------------------
	// The constructor.
	//---------------------------------------------------------------------------------------------------------------------
	@SuppressWarnings("SpellCheckingInspection")
	public Audio536123_PlaylistManager()
	{
		super("Audio536123_PlaylistManager");
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Method to get the event that loads a playlist from a file. This essentially decouples calling objects from
	// knowing how the file loading is performed.
	//---------------------------------------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String fileName)
	{
		// Sets the maximum age to 0, which makes loadPlaylist skip its staleness test, so a
		// playlist loaded through this intent is accepted however old; the one-day default in
		// onHandleIntent applies only when the extra is absent.
		return (new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio536123_PlaylistManager.class))
			.putExtra(EXTRA_FILENAME_PARAM,fileName)
			.putExtra(EXTRA_MAX_AGE_MILLISECS_PARAM, 0L);
	}


	//---------------------------------------------------------------------------------------------------------------------
	// Method to broadcast an error together with the current status.
	//---------------------------------------------------------------------------------------------------------------------
	private void broadcastError(String filename, String parentPlaylistId)
	{
		// Failure and cancel paths report through here; the status name is read from the field, so
		// setStatus must be called first for the broadcast to carry the new status.
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS_BROADCAST, status.name());

		if(filename != null) intent.putExtra(EXTRA_FILENAME_PARAM, filename);
		if(parentPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, parentPlaylistId);

		broadcastManager.sendBroadcast(intent);
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Method to save a playlist. Since this is strictly local and synchronous, it is done in the same thread.
	//---------------------------------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist thisPlaylist, String filename)
	{
		// A null or empty name is rejected before anything is opened, with ERROR_SAVING and an
		// error broadcast carrying whatever filename was passed.
		if(thisPlaylist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return; // Early exit
		}

		setStatus(PlaylistManagerStatus.SAVING);

		// The loader doubles as the writer: wrapped around the playlist, its write method
		// serialises it, and its state field shows progress to onDestroy and onStartCommand while
		// the save runs.
		playlistLoader = new Playlist.PlaylistLoader(thisPlaylist);
		if(playlistLoader != null)
		{
			try
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
				DataOutputStream output = null;
				try
				{
					// MODE_PRIVATE writes to the app's private files directory and replaces any
					// existing file of that name.
					output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, ContextWrapper.MODE_PRIVATE)));
					playlistLoader.write(output);
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
				}
				catch(IOException e)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					// The rethrow sends the failure on to the outer catch, so the loader ends
					// FAILED and the status ERROR_SAVING.
					throw e;
				}
				finally
				{
					// Flush runs before close, and close sits in its own finally so the stream is
					// closed even when flush throws; an exception from either also reaches the
					// outer catch, and then no SAVED broadcast is sent.
					if(output != null)
					{
						try
						{
							output.flush();
						}
						finally
						{
							output.close();
						}
					}
				}

				// Only broadcast when a playlist saves successfully.
				setStatus(PlaylistManagerStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME_PARAM, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Utility method to set the current playlist manager status.
	//---------------------------------------------------------------------------------------------------------------------
	private void setStatus(PlaylistManagerStatus newStatus)
	{
		// The field feeds broadcasts from this instance; the preference copy feeds the static
		// readers.
		status = newStatus;
		final SharedPreferences prefs =
				getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, ContextWrapper.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS_PREFS_KEY, newStatus.name());
				// commit writes synchronously, so a component that gets a broadcast sent after
				// this call and then calls readStatus sees the new value.
				editor.commit();
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Utility method to load a playlist.
	//---------------------------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns a playlist only when the load ends FRESH; cancelled or failed loads, stale or
		// missing files and IO errors all return null, and the status tells them apart, with a
		// cancelled or failed load that threw nothing leaving the caller's LOADING status in
		// place.
		Playlist newPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so time spent loading does not count toward
				// the playlist's age.
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(playlistLoader.isCancelled() || (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED))
				{
					newPlaylist = null;
				}
				else
				{
                    // Age is measured against the loader's timestamp. Example: startTime 100000
                    // and timestamp 40000 give age 60000; with a maximum of 50000 that is STALE,
                    // and with 0 the test is skipped. A negative age, from a timestamp later than
                    // the start, is also treated as stale.
                    final long age = startTime - playlistLoader.timestamp;
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						// The playlist was found but is too old.
						setStatus(PlaylistManagerStatus.STALE);
					}
					else
					{
						// The only other possible status here is FRESH.
						newPlaylist = new Playlist(playlistLoader, this);
						// AudioService receives the playlist here, inside loadPlaylist, ahead of
						// the cancellation check in onHandleIntent and ahead of currentPlaylist
						// being replaced.
						setStatus(PlaylistManagerStatus.FRESH);

						// Let the service know about the loaded playlist.
						AudioService.onPlaylistLoaded(newPlaylist);

					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file sets NOT_FOUND with no stack trace, unlike other IO errors.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Method that processes the load, expand and save requests sent to this playlist manager.
	//---------------------------------------------------------------------------------------------------------------------
	@Override
    protected void onHandleIntent(Intent intent)
	{
		// Requests arrive one at a time on the worker thread, so while one runs the shared loader
		// and expander fields hold that request's objects.
		if (intent != null)
		{
			final String action = intent.getAction();
			String filename;

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				boolean broadcastLoaded = true;
				// LOADING is set before the filename is checked, so even a rejected request shows
				// as loading to isLoading until ERROR_LOADING replaces it.
				setStatus(PlaylistManagerStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);

				// Default maximum age is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_PARAM, 86400000L);

				if (filename != null && !"".equals(filename))
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals overrides the load result: the playlist,
					// even if loaded, is neither broadcast as loaded nor made current.
					if (cancelRequested
							|| ((playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())))
					{
						// The operation was cancelled.
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						broadcastLoaded = false;
					}

					if (broadcastLoaded)
					{
						if (loadedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							Audio536123_PlaylistManager.currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS_BROADCAST, status.name());

							broadcastIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				boolean saveAfterExpanding = false;
				setStatus(PlaylistManagerStatus.EXPANDING);

				// Taken once into a local so the whole expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					// Captured up front so the cancelled report further down can name the playlist
					// that was being expanded.
					final String oldPlaylistId = oldPlaylist.id;
					Playlist loadedPlaylist = null;

					// Each of the four array ids defaults to 0, which is never a valid resource
					// id, so callers must supply all four for getStringArray to find the arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_PARAM, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_PARAM, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_PARAM, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_PARAM, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
					// An empty filename turns off saving after the expansion; any other value,
					// null included, lets the extra decide, and savePlaylist rejects a null name
					// with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_PARAM, false);
					}

					if (cancelRequested)
					{
						loadedPlaylist = null;
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null,oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Create playlist expander object
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.name );
							if (playlistExpander != null)
							{
								// Local vars and processing
								final String[] legacyFilesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] typesArray = res.getStringArray(typesResId);

								// The expander takes over the old playlist's metadata, then expand
								// receives the four resource arrays and build produces the new
								// playlist.
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = oldPlaylist.description;
								expander.source = oldPlaylist.source;
								expander.author = oldPlaylist.author;
								expander.createdTime = oldPlaylist.createdTime;
								loadedPlaylist = expander.expand(legacyFilesArray,
										titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}

					// A cancel that reached the expander during the expansion overrides the result
					// and reports CANCELLED_EXPANDING with the id captured earlier.
					if (playlistExpander == null || !playlistExpander.isCancelled())
					{
						if (loadedPlaylist != null)
						{
							// AudioService receives the expanded playlist, before currentPlaylist
							// is replaced.
							setStatus(PlaylistManagerStatus.EXPANDED);

							// Let the service know about the expanded playlist.
							AudioService.onPlaylistExpanded(loadedPlaylist);
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio536123_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

							if (saveAfterExpanding)
							{
								// The save runs only after the expanded broadcast and the switch
								// of currentPlaylist, so its SAVING, SAVED or error status
								// replaces EXPANDED.
								savePlaylist(loadedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylist.id);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// SAVING is set here and again inside savePlaylist; while it holds, onDestroy
				// leaves the loader's state alone during the write.
				setStatus(PlaylistManagerStatus.SAVING);

				// Process this action.
				filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL_REQUESTED.equals(action))
			{
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Creation & destruction
	//---------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, and onHandleIntent only runs
		// after onCreate, so it is always set by then.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save is left to finish; only a loader still STARTED or RUNNING is marked CANCELLED, and an
	 * expander in either of those states is stopped through its cancel method.
	 */
	@Override
	public void onDestroy()
	{
		// Mark a running load as cancelled, unless saving.
		if (status != PlaylistManagerStatus.SAVING)
		{
			if (playlistLoader != null
					&& (playlistLoader.state == Playlist.PlaylistLoader.LoadState.STARTED
					|| playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Stop a running expansion.
		if (playlistExpander != null &&
				(playlistExpander.state == Playlist.PlaylistExpander.ExpandState.STARTED
				|| playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Handles cancel requests as soon as they arrive, before they are queued.
	//---------------------------------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, while onHandleIntent may still be busy
		// with an earlier request, which is why a cancel acts here on the shared volatile fields.
		if (intent != null)
		{
			if (ACTION_CANCEL_REQUESTED.equals(intent.getAction()))
			{
				// Set a bool to ignore everything and exit this process
				cancelRequested = true;

				// Marking the loader CANCELLED makes isCancelled report it, which loadPlaylist and
				// onHandleIntent check once the load returns.
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// stopSelf asks the service to stop, which leads to onDestroy; the cancel intent
				// is still passed to super and queued, and onHandleIntent does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
