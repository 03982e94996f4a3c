/*
 * Integer 3-vector, also a singly linked node through next, with fixed-point square root and
 * normalization.
 */
package unnamed;

public class Vector3 {

    public Vector3() {
        z = 0;
        y = 0;
        x = 0;
    }

    public Vector3(int _x, int _y, int _z) {
        x = _x;
        y = _y;
        z = _z;
    }

    public void copyFrom(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    /**
     * Bitwise integer square root; large values are divided by 4 per step and the root doubled
     * back. Example: 1,000,000 → 62500, root 250, times 4 gives 1000.
     */
    public static final int sqrt(long val) {
        int scale = 0;
        int result = 0;
        int bit = 1 << 15;
        int tmpBit = 15;

        while (val >= 65536) {
            val >>= 2;
            scale++;
        }

        do {
            int newRes = (result << 1) + bit;
            int shifted = newRes << tmpBit--;

            if (val >= shifted) {
                result += bit;
                val -= shifted;
            }

            bit >>= 1;

        } while (bit != 0);

        return result * (1 << scale);
    }

    /**
     * Scales to length about 32768 (1.0 in Q15) using the top bits' length; a zero length leaves
     * it unchanged.
     */
    public void normalize() {
        long _x = x >> 15;
        long _y = y >> 15;
        long _z = z >> 15;
        int len = sqrt(_x * _x + _y * _y + _z * _z);
        if (len < 1) {
            return;
        }

        x = (int) (x / len);
        y = (int) (y / len);
        z = (int) (z / len);
    }

    public void clearChain() {
        Vector3 next, cur;
        cur = this;
        while (cur != null) {
            next = cur;
            cur = cur.next;
            next.next = null;
        }
    }

    public Vector3 next;

    public int x;
    public int y;
    public int z;

}
