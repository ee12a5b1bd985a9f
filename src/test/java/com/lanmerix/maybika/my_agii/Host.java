/*
 * Acts as the Android system in tests: one ServiceController per service class, created on first
 * use. until is the only pump. It drains every started intent into the matching instance's
 * onStartCommand with a rising start id, idles the main looper, then checks the condition every 10
 * ms for up to 10 s. Local broadcasts of the listened actions are kept in arrival order for last()
 * to search. serve provides a small HTTP server, and hold/release delay the starts of one service
 * class until released.
 */
package com.lanmerix.maybika.my_agii;

import static org.junit.Assert.fail;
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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app in Robolectric as Android does: one instance per service class, created on its
 * first start, each started intent delivered to it, and AudioCacheService bound through the
 * binder its onBind returns.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled lazily by service(); within one Host a service class is created only once.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared across all services, so start ids run 1, 2, 3 in delivery order.
     */
    private int startId;
    /**
     * Recorded broadcasts in arrival order; last() scans from the end and forget() empties the
     * list.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * The class whose starts are deferred, or null when none is held.
     */
    private Class<? extends Service> held;
    /**
     * Starts caught for the held class, kept in order until release.
     */
    private final List<Intent> heldBack = new ArrayList<>();

    /**
     * Robolectric resets Android's statics between tests but not the app's or the support
     * library's: clear them, as a new process would start.
     */
    Host() {
        try {
            // Nulling the support library's singleton makes the next getInstance build a new
            // manager, so receivers from earlier tests are gone.
            final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            final Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of leaving stale state in place.
            throw new AssertionError(e);
        }
        // The current playlist is static too and is reset in the same way.
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Serves each path's {content type, body} on 127.0.0.1; other paths answer 404.
     */
    static HttpServer serve(final Map<String, String[]> files) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String[] file = files.get(exchange.getRequestURI().getPath());
            if (file == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Content-Length is the UTF-8 byte count of the body.
                final byte[] body = file[1].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", file[0]);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Records the app's local broadcasts of these actions.
     */
    void listen(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying the default category matches only if the filter lists it, so such
        // broadcasts would otherwise be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    void forget() {
        heard.clear();
    }

    /**
     * The latest recorded broadcast of the action, or null.
     */
    Intent last(final String action) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (action.equals(heard.get(i).getAction())) {
                return heard.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            // Registers the binder from onBind(null), so a bindService call for this component
            // connects to the same instance that receives its starts.
            if (type == AudioCacheService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, type), controller.get().onBind(null));
            }
        }
        // The unchecked cast holds because each controller is stored under its own class.
        return (T) controller.get();
    }

    /**
     * Launches the screen as the launcher does and waits until it shows the playlist's rows.
     */
    ActivityController<Audio519660> launch() {
        // Creates the cache service and its binder before the activity starts, so a bind during
        // setup finds it.
        service(AudioCacheService.class);
        final ActivityController<Audio519660> screen = Robolectric.buildActivity(Audio519660.class).setup();
        // The rows may appear only after started services are delivered and looper messages run,
        // which until does on each pass.
        until(() -> screen.get().<android.widget.ListView>findViewById(R.id.list).getCount() > 0);
        return screen;
    }

    /**
     * Keeps the starts of this service from until, as a slow start on a device would, till release.
     */
    void hold(final Class<? extends Service> type) {
        // Only one class is held at a time; a second call replaces the first.
        held = type;
    }

    void release() {
        // Cleared first, so the restarted intents are delivered by the next until instead of being
        // held again.
        held = null;
        for (final Intent intent : heldBack) {
            app.startService(intent);
        }
        heldBack.clear();
    }

    /**
     * Delivers started services and runs the main looper until done holds; fails after 10 s.
     */
    void until(final BooleanSupplier done) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Keeps draining until empty, including starts added while earlier ones were
            // delivered.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    final Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    if (type == held) {
                        heldBack.add(intent);
                        continue;
                    }
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Handles broadcasts and replies posted to the main looper before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that is already true never times out.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
