// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class Camera
{
    private Transform transform;
    private Transform projection;

    public void setTransform(Transform transform)
    {
        this.transform = transform;
    }

    public void setGeneric(Transform projection)
    {
        this.projection = projection;
    }

    /**
     * Ignored here; M3G sets a perspective projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
    }
}
