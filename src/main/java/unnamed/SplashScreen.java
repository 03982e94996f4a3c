/*
 * Shows the start-up splash on a fixed 176×208 canvas, driven by a 25 ms RepeatingTask calling
 * run. run steps a state machine: two logos for 50 ticks each, a marker sliding along a track
 * picture for 50 ticks, then a title that waits for a key, after which the timer stops, images are
 * dropped and the language menu opens. keyPressed zeroes the counter so any phase ends on the next
 * tick.
 */
package unnamed;

import com.bradetro.j2me.pluto.PlutoMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends BaseCanvas implements Runnable {
    private static int[][] pathPoints = { { 19, 24 }, { 105, 82 }, { 200, 82 }, { 240, 32 } };
    private PlutoMidlet midlet;
    // 0: logos, 1: marker moving along the track, 2: title, 3: done
    private int state;
    private int counter;
    private int logoIndex;
    private boolean paused;
    private Image trackImage;
    private Image markerImage;
    private Image headerImage;
    private Image[] logoImages;
    private Image footerImage;
    private RepeatingTask timer;
    private int[] pointY;
    private int[] pointX;
    private int markerY;
    private int markerX;
    private int trackTop;
    private int step;
    private int segment;

    public SplashScreen(PlutoMidlet midlet) {
        super(midlet);
        this.midlet = midlet;
        this.state = 0;

        loadImages();

        GameScreen.setSoundBank((byte) -1);
    }

    /**
     * Reads six images in a fixed order (track, marker, header, two logos, footer) through one
     * 32767-byte buffer, so each must fit; any failure is swallowed, leaving later images null.
     */
    public void loadImages() {
        try {

            byte[] data = new byte[32767];
            ResourceArchive archive = new ResourceArchive("/res/splash_res.dat");
            int num = archive.readInto(data);
            trackImage = Image.createImage(data, 0, num);

            num = archive.readInto(data);
            markerImage = Image.createImage(data, 0, num);

            num = archive.readInto(data);
            headerImage = Image.createImage(data, 0, num);

            this.logoImages = new Image[2];

            num = archive.readInto(data);
            this.logoImages[0] = Image.createImage(data, 0, num);

            num = archive.readInto(data);
            this.logoImages[1] = Image.createImage(data, 0, num);

            num = archive.readInto(data);
            this.footerImage = Image.createImage(data, 0, num);

            archive.close();
            archive = null;
            data = null;

            System.gc();

            int baseW = trackImage.getWidth();
            int baseH = trackImage.getHeight();

            pointX = new int[4];
            pointY = new int[4];

            step = baseW / 25;
            for(int i = 0; i < pointX.length; i++) {
                // Path points are in 1/256 of the track image; e.g. a 200-pixel-wide image maps x
                // 105 to 82. step is a 25th of the width per tick.
                pointX[i] = baseW * pathPoints[i][0] >> 8;
                pointY[i] = baseH * pathPoints[i][1] >> 8;
            }

            // Centres the track vertically on the 208-pixel screen.
            trackTop = 104 - (baseH >> 1);

            segment = 0;
            markerX = pointX[0];
            markerY = pointY[0];

            counter = 50;

        } catch (Throwable ex) {
        }

    }

    public void startTimer() {
        if (timer == null) {
            timer = new RepeatingTask(this, 25);
        }
    }

    public void stopTimer() {
        if (this.timer != null) {
            this.timer.stop();
        }

        timer = null;
    }

    public void run() {
        if (state == 3) {
            stopTimer();
            this.release();
            midlet.showLanguageMenu();
        } else if (state == 1) {
            if (--counter <= 0) {
                state = 2;
                // This counter never runs out in practice, so only a key press leaves the title.
                counter = Integer.MAX_VALUE;
                repaint(0, 0, 176, 208);
                SoundPlayer.play(11);
            } else if (!paused) {
                advanceMarker();
            }
        } else if (state == 2) {
            if (--counter <= 0) {
                state = 3;
            }
        } else if (state == 0 && --counter <= 0) {
            logoIndex += 1;
            counter = 50;

            if (logoIndex > logoImages.length - 1) {
                state = 1;
            }
            repaint(0, 0, 176, 208);
        }

    }

    private void advanceMarker() {
        if (segment < pointX.length - 1) {

            // segment moves on at most once per tick, when this step would reach the next point; x
            // is clamped to the last point.
            if (markerX + step >= pointX[segment + 1]) {
                segment += 1;
            }
            markerX = Math.min(markerX + step, pointX[pointX.length - 1]);
            markerY = curveY(markerX, segment == 1, segment == 2);

            repaint(0, 0, 176, 208);
        }
    }

    private void release() {
        trackImage = null;
        markerImage = null;
        headerImage = null;
        pointX = null;
        pointY = null;

        if (logoImages != null) {
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = null;
            }
        }
        this.logoImages = null;
        pathPoints = null;
        this.footerImage = null;

        System.gc();
    }

    // Height of the marker on the track curve at the given x within the current segment.
    private int curveY(int x, boolean middle, boolean last) {
        if (segment >= pointY.length - 1) {
            return pointY[pointY.length - 1];
        }
        int tmp;
        int base;
        int denom;

        int width = pointX[segment + 1] - pointX[segment];
        int localX = Math.min(width, x - pointX[segment]);

        // Middle segment: a parabola centred on the segment, at pointY[1] at both ends and
        // pointY[0] at the midpoint.
        if (middle) {
            tmp = pointY[1] - pointY[0];
            base = pointY[1] - tmp;
            denom = (width >> 1) * (width >> 1);
            localX -= width >> 1;

        } else if (last) {
            tmp = pointY[2] - pointY[3];
            base = pointY[3];
            localX -= width;
            denom = width * width;

        } else {
            // First segment: y = pointY[0] + tmp·(localX/width)²; halfway gives a quarter of the
            // rise.
            tmp = pointY[1] - pointY[0];
            base = pointY[0];
            denom = width * width;
        }

        return base + Math.min(tmp, localX * localX * tmp / denom);
    }

    public void paint(Graphics g) {
        // Before startTimer the canvas is only cleared and no image is touched.
        if (timer == null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            return;
        }

        if (state == 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(logoImages[logoIndex], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        } else if (state == 1) {
            drawTrack(g);
        } else if (state == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(headerImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(footerImage, 88, headerImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }

    }

    private void drawTrack(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(trackImage, 88, trackTop, Graphics.TOP | Graphics.HCENTER);
        // Centres the marker on markerX, shifted by the track's left margin (176 − width)/2, and
        // on trackTop + markerY.
        g.drawImage(markerImage, markerX - (markerImage.getWidth() >> 1) + (176 - trackImage.getWidth() >> 1), trackTop + markerY
                - (markerImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    public void keyPressed(int key) {
        // On the title screen a key also stops the music started on entering it.
        counter = 0;

        if (state == 2) {
            SoundPlayer.stopAll();
        }
    }
}
