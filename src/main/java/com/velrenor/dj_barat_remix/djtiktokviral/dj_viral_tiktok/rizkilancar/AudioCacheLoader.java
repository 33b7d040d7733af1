/*
 * Loads a named cache file on the IntentService's worker thread, registers the resulting map with
 * AudioCacheService under that same name, and reports the outcome by a local broadcast. The reply
 * is one of three actions: loaded, file not found or error. It carries the filename and the
 * caller's merge-and-delete flag back unchanged.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache file into a new map and registers it with AudioCacheService under the
 * file's name.
 */
public class AudioCacheLoader extends IntentService
{
   /**
    * Outcome actions; a receiver matches the exact string.
    */
   private static final String LOADER_LOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheLoader.broadcast.LOADED"; //$NON-NLS-1$
   private static final String LOADER_FILE_NOT_FOUND = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheLoader.broadcast.FILE_NOT_FOUND"; //$NON-NLS-1$
   private static final String LOADER_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCacheLoader.broadcast.ERROR"; //$NON-NLS-1$
   /**
    * The reply reuses the request's extra names.
    */
   private static final String EXTRA_FILENAME = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.FILENAME"; //$NON-NLS-1$
   private static final String EXTRA_MERGE_AND_DELETE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.MERGE_AND_DELETE"; //$NON-NLS-1$

   public AudioCacheLoader()
   {
      // IntentService uses this name for its worker thread.
      super("AudioCacheLoader"); //$NON-NLS-1$
   } // end AudioCacheLoader

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Starts as success; a catch below replaces it.
      String action = LOADER_LOADED;
      try
      {
         // Nothing is registered when load throws.
         AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
      }
      catch ( final FileNotFoundException e )
      {
         // Caught before IOException, its superclass, so a missing file is reported apart from
         // other read failures.
         action = LOADER_FILE_NOT_FOUND;
      }
      catch ( final IOException e )
      {
         action = LOADER_ERROR;
      } // end try
      final Intent broadcast = new Intent(action);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      // Passed through untouched; false when the request lacked it.
      broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
      // Sent within this app's process only.
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   } // end onHandleIntent
} // end class AudioCacheLoader
