package com.xd.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's activities that are still alive, newest last.
 */
public class ActivityManager {
    private static final ActivityManager INSTANCE = new ActivityManager();
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /** A live activity of this class, the newest, or null. */
    public synchronized Activity fetchActivity(Class<?> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a.isFinishing()) {
                activities.remove(i);
            } else if (type.isInstance(a)) {
                return a;
            }
        }
        return null;
    }

    /** The newest live activity, or null. */
    public Activity currentActivity() {
        return fetchActivity(Activity.class);
    }
}
