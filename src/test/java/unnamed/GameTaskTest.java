/*
 * Checks GameScreen's pool of GameTask objects: GameTask.create moves a task from freeTasks to the
 * head of activeTasks, and fire and destroyAll give tasks back. Game.playLevel stops the game's
 * ticker, so tasks only advance when a test calls GameTask.updateAll itself.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The pool of 41 tasks that GameScreen hands out and takes back.
 */
@RunWith(InEmulator.class)
public class GameTaskTest {

    /**
     * Walks the singly linked list through next; a null head gives 0.
     */
    private static int count(GameTask task) {
        int n = 0;
        for (; task != null; task = task.next) {
            n++;
        }
        return n;
    }

    @Test
    public void tasksComeFromThePoolAndGoBackWhenTheyFire() throws Exception {
        GameScreen screen = Game.playLevel(1);
        // However many tasks the level has already scheduled, the two lists together always hold
        // all 41.
        assertEquals(41, count(screen.freeTasks) + count(screen.activeTasks));
        int free = count(screen.freeTasks);
        // The owner is built by Game.object, unlinked from the level's list, so no other game code
        // touches it.
        Tile crate = Game.object(0, 0, 16, 300000);

        GameTask drop = GameTask.create(7, crate);
        assertSame(drop, screen.activeTasks);
        assertNull("one task of a kind per owner", GameTask.create(7, crate));
        assertNotNull("kind 2 may repeat", GameTask.create(2, crate));
        assertNotNull(GameTask.create(2, crate));
        // Three creates succeeded, so the free count fell by exactly 3.
        assertEquals(free - 3, count(screen.freeTasks));
        assertSame(drop, GameTask.find(crate, 7));

        drop.fire();
        assertNull(GameTask.find(crate, 7));
        // A fired task is pushed back on the front of the free list.
        assertSame(drop, screen.freeTasks);
        GameTask.destroyAll();
        assertNull(screen.activeTasks);
        assertEquals(41, count(screen.freeTasks));
    }

    @Test
    public void aTntCrateCountsDownThenExplodes() throws Exception {
        Game.playLevel(1);
        Tile tnt = Game.object(3, 0, 0, 300000);
        GameTask.create(6, tnt);
        // Each one-second step changes the crate's type: meshNodes[40], then meshNodes[39], then
        // Tile.NONE, when the task is gone.
        GameTask.updateAll(1000);
        assertSame(GameScreen.meshNodes[40], tnt.type);
        GameTask.updateAll(1000);
        assertSame(GameScreen.meshNodes[39], tnt.type);
        GameTask.updateAll(1000);
        assertSame("exploded", Tile.NONE, tnt.type);
        assertNull(GameTask.find(tnt, 6));
    }
}
