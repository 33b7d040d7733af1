package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

final class Audioplayer_Activity$17 implements TrackInfoListener {
  // Member variables
  final Audioplayer_Activity owner;
  final AudioItem val$item;

  Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem item) {
    owner = activity;
    val$item = item;
  }

  /**
   * Called with null when no info was found. The track is then shown with empty artist, album and
   * genre fields.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is closed before dialog 2 is shown.
    owner.removeDialog(3);
    owner.onTrackInfoFinished();
    // Save track info
    owner.trackTitle = val$item.title;
    if (info != null) {
      owner.artist = info.artist;
      owner.album = info.album;
      owner.genre = info.genre;
    } else {
      owner.artist = "";
      owner.album = "";
      owner.genre = "";
    }
    owner.extra = "";
    owner.trackUrl = val$item.url;
    owner.applyTrackInfo();
    // hasTrack is set after applyTrackInfo, before the info dialog is prepared and shown.
    owner.hasTrack = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
