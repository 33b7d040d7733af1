/*
 * Runs playlist load, expand and save jobs as an IntentService, whose worker thread handles one
 * intent at a time. Cancel requests are caught in onStartCommand on the main thread, so they can
 * act on a job that is already running. Each job moves a LoadStatus that is kept both in a field
 * and in private SharedPreferences. Results go out as local broadcasts. The static currentPlaylist
 * links the jobs: a load sets it, an expand reads and replaces it, and a save writes it out.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix; with its trailing dot cut off, it also names the
	 * preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039754_eb2b4cd908.PlaylistManager.";
	private static final String ACTION_LOAD_OR_RESUME = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILENAME = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar." +
		"PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar." +
		"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar." +
		"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar." +
		"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar." +
		"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar." +
		"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar." +
		"PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_STATUS = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar." +
		"PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.PLAYLIST_ID";

	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean stopped;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * A new loader is made for every load and save, and a new expander for every expand, so cancel
	 * and onDestroy reach only the latest ones.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1612039754_eb2b4cd908_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes from SAVING to SAVED, or to ERROR_SAVING if the save throws an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		loader = new Playlist.Loader(playlist);
		try {
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receivers learn from the status name which step failed or was cancelled; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private  void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field and the stored copy are updated together, so the static readers see the same value
	 * as this instance.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	private void writeStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only on a fresh, successful load. Otherwise it returns null and leaves
	 * the reason in status: STALE, NOT_FOUND for a FileNotFoundException, or ERROR_LOADING for a
	 * failed or cancelled loader or any other IOException.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {

		Playlist playlist = null;

		this.loader = new Playlist.Loader();

		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A max age of 0 or less turns this check off. With one day (86,400,000 ms), a
				// file stamped two days earlier has an age of 172,800,000 and is STALE; a future
				// timestamp gives a negative age and is STALE too.
				if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
					setStatus(LoadStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(LoadStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(LoadStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}

		return playlist;
	}

	 /**
	  * With no stored value this returns UNKNOWN. valueOf throws IllegalArgumentException if the
	  * stored string names no LoadStatus constant.
	  */
	 static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = LoadStatus.valueOf(prefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs before super queues the intent, so a cancel reaches a load or expand already running on
	 * the worker thread. The cancel intent still goes on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				stopped = true;
				if (loader != null) {
					loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist result = null;
			if (ACTION_LOAD_OR_RESUME.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day; createLoadIntent passes 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					result = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the load returns. A cancel during loading
					// therefore reports CANCELLED_LOADING even when a playlist came back, and that
					// playlist does not become currentPlaylist.
					if (stopped || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist expanded = null;
				// Expanding builds on the last loaded or set playlist, which is read once here.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// A missing id arrives as 0, which is never a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this empty check, so a save can be requested without a
				// name; savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (stopped) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				final Resources resources = getResources();
				if (resources != null) {
					this.expander = new Playlist.Expander(playlist.id, playlist.name);
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					this.expander.description = playlist.description;
					this.expander.author = playlist.author;
					this.expander.artwork = playlist.artwork;
					this.expander.genre = playlist.genre;
					expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
				// Checked before the result, so a cancel during addTracks or build reports
				// CANCELLED_EXPANDING even if a playlist was built.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(LoadStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is replaced with it just after.
					AudioService.onPlaylistExpanded(expanded);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// The save runs after the EXPANDED broadcast. It overwrites the status with
					// SAVING and then SAVED or ERROR_SAVING, and it sends its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null,  playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist ends in
				// ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public void onDestroy() {
		// Only pending or running loads and expands are flagged for cancel; a loader is left alone
		// while the status is SAVING.
		if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

 /**
  * The max age of 0 disables the staleness check, so a saved playlist loads whatever its
  * timestamp.
  */
 static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, AudioplayerPlaylistManager.class);
		intent.setAction(ACTION_LOAD_OR_RESUME);
		intent.putExtra(EXTRA_FILENAME, filename);
	 intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	 static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

 static  Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, so they report the last value written even when no
	 * service instance is alive.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

 public static String getActionPrefix() {
	 return ACTION_PREFIX;
 }
}
