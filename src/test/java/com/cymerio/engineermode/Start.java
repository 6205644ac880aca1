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
import android.os.SystemProperties;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.List;

import vendor.factory.hardware.vivoem.V1_0.IVivoEm;

/**
 * The start: runs the app in Robolectric the way the phone runs it (see README.md, "Start").
 * Inputs are Java system properties: props, code, activity (+ extras), broadcast (+ data,
 * extras), command, tap. It prints each screen reached with the texts it shows, and writes a
 * PNG of the last screen to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start extends SystemAppTest {
    private Activity printed;
    private int toastsPrinted;

    @Override
    public void startApp() throws Exception {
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
        super.startApp();
    }

    @Test
    public void run() throws Exception {
        String code = System.getProperty("code");
        String activity = System.getProperty("activity");
        String broadcast = System.getProperty("broadcast");
        String command = System.getProperty("command");
        if (code != null) {
            System.out.println("> secret code " + code);
            secretCode(code);
        }
        if (activity != null) {
            Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(),
                    activity.startsWith(".") ? app.getPackageName() + activity : activity));
            extras(intent);
            System.out.println("> start " + intent.getComponent().getClassName());
            open(intent);
        }
        if (broadcast != null) {
            Intent intent = new Intent(broadcast);
            if (System.getProperty("data") != null) {
                intent.setData(Uri.parse(System.getProperty("data")));
            }
            extras(intent);
            System.out.println("> broadcast " + intent);
            broadcast(intent);
        }
        if (command != null) {
            Class<?> service = Class.forName("com.cymerio.engineermode.socketcommand.SocketReceiverService");
            Robolectric.buildService(service.asSubclass(Service.class)).create();
            idle();
            for (String text : command.split(";")) {
                System.out.println("> command " + text);
                String reply = IVivoEm.getService().getServerCallback().callbackEngineerMode(text);
                idle();
                System.out.println("< " + reply);
                follow();
            }
        }
        show();
        String taps = System.getProperty("tap");
        if (taps != null) {
            for (String text : taps.split(">")) {
                System.out.println("> tap " + text);
                tap(text);
                show();
            }
        }
        screenshot();
    }

    private static void extras(Intent intent) {
        String extras = System.getProperty("extras");
        if (extras == null) {
            return;
        }
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    @Override
    protected Activity follow() {
        Activity top = super.follow();
        startServices();
        return top;
    }

    /** Runs each service of this app that the code has started. */
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                System.out.println("  (service of another app: " + intent + ")");
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                System.out.println("  service " + cls.getName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
                idle();
            } catch (ClassNotFoundException e) {
                System.out.println("  (service not in the build: " + component.getClassName() + ")");
            }
        }
    }

    @Override
    protected void otherApp(Intent intent) {
        System.out.println("  (another app: " + intent + ")");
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
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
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
}
