package com.cymerio.engineermode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IRecoverySystem;
import android.os.Looper;
import android.os.Process;
import android.os.storage.IStorageManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.widget.ILockSettings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * The app as the phone runs it: the application is created under the system uid, then the
 * test reaches its screens the way the phone does (a secret code, an intent, a tap on a text).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {TabHostShadows.Host.class, TabHostShadows.Spec.class, TabHostShadows.Tabs.class,
        TabHostShadows.Content.class, AudioHalShadow.class, SystemAppTest.SecureElementBinder.class,
        SystemAppTest.PhoneMediaPlayer.class, SystemAppTest.PhoneMediaRecorder.class})
public abstract class SystemAppTest {
    public static final String SECRET_CODE = "android.provider.Telephony.SECRET_CODE";

    protected Application app;

    /** The screens opened so far, the newest last, with the intent each was started by. */
    protected final List<Activity> screens = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> startedBy = new ArrayList<>();
    private final Set<Activity> notStarted = new HashSet<>();

    @Before
    public void startApp() throws Exception {
        ShadowProcess.setUid(Process.SYSTEM_UID);
        ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class, new standin.RecoveryStandIn());
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, standin.LockSettingsStandIn.create());
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, standin.StorageStandIn.create());
        // The phone's microphone delivers its samples at the rate recorded (Robolectric's
        // answers every read at once: a recording loop would fill the disk).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(1000L * size / (2L * record.getChannelCount() * record.getSampleRate()) + 1);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        // The phone plays its sound files: a raw file here has no media data of its own. Only a
        // source that opens gets this clip (PhoneMediaPlayer).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        phoneState();
        app = RuntimeEnvironment.getApplication();
        // A system app on the phone.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        MediaStoreProvider.install(); // the phone's media store, which takes a file's path from this app
        showTasks();
        // The phone's display policy app (PEM) is not on this machine: binding to it fails.
        shadowOf(app).declareActionUnbindable("com.vivo.pem.PemService");
        // A phone's display lists at least its current mode (Robolectric's lists none).
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1,
                app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels, 60f));
        // The phone's display-state service (a vendor service: the stand-in in stubs/).
        vendorService("vivo_display_state", new android.hardware.display.VivoDisplayStateManager());
        // The phone's secure element service with its eSE, which OMAPI's SEService binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(android.se.omapi.ISecureElementService.class.getName())
                .setClassName("com.android.se", "com.android.se.SecureElementService"),
                new ComponentName("com.android.se", "com.android.se.SecureElementService"), new standin.SecureElementStandIn());
        idle();
    }

    /**
     * A vendor service that getSystemService(name) gives on the phone (not in AOSP); taken
     * out after the test, before Robolectric resets the services it knows.
     */
    private static void vendorService(String name, Object service) throws ClassNotFoundException {
        Class<?> fetcher = Class.forName("android.app.SystemServiceRegistry$ServiceFetcher");
        vendorServices().put(name, java.lang.reflect.Proxy.newProxyInstance(fetcher.getClassLoader(),
                new Class<?>[] {fetcher}, (proxy, method, args) -> service));
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> vendorServices() {
        return (java.util.Map<String, Object>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.app.SystemServiceRegistry.class, "SYSTEM_SERVICE_FETCHERS");
    }

    @org.junit.After
    public void removeVendorServices() {
        vendorServices().remove("vivo_display_state");
    }

    /** The phone's state that the app reads as it starts (the start sets its inputs here). */
    protected void phoneState() throws Exception {
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much of the phone's time pass on the main thread. */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends the dialer's secret-code broadcast; data is the code as the receiver compares it. */
    protected Activity secretCode(String data) {
        return broadcast(new Intent(SECRET_CODE, Uri.parse(data)));
    }

    /**
     * Sends a broadcast to the receivers that the manifest declares for it and to those that the
     * code registered, and follows the screens it starts. (Robolectric registers a manifest
     * receiver with its actions only, so an intent with data reaches it here.)
     */
    protected Activity broadcast(Intent intent) {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            boolean delivered = false;
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                delivered |= wrapper.broadcastReceiver.getClass().getName().equals(info.activityInfo.name)
                        && wrapper.intentFilter.match(app.getContentResolver(), intent, false, "") >= 0;
            }
            if (!delivered && app.getPackageName().equals(info.activityInfo.packageName)) {
                try {
                    ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor()
                            .newInstance()).onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        app.sendBroadcast(intent);
        idle();
        return follow();
    }

    /** Starts a screen by an explicit intent, as another app or the system does. */
    protected Activity open(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        idle();
        return follow();
    }

    /** The screen on top, or null. */
    protected Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /**
     * Opens each screen of this app that has been started since the last call, and hands the
     * result of each finished screen back to the screen that started it for a result. Returns
     * the screen on top.
     */
    protected Activity follow() {
        for (int round = 0; round < 20; round++) {
            boolean changed = closeFinished();
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null) {
                Class<? extends Activity> target = ownActivity(next.intent);
                Activity open = target == null ? null : reached(target, next.intent);
                if (open != null) {
                    // The open screen gets the intent: those above it close (clear top), it is
                    // paused, gets onNewIntent and is resumed, as on the phone.
                    for (int i = screens.indexOf(open) + 1; i < screens.size(); i++) {
                        screens.get(i).finish();
                    }
                    closeFinished();
                    Instrumentation instrumentation = new Instrumentation();
                    instrumentation.callActivityOnPause(open);
                    instrumentation.callActivityOnNewIntent(open, next.intent);
                    instrumentation.callActivityOnResume(open);
                    idle();
                } else if (target != null) {
                    ActivityController<? extends Activity> controller =
                            Robolectric.buildActivity(target, next.intent).create();
                    // A screen that finishes in onCreate is not started or resumed, as on the phone.
                    if (!controller.get().isFinishing()) {
                        controller.start().postCreate(null).resume().visible();
                    } else {
                        notStarted.add(controller.get());
                    }
                    screens.add(controller.get());
                    startedBy.add(next);
                    idle();
                } else {
                    otherRequestCode = next.requestCode;
                    otherApp(next.intent);
                }
                changed = true;
            }
            if (!changed) {
                break;
            }
        }
        showTasks();
        return top();
    }

    /**
     * The open screen that an intent to this screen of the app reaches by the manifest's launch
     * mode (singleTask, singleInstance: the open one; singleTop or FLAG_ACTIVITY_SINGLE_TOP: the
     * one on top), or null: a new screen opens.
     */
    private Activity reached(Class<? extends Activity> target, Intent intent) {
        int mode;
        try {
            mode = app.getPackageManager().getActivityInfo(new ComponentName(app, target), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            if ((mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
                    && screens.get(i).getClass() == target && !screens.get(i).isFinishing()) {
                return screens.get(i);
            }
        }
        boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        return singleTop && top() != null && top().getClass() == target && !top().isFinishing() ? top() : null;
    }

    /** The running-task list shows the screen on top, or the launcher. */
    private void showTasks() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top() != null ? top().getComponentName()
                : new ComponentName("com.android.launcher", "Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }


    /**
     * OMAPI reaches the phone's secure element service through its binder as android-all
     * does (the device side: standin.SecureElementStandIn), not Robolectric's own simulation of
     * that service, whose sessions have no ATR (the code reads it) and whose applets answer the
     * APDUs in turn, whatever the command.
     */
    @Implements(value = android.se.omapi.ISecureElementService.Stub.class, isInAndroidSdk = false)
    public static class SecureElementBinder {
    }

    /**
     * The phone's media player. setDataSource opens a file path or a file, content or
     * android.resource URI as the phone's does, so that a source which does not open throws its
     * IOException there (Robolectric's plays any source). The files of the phone's system
     * partition (the app's sound files; its process runs in /) play where this machine has no
     * /system. A looping clip starts its next round once at its end (Robolectric's schedules it
     * twice, the rounds double and the clock stops).
     */
    @Implements(android.media.MediaPlayer.class)
    public static class PhoneMediaPlayer extends ShadowMediaPlayer {
        @org.robolectric.annotation.Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            open(path);
            super.setDataSource(path);
        }

        @org.robolectric.annotation.Implementation
        @Override
        protected void setDataSource(Context context, Uri uri, java.util.Map<String, String> headers,
                List<java.net.HttpCookie> cookies) throws IOException {
            open(uri.toString());
            super.setDataSource(context, uri, headers, cookies);
        }

        private static void open(String source) throws IOException {
            Uri uri = Uri.parse(source);
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                String path = uri.getScheme() == null ? source : uri.getPath();
                if (new File("/system").isDirectory() || !new File("/", path).getPath().startsWith("/system/")) {
                    new java.io.FileInputStream(path).close();
                }
            } else if (List.of("content", "android.resource").contains(uri.getScheme())) {
                try (android.content.res.AssetFileDescriptor fd = RuntimeEnvironment.getApplication()
                        .getContentResolver().openAssetFileDescriptor(uri, "r")) {
                    if (fd == null) {
                        throw new java.io.FileNotFoundException(source);
                    }
                }
            }
        }

        @Override
        public void postEventDelayed(MediaEvent event, long delay) {
            if (!getHandler().hasMessages(MEDIA_EVENT, event)) {
                super.postEventDelayed(event, delay);
            }
        }
    }

    /**
     * The phone's media recorder writes its recording to the output file as it starts (here one
     * box of the 3GP container: the camera and microphone are the phone's); Robolectric's writes
     * none.
     */
    @Implements(android.media.MediaRecorder.class)
    public static class PhoneMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {
        @org.robolectric.annotation.Implementation
        @Override
        protected void start() {
            super.start();
            if (getOutputPath() != null) {
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(getOutputPath())) {
                    out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0});
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The request code of the last intent handed to otherApp (-1: not for a result). */
    protected int otherRequestCode;

    /** An intent that another app would handle; the start prints it. */
    protected void otherApp(Intent intent) {
    }

    /**
     * Ends the life of each screen that finished, as the phone does, and hands its result back.
     * The task list shows the screen on top.
     */
    private boolean closeFinished() {
        boolean changed = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                continue;
            }
            ShadowActivity.IntentForResult by = startedBy.get(i);
            screens.remove(i);
            startedBy.remove(i);
            if (!activity.isDestroyed()) {
                Instrumentation instrumentation = new Instrumentation();
                if (!notStarted.remove(activity)) {
                    instrumentation.callActivityOnPause(activity);
                    instrumentation.callActivityOnStop(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            }
            if (by.requestCode >= 0 && i > 0) {
                ShadowActivity shadow = shadowOf(activity);
                Activity parent = screens.get(i - 1);
                LocalActivityManager tabs = parent instanceof ActivityGroup
                        ? ((ActivityGroup) parent).getLocalActivityManager() : null;
                if (tabs != null && tabs.getCurrentActivity() != null) {
                    // A tab's screen started it: the tab host hands the result to that screen.
                    shadowOf(tabs.getCurrentActivity()).callOnActivityResult(by.requestCode,
                            shadow.getResultCode(), shadow.getResultIntent());
                } else {
                    shadowOf(parent).receiveResult(by.intent, shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                idle();
            }
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> ownActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null
                    || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!app.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The dialog on top, if one is showing. */
    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Taps the view whose text is {@code text} (a list row, button, tab, preference or dialog
     * button) on the dialog on top, else on the top screen, else on a window that the app added
     * through the WindowManager (a service's floating panel), and follows what it starts.
     */
    protected Activity tap(String text) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : top() != null ? top().getWindow().getDecorView() : null;
        if ((root == null || !click(root, text)) && !clickWindow(text)) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        idle();
        return follow();
    }

    /** Taps the text on a window that the app added through the WindowManager, if one shows it. */
    private boolean clickWindow(String text) {
        for (View window : addedWindows()) {
            if (click(window, text)) {
                return true;
            }
        }
        return false;
    }

    /** The windows that the app added through the WindowManager (not screens or dialogs). */
    protected List<View> addedWindows() {
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow
                .extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> out = new ArrayList<>(windows.getViews());
        out.removeIf(window -> window.getClass().getName().endsWith("DecorView"));
        return out;
    }

    private static boolean click(View root, String text) {
        TextView view = find(root, text);
        if (view != null) {
            View item = view;
            while (item.getParent() instanceof View) {
                View parent = (View) item.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(item);
                    return list.performItemClick(item, position, list.getItemIdAtPosition(position));
                }
                if (parent.getClass().getName().endsWith("RecyclerView")) {
                    return item.performClick();
                }
                item = parent;
            }
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            // A check box without a click listener toggles and still answers false.
            clickable.performClick();
            return true;
        }
        // A list row that is not laid out: look through the list's adapter.
        for (AdapterView<?> list : lists(root, new ArrayList<>())) {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, (ViewGroup) list);
                if (find(row, text) != null) {
                    return list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
            }
        }
        // A row below the visible area: scroll its list down to it, as a user does.
        for (View list : scrollables(root, new ArrayList<>())) {
            while (list.canScrollVertically(1)) {
                if (list instanceof AbsListView) {
                    ((AbsListView) list).scrollListBy(list.getHeight() / 2 + 1);
                } else {
                    list.scrollBy(0, list.getHeight() / 2 + 1);
                }
                if (find(list, text) != null) {
                    return click(root, text);
                }
            }
        }
        return false;
    }

    private static List<View> scrollables(View view, List<View> out) {
        if (view.canScrollVertically(1)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollables(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    protected static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<AdapterView<?>> lists(View view, List<AdapterView<?>> out) {
        if (view instanceof AdapterView && view.getVisibility() == View.VISIBLE) {
            out.add((AdapterView<?>) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                lists(group.getChildAt(i), out);
            }
        }
        return out;
    }

    /** The HAL stand-in's reply table (read at each command): pairs of command and reply. */
    protected static void replies(String... pairs) throws IOException {
        File table = File.createTempFile("replies", ".txt");
        table.deleteOnExit();
        try (FileWriter out = new FileWriter(table)) {
            for (int i = 0; i < pairs.length; i += 2) {
                out.write(pairs[i] + "\t" + pairs[i + 1] + "\n");
            }
        }
        System.setProperty(IVivoEm.REPLIES_PROPERTY, table.getPath());
    }

    /** The edit fields of a view tree, in order. */
    protected static List<android.widget.EditText> editFields(View view) {
        List<android.widget.EditText> out = new ArrayList<>();
        if (view instanceof android.widget.EditText) {
            out.add((android.widget.EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(editFields(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    protected static String shown(Activity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /** The texts that a view tree shows, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
