// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class TriangleStripArray
{
    private int firstIndex;
    private int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths)
    {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }
}
