package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * One entry of the cache index: its status, progress, downloaded flag and file path.
 */
public class CacheItem
{
   public enum Status
   {
      READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
   } // end enum Status

   /**
    * A new item starts READY, with zero progress, not downloaded.
    */
   Status  status = Status.READY;
   int     progress;
   boolean downloaded;
   String  path = ""; //$NON-NLS-1$

   public Status getStatus()
   {
      return status;
   } // end getStatus

   /**
    * Each call returns a new item, so changing it touches no other.
    */
   public static CacheItem empty()
   {
      return new CacheItem();
   } // end empty
} // end class CacheItem
