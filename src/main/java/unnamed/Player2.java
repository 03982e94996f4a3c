package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The player: runs along the track by itself, steers, jumps and spins on
 * the keys, acts on the collisions the game screen finds, and draws its
 * animation.
 */
public class Player2 extends Tile {

    // --- states -------------------------------------------------------------
    public static final int RUNNING = 0;
    public static final int AIRBORNE = 1;
    public static final int FALLING_IN = 6;
    public static final int SPIN = 8;
    public static final int SPIN_AIR = 9;
    public static final int HURT = 12;
    public static final int FINISHING = 13;
    public static final int FINISHED = 14;
    // --- bits of inputBits and actionFlags ---------------------------------
    public static final int KEY_LEFT = 1;
    public static final int KEY_RIGHT = 2;
    public static final int ACTION_JUMP = 1;
    public static final int ACTION_SPIN = 2;
    // --- animation sequences of the player's sprite set --------------------
    public static final int ANIM_RUN = 0;
    public static final int ANIM_JUMP = 1;
    public static final int ANIM_SPIN = 2;
    public static final int ANIM_HURT = 3;
    public static final int ANIM_FINISH = 4;
    // --- movement, speeds per 1024 ms --------------------------------------
    // forward speed in track units and its gain
    public static final int RUN_SPEED = 2400;
    public static final int RUN_ACCELERATION = 4800;
    // sideways speed, in 15-bit fixed point
    public static final int STEER_SPEED = 140 << 15;
    // vertical speed and gravity, unfixed units; positive while falling
    public static final int JUMP_SPEED = -350;
    public static final int BOUNCE_SPEED = -480;
    public static final int GRAVITY = 880;
    // --- durations in ms ----------------------------------------------------
    public static final int SPIN_TIME = 500;
    public static final int HURT_TIME = 1000;
    public static final int FINISH_TIME = 2000;
    // depth below the track at which a fall into a hole ends
    public static final int HOLE_DEPTH = -(60 << 15);

    // the game screen
    public static GameScreen director;
    // the stage whose camera and projection the player uses
    private static BackdropLayer scene;

    public SpriteAnimation sprites;
    public int trackPosition;
    public int lastY;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int ySpeed;
    public int zSpeed;
    public int state;
    public int mode;
    // masks held
    public int masks;
    public boolean active;
    public int inputBits;
    public int actionFlags;
    public Vector3 target = new Vector3();
    public int viewAngle;
    public int renderYaw;
    public int cameraX;
    public int cameraY;
    public int phase;
    // time left in the spin, hurt or finishing state
    public int stateTimer;
    private int animation = -1;

    public Player2(MeshNode type, GameScreen screen, SpriteAnimation sprites) {
        super(type, 0, 0, 0);
        director = screen;
        this.sprites = sprites;
    }

    public static void bindStage(BackdropLayer stage) {
        scene = stage;
    }

    /**
     * Places the player, alive and at rest, at the given lateral position,
     * height and track distance.
     */
    public void spawn(int x, int height, int y) {
        // Track x to 15-bit fixed point, e.g. x 3540 gives 4096 << 15 and syncWorld turns that
        // back into 3540. x must stay within about ±56000 or the shift overflows.
        posX = prevX = (x << 12) / 3540 << 15;
        posY = prevY = (height << 12) / 3540 << 15;
        this.x = x;
        this.height = height;
        this.y = y;
        trackPosition = y;
        ySpeed = 0;
        zSpeed = 0;
        stateTimer = 0;
        // Spawning above the ground starts in the air; a later landing switches to running.
        state = posY > 0 ? AIRBORNE : RUNNING;
        active = true;
        clearInput();
    }

    public void keyPressed(int keyCode) {
        if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
            inputBits |= KEY_LEFT;
        } else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
            inputBits |= KEY_RIGHT;
        } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
            actionFlags |= ACTION_JUMP;
        } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
            actionFlags |= ACTION_SPIN;
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
            inputBits &= ~KEY_LEFT;
        } else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
            inputBits &= ~KEY_RIGHT;
        }
    }

    /**
     * Runs one frame: keys, forward run, steering, jump and fall, then the
     * collisions.
     */
    public void update(int ms) {
        // Saved before the FINISHED return, so a finished player keeps prev equal to current.
        // collide uses lastY and prevY to undo this frame's move.
        lastY = y;
        prevX = posX;
        prevY = posY;
        if (state == FINISHED) {
            return;
        }
        // Only spin, hurt and finishing set the timer. When it runs out, finishing ends the level
        // and the other states go back to running or airborne.
        if (stateTimer > 0) {
            stateTimer -= ms;
            if (stateTimer <= 0) {
                if (state == FINISHING) {
                    state = FINISHED;
                    director.showResults();
                    return;
                }
                state = posY > 0 ? AIRBORNE : RUNNING;
            }
        }
        // Steering and actions are ignored while finishing or falling into a hole. Presses are
        // still dropped at the end of the step, so they never fire later.
        boolean steering = state != FINISHING && state != FALLING_IN;

        if (zSpeed < RUN_SPEED) {
            // At 60 ms a frame this adds 281, so full speed is reached in 9 frames.
            zSpeed += RUN_ACCELERATION * ms >> 10;
            if (zSpeed > RUN_SPEED) {
                zSpeed = RUN_SPEED;
            }
        }
        // At full speed a 60 ms frame moves 2400 * 60 >> 10 = 140 track units.
        y += zSpeed * ms >> 10;

        if (steering) {
            // Half the track spread less 8, in the same fixed point as posX; a spread of 144
            // allows 64 track units each side.
            int limit = ((scene.spread >> 1) - 8 << 12) / 3540 << 15;
            if ((inputBits & KEY_LEFT) != 0) {
                // The shift comes first and loses nothing, since 140 << 15 divides by 1024. That
                // is 4480 per ms, or 268800 per 60 ms frame.
                posX -= (STEER_SPEED >> 10) * ms;
            }
            if ((inputBits & KEY_RIGHT) != 0) {
                posX += (STEER_SPEED >> 10) * ms;
            }
            if (posX < -limit) {
                posX = -limit;
            } else if (posX > limit) {
                posX = limit;
            }
            // RUNNING with posY above 0 comes from landing on a crate in collide, so this lets the
            // player jump off a crate.
            if ((actionFlags & ACTION_JUMP) != 0 && (posY == 0 || state == RUNNING) && state != HURT) {
                ySpeed = JUMP_SPEED;
            }
            if ((actionFlags & ACTION_SPIN) != 0 && state != HURT && state != SPIN && state != SPIN_AIR) {
                trySetState(posY > 0 ? SPIN_AIR : SPIN);
                stateTimer = SPIN_TIME;
            }
        }
        // Jump and spin are one-shot: each press acts in one frame only, including when steering
        // is off.
        actionFlags = 0;

        // With 60 ms frames gravity adds 51 a frame, so a jump at -350 rises for about 7 frames.
        ySpeed += GRAVITY * ms >> 10;
        posY -= ySpeed * ms << 5;
        // The ground is at 0, except in a hole, where the fall goes on to HOLE_DEPTH.
        if (posY < 0 && state != FALLING_IN) {
            posY = 0;
            ySpeed = 0;
        }
        if (state == AIRBORNE && posY == 0) {
            state = RUNNING;
        } else if (state == RUNNING && posY > 0) {
            state = AIRBORNE;
        }
        // x and height follow this frame's move before the collision step. They are synced again
        // after it, since collide may restore posY.
        syncWorld();

        if (state == FALLING_IN) {
            if (posY < HOLE_DEPTH) {
                die();
            }
        } else if (state != FINISHING) {
            collide(director.checkCollisions());
        }
        syncWorld();

        trackPosition = y;
        phase = y >> 5;
        // The camera is updated before turnView, which reads its yaw.
        scene.camera.update();
        turnView(ms);
        sprites.advance(ms);
        animate();
    }

    // Acts on the result of GameScreen.checkCollisions().
    void collide(int result) {
        // Results 4 and 5 do the same. Results 0 and unknown ones change nothing.
        switch (result) {
            case 1:
                // ran into the side of a crate
                y = lastY;
                zSpeed = 0;
                break;
            case 2:
                // landed on a crate: stand on it, running
                if (state == AIRBORNE) {
                    state = RUNNING;
                }
            // Falls through from case 2: a landing also takes back the vertical move.
            case 3:
                // or hit a crate from below
                posY = prevY;
                ySpeed = 0;
                break;
            case 4:
            case 5:
                // Already hurt means no further damage while HURT_TIME runs. Without a mask the
                // hit kills.
                if (state != HURT && !trySetState(HURT)) {
                    die();
                }
                break;
            case 6:
                // fell into a hole
                state = FALLING_IN;
                inputBits = 0;
                break;
            case 7:
                posY = prevY;
                // A bounce is stronger than a jump: -480 against -350.
                ySpeed = BOUNCE_SPEED;
                break;
            case 8:
                posY = prevY;
                ySpeed = JUMP_SPEED;
                break;
            default:
                break;
        }
    }

    // Keeps the world position in step with the fixed-point one.
    private void syncWorld() {
        // The fraction is dropped before scaling back; this reverses the conversion in spawn.
        x = (posX >> 15) * 3540 >> 12;
        height = (posY >> 15) * 3540 >> 12;
        cameraX = posX;
        cameraY = posY;
    }

    // Turns the view angle towards the track's direction.
    private void turnView(int ms) {
        // The difference is wrapped into -180..180, so the view turns the short way round.
        int diff = scene.camera.yaw - viewAngle;
        while (diff > 180) {
            diff -= 360;
        }
        while (diff < -180) {
            diff += 360;
        }
        // 180 degrees per 1024 ms, about 10 at 60 ms, and at least 1 so very short frames still
        // turn.
        int step = ms * 180 >> 10;
        if (step < 1) {
            step = 1;
        }
        if (diff > step) {
            diff = step;
        } else if (diff < -step) {
            diff = -step;
        }
        viewAngle += diff;
        if (viewAngle < 0) {
            viewAngle += 360;
        } else if (viewAngle >= 360) {
            viewAngle -= 360;
        }
    }

    // Selects the animation of the current state.
    private void animate() {
        int next = ANIM_RUN;
        if (state == SPIN || state == SPIN_AIR) {
            next = ANIM_SPIN;
        } else if (state == HURT) {
            next = ANIM_HURT;
        } else if (state == FINISHING || state == FINISHED) {
            next = ANIM_FINISH;
        } else if (posY != 0) {
            next = ANIM_JUMP;
        }
        // A sequence is selected only on a change, so a running animation is not restarted every
        // frame. An animation of -1 forces a new select.
        if (next != animation) {
            animation = next;
            sprites.select(next);
        }
    }

    /**
     * Enters a state if the player can. Entering the hurt state costs a
     * mask; without one it fails.
     */
    public boolean trySetState(int newState) {
        if (state == FINISHING || state == FINISHED || !active) {
            return false;
        }
        // A failed hurt takes no mask and leaves the state as it was.
        if (newState == HURT) {
            if (masks <= 0) {
                return false;
            }
            masks--;
            stateTimer = HURT_TIME;
            BaseCanvas.vibrate(50, 200);
        }
        state = newState;
        return true;
    }

    /**
     * The player dies; the game screen runs the death transition of the
     * player's mode and respawns.
     */
    public void die() {
        active = false;
        zSpeed = 0;
        director.deathMode = mode;
        BaseCanvas.vibrate(100, 500);
    }

    /**
     * Starts the end-of-level run, after which the results are shown.
     */
    public void startEndRun() {
        // Repeated calls do not restart the finishing timer.
        if (state != FINISHING && state != FINISHED) {
            state = FINISHING;
            stateTimer = FINISH_TIME;
            clearInput();
        }
    }

    /**
     * Back to standing or running after a dialog.
     */
    public void toIdle() {
        if (state != FINISHING && state != FINISHED) {
            state = posY > 0 ? AIRBORNE : RUNNING;
            stateTimer = 0;
        }
        // Forces sprites.select even when the state's animation is unchanged.
        animation = -1;
        animate();
    }

    /**
     * Drops the held keys and the pending actions.
     */
    public void clearInput() {
        inputBits = 0;
        actionFlags = 0;
    }

    /**
     * Depth of a node in front of the camera in track units; negative
     * behind.
     */
    public int depthOf(Tile t, int period) {
        return t.y - y;
    }

    /**
     * x and y are screen coordinates here and hide the track fields; y - bottom uses the
     * parameter.
     */
    public void render(Graphics g, int x, int y, int scale, int bottom) {
        if (animation == -1) {
            animate();
        }
        sprites.draw(g, x, y, 1, y - bottom, scale, true, height);
    }
}
