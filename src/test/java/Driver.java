import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game once per test run as the emulator's headless mode does, through GameMidlet, on a
 * 240x320 screen, and plays it by key presses on its GameCanvas.
 */
final class Driver {

    static GameCanvas canvas;

    /** The thread that runs the game's frames. */
    static Thread loop;

    /** The screens seen from the start, in order, and the loading steps shown. */
    static final Vector<Integer> screens = new Vector<>();
    static final Vector<Integer> loadSteps = new Vector<>();

    static synchronized GameCanvas start() {
        if (canvas == null) {
            // Started before the emulator so the screens and load steps of startup are recorded;
            // it stops once the title shows.
            Thread watch = new Thread(() -> {
                while (screens.isEmpty() || screens.lastElement() != GameCanvas.SCREEN_TITLE) {
                    if (screens.isEmpty() || screens.lastElement() != GameCanvas.gameMode) {
                        screens.add(GameCanvas.gameMode);
                    }
                    loadSteps.add(GameCanvas.loadStep);
                    Thread.yield();
                }
            });
            watch.start();
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMidlet"});
            waitFor(() -> GameMidlet.instance != null && Display.getDisplay(GameMidlet.instance).getCurrent() != null, 10000);
            canvas = (GameCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
            waitFor(() -> GameCanvas.gameMode == GameCanvas.SCREEN_TITLE, 30000);
            // The loop thread is the one with GameCanvas.run on its stack.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                        loop = t;
                    }
                }
            }
        }
        return canvas;
    }

    /** Loads a level as the canvas does when the one before is done, and waits until it plays. */
    static void level(int n) {
        start();
        GameScene.level = n;
        canvas.onLevelDone();
        // level == n and a sprite count above 0 show that the new level, not the one before, is
        // loaded.
        waitFor(() -> GameCanvas.gameMode == GameCanvas.SCREEN_GAME && GameScene.level == n
                && GameScene.spriteCount > 0, 20000);
        frames(2);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
    }

    /** Waits about n frames of the game loop (100 ms each). */
    static void frames(int n) {
        sleep(100L * n);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void hold(int keyCode, int frames) {
        canvas.keyPressed(keyCode);
        frames(frames);
        release(keyCode);
    }

    /** Holds a key until the condition holds, as walking does. */
    static void hold(int keyCode, BooleanSupplier until) {
        canvas.keyPressed(keyCode);
        try {
            waitFor(until, 8000);
        } finally {
            release(keyCode);
        }
    }

    /** Lets a held key go, and waits until the game has read it and run a whole frame without it. */
    static void release(int keyCode) {
        canvas.keyReleased(keyCode);
        // A frame sets pressedKey to 0 after it reads the key. While paused no frame runs, so
        // paused ends the wait too.
        waitFor(() -> GameCanvas.pressedKey == 0 || GameCanvas.paused, 2000);
        frame();
    }

    /** Waits until the game's thread has run a whole frame that starts from now. */
    static void frame() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // First wait out any frame already running, then wait for the thread to use CPU time and
        // sleep again. That span is one whole frame.
        waitFor(Driver::sleeping, 2000);
        long ran = threads.getThreadCpuTime(loop.getId());
        waitFor(() -> sleeping() && threads.getThreadCpuTime(loop.getId()) > ran, 2000);
    }

    /** The game's thread sleeps between two frames: the only wait with a time-out in its loop. */
    static boolean sleeping() {
        // Thread.sleep in run is the only timed wait, so TIMED_WAITING means the thread is between
        // frames.
        return loop.getState() == Thread.State.TIMED_WAITING;
    }

    /**
     * Taps a key between two frames, as the canvas takes a tap: pressed and released, then waits until a
     * frame has read it once and the condition holds.
     */
    static void tap(int keyCode, BooleanSupplier taken) {
        // Press and release both land between frames, so the next frame reads the tap once and
        // then clears it.
        waitFor(Driver::sleeping, 2000);
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        waitFor(() -> GameCanvas.pressedKey == 0 && taken.getAsBoolean(), 8000);
    }

    static void press(int keyCode) {
        tap(keyCode, () -> true);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void up(int frames) {
        hold(key(Canvas.UP), frames);
    }

    static void down(int frames) {
        hold(key(Canvas.DOWN), frames);
    }

    static void left(int frames) {
        hold(key(Canvas.LEFT), frames);
    }

    static void fire() {
        press(Canvas.KEY_NUM5);
    }

    /** The colour of a screen pixel as the emulator's headless display shows it after the last frame. */
    static int pixel(int x, int y) {
        try {
            // The headless display image is reached through private emulator fields.
            java.lang.reflect.Field common = Common.class.getDeclaredField("instance");
            java.lang.reflect.Field context = Common.class.getDeclaredField("emulatorContext");
            common.setAccessible(true);
            context.setAccessible(true);
            EmulatorContext c = (EmulatorContext) context.get(common.get(null));
            MutableImage display = ((NoUiDisplayComponent) c.getDisplayComponent()).getDisplayImage();
            // The mask drops the alpha byte.
            return ((BufferedImage) ((J2SEMutableImage) display).getImage()).getRGB(x, y) & 0xffffff;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private static field of GameScene. */
    static Object scene(String name) {
        try {
            java.lang.reflect.Field f = GameScene.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The level's sprites and entities of the given class, in map order. */
    static <T> java.util.List<T> all(Class<T> type) {
        java.util.List<T> list = new java.util.ArrayList<>();
        // Copied, so adding the sprites leaves the scene's own Vector as it was.
        Vector<Object> everything = new Vector<>((Vector<?>) scene("entities"));
        for (int i = 0; i < GameScene.spriteCount; i++) {
            everything.add(GameScene.sprites[i]);
        }
        // seventhTurret is in neither list, so it is added on its own.
        everything.add(scene("seventhTurret"));
        for (Object o : everything) {
            if (type.isInstance(o)) {
                list.add(type.cast(o));
            }
        }
        return list;
    }

    static int count(Class<?> type) {
        return all(type).size();
    }

    /** The pickup of the given type (KindSprite.type), or null once it is taken. */
    static KindSprite pickup(int type) {
        for (KindSprite k : all(KindSprite.class)) {
            if (k.type == type) {
                return k;
            }
        }
        return null;
    }

    /** The enemy nearest to a world position. */
    static UnitSprite enemyAt(int x, int y) {
        UnitSprite best = null;
        for (UnitSprite u : all(UnitSprite.class)) {
            // Distance is |dx| + |dy|. On a tie the earlier one stays.
            if (best == null || Math.abs(u.x - x) + Math.abs(u.y - y) < Math.abs(best.x - x) + Math.abs(best.y - y)) {
                best = u;
            }
        }
        return best;
    }

    /** Puts the hero at a world position, as standing there. */
    static void place(int x, int y) {
        GameScene.hero.setPosition(x, y);
        frame();
    }

    /** Walks the hero onto a spot from just below it, or until what it finds there stops the walk. */
    static void walkOnto(int x, int y) {
        place(x, y + 20);
        // The walk also stops when the state leaves normal, as on a dialog or a pickup.
        hold(key(Canvas.UP), () -> GameScene.hero.y <= y || GameScene.state != GameScene.HERO_STATE_NORMAL);
    }

    /** Closes a dialog if one shows. */
    static void closeDialog() {
        if (GameScene.dialogShowing) {
            press(Canvas.KEY_POUND);
        }
    }
}
