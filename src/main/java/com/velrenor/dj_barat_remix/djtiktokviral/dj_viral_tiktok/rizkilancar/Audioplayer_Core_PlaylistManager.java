/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with tracks from string-array resources, and saving it to a
 * file. Each step records a LoadStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through readStatus and the isX helpers. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. The static currentPlaylist is the
 * shared result: load and expand replace it, and save writes it out. Cancel intents are handled in
 * onStartCommand on the main thread, so they can interrupt a job already running on the worker
 * thread.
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

public class Audioplayer_Core_PlaylistManager extends IntentService {
    // Playlist loading status
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    // Actions
    private static final String ACTION_LOAD = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.action.CANCEL";

    // Shared preferences
    private static final String PREFS_NAME = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name; readStatus turns it back into a
     * constant with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // Special extras
    private static final String EXTRA_FILENAME = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.FILENAME";
    /**
     * Read only by the expand action, and ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read only by the load action. A value of zero or below turns off the staleness check,
     * because loadPlaylist tests maxAge > 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extras
    private static final String EXTRA_STATUS = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ids of string-array resources used by the expand action; each one defaults to 0 when the
     * intent does not carry it.
     */
    private static final String EXTRA_FILES_RES_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcasts
    private static final String PLAYLIST_LOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent with EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID, so one receiver
     * can tell failures and cancels apart.
     */
    private static final String PLAYLIST_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.broadcast.ERROR";

    // Member variables
    private static Playlist currentPlaylist;
    /**
     * Replaced on every load or save. onStartCommand and onDestroy set its cancelMode from the
     * main thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so on this instance every later
     * load or expand ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper relies on it being set first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Saves the given playlist to a file.
     *
     * @param playlist
     *     The playlist to save.
     * @param filename
     *     Save the given playlist under this file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example a save with no current playlist, or a null or empty name
        // fails before any file access. The error broadcast then reports ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);

        // Save the current playlist
        loader = new Playlist.Loader(playlist);
        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            // Only IOException is caught, so the broadcast reports ERROR_SAVING and the worker
            // thread keeps running.
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * @param filename
     *     Filename to load the playlist from.
     * @param maxAge
     *     Maximum age in milliseconds.
     *     Set to zero for forever.
     * @return
     *     A playlist if loaded successfully, null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader for each call, published in the field so a cancel intent can set its
        // cancelMode while load runs.
        loader = new Playlist.Loader();
        Playlist playlist = null;
        try {
            // Taken before the load starts, so the measured age includes no time spent reading the
            // file.
            long cur_millis = System.currentTimeMillis();
            loader.load(this, filename);
            // A playlist is built only when the loader is neither cancelled nor failed after
            // load. Otherwise null is returned with ERROR_LOADING, which a cancel then replaces.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // For example, with maxAge 86400000 (one day) and a timestamp two days old,
                // age_millis is 172800000, which exceeds maxAge. The result is STALE and null is
                // returned.
                long age_millis = cur_millis - loader.timestamp;
                // A negative age means the stored timestamp lies after the clock reading; it is
                // treated as stale as well.
                if (maxAge > 0 && (age_millis < 0 || age_millis > maxAge)) {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService is told before onHandleIntent stores currentPlaylist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf_e) {
            // This catch must stay ahead of the IOException catch, since FileNotFoundException is
            // a subclass of IOException. Reversing them would turn NOT_FOUND into ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * @return Current status of playlist manager from shared pref.
     */
    static LoadStatus readStatus(ContextWrapper cw) {
        // Returned unchanged when the preference key has never been written.
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences playlistPrefs = cw.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            if (playlistPrefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // constant.
                status = LoadStatus.valueOf(playlistPrefs.getString(PREF_STATUS, status.name()));
            }
        }
        return status;
    }

    /**
     * Prefix shared by the action and broadcast names of this service.
     */
    public static String getPrefix() {
        // Ends with a dot. The action and broadcast constants begin with this text, but the extra
        // keys use a shorter, different prefix.
        return "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039750_5caf86ee95.PlaylistManager.";
    }

    /**
     * Every transition goes through here, so the field and the stored preference always change
     * together.
     */
    private void setStatus(LoadStatus loadStatus) {
        status = loadStatus;
        putStatus(PREF_STATUS, status);
    }

    /**
     * @return True if the stored status is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the preference rather than the field, so callers outside the service instance see
        // the last committed status.
        return readStatus(cw) == LoadStatus.EXPANDING;
    }
    /**
     * @return True if the stored status is loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus s = readStatus(cw);
        return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING;
    }

    /**
     * True from the time a save intent starts and also during expansion, which may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus s = readStatus(cw);
        return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
    }
    private void putStatus(String status_key, LoadStatus status) {
        SharedPreferences playlistPrefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                editor.putString(status_key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it, and receivers calling readStatus see the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String playlistFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    /**
     * The status extra comes from the field, so each caller runs setStatus first; every call site
     * in this class does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current playlist.  It is replaced in onHandleIntent after
     * a playlist was loaded or expanded.
     *
     * @return
     *     Currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives the service instance and can be read without binding.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Only builds the intent; the caller must pass it to startService.
     */
    static Intent createLoadIntent(Context context, String playlistSourceFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Core_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistSourceFilename);
        // A max age of zero disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_Core_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1612039750_5caf86ee95_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished loader unless a save is in progress.
        if (status != LoadStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
        }
        // The expander may belong to a finished intent; isRunning and isPending keep a completed
        // one from being cancelled.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Actions
            if (ACTION_LOAD.equals(action)) {
                // Committed before the filename is checked, so isLoadingOrExpanding is true
                // throughout the request.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used only when the intent carries no max age.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        AlarmManager.INTERVAL_DAY);

                Playlist playlist = null;
                // A null or empty filename ends with ERROR_LOADING and no load attempt.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Exit condition: Cancel received while loading
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcasting successful load
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success; every failure path above returns before this
                    // point.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                // Report that the playlist was not loaded, even though there was not an error.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Read once, so the source stays the same even if setCurrentPlaylist runs during
                // expansion.
                final Playlist source = currentPlaylist;
                // Exit condition: nothing to expand
                if (source == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                final String expandPlaylistId = source.id;
                // Get extras
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so save can be true with no name; savePlaylist
                // then reports ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (!cancelled) {
                    final Resources resources = getResources();
                    // If resources is null, playlist stays null and the request ends below as
                    // ERROR_EXPANDING.
                    if (resources != null) {
                        // Get the tracks to add
                        expander = new Playlist.Expander(source.id,
                                source.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = source.description;
                        expander.author = source.author;
                        expander.artwork = source.artwork;
                        expander.genre = source.genre;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                } else {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                // Checked after build, so a cancel during expansion throws away the result and
                // leaves currentPlaylist unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // The service, receivers and currentPlaylist all get the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcasting successful expansion
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (save) savePlaylist(playlist, filename);
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, expandPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                    // Set here and again inside savePlaylist. If there is no current playlist, the
                    // status ends as ERROR_SAVING.
                    setStatus(LoadStatus.SAVING);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while a job is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service; onDestroy then cancels any loader
                // or expander that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is also passed to super and queued; when it reaches onHandleIntent it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
