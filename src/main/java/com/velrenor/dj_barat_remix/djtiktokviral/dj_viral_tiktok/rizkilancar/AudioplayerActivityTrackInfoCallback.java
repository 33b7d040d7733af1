package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * Fills the info fields from the fetched track info and shows the info dialog, replacing the
 * progress dialog.
 */
final class AudioplayerActivityTrackInfoCallback implements DialogCallback {
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivityTrackInfoCallback(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(TrackInfo trackInfo) {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		activity.infoItemTitle = item.title;
		// A null result still opens the dialog, with blank title, artist and album.
		if (trackInfo != null) {
			activity.infoTitle = trackInfo.title;
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
		} else {
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoItemUrl = item.url;
		AudioplayerActivity.access$5100(activity);
		activity.infoDialogRequested = true;
		AudioplayerActivity.access$5500(activity);
		activity.showDialog(2);
	}
}
