/*
 * Drives a screen's services by hand. The constructor resets LocalBroadcastManager's singleton,
 * routes AsyncTask work into a paused executor, and creates the bound service so its binder can be
 * registered. start, startConnectingLate and recreate all end in idle, which loops until the main
 * looper, the executor and the queue of started-service intents are all empty. Binding and
 * starting share one map of services, so the bound instance is the same one that receives
 * onStartCommand.
 */
package id.pritafen.lagudangdutoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the system's part for one screen under Robolectric, where startService and bindService only
 * record the request: it creates the services the screen starts or binds (one instance per class,
 * IntentServices once per intent), delivers the started intents and the bound service's binder,
 * and runs the main looper, the delivered intents and AsyncTask work until nothing is left.
 */
final class SystemHost<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The paused executor runs nothing until runAll, so AsyncTask background work happens only
     * inside idle, on the test thread.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Class<A> screen;
    private final ComponentName bound;
    private final IBinder binder;
    /**
     * This counts deliveries to services that are not IntentServices, so the first onStartCommand
     * gets start id 1.
     */
    private int startId;
    /**
     * start sets this, so recreate can only follow a start.
     */
    ActivityController<A> controller;

    /** bound: the service the screen binds to; its binder is registered before the screen starts. */
    SystemHost(Class<A> screen, Class<? extends Service> bound) {
        this.screen = screen;
        // Each test is a new process, so no screen of an earlier test still listens to the
        // support library's LocalBroadcastManager, a static singleton
        try {
            // A missing field raises a ReflectiveOperationException, which is rethrown unchecked,
            // so the test fails at construction.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // This must run before any screen starts, or its AsyncTasks would not go to the paused
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent(app, bound);
        this.bound = new ComponentName(app, bound);
        // The service is created through the shared map, so a later startService of the same class
        // reaches this instance.
        this.binder = service(bound, intent).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(this.bound, binder);
    }

    A start(Intent intent) {
        // setup takes the screen through create, start, resume and visible; idle then drains
        // whatever that queued.
        controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * A start whose bind is slow, as it can be on a device: the screen's connection arrives only
     * after its playlist has come in.
     */
    A startConnectingLate(Intent intent) {
        // After this, the screen's bindService does not connect by itself. The last recorded
        // connection, which is the screen's, is handed the same binder only after idle has let the
        // playlist arrive.
        shadowOf(app).declareComponentUnbindable(bound);
        A started = start(intent);
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        connections.get(connections.size() - 1).onServiceConnected(bound, binder);
        idle();
        return started;
    }

    /**
     * A configuration change such as a rotation: the screen is created again from its saved state.
     * Robolectric keeps showDialog's dialogs to itself, so the platform's part is played here: the
     * old screen's showing dialog is dismissed and shown again by the new screen.
     */
    A recreate() {
        // The dialog is read before recreate, because controller.get() returns the new screen
        // afterwards.
        Integer id = shadowOf(controller.get()).getLastShownDialogId();
        Dialog dialog = (id != null) ? shadowOf(controller.get()).getDialogById(id) : null;
        controller.recreate();
        // Only a dialog still showing is moved to the new screen; one already dismissed stays
        // gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            controller.get().showDialog(id);
        }
        idle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        return (S) services.get(cls);
    }

    /** Runs posted work, started services and background tasks until none is left. */
    void idle() {
        // Each round drains the main looper, then background tasks, then started intents. Any work
        // found forces another round, because a task result or a delivered intent can post more
        // work to the looper.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = background.runAll() > 0;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                deliver(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        Class<?> cls;
        try {
            // This needs explicit intents; an intent without a component fails here.
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            // Each IntentService intent gets a fresh instance that is created, handles the intent
            // and is destroyed, so nothing is kept in the map.
            Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
        } else {
            // The pre-increment numbers starts 1, 2, 3 across all non-IntentService deliveries.
            service((Class<Service>) cls, intent).onStartCommand(intent, 0, ++startId);
        }
    }

    private Service service(Class<? extends Service> cls, Intent intent) {
        // Services are created lazily, once per class, with the intent of the first request.
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls, service);
        }
        return service;
    }
}
