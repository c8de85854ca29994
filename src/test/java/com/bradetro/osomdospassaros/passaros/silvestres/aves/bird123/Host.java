package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: runs each service that the app starts, one
 * instance per class as Android keeps it, with IntentService work done on its own worker looper.
 */
final class Host {
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** Runs the started services and the main looper until neither has anything left to do. */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) start(intent);
        } while (intent != null);
    }

    private void start(Intent intent) {
        Service service = services.computeIfAbsent(intent.getComponent().getClassName(), this::create);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private Service create(String className) {
        try {
            return Robolectric.setupService((Class<? extends Service>) Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the host until the condition holds, giving the app's own threads up to ten seconds. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10L);
            run();
        }
    }
}
