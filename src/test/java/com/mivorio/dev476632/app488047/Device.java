/*
 * Each test builds one Device. Its constructor binds AudioService and AudioCacheService so the
 * screens bind to exactly these instances, and it makes MediaPlayer find ten minutes of audio
 * everywhere. run then stands in for the system. It takes each intent the app started and passes
 * it to the service that the running map holds under the intent's class name, creating that
 * service if absent. startId counts up across all starts. shutDown must come last so the services'
 * onDestroy runs.
 */
package com.mivorio.dev476632.app488047;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

/**
 * The Android system's and the device's part for the app's screens under Robolectric: the two
 * bound services answer binds with their own binder, every started service is run with its intent
 * on its one running instance, and MediaPlayer finds audio at every address.
 */
final class Device {

    final Application app;
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** The actions of the intents the app started, in order. */
    final List<String> started = new java.util.ArrayList<>();
    /**
     * Keyed by class name; bind fills it first so started intents reach the same instances the
     * screens bound.
     */
    private final java.util.Map<String, Service> running = new java.util.HashMap<>();
    private int startId;

    Device(Application app) {
        this.app = app;
        AudioCacheService.registerCache("audio_cache.dat", null); // static: left by an earlier test
        audioService = bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        cacheService = bind(AudioCacheService.class, "AudioCache.action.START");
        // Every address and downloaded file holds ten minutes of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** The service answers binds of intents with these actions, as the screens send them. */
    private <T extends Service> T bind(Class<T> type, String... actions) {
        T service = Robolectric.buildService(type).create().get();
        running.put(type.getName(), service);
        for (String action : actions) {
            Intent intent = new Intent("com.mivorio.dev476632.app488047." + action, null, app, type);
            // Only binds whose intent has one of these actions get this binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
        return service;
    }

    /** Runs what the app started, and the work that follows, until nothing more starts. */
    void run() {
        // A pass that found no started intent counts toward 20. Taking an intent resets the
        // counter to 0, so run ends only after 20 quiet passes in a row.
        for (int quiet = 0; quiet < 20; quiet++) {
            // Advances only the looper's clock; delayed work due within 10 ms runs here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; quiet = 0) {
                started.add(String.valueOf(intent.getAction()));
                // startId is pre-incremented, so the first start gets 1.
                service(intent).onStartCommand(intent, 0, ++startId);
            }
            try {
                // A real pause, unlike idleFor, lets background threads such as a download make
                // progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs as above until the work on other threads, such as a download, has brought the condition about. */
    void runUntil(java.util.function.BooleanSupplier done) {
        // At most 100 runs; if the condition never holds it returns anyway, and the caller's
        // assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            run();
    }

    /** Adds each local broadcast in the default category whose action is prefix + a name to the list. */
    static void record(Context context, List<Intent> list, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        // Only broadcasts in the default category match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                list.add(intent);
            }
        }, filter);
    }

    /** Ends the running services, as the system does when the app goes away. */
    void shutDown() {
        for (Service service : running.values())
            service.onDestroy();
        // Cleared so a later start would create fresh instances.
        running.clear();
    }

    @SuppressWarnings("unchecked")
    private Service service(Intent intent) {
        // The intent must name a component; an intent without one fails here.
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
            try {
                // A service not yet running is built with the intent and created, as the system
                // would on a first start.
                running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return running.get(name);
    }
}
