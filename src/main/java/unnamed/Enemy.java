/*
 * Moves an enemy sprite inside a rectangular box, either patrolling back and forth on one axis or,
 * when aggressive, chasing the shared player tile while it is inside the box and then walking back
 * to where the chase began. The constructor loads an animation renderer, activate starts the clip
 * for the starting direction, and update advances that renderer and moves x and y by elapsed time.
 * Mode and direction changes happen only on frames where the renderer's advance returns true. The
 * static player field must be set before update runs on an aggressive enemy.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Tile {
    /**
     * Maps a direction state to the renderer clip: 0 and 1 move along x, 4 and 5 along y, and 2,
     * 3, 6, 7 are turn states reached at a bound, sharing clips 4 and 5.
     */
    private static final int directionMap[] = {
        0, 1, 4, 4, 3, 2, 5, 5
    };

    /**
     * Indexed by level; the value becomes animationSet, and sprite data is read from archive entry
     * 3 plus it, so level 4 reads entry 6.
     */
    public static final int animationSequence[] = {
        0, 1, 1, 2, 3, 2, 4, 4, 4, 3
    };

    public static final MeshNode ENEMY_KIND = new MeshNode(3); 
    public static Tile player;
    public LayerRenderer renderer;
    public int animationSet;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int homeX;
    public int homeY;
    private int savedDirection;
    // 0 = patrolling, 1 = chasing the player, 2 = returning home
    public int mode;
    public int speedX;
    public int speedY;
    private int direction;
    private int alongTrack;
    public boolean aggressive;
    public boolean active; 

    public Enemy(boolean useFrameBuilder, int level, int minX, int segment, int offset, 
                 int maxX, int maxSegment, int maxOffset, int flags, int startDirection, int speedX, int speedY) {
        // The start position is packed as segment times 4096 plus offset, e.g. segment 2, offset
        // 100 gives 8292; minY below reads y after this call.
        super(ENEMY_KIND, minX, 0, (segment << 12) + offset);
        this.active = false;

        this.animationSet = animationSequence[level];
        if(useFrameBuilder) {
            this.renderer = new FrameBuilder();
        } else {
            this.renderer = new SpriteAnimation();
            ResourceArchive archive = new ResourceArchive("/res/sprites.dat");
            byte[] blockData = archive.readEntryAt(3 + animationSet);
            archive.close();
            archive = null;
            ((SpriteAnimation)this.renderer).parseSequences(blockData);
        }
        this.type = ENEMY_KIND;
        this.minX = minX;
        this.minY = y;
        this.maxX = maxX;
        this.maxY = (maxSegment << 12) + maxOffset;
        // Flag value 2 makes the enemy move along y instead of x; value 1 makes it chase the
        // player.
        this.alongTrack = (flags & 2) != 0 ? 1 : 0;
        this.aggressive = (flags & 1) == 1;
        this.speedX = speedX;
        this.speedY = speedY;
        // A nonzero startDirection starts it toward increasing x (1) or increasing y (5); zero
        // starts toward decreasing x (0) or y (4).
        if(this.alongTrack == 0) {
            this.direction = startDirection != 0 ? 1 : 0;
        } else {
            this.direction = startDirection != 0 ? 5 : 4;
        }
    }

    public void draw(Graphics g, int sceneX, int sceneY, 
                     int depth, int clipOffset, int scale) {
        this.renderer.draw(g, sceneX, sceneY, depth, clipOffset, scale, true, 0);
    }

    /**
     * Selects directionMap's clip for the starting direction (0, 1, 3 or 2 for directions 0, 1, 4,
     * 5).
     */
    public void activate() {
        this.active = true;
        if(this.alongTrack == 0) {
            if(this.direction == 0) {
                this.renderer.select(0);
            } else {
                this.renderer.select(1);
            }
        } else if(this.direction == 4) {
            this.renderer.select(3);
        } else {
            this.renderer.select(2);
        }
    }

    public void update(int millis) {
        int distX, absDistX, distY, absDistY, speed;
        // Inactive enemies and zero or negative elapsed times change nothing, not even the
        // animation.
        if(!this.active || millis <= 0) {
            return;
        }
        boolean triggered = this.renderer.advance(millis);
        if(this.aggressive) {
            // For choosing a direction the x gap is multiplied by 8 before being compared with the
            // y gap, and the player is measured 500 units further along y; e.g. dx 100 and dy -500
            // give 800 against 500, so a horizontal move wins.
            distX = this.x - player.x << 3;
            absDistX = distX < 0 ? -distX : distX;
            distY = this.y - (player.y + 500);
            absDistY = distY < 0 ? -distY : distY;
            if(triggered) {
                boolean inRange = false;
                // The player is in range only strictly inside the box, using the same 500 offset
                // on y.
                if(player.x > this.minX && player.x < this.maxX && 
                   player.y + 500 > this.minY && player.y + 500 < this.maxY) {
                    inRange = true;
                }
                if((this.mode == 0 || this.mode == 2) && inRange) {
                    // Home and the patrol direction are saved only when leaving patrol, so a chase
                    // restarted while returning still heads back to the first home.
                    if(this.mode == 0) {
                        this.homeY = this.y;
                        this.homeX = this.x;
                        this.savedDirection = this.direction;
                    }
                    this.mode = 1;
                }
                if(this.mode == 1) {
                    // Leaving the box switches to returning, and the block below picks the
                    // direction toward home on this same frame.
                    if(!inRange) {
                        this.mode = 2;
                    } else {
                        // Direction 0 decreases x, so a positive distX moves toward the player;
                        // ties and mainly vertical gaps fall to the y directions.
                        if(distX > 0 && absDistY < absDistX) {
                            this.direction = 0;
                        } else if(distX < 0 && absDistY < absDistX) {
                            this.direction = 1;
                        } else if(distY < 0) {
                            this.direction = 5;
                        } else {
                            this.direction = 4;
                        }
                        this.renderer.select(directionMap[this.direction]);
                    }
                }
                if(this.mode == 2) {
                    int distHomeX = this.x - this.homeX;
                    int absDistHomeX = distHomeX < 0 ? -distHomeX : distHomeX;
                    int distHomeY = this.y - this.homeY;
                    int absDistHomeY = distHomeY < 0 ? -distHomeY : distHomeY;
                    if(distHomeX > 0 && absDistHomeY < absDistHomeX) {
                        this.direction = 0;
                    } else if(distHomeX < 0 && absDistHomeY < absDistHomeX) {
                        this.direction = 1;
                    } else if(distHomeY < 0) {
                        this.direction = 5;
                    } else {
                        this.direction = 4;
                    }
                    this.renderer.select(directionMap[this.direction]);
                }
            }
            if(this.mode == 2) {
                int distHomeX = this.x - this.homeX;
                int absDistHomeX = distHomeX < 0 ? -distHomeX : distHomeX;
                int distHomeY = this.y - this.homeY;
                int absDistHomeY = distHomeY < 0 ? -distHomeY : distHomeY;
                // Speed is units per 1024 ms: 40 ms at speedX 512 gives 20. A gap smaller than one
                // step snaps to home; patrol resumes only once both x and y equal home, checked
                // after each axis.
                speed = millis * this.speedX >> 10;
                if(absDistHomeX < speed) {
                    this.x = this.homeX;
                    if(this.y == this.homeY) {
                        this.direction = this.savedDirection;
                        this.renderer.select(directionMap[this.direction]);
                        this.mode = 0;
                        return;
                    }
                } else if(distHomeX < 0) {
                    this.x += speed;
                } else {
                    this.x -= speed;
                }
                speed = millis * this.speedY >> 10;
                if(absDistHomeY < speed) {
                    this.y = this.homeY;
                    if(this.x == this.homeX) {
                        this.direction = this.savedDirection;
                        this.renderer.select(directionMap[this.direction]);
                        this.mode = 0;
                        return;
                    }
                } else if(distHomeY < 0) {
                    this.y += speed;
                } else {
                    this.y -= speed;
                }
            } else if(this.mode == 1) {
                // The chase step uses the unscaled x gap, and each axis step is clamped to the
                // remaining gap so the enemy stops on the player's point instead of passing it.
                distX = this.x - player.x;
                absDistX = distX < 0 ? -distX : distX;
                distY = this.y - (player.y + 500);
                absDistY = distY < 0 ? -distY : distY;
                speed = millis * this.speedX >> 10;
                if(speed > absDistX) {
                    speed = absDistX;
                }
                if(distX < 0) {
                    this.x += speed;
                } else {
                    this.x -= speed;
                }
                speed = millis * this.speedY >> 10;
                if(speed > absDistY) {
                    speed = absDistY;
                }
                if(distY < 0) {
                    this.y += speed;
                } else {
                    this.y -= speed;
                }
            }
        }
        // Patrol runs for non-aggressive enemies and for aggressive ones not chasing or returning.
        // At a bound the enemy waits for a triggered frame, enters a turn state, and the next
        // triggered frame reverses it: 0 to 3 to 1, 1 to 2 to 0, 4 to 7 to 5, 5 to 6 to 4.
        if(this.mode == 0) {
            switch(this.direction) {
                case 0: 
                    speed = millis * this.speedX >> 10;
                    // The step is taken only while the new x stays strictly above minX; the last
                    // partial step is not taken.
                    if(this.x - speed > this.minX) {
                        this.x -= speed;
                    } else if(triggered) {
                        this.direction = 3;
                        this.renderer.select(directionMap[this.direction]);
                    }
                    break;

                case 1: 
                    speed = millis * this.speedX >> 10;
                    if(this.x + speed < this.maxX) {
                        this.x += speed;
                    } else if(triggered) {
                        this.direction = 2;
                        this.renderer.select(directionMap[this.direction]);
                    }
                    break;

                case 2: 
                    if(triggered) {
                        this.direction = 0;
                        this.renderer.select(directionMap[this.direction]);
                    }
                    break;

                case 3: 
                    if(triggered) {
                        this.direction = 1;
                        this.renderer.select(directionMap[this.direction]);
                    }
                    break;

                case 4: 
                    speed = millis * this.speedY >> 10;
                    if(this.y - speed > this.minY) {
                        this.y -= speed;
                    } else if(triggered) {
                        this.direction = 7;
                        this.renderer.select(directionMap[this.direction]);
                    }
                    break;

                case 5: 
                    speed = millis * this.speedY >> 10;
                    if(this.y + speed < this.maxY) {
                        this.y += speed;
                    } else if(triggered) {
                        this.direction = 6;
                        this.renderer.select(directionMap[this.direction]);
                    }
                    break;

                case 6: 
                    if(triggered) {
                        this.direction = 4;
                        this.renderer.select(directionMap[this.direction]);
                    }
                    break;

                case 7: 
                    if(triggered) {
                        this.direction = 5;
                        this.renderer.select(directionMap[this.direction]);
                    }
                    break;
            }
        }
    }
}
