/*
 * Keys the game's menus through the Game helpers, which wait until a MenuCanvas of the wanted kind
 * is shown and its opening is over. Each test gets a fresh game from InEmulator, so option and
 * record changes made in one test do not reach the next.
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
 * The menus, through PlutoMidlet with the game's data, keyed as a player
 * keys them.
 */
@RunWith(InEmulator.class)
public class MenuTest {

    /**
     * Values of MenuCanvas.kind that Game.await and Game.choose compare against.
     */
    private static final int MAIN = 0, LEVELS = 1, OPTIONS = 2, HELP = 3, RECORDS = 4, HOW_TO = 5, TIPS = 6,
            CREDITS = 7, LANGUAGES = 9, RECORD = 10, GOODBYE = 12;

    @Test
    public void theSplashEndsInTheLanguageMenu() throws Exception {
        MenuCanvas menu = Game.toLanguageMenu();
        assertSame(PlutoMidlet.languageNames, menu.items);
        assertEquals("the phone's locale is English", 0, menu.selected);
    }

    @Test
    public void englishLoadsTheTextsAndOpensTheMainMenu() throws Exception {
        Game.toLanguageMenu();
        MenuCanvas menu = Game.choose(0, MAIN);
        // Choosing English loads a text table of 106 entries.
        assertEquals(106, PlutoMidlet.strings.length);
        assertEquals("Play", menu.items[0]);
        assertEquals("Credits", menu.items[3]);
        assertEquals("Pluto", menu.title);
    }

    @Test
    public void theOptionsToggleAndAreSavedWhenTheGameCloses() throws Exception {
        Game.toMainMenu();
        MenuCanvas menu = Game.choose(1, OPTIONS);
        assertEquals("Music: on", menu.items[0]);
        Game.choose(0, OPTIONS);
        // pendingIndex is read by reflection before and after each request: music request 14 must
        // leave it unchanged, while sound request 1 sets it to 1.
        synchronized (SoundPlayer.players) { // the sound thread takes no request meanwhile
            Field pending = SoundPlayer.class.getDeclaredField("pendingIndex");
            pending.setAccessible(true);
            Object before = pending.get(null);
            SoundPlayer.play(14);
            assertEquals("no music while it is off", before, pending.get(null));
            SoundPlayer.play(1);
            assertEquals("sounds stay on", 1, pending.get(null));
        }
        // Entries 1 and 2 toggle sound and vibration, so all three options are now off.
        Game.choose(1, OPTIONS);
        Game.choose(2, OPTIONS);
        assertFalse(SoundPlayer.musicEnabled || SoundPlayer.sfxEnabled || BaseCanvas.vibrationEnabled);
        assertEquals("Music: off", menu.items[0]);
        assertEquals("Sound: off", menu.items[1]);
        assertEquals("Vibration: off", menu.items[2]);

        // Back from the options gives the main menu; back from there gives the goodbye page, after
        // which the game closes by itself.
        Game.back(MAIN);
        Game.back(GOODBYE);
        Game.awaitClosed();
        // Music is switched on in memory, so loadState must restore the saved off value for the
        // assertion to pass.
        SoundPlayer.musicEnabled = true;
        Game.midlet().loadState();
        assertFalse(SoundPlayer.musicEnabled || SoundPlayer.sfxEnabled || BaseCanvas.vibrationEnabled);
    }

    @Test
    public void helpTipsAndCreditsShowTheirPages() throws Exception {
        Game.toMainMenu();
        Game.choose(2, HELP);
        MenuCanvas page = Game.choose(0, HOW_TO);
        assertEquals(PlutoMidlet.getString(10), page.pages[0][0]);
        Graphics graphics = Image.createImage(176, 208).getGraphics();
        page.paint(graphics);
        // paint works out overflow, so the page has to be painted before it is read.
        assertTrue("How to play is longer than the page", page.overflow);
        int downs = 0;
        // At most 20 presses, so a page that never stops overflowing fails rather than hangs.
        while (page.overflow && downs < 20) {
            page.keyPressed(Game.DOWN);
            page.paint(graphics);
            ++downs;
        }
        assertFalse("Down moves it on until its last line is shown", page.overflow);
        // Each Down scrolls the page 36 pixels; three presses, for example, give an offset of
        // -108.
        assertEquals(-36 * downs, page.listOffset);
        for (int i = 0; i < downs; ++i) {
            page.keyPressed(Game.UP);
        }
        assertEquals("Up moves it back", 0, page.listOffset);
        page.paint(graphics);
        assertTrue(page.overflow);
        Game.back(HELP);
        assertEquals(PlutoMidlet.getString(12), Game.choose(1, TIPS).pages[0][0]);
        Game.back(HELP);
        Game.back(MAIN);
        assertEquals(PlutoMidlet.getString(23), Game.choose(3, CREDITS).pages[0][0]);
        Game.back(MAIN);
    }

    @Test
    public void theLevelListOffersTheUnlockedLevelsAndTheirRecords() throws Exception {
        PlutoMidlet midlet = Game.midlet();
        // These are set before the menu opens, so the level list is built from them.
        midlet.hasSavedGame = true;
        PlutoMidlet.unlockedLevels = 3;
        midlet.scores[1] = 1230;
        Game.toMainMenu();
        MenuCanvas menu = Game.choose(0, LEVELS);
        assertEquals("Crab Creek", menu.items[1]);
        // With unlockedLevels at 3, entries 0 and 1 are enabled and entry 2 and entry 9 are not.
        assertTrue(menu.enabled[0] && menu.enabled[1] && !menu.enabled[2] && !menu.enabled[9]);
        // Entry 1's record page shows the 1230 score set above.
        menu = Game.choose(1, RECORD);
        assertEquals("Crab Creek", menu.title);
        assertEquals("Score: 1230", menu.pages[0][0]);
        Game.back(LEVELS);

        Game.back(MAIN);
        Game.choose(1, OPTIONS);
        // The records list is entry 3 of the options menu and shows one page per unlocked level.
        menu = Game.choose(3, RECORDS);
        assertEquals("one page per unlocked level", 2, menu.pages.length);
        menu.paint(Image.createImage(176, 208).getGraphics());
        // Sets the offset directly, as if the page had been scrolled; Right must then turn the
        // page and reset it.
        menu.listOffset = -36; // scrolled down the first page
        menu.keyPressed(Game.RIGHT);
        assertEquals(1, menu.pageIndex);
        assertEquals("the next page starts at its top", 0, menu.listOffset);
    }

    @Test
    public void backOnTheMainMenuSaysGoodbyeAndClosesTheGame() throws Exception {
        Game.toMainMenu();
        MenuCanvas menu = Game.back(GOODBYE);
        assertEquals(PlutoMidlet.getString(45), menu.pages[0][0]);
        // The goodbye page is still shown by the running game, which closes on its own afterwards.
        assertFalse(Game.closed());
        Game.awaitClosed();
    }
}
