package com.mivorio.dev245803.app668938;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric as a device would: external storage is mounted, the screens' bind
 * intents reach the player and cache services, and what the app starts is delivered to its services.
 */
final class AppHost {
    static final String P = "com.mivorio.dev245803.app668938.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;

    AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // background work finishes before its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the screens bind the cache with its START action, the player binds it without one
        cache = (AudioCacheService) bindable(AudioCacheService.class, P + "AudioCache.action.START", null);
        audio = (AudioService) bindable(AudioService.class, P + "audio.action.START");
    }

    private Service bindable(Class<? extends Service> type, String... actions) {
        Service service = Robolectric.buildService(type).create().get();
        for (String action : actions) {
            Intent bind = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type),
                    service.onBind(bind));
        }
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the intents the app started to its services, until none is left. */
    void pump() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // an IntentService: its work, as its worker thread would do it
                Service service = Robolectric.buildService(Class.forName(type).asSubclass(Service.class)).create().get();
                Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            }
        }
    }

    /** Starts the list screen named so from the launcher's entries, and lets it load. */
    ActivityController<? extends Activity> launch(String name) throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(P + name)) {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(entry.activityInfo.name).asSubclass(Activity.class),
                        new Intent(main).setClassName(app, entry.activityInfo.name)).setup();
                pump();
                return screen;
            }
        }
        throw new IllegalArgumentException("No launcher entry " + name);
    }
}
