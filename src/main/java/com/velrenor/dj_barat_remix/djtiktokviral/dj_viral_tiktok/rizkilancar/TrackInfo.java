package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
public class TrackInfo
{
   public String title;
   public String artist;
   public String album;
   public String genre;

   /**
    * Reads the tags of a file (an absolute path) or of a URL; null when it has none. Blocks, so it
    * is called off the main thread. A source that can't be read throws.
    */
   static TrackInfo read(final String source) throws IOException
   {
      final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
         // A leading slash means a local path; anything else is passed as a URL with no extra
         // headers.
         if ( source.startsWith("/") ) //$NON-NLS-1$
            retriever.setDataSource(source);
         else
            retriever.setDataSource(source, new HashMap<String, String>());
         final TrackInfo info = new TrackInfo();
         info.title  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
         info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
         info.album  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
         info.genre  = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
         // Each tag is null when absent; all four absent gives null, not an empty TrackInfo.
         if ( (info.title == null) && (info.artist == null) && (info.album == null) && (info.genre == null) )
            return null;
         return info;
      }
      finally
      {
         // Released on every path, a throw included, to free the retriever's native resources.
         retriever.release();
      } // end try
   } // end read
} // end class TrackInfo
