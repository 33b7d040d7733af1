/*
 * Plays one audio source at a time as a started foreground service. Callers build PLAY or STOP
 * intents with the two static factories, and onStartCommand dispatches them. play releases any
 * earlier player, posts the ongoing notification and prepares a new MediaPlayer asynchronously,
 * and onPrepared starts it. A failure in setDataSource or during preparation goes through onError,
 * which shows a toast and stops the service. The notification's title comes from a static playlist
 * field that the managers set from their own threads.
 */
package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays one URL or file at a time, in the foreground with a "now playing" notification titled
 * with the name of the playlist the managers last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
   /**
    * Channel id; onCreate creates the channel on Android O and later, where a notification must
    * name one.
    */
   private static final String CHANNEL_NAME = "audio_playback";  //$NON-NLS-1$
   private static final String ACTION_PLAY = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioService.action.PLAY"; //$NON-NLS-1$
   private static final String ACTION_STOP = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioService.action.STOP"; //$NON-NLS-1$
   private static final String EXTRA_URL = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioService.extra.URL"; //$NON-NLS-1$
   private static final String EXTRA_TITLE = "com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar.AudioService.extra.TITLE"; //$NON-NLS-1$

   /** Set by the playlist managers on their worker threads, hence volatile. */
   private static volatile Playlist playlist;

   /**
    * Non-null only between play and release; play releases the old one first, so this service
    * holds at most one player.
    */
   private MediaPlayer player;
   /**
    * Kept for the error toast, since onError is given only the player.
    */
   private String title;

   static Intent createPlayIntent(final Context context, final String url, final String title)
   {
      final Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
      intent.putExtra(EXTRA_URL, url);
      intent.putExtra(EXTRA_TITLE, title);
      return intent;
   } // end createPlayIntent

   static Intent createStopIntent(final Context context)
   {
      return new Intent(ACTION_STOP, null, context, AudioService.class);
   } // end createStopIntent

   static void onPlaylistLoaded(final Playlist loaded)
   {
      playlist = loaded;
   } // end onPlaylistLoaded

   static void onPlaylistExpanded(final Playlist expanded)
   {
      playlist = expanded;
   } // end onPlaylistExpanded

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Channels exist only from API 26; creating one again with the same id does not duplicate
      // it.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
      {
         final NotificationChannel channel = new NotificationChannel(CHANNEL_NAME, getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
         ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
      } // end if
   } // end onCreate

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // A null intent or an unknown action falls through and does nothing.
      final String action = (intent != null) ? intent.getAction() : null;
      if ( ACTION_PLAY.equals(action) )
         play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE));
      else if ( ACTION_STOP.equals(action) )
         stopPlayback();
      // If the process is killed, the service is not recreated without a new intent, so playback
      // never resumes on its own.
      return START_NOT_STICKY;
   } // end onStartCommand

   private void play(final String url, final String trackTitle)
   {
      // A PLAY while a track plays stops the old player instead of leaving two sounding together.
      release();
      title = trackTitle;
      // Foreground is entered before preparing, so the service is foreground while it loads; the
      // title is null until a playlist has been loaded or expanded.
      startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_NAME)
         .setContentTitle((playlist != null) ? playlist.name : null)
         .setContentText(trackTitle)
         .setSmallIcon(android.R.drawable.ic_media_play)
         .setOngoing(true)
         .build());
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnErrorListener(this);
      try
      {
         player.setDataSource(url);
         // Returns at once; onPrepared starts playback and onError gets later failures, so the
         // main thread is not blocked by the network.
         player.prepareAsync();
      }
      catch ( IOException e )
      {
         // The setDataSource failure takes the same path as asynchronous errors, so the toast and
         // stop happen either way.
         onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      } // end try
   } // end play

   @Override
   public void onPrepared(final MediaPlayer mp)
   {
      mp.start();
   } // end onPrepared

   @Override
   public boolean onError(final MediaPlayer mp, final int what, final int extra)
   {
      Toast.makeText(this, getString(R.string.unable_to_play, title), Toast.LENGTH_SHORT).show();
      stopPlayback();
      // True marks the error handled, so MediaPlayer does not also call a completion listener.
      return true;
   } // end onError

   private void stopPlayback()
   {
      release();
      // True also removes the notification.
      stopForeground(true);
      stopSelf();
   } // end stopPlayback

   private void release()
   {
      if ( player != null )
      {
         player.release();
         // Nulling lets release be called again from play, stopPlayback and onDestroy without
         // releasing twice.
         player = null;
      } // end if
   } // end release

   @Override
   public void onDestroy()
   {
      release();
      super.onDestroy();
   } // end onDestroy

   @Override
   public IBinder onBind(final Intent intent)
   {
      // Binding is refused; the service is driven only by start intents.
      return null;
   } // end onBind
} // end class AudioService
