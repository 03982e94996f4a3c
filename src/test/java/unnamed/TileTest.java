/*
 * Builds crate tiles with Game.object on a level screen, chains them through prev and next, and
 * calls collapse to check which tiles turn into Tile.NONE and which tasks start.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tile.collapse: explosives take their neighbours and the crates on them
 * with them; a broken crate lets the crate on top drop.
 */
@RunWith(InEmulator.class)
public class TileTest {

    private static void link(Tile a, Tile b) {
        a.next = b;
        b.prev = a;
    }

    @Test
    public void nitroTakesItsNeighboursAndTheCrateOnTopAlong() throws Exception {
        Game.playLevel(1);
        // Chain order is top, nitro, right, apart; only right is next to nitro, and apart must
        // keep its mesh node 4 type.
        Tile top = Game.object(0, 0, 16, 300000);
        Tile nitro = Game.object(4, 0, 0, 300000);
        Tile right = Game.object(4, 16, 0, 300000);
        Tile apart = Game.object(4, 48, 0, 300000);
        link(top, nitro);
        link(nitro, right);
        link(right, apart);

        // After collapse(true), nitro and right become NONE, apart loses its prev link, and task
        // 12 is found for nitro.
        nitro.collapse(true);

        assertSame(Tile.NONE, nitro.type);
        assertSame(Tile.NONE, right.type);
        assertNull("the crate on top is blown up too", apart.prev);
        assertSame("not a neighbour", GameScreen.meshNodes[4], apart.type);
        assertNotNull("the scene shakes", GameTask.find(nitro, 12));
    }

    @Test
    public void aBrokenCrateLetsTheCrateOnTopDrop() throws Exception {
        Game.playLevel(1);
        Tile top = Game.object(0, 0, 16, 300000);
        Tile crate = Game.object(0, 0, 0, 300000);
        link(top, crate);

        // After collapse(false), top keeps mesh node 0 and gets task 7; one updateAll(1000) brings
        // its height down to 0.
        crate.collapse(false);

        assertSame(GameScreen.meshNodes[0], top.type);
        assertNotNull(GameTask.find(top, 7));
        GameTask.updateAll(1000);
        assertEquals(0, top.height);
    }
}
