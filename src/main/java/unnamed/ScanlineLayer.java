/*
 * Paints each profiled row as a horizontal span coloured from a 100-entry palette chosen by depth,
 * and paints holes as highlight spans with a shadow where they overlap the hole's first row. init
 * sizes the 208-row profile arrays and the 128-node chains that the base class fills, and release
 * frees them and sets released so update stops rebuilding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Per-scanline backdrop renderer that colours the path from a gradient palette and paints the
 * highlight bands.
 */
public class ScanlineLayer extends BackdropLayer {

    public int[] palette;

    public int scale;

    public ScanlineLayer(Player2 player, int track, int mode, byte[] data) {
        super(player, track, mode, data);
    }

    public void init() {
        centers = new int[208];
        depths = new int[208];
        spreads = new int[208];
        // Depth-to-palette scale: 100 << 12 over half the view length, so a viewLength of 12288
        // gives 409600 / 6144 = 66.
        scale = (100 << 12) / (viewLength >> 1);
        loadPalette();
        pathPoints = allocNodes(128);
        profile = allocNodes(128);
        released = false;
    }

    /** Paints each scanline of the path with an outline and a palette colour picked by depth. */
    public void paintScanlines(Graphics g) {
        int scanline = 0;
        int depth;

        int topDepth = depths[topRow];
        // The depth scale is relative to the horizon row's depth; slice takes bits 3 and 4 of
        // player.phase and shifts colours by 0 to 3 entries over time.
        int scaleFactor = (scale << 12) / topDepth;
        int slice = (player.phase >> 3) & 3;

        for (scanline = topRow; scanline < 208; scanline++) {
            depth = depths[scanline];
            if (depth == Integer.MAX_VALUE) {
                continue;
            }
            int center = centers[scanline];
            // Half-width is the spread times the row's spread, shifted down 13; the span is then
            // clamped to columns 0 to 176.
            int width = (spread * spreads[scanline]) >> 13;
            int left = center - width;
            if (left < 0) {
                left = 0;
            }
            if (left > 176) {
                left = 176;
            }
            int right = center + width;
            if (right < 0) {
                right = 0;
            }
            if (right > 176) {
                right = 176;
            }
            // The outline, an eighth of the half-width, is drawn first in lineColor with the
            // palette span over it, so it shows only at the edges.
            int outline = width >> 3;
            int idx = slice + ((depth * scaleFactor) >> 12);
            // Only the upper end of the index is clamped.
            if (idx >= 100) {
                idx = 99;
            }
            g.setColor(lineColor);
            g.drawLine(left - outline, scanline, right + outline, scanline);
            g.setColor(palette[idx]);
            g.drawLine(left, scanline, right, scanline);
        }
    }

    /** Paints a hole in the road with light/shadow pairs. */
    public void paintHole(Graphics g, BonusTile hole, int nearZ, int farZ) {
        boolean first = false;
        int firstLeft = 0;
        int firstRight = 0;
        int scanline = 0;
        for (scanline = topRow; scanline < 208; scanline++) {
            int depth = depths[scanline];
            // Scanning stops at the first out-of-range row after a row in range, so only the first
            // run of rows within [nearZ, farZ] is painted.
            if (depth < nearZ || depth > farZ) {
                if (first) {
                    break;
                }
                continue;
            }
            int depthFactor = spreads[scanline];
            // Hole width and X offset scale with the row's spread in 12-bit fixed point.
            int width = (hole.width * depthFactor) >> 12;
            int left = centers[scanline] + ((hole.x * depthFactor) >> 12);
            int right = left + width;
            if (!first) {
                first = true;
                firstLeft = left;
                firstRight = right;
            }
            g.setColor(highlightColor);
            g.drawLine(left, scanline, right, scanline);
            g.setColor(shadowColor);
            // The shadow covers the part of this row's span that overlaps the first row's span.
            if (right > firstLeft && left < firstRight) {
                int ol = (firstLeft < left) ? left : firstLeft;
                int or = (firstRight > right) ? right : firstRight;
                g.drawLine(ol, scanline, or, scanline);
            }
        }
    }

    /**
     * Loads the 100-entry RGB gradient palette for the current mode from /res/gradients.dat.
     */
    private void loadPalette() {
        int offset = 0;
        ResourceArchive arc = new ResourceArchive("/res/gradients.dat");
        // Entry index equals mode.
        byte[] data = arc.readEntryAt(mode);
        arc.close();
        palette = new int[100];
        for (int i = 0; i < 100; i++) {
            // Masking with 255 undoes byte sign extension; the entry must hold 300 bytes, three
            // per colour.
            int r = data[offset++] & 255;
            int gg = data[offset++] & 255;
            int b = data[offset++] & 255;
            palette[i] = (r << 16) | (gg << 8) | b;
        }
    }

    public void release() {
        centers = null;
        depths = null;
        spreads = null;
        palette = null;

        tileImage = null;
        overlayImage = null;
        edgeImage = null;

        pathPoints.clearChain();
        pathPoints = null;
        profile.clearChain();
        profile = null;
        // With released set, update skips rebuilding now that the arrays and chains are gone.
        released = true;
        System.gc();
    }
}
