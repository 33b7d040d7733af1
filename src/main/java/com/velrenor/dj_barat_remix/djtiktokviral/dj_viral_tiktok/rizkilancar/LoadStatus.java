package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * The status a playlist manager sets while it loads, expands and saves the playlist.
 */
public enum LoadStatus
{
   /**
    * Loading, expanding and saving each have a running value, outcomes and an error; only saving
    * has no cancelled value.
    */
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
} // end enum LoadStatus
