// Stand-in for the Nokia UI API (not served by any registry): a small working replacement,
// written from the game's calls. A full-screen Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand still works here; Nokia's FullCanvas throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
