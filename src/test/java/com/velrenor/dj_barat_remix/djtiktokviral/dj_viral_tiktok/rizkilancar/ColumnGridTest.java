/*
 * Lays out the player's track grid at a given screen width and reads its GridLayoutManager span
 * count. At 800 dp the grid gets more than one column and keeps the same count after being
 * detached and attached again. It drops to one column once the fit-columns preference is off, and
 * at 400 dp it stays at one column.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridTest {
   /* the player's grid, once laid out */
   private static RecyclerView grid() {
      new ServiceHost();
      Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class).setup().visible().get();
      // Idling the main looper runs the pending layout passes, which set the span count.
      shadowOf(Looper.getMainLooper()).idle();
      return activity.findViewById(R.id.tracks);
   }

   private static int spans(RecyclerView grid) {
      return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
   }

   @Test
   @Config(qualifiers = "w800dp")
   public void wideScreenGetsColumnsUnlessFittingIsOff() {
      RecyclerView grid = grid();
      int fitted = spans(grid);
      assertTrue(fitted > 1);
      // Attached again, the grid fits from the preferred count, not from the fitted one
      ViewGroup parent = (ViewGroup) grid.getParent();
      parent.removeView(grid);
      parent.addView(grid);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(fitted, spans(grid));
      // A plain activity is enough to reach the default preferences and the preference key string.
      Activity activity = Robolectric.buildActivity(Activity.class).get();
      PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.pref_fit_columns), false).commit();
      // A fresh grid, built after the preference is turned off, keeps a single span.
      assertEquals(1, spans(grid()));
   }

   @Test
   @Config(qualifiers = "w400dp")
   public void phoneWidthKeepsOneColumn() {
      assertEquals(1, spans(grid()));
   }
}
