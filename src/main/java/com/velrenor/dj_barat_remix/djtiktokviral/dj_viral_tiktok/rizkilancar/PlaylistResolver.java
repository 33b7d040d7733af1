package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a stream's link off the main thread: an M3U or PLS playlist (told by the URL's extension
 * or the content type) gives its entries, any other link is played as it is. The listener is
 * called on the main thread and always ends with onPlaylistReady.
 */
public class PlaylistResolver
{
   public interface Listener
   {
      void onPlaylistReady(ResolvedPlaylist playlist);

      /**
       * -1: the link can't be read; -2: it is no playlist and is played as it is; -3: it lists no
       * entry.
       */
      void onError(String message, int code);
   } // end interface Listener

   static void resolve(final Context context, final String url, final Listener listener)
   {
      final Handler handler = new Handler(Looper.getMainLooper());
      new Thread(() ->
      {
         final ResolvedPlaylist playlist = new ResolvedPlaylist();
         try
         {
            final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try
            {
               final InputStream in = connection.getInputStream();
               // Read after getInputStream, so when a redirect was followed the final URL's path
               // is tested.
               final String path = connection.getURL().getPath().toLowerCase(Locale.ROOT);
               // String.valueOf turns a missing type into "null", which matches no playlist type.
               final String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
               final boolean pls = path.endsWith(".pls") || type.contains("scpls"); //$NON-NLS-1$ //$NON-NLS-2$
               if ( !pls && !path.endsWith(".m3u") && !path.endsWith(".m3u8") && !type.contains("mpegurl") ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               {
                  // A live stream is not read: it is played as it is.
                  playlist.urls.add(url);
                  handler.post(() -> listener.onError(context.getString(R.string.not_a_playlist, url), -2));
               }
               else
               {
                  final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); //$NON-NLS-1$
                  // M3U lines that are blank or start with # are skipped; every other line is an
                  // entry.
                  for ( String line = reader.readLine(); line != null; line = reader.readLine() )
                  {
                     line = line.trim();
                     // A PLS entry reads like File1=url; only the text after the first '=' is
                     // kept.
                     if ( pls && line.startsWith("File") && (line.indexOf('=') > 0) ) //$NON-NLS-1$
                        playlist.urls.add(line.substring(line.indexOf('=') + 1).trim());
                     else if ( !pls && (line.length() > 0) && !line.startsWith("#") ) //$NON-NLS-1$
                        playlist.urls.add(line);
                  } // end for
                  if ( playlist.urls.isEmpty() )
                     handler.post(() -> listener.onError(context.getString(R.string.playlist_empty, url), -3));
               } // end if
            }
            finally
            {
               connection.disconnect();
            } // end try
         }
         catch ( IOException e )
         {
            // An error while reading lines still leaves any entries already read in the list.
            handler.post(() -> listener.onError(context.getString(R.string.playlist_unreadable, url), -1));
         } // end try
         // Posted last on every path, after any onError: after -2 the list holds just the link,
         // after -3 it is empty.
         handler.post(() -> listener.onPlaylistReady(playlist));
      }).start();
   } // end resolve
} // end class PlaylistResolver
