/*
 * Downloads on the one worker thread of an IntentService, one request at a time in arrival order:
 * each request opens an HTTP connection, refuses error codes and listed MIME types, streams the
 * body into a partial file and renames it to the target path. A cancel request adds its URL to the
 * shared set on the main thread at once, so a queued or running download of that URL stops at its
 * next check. The same request reaches the worker later, in queue order, and clears the URL. Each
 * download reports DOWNLOADING, then PROGRESS, then CANCELLED, DOWNLOADED or ERROR.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into the partial file of its path, which takes the path's name once
 * complete, and reports by local broadcast with the request's extras.
 */
public class FileDownloader extends IntentService
{
   /**
    * Receivers match broadcasts on these actions.
    */
   private static final String DOWNLOADER_DOWNLOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.DOWNLOADED"; //$NON-NLS-1$
   private static final String DOWNLOADER_DOWNLOADING = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.DOWNLOADING"; //$NON-NLS-1$
   private static final String DOWNLOADER_PROGRESS = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.PROGRESS"; //$NON-NLS-1$
   private static final String DOWNLOADER_CANCELLED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.CANCELLED"; //$NON-NLS-1$
   private static final String DOWNLOADER_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.broadcast.ERROR"; //$NON-NLS-1$
   /**
    * A cancel request needs only EXTRA_FROM_URI, which names the download to stop.
    */
   private static final String DOWNLOADER_CANCEL = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.FileDownloader.action.CANCEL"; //$NON-NLS-1$
   /**
    * Every extra of a request comes back in each of its broadcasts, so receivers can tell which
    * download it is.
    */
   private static final String EXTRA_FROM_URI = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.FROM_URI"; //$NON-NLS-1$
   private static final String EXTRA_TO_PATH = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.TO_PATH"; //$NON-NLS-1$
   private static final String EXTRA_ERROR_MESSAGE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.ERROR_MESSAGE"; //$NON-NLS-1$
   private static final String EXTRA_PROGRESS_BYTES = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.PROGRESS_BYTES"; //$NON-NLS-1$
   private static final String EXTRA_TOTAL_BYTES = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.TOTAL_BYTES"; //$NON-NLS-1$
   private static final String EXTRA_ACCEPT_HEADER = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.ACCEPT_HEADER"; //$NON-NLS-1$
   /**
    * Matched against the content type with its parameters cut off.
    */
   private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.UNACCEPTABLE_MIME_TYPES"; //$NON-NLS-1$

   /**
    * URLs to cancel: added on the main thread by a cancel request, seen by the worker before and
    * during each download, and cleared when the worker reaches the cancel request itself, after
    * every download queued before it.
    */
   private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
   /**
    * Set in onCreate and used only from the worker thread.
    */
   private LocalBroadcastManager broadcastManager;

   public FileDownloader()
   {
      // Names the worker thread.
      super("FileDownloader"); //$NON-NLS-1$
   } // end FileDownloader

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Local broadcasts reach only receivers inside this app's process.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   } // end onCreate

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // A restarted service may get a null intent. Still passed to super, so the cancel request is
      // also queued behind the downloads before it.
      if ( (intent != null) && DOWNLOADER_CANCEL.equals(intent.getAction()) )
         cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
      return super.onStartCommand(intent, flags, startId);
   } // end onStartCommand

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      final String from = intent.getStringExtra(EXTRA_FROM_URI);
      if ( DOWNLOADER_CANCEL.equals(intent.getAction()) )
      {
         // From here on, a new request for the same URL downloads again.
         cancelled.remove(from);
         return;
      } // end if
      final File file    = new File(intent.getStringExtra(EXTRA_TO_PATH));
      final File partial = new File(AudioCacheMap.toPartialPath(file.getPath()));
      HttpURLConnection connection = null;
      try
      {
         // A URL cancelled while still queued never connects and falls through to the cancelled
         // branch below.
         if ( !cancelled.contains(from) )
         {
            connection = (HttpURLConnection)new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER)); //$NON-NLS-1$
            // Sends the request; a code of 400 or more becomes an error message such as "404 Not
            // Found".
            final int code = connection.getResponseCode();
            if ( code >= HttpURLConnection.HTTP_BAD_REQUEST )
               throw new IOException(code + " " + connection.getResponseMessage()); //$NON-NLS-1$
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // For "text/html; charset=utf-8" the type compared is "text/html".
            if ( (type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim()) ) //$NON-NLS-1$
               throw new IOException(type);
            // Is -1 when the server sends no length, and is passed on as is.
            final long total = connection.getContentLengthLong();
            // Sent only once the status and type checks have passed.
            broadcastManager.sendBroadcast(createBroadcast(DOWNLOADER_DOWNLOADING, intent));
            // Both streams are closed before the partial file is renamed or deleted below.
            try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial) )
            {
               final byte[] buffer = new byte[8192];
               long progress = 0;
               long lastProgress = 0;
               // Stops at the end of the stream or once the URL is cancelled, checked after each
               // chunk is written.
               for ( int count; ((count = in.read(buffer)) > 0) && !cancelled.contains(from); )
               {
                  out.write(buffer, 0, count);
                  progress += count;
                  // At most two progress broadcasts a second, each one a notification update.
                  if ( System.currentTimeMillis() - lastProgress >= 500 )
                  {
                     // lastProgress starts at 0, so the first chunk always sends a broadcast.
                     lastProgress = System.currentTimeMillis();
                     broadcastManager.sendBroadcast(createBroadcast(DOWNLOADER_PROGRESS, intent)
                        .putExtra(EXTRA_PROGRESS_BYTES, progress)
                        .putExtra(EXTRA_TOTAL_BYTES, total));
                  } // end if
               } // end for
            } // end try
         } // end if
         // Checked again so that a cancel after the last read, or a skipped download, ends as
         // cancelled; a failed rename becomes an error.
         if ( cancelled.contains(from) )
         {
            partial.delete();
            broadcastManager.sendBroadcast(createBroadcast(DOWNLOADER_CANCELLED, intent));
         }
         else if ( partial.renameTo(file) )
            broadcastManager.sendBroadcast(createBroadcast(DOWNLOADER_DOWNLOADED, intent));
         else
            throw new IOException(partial.getPath());
      }
      catch ( final IOException e )
      {
         // No half-written file is left; the target path is not touched.
         partial.delete();
         broadcastManager.sendBroadcast(createBroadcast(DOWNLOADER_ERROR, intent)
            .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, from, e.getMessage())));
      }
      finally
      {
         // Null when a cancelled download was skipped before connecting.
         if ( connection != null )
            connection.disconnect();
      } // end try
   } // end onHandleIntent

   // A broadcast that carries every extra of the request
   private static Intent createBroadcast(final String action, final Intent request)
   {
      // The default category lets receivers whose filters list it match the broadcast.
      final Intent intent = new Intent(action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtras(request);
      return intent;
   } // end createBroadcast
} // end class FileDownloader
