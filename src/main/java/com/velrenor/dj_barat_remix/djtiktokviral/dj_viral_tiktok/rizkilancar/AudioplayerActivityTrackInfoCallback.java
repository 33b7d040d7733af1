/*
 * Pushes fetched metadata for one item into the player activity. It removes the reading dialog and
 * stores the item's title and URL. It copies the title, artist and album, or blanks them when the
 * result is null, then prepares and shows the info dialog.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

final class AudioplayerActivityTrackInfoCallback implements TrackInfoListener {
	final Audioplayer_Activity activity;
	final AudioItem item;

	AudioplayerActivityTrackInfoCallback(final Audioplayer_Activity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audioplayer_Activity.DIALOG_READING);
		activity.onTrackInfoFinished();
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.title = trackInfo.title;
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
		} else {
			activity.title = "";
			activity.artist = "";
			activity.album = "";
		}
		activity.extra = "";
		activity.trackUrl = item.url;
		activity.applyTrackInfo();
		activity.hasTrack = true;
		// The dialog is prepared only after every field is set, so it is built from this item's
		// values.
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audioplayer_Activity.DIALOG_TRACK_INFO);
	}
}
