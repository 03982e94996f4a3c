package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renderer that can be selected by a code and asked to draw itself.
 */
public interface LayerRenderer {
    /**
     * FrameBuilder implements all three as no-ops, with advance returning false.
     */
    public abstract boolean advance(int millis);

    public abstract void select(int sequence);

    public abstract void draw(Graphics g, int x, int y, int depth, int clipOffset, int scale, boolean drawShadow, int height);
}
