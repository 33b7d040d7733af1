package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast. No track fields are changed.
 */
final class Audioplayer_Activity$19 implements Runnable {
  // Member variables
  final Audioplayer_Activity owner;

  Audioplayer_Activity$19(Audioplayer_Activity activity) {
    owner = activity;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // Unable to get track info
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
