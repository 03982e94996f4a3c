package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Backdrop renderer. Loads the per-level path and the per-mode theme resources, builds the
 * per-scanline profile, and paints sky, parallax layers and ground into the play-field region.
 */
public abstract class BackdropLayer {
    protected Player2 player;

    public Image tileImage;

    public Image overlayImage;
    public Image edgeImage;
    protected int level;

    public int mode;
    public int topRow;
    public int topOffset;
    public int offsetX;

    public int[] centers;
    public int[] depths;
    public int[] spreads;

    public int spread;
    public boolean released;

    protected int lastAngle;
    protected Vector3 head;
    protected Vector3 tail;

    public Camera2 table;

    public Vector3 scratch;

    public int tileWidth;

    public int tileHeight;

    public int overlayWidth;

    public int edgeWidth;

    /**
     * Length of the sampled path, set to {@code trailLength << 12} in the ctor.
     */
    public int precision = 12288;

    public int checksum;
    public int segmentCount;

    public int skyColor;
    public int sunColor;
    public int groundColor;
    public int lineColor;

    /** Shadow color of the highlight band. */
    public int shadowColor;

    /** Bright color of the highlight band. */
    public int highlightColor;

    public int accentColor;

    public BackdropLayer(Player2 player, int level, int mode, byte[] data) {
        this.player = player;
        this.level = level;
        this.mode = mode;
        loadImages();
        scratch = new Vector3(0, 0, 0);
        loadSegments(level, data);
        if (this.mode == 2) {
            table.trailLength = 2;
        }
        else if (this.mode == 1) {
            table.trailLength = 4;
        }
        else {
            table.trailLength = 3;
        }
        precision = table.trailLength << 12;

        init();
    }

    public abstract void init();

    /** Paints the path scanline by scanline. */
    public abstract void paintScanlines(Graphics g);

    /** Paints the bonus highlight bands with light/shadow pairs. */
    public abstract void paintHighlights(Graphics g, BonusTile bonus, int nearZ, int farZ);

    public abstract void release();

    /** Paints background */
    public void paint(Graphics g) {
        int startY = topRow;

        g.setColor(skyColor);
        g.fillRect(0, 0, 176, startY);

        int iTrailX = (table.player.pitch << 12) * tileWidth / 360;
        if (this.mode == 2) {
            offsetX = -(player.posX >> 15);
        }
        else {
            offsetX = iTrailX >> 12;
        }

        /* Parallax overlay, wrapped horizontally */
        if (overlayImage != null) {
            int prlX = (table.player.pitch << 12) * overlayWidth / 360 >> 12;
            int prlY = startY - 30;
            if (prlX > 176) {
                prlX -= overlayWidth;
            }
            else if (prlX < -overlayWidth) {
                prlX += overlayWidth;
            }

            g.drawImage(overlayImage, prlX, prlY, Graphics.BOTTOM | Graphics.LEFT);
            if (prlX > 0) {
                g.drawImage(overlayImage, prlX - overlayWidth, prlY,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            if (prlX < -(overlayWidth - 176)) {
                g.drawImage(overlayImage, prlX + overlayWidth, prlY,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (this.mode != 2) {
            if (tileImage != null) {
                while (offsetX > 0) {
                    offsetX -= tileWidth;
                }
                while (offsetX < -tileWidth) {
                    offsetX += tileWidth;
                }

                for (int i = offsetX; i < 176; i += tileWidth) {
                    g.drawImage(tileImage, i, startY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }

        if (topRow < startY) {
            startY = topRow;
        }

        if (edgeImage != null) {
            int iFactor = (table.player.pitch << 12) * edgeWidth / 360 >> 12;

            while (iFactor > 0) {
                iFactor -= this.edgeWidth;
            }
            while (iFactor < -this.edgeWidth) {
                iFactor += this.edgeWidth;
            }

            g.drawImage(edgeImage, iFactor, startY, Graphics.BOTTOM | Graphics.LEFT);
            while (iFactor > 0) {
                iFactor -= this.edgeWidth;
                g.drawImage(edgeImage, iFactor, startY, Graphics.BOTTOM | Graphics.LEFT);
            }

            while (iFactor < -(this.edgeWidth - 176)) {
                iFactor += this.edgeWidth;
                g.drawImage(edgeImage, iFactor, startY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        lastAngle = table.player.pitch;

        g.setColor(groundColor);
        g.fillRect(0, startY, 176, 208 - startY);

        paintScanlines(g);
    }

    /**
     * Post-pass that runs after {@link #paint}; draws nothing.
     */
    public void paintOverlay(Graphics g) {
    }

    /** Rebuilds the per-scanline center / depth / spread profile from the underlying track path. */
    protected void buildProfile() {
        if (depths == null) {
            return;
        }

        Vector3 pNext = head;
        Vector3 pNext2 = tail;

        topRow = 207;
        topOffset = 0;
        for (int i = 0; i < 208; i++) {
            depths[i] = Integer.MAX_VALUE;
        }

        int oldSize = Integer.MIN_VALUE;
        int sincez = Integer.MIN_VALUE;
        int sincey = Integer.MIN_VALUE;
        int sincex = Integer.MIN_VALUE;
        int depthStep;
        int minStep;
        for (int count = 0; count < precision; count += depthStep > minStep ? depthStep : minStep) {
            Vector3 pTrack = table.sampleAt(count);
            pNext.copyFrom(pTrack);

            if (pNext.next == null) {
                pNext.next = new Vector3();
                pNext2.next = new Vector3();
            }
            pNext = pNext.next;

            int sizeFactor = normalize(pTrack);
            int ctX = pTrack.x;
            int ctY = pTrack.y;
            int ctDi = pTrack.z;

            pNext2.x = (ctX & 0x0000FFFF) | (ctY << 16);
            pNext2.y = sizeFactor;
            pNext2.z = count;
            pNext2 = pNext2.next;

            int deltaY = sincey - ctY;

            if ((deltaY > 0) && (ctY < 208) && (ctY >= 0) && (ctDi >= sincez)) {
                if (ctY < topRow) {
                    topRow = ctY;
                    topOffset = count;
                }

                if (sincey == Integer.MIN_VALUE) {
                    sincex = ctX;
                    sincez = ctDi;
                    oldSize = sizeFactor;
                }

                int deltaX = ((sincex - ctX) << 12) / deltaY;
                int deltaZ = ((sincez - ctDi) << 12) / deltaY;
                int sizeDi = ((oldSize - sizeFactor) << 12) / deltaY;

                if (208 - ctY < deltaY) {
                    deltaY = 208 - ctY;
                }

                int frac = ctY + deltaY;
                int sizeSum = deltaY * sizeDi;
                int xSum = deltaY * deltaX;
                int zSum = deltaY * deltaZ;

                // Fill the rows between this point and the previous one, bottom up
                while ((frac > 1) && (deltaY-- > 0)) {
                    frac--;
                    sizeSum -= sizeDi;
                    xSum -= deltaX;
                    zSum -= deltaZ;

                    if (depths[frac] == Integer.MAX_VALUE) {
                        spreads[frac] = sizeFactor + (sizeSum >> 12);
                        centers[frac] = ctX + (xSum >> 12);
                        depths[frac] = ctDi + (zSum >> 12);
                    }
                }
            }

            sincex = ctX;
            sincey = ctY;
            sincez = ctDi;
            oldSize = sizeFactor;

            if (sincey > 208) {
                sincey = 208;
            }

            depthStep = ctDi;
            minStep = 16;
        }
        pNext2.z = Integer.MAX_VALUE;
    }

    public void update() {
        if (released) {
            return;
        }
        table.updateTrail();
        buildProfile();
    }

    /**
     * Reads the path points of the given level out of {@code data} and builds the path
     * {@link #table} from them.
     */
    public void loadSegments(int level, byte[] data) {
        DataInputStream dis = null;

        int seg_ptr = -1;

        switch (level) {
            case 0:
                seg_ptr = 0;
                break;
            case 1:
                seg_ptr = 351;
                break;
            case 2:
                seg_ptr = 747;
                break;
            case 3:
                seg_ptr = 1143;
                break;
            case 4:
                seg_ptr = 1546;
                break;
            case 5:
                seg_ptr = 1942;
                break;
            case 6:
                seg_ptr = 2338;
                break;
            case 7:
                seg_ptr = 2734;
                break;
            case 8:
                seg_ptr = 3130;
                break;
            case 9:
                seg_ptr = 3526;
                break;
        }

        try {
            dis = new DataInputStream(new ByteArrayInputStream(data, seg_ptr, 2));
            short total_bytes = dis.readShort();
            segmentCount = total_bytes / 3;
            dis.close();

            table = new Camera2(player, 0x0102);

            dis = new DataInputStream(new ByteArrayInputStream(data, seg_ptr + 2, total_bytes << 1));

            short x, y, z;
            dis.readShort();

            for (int i = 0; i < segmentCount; i++) {
                x = dis.readShort();
                y = dis.readShort();
                z = dis.readShort();

                table.addPoint(x, y, z, false);
            }
            dis.close();

            checksum = table.closeLoop();
        }
        catch (IOException e) {
            /* Ignore */
        }
    }

    /**
     * Loads the per-theme colors and the tile and bottom-edge images from /res/backdrops.dat.
     */
    public void loadImages() {
        ResourceArchive reader = new ResourceArchive("/res/backdrops.dat");

        if (mode == 0) {
            skyColor = 0x9764EA;
            lineColor = 0x81773B;
            groundColor = 0x4D702E;
            accentColor = 0x456529;
            shadowColor = 0x111111;
            highlightColor = 0x555555;

            tileImage = Image.createImage(reader.readEntryAt(0), 0,
                    reader.buffer.length);
            tileHeight = tileImage.getHeight();
            tileWidth = tileImage.getWidth();

            edgeImage = Image.createImage(reader.readEntryAt(1), 0,
                    reader.buffer.length);
            edgeWidth = edgeImage.getWidth();
        }
        else if (mode == 1) {
            skyColor = 0x9CDBFF;
            sunColor = 0xE6FFFF;
            groundColor = 0xDDF6F6;
            lineColor = 0xD1E9E9;
            shadowColor = 0x7D9DA1;
            highlightColor = 0xA9DBE2;

            tileImage = Image.createImage(reader.readEntryAt(2), 0,
                    reader.buffer.length);
            tileHeight = tileImage.getHeight();
            tileWidth = tileImage.getWidth();
        }
        else {
            skyColor = 0x000000;
            groundColor = 0x000000;
            lineColor = 0x003860;
            accentColor = 0x72BC;
            shadowColor = 0x111111;
            highlightColor = 0x555555;
        }

        reader.close();
        reader = null;
    }

    /**
     * Projects a 3D point of the path onto the play field, centered at (88, 208).
     * 
     * @param pTrack The loc to be normalized
     * @return Scale factor of the point
     */
    public int normalize(Vector3 pTrack) {
        if (pTrack.z == 0) {
            pTrack.z = 1;
        }

        int factor = (258 << 12) / pTrack.z;

        pTrack.x = ((factor * pTrack.x) >> 12) + 88;
        pTrack.y = ((factor * pTrack.y) >> 12) + 208;
        return factor;
    }

    /**
     * Chooses a random tunnel X and Y offset.
     */
    public void randomizeOffsets() {
        int val = GameScreen.random.nextInt();
        table.offsetX = val & 7;
        table.offsetY = (val & 240) >> 4;
        if (((val >> 9) & 1) == 1) {
            table.offsetX = -table.offsetX;
        }
        if (((val >> 10) & 1) == 1) {
            table.offsetY = -table.offsetY;
        }
    }

    /**
     * Resets the tunnel's X and Y offsets to zero.
     */
    public void reset() {
        this.table.offsetY = 0;
        this.table.offsetX = 0;
    }

    /** Allocates a chain of {@code count} fresh Vector3 nodes. */
    protected Vector3 allocNodes(int count) {
        Vector3 result = new Vector3();
        Vector3 s = result;

        for (int i = 1; i < count; i++, s = s.next) {
            s.next = new Vector3();
        }

        return result;
    }

    /** Linear-interpolation helper used by {@link #sample}. */
    private int lerp(int t, int span, int a, int b) {
        if (t == 0) {
            return a;
        }
        return a + (((t * ((b - a << 12) / span)) >> 12));
    }

    /**
     * Interpolates the point at {@code positionZ} on this level's path into {@code out}. With
     * {@code doloc} the projected position is used and the interpolated scale factor is returned,
     * otherwise the path position is used and 1 is returned. Positions outside the path fall back
     * to its first or last point; without {@code doloc} -1 is returned then.
     */
    public int sample(int positionZ, boolean doloc, Vector3 out) {
        boolean keep_looking = true;
        int loc_seg_diff = -1;
        Vector3 curtrail = head;
        Vector3 p2 = tail;

        while ((keep_looking) && (p2.z != Integer.MAX_VALUE)) {
            if ((positionZ >= p2.z) && (positionZ < p2.next.z)) {
                int segLen = p2.next.z - p2.z;
                int t = positionZ - p2.z;
                if (doloc) {
                    short x0 = (short) (p2.x & 0x0000FFFF);
                    short y0 = (short) ((p2.x >> 16) & 0x0000FFFF);
                    int z0 = p2.y;

                    short x1, y1;

                    p2 = p2.next;
                    x1 = (short) (p2.x & 0x0000FFFF);
                    y1 = (short) ((p2.x >> 16) & 0x0000FFFF);
                    int z1 = p2.y;

                    out.x = lerp(t, segLen, x0, x1);
                    out.y = lerp(t, segLen, y0, y1);
                    out.z = lerp(t, segLen, curtrail.z, curtrail.next.z);

                    loc_seg_diff = lerp(t, segLen, z0, z1);
                }
                else {
                    out.x = lerp(t, segLen, curtrail.x, curtrail.next.x);
                    out.y = lerp(t, segLen, curtrail.y, curtrail.next.y);
                    out.z = lerp(t, segLen, curtrail.z, curtrail.next.z);

                    loc_seg_diff = 1;
                }
                keep_looking = false;
            }

            curtrail = curtrail.next;
            p2 = p2.next;
        }

        if (loc_seg_diff == -1) {
            curtrail = head;
            p2 = tail;

            if (positionZ > p2.z) {
                while (p2.next.z != Integer.MAX_VALUE) {
                    curtrail = curtrail.next;
                    p2 = p2.next;
                }
            }

            out.copyFrom(curtrail);

            if (doloc) {
                out.x = (short) (p2.x & 0x0000FFFF);
                out.y = (short) ((p2.x >> 16) & 0x0000FFFF);
                loc_seg_diff = p2.y;
            }
        }

        return loc_seg_diff;
    }
}
