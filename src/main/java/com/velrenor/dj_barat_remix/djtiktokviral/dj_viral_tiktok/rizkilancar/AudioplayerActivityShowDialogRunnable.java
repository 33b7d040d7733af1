package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * Opens the info dialog with only the item title and url, all other fields blank.
 */
final class AudioplayerActivityShowDialogRunnable implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;

	AudioplayerActivityShowDialogRunnable(final AudioplayerActivity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		AudioplayerActivity.access$5300(activity);
		AudioplayerActivity.access$5500(activity);
		activity.infoItemTitle = item.title;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoItemUrl = item.url;
		AudioplayerActivity.access$5100(activity);
		activity.infoDialogRequested = true;
		activity.showDialog(2);
	}
}
