/*
 * Stand-in for the Android support library's ContextCompat, which no registry serves: only
 * startForegroundService, handing on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat
{
   public static void startForegroundService(final Context context, final Intent intent)
   {
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
         context.startForegroundService(intent);
      else
         context.startService(intent);
   }
}
