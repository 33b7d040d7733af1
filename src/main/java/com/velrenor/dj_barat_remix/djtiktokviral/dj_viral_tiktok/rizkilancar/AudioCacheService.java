/*
 * Runs an Android service that keeps a map of audio items, keyed by source URI, holding each
 * item's download status, flag and local path. It starts downloads, file deletions and the loading
 * and saving of named cache files by starting worker services, and handles their local broadcasts
 * in four inner receivers. The current map lives in cache and belongs to currentFilename, while a
 * static registry keeps maps by file name across instances. savingFilename, loadingFilename and
 * pendingFilename order saves and loads so a file is not loaded while it is still being saved.
 * activeDownloads and pendingDownloads keep the service in the foreground until every started
 * download has ended, at which point changed data is saved.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
   /**
    * Channel id used both when creating the channel on API 26+ and when building the download
    * notification; the two uses must stay equal for the notification to land on this channel.
    */
   private static final String CHANNEL_NAME = "audio_cache";  //$NON-NLS-1$

   // Broadcasts and actions of the worker services
   private static final String DOWNLOADER_DOWNLOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.DOWNLOADED"; //$NON-NLS-1$
   private static final String DOWNLOADER_DOWNLOADING = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.DOWNLOADING"; //$NON-NLS-1$
   private static final String DOWNLOADER_PROGRESS = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.PROGRESS"; //$NON-NLS-1$
   private static final String DOWNLOADER_CANCELLED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.CANCELLED"; //$NON-NLS-1$
   private static final String DOWNLOADER_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.ERROR"; //$NON-NLS-1$
   private static final String DOWNLOADER_CANCEL = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.action.CANCEL"; //$NON-NLS-1$
   private static final String SAVER_SAVED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheSaver.broadcast.SAVED"; //$NON-NLS-1$
   private static final String SAVER_CANCELLED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheSaver.broadcast.CANCELLED"; //$NON-NLS-1$
   private static final String SAVER_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheSaver.broadcast.ERROR"; //$NON-NLS-1$
   private static final String LOADER_LOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheLoader.broadcast.LOADED"; //$NON-NLS-1$
   private static final String LOADER_FILE_NOT_FOUND = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheLoader.broadcast.FILE_NOT_FOUND"; //$NON-NLS-1$
   private static final String LOADER_CANCELLED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheLoader.broadcast.CANCELLED"; //$NON-NLS-1$
   private static final String LOADER_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheLoader.broadcast.ERROR"; //$NON-NLS-1$
   private static final String UPDATER_SAVED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheUpdater.broadcast.SAVED"; //$NON-NLS-1$
   private static final String UPDATER_CANCELLED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheUpdater.broadcast.CANCELLED"; //$NON-NLS-1$
   private static final String UPDATER_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheUpdater.broadcast.ERROR"; //$NON-NLS-1$
   private static final String UPDATER_SET_DOWNLOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheUpdater.action.SET_DOWNLOADED"; //$NON-NLS-1$

   /**
    * Name of the cache file whose save is in flight, or "" when none; saver results for any other
    * name are ignored, and startSaving refuses a second save of the same name while this is set.
    */
   private String savingFilename;
   /**
    * Name of the cache file being loaded, or "" when none; startLoading drops a repeat request for
    * it, and cancel or error results only count when they name this file.
    */
   private String loadingFilename;
   /**
    * Name of the cache file the cache field belongs to, "" until the first setCurrentFile; it is
    * also stamped on each download request so completion broadcasts can tell whether they belong
    * to the map that is current now.
    */
   private String currentFilename = ""; //$NON-NLS-1$
   /**
    * A load requested while the same file was being saved; the saver receiver starts it once that
    * save succeeds, is cancelled or fails.
    */
   private String pendingFilename = ""; //$NON-NLS-1$
   /**
    * Activity and save timestamps compared by hasUnsavedChanges; lastActivity moves on every item
    * status change and on each load result, lastSaved only when a save of savingFilename succeeds.
    */
   private long   lastActivity;
   private long   lastSaved;
   /**
    * Set in onCreate; every broadcast this class sends goes through this local manager, so it
    * reaches only receivers inside the app's own process.
    */
   LocalBroadcastManager broadcastManager;
   private NotificationManager notificationManager;
   /**
    * Created once by getNotificationBuilder and reused, so progress updates only change the text
    * and bar of the same builder.
    */
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Number of downloads holding the service in the foreground: each enqueueDownload adds one in
    * showForegroundNotification, and each pending download that finishes, is cancelled or fails
    * takes one away; on reaching 0 it is clamped to 0, the cache is saved if changed and the
    * foreground notification is removed.
    */
   private int activeDownloads;
   /**
    * Keys of downloads that have started and not yet ended; kept null rather than empty when there
    * are none, so every use checks for null first.
    */
   private Set<String> pendingDownloads;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * Given to each map that becomes current, so a deletion the map reports turns into a DELETED
    * broadcast or, on failure, an error broadcast.
    */
   private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
   {
      @Override
      public final void onItemDeleted(final String item, final String path, final boolean success)
      {
         // A failed deletion is reported as ACTION_ERROR with the item as the file extra and a
         // localized message naming the path.
         if ( success )
            broadcastDeleted(item, path);
         else
            broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
      }
   };

   /**
    * This map exists before onCreate runs; onCreate keeps it unless it is null or
    * AudioCacheMap.EMPTY, and only there is statusListener attached to it.
    */
   private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

   /**
    * Attached to whichever map is current; each status change records activity, broadcasts
    * ACTION_STATUS_CHANGE and is passed on to listener when one is set.
    */
   private CacheManager.StatusListener statusListener = new CacheManager.StatusListener()
   {
      @Override
      public final void onStatusChanged(String item, CacheItem.Status status)
      {
         // Stamping lastActivity here makes hasUnsavedChanges true after any item update, so the
         // next saveCurrentCache call actually starts a save.
         lastActivity = System.currentTimeMillis();
         broadcastStatusChange(item, status);
         if ( listener != null )
            listener.onStatusChanged(item, status);
      }
   };

   /**
    * Static registry of maps by cache file name, shared by every instance in the process and kept
    * after onDestroy; created lazily by putCache as a ConcurrentHashMap, which takes no null
    * values, so putCache removes an entry instead of storing null.
    */
   private static Map<String, AudioCacheMap> cacheMap;

   /**
    * Receives each status change after it has been broadcast, when non-null.
    */
   private CacheManager.StatusListener listener;

   /**
    * Handles FileDownloader results. A result concerns the current map when its cache file extra
    * equals currentFilename or the map already holds the key; cancel and error results are also
    * handled for pending keys. A finished download stamped with another cache file is passed to
    * AudioCacheUpdater so that file records it.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action   = intent.getAction();
         final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
         // True only when the download was requested for the cache file that is current now; a
         // download started before setCurrentFile switched files carries the old name and gives
         // false here.
         final boolean current = (filename != null) && filename.equals(currentFilename);
         switch ( action )
         {
            case DOWNLOADER_DOWNLOADING:
            {
               final String key = intent.getStringExtra(EXTRA_FROM_URI);
               // Only keys of the current map are marked DOWNLOADING; adding the key to the
               // pending set here means its later DOWNLOADED, CANCELLED or ERROR result will also
               // take one off activeDownloads.
               if ( (key != null) && (key.length() > 0) && (current || cache.contains(key)) )
               {
                  final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                  cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                  addPending(key);
                  broadcastDownloading(key, filePath);
               } // end if
               break;
            }
            case DOWNLOADER_DOWNLOADED:
            {
               final String key = intent.getStringExtra(EXTRA_FROM_URI);
               if ( (key != null) && (key.length() > 0 ) )
               {
                  if ( current || cache.contains(key) )
                  {
                     final String path = intent.getStringExtra(EXTRA_TO_PATH);
                     // Recording the item as downloaded lets a later enqueueDownload answer
                     // ALREADY_IN_CACHE instead of fetching the file again, as long as the file
                     // still exists.
                     cache.setDownloaded(key, true);
                     cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                     // The PendingIntent handed over at enqueue time is fired once the file is on
                     // disk; a cancelled PendingIntent is ignored so the bookkeeping after it
                     // still runs.
                     if ( intent.getBooleanExtra(EXTRA_AUTOPLAY, false) )
                     {
                        final PendingIntent intentAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if ( intentAutoplay != null )
                        {
                           try
                           {
                              intentAutoplay.send();
                           }
                           catch ( PendingIntent.CanceledException e )
                           {
                              // ignore
                           }
                        } // end if
                     } // end if

                     // Read before the key is removed from the set below; after removal isPending
                     // would be false and activeDownloads would never drop for this download.
                     final boolean pending = current || isPending(key);
                     if ( pendingDownloads != null )
                     {
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() )
                           pendingDownloads = null;
                     } // end if
                     broadcastDownloaded(key, path);
                     if ( pending )
                     {
                        // For example, two downloads enqueued give activeDownloads 2; the first
                        // DOWNLOADED leaves 1 and keeps the foreground notification, the second
                        // reaches 0, saves the map if changed and leaves the foreground.
                        activeDownloads--;
                        if ( activeDownloads <= 0 )
                        {
                           activeDownloads = 0;
                           saveCurrentCache();
                           stopForeground(true);
                        } // end if
                     } // end if
                  } // end if

                  // A download stamped with another cache file, started before a file switch, is
                  // handed to AudioCacheUpdater with SET_DOWNLOADED; its UPDATER_SAVED, CANCELLED
                  // or ERROR reply arrives in AudioCacheUpdaterReceiver.
                  if ( !current )
                  {
                     final String cachePath = intent.getStringExtra(EXTRA_TO_PATH);
                     // The file name, key and target path must all be non-empty, otherwise no
                     // update is requested and the result is dropped for that file.
                     if ( (filename != null) && (filename.length() > 0)
                        && (key != null) && (key.length() > 0)
                        && (cachePath != null) && (!cachePath.isEmpty()) )
                     {
                        final Intent intentUpdater = new Intent(UPDATER_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copying all incoming extras first carries the autoplay flag and
                        // PendingIntent along; the explicit extras after it then set the file
                        // name, key and path.
                        intentUpdater.putExtras(intent.getExtras());
                        intentUpdater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        intentUpdater.putExtra(EXTRA_KEY, key);
                        intentUpdater.putExtra(EXTRA_PATH, cachePath);
                        // ContextCompat uses startForegroundService on API 26 and later and plain
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                     } // end if
                  } // end if
               } // end if
               break;
            }
            case DOWNLOADER_PROGRESS:
            {
               final String key = intent.getStringExtra(EXTRA_FROM_URI);
               if ( (key != null) && (key.length() > 0 ) && (current || cache.contains(key)) )
               {
                  // Both byte counts default to 0 when the extras are absent.
                  final long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                  final long total    = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                  final String path   = intent.getStringExtra(EXTRA_TO_PATH);
                  // Only the last path segment is shown, e.g. a path ending in /cache/a.mp3 shows
                  // a.mp3; notifying with the foreground notification's id replaces the
                  // notification shown in enqueueDownload.
                  final String name   = (path != null) ? getFileName(path) : ""; //$NON-NLS-1$
                  final Notification notification = getNotificationBuilder()
                     .setContentText(name)
                     .setProgress((int)total, (int)progress, false)
                     .build();
                  notificationManager.notify(R.id.audio_download_notification, notification);
               } // end if
               break;
            }
            case DOWNLOADER_CANCELLED:
            {
               final String key = intent.getStringExtra(EXTRA_FROM_URI);
               // A pending key still ends its count when its file is no longer current
               if ( (key != null) && (key.length() > 0) && (current || cache.contains(key) || isPending(key)) )
               {
                  // Only items of the current map get the CANCELLED status; the pending
                  // bookkeeping below is checked on its own so a download from an earlier file
                  // still releases its count.
                  if ( current || cache.contains(key) )
                     cache.setStatus(key, CacheItem.Status.CANCELLED);
                  if ( current || isPending(key) )
                  {
                     if ( pendingDownloads != null )
                     {
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() )
                           pendingDownloads = null;
                     } // end if
                     activeDownloads--;
                     if ( activeDownloads <= 0 )
                     {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                     } // end if
                  } // end if
               } // end if
               break;
            }
            case DOWNLOADER_ERROR:
            {
               final String key = intent.getStringExtra(EXTRA_FROM_URI);
               if ( (key != null) && (key.length() > 0) && (current || cache.contains(key) || isPending(key)) )
               {
                  // As with cancel, the ERROR status is set only for the current map while the
                  // count is released for any pending key.
                  if ( current || cache.contains(key) )
                     cache.setStatus(key, CacheItem.Status.ERROR);
                  final String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                  // A non-empty message from the downloader is forwarded; without one
                  // broadcastError sends an empty file extra instead.
                  if ( (msg != null) && (msg.length() > 0) )
                  {
                     // The message is passed on as the file extra
                     final Intent intentError = new Intent();
                     intentError.setAction(AudioCacheService.ACTION_ERROR);
                     intentError.addCategory(Intent.CATEGORY_DEFAULT);
                     intentError.putExtra(AudioCacheService.EXTRA_FILE, msg);
                     broadcastManager.sendBroadcast(intentError);
                  }
                  else
                     broadcastError();
                  if ( current || isPending(key) )
                  {
                     if ( pendingDownloads != null )
                     {
                        pendingDownloads.remove(key);
                        if ( pendingDownloads.isEmpty() )
                           pendingDownloads = null;
                     } // end if
                     activeDownloads--;
                     if ( activeDownloads <= 0 )
                     {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                     } // end if
                  } // end if
               } // end if
               break;
            }
         } // end switch
      } // end onReceive
   } // end class FileDownloaderReceiver

   /**
    * Ends a save. Only the result for savingFilename is handled; each of the three outcomes clears
    * savingFilename and then starts the load that startLoading held back in pendingFilename while
    * that same file was being saved.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         switch ( action )
         {
            case SAVER_SAVED:
            {
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               if ( (filename != null) && filename.equals(savingFilename) )
               {
                  // Only a successful save moves lastSaved; after a cancel or error
                  // hasUnsavedChanges stays true, so the next saveCurrentCache starts another
                  // save.
                  lastSaved = System.currentTimeMillis();
                  broadcastSaved(filename);
                  // Cleared before startLoading runs, otherwise startLoading would see the file
                  // still being saved and defer the load again.
                  savingFilename = ""; //$NON-NLS-1$
                  if ( (pendingFilename != null) && (pendingFilename.length() > 0) )
                  {
                     startLoading(pendingFilename);
                     pendingFilename = ""; //$NON-NLS-1$
                  } // end if
               } // end if
               break;
            }
            case SAVER_CANCELLED:
            {
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               if ( (filename != null) && filename.equals(savingFilename) )
               {
                  broadcastCancelled(filename);
                  savingFilename = ""; //$NON-NLS-1$
                  if ( (pendingFilename != null) && (pendingFilename.length() > 0) )
                  {
                     startLoading(pendingFilename);
                     pendingFilename = ""; //$NON-NLS-1$
                  } // end if
               } // end if
               break;
            }
            case SAVER_ERROR:
            {
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               if ( (filename != null) && filename.equals(savingFilename) )
               {
                  broadcastError();
                  savingFilename = ""; //$NON-NLS-1$
                  if ( (pendingFilename != null) && (pendingFilename.length() > 0) )
                  {
                     startLoading(pendingFilename);
                     pendingFilename = ""; //$NON-NLS-1$
                  } // end if
               } // end if
               break;
            }
         } // end switch
      } // end onReceive
   } // end class AudioCacheSaverReceiver

   /**
    * Handles AudioCacheLoader results in two modes: merge-and-delete loads, started by
    * mergeAndDelete, fold another file's items into the current map and delete that file; normal
    * loads of currentFilename replace the empty map installed by selectCache.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         switch ( action )
         {
            case LOADER_LOADED:
            {
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               if ( (filename != null) && (filename.length() > 0) )
               {
                  // Merge-and-delete result: the loaded map is looked up by name in the static
                  // registry, and nothing happens when it is absent or the file is the current
                  // one.
                  if ( intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) )
                  {
                     if ( !filename.equals(currentFilename) )
                     {
                        final AudioCacheMap merge = getCache(filename);
                        if ( merge != null )
                        {
                           merge.deleteListener = deleteListener;
                           merge.statusListener = statusListener;
                           // The loaded map takes in the current items and becomes current under
                           // currentFilename, so the other file's entries join the current file;
                           // the source file is then deleted in the background, flagged not found
                           // and dropped from the registry.
                           if ( (merge != cache) && (cache != null) )
                              merge.merge(cache);
                           cache = merge;
                           putCache(currentFilename, cache);
                           final File file = getFileStreamPath(filename);
                           final String path = file.getAbsolutePath();
                           if ( file.exists() )
                              new FileDeleter(new FileDeleter.DeleteListener()
                           {
                              @Override
                              public final void onDeletionCompleted(final boolean success)
                              {
                                 // ignore
                              } // end onDeletionCompleted
                           }).execute(path);
                           // The stored notfound_ flag makes mergeAndDelete return early for this
                           // name, so the same file is never merged and deleted twice.
                           markNotFound(AudioCacheService.this, filename);
                           if ( cacheMap != null )
                              cacheMap.remove(filename);
                           lastActivity = System.currentTimeMillis();
                           broadcastLoaded(filename);
                        } // end if
                     } // end if
                  }
                  else
                  {
                     // A normal load result for a file that is no longer current is ignored and
                     // leaves loadingFilename untouched.
                     if ( filename.equals(currentFilename) )
                     {
                        // merge is true so items in the placeholder cache made by
                        // selectCache(filename, false) are merged into the loaded map rather than
                        // lost.
                        selectCache(filename, true);
                        // A deferred request for this same file is now satisfied and is cleared;
                        // loadingFilename is cleared last so a later startLoading for it runs
                        // again.
                        if ( filename.equals(pendingFilename) )
                           pendingFilename = ""; //$NON-NLS-1$
                        lastActivity = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = ""; //$NON-NLS-1$
                     } // end if
                  } // end if
               } // end if
            } // End LOADER_LOADED
            break;

            case LOADER_CANCELLED:
            {
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A cancel only matters for the file currently loading; anything else is ignored.
               if ( (filename != null) && filename.equals(loadingFilename) )
               {
                  broadcastCancelled(filename);
                  loadingFilename = ""; //$NON-NLS-1$
               } // end if
            } // End LOADER_CANCELLED
            break;

            case LOADER_FILE_NOT_FOUND:
            {
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // In merge-and-delete mode a missing file is only flagged not found, so
               // mergeAndDelete stops asking for it and no error is broadcast; in normal mode only
               // the load in flight is reported.
               if ( intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) )
               {
                  markNotFound(AudioCacheService.this, filename);
               }
               else
               {
                  if ( (filename != null) && filename.equals(loadingFilename) )
                  {
                     broadcastError();
                     loadingFilename = ""; //$NON-NLS-1$
                  } // end if
               } // end if
            } // End LOADER_FILE_NOT_FOUND
            break;

            case LOADER_ERROR:
            {
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Errors of merge-and-delete loads are dropped silently and set no notfound flag,
               // so a later mergeAndDelete may request the same file again.
               if ( !intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) )
               {
                  if ( (filename != null) && filename.equals(loadingFilename) )
                  {
                     broadcastError();
                     loadingFilename = ""; //$NON-NLS-1$
                  } // end if
               } // end if
            } // End LOADER_ERROR
            break;
         } // end switch
      } // end onReceive
   } // end class AudioCacheLoaderReceiver

   /**
    * Handles AudioCacheUpdater results for downloads recorded into another cache file; a pending
    * key releases its activeDownloads count the same way a direct download does.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         switch ( action )
         {
            case UPDATER_SAVED:
            {
               final String key = intent.getStringExtra(EXTRA_KEY);
               if ( (key != null) && (key.length() > 0) )
               {
                  final String path = intent.getStringExtra(EXTRA_PATH);
                  // Autoplay fires here too, for downloads that finished into another cache file,
                  // with the PendingIntent carried over in the copied extras.
                  if ( intent.getBooleanExtra(EXTRA_AUTOPLAY, false) )
                  {
                     final PendingIntent intentAutoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                     if ( intentAutoplay != null )
                     {
                        try
                        {
                           intentAutoplay.send();
                        }
                        catch ( PendingIntent.CanceledException e )
                        {
                           // ignore
                        }
                     } // end if
                  } // end if
                  // isPending true implies the set is non-null; the DOWNLOADED broadcast goes out
                  // in both branches, and only the pending branch also lowers the count and may
                  // save and leave the foreground.
                  if ( isPending(key) )
                  {
                     pendingDownloads.remove(key);
                     if ( (pendingDownloads != null) && pendingDownloads.isEmpty() )
                        pendingDownloads = null;
                     broadcastDownloaded(key, path);
                     activeDownloads--;
                     if ( activeDownloads <= 0 )
                     {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                     } // end if
                  }
                  else
                  {
                     broadcastDownloaded(key, path);
                  } // end if
               } // end if
            } // End UPDATER_SAVED
            break;

            case UPDATER_CANCELLED:
            {
               final String key = intent.getStringExtra(EXTRA_KEY);
               // Cancelled or failed updates send no broadcast; they only release the pending
               // count of a key still in the set.
               if ( (key != null) && (key.length() > 0) && isPending(key) )
               {
                  if (pendingDownloads != null)
                  {
                     pendingDownloads.remove(key);
                     if ( pendingDownloads.isEmpty() )
                        pendingDownloads = null;
                  } // end if
                  activeDownloads--;
                  if ( activeDownloads <= 0 )
                  {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  } // end if
               } // end if
            } // End UPDATER_CANCELLED
            break;

            case UPDATER_ERROR:
            {
               final String key = intent.getStringExtra(EXTRA_KEY);
               if ( (key != null) && (key.length() > 0) && isPending(key) )
               {
                  if ( pendingDownloads != null )
                  {
                     pendingDownloads.remove(key);
                     if ( pendingDownloads.isEmpty() )
                        pendingDownloads = null;
                  } // end if
                  activeDownloads--;
                  if ( activeDownloads <= 0 )
                  {
                     activeDownloads = 0;
                     saveCurrentCache();
                     stopForeground(true);
                  } // end if
               } // end if
            } // End UPDATER_ERROR
            break;
         } // end switch
      } // end onReceive
   } // end class AudioCacheUpdaterReceiver

   /**
    * Registry write: a null or empty name is ignored, a null map removes the entry, and the
    * registry is created on the first call.
    */
   public static void putCache(final String filename, final AudioCacheMap cache)
   {
      if ( (filename == null) || (filename.length() <= 0) )
         return;

      if (cacheMap == null)
         cacheMap = new ConcurrentHashMap<>();

      if (cache != null)
         cacheMap.put(filename, cache);
      else
         cacheMap.remove(filename);
   } // end putCache

   /**
    * Returns null for a null or empty name, before the registry exists, or when nothing is
    * registered under the name.
    */
   public static AudioCacheMap getCache(final String filename)
   {
      if ( (filename == null) || (filename.length() <= 0) )
         return null;

      if ( cacheMap == null )
         return null;

      return cacheMap.get(filename);
   } // end getCache

   /**
    * Static with an explicit Context so it can run from the receivers; writes notfound_ plus the
    * file name as true in the private AudioCacheService preferences via apply, which writes in the
    * background. Nothing in this class clears these flags.
    */
   private static void markNotFound(final Context context, final String filename)
   {
      if ( (filename != null) && (filename.length() > 0) )
      {
         final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if ( settings != null )
         {
            final SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
               editor.putBoolean("notfound_" + filename, true); //$NON-NLS-1$
               editor.apply();
            } // end if
         } // end if
      } // end if
   } // end markNotFound

   // Returns the last segment of a path, accepting both '/' and '\' as separators
   private static String getFileName(String path)
   {
      if ( path == null )
         return ""; //$NON-NLS-1$
      // For example C:\music\a.mp3 has no slash, so the backslash search gives a.mp3; a path
      // mixing both, x/y\z, splits only at the slash and gives y\z.
      int index = path.lastIndexOf('/');
      if ( index < 0 )
         index = path.lastIndexOf('\\');
      if ( index >= 0 )
         path = path.substring(index + 1);
      return path;
   } // end getFileName

   /**
    * False for a null key or when no download is pending.
    */
   final boolean isPending(final String key)
   {
      return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
   } // end isPending

   /**
    * Plain download: no overwrite, no autoplay, no PendingIntent.
    */
   public final boolean download(final String from)
   {
      return enqueueDownload(from, false, false, null);
   } // end download

   /**
    * Returns true when the key is already pending, when its file is already cached and present, or
    * once the download has been started; false when there is no map, the key is empty or
    * ConnectivityChecker reports no connection. A started download is marked QUEUED, given a path,
    * sent to FileDownloader and counted in the foreground notification.
    */
   public final boolean enqueueDownload(final String from, final boolean overwrite, final boolean autoplay, final PendingIntent intentAutoplay)
   {
      // Checked before the null checks; isPending itself answers false for a null key.
      if (isPending(from))
         return true;

      if ( (cache == null) || (from == null) || (from.length() <= 0) )
         return false;

      // The downloaded flag alone is not enough: when the file at the stored path is gone, the
      // code falls through and downloads it again.
      if ( !overwrite && cache.isDownloaded(from) )
      {
         String path = cache.getPath(from);
         final File file = new File(path);
         if ( file.exists() )
         {
            cache.setStatus(from, CacheItem.Status.READY);
            broadcastAlreadyInCache(from, path);
            return true;
         } // end if
      } // end if
      if ( !ConnectivityChecker.isAvailable() )
         return false;

      cache.setStatus(from, CacheItem.Status.QUEUED);
      // The directory is created before the path inside it is assigned; an existing directory is
      // left as it is.
      new File(cache.getDirectory()).mkdirs();
      final String filePath = cache.createPath(from);
      cache.setPath(from, filePath);
      // The path sent to the downloader is read back from the map after setPath, so it is the
      // value the map stores.
      final String path = cache.getPath(from);

      final Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra(EXTRA_FROM_URI, from);
      intent.putExtra(EXTRA_TO_PATH, path);
      intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*"); //$NON-NLS-1$
      intent.putExtra(EXTRA_AUTOPLAY, autoplay);
      // The current file name travels with the request so the receivers can later tell whether the
      // result belongs to the map that is current then.
      intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
      intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
      if (intentAutoplay != null)
         intent.putExtra(EXTRA_AUTOPLAY_INTENT, intentAutoplay);
      intent.putExtra(EXTRA_OVERWRITE, false);
      final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
      unacceptableMimeTypes.add("text/html"); //$NON-NLS-1$
      intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

      // showForegroundNotification adds one to activeDownloads; addPending afterwards makes the
      // key count as pending so the downloader's final result takes that one back off.
      showForegroundNotification(getNotificationBuilder().setContentText("").build()); //$NON-NLS-1$
      startService(intent);
      addPending(from);

      return true;
   } // end enqueueDownload

   /**
    * Sends a cancel to FileDownloader only while the item is QUEUED or DOWNLOADING; the
    * downloader's CANCELLED result then does the status and count bookkeeping.
    */
   public final void cancelDownload(final String from)
   {
      if ( (cache != null) && (from != null) && (from.length() > 0) )
      {
         final CacheItem.Status status = cache.getStatus(from);
         if ( (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) )
         {
            final Intent intent = new Intent(DOWNLOADER_CANCEL, null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(intent);
         } // end if
      } // end if
   } // end cancelDownload

   /**
    * Returns true whenever the item is flagged downloaded, before the background deletion has
    * finished; false when there is no map, the key is empty, there is no connection, or the item
    * is not downloaded.
    */
   public final boolean deleteCache(final String key)
   {
      if ( (cache == null) || (key == null) || (key.length() <= 0) || !ConnectivityChecker.isAvailable() )
         return false;

      if ( cache.isDownloaded(key) )
      {
         final String path = cache.getPath(key);
         if ( path != null && path.length() > 0)
         {
            final File file = new File(path);
            // When the file is already gone, the flag and status are reset at once without a
            // DELETED broadcast.
            if ( file.exists() )
            {
               final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener()
               {
                  @Override
                  public final void onDeletionCompleted(final boolean success)
                  {
                     if ( success )
                     {
                        // Runs once the background deletion reports; clearing the flag and setting
                        // READY makes the next enqueueDownload fetch the file again.
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, path);
                     }
                     else
                     {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                     } // end if
                  } // end onDeletionCompleted
               }); // end new FileDeleter()
               deleter.execute(path);
            }
            else
            {
               cache.setDownloaded(key, false);
               cache.setStatus(key, CacheItem.Status.READY);
            } // end if
         } // end if
         return true;
      }
      else
      {
         return false;
      } // end if
   } // end deleteCache

   public final String getCachePath()
   {
      if (cache != null)
         return cache.getDirectory();
      return ""; //$NON-NLS-1$
   } // end getCachePath

   /**
    * Every map this class creates uses this fixed size of 1024.
    */
   static int getMaxCacheSize()
   {
      return 1024;
   } // end getMaxCacheSize

   /**
    * The item methods below delegate to the current map; once onDestroy has set cache to null they
    * do nothing or return defaults: "" for paths, false for checks and CacheItem.empty() for
    * items.
    */
   public final void setItemProgress(final String item, final int progress)
   {
      if (cache != null)
         cache.setProgress(item, progress);
   } // end setItemProgress

   public final void setItemStatus(final String item, final CacheItem.Status status)
   {
      if (cache != null)
         cache.setStatus(item, status);
   } // end setItemStatus

   public final void setItemProgressStatus(final String item, final int progress, final CacheItem.Status status)
   {
      if (cache != null)
         cache.setProgressStatus(item, progress, status);
   } // end setItemProgressStatus

   public final void setItemFlag(final String item, final boolean flag)
   {
      if (cache != null)
         cache.setDownloaded(item, flag);
   } // end setItemFlag

   public final CacheItem getCacheItem(final String item)
   {
      if (cache != null)
         return cache.getItem(item);
      return CacheItem.empty();
   } // end getCacheItem

   public final boolean containsItem(final String item)
   {
      if (cache != null)
         return cache.contains(item);
      return false;
   } // end containsItem

   public final boolean isDownloaded(final String item)
   {
      if (cache != null)
         return cache.isDownloaded(item);
      return false;
   } // end isDownloaded

   public final String getItemPath(final String item)
   {
      if (cache != null)
         return cache.getPath(item);
      return ""; //$NON-NLS-1$
   } // end getItemPath

   public final String getItemPartialPath(final String item)
   {
      if (cache != null)
         return cache.getPartialPath(item);
      return ""; //$NON-NLS-1$
   } // end getItemPartialPath

   /**
    * Switches the current cache file. An empty name is ignored and the same name is a no-op. The
    * first selection merges the startup map's items into the chosen map; later switches register
    * and save the old map under its own name, then select the new one without merging so items
    * stay with their file.
    */
   public final void setCurrentFile(final String filename)
   {
      if ( filename.length() > 0 )
      {
         if ( cache != null )
         {
            if ( filename.equals(currentFilename) )
               return;

            // No file selected yet: the items already in the startup map belong to no file, so
            // they are merged into the one now chosen.
            if ( (currentFilename == null) || (currentFilename.length() <= 0) )
            {
               selectCache(filename, true);
               return;
            } // end if
            // The old map is registered and a save of it is started under its name before
            // selectCache replaces cache.
            putCache(currentFilename, cache);
            saveCache(currentFilename);
         } // end if

         selectCache(filename, false);
      } // end if
   } // end setCurrentFile

   /**
    * Uses an already registered map when there is one; otherwise it installs an empty map and
    * starts loading the file, whose LOADER_LOADED result later swaps in the loaded data. With
    * merge set, the map selected takes in the items of the one it replaces.
    */
   private void selectCache(final String filename, final boolean merge)
   {
      AudioCacheMap newCache = getCache(filename);
      if ( newCache == null)
      {
         // The outgoing map is kept so its items can be merged into the new empty map when merge
         // is set.
         final AudioCacheMap placeholder = cache;
         cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
         if ( merge && (placeholder != null) )
            cache.merge(placeholder);
         cache.statusListener = statusListener;
         // Registering the empty map before loading means a second selectCache for the same name
         // finds it and does not start another load.
         putCache(filename, cache);
         startLoading(filename);
      }
      else
      {
         newCache.deleteListener = deleteListener;
         newCache.statusListener = statusListener;
         if ( merge && (cache != null) && (newCache != cache) )
            newCache.merge(cache);
         cache = newCache;
      } // end if
      // currentFilename changes only after cache points at the map for the new file.
      currentFilename = filename;
   } // end selectCache

   /**
    * Asks AudioCacheLoader to load a file in merge-and-delete mode. Files flagged not found and
    * the current file are skipped; the loader receiver also refuses to merge the current file into
    * itself.
    */
   public final void mergeAndDelete(final String filename)
   {
      if ( filename.length() <= 0 )
         return;

      boolean deleted = false;
      final SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (settings != null)
         deleted = settings.getBoolean("notfound_" + filename, false); //$NON-NLS-1$
      if ( deleted || filename.equals(currentFilename) )
         return;

      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
      startService(intent);
   } // end mergeAndDelete

   /**
    * A second request for a file that is already loading is dropped, and one for a file being
    * saved waits in pendingFilename until the save ends; loadingFilename is set before the service
    * starts so a fast reply matches it.
    */
   final void startLoading(final String filename)
   {
      if ( filename == null || filename.length() <= 0 )
         return;

      if ( filename.equals(loadingFilename) )
         return;

      if ( filename.equals(savingFilename) )
      {
         pendingFilename = filename;
         return;
      } // end if

      final Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      loadingFilename = filename;
      startService(intent);
      // When this load is the one that was deferred during a save, the deferral is cleared.
      if ( filename.equals(pendingFilename) )
         pendingFilename = ""; //$NON-NLS-1$
   } // end startLoading

   /**
    * Saves the current map under the given name, which may differ from currentFilename when
    * ACTION_SAVE_CACHE names another file.
    */
   private void saveCache(final String filename)
   {
      startSaving(filename, cache);
   } // end saveCache

   /**
    * Ignored for an empty name, a null map, or a name already being saved. putCache registers the
    * map under the name before the saver starts, and savingFilename is set before the service
    * starts so its result can be matched.
    */
   private void startSaving(final String filename, final AudioCacheMap cache)
   {
      if ( filename == null || filename.length() <= 0 )
         return;
      if ( cache == null )
         return;
      if ( filename.equals(savingFilename) )
         return;

      final Intent intent = new Intent(this, AudioCacheSaver.class);
      putCache(filename, cache);
      intent.putExtra(EXTRA_FILENAME, filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
   } // end startSaving

   /**
    * Saves under currentFilename only when something changed since the last successful save.
    */
   private void saveCurrentCache()
   {
      if ( hasUnsavedChanges() )
      {
         startSaving(currentFilename, cache);
      } // end if
   } // end saveCurrentCache

   /**
    * For example lastActivity 5000 and lastSaved 4000 give true; after a save at 6000 it is false
    * until the next status change or load.
    */
   private boolean hasUnsavedChanges()
   {
      return (lastActivity > lastSaved);
   } // end hasUnsavedChanges

   /**
    * The set is created on first use; adding a key already present leaves the set unchanged.
    */
   private void addPending(final String from)
   {
      if ( pendingDownloads == null )
         pendingDownloads = new ArraySet<String>();
      pendingDownloads.add(from);
   } // end addPending

   /**
    * The broadcast manager is obtained first because the receivers and broadcast helpers depend on
    * it, and ConnectivityChecker receives the application context before any enqueueDownload can
    * query it. Each receiver is registered once, guarded by a null check, and the save and load
    * markers start as "".
    */
   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
      ConnectivityChecker.setContext(getApplicationContext());
      notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
      {
         // Create the NotificationChannel, but only on API 26+ because
         // the NotificationChannel class is new and not in the support library
         final NotificationChannel channel = new NotificationChannel(CHANNEL_NAME, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         // The low-importance channel stays hidden on the lock screen and shows no badge, lights
         // or vibration.
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         // Register the channel with the system
         notificationManager.createNotificationChannel(channel);
      } // end if

      // Keeps a map built before onCreate and only replaces it when it is null or the EMPTY
      // sentinel.
      if ( (cache == null) || (cache == AudioCacheMap.EMPTY) )
         cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
      cache.statusListener = statusListener;

      if ( downloaderReceiver == null )
      {
         IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
         filter.addAction(DOWNLOADER_DOWNLOADING);
         filter.addAction(DOWNLOADER_PROGRESS);
         filter.addAction(DOWNLOADER_CANCELLED);
         filter.addAction(DOWNLOADER_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         broadcastManager.registerReceiver(downloaderReceiver, filter);
      } // end if

      if ( saverReceiver == null )
      {
         IntentFilter filter = new IntentFilter(SAVER_SAVED);
         filter.addAction(SAVER_CANCELLED);
         filter.addAction(SAVER_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         broadcastManager.registerReceiver(saverReceiver, filter);
         savingFilename = ""; //$NON-NLS-1$
      } // end if

      if ( loaderReceiver == null )
      {
         IntentFilter filter = new IntentFilter(LOADER_LOADED);
         filter.addAction(LOADER_FILE_NOT_FOUND);
         filter.addAction(LOADER_CANCELLED);
         filter.addAction(LOADER_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         broadcastManager.registerReceiver(loaderReceiver, filter);
         loadingFilename = ""; //$NON-NLS-1$
      } // end if

      if ( updaterReceiver == null )
      {
         IntentFilter filter = new IntentFilter(UPDATER_SAVED);
         filter.addAction(UPDATER_CANCELLED);
         filter.addAction(UPDATER_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         broadcastManager.registerReceiver(updaterReceiver, filter);
      } // end if
   } // end onCreate

   /**
    * Dispatches client requests by action; START and SET_ITEM only ensure the service is running.
    * START_NOT_STICKY means the system does not restart the service with a null intent after
    * killing it.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      final String action = intent.getAction();
      switch ( action )
      {
         case AudioCacheService.ACTION_DOWNLOAD:
            enqueueDownload(
               intent.getStringExtra(EXTRA_FROM_URI),
               intent.getBooleanExtra(EXTRA_OVERWRITE, false),
               intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
               intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            break;
         case AudioCacheService.ACTION_DELETE:
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
            break;
         case AudioCacheService.ACTION_START:
            break;
         case AudioCacheService.ACTION_SAVE_CACHE:
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFilename when one is set.
            if ( ((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0)) )
               filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save is skipped unless lastActivity is newer than
            // lastSaved.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
               saveCache(filename);
            break;
         }
         case AudioCacheService.ACTION_LOAD_CACHE:
         {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback to currentFilename; startLoading then ignores an empty name or a file
            // already loading.
            if ( ((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0)) )
               filename = currentFilename;
            startLoading(filename);
            break;
         }
         case AudioCacheService.ACTION_SET_ITEM:
            break;
         default:
            break;
      } // end switch

      return START_NOT_STICKY;
   } // end onStartCommand

   @Override
   public IBinder onBind(final Intent intent)
   {
      return new ServiceBinder<>(this); // Return the communication channel on bind.
   } // end onBind

   /**
    * Returning true asks the system to call onRebind when a client binds again after all have
    * unbound.
    */
   @Override
   public boolean onUnbind(final Intent intent)
   {
      return true;
   } // end onUnbind

   /**
    * Receivers are unregistered first, so worker results arriving after this point are not
    * handled; a save of changed data is started while cache is still set. The listeners are then
    * detached so a map kept in the static registry no longer calls into this destroyed instance.
    */
   @Override
   public void onDestroy()
   {
      if ( downloaderReceiver != null )
      {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      } // end if
      if ( saverReceiver != null )
      {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFilename = ""; //$NON-NLS-1$
      } // end if
      if ( loaderReceiver != null )
      {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFilename = ""; //$NON-NLS-1$
      } // end if
      if ( updaterReceiver != null )
      {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      } // end if

      saveCurrentCache();

      if ( cache != null )
      {
         cache.statusListener = null;
         cache.deleteListener = null;
      } // end if
      cache = null;
      super.onDestroy();
   } // end onDestroy

   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
   } // end onLowMemory

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      super.onTaskRemoved(rootIntent);
   } // end onTaskRemoved

   /**
    * Each call adds one to activeDownloads; startForeground with the same id replaces the
    * notification already shown.
    */
   private void showForegroundNotification(Notification notification)
   {
      activeDownloads++;
      startForeground(R.id.audio_download_notification, notification);
   } // end showForegroundNotification

   /**
    * Built on first use with an ongoing download icon and title, alerting only once and showing no
    * time.
    */
   private NotificationCompat.Builder getNotificationBuilder()
   {
      if (notificationBuilder == null)
      {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_NAME)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("") //$NON-NLS-1$
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      } // end if
      return notificationBuilder;
   } // end getNotificationBuilder

   /**
    * The status is sent as its enum name, with the item in EXTRA_FILE.
    */
   private void broadcastStatusChange(final String file, final CacheItem.Status status)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
      intent.putExtra(AudioCacheService.EXTRA_FILE, file);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastStatusChange

   /**
    * Sent after both normal and merge-and-delete loads, with the loaded file's name.
    */
   final void broadcastLoaded(final String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastLoaded

   private void broadcastSaved(final String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastSaved

   final void broadcastCancelled(final String filename)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastCancelled

   /**
    * Sends no message, only an empty file extra, so receivers cannot tell which item failed.
    */
   final void broadcastError()
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FILE, ""); //$NON-NLS-1$
      broadcastManager.sendBroadcast(intent);
   } // end broadcastError

   final void broadcastDeleted(final String from, final String to)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastDeleted

   /**
    * Carries both the item and a readable message, unlike broadcastError.
    */
   final void broadcastErrorMessage(final String file, final String message)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
      intent.putExtra(AudioCacheService.EXTRA_FILE, file);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastErrorMessage

   private void broadcastDownloading(final String from, final String to)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastDownloading

   final void broadcastDownloaded(final String from, final String to)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastDownloaded

   private void broadcastAlreadyInCache(final String from, final String to)
   {
      final Intent intent = new Intent();
      intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
      intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
      broadcastManager.sendBroadcast(intent);
   } // end broadcastAlreadyInCache

   /**
    * An Intent Action to make the Service start up
    */
   private static final String ACTION_START = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.action.START"; //$NON-NLS-1$

   /**
    * The status of a particular item changed
    * (eg. from downloading to errored).
    */
   private static final String ACTION_STATUS_CHANGE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.STATUS_CHANGE"; //$NON-NLS-1$

   /**
    * Queue a new download
    */
   private static final String ACTION_DOWNLOAD = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.action.DOWNLOAD"; //$NON-NLS-1$

   /**
    * A download is in progress.
    */
   private static final String ACTION_DOWNLOADING = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.DOWNLOADING"; //$NON-NLS-1$

   /**
    * A download has been downloaded.
    */
   private static final String ACTION_DOWNLOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.DOWNLOADED"; //$NON-NLS-1$

   /**
    * The requested item's file already exists in the cache.
    */
   private static final String ACTION_ALREADY_IN_CACHE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.ALREADY_IN_CACHE"; //$NON-NLS-1$

   /**
    * Delete the downloaded file of an item
    */
   private static final String ACTION_DELETE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.action.DELETE"; //$NON-NLS-1$

   /**
    * The downloaded file of an item has been deleted
    */
   private static final String ACTION_DELETED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.DELETED"; //$NON-NLS-1$

   /**
    * Sent by broadcastError, broadcastErrorMessage and the downloader error path; EXTRA_FILE holds
    * the item, a message or "" depending on which sender built it.
    */
   private static final String ACTION_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.ERROR"; //$NON-NLS-1$

   /**
    * Accepted by onStartCommand but handled there as a no-op.
    */
   private static final String ACTION_SET_ITEM = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.action.SET_ITEM"; //$NON-NLS-1$

   /**
    * An action to load cache data from a file
    */
   private static final String ACTION_LOAD_CACHE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.action.LOAD_CACHE"; //$NON-NLS-1$

   /**
    * Broadcast with EXTRA_FILENAME once a normal load or a merge-and-delete completes.
    */
   private static final String ACTION_LOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.LOADED"; //$NON-NLS-1$

   /**
    * Broadcast with EXTRA_FILENAME only when a save of savingFilename succeeds.
    */
   private static final String ACTION_SAVED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.SAVED"; //$NON-NLS-1$

   /**
    * Used for both cancelled saves and cancelled loads; the file name tells which file.
    */
   private static final String ACTION_CANCELLED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.CANCELLED"; //$NON-NLS-1$

   /**
    * An action to save the cache data from memory to a file
    */
   private static final String ACTION_SAVE_CACHE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.action.SAVE_CACHE"; //$NON-NLS-1$

   /**
    * Names the file in loader and saver requests and results, and in the LOADED, SAVED and
    * CANCELLED broadcasts.
    */
   private static final String EXTRA_FILENAME = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.FILENAME"; //$NON-NLS-1$
   private static final String EXTRA_FROM_URI = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.FROM_URI"; //$NON-NLS-1$
   private static final String EXTRA_TO_PATH = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.TO_PATH"; //$NON-NLS-1$
/* Name of the item's status */
   private static final String EXTRA_STATUS = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.STATUS"; //$NON-NLS-1$
/* Either the filename or the error message */
   private static final String EXTRA_FILE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.FILE"; //$NON-NLS-1$
   private static final String EXTRA_ERROR_MESSAGE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.ERROR_MESSAGE"; //$NON-NLS-1$
   /* Bytes so far downloaded */
   private static final String EXTRA_PROGRESS_BYTES = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.PROGRESS_BYTES"; //$NON-NLS-1$
   /* Total bytes that make up the file */
   private static final String EXTRA_TOTAL_BYTES = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.TOTAL_BYTES"; //$NON-NLS-1$
   /**
    * Read in onStartCommand for ACTION_DOWNLOAD and passed to enqueueDownload.
    */
   private static final String EXTRA_OVERWRITE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.OVERWRITE"; //$NON-NLS-1$
   private static final String EXTRA_AUTOPLAY = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.AUTOPLAY"; //$NON-NLS-1$
   private static final String EXTRA_AUTOPLAY_INTENT = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.AUTOPLAY_INTENT"; //$NON-NLS-1$
   /**
    * Tags download and cancel requests with the cache file they belong to; the downloader receiver
    * compares it with currentFilename.
    */
   private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.AUDIO_CACHE_FILENAME"; //$NON-NLS-1$
   /**
    * Key and path name the item and its file in updater requests and in UPDATER_* results.
    */
   private static final String EXTRA_KEY = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.KEY"; //$NON-NLS-1$
   private static final String EXTRA_PATH = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.PATH"; //$NON-NLS-1$
   private static final String EXTRA_ACCEPT_HEADER = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.ACCEPT_HEADER"; //$NON-NLS-1$
   /**
    * Current time in milliseconds stamped on download and cancel requests.
    */
   private static final String EXTRA_TIMESTAMP = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.TIMESTAMP"; //$NON-NLS-1$
   private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.UNACCEPTABLE_MIME_TYPES"; //$NON-NLS-1$
   /**
    * Marks loader requests and results of mergeAndDelete, which the loader receiver handles
    * separately from normal loads.
    */
   private static final String EXTRA_MERGE_AND_DELETE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.MERGE_AND_DELETE"; //$NON-NLS-1$
   /**
    * When true on ACTION_SAVE_CACHE, the save runs only if there are unsaved changes.
    */
   private static final String EXTRA_ONLY_IF_CHANGED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.ONLY_IF_CHANGED"; //$NON-NLS-1$

} // end class AudioCacheService
