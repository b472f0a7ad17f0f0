package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import platforms.Android.LorlaTro_2;

/**
 * The start command (see README): starts the app in its host and plays the input script named by
 * -Dscript, printing what the game does. Script lines: tap X Y | drag X1 Y1 X2 Y2 | key BACK|MENU |
 * wait MS | item LABEL (taps a menu item) | call METHOD (a public method of the game activity) |
 * click ID (a control of the console screen on top) | shot NAME (target/NAME.png of that screen) |
 * server stop|start. Lines starting with # are comments.
 */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private AppHost host;
    private int intentsSeen;

    @BeforeClass
    public static void serve() throws IOException {
        AppHost.serve();
    }

    @AfterClass
    public static void shutDown() {
        AppHost.server.stop();
    }

    @Test
    public void start() throws Exception {
        List<String> script = readScript(System.getProperty("script"));
        host = new AppHost().start();
        say("started: " + host.game.get().getClass().getName() + " on an " + AppHost.WIDTH + "x" + AppHost.HEIGHT + " surface");
        host.waitForLevel(1, 10000);
        host.idle(1500);
        show();
        for (String line : script) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            say("> " + line);
            try {
                run(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
            } catch (RuntimeException e) {
                say("  could not run it: " + e);
            }
            show();
        }
        host.stop();
    }

    private void run(String cmd, String arg) throws Exception {
        String[] a = arg.split("\\s+");
        switch (cmd) {
            case "tap": host.tap(Integer.parseInt(a[0]), Integer.parseInt(a[1])); break;
            case "drag": host.drag(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])); break;
            case "key": host.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg)); break;
            case "wait": host.idle(Long.parseLong(arg)); break;
            case "item": if (!host.tapItem(arg)) say("  no menu item \"" + arg + "\" shows"); break;
            case "call":
                final LorlaTro_2 game = LorlaTro_2.Instance;
                game.getClass().getMethod(arg).invoke(game);
                host.idle(300);
                break;
            case "click": {
                Activity top = top();
                View v = top.findViewById(top.getResources().getIdentifier(arg, "id", top.getPackageName()));
                if (v == null) say("  no control \"" + arg + "\" on " + top.getClass().getSimpleName());
                else v.performClick();
                host.idle(300);
                break;
            }
            case "shot": say("  saved " + shot(top(), arg)); break;
            case "server": if (arg.equals("stop")) AppHost.server.stop(); else AppHost.server.start(); break;
            default: say("  unknown command \"" + cmd + "\"");
        }
    }

    private Activity top() {
        if (host.screens.isEmpty()) throw new IllegalStateException("no console screen is open");
        return host.screens.get(host.screens.size() - 1);
    }

    /** Prints what changed, and opens each console screen the app started, as the system would. */
    private void show() throws Exception {
        for (String l : host.changes()) say("  " + l);
        while (intentsSeen < host.started.size()) {
            Intent i = host.started.get(intentsSeen++);
            say("  started " + i + (i.getExtras() != null ? " extras " + i.getExtras() : ""));
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(host.game.get().getPackageName())) {
                Activity a = host.open(i);
                say("  screen " + a.getClass().getSimpleName() + (a.isFinishing() ? " (closed itself)" : " open"));
            }
        }
    }

    static File shot(Activity a, String name) throws IOException {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(AppHost.WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(AppHost.HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, AppHost.WIDTH, AppHost.HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(AppHost.WIDTH, AppHost.HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File f = new File("target", name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static List<String> readScript(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            say("no input script given (-Dscript=FILE): starting the app without input");
            return new ArrayList<>();
        }
        File f = new File(path);
        if (!f.isFile()) {
            say("input script " + path + " not found: starting the app without input");
            return new ArrayList<>();
        }
        List<String> lines = Files.readAllLines(f.toPath());
        if (lines.stream().allMatch(l -> l.trim().isEmpty() || l.trim().startsWith("#"))) say("input script " + path + " is empty: starting the app without input");
        return lines;
    }

    private static void say(String s) {
        System.out.println(s);
    }
}
