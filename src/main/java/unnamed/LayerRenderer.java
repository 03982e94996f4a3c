package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renderer that can be selected by a code and asked to draw itself.
 */
public interface LayerRenderer {
    public abstract boolean accepts(int width);

    public abstract void select(int height);

    public abstract void draw(Graphics g, int x, int y, int width, int height, int frame, boolean flipTop, int scale);
}
