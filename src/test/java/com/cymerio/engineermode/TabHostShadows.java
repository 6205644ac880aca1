package com.cymerio.engineermode;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's own TabHost shadow keeps the tabs as a list and shows nothing. With these the
 * real TabHost, TabSpec and TabActivity run, and a tab's screen is started as the phone's
 * LocalActivityManager does (created and resumed with the tab host as its parent, its window
 * shown as the tab's content), so the tab screens (EngineerTestTabActivity, the sensor tab
 * hosts) show their tabs and lists. SystemAppTest uses them.
 */
public class TabHostShadows {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class Content {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, Activity> started = new HashMap<>();
        private String current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity activity = started.get(id);
            if (activity == null) {
                Class<? extends Activity> screen =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
                // The tab screens reach their tab host through getParent().
                Shadows.shadowOf(controller.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
                activity = controller.create().start().postCreate(null).resume().get();
                started.put(id, activity);
            }
            current = id;
            return activity.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            return started.get(id);
        }

        /** The screen of the tab shown last; the tab host hands it the results of what it starts. */
        @Implementation
        protected Activity getCurrentActivity() {
            return started.get(current);
        }
    }
}
