/*
 * Keeps one live instance per service class and a single start counter. deliver passes queued
 * startService intents to onStartCommand. settle repeats delivery, drains each IntentService's
 * worker looper, destroys services that stopped themselves, and drains AsyncTasks, until nothing
 * new is queued. Tests call settle after each action; runUntil adds polling for work that runs on
 * the app's own threads.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts as Android would: one instance per class, created on its
 * first start, onStartCommand on the main thread, an IntentService's work on its worker thread,
 * and onDestroy once it has stopped itself after its last start. It does the host's part for the
 * app under Robolectric.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> live = new HashMap<>();
    /**
     * The id of each service's latest onStartCommand, compared with its stopSelf id before the
     * service is destroyed.
     */
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    /** The last intent that each service class was started with. */
    final Map<Class<?>, Intent> lastIntent = new HashMap<>();
    /**
     * One counter shared by all services; each delivered start gets the next value, starting at 1.
     */
    private int startId;

    Host() {
        newProcess();
    }

    /**
     * Robolectric keeps a library's statics from test to test: a new process starts with an empty
     * LocalBroadcastManager, so no receiver of an earlier test's screens or services hears this one's.
     */
    static void newProcess() {
        // Clears the library's cached singleton field by reflection, so the next getInstance
        // builds a new manager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    <T extends Service> T get(Class<T> type) {
        Service service = live.get(type);
        // setupService creates the service and runs onCreate. Later calls reuse that instance
        // until destroy removes it.
        if (service == null) live.put(type, service = Robolectric.setupService(type));
        return type.cast(service);
    }

    void destroy(Class<?> type) {
        Service service = live.remove(type);
        // The service is taken out of the map before onDestroy runs, so the next get creates a new
        // instance.
        if (service != null) service.onDestroy();
    }

    void destroyAll() {
        // Copies the keys first, because destroy removes entries from the map being looped over.
        for (Class<?> type : new ArrayList<>(live.keySet())) destroy(type);
    }

    /** Hands each started intent to its service's onStartCommand; background work goes on by itself. */
    void deliver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes started services from Robolectric's record in order. A start made during
        // onStartCommand is added to that record and handled in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            lastStartId.put(service, ++startId);
            lastIntent.put(service.getClass(), intent);
            service.onStartCommand(intent, 0, startId);
            // Idles the main looper after each start, so posts made by onStartCommand run before
            // the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers, then waits for the workers and AsyncTasks, until nothing is left to do. */
    void settle() throws Exception {
        do {
            deliver();
            for (Service service : new ArrayList<>(live.values())) {
                if (!(service instanceof IntentService)) continue;
                // Runs all queued onHandleIntent work on the IntentService's own looper, which is
                // read by reflection.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                // A service is destroyed only if it stopped itself with the id of its latest
                // start. For example, after starts 3 and 4, stopSelf(3) leaves it running, as
                // Android does.
                if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartId.get(service)) {
                    destroy(service.getClass());
                }
            }
            CountDownLatch tasksDone = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs its tasks one at a time, so once this marker task runs, every
            // AsyncTask queued before it is done. The wait is capped at five seconds.
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            tasksDone.await(5, TimeUnit.SECONDS);
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /** Settles until the condition holds, giving the app's own threads up to ten seconds. */
    void runUntil(BooleanSupplier condition) throws Exception {
        // A ten-second deadline, polling every 10 ms with a settle between checks. The timeout
        // surfaces as an AssertionError.
        long end = System.currentTimeMillis() + 10000L;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10L);
            settle();
        }
    }
}
