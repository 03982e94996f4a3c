/*
 * Fills a level screen with the figures of a finished level and calls showResults, then checks the
 * scores, times, ratings, unlock bitmasks and reward dialog it leaves. The midlet's arrays are
 * indexed by level, and loadState reads them back from storage, which shows they were saved.
 */
package unnamed;

import static org.junit.Assert.*;

import com.bradetro.j2me.pluto.PlutoMidlet;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * GameScreen.showResults: records, time ratings, unlocks and the reward
 * dialog, saved in RMS.
 */
@RunWith(InEmulator.class)
public class ResultsTest {

    private GameScreen screen;
    private PlutoMidlet midlet;

    private void finish(int level, int fruit, int kills, int seconds, boolean timeValid) {
        screen.levelIndex = level;
        screen.fruitCount = fruit;
        screen.kills = kills;
        screen.seconds = seconds;
        screen.timeValid = timeValid;
        screen.showResults();
    }

    @Test
    public void aNewRecordIsSavedAndAWorseOneIsNot() throws Exception {
        screen = Game.playLevel(1);
        midlet = Game.midlet();
        // 30 fruit and 2 kills score 400; with timeValid false no time is stored, and string 27
        // appears in resultText only while the score is a new best.
        finish(1, 30, 2, 100, false);
        assertEquals(400, midlet.scores[1]);
        assertEquals("no best time without the clock", 0, midlet.times[1]);
        assertTrue(screen.resultText.indexOf(PlutoMidlet.getString(27)) >= 0);
        assertTrue(screen.resultsShown);

        // The lower score keeps 400, but the first valid time of 100 is stored with rating 2; 80
        // raises the rating to 3, and 200 leaves the time at 80.
        finish(1, 10, 0, 100, true);
        assertEquals(400, midlet.scores[1]);
        assertTrue(screen.resultText.indexOf(PlutoMidlet.getString(27)) < 0);
        assertEquals(100, midlet.times[1]);
        assertEquals(2, midlet.ratings[1]);
        finish(1, 10, 0, 80, true);
        assertEquals(3, midlet.ratings[1]);
        finish(1, 10, 0, 200, true);
        assertEquals("a slower time is no record", 80, midlet.times[1]);

        midlet.scores[1] = 0;
        midlet.times[1] = 0;
        midlet.loadState();
        assertEquals(400, midlet.scores[1]);
        assertEquals(80, midlet.times[1]);
    }

    @Test
    public void finishingLevelsUnlocksTheNextAndTheGroups() throws Exception {
        screen = Game.playLevel(1);
        // unlockedLevels has one bit per level: finishing level 0 gives 3 and pendingLevel 1 with
        // no dialog (-1); level 1 gives 7 and dialog 14; level 2 gives 0x3f, pendingLevel 3 and
        // dialog 15.
        finish(0, 0, 0, 300, false);
        assertEquals(3, PlutoMidlet.unlockedLevels);
        assertEquals(1, screen.pendingLevel);
        assertEquals(-1, screen.rewardDialog);
        finish(1, 0, 0, 300, false);
        assertEquals(7, PlutoMidlet.unlockedLevels);
        assertEquals(14, screen.rewardDialog);
        finish(2, 0, 0, 300, false);
        assertEquals(0x3f, PlutoMidlet.unlockedLevels);
        assertEquals(3, screen.pendingLevel);
        assertEquals(15, screen.rewardDialog);

        // With levels 0 to 8 all marked finished, level 2 shows no dialog. With only 0 to 7
        // marked, finishing 8 adds bit 9, which gives 0x3ff, pendingLevel 9 and dialog 19.
        PlutoMidlet.finishedLevels = 0x1ff;
        PlutoMidlet.unlockedLevels = 0x1ff;
        screen.rewardDialog = -1;
        finish(2, 0, 0, 300, false);
        assertEquals("a level finished before changes nothing", -1, screen.rewardDialog);
        PlutoMidlet.finishedLevels = 0xff;
        finish(8, 0, 0, 300, false);
        assertEquals(0x3ff, PlutoMidlet.unlockedLevels);
        assertEquals(9, screen.pendingLevel);
        assertEquals(19, screen.rewardDialog);
    }
}
