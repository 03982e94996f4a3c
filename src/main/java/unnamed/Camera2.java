/*
 * Builds a closed spline track from control points and derives a camera frame from it. addPoint
 * fills two linked lists of equal length, world-space track nodes and a view-space copy, and
 * closeLoop joins both into rings and sets the shared period. update samples the target and
 * direction at player.trackPosition, updateTrail rotates nearby track nodes into view space, and
 * sampleAt interpolates those view nodes. Track positions are 12-bit fixed point: high bits pick a
 * node, low 12 bits the fraction.
 */
package unnamed;

public class Camera2 {

    public Camera2(Player2 player, int height) {
        this.player = player;
        this.height = height;
        sinTable = GameScreen.readResource("/res/m");

        up = new Vector3();
        right = new Vector3();
        dir = new Vector3();
        scratch = new Vector3();
    }

    /**
     * Coordinates are multiplied by 10 and y is negated, and the same point goes into both lists
     * so node i of each list pairs up. head prepends; otherwise both lists are walked together to
     * their tails. Must precede closeLoop.
     */
    public Vector3 addPoint(int origX, int origY, int origZ, boolean head) {
        origX *= 10;
        origY *= 10;
        origZ *= 10;

        Vector3 v = new Vector3(origX, -origY, origZ);

        Vector3 cur;
        Vector3 viewPoint = new Vector3(origX, -origY, origZ);

        if (this.trackPoints == null) {
            this.trackPoints = v;
            viewPoints = viewPoint;
        } else if (head) {
            v.next = this.trackPoints;
            this.trackPoints = v;

            viewPoint.next = viewPoints;
            viewPoints = viewPoint;
        } else {
            cur = this.trackPoints;
            Vector3 viewCur = viewPoints;
            while (cur.next != null) {
                cur = cur.next;
                viewCur = viewCur.next;
            }

            cur.next = v;
            viewCur.next = viewPoint;
        }

        return v;
    }

    // Catmull-Rom interpolation between cur.next and cur.next.next; t is 12-bit fixed point.
    public static final void interpolateSegment(int t, Vector3 cur, Vector3 dest) {
        Vector3 p1 = cur.next;
        Vector3 p2 = p1.next;
        Vector3 p3 = p2.next;

        int x0 = cur.x;
        int x1 = p1.x;
        int x2 = p2.x;
        int aX = -(x0 + 1 >> 1);
        int bX = x2 + 1 >> 1;
        int cX = x1 + p3.x + 1 >> 1;
        // Needs cur plus three following nodes. Cubic in Horner form, each multiply rounded by
        // +2048 >> 12; t = 0 gives exactly p1 and t = 4096 gives about p2.
        dest.x = ((((((aX + x1 - x2 - bX + cX) * t + 2048 >> 12) + x0 + (x2 - x1 << 1) - cX) * t + 2048 >> 12)
                + (aX + bX)) * t + 2048 >> 12) + x1;

        int y0 = cur.y;
        int y1 = p1.y;
        int y2 = p2.y;
        int aY = -(y0 + 1 >> 1);
        int bY = y2 + 1 >> 1;
        int cY = y1 + p3.y + 1 >> 1;
        dest.y = ((((((aY + y1 - y2 - bY + cY) * t + 2048 >> 12) + y0 + (y2 - y1 << 1) - cY) * t + 2048 >> 12)
                + (aY + bY)) * t + 2048 >> 12) + y1;

        int z0 = cur.z;
        int z1 = p1.z;
        int z2 = p2.z;
        int aZ = -(z0 + 1 >> 1);
        int bZ = z2 + 1 >> 1;
        int cZ = z1 + p3.z + 1 >> 1;
        dest.z = ((((((aZ + z1 - z2 - bZ + cZ) * t + 2048 >> 12) + z0 + (z2 - z1 << 1) - cZ) * t + 2048 >> 12)
                + (aZ + bZ)) * t + 2048 >> 12) + z1;
    }

    public static final void interpolateAt(int offset, Vector3 cur, Vector3 dest) {
        // Example: offset 9000 gives segment 2 (8192), so cur advances two nodes and the fraction
        // is 808.
        int segment = offset >> 12;
        for (int i = segment - 1; i >= 0; i--) {
            cur = cur.next;
        }
        offset -= segment << 12;
        interpolateSegment(offset, cur, dest);
    }

    // Tangent (derivative) of the Catmull-Rom segment at t.
    public static final void interpolateTangent(int t, Vector3 cur, Vector3 dest) {
        Vector3 prev;
        int b0, b1, b2, b3;
        // Derivative weights of the Catmull-Rom basis in units of 4096: b0 = (4t − 3t² − 1)/2, b1
        // = (9t² − 10t)/2, b2 = (1 + 8t − 9t²)/2, b3 = (3t² − 2t)/2.
        int t2 = t * t >> 12;
        int t3 = (t2 << 1) + t2;
        int t4 = (t2 << 3) + t2;
        int t8 = t << 3;
        int t2x2 = t << 1;

        b0 = (t << 2) - t3 - 4096 + 1 >> 1;
        b1 = (t4 - t8) - t2x2 + 1 >> 1;
        b2 = 4096 - (t4 - t8) + 1 >> 1;
        b3 = t3 - t2x2 + 1 >> 1;
        prev = cur.next;

        // The sum is not rescaled and is shifted left by 3, so only its direction counts; update
        // normalizes it.
        dest.x = b0 * cur.x + b1 * prev.x + b2 * prev.next.x + b3
                * prev.next.next.x << 3;

        dest.y = b0 * cur.y + b1 * prev.y + b2 * prev.next.y + b3
                * prev.next.next.y << 3;

        dest.z = b0 * cur.z + b1 * prev.z + b2 * prev.next.z + b3
                * prev.next.next.z << 3;
    }

    public static final void interpolateTangentAt(int offset, Vector3 cur, Vector3 dest) {
        int segment = offset >> 12;

        for (int i = segment - 1; i >= 0; i--) {
            cur = cur.next;
        }

        offset -= segment << 12;
        interpolateTangent(offset, cur, dest);
    }

    /**
     * Offset is relative to the player; a negative sum gets period added, and larger values just
     * keep walking the ring. The result is the shared scratch vector, overwritten by the next
     * call.
     */
    public final Vector3 sampleAt(int offset) {
        Vector3 cur = this.viewPoints;
        offset += this.player.trackPosition;

        if (offset < 0) {
            offset += period;
        }

        int segment = offset >> 12;
        for (int i = segment - 1; i >= 0; i--) {
            cur = cur.next;
        }
        offset -= segment << 12;

        interpolateSegment(offset, cur, this.scratch);
        return this.scratch;
    }

    public int getYaw() {
         return yaw;
    }

    /**
     * Counts nodes, links each list's tail to its head and sets period; e.g. 6 points give period
     * 24576. Then direction and the player's view angle are initialised at the current track
     * position.
     */
    public int closeLoop() {
        Vector3 cur = this.trackPoints;
        Vector3 viewCur = viewPoints;
        this.segments = 1;
        while (cur.next != null) {
            cur = cur.next;
            viewCur = viewCur.next;
            this.segments++;
        }
        cur.next = this.trackPoints;
        viewCur.next = viewPoints;
        this.period = this.segments << 12;

        update();
        player.viewAngle = atan2Degrees(dir.x, dir.z);

        return period;
    }

    /**
     * Uses atan(z) ≈ z / (1 + 0.28 z²) on the smaller-over-larger ratio in 8-bit fixed point
     * (72/256 ≈ 0.28), converts with 804 ≈ 256·π to degrees, then offsets by quadrant. Examples:
     * (1, 1) gives 314, (1, 0) gives 270, (−1, 0) gives 90.
     */
    public static final int atan2Degrees(int x, int y) {
        int res, tmp;
        int modX, modY;
        int ang = 360;

        if (x < 0) {
            modX = -x;
            ang = 0;
        } else {
            modX = x;
        }

        if (y < 0) {
            modY = -y;
            ang = ang == 0 ? 180 : -180;
        } else {
            modY = y;
        }

        if (modY > modX) {
            tmp = (modX << 8) / (modY == 0 ? 1 : modY);
            res = (tmp << 8) / (256 + (72 * ((tmp * tmp) >> 8) >> 8));
            ang -= res * 180 / 804;
        } else {
            tmp = (modY << 8) / (modX == 0 ? 1 : modX);
            res = (tmp << 8) / (256 + (72 * ((tmp * tmp) >> 8) >> 8));
            ang -= (90 - res * 180 / 804);
        }

        return ang < 0 ? -ang : ang;
    }

    /**
     * Both target and dir come from the world-space ring; after normalize dir has length about
     * 32768.
     */
    public void update() {
        interpolateAt(player.trackPosition, this.trackPoints, player.target);
        interpolateTangentAt(this.player.trackPosition, this.trackPoints, this.dir);
        dir.normalize();

        // horizontal perpendicular of the direction, and up derived from it
        this.right.x = dir.z;
        this.right.z = -dir.x;
        // up.x and up.z are the x and z of dir × right; up.y is not written here.
        this.up.x = dir.y * right.z >> 15;
        this.up.z = -(dir.y * right.x) >> 15;
        this.yaw = atan2Degrees(this.dir.x, this.dir.z);
    }

    /**
     * followXMode 2 centres on the target alone, modes 1 and 0 keep cameraX scaled down by 2^16 or
     * 2^15; followYMode 0 keeps offsetY as set from outside.
     */
    public void updateTrail() {
        int offX;
        if (this.followXMode == 2) {
            offX = -this.player.target.x;
        } else if (this.followXMode == 1) {
            offX = -(this.player.target.x - (this.player.cameraX >> 16));
        } else {
            offX = -(this.player.target.x - (this.player.cameraX >> 15));
        }

        if (this.followYMode == 2) {
            this.offsetY = -(this.player.cameraY >> 15);
        } else if (this.followYMode == 1) {
            this.offsetY = -(this.player.cameraY >> 17);
        }

        offX += this.offsetX;
        int offY = -this.player.target.y + this.offsetY;
        int offZ = -this.player.target.z + this.offsetZ;

        // sin and cos are Q15 and recomputed only when viewAngle changes.
        if (this.player.viewAngle != this.cachedAngle) {
            this.sin = sine(this.player.viewAngle);
            this.cos = sine(this.player.viewAngle + 90);
            this.cachedAngle = this.player.viewAngle;
        }

        // rotate around the vertical axis, then cameraY by 30 degrees (28378 = cos 30, 16384 = sin 30)
        int tx = (this.cos * offX + this.sin * offZ) >> 15;
        int tz = (-this.sin * offX + this.cos * offZ) >> 15;
        int ty = (28378 * offY - 16384 * tz) >> 15;
        int baseZ = ((16384 * offY + 28378 * tz) >> 15) + this.height;

        // yx, yz, zx, zz are the tilted rows of the same yaw-then-30° rotation, so each node is
        // transformed like the offset; as the map is linear, adding (tx, ty, baseZ) equals
        // rotating node plus offset, with height added along view z.
        int yx = -16384 * -this.sin >> 15;
        int yz = -16384 * this.cos >> 15;
        int zx = 28378 * -this.sin >> 15;
        int zz = 28378 * this.cos >> 15;

        Vector3 src = this.trackPoints;
        Vector3 dst = this.viewPoints;

        for (int i = (this.player.trackPosition >> 12) - 1; i >= 0; i--) {
            src = src.next;
            dst = dst.next;
        }

        // Only trailLength + 4 nodes from the player's segment onward are rewritten; other view
        // nodes keep their last values.
        int remaining = this.trailLength + 4;

        while (remaining-- != 0) {
            int x = src.x;
            int y = src.y;
            int z = src.z;

            dst.x = (this.cos * x + this.sin * z >> 15) + tx;
            dst.y = (yx * x + 28378 * y + yz * z >> 15) + ty;
            dst.z = (zx * x + 16384 * y + zz * z >> 15) + baseZ;

            dst = dst.next;
            src = src.next;
        }
    }

    /**
     * Returns sin(deg) in Q15 for any integer degree: reduced to 0–359, folded into 0–90 with a
     * sign, then read as a big-endian 16-bit entry at two bytes per degree; 90 is special-cased as
     * 32768. Example: 210 becomes −sin 30.
     */
    public final int sine(int deg) {
        boolean neg = false;
        while (deg < 0) {
            deg += 360;
        }
        while (deg >= 360) {
            deg -= 360;
        }
        if (deg >= 180) {
            deg -= 180;
            neg = true;
        }
        if (deg > 90) {
            deg = 180 - deg;
        }

        int i = (deg == 90) ? 32768 : ((this.sinTable[deg << 1] << 8) + (this.sinTable[(deg << 1) + 1] & 0xFF));
        return neg ? -i : i;
    }

    public Player2 player;

    private int height;
    public Vector3 up;
    public Vector3 right;
    public Vector3 dir;
    private Vector3 scratch;
    public static int period;
    private int segments;
    private Vector3 trackPoints;
    private Vector3 viewPoints;
    public int cachedAngle = -1;
    public int sin;
    public int cos;
    public int cachedYaw = -1;
    public int yaw;
    private byte[] sinTable;
    public int offsetX = 0;
    public int offsetY = 0;
    public int offsetZ = 0;
    public int followXMode = 1;
    public int followYMode = 0;
    public int trailLength = 3;
}
