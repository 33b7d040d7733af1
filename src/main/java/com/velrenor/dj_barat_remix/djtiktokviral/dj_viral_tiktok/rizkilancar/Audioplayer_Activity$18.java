package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * Fallback path: shows the item with blank metadata. Unlike $17, it prepares the dialog before the
 * fields are set.
 */
final class Audioplayer_Activity$18 implements Runnable {
  // Member variables
  final Audioplayer_Activity owner;
  final AudioItem val$item;

  Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem item) {
    owner = activity;
    val$item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.onTrackInfoFinished();
    owner.prepareTrackInfoDialog();
    owner.trackTitle = val$item.title;
    owner.artist = "";
    owner.album = "";
    owner.genre = "";
    owner.extra = "";
    owner.trackUrl = val$item.url;
    owner.applyTrackInfo();
    owner.hasTrack = true;
    owner.showDialog(2);
  }
}
