/*
 * Stand-in for the Android system's part, under Robolectric, which only records what an app asks
 * of the system: it gives each run a fresh process (no singleton left from a previous run), binds
 * the screens to the real MessageService, hands the service the intents it is started with,
 * opens the activities the app starts, has a calendar app (CalendarStandIn) and a gallery
 * (GalleryStandIn), and keeps the scripts a watched page receives (the WebView runs none).
 */
package evnedor.stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import evnedor.android.core.WebServerInfo;
import evnedor.android.data.DatabaseHandler;
import evnedor.android.service.EvneDorClient;
import evnedor.android.service.MessageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {

    private final Application application;
    private final ServiceController<MessageService> service;
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final CalendarStandIn calendar;
    private final GalleryStandIn gallery;
    private final Map<WebView, List<String>> scripts = new HashMap<>();

    public AndroidHost() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{DatabaseHandler.class, WebServerInfo.class, EvneDorClient.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        application = RuntimeEnvironment.getApplication();
        calendar = Robolectric.setupContentProvider(CalendarStandIn.class, android.provider.CalendarContract.AUTHORITY);
        gallery = Robolectric.setupContentProvider(GalleryStandIn.class, GalleryStandIn.AUTHORITY);
        service = Robolectric.buildService(MessageService.class).create();
        services.put(MessageService.class.getName(), service);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MessageService.class), service.get().onBind(null));
    }

    public Application getApplication() {
        return application;
    }

    /** The phone's calendar. */
    public CalendarStandIn getCalendar() {
        return calendar;
    }

    /** The phone's gallery and file picker. */
    public GalleryStandIn getGallery() {
        return gallery;
    }

    public MessageService getService() {
        return service.get();
    }

    /**
     * Runs the main thread's pending work and hands the service the intents it was started with,
     * until nothing is left.
     */
    public void idle() {
        ShadowApplication shadowApplication = shadowOf(application);
        Intent started;
        recordScripts();
        do {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                recordScripts();
            }
            started = shadowApplication.getNextStartedService();
            // An intent with no action is the record of a bindService, not a start.
            if (started != null && started.getAction() != null) {
                service(started.getComponent().getClassName()).get().onStartCommand(started, 0, 0);
            }
            Intent stopped = shadowApplication.getNextStoppedService();
            if (stopped != null && services.containsKey(stopped.getComponent().getClassName())
                    && !stopped.getComponent().getClassName().equals(MessageService.class.getName())) {
                services.remove(stopped.getComponent().getClassName()).destroy();
            }
        } while (started != null);
    }

    /** The running service of this class, created as the system would on its first start. */
    private ServiceController<?> service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Keeps, from now on, every script the app runs in the page of this WebView (evaluated, or
     * loaded as a javascript: URL), as the page would receive them.
     */
    public List<String> watch(WebView web) {
        return scripts.computeIfAbsent(web, w -> new ArrayList<>());
    }

    private void recordScripts() {
        for (Map.Entry<WebView, List<String>> page : scripts.entrySet()) {
            List<String> received = page.getValue();
            String loaded = shadowOf(page.getKey()).getLastLoadedUrl();
            for (String last : new String[]{shadowOf(page.getKey()).getLastEvaluatedJavascript(),
                    loaded != null && loaded.startsWith("javascript:") ? loaded : null}) {
                if (last != null && !received.stream().anyMatch(known -> known == last)) {
                    received.add(last);
                }
            }
        }
    }

    /**
     * Lets the app run, as idle does, until the condition holds; false when it still does not
     * after the timeout.
     */
    public boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Opens the next activity of this app the given one started, as the system would; null when
     * there is none.
     */
    public Activity openStartedActivity(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shutdown() {
        for (ServiceController<?> running : services.values()) {
            running.destroy();
        }
    }
}
