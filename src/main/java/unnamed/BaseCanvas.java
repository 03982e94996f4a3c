/*
 * Full-screen canvas base that keeps the MIDlet's Display in a static field, so the static helpers
 * can vibrate and draw without an instance. A subclass must be constructed before vibrate is
 * called, because display is null until then. Transform 0 draws through plain Graphics, any other
 * transform through Nokia DirectGraphics, and createStage returns a ScanlineLayer.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends FullCanvas
{

    private MIDlet midlet;
    public static boolean vibrationEnabled = true;
    private static Display display;
    public static DirectGraphics directGraphics;

    public BaseCanvas(MIDlet midlet)
    {
        setFullScreenMode(true);
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
    }

    public static void vibrate(int pattern, int duration)
    {
        if(vibrationEnabled)
            display.vibrate(duration);
    }

    
    public static void drawImageTransformed(Graphics g, Image img, int x, int y, int anchor, int transform)
    {
        if(transform == 0)
            g.drawImage(img, x, y, anchor);
        else
        {
            // The wrapper is fetched from the given Graphics on each call, so it targets the
            // context currently being drawn to.
            directGraphics = DirectUtils.getDirectGraphics(g);
            directGraphics.drawImage(img, x, y, anchor, transform);
        }
    }
    
    public static BackdropLayer createStage(Player2 player, int index, int flags, byte[] data)
    {
        return new ScanlineLayer(player, index, flags, data);
    }

}
