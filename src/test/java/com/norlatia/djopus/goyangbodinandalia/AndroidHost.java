package com.norlatia.djopus.goyangbodinandalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the services that Robolectric records but does not run: each recorded
 * start goes to the running instance of its service (created when there is none) through
 * onStartCommand, an IntentService's worker thread is waited for, and AudioCacheService's binder is
 * handed to bindService.
 */
final class AndroidHost {
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /**
     * Forgets the services and the broadcast receivers of earlier tests: Robolectric keeps
     * LocalBroadcastManager's instance and never ends the services. Each test calls it first.
     */
    static void reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        running.clear();
        lastStartIds.clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if ( service == null ) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Makes bindService hand over the running AudioCacheService's binder; returns that service. */
    static AudioCacheService bindableCache() {
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    /** Hands every recorded start to its service, without waiting for the workers. */
    static void deliver() throws ClassNotFoundException {
        Intent intent;
        while ( (intent = shadowOf(app()).getNextStartedService()) != null ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Robolectric records bindService as a start too; every real start of this service
            // carries an action.
            if ( serviceClass == AudioCacheService.class && intent.getAction() == null ) {
                continue;
            }
            Service service = service(serviceClass);
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
    }

    /**
     * Delivers the recorded starts, waits for the IntentService workers, ends those that stopped
     * themselves and idles the main looper, until no start is left.
     */
    static void run() throws ClassNotFoundException {
        do {
            deliver();
            for ( Iterator<Service> it = running.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                if ( service instanceof IntentService ) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    ShadowService shadow = shadowOf(service);
                    if ( shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(service) ) {
                        service.onDestroy();
                        it.remove();
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while ( shadowOf(app()).peekNextStartedService() != null );
    }

    /** Runs the services until the condition holds, for at most five seconds. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for ( int i = 0; i < 500; i++ ) {
            run();
            if ( condition.call() ) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
