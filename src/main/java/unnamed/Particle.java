/*
 * Pools up to 16 particle effects, each reserving a contiguous run of slots in 384-entry shared
 * arrays of position, velocity, frame index and flags. spawn takes the first inactive pool entry,
 * allocateSlots finds a free run by first fit, and a kind-specific init fills it with random or
 * fixed velocities and lifetimes. update moves each alive slot by the elapsed time, applies
 * per-kind friction, gravity, bouncing or clamping, and returns true once no slot is alive;
 * releaseSlots then frees the run. init must run before spawn, and loadFrames before drawing.
 * drawSorted draws the slots in order of Z offset through drawOne, which projects through the
 * shared stage and draws either an image frame or, for kinds 5 and 6, a string.
 */
package unnamed;

import com.bradetro.j2me.pluto.PlutoMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Particle effects in gameplay; each instance owns a range of slots in the shared arrays below
public class Particle extends Tile {
    /**
     * initTrail reads these two tables by slot offset 0..4 as the X and Y velocities of the trail
     * slots.
     */
    private static final int[] xOffsets = new int[]{8, -8, 4, -4, -11, 12};
    private static final int[] speeds = new int[]{305, 273, 323, 286, 274, 295};
    private static Particle[] pool; // all possible concurrent particles
    private static Image[][] frames; // animation frames for each particle frame index
    /**
     * The fixed seed makes the random spreads repeat the same sequence on every run.
     */
    private static Random random = new Random(23875123L);

    private static final MeshNode PARTICLE_KIND = new MeshNode(6);
    private static short[] posX = new short[384];
    private static short[] posY = new short[384];
    private static short[] posZ = new short[384];
    private static short[] velX = new short[384];
    private static short[] velY = new short[384];
    private static short[] velZ = new short[384];
    private static byte[] frameIndex = new byte[384];
    /**
     * Lifetime is counted in 10 ms units. Example: initSingle's 1600 is 100 << 4, which lasts 1000
     * ms, and initTrail's 11200 is 700 << 4, which lasts 7000 ms.
     */
    private static int[] flags = new int[384]; // 2 = allocated, 1 = alive, bits 4-15 = lifetime
    private static BackdropLayer stage;
    private static Player2 host;

    private int firstIndex; // first slot in the shared arrays
    private byte count; // number of slots owned
    private byte kind; // particle type
    public boolean active; // whether this pool entry is in use
    public int liveCount; // current number of alive "subparticles"

    public int lifeTimer; // delay before the slots start updating

    /**
     * Private, so particles are created only by init, as members of the pool.
     */
    private Particle() {
        super(PARTICLE_KIND, 0, 0, 0);
    }

    public static void init(BackdropLayer stage, Player2 host) {
        Particle.host = host;
        Particle.stage = stage;
        // The pool size caps concurrent effects at 16; recreating the arrays below also clears
        // every slot's flags.
        pool = new Particle[16];

        for(int i = 0; i < 16; ++i) {
            pool[i] = new Particle();
        }

        posX = new short[384];
        posY = new short[384];
        posZ = new short[384];
        velX = new short[384];
        velY = new short[384];
        velZ = new short[384];
        frameIndex = new byte[384];
        flags = new int[384];
    }

    // Simple helper to spawn a particle from a level object with a custom frame
    public static Particle spawnWithFrame(int x, int height, int y, byte kind, int frame) {
        Particle particle = spawn(x, height, y, kind);
        if(particle != null) {
            // Only the first slot's frame changes; for kinds 5 and 6 this value is the string id
            // that drawOne looks up.
            frameIndex[particle.firstIndex] = (byte)frame;
        }

        return particle;
    }

    public static Particle spawn(int x, int height, int y, byte kind) {
        Particle particle = null;

        int i;
        // try to find an inactive particle in pool
        for(i = 0; i < 16 && pool[i].active; ++i) {
            // intentionally empty
        }

        // i equal to 16 means every pool entry is active, and spawn returns null.
        if(i < 16) {
            // grab that particle
            particle = pool[i];
            particle.kind = kind;
            particle.x = x;
            particle.height = height;
            particle.y = y;
            // setup some of common values before delegating to init*
            particle.active = true;
            particle.liveCount = 0;
            particle.lifeTimer = 0;

            switch(kind) {
                case 0:
                case 3:
                    if(!initSpread(particle, kind == 3)) {
                        // allocateSlots failed without reserving anything, so clearing active is
                        // enough to hand the entry back.
                        particle.active = false;
                        return null;
                    }
                    break;
                case 1:
                    if(!initSwirl(particle)) {
                        particle.active = false;
                        return null;
                    }
                    break;
                case 2:
                    if(!initBurst(particle)) {
                        particle.active = false;
                        return null;
                    }
                    break;
                case 4:
                    if(!initTrail(particle)) {
                        particle.active = false;
                        return null;
                    }
                    break;
                case 5:
                case 6:
                    if(!initSingle(particle)) {
                        particle.active = false;
                        return null;
                    }
            }
        }

        return particle;
    }

    private static boolean initSpread(Particle particle, boolean spread) {
        // allocate 24 subparticles
        if(!allocateSlots(particle, 24)) {
            return false;
        } else {
            int animCellIndex = 0;
            // Spread slots cycle frames 11..15; the others cycle 0..4.
            if(spread) {
                animCellIndex = 11;
            }

            for(int i = particle.firstIndex; i < particle.firstIndex + particle.count; ++i) {
                frameIndex[i] = (byte)animCellIndex;
                ++animCellIndex;
                if(spread) {
                    if(animCellIndex >= 16) {
                        animCellIndex = 11;
                    }
                } else if(animCellIndex >= 5) {
                    animCellIndex = 0;
                }

                // One random int supplies three bytes, shifted to -128..127, and a 4-bit lifetime
                // from bits 24..27. Example: 0x03FF8000 gives x -128, y 0, z 127 and lifetime 3 *
                // 6 = 18, which is 180 ms.
                int dice = random.nextInt();
                int xi = (dice & 255) - 128;
                int yi = ((dice & 0xff00) >> 8) - 128;
                int zi = ((dice & 0xff0000) >> 16) - 128;
                velX[i] = (short)(xi * 10000 >> 12);
                velY[i] = (short)(yi * 2048 >> 12);
                velZ[i] = (short)(zi * 10000 >> 12);
                int lifetime = ((dice & 0x0f000000) >> 24) * 6;
                // The largest lifetime, 15 * 6 = 90, fits the 12 lifetime bits; a slot with
                // lifetime 0 stays reserved but never becomes alive.
                flags[i] |= lifetime << 4 & 0xffff;
                if(lifetime != 0) {
                    flags[i] |= 1;
                    ++particle.liveCount;
                }
            }

            return true;
        }
    }

    private static boolean initSwirl(Particle particle) {
        if(!allocateSlots(particle, 24)) {
            return false;
        } else {
            int frame = 5;

            for(int i = particle.firstIndex; i < particle.firstIndex + particle.count; ++i) {
                frameIndex[i] = (byte)frame;
                ++frame;
                if(frame >= 8) {
                    frame = 5;
                }

                int dice = random.nextInt();
                int xi = (dice & 255) - 128;
                // Unlike x and z, y is not recentred, so swirl velY is never negative; lifetimes
                // reach 15 * 24 = 360, which is 3600 ms.
                int yi = (dice & 0xff00) >> 8;
                int zi = ((dice & 0xff0000) >> 16) - 128;
                int lifetime = ((dice & 0x0f000000) >> 24) * 24;
                velX[i] = (short)(xi * 2048 >> 12);
                velY[i] = (short)(yi * 512 >> 12);
                velZ[i] = (short)(zi * 2048 >> 12);
                flags[i] |= lifetime << 4 & 0xffff;
                if(lifetime != 0) {
                    flags[i] |= 1;
                    ++particle.liveCount;
                }
            }

            return true;
        }
    }

    private static boolean initBurst(Particle particle) {
        if(!allocateSlots(particle, 6)) {
            return false;
        } else {
            int frame = 8;

            for(int i = particle.firstIndex; i < particle.firstIndex + particle.count; ++i) {
                frameIndex[i] = (byte)frame;
                ++frame;
                if(frame >= 11) {
                    frame = 8;
                }

                int dice = random.nextInt();
                velX[i] = 0;
                velY[i] = 0;
                velZ[i] = 0;
                // Burst slots do not move; they start at random offsets of -13..12 in x and z and
                // 0..18 in y (for example 255 * 300 >> 12 = 18).
                int xi = (dice & 255) - 128;
                int yi = (dice & 0xff00) >> 8;
                int zi = ((dice & 0xff0000) >> 16) - 128;
                posX[i] = (short)(xi * 400 >> 12);
                posY[i] = (short)(yi * 300 >> 12);
                posZ[i] = (short)(zi * 400 >> 12);
                int lifetime = ((dice & 0x0f000000) >> 24) * 15;
                flags[i] |= lifetime << 4 & 0xffff;
                if(lifetime != 0) {
                    flags[i] |= 1;
                    ++particle.liveCount;
                }
            }

            return true;
        }
    }

    private static boolean initSingle(Particle particle) {
        if(!allocateSlots(particle, 1)) {
            return false;
        } else {
            frameIndex[particle.firstIndex] = 0;
            velX[particle.firstIndex] = 0;
            // One upward-moving slot with lifetime 100; drawOne draws it as text rather than an
            // image.
            velY[particle.firstIndex] = 20;
            velZ[particle.firstIndex] = 0;
            flags[particle.firstIndex] |= 1600;
            flags[particle.firstIndex] |= 1;
            ++particle.liveCount;
            return true;
        }
    }

    private static boolean initTrail(Particle particle) {
        if(!allocateSlots(particle, 5)) {
            return false;
        } else {
            int frame = 16;

            for(int i = particle.firstIndex; i < particle.firstIndex + particle.count; ++i) {
                frameIndex[i] = (byte)frame;
                ++frame;
                if(frame >= 22) {
                    frame = 16;
                }

                velX[i] = (short)xOffsets[i - particle.firstIndex];
                velY[i] = (short)speeds[i - particle.firstIndex];
                velZ[i] = 0;
                // Every trail slot gets the same fixed lifetime and is alive from the start.
                flags[i] |= 11200;
                flags[i] |= 1;
                ++particle.liveCount;
            }

            return true;
        }
    }

    private static boolean allocateSlots(Particle particle, int desiredSlots) {
        boolean result = false;

        // First fit: from each free slot it scans forward, stops at a reserved slot, and claims
        // the run once desiredSlots free slots in a row are found. The loop bound keeps the run
        // inside the 384 entries, and the method returns false when no run fits.
        for(int i = 0; i + desiredSlots <= 384; ++i) { // iterate flags to find group of free slots
            if((flags[i] & 2) == 0) {
                int j = i + 1;
                while(true) {
                    if(j >= i + desiredSlots) {
                        result = true;
                        particle.firstIndex = i; // particle now owns indexes i..i+desiredSlots
                        particle.count = (byte)desiredSlots;

                        for(j = i; j < i + desiredSlots; ++j) {
                            // Assigning 2 sets the reserved bit and wipes any old alive bit and
                            // lifetime, so the init methods' |= starts from a clean value.
                            flags[j] = 2;
                            posX[j] = 0;
                            posY[j] = 0;
                            posZ[j] = 0;
                        }

                        return result;
                    }

                    if((flags[j] & 2) != 0) {
                        break;
                    }

                    ++j;
                }
            }
        }

        return result;
    }

    public void releaseSlots() {
        for(int index = this.firstIndex; index < this.firstIndex + this.count; ++index) {
            // Zeroing the flags makes these slots free for allocateSlots; the particle must not be
            // updated or drawn afterwards.
            flags[index] = 0;
        }

        this.active = false;
    }

    public static void loadFrames() {
        ResourceArchive archive = new ResourceArchive("/res/particle_gfx.dat");
        int total = archive.getEntryCount();
        // Entries 0..15 come from SpriteAnimation as multi-frame animations; the seek skips them
        // in the archive, and each later entry becomes a single image.
        frames = new Image[total][];

        int entry;
        for(entry = 0; entry < 16; ++entry) {
            frames[entry] = SpriteAnimation.getFrames(9, entry, 0, 0);
        }

        archive.seek(16);

        for(entry = 16; entry < total; ++entry) {
            byte[] imgData = archive.readEntry();
            Image image = Image.createImage(imgData, 0, imgData.length);
            frames[entry] = new Image[1];
            frames[entry][0] = image;
        }

        archive.close();
    }

    public boolean update(int elapsedMs) {
        this.lifeTimer -= elapsedMs;
        // While the delay is still positive, no slot moves, and the result only reports whether
        // any slot is still alive.
        if(this.lifeTimer <= 0) {
            this.lifeTimer = 0;
        } else {
            return this.liveCount <= 0;
        }

        int i = this.firstIndex;

        while(i < this.firstIndex + this.count) {
            int flagBits = flags[i];
            boolean stillAlive = (flagBits & 1) != 0;
            if(stillAlive) {
                int vx = velX[i];
                int vy = velY[i];
                int vz = velZ[i];
                // Velocities are in units per 1024 ms. Example: 305 over 16 ms gives 4880 >> 10 =
                // 4.
                int dx = elapsedMs * vx >> 10;
                int dy = elapsedMs * vy >> 10;
                int dz = elapsedMs * vz >> 10;
                posX[i] += dx;
                posY[i] += dy;
                posZ[i] += dz;
                // At 16 ms this takes 1 off the lifetime; the slot dies once the remaining
                // lifetime drops below zero.
                int amount = elapsedMs / 10;
                int lifeRemaining = ((flagBits & 0xffff) >> 4) - amount;
                if(lifeRemaining < 0) {
                    stillAlive = false;
                    --this.liveCount;
                }

                int airFriction;
                if(stillAlive) {
                    if(this.kind != 0 && this.kind != 3) {
                        if(this.kind == 1) {
                            // Swirl friction pulls each component toward zero by elapsed * 64 >>
                            // 10 (1 at 16 ms) without crossing zero; the slot dies when all three
                            // components reach zero.
                            airFriction = elapsedMs * 64 >> 10;
                            if(vx > 0) {
                                vx -= airFriction;
                                if(vx <= 0) {
                                    vx = 0;
                                }
                            } else if(vx < 0) {
                                vx += airFriction;
                                if(vx >= 0) {
                                    vx = 0;
                                }
                            }

                            if(vy > 0) {
                                vy -= airFriction;
                                if(vy <= 0) {
                                    vy = 0;
                                }
                            } else if(vy < 0) {
                                vy += airFriction;
                                if(vy >= 0) {
                                    vy = 0;
                                }
                            }

                            if(vz > 0) {
                                vz -= airFriction;
                                if(vz <= 0) {
                                    vz = 0;
                                }
                            } else if(vz < 0) {
                                vz += airFriction;
                                if(vz >= 0) {
                                    vz = 0;
                                }
                            }

                            if(vx == 0 && vy == 0 && vz == 0) {
                                stillAlive = false;
                                --this.liveCount;
                            }
                        } else if(this.kind == 2) {
                            // Burst slots step through frames 8..10 once per update, regardless of
                            // the elapsed time.
                            ++frameIndex[i];
                            if(frameIndex[i] >= 11) {
                                frameIndex[i] = 8;
                            }
                        } else if(this.kind != 5 && this.kind != 6) {
                            // Trail slots bounce. A fall faster than -10 reverses at 5/8 speed and
                            // stops sideways motion (-40 becomes 25); a slower fall just stops.
                            // Otherwise gravity adds -200 * elapsed >> 10, which is -4 at 16 ms.
                            if(posY[i] < 20 && vy <= 0) { // "floor" is Y=20
                                if(vy < -10) {
                                    vy = (short)(-5 * vy >> 3);
                                    vx = 0;
                                } else {
                                    vy = 0;
                                }
                            } else {
                                airFriction = vy + (-200 * elapsedMs >> 10);
                                if(airFriction > 32767) {
                                    airFriction = 32767;
                                }

                                vy = (short)airFriction;
                            }
                        } else {
                            // Adding back the amount subtracted above keeps kind 5's stored
                            // lifetime unchanged on every update.
                            if(posY[i] > 52) { // don't rise past Y=52
                                posY[i] = 52;
                            }

                            if(this.kind != 6) { // kind 5 does not age
                                lifeRemaining += elapsedMs / 10;
                            }
                        }
                    } else if(posY[i] + this.height <= 0) { // kinds 0 and 3 die once below the ground
                        stillAlive = false;
                        --this.liveCount;
                    }
                }

                // Keeps the reserved and alive bits and stores the new lifetime in bits 4..15; the
                // alive bit is then cleared and set again only if the slot survived this update.
                airFriction = flagBits & ~0xfffc | lifeRemaining << 4 & 0xfffc;
                airFriction &= -2;
                if(stillAlive) {
                    airFriction |= 1;
                }

                flags[i] = airFriction;
                velX[i] = (short)vx;
                velY[i] = (short)vy;
                velZ[i] = (short)vz;
            }

            ++i;
        }

        return this.liveCount <= 0;
    }

    // draws the slots back to front by depth
    public void drawSorted(Graphics g, int subImg, int progress, boolean flag) {
        if(this.active) {
            // Indexed by offset from firstIndex. Each pass picks the undrawn slot with the highest
            // posZ, and the >= comparison lets a later slot win a tie.
            boolean[] rendered = new boolean[this.count]; // all start as false

            for(int i = 0; i < this.count; ++i) {
                int maxZ = Integer.MIN_VALUE;
                int maxI = -1;

                int j;
                for(j = this.firstIndex; j < this.firstIndex + this.count; ++j) {
                    if(posZ[j] >= maxZ && !rendered[j - this.firstIndex]) {
                        maxZ = posZ[j];
                        maxI = j;
                    }
                }

                this.drawOne(g, maxI, progress);
                rendered[maxI - this.firstIndex] = true;
            }
        }

    }

    public void drawOne(Graphics g, int i, int progress) {
        boolean visible = (flags[i] & 1) != 0;
        if(visible) {
            // A slot whose combined depth is negative is not drawn.
            int depth = host.depthOf(this, stage.trackLength) + posZ[i]; // depth of this particle plus the slot's offset
            if(depth < 0) {
                visible = false;
            } else {
                int imageScale = stage.sample(depth, true, stage.scratch);
                int centerX = stage.scratch.x;
                int centerY = stage.scratch.y;
                if(this.kind != 5 && this.kind != 6) {
                    int anim = 0;
                    if(progress > 0) {
                        // progress 4096 gives frame 0 and 2048 gives 11 - 5 = 6; zero or less also
                        // uses frame 0. The result is clamped to the last frame, so single-image
                        // entries always use index 0.
                        anim = 11 - (11 * progress >> 12);
                        if(anim < 0) {
                            anim = 0;
                        }
                    }

                    int frameIdx = frameIndex[i];
                    if(anim > frames[frameIdx].length - 1) {
                        anim = frames[frameIdx].length - 1;
                    }

                    Image particleAnim = frames[frameIdx][anim];
                    // Slots whose projected centre lies above the stage's top row are skipped.
                    if(centerY >= stage.topRow) {
                        int ppx = x + posX[i];
                        int ppy = this.height + posY[i];
                        // The slot's offset from the particle's position is scaled by imageScale /
                        // 4096 and added to the projected centre, with y pointing up.
                        int ex = centerX + (ppx * imageScale >> 12);
                        int ey = centerY - (ppy * imageScale >> 12);
                        g.drawImage(particleAnim, ex, ey, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                } else if(centerY >= stage.topRow) {
                    // Kinds 5 and 6 draw the localised string chosen by the slot's frameIndex,
                    // wrapped in white at a fixed place on the screen instead of at the projected
                    // point.
                    MenuCanvas.drawWrappedText(g, PlutoMidlet.getString(frameIndex[i]), 88, 104, 140, 100, GameScreen.smallFont, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0, 8, 0);
                }
            }
        }

    }
}
