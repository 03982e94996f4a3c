/*
 * Draws tiles as textured 3D boxes with M3G: renderSprite rewrites one shared 16-vertex position
 * array per tile, and every mesh from createMesh uses that array with its own texture. initialize
 * must run first to set up the camera and the array. The Graphics target stays bound across
 * consecutive renderSprite calls and is released by endFrame, which renderSprite calls itself when
 * no linked tile follows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class Scene3D {
    public static Graphics3D graphics3D;
    
    private static Camera camera;
    private static Transform cameraTransform;

    private static short vertexCoords[];
    private static VertexArray vertices;
    
    private static boolean targetBound;

    public static void initialize(Graphics3D g3d) {
        if(graphics3D == null) {
            graphics3D = g3d;
            cameraTransform = new Transform();
            cameraTransform.setIdentity();
            // A 180 degree turn about x negates y and z in camera space.
            cameraTransform.postRotate(180F, 1.0F, 0.0F, 0.0F);
            camera = new Camera();
            camera.setTransform(cameraTransform);
            // Scales x by 1/88 and y by 1/104, matching the 88 and 104 offsets renderSprite
            // subtracts to centre coordinates.
            float[] projMatrix = new float[16];
            projMatrix[0] = 0.011363637F;
            projMatrix[5] = 0.009615385F;
            projMatrix[10] = 1.0F;
            projMatrix[11] = 0.1F;
            projMatrix[14] = -1.0F;
            Transform trans = new Transform();
            trans.set(projMatrix);
            camera.setGeneric(trans);
            // Every component starts at 1 and renderSprite writes only x and y, so each z stays 1;
            // dispose keeps this array, so a later initialize reuses it.
            if(vertexCoords == null) {
                vertexCoords = new short[48];
                for(int i = 0; i < 48; i++)
                    vertexCoords[i] = 1;
                vertices = new VertexArray(16, 3, 2);
                vertices.set(0, 16, vertexCoords);
            }
        }
    }

    public static void dispose() {
        graphics3D = null;
        camera = null;
        cameraTransform = null;
    }

    public static Mesh createMesh(byte imageData[]) {
        Image img = Image.createImage(imageData, 0, imageData.length);
        Image2D image2d = new Image2D(99, img);
        Texture2D texture2d = new Texture2D(image2d);
        image2d = null;
        // With the 1/32 scale set below, 32 becomes 1.0; the four corner pairs repeat once per
        // strip.
        short texCoords[] = {
            32, 0, 0, 0, 32, 32, 0, 32, 32, 0, 
            0, 0, 32, 32, 0, 32, 32, 0, 0, 0, 
            32, 32, 0, 32, 32, 0, 0, 0, 32, 32, 
            0, 32
        };
        VertexBuffer vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(vertices, 1.0F, null);
        // Implicit indices from 0: four strips of 4 vertices, one quad each, covering all 16
        // vertices.
        TriangleStripArray triangleStripArray = new TriangleStripArray(0, new int[] {
            4, 4, 4, 4
        });
        Appearance appearance = new Appearance();
        appearance.setTexture(0, texture2d);
        VertexArray textureVertexArray = new VertexArray(16, 2, 2);
        textureVertexArray.set(0, 16, texCoords);
        vertexBuffer.setTexCoords(0, textureVertexArray, 0.03125F, null);
        Mesh mesh = new Mesh(vertexBuffer, triangleStripArray, appearance);
        texture2d = null;
        texCoords = null;
        return mesh;
    }

    public static void renderSprite(Graphics g, Tile tile, int centerX, int centerY, int scale, int depth, int clipOffset, BackdropLayer layer) {
        // scale is fixed point with 4096 as 1.0: 4096 gives a face 16 wide and 16 high, 2048 one 8
        // by 8.
        int halfWidth1 = 8 * scale >> 12;
        int fullHeight1 = 16 * scale >> 12;
        int halfWidth2, fullHeight2, tileOffsetX, tileOffsetY;

        // When the clip trims the whole height nothing is drawn, but any bound target is still
        // released.
        if(clipOffset >= fullHeight1) {
            endFrame();
            return;
        }

        Vector3 point = layer.scratch;
        // The far face is placed by sampling the layer at depth + 102, which also gives its scale;
        // its x shifts by the scaled tile x and its y is reduced by the scaled tile height.
        int layerScale = layer.sample(depth + 102, true, point);
        halfWidth2 = 8 * layerScale >> 12;
        fullHeight2 = 16 * layerScale >> 12;
        tileOffsetX = point.x + (tile.x * layerScale >> 12);
        tileOffsetY = point.y - (tile.height * layerScale >> 12);

        if(clipOffset >= fullHeight2) {
            endFrame();
            return;
        }

        int clippedHeight2 = fullHeight2 - clipOffset;
        int clippedHeight1 = fullHeight1 - clipOffset;
        int clippedY = centerY - clipOffset;
        int clippedTileY = tileOffsetY - clipOffset;

        centerX -= 88;
        clippedY -= 104;
        tileOffsetX -= 88;
        clippedTileY -= 104;

        short x1 = (short)(centerX - halfWidth1);
        short x2 = (short)(centerX + halfWidth1);
        short y1 = (short)(clippedY - clippedHeight1);
        short y2 = (short)clippedY;
        short tx1 = (short)(tileOffsetX - halfWidth2);
        short tx2 = (short)(tileOffsetX + halfWidth2);
        short ty1 = (short)(clippedTileY - clippedHeight2);
        short ty2 = (short)clippedTileY;

        // Vertices 0-3 join the near and far left edges, 4-7 the right edges, 8-11 the top edges,
        // and 12-15 form the near face.
        vertexCoords[0] = x1;
        vertexCoords[1] = y1;
        vertexCoords[3] = tx1;
        vertexCoords[4] = ty1;

        vertexCoords[6] = x1;
        vertexCoords[7] = y2;
        vertexCoords[9] = tx1;
        vertexCoords[10] = ty2;

        vertexCoords[12] = tx2;
        vertexCoords[13] = ty1;
        vertexCoords[15] = x2;
        vertexCoords[16] = y1;

        vertexCoords[18] = tx2;
        vertexCoords[19] = ty2;
        vertexCoords[21] = x2;
        vertexCoords[22] = y2;

        vertexCoords[24] = tx2;
        vertexCoords[25] = ty1;
        vertexCoords[27] = tx1;
        vertexCoords[28] = ty1;

        vertexCoords[30] = x2;
        vertexCoords[31] = y1;
        vertexCoords[33] = x1;
        vertexCoords[34] = y1;

        vertexCoords[36] = x2;
        vertexCoords[37] = y1;
        vertexCoords[39] = x1;
        vertexCoords[40] = y1;

        vertexCoords[42] = x2;
        vertexCoords[43] = y2;
        vertexCoords[45] = x1;
        vertexCoords[46] = y2;

        // Uploaded again after every write, because M3G copies the values at set time.
        vertices.set(0, 16, vertexCoords);

        if(!targetBound) {
            graphics3D.bindTarget(g, false, 0);
            graphics3D.setCamera(camera, cameraTransform);
            targetBound = true;
        }

        if(tile.type.mesh != null)
            graphics3D.render(tile.type.mesh, null);

        boolean shouldEndFrame = true;
        // If the linked previous tile is on the same row, of category 2 and has a mesh, the target
        // stays bound for it; otherwise the binding ends here.
        Tile adjacent = tile.prev;
        if(adjacent != null && adjacent.y == tile.y && 
           adjacent.type.category == 2 && adjacent.type.mesh != null) {
            shouldEndFrame = false;
        }
        if(shouldEndFrame)
            endFrame();
    }

    public static void endFrame() {
        if(targetBound) {
            graphics3D.releaseTarget();
            targetBound = false;
        }
    }

    public static boolean isFruitType(int type) {
        // Types 5 and 30 to 38 are in both this set and the bounce set.
        return type == 29 || (type >= 22 && type <= 25) || type == 5 || (type >= 30 && type <= 38);
    }

    public static boolean isBounceType(int type) {
        return type == 6 || type == 5 || (type >= 30 && type <= 38);
    }
}
