package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

/**
 * One track of a playlist. The type is "audio" for a file, "stream" for a live stream or a
 * playlist link.
 */
public class AudioItem
{
   public String title;
   public String url;
   public String description;
   public String type;

   /**
    * Fields are public and can be changed after construction. Any type other than "stream" is
    * played as a file.
    */
   public AudioItem(final String title, final String url, final String description, final String type)
   {
      this.title = title;
      this.url = url;
      this.description = description;
      this.type = type;
   } // end AudioItem
} // end class AudioItem
