package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import com.bradetro.j2me.pluto.PlutoMidlet;

/**
 * Drives the game the way a player does: keys to the shown screen, waits
 * for what the game's own timers do, and steps game frames by hand.
 */
public class Game {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /** A state the game is waited for to reach. */
    public interface Check {
        /**
         * Polled every 20 ms from the waiting thread, so it may also press keys to move the game
         * on.
         */
        boolean done();
    }

    public static PlutoMidlet midlet() {
        return GameScreen.midlet;
    }

    public static GameScreen screen() {
        return GameScreen.instance;
    }

    /** Waits up to twenty seconds for the check to pass. */
    public static void await(String what, Check check) throws InterruptedException {
        // fail throws, which ends the loop once the twenty seconds are up.
        long end = System.currentTimeMillis() + 20000L;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The menu screen once it is shown and its opening is over (a key ends it). */
    public static MenuCanvas menu() throws InterruptedException {
        await("the menu", new Check() {
            public boolean done() {
                MenuCanvas menu = midlet().menuScreen;
                if (menu == null || !menu.isShown()) {
                    return false;
                }
                if (menu.intro) {
                    // Pressed from inside the check so the menu's opening ends on the next poll.
                    menu.keyPressed(FIRE);
                }
                return !menu.intro && !menu.leaving;
            }
        });
        return midlet().menuScreen;
    }

    /** Picks a menu entry with the left soft key, at a player's pace. */
    public static void select(int index) throws InterruptedException {
        MenuCanvas menu = menu();
        Thread.sleep(300);
        // The entry is set directly instead of moving to it with the direction keys.
        menu.selected = index;
        menu.keyPressed(LEFT_SOFT);
    }

    /** Picks a menu entry and waits for the screen of the given kind. */
    public static MenuCanvas choose(int index, int kind) throws InterruptedException {
        select(index);
        return await(kind);
    }

    /** Goes back with the right soft key and waits for the screen of the given kind. */
    public static MenuCanvas back(final int kind) throws InterruptedException {
        menu().keyPressed(RIGHT_SOFT);
        return await(kind);
    }

    /** Waits for the menu screen of the given kind, and for the game to finish setting it up. */
    public static MenuCanvas await(final int kind) throws InterruptedException {
        await("menu kind " + kind, new Check() {
            public boolean done() {
                return midlet().menuScreen != null && midlet().menuScreen.kind == kind;
            }
        });
        Thread.sleep(100);
        return menu();
    }

    /** Whether MicroEmulator runs another MIDlet than the game now. */
    public static boolean closed() {
        try {
            // Game is loaded by the MIDlet's class loader, so the emulator's MIDletBridge is
            // reached by name through the system class loader.
            Class bridge = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge");
            return bridge.getMethod("getCurrentMIDlet", new Class[0]).invoke(null, new Object[0]) != midlet();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the game to close. */
    public static void awaitClosed() throws InterruptedException {
        await("the game to close", new Check() {
            public boolean done() {
                return closed();
            }
        });
    }

    /** Keys through the splash to the language menu. */
    public static MenuCanvas toLanguageMenu() throws Exception {
        await("the language menu", new Check() {
            public boolean done() {
                SplashScreen splash = midlet().splashScreen;
                if (splash != null) {
                    // The splash is keyed on every poll until the language menu, kind 9, is shown.
                    splash.keyPressed(FIRE);
                }
                return midlet().menuScreen != null && midlet().menuScreen.kind == 9;
            }
        });
        return menu();
    }

    /** Picks English in the language menu: the main menu is shown. */
    public static MenuCanvas toMainMenu() throws Exception {
        toLanguageMenu();
        // English is entry 0. handleSelection acts on it without a key press.
        midlet().menuScreen.selected = 0;
        midlet().handleSelection();
        return midlet().menuScreen;
    }

    /** Opens a level as the level list does, past its pages, and stops the game's ticker. */
    public static GameScreen playLevel(int level) throws Exception {
        toMainMenu();
        midlet().startGame(level);
        final GameScreen screen = screen();
        await("the level", new Check() {
            public boolean done() {
                // FIRE is pressed only once a dialog page has loaded, so no press is lost during
                // loading.
                if (screen.dialogShown && !screen.loading && !screen.dialogLoading) {
                    screen.keyPressed(FIRE);
                }
                return !screen.dialogShown && !screen.loading && screen.hudImages != null;
            }
        });
        // With the ticker stopped, only frames() moves the game, so tests step it exactly.
        GameScreen.ticker.stop();
        Thread.sleep(200); // a frame that was running ends
        return screen;
    }

    /** Runs game frames of 60 ms, painting each as the screen does. */
    public static void frames(int count) {
        GameScreen screen = screen();
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 208).getGraphics();
        for (int i = 0; i < count; i++) {
            // Setting the last frame 60 ms back makes each run() step 60 ms, whatever time really
            // passed.
            screen.lastFrameTime = System.currentTimeMillis() - 60;
            screen.run();
            screen.paint(g);
        }
    }

    /** The first object of the level list with the given type. */
    public static Tile firstObject(int type) throws Exception {
        Field first = GameScreen.class.getDeclaredField("objectFirst");
        first.setAccessible(true);
        // objectFirst is private, hence the reflection.
        for (Tile t = (Tile) first.get(screen()); t != null; t = t.next) {
            if (t.type.index == type) {
                return t;
            }
        }
        fail("no object of type " + type);
        // Never reached; fail throws.
        return null;
    }

    /** An object of the given type on its own, unlinked as the level list ends are. */
    public static Tile object(int type, int x, int height, int y) {
        Tile tile = new Tile(GameScreen.meshNodes[type], x, height, y);
        // With no links the tile takes no part in the level list.
        tile.next = null;
        tile.prev = null;
        return tile;
    }
}
