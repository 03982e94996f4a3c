// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class VertexArray
{
    private short[] values;
    private int components;

    /**
     * componentSize ignored; storage is always short.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        values = new short[numVertices * numComponents];
        components = numComponents;
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
    }
}
