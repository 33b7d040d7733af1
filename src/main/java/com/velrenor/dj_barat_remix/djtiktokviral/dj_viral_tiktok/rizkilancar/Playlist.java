package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's playlist: its details and its tracks. A Loader reads it from, or writes it to, the
 * app's private file; an Expander builds one with the tracks of string arrays.
 */
public class Playlist
{
   public String id;
   public String name;
   public String description;
   public String author;
   public String artwork;
   public String genre;
   public final List<AudioItem> tracks = new ArrayList<AudioItem>();

   public Playlist(final String id, final String name)
   {
      this.id = id;
      this.name = name;
   } // end Playlist

   private static String readText(final DataInputStream in) throws IOException
   {
      // Must mirror writeText: a false flag reads as null, and any mismatch would shift every
      // later field.
      return in.readBoolean() ? in.readUTF() : null;
   } // end readText

   private static void writeText(final DataOutputStream out, final String text) throws IOException
   {
      // writeUTF throws for text over 65535 encoded bytes, ending the save with an IOException.
      out.writeBoolean(text != null);
      if ( text != null )
         out.writeUTF(text);
   } // end writeText

   /**
    * What a Loader and an Expander share: made (pending), then running, then done.
    */
   static class Task
   {
      enum State { PENDING, RUNNING, DONE }

      /** Changed on the worker thread and read on the main thread, hence volatile. */
      volatile State state = State.PENDING;

      public boolean isPending()
      {
         return state == State.PENDING;
      } // end isPending

      public boolean isRunning()
      {
         return state == State.RUNNING;
      } // end isRunning
   } // end class Task

   /**
    * The file holds the time of saving, the playlist's details, the number of tracks and each
    * track's title, url, description and type; a null text is a false flag with nothing after it.
    */
   public static class Loader extends Task
   {
      public enum CancelMode { NONE, CANCEL }

      /** Set on the main thread while the worker thread loads or saves, hence volatile. */
      public volatile CancelMode cancelMode = CancelMode.NONE;
      public long timestamp;
      private Playlist playlist;

      public Loader()
      {
      } // end Loader

      public Loader(final Playlist playlist)
      {
         this.playlist = playlist;
      } // end Loader

      public void load(final Context context, final String filename) throws IOException
      {
         state = State.RUNNING;
         try ( DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))) )
         {
            timestamp = in.readLong();
            // Java evaluates arguments left to right, so id is read before name, the order save
            // writes them.
            final Playlist read = new Playlist(readText(in), readText(in));
            read.description = readText(in);
            read.author = readText(in);
            read.artwork = readText(in);
            read.genre = readText(in);
            // A cancelled load stops between tracks and leaves any playlist it already held
            // untouched.
            for ( int count = in.readInt(); (count > 0) && !isCancelled(); count-- )
               read.tracks.add(new AudioItem(readText(in), readText(in), readText(in), readText(in)));
            // A cancelled load ends without a playlist.
            if ( !isCancelled() )
               playlist = read;
         }
         finally
         {
            // DONE even when reading throws, so hasFailed can tell a load that produced nothing.
            state = State.DONE;
         } // end try
      } // end load

      /**
       * A cancelled save throws, so it is never reported as saved.
       */
      public void save(final Context context, final String filename) throws IOException
      {
         state = State.RUNNING;
         try ( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) )
         {
            // Stored even if the save later fails or is cancelled.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeText(out, playlist.id);
            writeText(out, playlist.name);
            writeText(out, playlist.description);
            writeText(out, playlist.author);
            writeText(out, playlist.artwork);
            writeText(out, playlist.genre);
            // The count comes before the tracks; load reads exactly that many unless cancelled.
            out.writeInt(playlist.tracks.size());
            for ( final AudioItem track : playlist.tracks )
            {
               if ( isCancelled() )
                  throw new InterruptedIOException(filename);
               writeText(out, track.title);
               writeText(out, track.url);
               writeText(out, track.description);
               writeText(out, track.type);
            } // end for
         }
         finally
         {
            state = State.DONE;
         } // end try
      } // end save

      public Playlist getPlaylist(final Context context)
      {
         return playlist;
      } // end getPlaylist

      public boolean isCancelled()
      {
         return cancelMode == CancelMode.CANCEL;
      } // end isCancelled

      public boolean hasFailed()
      {
         // True for a finished Loader with no playlist: a load that threw or was cancelled when
         // none was given.
         return (state == State.DONE) && (playlist == null);
      } // end hasFailed
   } // end class Loader

   /**
    * Builds a playlist with the given details and one track for each entry of the arrays.
    */
   public static class Expander extends Task
   {
      public String description;
      public String author;
      public String artwork;
      public String genre;
      private final Playlist playlist;
      /** Set on the main thread while the worker thread expands, hence volatile. */
      private volatile boolean cancelled;

      public Expander(final String id, final String name)
      {
         playlist = new Playlist(id, name);
      } // end Expander

      public Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
      {
         state = State.RUNNING;
         // Each array must be at least as long as files; a cancel keeps the tracks added so far.
         for ( int i = 0; (i < files.length) && !cancelled; i++ )
            playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
         return this;
      } // end addTracks

      public Playlist build()
      {
         // The details are taken at build time, so fields set after build don't reach the
         // playlist.
         playlist.description = description;
         playlist.author = author;
         playlist.artwork = artwork;
         playlist.genre = genre;
         state = State.DONE;
         return playlist;
      } // end build

      public void cancel()
      {
         cancelled = true;
      } // end cancel

      public boolean isCancelled()
      {
         return cancelled;
      } // end isCancelled
   } // end class Expander
} // end class Playlist
