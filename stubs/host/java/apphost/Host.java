/*
 * The host's part that Robolectric leaves out: it records startActivity/startService/stopService but
 * runs none of them. Host builds what was started, pauses and stops what is covered, destroys what
 * finished or was stopped, and lets the main looper's clock move while replies arrive.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.xutils.x;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

public final class Host {
    /** The activity stack, top last. */
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Running services by class name. */
    public static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Started intents for other apps (a dialer, a browser…). */
    public static final List<Intent> others = new ArrayList<>();

    private Host() {
    }

    /** Starts the app from the launcher, as a fresh install does, with its socket setting pointed here. */
    public static Activity launch() {
        stack.clear();
        services.clear();
        others.clear();
        Application app = RuntimeEnvironment.getApplication();
        try { // xutils keeps the first Application it was given; Robolectric makes one per test
            Field first = x.Ext.class.getDeclaredField("app");
            first.setAccessible(true);
            first.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        x.Ext.init(app);
        app.getSharedPreferences("config", 0).edit()
                .putString("ws_host", "127.0.0.1:" + StubServer.start(null).wsPort()).apply();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return top();
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the app run (timers, replies, started components) until done holds or ms of real time pass. */
    public static boolean runUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the given activity class to be on top. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T waitFor(Class<T> cls, long ms) {
        runUntil(ms, () -> cls.isInstance(top()));
        return cls.isInstance(top()) ? (T) top() : null;
    }

    /** Does what the system would have done with what the app started, stopped and finished. */
    public static void follow() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(load(name, Service.class), intent).create());
            }
            services.get(name).startCommand(0, 1);
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            start(intent);
        }
        boolean uncovered = false;
        int last = stack.size() - 1;
        for (int i = last; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                if (i == last) {
                    c.pause().stop();
                    uncovered = true;
                }
                c.destroy();
                stack.remove(i);
            }
        }
        if (uncovered && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    private static void start(Intent intent) {
        if (intent.getComponent() == null) {
            others.add(intent);
            return;
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(load(intent.getComponent().getClassName(), Activity.class), intent).setup());
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible TextViews (buttons and fields too) under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
