// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class VertexBuffer
{
    private VertexArray positions;
    private VertexArray texCoords;

    /**
     * scale and bias ignored, unlike M3G.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords = texCoords;
    }
}
