package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * Listener passed to PlaylistResolver for one item. It forwards the result to the activity.
 */
final class Audioplayer_Activity$16 implements PlaylistResolver.Listener {
  // Member variables
  final Audioplayer_Activity owner;
  final AudioItem val$item;

  Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem item) {
    owner = activity;
    val$item = item;
  }

  @Override
  public final void onPlaylistReady(ResolvedPlaylist p) {
    owner.handleResolvedPlaylist(val$item, p);
  }

  @Override
  public final void onError(String playlistError, int errorCode) {
    // Only these error codes keep the message
    if (errorCode == -3 || errorCode == -1) {
      owner.errorMessage = playlistError;
    }
  }
}
