package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

/**
 * The FrameBuilder class renders an image through a perspective camera into a set of
 * differently scaled image frames, so the application doesn't have to handle 3D objects
 * when drawing the scenes.
 */

public class FrameBuilder implements LayerRenderer {
    public static Graphics3D renderer3D;

    /**
     * Prepares the building blocks class for use.
     * 
     * @param g A reference to the application's Graphics3D object, to use to render objects.
     */
    public static void setRenderer(Graphics3D g) {
        renderer3D = g;
    }

    public boolean advance(int millis) {
        return false;
    }

    public void select(int sequence) {
    }

    public void draw(Graphics g, int x, int y, int depth, int clipOffset,
                     int scale,
                     boolean drawShadow, int height) {
    }

    public static int scaleIndex(float value, float scale) {
        // Rounds half up for positive values. For example, 47.3 becomes 47 and 47.5 becomes 48.
        return (int) ((2f * value + scale) / (2f * scale));
    }

    /**
     * Builds a set of frames of an image rendered as a sprite at increasing scales.
     * 
     * @param source The image to render.
     * @param steps The number of scale steps between the near and the far plane.
     * @param selectedSteps The number of frames to build; the last steps of the range are used.
     * @param colorIndex Pixel that supplies the transparent color of each frame: -1 for none, -2 for the first pixel, -4 for the first pixel of the second row, -5 for the first pixel of the last row, -6 for the last pixel, or any other value as a pixel index.
     * @param tint The color the frames are blended towards, or -1 for none.
     * @param solid Replace every non-transparent pixel with a translucent dark gray.
     */
    public static Image[] buildFrames(Image source, int steps, int selectedSteps,
                                      int colorIndex, int tint, boolean solid) {
        final float NEAR_Z = 0.1f;
        final float FAR_Z = 1.0f;
        Image[] images = new Image[selectedSteps];
        Image2D blockImage = new Image2D(Image2D.RGBA, source);
        Image rendered = null;

        int width = blockImage.getWidth();
        int height = blockImage.getHeight();
        final int depth = 0;

        final Camera camera = new Camera();
        camera.setPerspective(90f, 1f, NEAR_Z, FAR_Z);

        Appearance a = new Appearance();
        PolygonMode p = new PolygonMode();
        p.setCulling(PolygonMode.CULL_NONE);
        a.setPolygonMode(p);

        // A scaled sprite drawn 0.5 units in front of a 90-degree camera.
        Sprite3D background = new Sprite3D(true, blockImage, a);

        Graphics3D g = renderer3D;

        Transform transform = new Transform();
        transform.setIdentity();
        transform.postTranslate(0, -depth, -0.5f);

        for (int i = 0; i < selectedSteps - 1; i++) {
            // Uses the last selectedSteps - 1 steps below full scale. For example, steps 10 and
            // selectedSteps 4 give 0.73, 0.82 and 0.91. Full scale, 1.0, is the source itself in
            // images[0].
            float scale = (NEAR_Z + (float) (steps - (selectedSteps) + 1 + i) /
                    (float) steps *
                    (FAR_Z - NEAR_Z));
            int w = scaleIndex(width * scale, 1f);
            int h = scaleIndex(height * scale, 1f);

            rendered = Image.createImage(w, h);

            Graphics offscreen = rendered.getGraphics();
            try {
                // Released in finally so Graphics3D isn't left bound to this frame if rendering
                // throws.
                g.bindTarget(offscreen, false, 0);

                g.setCamera(camera, null);

                g.render(background, transform);
            } finally {
                g.releaseTarget();
            }

            int[] buff = new int[w * h];
            rendered.getRGB(buff, 0, w, 0, 0, w, h);
            int transparent = 0;

            // The key pixel comes from the rendered frame and is compared on RGB only. A positive
            // index must lie inside every frame, and frames shrink with scale.
            switch (colorIndex) {
                case -1:
                    break;

                case -2:
                    transparent = buff[0] & 0x00FFFFFF;
                    break;

                case -4:
                    transparent = buff[w] & 0x00FFFFFF;
                    break;

                case -5:
                    transparent = buff[w * h - w] & 0x00FFFFFF;
                    break;

                case -6:
                    transparent = buff[w * h - 1] & 0x00FFFFFF;
                    break;

                default:
                    transparent = buff[colorIndex] & 0x00FFFFFF;
            }

            if (colorIndex != -1 || (tint != -1) || solid) {
                for (int index = 0; index < buff.length; index++) {
                    if (colorIndex != -1 && (buff[index] & 0x00FFFFFF) == transparent) {
                        buff[index] = 0;
                    }
                    else {
                        if ((tint != -1) || solid) {
                            buff[index] = tintPixel(buff[index], scale, tint, solid);
                        }
                    }
                }
            }

            // Stored in reverse, so the index grows as scale falls; index 0 is the largest.
            images[selectedSteps - 1 - i] = Image.createRGBImage(buff, w, h, true);

            buff = null;
            rendered = null;
            offscreen = null;
        }

        if (solid) {
            width = source.getWidth();
            height = source.getHeight();

            int[] buffer = new int[width * height];
            source.getRGB(buffer, 0, width, 0, 0, width, height);
            // The solid frame always keys on the source's first pixel, whatever colorIndex is.
            int transparent = buffer[0] & 0x00FFFFFF;

            for (int index = 0; index < buffer.length; index++) {
                if ((buffer[index] & 0x00FFFFFF) == transparent) {
                    buffer[index] = 0;
                }
                else {
                    buffer[index] = tintPixel(buffer[index], 0f, tint, solid);
                }
            }

            images[0] = Image.createRGBImage(buffer, width, height, true);
            buffer = null;
        }
        else {
            images[0] = source;
        }

        source = null;
        blockImage = null;
        background = null;
        g = null;
        a = null;
        p = null;

        return images;
    }

    public static int tintPixel(int pixel, float scale, int tint, boolean solid) {
        int r = pixel & 0x00FF0000;
        int gr = pixel & 0x0000FF00;
        int b = pixel & 0x000000FF;

        if (tint != -1) {
            final int r2 = tint & 0x00FF0000;
            final int g2 = tint & 0x0000FF00;
            final int b2 = tint & 0x000000FF;

            final int rd = r2 - r;
            final int gd = g2 - gr;
            final int bd = b2 - b;
            // The pixel is weighted by s and the tint by 1 - s, with s = min(scale + 0.1, 1). So
            // scale 0.73 keeps 83% of the pixel, and scale 0.9 or more keeps it unchanged.
            float s = scale + .1f;

            if (s > 1f) {
                s = 1f;
            }

            // The masks drop low bits that leak from truncation into the channel below.
            r = (int) ((r2) - rd * s) & 0x00FF0000;
            gr = (int) ((g2) - gd * s) & 0x0000FF00;
            b = (int) ((b2) - bd * s) & 0x000000FF;
        }

        // solid ignores the computed color and returns a fixed translucent gray. Otherwise alpha
        // is forced opaque.
        return solid ? 0x55222222 : (0xFF000000 | r | gr | b);
    }
}
