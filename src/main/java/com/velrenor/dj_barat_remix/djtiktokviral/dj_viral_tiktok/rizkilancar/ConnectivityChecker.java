package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it the application context in
 * onCreate.
 */
public final class ConnectivityChecker
{
   private static Context context;

   static void setContext(final Context context)
   {
      ConnectivityChecker.context = context;
   } // end setContext

   public static boolean isAvailable()
   {
      // Throws a NullPointerException if called before setContext has stored a context.
      final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo info = manager.getActiveNetworkInfo();
      // With no active network, or one that is not yet connected, the result is false.
      return (info != null) && info.isConnected();
   } // end isAvailable
} // end class ConnectivityChecker
