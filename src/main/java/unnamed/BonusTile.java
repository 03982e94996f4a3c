/*
 * A Tile of kind BONUS_KIND placed at height 0 that also records a width and length.
 */
package unnamed;

public class BonusTile extends Tile {
    public BonusTile(int x, int y, int width, int length) {
        super(BONUS_KIND, x, 0, y);
        this.length = length;
        this.width = width;
    }

    public static final MeshNode BONUS_KIND = new MeshNode(5);
    public int length;
    public int width;
}
