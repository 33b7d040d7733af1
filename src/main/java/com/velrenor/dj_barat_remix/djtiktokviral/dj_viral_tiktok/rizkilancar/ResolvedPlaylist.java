package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries' URLs that a stream's link gave, in order; empty when none could be had.
 */
public class ResolvedPlaylist
{
   /**
    * Filled on the worker thread before it is posted to the main thread.
    */
   public final List<String> urls = new ArrayList<String>();
} // end class ResolvedPlaylist
