import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas class.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static GameCanvas instance;
    static boolean ready = false;
    static boolean paused2;
    static String[] statusTexts = {"loading"};
    static int[] bestTimes;
    static int cameraY3 = 0;
    static int counter = 0;
    static int jumpCount;
    static int scrollX;
    static int scrollY;
    static int isPaused;
    static int elapsed;
    static int totalTime;
    /**
     * prevLevelId and hoverIndex both start at -1, so the first load compares the new id against
     * -1.
     */
    static int prevLevelId = -1;
    static int hoverIndex = -1;
    static int focusIndex = -1;
    static short[][] doorPaths;
    static int gameState;
    static int gameSubState;
    static int[] hitIndex;
    static short pickupCount;
    static byte[] eventKind;
    static short[] eventSprite;
    static short[] eventValue;
    static int enemyCount;
    static int[] enemyX;
    static int[] enemyY2;
    static int[] enemyZ2;
    static byte[] bgData;
    static byte[] enemyStates;
    static byte[] enemyFlags;
    static byte[] colData;
    static byte[] enemyKinds;
    static short[] enemyRefs;
    static short[] ammo3;
    static byte[] enemyDirs;
    static byte[] enemySpeeds;
    static boolean[] enemyDead;
    static short[] enemyPathLens;
    static short[][] enemyPaths;
    static byte[] enemyAnimFrames;
    static int doorCount;
    static int[] doorX;
    static int[] doorY;
    static int[] doorZ;
    static short[] doorIds;
    static short[] doorLinks;
    static boolean[] doorLocked;
    static boolean[] doorOpened;
    static byte[] doorKeyTypes;
    static byte[] doorKeyCounts;
    static int eventDelay;
    static int fadeTimer;
    static boolean bonusEnabled;
    static short[] blockDirs;
    static byte[] blockKinds;
    static byte[] platformKind;
    static byte[] pathLoopFlag;
    static byte[] blockFlags;
    static short[][] levelGrids;
    static short[][] levelTiles;
    static short[][] levelFlags;
    static short[] blockX;
    static short[] blockY;
    static short[] blockZ;
    static short[] blockWidthX;
    static short[] blockWidthY;
    static short[] enemyTimer;
    static int[] blockFixedX;
    static int[] blockFixedY;
    static int[] blockFixedZ;
    static short[] lastX;
    static short[] lastY;
    static short[] lastZ;
    static byte[] hitFlag;
    static byte[] animFrame2;
    static short[] animTimer2;
    static byte[] blockModes;
    static byte[] itemFlags;
    static byte[] blockStates;
    static short[] blockFrames;
    static short[][] coinGrid;
    static short[][] coinFlags;
    static short blockCount;
    static int[] bulletX;
    static short itemCount2;
    static int enemyCount2;
    static int[] bulletY;
    static int[] bulletDir;
    static int[] bulletLife;
    static int[] enemyY;
    static int[] enemyZ;
    static int[] enemyVelocity;
    static int[] enemyActive;
    static boolean[] alive;
    static int itemCount;
    static int[] itemX;
    static int[] itemY;
    static int[] itemZ;
    static byte[] itemKinds;
    static byte[] itemFlags2;
    static byte[] itemStates;
    static short[] doorX2;
    static int targetCount;
    static short[] doorY2;
    static short[] doorState;
    static short[] keyIds;
    static short[] keyFlags;
    static byte[] targetRadiusX;
    static byte[] targetRadiusY;
    static int activeTarget;
    static int coinCount;
    static int[] coinX;
    static int[] coinY;
    static int[] coinZ;
    static byte[] menuFlags;
    static int[] hazardFrame;
    static boolean[] coinActive;
    static byte[] hitState;
    static boolean[] cutVisible;
    static byte[] savedBlockStates;
    static short[] bossX;
    static byte[] bossY;
    static int[] playerX;
    static int[] playerY;
    static int[] playerZ;
    static byte[] nameIds;
    static short[] nameX;
    static byte[] nameFlags;
    static int[] dropX;
    static int[] dropY;
    static boolean[] dropVisible;
    static byte[] enemyLayers;
    static boolean[] doorVisible;

    // Image bank caches used during rendering
    static Image[][] sprites;
    static int[][] levelBuffers;

    static short[] drawIndex;
    static short[] drawFrame;
    static short[] drawOrder;
    static short[] drawDepth;
    static short[] drawType;
    static short[] drawX;
    static short[] drawY;
    static short[] drawZ;
    static short[] drawW;
    static short[] drawH;
    static short[] drawAlpha;
    static long[] effectSeeds;
    static short[] screenX;
    static short[] screenY;
    static short[] effectLife;
    static short[] effectAngles;
    static short[] drawImageA;
    static short[] drawImageB;
    static short drawCount;
    static short drawBatch;
    static short[] effectOffsetZ;
    static short[] effectFlags;

    // Per-cell tile data, allocated only for cells flagged in visibilityBits
    static byte[][] tileCells;
    static byte[][] tileKinds;
    static byte[][] tileLeft;
    static byte[][] tileDeltas;
    static byte[][] tileColors;

    static short mapWidth;
    static short mapHeight;
    static short mapCols;
    static short mapRows;
    static short gridWidth;
    static short gridHeight;
    static byte mapLayers;
    /** Per-layer map cells, indexed {@code x + y * mapWidth}; layer 0 is unused. */
    static byte[][] groundMap;
    static byte[] visibilityBits;
    static byte tileSize;
    static short baseX;
    static short baseY;
    static short screenOffsetX;
    static short screenOffsetY;
    static short layerStride;
    static int currentLevel;
    static int curFrame = -1;
    static int camW;
    static int camH;
    static int camMaxX;
    static int playerTileX;
    static int playerTileY;
    static int playerLayer;
    static int shotCounter;
    static short waitTimer;
    static int moveSpeed;
    static boolean isMoving2;
    static int frameTick2;

    /**
     * Indexed by level - 1 in startLevel.
     */
    static String[] levelFiles = {"level535.bin", "level536.bin", "level537.bin", "level538.bin", "level541.bin", "level540.bin", "level106.bin", "level526.bin", "level108.bin", "level104.bin", "level109.bin", "level113.bin", "level546.bin"};

    static int idleTicks = 0;

    /** Reads a level file and sets up the map, blocks, enemies, doors, items and draw buffers. */
    static void loadLevel(InputStream stream, boolean withProgress) {
        // Header: an int, a length-prefixed block and six shorts are read only to skip them.
        CGame.readInt(stream);
        CGame.skipBytes(CGame.readInt(stream), stream);
        for (int idx = 0; idx < 5; idx++) {
            CGame.readShort(stream);
        }
        CGame.readShort(stream);
        mapLayers = (byte) CGame.readByte(stream);
        mapWidth = CGame.readShort(stream);
        mapHeight = CGame.readShort(stream);
        mapCols = CGame.readShort(stream);
        mapRows = CGame.readShort(stream);
        gridWidth = CGame.readShort(stream);
        gridHeight = CGame.readShort(stream);
        tileSize = (byte) CGame.readByte(stream);
        // delayFrame receives progress steps that rise from 0, set in startLevel, to 100 after
        // loading.
        delayFrame(2, withProgress);
        baseX = CGame.readShort(stream);
        baseY = CGame.readShort(stream);
        // Both products are cast to short. For example, baseX 4 gives 52 and baseY 4 gives 32.
        screenOffsetX = (short) (baseX * 13);
        screenOffsetY = (short) (baseY * 8);
        // For example, mapLayers 3 gives 48.
        layerStride = (short) (mapLayers * 16);
        delayFrame(4, withProgress);
        // Rounds up to whole bytes, one bit per grid cell, so a 10 by 5 grid needs (50 + 7) / 8 =
        // 7 bytes.
        visibilityBits = new byte[(gridWidth * gridHeight + 7) / 8];
        CGame.readFully(visibilityBits, stream);
        delayFrame(5, withProgress);
        tileKinds = new byte[gridWidth * gridHeight][];
        tileCells = new byte[gridWidth * gridHeight][];
        tileLeft = new byte[gridWidth * gridHeight][];
        tileDeltas = new byte[gridWidth * gridHeight][];
        tileColors = new byte[gridWidth * gridHeight][];
        delayFrame(8, withProgress);
        int cell;
        for (int idx = 0; idx < gridWidth * gridHeight; idx++) {
            cell = idx;
            // Bits are read most significant first. Cell 10 sits in byte 1 at shift 8 - 3 = 5, the
            // third bit from the top. Only cells whose bit is 1 get tile arrays; the rest stay
            // null.
            if ((visibilityBits[idx / 8] >> 8 - (idx % 8 + 1) & 1) == 1) {
                tileKinds[cell] = new byte[tileSize * tileSize];
                tileCells[cell] = new byte[tileSize * tileSize];
                // tileLeft and tileDeltas hold two entries per tile cell, so the loop below clears
                // both index n and index n + tileSize * tileSize in them.
                tileLeft[cell] = new byte[tileSize * tileSize * 2];
                tileDeltas[cell] = new byte[tileSize * tileSize * 2];
                tileColors[cell] = new byte[tileSize * tileSize];
                int n = 0;
                while (n < tileCells[cell].length) {
                    tileKinds[cell][n] = 0;
                    tileCells[cell][n] = 0;
                    tileLeft[cell][n] = 0;
                    tileLeft[cell][n + tileCells[cell].length] = 0;
                    tileDeltas[cell][n] = 0;
                    tileDeltas[cell][n + tileCells[cell].length] = 0;
                    tileColors[cell][n] = 0;
                    n += 1;
                }
            }
        }
        delayFrame(11, withProgress);
        // One slot more than mapLayers, so layers are indexed from 1. Slot 0 stays null, and a
        // layer value of 0 from the file fails when used as an index here.
        groundMap = new byte[mapLayers + 1][];
        delayFrame(15, withProgress);
        for (int idx = 1; idx < groundMap.length; idx++) {
            groundMap[idx] = new byte[mapWidth * mapHeight];
            // The last byte may be only partly used. With 20 cells per layer, three bytes are read
            // and the low four bits of the third are dropped.
            for (int j = 0; j < groundMap[idx].length; j += 8) {
                // one byte holds eight cells, most significant bit first
                short packedBits = CGame.readByte(stream);
                for (int n = 0; n < 8 && j + n < groundMap[idx].length; n++) {
                    // Each cell becomes 0 or 1 from its bit.
                    groundMap[idx][j + n] = (byte) (packedBits >> 8 - (n + 1) & 1);
                }
            }
        }
        delayFrame(18, withProgress);
        // Runs after the bit layers are filled and before the markers 11, 8, 5 and 6 are written,
        // so it sees only cells of 0 and 1.
        buildTiles();
        delayFrame(20, withProgress);
        camW = CGame.readShort(stream);
        camH = CGame.readShort(stream);
        camMaxX = CGame.readShort(stream);
        // A negative value is followed by one more short and a byte, read only to keep the stream
        // position.
        if (CGame.readShort(stream) < 0) {
            CGame.readShort(stream);
            CGame.readByte(stream);
        }
        playerTileX = CGame.readShort(stream);
        playerTileY = CGame.readShort(stream);
        playerLayer = CGame.readShort(stream);
        // Marks the player start with 11 over the bit read for that cell. playerLayer must lie in
        // 1..mapLayers, since slot 0 is null.
        groundMap[playerLayer][playerTileX + playerTileY * mapWidth] = 11;
        shotCounter = 0;
        waitTimer = 0;
        moveSpeed = 1;
        isMoving2 = false;
        blockCount = CGame.readShort(stream);
        blockDirs = new short[blockCount];
        pathLoopFlag = new byte[blockCount];
        animFrame2 = new byte[blockCount];
        blockKinds = new byte[blockCount];
        platformKind = new byte[blockCount];
        blockFixedX = new int[blockCount];
        blockFixedY = new int[blockCount];
        blockFixedZ = new int[blockCount];
        blockX = new short[blockCount];
        blockY = new short[blockCount];
        blockZ = new short[blockCount];
        lastX = new short[blockCount];
        lastY = new short[blockCount];
        lastZ = new short[blockCount];
        blockWidthX = new short[blockCount];
        blockWidthY = new short[blockCount];
        enemyTimer = new short[blockCount];
        blockFlags = new byte[blockCount];
        levelGrids = new short[blockCount][];
        levelTiles = new short[blockCount][];
        levelFlags = new short[blockCount][];
        itemFlags = new byte[blockCount];
        blockStates = new byte[blockCount];
        blockModes = new byte[blockCount];
        animTimer2 = new short[blockCount];
        blockFrames = new short[blockCount];
        coinGrid = new short[blockCount][];
        coinFlags = new short[blockCount][];
        hitFlag = new byte[blockCount];
        for (int idx = 0; idx < blockCount; idx++) {
            animTimer2[idx] = 0;
            // Every block starts at point 0, with direction 1 and state -1.
            blockDirs[idx] = 1;
            animFrame2[idx] = 0;
            blockKinds[idx] = (byte) CGame.readByte(stream);
            pathLoopFlag[idx] = (byte) CGame.readByte(stream);
            CGame.readShort(stream);
            platformKind[idx] = (byte) CGame.readByte(stream);
            blockModes[idx] = 0;
            itemFlags[idx] = (byte) CGame.readByte(stream);
            blockFlags[idx] = 1;
            blockStates[idx] = -1;
            levelGrids[idx] = new short[itemFlags[idx]];
            levelTiles[idx] = new short[itemFlags[idx]];
            levelFlags[idx] = new short[itemFlags[idx]];
            coinGrid[idx] = new short[itemFlags[idx]];
            coinFlags[idx] = new short[itemFlags[idx]];
            for (int j = 0; j < itemFlags[idx]; j++) {
                levelGrids[idx][j] = CGame.readShort(stream);
                levelTiles[idx][j] = CGame.readShort(stream);
                levelFlags[idx][j] = CGame.readShort(stream);
                coinFlags[idx][j] = CGame.readShort(stream);
                coinGrid[idx][j] = CGame.readShort(stream);
            }
            // Every block needs at least one point because point 0 is read here. A count of 0
            // throws here, and a negative byte count already fails when the arrays above are
            // created.
            blockFrames[idx] = coinGrid[idx][blockModes[idx]];
            // 20.12 fixed-point positions, 30 units per tile
            blockFixedX[idx] = levelGrids[idx][blockModes[idx]] * 30 << 12;
            blockFixedY[idx] = levelTiles[idx][blockModes[idx]] * 30 << 12;
            blockFixedZ[idx] = levelFlags[idx][blockModes[idx]] * 30 << 12;
            blockX[idx] = (short) (blockFixedX[idx] >> 12);
            blockY[idx] = (short) (blockFixedY[idx] >> 12);
            blockZ[idx] = (short) (blockFixedZ[idx] >> 12);
            // The previous position starts at -1, which no non-negative position equals.
            lastX[idx] = -1;
            lastY[idx] = -1;
            lastZ[idx] = -1;
            hitFlag[idx] = 0;
        }
        delayFrame(25, withProgress);
        // Only the count is read and logged.
        if (CGame.readShort(stream) > 0) {
            System.out.println("bumpers!!!!!!!!!!!!!!!");
        }
        delayFrame(30, withProgress);
        enemyCount2 = CGame.readShort(stream);
        bulletLife = new int[enemyCount2];
        enemyY = new int[enemyCount2];
        enemyZ = new int[enemyCount2];
        enemyVelocity = new int[enemyCount2];
        bulletY = new int[enemyCount2];
        bulletDir = new int[enemyCount2];
        enemyActive = new int[enemyCount2];
        alive = new boolean[enemyCount2];
        itemCount2 = 0;
        for (int idx = 0; idx < enemyCount2; idx++) {
            bulletLife[idx] = CGame.readShort(stream) * 30;
            enemyY[idx] = CGame.readShort(stream) * 30;
            enemyZ[idx] = CGame.readShort(stream) * 30;
            bulletY[idx] = CGame.readShort(stream);
            bulletDir[idx] = bulletY[idx];
            enemyVelocity[idx] = 0;
            enemyActive[idx] = 0;
            // An entry inside the map is marked 8 in groundMap. Its layer must be above 0 because
            // layer 0 is null. An entry outside the map is flagged alive and counted in
            // itemCount2. Here bulletLife, enemyY and enemyZ act as column, row and layer.
            if (bulletLife[idx] / 30 >= 0 && bulletLife[idx] / 30 <= mapWidth && enemyY[idx] / 30 >= 0 && enemyY[idx] / 30 <= mapHeight && enemyZ[idx] / 30 > 0 && enemyZ[idx] / 30 <= mapLayers) {
                alive[idx] = false;
            } else {
                alive[idx] = true;
                itemCount2++;
            }
        }
        // Holds the indices of alive entries in their original order; alive {false, true, false,
        // true} gives {1, 3}.
        bulletX = new int[itemCount2];
        int bulletIndex = 0;
        for (int j = 0; j < enemyCount2; j++) {
            if (alive[j]) {
                bulletX[bulletIndex++] = j;
            } else {
                groundMap[enemyZ[j] / 30][bulletLife[j] / 30 + enemyY[j] / 30 * mapWidth] = 8;
            }
        }
        delayFrame(35, withProgress);
        targetCount = CGame.readShort(stream);
        doorY2 = new short[targetCount];
        doorState = new short[targetCount];
        keyIds = new short[targetCount];
        keyFlags = new short[targetCount];
        targetRadiusX = new byte[targetCount];
        targetRadiusY = new byte[targetCount];
        for (int j = 0; j < targetCount; j++) {
            // Products are cast to short, so only file values up to 1092 keep their value: 1092 *
            // 30 = 32760.
            doorY2[j] = (short) (CGame.readShort(stream) * 30);
            doorState[j] = (short) (CGame.readShort(stream) * 30);
            keyIds[j] = (short) (CGame.readShort(stream) * 30);
            keyFlags[j] = (short) (CGame.readShort(stream) * 30);
            targetRadiusX[j] = (byte) CGame.readByte(stream);
            targetRadiusY[j] = (byte) CGame.readByte(stream);
        }
        // link records are read and skipped
        short linkCount = CGame.readShort(stream);
        for (int j = 0; j < linkCount; j++) {
            CGame.readShort(stream);
            CGame.readShort(stream);
            CGame.readShort(stream);
            short targetPortalId = CGame.readShort(stream);
            CGame.readByte(stream);
            CGame.readByte(stream);
            // A record whose target is -1 carries 9 more bytes after its base 10: a byte, three
            // shorts and two bytes. All of them must be read to keep the stream aligned for the
            // coin section.
            if (targetPortalId == -1) {
                CGame.readByte(stream);
                CGame.readShort(stream);
                CGame.readShort(stream);
                CGame.readShort(stream);
                CGame.readByte(stream);
                CGame.readByte(stream);
            }
        }
        delayFrame(37, withProgress);
        coinCount = CGame.readShort(stream);
        coinX = new int[coinCount];
        coinY = new int[coinCount];
        coinZ = new int[coinCount];
        menuFlags = new byte[coinCount];
        hazardFrame = new int[coinCount];
        coinActive = new boolean[coinCount];
        hitState = new byte[coinCount];
        for (int j = 0; j < coinCount; j++) {
            hazardFrame[j] = 0;
            coinX[j] = CGame.readShort(stream) * 30;
            coinY[j] = CGame.readShort(stream) * 30;
            coinZ[j] = CGame.readShort(stream) * 30;
            menuFlags[j] = (byte) CGame.readByte(stream);
            coinActive[j] = true;
            hitState[j] = 0;
        }
        delayFrame(40, withProgress);
        // A single short is read here only to move past it.
        CGame.readShort(stream);
        delayFrame(43, withProgress);
        pickupCount = CGame.readShort(stream);
        eventKind = new byte[pickupCount];
        eventSprite = new short[pickupCount];
        eventValue = new short[pickupCount];
        for (int j = 0; j < pickupCount; j++) {
            eventKind[j] = (byte) CGame.readByte(stream);
            eventSprite[j] = CGame.readShort(stream);
            eventValue[j] = CGame.readShort(stream);
        }
        delayFrame(45, withProgress);
        enemyCount = CGame.readShort(stream);
        enemyX = new int[enemyCount];
        enemyY2 = new int[enemyCount];
        enemyZ2 = new int[enemyCount];
        bgData = new byte[enemyCount];
        enemyStates = new byte[enemyCount];
        enemyFlags = new byte[enemyCount];
        colData = new byte[enemyCount];
        enemyKinds = new byte[enemyCount];
        enemyRefs = new short[enemyCount];
        ammo3 = new short[enemyCount];
        enemyDirs = new byte[enemyCount];
        enemySpeeds = new byte[enemyCount];
        enemyDead = new boolean[enemyCount];
        enemyPathLens = new short[enemyCount];
        enemyPaths = new short[enemyCount][];
        enemyAnimFrames = new byte[enemyCount];
        for (int j = 0; j < enemyCount; j++) {
            enemyDead[j] = false;
            enemyFlags[j] = 0;
            bgData[j] = (byte) CGame.readByte(stream);
            enemyStates[j] = (byte) CGame.readByte(stream);
            colData[j] = (byte) CGame.readByte(stream);
            ammo3[j] = CGame.readShort(stream);
            enemyDirs[j] = (byte) CGame.readByte(stream);
            enemySpeeds[j] = (byte) CGame.readByte(stream);
            enemyKinds[j] = (byte) CGame.readByte(stream);
            enemyAnimFrames[j] = 0;
            // Kind 0 reads its own position in tiles and scales it. Kind 1 copies a block's
            // position, which is already in units. Any other kind reads neither and keeps position
            // 0.
            if (enemyKinds[j] == 0) {
                enemyX[j] = CGame.readShort(stream) * 30;
                enemyY2[j] = CGame.readShort(stream) * 30;
                enemyZ2[j] = CGame.readShort(stream) * 30;
            } else if (enemyKinds[j] == 1) {
                // placed on a block: take that block's position
                enemyRefs[j] = CGame.readShort(stream);
                // enemyRefs must be a valid block index. Blocks are read earlier in this method,
                // so their positions already exist.
                enemyX[j] = blockX[enemyRefs[j]];
                enemyY2[j] = blockY[enemyRefs[j]];
                enemyZ2[j] = blockZ[enemyRefs[j]];
            }
            enemyPathLens[j] = CGame.readShort(stream);
            enemyPaths[j] = new short[enemyPathLens[j]];
            for (int k = 0; k < enemyPathLens[j]; k++) {
                enemyPaths[j][k] = CGame.readShort(stream);
            }
            if (colData[j] == 0) {
                for (int k = 0; k < enemyPathLens[j]; k++) {
                    short point = enemyPaths[j][k];
                }
            }
        }
        delayFrame(48, withProgress);
        // Must follow the enemy loop, which resets every enemyDead entry to false. A kind 3 event
        // targets enemy eventSprite and leaves it dead unless its value is 1.
        for (int j = 0; j < pickupCount; j++) {
            if (eventKind[j] == 3) {
                enemyDead[eventSprite[j]] = eventValue[j] != 1;
            }
        }
        doorCount = CGame.readShort(stream);
        doorX = new int[doorCount];
        doorY = new int[doorCount];
        doorZ = new int[doorCount];
        doorIds = new short[doorCount];
        doorLinks = new short[doorCount];
        doorLocked = new boolean[doorCount];
        doorKeyTypes = new byte[doorCount];
        doorKeyCounts = new byte[doorCount];
        doorOpened = new boolean[doorCount];
        doorPaths = new short[doorCount][];
        for (int j = 0; j < doorCount; j++) {
            doorOpened[j] = false;
            doorX[j] = CGame.readShort(stream) * 30;
            doorY[j] = CGame.readShort(stream) * 30;
            doorZ[j] = CGame.readShort(stream) * 30;
            doorIds[j] = (short) j;
            doorLinks[j] = CGame.readShort(stream);
            // -2 marks a locked door: key type and key count follow, then the real link. Any other
            // value is the link itself.
            if (doorLinks[j] == -2) {
                doorLocked[j] = true;
                doorKeyTypes[j] = (byte) CGame.readByte(stream);
                doorKeyCounts[j] = (byte) CGame.readByte(stream);
                doorLinks[j] = CGame.readShort(stream);
            } else {
                doorKeyTypes[j] = 0;
                doorKeyCounts[j] = 0;
                doorLocked[j] = false;
            }
            short pointCount = CGame.readShort(stream);
            // Three header shorts come first, then three entries per point, so 2 points give (2 +
            // 1) * 3 = 9 entries. Each point's second and third entries come from single bytes.
            doorPaths[j] = new short[(pointCount + 1) * 3];
            doorPaths[j][0] = CGame.readShort(stream);
            doorPaths[j][1] = CGame.readShort(stream);
            doorPaths[j][2] = CGame.readShort(stream);
            for (int n = 0; n < pointCount; n++) {
                doorPaths[j][3 + n * 3] = CGame.readShort(stream);
                doorPaths[j][3 + n * 3 + 1] = CGame.readByte(stream);
                doorPaths[j][3 + n * 3 + 2] = CGame.readByte(stream);
            }
        }
        delayFrame(49, withProgress);
        itemCount = CGame.readShort(stream);
        itemKinds = new byte[itemCount];
        itemFlags2 = new byte[itemCount];
        itemStates = new byte[itemCount];
        doorX2 = new short[itemCount];
        itemX = new int[itemCount];
        itemY = new int[itemCount];
        itemZ = new int[itemCount];
        for (int j = 0; j < itemCount; j++) {
            itemX[j] = CGame.readShort(stream) * 30;
            itemY[j] = CGame.readShort(stream) * 30;
            itemZ[j] = CGame.readShort(stream) * 30;
            itemKinds[j] = (byte) CGame.readByte(stream);
            itemFlags2[j] = (byte) CGame.readByte(stream);
            itemStates[j] = 0;
            doorX2[j] = 0;
            // Items with flag 0 are marked 5 in groundMap; all others are marked 6.
            if (itemFlags2[j] == 0) {
                groundMap[itemZ[j] / 30][itemX[j] / 30 + itemY[j] / 30 * mapWidth] = 5;
            } else {
                groundMap[itemZ[j] / 30][itemX[j] / 30 + itemY[j] / 30 * mapWidth] = 6;
            }
        }
        delayFrame(50, withProgress);
        // A single short is read here only to move past it.
        CGame.readShort(stream);
        delayFrame(51, withProgress);
        frameTick2 = 0;
        activeTarget = -1;
        cutVisible = new boolean[coinCount];
        savedBlockStates = new byte[blockCount];
        bossX = new short[blockCount];
        bossY = new byte[blockCount];
        playerX = new int[blockCount];
        playerY = new int[blockCount];
        playerZ = new int[blockCount];
        nameIds = new byte[blockCount];
        nameX = new short[blockCount];
        nameFlags = new byte[blockCount];
        // dropX and dropY are sized by enemyCount2, while dropVisible and enemyLayers are sized by
        // enemyCount.
        dropY = new int[enemyCount2];
        dropX = new int[enemyCount2];
        dropVisible = new boolean[enemyCount];
        enemyLayers = new byte[enemyCount];
        doorVisible = new boolean[doorCount];
        // Runs after every per-block, per-coin and per-enemy array has been allocated with the new
        // counts.
        resetLevelState();
        levelBuffers = new int[2][];
        delayFrame(55, withProgress);
        // Keeps the previous load's values before they are overwritten, for the two comparisons
        // below. On the first load, the previous values are the initial -1 and 0.
        prevLevelId = hoverIndex;
        focusIndex = idleTicks;
        hoverIndex = CGame.readByte(stream);
        idleTicks = CGame.readByte(stream);
        // The byte read above is only consumed. The value kept is (currentLevel + 8) % 11 + 1,
        // always in 1..11: level 1 gives 10 and level 3 gives 1.
        idleTicks = (currentLevel + 8) % 11 + 1;
        CGame.readByte(stream);
        CGame.closeStream(stream);
        Object placeholder = null;
        CGame.pause(200);
        curFrame = hoverIndex;
        // graphics are reloaded only when the id read from the level changed
        if (prevLevelId != hoverIndex) {
            loadTileGraphics(withProgress);
        } else {
            // When the graphics are kept, the progress steps still advance from 56 to 92 in steps
            // of 3.
            for (int j = 56; j < 95; j += 3) {
                delayFrame(j, withProgress);
            }
        }
        delayFrame(95, withProgress);
        // Runs only when idleTicks differs from the previous load's value.
        if (focusIndex != idleTicks) {
            onHide();
        }
        delayFrame(96, withProgress);
        // The draw and effect buffers are fixed at 50 entries per level.
        drawIndex = new short[50];
        drawFrame = new short[50];
        drawOrder = new short[50];
        drawDepth = new short[50];
        drawType = new short[50];
        drawX = new short[50];
        drawY = new short[50];
        drawZ = new short[50];
        drawW = new short[50];
        drawH = new short[50];
        drawAlpha = new short[50];
        effectSeeds = new long[50];
        screenX = new short[50];
        screenY = new short[50];
        effectLife = new short[50];
        effectAngles = new short[50];
        drawImageA = new short[50];
        drawImageB = new short[50];
        drawCount = 0;
        effectOffsetZ = new short[50];
        effectFlags = new short[50];
        drawBatch = 0;
        delayFrame(97, withProgress);
        // hitIndex is not created here. It must already hold at least two entries.
        for (int j = 0; j < 2; j++) {
            hitIndex[j] = -1;
        }
        delayFrame(98, withProgress);
        jumpCount = 0;
        scrollX = 0;
        scrollY = 0;
        totalTime = 0;
        isPaused = 0;
        elapsed = 0;
        fadeTimer = 0;
        eventDelay = 0;
        bonusEnabled = false;
        delayFrame(99, withProgress);
    }

    /**
     * Loads the level with the given 1-based number from its level file.
     */
    static void startLevel(int level, boolean withProgress) {
        delayFrame(0, withProgress);
        currentLevel = level;
        // cameraY3 also keeps the level number.
        cameraY3 = level;
        CGame.prepareLoading();
        // level is 1-based: 1..13 map to the 13 entries of levelFiles, and any other value throws.
        loadLevel(CGame.openResource(levelFiles[level - 1]), withProgress);
        delayFrame(100, withProgress);
    }

    /**
     * Loads every image of a bank into {@link #sprites}.
     *
     * @param pack
     *            image pack id
     * @param bank
     *            image bank index
     */
    static void loadImageBank(int pack, int bank) {
        CGame.openImageBank(bank);
        // sprites[bank] must already be allocated, and its length decides how many images are
        // loaded. The bank stays open for all loads and is closed after the last one.
        for (int k = 0; k < sprites[bank].length; k++) {
            sprites[bank][k] = CGame.loadImage(pack, bank, k);
        }
        CGame.closeImageBank(bank);
        CGame.pause(200);
    }
}
