/*
 * Loads sprite images into static tables shared by every instance, then plays and draws
 * per-instance animation sequences over them. loadImages reads a header entry once to fill
 * frameCounts and frameMap, then fills frames for a range of entries, taking multi-variant entries
 * from one of several archives through getFrames or building them with FrameBuilder. An instance
 * parses its sequences with parseSequences, starts one with select, moves it forward with advance
 * and draws it with one of the paint methods or draw, which all index the static frames. Only one
 * archive stays open at a time, in resource, until the set changes or release closes it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation implements LayerRenderer {
    /**
     * Indexed as frames[entry][variant]; single-image entries keep their image at variant 0, and
     * an entry stays null until loadImages reaches it.
     */
    public static Image[][] frames;
    /**
     * Number of variants stored in an entry itself; a header value of 255 is stored as 1.
     */
    public static int[] frameCounts;
    /**
     * Entry indices that resolveImage uses once a variant index reaches frameCounts; null for
     * header value 255 or an empty list.
     */
    public static int[][] frameMap;
    /**
     * Indexed by a per-frame transform byte; slots 0, 6 and 7 mean no transform.
     */
    public static final int[] rotationTable = {0, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL,
            DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270, 0, 0};
    private static ResourceArchive resource;
    /**
     * One key per index slot; loadFrameSet reads slot i's images starting at archive position i +
     * 1.
     */
    public static int[] resourceIndex;
    /**
     * Compared by getFrames so the same archive is not reopened.
     */
    public static int currentSet;
    /**
     * Sequence data from parseSequences: first index is the sequence, second the frame within it.
     */
    public short[][] frameIds;
    public short[] imageIds;
    public byte[] baseY;
    public byte[][] transforms;
    public byte[][] xOffsets;
    public byte[][] yOffsets;
    public short[][] durations;
    public byte currentSeq;
    public byte currentFrame;
    public short frameTimer;
    public boolean playing;
    /**
     * Size of the image last drawn by paintAndMeasure or draw.
     */
    public int imageWidth;
    public int imageHeight;
    
    /**
     * The header is parsed only while frameCounts is null, so later calls reuse it and only fill
     * frames for entries start to start + count - 1.
     */
    public static void loadImages(ResourceArchive file, int start, int part, int count) {
        int entryCount = 0;
        if (frameCounts == null) {
            int offset = 0;
            byte[] raw = file.readEntry();
            entryCount = raw[offset++] & 255;
            frameCounts = new int[entryCount];
            frameMap = new int[entryCount][];
            int[] indexBuf = new int[12];
            for (int i = 0; i < entryCount; i++) {
                int frameCount = raw[offset++] & 255;
                if (frameCount == 255) {
                    frameCounts[i] = 1;
                    frameMap[i] = null;
                } else {
                    frameCounts[i] = frameCount;
                    int len = 0;
                    // Index bytes run until a 0xFF byte, read here as -1; each is stored unsigned.
                    for (byte b = raw[offset++]; b != -1; b = raw[offset++]) {
                        indexBuf[len++] = b & 255;
                    }
                    // With an empty list frameMap[i] stays null.
                    if (len > 0) {
                        frameMap[i] = new int[len];
                        System.arraycopy(indexBuf, 0, frameMap[i], 0, len);
                    }
                }
            }
            frames = new Image[entryCount][];
        }
        // Each loop pass consumes exactly one archive entry (skipEntry or readInto), so the
        // entries from here must follow the loaded entries in order; e.g. start 63, part 0 seeks
        // to 64.
        file.seek(start + 1 - part);
        byte[] data = new byte[8192];
        Image source = null;
        for (entryCount = 0; entryCount < count; entryCount++) {
            // Capped at 12, the size of the variant buffers used here and in loadFrameSet.
            int maxVariant = frameCounts[entryCount + start];
            if (maxVariant > 12) {
                maxVariant = 12;
            }
            // A skipped entry does not refresh source, so the FrameBuilder fallback below uses
            // whatever source already holds.
            if (maxVariant > 1) {
                file.skipEntry();
            } else {
                source = Image.createImage(data, 0, file.readInto(data));
            }
            if (maxVariant > 1) {
                // Archive set chosen from start; a start not listed keeps set 0, e.g. start 75
                // gives set 2.
                int set=0;
                if (start == 0) {
                    set = 0;
                } else if (start == 63) {
                    set = 1;
                } else if (start == 75) {
                    set = 2;
                } else if (start == 81) {
                    set = 3;
                } else if (start == 69) {
                    set = 4;
                } else if (start == 57) {
                    set = 5;
                }
                frames[entryCount + start] = getFrames(set, entryCount, start, part);
                // getFrames returns null when the archive has no key for this entry; FrameBuilder
                // then builds maxVariant images from source, with the last argument true only for
                // start 0.
                if (frames[entryCount + start] == null) {
                    if (start == 0) {
                        frames[entryCount + start] = FrameBuilder.buildFrames(source, 12, maxVariant, -2, -1, true);
                    } else {
                        frames[entryCount + start] = FrameBuilder.buildFrames(source, 12, maxVariant, -2, -1, false);
                    }
                }
            } else {
                frames[entryCount + start] = new Image[1];
                int w;
                if (start == 0) {
                    w = source.getWidth();
                    int h = source.getHeight();
                    int transparent = 0;
                    int[] pixels = new int[w * h];
                    source.getRGB(pixels, 0, w, 0, 0, w, h);
                    // Opaque pixels and the pixel right after each opaque run become a translucent dark colour
                    for (int row = 0; row < h; row++) {
                        for (int col = 0; col < w; col++) {
                            // Only fully opaque alpha counts; transparent means the previous pixel
                            // was opaque and carries from one row's end into the next row. Example
                            // row opaque, opaque, clear, clear becomes dark, dark, dark, clear.
                            if ((pixels[row * w + col] & 0xff000000) == 0xff000000) {
                                transparent = 1;
                                pixels[row * w + col] = 0x55222222;
                            } else {
                                if (transparent != 0) {
                                    pixels[row * w + col] = 0x55222222;
                                }
                                transparent = 0;
                            }
                        }
                    }
                    Image transparentImage = Image.createRGBImage(pixels, w, h, true);
                    frames[entryCount + start][0] = transparentImage;
                } else {
                    frames[entryCount + start][0] = source;
                }
            }
        }
        // Drops the last decoded image before asking for a collection.
        source = null;
        System.gc();
    }
    
    /**
     * Count is clamped to the table end; slots are set to null but the per-entry arrays remain, so
     * their lengths are kept.
     */
    public static void unloadImages(int start, int count) {
        if (start + count > frames.length) {
            count = frames.length - start;
        }
        for (int i = start; i < start + count; i++) {
            if(frames[i] != null){
                for (int j = 0; j < frames[i].length; j++) {
                    frames[i][j] = null;
                }
            }
        }
    }
    
    /**
     * Layout: a sequence count byte, then per sequence an unsigned image id, a signed baseY, an
     * unsigned frame count and five bytes per frame (frame index, duration, transform, dx, dy).
     */
    public void parseSequences(byte[] data) {
        short count;
        int cur = 0;
        int entryCount = data[cur++] & 0xFF;
        this.frameIds = new short[entryCount][];
        this.durations = new short[entryCount][];
        this.imageIds = new short[entryCount];
        this.baseY = new byte[entryCount];
        this.transforms = new byte[entryCount][];
        this.xOffsets = new byte[entryCount][];
        this.yOffsets = new byte[entryCount][];
        for (int i = 0; i < entryCount; i++) {
            this.imageIds[i] = (short) (data[cur++] & 0xFF);
            this.baseY[i] = data[cur++];
            count = (short) (data[cur++] & 0xFF);
            this.frameIds[i] = new short[count];
            this.durations[i] = new short[count];
            this.transforms[i] = new byte[count];
            this.xOffsets[i] = new byte[count];
            this.yOffsets[i] = new byte[count];
            for (int j = 0; j < count; j++) {
                short frameIdx = (short) (data[cur++] & 0xFF);
                // Durations are stored in tens of milliseconds: a byte of 12 gives 120.
                short duration = (short) ((data[cur++] & 0xFF) * 10);
                byte transform = data[cur++];
                byte dx = data[cur++];
                byte dy = data[cur++];
                // Transforms above 7 are reset to 0, the first rotationTable slot.
                if (transform > 7) {
                    transform = 0;
                }
                this.frameIds[i][j] = frameIdx;
                this.durations[i][j] = duration;
                this.transforms[i][j] = transform;
                this.xOffsets[i][j] = dx;
                this.yOffsets[i][j] = dy;
            }
        }
        // Clears the size so it only reflects images drawn with these sequences.
        this.imageWidth = 0;
        this.imageHeight = 0;
    }
    
    /**
     * Any open archive is closed first; the new archive's first entry is a list of 4-byte keys, so
     * a 24-byte entry gives six keys.
     */
    private static void loadResource(String path) {
        if (resource != null) {
            resource.close();
            resource = null;
        }
        resource = new ResourceArchive(path);
        byte[] entries = resource.readEntry();
        resourceIndex = new int[entries.length >> 2];
        int idx = 0;
        for (int offset = 0; offset < entries.length; offset += 4) {
            resourceIndex[idx++] = resource.readInt(offset);
        }
    }
    
    // Index keys pack the three values into bytes 0..2; byte 3 holds the frame number within a set
    private static int findResourceIndex(int entryIndex, int start, int part) {
        // Byte 3 of the key is zero, so only the first image of a set matches; e.g. entryIndex 2,
        // start 63, part 0 gives 16130. Linear search, -1 when absent.
        int key = entryIndex | start << 8 | part << 16;
        boolean found = false;
        int idx = 0;
        for (int i = 0; i < resourceIndex.length; i++) {
            if (key == resourceIndex[i]) {
                idx = i;
                found = true;
                break;
            }
        }
        return found ? idx : -1;
    }
    
    /**
     * Reads consecutive entries while the next index slot holds the same key with byte 3 counting
     * 1, 2, …; keys K, K|1<<24, K|2<<24 then another key yield three images.
     */
    private static Image[] loadFrameSet(int startIdx, int entryIndex, int start, int part) {
        Image[] temp = new Image[12];
        int idx = startIdx;
        resource.seek(idx + 1);
        boolean hasMore = true;
        int count = 0;
        do {
            byte[] data = resource.readEntry();
            temp[count] = Image.createImage(data, 0, data.length);
            count++;
            idx++;
            int nextKey = entryIndex | start << 8 | part << 16 | count << 24;
            if (idx == resourceIndex.length || nextKey != resourceIndex[idx]) {
                hasMore = false;
            }
        } while (hasMore);
        Image[] result = new Image[count];
        // Trims the 12-slot buffer to the images actually read.
        System.arraycopy(temp, 0, result, 0, count);
        return result;
    }
    
    public static Image[] getFrames(int spriteSet, int entryIndex, int start, int part) {
        // The archive is reopened only when none is open or a different set is asked for.
        if (resource == null || currentSet != spriteSet) {
            if (resource != null) {
                resource.close();
                resource = null;
            }
            switch (spriteSet) {
                case 0:
                    loadResource("/res/sprites_common.dat");
                    break;
                case 1:
                    loadResource("/res/sprites_crab.dat");
                    break;
                case 2:
                    loadResource("/res/sprites_penguin.dat");
                    break;
                case 3:
                    loadResource("/res/sprites_polarbear.dat");
                    break;
                case 4:
                    loadResource("/res/sprites_rat.dat");
                    break;
                case 5:
                    loadResource("/res/sprites_turtle.dat");
                    break;
                case 6:
                    loadResource("/res/scenery_jungle.dat");
                    break;
                case 7:
                    loadResource("/res/scenery_ice.dat");
                    break;
                case 8:
                    loadResource("/res/scenery_tunnel.dat");
                    break;
                case 9:
                    loadResource("/res/particle_images.dat");
                    break;
            }
            currentSet = spriteSet;
        }
        int startIdx = findResourceIndex(entryIndex, start, part);
        if (startIdx == -1) {
            return null;
        }
        return loadFrameSet(startIdx, entryIndex, start, part);
    }
    
    /**
     * Returns false without change when stopped or when millis is outside 0..1000. Otherwise
     * returns true if the sequence wrapped to frame 0.
     */
    public boolean advance(int millis) {
        if (!this.playing || millis > 1000 || millis < 0) {
            return false;
        }
        boolean cycled = false;
        this.frameTimer -= millis;
        // Adds following frame durations until the timer is non-negative, so one call may pass
        // several frames: timer 50, millis 130 gives -80; a 60 ms frame gives -20; a 100 ms frame
        // gives 80.
        while (this.frameTimer < 0) {
            this.currentFrame++;
            if (this.currentFrame >= this.frameIds[this.currentSeq].length) {
                this.currentFrame = 0;
                cycled = true;
            }
            this.frameTimer += this.durations[this.currentSeq][this.currentFrame];
        }
        return cycled;
    }
    
    /**
     * Draws the sequence's base image at variant 0, moved down by baseY plus yShift, then the
     * current frame at its offsets; both are anchored at bottom centre.
     */
    public void paintCurrent(Graphics g, int x, int y, int yShift) {
        short baseImg = this.imageIds[this.currentSeq];
        Image baseSprite = frames[baseImg][0];
        g.drawImage(baseSprite, x, y + this.baseY[this.currentSeq] + yShift, Graphics.BOTTOM | Graphics.HCENTER);
        short frameIdx = this.frameIds[this.currentSeq][this.currentFrame];
        int transform = rotationTable[this.transforms[this.currentSeq][this.currentFrame]];
        int drawX = x + this.xOffsets[this.currentSeq][this.currentFrame];
        int drawY = y + this.yOffsets[this.currentSeq][this.currentFrame];
        if (transform == 0) {
            g.drawImage(frames[frameIdx][0], drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            BaseCanvas.drawImageTransformed(g, frames[frameIdx][0], drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER, transform);
        }
    }
    
    /**
     * Uses frame 0 of the current sequence with no offsets, whatever currentFrame is.
     */
    public void paintFirst(Graphics g, int x, int y) {
        short frameIdx = this.frameIds[this.currentSeq][0];
        int transform = rotationTable[this.transforms[this.currentSeq][0]];
        if (transform == 0) {
            g.drawImage(frames[frameIdx][0], x, y, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            BaseCanvas.drawImageTransformed(g, frames[frameIdx][0], x, y, Graphics.BOTTOM | Graphics.HCENTER, transform);
        }
    }
    
    /**
     * Same frame drawing as paintCurrent without the base image, then records the unrotated image
     * size.
     */
    public void paintAndMeasure(Graphics g, int x, int y, int unused) {
        short frameIdx = this.frameIds[this.currentSeq][this.currentFrame];
        int transform = rotationTable[this.transforms[this.currentSeq][this.currentFrame]];
        int drawX = x + this.xOffsets[this.currentSeq][this.currentFrame];
        int drawY = y + this.yOffsets[this.currentSeq][this.currentFrame];
        if (transform == 0) {
            g.drawImage(frames[frameIdx][0], drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            BaseCanvas.drawImageTransformed(g, frames[frameIdx][0], drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER, transform);
        }
        this.imageWidth = frames[frameIdx][0].getWidth();
        this.imageHeight = frames[frameIdx][0].getHeight();
    }
    
    /**
     * Here frameIdx is a variant index, mapped through resolveImage; any exception, such as an
     * out-of-range index, just leaves nothing drawn.
     */
    public void paintFrame(Graphics g, int x, int y, int frameIdx) {
        try {
            short imgIdx = this.frameIds[this.currentSeq][this.currentFrame];
            int transform = rotationTable[this.transforms[this.currentSeq][this.currentFrame]];
            int resolvedIdx = resolveImage(imgIdx, frameIdx);
            if (transform == 0) {
                g.drawImage(frames[resolvedIdx][frameIdx], x, y, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                BaseCanvas.drawImageTransformed(g, frames[resolvedIdx][frameIdx], x, y, Graphics.BOTTOM | Graphics.HCENTER, transform);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Nothing is drawn when depth is not positive; scale is also applied to offsets, so xOff 10 at
     * scale 2048 becomes 5.
     */
    public void draw(Graphics g, int x, int y, int depth, int clipOffset, int scale, boolean drawShadow, int height) {
        int frameIdx = -1;
        if (depth <= 0) {
            return;
        }
        int imageIdx = 0;
        if (scale > 0) {
            // scale is fixed point (4096 = 1.0); maps to variant 11..0
            int normalized = 11 - ((11 * scale) >> 12);
            imageIdx = normalized < 0 ? 0 : normalized;
        }
        // The clip stays set after this method returns.
        g.setClip(0, 0, 176, y - clipOffset);
        if (drawShadow) {
            int baseImg = this.imageIds[this.currentSeq];
            int resolvedBase = resolveImage(baseImg, imageIdx);
            int baseY = this.baseY[this.currentSeq] + height;
            // The base image's offset is baseY plus height, scaled the same way as the frame
            // offsets.
            baseY = (baseY * scale) >> 12;
            g.drawImage(frames[resolvedBase][imageIdx], x, y + baseY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        frameIdx = this.frameIds[this.currentSeq][this.currentFrame];
        // Out-of-range indices fall back to the last entry, and an unloaded entry ends drawing.
        if (frameIdx >= frames.length) {
            frameIdx = frames.length - 1;
        }
        int resolvedIdx = resolveImage(frameIdx, imageIdx);
        if (resolvedIdx >= frames.length) {
            resolvedIdx = frames.length - 1;
        }
        if (frames[resolvedIdx] == null) {
            return;
        }
        Image img = frames[resolvedIdx][imageIdx];
        int xOff = this.xOffsets[this.currentSeq][this.currentFrame];
        xOff = (xOff * scale) >> 12;
        int yOff = this.yOffsets[this.currentSeq][this.currentFrame];
        yOff = (yOff * scale) >> 12;
        int transform = rotationTable[this.transforms[this.currentSeq][this.currentFrame]];
        BaseCanvas.drawImageTransformed(g, img, x + xOff, y + yOff, Graphics.BOTTOM | Graphics.HCENTER, transform);
        this.imageWidth = img.getWidth();
        this.imageHeight = img.getHeight();
        // A quarter turn swaps the drawn width and height, so the stored size matches what is on
        // screen.
        if (transform == DirectGraphics.ROTATE_90 || transform == DirectGraphics.ROTATE_270) {
            int temp = this.imageWidth;
            this.imageWidth = this.imageHeight;
            this.imageHeight = temp;
        }
    }
    
    /**
     * Variants below frameCounts[base] are stored in base itself; higher ones map through
     * frameMap, clamped to its last entry. With count 4 and map {20, 21}: variant 2 gives base, 4
     * gives 20, 5 and 9 give 21.
     */
    public int resolveImage(int base, int idx) {
        int countStart = frameCounts[base];
        if (idx >= countStart) {
            if (idx >= countStart + frameMap[base].length) {
                int last = frameMap[base].length - 1;
                return frameMap[base][last];
            }
            return frameMap[base][idx - countStart];
        }
        return base;
    }
    
    /**
     * Out-of-range sequences fall back to the last one; playback restarts at frame 0 with that
     * frame's duration.
     */
    public void select(int seqIdx) {
        this.currentSeq = (byte) seqIdx;
        if (this.currentSeq >= this.baseY.length) {
            this.currentSeq = (byte) (this.baseY.length - 1);
        }
        this.currentFrame = 0;
        this.frameTimer = this.durations[this.currentSeq][this.currentFrame];
        this.playing = true;
    }
    
    /**
     * advance does nothing until select is called again.
     */
    public void stop() {
        this.playing = false;
    }
    
    /**
     * With resource null the next getFrames call reopens an archive.
     */
    public static void release() {
        if (resource != null) {
            resource.close();
            resource = null;
        }
        resourceIndex = null;
    }
}
