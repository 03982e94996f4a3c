/*
 * Runs delayed tile tasks from a fixed pool kept as two singly linked lists on the shared
 * GameScreen, a free list and an active list. create moves a node from the head of the free list
 * to the head of the active list, and setup fills in its timer and fields by kind. updateAll ticks
 * each active task; tick counts the timer down, animates some kinds every frame and calls fire
 * once the timer reaches zero (kind 7 also fires when it lands). fire applies the kind's effect,
 * unlinks the node and pushes it back onto the free list. The static game field must be set before
 * any static method runs.
 */
package unnamed;

// A delayed task owned by a tile. Tasks are kept in linked lists on the game screen
// and fire when their timer runs out.

public class GameTask {
    public static GameScreen game;
    /**
     * Selects the branch in setup, tick and fire; what x and y mean also depends on it (rest
     * position for kind 1, speed in 8-bit fixed point for kinds 2, 9, 10, 13 and 14, fall speed
     * for kind 7).
     */
    public int kind; // task type
    public int x;
    public int y;
    /**
     * Milliseconds left; tick subtracts elapsed time and fires when the result is zero or below.
     */
    public int timer;
    public Tile owner;
    /**
     * Link to the following node in whichever list currently holds this task.
     */
    public GameTask next;

    // Takes a task from the free list unless the owner already has one of this kind (kind 2 may repeat)
    public static GameTask create(int kind, Tile owner) {
        // Stays null when the owner already has a task of this kind, so callers must check for
        // null.
        GameTask task = null;

        if(kind == 2 || find(owner, kind) == null) {
            // Pops the head of the free list and pushes it onto the head of the active list, so
            // the newest task is always first.
            task = game.freeTasks;
            game.freeTasks = task.next;
            task.next = game.activeTasks;
            game.activeTasks = task;
            task.setup(kind, owner);
        }

        return task;
    }

    // Fires every active task, which also removes it from the list
    public static void destroyAll() {
        // fire unlinks the head each time, which moves the loop forward; every task fires at once
        // whatever its timer, so all of their effects are applied.
        while(game.activeTasks != null) {
            game.activeTasks.fire();
        }

    }

    public static void updateAll(int elapsedMs) {
        GameTask task = game.activeTasks;

        // iterate over all tasks
        while(task != null) {
            GameTask next = task.next; // we might delete the task if it fires, so cache who will be next
            task.tick(elapsedMs);
            task = next;
        }
    }

    public static GameTask find(Tile owner, int kind) {
        GameTask task = game.activeTasks;
        GameTask result = null;

        // Because create adds at the head, this returns the owner's most recently created task of
        // any kind.
        if(kind < 0) {
            // return first task by owner
            while(task != null && task.owner != owner) {
                task = task.next;
            }

            result = task;
        } else {
            // last task by owner and kind
            while(task != null) {
                if(task.owner == owner && task.kind == kind) {
                    result = task;
                }

                task = task.next;
            }
        }

        return result;
    }

    public void setup(int kind, Tile tile) {
        this.kind = kind;
        this.owner = tile;
        // Stores the owner's current x and height as a rest position; tick adds bounce offsets to
        // y, and fire puts x and height back.
        if(kind == 1) {
            this.x = tile.x;
            this.y = tile.height;
            this.timer = 1100;
        } else if(kind == 2 || kind == 9 || kind == 10 || kind == 13 || kind == 14) {
            if(kind == 2) {
                // nextInt can be negative, so % 100 gives -99..99 and the timer is 901..1099; it
                // must not be zero because the divisions below use it.
                this.timer = 1000 - GameScreen.random.nextInt() % 100;
            } else if(kind == 9 || kind == 10) {
                this.timer = 1000 - GameScreen.random.nextInt() % 100;
            } else if(kind == 13 || kind == 14) {
                this.timer = 1000;
            }

            Vector3 scratch = game.scene.scratch; // scratch vector
            int depth = GameScreen.player.depthOf(tile, game.scene.trackLength);
            // sample writes the projected screen position into scratch and returns a scale where
            // 4096 means 1.0, hence the >> 12 shifts below.
            int imageScale = game.scene.sample(depth, true, scratch); // project tile into scratch
            int startX = scratch.x;
            int startY = scratch.y;
            startX += tile.x * imageScale >> 12;
            startY -= tile.height * imageScale >> 12;
            // Spreads the gap between the projected tile and the getOffset target over the timer.
            // Example: a gap of 89 with a timer of 1000 gives (89 << 8) / 1000 = 22.
            this.x = (startX - this.getOffset('X') << 8) / this.timer; // speed needed to reach the target before the timer ends
            this.y = (startY - this.getOffset('Y') << 8) / this.timer;
        } else if(kind == 6) {
            // tick picks meshNodes[39 + timer / 1000], so 2999 steps through indexes 41, 40 and 39
            // as time runs out.
            this.timer = 2999;
        } else if(kind == 7) {
            // Never expires, so it fires only when tick sees it land or when destroyAll runs; y is
            // the starting fall speed.
            this.timer = Integer.MAX_VALUE;
            this.y = -24;
        } else if(kind == 11) {
            this.timer = 500;
        } else if(kind == 12) {
            this.timer = 750;
        }

    }

    public void fire() {
        if(this.kind == 1) {
            this.owner.x = this.x;
            this.owner.height = this.y;
        } else if(this.kind == 2) {
            int type = this.owner.type.index;
            if(Scene3D.isFruitType(type)) {
                game.fruitCount += 1;
                // The count is capped at 999, and the digit counters stop once it is capped.
                // Example: going from 99 to 100 rolls ones and tens back to 0, raises hundreds,
                // plays a sound and adds a life.
                if(game.fruitCount > 999) {
                    game.fruitCount = 999;
                } else {
                    ++game.fruitOnes;
                    if(game.fruitOnes > 9) {
                        game.fruitOnes -= 10;
                        ++game.fruitTens;
                        if(game.fruitTens > 9) {
                            game.fruitTens -= 10;
                            ++game.fruitHundreds;
                            SoundPlayer.play(5);
                            game.addLife();
                        }
                    }
                }
            } else if(type == 20) {
                ++GameScreen.player.masks;
            } else if(type == 21) {
                game.addLife();
            } else if(type == 27) {
                game.timeValid = true;
            }
        } else {
            Tile lastTile;
            if(this.kind == 6) {
                // A timer at or below zero means the task ran out normally; otherwise it was fired
                // early, and the owner is removed after the tile stacked before it is asked to
                // drop.
                if(this.timer <= 0) {
                    this.owner.collapse(true);
                } else {
                    if(this.owner.hasPrevStacked()) {
                        this.owner.prev.requestDrop();
                    }

                    game.removeObject(this.owner);
                }
            } else if(this.kind == 7) {
                int heightOffset = this.ownerOffset();
                // Remaining distance to the rest height; the stack is moved only when the owner is
                // still above it.
                int shift = this.owner.height - heightOffset;
                if(shift > 0) { // move all previous tiles down
                    for(lastTile = this.owner; lastTile.hasPrevStacked(); lastTile = lastTile.prev) {
                        this.shiftOwner(lastTile, shift);
                    }

                    this.shiftOwner(lastTile, shift);
                }
            } else if(this.kind == 11) {
                if(!GameScreen.player.trySetState(12)) {
                    GameScreen.player.die();
                }
            } else if(this.kind == 12) {
                game.scene.reset();
            }
        }

        // unlink from the active list and return to the free list
        GameTask task = game.activeTasks;
        // If this task is the head, the head moves on; the scan below then unlinks this task
        // wherever it appears later in the list.
        if(task == this) {
            task = game.activeTasks = task.next;
        }

        while(task != null) {
            if(task.next == this) {
                task.next = task.next.next;
            }

            task = task.next;
        }

        // Returning the node to the free list makes it available to create again.
        this.next = game.freeTasks;
        game.freeTasks = this;
    }

    public void tick(int elapsedMs) {
        this.timer -= elapsedMs;
        if(this.timer <= 0) {
            this.fire();
        } else if(this.kind == 1) {
            // Timer values 1..1099 give indexes 9 down to 0, so bounceOffsets needs at least 10
            // entries.
            int i = this.timer / 122; // 1100/9
            this.owner.height = this.y + GameScreen.bounceOffsets[i];
        } else if(this.kind == 6) {
            // Example: a timer of 2500 selects index 41. The sound plays only when the mesh
            // actually changes.
            MeshNode newType = GameScreen.meshNodes[39 + this.timer / 1000];
            if(newType != this.owner.type && newType != null) {
                this.owner.type = newType;
                if(newType != null) {
                    SoundPlayer.play(9);
                }
            }
        } else if(this.kind == 7) {
            // Fall speed grows by elapsed * 1600 >> 14, which is 1 for a 16 ms frame. While the
            // speed is negative, delta is negative and shiftOwner raises the stack: a speed of -23
            // over 16 ms gives -368 >> 10 = -1, a rise of 1.
            this.y += elapsedMs * 1600 >> 14;
            int delta = this.y * elapsedMs >> 10;
            boolean fire = false;
            int offset = this.ownerOffset(); // if there was a tile stacked below, where should we rest atop it?
            // When this step would reach or pass the rest height, delta is clamped so the stack
            // lands exactly on it, and the task fires.
            if(this.owner.height - delta <= offset) {
                fire = true;
                delta = this.owner.height - offset;
            }

            Tile obj;
            // The loop stops at the first tile with nothing stacked before it, so that last tile
            // is shifted after the loop.
            for(obj = this.owner; obj.hasPrevStacked(); obj = obj.prev) {
                this.shiftOwner(obj, delta);
            }

            this.shiftOwner(obj, delta);
            if(fire) {
                this.fire();
            }
        } else if(this.kind == 12) {
            // Scene offsets are randomized on every tick until fire resets the scene after 750 ms.
            game.scene.randomizeOffsets();
        }

    }

    // Screen position the task moves towards, used with either 'X' or 'Y'
    public int getOffset(char charX) {
        int x = 0;
        int y = 0;
        // Owner types with no match leave the target at 0,0; kinds 9 and 13, and kinds 10 and 14,
        // then override the type's target.
        int type = this.owner.type.index;
        if(type == 27) {
            x = 58;
            y = 53;
        } else if(type == 20) {
            x = 76;
            y = 28;
        } else if(type == 21) {
            x = 137;
            y = 24;
        } else if(Scene3D.isFruitType(type)) {
            x = 11;
            y = 25;
        }

        if(this.kind == 9 || this.kind == 13) {
            x = -14;
            y = 156;
        }

        if(this.kind == 10 || this.kind == 14) {
            x = 190;
            y = 156;
        }

        return charX == 'X' ? x : y;
    }

    // Lowers a tile and any boarding task that carries it
    private void shiftOwner(Tile obj, int shiftedLastDrawn) {
        obj.height -= shiftedLastDrawn;
        // Moves the rest height of any kind-1 bounce task along with the tile, so the bounce ends
        // at the tile's new height.
        GameTask task = find(obj, 1);
        if(task != null) {
            task.y -= shiftedLastDrawn;
        }

    }

    // Height at which the owner rests on the tile below it
    private int ownerOffset() {
        int offset = 0;
        // A next tile that is bouncing is measured from its rest y rather than its current height;
        // 16 is added to stack on top, and the result is 0 when there is no such tile.
        if(this.owner.hasSameNext()) {
            GameTask task = find(this.owner.next, 1);
            if(task != null) {
                offset = task.y + 16;
            } else {
                offset = this.owner.next.height + 16;
            }
        }

        return offset;
    }
}
