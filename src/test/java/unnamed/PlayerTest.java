/*
 * Drives the player on the level with index 1 through key presses, collisions and frame steps, and
 * checks its state, speeds and position after each. Every test first calls start, which loads the
 * level, takes the static GameScreen.player and spawns it with (0, 0, 200000). run then steps only
 * that player, so each timing constant is divided by 60 to get a frame count. Keys go either
 * through the screen, which turns them into the player's inputBits and actionFlags, or straight to
 * the player.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The player's rules, in level 2 past its goal, where the road is clear.
 */
@RunWith(InEmulator.class)
public class PlayerTest {

    private GameScreen screen;
    private Player2 player;

    private void start() throws Exception {
        screen = Game.playLevel(1);
        player = GameScreen.player;
        player.spawn(0, 0, 200000);
    }

    /**
     * Each frame calls player.update(60) and nothing else, so no other game task moves here;
     * SPIN_TIME / 60 + 1 frames is always one frame past the spin's length.
     */
    private void run(int frames) {
        for (int i = 0; i < frames; i++) {
            player.update(60);
        }
    }

    @Test
    public void keysSteerJumpAndSpin() throws Exception {
        start();
        screen.keyPressed(Game.LEFT);
        assertEquals(Player2.KEY_LEFT, player.inputBits);
        screen.keyReleased(Game.LEFT);
        // The raw code 54 sets the same KEY_RIGHT bit as a right key, and releasing it clears
        // inputBits back to 0.
        screen.keyPressed(54);
        assertEquals(Player2.KEY_RIGHT, player.inputBits);
        screen.keyReleased(54);
        assertEquals(0, player.inputBits);
        // Jump and spin are only queued as actionFlags; the next update applies both at once,
        // lifting the player, leaving it in SPIN, and clearing the flags.
        screen.keyPressed(53);
        screen.keyPressed(Game.DOWN);
        assertEquals(Player2.ACTION_JUMP | Player2.ACTION_SPIN, player.actionFlags);
        run(1);
        assertTrue(player.height > 0);
        assertEquals(Player2.SPIN, player.state);
        assertEquals(0, player.actionFlags);
    }

    @Test
    public void runsForwardByItself() throws Exception {
        start();
        run(10);
        // Ten frames are enough for the forward speed to reach RUN_SPEED.
        assertEquals(Player2.RUN_SPEED, player.zSpeed);
        int before = player.y;
        run(1);
        // The multiply binds before the shift, so one step adds (RUN_SPEED * 60) >> 10; a
        // RUN_SPEED of 1024 would add 60. lastY keeps the old y, and trackPosition follows y.
        assertEquals(before + (Player2.RUN_SPEED * 60 >> 10), player.y);
        assertEquals(before, player.lastY);
        assertEquals(player.y, player.trackPosition);
    }

    @Test
    public void steeringStopsAtTheRoadsEdges() throws Exception {
        start();
        // The steering limit is half the scene's spread less 8; a spread of 96 gives 40.
        int edge = (screen.scene.spread >> 1) - 8;
        player.keyPressed(Game.RIGHT);
        run(5);
        assertTrue(player.x > 0 && player.x < edge);
        run(100);
        // Holding right for 100 more frames leaves x at the edge or at most 3 short of it; 200
        // frames of left then reach the mirrored edge.
        assertTrue(player.x <= edge && player.x > edge - 4);
        player.keyReleased(Game.RIGHT);
        player.keyPressed(Game.LEFT);
        run(200);
        assertTrue(player.x >= -edge && player.x < 4 - edge);
    }

    @Test
    public void jumpsOnlyFromTheGroundAndLands() throws Exception {
        start();
        player.keyPressed(Game.FIRE);
        run(4);
        int speed = player.ySpeed;
        player.keyPressed(Game.FIRE);
        run(1);
        // ySpeed is only expected to keep growing past the value read after 4 frames, so a second
        // FIRE in the air must not restart the jump.
        assertTrue("no second jump in the air", player.ySpeed > speed);
        assertEquals(Player2.AIRBORNE, player.state);
        int top = 0;
        // Follows the arc for at most 40 frames, stopping once height is back at 0, and keeps the
        // peak, which must lie between 40 and 80.
        for (int i = 0; i < 40 && player.height > 0; i++) {
            run(1);
            top = Math.max(top, player.height);
        }
        assertTrue(top > 40 && top < 80);
        assertEquals(0, player.posY);
        assertEquals(Player2.RUNNING, player.state);
    }

    @Test
    public void spinLastsAShortTimeOnTheGroundOrInTheAir() throws Exception {
        start();
        player.keyPressed(Game.DOWN);
        run(1);
        assertEquals(Player2.SPIN, player.state);
        run(Player2.SPIN_TIME / 60 + 1);
        assertEquals(Player2.RUNNING, player.state);
        // Two frames after a jump, the same DOWN key gives SPIN_AIR instead of SPIN.
        player.keyPressed(Game.FIRE);
        run(2);
        player.keyPressed(Game.DOWN);
        run(1);
        assertEquals(Player2.SPIN_AIR, player.state);
    }

    @Test
    public void cratesStopCarryOrBounceThePlayer() throws Exception {
        start();
        run(10);
        // Collision kind 1 puts y back to lastY and stops forward speed; kinds 2 and 3 put posY
        // back to prevY and zero ySpeed; kind 7 sets BOUNCE_SPEED and kind 8 sets JUMP_SPEED.
        player.collide(1);
        assertEquals(player.lastY, player.y);
        assertEquals(0, player.zSpeed);

        player.spawn(0, 40, 200000);
        run(2);
        player.collide(2);
        assertEquals(player.prevY, player.posY);
        assertEquals(0, player.ySpeed);
        run(1);
        player.collide(3);
        assertEquals(player.prevY, player.posY);
        assertEquals(0, player.ySpeed);

        player.collide(7);
        assertEquals(Player2.BOUNCE_SPEED, player.ySpeed);
        player.collide(8);
        assertEquals(Player2.JUMP_SPEED, player.ySpeed);
    }

    @Test
    public void aMaskAbsorbsOneHitThenTheHitKills() throws Exception {
        start();
        // With one mask, kind 4 uses it up and the player stays active in HURT; kind 5 during HURT
        // does not end the run. With no mask left, kind 4 makes the player inactive.
        player.masks = 1;
        player.collide(4);
        assertTrue(player.active);
        assertEquals(0, player.masks);
        assertEquals(Player2.HURT, player.state);
        player.collide(5);
        assertTrue("hurt for a while", player.active);
        run(Player2.HURT_TIME / 60 + 1);
        assertEquals(Player2.RUNNING, player.state);
        // deathMode is set to -1 first so the final check shows that player.mode was copied into
        // it.
        screen.deathMode = -1;
        player.collide(4);
        assertFalse(player.active);
        assertEquals(player.mode, screen.deathMode);
    }

    @Test
    public void fallsIntoAHoleAndDies() throws Exception {
        start();
        player.keyPressed(Game.RIGHT);
        // After kind 6, posX stays fixed even though right is held, posY drops below 0, and the
        // player is inactive within 23 frames.
        player.collide(6);
        int x = player.posX;
        run(3);
        assertEquals(x, player.posX);
        assertTrue(player.active && player.posY < 0);
        run(20);
        assertFalse(player.active);
    }

    @Test
    public void theEndOfLevelRunShowsTheResults() throws Exception {
        start();
        player.startEndRun();
        // During the end run FIRE has no effect, so height stays 0; results appear only on the
        // frame after FINISH_TIME / 60, and y stops changing afterwards.
        player.keyPressed(Game.FIRE);
        run(Player2.FINISH_TIME / 60 - 1);
        assertFalse(screen.resultsShown);
        assertEquals(0, player.height);
        run(2);
        assertTrue(screen.resultsShown);
        int y = player.y;
        run(5);
        assertEquals(y, player.y);
    }
}
