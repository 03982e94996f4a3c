package unnamed;

import javax.microedition.m3g.Mesh;

/**
 * Object type shared by tiles: what kind of object it is, its index and
 * mesh, and the type it turns into.
 */
public class MeshNode {

    /**
     * Index stays 0 and next stays null, so a type made this way turns into no other.
     */
    public MeshNode(int category) {
        this.category = category;
    }

    public MeshNode(int category, int index) {
        this.category = category;
        this.index = index;
    }

    // 0 scenery, 1 player, 2 crate, 3 enemy, 4 item, 5 bonus strip, 6 particle, 7 none
    public int category;
    // index in GameScreen.meshNodes, or the scenery image index
    public int index;
    // scenery drawn mirrored
    public boolean mirrored;
    public Mesh mesh;
    // the type the object turns into, or null
    public MeshNode next;
}
