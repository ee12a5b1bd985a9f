package com.lanmerix.maybika.my_agii;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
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
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            if (type == AudioCacheService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, type), controller.get().onBind(null));
            }
        }
        return (T) controller.get();
    }

    /**
     * Launches the screen as the launcher does and waits until it shows the playlist's rows.
     */
    ActivityController<Audio519660> launch() {
        service(AudioCacheService.class);
        final ActivityController<Audio519660> screen = Robolectric.buildActivity(Audio519660.class).setup();
        until(() -> screen.get().<android.widget.ListView>findViewById(R.id.list).getCount() > 0);
        return screen;
    }

    /**
     * Delivers started services and runs the main looper until done holds; fails after 10 s.
     */
    void until(final BooleanSupplier done) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    final Class<? extends Service> type =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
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
