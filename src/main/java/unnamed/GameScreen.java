/*
 * Runs one level of a track game on a 176 x 208 canvas: a RepeatingTask calls run(), which first
 * carries out requests that key handlers left in pending flags, then advances the player, enemies,
 * effects, tasks and scenery by the capped frame time and repaints. Level content sits in doubly
 * linked lists of Tile nodes sorted by track distance (objects, bonus strips, enemies, effects)
 * and in a circular scenery ring, and the update, collision and drawing code share cursors into
 * those lists near the player. paint() merges the lists from far to near, then overlays the
 * dialog, results, pause screen or HUD chosen by the dialogShown, resultsShown and pauseShown
 * flags. A level starts through selectMode, enterLevel and a dialog, and is then completed by
 * loadLevel or resumeLevel; the release methods free images before the results or game over, and
 * each loading step calls advanceProgress to redraw the loading bar.
 */
package unnamed;

import com.bradetro.j2me.pluto.PlutoMidlet;
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;

/**
 * Main game canvas that runs the track view: it loads a level, updates the
 * game state, draws the scene, sprites and HUD, and shows the dialog,
 * pause and results screens.
 */
public class GameScreen extends BaseCanvas implements Runnable {

    // dialog id of the intro card for each level
    public static final int[] levelCardIds = {4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    // --- dialog tables, indexed by dialog id ------------------------------
    public static final int[] hintTextIds = {76, 78, 79, 80, 82, 84, 86, 88, 89, 91, 92, 94, 95, 96, 99, 97, 100, 102, 103, 104, 105};
    /**
     * Dialog-file entry of the banner drawn at the top left for each dialog id; this table and the
     * two below have 22 entries, so id 21, the results dialog, appears only in them and not in the
     * hint table or the title table.
     */
    public static final int[] frameTypeIndex = {12, 12, 12, 12, 2, 2, 2, 11, 11, 2, 2, 2, 2, 2, 2, 11, 2, 10, 2, 3, 5, 7};
    /**
     * String id of the title page of each dialog, shown at the bottom right once hintShown is
     * cleared; drawDialog treats -1 as no title page.
     */
    public static final int[] titleTextIds = {77, 83, 77, 81, 83, 85, 87, 77, 90, 77, 93, 87, 87, 77, 87, 98, 101, 77, 77, 77, 77};
    /**
     * Dialog-file entry of the first picture of each dialog, drawn at the bottom right.
     */
    public static final int[] dialogFrameIds = {5, 7, 7, 2, 9, 10, 6, 6, 2, 6, 10, 6, 8, 7, 7, 2, 10, 7, 7, 6, 6, 8};
    /**
     * Dialog-file entry of the optional second picture; 50 means none, and when one exists it
     * replaces the first picture while the title page is shown.
     */
    public static final int[] dialogImageIndex = {50, 50, 8, 50, 50, 11, 8, 8, 50, 8, 50, 8, 8, 50, 8, 50, 50, 8, 9, 7, 9, 50};
    // pairs of (track distance, popup value) used on the first level
    private static final int[] hintPositions = {50, 46, 6000, 47, 11000, 48, 21000, 49, 31000, 50, 40000, 51, 57000, 52, 65000, 53, 76000, 54, 94500, 55, 108000, 56, 139000, 57, 176500, 58,
                      188000, 59, Integer.MAX_VALUE};
    // 3D renderer, created on the first level load
    public static Graphics3D graphics3D;
    // target of the 3D renderer, freed with it
    public Graphics renderTarget;
    // --- timing for the respawn jump animation ----------------------------
    private long jumpStartTime;
    private long prevTime;
    private long nowTime;
    /**
     * respawnSprite only advances while this value is below nowTime.
     */
    private long nextMoveTime;
    // object types shared by all levels (42 entries)
    public static MeshNode[] meshNodes;
    // scenery ring and its current window
    private Tile sceneryFirst;
    /**
     * Far end of the scenery window; scrollScenery moves it and sceneryFirst together one node at
     * a time, so the window keeps its node count as it slides round the ring.
     */
    private Tile sceneryLast;
    // level object list, its tail and the cursors near the player
    private Tile objectFirst;
    /**
     * First object at or past the player's track distance, or null once the player is past them
     * all; drawing and the collision scans start from here.
     */
    private Tile objectHead;
    /**
     * Last object within one viewLength ahead of the player; drawSprites starts the object layer
     * here and walks back to objectHead.
     */
    private Tile objectNear;
    /**
     * Last node of the object list; updateNearbyObjects restarts from it when objectHead has run
     * off the end and the player is behind it again.
     */
    private Tile objectTail;
    // bonus strips and the strip nearest the player
    private BonusTile holeFirst;
    /**
     * First strip whose far end is not behind the player, set by drawHoles and used as the start
     * of the strip collision scan.
     */
    private BonusTile holeNear;
    // enemy list, its tail and the cursors near the player
    private Enemy enemyFirst;
    /**
     * Tail of the enemy list; updateEnemies stops its loop on it and updates it separately
     * afterwards.
     */
    private Enemy enemyLast;
    /**
     * Enemy-list counterpart of objectHead.
     */
    private Enemy enemyHead;
    /**
     * Enemy-list counterpart of objectNear.
     */
    private Enemy enemyNear;
    // particle effects, sorted by track distance
    private Particle effectHead;
    /**
     * Last effect, the one with the largest track distance; drawSprites starts the effect layer
     * here.
     */
    private Particle effectTail;
    // --- draw-loop state for drawSprites() merge --------------------------
    private Tile[] layerHeads;
    /**
     * Per-layer draw position for the merge in drawSprites, walked backwards until the matching
     * entry of layerHeads has been drawn.
     */
    private Tile[] layerCursors;
    // fixed-seed generator for the scenery layout
    public Random levelRandom;
    public static Random random;
    public static PlutoMidlet midlet;
    /**
     * Drives run() repeatedly; it is null whenever the loop is stopped, and run() and the key
     * handlers test it before doing gameplay work.
     */
    public static RepeatingTask ticker;
    public static SoundPlayer soundPlayer;
    /**
     * Bank last chosen by setSoundBank, compared there so the same bank is not reloaded.
     */
    public static byte soundBank;
    public int frameCounter;
    /**
     * Level 0 to 9 being played; -1 before any level and after game over.
     */
    public int levelIndex;
    // true when the level timer is shown and may set a best time
    public boolean timeValid;

    // lives, also kept as two digits for the HUD
    public int lives = 3;
    /**
     * Kept in step with lives by enterLevel, addLife, respawn and the lives cheat, so drawLives
     * only has to index glyphs.
     */
    public int livesTens = 0;
    public int livesOnes = 3;
    // fruit collected, also kept as three digits for the HUD
    public int fruitCount;
    public int fruitHundreds;
    public int fruitTens;
    public int fruitOnes;
    /**
     * Set by showResults; while true run() calls loadResultsDialog each tick and paint() shows the
     * results instead of the HUD.
     */
    public boolean resultsShown;
    // stops the level timer once the goal is reached
    public boolean levelEnded;

    // enemies defeated
    public int kills;

    // number of new records on the results screen
    private int recordCount;
    // last checkpoint, used as the respawn position
    private Tile respawnObject;

    /**
     * Spread of the scenery ring when it was built: the per-mode table value shifted left by 5.
     */
    private int spreadWidth;
    /**
     * Object spacing 4096 / divisor from the level header; explodeNear uses 15 of these as its
     * reach.
     */
    private int spacing;

    // --- iris transition polygon ------------------------------------------
    public int[] polyX;
    /**
     * Vertices of the iris circle, 36 in all, filled by updateIris.
     */
    public int[] polyY;
    /**
     * Bounding box of the iris polygon; drawDeathTransition blacks out everything outside it.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    // iris radius and its shrink rate
    public int irisRadius;
    /**
     * Shrink rate per second; initIris sets it to the starting radius so the iris closes in about
     * a second. Example: 156 at 60 ms frames loses 156 * 60 / 1000 = 9 per frame.
     */
    public int irisSpeed;
    // --- respawn jump animation -------------------------------------------
    public SpriteAnimation respawnSprite;
    /**
     * Sideways step of +1 or -1 pixel per frame toward indicatorTarget, chosen again at every
     * bounce.
     */
    public int indicatorDir;
    /**
     * Vertical speed of the jump sprite; it drops every frame and resets to 250 when it falls
     * below -5.
     */
    public int indicatorSpeed;
    /**
     * Height above the bottom edge; the sprite is drawn at 208 - indicatorY.
     */
    public int indicatorY;
    public int indicatorX;
    public int indicatorStart;
    /**
     * Column the jump sprite heads for, 88, the middle of the 176-pixel width.
     */
    public int indicatorTarget;
    // screen position of the player from the last frame
    public int playerScreenX;
    /**
     * Used as the iris centre, so the circle closes on where the player was last drawn, 20 pixels
     * above its projected row.
     */
    public int playerScreenY;
    /**
     * Chooses the respawn animation: 0 and 1 play the jump, other values the explosion.
     */
    public int deathMode;
    /**
     * Explosion run by updateExplosion; once the iris has closed in death mode 2 it is the only
     * thing drawn.
     */
    public Particle explosionEffect;
    /**
     * Popup above the player; while set the level clock stands still and gameplay keys only
     * dismiss it.
     */
    public Particle popupEffect;
    /**
     * Until this time only the -6 key closes the popup; showPopup sets it 250 ms ahead.
     */
    public long popupDeadline;
    /**
     * Checkpoint effect; run() moves it to the player's track distance every tick until it
     * finishes.
     */
    public Particle bonusEffect;
    /**
     * Start of the current running stretch; stopTicker turns the time since then into
     * pausedMillis.
     */
    public long pauseBaseTime;
    /**
     * Run time saved by stopTicker; resumeGame sets pauseBaseTime back by this amount and then
     * clears it.
     */
    public int pausedMillis;
    // --- level timer, kept as digits for the HUD --------------------------
    public int minutesTens;
    public int minutesOnes;
    public int secondsTens;
    public int secondsOnes;
    /**
     * Level time in whole seconds; the four digit fields above mirror it for drawTimer and both
     * stop at 3599.
     */
    public int seconds;
    /**
     * Time at which the last counted second began; updateClock moves it forward in steps of 1000
     * ms.
     */
    public long lastSecondTime;
    public long nowMillis;
    /**
     * Time of the previous tick, from which frameMillis is taken.
     */
    public long lastFrameTime;
    // length of the current frame in milliseconds, capped at 200
    public int frameMillis;
    /**
     * Scene with camera, track and ground; created by enterLevel and set to null by releaseAll.
     */
    public BackdropLayer scene;
    /**
     * Static so other classes can reach the current player; enterLevel replaces it on every level.
     */
    public static Player2 player;
    public SpriteAnimation playerSprites;
    /**
     * Scenery types: the first half plain, the second half the same images marked mirrored.
     */
    protected MeshNode[] sceneryTypes;
    /**
     * Scenery images per image index, one image per size step; drawScenery picks the step from the
     * scale.
     */
    private Image[][] sceneryImages;
    // HUD icons and the 11 glyph images
    public Image[] hudImages;
    public Image hudFruitIcon;
    public Image hudMaskIcon;
    public Image hudLivesIcon;
    public Image hudTimerIcon;
    /**
     * Goal animation; drawSpriteForType also reads its current frame's y offset to move the body
     * sprites with it.
     */
    public SpriteAnimation goalSprite;
    public SpriteAnimation fruitSprite;
    public SpriteAnimation lifeSprite;
    public SpriteAnimation maskSprite;
    public SpriteAnimation clockSprite;
    /**
     * One animation per entry of bodyOffsetX, each started on a different frame.
     */
    public SpriteAnimation[] bodySprites;
    // horizontal advance of each HUD glyph
    public static final int[] digitWidths = {10, 6, 9, 10, 10, 12, 9, 9, 10, 9, 6};
    // offsets of the body sprites drawn around the goal
    public static final int[] bodyOffsetX = {1, 16, 9, -8, -18};
    public static final int[] bodyOffsetY = {-33, -20, -8, -8, -20};
    /**
     * True while the game must not be updated; resumeGame reads it to tell a resume from a fresh
     * start.
     */
    public boolean paused;
    /**
     * Set when the level frames and scenery images are freed; run() skips scene.update until
     * resumeLevel or enterLevel clears it.
     */
    public boolean sceneUnloaded;
    /**
     * While true paint() shows only the loading bar and keyPressed ignores keys.
     */
    public boolean loading;
    /**
     * Set by selectMode; the next run() builds the level and shows its card.
     */
    public boolean levelStartPending;

    // --- loading-screen state ---------------------------------------------
    public int loadProgress;
    /**
     * Denominator of the loading bar; each loading routine sets it for its own run of
     * advanceProgress calls.
     */
    public int loadTotal;
    /**
     * Flipped by hideNotify; showNotify only acts when it is set.
     */
    public boolean hidden;
    /**
     * True once a respawn animation has begun, so its setup runs a single time per death.
     */
    public boolean effectActive;
    /**
     * Loading step: handleState dispatches on it, and loadLevel sets 2 while running and 3 when
     * done.
     */
    public int loadStage;
    // true while the pause screen is shown
    public boolean pauseShown;
    /**
     * Font of the dialog, pause and results text.
     */
    public Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // scroll arrows and banner of the dialog box
    public Image scrollUpArrow;
    public Image scrollDownArrow;
    public Image dialogBanner;
    // dialog pictures, the second one only for some dialogs
    public Image[] dialogImages;
    /**
     * Last dialog id drawn; a change sets hintShown so a new dialog opens on its hint page.
     */
    public int lastDialogId;
    /**
     * True while a dialog shows its hint page; a select key clears it to show the title page.
     */
    public boolean hintShown;
    // dialog id of the loaded pictures, -1 when none
    public int loadedDialogIndex;
    // true while a dialog is shown instead of gameplay
    public boolean dialogShown;
    // scroll position of the dialog text
    public int textScroll;
    // bit0 = text can scroll up, bit1 = text can scroll down
    public int scrollFlags;
    /**
     * Run of translucent white pixels stamped in bands as a backdrop; its length decides how many
     * rows each drawRGB band covers.
     */
    public int[] fadePixels;
    /**
     * Size of the dialog text background decoded by loadDialog.
     */
    public int dialogWidth;
    public int dialogHeight;
    /**
     * The same background turned by 180 degrees, drawn above the hint text.
     */
    public int[] dialogPixelsMirror;
    public int[] dialogPixels;
    /**
     * Built by showResults and drawn by drawResultScreen.
     */
    public String resultText;
    /**
     * Level the menu shows after the results: the first level a new unlock adds, or the level just
     * played.
     */
    public int pendingLevel;
    // dialog shown after the results, -1 when none
    public int rewardDialog;
    // true while the introduction pages are shown
    public boolean introShown = false;
    /**
     * Intro page shown, 0 to 3, or -1 outside the introduction.
     */
    public int introPage = -1;
    // true while the dialog resources are being loaded
    public boolean dialogLoading;
    // requests handled on the next run()
    public boolean pendingState;
    /**
     * Set when the menu screen must free its images on the next tick.
     */
    public boolean pendingRelease;
    /**
     * Set by the results keys; run() then shows the level menu and frees the level.
     */
    public boolean pendingRestart;
    /**
     * Set when a dialog is closed; run() then frees the dialog images and calls loadLevel.
     */
    public boolean pendingLevelLoad;
    /**
     * Even index into hintPositions of the next distance to reach.
     */
    private int hintIndex;
    private Runtime runtime;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int frameSkip = 0;
    public static int fgColor = 0xffffff;
    public static boolean enabledFlag = true;
    public static GameScreen instance;
    // last keys pressed, checked against the cheat codes
    public static StringBuffer cheatBuffer = new StringBuffer(32);
    /**
     * Ring of the last 10 key codes; cheatKeyPos is both the oldest slot and the next one written.
     */
    public static int[] cheatKeys = new int[10];
    public static int cheatKeyPos;
    // when true the player ignores damage
    public static boolean godMode;
    public static final byte[] bounceOffsets;
    /**
     * Offsets of the items of a group, centre first; drawSpriteForType scales them by the
     * 4096-based scale and uses as many entries as the group count.
     */
    public static final byte[] offsetXs;
    public static final byte[] offsetYs;
    static {
        // Seeded from the clock so it differs on each run, unlike levelRandom.
        random = new Random(System.currentTimeMillis());
        bounceOffsets = new byte[]{10, 20, 28, 32, 34, 32, 28, 20, 10};
        offsetXs = new byte[]{0, -9, 9, -6, 6, 0};
        offsetYs = new byte[]{0, -5, -4, -3, -2, -6};
    }
    // active tasks and the pool of free tasks
    public GameTask activeTasks;
    /**
     * Free list of GameTask objects, filled with 41 by initObjectPool.
     */
    public GameTask freeTasks;

    // ── Constructor ──────────────────────────────────────────────────────────

    public GameScreen(PlutoMidlet midlet) {
        super(midlet);
        // Stored in a static field so code without a reference can reach the live screen.
        instance = this;
        GameScreen.midlet = midlet;
        runtime = Runtime.getRuntime();
        // fixed seed so the scenery layout is the same every time
        levelRandom = new Random(1L);
        // -1 means no level, no dialog drawn and no dialog loaded, so the first loadDialog call
        // never takes its early return.
        levelIndex = -1;
        lastDialogId = -1;
        loadedDialogIndex = -1;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /**
     * Called when the canvas is hidden: stops sound and, during gameplay,
     * pauses the game and shows the pause screen.
     */
    public void hideNotify() {
        // When hidden is already set, for example by pauseGame or before a restart, this call only
        // clears it.
        if (!hidden) {
            SoundPlayer.stopAll();
            // Dialogs and the results screen are left as they are; only gameplay is paused.
            if (!dialogShown && !resultsShown) {
                // Only a running game stops its ticker here, so stopTicker records the run time
                // once.
                if (!paused) {
                    pauseShown = true;
                    stopTicker();
                }
                paused = true;
                fadePixels = null;
                repaint(0, 0, 176, 208);
                // serviceRepaints makes the paused frame paint before this method returns.
                serviceRepaints();
            }
            hidden = true;
        } else {
            hidden = false;
        }
    }

    /**
     * Called when the canvas is shown again: redraws the screen and resumes
     * the game loop.
     */
    public void showNotify() {
        if (!hidden) {
            return;
        }
        hidden = false;
        // A screen shown during loading is flagged for pause, so run() enters the pause screen
        // once loading ends and the player is active.
        if (loading) {
            pauseShown = true;
        }
        repaint(0, 0, 176, 208);
        serviceRepaints();
        // resumeGame restarts the ticker; with paused set it keeps the level clock where it was.
        resumeGame();
    }

    /**
     * Starts a level (mode 0), the introduction pages (mode 2) or shows the
     * bonus dialog (mode 1).
     */
    public void selectMode(int mode) {
        // Every mode opens its dialog on the hint page, scrolled to the top.
        textScroll = 0;
        hintShown = true;
        if (mode == 2) {
            // The introduction starts from level 0, page 0, and marks the midlet as having a saved
            // game.
            midlet.hasSavedGame = true;
            levelIndex = 0;
            introShown = true;
            introPage = 0;
        }
        // Mode 1 only swaps in the reward dialog; the level state stays as it is.
        if (mode == 1) {
            dialogShown = true;
            loadDialog(rewardDialog);
        } else {
            loading = true;
            setLoadingPhase();
            loadStage = 0;
            // paused keeps run() out of gameplay, and levelStartPending makes its next tick call
            // enterLevel and show the level card.
            levelStartPending = true;
            paused = true;
            // This canvas is made current only if another displayable is showing.
            if (midlet.display.getCurrent() != this) {
                midlet.display.setCurrent(this);
            }
            resumeGame();
        }
    }

    /**
     * Clears what an earlier game leaves behind: the level timer digits,
     * the popup, bonus and explosion effects and the pause screen.
     */
    public void reset() {
        // Timer digits restart at 00:00; the seconds count itself is cleared by resumeGame on a
        // fresh start.
        minutesTens = 0;
        minutesOnes = 0;
        secondsTens = 0;
        secondsOnes = 0;
        popupEffect = null;
        bonusEffect = null;
        explosionEffect = null;
        pauseShown = false;
    }

    /**
     * Ends the level: computes the score, stores new records, unlocks
     * levels and picks the bonus dialog, then shows the results screen.
     */
    public void showResults() {
        // Player speed and input are cleared so the player stops moving under the results.
        SoundPlayer.play(12);
        player.zSpeed = 0;
        player.inputBits = 0;
        player.actionFlags = 0;

        // The menu screen is created here; a later level load frees it through pendingRelease in
        // run().
        midlet.menuScreen = new MenuCanvas(midlet, midlet.display);

        StringBuffer results = new StringBuffer();
        results.append(PlutoMidlet.getString(29)).append("\n\n");

        recordCount = 0;

        // Example: 37 fruit and 2 kills give 37 * 10 + 2 * 50 = 470. The stored score is only
        // replaced when strictly higher.
        int score = fruitCount * 10 + kills * 50;
        if (score > midlet.scores[levelIndex]) {
            recordCount++;
            midlet.scores[levelIndex] = score;
            midlet.saveState();
            results.append(PlutoMidlet.getString(27)).append('\n');
        }
        results.append(PlutoMidlet.getString(37)).append(score).append('\n');

        // A stored time of 0 means no time yet, and only runs with timeValid set can record one.
        // Ratings: 75 s gives 3, 100 s gives 2, 200 s gives 1, and above 240 s the earlier rating
        // stays.
        if ((seconds < midlet.times[levelIndex] || midlet.times[levelIndex] == 0) && timeValid) {
            // new best time; the rating depends on the time
            recordCount++;
            midlet.times[levelIndex] = seconds;
            if (seconds <= 90) {
                midlet.ratings[levelIndex] = 3;
            } else if (seconds <= 120) {
                midlet.ratings[levelIndex] = 2;
            } else if (seconds <= 240) {
                midlet.ratings[levelIndex] = 1;
            }
            // Saved again so a new time is stored even when the score was not a record.
            midlet.saveState();
            results.append(PlutoMidlet.getString(28)).append('\n');
        }
        results.append(PlutoMidlet.getString(38));
        results.append(PlutoMidlet.formatTime(seconds));
        resultText = results.toString();

        // one bit per finished level; the first finish unlocks further levels
        int levelBit = 1 << levelIndex;
        // Unlocks and the reward dialog are decided only on the first finish of this level.
        if ((PlutoMidlet.finishedLevels & levelBit) != levelBit) {
            PlutoMidlet.finishedLevels |= levelBit;

            int unlock = 1;
            int pendingSlot = 0;
            // Finished bits in groups of three: low holds levels 0-2, mid levels 3-5, high levels
            // 6-8.
            int low = PlutoMidlet.finishedLevels & 7;
            int mid = (PlutoMidlet.finishedLevels & 0x38) >> 3;
            int high = (PlutoMidlet.finishedLevels & 0x1c0) >> 6;
            // unlock grows with progress. Example: levels 0 and 1 finished give low = 3, so unlock
            // = 7 (levels 0-2) and pendingSlot 2. All of 0-2 gives 0x3f, any two of 3-5 add 0x1c0,
            // and all nine add 0x200 for level 9.
            if (low == 1) {
                unlock = 3;
                pendingSlot = 1;
            }
            if (low == 3) {
                unlock = 7;
                pendingSlot = 2;
            }
            if (low == 7) {
                unlock |= 0x3f;
                pendingSlot = 3;
            }
            if (mid == 7 || mid == 3 || mid == 6 || mid == 5) {
                unlock |= 0x1c0;
                pendingSlot = 6;
            }
            if (high == 7 && mid == 7 && low == 7) {
                unlock |= 0x200;
                pendingSlot = 9;
            }
            rewardDialog = -1;
            // If the unlock set changes, the menu will point at pendingSlot, the level the new set
            // adds; otherwise at the level just played.
            if (PlutoMidlet.unlockedLevels != unlock) {
                pendingLevel = pendingSlot;
                PlutoMidlet.unlockedLevels = unlock;
            } else {
                pendingLevel = levelIndex;
            }

            // each scene mode checks its own group and the groups after it
            switch (scene.mode) {
                case 0:
                    if (low == 3 || low == 6 || low == 5) {
                        rewardDialog = 14;
                    } else if (low == 7) {
                        rewardDialog = 15;
                    }
                    // fall through
                case 1:
                    if (mid == 3 || mid == 6 || mid == 5) {
                        rewardDialog = 16;
                    } else if (mid == 7) {
                        rewardDialog = 17;
                    }
                    // fall through
                case 2:
                    if (high == 3 || high == 6 || high == 5) {
                        rewardDialog = 18;
                    }
                    break;
                default:
                    break;
            }
            // The all-levels dialog and the last-level dialog override any group dialog.
            if (high == 7 && mid == 7 && low == 7) {
                rewardDialog = 19;
            }
            if (levelIndex == 9) {
                rewardDialog = 20;
            }
        }

        // run() sees this on its next tick and calls loadResultsDialog.
        resultsShown = true;
    }

    // ── Pause / Resume ───────────────────────────────────────────────────────

    /**
     * Pauses the game and shows the pause screen.
     */
    public void pauseGame() {
        // hidden is set so a hideNotify that follows only clears it; the ticker keeps running
        // until run() sees pauseShown and stops it.
        SoundPlayer.stopAll();
        paused = true;
        hidden = true;
        loading = false;
        pauseShown = true;
    }

    /**
     * Starts or resumes the game loop. When not paused the level clock and
     * state are reset.
     */
    public synchronized void resumeGame() {
        // The renderer may have been released with the level images, so it is made ready first.
        initRenderer();

        // Fresh start: every clock starts now, the player stops and faces the camera's yaw, and no
        // dialog counts as drawn or loaded.
        if (!paused) {
            long currentTime = System.currentTimeMillis();
            lastFrameTime = currentTime;
            pauseBaseTime = currentTime;
            lastSecondTime = currentTime;
            frameCounter = 0;
            player.zSpeed = 0;
            player.renderYaw = scene.camera.yaw;
            scene.update();
            seconds = 0;
            lastDialogId = -1;
            loadedDialogIndex = -1;
        } else {
            // Resume: pauseBaseTime moves back by the saved run time, and lastSecondTime restarts
            // now so the paused interval never counts toward the level timer.
            pauseBaseTime = System.currentTimeMillis() - pausedMillis;
            lastSecondTime = System.currentTimeMillis();
        }

        // Only one ticker exists at a time; it is created with this screen and 60.
        if (ticker == null) {
            ticker = new RepeatingTask(this, 60);
        }

        paused = false;
        pausedMillis = 0;
    }

    /**
     * Stops the game ticker and records how long it had been running.
     */
    public synchronized void stopTicker() {
        // Does nothing when already stopped, so a second call does not overwrite pausedMillis.
        if (ticker != null) {
            ticker.stop();
            ticker = null;
            long currentTime = System.currentTimeMillis();
            // Example: a stretch that began at 10000 and stops at 13500 gives pausedMillis 3500.
            pausedMillis = (int) (currentTime - pauseBaseTime);
            pauseBaseTime = currentTime;
        }
    }

    // ── State machine ────────────────────────────────────────────────────────

    /**
     * Handles a pending state change according to the load stage.
     */
    public void handleState() {
        // Stages 0 and 1 free everything and restart the level through the midlet, stage 3 reloads
        // the sprites after a dialog, and any other stage runs the full loadLevel.
        switch (loadStage) {
            case 0:
            case 1:
                releaseAll();
                midlet.startGame(levelIndex);
                break;
            case 3:
                try {
                    dialogShown = false;
                    resumeLevel();
                    loading = false;
                    break;
                } catch (Throwable ignored) {
                    break;
                }
            default:
                loadLevel();
                break;
        }
        // The request is consumed and the game set running whichever branch ran.
        pendingState = false;
        paused = false;
    }

    // ── Main game loop ───────────────────────────────────────────────────────

    /**
     * Main game loop, called on every tick of the {@link RepeatingTask}.
     */
    public void run() {

        // Frees the menu screen's images one tick after a level load asked for it.
        if (pendingRelease) {
            if (midlet.menuScreen != null) {
                midlet.menuScreen.releaseImages();
                midlet.menuScreen = null;
            }
            pendingRelease = false;
        }

        // Level load requested by the dialog keys: the dialog images are freed before the level
        // images load.
        if (pendingLevelLoad) {
            if (midlet.menuScreen != null) {
                pendingRelease = true;
            }
            clearDialogImages();
            pendingLevelLoad = false;
            loadLevel();
        }

        // hidden is set first, so a hideNotify caused by the menu switch only clears it.
        if (pendingRestart) {
            pendingRestart = false;
            hidden = true;
            midlet.showLevelMenu(pendingLevel);
            stopTicker();
            releaseAll();
        }

        // Entered once: the 936 backdrop pixels are drawn by drawPauseScreen as four 156 x 6
        // bands, and stopping the ticker ends further run() calls until the game resumes.
        if (pauseShown && player.active && !loading && !dialogShown) {
            // enter the pause screen
            fadePixels = new int[936];
            for (int i = 0; i < fadePixels.length; i++) {
                fadePixels[i] = 0xccffffff;
            }
            stopTicker();
            paused = true;
            repaint(0, 0, 176, 208);
            serviceRepaints();
            return;
        }

        // Pending state changes run before the frame so the frame sees their result.
        if (pendingState) {
            handleState();
        }

        try {
            // Phase for the scene: 0 for levels 0-2, 2 for levels 6-8, and 1 for levels 3-5 and
            // level 9.
            if (loading && levelStartPending) {
                // scene mode depends on the level group
                int phase = 0;
                if (levelIndex > 2) {
                    if (levelIndex > 5 && levelIndex < 9) {
                        phase = 2;
                    } else {
                        phase = 1;
                    }
                }

                // Errors while building the level are swallowed and the card is shown anyway.
                try {
                    enterLevel(phase, levelIndex, levelIndex);
                } catch (Exception ignored) {
                }

                textScroll = 0;

                // The introduction shows dialog 0; otherwise the card of this level is loaded.
                if (!introShown) {
                    loadDialog(levelCardIds[levelIndex]);
                } else {
                    loadDialog(0);
                }
                dialogShown = true;
                levelEnded = false;
                loading = false;
                paused = false;
                levelStartPending = false;
                resultsShown = false;
                // paused was cleared just above, so resumeGame takes its fresh-start branch and
                // zeroes the clocks.
                resumeGame();
                return;
            }

            // Nothing is updated until the player, its sprites and the ticker exist and no load is
            // running.
            if (player == null || ticker == null || playerSprites == null || loading) {
                return;
            }

            // Example: ticks 60 ms apart give 60, while a 1500 ms stall is cut to 200 so one frame
            // cannot move things too far.
            frameMillis = (int) (System.currentTimeMillis() - lastFrameTime);
            lastFrameTime = System.currentTimeMillis();
            if (frameMillis > 200) {
                frameMillis = 200;
            }

            // A dialog freezes the world; only a repaint happens.
            if (dialogShown) {
                repaint(0, 0, 176, 208);
                serviceRepaints();
                return;
            }
            // While results are up, the level images are swapped for the results dialog images
            // once.
            if (resultsShown) {
                loadResultsDialog();
            }

            if (player.active) {
                // The level clock stands still while a popup is open.
                if (popupEffect == null) {
                    updateClock();
                }
                updateWorld();
                updateEnemies(frameMillis);
                updateEffects(frameMillis);

                // Popup and bonus effects take the player's distance each tick so they stay above
                // it.
                if (popupEffect != null) {
                    popupEffect.y = player.y;
                    popupEffect.update(frameMillis);
                    if (!popupEffect.active) {
                        popupEffect.releaseSlots();
                        popupEffect = null;
                    }
                }

                if (bonusEffect != null) {
                    bonusEffect.y = player.y;
                    bonusEffect.update(frameMillis);
                    if (!bonusEffect.active) {
                        bonusEffect.releaseSlots();
                        bonusEffect = null;
                    }
                }

                if (goalSprite != null) {
                    goalSprite.advance(frameMillis);
                }
                if (lifeSprite != null) {
                    lifeSprite.advance(frameMillis);
                }
                if (fruitSprite != null) {
                    fruitSprite.advance(frameMillis);
                }
                if (maskSprite != null) {
                    maskSprite.advance(frameMillis);
                }
                // The clock sprite only animates until the timer is shown.
                if (clockSprite != null && !timeValid) {
                    clockSprite.advance(frameMillis);
                }
                for (int k = 0; k < bodySprites.length; k++) {
                    bodySprites[k].advance(frameMillis);
                }

                // Tasks run after the sprites; the scenery ring and scene then follow the player's
                // new position.
                GameTask.updateAll(frameMillis);
                scrollScenery();
                // Skipped while the level images are unloaded.
                if (!sceneUnloaded) {
                    scene.update();
                }
            } else {
                // the player is dead: run the transition before respawning
                updateDeathTransition();
            }

            repaint(0, 0, 176, 208);
            serviceRepaints();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Updates the player and, on the first level, the score popups.
     */
    public void updateWorld() {
        if (player != null) {
            player.update(frameMillis);
            // Player distance is kept at 0 or more.
            if (player.y < 0) {
                player.y = 0;
            }
            if (levelIndex == 0) {
                showNextHint();
            }
        }
    }

    /**
     * Shows the next popup from {@link #hintPositions} once the player
     * passes its track distance.
     */
    private void showNextHint() {
        // Pairs are (distance, popup value). Example: at hintIndex 0, once player.y reaches 50 the
        // index becomes 1, showPopup(46) runs and the index stops at 2, waiting for 6000. The
        // final Integer.MAX_VALUE is never reached, so the index stays in range.
        if (player.y >= hintPositions[hintIndex]) {
            hintIndex++;
            showPopup(hintPositions[hintIndex]);
            hintIndex++;
        }
    }

    /**
     * Moves the scenery ring along with the player: nodes the player has
     * passed are moved one track length ahead, and nodes too far ahead are
     * moved back.
     */
    public void scrollScenery() {
        // Forward pass: each node the player has passed jumps one viewLength ahead. Example:
        // viewLength 3000, player at 5000, node at 4800 moves to 7800, and first and last each
        // step one node on.
        Tile cur = sceneryFirst;
        Tile last = sceneryLast;
        do {

            // The walk ends at the far end of the window, so only nodes between first and last
            // move in one call.
            if (cur == last) {
                break;
            }
            if (player.y > cur.y) {
                cur.y += scene.viewLength;
                if (sceneryFirst.next != null) {
                    sceneryFirst = sceneryFirst.next;
                }
                if (sceneryLast.next != null) {
                    sceneryLast = sceneryLast.next;
                }
                cur = cur.next;
            } else {
                break;
            }

        } while (true);


        // Backward pass for a player moved back: nodes more than one viewLength ahead of the
        // player jump back by viewLength, and the window steps back one node each time.
        Tile backCursor = sceneryLast;
        Tile ref = sceneryFirst;
        do {

            if (backCursor == ref) {
                break;
            }
            int diff = backCursor.y - scene.viewLength;
            if (player.y < diff) {
                backCursor.y -= scene.viewLength;
                if (sceneryFirst.prev != null) {
                    sceneryFirst = sceneryFirst.prev;
                }
                if (sceneryLast.prev != null) {
                    sceneryLast = sceneryLast.prev;
                }
                backCursor = backCursor.prev;
            } else {
                break;
            }

        } while (true);
    }

    /**
     * Updates every enemy of the level.
     */
    public void updateEnemies(int millis) {
        // Walks from enemyFirst up to the tail; the tail is updated after the loop because the
        // loop stops on it.
        if (this.enemyFirst != null) {
            for (Tile node = this.enemyFirst; node != enemyLast; node = node.next) {
                ((Enemy) node).update(millis);
            }
            enemyLast.update(millis);
        }
    }

    /**
     * Moves {@link #objectHead} to the first object ahead of the player and
     * sets {@link #objectNear} to the last object within one track length.
     */
    public void updateNearbyObjects() {
        // The range runs from the player's distance to one viewLength ahead.
        int rangeStart = player.y;
        int rangeEnd = player.y + scene.viewLength;
        objectNear = null;
        // If every object was passed but the tail is ahead again, as after a respawn moved the
        // player back, the scan restarts from the tail.
        if (objectHead == null && objectTail.y > rangeStart) {
            objectHead = objectTail;
        }
        // Forward step: skip objects behind the player, ending with null when none is ahead.
        while (objectHead != null && objectHead.y < rangeStart) {
            if (objectHead.next == null) {
                objectHead = null;
                break;
            }
            objectHead = objectHead.next;
        }
        if (objectHead != null) {
            // Backward step: take earlier objects still ahead, so objectHead ends as the first
            // object ahead.
            while (objectHead.prev != null && objectHead.prev.y > rangeStart) {
                objectHead = objectHead.prev;
            }
        }
        // objectNear stays null when the first object ahead lies beyond the range.
        if (objectHead != null && objectHead.y < rangeEnd) {
            objectNear = findNode(objectHead, rangeEnd);
        }
    }

    /**
     * Same as {@link #updateNearbyObjects()} for the enemies.
     */
    public void updateNearbyEnemies(boolean includeFuture) {
        // Same work as updateNearbyObjects with the backward step before the forward one; both
        // branches below give the same end of range.
        int rangeStart = player.y;
        int rangeEnd;
        if (includeFuture) {
            rangeEnd = player.y + scene.viewLength;
        } else {
            rangeEnd = player.y + scene.viewLength;
        }
        enemyNear = null;
        if (enemyHead == null && enemyLast != null && enemyLast.y > rangeStart) {
            enemyHead = enemyLast;
        }
        if (enemyHead != null) {
            while (enemyHead.prev != null && enemyHead.prev.y > rangeStart) {
                enemyHead = (Enemy) enemyHead.prev;
            }
        }
        while (enemyHead != null && enemyHead.y < rangeStart) {
            if (enemyHead.next == null) {
                enemyHead = null;
                break;
            }
            enemyHead = (Enemy) enemyHead.next;
        }
        if (enemyHead != null && enemyHead.y < rangeEnd) {
            enemyNear = (Enemy) findNode(enemyHead, rangeEnd);
        }
    }

    /**
     * Advances the level timer by one second per elapsed second, capped at
     * 59:59. Stops once the level has ended.
     */
    private void updateClock() {
        // Once the goal is reached the time freezes for the results.
        if (levelEnded) {
            return;
        }
        nowMillis = System.currentTimeMillis();

        // skip ahead if the clock has fallen far behind
        while (nowMillis - lastSecondTime > 2000L) {
            lastSecondTime = lastSecondTime + 1000L;
        }

        // Example: 3500 ms behind, the loop above moves lastSecondTime on by 2000 ms, leaving
        // 1500, so one second is counted now and the next one starts 500 ms late; each call adds
        // at most one second.
        if (nowMillis - lastSecondTime <= 1000L) {
            return;
        }

        lastSecondTime = lastSecondTime + 1000L;
        // Digit carry example: 09:59 becomes 10:00 as both second digits wrap and minutesOnes 9
        // carries into minutesTens. Counting stops at 3599 seconds, 59:59.
        if (seconds < 3599) {
            seconds++;
            if (secondsOnes == 9) {
                secondsOnes = 0;
                if (secondsTens == 5) {
                    secondsTens = 0;
                    if (minutesOnes == 9) {
                        minutesTens++;
                        minutesOnes = 0;
                    } else {
                        minutesOnes++;
                    }
                } else {
                    secondsTens++;
                }
            } else {
                secondsOnes++;
            }
        }
    }

    /**
     * Updates the particle effects and unlinks the finished ones.
     */
    private void updateEffects(int millis) {
        // update returns true for a finished effect, which is released and unlinked; the loop then
        // goes on from its next link, which is left in place.
        for (Particle cursor = effectHead; cursor != null; cursor = (Particle) cursor.next) {
            if (cursor.update(millis)) {
                cursor.releaseSlots();
                // Removing the tail ends the pass because nothing follows it.
                if (cursor.next == null) {
                    if (cursor.prev == null) {
                        effectHead = null;
                        effectTail = null;
                    } else {
                        cursor.prev.next = null;
                        effectTail = (Particle) cursor.prev;
                    }
                    return;
                }
                if (cursor.prev == null) {
                    effectHead = (Particle) cursor.next;
                    effectHead.prev = null;
                } else {
                    cursor.prev.next = cursor.next;
                    cursor.next.prev = cursor.prev;
                }
            }
        }
    }

    /**
     * Runs the death transition: the iris closes first, then the respawn
     * animation of the current game mode plays.
     */
    public void updateDeathTransition() {
        // Example: radius 156 and speed 156 at 60 ms frames shrink by 9 a frame and reach 0 on the
        // 18th frame.
        if (irisRadius > 0) {
            irisRadius = irisRadius - frameMillis * irisSpeed / 1000;
            if (irisRadius < 0) {
                irisRadius = 0;
            }
            return;
        }
        // -1 marks the iris as closed; drawDeathTransition then switches to the respawn picture.
        irisRadius = -1;

        if (deathMode == 0) {
            updateJump();
        } else if (deathMode == 1) {
            updateJump();
        } else {
            updateExplosion();
        }
    }

    /**
     * Plays an explosion at the player and respawns when it finishes.
     */
    public void updateExplosion() {
        // The first call after a death spawns the explosion at the player, replacing any left
        // over.
        if (!effectActive) {
            if (explosionEffect != null) {
                explosionEffect.releaseSlots();
            }
            explosionEffect = Particle.spawn(player.x, player.height, player.y, (byte) 4);
            effectActive = true;
        }
        // When the explosion ends, the iris is reset for the next death and the player respawns.
        if (explosionEffect.update(frameMillis)) {
            explosionEffect.releaseSlots();
            initIris();
            respawn();
            effectActive = false;
        }
    }

    /**
     * Bounces the jump sprite towards the screen centre for five seconds,
     * then respawns.
     */
    public void updateJump() {
        if (!effectActive) {
            // Setup: the sprite starts in the player's column, offset from the middle column 88,
            // on the bottom edge with upward speed 250.
            jumpStartTime = System.currentTimeMillis();
            indicatorX = indicatorStart = 88 + player.x;
            indicatorY = 0;
            indicatorTarget = 88;
            indicatorDir = indicatorTarget > indicatorX ? 1 : -1;
            indicatorSpeed = 250;
            respawnSprite.select(0);
            effectActive = true;
        }
        // At 60 ms frames the speed drops by 250 * 60 >> 10 = 15 a frame and the height rises by
        // speed * 60 >> 10, 14 at first; below -5 the sprite bounces again.
        indicatorSpeed += -250 * frameMillis >> 10;
        if (indicatorSpeed < -5) {
            indicatorDir = indicatorTarget > indicatorX ? 1 : -1;
            indicatorSpeed = 250;
        }
        // One pixel a frame sideways; the direction is only chosen again at a bounce, so the
        // sprite can pass column 88 before turning.
        indicatorX = indicatorX + indicatorDir;
        indicatorY += indicatorSpeed * frameMillis >> 10;
        prevTime = nowTime;
        nowTime = System.currentTimeMillis();
        if (nextMoveTime < nowTime) {
            respawnSprite.advance(frameMillis);
        }
        // Five seconds after the start the player respawns, wherever the sprite is.
        if (nowTime - jumpStartTime > 5000L) {
            initIris();
            respawn();
            effectActive = false;
        }
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    /**
     * Paints the loading bar, the death transition, or the scene with the
     * dialog, results, pause screen or HUD on top.
     */
    public void paint(Graphics graphics) {
        try {
            // The whole method is wrapped so a failed draw only loses that frame.
            graphics.setClip(0, 0, 176, 208);

            if (!loading) {
                // Before a level exists a blue screen (colour 255) is shown.
                if (player == null || scene == null) {
                    graphics.setColor(255);
                    graphics.fillRect(0, 0, 176, 208);
                    return;
                }

                // A dead player shows the iris or respawn picture, except behind a dialog.
                if (!player.active && !dialogShown) {
                    drawDeathTransition(graphics);
                } else {
                    scene.paint(graphics);
                    drawHoles(graphics);
                    drawSprites(graphics);
                    // Task sprites are hidden behind dialogs and the results.
                    if (!dialogShown && !resultsShown) {
                        drawEffects(graphics);
                    }
                    // Dialog choice: the intro page, the level card, or after the results the
                    // reward dialog.
                    if (dialogShown) {
                        if (introShown) {
                            drawDialog(graphics, introPage);
                        } else if (!resultsShown) {
                            drawDialog(graphics, levelCardIds[levelIndex]);
                        } else {
                            drawDialog(graphics, rewardDialog);
                        }
                    } else if (resultsShown) {
                        drawResultScreen(graphics);
                    } else if (pauseShown) {
                        drawPauseScreen(graphics);
                    } else {
                        if (popupEffect != null) {
                            popupEffect.drawSorted(graphics, 0, 4096, false);
                        }
                        if (bonusEffect != null) {
                            bonusEffect.drawSorted(graphics, 0, 4096, false);
                        }
                        scene.paintOverlay(graphics);
                        drawHud(graphics);
                    }
                }
            } else {
                drawLoadingBar(graphics, PlutoMidlet.strings[39]);
            }

            // soft key label while a popup is shown
            if (popupEffect != null) {
                graphics.setFont(boldFont);
                // Labels are drawn twice, black one pixel down and right, then white, giving a
                // shadow.
                graphics.setColor(0);
                graphics.drawString(PlutoMidlet.getString(1), 4, 207, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(0xffffff);
                graphics.drawString(PlutoMidlet.getString(1), 3, 206, Graphics.BOTTOM | Graphics.LEFT);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws the HUD on top of the game scene.
     */
    private void drawHud(Graphics graphics) {
        // The timer only appears once timeValid is set.
        graphics.setClip(0, 0, 176, 208);

        drawFruit(graphics);

        if (timeValid) {
            drawTimer(graphics);
        }
        drawMasks(graphics);
        drawLives(graphics);
    }

    /**
     * Draws the fruit icon and the fruit count.
     */
    private void drawFruit(Graphics graphics) {
        int x = 4;
        int y = 18;
        graphics.drawImage(hudFruitIcon, x, y, Graphics.LEFT | Graphics.VCENTER);
        // Skips the 12-pixel icon plus a 4-pixel gap.
        x += 12 + 4;
        // Leading zeros are dropped: 7 shows one glyph, 40 two, and 105 three, since tens is drawn
        // whenever hundreds is. Each glyph advances x by its width plus 2.
        if (fruitHundreds > 0) {
            graphics.drawImage(hudImages[fruitHundreds], x, y, Graphics.LEFT | Graphics.VCENTER);
            x += digitWidths[fruitHundreds] + 2;
        }
        if (fruitTens > 0 || fruitHundreds > 0) {
            graphics.drawImage(hudImages[fruitTens], x, y, Graphics.LEFT | Graphics.VCENTER);
            x += digitWidths[fruitTens] + 2;
        }
        graphics.drawImage(hudImages[fruitOnes], x, y, Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Draws the level timer as MM:SS.
     */
    private void drawTimer(Graphics graphics) {
        int x = 50;
        int y = 46;
        graphics.drawImage(hudTimerIcon, x, y, Graphics.LEFT | Graphics.VCENTER);
        // Example: after the icon and gap x is 69; a 1 glyph, 6 wide, then moves it to 77.
        x += 15 + 4;
        graphics.drawImage(hudImages[minutesTens], x, y, Graphics.LEFT | Graphics.VCENTER);
        x += digitWidths[minutesTens] + 2;
        graphics.drawImage(hudImages[minutesOnes], x, y, Graphics.LEFT | Graphics.VCENTER);
        x += digitWidths[minutesOnes] + 2;
        // The last glyph, index 10, is the separator between minutes and seconds.
        graphics.drawImage(hudImages[hudImages.length - 1], x, y, Graphics.LEFT | Graphics.VCENTER);
        x += digitWidths[hudImages.length - 1] + 2;
        graphics.drawImage(hudImages[secondsTens], x, y, Graphics.LEFT | Graphics.VCENTER);
        x += digitWidths[secondsTens] + 2;
        graphics.drawImage(hudImages[secondsOnes], x, y, Graphics.LEFT | Graphics.VCENTER);
        x += digitWidths[secondsOnes] + 2;
    }

    /**
     * Draws the mask icon and the number of masks held.
     */
    private void drawMasks(Graphics graphics) {
        int x = 67;
        int y = 18;
        graphics.drawImage(hudMaskIcon, x, y, Graphics.LEFT | Graphics.VCENTER);
        x += 12 + 8;
        // The mask count indexes the glyphs directly, so it must stay within the 11 glyphs.
        graphics.drawImage(hudImages[player.masks], x, y, Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Draws the lives icon and the lives count.
     */
    private void drawLives(Graphics graphics) {
        int x = 127;
        int y = 18;
        graphics.drawImage(hudLivesIcon, x, y, Graphics.LEFT | Graphics.VCENTER);
        x += 11 + 12;
        // Up to 99 lives fit in two glyphs.
        if (livesTens > 0) {
            graphics.drawImage(hudImages[livesTens], x, y, Graphics.LEFT | Graphics.VCENTER);
            x += digitWidths[livesTens] + 2;
        }
        graphics.drawImage(hudImages[livesOnes], x, y, Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Draws a scenery image; the image is picked by the 4096-based scale and
     * clipped above {@code y - clipOffset}.
     */
    private void drawScenery(Graphics graphics, int type, int x, int y, int depth, int scale, boolean mirror, int clipOffset) {

        // Only nodes at a positive depth are drawn.
        if (depth > 0) {
            // Size step: scale 4096 picks image 0, scale 2048 picks 11 - 5 = 6, and smaller scales
            // pick higher indexes; an index outside the array uses the last image.
            int index = 11 - (11 * scale >> 12);
            if (index >= sceneryImages[type].length || index < 0) {
                index = sceneryImages[type].length - 1;
            }

            Image image = sceneryImages[type][index];
            // The clip line at y - clipOffset hides the part of the image below nearer ground
            // rows.
            graphics.setClip(0, 0, 176, y - clipOffset);
            // Only scene mode 2 flips images; other modes draw every type unflipped.
            if (scene.mode != 2) {
                graphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                BaseCanvas.drawImageTransformed(graphics, image, x, y, Graphics.BOTTOM | Graphics.HCENTER, mirror ? DirectGraphics.FLIP_HORIZONTAL : 0);
            }
        }
    }

    /**
     * Paints the bonus strips that are in front of the player.
     */
    public void drawHoles(Graphics graphics) {
        if (this.holeFirst != null) {
            BonusTile hole = this.holeFirst;
            int playerY = player.y;
            // Skips strips whose far end is behind the player and keeps the first remaining one
            // for the collision scan.
            while (hole != null && hole.y + hole.length < playerY) {
                hole = (BonusTile) hole.next;
            }
            this.holeNear = hole;
            int top = scene.topOffset;
            while (hole != null) {
                // Strips are painted in list order until one reaches scene.topOffset, which ends
                // the loop.
                int depth = player.depthOf(hole, scene.trackLength);
                if (depth < top) {
                    // The z of the camera samples at both ends of the strip is passed to
                    // paintHole.
                    int sinTopZ = scene.camera.sampleAt(depth).z;
                    int sinBottomZ = scene.camera.sampleAt(depth + hole.length).z;
                    scene.paintHole(graphics, hole, sinTopZ, sinBottomZ);
                    hole = (BonusTile) hole.next;
                    continue;
                }
                hole = null;
            }
        }
    }

    /**
     * Paints scenery, objects, enemies, effects and the player from far to
     * near by merging the five sorted lists.
     */
    public void drawSprites(Graphics graphics) {
        // Cursors are refreshed first so each layer starts at its farthest node in view.
        updateNearbyObjects();
        updateNearbyEnemies(false);
        try {
            int limit = player.y + scene.viewLength;
            // Finds the farthest scenery node within one viewLength, walking back from the
            // window's end; the walk also stops where the previous node is not nearer, which keeps
            // it from crossing the ring's wrap point.
            Tile seek = this.sceneryLast;
            while (seek.y > limit && seek.prev != null && seek.prev.y < seek.y) {
                seek = seek.prev;
            }

            layerHeads[0] = sceneryFirst;
            layerCursors[0] = seek;
            layerHeads[1] = objectHead;
            layerHeads[2] = enemyHead;
            layerCursors[1] = objectNear;
            layerCursors[2] = enemyNear;
            layerHeads[3] = effectHead;
            layerCursors[3] = effectTail;
            // The player forms a one-node layer.
            layerHeads[4] = layerCursors[4] = player;

            // each pass draws the farthest remaining node
            boolean done = false;
            do {
                // Each pass draws the cursor with the largest distance. Example: scenery at 900,
                // enemy at 1200 and player at 800, counted as 1300: the player is drawn first,
                // then the enemy, then the scenery.
                int best = -1;
                for (int idx = 0; idx < 5; idx++) {
                    if (layerCursors[idx] != null) {
                        // the player counts as 500 units farther
                        int bonusA = 0;
                        int bonusB = 0;
                        if (layerCursors[idx] == player) {
                            bonusA = 500;
                        } else if (best != -1 && layerCursors[best] == player) {
                            bonusB = 500;
                        }
                        if (best == -1 || layerCursors[idx].y + bonusA > layerCursors[best].y + bonusB) {
                            best = idx;
                        }
                    }
                }
                if (best != -1) {
                    drawObject(graphics, layerCursors[best]);
                    // A layer walks back from its cursor, and drawing its head ends it because the
                    // head's prev is where the walk must stop.
                    if (layerCursors[best].prev != layerHeads[best].prev) {
                        layerCursors[best] = layerCursors[best].prev;
                    } else {
                        layerCursors[best] = null;
                    }
                } else {
                    done = true;
                }
            } while (!done);

        } catch (Exception ignored) {
            return;
        } finally {
            // endFrame runs even when drawing failed.
            Scene3D.endFrame();
        }
    }

    /**
     * Projects a node onto the screen and draws it according to its
     * category.
     */
    public void drawObject(Graphics graphics, Tile target) {
        if (target == null) {
            return;
        }
        // Player depth is offset by 500, as in the merge, so it is projected where it was sorted.
        int depth = player.depthOf(target, scene.trackLength);
        if (target == player) {
            depth += 500;
        }
        // sample fills scene.scratch with screen x, ground row and z for the depth and returns the
        // 4096-based scale.
        int scale = scene.sample(depth, true, scene.scratch);
        int baseX = scene.scratch.x;
        int screenY = scene.scratch.y;
        int z = scene.scratch.z;
        int category = 0;
        if (target.type != null) {
            category = target.type.category;
        }
        // Nodes that project above topRow are skipped.
        if (screenY >= scene.topRow) {

            // Example: x 64 at scale 2048 sits 32 pixels right of the track centre; height lifts
            // the node the same way.
            int screenX = baseX + (target.x * scale >> 12);
            screenY -= target.height * scale >> 12;
            int clipOffset = 0;
            // Enemies clip 16 rows lower and items their height plus 16 lower, so they can show
            // below their ground row.
            if (category == 3) {
                clipOffset = -16;
            } else if (category == 4) {
                clipOffset = -target.height - 16;
            }
            if (target != player) {
                // Keeps the depth lookup inside the 208 rows: a clip line at or below the bottom
                // is moved to row 207, and nodes above the top are not drawn.
                if (screenY - clipOffset >= 208) {
                    clipOffset = screenY - 208 + 1;
                } else if (screenY < 0) {
                    return;
                }
                // raise the clip line above nearer ground rows
                int rowDepth = scene.depths[screenY - clipOffset];
                while (z > rowDepth && rowDepth != Integer.MAX_VALUE) {
                    clipOffset++;
                    rowDepth = scene.depths[screenY - clipOffset];
                }
                clipOffset--;
            }

            if (target == player) {
                // The player is hidden behind dialogs and results, but its screen position is
                // still stored for the iris, 20 pixels above its row.
                if (!dialogShown && !resultsShown) {
                    player.render(graphics, screenX, screenY, scale, 208);
                }
                playerScreenX = screenX;
                playerScreenY = screenY - 20;
            } else {
                // The clip is reset per node because the scenery and particle paths narrow it.
                graphics.setClip(0, 0, 176, 208);
                // Categories: 0 scenery, 2 mesh objects, 3 enemies, 4 items, 6 particles.
                if (category == 0) {
                    boolean mirror = target.type.mirrored;
                    drawScenery(graphics, target.type.index, screenX, screenY, depth, scale, mirror, clipOffset);
                } else if (!dialogShown && !resultsShown) {
                    if (category == 3) {
                        ((Enemy) target).draw(graphics, screenX, screenY, z, clipOffset, scale);
                    } else if (category == 2) {
                        if (target.type.mesh != null) {
                            Scene3D.renderSprite(graphics, target, screenX, screenY, scale, depth, clipOffset, scene);
                        }
                    } else if (category == 4) {
                        boolean shadow = false;
                        int height = target.height;
                        if (!target.hasSameNext()) {
                            shadow = true;
                        }
                        drawSpriteForType(graphics, target.type.index, screenX, screenY, scale, clipOffset, shadow, height, true);
                    } else if (category == 6) {
                        graphics.setClip(0, 0, 176, screenY - clipOffset);
                        ((Particle) target).drawSorted(graphics, player.y, scale, true);
                    }
                }
            }
        }
    }

    /**
     * Draws the animated sprite of an item, either scaled ({@code asSprite})
     * or as its first frame.
     */
    public void drawSpriteForType(Graphics graphics, int type, int x, int y, int scale, int clipOffset, boolean shadow, int height, boolean asSprite) {
        // Type 26 draws the goal with the five body sprites around it, moved with the goal frame's
        // y offset.
        if (type == 26) {
            if (asSprite) {
                goalSprite.draw(graphics, x, y, 1, clipOffset, scale, shadow, height);
                byte bodyOffset = goalSprite.yOffsets[goalSprite.currentSeq][goalSprite.currentFrame];
                for (int idx = 0; idx < bodySprites.length; idx++) {
                    int offsetX = bodyOffsetX[idx] * scale >> 12;
                    // Example: body 0 with y offset -33, frame offset 3 and scale 2048 gives (-30
                    // * 2048) >> 12 = -15 pixels.
                    int offsetY = (bodyOffsetY[idx] + bodyOffset) * scale >> 12;
                    bodySprites[idx].draw(graphics, x + offsetX, y + offsetY, 1, clipOffset, scale, false, height);
                }
            } else {
                goalSprite.paintFirst(graphics, x, y);
            }
        }
        if (type == 20) {
            if (asSprite) {
                maskSprite.draw(graphics, x, y, 1, clipOffset, scale, shadow, height);
            } else {
                maskSprite.paintFirst(graphics, x, y);
            }
        } else if (type == 21) {
            if (asSprite) {
                lifeSprite.draw(graphics, x, y, 1, clipOffset, scale, shadow, height);
            } else {
                lifeSprite.paintFirst(graphics, x, y);
            }
        } else if (type == 27) {
            if (asSprite) {
                clockSprite.draw(graphics, x, y, 1, clipOffset, scale, shadow, height);
            } else {
                clockSprite.paintFirst(graphics, x, y);
            }
        } else if (Scene3D.isFruitType(type)) {
            // Group size: types 22 to 25 give 1 to 4 items, type 29 gives 5, other fruit types
            // one. Groups draw back to front, so the centre item at offset 0 comes last.
            int count = 1;
            if (type == 29) {
                count = 5;
            } else if (type >= 22 && type <= 25) {
                count = type - 22 + 1;
            }
            if (count == 1) {
                if (asSprite) {
                    fruitSprite.draw(graphics, x, y, 1, clipOffset, scale, shadow, height);
                } else {
                    fruitSprite.paintFirst(graphics, x, y);
                }
            } else {
                // groups of items drawn around the centre
                for (int i = count - 1; i >= 0; i--) {
                    if (asSprite) {
                        fruitSprite.draw(graphics, x + (offsetXs[i] * scale >> 12), y + (offsetYs[i] * scale >> 12), 1, clipOffset, scale, shadow, height);
                    } else {
                        // Without asSprite each item of a group is painted at the centre.
                        fruitSprite.paintFirst(graphics, x, y);
                    }
                }
            }
        }
    }

    /**
     * Draws the loading screen with its message and progress bar.
     */
    public void drawLoadingBar(Graphics graphics, String msg) {
        if (loadProgress > loadTotal) {
            loadProgress = loadTotal;
        }
        // Example: 7 of 19 steps gives a bar 152 * 7 / 19 = 56 pixels wide.
        int width = 152 * loadProgress / loadTotal;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xfeec13);
        graphics.setFont(MenuCanvas.itemFont);
        int msgY = 115;
        // A message wider than 158 pixels is moved up by one line height plus 2.
        if (MenuCanvas.itemFont.stringWidth(msg) > 158) {
            msgY -= MenuCanvas.itemFont.getHeight() + 2;
        }
        graphics.drawString(msg, 9, msgY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(0xf04923);
        graphics.drawRect(9, 117, 157, 13);
        graphics.setColor(0xfeec13);
        graphics.fillRect(12, 120, width, 8);
    }

    /**
     * Draws the death transition: the closing iris around the player, then
     * the respawn animation.
     */
    private void drawDeathTransition(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        // While the iris is open the circle is rebuilt around the player's last screen position;
        // four rectangles black out everything outside its bounding box, and one triangle per edge
        // fills the gap between circle and box.
        if (irisRadius >= 0) {
            updateIris(playerScreenX, playerScreenY);
            graphics.setColor(0);
            graphics.fillRect(0, 0, minX, 208);
            graphics.fillRect(maxX, 0, 176 - maxX, 208);
            graphics.fillRect(0, 0, 176, minY);
            graphics.fillRect(0, maxY, 176, 208 - maxY);
            for (int i = 0; i < polyX.length; i++) {
                int x1 = polyX[i];
                int y1 = polyY[i];
                int next = i + 1;
                if (next >= polyX.length) {
                    next = 0;
                }
                drawTriangle(graphics, x1, y1, polyX[next], polyY[next]);
            }
        } else if (respawnSprite != null) {

            // After the iris the whole screen is filled before the respawn picture is drawn.
            graphics.fillRect(0, 0, 176, 208);

            if (deathMode == 2) {
                if (explosionEffect != null) {
                    explosionEffect.drawSorted(graphics, 0, 4096, false);
                }
            } else {
                // indicatorY counts up from the bottom edge.
                respawnSprite.paintAndMeasure(graphics, indicatorX, 208 - indicatorY, 10);
            }
        }
    }

    /**
     * Fills the area between a polygon edge and the nearest corner of the
     * polygon's bounding box.
     */
    public void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2) {
        int playerX = this.playerScreenX, playerY = this.playerScreenY;
        int cx, cy; // edge midpoint
        int px, py; // bounding box corner
        // The corner is taken on the same side of the player as the edge's midpoint, so the
        // triangle covers the area outside the circle. Example: a midpoint right of and below the
        // player uses (maxX, maxY).
        cx = (x1 + x2) / 2;
        cy = (y1 + y2) / 2;
        px = this.minX;
        py = this.minY;
        if (cx > playerX) {
            px = maxX;
        }
        if (cy > playerY) {
            py = maxY;
        }
        graphics.fillTriangle(px, py, x1, y1, x2, y2);
    }

    /**
     * Draws the translucent dialog background.
     */
    private void drawFade(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        if (fadePixels == null) {
            return;
        }
        // 26 bands of 156 x 3 from the 468-pixel buffer cover 78 rows from y 62.
        for (int i = 0; i < 26; i++) {
            graphics.drawRGB(fadePixels, 0, 156, 10, 62 + i * 3, 156, 3, true);
        }
    }

    /**
     * Draws the pause screen.
     */
    private void drawPauseScreen(Graphics graphics) {
        int y = 96;
        graphics.setClip(0, 0, 176, 208);

        // Four 156 x 6 bands from the 936-pixel buffer make a 24-row strip at y 96.
        for (int i = 0; i < 4; i++) {
            graphics.drawRGB(fadePixels, 0, 156, 10, y + i * 6, 156, 6, true);
        }
        int textX = 88;
        int textY = y + 5;
        MenuCanvas.drawWrappedText(graphics, PlutoMidlet.getString(7), textX, textY, 156, 24, bodyFont, Graphics.TOP | Graphics.HCENTER, 0, 0xd0d0d0, 8, textScroll);

        graphics.setFont(boldFont);
        graphics.setColor(0);
        graphics.drawString(PlutoMidlet.getString(1), 4, 207, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(0xffffff);
        graphics.drawString(PlutoMidlet.getString(1), 3, 206, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawString(PlutoMidlet.getString(44), 173, 207, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString(PlutoMidlet.getString(44), 172, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the results screen with the score, times and rating.
     */
    private void drawResultScreen(Graphics graphics) {
        // Drawn only once the results dialog images, id 21, are loaded.
        if (dialogBanner != null && dialogImages != null && loadedDialogIndex == 21) {
            int height = 156;
            // The backdrop starts one font height above row 65.
            int y = 62 - bodyFont.getHeight() + 3;

            // 156 * 156 / 26 = 936 pixels, so each of the 26 bands is 156 x 6 and together they
            // cover 156 rows.
            fadePixels = new int[height * 156 / 26];
            for (int i = 0; i < fadePixels.length; i++) {
                fadePixels[i] = 0xccffffff;
            }

            graphics.setClip(0, 0, 176, 208);

            for (int i = 0; i < 26; i++) {
                graphics.drawRGB(fadePixels, 0, 156, 10, y + i * (height / 26), 156, height / 26, true);
            }

            int imgX = 88;
            int imgY = y - 39;
            int textY;

            // the banner is shown only when a record was set
            if (recordCount > 0) {
                graphics.drawImage(dialogBanner, 88, imgY, Graphics.TOP | Graphics.HCENTER);
                textY = imgY + dialogBanner.getHeight();
            } else {
                graphics.drawImage(dialogImages[0], 88, imgY, Graphics.TOP | Graphics.HCENTER);
                textY = imgY + dialogImages[0].getHeight();
            }
            if (resultText != null) {
                MenuCanvas.drawWrappedText(graphics, resultText, imgX, textY, 148, height, bodyFont, Graphics.TOP | Graphics.HCENTER, 0, 0xd0d0d0, 8, textScroll);

                // The rating icon sits 8 pixels above the bottom of the backdrop.
                int iconY = y + height - 8;
                // rating of the level
                if (midlet.ratings[levelIndex] == 3) {
                    graphics.drawImage(MenuCanvas.ratingIcon3, imgX, iconY, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (midlet.ratings[levelIndex] == 2) {
                    graphics.drawImage(MenuCanvas.ratingIcon2, imgX, iconY, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (midlet.ratings[levelIndex] == 1) {
                    graphics.drawImage(MenuCanvas.ratingIcon1, imgX, iconY, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    graphics.drawImage(MenuCanvas.ratingIcon0, imgX, iconY, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            graphics.setFont(boldFont);
            graphics.setColor(0);
            graphics.drawString(PlutoMidlet.getString(75), 4, 207, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString(PlutoMidlet.getString(75), 3, 206, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws a dialog: banner, picture, scrollable text and soft keys.
     */
    private void drawDialog(Graphics graphics, int dialogId) {
        drawFade(graphics);

        // A new dialog id opens on its hint page.
        if (lastDialogId != dialogId) {
            hintShown = true;
        }
        String text;
        // Left soft key label: the loading text while loading; string 1 on a title page outside
        // the intro or on the last intro page; otherwise string 75, with string 2 added on the
        // right during the intro.
        if (dialogLoading) {
            text = PlutoMidlet.getString(39);
        } else if (!hintShown && !introShown || introShown && !hintShown && introPage == 3) {
            text = PlutoMidlet.getString(1);
        } else {
            text = PlutoMidlet.getString(75);
            if (introShown) {
                graphics.setFont(boldFont);
                graphics.setColor(0);
                graphics.drawString(PlutoMidlet.getString(2), 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                graphics.drawString(PlutoMidlet.getString(2), 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        graphics.setFont(boldFont);
        graphics.setColor(0);
        graphics.drawString(text, 3, 207, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(0xffffff);
        graphics.drawString(text, 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setFont(bodyFont);

        lastDialogId = dialogId;

        // the second picture goes with the title text
        int frame = dialogImageIndex[dialogId] != 50 && !hintShown ? 1 : 0;
        // While loading, the second picture is used whenever the dialog has one.
        if (dialogLoading && dialogImageIndex[dialogId] != 50) {
            frame = 1;
        }

        if (dialogBanner != null) {
            graphics.drawImage(dialogBanner, 35, 2, Graphics.TOP | Graphics.HCENTER);
        }

        if (dialogImages != null && dialogImages[frame] != null) {
            graphics.drawImage(dialogImages[frame], 141, 196, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Arrow rows follow the text box: on the title page the down arrow drops below the
        // background, on the hint page the up arrow rises above it.
        int upY = 10 + dialogHeight;
        int downY = 140;
        // Title page: the background at y 140 and the text anchored bottom right; the wrapped-text
        // call returns the new scrollFlags.
        if (!hintShown && titleTextIds[dialogId] != -1) {
            if (titleTextIds[dialogId] != -1) {
                downY += dialogHeight;
                graphics.drawRGB(dialogPixels, 0, dialogWidth, 64, 140, dialogWidth, dialogHeight, true);
                scrollFlags = MenuCanvas.drawWrappedText(graphics, PlutoMidlet.getString(titleTextIds[dialogId]), 162, 137, 140, 68, bodyFont, Graphics.BOTTOM | Graphics.RIGHT, 0x7c3307, -1, 4, textScroll);
            }
        } else if (hintTextIds[dialogId] != -1) {
            // Hint page: the flipped background sits above the text box at y 62 - dialogHeight.
            upY -= dialogHeight;
            graphics.drawRGB(dialogPixelsMirror, 0, dialogWidth, 64, 62 - dialogHeight, dialogWidth, dialogHeight, true);
            scrollFlags = MenuCanvas.drawWrappedText(graphics, PlutoMidlet.getString(hintTextIds[dialogId]), 14, 64, 140, 68, bodyFont, Graphics.TOP | Graphics.LEFT, 0x7c3307, -1, 2, textScroll);
        }

        if (scrollUpArrow != null && (scrollFlags & 1) == 1) {
            graphics.drawImage(scrollUpArrow, 88, upY, Graphics.TOP | Graphics.HCENTER);
        }
        if (scrollDownArrow != null && (scrollFlags & 2) == 2) {
            graphics.drawImage(scrollDownArrow, 88, downY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ── Level initialisation ─────────────────────────────────────────────────

    /**
     * Reloads the sprites and HUD of the current level after a dialog.
     */
    public void loadLevel() {
        // Stage 2 marks the load in progress; stage 3 at the end makes a later handleState call
        // resumeLevel.
        loadStage = 2;
        loading = true;
        dialogShown = false;

        loadProgress = 0;
        // 19 is the bar total for this load; the calls here and in the loaders advance it.
        loadTotal = 19;
        clearDialogImages();
        advanceProgress();

        loadSpriteImages(levelIndex, scene.mode);
        advanceProgress();

        loadHudImages();
        advanceProgress();

        initRenderer();
        advanceProgress();

        loading = false;
        // The frame clock restarts so the load time is not fed into the next frameMillis.
        lastFrameTime = System.currentTimeMillis();
        loadStage = 3;

        if (player.mode == 0) {
            SoundPlayer.loadPending(10);
        }
    }

    // ── Input ────────────────────────────────────────────────────────────────

    /**
     * Handles a key press in the dialog, results, pause screen or gameplay,
     * where the cheat codes are also checked.
     */
    public void keyPressed(int keyCode) {
        if (loading) {
            return;
        }
        if (!player.active) {
            return;
        }
        // Dialog keys: -7 leaves the intro, the select keys turn pages, and -2 with 8 or -1 with 2
        // scroll when scrollFlags allows.
        if (dialogShown) {
            pauseShown = false;
            if (dialogLoading) {
                return;
            }
            switch (keyCode) {
                case -7:
                    if (introShown) {
                        introShown = false;
                        introPage = -1;
                        pendingLevelLoad = true;
                    }
                    break;
                case -6:
                case -5:
                case KEY_NUM5:
                    textScroll = 0;
                    // The first press moves from the hint to the title page unless the dialog at
                    // introPage has neither a second picture nor a title; outside the intro
                    // introPage is -1, so it always flips.
                    if (hintShown && (introPage == -1 || dialogImageIndex[introPage] != 50 || titleTextIds[introPage] != -1)) {
                        hintShown = false;
                        break;
                    }
                    if (introShown && introPage < 3) {
                        // next introduction page
                        textScroll = 0;
                        loadDialog(introPage + 1);
                        introPage++;
                        hintShown = true;
                        break;
                    }
                    if (introShown) {
                        // introduction done, show the first level card
                        textScroll = 0;
                        introShown = false;
                        introPage = -1;
                        levelIndex = 0;
                        loadDialog(levelCardIds[levelIndex]);
                        break;
                    }
                    // Closing a level card asks run() to load the level; closing a reward dialog
                    // frees its images and leaves the results showing.
                    if (!resultsShown) {
                        pendingLevelLoad = true;
                        break;
                    }
                    clearDialogImages();
                    rewardDialog = -1;
                    dialogShown = false;
                    break;
                case -2:
                case KEY_NUM8:
                    if ((scrollFlags & 2) == 2) {
                        textScroll++;
                    }
                    break;
                case -1:
                case KEY_NUM2:
                    if ((scrollFlags & 1) == 1) {
                        textScroll--;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // On the results, a select key asks run() to return to the level menu.
        if (resultsShown) {
            if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                pendingRestart = true;
            }
        } else if (pauseShown) {
            switch (keyCode) {
                case -7:
                    midlet.destroyApp(true);
                    break;
                case -6:
                    // paused is set first so resumeGame keeps the timer instead of restarting it.
                    paused = true;
                    pauseShown = false;
                    fadePixels = null;
                    resumeGame();
                    break;
                default:
                    break;
            }
        } else {
            if (ticker == null || player == null) {
                return;
            }
            // While a popup is up keys only dismiss it: -6 at once, other keys only after
            // popupDeadline.
            if (popupEffect != null) {
                if (keyCode == -6) {
                    popupEffect.releaseSlots();
                    popupEffect = null;
                    return;
                }
                if (System.currentTimeMillis() > popupDeadline) {
                    popupEffect.releaseSlots();
                    popupEffect = null;
                }
                return;
            }

            // Each key code is appended as decimal text, oldest first, and the result is matched
            // against fixed digit strings.
            if (cheatBuffer != null) {
                // ring buffer of the last key codes
                cheatKeys[cheatKeyPos] = keyCode;
                cheatKeyPos++;
                if (cheatKeyPos >= cheatKeys.length) {
                    cheatKeyPos = 0;
                }
                cheatBuffer.delete(0, cheatBuffer.length());
                for (int i = 0; i < cheatKeys.length; i++) {
                    // Example: with cheatKeyPos 3 the slots are read 3 to 9, then 0 to 2.
                    int index = i + cheatKeyPos;
                    if (index >= cheatKeys.length) {
                        index -= cheatKeys.length;
                    }
                    cheatBuffer.append(cheatKeys[index]);
                }
                String typed = cheatBuffer.toString();
                cheatBuffer.reverse();
                if (typed.endsWith("535653565551555156")) {
                    System.out.println("* *RESET");
                    midlet.hasSavedGame = false;
                    PlutoMidlet.finishedLevels = 0;
                    PlutoMidlet.unlockedLevels = 1;
                    // Clears progress for all 10 levels; unlockedLevels 1 leaves only level 0
                    // open.
                    for (int level = 0; level < 10; level++) {
                        midlet.scores[level] = 0;
                        midlet.ratings[level] = 0;
                        midlet.times[level] = 0;
                    }
                } else if (typed.endsWith("53565356565453545053")) {
                    System.out.println("* *UNLOCK");
                    // 1023 sets all ten level bits.
                    PlutoMidlet.finishedLevels = 1023;
                    PlutoMidlet.unlockedLevels = 1023;
                } else if (typed.endsWith("53565356515451")) {
                    System.out.println("* *COMPLETE");
                    showResults();
                } else if (typed.endsWith("535653565352565155")) {
                    System.out.println("* *LIVES");
                    // The lives digits are refreshed because the HUD reads them.
                    lives = 99;
                    livesTens = lives / 10;
                    livesOnes = lives % 10;
                } else if (typed.endsWith("53565356525451")) {
                    godMode = !godMode;
                    System.out.println("* *GOD");
                } else if (typed.endsWith("53565356575055")) {
                    // The player dies at once; with no lives left, respawn then ends the game.
                    lives = 0;
                    player.active = false;
                    System.out.println("* *ZAP");
                    return;
                } else if (typed.endsWith("53565356495051")) {
                    System.out.println("* *CHEATS ARE ENABLED");
                    showPopup(10);
                }
            }
            // Every gameplay key reaches the player; -6 and -7 also pause.
            player.keyPressed(keyCode);
            switch (keyCode) {
                case -7:
                case -6:
                case -5:
                    if (keyCode != -5) {
                        pauseGame();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards key releases to the player during gameplay.
     */
    public void keyReleased(int keyCode) {
        // Releases are dropped whenever the game is paused, stopped or behind a dialog.
        if (paused || ticker == null || player == null || dialogShown) {
            return;
        }
        player.keyReleased(keyCode);
    }

    /**
     * Loads a level: player, sprites, scene, objects, scenery and enemies.
     */
    public void enterLevel(int sceneMode, int sceneIndex, int level) {
        // Level data is read once and handed to the scene.
        byte[] levelData = GameScreen.readResource("/res/l");
        this.levelIndex = level;
        this.playerSprites = new SpriteAnimation();
        hintIndex = 0;
        // hintIndex restarts so the level 0 popups play from the first one.
        player = new Player2(new MeshNode(1), this, this.playerSprites);
        advanceProgress();
        int spriteSet;
        // Player mode and sprite set: level 9 uses 2, levels 2, 5 and 8 use 1, the rest 0.
        if (level == 9) {
            player.mode = 2;
            spriteSet = 2;
        } else if (level % 3 == 2) {
            player.mode = 1;
            spriteSet = 1;
        } else {
            player.mode = 0;
            spriteSet = 0;
        }
        loadSpriteSheets(spriteSet);
        advanceProgress();
        scene = createStage(player, sceneIndex, sceneMode, levelData);
        scene.mode = sceneMode;
        advanceProgress();

        // The 3D renderer is created once and kept across levels.
        if (graphics3D == null) {
            graphics3D = Graphics3D.getInstance();
            FrameBuilder.setRenderer(graphics3D);
            Scene3D.initialize(graphics3D);
        }
        advanceProgress();
        loadCrateTextures();
        loadObjects(level);
        advanceProgress();
        loadSceneryImages(sceneMode, true);
        advanceProgress();
        loadEnemies(level);
        advanceProgress();
        initObjectPool();
        advanceProgress();
        // Five layers for drawSprites: scenery, objects, enemies, effects and player.
        this.layerHeads = new Tile[5];
        this.layerCursors = new Tile[5];
        Player2.bindStage(scene);
        Particle.init(scene, player);
        advanceProgress();

        Particle.loadFrames();
        advanceProgress();

        initIris();
        advanceProgress();

        sceneUnloaded = false;
        lives = 3;
        livesTens = lives / 10;
        livesOnes = lives % 10;
        fruitCount = 0;
        fruitHundreds = 0;
        fruitTens = 0;
        fruitOnes = 0;
        kills = 0;
        respawnObject = null;
        // The timer stays hidden until something sets timeValid.
        timeValid = false;
        // Mode 0 spawns with 300 as the middle argument, other modes with 0, as respawn does.
        if (player.mode == 0) {
            player.spawn(0, 300, 0);
        } else {
            player.spawn(0, 0, 0);
        }
        SpriteAnimation.release();
    }

    /**
     * Loads the animation sequences of the player and the items.
     */
    public void loadSpriteSheets(int spriteSet) {
        ResourceArchive spritesFile = new ResourceArchive("/res/sprites.dat");
        // Archive entries: the set 0 to 2 for the player, 9 goal, 10 life, 11 fruit, 12 mask, 13
        // clock, 14 body; entry 8, the jump, is read by loadPlayerSprites.
        byte[] data = spritesFile.readEntryAt(spriteSet);
        playerSprites.parseSequences(data);
        playerSprites.select(0);

        byte[] goalData = spritesFile.readEntryAt(9);
        goalSprite = new SpriteAnimation();
        goalSprite.parseSequences(goalData);
        goalSprite.select(0);

        byte[] lifeData = spritesFile.readEntryAt(10);
        lifeSprite = new SpriteAnimation();
        lifeSprite.parseSequences(lifeData);
        lifeSprite.select(0);

        byte[] fruitData = spritesFile.readEntryAt(11);
        fruitSprite = new SpriteAnimation();
        fruitSprite.parseSequences(fruitData);
        fruitSprite.select(0);

        byte[] maskData = spritesFile.readEntryAt(12);
        maskSprite = new SpriteAnimation();
        maskSprite.parseSequences(maskData);
        maskSprite.select(0);

        byte[] clockData = spritesFile.readEntryAt(13);
        clockSprite = new SpriteAnimation();
        clockSprite.parseSequences(clockData);
        clockSprite.select(0);
        byte[] bodyData = spritesFile.readEntryAt(14);

        bodySprites = new SpriteAnimation[bodyOffsetX.length];
        for (int i = 0; i < bodySprites.length; i++) {
            bodySprites[i] = new SpriteAnimation();
            bodySprites[i].parseSequences(bodyData);
            bodySprites[i].select(0);
            // start each body sprite on a different frame
            bodySprites[i].currentFrame = (byte) (i % bodySprites[i].xOffsets[0].length);
        }
        spritesFile.close();
    }

    /**
     * Loads the enemies of a level into a linked list.
     */
    public void loadEnemies(int level) {
        Enemy.player = player;
        ResourceArchive resources = new ResourceArchive("/res/enemies.dat");
        byte[] bin = resources.readEntryAt(level);
        resources.close();
        int cur = 0;
        // The first byte is the count, followed by 10 bytes per enemy whose first byte is skipped.
        int enemyCount = bin[cur++] & 0xff;
        enemyNear = null;
        enemyHead = null;
        Enemy last = null;
        for (int i = 0; i < enemyCount; i++) {
            cur++;
            // Columns are 16 units wide and centred: with spread 160, column 5 gives 5 * 16 - 80 =
            // 0.
            int left = (bin[cur++] & 0xff) * 16 - (scene.spread >> 1);
            int segment = bin[cur++] & 0xff;
            int offset = bin[cur++] & 0xff;
            int right = (bin[cur++] & 0xff) * 16 - (scene.spread >> 1);
            int maxSegment = bin[cur++] & 0xff;
            int maxOffset = bin[cur++] & 0xff;
            int flags = bin[cur++] & 0xff;
            int direction = bin[cur++] & 0xff;
            int speed = bin[cur++] & 0xff;
            // The last argument is speed * 40; a speed of 3 gives 120.
            Enemy enemy = new Enemy(false, level, left, segment, offset, right, maxSegment, maxOffset, flags, direction, speed, speed * 40);
            enemy.activate();
            if (last == null) {
                enemyHead = enemy;
                enemyHead.prev = null;
            } else {
                last.next = enemy;
                enemy.prev = last;
            }
            last = enemy;
        }
        if (last != null) {
            last.next = null;
        }
        enemyFirst = enemyHead;
        enemyLast = last;
        enemyNear = null;

        // Sets enemyHead and enemyNear for the player's start.
        updateNearbyEnemies(true);
    }

    /**
     * Loads the objects and bonus strips of a level from
     * {@code /res/objects.dat}.
     */
    public void loadObjects(int level) {
        this.objectNear = null;
        this.objectHead = null;
        this.objectTail = null;
        this.objectFirst = null;
        ResourceArchive resources = new ResourceArchive("/res/objects.dat");
        // Header at entry level * 3: object count, strip count, divisor and width as unsigned
        // shorts; the following readEntry calls supply the object and strip records, read from
        // offset 0.
        resources.readEntryAt(level * 3);
        int objectCount = resources.readUnsignedShort(0);
        int holeCount = resources.readUnsignedShort(2);
        int divisor = resources.readUnsignedShort(4);
        int width = resources.readUnsignedShort(6);
        // Example: width 10 gives a spread of 160.
        scene.spread = width * 16;
        int halfSpread = scene.spread >> 1;
        int xOffset = halfSpread - 8;
        // Example: divisor 4 gives spacing 1024.
        spacing = 4096 / divisor;
        int cur = 0;
        resources.readEntry();

        Tile last = null;
        for (int i = 0; i < objectCount; i++) {
            int kind = resources.readUnsignedByte(cur++);
            // Kind 5 is stored as type 34.
            if (kind == 5) {
                kind = 34;
            }
            // Example: spread 160 gives xOffset 72, so column 0 lands at -72.
            int x = resources.readUnsignedByte(cur++) * 16 - xOffset;
            int height = resources.readUnsignedByte(cur++) * 16;
            // Distance in units of 4096 per whole step plus a fraction out of divisor parts: whole
            // 3, fraction 2 and divisor 4 give 12288 + 2048 = 14336.
            int whole = resources.readUnsignedByte(cur++) << 12;
            int fraction = (resources.readUnsignedByte(cur++) << 12) / divisor;
            Tile object = new Tile(meshNodes[kind], x, height, whole + fraction);
            if (this.objectFirst == null) {
                this.objectFirst = object;
                this.objectHead = object;
            } else {
                last.next = object;
                object.prev = last;
            }
            last = object;
        }

        // objectNear starts at the tail, and updateNearbyObjects narrows it at once.
        this.objectNear = last;
        this.objectTail = last;
        this.objectFirst.prev = null;
        this.objectTail.next = null;
        updateNearbyObjects();
        this.holeNear = null;
        this.holeFirst = null;
        if (holeCount > 0) {
            int pos = 0;
            resources.readEntry();
            BonusTile end = null;
            for (int i = 0; i < holeCount; i++) {
                resources.readUnsignedByte(pos++);
                int x = resources.readUnsignedByte(pos++) * 16 - halfSpread;
                int holeWidth = resources.readUnsignedByte(pos++) * 16;
                int slots = resources.readUnsignedByte(pos++);
                // Strip length is a quarter step plus one step per extra slot, divided by divisor.
                // Example: divisor 4 and 3 slots give 256 + 2048 = 2304.
                int length = 1024 / divisor;
                if (slots > 1) {
                    length += (slots - 1 << 12) / divisor;
                }
                int whole = resources.readUnsignedByte(pos++) << 12;
                int fraction = (resources.readUnsignedByte(pos++) << 12) / divisor;
                BonusTile hole = new BonusTile(x, whole + fraction, holeWidth, length);
                hole.next = null;
                if (this.holeFirst == null) {
                    this.holeFirst = hole;
                    this.holeNear = hole;
                } else {
                    end.next = hole;
                    hole.prev = end;
                }
                end = hole;
            }
            this.holeFirst.prev = null;
        }
        resources.close();
    }

    // ── Scenery ──────────────────────────────────────────────────────────────

    private void loadSceneryImages(int sceneMode, boolean build) {
        // Four tables, one byte per scene mode, are read into the same buffer; the second gives
        // the image count, the third the ring length and the fourth the spread in units of 32.
        ResourceArchive resources = new ResourceArchive("/res/scenery_images.dat");
        byte[] data = new byte[4096];

        resources.readInto(data);
        int imageOffset = data[0];
        resources.readInto(data);
        for (int i = 0; i < sceneMode; i++) {
            imageOffset += data[i];
        }
        byte imageCount = data[sceneMode];
        advanceProgress();

        resources.readInto(data);
        byte layerCount = data[sceneMode];

        resources.readInto(data);
        // Example: a table value of 3 gives a spread of 96.
        int spreadSize = data[sceneMode] << 5;
        resources.close();

        advanceProgress();

        sceneryImages = new Image[imageCount][];
        for (int i = 0; i < imageCount; i++) {
            int set = 0;
            // Image sets 6, 7 and 8 belong to scene modes 0, 1 and 2.
            switch (sceneMode) {
                case 0:
                    set = 6;
                    break;
                case 1:
                    set = 7;
                    break;
                case 2:
                    set = 8;
                    break;
                default:
                    break;
            }
            sceneryImages[i] = SpriteAnimation.getFrames(set, i, 0, 0);
        }
        advanceProgress();

        System.gc();
        // the second half of the types are the mirrored images
        sceneryTypes = new MeshNode[imageCount << 1];
        for (int i = 0; i < sceneryTypes.length; i++) {
            sceneryTypes[i] = new MeshNode(0);
            if (i < imageCount) {
                sceneryTypes[i].mirrored = false;
                sceneryTypes[i].index = i;
            } else {
                sceneryTypes[i].mirrored = true;
                sceneryTypes[i].index = i - imageCount;
            }
        }
        advanceProgress();
        // build is false when resumeLevel reloads the images; the existing ring is kept.
        if (build) {
            switch (sceneMode) {
                case 0:
                    buildRandomLayer(layerCount, spreadSize);
                    break;
                case 1:
                    buildTreeLayer(layerCount, spreadSize);
                    break;
                case 2:
                    buildStripLayer(sceneMode, layerCount);
                    break;
                default:
                    break;
            }
            spreadWidth = spreadSize;
        }
    }

    /**
     * Builds a ring of randomly placed scenery on both sides of the track.
     */
    public void buildRandomLayer(int layerCount, int spreadWidth) {
        Tile last = null;
        // Each node lands at a random point inside its own step, so distances rise along the ring.
        // Example: viewLength 6000 and 20 nodes give step 300, and node 4 lies between 1200 and
        // 1499.
        int step = scene.viewLength / layerCount;
        for (int i = 0; i < layerCount; i++) {
            int rnd = levelRandom.nextInt();
            if (rnd < 0) {
                rnd = -rnd;
            }
            int curY = i * step + Math.abs(levelRandom.nextInt() % step);
            int edge = (scene.spread >> 1) + 5;
            int height = 0;
            int randW = Math.abs(levelRandom.nextInt() % spreadWidth);

            // 80 of the 128 low-bit values pick type 0 to 2, the rest type 3. Types 2 and up are
            // pushed out by 5 plus half their image width; types 0 and 1 sit 5 closer.
            int type = (rnd & 0x7f) < 80 ? (rnd >> 8) % 3 : 3;
            if (type >= 2) {
                randW += 5;
                randW += sceneryImages[type][0].getWidth() / 2;
            } else {
                randW -= 5;
            }
            // Bit 16 picks the side of the track and bit 9 the mirrored half of sceneryTypes.
            int x = (rnd >> 16 & 1) == 0 ? edge + randW : -edge - randW;
            if ((rnd >> 9 & 1) == 1) {
                type += sceneryTypes.length >> 1;
            }

            Tile tile = new Tile(sceneryTypes[type], x, height, curY);
            if (last == null) {
                this.sceneryFirst = tile;
            } else {
                last.next = tile;
                tile.prev = last;
            }
            last = tile;
        }
        // The ring is closed, and sceneryLast is the last node built.
        last.next = this.sceneryFirst;
        this.sceneryFirst.prev = last;
        this.sceneryLast = this.sceneryFirst.prev;
    }

    /**
     * Builds a ring of scenery in rows of three: one on each side and one
     * above the track.
     */
    public void buildStripLayer(int sceneMode, int layerCount) {
        Tile last = null;
        int step = scene.viewLength / layerCount;
        int curY = 0;
        int phase = 0;
        // Three nodes per row: type 0 on the right, its mirrored type on the left, then type 1 at
        // x 0 and height -173; curY only moves on after the third, so the first row sits at
        // distance 0.
        for (int i = 0; i < layerCount * 3; i++) {
            levelRandom.nextInt();
            int x = 0;
            int height = 0;
            int type = 0;
            switch (phase) {
                case 0:
                    x = (scene.spread >> 1) + 30;
                    height = 0;
                    type = 0;
                    phase++;
                    break;
                case 1:
                    x = -(scene.spread >> 1) - 30;
                    height = 0;
                    type = sceneryTypes.length >> 1;
                    phase++;
                    break;
                case 2:
                    x = 0;
                    height = -173;
                    type = 1;
                    phase = 0;
                    curY += step;
                    break;
                default:
                    break;
            }

            Tile tile = new Tile(sceneryTypes[type], x, height, curY);
            if (last == null) {
                this.sceneryFirst = tile;
            } else {
                last.next = tile;
                tile.prev = last;
            }
            last = tile;
        }

        last.next = this.sceneryFirst;
        this.sceneryFirst.prev = last;
        this.sceneryLast = this.sceneryFirst.prev;
    }

    /**
     * Builds a ring of random scenery with a pair of type 1 objects on both
     * sides every eighth step.
     */
    public void buildTreeLayer(int layerCount, int spreadWidth) {
        Tile last = null;
        int step = scene.viewLength / layerCount;
        for (int i = 0; i < layerCount; i++) {
            int rnd = levelRandom.nextInt();
            if (rnd < 0) {
                rnd = -rnd;
            }

            int curY = i * step + Math.abs(levelRandom.nextInt() % step);
            int edge = (scene.spread >> 1) + 5;
            int height = 0;
            int randW = Math.abs(levelRandom.nextInt() % spreadWidth);

            // Bit 8 picks type 0 or 2; type 2 sits 5 units further out.
            int type = (rnd >> 8 & 1) == 0 ? 0 : 2;
            if (type == 2) {
                randW += 5;
            }
            int x = (rnd >> 16 & 1) == 0 ? edge + randW : -edge - randW;
            if ((rnd >> 9 & 1) == 1) {
                type += sceneryTypes.length >> 1;
            }

            Tile tile = new Tile(sceneryTypes[type], x, height, curY);
            if (last == null) {
                this.sceneryFirst = tile;
            } else {
                last.next = tile;
                tile.prev = last;
            }
            last = tile;

            // Every eighth node also gets a type 1 pair at both edges at the start of its step,
            // linked right after it.
            if (i % 8 == 0) {
                int sx = (scene.spread >> 1) + 5;
                int sy = i * step;
                Tile object = new Tile(sceneryTypes[1], sx, height, sy);
                if (last == null) {
                    this.sceneryFirst = object;
                } else {
                    last.next = object;
                    object.prev = last;
                }

                Tile first = object;
                Tile object2 = new Tile(sceneryTypes[1], -sx, height, sy);
                if (first == null) {
                    this.sceneryFirst = object2;
                } else {
                    first.next = object2;
                    object2.prev = first;
                }
                last = object2;
            }
        }

        last.next = this.sceneryFirst;
        this.sceneryFirst.prev = last;
        this.sceneryLast = this.sceneryFirst.prev;
    }

    /**
     * Loads the sprite images of a level from the three image files, then
     * the jump animation.
     */
    public void loadSpriteImages(int level, int sceneMode) {
        ResourceArchive part1 = new ResourceArchive("/res/sprite_images_part1.dat");
        // The first three frames are loaded for every level.
        SpriteAnimation.loadImages(part1, 0, 0, 3);
        advanceProgress();

        // Level frames: levels 2, 5 and 8 load 12 from index 34, level 9 loads 11 from 46, the
        // rest 31 from 3; unloadSpriteFrames and loadSpriteSet must use the same split.
        if (level % 3 == 2) {
            part1.close();
            ResourceArchive part2 = new ResourceArchive("/res/sprite_images_part2.dat");
            SpriteAnimation.loadImages(part2, 34, 35, 12);
            part2.close();
        } else if (level == 9) {
            part1.close();
            ResourceArchive part2 = new ResourceArchive("/res/sprite_images_part2.dat");
            SpriteAnimation.loadImages(part2, 46, 35, 11);
            part2.close();
        } else {
            SpriteAnimation.loadImages(part1, 3, 0, 31);
            part1.close();
        }

        advanceProgress();
        ResourceArchive part3 = new ResourceArchive("/res/sprite_images_part3.dat");
        // Enemy frames follow the level's animation sequence, six per sequence.
        int sequence = Enemy.animationSequence[level];
        if (sequence == 0) {
            SpriteAnimation.loadImages(part3, 57, 58, 6);
        } else if (sequence == 1) {
            SpriteAnimation.loadImages(part3, 63, 58, 6);
        } else if (sequence == 2) {
            SpriteAnimation.loadImages(part3, 75, 58, 6);
        } else if (sequence == 3) {
            SpriteAnimation.loadImages(part3, 81, 58, 6);
        } else if (sequence == 4) {
            SpriteAnimation.loadImages(part3, 69, 58, 6);
        }
        advanceProgress();

        SpriteAnimation.loadImages(part3, 92, 58, 3);
        advanceProgress();
        SpriteAnimation.loadImages(part3, 95, 58, 4);
        advanceProgress();
        SpriteAnimation.loadImages(part3, 99, 58, 4);
        advanceProgress();
        SpriteAnimation.loadImages(part3, 103, 58, 1);
        advanceProgress();
        SpriteAnimation.loadImages(part3, 104, 58, 1);
        advanceProgress();
        SpriteAnimation.loadImages(part3, 105, 58, 3);
        part3.close();

        System.gc();
        advanceProgress();

        // The respawn animation comes last, from the same part file.
        loadPlayerSprites();
        advanceProgress();
        SpriteAnimation.release();
    }

    /**
     * Loads the 12 crate meshes and builds the 42 shared object types. Each
     * entry of the type table names the mesh of the type; values of 12 and
     * more create a type without a mesh. A second table links each type to
     * the type it turns into, -1 for none.
     */
    private void loadCrateTextures() {
        // Built once per run, since meshNodes is static and shared by every level.
        if (meshNodes == null) {
            ResourceArchive f = new ResourceArchive("/res/crate_textures.dat");
            Mesh[] tmpMeshes = new Mesh[12];
            for (int i = 0; i < 12; i++) {
                tmpMeshes[i] = Scene3D.createMesh(f.readEntry());
            }

            byte[] variantTable = f.readEntry();
            boolean create = meshNodes == null;
            if (create) {
                meshNodes = new MeshNode[42];
            }

            for (int i = 0; i < 42; i++) {
                byte meshIndex = variantTable[i];
                if (create) {
                    // Types whose entry is 12 or more are built with 4 and no mesh, the rest with
                    // 2 and the mesh of that index.
                    if (meshIndex >= 12) {
                        meshNodes[i] = new MeshNode(4, i);
                    } else {
                        meshNodes[i] = new MeshNode(2, i);
                    }
                }
                if (meshIndex >= 0 && meshIndex < 12) {
                    meshNodes[i].mesh = tmpMeshes[meshIndex];
                }
            }
            if (create) {
                byte[] nextTable = f.readEntry();
                for (int i = 0; i < 42; i++) {
                    byte nextType = nextTable[i];
                    if (nextType != -1) {
                        // next links give the type an object turns into after a hit or pickup.
                        meshNodes[i].next = meshNodes[nextType];
                    }
                }
            }
            f.close();
            System.gc();
        }
    }

    /**
     * Loads the HUD icons and the glyph images.
     */
    public void loadHudImages() {
        ResourceArchive f = new ResourceArchive("/res/hud_images.dat");
        byte[] buffer = new byte[4096];
        // Each readInto fills the shared 4096-byte buffer and returns the length to decode.
        hudFruitIcon = Image.createImage(buffer, 0, f.readInto(buffer));
        advanceProgress();
        hudMaskIcon = Image.createImage(buffer, 0, f.readInto(buffer));
        advanceProgress();
        hudLivesIcon = Image.createImage(buffer, 0, f.readInto(buffer));
        advanceProgress();
        hudTimerIcon = Image.createImage(buffer, 0, f.readInto(buffer));
        advanceProgress();

        // Glyphs 0 to 9 are indexed by digit value; index 10 is the timer separator.
        hudImages = new Image[11];
        for (int i = 0; i < 11; i++) {
            int len = f.readInto(buffer);
            hudImages[i] = Image.createImage(buffer, 0, len);
        }
        advanceProgress();

        f.close();
        System.gc();
    }

    /**
     * Fills {@link #fadePixels} with the translucent white of the dialog
     * background.
     */
    public void clearFade() {
        // 468 = 156 * 3, one band for drawFade.
        fadePixels = new int[468];
        for (int i = 0; i < fadePixels.length; i++) {
            fadePixels[i] = 0xccffffff;
        }
    }

    /**
     * Frees the level images and loads the results dialog (id 21), or shows
     * the bonus dialog when one is pending.
     */
    private void loadResultsDialog() {
        // A pending reward dialog is shown first; once it is closed, with rewardDialog -1 and
        // loadedDialogIndex -1, the next tick loads the results images, after which
        // loadedDialogIndex 21 stops further calls.
        if (!loading && !dialogLoading && (loadedDialogIndex != 21 || rewardDialog > 0)) {
            loading = true;
            loadTotal = 8;
            loadProgress = 0;
            // Level images are freed before any dialog image is decoded.
            clearHudImages();
            advanceProgress();
            releaseRenderer();
            advanceProgress();
            unloadSpriteFrames();
            advanceProgress();
            clearDialogImages();
            advanceProgress();
            releaseSpriteImages();
            advanceProgress();
            if (rewardDialog > 0 && !dialogShown) {
                advanceProgress();
                selectMode(1);
                advanceProgress();
            } else if (loadedDialogIndex != 21) {
                if (dialogImages == null) {
                    dialogImages = new Image[2];
                }
                ResourceArchive dialogFile = new ResourceArchive("/res/dialog_images.dat");
                // The first entry is skipped.
                dialogFile.readEntry();
                advanceProgress();

                byte[] data = dialogFile.readEntryAt(frameTypeIndex[21]);
                dialogBanner = Image.createImage(data, 0, data.length);
                advanceProgress();

                data = dialogFile.readEntryAt(dialogFrameIds[21]);
                dialogImages[0] = Image.createImage(data, 0, data.length);
                advanceProgress();
                loadedDialogIndex = 21;
            }
            loading = false;
        }
    }

    /**
     * Loads the arrows, pictures, banner and text background of a dialog.
     */
    public void loadDialog(int dialogId) {
        // Returns early when this dialog's images are already loaded.
        dialogLoading = true;
        if (loadedDialogIndex == dialogId) {
            return;
        }
        if (dialogImages == null) {
            dialogImages = new Image[2];
        }
        ResourceArchive dialogFile = new ResourceArchive("/res/dialog_images.dat");
        // Entries 0 and 1 are the up and down scroll arrows.
        byte[] data = dialogFile.readEntry();
        scrollUpArrow = Image.createImage(data, 0, data.length);
        data = dialogFile.readEntry();
        scrollDownArrow = Image.createImage(data, 0, data.length);
        advanceProgress();

        data = dialogFile.readEntryAt(dialogFrameIds[dialogId]);
        // The old reference is cleared before decoding, so that image can be collected while the
        // new one is built.
        dialogImages[0] = null;
        dialogImages[0] = Image.createImage(data, 0, data.length);
        advanceProgress();
        int second = dialogImageIndex[dialogId];
        if (dialogImageIndex[dialogId] != 50) {
            dialogImages[1] = null;
            data = dialogFile.readEntryAt(second);
            dialogImages[1] = Image.createImage(data, 0, data.length);
        }
        advanceProgress();
        data = dialogFile.readEntryAt(frameTypeIndex[dialogId]);
        dialogBanner = null;
        dialogBanner = Image.createImage(data, 0, data.length);
        loadedDialogIndex = dialogId;
        advanceProgress();

        // Entry 13 holds a width byte, a height byte, then the 1-bit background mask.
        dialogFile.readEntryAt(13);
        int pos = 0;
        dialogWidth = dialogFile.readUnsignedByte(pos++);
        dialogHeight = dialogFile.readUnsignedByte(pos++);
        int size = dialogWidth * dialogHeight;
        dialogPixelsMirror = new int[size];
        dialogPixels = new int[size];
        int bits = dialogFile.readUnsignedByte(pos++);
        int bitCount = 0;
        int column = 0;
        // 1 bit per pixel; each row starts on a new byte
        for (int i = 0; i < size; i++) {
            // Set bits become translucent white and clear bits transparent; the mirror copy fills
            // from the end, turning the picture by 180 degrees. Example width 10: pixels 0-7 come
            // from the first byte, 8-9 from the second, and row 2 starts on a third byte.
            dialogPixels[i] = (bits & 0x80) == 128 ? 0xccffffff : 0xffffff;
            dialogPixelsMirror[size - (i + 1)] = (bits & 0x80) == 128 ? 0xccffffff : 0xffffff;
            bits <<= 1;
            if (++bitCount == 8) {
                bits = dialogFile.readUnsignedByte(pos++);
                bitCount = 0;
            }
            column++;
            if (column == dialogWidth && i != size - 1) {
                bits = dialogFile.readUnsignedByte(pos++);
                column = 0;
                bitCount = 0;
            }
        }
        clearFade();
        advanceProgress();
        dialogFile.close();
        dialogLoading = false;
    }

    /**
     * Frees all dialog images and pixel data.
     */
    public void clearDialogImages() {
        // -1 makes the next loadDialog decode again.
        fadePixels = null;
        if (dialogImages != null) {
            if (dialogImages[0] != null) {
                dialogImages[0] = null;
            }
            if (dialogImages[1] != null) {
                dialogImages[1] = null;
            }
            dialogImages = null;
            dialogBanner = null;
        }
        scrollDownArrow = null;
        scrollUpArrow = null;
        dialogPixels = null;
        dialogPixelsMirror = null;
        loadedDialogIndex = -1;
    }

    /**
     * Resets the iris transition to three quarters of the larger screen
     * side.
     */
    public void initIris() {
        int w = 176;
        int h = 208;

        if (w > h) {
            // For 176 x 208 this gives 3 * 208 >> 2 = 156.
            irisRadius = 3 * w >> 2;
        } else {
            irisRadius = 3 * h >> 2;
        }

        // maxX and maxY start at the screen size; updateIris recomputes the box from the circle at
        // once.
        maxX = w;
        maxY = h;
        // 36 vertices give steps of 10 degrees.
        polyX = new int[36];
        polyY = new int[36];

        irisSpeed = irisRadius;
        updateIris(playerScreenX, playerScreenY);
    }

    /**
     * Builds the circle of the iris around the given point, one vertex every
     * 10 degrees, and its bounding box.
     */
    public void updateIris(int cx, int cy) {
        int step = 10;
        int ang = 0;
        minY = Integer.MAX_VALUE;
        minX = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        maxX = Integer.MIN_VALUE;

        for (int i = 0; i < polyX.length; i++) {
            // dx uses the sine 90 degrees ahead, a cosine, and >> 16 removes the fixed-point scale
            // of the sine values.
            int dx = irisRadius * scene.camera.sine(ang + 90) >> 16;
            int dy = irisRadius * scene.camera.sine(ang) >> 16;
            polyX[i] = cx + dx;
            polyY[i] = cy + dy;
            if (polyX[i] < minX) {
                minX = polyX[i];
            }
            if (polyX[i] > maxX) {
                maxX = polyX[i];
            }
            if (polyY[i] < minY) {
                minY = polyY[i];
            }
            if (polyY[i] > maxY) {
                maxY = polyY[i];
            }
            ang += step;
        }
    }

    /**
     * Loads the images and sequences of the respawn jump animation.
     */
    public void loadPlayerSprites() {
        ResourceArchive part3 = new ResourceArchive("/res/sprite_images_part3.dat");
        // Two frames from index 87 are loaded before the sequences that use them.
        SpriteAnimation.loadImages(part3, 87, 58, 2);
        part3.close();
        ResourceArchive spritesFile = new ResourceArchive("/res/sprites.dat");
        byte[] spriteBuf = spritesFile.readEntryAt(8);
        spritesFile.close();
        SpriteAnimation sprite = new SpriteAnimation();
        sprite.parseSequences(spriteBuf);
        sprite.select(0);
        respawnSprite = sprite;
    }

    /**
     * Frees the sprite frames of the level and the scenery images.
     */
    public void releaseLevelImages() {
        // sceneUnloaded stops scene.update in run() until the images are back.
        sceneUnloaded = true;
        unloadSpriteFrames();
        if (sceneryImages != null) {
            for (int i = 0; i < sceneryImages.length; i++) {
                if (sceneryImages[i] != null) {
                    for (int j = 0; j < sceneryImages[i].length; j++) {
                        sceneryImages[i][j] = null;
                    }
                }
                sceneryImages[i] = null;
            }
        }
        sceneryImages = null;
        releaseRenderer();
        System.gc();
    }

    /**
     * Frees the object, bonus, enemy and effect lists.
     */
    public void releaseObjects() {
        if (objectFirst != null) {
            objectFirst.release();
            objectTail = null;
            objectFirst = null;
        }
        if (this.holeFirst != null) {
            this.holeFirst.release();
            this.holeFirst = null;
        }
        if (this.enemyFirst != null) {
            this.enemyFirst.release();
            this.enemyLast = null;
            this.enemyFirst = null;
        }
        if (effectHead != null) {
            // Effects release their slots before their list nodes are freed.
            clearEffects();
            effectHead.release();
            effectTail = null;
            effectHead = null;
        }
        System.gc();
    }

    /**
     * Frees all loaded sprite frames.
     */
    public void releaseSpriteImages() {
        // Frees every frame table, including the shared ones that unloadSpriteFrames keeps.
        if (SpriteAnimation.frames != null) {
            for (int i = 0; i < SpriteAnimation.frames.length; i++) {
                if (SpriteAnimation.frames[i] != null) {
                    for (int j = 0; j < SpriteAnimation.frames[i].length; j++) {
                        SpriteAnimation.frames[i][j] = null;
                    }
                }
                SpriteAnimation.frames[i] = null;
            }
            SpriteAnimation.frames = null;
        }

        SpriteAnimation.frameMap = null;
        SpriteAnimation.frameCounts = null;
        System.gc();
    }

    /**
     * Frees the level-specific sprite frames loaded by
     * {@link #loadSpriteSet()}.
     */
    public void unloadSpriteFrames() {
        if (SpriteAnimation.frames != null) {
            // Same three-way split as loadSpriteImages and loadSpriteSet.
            if (levelIndex % 3 == 2) {
                SpriteAnimation.unloadImages(34, 12);
            } else if (levelIndex == 9) {
                SpriteAnimation.unloadImages(46, 11);
            } else {
                SpriteAnimation.unloadImages(3, 31);
            }
        }
    }

    /**
     * Loads the level-specific sprite frames.
     */
    public void loadSpriteSet() {
        ResourceArchive part1;
        if (levelIndex % 3 == 2) {
            part1 = new ResourceArchive("/res/sprite_images_part2.dat");
            SpriteAnimation.loadImages(part1, 34, 35, 12);
        } else if (levelIndex == 9) {
            part1 = new ResourceArchive("/res/sprite_images_part2.dat");
            SpriteAnimation.loadImages(part1, 46, 35, 11);
        } else {
            part1 = new ResourceArchive("/res/sprite_images_part1.dat");
            SpriteAnimation.loadImages(part1, 3, 0, 31);
        }
        part1.close();
    }

    /**
     * Frees the HUD images.
     */
    private void clearHudImages() {
        if (this.hudFruitIcon != null) {
            this.hudFruitIcon = null;
            this.hudMaskIcon = null;
            this.hudLivesIcon = null;
            this.hudTimerIcon = null;
        }

        if (this.hudImages != null) {
            for (int i = 0; i < this.hudImages.length; i++) {
                this.hudImages[i] = null;
            }
            this.hudImages = null;
        }
    }

    /**
     * Frees the sprite frames, HUD, scenery images and the scene.
     */
    public void releaseAll() {
        releaseSpriteImages();
        if (this.hudFruitIcon != null) {
            this.hudFruitIcon = null;
            this.hudMaskIcon = null;
            this.hudLivesIcon = null;
            this.hudTimerIcon = null;
        }
        if (this.hudImages != null) {
            for (int i = 0; i < this.hudImages.length; i++) {
                this.hudImages[i] = null;
            }
            this.hudImages = null;
        }
        if (sceneryImages != null) {
            for (int i = 0; i < sceneryImages.length; i++) {
                for (int j = 0; j < sceneryImages[i].length; j++) {
                    sceneryImages[i][j] = null;
                }
                sceneryImages[i] = null;
            }
            sceneryImages = null;
        }
        if (scene != null) {
            scene.release();
        }
        scene = null;
        releaseRenderer();
    }

    /**
     * Reloads the level sprites and scenery images after a dialog.
     */
    public void resumeLevel() {
        // Six bar steps; the scenery ring stays and only its images reload.
        loadTotal = 6;
        loadSpriteSet();
        advanceProgress();
        loadSceneryImages(scene.mode, false);
        advanceProgress();

        // Held input is cleared and the player set idle so keys from the dialog do not carry over.
        player.inputBits = 0;
        player.toIdle();

        sceneUnloaded = false;
    }

    /**
     * Initialises the 3D renderer if it is not ready.
     */
    public void initRenderer() {
        // Scene3D holds its own renderer reference, cleared by releaseRenderer; the static
        // graphics3D is reused.
        if (Scene3D.graphics3D == null) {
            Scene3D.initialize(graphics3D);
        }
    }

    /**
     * Releases the 3D renderer.
     */
    public void releaseRenderer() {
        Scene3D.dispose();
        renderTarget = null;
    }

    public void setLoadingPhase() {
        loadTotal = 21;
    }

    /**
     * Advances the loading bar by one step and repaints it.
     */
    public void advanceProgress() {
        // The repaint is serviced at once so each loading step shows before the next one runs.
        loadProgress++;
        repaint(0, 0, 176, 208);
        serviceRepaints();
    }

    /**
     * Reads a resource that starts with a two-byte length and one extra
     * byte. Returns null when it cannot be read.
     */
    public static final byte[] readResource(String name) {
        byte[] res = null;
        try {
            // Big-endian length: bytes 0x01 0x2C give 300, and the third byte is skipped. A
            // failure before allocation returns null, and a short read leaves the rest of the
            // array zero.
            InputStream in = name.getClass().getResourceAsStream(name);
            int length = (in.read() << 8) + in.read();
            in.read();
            res = new byte[length];
            int read;
            for (int offset = 0; offset < length; offset += read) {
                read = in.read(res, offset, length - offset);
                if (read < 0) {
                    break;
                }
            }
            in.close();
            return res;
        } catch (Exception e) {
        }
        return res;
    }

    // ── Collisions ───────────────────────────────────────────────────────────

    /**
     * Checks the player against objects, bonus strips and enemies.
     *
     * @return 0 for no hit, otherwise the kind of hit (1 to 8)
     */
    public int checkCollisions() {
        int result = 0;
        if (player.active) {
            // Normal box: 51 units deep and 8 half wide; states 8 and 9 and mode 1 widen it to 612
            // and 16.
            int depthRange = 51;
            int halfWidth = 8;
            if (player.state == 8 || player.state == 9 || player.mode == 1) {
                depthRange *= 12;
                halfWidth <<= 1;
            }
            int near, far;
            // The depth window spans both the last and the current distance, plus the 500 used
            // when drawing, so a fast move cannot jump over an object.
            if (player.y > player.lastY) {
                near = player.lastY - depthRange + 500;
                far = player.y + depthRange + 500;
            } else {
                near = player.y - depthRange + 500;
                far = player.lastY + depthRange + 500;
            }
            int bottom, top;
            // Positions are shifted by 15 then scaled by 3540 / 4096. Example: posY 10 << 15 gives
            // 10 * 3540 >> 12 = 8; top adds 40.
            if (player.posY > player.prevY) {
                bottom = (player.prevY >> 15) * 3540 >> 12;
                top = ((player.posY >> 15) * 3540 >> 12) + 40;
            } else {
                bottom = (player.posY >> 15) * 3540 >> 12;
                top = ((player.prevY >> 15) * 3540 >> 12) + 40;
            }
            int left, right;
            if (player.posX > player.prevX) {
                left = ((player.prevX >> 15) * 3540 >> 12) - halfWidth;
                right = ((player.posX >> 15) * 3540 >> 12) + halfWidth;
            } else {
                left = ((player.posX >> 15) * 3540 >> 12) - halfWidth;
                right = ((player.prevX >> 15) * 3540 >> 12) + halfWidth;
            }

            // objects the player breaks through
            Tile candidate = this.objectHead;
            // Walks back to the earliest object that can still reach the window.
            if (candidate != null) {
                while (candidate != objectFirst && candidate.prev != null && candidate.prev.y + 51 >= near) {
                    candidate = candidate.prev;
                }
            }
            while (candidate != null) {
                int ty = candidate.y;
                // Overlap test with a box 16 wide and 16 tall at the object.
                if (ty + 51 >= near && ty - 51 <= far) {
                    int xp = candidate.x;
                    int yp = candidate.height;
                    if (right > xp - 8 && left < xp + 8 && top > yp && bottom < yp + 16) {
                        int category = candidate.type.category;
                        int type = candidate.type.index;
                        if (category == 2 && (type == 4
                                || (player.state == 8 || player.state == 9 || player.mode != 0) && (type == 3 || type == 39 || type == 40 || type == 41))) {
                            handleHit(candidate);
                        }
                    }
                }
                // The scan stops at the list end, on wrapping to objectFirst, or past far.
                if (candidate != null) {
                    candidate = candidate.next;
                    if (candidate == objectFirst) {
                        candidate = null;
                    }
                }
                if (candidate != null && candidate.y - 51 > far) {
                    candidate = null;
                }
            }

            // pickups and obstacles
            Tile object = this.objectHead;
            if (object != null) {
                while (object != objectFirst && object.prev != null && object.prev.y + 51 >= near) {
                    object = object.prev;
                }
            }
            while (object != null) {
                int ty = object.y;
                if (ty + 51 >= near && ty - 51 <= far) {
                    int xp = object.x;
                    int yp = object.height;
                    if (right > xp - 8 && left < xp + 8 && top > yp && bottom < yp + 16) {
                        int category = object.type.category;
                        // Items are collected; mesh objects depend on the player's state.
                        if (category == 4) {
                            applyPickup(object);
                        } else if (category == 2) {
                            // Normal state in mode 0: the player lands when the object's top is at
                            // or below the feet row, hits from below when the object's base is 40
                            // or more above the feet, and otherwise hits its side (1). Example
                            // feet 20: yp 4 lands, yp 60 is from below, yp 30 is a side hit.
                            if (player.state != 9 && player.state != 8 && player.mode == 0) {
                                int feet = (player.prevY >> 15) * 3540 >> 12;
                                if (yp + 16 <= feet) {
                                    // landed on top
                                    int type = object.type.index;
                                    if (Scene3D.isBounceType(type)) {
                                        result = 7;
                                    } else if (type != 3 && type != 39 && type != 40 && type != 41) {
                                        result = 2;
                                    } else {
                                        result = 8;
                                    }
                                    handleHit(object);
                                } else if (yp >= feet + 40) {
                                    result = 3;
                                    handleHit(object);
                                } else {
                                    result = 1;
                                }
                                // The scan stops after the first solid contact.
                                object = null;
                            } else {
                                // Powered states break through any mesh object.
                                handleHit(object);
                            }
                        }
                    }
                }
                if (object != null) {
                    object = object.next;
                    if (object == objectFirst) {
                        object = null;
                    }
                }
                if (object != null && object.y - 51 > far) {
                    object = null;
                }
            }

            // bonus strips
            Tile hole = this.holeNear;
            while (hole != null) {
                int by = hole.y;
                // The strip must overlap the distance range without the depth margin, and top must
                // be 40 or less.
                if (by + ((BonusTile) hole).length > near + depthRange && by < far - depthRange) {
                    int bx1 = hole.x;
                    int bx2 = bx1 + ((BonusTile) hole).width;
                    if (right - halfWidth > bx1 && left + halfWidth < bx2 && top <= 40 && hole.type.category == 5) {
                        result = 6;
                        BaseCanvas.vibrate(50, 600);
                        hole = null;
                    }
                }
                if (hole != null) {
                    hole = hole.next;
                    if (hole == holeFirst) {
                        hole = null;
                    }
                }
                if (hole != null && hole.y > far) {
                    hole = null;
                }
            }

            // enemies
            Tile enemy = this.enemyHead;
            if (enemy != null) {
                while (enemy != enemyFirst && enemy.prev != null && enemy.prev.y + 120 >= near) {
                    enemy = enemy.prev;
                }
            }
            while (enemy != null) {
                // The enemy box comes from its sprite's image width.
                int width = ((SpriteAnimation) ((Enemy) enemy).renderer).imageWidth;
                int diff = width >> 1;
                int ey = enemy.y;
                if (ey + diff >= near && ey - diff <= far) {
                    int xt = enemy.x;
                    int zt = enemy.height;
                    int halfW = ((SpriteAnimation) ((Enemy) enemy).renderer).imageWidth >> 1;
                    if (right > xt - halfW && left < xt + halfW && top > zt && bottom < zt + width && enemy.type.category == 3) {
                        // Outside states 8 and 9 and mode 1, and when not rising or at ground
                        // level, the enemy hits the player: code 4, the enemy is removed without a
                        // kill, and the scan ends. Otherwise the enemy is defeated.
                        if (player.state != 9 && player.state != 8 && (player.ySpeed <= 0 || player.posY <= 0) && player.mode != 1) {
                            result = 4;
                            BaseCanvas.vibrate(75, 300);
                            removeEnemy(false, enemy);
                            enemy = null;
                        } else {
                            removeEnemy(true, enemy);
                        }
                    }
                }
                if (enemy != null) {
                    enemy = enemy.next;
                    if (enemy == enemyFirst) {
                        enemy = null;
                    }
                }
                if (enemy != null && enemy.y - 120 > far) {
                    enemy = null;
                }
            }
        }
        // godMode turns codes 1, 4, 5 and 6 into 0; landing and bounce codes pass through.
        if (godMode && (result == 4 || result == 6 || result == 5 || result == 1)) {
            result = 0;
        }
        return result;
    }

    /**
     * Tells whether a node is close to the player, with a wider margin than
     * the collision checks.
     */
    public boolean isNearPlayer(Tile target) {
        boolean result = false;
        // Wider than checkCollisions: powered states multiply depth by 4 instead of 12, and 306
        // more depth and 12 more width are allowed.
        int depthRange = 51;
        int halfWidth = 8;
        if (player.state == 8 || player.state == 9 || player.mode == 1) {
            depthRange <<= 2;
            halfWidth <<= 1;
        }
        int near, far;
        if (player.y > player.lastY) {
            near = player.lastY - depthRange + 500;
            far = player.y + depthRange + 500;
        } else {
            near = player.y - depthRange + 500;
            far = player.lastY + depthRange + 500;
        }
        int left, right;
        if (player.posX > player.prevX) {
            left = ((player.prevX >> 15) * 3540 >> 12) - halfWidth;
            right = ((player.posX >> 15) * 3540 >> 12) + halfWidth;
        } else {
            left = ((player.posX >> 15) * 3540 >> 12) - halfWidth;
            right = ((player.prevX >> 15) * 3540 >> 12) + halfWidth;
        }
        int ty = target.y;
        if (ty + 51 + 306 >= near && ty - 51 - 306 <= far) {
            int xp = target.x;
            if (right > xp - 8 - 12 && left < xp + 8 + 12) {
                result = true;
            }
        }
        if (godMode) {
            result = false;
        }
        return result;
    }

    /**
     * Applies a hit on an object: checkpoints, explosives, breakable and
     * solid objects. Objects either collapse, change to their next type or
     * are removed.
     */
    public void handleHit(Tile target) {
        // Powered means state 8 or 9, or mode 1.
        boolean powered = player.state == 8 || player.state == 9 || player.mode == 1;
        boolean success = true;
        boolean destroy = false;
        int soundId = -1;
        int type = target.type.index;
        MeshNode next = target.type.next;
        // success plays the common sound and effect; destroy collapses the object; otherwise next
        // decides whether it changes type or leaves the list.
        if (type == 7) {
            // checkpoint
            this.respawnObject = target;
            soundId = 8;
            bonusEffect = Particle.spawnWithFrame(player.x, player.height + 150, player.y, (byte) 6, 60);
        } else if (type == 28) {
            explodeNear(target);
            soundId = 7;
        } else if (type == 3) {
            // Type 3 needs power to break; otherwise task 6 runs on it.
            success = false;
            if (powered) {
                destroy = true;
            } else {
                GameTask.create(6, target);
            }
        } else if (type >= 39 && type <= 41) {
            success = false;
            if (powered) {
                destroy = true;
            }
        } else if (type == 6) {
            // Type 6: power turns it into type 22, otherwise it resists with sound 2.
            if (powered) {
                next = meshNodes[22];
            } else {
                soundId = 2;
                success = false;
            }
        } else if (type != 5 && (type < 30 || type > 38)) {
            if (type == 4) {
                destroy = true;
                success = false;
            }
        } else if (powered) {
            next = meshNodes[22];
        } else {
            soundId = 0;
            GameTask.create(2, target);
            if (target.type.next != null) {
                soundId = 2;
                success = false;
                int spawnY = target.height;
                if (player.height >= target.height) {
                    spawnY += 16;
                }
                Particle eff = Particle.spawn(target.x, spawnY, target.y, (byte) 2);
                if (eff != null) {
                    addEffect(eff);
                }
            }
        }
        if (success) {
            soundId = 1;
            Particle pickupEffect = Particle.spawn(target.x, target.height + 8, target.y, (byte) 0);
            if (pickupEffect != null) {
                addEffect(pickupEffect);
            }
            // When hasPrevStacked is true the previous node is asked to drop.
            if (target.hasPrevStacked()) {
                target.prev.requestDrop();
            }
        }
        if (soundId != -1) {
            SoundPlayer.play(soundId);
        }
        if (destroy) {
            target.collapse(true);
        } else {
            // Turning into an item starts task 1 on it.
            if (next != null && next.category == 4) {
                GameTask.create(1, target);
            }
            // With no next type the object leaves the list; removeObject fixes the cursors.
            if (next == null) {
                removeObject(target);
            } else {
                target.type = next;
            }
        }
    }

    /**
     * Unlinks an object and moves the list cursors that pointed to it.
     */
    public void removeObject(Tile target) {
        // Each cursor moves to the neighbour on its own side so scans keep their direction.
        target.unlink();
        if (target == objectFirst) {
            objectFirst = target.next;
        }
        if (target == objectTail) {
            objectTail = target.prev;
        }
        if (target == objectHead) {
            objectHead = target.next;
        }
        if (target == objectNear) {
            objectNear = target.prev;
        }
    }

    /**
     * Removes an enemy; when {@code isEnemy} is true the player defeated it
     * and gets the kill effects.
     */
    private void removeEnemy(boolean defeated, Tile target) {
        // Defeat: the kill count, sound 6, task 13 or 14 by the side of the track, and an effect.
        if (defeated) {
            kills++;
            SoundPlayer.play(6);
            GameTask.create(target.x < 0 ? 13 : 14, target);
            Particle particle = Particle.spawn(target.x, target.height, target.y, (byte) 1);
            if (particle != null) {
                addEffect(particle);
            }
        }
        target.unlink();
        if (target == this.enemyFirst) {
            this.enemyFirst = (Enemy) target.next;
        }
        if (target == this.enemyLast) {
            this.enemyLast = (Enemy) target.prev;
        }
        if (target == this.enemyHead) {
            this.enemyHead = (Enemy) target.next;
        }
        if (target == this.enemyNear) {
            this.enemyNear = (Enemy) target.prev;
        }
    }

    /**
     * Collects an item: items, type 20 and 21 pickups, the goal (26) and the
     * timer reset (27).
     */
    private void applyPickup(Tile target) {
        // Fruit plays sound 0, type 20 sound 3, type 21 sound 5; 26 ends the level; 27 resets the
        // timer with sound 15; other types are ignored.
        int type = target.type.index;
        int soundId = -1;
        if (Scene3D.isFruitType(type)) {
            soundId = 0;
        } else if (type == 20) {
            soundId = 3;
        } else if (type == 21) {
            soundId = 5;
        } else if (type == 26) {
            // goal reached
            levelEnded = true;
            player.startEndRun();
        } else {
            if (type != 27) {
                return;
            }
            this.secondsOnes = 0;
            this.secondsTens = 0;
            this.minutesOnes = 0;
            this.minutesTens = 0;
            this.seconds = 0;
            soundId = 15;
        }

        boolean reward = true;
        // In state 8 with no task 1 on it, the item instead gets task 9 or 10 at random and no
        // reward now.
        if (player.state == 8 && GameTask.find(target, 1) == null) {
            GameTask.create((levelRandom.nextInt() & 1) != 0 ? 9 : 10, target);
            reward = false;
        }
        if (reward) {
            // The goal gets no flying task.
            if (type != 26) {
                GameTask.create(2, target);
            }
            if (soundId != -1) {
                SoundPlayer.play(soundId);
            }
            Particle particle = Particle.spawn(target.x, target.height, target.y, (byte) 2);
            if (particle != null) {
                addEffect(particle);
            }
        }

        // Same end step as handleHit: remove when there is no next type, otherwise change type.
        if (target.type.next == null) {
            if (target.hasPrevStacked()) {
                target.prev.requestDrop();
            }
            removeObject(target);
        } else {
            target.type = target.type.next;
        }
    }

    /**
     * Adds a life, up to 99.
     */
    public void addLife() {
        // Example: 9 to 10 wraps livesOnes from 10 to 0 and raises livesTens to 1. At the cap the
        // digits stay 9 and 9.
        this.lives++;
        if (this.lives > 99) {
            this.lives = 99;
        } else if (++this.livesOnes > 9) {
            this.livesOnes -= 10;
            this.livesTens++;
        }
    }

    /**
     * Takes a life. With no lives left the level is freed and the menu is
     * shown; otherwise the player respawns at the last checkpoint.
     */
    private void respawn() {
        lives--;
        livesTens = lives / 10;
        livesOnes = lives % 10;
        clearEffects();
        if (popupEffect != null) {
            popupEffect.releaseSlots();
            popupEffect = null;
        }
        if (bonusEffect != null) {
            bonusEffect.releaseSlots();
            bonusEffect = null;
        }

        player.inputBits = 0;
        player.actionFlags = 0;

        // Game over: the level is freed in four bar steps and the midlet shows the game-over menu.
        if (lives <= 0) {
            // -1 marks no level loaded.
            levelIndex = -1;
            stopTicker();
            loading = true;
            loadTotal = 4;
            advanceProgress();
            releaseLevelImages();
            advanceProgress();
            releaseObjects();
            advanceProgress();
            loading = false;
            hidden = true;
            midlet.showGameOverMenu();
            return;
        }
        // Respawn at the last checkpoint, or at the level start.
        if (respawnObject != null) {
            if (player.mode == 0) {
                player.spawn(respawnObject.x, 300, respawnObject.y);
            } else {
                player.spawn(respawnObject.x, 0, respawnObject.y);
            }
        } else if (player.mode == 0) {
            player.spawn(0, 300, 0);
        } else {
            player.spawn(0, 0, 0);
        }

        // move the scenery ring by the distance the player was moved
        int yDiff = player.lastY - player.y;
        // Walks the whole ring once through prev links.
        Tile current = this.sceneryFirst;
        do {
            current.y -= yDiff;
            current = current.prev;
        } while (current != this.sceneryFirst);
        // Cursors restart from the list fronts, and the next updateNearby calls move them forward.
        this.objectHead = this.objectFirst;
        this.enemyHead = this.enemyFirst;
        // Pending tasks are dropped.
        GameTask.destroyAll();
        player.active = true;
        // Masks are lost on death.
        player.masks = 0;
        lastSecondTime = lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Shows a popup with the given value above the player.
     */
    public void showPopup(int value) {
        // The popup replaces the bonus effect at the same spot above the player.
        if (bonusEffect != null) {
            bonusEffect.releaseSlots();
            bonusEffect = null;
        }
        popupEffect = Particle.spawnWithFrame(player.x, player.height + 150, player.y, (byte) 5, value);
        // For 250 ms only the -6 key can dismiss it.
        popupDeadline = System.currentTimeMillis() + 250L;
        player.clearInput();
    }

    // ── Effect list ──────────────────────────────────────────────────────────

    /**
     * Inserts an effect into the list, which is sorted by track distance.
     */
    public void addEffect(Particle newEffect) {
        // Sorted by ascending y, and an equal distance goes after existing ones. Example: with
        // effects at 100 and 300, a new one at 200 goes between them and one at 400 becomes the
        // tail.
        if (effectHead == null) {
            this.effectTail = newEffect;
            this.effectHead = newEffect;
            newEffect.next = null;
            newEffect.prev = null;
            return;
        }
        for (Tile current = effectHead; current != null; current = current.next) {
            if (current.y > newEffect.y) {
                // insert in front of the first farther effect
                Tile prevNeighbour = current.prev;
                current.prev = newEffect;
                newEffect.next = current;
                newEffect.prev = prevNeighbour;
                if (prevNeighbour != null) {
                    prevNeighbour.next = newEffect;
                } else {
                    effectHead = newEffect;
                }
                return;
            }
        }
        newEffect.prev = effectTail;
        effectTail.next = newEffect;
        newEffect.next = null;
        effectTail = newEffect;
    }

    /**
     * Releases all effects and empties the list.
     */
    public void clearEffects() {
        if (effectHead != null) {
            for (Particle current = effectHead; current != null; current = (Particle) current.next) {
                current.releaseSlots();
                current.prev = null;
            }
            effectTail = null;
            effectHead = null;
        }
    }

    // ── Task pool ────────────────────────────────────────────────────────────

    /**
     * Creates the pool of 41 free tasks.
     */
    private void initObjectPool() {
        // Tasks reach this screen through a static field.
        GameTask.game = this;
        this.activeTasks = null;
        // One head plus 40 more gives 41 free tasks; activeTasks starts empty.
        this.freeTasks = new GameTask();
        GameTask current = this.freeTasks;
        for (int i = 0; i < 40; i++) {
            current.next = new GameTask();
            current = current.next;
        }
    }

    /**
     * Draws the sprites of the active tasks.
     */
    public void drawEffects(Graphics g) {
        for (GameTask task = this.activeTasks; task != null; task = task.next) {
            int kind = task.kind;
            // Kinds 2, 9 and 10 fly an item: its position is the base offset plus x and y scaled
            // by timer / 256. All fruit types use type 22's sprite.
            if (kind == 2 || kind == 9 || kind == 10) {
                int type = task.owner.type.index;
                if (Scene3D.isFruitType(type)) {
                    type = 22;
                }
                int drawX = task.getOffset('X') + (task.x * task.timer >> 8);
                int drawY = task.getOffset('Y') + (task.y * task.timer >> 8);
                // Scale 32768 with asSprite false paints the first frame directly.
                drawSpriteForType(g, type, drawX, drawY, 32768, 0, false, 0, false);
            }
            if (kind == 13 || kind == 14) {
                int msgX = task.getOffset('X') + (task.x * task.timer >> 8);
                int msgY = task.getOffset('Y') + (task.y * task.timer >> 8);
                SpriteAnimation sa = (SpriteAnimation) ((Enemy) task.owner).renderer;
                // Enemy frame from the timer: 1000 gives frame 0, 500 gives 3, 0 gives 6.
                sa.paintFrame(g, msgX, msgY, (1000 - task.timer) / 166);
            }
        }
    }

    /**
     * Returns the last node from {@code root} onwards whose track distance
     * is at most {@code end}.
     */
    private Tile findNode(Tile root, int end) {
        Tile result = root;
        // Linear walk from root; root itself is returned even when it lies past end.
        while (result.next != null && result.next.y <= end) {
            result = result.next;
        }
        return result;
    }

    /**
     * Collapses every type 4 object within 15 spacing steps of the target.
     */
    private void explodeNear(Tile target) {
        // Example: spacing 1024 gives a reach of 15360 either side, and three objects give a
        // vibration of 150 + 3 * 30 = 240.
        int minY = target.y - 15 * this.spacing;
        int maxY = target.y + 15 * this.spacing;
        int affected = 0;
        // Scans the whole list, not only the nodes near the cursors.
        for (Tile current = this.objectFirst; current != null; current = current.next) {
            if (current.type.index == 4 && current.y > minY && current.y < maxY) {
                current.collapse(false);
                affected++;
            }
        }
        if (affected > 0) {
            SoundPlayer.play(10);
            BaseCanvas.vibrate(100, 150 + affected * 30);
        }
    }

    /**
     * Switches the sound bank: -1 and 1 load a sound file, other values
     * only release the current one.
     */
    public static void setSoundBank(byte soundBank) {
        // Choosing the bank already selected does nothing.
        if (soundBank != GameScreen.soundBank) {
            GameScreen.soundBank = soundBank;
            if (soundPlayer != null) {
                SoundPlayer.release();
                soundPlayer = null;
            }
            if (soundBank == -1) {
                soundPlayer = new SoundPlayer(new ResourceArchive("/res/sg.dat"));
            } else if (soundBank == 1) {
                soundPlayer = new SoundPlayer(new ResourceArchive("/res/su.dat"));
            }
        }
    }
}
