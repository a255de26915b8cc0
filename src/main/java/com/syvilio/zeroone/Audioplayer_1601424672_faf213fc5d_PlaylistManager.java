/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a status, filename and playlist id.
 * setStatus persists every status change to private SharedPreferences, and readStatus and the is*
 * helpers read it back, so other components can check progress without a service instance. The
 * loaded or expanded playlist is kept in a static field, shared through getCurrentPlaylist and
 * setCurrentPlaylist and handed to AudioService. Cancel intents are caught in onStartCommand on
 * the main thread, so they can flag the running file or expander while the worker is still busy.
 */
package com.syvilio.zeroone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601424672_faf213fc5d_PlaylistManager extends IntentService
{
	/**
	 * ACTION_PREFIX also names the SharedPreferences file (see SHAREDPREF_PLAYLIST_MANAGER), so
	 * changing it means a status written under the old name is no longer read.
	 */
	private static final String ACTION_PREFIX = "com.syvilio.zeroone.Audioplayer_1601424672_faf213fc5d.PlaylistManager";
	public static final String EXTRA_PREFIX = "com.syvilio.zeroone.PlaylistManager";
	public static final String ACTION_BROADCAST_PREFIX = "com.syvilio.zeroone.Audioplayer_1601424672_faf213fc5d.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String SHAREDPREF_PLAYLIST_MANAGER = ACTION_PREFIX;
	private static final String PREFKEY_STATUS = "STATUS";

	/**
	 * 86,400,000 ms is 24 hours; it is the max age onHandleIntent uses only when a load intent has
	 * no age extra.
	 */
	private static final long DAY_IN_MILLISECS = 86400000L;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile LoadStatus status;

	/**
	 * Static, so the playlist outlives this service instance between requests and can be read or
	 * replaced from outside.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1601424672_faf213fc5d_PlaylistManager()
	{
		super("Audioplayer_1601424672_faf213fc5d_PlaylistManager");
		status = LoadStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * whatever its age instead of getting the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		long maxAgeMillis = 0;

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601424672_faf213fc5d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled; status records which
	 * case, except on cancel, where it stays LOADING and onHandleIntent reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		playlistFile = new Playlist.PlaylistFile();
		try
		{
			// The time is taken before the load, so the time spent reading does not add to the
			// file's age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)
			{
				long age = now - playlistFile.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago, the
				// age exceeds the limit and the status is STALE; a timestamp in the future gives a
				// negative age, which also counts as stale unless maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
				{
					result = new Playlist(playlistFile, this);
					setStatus(LoadStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(LoadStatus.STALE);
				}
			}
			else if (!playlistFile.isCancelled())
			{
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(LoadStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than a live field, so it answers even when no service
	 * instance exists; returns UNKNOWN if no status was ever stored.
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus result = LoadStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHAREDPREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFKEY_STATUS))
			{
				result = LoadStatus.valueOf(prefs.getString(PREFKEY_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1601424672_faf213fc5d_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without trying to
	 * write; the error broadcast omits a null filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			boolean ok = false;

			setStatus(LoadStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try
			{
				playlistFile.save(this, filename);
				ok = true;
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// ok stays false only when save throws IOException; the error status and broadcast
			// follow in that case.
			if (!ok)
			{
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Each change updates the in-memory copy, which broadcasts read, and the stored copy, which
	 * readStatus reads; commit writes synchronously, so the new value is stored before the next
	 * step.
	 */
	private void setStatus(LoadStatus status)
	{
		this.status = status;
		saveStatus(PREFKEY_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, LoadStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHAREDPREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so every caller sets the status first; null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled.
		if (status != LoadStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, if it has not finished.
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default only applies when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns, because a cancelled load
					// returns null and leaves the status at LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// The playlist could not be loaded, e.g. the file is stale, missing or an error occurred
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion needs a playlist loaded earlier: it rebuilds the tracks from four
				// string-array resources passed by id and keeps the playlist's id, name and
				// metadata.
				setStatus(LoadStatus.EXPANDING);
				if (currentPlaylist != null)
				{
					// The id is captured here so that error broadcasts name the original playlist.
					String currentPlaylistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.imageUri = currentPlaylist.imageUri;
							playlist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel can arrive while the tracks are being built, so it is checked
					// before success is reported.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(LoadStatus.EXPANDED);
						// AudioService is handed the expanded playlist, which replaces
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpand)
						{
							savePlaylist(playlist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; if no playlist was loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do here. onStartCommand() is overriden to deal with the CANCEL action
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
	 * cancel reaches a request already in progress; the cancel intent is still passed on to super
	 * and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf ends the service, which also runs the cancellation steps in onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
