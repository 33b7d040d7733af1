package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: items keyed by track URL, least recently used first. It is used from the main
 * thread and the workers' threads, so every access holds the map's lock; listeners are called
 * outside it.
 */
public class AudioCacheMap
{
   public interface DeleteListener
   {
      void onItemDeleted(String item, String path, boolean success);
   } // end interface DeleteListener

   /**
    * With capacity 0, removeEldestEntry drops every item as soon as it is put, so this map stays
    * empty and has no delete listener.
    */
   static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   public volatile DeleteListener deleteListener;
   public volatile CacheManager.StatusListener statusListener;
   private final LinkedHashMap<String, CacheItem> items;

   public AudioCacheMap(final int capacity, final DeleteListener deleteListener)
   {
      this.deleteListener = deleteListener;
      // 16 and 0.75 only size the hash table. The true argument orders entries by access, so get
      // and put move a key to the end, while containsKey does not.
      items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
      {
         // Past the capacity the least recently used item goes, and its downloaded file with it.
         @Override
         protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
         {
            // The capacity counts items. With capacity 3, the fourth put makes the size 4 and the
            // eldest item is dropped.
            if ( size() <= capacity )
               return false;
            final String key  = eldest.getKey();
            final String path = eldest.getValue().path;
            // The entry is removed either way, but its file is deleted only when it was marked
            // downloaded.
            if ( eldest.getValue().downloaded )
               new FileDeleter(new FileDeleter.DeleteListener()
            {
               @Override
               public final void onDeletionCompleted(final boolean success)
               {
                  // The listener is read when the deletion ends, not when the entry was evicted.
                  final DeleteListener listener = AudioCacheMap.this.deleteListener;
                  if ( listener != null )
                     listener.onItemDeleted(key, path, success);
               } // end onDeletionCompleted
            }).execute(path);
            return true;
         } // end removeEldestEntry
      };
   } // end AudioCacheMap

   // The item of a key, added when missing
   private CacheItem item(final String key)
   {
      // Callers hold the map's lock, or own a map no other thread sees yet, as load does. The get
      // here counts as a use.
      CacheItem item = items.get(key);
      if ( item == null )
      {
         item = new CacheItem();
         items.put(key, item);
      } // end if
      return item;
   } // end item

   public synchronized boolean contains(final String key)
   {
      return items.containsKey(key);
   } // end contains

   public synchronized CacheItem getItem(final String key)
   {
      final CacheItem item = items.get(key);
      // A missing key yields CacheItem.empty() and adds nothing to the map.
      return (item != null) ? item : CacheItem.empty();
   } // end getItem

   public CacheItem.Status getStatus(final String key)
   {
      return getItem(key).status;
   } // end getStatus

   public void setStatus(final String key, final CacheItem.Status status)
   {
      synchronized ( this )
      {
         final CacheItem item = item(key);
         // An unchanged status returns early without notifying. The listener is called only after
         // the lock is released.
         if ( item.status == status )
            return;
         item.status = status;
      } // end synchronized
      final CacheManager.StatusListener listener = statusListener;
      if ( listener != null )
         listener.onStatusChanged(key, status);
   } // end setStatus

   public synchronized void setProgress(final String key, final int progress)
   {
      item(key).progress = progress;
   } // end setProgress

   public void setProgressStatus(final String key, final int progress, final CacheItem.Status status)
   {
      // These are two separate lock holds, so another thread can see the new progress before the
      // new status.
      setProgress(key, progress);
      setStatus(key, status);
   } // end setProgressStatus

   public synchronized void setDownloaded(final String key, final boolean downloaded)
   {
      item(key).downloaded = downloaded;
   } // end setDownloaded

   public boolean isDownloaded(final String key)
   {
      return getItem(key).downloaded;
   } // end isDownloaded

   public synchronized void setPath(final String key, final String path)
   {
      item(key).path = path;
   } // end setPath

   public String getPath(final String key)
   {
      return getItem(key).path;
   } // end getPath

   /**
    * Where the downloader writes the file of the key until it is complete.
    */
   public String getPartialPath(final String key)
   {
      final String path = getPath(key);
      // An empty path gives an empty partial path, not ".part".
      return (path.length() > 0) ? toPartialPath(path) : ""; //$NON-NLS-1$
   } // end getPartialPath

   static String toPartialPath(final String path)
   {
      return path + ".part"; //$NON-NLS-1$
   } // end toPartialPath

   /**
    * A file in the cache folder named after the URL's last segment, numbered when that name or its
    * partial file is already there, or another item of this map holds it.
    */
   public String createPath(final String key)
   {
      // For a last segment "song.mp3" the candidates are song.mp3, song-1.mp3, song-2.mp3 and so
      // on. A leading dot, as in ".mp3", is not split off, giving ".mp3-1".
      String name = Uri.parse(key).getLastPathSegment();
      if ( (name == null) || (name.length() <= 0) )
         name = "audio"; //$NON-NLS-1$
      final int dot = name.lastIndexOf('.');
      final String base      = (dot > 0) ? name.substring(0, dot) : name;
      final String extension = (dot > 0) ? name.substring(dot) : ""; //$NON-NLS-1$
      File file = new File(getDirectory(), name);
      // A path held by this same key does not count as taken, so asking again for a key can return
      // its own path.
      for ( int i = 1; file.exists() || new File(toPartialPath(file.getPath())).exists() || isPathTaken(key, file.getPath()); i++ )
         file = new File(getDirectory(), base + "-" + i + extension); //$NON-NLS-1$
      return file.getPath();
   } // end createPath

   // Whether an item other than the key's own holds the path
   private synchronized boolean isPathTaken(final String key, final String path)
   {
      for ( final Map.Entry<String, CacheItem> entry : items.entrySet() )
         if ( !entry.getKey().equals(key) && path.equals(entry.getValue().path) )
            return true;
      return false;
   } // end isPathTaken

   /**
    * The app's own music folder on external storage, which needs no permission and no Context.
    */
   public String getDirectory()
   {
      return new File(Environment.getExternalStorageDirectory(), "Android/data/" //$NON-NLS-1$
         + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getPath(); //$NON-NLS-1$
   } // end getDirectory

   /**
    * Takes in the items of another map, except where this one holds a download the other lacks.
    */
   public synchronized void merge(final AudioCacheMap other)
   {
      // Both locks are held so that neither map changes during the copy. The CacheItem objects are
      // shared, not copied, so afterwards both maps hold the same items.
      synchronized ( other )
      {
         for ( final Map.Entry<String, CacheItem> entry : other.items.entrySet() )
         {
            final CacheItem item = items.get(entry.getKey());
            // A downloaded item here is kept only when the other's item is not downloaded. Each
            // put counts as a use and can evict this map's least recently used item, deleting its
            // file.
            if ( (item == null) || !item.downloaded || entry.getValue().downloaded )
               items.put(entry.getKey(), entry.getValue());
         } // end for
      } // end synchronized
   } // end merge

   /**
    * Writes the map to the app's private file of that name, least recently used item first. Saves
    * and loads take turns, so a file is never read or written by two workers at once.
    */
   final void save(final Context context, final String filename) throws IOException
   {
      // This class lock is shared with load, so saves and loads run one after another. It is taken
      // before the map's own lock.
      synchronized ( AudioCacheMap.class )
      {
         try ( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) )
         {
            synchronized ( this )
            {
               // File layout: an item count, then for each item its key, status name, progress,
               // downloaded flag and path. writeUTF needs non-null strings of at most 65535
               // encoded bytes.
               out.writeInt(items.size());
               for ( final Map.Entry<String, CacheItem> entry : items.entrySet() )
               {
                  final CacheItem item = entry.getValue();
                  out.writeUTF(entry.getKey());
                  out.writeUTF(item.status.name());
                  out.writeInt(item.progress);
                  out.writeBoolean(item.downloaded);
                  out.writeUTF(item.path);
               } // end for
            } // end synchronized
         } // end try
      } // end synchronized
   } // end save

   /**
    * Reads a map written by save; FileNotFoundException when there is no such file.
    */
   static AudioCacheMap load(final Context context, final String filename) throws IOException
   {
      // The capacity comes from the current setting. If the file holds more items, the oldest ones
      // are evicted while reading, and their downloaded files are deleted with no listener told.
      final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
      synchronized ( AudioCacheMap.class )
      {
         try ( DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))) )
         {
            // A count of zero or less reads no items.
            for ( int count = in.readInt(); count > 0; count-- )
            {
               final CacheItem item = map.item(in.readUTF());
               // Statuses are stored by name, so renaming an enum constant makes older files fail
               // here with IllegalArgumentException.
               item.status     = CacheItem.Status.valueOf(in.readUTF());
               item.progress   = in.readInt();
               item.downloaded = in.readBoolean();
               item.path       = in.readUTF();
            } // end for
         } // end try
      } // end synchronized
      return map;
   } // end load
} // end class AudioCacheMap
