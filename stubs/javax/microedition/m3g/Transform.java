// Plain stand-in for M3G (JSR-184), a 3D renderer that is not rebuilt here: it keeps what the
// game hands it and draws nothing, so crates (3D meshes) are invisible in this build.
package javax.microedition.m3g;

public class Transform
{
    private float[] matrix = new float[16];

    public void setIdentity()
    {
        matrix = new float[16];
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0F;
    }

    public void set(float[] values)
    {
        System.arraycopy(values, 0, matrix, 0, 16);
    }

    /**
     * Matrix unchanged here, unlike M3G's post-multiply.
     */
    public void postRotate(float angle, float ax, float ay, float az)
    {
    }

    public void postTranslate(float tx, float ty, float tz)
    {
    }
}
