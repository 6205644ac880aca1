package com.cymerio.engineermode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.FutureTask;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * The start: runs the app in Robolectric the way the phone runs it (see README.md, "Start").
 * Inputs are Java system properties: the phone's state (props, sensor, sim, headset, sdcard...),
 * set before the app starts, then the steps (code, activity, broadcast, command, tap, keys,
 * sensor events, waits...) in the order of -Dsteps, else in the order of ORDER. It prints each
 * screen reached with the texts it shows, and writes a PNG of the last screen to
 * target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = Start.Reboot.class)
public class Start extends SystemAppTest {
    /** The order of the steps given as inputs of their own (without -Dsteps). */
    private static final String[] ORDER = {"code", "activity", "broadcast", "command", "tap", "surface", "keys",
        "stroke", "check", "sda", "seconds", "station", "wifi", "service", "netInfo", "wait", "sensor", "nfc",
        "type", "receiver", "leave"};
    /** The reboot or power-off that ends the run, once the app asked for it. */
    private static volatile String off;
    private Activity printed;
    private final Set<Activity> opened = new HashSet<>();
    private int toastsPrinted;
    /** The -Daction, -Ddata and -Dextras that the steps set for the intents after them. */
    private final Map<String, String> given = new HashMap<>();
    /** One instance of each service of the app that runs, as on the phone. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** The phone's state, set before the app starts and reads it. */
    @Override
    protected void phoneState() throws Exception {
        off = null;
        String props = System.getProperty("props");
        if (props != null) {
            try (BufferedReader reader = new BufferedReader(new FileReader(props))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (line.startsWith("#") || eq <= 0) {
                        continue;
                    }
                    String key = line.substring(0, eq).trim();
                    if (key.equals("sys.engineermode.authorized")) {
                        // An authorization check of the app: the start sets no key for it.
                        System.out.println("(not set: " + key + ")");
                        continue;
                    }
                    SystemProperties.set(key, line.substring(eq + 1).trim());
                }
            }
        }
        // The phone's alarms go off as its clock runs.
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        phoneSensors();
        storageAndLock();
        sims(System.getProperty("sim"));
        if (System.getProperty("headset") != null) {
            plug = headset(System.getProperty("headset"));
        }
    }

    /** A context of the phone before the app starts (the system's). */
    private static android.content.Context phone() {
        return ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
    }

    @Override
    public void startApp() throws Exception {
        super.startApp();
        phoneNfc();
        phoneCameras();
        panelRates();
        displays(); // I26 ui
        phoneApps();
        mediaStore();
    }

    @Test
    public void run() throws Exception {
        String bind = System.getProperty("bind");
        if (bind != null) {
            // The app's own service that a screen or command binds runs, as the phone runs it.
            Service service = running(bind.startsWith(".") ? app.getPackageName() + bind : bind);
            ComponentName component = new ComponentName(app, service.getClass());
            shadowOf(app).setComponentNameAndServiceForBindService(component,
                    service.onBind(new Intent().setComponent(component)));
            System.out.println("> service for binds " + component.getClassName());
        }
        try {
            if (System.getProperty("steps") == null) {
                for (String name : ORDER) {
                    if (System.getProperty(name) != null) {
                        step(name, System.getProperty(name));
                    }
                }
            }
            for (String step : steps()) {
                int eq = step.indexOf('=');
                step(eq < 0 ? step : step.substring(0, eq), eq < 0 ? "" : step.substring(eq + 1));
            }
        } catch (PhoneOff e) {
            System.out.println("== the phone is off: the run ends");
        }
        recovery();
        screenshot();
        if (diag != null) {
            diag.close();
        }
    }

    /** -Dsteps=A|B|...: each step name=value, one of the inputs below, run in this order. */
    private static List<String> steps() {
        String steps = System.getProperty("steps");
        return steps == null ? Collections.emptyList() : Arrays.asList(steps.split("\\|"));
    }

    private void step(String name, String value) throws Exception {
        switch (name) {
            case "code":
                // A bare code is dialled under each scheme that the manifest's receivers take.
                for (String data : value.contains("://") ? Collections.singletonList(value) : schemes(value)) {
                    System.out.println("> secret code " + data);
                    secretCode(data);
                }
                show();
                break;
            case "activity":
                Intent intent = given(new Intent().setComponent(new ComponentName(app.getPackageName(),
                        value.startsWith(".") ? app.getPackageName() + value : value)));
                System.out.println("> start " + intent.getComponent().getClassName());
                open(intent);
                show();
                break;
            case "broadcast":
                Intent sent = given(new Intent(value));
                System.out.println("> broadcast " + sent);
                broadcast(sent);
                show();
                break;
            case "service":
                // -Dservice=.wifi.AtcidSocketService: started by an explicit intent, as another app does.
                Intent start = given(new Intent().setClassName(app.getPackageName(),
                        value.startsWith(".") ? app.getPackageName() + value : value));
                System.out.println("> start service " + start.getComponent().getClassName());
                app.startService(start);
                idle();
                follow();
                show();
                break;
            case "command": command(value); break;
            case "tap":
                for (String text : value.split(">")) {
                    System.out.println("> tap " + text);
                    tap(text);
                    show();
                }
                break;
            case "action": case "data": case "extras": given.put(name, value); break;
            case "headset":
                System.out.println("> headset " + value);
                plug = headset(value);
                runFor(1);
                break;
            case "sim": sims(value); break;
            case "surface": surfaces(); break;
            case "keys": keys(value); break;
            case "stroke": strokes(value); break;
            case "check": checks(value); break;
            case "sda": sda(value); break;
            case "seconds": seconds(value); break;
            case "station": station(value); break;
            case "wifi": wifi(value); break;
            case "netInfo": netInfo(value); break;
            case "wait": waitFor(value); break;
            case "sensor": sensorEvents(value); break;
            case "nfc": nfcField(value); break;
            case "type": typed(value); break;
            case "receiver": receiver(value); break;
            case "leave": leave(); break;
            default: throw new AssertionError("no input " + name);
        }
    }

    /**
     * -Dcommand=TEXT;TEXT: starts SocketReceiverService and hands each text to the callback it
     * registered with the HAL, as the PC tool does; the phone's clock runs while it waits.
     */
    private void command(String command) throws Exception {
        running("com.cymerio.engineermode.socketcommand.SocketReceiverService");
        idle();
        for (String text : command.split(";")) {
            System.out.println("> command " + text);
            // The HAL hands each command over on its own thread, while the phone runs on.
            FutureTask<String> hal = new FutureTask<>(
                    () -> IVivoEm.getService().getServerCallback().callbackEngineerMode(text));
            new Thread(hal, "hal").start();
            for (int waited = 0; !hal.isDone() && waited < 120000; waited += 20) {
                later(20);
                follow();
                Thread.sleep(20);
            }
            System.out.println("< " + (hal.isDone() ? hal.get() : "(no answer in 120 s)"));
            idle();
            follow();
        }
        show();
    }

    /** The code under each data scheme of the manifest's secret-code intent filters. */
    private static List<String> schemes(String code) throws IOException {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")),
                StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>();
        for (String filter : manifest.split("</intent-filter>")) {
            if (!filter.contains(SECRET_CODE)) {
                continue;
            }
            Matcher scheme = Pattern.compile("android:scheme=\"([^\"]+)\"").matcher(filter);
            while (scheme.find()) {
                out.add(scheme.group(1) + "://" + code);
            }
        }
        return out;
    }

    /**
     * The -Daction, -Ddata and -Dextras (or those that steps set) of an intent of the start.
     * Extras: key=value,...; a comma followed by no key= stays in the value; key:s=, :i=, :l=,
     * :f=, :b= give the type (string, int, long, float, boolean), else true/false is a boolean,
     * digits an int and the rest a string.
     */
    private Intent given(Intent intent) {
        String action = given.getOrDefault("action", System.getProperty("action"));
        String data = given.getOrDefault("data", System.getProperty("data"));
        String extras = given.getOrDefault("extras", System.getProperty("extras"));
        if (action != null && !action.isEmpty() && intent.getAction() == null) {
            intent.setAction(action);
        }
        if (data != null && !data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        for (String pair : extras == null || extras.isEmpty() ? new String[0] : extras.split(",(?=[\\w.]+(:[a-z])?=)")) {
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq).replaceAll(":[a-z]$", "");
            String value = pair.substring(eq + 1);
            String type = pair.substring(0, eq).matches(".*:[a-z]") ? pair.substring(eq - 1, eq)
                    : value.equals("true") || value.equals("false") ? "b" : value.matches("-?\\d+") ? "i" : "s";
            switch (type) {
                case "b": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                case "i": intent.putExtra(key, Integer.parseInt(value)); break;
                case "l": intent.putExtra(key, Long.parseLong(value)); break;
                case "f": intent.putExtra(key, Float.parseFloat(value)); break;
                default: intent.putExtra(key, value);
            }
        }
        return intent;
    }

    @Override
    protected Activity follow() {
        if (off != null) {
            throw new PhoneOff();
        }
        Activity top = super.follow();
        for (Activity screen : screens) {
            if (opened.add(screen) && screen != top) {
                // A screen on the way, that opened another one on top of it.
                System.out.println("== screen " + screen.getClass().getName());
                print(texts(screen.getWindow().getDecorView()));
            }
        }
        startServices();
        report();
        boolean sent = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // The headset's broadcast is sticky: a receiver registered later gets it too.
            if (plug != null && receiver.intentFilter.matchAction(plug.getAction())
                    && plugged.add(Arrays.asList(receiver, plug))) {
                receiver.broadcastReceiver.onReceive(receiver.context, plug);
                sent = true;
            }
        }
        return sent ? follow() : top;
    }

    /** The running instance of a service of the app, created at its first start or bind. */
    private Service running(String name) throws ClassNotFoundException {
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            listServices();
        }
        return services.get(name).get();
    }

    /** The phone's running services (ActivityManager.getRunningServices) are those of the app that run. */
    private void listServices() {
        List<android.app.ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : services.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            list.add(info);
        }
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setServices(list);
    }

    /**
     * Hands each intent that started a service of this app to its running instance, and ends
     * (onDestroy) each that stopped itself or that the app stopped.
     */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                System.out.println("  (service of another app: " + intent + ")");
                continue;
            }
            try {
                System.out.println("  service " + component.getClassName());
                running(component.getClassName());
                services.get(component.getClassName()).withIntent(intent).startCommand(0, ++startId);
                idle();
            } catch (ClassNotFoundException e) {
                System.out.println("  (service not in the build: " + component.getClassName() + ")");
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopped(intent.getComponent() == null ? "" : intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopped(name);
            }
        }
    }

    private void stopped(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            listServices();
            System.out.println("  service " + name + " stops");
            service.destroy();
            idle();
        }
    }

    /** A reboot or power-off that the app asks for ends the run, as it ends the phone's process. */
    private static class PhoneOff extends Error {
    }

    private static void off(String what) {
        System.out.println("  (" + what + ")");
        off = what;
        throw new PhoneOff();
    }

    /** The power manager of the phone: a reboot does not return. */
    @Implements(android.os.PowerManager.class)
    public static class Reboot extends org.robolectric.shadows.ShadowPowerManager {
        @Implementation
        @Override
        protected void reboot(String reason) {
            super.reboot(reason);
            off("reboot: " + reason);
        }
    }

    /** The HEADSET_PLUG broadcast of the headset's state, and the receivers that had it. */
    private Intent plug;
    private final Set<Object> plugged = new HashSet<>();

    /**
     * -Dheadset=1: a wired headset is plugged in (0: pulled out), as the audio service reports
     * it; the intent is its HEADSET_PLUG broadcast.
     */
    private static Intent headset(String state) {
        boolean in = state.equals("1");
        phone().getSystemService(android.media.AudioManager.class).setWiredHeadsetOn(in);
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", in ? 1 : 0).putExtra("name", "h2w")
                .putExtra("microphone", 1);
    }

    @Override
    protected void otherApp(Intent intent) {
        System.out.println("  (another app: " + intent + ")");
        otherScreens.add(new Object[] {top(), intent, otherRequestCode});
        confirmLock(intent);
    }

    /** Prints the screen on top with its texts, the dialog on top and the new toasts. */
    private void show() {
        Activity top = top();
        if (top != null) {
            if (top != printed) {
                System.out.println("== screen " + top.getClass().getName());
                printed = top;
            }
            System.out.println("  title: " + top.getTitle());
            print(texts(top.getWindow().getDecorView()));
        } else {
            System.out.println("== no screen");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            print(texts(dialog.getWindow().getDecorView()));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            ShadowToast toast = shadowOf(toasts.get(toastsPrinted));
            System.out.println("  toast: " + ReflectionHelpers.getField(toast, "text"));
        }
    }

    private static void print(List<String> texts) {
        for (String text : texts) {
            System.out.println("  | " + text.replace("\n", "\n  | "));
        }
    }

    private void screenshot() throws Exception {
        Activity top = top();
        if (top == null) {
            return;
        }
        View decor = top.getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File out = new File(System.getProperty("buildDirectory", "target"), "start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("(screenshot: " + out + ")");
    }

    // The keys and the touches that the phone hands to the screen on top.

    /**
     * -Dkeys=24,25,308*2,24:long: key presses by key code, 600 ms apart, each a down and an up
     * handed to the focused window (the dialog on top, else the screen); "*2" presses the key
     * twice within 100 ms, ":long" holds it (31 repeats) before the release.
     */
    private void keys(String keys) throws InterruptedException {
        for (String key : keys.split(",")) {
            System.out.println("> key " + key);
            int code = Integer.parseInt(key.split("[*:]")[0]);
            int times = key.contains("*") ? Integer.parseInt(key.substring(key.indexOf('*') + 1)) : 1;
            for (int i = 0; i < times; i++) {
                long now = SystemClock.uptimeMillis();
                KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
                deliver(down);
                for (int repeat = 1; key.endsWith(":long") && repeat <= 31; repeat++) {
                    later(50);
                    deliver(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), repeat));
                }
                later(50);
                deliver(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
                later(50);
            }
            Thread.sleep(600);
            later(600);
            follow();
            show();
        }
    }

    private void deliver(KeyEvent event) {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dispatchKeyEvent(event);
        } else if (top() != null) {
            top().dispatchKeyEvent(event);
        }
    }

    /**
     * -Dstroke=x:y,x:y,...[;x:y,...]: touch strokes of one finger in screen pixels, as the panel
     * reports them: down at the first point, a move every 10 px along the lines through the
     * next points, up at the last one.
     */
    private void strokes(String strokes) throws InterruptedException {
        for (String stroke : strokes.split(";")) {
            System.out.println("> stroke " + stroke);
            long downTime = SystemClock.uptimeMillis();
            float[] last = null;
            for (String point : stroke.split(",")) {
                float x = Float.parseFloat(point.split(":")[0]);
                float y = Float.parseFloat(point.split(":")[1]);
                if (last == null) {
                    touch(downTime, MotionEvent.ACTION_DOWN, x, y);
                } else {
                    int steps = Math.max(1, (int) Math.ceil(Math.hypot(x - last[0], y - last[1]) / 10));
                    for (int step = 1; step <= steps; step++) {
                        touch(downTime, MotionEvent.ACTION_MOVE, last[0] + (x - last[0]) * step / steps,
                                last[1] + (y - last[1]) * step / steps);
                    }
                }
                last = new float[] {x, y};
            }
            touch(downTime, MotionEvent.ACTION_UP, last[0], last[1]);
            Thread.sleep(300);
            later(500);
            frame();
            follow();
            show();
        }
    }

    private void touch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        top().dispatchTouchEvent(event);
        event.recycle();
        later(8);
    }

    /** Draws the screen on top once, as the phone's display does after the view changed. */
    private void frame() {
        View decor = top().getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        idle();
    }
    /** -Dcheck=A>B>...: taps the check box of the list row whose text is A, then B. */
    private void checks(String rows) {
        for (String text : rows.split(">")) {
            System.out.println("> check " + text);
            View row = row(top().getWindow().getDecorView(), text);
            if (row == null) {
                throw new AssertionError("no row shows \"" + text + "\"");
            }
            row.findViewById(R.id.verify_checkbox).performClick();
            idle();
            follow();
            show();
        }
    }

    /** The list row (a child of the list) that shows the text. */
    private static View row(View view, String text) {
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (group.getClass().getName().endsWith("RecyclerView") && texts(child).contains(text)) {
                    return child;
                }
                View found = row(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    /**
     * -Dsda=103,999: the after-sale station (aftersale/SdaStation of the tests, looked up by name
     * so that a snapshot without it still compiles) shows its QR code to the scanner on top (code
     * 5588 opens it), joins the phone to its Wi-Fi, then its loopback server sends these test ids
     * and prints the phone's answers.
     */
    private void sda(String ids) throws Exception {
        Class<?> cls = Class.forName("com.cymerio.engineermode.aftersale.SdaStation");
        Object station = cls.getConstructor(android.content.Context.class, String.class, List.class,
                java.io.PrintStream.class).newInstance(app, "sda-station",
                java.util.Arrays.asList(ids.split(",")), System.out);
        System.out.println("> QR code " + cls.getMethod("qrCode").invoke(station));
        cls.getMethod("showQrCode", Activity.class).invoke(station, top());
        Activity[] shown = {null};
        Runnable pump = () -> {
            later(50);
            follow();
            if (top() != shown[0]) {
                shown[0] = top();
                show();
            }
        };
        cls.getMethod("run", Runnable.class).invoke(station, pump);
        show();
    }

    /** -Dseconds=16: lets that much of the phone's time pass (the screens' timers, their workers). */
    private void seconds(String seconds) throws InterruptedException {
        System.out.println("> " + seconds + " s pass");
        for (int second = 0; second < Integer.parseInt(seconds); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
            follow();
        }
        show();
    }
    /**
     * The factory station of the Wi-Fi link, from the tests (wifi/DiagStation, wifi/StationWifi,
     * looked up by name so that a snapshot without them still compiles):
     * -Dstation=connected,test_ok: the station on this machine's loopback, which the diag link's
     * setting engineermode.diag.station points at; it sends these commands once the link is up.
     * -Dwifi=SSID/BSSID/level: the station's access point, in the phone's scans; the phone may join.
     * -DnetInfo=startATM,127.0.0.1,2500: opens the diag screen with that netInfo. -Dwait=SECONDS:
     * lets the app run that long (the phone's clock with it), then prints the windows that the
     * app's services show over the screens.
     */
    private Object ap;
    private java.io.Closeable diag;

    private void station(String station) throws Exception {
        Class<?> cls = Class.forName("com.cymerio.engineermode.wifi.DiagStation");
        diag = (java.io.Closeable) cls.getConstructor().newInstance();
        System.setProperty("engineermode.diag.station", (String) cls.getMethod("address").invoke(diag));
        cls.getMethod("script", String[].class).invoke(diag, (Object) station.split(","));
        System.out.println("> station " + cls.getMethod("address").invoke(diag) + ": " + station);
    }

    private void wifi(String wifi) throws Exception {
        ap = Class.forName("com.cymerio.engineermode.wifi.StationWifi")
                .getMethod("parse", String.class).invoke(null, wifi);
        System.out.println("> station Wi-Fi " + wifi);
    }

    private void netInfo(String netInfo) {
        System.out.println("> start diag screen, netInfo " + netInfo);
        open(new Intent().setClassName(app.getPackageName(),
                app.getPackageName() + ".wifi.AtcidSocketDiagActivity").putExtra("netInfo", netInfo));
        show();
    }

    private void waitFor(String seconds) throws Exception {
        System.out.println("> wait " + seconds + " s");
        for (int waited = 0; waited < 1000 * Integer.parseInt(seconds); waited += 50) {
            if (ap != null) {
                ap.getClass().getMethod("serve", android.content.Context.class).invoke(ap, app);
            }
            later(50);
            follow();
            Thread.sleep(50);
        }
        show();
        for (View window : addedWindows()) {
            System.out.println("== window " + window.getClass().getName());
            print(texts(window));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1),
                    Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("buildDirectory", "target"), "start-window.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("(window: " + out + ")");
        }
    }
    /**
     * -Dsensor=TYPE:v0,v1,v2[xCOUNT];...: the phone has a sensor of each type (Robolectric's
     * SensorManager has none, its sensor list is the phone's), added before the app starts.
     */
    private void phoneSensors() {
        android.hardware.SensorManager manager = (android.hardware.SensorManager) phone()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        String sensors = System.getProperty("sensor", "");
        for (String step : steps()) {
            sensors += step.startsWith("sensor=") ? ";" + step.substring(7) : "";
        }
        for (String item : sensors.split(";")) {
            int type = item.isEmpty() ? 0 : Integer.parseInt(item.substring(0, item.indexOf(':')).trim());
            if (type != 0 && manager.getDefaultSensor(type) == null) {
                android.hardware.Sensor sensor = org.robolectric.shadows.ShadowSensor.newInstance(type);
                shadowOf(sensor).setName("sensor-" + type);
                shadowOf(manager).addSensor(sensor);
            }
        }
    }

    /** The last value of each sensor, and the listeners that have had it. */
    private final Map<Integer, float[]> last = new HashMap<>();
    private final Set<Object> known = new HashSet<>();

    /**
     * The -Dsensor events: each 250 ms after the previous one (xCOUNT: that many), then 3 s pass
     * and the screen is shown. A listener registered later gets the last value at once, as a
     * phone's sensor reports it when a listener registers.
     */
    private void sensorEvents(String sensors) throws InterruptedException {
        long clock = SystemClock.elapsedRealtimeNanos();
        android.hardware.SensorManager manager = (android.hardware.SensorManager) app
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        report();
        for (String item : sensors.split(";")) {
            int type = Integer.parseInt(item.substring(0, item.indexOf(':')).trim());
            String values = item.substring(item.indexOf(':') + 1);
            int count = values.contains("x") ? Integer.parseInt(values.substring(values.indexOf('x') + 1)) : 1;
            String[] fields = (values.contains("x") ? values.substring(0, values.indexOf('x')) : values).split(",");
            float[] event = new float[fields.length];
            for (int i = 0; i < fields.length; i++) {
                event[i] = Float.parseFloat(fields[i].trim());
            }
            last.put(type, event);
            System.out.println("> sensor " + type + ": " + java.util.Arrays.toString(event) + " x" + count);
            for (int i = 0; i < count; i++) {
                clock += 250000000L;
                shadowOf(manager).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
                        .newBuilder().setSensor(manager.getDefaultSensor(type)).setValues(event.clone())
                        .setTimestamp(clock).build());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
        }
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        follow();
        show();
    }

    private void report() {
        android.hardware.SensorManager manager = app.getSystemService(android.hardware.SensorManager.class);
        for (android.hardware.SensorEventListener listener : shadowOf(manager).getListeners()) {
            for (Map.Entry<Integer, float[]> value : known.add(listener) ? last.entrySet()
                    : Collections.<Map.Entry<Integer, float[]>>emptySet()) {
                android.hardware.Sensor sensor = manager.getDefaultSensor(value.getKey());
                if (shadowOf(manager).hasListener(listener, sensor)) {
                    listener.onSensorChanged(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(sensor)
                            .setValues(value.getValue().clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                }
            }
        }
    }
    /**
     * -Dsdcard=DIR: the phone's internal storage (a scratch folder: a restore empties it).
     * -Dlock=PIN: the phone's lock screen PIN; the settings screen that the app asks to confirm
     * the lock answers with it. -Dengineermode.otg=DIR: a USB drive on OTG (the storage stand-in).
     * A power-off that the app asks of the power manager is printed and ends the run.
     */
    private void storageAndLock() {
        android.os.IPowerManager power = android.os.IPowerManager.Stub.asInterface(
                android.os.ServiceManager.getService(android.content.Context.POWER_SERVICE));
        org.robolectric.shadows.ShadowServiceManager.addBinderService(android.content.Context.POWER_SERVICE,
                android.os.IPowerManager.class, (android.os.IPowerManager) java.lang.reflect.Proxy.newProxyInstance(
                        android.os.IPowerManager.class.getClassLoader(), new Class<?>[] {android.os.IPowerManager.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("shutdown")) {
                                off("power off: " + args[1]);
                            }
                            return method.invoke(power, args);
                        }));
        String sdcard = System.getProperty("sdcard");
        if (sdcard != null) {
            File dir = new File(sdcard);
            shadowOf(phone().getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                    new android.os.storage.StorageVolume("emulated;0", dir, dir, "internal", true, false,
                            true, false, false, 0, android.os.UserHandle.SYSTEM, null, null,
                            android.os.Environment.MEDIA_MOUNTED));
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        }
        String pin = System.getProperty("lock");
        if (pin != null) {
            standin.LockSettingsStandIn.setCredential(0,
                    com.android.internal.widget.LockscreenCredential.createPin(pin));
            shadowOf(phone().getSystemService(android.app.KeyguardManager.class))
                    .setIsKeyguardSecure(true);
        }
    }

    private void confirmLock(Intent intent) {
        String pin = System.getProperty("lock");
        if (pin != null && intent.getBooleanExtra("return_credentials", false) && top() != null) {
            System.out.println("> confirm the lock " + pin);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("password",
                    com.android.internal.widget.LockscreenCredential.createPin(pin)));
            idle();
        }
    }

    /** Prints the factory reset asked of the system, the command left for recovery, the alarms. */
    private void recovery() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.FACTORY_RESET".equals(intent.getAction())) {
                System.out.println("  (to the system: " + intent + ")");
            }
        }
        String bcb = standin.RecoveryStandIn.getBcb();
        if (bcb != null) {
            System.out.println("  (recovery command: " + bcb.replace("\n", " ") + ")");
        }
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            System.out.println("  (alarm in " + (alarm.getTriggerAtMs()
                    - android.os.SystemClock.elapsedRealtime()) / 1000 + " s)");
        }
    }
    /**
     * -Dsim=1,2: the slots that hold a card (the telephony service reports them) as the app
     * starts; a step sim=1 changes them later, with the SIM_STATE_CHANGED broadcast.
     */
    private void sims(String sim) throws Exception {
        if (sim == null) {
            return;
        }
        System.out.println("> SIM cards in slots " + sim);
        java.util.List<String> slots = java.util.Arrays.asList(sim.split(","));
        org.robolectric.shadows.ShadowServiceManager.addBinderService("phone",
                com.android.internal.telephony.ITelephony.class,
                (com.android.internal.telephony.ITelephony) java.lang.reflect.Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[] {com.android.internal.telephony.ITelephony.class},
                        (proxy, method, args) -> method.getName().equals("asBinder") ? new android.os.Binder()
                                : method.getName().equals("hasIccCardUsingSlotIndex")
                                ? slots.contains(String.valueOf((Integer) args[0] + 1))
                                : org.robolectric.util.ReflectionHelpers.defaultValueForType(
                                        method.getReturnType().getName())));
        org.robolectric.util.ReflectionHelpers.callStaticMethod(android.telephony.TelephonyManager.class,
                "resetServiceCache");
        if (app != null) {
            app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
            runFor(3);
        }
    }

    /**
     * -Dnfc=field,04a1b2c3: a reader's RF field ("field"), a tag of that id that the NFC service
     * hands to the screen that asked for tags (foreground dispatch).
     */
    private void nfcField(String nfc) throws Exception {
        for (String item : nfc.split(",")) {
            if (item.equals("field")) {
                System.out.println("> NFC reader field");
                app.sendBroadcast(new Intent("com.android.nfc_extras.action.RF_FIELD_ON_DETECTED"));
                runFor(1);
                continue;
            }
            android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(app);
            Activity front = adapter == null ? null : shadowOf(adapter).getEnabledActivity();
            System.out.println("> NFC tag " + item + (front == null ? " (no screen asks for tags)" : ""));
            if (front != null) {
                byte[] id = new byte[item.length() / 2];
                for (int i = 0; i < id.length; i++) {
                    id[i] = (byte) Integer.parseInt(item.substring(2 * i, 2 * i + 2), 16);
                }
                android.nfc.Tag tag = android.nfc.Tag.createMockTag(id, new int[] {1},
                        new android.os.Bundle[] {new android.os.Bundle()}, 0L);
                Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent())
                        .setAction(android.nfc.NfcAdapter.ACTION_TAG_DISCOVERED)
                        .putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag)
                        .putExtra(android.nfc.NfcAdapter.EXTRA_ID, id);
                new android.app.Instrumentation().callActivityOnNewIntent(front, intent);
                runFor(1);
            }
        }
    }

    /**
     * -Dtype=TEXT>A>B...: types TEXT into the edit field of the dialog on top (else of the
     * screen), then taps A, B, ...; -Dtype='20;2>A': texts separated by ';' fill the edit fields
     * in order.
     */
    private void typed(String type) throws Exception {
        String[] steps = type.split(">");
        System.out.println("> type " + steps[0]);
        Dialog dialog = dialog();
        fill(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), steps[0]);
        show();
        for (int i = 1; i < steps.length; i++) {
            System.out.println("> tap " + steps[i]);
            tap(steps[i]);
            runFor(1);
        }
    }

    /** The phone has an NFC controller where its NFC boot property says so (-Dprops). */
    private void phoneNfc() {
        if (com.cymerio.engineermode.nfc.NfcUtil.isNfcSupport()) {
            shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        }
    }

    /** Lets the phone run that many seconds (the screens' worker threads), then shows the screen. */
    private void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            later(100);
            Thread.sleep(20);
        }
        follow();
        show();
    }
    /**
     * -Dsurface: the phone's display gives each surface view of the screen on top its surface
     * (the video recorder's preview, the video players), and of each screen that this opens.
     */
    private void surfaces() {
        java.util.Set<Object> given = new java.util.HashSet<>();
        for (int round = 0; round < 5 && top() != null; round++) {
            List<android.view.SurfaceView> views = new java.util.ArrayList<>();
            surfaceViews(top().getWindow().getDecorView(), views);
            views.removeIf(given::contains);
            if (views.isEmpty()) {
                break;
            }
            for (android.view.SurfaceView view : views) {
                given.add(view);
                System.out.println("> surface for " + top().getClass().getSimpleName());
                org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (android.view.SurfaceHolder.Callback callback
                        : holder.getCallbacks().toArray(new android.view.SurfaceHolder.Callback[0])) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888,
                            view.getWidth(), view.getHeight());
                }
            }
            idle();
            follow();
            show();
        }
    }

    private static void surfaceViews(View view, List<android.view.SurfaceView> out) {
        if (view instanceof android.view.SurfaceView) {
            out.add((android.view.SurfaceView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                surfaceViews(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * -Dreceiver=.MediaPlayerReceiver with -Dextras: a broadcast to that receiver of the app by its
     * name, as a tool on the PC sends it (am broadcast -n); then prints the audio route.
     */
    private void receiver(String receiver) throws InterruptedException {
        Intent intent = given(new Intent().setComponent(new ComponentName(app.getPackageName(),
                receiver.startsWith(".") ? app.getPackageName() + receiver : receiver)));
        System.out.println("> broadcast to " + intent.getComponent().getClassName() + " " + intent.getExtras());
        broadcast(intent);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle();
        }
        android.media.AudioManager audio = app.getSystemService(android.media.AudioManager.class);
        System.out.println("  audio: mode " + audio.getMode() + ", speakerphone "
                + (audio.isSpeakerphoneOn() ? "on" : "off") + ", music volume "
                + audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }
    /**
     * -Dcameras=back,front: the phone's cameras by facing, ids from 0, in the framework's camera
     * list and in camera2's (whose first camera gives the torch).
     */
    private void phoneCameras() {
        String cameras = System.getProperty("cameras");
        if (cameras == null) {
            return;
        }
        String[] facings = cameras.split(",");
        for (int id = 0; id < facings.length; id++) {
            boolean front = facings[id].equals("front");
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            info.facing = front ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                    : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = front ? 270 : 90;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
            android.hardware.camera2.CameraCharacteristics characteristics =
                    org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, front
                    ? android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
                    : android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(app.getSystemService(android.hardware.camera2.CameraManager.class))
                    .addCamera(String.valueOf(id), characteristics);
        }
    }
    /** -Drates=60,90,120: the refresh rates that the panel offers (a display mode each). */
    private void panelRates() {
        String rates = System.getProperty("rates");
        if (rates == null) {
            return;
        }
        String[] list = rates.split(",");
        android.view.Display.Mode[] modes = new android.view.Display.Mode[list.length];
        android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        for (int i = 0; i < list.length; i++) {
            modes[i] = new android.view.Display.Mode(i + 1, metrics.widthPixels, metrics.heightPixels,
                    Float.parseFloat(list[i]));
        }
        org.robolectric.shadows.ShadowDisplayManager.setSupportedModes(android.view.Display.DEFAULT_DISPLAY, modes);
    }
    // I26 ui
    /** The texts separated by ';' into the edit fields of the view tree, in their order. */
    private static void fill(View root, String texts) {
        List<android.widget.EditText> fields = editFields(root);
        String[] each = texts.split(";", -1);
        for (int i = 0; i < each.length; i++) {
            fields.get(i).setText(each[i]);
        }
    }

    /**
     * -Ddisplays=2: the phone has that many displays (each further one like the first), as its
     * display manager lists them.
     */
    private void displays() {
        String displays = System.getProperty("displays");
        for (int i = 1; displays != null && i < Integer.parseInt(displays); i++) {
            int id = org.robolectric.shadows.ShadowDisplayManager.addDisplay(RuntimeEnvironment.getQualifiers());
            System.out.println("> display " + id);
        }
    }
    // /I26 ui
    /**
     * -Dapps=com.android.filemanager/.FileActivity,com.android.bbkmusic/.Main: the phone's other
     * apps, each package installed with its launcher screen (ACTION_MAIN, CATEGORY_LAUNCHER)
     * before the app starts; the app finds them and opens them by their launch intent.
     */
    private void phoneApps() {
        String apps = System.getProperty("apps");
        for (String name : apps == null ? new String[0] : apps.split(",")) {
            ComponentName screen = ComponentName.unflattenFromString(name);
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = screen.getPackageName();
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
            android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, launcher);
            System.out.println("> app installed: " + screen.flattenToShortString());
        }
    }

    /**
     * The other apps' screens that the app opened and the user has not left, the newest last:
     * each with the screen that opened it and the request code.
     */
    private final List<Object[]> otherScreens = new ArrayList<>();

    /**
     * -Dleave: the user leaves the other app's screen on top (its back key): it ends with no result
     * (RESULT_CANCELED), which the screen that opened it for a result gets
     * (-Dsteps='tap=File manager|leave|tap=Normal').
     */
    private void leave() {
        if (otherScreens.isEmpty()) {
            System.out.println("> leave: no other app's screen is on top");
            return;
        }
        Object[] left = otherScreens.remove(otherScreens.size() - 1);
        System.out.println("> leave the other app: " + left[1]);
        Activity by = (Activity) left[0];
        if ((int) left[2] >= 0 && by != null && !by.isDestroyed()) {
            shadowOf(by).receiveResult((Intent) left[1], Activity.RESULT_CANCELED, null);
        }
        idle();
        follow();
        show();
    }
    /** Prints each row that the app stores in the phone's media store: its path, type and size. */
    private void mediaStore() {
        app.getContentResolver().registerContentObserver(Uri.parse("content://media"), true,
                new android.database.ContentObserver(null) {
                    @Override
                    public void onChange(boolean self, Uri uri) {
                        try (android.database.Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                            if (row != null && row.moveToFirst()) {
                                String path = row.getString(row.getColumnIndexOrThrow("_data"));
                                System.out.println("  (media store: " + uri + " = " + path + ", "
                                        + row.getString(row.getColumnIndexOrThrow("mime_type")) + ", "
                                        + row.getLong(row.getColumnIndexOrThrow("_size")) + " bytes"
                                        + (new File(path).exists() ? "" : ", no such file") + ")");
                            }
                        }
                    }
                });
    }
}
