/*
 * Shows the current playlist's tracks in a one-column list and routes taps, long-press menus and
 * options to the playlist manager, the cache service and AudioService. onCreate registers one
 * local receiver for playlist and cache broadcasts, asks the playlist manager to load the saved
 * playlist, then starts and binds AudioCacheService, which supplies each row's download state and
 * the path of a downloaded file. Playlist broadcasts refill the track list, cache broadcasts
 * redraw it, and a missing playlist makes the manager build one from resource arrays. Track info
 * is read on a background thread and shown in a managed dialog through the nested callback and
 * runnable classes.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks with their download state, plays a track on tap
 * and offers its info and download on long press.
 */
public class Audioplayer_Activity extends Activity
{
   /**
    * Playlist file the manager loads, and on first run builds and saves.
    */
   private static final String PLAYLIST_FILE = "playlist"; //$NON-NLS-1$
   /**
    * Made the service's current cache file once the binding connects.
    */
   private static final String CACHE_FILE = "audio_cache"; //$NON-NLS-1$

   // AudioplayerPlaylistManager's action, extras and broadcasts (private there)
   private static final String PLAYLIST_ACTION_EXPAND = AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND"; //$NON-NLS-1$
   private static final String PLAYLIST_LOADED = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
   private static final String PLAYLIST_EXPANDED = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
   private static final String PLAYLIST_NOT_LOADED = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
   /**
    * The expand request's extra names are this prefix plus FILENAME, FILES_RES_ID and so on.
    */
   private static final String PLAYLIST_EXTRA = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.PlaylistManager.extra."; //$NON-NLS-1$

   // AudioCacheService's action, broadcasts and extras (private there)
   private static final String CACHE_ACTION_START = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.action.START"; //$NON-NLS-1$
   private static final String CACHE_STATUS_CHANGE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.STATUS_CHANGE"; //$NON-NLS-1$
   private static final String CACHE_DOWNLOADED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.DOWNLOADED"; //$NON-NLS-1$
   private static final String CACHE_DELETED = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.DELETED"; //$NON-NLS-1$
   private static final String CACHE_ERROR = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioCache.broadcast.ERROR"; //$NON-NLS-1$
   private static final String EXTRA_FILE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.FILE"; //$NON-NLS-1$
   private static final String EXTRA_ERROR_MESSAGE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.extra.ERROR_MESSAGE"; //$NON-NLS-1$

   /**
    * Managed-dialog ids; onCreateDialog tells them apart.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_READING = 3;

   /** The message of the last link that could not be read or listed no entry. */
   String errorMessage;

   // The info of the track that dialog 2 shows
   String trackTitle;
   /**
    * Listed first in the info text; onTrackInfoFinished empties it before each read.
    */
   String title;
   String artist;
   String album;
   String genre;
   String extra;
   /**
    * The track's URL, the last line of the info text.
    */
   String trackUrl;
   /** Whether the fields above hold a track's info; dialog 2 is made only then. */
   boolean hasTrack;
   /**
    * Built by applyTrackInfo and read by onCreateDialog, so it must be ready before showDialog
    * creates dialog 2.
    */
   private String trackInfo;

   /**
    * Replaced on each playlist load or expand broadcast; a row's position in it is the row's tag.
    */
   private final List<AudioItem> tracks = new ArrayList<AudioItem>();
   private final TrackAdapter adapter = new TrackAdapter();
   private final Receiver receiver = new Receiver();
   private final CacheConnection connection = new CacheConnection();
   /**
    * Null until the binding connects and again after a disconnect.
    */
   private AudioCacheService cacheService;
   /**
    * Set when a row's menu opens, because onContextItemSelected gets only the menu item.
    */
   private AudioItem menuTrack;
   /**
    * Shows the track now playing, or the kept error message when a stream resolves to no URL.
    */
   private TextView status;

   private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
   {
      @Override
      public int getItemCount()
      {
         return tracks.size();
      } // end getItemCount

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
      {
         final View row = getLayoutInflater().inflate(R.layout.audioplayer_track, parent, false);
         // The tag holds the position the row shows now, set on each bind, so a recycled row plays
         // its current track.
         row.setOnClickListener(v -> play(tracks.get((Integer)v.getTag())));
         // A long press then opens the menu built in onCreateContextMenu.
         registerForContextMenu(row);
         // A plain holder suffices, because views are found by id at each bind.
         return new RecyclerView.ViewHolder(row) { };
      } // end onCreateViewHolder

      @Override
      public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
      {
         final AudioItem item = tracks.get(position);
         // Read by the click listener and by onCreateContextMenu.
         holder.itemView.setTag(position);
         ((TextView)holder.itemView.findViewById(R.id.track_title)).setText(item.title);
         // A downloaded track shows as downloaded; otherwise only DOWNLOADING gets a label; any
         // other status, or no service yet, leaves the row blank.
         String state = ""; //$NON-NLS-1$
         if ( (cacheService != null) && cacheService.isDownloaded(item.url) )
            state = getString(R.string.downloaded);
         else if ( (cacheService != null) && (cacheService.getCacheItem(item.url).getStatus() == CacheItem.Status.DOWNLOADING) )
            state = getString(R.string.status_downloading);
         ((TextView)holder.itemView.findViewById(R.id.track_state)).setText(state);
      } // end onBindViewHolder
   } // end class TrackAdapter

   private final class Receiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         // No saved playlist: the manager is asked to build one from resource arrays and save it.
         if ( PLAYLIST_NOT_LOADED.equals(action) )
         {
            // First run: the playlist is made from the track arrays and saved.
            AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
            startService(new Intent(PLAYLIST_ACTION_EXPAND, null, Audioplayer_Activity.this, AudioplayerPlaylistManager.class)
               .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE) //$NON-NLS-1$
               .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.tracks_files) //$NON-NLS-1$
               .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.tracks_titles) //$NON-NLS-1$
               .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.tracks_descriptions) //$NON-NLS-1$
               .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.tracks_types) //$NON-NLS-1$
               .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true)); //$NON-NLS-1$
         }
         else if ( PLAYLIST_LOADED.equals(action) || PLAYLIST_EXPANDED.equals(action) )
         {
            // Cleared and refilled, so list positions stay equal to the playlist's.
            tracks.clear();
            tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
            adapter.notifyDataSetChanged();
         }
         else if ( CACHE_ERROR.equals(action) )
         {
            // The message comes in EXTRA_ERROR_MESSAGE, or from a worker in EXTRA_FILE; a plain
            // error (such as no cache file on the first start) has none and shows nothing.
            final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            // With neither extra, or an empty string, no toast is shown.
            final String text = (message != null) ? message : intent.getStringExtra(EXTRA_FILE);
            if ( (text != null) && (text.length() > 0) )
               Toast.makeText(context, text, Toast.LENGTH_LONG).show();
         }
         else
            adapter.notifyDataSetChanged();
      } // end onReceive
   } // end class Receiver

   private final class CacheConnection implements ServiceConnection
   {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(final ComponentName name, final IBinder binder)
      {
         // Generic types are erased, so this cast cannot be checked at run time.
         cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
         // Set before the redraw, so rows read the state of this cache file.
         cacheService.setCurrentFile(CACHE_FILE);
         // Rows bound before the connection showed no state.
         adapter.notifyDataSetChanged();
      } // end onServiceConnected

      @Override
      public void onServiceDisconnected(final ComponentName name)
      {
         // Called when the service's process goes away, not on unbindService.
         cacheService = null;
      } // end onServiceDisconnected
   } // end class CacheConnection

   /**
    * Carries the tapped item through resolution of a stream link and hands the result to the
    * activity.
    */
   static final class PlaylistListener implements PlaylistResolver.Listener {
      final Audioplayer_Activity owner;
      final AudioItem item;

      PlaylistListener(Audioplayer_Activity activity, AudioItem item) {
         owner = activity;
         this.item = item;
      }

      @Override
      public final void onPlaylistReady(ResolvedPlaylist playlist) {
         owner.handleResolvedPlaylist(item, playlist);
      }

      @Override
      public final void onError(String playlistError, int errorCode) {
         // Only these error codes keep the message
         if (errorCode == -3 || errorCode == -1) {
            // Kept for handleResolvedPlaylist, which shows it when the result has no URL; other
            // codes leave the last kept message in place.
            owner.errorMessage = playlistError;
         }
      }
   }

   /**
    * Run on the UI thread by onContextItemSelected once the read is over.
    */
   static final class TrackInfoCallback implements TrackInfoListener {
      final Audioplayer_Activity owner;
      final AudioItem item;

      TrackInfoCallback(Audioplayer_Activity activity, AudioItem item) {
         owner = activity;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info) {
         // Removed rather than dismissed, so the progress dialog is made fresh next time.
         owner.removeDialog(DIALOG_READING);
         owner.onTrackInfoFinished();
         // Save track info
         owner.trackTitle = item.title;
         // With null info only the URL line of the text remains, as the other fields are empty.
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
         owner.trackUrl = item.url;
         // Must follow the field assignments, since it builds the text from them.
         owner.applyTrackInfo();
         // onCreateDialog makes dialog 2 only while this is true.
         owner.hasTrack = true;
         // The old dialog is dropped, so showDialog builds a new one from the new text instead of
         // reusing it.
         owner.prepareTrackInfoDialog();
         owner.showDialog(DIALOG_TRACK_INFO);
      }
   }

   /**
    * Fallback path: shows the item with blank metadata. Unlike TrackInfoCallback, it prepares the
    * dialog before the fields are set.
    */
   static final class ShowDialogRunnable implements Runnable {
      final Audioplayer_Activity owner;
      final AudioItem item;

      ShowDialogRunnable(Audioplayer_Activity activity, AudioItem item) {
         owner = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         // Called directly on the UI thread for streams; no read takes place.
         owner.removeDialog(DIALOG_READING);
         owner.onTrackInfoFinished();
         owner.prepareTrackInfoDialog();
         owner.trackTitle = item.title;
         owner.artist = "";
         owner.album = "";
         owner.genre = "";
         owner.extra = "";
         owner.trackUrl = item.url;
         // For a stream the text holds only the URL line.
         owner.applyTrackInfo();
         owner.hasTrack = true;
         owner.showDialog(DIALOG_TRACK_INFO);
      }
   }

   static final class ToastRunnable implements Runnable {
      final Audioplayer_Activity owner;

      ToastRunnable(Audioplayer_Activity activity) {
         owner = activity;
      }

      @Override
      public final void run() {
         // Only the progress dialog goes; the fields of the last track shown stay as they were.
         owner.removeDialog(DIALOG_READING);
         // Unable to get track info
         Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audioplayer_activity);
      status = (TextView)findViewById(R.id.status);
      final RecyclerView list = (RecyclerView)findViewById(R.id.tracks);
      // A single-column grid.
      list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
      list.setAdapter(adapter);

      final IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
      filter.addAction(PLAYLIST_EXPANDED);
      filter.addAction(PLAYLIST_NOT_LOADED);
      filter.addAction(CACHE_STATUS_CHANGE);
      filter.addAction(CACHE_DOWNLOADED);
      filter.addAction(CACHE_DELETED);
      filter.addAction(CACHE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered before the services are started, so the broadcasts they send in reply reach it.
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

      startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
      // Started as well as bound, so the cache service keeps running after this screen unbinds.
      startService(new Intent(CACHE_ACTION_START, null, this, AudioCacheService.class));
      // BIND_AUTO_CREATE creates the service if needed; the connection arrives later on the main
      // thread.
      bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
   } // end onCreate

   @Override
   protected void onDestroy()
   {
      // Undoes onCreate's registration and binding; the cache service, also started, keeps
      // running.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
      unbindService(connection);
      super.onDestroy();
   } // end onDestroy

   /**
    * A stream's link is resolved first; a file plays from the cache when it is downloaded there.
    */
   private void play(final AudioItem item)
   {
      // A stream's link is resolved asynchronously, and PlaylistListener plays the result.
      if ( "stream".equals(item.type) ) //$NON-NLS-1$
         PlaylistResolver.resolve(this, item.url, new PlaylistListener(this, item));
      else if ( (cacheService != null) && cacheService.isDownloaded(item.url) )
         play(cacheService.getItemPath(item.url), item.title);
      else
         play(item.url, item.title);
   } // end play

   private void play(final String url, final String trackName)
   {
      // Each play goes to the one AudioService, which releases any player it holds first.
      startService(AudioService.createPlayIntent(this, url, trackName));
      status.setText(getString(R.string.playing, trackName));
   } // end play

   final void handleResolvedPlaylist(final AudioItem item, final ResolvedPlaylist playlist)
   {
      // Only the first URL of a resolved playlist is played.
      if ( playlist.urls.isEmpty() )
         status.setText(errorMessage);
      else
         play(playlist.urls.get(0), item.title);
   } // end handleResolvedPlaylist

   /**
    * The read is over: the info of the track shown before is dropped.
    */
   final void onTrackInfoFinished()
   {
      hasTrack = false;
      title = ""; //$NON-NLS-1$
   } // end onTrackInfoFinished

   /**
    * Makes the text of dialog 2 from the non-empty fields.
    */
   final void applyTrackInfo()
   {
      // Labels are matched to the values by index, so the array's order must be title, artist,
      // album, genre, extra, URL.
      final String[] labels = getResources().getStringArray(R.array.track_info_labels);
      final String[] values = { title, artist, album, genre, extra, trackUrl };
      final StringBuilder text = new StringBuilder();
      for ( int i = 0; i < values.length; i++ )
      {
         // Empty and null fields are skipped; with only artist and URL set, the text has two
         // lines, the second and last labels.
         if ( (values[i] != null) && (values[i].length() > 0) )
            text.append(labels[i]).append(": ").append(values[i]).append('\n'); //$NON-NLS-1$
      } // end for
      // Trim drops the final newline.
      trackInfo = text.toString().trim();
   } // end applyTrackInfo

   /**
    * Drops dialog 2, so that showDialog makes it anew from the text applyTrackInfo made, whether
    * this is called before or after the fields are set.
    */
   final void prepareTrackInfoDialog()
   {
      removeDialog(DIALOG_TRACK_INFO);
   } // end prepareTrackInfoDialog

   @Override
   @SuppressWarnings("deprecation")
   protected Dialog onCreateDialog(final int id)
   {
      // Created anew on each show, since the callbacks remove it instead of dismissing it.
      if ( id == DIALOG_READING )
      {
         final ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.reading_track_info));
         return dialog;
      } // end if
      // With no track the super implementation is used instead.
      if ( (id == DIALOG_TRACK_INFO) && hasTrack )
      {
         return new AlertDialog.Builder(this)
            .setTitle(trackTitle)
            .setMessage(trackInfo)
            .setPositiveButton(android.R.string.ok, null)
            .create();
      } // end if
      return super.onCreateDialog(id);
   } // end onCreateDialog

   @Override
   public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);
      // The row's tag gives the track's position in the list.
      menuTrack = tracks.get((Integer)v.getTag());
      menu.setHeaderTitle(menuTrack.title);
      getMenuInflater().inflate(R.menu.audioplayer_track, menu);
   } // end onCreateContextMenu

   @Override
   @SuppressWarnings("deprecation")
   public boolean onContextItemSelected(final MenuItem menuItem)
   {
      final AudioItem item = menuTrack;
      final int id = menuItem.getItemId();
      if ( id == R.id.track_info )
      {
         // A stream's info is shown without a read.
         if ( "stream".equals(item.type) ) //$NON-NLS-1$
         {
            new ShowDialogRunnable(this, item).run();
            return true;
         } // end if
         // Stays up until TrackInfoCallback or ToastRunnable removes it.
         showDialog(DIALOG_READING);
         // A downloaded track is read from its local file, any other from its URL.
         final String source = cacheService.isDownloaded(item.url) ? cacheService.getItemPath(item.url) : item.url;
         // Reading may reach the network or disk, so it runs off the main thread.
         new Thread(() ->
         {
            try
            {
               final TrackInfo info = TrackInfo.read(source);
               // Back on the UI thread, since the callback changes dialogs and fields.
               runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(info));
            }
            catch ( IOException | RuntimeException e )
            {
               // Runtime failures of the read are caught too, so every failure ends in the toast.
               runOnUiThread(new ToastRunnable(this));
            } // end try
         }).start();
      }
      else if ( id == R.id.download )
         cacheService.download(item.url);
      else if ( id == R.id.cancel_download )
         cacheService.cancelDownload(item.url);
      else if ( id == R.id.delete_download )
         cacheService.deleteCache(item.url);
      else
         return super.onContextItemSelected(menuItem);
      return true;
   } // end onContextItemSelected

   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      getMenuInflater().inflate(R.menu.audioplayer_options, menu);
      // True lets the menu be shown.
      return true;
   } // end onCreateOptionsMenu

   @Override
   public boolean onOptionsItemSelected(final MenuItem menuItem)
   {
      if ( menuItem.getItemId() == R.id.settings )
         startActivity(new Intent(this, SettingsActivity.class));
      else if ( menuItem.getItemId() == R.id.stop )
      {
         // Stopping goes through the service, which releases the player, leaves the foreground and
         // stops itself.
         startService(AudioService.createStopIntent(this));
         // The playing text is cleared at once.
         status.setText(""); //$NON-NLS-1$
      }
      else
         return super.onOptionsItemSelected(menuItem);
      return true;
   } // end onOptionsItemSelected
} // end class Audioplayer_Activity
