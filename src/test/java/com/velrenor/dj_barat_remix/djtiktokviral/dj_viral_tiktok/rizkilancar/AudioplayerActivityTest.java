/*
 * Starts the player activity as the app does and drives its track list by clicks and context menu
 * items, with its services run through ServiceHost. A local HTTP server answers from the files
 * map, and the media player provider records every source it is handed in played. start() waits
 * for three rows, and the tests then repoint a track's url in the current playlist before clicking
 * it. The tests cover playlist expand/save and load across starts, URL and downloaded-file
 * playback, stream playlist resolution, track info dialogs and PlaylistResolver result codes.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player screen as the app starts it, its services run by ServiceHost, tracks served locally.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
   private final ServiceHost host = new ServiceHost();
   /**
    * Synchronized because the service may hand sources to the provider off the test thread.
    */
   private final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
   /**
    * Body per request path; a path not in the map gets a 404.
    */
   private final Map<String, String> files = new HashMap<>();
   private HttpServer server;
   private Audioplayer_Activity activity;

   @Before
   public void setUp() throws Exception
   {
      // AudioService's player takes any source and notes it
      ShadowMediaPlayer.setMediaInfoProvider(source ->
      {
         played.add(source);
         // MediaInfo(1000, 0): a one-second track with no preparation delay.
         return new ShadowMediaPlayer.MediaInfo(1000, 0);
      });
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange ->
      {
         final String body = files.get(exchange.getRequestURI().getPath());
         // A body starting with "[playlist]" is served as audio/x-scpls, so a path without an
         // extension, like /radio, can be read as PLS by its type alone.
         exchange.getResponseHeaders().set("Content-Type", (body != null) && body.startsWith("[playlist]") ? "audio/x-scpls" : "audio/mpeg");
         // A length of -1 sends the 404 with no body.
         exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length() : -1);
         try ( OutputStream out = exchange.getResponseBody() )
         {
            if ( body != null )
               out.write(body.getBytes("UTF-8"));
         }
      });
      server.start();
   }

   @After
   public void tearDown()
   {
      server.stop(0);
   }

   private String url(final String path)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   /**
    * setup() runs the activity through create, start and resume; the wait expects the three
    * resource tracks to be listed.
    */
   private ActivityController<Audioplayer_Activity> start()
   {
      final ActivityController<Audioplayer_Activity> controller = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
      activity = controller.get();
      assertTrue(host.await(() -> list().getChildCount() == 3, 10000));
      return controller;
   }

   private ViewGroup list()
   {
      return activity.findViewById(R.id.tracks);
   }

   private String text(final int row, final int id)
   {
      return ((TextView)list().getChildAt(row).findViewById(id)).getText().toString();
   }

   private AudioItem track(final int row)
   {
      // The live entry of the current playlist, so a test can change its url before the click.
      return AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(row);
   }

   private void menu(final int row, final int id)
   {
      // The long click opens the row's context menu; the item is then chosen by id.
      assertTrue(list().getChildAt(row).performLongClick());
      activity.onContextItemSelected(new RoboMenuItem(id));
   }

   private String status()
   {
      return ((TextView)activity.findViewById(R.id.status)).getText().toString();
   }

   /**
    * The first start finds no saved playlist, so it expands from resources and saves; the second
    * start loads that file, with titles in resource order.
    */
   @Test
   public void firstStartExpandsAndSavesNextStartLoads()
   {
      final String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
      final List<?> saved = host.record(prefix + "PLAYLIST_SAVED");
      final List<?> loaded = host.record(prefix + "PLAYLIST_LOADED");
      final List<String> titles = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tracks_titles));
      start().destroy();
      assertTrue(host.await(() -> saved.size() == 1, 10000));
      assertEquals(0, loaded.size());

      start();
      assertEquals(1, loaded.size());
      for ( int i = 0; i < titles.size(); i++ )
         assertEquals(titles.get(i), text(i, R.id.track_title));
   }

   /**
    * The first click plays the remote URL; after the download menu item the row shows "downloaded"
    * and the next click plays the local file path.
    */
   @Test
   public void audioTrackPlaysUrlThenDownloadedFile()
   {
      // The provider accepts any source, so any text body is enough here.
      files.put("/a.mp3", "not really audio");
      start();
      track(0).url = url("/a.mp3");
      list().getChildAt(0).performClick();
      assertTrue(host.await(() -> played.contains(DataSource.toDataSource(url("/a.mp3"))), 10000));
      assertEquals(activity.getString(R.string.playing, track(0).title), status());

      menu(0, R.id.download);
      assertTrue(host.await(() -> activity.getString(R.string.downloaded).equals(text(0, R.id.track_state)), 10000));
      final String path = host.get(AudioCacheService.class).getItemPath(url("/a.mp3"));
      assertTrue(new File(path).isFile());
      list().getChildAt(0).performClick();
      assertTrue(host.await(() -> played.contains(DataSource.toDataSource(path)), 10000));
   }

   /**
    * An m3u resolves to its first entry, /live.mp3; an unreachable one puts playlist_unreadable in
    * the status line and plays nothing more.
    */
   @Test
   public void streamPlaysFirstEntryOrShowsWhyNot()
   {
      files.put("/live.m3u", "#EXTM3U\n#EXTINF:-1,Live\n" + url("/live.mp3") + "\n" + url("/other.mp3") + "\n");
      start();
      track(2).url = url("/live.m3u");
      list().getChildAt(2).performClick();
      assertTrue(host.await(() -> played.contains(DataSource.toDataSource(url("/live.mp3"))), 10000));

      track(2).url = url("/gone.m3u");
      list().getChildAt(2).performClick();
      final String message = activity.getString(R.string.playlist_unreadable, url("/gone.m3u"));
      assertTrue(host.await(() -> message.equals(status()), 10000));
      assertEquals(1, played.size());
   }

   /**
    * The dialog lists the artist and genre tags, then the URL; a retriever exception gives a toast
    * instead.
    */
   @Test
   public void trackInfoShowsTagsOrToast()
   {
      start();
      ShadowMediaMetadataRetriever.addMetadata(track(0).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
      ShadowMediaMetadataRetriever.addMetadata(track(0).url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Some Genre");
      menu(0, R.id.track_info);
      // Waits until the latest dialog is no longer the progress dialog shown while tags are read.
      assertTrue(host.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
      final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertEquals("Artist: Some Artist\nGenre: Some Genre\nURL: " + track(0).url, shadowOf(dialog).getMessage().toString());

      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(1).url), new IllegalArgumentException());
      menu(1, R.id.track_info);
      final String failed = activity.getString(R.string.unable_to_get_track_info);
      assertTrue(host.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));

      // A stream's info has no tags; the dialog is made anew with the stream's fields alone
      menu(2, R.id.track_info);
      host.settle();
      assertEquals("URL: " + track(2).url, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
   }

   /**
    * A PLS detected by content type gives its URL list; an empty m3u gives code -3 with an empty
    * list, and a plain audio file gives code -2 with a list holding its own URL.
    */
   @Test
   public void resolverReadsPlsByTypeAndTellsCodes()
   {
      files.put("/radio", "[playlist]\nFile1=" + url("/one.mp3") + "\nTitle1=One\nNumberOfEntries=1\n");
      files.put("/empty.m3u", "#EXTM3U\n");
      files.put("/live.mp3", "audio");
      assertEquals("[" + url("/one.mp3") + "]", resolve("/radio"));
      assertEquals("-3 []", resolve("/empty.m3u"));
      assertEquals("-2 [" + url("/live.mp3") + "]", resolve("/live.mp3"));
   }

   private String resolve(final String path)
   {
      // onError appends its code and a space and onPlaylistReady appends the list, so "-3 []"
      // means an error followed by an empty ready list.
      final StringBuilder got = new StringBuilder();
      PlaylistResolver.resolve(RuntimeEnvironment.getApplication(), url(path), new PlaylistResolver.Listener()
      {
         @Override
         public void onPlaylistReady(final ResolvedPlaylist playlist)
         {
            got.append(playlist.urls);
         }

         @Override
         public void onError(final String message, final int code)
         {
            got.append(code).append(' ');
         }
      });
      // The wait ends only when a list has been appended, because only onPlaylistReady writes "[".
      assertTrue(host.await(() -> got.indexOf("[") >= 0, 10000));
      return got.toString();
   }
}
