/*
 * Drives the audio cache service through start intents and direct calls while a local HTTP server
 * serves fixed-size bodies, then checks broadcasts, file sizes, item statuses, saved cache files
 * and whether the foreground notification ended. setUp starts the server, binds the service and
 * settles the host before any test uses the bound instance. Each test registers its broadcast
 * recorders with the host before the step that should broadcast, then polls a condition through
 * host.await for up to ten seconds. The release latch holds back the "slow" responses, so a test
 * can act on a download mid-transfer and then let it finish.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The cache jobs through AudioCacheService, its real workers run by ServiceHost, and a local HTTP
 * server. Static state outlives a test, so each test uses its own file names and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
   /**
    * Package prefix from which the tests build the service's action, broadcast and extra names.
    */
   private static final String P = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.";
   /**
    * Prefix of the cache service's "action." and "broadcast." names, e.g. CACHE +
    * "broadcast.SAVED".
    */
   private static final String CACHE = P + "AudioCache.";
   /**
    * Extra keys for a download's source URL, which is also its cache key, and for a cache file's
    * name.
    */
   private static final String FROM = P + "extra.FROM_URI";
   private static final String FILENAME = P + "extra.FILENAME";
   /**
    * 20,000 zero bytes; full responses send all of it and "short" ones the first 12,000, so file
    * lengths show which URL a file came from.
    */
   private static final byte[] BODY = new byte[20000];

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Every requested path, in order; synchronized because server threads add to it while the test
    * thread reads it.
    */
   private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
   /**
    * Counted down once, by a test or by tearDown, to let every stalled "slow" response finish.
    */
   private final CountDownLatch release = new CountDownLatch(1);
   /**
    * A cached pool lets a stalled "slow" handler hold one thread while other requests are still
    * served on new ones.
    */
   private final ExecutorService executor = Executors.newCachedThreadPool();
   private HttpServer server;
   private ServiceHost host;
   private AudioCacheService service;

   @Before
   public void setUp() throws IOException
   {
      // "missing" answers 404, ".html" text/html, "short" sends 12,000 bytes, and "slow" holds
      // back all but its first 8 KB until release
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.setExecutor(executor);
      server.createContext("/", exchange ->
      {
         final String path = exchange.getRequestURI().getPath();
         hits.add(path);
         exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
         // Content-Length is 12,000 for "short" paths and 20,000 otherwise; a "missing" path still
         // sends a body, but with status 404.
         final int length = path.contains("short") ? 12000 : BODY.length;
         exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, length);
         try ( OutputStream out = exchange.getResponseBody() )
         {
            // The first 8192 bytes always go out and are flushed, so a slow download has 8192 of
            // 20,000 bytes and reports DOWNLOADING while it waits.
            out.write(BODY, 0, 8192);
            out.flush();
            if ( path.contains("slow") )
               release.await(10, TimeUnit.SECONDS);
            // The remainder: 20,000 - 8192 = 11,808 bytes for a full body, 12,000 - 8192 = 3808
            // for a short one.
            out.write(BODY, 8192, length - 8192);
         }
         catch ( InterruptedException e )
         {
            // The handler may only throw IOException, so an interrupt from executor.shutdownNow is
            // wrapped.
            throw new IOException(e);
         }
      });
      server.start();
      host = new ServiceHost();
      // A one-element array lets the anonymous connection hand the bound instance back to setUp.
      final AudioCacheService[] bound = new AudioCacheService[1];
      app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection()
      {
         @Override
         @SuppressWarnings("unchecked")
         public void onServiceConnected(final ComponentName name, final IBinder binder)
         {
            bound[0] = ((ServiceBinder<AudioCacheService>)binder).getService();
         }

         @Override
         public void onServiceDisconnected(final ComponentName name)
         {
         }
      }, Context.BIND_AUTO_CREATE);
      // Robolectric lists a bind among the started services; a bind is no start command
      shadowOf(app).getNextStartedService();
      // The test expects settling to deliver onServiceConnected, so bound[0] is filled before it
      // is read below.
      host.settle();
      service = bound[0];
   }

   @After
   public void tearDown()
   {
      // Frees any handler still parked in release.await, so it ends at once instead of after its
      // ten-second timeout.
      release.countDown();
      server.stop(0);
      executor.shutdownNow();
   }

   private String url(final String name)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
   }

   /**
    * Asserts the request was accepted, waits for the file to be complete, and returns the URL as
    * the item's key.
    */
   private String download(final String name)
   {
      final String from = url(name);
      assertTrue(service.download(from));
      assertTrue(host.await(() -> service.isDownloaded(from), 10000));
      return from;
   }

   private Intent cacheIntent(final String action)
   {
      // Explicit intent to the service, e.g. action "...AudioCache.action.DOWNLOAD".
      return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
   }

   private CacheItem.Status status(final String key)
   {
      return service.getCacheItem(key).getStatus();
   }

   /**
    * Two downloads, one by start intent and one by enqueueDownload, should each broadcast
    * DOWNLOADED and then yield exactly one save to the current file.
    */
   @Test
   public void downloadsFromIntentAndClientThenSavesAndLeavesForeground() throws IOException
   {
      final List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
      final List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
      service.setCurrentFile("d1.cache");
      final String a = url("d1a.mp3");
      final String b = url("d1b.mp3");
      app.startService(cacheIntent("DOWNLOAD").putExtra(FROM, a));
      final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay.d1"), PendingIntent.FLAG_IMMUTABLE);
      // The autoplay PendingIntent is expected to be fired once b is done, which is checked below
      // by its broadcast action.
      assertTrue(service.enqueueDownload(b, false, true, autoplay));
      // Only the save is awaited; both DOWNLOADED broadcasts must already have arrived, so the
      // save follows the last download.
      assertTrue(host.await(() -> saved.size() == 1, 10000));

      assertEquals(2, downloaded.size());
      for ( String key : new String[] { a, b } )
      {
         final File file = new File(service.getItemPath(key));
         assertTrue(service.isDownloaded(key));
         assertEquals(BODY.length, file.length());
         assertEquals(service.getCachePath(), file.getParent());
      }
      assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "autoplay.d1".equals(i.getAction())));
      assertEquals("d1.cache", saved.get(0).getStringExtra(FILENAME));
      assertTrue(AudioCacheMap.load(app, "d1.cache").isDownloaded(b));
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   /**
    * Both URLs end in take.mp3; lengths of 20,000 and 12,000 prove neither file overwrote the
    * other.
    */
   @Test
   public void sameFileNameFromTwoFoldersGetsTwoFiles()
   {
      final String a = url("a9/take.mp3");
      final String b = url("short9/take.mp3");
      assertTrue(service.download(a));
      assertTrue(service.download(b));
      assertTrue(host.await(() -> service.isDownloaded(a) && service.isDownloaded(b), 10000));
      assertFalse(service.getItemPath(a).equals(service.getItemPath(b)));
      assertEquals(BODY.length, new File(service.getItemPath(a)).length());
      assertEquals(12000, new File(service.getItemPath(b)).length());
   }

   /**
    * The slow download is stalled at 8192 bytes when x10.cache is chosen; once released, its
    * result must still land in that file.
    */
   @Test
   public void downloadAskedBeforeFirstFileEndsInThatFile() throws IOException
   {
      final List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
      final List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
      final String from = url("slow10.mp3");
      app.startService(cacheIntent("DOWNLOAD").putExtra(FROM, from));
      assertTrue(host.await(() -> status(from) == CacheItem.Status.DOWNLOADING, 10000));
      service.setCurrentFile("x10.cache");
      host.settle();
      release.countDown();
      assertTrue(host.await(() -> saved.size() == 1, 10000));
      assertEquals(1, downloaded.size());
      assertTrue(service.isDownloaded(from));
      assertTrue(AudioCacheMap.load(app, "x10.cache").isDownloaded(from));
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   /**
    * A cached URL gets ALREADY_IN_CACHE with no HTTP request, an HTML or 404 reply ends in ERROR
    * with no file left, and without a network download returns false.
    */
   @Test
   public void alreadyCachedOfflineHtmlAndHttpErrorFetchNothingOrEndInError()
   {
      final String cached = download("d2.mp3");
      final List<Intent> already = host.record(CACHE + "broadcast.ALREADY_IN_CACHE");
      final List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
      // Cleared so that only requests from the repeated download would appear.
      hits.clear();
      assertTrue(service.download(cached));
      host.settle();
      assertEquals(1, already.size());
      assertTrue(hits.isEmpty());
      // Neither this nor the offline request below brings the notification back
      assertTrue(shadowOf(service).isForegroundStopped());

      for ( String name : new String[] { "d2.html", "missing-d2.mp3" } )
      {
         final String from = url(name);
         assertTrue(service.download(from));
         assertTrue(host.await(() -> status(from) == CacheItem.Status.ERROR, 10000));
         assertFalse(new File(service.getItemPath(from)).exists());
         assertFalse(new File(service.getItemPartialPath(from)).exists());
      }
      assertEquals(2, errors.size());

      // With no active network info the connectivity check fails before any request is made.
      shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      assertFalse(service.download(url("d2-offline.mp3")));
      assertTrue(shadowOf(service).isForegroundStopped());
   }

   /**
    * slow3 stalls mid-transfer and q3 waits behind it; both are cancelled before release, so
    * slow3's partial file must go and q3 must never reach the server.
    */
   @Test
   public void cancelsRunningAndQueuedDownloads()
   {
      final String running = url("slow3.mp3");
      final String queued = url("q3.mp3");
      service.download(running);
      service.download(queued);
      assertTrue(host.await(() -> status(running) == CacheItem.Status.DOWNLOADING, 10000));
      service.cancelDownload(running);
      service.cancelDownload(queued);
      host.settle();
      release.countDown();
      assertTrue(host.await(() -> (status(running) == CacheItem.Status.CANCELLED) && (status(queued) == CacheItem.Status.CANCELLED), 10000));
      assertFalse(new File(service.getItemPartialPath(running)).exists());
      assertFalse(hits.contains("/q3.mp3"));
   }

   @Test
   public void deletesDownloadedFile()
   {
      // The item is downloaded first, so the DELETE intent has a real file to remove.
      final String from = download("del4.mp3");
      final File file = new File(service.getItemPath(from));
      final List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
      app.startService(cacheIntent("DELETE").putExtra(FROM, from));
      assertTrue(host.await(() -> deleted.size() == 1, 10000));
      assertFalse(file.exists());
      assertFalse(service.isDownloaded(from));
   }

   /**
    * Saves items with an error status and a flag, reloads them through a restarted service, and
    * expects an ERROR broadcast for a file that does not exist.
    */
   @Test
   public void savesThenLoadsInNewServiceAndReportsMissingFile()
   {
      final List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
      final List<Intent> read = host.record(P + "AudioCacheLoader.broadcast.LOADED");
      service.setItemProgressStatus("k5", 40, CacheItem.Status.ERROR);
      service.setItemFlag("k5b", true);
      // A load asked for while the file is being saved waits for the save
      service.onStartCommand(cacheIntent("SAVE_CACHE").putExtra(FILENAME, "s5.cache"), 0, 0);
      service.onStartCommand(cacheIntent("LOAD_CACHE").putExtra(FILENAME, "s5.cache"), 0, 0);
      // Right after both commands no Loader service has been started, because the load waits for
      // the save to finish.
      assertFalse(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().endsWith("Loader")));
      assertTrue(host.await(() -> read.size() == 1, 10000));
      assertEquals(1, saved.size());

      // Clears the static in-memory copy so the restarted service must read s5.cache from disk.
      AudioCacheService.putCache("s5.cache", null);
      host.restart(AudioCacheService.class);
      final List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
      app.startService(cacheIntent("LOAD_CACHE").putExtra(FILENAME, "s5.cache"));
      assertTrue(host.await(() -> AudioCacheService.getCache("s5.cache") != null, 10000));
      host.settle();
      final AudioCacheService loaded = host.get(AudioCacheService.class);
      loaded.setCurrentFile("s5.cache");
      assertEquals(CacheItem.Status.ERROR, loaded.getCacheItem("k5").getStatus());
      assertTrue(loaded.isDownloaded("k5b"));

      app.startService(cacheIntent("LOAD_CACHE").putExtra(FILENAME, "none5.cache"));
      assertTrue(host.await(() -> errors.size() == 1, 10000));
   }

   /**
    * Items belong to the current file: x6 lives only in a6 and y6 only in b6, until merging b6
    * into a6 brings y6 over and deletes b6.
    */
   @Test
   public void switchesFilesAndMergesAnotherFileOnce()
   {
      service.setCurrentFile("a6.cache");
      host.settle();
      service.setItemStatus("x6", CacheItem.Status.ERROR);
      service.setCurrentFile("b6.cache");
      host.settle();
      assertFalse(service.containsItem("x6"));
      service.setItemStatus("y6", CacheItem.Status.ERROR);
      service.setCurrentFile("a6.cache");
      host.settle();
      assertTrue(service.containsItem("x6"));
      assertFalse(service.containsItem("y6"));

      final File other = app.getFileStreamPath("b6.cache");
      // Switching away from b6 is expected to have written it to disk.
      assertTrue(other.exists());
      final List<Intent> loads = host.record(P + "AudioCacheLoader.broadcast.LOADED", P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      service.mergeAndDelete("b6.cache");
      assertTrue(host.await(() -> service.containsItem("y6") && !other.exists(), 10000));
      assertTrue(service.containsItem("x6"));
      // The second merge finds no b6 file, and the recorder must still hold a single LOADED or
      // FILE_NOT_FOUND broadcast.
      service.mergeAndDelete("b6.cache");
      host.settle();
      assertEquals(1, loads.size());
   }

   /**
    * A download started under a7 that ends after the switch to b7 is recorded in a7, not in b7.
    */
   @Test
   public void downloadEndingAfterSwitchIsRecordedInItsFile() throws IOException
   {
      service.setCurrentFile("a7.cache");
      host.settle();
      final List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
      final String from = url("u7.mp3");
      service.download(from);
      service.download(url("missing-7.mp3"));
      service.setCurrentFile("b7.cache");
      assertTrue(host.await(() -> downloaded.size() == 1, 10000));
      // The failed download is counted off too, though its key is not in b7
      assertTrue(host.await(() -> shadowOf(service).isForegroundStopped(), 10000));
      assertFalse(service.isDownloaded(from));
      assertTrue(AudioCacheMap.load(app, "a7.cache").isDownloaded(from));
      service.setCurrentFile("a7.cache");
      assertTrue(service.isDownloaded(from));
   }

   /**
    * lru8 plus getMaxCacheSize() new keys makes one item more than the maximum, so the least
    * recently used item, the download, is expected to be deleted.
    */
   @Test
   public void leastRecentlyUsedDownloadGoesPastCapacity()
   {
      final String from = download("lru8.mp3");
      final File file = new File(service.getItemPath(from));
      final List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
      for ( int i = 0; i < AudioCacheService.getMaxCacheSize(); i++ )
         service.setItemProgress("lru8-" + i, 0);
      assertTrue(host.await(() -> deleted.size() == 1, 10000));
      // The DELETED broadcast carries the removed key in the FROM extra.
      assertEquals(from, deleted.get(0).getStringExtra(FROM));
      assertFalse(file.exists());
      assertFalse(service.containsItem(from));
   }
}
