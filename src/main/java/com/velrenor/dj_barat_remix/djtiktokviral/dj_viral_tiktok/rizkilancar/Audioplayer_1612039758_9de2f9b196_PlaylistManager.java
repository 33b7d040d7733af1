/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, driven by the intent's action. Each step records its progress through setStatus, which
 * keeps it in a field and also commits it to SharedPreferences so the static is* and readStatus
 * helpers can query it from other components. Results go out as local broadcasts whose extras
 * carry the filename, playlist id or status name. A loaded or expanded playlist is kept in a
 * static field that the expand and save requests read. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1612039758_9de2f9b196_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so each action suffix can be appended directly; PREF_STORE is derived from
     * it.
     */
    private static final String ACTION_PREFIX = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.Audioplayer_1612039758_9de2f9b196.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * The action prefix with its trailing dot removed, used as the name of the SharedPreferences
     * file that holds the status.
     */
    private static final String PREF_STORE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.Loader playlistStore;
    private volatile Playlist.Expander expander;
    /**
     * Set on the main thread by a cancel request and read by the worker; nothing shown resets it,
     * so it stays set for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every service instance and every caller in the process;
     * successful load and expand requests replace it, and expand and save requests read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1612039758_9de2f9b196_PlaylistManager() {
        super("Audioplayer_1612039758_9de2f9b196_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default applies
     * only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1612039758_9de2f9b196_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist only when the header was read and judged fresh; otherwise it returns
     * null and the reason is left in status. A positive maxAgeMillisecs turns the age check on, so
     * with 86400000 a file saved 25 hours ago is STALE. A negative age, a save time in the future,
     * also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can set its cancel
        // mode while the load runs.
        playlistStore = new Playlist.Loader();
        try {
            // The time is taken before reading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long age = now - playlistStore.timestamp;
                if(maxAgeMillisecs>0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                }
                else {
                    result = playlistStore.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            else {
                setStatus(LoadStatus.ERROR_LOADING);
            }

        }

        catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last value
     * committed by setStatus.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences store = contextWrapper.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
        if (store != null && store.contains(PREF_STATUS)) {
            result = LoadStatus.valueOf(store.getString(PREF_STATUS,LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return Audioplayer_1612039758_9de2f9b196_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612039758_9de2f9b196_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes nothing when the playlist is null or the filename is null or empty; that case ends in
     * ERROR_SAVING and an error broadcast, and a successful write ends in SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(LoadStatus.SAVING);
            // Stored in the field so that onDestroy can see it; onDestroy leaves it alone while
            // the status is SAVING.
            playlistStore = new Playlist.Loader(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus called right afterwards sees the new value.
     * broadcastError reads this field, so callers set the status before they broadcast.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void storeStatus(String key, LoadStatus status) {
        SharedPreferences store = getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand request
        // can end in a save.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader's cancel mode is left unchanged so the write can
        // continue; a pending or running expander is cancelled whatever the status.
        if (status != LoadStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.cancelMode = Playlist.Loader.CancelMode.CANCEL;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty name briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load and takes precedence over a playlist
                    // that loaded successfully.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                    else {
                        // The status extra explains the failure: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set by loadPlaylist.
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // A missing resource id defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveExpandedPlaylist = false;
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveExpandedPlaylist);
                    }
                    // This check runs before any resources are read, so a cancel that arrives
                    // early skips the work.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.Expander(playlist.id, playlist.name);
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expander.artwork = playlist.artwork;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    // A cancelled expander reports CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService, the broadcast and the current playlist all use the expanded
                        // one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bIntent);

                        // The save runs after the expanded broadcast and sends its own saved or
                        // error broadcast.
                        if (saveExpandedPlaylist)
                            savePlaylist(expandedPlaylist, filename);
                    }

                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist sets SAVING again before it
                // writes.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start, before the intent is queued, so a cancel
        // reaches the running loader and expander at once instead of waiting behind them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.cancelMode = Playlist.Loader.CancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();
                // The cancel intent is still passed to super below, so it is queued and does
                // nothing when onHandleIntent reaches it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
