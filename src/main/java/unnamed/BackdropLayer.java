/*
 * Draws a pseudo-3D track backdrop on a field 176 pixels wide and 208 rows high. The constructor
 * loads theme colours and images for the mode, reads the level's path points into a Camera2, sets
 * the sampled path length and then calls the subclass init. Each update advances the camera trail
 * and rebuilds a per-row profile: it samples the path, projects each sample and interpolates
 * centre, depth and spread into every row the sample spans. paint fills the sky, draws the tile,
 * overlay and edge images wrapped at offsets taken from the view angle, fills the ground and hands
 * the rows to paintScanlines. sample reads points back from the two node chains that buildProfile
 * fills.
 */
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
    /**
     * Highest screen row the projected path reaches, from 0 to 207; paint treats it as the
     * horizon, with sky above it and ground below.
     */
    public int topRow;
    /**
     * Path distance of the sample that set topRow, or 0 when no sample lowered it.
     */
    public int topOffset;
    public int offsetX;

    /**
     * Per-row profile of 208 entries each; depths holds Integer.MAX_VALUE for rows no sample
     * covered, and centers and spreads mean something only where depths is set.
     */
    public int[] centers;
    public int[] depths;
    public int[] spreads;

    public int spread;
    /**
     * Set by release once the buffers are gone; update then does nothing.
     */
    public boolean released;

    protected int lastAngle;
    /**
     * Chain of unprojected path samples; buildProfile keeps it the same length as profile and
     * advances both chains together.
     */
    protected Vector3 pathPoints;
    /**
     * Chain parallel to pathPoints: x packs projected X in the low 16 bits and projected Y in the
     * high 16, y is the scale factor and z the path distance; the node after the last sample has z
     * set to Integer.MAX_VALUE as an end marker.
     */
    protected Vector3 profile;

    public Camera2 camera;

    public Vector3 scratch;

    public int tileWidth;

    public int tileHeight;

    public int overlayWidth;

    public int edgeWidth;

    /**
     * Length of the sampled path, set to {@code trailLength << 12} in the ctor.
     */
    public int viewLength = 12288;

    public int trackLength;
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
        // Mode picks how many trail units are sampled; viewLength is that count in 12-bit fixed
        // point, so mode 1 gives 4 << 12 = 16384.
        if (this.mode == 2) {
            camera.trailLength = 2;
        }
        else if (this.mode == 1) {
            camera.trailLength = 4;
        }
        else {
            camera.trailLength = 3;
        }
        viewLength = camera.trailLength << 12;

        // init runs last because subclasses derive values from viewLength, as ScanlineLayer does
        // for its depth scale.
        init();
    }

    public abstract void init();

    /** Paints the path scanline by scanline. */
    public abstract void paintScanlines(Graphics g);

    /** Paints a hole in the road with light/shadow pairs. */
    public abstract void paintHole(Graphics g, BonusTile hole, int nearZ, int farZ);

    public abstract void release();

    /** Paints background */
    public void paint(Graphics g) {
        int startY = topRow;

        g.setColor(skyColor);
        g.fillRect(0, 0, 176, startY);

        // Maps the view angle in degrees onto one tile width in 12-bit fixed point; with viewAngle
        // 90 and a 176-pixel tile, (90 << 12) * 176 / 360 = 180224, which shifts down to 44
        // pixels.
        int skyX = (camera.player.viewAngle << 12) * tileWidth / 360;
        // Mode 2 scrolls by the player's X position instead of the angle.
        if (this.mode == 2) {
            offsetX = -(player.posX >> 15);
        }
        else {
            offsetX = skyX >> 12;
        }

        /* Parallax overlay, wrapped horizontally */
        if (overlayImage != null) {
            // The overlay scrolls at a rate set by its own width; one wrap pulls it towards the
            // visible span, and the extra draws below add a copy on the left or right when a gap
            // would show.
            int overlayX = (camera.player.viewAngle << 12) * overlayWidth / 360 >> 12;
            // Anchored by its bottom edge 30 rows above the horizon.
            int overlayY = startY - 30;
            if (overlayX > 176) {
                overlayX -= overlayWidth;
            }
            else if (overlayX < -overlayWidth) {
                overlayX += overlayWidth;
            }

            g.drawImage(overlayImage, overlayX, overlayY, Graphics.BOTTOM | Graphics.LEFT);
            if (overlayX > 0) {
                g.drawImage(overlayImage, overlayX - overlayWidth, overlayY,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            if (overlayX < -(overlayWidth - 176)) {
                g.drawImage(overlayImage, overlayX + overlayWidth, overlayY,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (this.mode != 2) {
            if (tileImage != null) {
                // Normalising into (-tileWidth, 0] makes the first tile start at or left of column
                // 0, so the loop below covers all 176 columns.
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
            int edgeX = (camera.player.viewAngle << 12) * edgeWidth / 360 >> 12;

            // Same normalisation as for the tile, using the edge image's width.
            while (edgeX > 0) {
                edgeX -= this.edgeWidth;
            }
            while (edgeX < -this.edgeWidth) {
                edgeX += this.edgeWidth;
            }

            g.drawImage(edgeImage, edgeX, startY, Graphics.BOTTOM | Graphics.LEFT);
            while (edgeX > 0) {
                edgeX -= this.edgeWidth;
                g.drawImage(edgeImage, edgeX, startY, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Adds copies to the right until the strip reaches column 176.
            while (edgeX < -(this.edgeWidth - 176)) {
                edgeX += this.edgeWidth;
                g.drawImage(edgeImage, edgeX, startY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        lastAngle = camera.player.viewAngle;

        // Ground fills from the horizon down to row 207, and paintScanlines then draws the path
        // over it.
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
        // After release the arrays are null and there is nothing to rebuild.
        if (depths == null) {
            return;
        }

        Vector3 pathCursor = pathPoints;
        Vector3 profileCursor = profile;

        // Starting at the bottom row lets any filled row lower topRow; Integer.MAX_VALUE in depths
        // marks a row no sample has covered yet.
        topRow = 207;
        topOffset = 0;
        for (int i = 0; i < 208; i++) {
            depths[i] = Integer.MAX_VALUE;
        }

        // Integer.MIN_VALUE marks that no previous sample exists.
        int oldSize = Integer.MIN_VALUE;
        int prevZ = Integer.MIN_VALUE;
        int prevY = Integer.MIN_VALUE;
        int prevX = Integer.MIN_VALUE;
        int depthStep;
        int minStep;
        // Steps by the sample's depth, but at least 16, so distant stretches are sampled more
        // sparsely; sampling stops at viewLength.
        for (int count = 0; count < viewLength; count += depthStep > minStep ? depthStep : minStep) {
            Vector3 pTrack = camera.sampleAt(count);
            // The path chain keeps the unprojected sample, copied before normalize overwrites
            // pTrack.
            pathCursor.copyFrom(pTrack);

            // Both chains grow together, so a non-null path node implies a non-null profile node.
            if (pathCursor.next == null) {
                pathCursor.next = new Vector3();
                profileCursor.next = new Vector3();
            }
            pathCursor = pathCursor.next;

            int sizeFactor = normalize(pTrack);
            int ctX = pTrack.x;
            int ctY = pTrack.y;
            int ctZ = pTrack.z;

            // Packing X and Y into 16-bit halves means both must fit a signed short, because
            // sample unpacks them with short casts.
            profileCursor.x = (ctX & 0x0000FFFF) | (ctY << 16);
            profileCursor.y = sizeFactor;
            profileCursor.z = count;
            profileCursor = profileCursor.next;

            int deltaY = prevY - ctY;

            // Rows are filled only when the path climbs up the screen, lands on screen and does
            // not come nearer than the previous sample; rows it crosses while going back down stay
            // with earlier samples.
            if ((deltaY > 0) && (ctY < 208) && (ctY >= 0) && (ctZ >= prevZ)) {
                if (ctY < topRow) {
                    topRow = ctY;
                    topOffset = count;
                }

                // On the first sample prevY is Integer.MIN_VALUE; for ctY above 0 the subtraction
                // wraps to a large positive deltaY. This copy makes every step zero, and the clamp
                // below limits the span to rows ctY to 207, which all get this sample's values.
                if (prevY == Integer.MIN_VALUE) {
                    prevX = ctX;
                    prevZ = ctZ;
                    oldSize = sizeFactor;
                }

                // Per-row steps back towards the previous sample, in 12-bit fixed point.
                int deltaX = ((prevX - ctX) << 12) / deltaY;
                int deltaZ = ((prevZ - ctZ) << 12) / deltaY;
                int sizeStep = ((oldSize - sizeFactor) << 12) / deltaY;

                if (208 - ctY < deltaY) {
                    deltaY = 208 - ctY;
                }

                // Walks upward from the previous row: with ctY 100 and deltaY 3, rows 102, 101 and
                // 100 get the current values plus two, one and zero steps, and row 103 keeps what
                // the previous span gave it. Row 0 is never written because the loop stops once
                // frac is 1.
                int frac = ctY + deltaY;
                int sizeSum = deltaY * sizeStep;
                int xSum = deltaY * deltaX;
                int zSum = deltaY * deltaZ;

                // Fill the rows between this point and the previous one, bottom up
                while ((frac > 1) && (deltaY-- > 0)) {
                    frac--;
                    sizeSum -= sizeStep;
                    xSum -= deltaX;
                    zSum -= deltaZ;

                    // The first sample to reach a row keeps it, since samples run in order of path
                    // distance.
                    if (depths[frac] == Integer.MAX_VALUE) {
                        spreads[frac] = sizeFactor + (sizeSum >> 12);
                        centers[frac] = ctX + (xSum >> 12);
                        depths[frac] = ctZ + (zSum >> 12);
                    }
                }
            }

            prevX = ctX;
            prevY = ctY;
            prevZ = ctZ;
            oldSize = sizeFactor;

            // A point below the screen counts as row 208, so the next span starts at the bottom
            // row.
            if (prevY > 208) {
                prevY = 208;
            }

            depthStep = ctZ;
            minStep = 16;
        }
        // Marks the node after the last sample as the end for sample.
        profileCursor.z = Integer.MAX_VALUE;
    }

    public void update() {
        if (released) {
            return;
        }
        // The trail is advanced first so that the profile is built from this frame's path.
        camera.updateTrail();
        buildProfile();
    }

    /**
     * Reads the path points of the given level out of {@code data} and builds the path
     * {@link #camera} from them.
     */
    public void loadSegments(int level, byte[] data) {
        DataInputStream dis = null;

        int segmentOffset = -1;

        // Byte offset of each level's block in data; only levels 0 to 9 have one.
        switch (level) {
            case 0:
                segmentOffset = 0;
                break;
            case 1:
                segmentOffset = 351;
                break;
            case 2:
                segmentOffset = 747;
                break;
            case 3:
                segmentOffset = 1143;
                break;
            case 4:
                segmentOffset = 1546;
                break;
            case 5:
                segmentOffset = 1942;
                break;
            case 6:
                segmentOffset = 2338;
                break;
            case 7:
                segmentOffset = 2734;
                break;
            case 8:
                segmentOffset = 3130;
                break;
            case 9:
                segmentOffset = 3526;
                break;
        }

        try {
            // Each block begins with a short giving how many shorts follow, three per point.
            dis = new DataInputStream(new ByteArrayInputStream(data, segmentOffset, 2));
            short total = dis.readShort();
            segmentCount = total / 3;
            dis.close();

            camera = new Camera2(player, 0x0102);

            dis = new DataInputStream(new ByteArrayInputStream(data, segmentOffset + 2, total << 1));

            short x, y, z;
            // The first short of the point data is skipped.
            dis.readShort();

            for (int i = 0; i < segmentCount; i++) {
                x = dis.readShort();
                y = dis.readShort();
                z = dis.readShort();

                camera.addPoint(x, y, z, false);
            }
            dis.close();

            // closeLoop gives the track length; an IOException skips it and leaves trackLength at
            // 0.
            trackLength = camera.closeLoop();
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

        // Mode 0 uses entries 0 and 1 as the tile and edge images, mode 1 uses only entry 2 as the
        // tile, and any other mode loads no images, so paint skips those layers; only mode 1 sets
        // sunColor.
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
        // Guards the division; the argument itself is changed in place.
        if (pTrack.z == 0) {
            pTrack.z = 1;
        }

        // The scale factor is 258 / z in 12-bit fixed point: with z 1032 the factor is 1056768 /
        // 1032 = 1024, so x 100 becomes 25 + 88 = 113 and y -40 becomes -10 + 208 = 198.
        int factor = (258 << 12) / pTrack.z;

        pTrack.x = ((factor * pTrack.x) >> 12) + 88;
        pTrack.y = ((factor * pTrack.y) >> 12) + 208;
        return factor;
    }

    /**
     * Chooses a random tunnel X and Y offset.
     */
    public void randomizeOffsets() {
        // Bits 0-2 give X from 0 to 7, bits 4-7 give Y from 0 to 15, and bits 9 and 10 negate
        // them, so X ranges from -7 to 7 and Y from -15 to 15.
        int val = GameScreen.random.nextInt();
        camera.offsetX = val & 7;
        camera.offsetY = (val & 240) >> 4;
        if (((val >> 9) & 1) == 1) {
            camera.offsetX = -camera.offsetX;
        }
        if (((val >> 10) & 1) == 1) {
            camera.offsetY = -camera.offsetY;
        }
    }

    /**
     * Resets the tunnel's X and Y offsets to zero.
     */
    public void reset() {
        this.camera.offsetY = 0;
        this.camera.offsetX = 0;
    }

    /** Allocates a chain of {@code count} fresh Vector3 nodes. */
    protected Vector3 allocNodes(int count) {
        // A count below 2 still yields one node.
        Vector3 result = new Vector3();
        Vector3 s = result;

        for (int i = 1; i < count; i++, s = s.next) {
            s.next = new Vector3();
        }

        return result;
    }

    /** Linear-interpolation helper used by {@link #sample}. */
    private int lerp(int t, int span, int a, int b) {
        // t 0 returns a exactly without dividing; otherwise the slope is taken in 12-bit fixed
        // point, so t 2, span 4, a 10, b 30 gives (20 << 12) / 4 = 20480, times 2 shifted down 12
        // is 10, for 20. span must be nonzero whenever t is.
        if (t == 0) {
            return a;
        }
        return a + (((t * ((b - a << 12) / span)) >> 12));
    }

    /**
     * Interpolates the point at {@code positionZ} on this level's path into {@code out}. With
     * {@code projected} the projected position is used and the interpolated scale factor is returned,
     * otherwise the path position is used and 1 is returned. Positions outside the path fall back
     * to its first or last point; without {@code projected} -1 is returned then.
     */
    public int sample(int positionZ, boolean projected, Vector3 out) {
        boolean searching = true;
        int result = -1;
        Vector3 pathPoint = pathPoints;
        Vector3 profilePoint = profile;

        // Walks both chains in step up to the end marker; a node matches when positionZ lies in
        // [its z, next z), so segLen is always positive.
        while ((searching) && (profilePoint.z != Integer.MAX_VALUE)) {
            if ((positionZ >= profilePoint.z) && (positionZ < profilePoint.next.z)) {
                int segLen = profilePoint.next.z - profilePoint.z;
                int t = positionZ - profilePoint.z;
                if (projected) {
                    // The short casts restore the sign of the packed 16-bit halves.
                    short x0 = (short) (profilePoint.x & 0x0000FFFF);
                    short y0 = (short) ((profilePoint.x >> 16) & 0x0000FFFF);
                    int z0 = profilePoint.y;

                    short x1, y1;

                    profilePoint = profilePoint.next;
                    x1 = (short) (profilePoint.x & 0x0000FFFF);
                    y1 = (short) ((profilePoint.x >> 16) & 0x0000FFFF);
                    int z1 = profilePoint.y;

                    out.x = lerp(t, segLen, x0, x1);
                    out.y = lerp(t, segLen, y0, y1);
                    // Depth comes from the unprojected path even in projected mode.
                    out.z = lerp(t, segLen, pathPoint.z, pathPoint.next.z);

                    result = lerp(t, segLen, z0, z1);
                }
                else {
                    out.x = lerp(t, segLen, pathPoint.x, pathPoint.next.x);
                    out.y = lerp(t, segLen, pathPoint.y, pathPoint.next.y);
                    out.z = lerp(t, segLen, pathPoint.z, pathPoint.next.z);

                    result = 1;
                }
                searching = false;
            }

            // The pointers still advance on a match, and the cleared flag then ends the loop.
            pathPoint = pathPoint.next;
            profilePoint = profilePoint.next;
        }

        // Fallback: positions above the first node's distance take the last real node, all others
        // the first one.
        if (result == -1) {
            pathPoint = pathPoints;
            profilePoint = profile;

            if (positionZ > profilePoint.z) {
                // Stops at the node whose next is the end marker.
                while (profilePoint.next.z != Integer.MAX_VALUE) {
                    pathPoint = pathPoint.next;
                    profilePoint = profilePoint.next;
                }
            }

            out.copyFrom(pathPoint);

            // Projected mode returns that node's stored scale factor; otherwise result stays -1.
            if (projected) {
                out.x = (short) (profilePoint.x & 0x0000FFFF);
                out.y = (short) ((profilePoint.x >> 16) & 0x0000FFFF);
                result = profilePoint.y;
            }
        }

        return result;
    }
}
