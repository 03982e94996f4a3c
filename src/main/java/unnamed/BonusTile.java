package unnamed;

public class BonusTile extends Tile {
    public BonusTile(int x, int y, int mul, int bonus) {
        super(BONUS_KIND, x, 0, y);
        this.points = bonus;
        this.multiplier = mul;
    }

    public static final MeshNode BONUS_KIND = new MeshNode(5);
    public int points;
    public int multiplier;
}
