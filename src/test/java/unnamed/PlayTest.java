/*
 * Plays levels with the game's ticker stopped by Game.playLevel, so each test steps 60 ms frames
 * by hand through Game.frames and places the player with spawn. Objects are found by type in the
 * level list, and private list heads are read by reflection. Real-time waits are used only where
 * the game's own timers or its ticker have to run: respawning, game over, closing a dialog and
 * resuming from pause.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.pluto.PlutoMidlet;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Playing, through PlutoMidlet with the game's levels: the introduction,
 * loading a level, pickups, crates, effects, mirrored images, checkpoints,
 * dying, game over, the goal, pause and the cheat codes.
 */
@RunWith(InEmulator.class)
public class PlayTest {

    private GameScreen screen;
    private Player2 player;

    /**
     * Keeps the screen and the static player of the level just opened.
     */
    private void start(int level) throws Exception {
        screen = Game.playLevel(level);
        player = GameScreen.player;
    }

    // Places the player on the ground just before the node: its body is 500 ahead of the camera.
    private void before(Tile node) {
        // A node at y 10000, for example, gives a spawn at y 9200.
        player.spawn(node.x, 0, node.y - 500 - 300);
    }

    // Runs frames, waiting real time too, until the player is alive again or the game is over.
    private void untilRespawned() throws Exception {
        // Stops at 200 rounds, when the player is active again, or when the ticker is gone after
        // game over; the sleep lets the game's timers run between frames.
        for (int i = 0; i < 200 && !player.active && GameScreen.ticker != null; i++) {
            Game.frames(1);
            Thread.sleep(60);
        }
    }

    /**
     * Each character is sent as its key code; the digits '0' to '9' match the MIDP number keys
     * KEY_NUM0 to KEY_NUM9.
     */
    private void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            screen.keyPressed(keys.charAt(i));
            screen.keyReleased(keys.charAt(i));
        }
    }

    @Test
    public void playWithoutASavedGameRunsTheIntroductionIntoLevel1() throws Exception {
        Game.toMainMenu();
        Game.select(0);
        final GameScreen screen = Game.screen();
        // Records which of the four introduction pages were seen while FIRE is pressed through
        // each dialog.
        final boolean[] pages = new boolean[4];
        Game.await("level 1", new Game.Check() {
            public boolean done() {
                if (screen.dialogShown && !screen.loading && !screen.dialogLoading) {
                    if (screen.introShown) {
                        pages[screen.introPage] = true;
                    }
                    screen.keyPressed(Game.FIRE);
                }
                return !screen.dialogShown && !screen.loading && screen.hudImages != null;
            }
        });
        assertTrue(pages[0] && pages[1] && pages[2] && pages[3]);
        assertEquals(0, screen.levelIndex);
        assertTrue(GameScreen.player.active);
        // Starting to play marks that a saved game exists.
        assertTrue(Game.midlet().hasSavedGame);
    }

    @Test
    public void aLevelLoadsItsTrackObjectsSceneryAndEnemies() throws Exception {
        start(3);
        // The track length is the number of points shifted left by 12: 61 gives 249856.
        assertEquals("61 track points", 61 << 12, screen.scene.trackLength);
        assertEquals(1, screen.scene.mode);
        assertEquals(144, screen.scene.spread);
        for (int d = 0; d < 90; d++) {
            // The camera's table matches Math.sin scaled by 32768 and rounded for 0 to 89 degrees;
            // 30 degrees gives 16384.
            assertEquals("sin " + d, Math.round(Math.sin(Math.toRadians(d)) * 32768), screen.scene.camera.sine(d));
        }
        assertEquals(4, Game.firstObject(27).type.category);
        Field scenery = GameScreen.class.getDeclaredField("sceneryFirst");
        scenery.setAccessible(true);
        assertEquals(0, ((Tile) scenery.get(screen)).type.category);
        Field enemies = GameScreen.class.getDeclaredField("enemyFirst");
        enemies.setAccessible(true);
        Enemy enemy = (Enemy) enemies.get(screen);
        assertTrue(enemy.active && enemy.next instanceof Enemy);
        assertSame(player, Enemy.player);
        int y = player.y;
        Game.frames(20);
        // The player runs forward by itself, so 20 frames without keys still move it down the
        // track.
        assertTrue(player.y > y);
    }

    @Test
    public void fruitIsCountedAndASpinBreaksACrate() throws Exception {
        start(1);
        before(Game.firstObject(22));
        // The count rises only after the fruit's flight ends, so the player is moved far ahead and
        // 20 more frames pass.
        Game.frames(8);
        assertEquals("the fruit flies to the counter first", 0, screen.fruitCount);
        player.spawn(0, 0, 200000);
        Game.frames(20);
        assertEquals(1, screen.fruitCount);
        assertEquals(1, screen.fruitOnes);

        Tile crate = Game.firstObject(0);
        before(crate);
        // Down sets ACTION_SPIN in Player2.keyPressed, and the spin hits the crate ahead.
        player.keyPressed(Game.DOWN);
        Game.frames(8);
        assertEquals("the crate turned into its item", 4, crate.type.category);
    }

    @Test
    public void effectsTakeFreeParticleSlotsUntilNoneAreLeft() throws Exception {
        start(1);
        Particle.init(screen.scene, player);
        // One effect of kind 5 is spawned first, then 15 of kind 0; releasing the first one's
        // slots afterwards still leaves too few for another.
        Particle single = Particle.spawn(0, 0, 0, (byte) 5);
        for (int i = 0; i < 15; i++) {
            assertNotNull(Particle.spawn(0, 0, 0, (byte) 0));
        }
        single.releaseSlots();
        assertNull("the 23 slots left at the end are too few", Particle.spawn(0, 0, 0, (byte) 0));
    }

    @Test
    public void mirroredImagesAreDrawnWhereTheyAreAsked() throws Exception {
        Image picture = Image.createImage(4, 4);
        Graphics red = picture.getGraphics();
        red.setColor(0xFF0000);
        red.fillRect(0, 0, 4, 4);
        Image first = Image.createImage(8, 8);
        Image second = Image.createImage(8, 8);
        BaseCanvas.drawImageTransformed(first.getGraphics(), picture, 0, 0, Graphics.TOP | Graphics.LEFT, 8192);
        // Both images get the same call; only the second is checked, and pixel (1,1) must be red,
        // so the image lands where it was asked.
        BaseCanvas.drawImageTransformed(second.getGraphics(), picture, 0, 0, Graphics.TOP | Graphics.LEFT, 8192);
        int[] pixel = new int[1];
        second.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void afterDyingThePlayerComesBackAtTheLastCheckpoint() throws Exception {
        start(1);
        Tile checkpoint = Game.firstObject(7);
        before(checkpoint);
        // Spinning into the checkpoint starts the bonus effect.
        player.keyPressed(Game.DOWN);
        Game.frames(8);
        assertNotNull("Checkpoint!", screen.bonusEffect);

        player.die();
        Game.frames(2);
        // After two frames the iris is part way shut, between 0 and 156 exclusive.
        assertTrue("the iris closes", screen.irisRadius > 0 && screen.irisRadius < 156);
        untilRespawned();
        assertTrue(player.active);
        // One death costs one life: 3 at the start, 2 after.
        assertEquals(2, screen.lives);
        assertEquals(checkpoint.y, player.y);
    }

    @Test
    public void losingTheLastLifeEndsInTheGameOverMenuAndTryAgainRestarts() throws Exception {
        // The level to retry is set before the game starts.
        Game.midlet().selectedLevel = 1;
        start(1);
        screen.lives = 1;
        // Result 4 calls die() when trySetState(HURT) fails for lack of a mask, and with one life
        // left this ends the game.
        player.collide(4);
        untilRespawned();
        // Kind 11 is the game over menu, whose first entry is text 24.
        MenuCanvas menu = Game.await(11);
        assertEquals(PlutoMidlet.getString(24), menu.items[0]);
        Game.select(0);
        Game.await("the level again", new Game.Check() {
            public boolean done() {
                return Game.screen().dialogShown && !Game.screen().loading;
            }
        });
        assertEquals(1, screen.levelIndex);
        assertEquals(3, screen.lives);
    }

    @Test
    public void theGoalShowsTheResultsAndOpensTheNextLevel() throws Exception {
        start(0);
        // Five fruits give a level 0 record of 50 at the goal.
        screen.fruitCount = 5;
        before(Game.firstObject(26));
        // Sixty frames of 60 ms give 3600 ms of game time, more than FINISH_TIME, after which
        // update calls showResults.
        Game.frames(60);
        assertTrue(screen.resultsShown);
        assertTrue(screen.resultText.startsWith(PlutoMidlet.getString(29)));
        assertEquals(50, Game.midlet().scores[0]);
        screen.keyPressed(Game.FIRE);
        Game.frames(1);
        MenuCanvas levels = Game.await(1);
        // The level list then opens with the next level selected and enabled, and the one after it
        // still locked.
        assertEquals(1, levels.selected);
        assertTrue(levels.enabled[1] && !levels.enabled[2]);
    }

    @Test
    public void theLeftSoftKeyPausesAndResumes() throws Exception {
        start(1);
        screen.keyPressed(Game.LEFT_SOFT);
        assertTrue(screen.pauseShown);
        // One frame after pausing the ticker is cleared, so real time passing leaves the player
        // where it was.
        Game.frames(1);
        assertNull("stopped", GameScreen.ticker);
        final int y = player.y;
        Thread.sleep(200);
        assertEquals(y, player.y);
        screen.keyPressed(Game.LEFT_SOFT);
        assertFalse(screen.pauseShown || screen.paused);
        // After resuming, the game's own ticker moves the player again, without frames stepped by
        // hand.
        Game.await("the game to go on", new Game.Check() {
            public boolean done() {
                return player.y > y;
            }
        });
    }

    @Test
    public void theCheatCodesWork() throws Exception {
        start(1);
        // Each code is typed in full; the assertions check its effect: all levels unlocked, 99
        // lives, god mode, levels locked again.
        type("5858865625");
        assertEquals(1023, PlutoMidlet.unlockedLevels);
        type("585854837");
        assertEquals(99, screen.lives);
        type("5858463");
        assertTrue(GameScreen.godMode);
        type("585873738");
        assertEquals(1, PlutoMidlet.unlockedLevels);
        type("5858123");
        assertNotNull("the cheats popup", screen.popupEffect);
        // The left soft key is pressed while the cheats popup is shown, before the next code is
        // typed.
        screen.keyPressed(Game.LEFT_SOFT);
        type("5858927");
        assertEquals(0, screen.lives);
        assertFalse(player.active);
        // The player is made active again so that the last code can bring up the results.
        player.active = true;
        type("5858363");
        assertTrue(screen.resultsShown);
    }
}
