/*
 * Sends load, save, expand and cancel intents to three playlist manager services, each with its
 * own action prefix. It checks each request's broadcasts by name and STATUS extra, and the
 * playlist that results. The send helper registers recorders for every result broadcast of a
 * prefix before starting the requests, then joins the first n results. Expanding or loading is
 * also expected to hand the same playlist object to AudioService, read from its static field.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Prefix of the extras shared by every manager.
    */
   private static final String EXTRA = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra.";
   private static final String P = AudioplayerPlaylistManager.getActionPrefix();
   private final Application app = RuntimeEnvironment.getApplication();
   private final ServiceHost host = new ServiceHost();

   /**
    * Explicit intent with the action prefix + "action." + action and the file name in the FILENAME
    * extra.
    */
   private Intent request(Class<?> manager, String prefix, String action, String filename)
   {
      return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
   }

   private Intent load(String filename, long maxAge)
   {
      return request(AudioplayerPlaylistManager.class, P, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
   }

   /** Starts the requests; gives the first n broadcasts of their manager as "NAME STATUS", comma-separated. */
   private String send(int n, Intent... requests)
   {
      // For example "...action.LOAD" becomes "...broadcast.", so the recorders match the
      // broadcasts of the manager that got the request.
      final String prefix = requests[0].getAction().replaceFirst("action\\..*", "broadcast.");
      final List<Intent> got = host.record(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
         prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
      for ( Intent request : requests )
         app.startService(request);
      assertTrue(host.await(() -> got.size() >= n, 10000));
      final List<String> names = new ArrayList<>();
      for ( Intent intent : got.subList(0, n) )
         names.add((intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS")).replace(" null", ""));
      return String.join(", ", names);
   }

   private Intent expand(Class<?> manager, String prefix)
   {
      // The four resource arrays are parallel: entry i of each gives the file, title, description
      // and type of track i.
      return request(manager, prefix, "EXPAND", "list")
         .putExtra(EXTRA + "FILES_RES_ID", R.array.tracks_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.tracks_titles)
         .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.tracks_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.tracks_types);
   }

   private static Object playing()
   {
      // AudioService's static "playlist" field, read by reflection to check what playback was
      // handed.
      return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
   }

   private static Playlist sample(int count)
   {
      // count tracks with numbered fields; track 0 is of type "stream" and the rest are "audio".
      final Playlist playlist = new Playlist("s", "Sample");
      for ( int i = 0; i < count; i++ )
         playlist.tracks.add(new AudioItem("T" + i, "http://example.com/" + i + ".mp3", "D" + i, i == 0 ? "stream" : "audio"));
      return playlist;
   }

   private static String describe(Playlist playlist)
   {
      // The name, then one line per track, so two playlists compare as strings field by field.
      final StringBuilder text = new StringBuilder(playlist.name);
      for ( AudioItem track : playlist.tracks )
         text.append('\n').append(track.title).append('|').append(track.url).append('|').append(track.description).append('|').append(track.type);
      return text.toString();
   }

   @Test
   public void expandFromResourcesThenSave() throws Exception
   {
      AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("p", "Mine"));
      // SAVE_AFTER_EXPANDING makes one request broadcast PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
      assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", send(2, expand(AudioplayerPlaylistManager.class, P).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
      // Playback is handed the expanded playlist
      assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), playing());
      final Resources res = app.getResources();
      final String[] files = res.getStringArray(R.array.tracks_files), titles = res.getStringArray(R.array.tracks_titles),
         descriptions = res.getStringArray(R.array.tracks_descriptions), types = res.getStringArray(R.array.tracks_types);
      final Playlist expected = new Playlist("p", "Mine");
      for ( int i = 0; i < files.length; i++ )
         expected.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
      final Playlist.Loader saved = new Playlist.Loader();
      saved.load(app, "list");
      assertEquals(describe(expected), describe(saved.getPlaylist(app)));
   }

   @Test
   public void loadFreshStaleMissingOrUnnamed() throws Exception
   {
      new Playlist.Loader(sample(2)).save(app, "list");
      assertEquals("PLAYLIST_LOADED", send(1, load("list", 0L)));
      assertEquals(describe(sample(2)), describe(AudioplayerPlaylistManager.getCurrentPlaylist()));
      assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), playing());
      // After 10 ms the saved file is older than the 1 ms maximum age below, so loading it is
      // refused as STALE, while a maximum age of 0 loads it.
      Thread.sleep(10);
      assertEquals("PLAYLIST_NOT_LOADED STALE", send(1, load("list", 1L)));
      assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(1, load("none", 0L)));
      // A null file name ends in ERROR with ERROR_LOADING.
      assertEquals("ERROR ERROR_LOADING", send(1, load(null, 0L)));
   }

   @Test
   public void saveWithoutPlaylistFails()
   {
      AudioplayerPlaylistManager.setCurrentPlaylist(null);
      assertEquals("ERROR ERROR_SAVING", send(1, request(AudioplayerPlaylistManager.class, P, "SAVE", "list")));
   }

   @Test
   public void cancelDuringLoad() throws Exception
   {
      // 2000 tracks make the load long enough for the CANCEL sent right behind it to arrive
      // mid-load.
      new Playlist.Loader(sample(2000)).save(app, "big");
      assertEquals("ERROR CANCELLED_LOADING", send(1, load("big", 0L), request(AudioplayerPlaylistManager.class, P, "CANCEL", null)));
   }

   @Test
   public void statusQueriesReadPersistedStatus()
   {
      AudioplayerPlaylistManager.setCurrentPlaylist(null);
      // EXPAND without the resource extras fails, and the failure status is persisted, so
      // readStatus returns it and nothing counts as loading or expanding.
      assertEquals("ERROR ERROR_EXPANDING", send(1, request(AudioplayerPlaylistManager.class, P, "EXPAND", "list")));
      assertEquals(LoadStatus.ERROR_EXPANDING, AudioplayerPlaylistManager.readStatus(app));
      assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(app));
   }

   @Test
   public void coreAndOtherManagerSaveLoadThenExpand()
   {
      // Each manager keeps its own current playlist and prefix; a save, a clear and a load must
      // bring back the same tracks.
      Audioplayer_Core_PlaylistManager.setCurrentPlaylist(sample(3));
      assertEquals("PLAYLIST_SAVED", send(1, request(Audioplayer_Core_PlaylistManager.class, Audioplayer_Core_PlaylistManager.getPrefix(), "SAVE", "core")));
      Audioplayer_Core_PlaylistManager.setCurrentPlaylist(null);
      assertEquals("PLAYLIST_LOADED", send(1, Audioplayer_Core_PlaylistManager.createLoadIntent(app, "core")));
      assertEquals(describe(sample(3)), describe(Audioplayer_Core_PlaylistManager.getCurrentPlaylist()));

      final String prefix = Audioplayer_1612039758_9de2f9b196_PlaylistManager.getActionPrefix();
      Audioplayer_1612039758_9de2f9b196_PlaylistManager.setCurrentPlaylist(sample(4));
      assertEquals("PLAYLIST_SAVED", send(1, request(Audioplayer_1612039758_9de2f9b196_PlaylistManager.class, prefix, "SAVE", "other")));
      Audioplayer_1612039758_9de2f9b196_PlaylistManager.setCurrentPlaylist(null);
      assertEquals("PLAYLIST_LOADED", send(1, Audioplayer_1612039758_9de2f9b196_PlaylistManager.createLoadIntent(app, "other")));
      assertEquals(describe(sample(4)), describe(Audioplayer_1612039758_9de2f9b196_PlaylistManager.getCurrentPlaylist()));

      // Expanding through either manager hands that manager's playlist to AudioService.
      assertEquals("PLAYLIST_EXPANDED", send(1, expand(Audioplayer_Core_PlaylistManager.class, Audioplayer_Core_PlaylistManager.getPrefix())));
      assertSame(Audioplayer_Core_PlaylistManager.getCurrentPlaylist(), playing());
      assertEquals("PLAYLIST_EXPANDED", send(1, expand(Audioplayer_1612039758_9de2f9b196_PlaylistManager.class, prefix)));
      assertSame(Audioplayer_1612039758_9de2f9b196_PlaylistManager.getCurrentPlaylist(), playing());
   }
}
