// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;

    private Object target;
    private Camera camera;

    public static Graphics3D getInstance()
    {
        if(instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        this.target = target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    /**
     * The transform is ignored, unlike in M3G.
     */
    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
    }

    /** Draws nothing: this stand-in is no renderer. */
    public void render(Node node, Transform transform)
    {
    }
}
