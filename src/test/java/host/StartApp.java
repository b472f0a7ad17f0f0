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
 * tapall TYPE (taps each shown sprite of that type) | wait MS | item LABEL (taps a menu item) | call METHOD (a public method of the game activity, or
 * a static one given with its class that takes the game as its Context, or with "()" one that takes nothing) |
 * click ID (a control of the console screen on top; tap and key go to that screen while one is open) | shot NAME (target/NAME.png of that screen) |
 * reopen SCREEN (the system opens the screen the app last started, e.g. AwardDialogActivity, again) |
 * server stop|start|data NAME JSON (the stand-in serves JSON as its data file NAME; leading ones apply before the start) | status (console: page views reported since the last status, player, cloud
 * variable, banner, version, sync records and alarms) | sdk deposit N|charge N|unlock BADGE (a game's public
 * calls) | intent EVENT (onNewIntent with a launch event) | package added|removed PKG | network on|off.
 * Lines starting with # are comments.
 */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private AppHost host;
    private int intentsSeen;
    private int logsSeen;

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
        keep(new File(STORAGE), records());
        for (String line : script) { // the script's leading "server data" lines give the server's data from the start
            if (line.trim().startsWith("server data ")) run("server", line.trim().substring(7));
            else if (!line.trim().isEmpty() && !line.trim().startsWith("#")) break;
        }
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
        keep(records(), new File(STORAGE));
        // The game's shutdown defers a dump of its remote log (10 s on): let that time pass, as the device would.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        host.idle(1500);
        showLogs();
        File kept = new File(host.game.get().getFilesDir(), "shippableLog.txt");
        if (kept.exists()) say("  the log stays on the device for a later retry (" + kept.length() + " bytes)");
    }

    private void run(String cmd, String arg) throws Exception {
        String[] a = arg.split("\\s+");
        switch (cmd) {
            case "tap":
                if (host.screen() != null) tapScreen(host.screen(), Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                else host.tap(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                break;
            case "drag": host.drag(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3])); break;
            case "key":
                if (host.screen() != null) keyScreen(host.screen(), KeyEvent.keyCodeFromString("KEYCODE_" + arg));
                else host.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
                break;
            case "tapall": say("  tapped " + host.tapSprites(Integer.parseInt(arg))); break;
            case "wait": host.idle(Long.parseLong(arg)); break;
            case "item": if (!host.tapItem(arg)) say("  no menu item \"" + arg + "\" shows"); break;
            case "call":
                final LorlaTro_2 game = LorlaTro_2.Instance;
                if (arg.contains(".") && arg.endsWith("()")) Class.forName(arg.substring(0, arg.lastIndexOf('.'))).getMethod(arg.substring(arg.lastIndexOf('.') + 1, arg.length() - 2)).invoke(null);
                else if (arg.contains(".")) Class.forName(arg.substring(0, arg.lastIndexOf('.'))).getMethod(arg.substring(arg.lastIndexOf('.') + 1), android.content.Context.class).invoke(null, game);
                else game.getClass().getMethod(arg).invoke(game);
                host.idle(300);
                break;
            case "click": {
                Activity top = top();
                View v = top.findViewById(top.getResources().getIdentifier(arg, "id", top.getPackageName()));
                if (v == null || !v.isShown()) say("  no control \"" + arg + "\" shows on " + top.getClass().getSimpleName());
                else if (!v.isEnabled()) say("  control \"" + arg + "\" is disabled");
                else v.performClick();
                host.idle(300);
                break;
            }
            case "reopen": {
                Intent last = null;
                for (Intent i : host.started) if (i.getComponent() != null && i.getComponent().getClassName().endsWith("." + arg)) last = i;
                Activity opened = host.open(last);
                say("  screen " + opened.getClass().getSimpleName() + (opened.isFinishing() ? " (closed itself)" : " open"));
                break;
            }
            case "shot": say("  saved " + shot(top(), arg)); break;
            case "server":
                if (arg.equals("stop")) AppHost.server.stop();
                else if (a[0].equals("data")) AppHost.server.setData(a[1], arg.substring(arg.indexOf(a[1]) + a[1].length()).trim());
                else AppHost.server.start();
                break;
            case "status": case "sdk": case "intent": case "package": case "network": SdkDriver.run(host, cmd, a); break;
            default: say("  unknown command \"" + cmd + "\"");
        }
    }

    private Activity top() {
        if (host.screen() == null) throw new IllegalStateException("no console screen is open");
        return host.screen();
    }

    /** A touch on the console screen on top (it covers the game), through its window as the system delivers it. */
    private void tapScreen(Activity screen, int x, int y) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
            screen.dispatchTouchEvent(e);
            e.recycle();
            host.idle(60);
        }
        host.idle(240);
    }

    private void keyScreen(Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        host.idle(300);
    }

    /** Prints what changed, and opens each console screen the app started, as the system would. */
    private void show() throws Exception {
        for (String l : host.changes()) say("  " + l);
        showLogs();
        while (intentsSeen < host.started.size()) {
            Intent i = host.started.get(intentsSeen++);
            say("  started " + i + (i.getExtras() != null ? " extras " + i.getExtras() : ""));
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LorlaTro_2.class.getName())) {
                say("  the game is running: its task comes to the front as it is");
            } else if (i.getComponent() != null && i.getComponent().getPackageName().equals(host.game.get().getPackageName())) {
                Activity a = host.open(i);
                say("  screen " + a.getClass().getSimpleName() + (a.isFinishing() ? " (closed itself)" : " open"));
            }
        }
    }

    /** Prints each log.txt the log server received since the last call, one logged line a row. */
    private void showLogs() {
        List<String> logs = AppHost.server.getUploadedLogs();
        while (logsSeen < logs.size()) say("  the log server received log.txt:\n    " + logs.get(logsSeen++).trim().replace("\r\n", "\n    "));
    }

    static File shot(Activity a, String name) throws IOException {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(AppHost.WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(AppHost.HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, AppHost.WIDTH, AppHost.HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(AppHost.WIDTH, AppHost.HEIGHT, Bitmap.Config.ARGB_8888);
        // No window frame draws here, so view animations (e.g. the category tabs' fill-after moves)
        // start on this draw: a first draw starts them, the second draws them 10 s on, at their end.
        Object attachInfo = org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            org.robolectric.util.ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
            root.draw(new android.graphics.Canvas(bitmap));
            org.robolectric.util.ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis() + 10000);
            bitmap.eraseColor(0);
        }
        root.draw(new android.graphics.Canvas(bitmap));
        File f = new File("target", name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** -Dstorage=DIR keeps the device's saved records in DIR from one run to the next (a relaunch on the same storage). */
    private static final String STORAGE = System.getProperty("storage", "");

    private static File records() {
        return new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "records");
    }

    /** Copies the records over, before the game activity reads them or after the game ended. */
    private static void keep(File from, File to) throws IOException {
        File[] files = STORAGE.isEmpty() ? null : from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File f : files) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        say("storage: " + files.length + " record(s) from " + from + " to " + to);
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
