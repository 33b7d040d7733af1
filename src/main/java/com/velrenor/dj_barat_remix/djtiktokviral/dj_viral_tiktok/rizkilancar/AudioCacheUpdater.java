package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer the current one: in the map that
 * AudioCacheService has registered for it, else in the map read from the file, and saves it.
 */
public class AudioCacheUpdater extends IntentService
{
   private static final String UPDATER_SAVED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheUpdater.broadcast.SAVED"; //$NON-NLS-1$
   private static final String UPDATER_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheUpdater.broadcast.ERROR"; //$NON-NLS-1$
   private static final String UPDATER_SET_DOWNLOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheUpdater.action.SET_DOWNLOADED"; //$NON-NLS-1$
   private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.AUDIO_CACHE_FILENAME"; //$NON-NLS-1$
   private static final String EXTRA_KEY = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.KEY"; //$NON-NLS-1$
   private static final String EXTRA_PATH = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.PATH"; //$NON-NLS-1$

   public AudioCacheUpdater()
   {
      super("AudioCacheUpdater"); //$NON-NLS-1$
   } // end AudioCacheUpdater

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      AudioCacheSaver.showForegroundNotification(this, R.id.audio_cache_updater_notification);
      return super.onStartCommand(intent, flags, startId);
   } // end onStartCommand

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      // Any other action is dropped without a broadcast.
      if ( !UPDATER_SET_DOWNLOADED.equals(intent.getAction()) )
         return;

      final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      final String key      = intent.getStringExtra(EXTRA_KEY);
      // The request's extras go back with the result: the key, the path and the autoplay ones.
      final Intent broadcast = new Intent(UPDATER_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The action is changed to ERROR on failure, but the copied extras are sent either way.
      broadcast.putExtras(intent);
      try
      {
         // The registered map is updated in place so that its holder sees the change. A map read
         // from the file is not registered, so the change lives only in the saved file.
         AudioCacheMap cache = AudioCacheService.getCache(filename);
         if ( cache == null )
            cache = AudioCacheMap.load(this, filename);
         cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
         cache.setDownloaded(key, true);
         // The status is set last, so its listener fires only after the path and the flag are in
         // place. A freshly loaded map has no listener.
         cache.setStatus(key, CacheItem.Status.DOWNLOADED);
         cache.save(this, filename);
      }
      catch ( final IOException e )
      {
         broadcast.setAction(UPDATER_ERROR);
      } // end try
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   } // end onHandleIntent
} // end class AudioCacheUpdater
