/*
 * Opens the player activity with ServiceHost running the services it starts, and waits up to 30
 * seconds for every track title from the resources to show as visible text. It then draws the
 * window to a PNG and prints the visible non-empty texts. The host is made before the activity, so
 * LocalBroadcastManager is fresh and the cache service's binding is in place when the activity
 * starts.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: opens the player screen as the app starts it, waits for the track list, writes a
 * screenshot to target/screen.png and prints the text on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer
{
   @Test
   public void start() throws Exception
   {
      final ServiceHost host = new ServiceHost();
      final Audioplayer_Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class).setup().visible().get();
      final String[] titles = activity.getResources().getStringArray(R.array.tracks_titles);
      final View root = activity.getWindow().getDecorView();
      // containsAll ignores order and extra labels, so only the presence of each title counts.
      if ( !host.await(() -> texts(root).containsAll(Arrays.asList(titles)), 30000) )
         throw new AssertionError("The track list did not show: " + texts(root));
      // Runs steps until ten in a row find nothing new, so nothing queued is still pending when
      // the view is drawn.
      host.settle();

      // The size comes from the laid-out decor view; a zero width or height would make
      // createBitmap throw.
      final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      // The relative path resolves against the working directory; if the target folder is missing,
      // FileOutputStream throws.
      try ( FileOutputStream out = new FileOutputStream("target/screen.png") )
      {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: target/screen.png");
      for ( String text : texts(root) )
         if ( !text.isEmpty() )
            System.out.println(text);
   }

   /**
    * Visibility is checked per view only, so children of a hidden ViewGroup are still walked, and
    * only visible TextViews are collected.
    */
   private static List<String> texts(final View view)
   {
      final List<String> texts = new ArrayList<>();
      if ( (view instanceof TextView) && (view.getVisibility() == View.VISIBLE) )
         texts.add(((TextView)view).getText().toString());
      if ( view instanceof ViewGroup )
         for ( int i = 0; i < ((ViewGroup)view).getChildCount(); i++ )
            texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
      return texts;
   }
}
