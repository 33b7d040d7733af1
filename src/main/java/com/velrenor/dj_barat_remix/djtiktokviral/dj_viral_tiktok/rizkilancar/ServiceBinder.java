package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a bound client gets the service back from it.
 */
public class ServiceBinder<S> extends Binder
{
   /**
    * Held for the binder's lifetime, so the service stays reachable while the binder is.
    */
   private final S service;

   public ServiceBinder(final S service)
   {
      this.service = service;
   } // end ServiceBinder

   public S getService()
   {
      return service;
   } // end getService
} // end class ServiceBinder
