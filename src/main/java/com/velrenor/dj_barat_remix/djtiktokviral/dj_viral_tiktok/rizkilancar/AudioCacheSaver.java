package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService has registered under a filename to the app's private file
 * of that name.
 */
public class AudioCacheSaver extends IntentService
{
   private static final String CHANNEL_NAME = "audio_cache";  //$NON-NLS-1$
   private static final String SAVER_SAVED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheSaver.broadcast.SAVED"; //$NON-NLS-1$
   private static final String SAVER_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheSaver.broadcast.ERROR"; //$NON-NLS-1$
   private static final String EXTRA_FILENAME = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.FILENAME"; //$NON-NLS-1$

   public AudioCacheSaver()
   {
      super("AudioCacheSaver"); //$NON-NLS-1$
   } // end AudioCacheSaver

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // This runs on the main thread for every start, before the intent is queued. Each call
      // reuses the same notification id.
      showForegroundNotification(this, R.id.audio_cache_saver_notification);
      return super.onStartCommand(intent, flags, startId);
   } // end onStartCommand

   /**
    * Called first by the workers started with startForegroundService; AudioCacheService has made
    * the channel.
    */
   static void showForegroundNotification(final Service service, final int id)
   {
      service.startForeground(id, new NotificationCompat.Builder(service, CHANNEL_NAME)
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .build());
   } // end showForegroundNotification

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final AudioCacheMap cache = AudioCacheService.getCache(filename);
      // ERROR is the default, so a filename with no registered map is reported the same way as a
      // failed write.
      String action = SAVER_ERROR;
      try
      {
         if ( cache != null )
         {
            cache.save(this, filename);
            action = SAVER_SAVED;
         } // end if
      }
      catch ( final IOException e )
      {
         // reported as ERROR
      } // end try
      // A result is broadcast for every request and always carries the filename.
      final Intent broadcast = new Intent(action);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   } // end onHandleIntent
} // end class AudioCacheSaver
