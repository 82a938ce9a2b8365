import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet the way the emulator does (Headless, in this process), stops the
 * canvas's own frame loop and then plays the GameCanvas that DD2MIDlet created frame by frame.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    final GameCanvas canvas;
    final Image screen = Image.createImage(176, 208);
    final Graphics g = screen.getGraphics();

    /** Starts DD2MIDlet in Headless MicroEmulator with in-memory record stores. */
    static Game start() throws Exception {
        if (DD2MIDlet.instance == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "DD2MIDlet"});
        }
        return new Game(canvasOf(DD2MIDlet.instance));
    }

    static GameCanvas canvasOf(DD2MIDlet midlet) throws Exception {
        Field f = DD2MIDlet.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (GameCanvas) f.get(midlet);
    }

    /** A new run of the game in the same process: the record stores are kept. */
    static Game restart() throws Exception {
        // A phone starts each run in a new VM; the intro's glyph table is the one static field the
        // game empties, so it gets its initial value back here.
        Field glyphs = GameCanvas.class.getDeclaredField("glyphImages");
        glyphs.setAccessible(true);
        glyphs.set(null, new Image[8][]);
        GameCanvas.running = true;
        DD2MIDlet midlet = new DD2MIDlet();
        // the emulator's screen paints the new run's display, as it does the first one's
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        return new Game(canvasOf(midlet));
    }

    Game(GameCanvas c) throws Exception {
        canvas = c;
        GameCanvas.running = false;
        c.gameThread.join(5000);
        // The emulator may still paint the canvas once after the loop stops; wait until it is quiet.
        int[] before;
        do {
            before = state().clone();
            Thread.sleep(300);
        } while (!java.util.Arrays.equals(before, state()));
        settle();
    }

    /**
     * Waits until the emulator's event thread has run what is queued (showNotify after a
     * setCurrent, then the repaint it queues), so no paint of its own, which runs the game's
     * update, overlaps the test's frames. A quit MIDlet has no events to wait for.
     */
    void settle() {
        for (int i = 0; i < 2 && DD2MIDlet.instance != null; i++) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            DD2MIDlet.display.callSerially(done::countDown);
            try {
                done.await(2, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void frame() {
        canvas.paint(g);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    void key(int code) {
        canvas.keyPressed(code);
        frame();
        canvas.keyReleased(code);
        frame();
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    int[] state() {
        return (int[]) get("state");
    }

    int[] stats() {
        return (int[]) get("stats");
    }

    String[] texts() {
        return (String[]) get("texts");
    }

    /** Runs frames until state[index] == value; fails after max frames. */
    void until(int index, int value, int max) {
        for (int i = 0; i < max && state()[index] != value; i++) {
            frame();
        }
        if (state()[index] != value) {
            throw new AssertionError("state[" + index + "] is " + state()[index] + ", not " + value);
        }
    }

    /** Calls the game's own method of that name and number of arguments. */
    Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the start to the title screen. */
    Game toTitle() {
        until(47, 2, 3000);
        return this;
    }

    /**
     * From the title to the town: 新游戏, the purchase (the billing stand-in is switched to accept,
     * and the SMS is sent through the game's own form), the name typed by multi-tap and the opening
     * scroll skipped.
     */
    Game newGame() {
        toTitle();
        while (state()[44] != 0) {
            key(UP);
        }
        org.microemu.cldc.sms.Connection.setAccepting(true);
        key(FIRE);
        if (state()[47] == 2) {
            command("sendCommand");
            command("okCommand");
        }
        until(47, 15, 10);
        key(FIRE);
        until(47, 17, 10);
        keys('2', '3', FIRE);
        until(47, 21, 10);
        key(FIRE);
        until(47, 9, 10);
        return this;
    }

    /** Presses a command of the game's SMS form, as the phone does. */
    void command(String field) {
        canvas.commandAction((Command) get(field), (javax.microedition.lcdui.Displayable) get("smsForm"));
        settle();
    }
}
