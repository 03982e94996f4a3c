// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class Texture2D
{
    private Image2D image;

    /**
     * No power-of-two size check, which M3G enforces.
     */
    public Texture2D(Image2D image)
    {
        this.image = image;
    }
}
