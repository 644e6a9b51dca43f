package tests;

import java.lang.reflect.Field;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it as a user would:
 * keys, list choices and commands. The MIDlet's classes live in the host's class loader, so its fields
 * are read by name through reflection.
 */
public class Host {
    public static Object midlet;

    /** The 128x128 game area as the last step() painted it. */
    public static Image screen;

    /**
     * Starts the MIDlet and waits for its main menu. Record stores are files in a home folder of this
     * test's own; calling it again stops the running MIDlet's timer and starts the program anew on them.
     */
    public static void start() throws Exception {
        // The first call points user.home at a new temp folder named "game-home...". Later calls
        // in this JVM reuse it, so record stores survive a restart.
        if (System.getProperty("user.home").indexOf("game-home") < 0) {
            System.setProperty("user.home", Files.createTempDirectory("game-home").toString());
        } else if (midlet != null) {
            // The old MIDlet's timer is cancelled before a new MIDlet is started.
            manual();
        }
        midlet = null;
        // Cleared so that the wait below picks up the new MIDlet, never the old one.
        MIDletBridge.setCurrentMIDlet(null);
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "com.nokia.mid.appl.adrace.ArMIDlet"});
            }
        });
        // Daemon, so the host thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // Waits at most 200 × 50 ms = 10 s for the MIDlet to register.
        for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        // State 1 is the menu; PauseTest finds its Continue list there.
        waitFor(1);
    }

    /** Stops the MIDlet's timer, so that step() alone moves the game on. */
    public static void manual() throws Exception {
        ((java.util.Timer) get("timer")).cancel();
        // Timer.cancel() does not stop a run already in progress. The pause gives such a run time
        // to finish.
        Thread.sleep(200);
    }

    /**
     * Runs n frames: each call of the timer task runs exactly one update. Then the MIDlet paints into
     * screen, so that an error in paint fails the test. At the end it waits for the host to show what
     * the frames set current.
     */
    public static void step(int n) throws Exception {
        Object task = get("timerTask");
        Field clock = task.getClass().getField("lastFrameTime");
        if (screen == null) {
            screen = Image.createImage(128, 128);
        }
        for (int i = 0; i < n; i++) {
            // lastFrameTime is static, so it is set with a null owner. It is reset before every
            // run so that each run does one update.
            clock.setInt(null, 0);
            ((Runnable) task).run();
            try {
                // paint() is reached by reflection. Its own exception arrives wrapped in
                // InvocationTargetException and is unwrapped as the cause.
                midlet.getClass().getMethod("paint", Graphics.class).invoke(midlet, screen.getGraphics());
            } catch (InvocationTargetException e) {
                throw new AssertionError("paint failed in state " + get("state"), e.getCause());
            }
        }
        // One sync after all n frames shows whatever the last frame made current.
        sync();
    }

    /** Chooses New game and the stage (0..2) with the timer stopped: the first race is loading then. */
    public static void newGame(int stage) throws Exception {
        manual();
        choose("New game");
        choose(stage);
    }

    /** Releases the key sequence that ends a race with 10000 (win) or with 0. */
    public static void endRace(boolean win) throws Exception {
        keys(win ? new int[] {53, 50, 50, 55, 56, 52} : new int[] {55, 56, 51, 56, 52, 51});
    }

    /** Steps until the mini-game in the field (e.g. "raceScreen") exists and shows the screen, at most max frames. */
    public static void stepToScreen(String game, int screen, int max) throws Exception {
        // get(game) is checked first because num() on a null game would throw a
        // NullPointerException.
        for (int i = 0; i < max && (get(game) == null || num(game + ".screenState") != screen); i++) {
            step(1);
        }
        if (get(game) == null || num(game + ".screenState") != screen) {
            throw new AssertionError(game + " did not reach screen " + screen);
        }
    }

    /** Waits (with the timer running) until the MIDlet is in the state. */
    public static void waitFor(int state) throws Exception {
        // Polls 400 × 25 ms, at most 10 s.
        for (int i = 0; i < 400; i++) {
            if (midlet != null && num("state") == state && display().getCurrent() != null) {
                sync(); // the host shows what the MIDlet set current a moment later
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("state " + state + " not reached, still " + (midlet == null ? "none" : get("state")));
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, and waits until the host has handed both events on. */
    public static void key(int code) throws Exception {
        // Press and release are sent back to back. To hold a key across frames, call
        // display().keyPressed alone, as GameSceneTest does.
        display().keyPressed(code);
        display().keyReleased(code);
        sync();
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Waits until the host's event queue has run what was posted before. */
    public static void sync() throws Exception {
        // callSerially runs after the events posted before it, so the latch opens once they have
        // been handled. The 5-second limit turns a stuck queue into a failure.
        final CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the host's event queue is stuck");
        }
    }

    /** Chooses entry index of the list shown. */
    public static void choose(int index) throws Exception {
        List list = (List) current();
        // Selecting and then sending SELECT_COMMAND is what a user's pick does.
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        sync();
    }

    /** Chooses the entry of the list shown whose text is given. */
    public static void choose(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Gives the command with this label to the screen shown, and waits until the host has shown what follows. */
    public static void command(String label) throws Exception {
        for (Object c : (Object[]) get("commands")) {
            Command command = (Command) c;
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current());
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Reads a field of the MIDlet, or a path of fields such as "gameScene.raceScore". */
    public static Object get(String path) throws Exception {
        Object value = midlet;
        // Splits on a literal dot. A null field along the path throws a NullPointerException.
        for (String name : path.split("\\.")) {
            value = field(value.getClass(), name).get(value);
        }
        return value;
    }

    public static int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    public static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        // Without a dot, lastIndexOf gives -1, so the owner is the MIDlet and substring(0) is the
        // whole name.
        Object owner = dot < 0 ? midlet : get(path.substring(0, dot));
        field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
    }

    /** Calls the public method of that name on the object at path, e.g. call("gameScreen", "changeScreen", (byte) 8). */
    public static Object call(String path, String name, Object... args) throws Exception {
        Object owner = get(path);
        for (Method method : owner.getClass().getMethods()) {
            // The first public method whose name and argument count match is invoked; overloads
            // with the same count are not told apart. Boxed arguments are unboxed by invoke.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so each superclass is tried in turn.
        // setAccessible opens private fields.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
