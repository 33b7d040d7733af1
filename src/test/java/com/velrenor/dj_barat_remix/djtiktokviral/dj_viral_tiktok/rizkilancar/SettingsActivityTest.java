/*
 * Checks the settings list's first row: its title is the column-fitting text and may span more
 * than one line, fitting starts on, and clicking the row turns it off as ScreenUtils reports it.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
   @Test
   @SuppressWarnings("deprecation")
   public void checkboxTitleWrapsAndUntickingTurnsFittingOff() {
      SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
      // Runs what is queued on the main looper so the list has its rows before getChildAt reads
      // them.
      shadowOf(Looper.getMainLooper()).idle();
      ListView list = activity.getListView();
      View row = list.getChildAt(0);
      TextView title = row.findViewById(android.R.id.title);
      assertEquals(activity.getString(R.string.pref_fit_columns_title), title.getText().toString());
      assertTrue(title.getMaxLines() > 1);
      // Fitting must start on, so the click below is a change from true to false.
      assertTrue(ScreenUtils.isColumnFittingEnabled(activity));
      list.performItemClick(row, 0, list.getItemIdAtPosition(0));
      assertFalse(ScreenUtils.isColumnFittingEnabled(activity));
   }
}
