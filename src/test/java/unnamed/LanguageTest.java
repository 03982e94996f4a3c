/*
 * Picks the second language entry and checks that the main menu and the music option read in
 * German.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Another language than English, through PlutoMidlet.
 */
@RunWith(InEmulator.class)
public class LanguageTest {

    @Test
    public void deutschShowsTheMenusInGerman() throws Exception {
        Game.toLanguageMenu();
        MenuCanvas menu = Game.choose(1, 0);
        assertEquals("Spielen", menu.items[0]);
        menu = Game.choose(1, 2);
        assertEquals("Musik: an", menu.items[0]);
        // Entry 0 of the options toggles music and stays on the options menu.
        Game.choose(0, 2);
        assertEquals("Musik: aus", menu.items[0]);
    }
}
