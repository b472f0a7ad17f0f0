package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import LorlaTro.BasicCanvas;
import LorlaTro.events.GameManager;
import LorlaTro.menus.BasicMenu;
import LorlaTro.menus.BasicScreen;
import LorlaTro.menus.MenuItem;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.CanvasManager;
import LorlaTro.tools.Defines;
import LorlaTro.tools.PhysicalSprite;
import consoleserver.ConsoleServer;
import platforms.Android.Canvas;
import platforms.Android.LorlaTro_2;

/**
 * The host's part of a start: builds LorlaTro_2 from the manifest (GameApplication is its
 * Application), runs the console's stand-in server, gives the game's Canvas an 800x480 surface,
 * idles the main looper while the game thread runs, feeds touches and keys to the Canvas's own
 * handlers, and reads back what the game shows.
 */
public class AppHost {
    public static final int WIDTH = 800, HEIGHT = 480;

    /** The console's stand-in server; started before the Application (see serve()). */
    public static final ConsoleServer server = new ConsoleServer();
    public ActivityController<LorlaTro_2> game;
    public Canvas canvas;
    /** Console screens the host opened for intents the app started, newest last. */
    public final List<Activity> screens = new ArrayList<>();
    /** Every activity intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** Every service intent the app started, in order; each was run as the system would. */
    public final List<Intent> services = new ArrayList<>();
    private final List<String> lastReport = new ArrayList<>();
    /** The screen (or the game) on top when each console screen opened: it gets the result. */
    private final java.util.Map<Activity, Activity> callers = new java.util.HashMap<>();

    /** Starts the server; call from @BeforeClass, as the Application is created before each test. */
    public static void serve() throws java.io.IOException {
        if (Boolean.getBoolean("logcat")) org.robolectric.shadows.ShadowLog.stream = System.out;
        server.start();
    }

    /** The device's side: a Wi-Fi network is up and alarms go off when they fall due. */
    public AppHost() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ShadowAlarmManager.setAutoSchedule(true);
    }

    public AppHost start() {
        return start(null);
    }

    /** Starts the game as a launch intent (null: the launcher's) would. */
    public AppHost start(Intent launch) {
        game = Robolectric.buildActivity(LorlaTro_2.class, launch).setup();
        long end = System.currentTimeMillis() + 10000;
        while (canvas == null && System.currentTimeMillis() < end) {
            idle(20);
            canvas = find(game.get().getWindow().getDecorView());
        }
        if (canvas == null) throw new IllegalStateException("the game never set up its Canvas");
        canvas.surfaceCreated(canvas.getHolder());
        canvas.surfaceChanged(canvas.getHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        return this;
    }

    public void stop() {
        if (BasicCanvas.getInstance() != null) BasicCanvas.getInstance().stopLogic();
        idle(100);
    }

    private static Canvas find(View v) {
        if (v instanceof Canvas) return (Canvas) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Canvas c = find(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /** Lets ms pass on the game thread while the main looper runs what falls due. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            fireDueRtcAlarms();
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) started.add(i);
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) runService(i);
            for (Activity a : screens) if (a.isFinishing() && callers.containsKey(a)) deliverResult(a);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Auto-schedule times every alarm on elapsedRealtime, so RTC alarms (wall-clock times) go off here when due. */
    private static void fireDueRtcAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if ((a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP) && a.getTriggerAtMs() <= ShadowSystem.currentTimeMillis()) alarms.fireAlarm(a);
    }

    /** Runs a service the app started, as the system would (an IntentService works on its own thread). */
    private void runService(Intent intent) {
        services.add(intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run until the condition holds, up to ms; true when it did. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
        return condition.getAsBoolean();
    }

    /** Waits up to ms for the game to reach the level; true when it did. */
    public boolean waitForLevel(int level, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (level() != level && System.currentTimeMillis() < end) idle(20);
        return level() == level;
    }

    public int level() {
        BasicCanvas c = BasicCanvas.getInstance();
        return c == null ? -1 : c.myCurrentLevel;
    }

    private void touch(int action, int x, int y, long downTime) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        canvas.onTouchEvent(e);
        e.recycle();
    }

    public void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t);
        idle(60);
        touch(MotionEvent.ACTION_UP, x, y, t);
        idle(120);
    }

    /** Taps the middle of each shown sprite of the type, as a finger would; returns how many. */
    public int tapSprites(int type) {
        List<int[]> at = new ArrayList<>();
        Vector<?> sprites = GameManager.getInstance().mySprites;
        for (int i = 0; i < sprites.size(); i++) {
            BasicSprite s = (BasicSprite) sprites.get(i);
            PhysicalSprite p = s == null ? null : s.myPhysicalSprite;
            if (p != null && p.isVisible() && (Integer) get(s, "mySpriteTypeId", BasicSprite.class) == type)
                at.add(new int[] {(p.getLogicalXOnScreen() + p.getLogicalWidth() / 2) / Defines.PRECISION, (p.getLogicalYOnScreen() + p.getLogicalHeight() / 2) / Defines.PRECISION});
        }
        for (int[] xy : at) tap(xy[0], xy[1]);
        return at.size();
    }

    public void drag(int x1, int y1, int x2, int y2) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x1, y1, t);
        idle(60);
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, t);
            idle(30);
        }
        touch(MotionEvent.ACTION_UP, x2, y2, t);
        idle(120);
    }

    public void key(int keyCode) {
        canvas.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        canvas.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(120);
    }

    /** Taps the item of the menu on top whose label starts with the text; false when none shows. */
    public boolean tapItem(String label) {
        BasicScreen s = BasicCanvas.getInstance().getBasicScreen();
        if (!(s instanceof BasicMenu)) return false;
        try {
            Method at = BasicMenu.class.getDeclaredMethod("getItemAt", int.class, int.class);
            at.setAccessible(true);
            int x = s.getX() + s.getWidth() / 2;
            for (int y = s.getY(); y < s.getY() + s.getHeight(); y += 2) {
                MenuItem item = (MenuItem) at.invoke(s, x, y);
                if (item != null && label(item).toLowerCase().startsWith(label.toLowerCase())) {
                    tap(x, y);
                    return true;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** Builds the console screen an intent of the app asks for, as the system would start it. */
    public Activity open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity caller = screen() != null ? screen() : game.get();
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        callers.put(a, caller);
        screens.add(a);
        idle(50);
        return a;
    }

    /** The console screen on top that is still open, or null. */
    public Activity screen() {
        for (int i = screens.size() - 1; i >= 0; i--) if (!screens.get(i).isFinishing()) return screens.get(i);
        return null;
    }

    /** A closed screen's result goes to the screen that started it for a result, as the system would. */
    private void deliverResult(Activity a) {
        Activity caller = callers.remove(a);
        try {
            shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started with startActivity: no result goes back
        }
    }

    /** What the game shows now: level, screens, sprites (type, groups, position) and texts. */
    public List<String> report() {
        List<String> out = new ArrayList<>();
        BasicCanvas c = BasicCanvas.getInstance();
        if (c == null) return out;
        out.add("level " + c.myCurrentLevel);
        StringBuilder v = new StringBuilder("score " + c.getUnprecisedScore() + " globals");
        for (int g : LorlaTro.tools.Variables.global_intVolatile) v.append(' ').append(g / (double) Defines.PRECISION);
        out.add(v.toString());
        for (Object o : (Stack<?>) get(c, "myBasicScreens", LorlaTro.AbstractCanvas.class)) {
            BasicScreen s = (BasicScreen) o;
            StringBuilder b = new StringBuilder("screen " + s.getClass().getSimpleName());
            if (s instanceof BasicMenu) {
                for (Object item : (Vector<?>) get(s, "myItems", BasicMenu.class)) b.append(" [").append(label((MenuItem) item)).append(']');
            }
            out.add(b.toString());
        }
        Vector<?> sprites = GameManager.getInstance().mySprites;
        for (int i = 0; i < sprites.size(); i++) {
            BasicSprite s = (BasicSprite) sprites.get(i);
            if (s == null || s.myGroups == null) continue;
            // a pooled controller or canvas-only sprite keeps the type of its last use: it has none
            StringBuilder b = new StringBuilder("sprite type " + (s.myPhysicalSprite == null || s.myCanvasManager != null ? -1 : get(s, "mySpriteTypeId", BasicSprite.class)) + " groups " + java.util.Arrays.toString(s.myGroups));
            PhysicalSprite p = s.myPhysicalSprite;
            if (p != null) b.append(" at ").append(p.getLogicalXOnScreen() / Defines.PRECISION).append(',').append(p.getLogicalYOnScreen() / Defines.PRECISION)
                    .append(" size ").append(p.getLogicalWidth() / Defines.PRECISION).append('x').append(p.getLogicalHeight() / Defines.PRECISION).append(p.isVisible() ? "" : " hidden");
            CanvasManager cm = s.myCanvasManager;
            Object[] texts = cm == null ? null : (Object[]) get(cm, "myStrings", CanvasManager.class);
            int[][] shapes = cm == null ? null : (int[][]) get(cm, "myShapes", CanvasManager.class);
            if (shapes != null && shapes.length > 0 && shapes[0][0] == CanvasManager.RECTANGLE) b.append(" fill ").append(shapes[0][CanvasManager.WIDTH_INDEX] / Defines.PRECISION);
            if (texts != null) for (Object t : texts) if (t != null && t.toString().length() > 0) b.append(" text \"").append(t).append('"');
            out.add(b.toString());
        }
        return out;
    }

    /** The lines of report() that changed since the last call. */
    public List<String> changes() {
        List<String> now = report(), diff = new ArrayList<>();
        for (String l : now) if (!lastReport.contains(l)) diff.add(l);
        for (String l : lastReport) if (!now.contains(l)) diff.add("gone: " + l);
        lastReport.clear();
        lastReport.addAll(now);
        return diff;
    }

    private static String label(MenuItem item) {
        try {
            Method m = MenuItem.class.getDeclaredMethod("getDisplayedLabel");
            m.setAccessible(true);
            return (String) m.invoke(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Object o, String field, Class<?> in) {
        try {
            Field f = in.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
