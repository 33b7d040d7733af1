package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its listener on the main thread whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteListener
   {
      void onDeletionCompleted(boolean success);
   } // end interface DeleteListener

   private final DeleteListener listener;

   public FileDeleter(final DeleteListener listener)
   {
      this.listener = listener;
   } // end FileDeleter

   @Override
   protected Boolean doInBackground(final String... paths)
   {
      // Only the first path is deleted; false when the file was absent or could not be removed.
      return new File(paths[0]).delete();
   } // end doInBackground

   @Override
   protected void onPostExecute(final Boolean success)
   {
      // Runs on the main thread; a null listener would throw here.
      listener.onDeletionCompleted(success);
   } // end onPostExecute
} // end class FileDeleter
