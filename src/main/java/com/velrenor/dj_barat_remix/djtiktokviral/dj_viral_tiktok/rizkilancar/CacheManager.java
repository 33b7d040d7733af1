package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * Implemented by the service that keeps the download cache.
 */
public interface CacheManager
{
   interface StatusListener
   {
      /**
       * Called with the item and the status it has just taken.
       */
      void onStatusChanged(String item, CacheItem.Status status);
   } // end interface StatusListener
} // end interface CacheManager
