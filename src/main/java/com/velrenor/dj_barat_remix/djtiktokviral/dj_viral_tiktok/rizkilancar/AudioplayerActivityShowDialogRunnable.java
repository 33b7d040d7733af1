/*
 * Shows the track info dialog for an item that has no fetched metadata. It closes the reading
 * dialog, stores the item's title and URL, blanks the other fields and opens the info dialog.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

final class AudioplayerActivityShowDialogRunnable implements Runnable {
	final Audioplayer_Activity activity;
	final AudioItem item;

	AudioplayerActivityShowDialogRunnable(final Audioplayer_Activity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Audioplayer_Activity.DIALOG_READING);
		activity.onTrackInfoFinished();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.title = "";
		activity.artist = "";
		activity.album = "";
		activity.extra = "";
		activity.trackUrl = item.url;
		activity.applyTrackInfo();
		activity.hasTrack = true;
		activity.showDialog(Audioplayer_Activity.DIALOG_TRACK_INFO);
	}
}
