// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class Image2D
{
    public static final int RGBA = 99;

    private int format;
    private javax.microedition.lcdui.Image image;

    public Image2D(int format, Object image)
    {
        this.format = format;
        // Non-Image objects throw ClassCastException; M3G throws IllegalArgumentException.
        this.image = (javax.microedition.lcdui.Image) image;
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }
}
