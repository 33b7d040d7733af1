/*
 * Connects a playlist resolver to the player activity for one audio item. A resolved playlist goes
 * to the activity together with that item, and some errors leave their message on the activity.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

final class AudioplayerActivityPlaylistListener implements PlaylistResolver.Listener {
	final Audioplayer_Activity activity;
	final AudioItem item;

	AudioplayerActivityPlaylistListener(final Audioplayer_Activity activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onError(String message, int code) {
		// only the codes -3 and -1 keep the message on the activity
		if (code == -3 || code == -1) {
			activity.errorMessage = message;
		}
	}

	@Override
	public void onPlaylistReady(ResolvedPlaylist playlist) {
		activity.handleResolvedPlaylist(item, playlist);
	}
}
