package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * Told the tags read of a track, or null when it has none.
 */
public interface TrackInfoListener
{
   /**
    * Callers must check info for null before reading any tag.
    */
   void onTrackInfo(TrackInfo info);
} // end interface TrackInfoListener
