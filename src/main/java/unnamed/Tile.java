package unnamed;

/**
 * Tiles form a doubly linked list in which tiles with the same y are contiguous. A new tile is
 * linked to itself.
 */
public class Tile {

    /**
     * Argument order is type, x, height, y.
     */
    public Tile(MeshNode newType, int _x, int _h, int _y) {
        x = _x;
        height = _h;
        type = newType;
        y = _y;
        this.next = this;
        prev = this;
    }

    /**
     * Compare this tile to another Tile on the Y Axis.
     * 
     * 
     * @param t
     *            The tile to compare against.
     * @param c
     *            Unused.
     * @return t.y - this.y
     */
    public int compareY(Tile t, int c) {
        return t.y - this.y;
    }

    /**
     * 
     * Unlink this tile from its neighbours.
     */
    public void unlink() {
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
    }

    /**
     * 
     * Clear the links and types along a chain of tiles.
     * 
     */
    public void release() {
        // Also terminates on circular lists, because each visited tile's next is cleared before it
        // could be reached again.
        Tile t = this;

        Tile cur;

        while (t != null) {
            cur = t;
            t = t.next;
            cur.next = null;
            cur.prev = null;
            cur.type = null;
        }
    }

    /**
     * Are this tile and the next tile occupying the same X, Y?
     * 
     * @return true if the next tile is at the same X and Y.
     */
    public boolean hasSameNext() {
        return this.next != null && this.next.y == this.y
                && this.next.x == this.x;
    }

    /**
     * Is the previous tile at the same X, Y and within 32 above this tile's height?
     */
    public boolean hasPrevStacked() {
        return this.prev != null && this.prev.y == this.y
                && this.prev.x == this.x
                && this.prev.height < this.height + 32;
    }

    /**
     * Gets the preceding tile at the same height one step to the left.
     * 
     * @return the tile's preceding neighbor.
     */
    private Tile findPrevNeighbor() {
        Tile neighbor = null;

        // Only scans tiles sharing this y, 16 apart in x. If several match, the last one found is
        // returned.
        for (Tile tile = this.prev; tile != null && tile.y == this.y; tile = tile.prev) {
            if (tile.height != this.height || tile.x != this.x - 16)
                continue;
            neighbor = tile;
        }

        return neighbor;
    }

    /**
     * Gets the following tile at the same height one step to the right.
     * 
     * @return the tile's following neighbor.
     */
    private Tile findNextNeighbor() {
        Tile neighbor = null;

        for (Tile tile = this.next; tile != null && tile.y == this.y; tile = tile.next) {
            if (tile.height != this.height || tile.x != this.x + 16)
                continue;
            neighbor = tile;
        }

        return neighbor;
    }

    /**
     * Collapse this tile, spawning a particle and chaining to stacked and adjacent tiles.
     * 
     * @param audible
     *            whether to play the sound and vibrate
     */
    public void collapse(boolean audible) {
        // type becomes NONE before any recursive collapse, so chains, including circular links,
        // never revisit a tile.
        if (this.type == NONE) {
            return;
        }
        int type = this.type.index;
        Particle particle = Particle.spawn(this.x, this.height + 8, this.y,
                type == 4 ? (byte) 3 : 0);
        if (particle != null) {
            if (!audible) {
                // Chained, silent collapses give the particle a lifetime in 0..1023.
                particle.lifeTimer = Player2.director.random.nextInt() >>> 1 & 1023;
            }
            Player2.director.addEffect(particle);
        }

        if (audible) {
            SoundPlayer.play(10);
            BaseCanvas.vibrate(100, 150);
        }

        Player2.director.removeObject(this);

        if (this.type.category == 2
                && (type == 4 || type == 39 || type == 40 || type == 41 || type == 3)) {
            GameTask.create(12, this);

            if (Player2.director.isNearPlayer(this)) {
                GameTask.create(11, GameScreen.player);

                if (particle != null)
                    particle.lifeTimer = 0;

                // Collapsing near the player zeroes the player's vertical speed and the particle's
                // lifetime.
                GameScreen.player.zSpeed = 0;
            }
            this.type = NONE;

            if (this.hasPrevStacked()) {
                this.prev.collapse(false);
            }
            if (this.hasSameNext()) {
                this.next.collapse(false);
            }

            Tile neighbor = this.findPrevNeighbor();

            if (neighbor != null) {
                neighbor.collapse(false);
            }

            neighbor = this.findNextNeighbor();

            if (neighbor != null) {
                neighbor.collapse(false);
            }
        } else if (this.hasPrevStacked()) {
            this.prev.requestDrop();
        }

    }

    public void requestDrop() {
        // Tiles at height 0 or below never drop.
        if (this.height <= 0)
            return;

        GameTask.create(7, this);
    }

    public Tile prev;
    public Tile next;
    public MeshNode type;
    public int x;
    public int y;
    public int height;
    /**
     * Compared by reference, so only this instance marks a cleared tile.
     */
    public static final MeshNode NONE = new MeshNode(7);
}
