// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class Appearance
{
    private Texture2D texture;
    private PolygonMode polygonMode;

    /**
     * index is ignored; M3G keeps a texture per unit.
     */
    public void setTexture(int index, Texture2D texture)
    {
        this.texture = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }
}
