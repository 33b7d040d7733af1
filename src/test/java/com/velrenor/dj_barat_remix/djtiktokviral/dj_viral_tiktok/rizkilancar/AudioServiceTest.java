/*
 * Checks the playback service through its play and stop intents using Robolectric's shadow media
 * player. A registered source plays, and the foreground notification takes its title from the
 * playlist given to onPlaylistLoaded. Stopping releases the player and ends the service, and a
 * source whose setup throws leaves no player, shows a toast and ends the service.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
   private final Application app = RuntimeEnvironment.getApplication();
   private final ServiceHost host = new ServiceHost();

   @Test
   public void playsUnderPlaylistNameAndStops()
   {
      final String url = "http://example.com/a.mp3";
      // MediaInfo(60000, 0): a 60-second duration with no preparation delay, so the source can be
      // prepared and play.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
      // The notification title comes from this playlist's name, "My mix", not from the track
      // title.
      AudioService.onPlaylistLoaded(new Playlist("p", "My mix"));
      app.startService(AudioService.createPlayIntent(app, url, "Track"));
      host.settle();
      final AudioService service = host.get(AudioService.class);
      // The service's player is read from its private field by reflection.
      final MediaPlayer player = ReflectionHelpers.getField(service, "player");
      assertTrue(player.isPlaying());
      final Notification notification = shadowOf(service).getLastForegroundNotification();
      assertEquals("My mix", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

      app.startService(AudioService.createStopIntent(app));
      host.settle();
      // END is the shadow player's state after release.
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
      assertTrue(shadowOf(service).isForegroundStopped());
      assertTrue(shadowOf(service).isStoppedBySelf());
   }

   @Test
   public void unplayableSourceEndsWithToast()
   {
      final String url = "http://example.com/broken.mp3";
      // Makes setting this data source throw IOException.
      ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unplayable"));
      app.startService(AudioService.createPlayIntent(app, url, "Broken"));
      host.settle();
      // The toast is the unable_to_play text formatted with the track title.
      assertEquals(app.getString(R.string.unable_to_play, "Broken"), ShadowToast.getTextOfLatestToast());
      final AudioService service = host.get(AudioService.class);
      // After the failure the player field is null.
      assertNull(ReflectionHelpers.getField(service, "player"));
      assertTrue(shadowOf(service).isStoppedBySelf());
   }
}
