package com.velrenor.dj_barat_remix.djtiktokviral.dj_viral_tiktok.rizkilancar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android host that Robolectric leaves out: runs the services the app starts
 * (one instance per class), serves AudioCacheService's binding from the instance that also gets its
 * intents, and idles the main looper so local broadcasts are delivered.
 */
public final class ServiceHost
{
   /**
    * One controller per service class, so every call to get for a class returns the same instance
    * until restart drops it.
    */
   private final Application app = RuntimeEnvironment.getApplication();
   private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
   private int startId;

   public ServiceHost()
   {
      try
      {
         // LocalBroadcastManager keeps one instance for the process: start each test with a new one
         final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
         instance.setAccessible(true);
         instance.set(null, null);
      }
      catch ( ReflectiveOperationException e )
      {
         throw new IllegalStateException(e);
      }
      // Makes the AudioCacheService instance now, so a bindService from the activity reaches the
      // instance that later receives the started intents.
      bindCacheService();
   }

   private void bindCacheService()
   {
      final AudioCacheService service = get(AudioCacheService.class);
      // Robolectric hands this binder to every bindService for the component, so it must come from
      // the instance that get returns.
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
   }

   public <T extends Service> T get(final Class<T> cls)
   {
      ServiceController<? extends Service> controller = controllers.get(cls);
      if ( controller == null )
      {
         controller = Robolectric.buildService(cls).create();
         controllers.put(cls, controller);
      }
      return cls.cast(controller.get());
   }

   public void restart(final Class<? extends Service> cls)
   {
      // The next get builds and creates a fresh instance; the cache service is rebound at once so
      // binding follows the new one.
      final ServiceController<? extends Service> controller = controllers.remove(cls);
      if ( controller != null )
         controller.destroy();
      if ( cls == AudioCacheService.class )
         bindCacheService();
   }

   /** Starts the services asked for so far; true when there was one. */
   private boolean runStarted() throws ClassNotFoundException
   {
      boolean started = false;
      Intent intent;
      // getNextStartedService removes the intent it returns, so each start is run once.
      while ( (intent = shadowOf(app).getNextStartedService()) != null )
      {
         final ComponentName component = intent.getComponent();
         // Robolectric lists a bindService intent as started too: the app's own starts of
         // AudioCacheService carry an action
         if ( (component == null) || ((intent.getAction() == null) && AudioCacheService.class.getName().equals(component.getClassName())) )
            continue;
         // A started component that is not a Service subclass throws ClassCastException here.
         final Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
         get(cls);
         // Start ids count up from 1 across all services of this host.
         controllers.get(cls).withIntent(intent).startCommand(0, ++startId);
         started = true;
      }
      return started;
   }

   private boolean step()
   {
      try
      {
         boolean busy = runStarted();
         // Checked before idling, since after idle the looper would always read idle.
         busy |= !shadowOf(Looper.getMainLooper()).isIdle();
         shadowOf(Looper.getMainLooper()).idle();
         // Gives the app's background threads time to post to the main looper.
         Thread.sleep(20);
         return busy;
      }
      catch ( ClassNotFoundException | InterruptedException e )
      {
         throw new IllegalStateException(e);
      }
   }

   /** Runs started services and idles the main looper until nothing new turns up for a while. */
   public void settle()
   {
      // Ends after 10 quiet steps in a row, about 200 ms; never returns while something keeps
      // posting.
      for ( int quiet = 0; quiet < 10; )
         quiet = step() ? 0 : quiet + 1;
   }

   /** Settles until the condition holds or the time is up. */
   public boolean await(final BooleanSupplier condition, final long timeoutMillis)
   {
      final long end = System.currentTimeMillis() + timeoutMillis;
      while ( System.currentTimeMillis() < end )
      {
         step();
         if ( condition.getAsBoolean() )
            return true;
      }
      // Checked once more after the deadline, so a zero timeout still reports the current state.
      return condition.getAsBoolean();
   }

   /** A live list of the local broadcasts of these actions. */
   public List<Intent> record(final String... actions)
   {
      final List<Intent> got = Collections.synchronizedList(new ArrayList<>());
      final IntentFilter filter = new IntentFilter();
      for ( String action : actions )
         filter.addAction(action);
      // Lets broadcasts that carry the default category match too; an intent with any other
      // category still fails the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            got.add(intent);
         }
      }, filter);
      return got;
   }
}
