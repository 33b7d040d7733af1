/*
 * Closes the reading dialog and shows a long toast saying the track info could not be got; no
 * other activity state is touched.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.widget.Toast;

final class AudioplayerActivityToastRunnable implements Runnable {
	final Audioplayer_Activity activity;

	AudioplayerActivityToastRunnable(final Audioplayer_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Audioplayer_Activity.DIALOG_READING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
