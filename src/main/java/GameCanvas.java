import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * paintScreen is static and reads the screen size through this field, so it must be set before
     * the first paint.
     */
    static GameCanvas instance;
    static boolean paused = false;
    static boolean pauseAfterLoad = false;
    static boolean creditsRolling;
    static boolean loaded;
    static int creditsScroll;  // credits scroll position, fixed point (12 fraction bits)
    static int creditsSpeed;
    static int stillTicks;
    static int lastHandledKey;
    static boolean redrawPlayFrame;
    static boolean firstRun;
    /**
     * Compared as a zero-based level index; 0 means only the first level is open.
     */
    static int unlockedLevels = 0;  // last unlocked level
    static byte effectsMode = 1;
    static byte mode = 0;
    static byte musicOn = 1;  // sound toggle
    static byte language = 0;
    static String[] statusTexts = {"loading"};
    static int cycleCount = 0;
    static int cameraX3 = 0;
    static int levelIndex;
    static int[] bestTimes;
    static int[] bestGems;
    static int[] bestRanks;
    static int lastLevelPlayed = 0;
    static int totalGems = 0;
    static int counter = 0;
    static boolean hintShown;
    static int cameraX4;
    static int cameraY4;
    static int fadeStep;
    static int phase;
    static int footerScroll;
    static int ticks;
    static boolean resumePending = false;
    static String[] labels;
    static String[] wrappedLines;
    static int fallCount;
    static int scrollY;
    static int totalTime;
    static int elapsed;
    static int cursorX;
    static int currentType;
    /**
     * prevLevelTheme and levelTheme both start at -1, so the first load compares the new id against
     * -1.
     */
    static int prevLevelTheme = -1;
    static int levelTheme = -1;
    static int focusIndex = -1;
    static int animTick = 0;
    static boolean roundActive;
    static byte roundType;
    static int roundTime;
    static int roundTimeRise;
    static short[][] zoneSequences;
    static short[] currentSequence;
    static int sequenceLength;
    static int sequenceEndTick;
    static int sequenceTick;
    static boolean replaying;
    static int nextSequenceEntry;
    static int currentSequenceIndex;
    static int cursorY;
    static int targetX;
    static int targetY;
    static int offsetX;
    static int offsetY;
    static int viewWidth;
    static int viewHeight;
    static byte tileSize;
    static boolean menuPending;
    static boolean bufferReady;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferX;
    static int bufferY;
    static int bufferWidth;
    static int bufferHeight;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static Image edgeImage;
    static int edgeOffset;
    static boolean edgeVisible;
    static int shakeTimer = 0;
    static int animTicks = 0;
    static int lastPaintedTick;
    static long frameStartTime;
    static long frameDuration;
    static int fps;
    static int framesThisSecond;
    static long fpsTimer;
    static short[] tileMap;
    static short[] tileFlags;
    static short[] tileAttrs;
    static int[] spriteX;
    static int[] spriteY;
    static int[] spriteVelX;
    static int[] spriteVelY;
    static int[] spriteWidth;
    static int[] spriteHeight;
    static int[] spriteFrame;
    static int[] spriteTimer;
    static short[] spriteAnim;
    static int[] spriteHealth;
    static int[] spriteTargetX;
    static int[] spriteTargetY;
    static int[] spriteStartX;
    static int[] spriteStartY;
    static int[] spriteScore;
    static int[] spriteCombo;
    static boolean[] spriteActive;
    static boolean[] spriteVisible;
    static int[] spriteAnimSpeed;
    static int[] spriteLayer;
    static int[][][] spritePaths;
    static boolean[] spriteFlipped;
    static boolean[] spriteFalling;
    static boolean[] spriteJumping;
    static boolean[] spriteLanded;
    static boolean[] spriteHit;
    static boolean[] spriteStunned;
    static boolean[] spriteFrozen;
    static boolean[] spriteShielded;
    static boolean[] spriteBoosted;
    static boolean[] spriteFinished;
    static boolean[] spriteWaiting;
    static boolean[] spriteBlocked;
    static boolean[] spriteSelected;
    static boolean[] spriteHighlighted;
    static short[] pieceIds;
    static short pieceCount;
    static byte[] pieceTypes;
    static short[] pieceX;
    static short[] pieceY;
    static int pieceTotal;
    static int[] pieceColors;
    static int[] pieceTimers;
    static int[] pieceScores;
    static byte[] pieceRotations;
    static byte[] pieceStates;
    static byte[] pieceWidths;
    static byte[] pieceHeights;
    static byte[] pieceFlags;
    static short[] pieceTargetX;
    static short[] pieceTargetY;
    static byte[] pieceSpeeds;
    static byte[] pieceDelays;
    static boolean[] pieceLocked;
    static short[] pieceOrder;
    static short[][] pieceShapes;
    static byte[] pieceLayers;
    static int itemCount;
    static int[] itemX;
    static int[] itemY;
    static int[] itemValues;
    static short[] itemTypes;
    static short[] itemTimers;
    static boolean[] itemActive;
    static boolean[] itemCollected;
    static byte[] itemFrames;
    static byte[] itemAnimFrame;
    static int bonusTimer;
    static int bonusValue;
    static int bonusIndex;
    static boolean bonusActive;
    static short[] effectIds;
    static byte[] effectTypes;
    static byte[] effectFrames;
    static byte[] effectStates;
    static byte[] effectLayers;
    static short[][] effectPathsX;
    static short[][] effectPathsY;
    static short[][] effectTimings;
    static short[] effectX;
    static short[] effectY;
    static short[] effectVelX;
    static short[] effectVelY;
    static short[] effectTimers;
    static short[] effectColors;
    static int[] particleX;
    static int[] particleY;
    static int[] particleLife;
    static short[] particleVelX;
    static short[] particleVelY;
    static short[] particleColors;
    static byte[] particleTypes;
    static byte[] particleSizes;
    static short[] textX;
    static byte[] textTypes;
    static byte[] textStates;
    static byte[] textFrames;
    static short[] textY;
    static short[][] textWidths;
    static short textCount;
    static int[] textTimers;
    static short messageCount;
    static int messageTimer;
    static int[] slotX;
    static int[] crumbleY;
    static int[] enemyVelX;
    static int[] enemyVelY;
    static int[] enemyTimers;
    static int[] enemyHealth;
    static int[] enemyTypes;
    static int[] crumbleTriggered;
    static int slotCount;
    static int[] offMapCrumbles;
    static int[] crumbleDelay;
    static int[] bulletVel;
    static byte[] bulletTypes;
    static byte[] bulletOwners;
    static byte[] bulletStates;
    static short[] bulletTimers;
    static int bulletCount;
    static short[] platformX;
    static short[] platformY;
    static short[] platformWidths;
    static short[] platformHeights;
    static byte[] platformTypes;
    static byte[] platformStates;
    static int platformCount;
    static int platformIndex;
    static int[] switchX;
    static int[] switchY;
    static int[] switchTargets;
    static byte[] switchStates;
    static int[] switchTimers;
    static boolean switchActive = false;
    static byte[] switchTypes;
    static int switchCount;
    static int triggerIndex;
    static int triggerTimer;
    static int triggerCount;
    static boolean[] triggerFired;
    static byte[] triggerTypes;
    static short[] triggerTargets;
    static byte[] triggerActions;
    static int[] hazardX;
    static int[] hazardY;
    static int[] hazardTimers;
    static byte[] hazardTypes;
    static short[] hazardRanges;
    static byte[] hazardStates;
    static int[] coinX;
    static int[] coinY;
    static boolean[] coinCollected;
    static byte[] coinTypes;
    static boolean[] coinVisible;
    static boolean suspended = false;
    static boolean[] checkpointReached;
    static byte[][][] spriteFrameData;
    static int[][] spriteFrameOffsets;
    static byte[][][] tileFrameData;
    static int[][] tileFrameOffsets;
    static byte[][][] effectFrameData;
    static int[][] effectFrameOffsets;
    static Image[][] spriteImages;
    static short[][] imageWidths;
    static short[][] imageHeights;
    static int[][] imageColors;
    static byte[][] imageModes;
    static byte[][][] animSequences;
    static short[][][] animDurations;
    static byte[][][][] frameModules;
    static byte[][][][] frameModuleFlags;
    static byte[][][][] frameModuleOffsets;
    static int[] fillColors;
    static int[][] levelGrid;
    static short[][] blockPathY;
    static short[] levelWidths;
    static short[] levelHeights;
    static short[] levelStartX;
    static short[] levelStartY;
    static short[] levelExitX;
    static short[] levelExitY;
    static short[] levelTimeLimits;
    static short[] levelParTimes;
    static short[] levelItemCounts;
    static short[] levelEnemyCounts;
    static long[] levelRecords;
    static short[] levelThemes;
    static short[] levelMusic;
    static short[] levelBackgrounds;
    static short[] levelLayouts;
    static short[] levelOffsets;
    static short[] levelSizes;
    static short levelCount;
    static short levelPage;
    static short[] stageIds;
    static short[] stageOffsets;
    static short[] stageSizes;
    static short[][] stageLayouts;
    static short[][][] stageObjectsX;
    static short[][][] stageObjectsY;
    static short[][][] stageObjectTypes;
    static short[][][] stageObjectParams;
    static byte[][] stageFlags;
    static byte[][] stageColors;
    static byte[][] stageTriggers;
    static byte[][] stageLinks;
    static byte[][] stageOrders;
    static short mapWidth;
    static short mapHeight;
    static short mapOffsetX;
    static short mapOffsetY;
    static short mapScrollX;
    static short mapScrollY;
    static byte mapTheme;
    static byte[][] mapCells;
    static byte[] mapRow;
    static byte mapLayer;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int viewDepth;
    static int menuIndex = 0;
    static int menuTop;
    static int menuSelection = -1;  // current selected item
    static int menuCount;
    static int menuScroll = 0;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuTimer;
    static short dialogId;
    static int dialogTimer;
    static boolean dialogVisible;
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogHeight;
    static int dialogPage;
    static int dialogPages;
    static int dialogLine;
    static int dialogLines;
    static boolean[] playerActive;
    static int[] savedBlockFixedX;
    static int[] savedBlockFixedY;
    static int[] acceleration;
    static int[] playerSpeedX;
    static int[] playerSpeedY;
    static int[] startAcceleration;
    /**
     * Index 0 applies at stepsSinceGem 0 and index 1 from stepsSinceGem 22 on; see applyAcceleration.
     */
    static int[] maxSpeed = {8192, 8192};
    static int[] speedSteps = {1024, 26};
    static int scaleUnit = 128;
    static int[] playerFrame;
    static int[] playerAnimTimer;
    static int playerCount;
    static int playerTurn;
    static int[] moveAxis;
    static int[] moveSign;
    static int[] facing;
    static int[] facingSign;
    static int activePlayer;
    static int[] spriteState;
    static int[] playerLives;
    static int[] playerScores;
    static boolean twoPlayerMode;
    static boolean levelComplete;
    static boolean fastForward;
    static int paletteIndex;
    static int paletteTimer;
    static boolean flashActive = false;
    static int flashTimer = 0;
    static int[] rainbowColors = {16740746, 16736222, 14768383, 12087039, 8229119, 5351167, 4177151, 915338, 4652882, 8257343, 13434624, 16760638, 16750401};
    /**
     * Colour cycle for highlights. Indices are taken modulo rainbowLightColors.length, so the cycle length
     * follows the array.
     */
    static int[] rainbowLightColors = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021, 11403098, 15659548, 16765557, 16760196};
    static byte[] cornerTilesA = {-1, 2, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 3, 3, 2, 3, -1, -1, -1};
    static byte[] cornerTilesB = {-1, -1, -1, -1, 4, 4, 6, 6, 4, 4, 6, 6, 6, 6, 4, 4, 4, 6, -1, -1, -1};
    static byte[][] digitRects = {{0, 0, 3, 1, 0, 1, 1, 3, 2, 1, 1, 3, 0, 4, 3, 1}, {1, 0, 1, 1, 2, 0, 1, 5}, {0, 0, 2, 1, 2, 0, 1, 3, 0, 2, 2, 1, 0, 3, 1, 2, 1, 4, 2, 1}, {0, 0, 2, 1, 2, 0, 1, 5, 1, 2, 1, 1, 0, 4, 2, 1}, {0, 0, 1, 3, 1, 2, 1, 1, 2, 0, 1, 5}, {0, 0, 3, 1, 0, 1, 1, 1, 0, 2, 3, 1, 2, 3, 1, 1, 0, 4, 3, 1}, {0, 0, 1, 5, 1, 0, 2, 1, 1, 2, 2, 1, 2, 3, 1, 1, 1, 4, 2, 1}, {0, 0, 3, 1, 2, 1, 1, 4}, {0, 0, 1, 5, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1}, {0, 0, 1, 3, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 0, 4, 2, 1}, {0, 0, 1, 6, 1, 0, 1, 5, 2, 0, 1, 4}};
    static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font smallBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font mediumBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    static Font largeBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static int fontHeight;
    static Graphics currentGraphics = null;
    static boolean firstShow = true;
    static boolean skipFrame = false;
    static int loadingPercent = 0;
    static int loadStep;
    static Image logoImage;
    static Image logoAmaImage;
    static boolean showLogo = false;
    static boolean showAmaLogo = false;
    static int pendingKey;
    static int keyState = 3;
    static int heldKey = 0;
    static int controlledSprite = 0;
    static int selectedSlot = 0;
    static int lastSlot = 0;
    static int statScore;
    static int statTime;
    static int statMoves;
    static int statJumps;
    static int statFalls;
    static int statCoins;
    static int statItems;
    static int statEnemies;
    static int statCombos;
    static int statBonus;
    static int statLevel;
    static int statStage;
    static int statBest;
    static int statRank;
    static int statStars;
    static int statLives;
    static int statTotal;
    static int[] rankTable;
    static String[] levelNames;
    /**
     * Five time limits per level; the record arrays are indexed by level - 1.
     */
    static short[] rankTimeLimits;
    static short[] levelGemTotals;
    /**
     * The number of entries sets the level count used by the level-select strip, and the per-level
     * arrays are indexed by the same level number.
     */
    /**
     * Indexed by level - 1 in startLevel.
     */
    static String[] levelFiles = {"level535.bin", "level536.bin", "level537.bin", "level538.bin", "level541.bin", "level540.bin", "level106.bin", "level526.bin", "level108.bin", "level104.bin", "level109.bin", "level113.bin", "level546.bin"};
    static byte[] firstMoves = {3, 4, 5, 6};
    static byte[] nextMoves = {7, 8, 9, 10};
    static byte[] moveBuffer = null;
    private static Player player;
    static int soundIndex = 0;
    static boolean creditsDone;
    static int replayWaitBlock;
    static int soundState;
    static boolean shakeEnabled;
    static int mapWindowCol;
    static short[] spriteAnimFrame;
    static int[] frameOffsetY;
    static int[] boxOffsetZ;
    static int[] scaleFixed;
    static int eventDelay;
    static int fadeTimer;
    static boolean lockedReplay;
    // Image bank caches used during rendering
    static Image[][] sprites;
    static short[][] frameWidths;
    static short[][] frameHeights;
    static byte[][] runLayerCounts;
    static byte[][][] runLayerColors;
    static short[][][] runCounts;
    static byte[][][][] pointX;
    static byte[][][][] pointY;
    static byte[][][][] pointEndX;
    static short[] drawIndex;
    static short[] drawKind;
    static short[] drawX;
    static short[] drawY;
    static short[] drawZ;
    static short[] drawSizeZ;
    static short[] screenX;
    static short[] screenY;
    static short[] screenW;
    static short[] screenH;
    static short[][][] frameIndexTable;
    // Per-cell tile data, allocated only for cells flagged in visibilityBits
    static byte[][] tileCells;
    static byte[][] tileMapX;
    static byte[][] tileMapY;
    static byte[][] tileLayers;
    static short mapCols;
    static short mapRows;
    static short gridWidth;
    static byte[] visibilityBits;
    static int currentLevel;
    static int nextLevel;
    static int currentTheme = -1;
    static int cameraX;
    static int cameraY;
    static int[] stepsSinceGem;
    static int pickupEffectTime;
    static int palettePhase;
    static int timer = 0;
    static Image backBuffer;
    static Graphics backGraphics;
    static int mapWindowRow;
    static int tilesAcross;
    static int tilesDown;
    static int offsetCol;
    static int offsetRow;
    static int bufW;
    static int bufH;
    static boolean showFps;
    static int[] scaleWhole;
    static byte[] slotKinds;
    static short[] slotBlocks;
    static byte[] slotOverlay;
    static byte[] blockOverlay;
    static byte[] coinOverlay;
    static short[] drawFrame;
    static short[] drawOrder;
    static short[] drawType;
    static short[] drawW;
    static short[] drawH;
    static long[] drawWeights;
    static short drawCount;
    static int pickupFlashFrame;
    static int levelEndTimer;
    static int game_state;
    static int cam_pos_y = 0;
    static boolean initialized = false;
    static int frameCount = 0;
    static int nextState = 0;
    static int scrollOffset = 0;
    static int scrollTarget = 0;
    static boolean newRecord;
    static int resultTick;
    static int timeBonus;
    static int finalTime;
    static int gemsCollected;
    static int levelRank;
    static int loadingProgress;  // loading progress percentage (0-100)
    static boolean updating = false;
    static boolean canUpdate;
    static boolean modeFlag;
    static boolean editorActive;
    static int longestRoundTime = 0;
    static int manager = 0;
    static int levelNumber;
    static int[] scoreTable;
    static int menuCursor = 0;
    static int rankTimer = 0;
    static int gold;
    static int[] frameOffsetX;
    static int[] tileX;
    static int[] tileY;
    static int[] posX;
    static int[] posY;
    static int[] posZ;
    /**
     * updateScale keeps scaleFixed between 4096 and 12288, a 12-bit fixed-point scale. scaleWhole
     * is its whole part and boxSize is 30/scaleWhole.
     */
    static int[] boxOffsetX;
    static int[] boxOffsetY;
    static int[] boxSize;
    static int[] currentPlatform;
    static int[][][] boxCorners;
    static boolean[] blockedAbove;
    static boolean[] blockedAheadAbove;
    static boolean[] blockedBehindAbove;
    static boolean[] moveFree;
    static boolean[] moveBlocked;
    static boolean[] blockedByPlatform;
    static boolean[] touching;
    static boolean[] behindFree;
    static boolean[] onSolid;
    static boolean[] hitPlatform;
    static boolean[] aheadOffMap;
    static boolean[] behindOffMap;
    static short[] blockX;
    static short[] blockY;
    static short[] blockZ;
    static short[] blockDeltaZ;
    static short blockCount;
    static short offMapCrumbleCount;
    static int[] crumbleX;
    static int[] crumbleZ;
    static short[][] animLengths;
    static short[][][] offsetXTable;
    static short[][][] offsetYTable;
    static byte mapLayers;
    /** Per-layer map cells, indexed {@code x + y * mapWidth}; layer 0 is unused. */
    static byte[][] groundMap;
    static short baseX;
    static short baseY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int[] rollSpeed;
    static int rollGravity;
    static int gridX;
    static int gridY;
    static int gridLayer;
    static int offsetInCellX;
    static int offsetInCellY;
    static int offsetInCellZ;
    static int backCellX;
    static int backCellY;
    static int backCellZ;
    static int frontCellX;
    static int frontCellY;
    static int frontCellZ;
    static int layerAbove;
    static int layerTwoAbove;
    static int frontIndex;
    static int backIndex;
    static int cellIndex;
    static int gameState;
    static int[] keyCodes;
    static int viewX;
    static int viewY;
    static int stateTimer;
    static int stepCount;
    static long lastTickMillis;
    static long startMillis;
    static int[] tileZ;
    static int[] prevLayer;
    static boolean[] fallingThrough;
    static boolean[] isMoving;
    static boolean[] isOnLadder;
    static short[] currentSlot;
    static int[] animProgress;
    static int[] moveCount;
    static int[] prevSpriteState;
    static int[] fallStartZ;
    static boolean trialVersion = false;
    static boolean gameRunning;
    static int currentState;
    static int selectedLevel;
    static int pressedKey = -1;
    static int releasedKey = -1;
    static short[] checkpointSpawnZ;
    static int screenWidth;
    static int screenHeight;
    static short[][] levelData;
    static short[] levelInfo;
    static long lastTickTime;
    static boolean[] needsSnap;
    static byte[] slotPressCount;
    static boolean[] slotPressed;
    static int zoneCount;
    static boolean[] zonePlayed;
    static int activeZone;
    static short[] blockStep;
    static byte[] blockMotion;
    static byte[] blockDirection;
    static short[] blockDeltaX;
    static short[] blockDeltaY;
    /**
     * Platform positions are kept in fixed point with 12 fraction bits; blockX, blockY and
     * blockZ are these shifted right by 12.
     */
    /**
     * Block positions in 12-bit fixed point; >>12 gives world units.
     */
    static int[] blockFixedX;
    static int[] blockFixedY;
    static int[] blockFixedZ;
    static byte[] blockPoint;
    static byte[] blockLegsLeft;
    static short[] blockWaitTimer;
    static int crumbleCount;
    static int[] crumbleTimer;
    static int[] crumbleFallSpeed;
    static boolean[] crumbleOffMap;
    static int checkpointCount;
    static short[] checkpointX;
    static short[] checkpointY;
    static short[] checkpointZ;
    static byte[] checkpointRangeX;
    static byte[] checkpointRangeY;
    static int currentCheckpoint;
    static int coinCount;
    static int[] coinZ;
    static boolean[] coinActive;
    static int savedStepsSinceGem;
    static int savedMoveCount;
    static int savedScaleWhole;
    static int savedGemsCollected;
    static boolean[] savedCoinActive;
    static byte[] savedBlockMotion;
    static short[] savedBlockStep;
    static byte[] savedBlockDirection;
    static int[] savedBlockFixedZ;
    static byte[] savedBlockLegsLeft;
    static short[] savedBlockWaitTimer;
    static byte[] savedBlockPoint;
    static int[] savedCrumbleZ;
    static int[] savedCrumbleTriggered;
    static boolean[] savedSlotPressed;
    static byte[] savedSlotPressCount;
    static boolean[] savedZonePlayed;
    static int startTileX;
    static int startTileY;
    static int startLayer;
    static int menuLength;
    static int keyRepeat;
    static Image offscreenImage;
    static byte[] platformKind;
    static short screenOffsetX;
    static short screenOffsetY;
    static short layerStride;
    static int[] objectCountPerGroup;
    static int[] cam;
    static int state;
    static int fallSpeed;
    static int waterLine;
    static int creditsDelay = 0;
    static int cycleCount2;
    static int fuel;
    static int bonusX;
    static int startTime;
    static int bestTime;
    static byte[] eventKind;
    static short[] eventTarget;
    static byte[] pathLoopFlag;
    static short[][] blockPathX;
    static short[][] blockPathZ;
    static short[] lastX;
    static short[] lastY;
    static short[] lastZ;
    static byte[] blockAnimFrame;
    static short[] blockAnimTimer;
    static byte[] blockPointCount;
    static short[][] blockPointWaits;
    static short[][] blockLegSteps;
    static int[] itemZ;
    static byte[] itemVisible;
    static byte[] itemGrows;
    static short[] itemAnimTimer;
    static int[] coinFrame;
    static short drawBatch;
    static short[] effectOffsetZ;
    static short[] effectFlags;
    static short[] stripCount;
    static short[][][] frameDelayTable;
    static int exitTileX;
    static int exitTileY;
    static int exitLayer;
    static int exitFrame;
    static boolean gameOver = false;
    private static final int ENEMY_STATE_DEAD = 4;
    private static final int STATE_CLIMBING = 2;
    private static final int PIECE_ONEWAY_DEPTH = 1;
    private static final int FRAME_EVENT = 2;
    static int bonusY;
    static int ammo;
    static int auxCounter;
    static long lastMoveTime;
    static short[] prevTileIds;
    static int[] spriteDir;
    static int[] spriteCooldown;
    static short[] eventValue;
    static int[] slotY;
    static int[] slotZ;
    static byte[] slotVisibility;
    static byte[] slotPressLimit;
    static byte[] slotModes;
    static short[] slotLeaders;
    static byte[] slotInOrder;
    static byte[] slotExtraNeeded;
    static short[] slotEventCounts;
    static short[][] slotEvents;
    static int[] zoneX;
    static int[] zoneY;
    static int[] zoneZ;
    static short[] zoneSequenceIds;
    static short[] zoneWaitBlocks;
    static boolean[] zoneLocked;
    static byte[] zoneRangeX;
    static byte[] zoneRangeY;
    static boolean[] spriteTouched;
    static int[] spriteJumpTimer;
    static int[] spriteAttackTimer;
    static boolean fellBelowMap;
    static int isPaused;
    static int gameSubState;
    static short eventCount;
    static byte[] menuFlags;
    static int[][] levelBuffers;
    static short[] effectLife;
    static short[] effectAngles;
    static byte[][] tileKinds;
    static short gridHeight;
    static short waitTimer;
    static int moveSpeed;
    static boolean isMoving2;
    static int frameTick2;
    static int idleTicks = 0;
    static int pendingEvent;
    static byte[] colorIdsA = { 3, 4, 5, 6 };
    static byte[] colorIdsB = { 7, 8, 9, 10 };
    static byte[] cacheTable = null;

    /**
     * Player events are ignored; the method exists only to satisfy PlayerListener.
     */
    public void playerUpdate(Player p, String event, Object eventData) {
    }

    /**
     * instance is set first because the static loading helpers paint through it. A failed image
     * load is ignored and leaves that logo null.
     */
    GameCanvas() {
        instance = this;
        CGame.state = 0;
        CGame.delay(200);
        loadStep = 1;
        try {
            CGame.delay(200);
            CGame.delay(200);
            logoImage = Image.createImage("/m.png");
            logoAmaImage = Image.createImage("/logo_AMA.png");
            CGame.delay(200);
            CGame.delay(200);
        } catch (Exception e3) {
        }
    }

    /**
     * Stops playback whenever the canvas is hidden. In state 3 it switches to state 6, the same
     * state the soft keys open; in state 17 it only sets pauseAfterLoad.
     */
    protected void hideNotify() {
        stopPlayer();
        if (CGame.state == 3) {
            changeState(6);
        } else if (CGame.state == 17) {
            pauseAfterLoad = true;
        }
    }

    protected void showNotify() {
        setFullScreenMode(true);
        redrawPlayFrame = true;
        // The first showNotify after start-up only clears firstShow. Later ones call onHide when a
        // resume is pending.
        if (firstShow) {
            firstShow = false;
        } else if (resumePending) {
            onHide();
        }
    }

    /**
     * Game loop on its own thread: one pass per tick until CGame.state becomes 69, then the midlet
     * quits. An exception in any pass goes to CGame.onError and the loop carries on with the next
     * tick.
     */
    public void run() {
        animTicks = 0;
        lastPaintedTick = 0;
        while (CGame.state != 69) {
            try {
                frameStartTime = System.currentTimeMillis();
                processInput(pendingKey, keyState);
                // keyState goes back to 3 after every tick, so a state set by the key handlers
                // reaches processInput for one tick only.
                keyState = 3;
                if (!suspended) {
                    tick();
                    // When skipFrame is set, the tick updates but neither paints nor sleeps. The
                    // flag is cleared at the end of every pass, so it affects one tick only.
                    if (!skipFrame) {
                        instance.repaint();
                        // serviceRepaints blocks until paint has run, so lastPaintedTick is only
                        // recorded after the frame is really drawn.
                        instance.serviceRepaints();
                        lastPaintedTick = animTicks;
                    }
                }
                frameDuration = System.currentTimeMillis() - frameStartTime;
                // target frame time in milliseconds
                int frameTime = 45;
                // Frame budget is 33 ms while levelComplete is set, and 0 (no sleep) while
                // fastForward is also set; otherwise 45 ms.
                if (levelComplete) {
                    if (fastForward) {
                        frameTime = 0;
                    } else {
                        frameTime = 33;
                    }
                }
                // Sleeps only for what is left of the budget. For example, a 20 ms frame against
                // 45 sleeps 25 ms. A frame over budget does not sleep, and no time is made up
                // later.
                if (!skipFrame && frameDuration <= frameTime) {
                    Thread.sleep(frameTime - frameDuration);
                }
                // fps holds the number of frames counted in the last window of just over one
                // second. It is refreshed once per window, not every frame.
                if (System.currentTimeMillis() - fpsTimer > 1000L) {
                    fpsTimer = System.currentTimeMillis();
                    fps = framesThisSecond;
                    framesThisSecond = 0;
                }
                skipFrame = false;
                framesThisSecond++;
                animTicks++;
            } catch (Exception e) {
                CGame.onError();
            }
        }
        CGame.midlet.quit();
    }

    /**
     * Repaints synchronously, so the loading screen updates even though loading runs on the
     * caller's thread. The short sleep gives the display time between steps. Failures are ignored.
     */
    static void setLoadingProgress(int percent) {
        loadingPercent = percent;
        try {
            frameStartTime = System.currentTimeMillis();
            instance.repaint();
            instance.serviceRepaints();
            frameDuration = System.currentTimeMillis() - frameStartTime;
            Thread.sleep(10L);
        } catch (Exception e) {
        }
    }

    /**
     * The logos are centred by subtracting half their size, and the percentage ends at x = 25.
     * Each logo is drawn only while its flag is set.
     */
    static void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        if (showLogo) {
            graphics.drawImage(logoImage, instance.getWidth() / 2 - logoImage.getWidth() / 2,
                    instance.getHeight() / 2 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (showAmaLogo) {
            graphics.drawImage(logoAmaImage, instance.getWidth() / 2 - logoAmaImage.getWidth() / 2,
                    instance.getHeight() / 2 - logoAmaImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(130, 130, 130);
        graphics.setFont(smallFont);
        graphics.drawString(new StringBuffer().append(loadingPercent).append("%").toString(), 25, instance.getHeight() - 1, Graphics.BASELINE | Graphics.RIGHT);
        // progress bar; its height grows with loadStep, at least one pixel
        graphics.fillRect(0, instance.getHeight() - 9 * instance.getHeight() / 128,
                loadingPercent * instance.getWidth() / 100,
                loadStep * instance.getHeight() / 128 < 1 ? 1 : loadStep * instance.getHeight() / 128);
    }

    static void loadAll() {
        instance.setFullScreenMode(true);
        showAmaLogo = true;
        showLogo = false;
        setLoadingProgress(1);
        CGame.delay(200);
        // The result of loadSettings decides firstRun; it must run before finishLoading reads that
        // flag.
        if (CGame.loadSettings()) {
            firstRun = false;
        } else {
            firstRun = true;
        }
        setLoadingProgress(5);
        // Resources and game init come before loadLevelInfo. The loop below reads levelGemTotals
        // after that call.
        prepareResources(24);
        initGame();
        setLoadingProgress(7);
        loadLevelInfo();
        setLoadingProgress(10);
        CGame.delay(200);
        for (int i = 0; i < levelGemTotals.length; i++) {
            // Sums the gem counts of all levels into totalGems.
            totalGems += levelGemTotals[i];
        }
        try {
            CGame.delay(200);
            edgeImage = Image.createImage("/edge_ex.png");
            setLoadingProgress(11);
            CGame.delay(200);
        } catch (Exception | Error e) {
        }
        CGame.delay(200);
        setLoadingProgress(27);
        CGame.loadData(0);
        setLoadingProgress(29);
        setLoadingProgress(30);
        CGame.delay(200);
        fillColors = new int[16];
        setLoadingProgress(40);
        showAmaLogo = false;
        showLogo = true;
        for (int i = 60; i < 65; i++) {
            setLoadingProgress(i);
        }
        setLoadingProgress(70);
        setLoadingProgress(75);
        setLoadingProgress(80);
        for (int i = 80; i <= 85; i++) {
            setLoadingProgress(i);
        }
        // cosine table for 0..180 degrees
        InputStream stream = CGame.openResource("cos.bin");
        // cos.bin must hold at least 181 shorts, read in order. The stream is closed only after
        // the last one is read.
        CGame.cosTable = new short[181];
        for (int i = 0; i <= 180; i++) {
            CGame.cosTable[i] = CGame.readShort(stream);
        }
        CGame.closeStream(stream);
        setLoadingProgress(90);
        setLoadingProgress(95);
        setLoadingProgress(96);
        CGame.delay(200);
        setLoadingProgress(100);
        finishLoading();
    }

    static void finishLoading() {
        // After 100% the bar is thickened one step per repaint, from 2 up to 9*height/128. For
        // example, a height of 320 gives steps 2..22.
        for (int step = 2; step <= 9 * instance.getHeight() / 128; step++) {
            loadStep = step;
            setLoadingProgress(100);
        }
        if (firstRun) {
        }
        // The texts of the language are loaded before changing to state 2, so the first frame of
        // that state already uses them.
        loadText(language);
        changeState(2);
    }

    /**
     * Drops the loading images so the memory they hold can be reclaimed; showLogo and showAmaLogo
     * must be false before paintLoading runs again.
     */
    static void releaseLoadingImages() {
        logoImage = null;
        logoAmaImage = null;
        CGame.delay(200);
    }

    public int gameActionFor(int keyCode) {
        // Soft keys -6 and -7 are excluded so they are never read as a game action. getGameAction
        // throws for key codes it does not know, which is also mapped to 0.
        if (keyCode != -6 && keyCode != -7) {
            try {
                return getGameAction(keyCode);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Undoes the per-state effect of a held key. In state 3 it stops movement of the sprite at
     * index controlledSprite, clears stillTicks and ends fast-forward.
     */
    static void releaseKey(int keyCode) {
        switch (CGame.state) {
            case 3:
                moveAxis[controlledSprite] = 0;
                acceleration[controlledSprite] = 0;
                stillTicks = 0;
                fastForward = false;
                break;
            case 5:
                menuPending = false;
                break;
            case 9:
                phase = 1;
                break;
            case 11:
                menuPending = false;
                break;
            case 12:
                // Only while creditsRolling is set does creditsSpeed go back to 2000.
                if (creditsRolling) {
                    creditsSpeed = 2000;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each of the four move handlers sets acceleration from startAcceleration plus a direction and
     * sign for the given sprite. Only sprite 0 can start a round, and only when the new direction
     * and sign equal facing and facingSign, spriteState is 2 and roundActive is off. Sign -1
     * passes round type 1; sign +1 passes 0.
     */
    static void rollUpLeft(int currentSprite) {
        acceleration[currentSprite] = startAcceleration[currentSprite];
        moveAxis[currentSprite] = 2;
        moveSign[currentSprite] = -1;
        if (currentSprite == 0 && moveAxis[currentSprite] == facing[currentSprite] && facingSign[currentSprite] == moveSign[currentSprite] && spriteState[currentSprite] == STATE_CLIMBING && !roundActive) {
            beginRound((byte) 1);
        }
    }

    static void rollDownRight(int currentSprite) {
        acceleration[currentSprite] = startAcceleration[currentSprite];
        moveAxis[currentSprite] = 2;
        moveSign[currentSprite] = 1;
        if (currentSprite == 0 && moveAxis[currentSprite] == facing[currentSprite] && facingSign[currentSprite] == moveSign[currentSprite] && spriteState[currentSprite] == STATE_CLIMBING && !roundActive) {
            beginRound((byte) 0);
        }
    }

    static void rollUpRight(int currentSprite) {
        acceleration[currentSprite] = startAcceleration[currentSprite];
        moveAxis[currentSprite] = 1;
        moveSign[currentSprite] = 1;
        if (currentSprite == 0 && moveAxis[currentSprite] == facing[currentSprite] && facingSign[currentSprite] == moveSign[currentSprite] && spriteState[currentSprite] == STATE_CLIMBING && !roundActive) {
            beginRound((byte) 0);
        }
    }

    static void rollDownLeft(int currentSprite) {
        acceleration[currentSprite] = startAcceleration[currentSprite];
        moveAxis[currentSprite] = 1;
        moveSign[currentSprite] = -1;
        if (currentSprite == 0 && moveAxis[currentSprite] == facing[currentSprite] && facingSign[currentSprite] == moveSign[currentSprite] && spriteState[currentSprite] == STATE_CLIMBING && !roundActive) {
            beginRound((byte) 1);
        }
    }

    static void handlePlayKey(int keyCode) {
        // Every key press clears stillTicks before it is dispatched.
        stillTicks = 0;
        // Any non-soft key pressed while levelComplete is set fast-forwards the level end, which
        // drops the loop's frame budget to 0. releaseKey in state 3 clears it again.
        if (levelComplete && keyCode != -6 && keyCode != -7) {
            fastForward = true;
        }
        // Digit keys arrive as MIDP KEY_NUM codes 49..57 ('1'..'9'). They are matched before game
        // actions, so '2', '5' and '8' are swallowed here and never reach the game-action mapping
        // below.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                rollUpLeft(controlledSprite);
                return;
            case Canvas.KEY_NUM2:
                return;
            case Canvas.KEY_NUM3:
                rollUpRight(controlledSprite);
                return;
            case Canvas.KEY_NUM4:
                rollDownLeft(controlledSprite);
                return;
            case Canvas.KEY_NUM5:
                return;
            case Canvas.KEY_NUM6:
                rollDownRight(controlledSprite);
                return;
            case Canvas.KEY_NUM7:
                rollDownLeft(controlledSprite);
                return;
            case Canvas.KEY_NUM8:
                return;
            case Canvas.KEY_NUM9:
                rollDownRight(controlledSprite);
                return;
            default:
                int playerAction = instance.gameActionFor(keyCode);
                // FIRE and the other game actions fall to default.
                switch (playerAction) {
                    case Canvas.UP:
                        rollUpRight(controlledSprite);
                        return;
                    case Canvas.LEFT:
                        rollUpLeft(controlledSprite);
                        return;
                    case Canvas.RIGHT:
                        rollDownRight(controlledSprite);
                        return;
                    case Canvas.DOWN:
                        rollDownLeft(controlledSprite);
                        return;
                    default:
                        // soft keys open the pause menu
                        if (keyCode == -6 || keyCode == -7) {
                            changeState(6);
                        }
                        return;
                }
        }
    }

  static void handleMenuKey(int key)
  {
    switch (CGame.state)
    {
    case 2: 
      switch (instance.gameActionFor(key))
      {
      case Canvas.UP: 
        // The count is added before subtracting so the modulo stays non-negative. With count 2,
        // selection 0 wraps to 1.
        menuSelection = ((menuSelection + 2 - 1) % 2);
        break;
      case Canvas.DOWN: 
        menuSelection = ((menuSelection + 1) % 2);
        break;
      default: 
        if ((key == -7) || (instance.gameActionFor(key) == Canvas.FIRE)) {
          if (menuSelection == 0) {
            changeState(4);
          } else if (menuSelection == 1) {
            changeState(69);
          }
        }
        break;
      }
      break;
    case 4: 
    {
      if (key == -6)
      {
        changeState(2);
        return;
      }
      // There are 2 items, or 3 once any level is unlocked. The selection numbers below mean
      // different items in each layout.
      int itemCount = 2;
      if (unlockedLevels > 0) {
        itemCount++;
      }
      switch (instance.gameActionFor(key))
      {
      case Canvas.UP: 
        menuSelection = ((menuSelection + itemCount - 1) % itemCount);
        break;
      case Canvas.DOWN: 
        menuSelection = ((menuSelection + 1) % itemCount);
        break;
      default: 
        if ((key == -7) || (instance.gameActionFor(key) == Canvas.FIRE)) {
          if (unlockedLevels > 0)
          {
            if (menuSelection == 0)
            {
              nextLevel = lastLevelPlayed;
              changeState(17);
            }
            else if (menuSelection == 1)
            {
              changeState(5);
            }
            else if (menuSelection == 2)
            {
              changeState(10);
            }
            else if (menuSelection == itemCount - 1)
            {
              changeState(2);
            }
          }
          else if (menuSelection == 0)
          {
            // unlockedLevels is 0 here, so this starts level 1.
            nextLevel = (unlockedLevels + 1);
            changeState(17);
          }
          else if (menuSelection == 1)
          {
            changeState(10);
          }
          else if (menuSelection == itemCount - 1)
          {
            changeState(2);
          }
        }
        break;
      }
      break;
    }
    // Selection stays within 0..min(unlockedLevels, levelFiles.length - 1) and wraps both ways.
    // Levels are numbered from 1, so nextLevel is selection + 1.
    case 5: 
      switch (instance.gameActionFor(key))
      {
      case Canvas.UP: 
      case Canvas.LEFT: 
        menuSelection -= 1;
        if (menuSelection < 0)
        {
          menuSelection = unlockedLevels;
          if (menuSelection > levelFiles.length - 1) {
            menuSelection = (levelFiles.length - 1);
          }
        }
        break;
      case Canvas.DOWN: 
      case Canvas.RIGHT: 
        menuSelection += 1;
        if ((menuSelection > unlockedLevels) || (menuSelection > levelFiles.length - 1)) {
          menuSelection = 0;
        }
        break;
      }
      if (key == -6)
      {
        changeState(4);
        return;
      }
      if ((key == -7) || (instance.gameActionFor(key) == Canvas.FIRE))
      {
        nextLevel = (menuSelection + 1);
        changeState(17);
      }
      break;
    case 6: 
    {
      int itemCount = 6;
      int item0 = 0;
      int item1 = 1;
      int item3 = 3;
      int item4 = 4;
      int item5 = 5;
      // After the decrements there are 5 items, and items 3, 4 and 5 become 2, 3 and 4. Selection
      // 2 is therefore the sound toggle.
      itemCount--;item3--;item4--;item5--;
      int noItem = -1;
      switch (instance.gameActionFor(key))
      {
      case Canvas.UP: 
        menuSelection = ((menuSelection + itemCount - 1) % itemCount);
        // Navigation returns early, so the soft-key checks below never see these actions.
        return;
      case Canvas.DOWN: 
        menuSelection = ((menuSelection + 1) % itemCount);
        return;
      case Canvas.LEFT: 
      case Canvas.RIGHT: 
      // LEFT, RIGHT and FIRE on the sound item toggle it at once. On other items they fall through
      // to the confirm checks.
      case Canvas.FIRE: 
        if (menuSelection == noItem)
        {
          onShow();
          return;
        }
        if (menuSelection == item3)
        {
          toggleSoundState();
          return;
        }
        break;
      }
      if (key == -6)
      {
        CGame.state = 3;
        return;
      }
      if ((key == -7) || (instance.gameActionFor(key) == Canvas.FIRE))
      {
        if (menuSelection == item0)
        {
          CGame.state = 3;
        }
        else if (menuSelection == item1)
        {
          startLevel(currentLevel, false);
          changeState(3);
        }
        else if (menuSelection == item4)
        {
          changeState(2);
        }
        else if (menuSelection == item5)
        {
          changeState(69);
        }
        else if (menuSelection == noItem)
        {
          onShow();
        }
        else if (menuSelection == item3)
        {
          toggleSoundState();
        }
      }
      break;
    }
    case 9: 
      // Input is ignored until fadeStep exceeds 10.
      if ((fadeStep > 10) && ((key == -7) || (instance.gameActionFor(key) == Canvas.FIRE)))
      {
        // currentLevel is numbered from 1, so levelFiles.length means the last level.
        if (currentLevel == levelFiles.length)
        {
          changeState(12);
        }
        else if ((currentLevel == levelFiles.length - 1) && (unlockedLevels < currentLevel))
        {
          changeState(12);
        }
        else
        {
          nextLevel = (currentLevel + 1);
          changeState(17);
        }
      }
      else if ((fadeStep > 10) && (key == -6))
      {
        startLevel(currentLevel, false);
        changeState(3);
      }
      break;
    case 10: 
      if (key == -6)
      {
        changeState(4);
        return;
      }
      if ((instance.gameActionFor(key) == Canvas.LEFT) || (instance.gameActionFor(key) == Canvas.UP))
      {
        if (menuSelection > 0) {
          menuSelection -= 1;
        }
      }
      else if (((key == -7) || (instance.gameActionFor(key) == Canvas.DOWN) || (instance.gameActionFor(key) == Canvas.RIGHT)) && 
        (wrappedLines != null) && (menuSelection < wrappedLines.length - 5 * instance.getHeight() / 128)) {
        menuSelection += 1;
      }
      break;
    case 12: 
      // With creditsRolling set, any key in this state sets creditsSpeed to 10000.
      if (creditsRolling) {
        creditsSpeed = 10000;
      }
      if ((key == -6) || (key == -7) || (instance.gameActionFor(key) == Canvas.FIRE))
      {
        if (currentLevel == levelFiles.length)
        {
          // On the last level, the first confirm only sets creditsRolling. Leaving needs another key once
          // creditsDone is true.
          if (!creditsRolling)
          {
            creditsRolling = true;
          }
          else if (creditsDone)
          {
            changeState(2);
          }
        }
        else
        {
          changeState(2);
        }
      }
      break;
    }
  }

  /**
   * Enters a screen with what it needs on entry: the selection starts at the top, the pause panel
   * gets a play frame drawn under it, the results fade in and show the level's coins, help and
   * the ending wrap their text, and the credits start still, at their normal speed.
   */
  static void changeState(int newState)
  {
    menuSelection = 0;
    if (newState == 6) {
      redrawPlayFrame = true;
    } else if (newState == 9) {
      fadeStep = 0;
      resultTick = 0;
      menuSelection = currentLevel - 1;
    } else if (newState == 10) {
      wrapText(labels[21], 122 * instance.getWidth() / 128, smallBoldFont);
    } else if (newState == 12) {
      creditsRolling = false;
      creditsDone = false;
      creditsScroll = 0;
      creditsSpeed = 2000;
      creditsDelay = 0;
      wrapText(labels[22], 120 * instance.getWidth() / 128, smallBoldFont);
    } else if (newState == 17) {
      loadingProgress = 0;
    }
    CGame.state = newState;
  }

  static void dispatchKey(int key)
  {
    // The key is recorded in lastHandledKey, then routed to gameplay in state 3 or to the menus
    // otherwise.
    lastHandledKey = key;
    if (CGame.state == 3) {
      handlePlayKey(key);
    } else {
      handleMenuKey(key);
    }
  }

  /**
   * Maps indexes 0..3 to the key codes for 1, 6, 3 and 4 on the number pad. Any other index
   * returns -1.
   */
  static int indexToKey(int index)
  {
    if (index == 0) {
      return Canvas.KEY_NUM1;
    }
    if (index == 1) {
      return Canvas.KEY_NUM6;
    }
    if (index == 2) {
      return Canvas.KEY_NUM3;
    }
    if (index == 3) {
      return Canvas.KEY_NUM4;
    }
    return -1;
  }

  static void processInput(int key, int mode)
  {
    // Input handling is locked on the canvas instance. Mode 2 runs the key handler first, then
    // releaseKey.
    synchronized (instance)
    {
      if (mode == 0) {
        dispatchKey(key);
      } else if (mode == 1) {
        releaseKey(key);
      } else if (mode == 2)
      {
        dispatchKey(key);
        releaseKey(key);
      }
    }
  }

  protected void keyPressed(int keyCode)
  {
    // Keys are ignored in state 0.
    if (CGame.state == 0)
    {
      return;
    }
    keyState = 0;
    pendingKey = keyCode;
  }

  protected void keyReleased(int keyCode)
  {
    if (CGame.state == 0)
    {
      return;
    }
    // 2 means released straight after a press. Any other prior value gives 1, including the
    // initial 3.
    if (keyState == 0) {
      keyState = 2;
    } else {
      keyState = 1;
    }
    pendingKey = keyCode;
  }

  /**
   * Repeats are ignored; only press and release change keyState.
   */
  protected void keyRepeated(int keyCode) {}

  /**
   * Redraws the map cells that lie in front of the draw entry at index and returns true if any
   * cell was drawn. The covered range is clamped to 0..mapCols and 0..mapRows inclusive, because
   * the loops use <=.
   */
  static boolean drawTileOverlay(Graphics graphics, int index)
  {
    int minCol = 0;
    int minRow = 0;
    int maxCol = 0;
    int maxRow = 0;
    int spriteX = 0;
    int spriteY = 0;
    int spriteZ = 0;
    boolean drewTile = false;
    if ((drawKind[index] != 0) && (drawKind[index] != 14))
    {
      short baseX = screenX[index];short baseY = screenY[index];
      // Cells are 13 by 8 pixels. For example, screenX 40 with width 20 spans columns 40/13 = 3 to
      // 59/13 = 4.
      minCol = baseX / 13;
      minRow = baseY / 8;
      maxCol = (baseX + (screenW[index] - 1)) / 13;
      maxRow = (baseY + (screenH[index] - 1)) / 8;
      if (minCol < 0) {
        minCol = 0;
      }
      if (minRow < 0) {
        minRow = 0;
      }
      if (maxCol > mapCols) {
        maxCol = mapCols;
      }
      if (maxRow > mapRows) {
        maxRow = mapRows;
      }
      spriteX = drawX[index];
      spriteY = drawY[index];
      spriteZ = drawZ[index];
    }
    else
    {
      short baseX = screenX[index];short baseY = screenY[index];
      int centerOff = 0;
      // At stillTicks 100 or more the column range widens by 8 pixels on each side.
      if (stillTicks >= 100) {
        centerOff = 8;
      }
      minCol = (baseX - centerOff) / 13;
      minRow = baseY / 8;
      // Below drawSizeZ 30 the far edge uses the full width and height rather than width minus 1,
      // which can take in one more cell.
      if (drawSizeZ[index] < 30)
      {
        maxCol = (baseX + (screenW[index] + 2 * centerOff)) / 13;
        maxRow = (baseY + screenH[index]) / 8;
      }
      else
      {
        maxCol = (baseX + (screenW[index] - 1) + 2 * centerOff) / 13;
        maxRow = (baseY + (screenH[index] - 1)) / 8;
      }
      if (minCol < 0) {
        minCol = 0;
      }
      if (minRow < 0) {
        minRow = 0;
      }
      if (maxCol > mapCols) {
        maxCol = mapCols;
      }
      if (maxRow > mapRows) {
        maxRow = mapRows;
      }
      spriteX = drawX[index];
      spriteY = drawY[index];
      spriteZ = drawZ[index];
      // While boxOffsetZ[0] is positive, the test point moves 15 units (half of 30) along the
      // facing axis, signed by facingSign.
      if (boxOffsetZ[0] > 0)
      {
        if (facing[drawIndex[index]] == 1) {
          spriteY += facingSign[drawIndex[index]] * 30 / 2;
        } else if (facing[drawIndex[index]] == 2) {
          spriteX -= facingSign[drawIndex[index]] * 30 / 2;
        }
      }
    }
    for (int cx = minCol; cx <= maxCol; cx++) {
      for (int cy = minRow; cy <= maxRow; cy++)
      {
        // The map is split into blocks of tileSize by tileSize cells. cellIndex picks the block
        // and tileIndex the cell inside it. For example, with tileSize 4, gridWidth 10, cx 9 and
        // cy 5, the block is 2 + 1*10 = 12 and the cell is 1 + 1*4 = 5.
        int cellIndex = cx / tileSize + cy / tileSize * gridWidth;
        // one visibility bit per block, highest bit first
        if ((visibilityBits[(cellIndex / 8)] >> 8 - (cellIndex % 8 + 1) & 0x1) == 1)
        {
          int tileIndex = cx % tileSize + cy % tileSize * tileSize;
          int hitA = 0;
          int cornerA = 0;
          int cornerB = 0;
          // Each cell byte packs two heights, the high nibble for half A and the low nibble for
          // half B, in steps of 30. A half only occludes when its height is above the sprite's
          // spriteZ.
          int topA = (tileLayers[cellIndex][tileIndex] >> 4 & 0xF) * 30;
          int topB = (tileLayers[cellIndex][tileIndex] & 0xF) * 30;
          if (topA > spriteZ)
          {
            // Negative bytes get 256 added so they read as 0..255. The bound is (value + 1) * 30,
            // so a stored 0 still covers 30 units.
            int edgeX = ((tileMapX[cellIndex][(tileIndex * 2)] < 0 ? tileMapX[cellIndex][(tileIndex * 2)] + 256 : tileMapX[cellIndex][(tileIndex * 2)]) + 1) * 30;
            if ((spriteY < ((tileMapY[cellIndex][(tileIndex * 2)] < 0 ? tileMapY[cellIndex][(tileIndex * 2)] + 256 : tileMapY[cellIndex][(tileIndex * 2)]) + 1) * 30) && (spriteX < edgeX)) {
              hitA = 1;
            }
          }
          if (hitA > 0) {
            cornerA = 1;
          }
          if (topB > spriteZ)
          {
            int edgeX = ((tileMapX[cellIndex][(tileIndex * 2 + 1)] < 0 ? tileMapX[cellIndex][(tileIndex * 2 + 1)] + 256 : tileMapX[cellIndex][(tileIndex * 2 + 1)]) + 1) * 30;
            if ((spriteY < ((tileMapY[cellIndex][(tileIndex * 2 + 1)] < 0 ? tileMapY[cellIndex][(tileIndex * 2 + 1)] + 256 : tileMapY[cellIndex][(tileIndex * 2 + 1)]) + 1) * 30) && (spriteX < edgeX)) {
              // When both halves hit, 4 overwrites 1, but cornerA was already set from the first
              // test. Both corners then draw the full tile. One corner alone draws the alternate
              // tile from the other corner table, or nothing when that entry is -1.
              hitA = 4;
            }
          }
          if (hitA >= 4) {
            cornerB = 1;
          }
          if (hitA > 0)
          {
            drewTile = true;
            byte tileCell = tileCells[cellIndex][tileIndex];
            byte cornerBTile = cornerTilesB[tileCell];
            byte cornerATile = cornerTilesA[tileCell];
            if ((cornerA != 0) && (cornerB != 0))
            {
              // The tile sheet holds 7 tiles of 13x8 pixels per row, so tile 9 comes from column
              // 2, row 1, at source (26, 8).
              int sheetCol = tileCell % 7;
              int sheetRow = tileCell / 7;
              graphics.drawRegion(sprites[23][0], sheetCol * 13, sheetRow * 8, 13, 8, 0, cx * 13 - cameraX, cy * 8 - cameraY, Graphics.TOP | Graphics.LEFT);
            }
            else if ((cornerA != 0) && (cornerBTile != -1))
            {
              int sheetCol = cornerBTile % 7;
              int sheetRow = cornerBTile / 7;
              graphics.drawRegion(sprites[23][0], sheetCol * 13, sheetRow * 8, 13, 8, 0, cx * 13 - cameraX, cy * 8 - cameraY, Graphics.TOP | Graphics.LEFT);
            }
            else if ((cornerB != 0) && (cornerATile != -1))
            {
              int sheetCol = cornerATile % 7;
              int sheetRow = cornerATile / 7;
              graphics.drawRegion(sprites[23][0], sheetCol * 13, sheetRow * 8, 13, 8, 0, cx * 13 - cameraX, cy * 8 - cameraY, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
      }
    }
    return drewTile;
  }

  static void updatePalette()
  {
    int[] palette;
    // currentTheme 0, 1 and the initial -1 all use rainbowLightColors.
    if (currentTheme <= 1) {
      palette = rainbowLightColors;
    } else {
      palette = rainbowColors;
    }
    if (levelComplete)
    {
      int paletteIdx = animTicks % palette.length;
      for (int idx = 0; idx < fillColors.length; idx++)
      {
        int bright = 0;
        if (idx < 11) {
          // Brightness goes from +100 at index 0 down to 0 at 11, then drops by 14 per index.
          // Index 5, for example, gets 6*100/11 = 54. Even ticks add 50.
          bright = (11 - 1 - idx + 1) * 100 / 11;
        } else if (idx > 11) {
          bright = -70 * (idx - 11) / 5;
        }
        if (animTicks % 2 == 0) {
          bright += 50;
        }
        int red = (palette[paletteIdx] >> 16 & 0xFF) + bright;
        if (red > 255) {
          red = 255;
        } else if (red < 0) {
          red = 0;
        }
        int green = (palette[paletteIdx] >> 8 & 0xFF) + bright;
        if (green > 255) {
          green = 255;
        } else if (green < 0) {
          green = 0;
        }
        int blue = (palette[paletteIdx] & 0xFF) + bright;
        if (blue > 255) {
          blue = 255;
        } else if (blue < 0) {
          blue = 0;
        }
        fillColors[idx] = ((red << 16) + (green << 8) + blue);
      }
    }
    else
    {
      int startIdx = 22 - stepsSinceGem[0];
      if (startIdx < 0) {
        startIdx = 0;
      }
      // fixed point, 12 fractional bits
      int stepQ = (startIdx << 12) / 22 + 256;
      palettePhase += stepQ;
      int peak = 11;
      int rise = 100;
      int fall = 14;
      int flashBoost = 60;
      if (currentTheme == 0)
      {
        peak = 9;
        rise = 50;
        fall = 10;
        flashBoost = 60;
      }
      else if (currentTheme == 1)
      {
        peak = 8;
        rise = 50;
        fall = 10;
        flashBoost = 60;
      }
      else if (currentTheme == 2)
      {
        peak = 11;
        rise = 100;
        fall = 12;
        flashBoost = 50;
      }
      else if (currentTheme == 3)
      {
        peak = 10;
        rise = 90;
        fall = 10;
        flashBoost = 45;
      }
      for (int idx = 0; idx < fillColors.length; idx++)
      {
        // The integer part of palettePhase picks two neighbouring entries, with wraparound. The
        // low 12 bits then blend linearly from one to the other.
        int colorA = (palettePhase >> 12) % palette.length;
        int colorB = (colorA + 1) % palette.length;
        int offset = 0;
        // Brightness peaks at index 0 with +rise and falls linearly to 0 at peak. Past peak it
        // drops by fall per index, and every channel is clamped to 0..255.
        if (idx < peak) {
          offset = (peak - idx) * rise / peak;
        } else if (idx > peak) {
          offset = -fall * (idx - peak);
        }
        int flash = 0;
        // Flash frequency rises with pickupEffectTime: every 5th tick up to 25, every 3rd up to 50, and
        // every 2nd above 50.
        if (pickupEffectTime > 0)
        {
          if ((pickupEffectTime > 50) && (animTicks % 2 == 0)) {
            flash = 1;
          } else if ((pickupEffectTime > 25) && (pickupEffectTime <= 50) && (animTicks % 3 == 0)) {
            flash = 1;
          } else if ((pickupEffectTime <= 25) && (animTicks % 5 == 0)) {
            flash = 1;
          }
          if (flash != 0) {
            offset += flashBoost;
          }
        }
        int frac = palettePhase % 4096;
        int rA = palette[colorA] >> 16 & 0xFF;
        int rMix = rA + ((palette[colorB] >> 16 & 0xFF) - rA) * frac / 4096 + offset;
        if (rMix > 255) {
          rMix = 255;
        } else if (rMix < 0) {
          rMix = 0;
        }
        int gA = palette[colorA] >> 8 & 0xFF;
        int gMix = gA + ((palette[colorB] >> 8 & 0xFF) - gA) * frac / 4096 + offset;
        if (gMix > 255) {
          gMix = 255;
        } else if (gMix < 0) {
          gMix = 0;
        }
        int bA = palette[colorA] & 0xFF;
        int bMix = bA + ((palette[colorB] & 0xFF) - bA) * frac / 4096 + offset;
        if (bMix > 255) {
          bMix = 255;
        } else if (bMix < 0) {
          bMix = 0;
        }
        fillColors[idx] = ((rMix << 16) + (gMix << 8) + bMix);
      }
    }
  }

  /**
   * Draws the frame as 1-pixel-tall spans in a fixed 16-step grey ramp from white to black. The
   * frame comes from spriteAnim[1] and spriteAnimFrame[1]; index only supplies the position.
   */
  static boolean drawGhostGrey(Graphics graphics, int index)
  {
    short frameIdx = frameIndexTable[0][spriteAnim[1]][spriteAnimFrame[1]];
    short baseX = screenX[index];short baseY = screenY[index];
    for (int layerIdx = 0; layerIdx < runLayerCounts[0][frameIdx]; layerIdx++)
    {
      byte colorIndex = runLayerColors[0][frameIdx][layerIdx];
      graphics.setColor(new int[] { 16777215, 9079434, 8092539, 7105644, 6118749, 5066061, 4342338, 4013373, 3618615, 3223857, 2829099, 2434341, 1842204, 1250067, 657930, 0 }[colorIndex]);
      for (int rowIdx = 0; rowIdx < runCounts[0][frameIdx][layerIdx]; rowIdx++)
      {
        int unitScale = 4096;
        // Sizes and positions are divided by scaleFixed[1] in 12-bit fixed point, so it must be
        // nonzero.
        int blobSize = (frameWidths[0][frameIdx] << 12) / scaleFixed[1];
        int halfInset = ((blobSize * unitScale >> 12) - blobSize) / 2;
        graphics.fillRect(pointX[0][frameIdx][layerIdx][rowIdx] * unitScale / scaleFixed[1] - cameraX + baseX - halfInset, (pointY[0][frameIdx][layerIdx][rowIdx] << 12) / scaleFixed[1] - cameraY + baseY, ((pointEndX[0][frameIdx][layerIdx][rowIdx] - pointX[0][frameIdx][layerIdx][rowIdx] + 1) * unitScale >> 12) + 1, 1);
      }
    }
    return false;
  }

  static boolean drawGhost(Graphics graphics, int index)
  {
    // While a locked zone replays, the ghost is drawn with the grey span renderer.
    if (lockedReplay) {
      return drawGhostGrey(graphics, index);
    }
    short frameIdx = frameIndexTable[0][spriteAnim[1]][spriteAnimFrame[1]];
    short baseX = screenX[index];short baseY = screenY[index];
    // Flicker fires on a random 1 in 10 and on ticks divisible by 50 to 53. It is suppressed while
    // eventDelay or fadeTimer runs.
    int flicker = 0;
    if (CGame.randomInt(10) == 0) {
      flicker = 1;
    }
    if ((animTicks % 50 == 0) || (animTicks % 51 == 0) || (animTicks % 52 == 0) || (animTicks % 53 == 0)) {
      flicker = 1;
    }
    if ((eventDelay > 0) || (fadeTimer > 0)) {
      flicker = 0;
    }
    for (int layer = 0; layer < runLayerCounts[0][frameIdx]; layer++)
    {
      // The layer colour is blended toward white with weight animTicks % 5 * 2, which runs from 0
      // to 8.
      graphics.setColor(blendColor(fillColors[runLayerColors[0][frameIdx][layer]], 16777215, animTicks % 5 * 2));
      for (int spriteIdx = 0; spriteIdx < runCounts[0][frameIdx][layer]; spriteIdx++)
      {
        int shiftX = 0;
        int shiftY = 0;
        if (shakeEnabled) {
          shiftX += CGame.sin(frameOffsetY[1] + 33 + baseY + shiftY + animTicks * 10) * 10 >> 8;
        }
        if (flicker != 0) {
          // Flicker replaces the shake offset. Its amplitude factor shrinks from 8 at row 0 to 0
          // at row frameHeights.
          shiftX = CGame.sin(pointY[0][frameIdx][layer][spriteIdx] * 10 + animTicks * 15) * ((frameHeights[0][frameIdx] - pointY[0][frameIdx][layer][spriteIdx]) * 8 / frameHeights[0][frameIdx]) >> 8;
        }
        int scale = 4096;
        if ((replaying) && (eventDelay > 0)) {
          // The scale is 12-bit fixed point. While replaying, eventDelay 3 gives 1024 (a quarter)
          // and 1 gives 3072. When fading, fadeTimer 3 gives 4096 and 1 gives 1365.
          scale = (4 - eventDelay << 12) / 4;
        } else if ((!replaying) && (fadeTimer > 0)) {
          scale = (fadeTimer << 12) / 3;
        }
        int blobBase = (frameWidths[0][frameIdx] << 12) / scaleFixed[1];
        // This recentres the scaled span. With blobBase 40 at half scale, (20 - 40)/2 = -10, so
        // subtracting it moves the span 10 pixels right.
        int halfInset = ((blobBase * scale >> 12) - blobBase) / 2;
        // interlaced: tick % 3 == 0 mirrors the shift and skips even rows, 1 skips odd rows, 2
        // draws all rows
        if (animTicks % 3 == 0)
        {
          shiftX *= -1;
          if (pointY[0][frameIdx][layer][spriteIdx] % 2 == 0) {
            continue;
          }
        }
        else if ((animTicks % 3 == 1) && (pointY[0][frameIdx][layer][spriteIdx] % 2 == 1))
        {
          continue;
        }
        graphics.fillRect(pointX[0][frameIdx][layer][spriteIdx] * scale / scaleFixed[0] - cameraX + baseX + shiftX - halfInset, (pointY[0][frameIdx][layer][spriteIdx] << 12) / scaleFixed[0] - cameraY + baseY + shiftY, ((pointEndX[0][frameIdx][layer][spriteIdx] - pointX[0][frameIdx][layer][spriteIdx] + 1) * scale >> 12) + 1, 1);
      }
    }
    return false;
  }

    /**
     * Draws the runs of entity 0's current frame at entity i's position. Returns true only on the
     * call where pickupFlashFrame is 0, after filling the screen white. pickupFlashFrame drops on every call
     * and keeps going below zero.
     */
    static boolean drawCube(Graphics currentGraphics, int i) {
        short frameNum = frameIndexTable[0][spriteAnim[0]][spriteAnimFrame[0]];
        short px = screenX[i], py = screenY[i];
        updatePalette();
        boolean ret = false;
        if (pickupFlashFrame == 0) {
            ret = true;
            currentGraphics.setColor(0xffffff);
            currentGraphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        }
        if (levelComplete) {
            int dy = 0;
            // fixed-point (12 bit) stretch factors: the height grows (and wraps) with
            // levelEndTimer, the width shrinks by 90 per tick
            int scale = levelEndTimer * 2867 % 245760 / 3 + 4096;
            // 12-bit fixed point, where 4096 is 1.0. At levelEndTimer 10 the vertical scale is 28670
            // / 3 + 4096 = 13652 (about 3.3x). The width factor is 4096 - 900 = 3196 (about 0.78).
            // The vertical scale wraps about every 86 ticks.
            int width_ = 4096 - levelEndTimer * 90;
            for (int c = 0; c < runLayerCounts[0][frameNum]; c++) {
                int color = fillColors[runLayerColors[0][frameNum][c]];
                currentGraphics.setColor(color);
                for (int k = 0; k < runCounts[0][frameNum][c]; k++) {
                    int depthLeft = frameHeights[0][frameNum] - pointY[0][frameNum][c][k];
                    int wave = CGame.sin(pointY[0][frameNum][c][k] * 5 + animTicks * 15)
                            * (depthLeft * 30 / frameHeights[0][frameNum]) * (scale / 3) >> 20;
                    // scaleFixed[0] acts as a 12-bit divisor: 4096 keeps point coordinates 1:1, and
                    // 8192 halves them.
                    int chunkW = (frameWidths[0][frameNum] << 12) / scaleFixed[0];
                    int shiftX = ((chunkW * width_ >> 12) - chunkW) / 2;
                    int chunkH = (frameHeights[0][frameNum] << 12) / scaleFixed[0];
                    int scaledH = chunkH * scale >> 12;
                    currentGraphics.fillRect(pointX[0][frameNum][c][k] * width_ / scaleFixed[0] - cameraX + px + wave - shiftX,
                            pointY[0][frameNum][c][k] * scale / scaleFixed[0] - cameraY + py + dy - scaledH
                                    + frameHeights[0][frameNum] / scaleWhole[0] - (scale >> 12),
                            ((pointEndX[0][frameNum][c][k] - pointX[0][frameNum][c][k] + 1) * width_ >> 12) + 1,
                            (scale >> 12) + 1);
                }
            }
        } else {
            int dX = px + -cameraX;
            int dY = py + -cameraY;
            boolean lighten = false;
            int dx = 0;

            // Sway runs only during the first 8 ticks of every 36. Its strength falls from 8 to 1
            // over those ticks.
            if (effectsMode == 1 && stillTicks > 100 && animTicks % 36 >= 0 && animTicks % 36 < 8) {
                lighten = true;
            }
            for (int c = 0; c < runLayerCounts[0][frameNum]; c++) {
                int color = fillColors[runLayerColors[0][frameNum][c]];
                currentGraphics.setColor(color);

                for (int k = 0; k < runCounts[0][frameNum][c]; k++) {
                    if (lighten) {
                        int t = 8 - animTicks % 36;
                        // Rows farther from the bottom, where pointY is small, get a larger
                        // amplitude.
                        int alpha = (frameHeights[0][frameNum] - pointY[0][frameNum][c][k]) * t / (frameHeights[0][frameNum]);
                        dx = CGame.sin(pointY[0][frameNum][c][k] * 10 + animTicks * 20) * alpha >> 8;
                    }
                    // Each point is a one-pixel-high horizontal run from pointX to pointEndX
                    // inclusive, hence the +1.
                    currentGraphics.fillRect(dx + (pointX[0][frameNum][c][k] << 12) / scaleFixed[0] +
                                    dX,
                            (pointY[0][frameNum][c][k] << 12) / scaleFixed[0] +
                                    dY,
                            ((pointEndX[0][frameNum][c][k] << 12) / scaleFixed[0])
                                    - ((pointX[0][frameNum][c][k] << 12) / scaleFixed[0]) + 1, 1);

                }
            }

        }
        pickupFlashFrame--;
        return ret;

    }

    /**
     * digitRects[ch_idx] is a flat list of rectangles (x, y, w, h) in glyph units, each scaled by
     * s. A grey copy offset by one pixel is drawn first as a shadow.
     */
    static void drawGlyph(Graphics g, int ch_idx, int x, int y, int s, int col) {
        int borderLen = 1;

        g.setColor(0x606060);
        for (int i = 0; i < digitRects[ch_idx].length / 4; i++) /* shadow */
        {
            g.fillRect(borderLen + x + s * (digitRects[ch_idx][4 * i]), borderLen + y + s * (digitRects[ch_idx][4 * i + 1]),
                    s * (digitRects[ch_idx][4 * i + 2]), s * (digitRects[ch_idx][4 * i + 3]));
        }
        g.setColor(col);
        for (int i = 0; i < digitRects[ch_idx].length / 4; i++) {
            g.fillRect(x + s * (digitRects[ch_idx][4 * i]), y + s * (digitRects[ch_idx][4 * i + 1]),
                    s * (digitRects[ch_idx][4 * i + 2]), s * (digitRects[ch_idx][4 * i + 3]));

        }

    }

    static void drawRoundTime(Graphics g) {
        if (roundActive) {
            short X = screenX[drawCount - 1], Y = screenY[drawCount - 1];

            // roundTime counts 22 steps per whole unit. Example: roundTime 50 gives n 2 and t 100 * 6
            // / 22 = 27, shown as "2" then "27".
            int t = 100 * (roundTime % 22) / 22, dx = 0;

            if (scaleWhole[0] == 1) {
                if (roundType == 0) dx = 11;
                else dx = -38;
            } else {
                if (roundType == 0) dx = 22;
                else dx = -25;
            }

            int dy = -10;

            int s = 2;
            // The digits pop to size 4, then 3, on the first steps after each whole unit. On the
            // exact whole they also turn white.
            if (roundTime > 10) {
                if ((roundTime % 22) <= 1) s = 4;
                else if ((roundTime % 22) <= 2) s = 3;
            }

            // The text rises one pixel per frame, up to 16 pixels.
            if (roundTimeRise < 16) roundTimeRise++;
            int n = roundTime / 22;


            int col = rainbowLightColors[animTicks % rainbowLightColors.length];
            if (roundTime % 22 == 0) col = 0xffffff;
            drawGlyph(g, n % 10, X - (cameraX) - dx - 2 - s * 3, Y - (cameraY) - roundTimeRise + 11 - s * 5 - dy, s, col);
            if (n >= 10) drawGlyph(g, n / 10 % 10, X - (cameraX) - dx - 2 - s * 3 - (s * 3) - 2, Y - (cameraY) - roundTimeRise + 11 - s * 5 - dy, s, col);
            if (n >= 100) drawGlyph(g, n / 100, X - (cameraX) - dx - 2 - s * 3 - (s * 3 + 2) * (2), Y - (cameraY) - roundTimeRise + 11 - s * 5 - dy, s, col);

            // Glyph 10 sits between the whole part and the two hundredths digits.
            drawGlyph(g, 10, X - (cameraX) - dx + 0, Y - (cameraY) - roundTimeRise - dy, 1, col);

            int s2 = 1;

            // Hundredths below 10 get a leading zero, so 5 shows as "05".
            if (t < 10) {
                drawGlyph(g, 0, X - (cameraX) - dx + s2 * 5, Y - (cameraY) - roundTimeRise - dy + s2 * 1, s2, col);
                drawGlyph(g, t, X - (cameraX) - dx + s2 * 9, Y - (cameraY) - roundTimeRise - dy + s2 * 1, s2, col);

            } else {
                drawGlyph(g, t / 10, X - (cameraX) - dx + s2 * 5, Y - (cameraY) - roundTimeRise - dy + s2 * 1, s2, col);
                drawGlyph(g, t % 10, X - (cameraX) - dx + s2 * 9, Y - (cameraY) - roundTimeRise - dy + s2 * 1, s2, col);
            }


        }
    }

    /**
     * Fill colour cycles with drawFrame through the 13-entry palette.
     */
    static void drawColorBlock(Graphics g, int entity) {
        g.setColor(rainbowLightColors[drawFrame[entity] % rainbowLightColors.length]);
        g.fillRect(screenX[entity] - cameraX, screenY[entity] - cameraY, screenW[entity], screenH[entity]);

        g.drawImage(sprites[8][0], screenX[entity] - cameraX, screenY[entity] - cameraY, Graphics.TOP | Graphics.LEFT);


    }

    /**
     * The blockOverlay, slotOverlay and coinOverlay arrays cache whether drawTileOverlay drew
     * anything. Once it has returned false, it is not called again for that slot (for a
     * platform, until it moves).
     */
    static void drawEntity(Graphics g, int entity) {
        g.drawImage(sprites[drawType[entity]][drawFrame[entity]], screenX[entity] - cameraX, screenY[entity] - cameraY, Graphics.TOP | Graphics.LEFT);

        // overlay state per entity: 0 = not tried yet, 1 = drawn, 2 = nothing drawn
        short tmpSpriteIdx = drawIndex[entity];
        if (drawKind[entity] == 1) {
            if (blockOverlay[tmpSpriteIdx] == 0) {
                if (!drawTileOverlay(currentGraphics, entity)) {
                    blockOverlay[tmpSpriteIdx] = 2;
                } else blockOverlay[tmpSpriteIdx] = 1;
            } else if (blockOverlay[tmpSpriteIdx] == 1) {
                drawTileOverlay(currentGraphics, entity);
            }
        } else if (drawKind[entity] == 10) {
            // Kind 1 copies the cached state of the entity it refers to, so both show or hide the
            // overlay together.
            if (slotKinds[tmpSpriteIdx] == 1) {
                slotOverlay[tmpSpriteIdx] = blockOverlay[slotBlocks[tmpSpriteIdx]];
            }
            if (slotOverlay[tmpSpriteIdx] == 0) {
                if (!drawTileOverlay(currentGraphics, entity)) {
                    slotOverlay[tmpSpriteIdx] = 2;
                } else slotOverlay[tmpSpriteIdx] = 1;
            } else if (slotOverlay[tmpSpriteIdx] == 1) {
                drawTileOverlay(currentGraphics, entity);
            }

        } else if (drawKind[entity] == 8) {
            if (coinOverlay[tmpSpriteIdx] == 0) {
                if (!drawTileOverlay(currentGraphics, entity)) {
                    coinOverlay[tmpSpriteIdx] = 2;
                } else coinOverlay[tmpSpriteIdx] = 1;
            } else if (coinOverlay[tmpSpriteIdx] == 1) {
                drawTileOverlay(currentGraphics, entity);
            }
        } else if (drawKind[entity] == 3) {
            // do nothing
        } else drawTileOverlay(currentGraphics, entity);
    }

    static void drawBackground(Graphics g) {
        drawScrollingBackground(g);
    }

    /**
     * The background is a wrap-around tile buffer tilesAcross by tilesDown tiles of 13x8 pixels,
     * whose top-left map tile is (mapWindowCol, mapWindowRow). Buffer slot (mapWindowCol % tilesAcross) holds the
     * leftmost visible column, so the buffer is drawn as four pieces that together make one
     * unwrapped window.
     */
    static void drawScrollingBackground(Graphics g) {
        // bring the buffer up to date with the camera
        updateMapWindow();

        // draw the wrapped buffer onto the screen in four pieces
        int wrapCol = mapWindowCol % tilesAcross;
        while (wrapCol < 0) wrapCol += tilesAcross;
        // Example: tilesAcross 10, mapWindowCol 23 gives wrapCol 3, colsToEdge 7. Buffer columns
        // 3..9 (map columns 23..29) go first, then columns 0..2 (map 30..32) to their right, so x1
        // 39 and w1 91.
        int colsToEdge = tilesAcross - wrapCol;
        int wrapRow = mapWindowRow % tilesDown;
        while (wrapRow < 0) wrapRow += tilesDown;
        int rowsToEdge = tilesDown - wrapRow;
        int x1 = wrapCol * 13;
        int w1 = colsToEdge * 13;
        int y1 = wrapRow * 8;
        int h1 = rowsToEdge * 8;
        int x = mapWindowCol * 13 - cameraX;
        int y = mapWindowRow * 8 - cameraY;
        g.drawRegion(backBuffer, x1, y1, w1, h1, 0, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backBuffer, 0, y1, x1, h1, 0, x + w1, y, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backBuffer, x1, 0, w1, y1, 0, x, y + h1, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(backBuffer, 0, 0, x1, y1, 0, x + w1, y + h1, Graphics.TOP | Graphics.LEFT);
    }

    static void updateMapWindow() {
        // Floor division in tile units: a plain "/" rounds toward zero, so cameraX -1 would give
        // 0. (-1 - 12) / 13 gives -1 instead.
        int requiredX = cameraX / 13;
        if (cameraX < 0) requiredX = (cameraX - 13 + 1) / 13;
        int requiredY = cameraY / 8;
        if (cameraY < 0) requiredY = (cameraY - 8 + 1) / 8;
        // A jump larger than the window would mean redrawing every column passed. Snapping to one
        // window width before the target limits the loop to at most tilesAcross columns.
        if (Math.abs(requiredX - mapWindowCol) > tilesAcross) {
            mapWindowCol = requiredX - tilesAcross;
        }
        if (Math.abs(requiredY - mapWindowRow) > tilesDown) {
            mapWindowRow = requiredY - tilesDown;
        }
        backGraphics.setColor(0x000000);
        // Moving right clears the slot the leftmost column leaves and fills it with the column
        // entering on the far side, mapWindowCol + tilesAcross. The counter goes up only after that
        // column is drawn.
        if (mapWindowCol < requiredX) {
            while (mapWindowCol < requiredX) {
                backGraphics.fillRect(((mapWindowCol + offsetCol) % tilesAcross) * 13, 0, 13, bufH);
                if (mapWindowCol + tilesAcross >= 0)
                    drawMapTiles(mapWindowCol + tilesAcross, mapWindowRow, 1, tilesDown, mapWindowCol + tilesAcross, mapWindowRow);
                mapWindowCol++;
            }
        } else {
            // Moving left decrements first, because the entering column is the new mapWindowCol itself.
            // Negative map columns are cleared but left without tiles.
            while (mapWindowCol > requiredX) {
                mapWindowCol--;
                backGraphics.fillRect(((mapWindowCol + offsetCol) % tilesAcross) * 13, 0, 13, bufH);
                if (mapWindowCol >= 0) drawMapTiles(mapWindowCol, mapWindowRow, 1, tilesDown, mapWindowCol, mapWindowRow);
            }
        }
        if (mapWindowRow < requiredY) {
            while (mapWindowRow < requiredY) {
                backGraphics.fillRect(0, ((mapWindowRow + offsetRow) % tilesDown) * 8, bufW, 8);
                if (mapWindowRow + tilesDown >= 0)
                    drawMapTiles(mapWindowCol, mapWindowRow + tilesDown, tilesAcross, 1, mapWindowCol, mapWindowRow + tilesDown);
                mapWindowRow++;
            }
        } else {
            while (mapWindowRow > requiredY) {
                mapWindowRow--;
                backGraphics.fillRect(0, ((mapWindowRow + offsetRow) % tilesDown) * 8, bufW, 8);
                if (mapWindowRow >= 0) drawMapTiles(mapWindowCol, mapWindowRow, tilesAcross, 1, mapWindowCol, mapWindowRow);
            }
        }
    }

    static void drawMapTiles(int mapX,
                             int mapY, int width, int height, int bufX, int bufY) {
        for (int x = mapX; x < mapX + width && x < mapCols; x++) {
            if (x < 0) continue;
            int dstX = ((bufX + (x - mapX)) % tilesAcross) * 13;
            for (int y = mapY; y < mapY + height && y < mapRows; y++) {
                if (y < 0) continue;
                // Tiles are grouped in tileSize x tileSize blocks laid out gridWidth blocks per
                // row. Example: t 10 reads byte 1, bit mask 0x20. A cleared bit skips every tile
                // of that block.
                int t = x / tileSize + y / tileSize * gridWidth;
                // one visibility bit per block, most significant bit first
                if (((visibilityBits[t / 8] >> (8 - ((t % 8) + 1))) & 1) != 1) {
                    continue;
                }
                // A block without cell data (null) counts as empty, and so does any index of 0 or
                // below. Neither draws anything, leaving the black fill.
                int index = 0;
                if (tileCells[t] != null) {
                    index = (tileCells[t][(x % tileSize) + (y % tileSize) * tileSize]);
                }
                if (index <= 0) continue;
                // The sheet in sprites[23][0] is 7 tiles wide. Index 9 is column 2, row 1, so the
                // source is (26, 8).
                int pixelX = index % 7;
                int pixelY = index / 7;
                int dstY = ((bufY + (y - mapY)) % tilesDown) * 8;
                backGraphics.drawRegion(sprites[23][0],
                        pixelX * 13, pixelY * 8,
                        13, 8,
                        0,
                        dstX, dstY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Weight of target = the number of overlapping entities it must be drawn after, plus their own
     * weights. Higher weight is drawn later.
     */
    static void computeOcclusion(int target) {
        if (drawWeights[target] != -1) // 'already computed' flag
        {
            return;
        }
        // Set to 0 before the loop so a recursive call that comes back to this target sees
        // "computed" and stops. Without this, mutual overlaps would recurse forever.
        drawWeights[target] = 0;
        int visibility = 1, tolerance = 1;


        if (drawKind[target] == 8 || drawKind[target] == 10 || drawKind[target] == 13) {
            // Small sprites get more padding. Example: width 20 gives (26 - 20) / 2 + 1 = 4 pixels
            // either side. Draw kind 12 gets none.
            tolerance = (26 - screenW[target]) / 2 + 1;
            if (tolerance < 1) tolerance = 1;
            visibility = (16 - screenH[target]) / 2 + 1;
            if (visibility < 1) visibility = 1;
        } else if (drawKind[target] == 12) {
            tolerance = 0;
            visibility = 0;
        }
        for (int other = 0; other < drawCount; other++) {
            boolean unrendered = false;
            if (other == target) continue;
            if (drawKind[other] == 8 || drawKind[other] == 10 || drawKind[other] == 13) {
                tolerance = (26 - screenW[other]) / 2;
                if (tolerance < 1) tolerance = 1;
                visibility = (16 - screenH[other]) / 2;
                if (visibility < 1) visibility = 1;
            } else if (drawKind[other] == 12) {
                tolerance = 0;
                visibility = 0;
            }
            // overlaps in screen space?
            if (screenX[other] + screenW[other] < screenX[target] - tolerance) {
                continue;
            }
            if (screenX[other] > screenX[target] + screenW[target] + tolerance) {
                continue;
            }
            if (screenY[other] + screenH[other] < screenY[target] - visibility) {
                continue;
            }
            if (screenY[other] > screenY[target] + screenH[target] + visibility) {
                continue;
            }
            // Target lies wholly above the other one in z, so it goes on top.
            if (drawZ[target] > drawZ[other] + drawSizeZ[other]) {
                unrendered = true;
            } else if (((drawX[other] + drawW[other] <= drawX[target] && drawY[other] < drawY[target] + drawH[target]) ||
                    (drawX[other] < drawX[target] + drawW[target] && drawY[other] + drawH[other] <= drawY[target]))
                    && drawZ[target] + drawSizeZ[target] > drawZ[other]) {
                // adjacent xy?
                unrendered = true;
            } else if (drawX[target] + drawW[target] > drawX[other]
                    && drawY[target] + drawH[target] > drawY[other]
                    && drawZ[target] + drawSizeZ[target] >= drawZ[other] + drawSizeZ[other]) {
                // overlaps xy?
                unrendered = true;
            }

            if (unrendered) {
                drawWeights[target]++;
                if (drawWeights[other] == -1) // 'not yet computed' flag
                {
                    computeOcclusion(other);
                }
                drawWeights[target] += drawWeights[other];
            }
        }
    }

    /**
     * Lomuto partition with the first element as pivot. Weights are looked up through drawOrder,
     * so items must be drawOrder itself. Smaller weights end left of the pivot, and equal ones
     * stay right.
     */
    static int partitionByWeight(short[] items, int lo, int hi) {
        int i = lo;
        long pivotWeight = drawWeights[drawOrder[lo]];
        short tmp;

        for (int j = lo + 1; j <= hi; j++) {
            if (drawWeights[drawOrder[j]] < pivotWeight) {
                ++i;
                tmp = items[i];
                items[i] = items[j];
                items[j] = tmp;
            }
        }
        tmp = items[lo];
        items[lo] = items[i];
        items[i] = tmp;
        return i;
    }

    /**
     * Recursion depth can reach drawCount on already sorted input. Order among equal weights is
     * not kept.
     */
    static void quickSortByWeight(short[] items, int lo, int hi) {
        if (lo < hi) {
            int p = partitionByWeight(items, lo, hi);
            quickSortByWeight(items, lo, p - 1);
            quickSortByWeight(items, p + 1, hi);
        }
    }

    /**
     * Every weight is reset to -1 each frame, because positions change and stale weights would
     * skip recomputation.
     */
    static void sortEntitiesByDepth() {
        for (int o = 0; o < drawCount; o++) { // 'not yet computed' flag
            drawWeights[o] = -1;
        }
        for (int o = 0; o < drawCount; o++)
        {
            computeOcclusion(o);
        }
        if (levelComplete) // once the level is complete, the last entity is drawn on top
        {
            // Larger than any weight a count of entities can reach here, so the sort places it
            // last.
            drawWeights[drawCount - 1] = 999999999;
        }
        quickSortByWeight(drawOrder, 0, drawCount - 1);
    }

    static void drawEntities(Graphics g) {
        for (int i = 0; i < drawCount; i++) {
            short oo = drawOrder[i];

            if (drawKind[oo] == 0) {
                // A true result ends the entity pass for this frame, so the white flash is not
                // drawn over.
                if (drawCube(g, oo)) return;
                drawTileOverlay(g, oo);
            } else if (drawKind[oo] == 12) {
                drawColorBlock(g, oo);
            } else if (drawKind[oo] == 14) {
                if (drawGhost(g, oo)) return;
                drawTileOverlay(g, oo);
            } else drawEntity(g, oo);
        }
    }

    static void drawBorderAboveFooter(Graphics g) {
        drawBorder(g, 9 * instance.getHeight() / 128);
    }

    static void drawBorder(Graphics g, int d) {
        // The clip keeps the lines out of the bottom d pixels. For example, a 160 pixel high
        // screen gives d = 9 * 160 / 128 = 11.
        g.setClip(0, 0, instance.getWidth(), instance.getHeight() - d);
        for (int i = 0; i < 1; i++) {
            g.setColor(rainbowLightColors[(animTicks + 4) % rainbowLightColors.length]);
            g.fillRect(0, i, instance.getWidth(), 1);
            g.setColor(rainbowLightColors[(animTicks + 6) % rainbowLightColors.length]);
            g.fillRect(0, instance.getHeight() - 1 - d - i, instance.getWidth(), 1);
            g.setColor(rainbowLightColors[(animTicks + 8) % rainbowLightColors.length]);
            g.fillRect(i, 1, 1, instance.getHeight());
            g.setColor(rainbowLightColors[(animTicks + 2) % rainbowLightColors.length]);
            g.fillRect(instance.getWidth() - 1 - i, 1, 1, instance.getHeight());
        }

        g.setClip(0, 0, instance.getWidth(), instance.getHeight());
    }

    /**
     * per runs 0 to 100, and 100 returns col2 exactly. Black and white at 50 gives 0x7F7F7F. Bits
     * above 24 are dropped.
     */
    static int blendColor(int col1, int col2, int per) {
        if (per == 100) return col2;
        int r1 = (col1 >> 16) & 255, r2 = (col2 >> 16) & 255;
        int g1 = (col1 >> 8) & 255, g2 = (col2 >> 8) & 255;
        int b1 = (col1) & 255, b2 = (col2) & 255;
        int newr = r1 + ((r2 - r1)) * per / 100;
        int newg = g1 + ((g2 - g1)) * per / 100;
        int newb = b1 + ((b2 - b1)) * per / 100;
        return (newr << 16) | (newg << 8) | (newb);
    }

    /**
     * side is Graphics.LEFT, RIGHT, TOP or BOTTOM. Line i lies i pixels further out and is 2 * i
     * pixels shorter, forming a bevel. Any other value draws nothing.
     */
    static void drawBevel(Graphics currentGraphics, int X, int Y, int side, int size, int thick) {
        if (side == Graphics.LEFT)
            for (int i = 0; i < thick; i++) {
                currentGraphics.fillRect(X - i, Y + i, 1, size - 2 * i
                );
            }
        else if (side == Graphics.TOP)
            for (int i = 0; i < thick; i++) {
                currentGraphics.fillRect(X + i, Y - i, size - 2 * i, 1);
            }
        else if (side == Graphics.RIGHT)
            for (int i = 0; i < thick; i++) {
                currentGraphics.fillRect(X + i, Y + i, 1, size - 2 * i
                );
            }
        else if (side == Graphics.BOTTOM)
            for (int i = 0; i < thick; i++) {
                currentGraphics.fillRect(X + i, Y + i, size - 2 * i, 1);
            }
    }

    protected void paint(Graphics g) {
        // Kept in a static because drawEntity passes currentGraphics, not its own argument, to
        // drawTileOverlay.
        currentGraphics = g;
        if (CGame.state == 3) {
            // Skipping every other paint leaves the previous frame on screen, which makes the view
            // flicker while fast-forwarding.
            if (levelComplete && fastForward && animTicks % 2 == 0) {
                return;
            }
            drawBackground(currentGraphics);
            sortEntitiesByDepth();
            drawEntities(currentGraphics);
            drawRoundTime(currentGraphics);
        } else paintScreen(currentGraphics);


        if (showFps) {
            currentGraphics.setColor(0xff00ff);
            currentGraphics.drawString("" + fps, instance.getWidth() - 2, 2, Graphics.RIGHT | Graphics.TOP);
        }

    }

    /**
     * Lines break at the last space or newline before width is reached. The result replaces
     * wrappedLines.
     */
    static void wrapText(String str, int width, Font f) {
        int st = 0, endIndex, tmp = 0, indent = 0;
        Vector lines = new Vector();

        for (endIndex = 0; endIndex < str.length(); endIndex++) {
            if (str.charAt(endIndex) == ' ' || str.charAt(endIndex) == '\n') {
                tmp = endIndex;
            }

            indent += f.substringWidth(str, endIndex, 1);
            if (indent >= width || str.charAt(endIndex) == '\n') {
                // With no break point since the line start, the line is cut hard before the
                // current character.
                if (tmp == st) {

                    lines.addElement(str.substring(st, endIndex));
                    // A newline is dropped; any other character starts the next line.
                    st = str.charAt(endIndex) == '\n' ? endIndex + 1 : endIndex;
                    tmp = st;
                    indent = st == endIndex ? f.substringWidth(str, endIndex, 1) : 0;
                } else {
                    lines.addElement(str.substring(st, tmp));
                    // The loop's increment moves past the space, so the next line starts after it.
                    endIndex = tmp;
                    tmp = tmp + 1;
                    st = tmp;
                    indent = 0;
                }
            }
        }

        // Leftover text is added only if it has measurable width.
        if (indent != 0) lines.addElement(str.substring(st, endIndex));
        wrappedLines = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            wrappedLines[i] = (String) lines.elementAt(i);
        }
        lines.removeAllElements();

        lines = null;
    }

    static void drawBackButton(Graphics g) {

        drawLeftButton(g, 0, labels[0]);
    }

  // Draws on the shared graphics field; the parameter is not used.
  static void drawLeftButton (Graphics graphics, int arg, String name) {
    // Needs instance and currentGraphics set before the call.
    currentGraphics.setFont           (smallBoldFont);
    currentGraphics.setColor          (0xFFFFFF);
    // Positions are on a 128 by 128 grid scaled to the canvas; at width 240, x 20 becomes 37. A
    // larger arg moves the button up.
    currentGraphics.drawString        (name, 20 * instance.getWidth() / 128, (105 - arg) * instance.getHeight() / 128, Graphics.TOP | Graphics.LEFT);
    drawBevel (currentGraphics, 6 * instance.getWidth() / 128, (107-arg) * instance.getHeight() / 128, Graphics.BOTTOM, 11 * instance.getWidth() / 128, 6 * instance.getHeight() / 128);
  }

  static void drawOkButton (Graphics currentGraphics) {
    // The right button draws through the shared field, not this parameter.
    drawRightButton (currentGraphics, 0, "ok");
  }

  // Draws on the shared graphics field; the parameter is not used.
  static void drawRightButton (Graphics graphics, int arg, String name) {
    currentGraphics.setFont           (smallBoldFont);
    currentGraphics.setColor          (0xFFFFFF);
    currentGraphics.drawString        (name, 108 * instance.getWidth() / 128, (105 - arg) * instance.getHeight() / 128, Graphics.TOP | Graphics.RIGHT);
    drawBevel (currentGraphics, 111 * instance.getWidth() / 128, (107-arg) * instance.getHeight() / 128, Graphics.BOTTOM, 11 * instance.getWidth() / 128, 6 * instance.getHeight() / 128);
  }

  /**
   * Values 0 to 5 map to D up to S+; anything else, including negatives, gives an empty string.
   */
  static String rankLabel(int pts_total) {
    if (pts_total == 0) {
      return "D";
    } else if (pts_total == 1) {
      return "C";
    } else if (pts_total == 2) {
      return "B";
    } else if (pts_total == 3) {
      return "A";
    } else if (pts_total == 4) {
      return "S";
    } else if (pts_total == 5) {
      return "S+";
    } else {
      return "";
    }
  }

  static void drawTitleBar(Graphics currentGraphics, String string) {
      // The darker rectangle goes first so the lighter bar painted over it leaves an edge showing.
      currentGraphics.setColor (0x3B3B3B);
      currentGraphics.fillRect (1, 1, instance.getWidth() - 6 - 4, 11 * instance.getHeight() / 128 + 4);
      currentGraphics.setColor (0x7D7D7D);
      currentGraphics.fillRect (3, 3, instance.getWidth() - 6, 11 * instance.getHeight() / 128);
      currentGraphics.setColor (0xFFFFFF);
      currentGraphics.setFont  (smallBoldFont);
      currentGraphics.drawString (string, instance.getWidth() / 2, 4 * instance.getHeight() / 128, Graphics.HCENTER | Graphics.TOP);
  }

  static void drawFooter(Graphics currentGraphics) {
    currentGraphics.setColor  (0x828282);
    currentGraphics.fillRect  (0, instance.getHeight() - 9 * instance.getHeight() / 128, instance.getWidth(), 9 * instance.getHeight() / 128);
    currentGraphics.setColor  (0xBCBCBC);
    currentGraphics.setFont   (smallFont);
    // The text x starts at width plus 10 and moves one pixel left per call, repeating every width
    // plus five space widths; with width 128 and a 5-pixel space the period is 153, so x runs from
    // 138 down to -14.
    currentGraphics.drawString (
            "examplesoft 2011",
            instance.getWidth() + 5 * 2 - (footerScroll %
                                       (instance.getWidth() + 5 * smallFont.charWidth(' ')))
            ,
            instance.getHeight() - 9 * instance.getHeight() / 128 - 1,
            Graphics.TOP | Graphics.LEFT);


    // Second copy one period behind, so the scrolling text wraps around.
    if (footerScroll > instance.getWidth() / 2) {
        currentGraphics.drawString (
            "examplesoft 2011",
            instance.getWidth() + 5 * 2 - (footerScroll %
                                       (instance.getWidth() + 5 * smallFont.charWidth(' '))
                                      )
            - (instance.getWidth() + 5 * smallFont.charWidth(' '))
            ,
            instance.getHeight() - 9 * instance.getHeight() / 128 - 1,
            Graphics.TOP | Graphics.LEFT);
    }

    // Counts up on every call and is never reset here.
    footerScroll++;
  }

    /**
     * Draws the screen of the current game state.
     */
    static void paintScreen(Graphics graphics) {
        // Dispatches on CGame.state; states not listed draw nothing.
        switch (CGame.state) {
            case 0:
                paintLoading(graphics);
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                graphics.drawImage(logoImage, (instance.getWidth() - logoImage.getWidth()) / 2,
                        instance.getHeight() / 3 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(rainbowLightColors[animTicks % rainbowLightColors.length]);
                // Positions use a 128-unit design grid scaled to the screen, e.g. on a
                // 176-pixel-high screen row 96 maps to 96*176/128 = 132 pixels.
                graphics.fillRect(1, (87 + 13 * menuSelection) * instance.getHeight() / 128, instance.getWidth() - 2,
                        13 * instance.getHeight() / 128);
                // The selected row draws its text in a darker colour over the highlight bar, and
                // the other row uses the default colour.
                graphics.setColor(menuSelection == 0 ? 6579300 : 16777215);
                graphics.setFont(smallBoldFont);
                graphics.drawString(labels[3], instance.getWidth() / 2, 96 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.HCENTER);
                graphics.setColor(menuSelection == 1 ? 6579300 : 16777215);
                graphics.drawString(labels[4], instance.getWidth() / 2, 109 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.HCENTER);
                drawBorderAboveFooter(graphics);
                drawFooter(graphics);
                break;
            case 4:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    drawTitleBar(graphics, labels[3]);
                    graphics.setColor(rainbowLightColors[animTicks % rainbowLightColors.length]);
                    graphics.setFont(smallBoldFont);
                    int highlightY = 49 + 15 * menuSelection;
                    graphics.setColor(rainbowLightColors[animTicks % rainbowLightColors.length]);
                    graphics.fillRect(1, highlightY * instance.getHeight() / 128, instance.getWidth() - 2,
                            11 * instance.getHeight() / 128);
                    int row;
                    // The rows depend on progress. With a level unlocked beyond the first, the
                    // rows are labels[2], labels[1], then labels[5]; otherwise they are labels[6]
                    // then labels[5]. menuSelection therefore means different items in the two
                    // cases, and key handling must use the same mapping.
                    if (unlockedLevels > 0) {
                        graphics.setColor(menuSelection == 0 ? 6579300 : 16777215);
                        graphics.drawString(labels[2], 6 * instance.getWidth() / 128,
                                50 * instance.getHeight() / 128, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(menuSelection == 1 ? 6579300 : 16777215);
                        graphics.drawString(labels[1], 6 * instance.getWidth() / 128,
                                65 * instance.getHeight() / 128, Graphics.TOP | Graphics.LEFT);
                        row = 2;
                    } else {
                        graphics.setColor(menuSelection == 0 ? 6579300 : 16777215);
                        graphics.drawString(labels[6], 6 * instance.getWidth() / 128,
                                50 * instance.getHeight() / 128, Graphics.TOP | Graphics.LEFT);
                        row = 1;
                    }
                    graphics.setColor(menuSelection == row ? 6579300 : 16777215);
                    graphics.drawString(labels[5], 6 * instance.getWidth() / 128,
                            (50 + 15 * row) * instance.getHeight() / 128, Graphics.TOP | Graphics.LEFT);
                    row++;
                    graphics.setColor(menuSelection == row ? 6579300 : 16777215);
                    drawBackButton(graphics);
                    drawOkButton(graphics);
                    drawBorderAboveFooter(graphics);
                    drawFooter(graphics);
                    break;
                }
            case 5:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    drawTitleBar(graphics, labels[1]);
                    for (int level = 0; level < levelFiles.length; level++) {
                        int x;
                        // The level strip places tiles 23 units apart and draws only those with x
                        // from 8 to 100, which is five tiles (8, 31, 54, 77, 100). Up to selection
                        // 2 the strip stays put. After that it scrolls to keep the selection in
                        // the third slot, and near the end it is pinned so the last five levels
                        // show. With 13 levels the middle shift at selection 10 is 8 tiles, the
                        // same as the pinned shift, so the strip does not jump.
                        if (menuSelection > 2 && menuSelection < levelFiles.length - 2) {
                            x = 8 + level * 23 - (menuSelection - 2) * 23;
                        } else if (menuSelection <= 2) {
                            x = 8 + level * 23;
                        } else {
                            x = 8 + level * 23 - (levelFiles.length - 5) * 23;
                        }
                        if (x >= 8 && x <= 100) {
                            // unlockedLevels is a zero-based level index, and levels above it are
                            // drawn as locked.
                            if (level <= unlockedLevels) {
                                graphics.setColor(6447714);
                                if (level == menuSelection) {
                                    graphics.setColor(rainbowLightColors[animTicks % rainbowLightColors.length]);
                                    graphics.fillRect(x * instance.getWidth() / 128,
                                            24 * instance.getHeight() / 128, 20 * instance.getWidth() / 128,
                                            20 * instance.getHeight() / 128);
                                    graphics.setColor(6579300);
                                } else {
                                    graphics.setColor(3684408);
                                    graphics.fillRect(x * instance.getWidth() / 128,
                                            24 * instance.getHeight() / 128, 20 * instance.getWidth() / 128,
                                            20 * instance.getHeight() / 128);
                                    graphics.setColor(16777215);
                                }
                            } else {
                                graphics.setColor(3158064);
                                graphics.setColor(3684408);
                                graphics.fillRect(x * instance.getWidth() / 128,
                                        24 * instance.getHeight() / 128, 20 * instance.getWidth() / 128,
                                        20 * instance.getHeight() / 128);
                                graphics.setColor(6447714);
                            }
                            graphics.setFont(smallBoldFont);
                            // Level numbers are shown from 1 while the loop index starts at 0.
                            graphics.drawString("" + (level + 1),
                                    (x + 10) * instance.getWidth() / 128,
                                    34 * instance.getHeight() / 128 + (smallBoldFont.getHeight() + 1) / 2 - 1, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    graphics.setColor(16777215);
                    graphics.setFont(smallBoldFont);
                    graphics.drawString(labels[14], 120 * instance.getWidth() / 128,
                            60 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.RIGHT);
                    graphics.fillRect(8 * instance.getWidth() / 128, 65 * instance.getHeight() / 128,
                            80 * instance.getWidth() / 128, 32 * instance.getHeight() / 128);
                    graphics.setColor(9737364);
                    graphics.fillRect(88 * instance.getWidth() / 128, 65 * instance.getHeight() / 128,
                            32 * instance.getWidth() / 128, 32 * instance.getHeight() / 128);
                    graphics.setFont(largeBoldFont);
                    String rankText = rankLabel(bestRanks[menuSelection]);
                    // Ranks 4 and 5 get the cycling colour for both the rank label and the time,
                    // and every other rank uses a fixed colour.
                    if (bestRanks[menuSelection] != 4 && bestRanks[menuSelection] != 5) {
                        graphics.setColor(2105376);
                    } else {
                        graphics.setColor(rainbowLightColors[animTicks % rainbowLightColors.length]);
                    }
                    graphics.drawString(rankText, 105 * instance.getWidth() / 128,
                            81 * instance.getHeight() / 128 + (largeBoldFont.getHeight() + 1) / 2 - 1, Graphics.BOTTOM | Graphics.HCENTER);
                    for (int dot = 0; dot < levelGemTotals[menuSelection]; dot++) {
                        int dotX = 11 + dot * 6;
                        if (bestGems[menuSelection] > dot) {
                            graphics.setColor(rainbowLightColors[(animTicks - dot - menuSelection) % rainbowLightColors.length]);
                        } else {
                            graphics.setColor(8224125);
                        }
                        graphics.fillRect(dotX * instance.getWidth() / 128, 90 * instance.getHeight() / 128,
                                4 * instance.getWidth() / 128, 4 * instance.getHeight() / 128);
                    }
                    graphics.setFont(smallBoldFont);
                    // times are counted in ticks, 22 ticks per second
                    int minutes = bestTimes[menuSelection] / 22 / 60;
                    int seconds = bestTimes[menuSelection] / 22 % 60;
                    int hundredths = 100 * (bestTimes[menuSelection] % 22) / 22;
                    // Example: 1500 ticks is 68 seconds with remainder 4. That gives minutes 1,
                    // seconds 8 and 100*4/22 = 18 hundredths, shown as 1'08"18.
                    String timeText = minutes + "'" + (seconds < 10 ? "0" : "") + seconds
                            + "\"" + (hundredths < 10 ? "0" : "") + hundredths;
                    if (bestRanks[menuSelection] != 4 && bestRanks[menuSelection] != 5) {
                        graphics.setColor(8224125);
                    } else {
                        graphics.setColor(rainbowLightColors[animTicks % rainbowLightColors.length]);
                    }
                    graphics.drawString(timeText, 84 * instance.getWidth() / 128, 83 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.RIGHT);
                    graphics.setFont(mediumBoldFont);
                    graphics.drawString((menuSelection + 1) + "",
                            26 * instance.getWidth() / 128, 83 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.HCENTER);
                    drawBackButton(graphics);
                    drawOkButton(graphics);
                    drawBorderAboveFooter(graphics);
                    drawFooter(graphics);
                    break;
                }
            case 6:
                {
                    // The panel starts 12 units above the top edge, so its 88-unit height ends at
                    // design row 76.
                    graphics.setFont(smallBoldFont);
                    graphics.setColor(3881787);
                    graphics.fillRect(0, -12 * instance.getHeight() / 128, instance.getWidth(),
                            88 * instance.getHeight() / 128);
                    graphics.setColor(rainbowLightColors[(animTicks + 1) % rainbowLightColors.length]);
                    graphics.drawString(labels[15], 3 * instance.getWidth() / 128, 12 * instance.getHeight() / 128,
                            Graphics.BASELINE | Graphics.LEFT);
                    graphics.setColor(rainbowLightColors[(animTicks + 2) % rainbowLightColors.length]);
                    graphics.drawString("" + (currentLevel < 10 ? "0" + currentLevel : "" + currentLevel),
                            40 * instance.getWidth() / 128, 12 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.LEFT);
                    // currentLevel is one-based here (index currentLevel - 1), while menuSelection
                    // indexes levels from zero on the level-select screen.
                    for (int dot = 0; dot < levelGemTotals[currentLevel - 1]; dot++) {
                        // Dots fill right to left in rows of ten, e.g. dot 12 lands in column 7 of
                        // row 1.
                        int column = 9 - dot % 10;
                        int row = dot / 10;
                        if (gemsCollected > dot) {
                            graphics.setColor(rainbowLightColors[(animTicks - dot) % rainbowLightColors.length]);
                        } else {
                            graphics.setColor(8224125);
                        }
                        graphics.fillRect((67 + column * 6) * instance.getWidth() / 128,
                                (3 + row * 6) * instance.getHeight() / 128, 4 * instance.getWidth() / 128,
                                4 * instance.getHeight() / 128);
                    }
                    // The order here fixes what each menuSelection value means. Index 2 is the
                    // sound row, which also shows the on or off text.
                    String[] items = {labels[18], labels[17], labels[7], labels[20], labels[19]};
                    for (int item = 0; item < items.length; item++) {
                        int itemY = 12 * item;
                        int indent = 0;
                        if (menuSelection == item) {
                            indent = 5;
                            graphics.setColor(rainbowLightColors[(animTicks + 3 + item) % rainbowLightColors.length]);
                        } else {
                            graphics.setColor(16777215);
                        }
                        graphics.fillRect(1 * instance.getWidth() / 128, (16 + itemY) * instance.getHeight() / 128,
                                174 * instance.getWidth() / 128, 11 * instance.getHeight() / 128);
                        if (menuSelection == item) {
                            graphics.setColor(3881787);
                        } else {
                            graphics.setColor(5592405);
                        }
                        graphics.drawString(items[item], (10 - indent) * instance.getWidth() / 128,
                                (24 + itemY) * instance.getHeight() / 128, Graphics.BASELINE | Graphics.LEFT);
                        if (item == 2) {
                            graphics.drawString(musicOn == 1 ? labels[8] : labels[9], 80 * instance.getWidth() / 128,
                                    (24 + itemY) * instance.getHeight() / 128, Graphics.BASELINE | Graphics.LEFT);
                        }
                    }
                    break;
                }
            case 9:
                {
                    int colorIndex = 0;
                    // The first 11 frames (fadeStep 0 to 10) only fill the screen, from black at
                    // step 0 to white at step 10, and return before anything else. fadeStep
                    // advances once per paint, so the fade length follows the repaint rate and
                    // resultTick starts counting only after it.
                    if (fadeStep <= 10) {
                        int shade = 255 * (10 - fadeStep) / 10;
                        graphics.setColor(255 - shade, 255 - shade, 255 - shade);
                        graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                        fadeStep++;
                        return;
                    }
                    resultTick++;
                    graphics.setColor(3487029);
                    graphics.fillRect(1 * instance.getWidth() / 128, 1 * instance.getHeight() / 128,
                            126 * instance.getWidth() / 128, 23 * instance.getHeight() / 128);
                    graphics.setColor(7697781);
                    graphics.fillRect(2 * instance.getWidth() / 128, 2 * instance.getHeight() / 128,
                            124 * instance.getWidth() / 128, 13 * instance.getHeight() / 128);
                    graphics.setFont(smallBoldFont);
                    // colorIndex++ gives each highlighted element its own offset into the colour
                    // cycle, so elements drawn in the same frame get different colours.
                    graphics.setColor(rainbowLightColors[(resultTick + colorIndex++) % rainbowLightColors.length]);
                    graphics.drawString(labels[10] + (currentLevel < 10 ? "0" + currentLevel : "" + currentLevel),
                            6 * instance.getWidth() / 128, 11 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.LEFT);
                    graphics.setColor(rainbowLightColors[(resultTick + colorIndex++) % rainbowLightColors.length]);
                    graphics.drawString(labels[11], instance.getWidth() - 6, 11 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.RIGHT);
                    for (int dot = 0; dot < levelGemTotals[menuSelection]; dot++) {
                        int dotX = 5 + dot * 5;
                        if (gemsCollected > dot) {
                            graphics.setColor(rainbowLightColors[(animTicks - dot - menuSelection) % rainbowLightColors.length]);
                        } else {
                            graphics.setColor(8224125);
                        }
                        graphics.fillRect(dotX * instance.getWidth() / 128, 18 * instance.getHeight() / 128,
                                3 * instance.getWidth() / 128, 3 * instance.getHeight() / 128);
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(1 * instance.getWidth() / 128, 24 * instance.getHeight() / 128,
                            126 * instance.getWidth() / 128, 33 * instance.getHeight() / 128);
                    graphics.setFont(smallBoldFont);
                    graphics.setColor(7697781);
                    graphics.fillRect(0, 40 * instance.getHeight() / 128, instance.getWidth(), 1);
                    graphics.fillRect(0, 57 * instance.getHeight() / 128, instance.getWidth(), 1);
                    graphics.drawString(labels[13] + ":",
                            5 * instance.getWidth() / 128, 35 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.LEFT);
                    int minutes = totalTime / 22 / 60;
                    int seconds = totalTime / 22 % 60;
                    int hundredths = 100 * (totalTime % 22) / 22;
                    graphics.drawString("" + (minutes < 10 ? "0" + minutes : "" + minutes) + "' "
                            + (seconds < 10 ? "0" + seconds : "" + seconds) + "\" "
                            + (hundredths < 10 ? "0" + hundredths : "" + hundredths),
                            120 * instance.getWidth() / 128, 35 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.RIGHT);
                    graphics.drawString(labels[12] + ":",
                            5 * instance.getWidth() / 128, 52 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.LEFT);
                    // The bonus is shown as seconds and hundredths, with a minus sign when
                    // positive. For example, 33 ticks gives 1 second and 100*11/22 = 50, shown as
                    // -1,50.
                    int bonusSeconds = timeBonus / 22;
                    int bonusHundredths = 100 * (timeBonus % 22) / 22;
                    if (timeBonus > 0) {
                        graphics.setColor(rainbowLightColors[(resultTick + colorIndex++) % rainbowLightColors.length]);
                    }
                    graphics.drawString((timeBonus > 0 ? "-" : "") + bonusSeconds + ","
                            + (bonusHundredths < 10 ? "0" + bonusHundredths : "" + bonusHundredths),
                            120 * instance.getWidth() / 128, 52 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.RIGHT);
                    if (newRecord) {
                        graphics.setColor(rainbowLightColors[(resultTick + colorIndex++) % rainbowLightColors.length]);
                    } else {
                        graphics.setColor(15658734);
                    }
                    graphics.fillRect(1 * instance.getWidth() / 128, 58 * instance.getHeight() / 128,
                            126 * instance.getWidth() / 128, 15 * instance.getHeight() / 128);
                    int finalMinutes = finalTime / 22 / 60;
                    int finalSeconds = finalTime / 22 % 60;
                    int finalHundredths = 100 * (finalTime % 22) / 22;
                    graphics.setColor(3881787);
                    graphics.drawString("" + (finalMinutes < 10 ? "0" + finalMinutes : "" + finalMinutes) + "' "
                            + (finalSeconds < 10 ? "0" + finalSeconds : "" + finalSeconds) + "\" "
                            + (finalHundredths < 10 ? "0" + finalHundredths : "" + finalHundredths),
                            120 * instance.getWidth() / 128, 69 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.RIGHT);
                    graphics.setColor(0);
                    graphics.fillRect(1 * instance.getWidth() / 128, 73 * instance.getHeight() / 128,
                            126 * instance.getWidth() / 128, 54 * instance.getHeight() / 128);
                    graphics.setColor(16777215);
                    graphics.drawString(labels[14] + ":",
                            45 * instance.getWidth() / 128, 86 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.RIGHT);
                    graphics.setColor(16777215);
                    graphics.fillRect(54 * instance.getWidth() / 128, 74 * instance.getHeight() / 128,
                            26 * instance.getWidth() / 128, 26 * instance.getHeight() / 128);
                    if (levelRank != 4 && levelRank != 5) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(rainbowLightColors[(resultTick + colorIndex++) % rainbowLightColors.length]);
                    }
                    graphics.setFont(largeBoldFont);
                    graphics.drawString(rankLabel(levelRank), 67 * instance.getWidth() / 128,
                            87 * instance.getHeight() / 128 + (largeBoldFont.getHeight() + 1) / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    drawLeftButton(graphics, 0, labels[17]);
                    drawRightButton(graphics, 0, labels[16]);
                    drawBorder(graphics, 0);
                    break;
                }
            case 10:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    drawTitleBar(graphics, labels[5]);
                    // Help text is wrapped on first use and kept in wrappedLines. The loop below
                    // reads wrappedLines, so wrapText must leave it non-null. Shown lines start at
                    // menuSelection and stop at design row 85.
                    if (wrappedLines == null) {
                        wrapText(labels[21], 122 * instance.getWidth() / 128, smallBoldFont);
                    }
                    graphics.setFont(smallBoldFont);
                    graphics.setColor(16777215);
                    int y = 20 * instance.getHeight() / 128;
                    int line = menuSelection;
                    for (; y < 85 * instance.getHeight() / 128 && line < wrappedLines.length; y += smallBoldFont.getHeight(), line++) {
                        graphics.drawString(wrappedLines[line], 3 * instance.getWidth() / 128, y, Graphics.TOP | Graphics.LEFT);
                    }
                    drawBackButton(graphics);
                    if (menuSelection < wrappedLines.length - 5 * instance.getHeight() / 128) {
                        drawRightButton(graphics, 0, labels[16]);
                    }
                    drawBorderAboveFooter(graphics);
                    drawFooter(graphics);
                    break;
                }
            case 12:
                {
                    if (creditsRolling) {
                        // creditsScroll has 12 fraction bits, so >> 12 gives whole pixels. For the
                        // first 8 pixels of scroll the screen only fades, e.g. at 4 pixels the
                        // percent is 100*4/8 = 50.
                        if (creditsScroll >> 12 < 8) {
                            int percent = 100 * (creditsScroll >> 12) / 8;
                            graphics.setColor(blendColor(rainbowLightColors[animTicks % rainbowLightColors.length], 0, percent));
                            graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                            break;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                        graphics.setColor(16777215);
                        // Credit lines use raw pixel offsets rather than the 128-unit grid, so
                        // their spacing does not scale with the screen.
                        int y = instance.getHeight() - (creditsScroll >> 12);
                        graphics.drawString("credits", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 120;
                        graphics.setColor(16777215);
                        graphics.drawString("game design", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 24;
                        int colorIndex = 0;
                        graphics.setColor(rainbowLightColors[((creditsScroll >> 12) + colorIndex++) % rainbowLightColors.length]);
                        graphics.drawString("Paul Leroy", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 60;
                        graphics.setColor(16777215);
                        graphics.drawString("code", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 24;
                        graphics.setColor(rainbowLightColors[((creditsScroll >> 12) + colorIndex++) % rainbowLightColors.length]);
                        graphics.drawString("Simon Arnaud", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 60;
                        graphics.setColor(16777215);
                        graphics.drawString("gfx", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 24;
                        graphics.setColor(rainbowLightColors[((creditsScroll >> 12) + colorIndex++) % rainbowLightColors.length]);
                        graphics.drawString("Paul Leroy", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 60;
                        graphics.setColor(16777215);
                        graphics.drawString("sfx", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 24;
                        graphics.setColor(rainbowLightColors[((creditsScroll >> 12) + colorIndex++) % rainbowLightColors.length]);
                        graphics.drawString("Remi Lefort", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 24;
                        graphics.setColor(rainbowLightColors[((creditsScroll >> 12) + colorIndex++) % rainbowLightColors.length]);
                        graphics.drawString("theo blanc", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 120;
                        // Set once the y of the "thanks" line drops to 25 pixels. Adding the gaps,
                        // the "thanks" line sits 540 pixels below the first credits line, so this
                        // happens when the scroll reaches screen height + 515 pixels. Changing or
                        // adding any gap above moves that point.
                        if (y <= 25) {
                            creditsDone = true;
                        }
                        graphics.setColor(rainbowLightColors[(animTicks / 2 + colorIndex++) % rainbowLightColors.length]);
                        graphics.drawString("thanks", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 12;
                        graphics.setColor(rainbowLightColors[(animTicks / 2 + colorIndex++) % rainbowLightColors.length]);
                        graphics.drawString("for playing!", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += 24;
                        graphics.setColor(rainbowLightColors[(animTicks / 2 + colorIndex++) % rainbowLightColors.length]);
                        graphics.drawString("studio.example", instance.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
                        drawBorder(graphics, 0);
                        break;
                    }
                    // When the credits are not rolling, this screen draws wrappedLines, the same
                    // array the help screen fills, one line every 12 units from row 5.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    int y = 5;
                    for (int line = 0; line < wrappedLines.length; line++) {
                        graphics.setColor(rainbowLightColors[(animTicks + line) % rainbowLightColors.length]);
                        graphics.drawString(wrappedLines[line], instance.getWidth() / 2, y * instance.getHeight() / 128,
                                Graphics.TOP | Graphics.HCENTER);
                        y += 12;
                    }
                    drawBorderAboveFooter(graphics);
                    drawFooter(graphics);
                    break;
                }
            case 17:
                graphics.setColor(0);
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                graphics.setColor(8224125);
                graphics.fillRect(1, 1, instance.getWidth() - 2, 30 * instance.getHeight() / 128);
                graphics.setColor(16777215);
                graphics.setFont(largeFont);
                graphics.drawString(labels[15], 10 * instance.getWidth() / 128, 14 * instance.getHeight() / 128,
                        Graphics.BASELINE | Graphics.LEFT);
                graphics.setFont(mediumBoldFont);
                // Levels below 10 get a leading zero, e.g. 7 shows as 07.
                graphics.drawString("" + (nextLevel < 10 ? "0" + nextLevel : "" + nextLevel),
                        10 * instance.getWidth() / 128, 27 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.setFont(smallBoldFont);
                // nextLevel is one-based, while levelNames is indexed from zero.
                graphics.drawString(levelNames[nextLevel - 1], instance.getWidth() / 2, 70 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.HCENTER);
                graphics.setColor(9671571);
                graphics.drawString(statusTexts[0] + "...",
                        3 * instance.getWidth() / 128,
                        instance.getHeight() + -14 * instance.getHeight() / 128, Graphics.BASELINE | Graphics.LEFT);
                // A negative loadingProgress hides the bar.
                if (loadingProgress >= 0) {
                    // The bar width scales with progress, e.g. 40 percent on a 176-pixel-wide
                    // screen gives 176*40/100 = 70 pixels. The bar is drawn full width and cut by
                    // this clip, whose height never drops below one pixel.
                    int barWidth = instance.getWidth() * loadingProgress / 100;
                    graphics.setClip(0, instance.getHeight() + -8 * instance.getHeight() / 128, barWidth,
                            1 * instance.getHeight() / 128 < 1 ? 1 : 1 * instance.getHeight() / 128);
                    for (int line = 0; line < 1; line++) {
                        graphics.setColor(rainbowLightColors[animTicks % rainbowLightColors.length]);
                        graphics.fillRect(0, instance.getHeight() + (-8 + line) * instance.getHeight() / 128,
                                instance.getWidth(), 1);
                    }
                    // Restores the full-screen clip so later drawing is not cut to the bar area.
                    graphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
                }
                break;
            default:
                break;
        }
    }

    // Whether the current draw entry overlaps the visible area.
    static boolean isDrawEntryVisible()
    {
        if (screenX[drawCount] + screenW[drawCount] > viewLeft && screenX[drawCount] < viewRight
                && screenY[drawCount] + screenH[drawCount] > viewTop && screenY[drawCount] < viewBottom) {
            return true;
        }
        return false;
    }

    static void startReplay(int path, int param)
    {
        replayWaitBlock = param;
        sequenceLength = zoneSequences[path].length / 3;
        currentSequence = zoneSequences[path];
        sequenceEndTick = zoneSequences[path][(sequenceLength - 1) * 3];
        currentSequenceIndex = path;
        sequenceTick = 0;
        nextSequenceEntry = 1;
        replaying = true;
        initSprite(1, zoneSequences[path][0], zoneSequences[path][1], zoneSequences[path][2]);
        eventDelay = 4;
        fadeTimer = 0;
    }

    static void stopReplay()
    {
        replaying = false;
        fadeTimer = 3;
        lockedReplay = false;
    }

    static void beginRound(byte state)
    {
        roundType = state;
        roundActive = true;
        roundTime = 0;
        roundTimeRise = 0;
    }

    static void endRound()
    {
        roundActive = false;
        // longestRoundTime compares single rounds, not the running total.
        timeBonus += roundTime;
        if (roundTime > longestRoundTime) {
            longestRoundTime = roundTime;
        }
    }

    static void setAnimFrame(int obj, int frame)
    {
        short anim = spriteAnim[obj];
        if (frame <= 0) {
            frame = 0;
        } else if (frame >= animLengths[0][anim]) {
            frame = animLengths[0][anim] - 1;
        }
        frameOffsetX[obj] = offsetXTable[0][anim][frame];
        frameOffsetY[obj] = offsetYTable[0][anim][frame];
    }

    // Eases the camera towards the last draw entry.
    static void updateCamera()
    {
        short image = frameIndexTable[0][spriteAnim[0]][spriteAnimFrame[0]];
        if (posZ[0] >= 0) {
            // Image sizes are divided by scale after a shift of 12, so a scale of 4096 is 1:1. For
            // example, width 26 at scale 4096 gives (26 << 12) / 8192 = 13, half the sprite width,
            // which centres the view on it. The target is only moved while posZ[0] >= 0.
            cameraTargetX = screenX[drawCount - 1] - instance.getWidth() / 2 + (frameWidths[0][image] << 12) / (2 * scaleFixed[0]);
            cameraTargetY = screenY[drawCount - 1] - instance.getHeight() / 2 + (frameHeights[0][image] << 12) / (2 * scaleFixed[0]) - 15;
        }
        // Each step covers a quarter of the gap, pushed 3 away from zero so small gaps still
        // close. A gap of 10 gives (10 + 3) / 4 = 3, a gap of 1 gives 1, and a gap of 0 gives (0 -
        // 3) / 4 = 0 in integer division, so the camera rests on the target.
        if (cameraTargetY > cameraY) {
            cameraY += (cameraTargetY - cameraY + 3) / 4;
        } else {
            cameraY += (cameraTargetY - cameraY - 3) / 4;
        }
        if (cameraTargetX > cameraX) {
            cameraX += (cameraTargetX - cameraX + 3) / 4;
        } else {
            cameraX += (cameraTargetX - cameraX - 3) / 4;
        }
        viewLeft = cameraX;
        viewTop = cameraY;
        viewRight = cameraX + instance.getWidth() + 1;
        viewBottom = cameraY + instance.getHeight() + 1;
    }

    static void focusCameraOnCell(int x, int y, int z, boolean smooth)
    {
        // Isometric projection: one cell moves 13 pixels sideways and 8 down, and each z layer
        // lifts the view 16 pixels. For example, cell (3, 1, 0) with zero map offsets gives a
        // target x of 26 + 13 minus half the screen width.
        cameraTargetX = (x - y + baseX) * 13 - instance.getWidth() / 2 + 13;
        cameraTargetY = (x + y + baseY) * 8 - instance.getHeight() / 2 - z * 16;
        if (smooth) {
            // Unlike updateCamera there is no rounding here, so a smooth move stops short once the
            // gap is under 4.
            cameraX += (-cameraX + cameraTargetX) / 4;
            cameraY += (-cameraY + cameraTargetY) / 4;
        } else {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        }
        viewLeft = cameraX;
        viewTop = cameraY;
        viewRight = cameraX + instance.getWidth() + 1;
        viewBottom = cameraY + instance.getHeight() + 1;
    }

    static boolean findPlatformUnder(int obj, int dz)
    {
        currentPlatform[obj] = -1;
        for (int p = 0; p < blockCount; p++) {
            // The platform footprint is 30 by 30. When falling (dz < 0), the z range check catches
            // a fall that passes through the top this step. With dz == 0 a rising or sinking
            // platform matches anywhere in its travel range. The first match wins and
            // currentPlatform stays -1 when none match.
            if ((posX[obj] < blockX[p] + 30 && posX[obj] + boxSize[obj] > blockX[p] && posY[obj] < blockY[p] + 30
                    && posY[obj] + boxSize[obj] > blockY[p]) && (posZ[obj] == blockZ[p] && dz == 0 && blockDeltaZ[p] == 0
                    || dz < 0 && posZ[obj] <= blockZ[p] && posZ[obj] - dz >= blockZ[p] - blockDeltaZ[p]
                    || dz == 0 && blockDeltaZ[p] > 0 && posZ[obj] <= blockZ[p] && posZ[obj] >= blockZ[p] - blockDeltaZ[p]
                    || dz == 0 && blockDeltaZ[p] < 0 && posZ[obj] <= blockZ[p] - blockDeltaZ[p] && posZ[obj] >= blockZ[p])) {
                currentPlatform[obj] = p;
                return true;
            }
        }
        return false;
    }

    static int findCrumbleUnder(int obj, int dz)
    {
        for (int n = 0; n < offMapCrumbleCount; n++) {
            // Crumbling tiles are reached through offMapCrumbles, and their cell comes from
            // dividing by 30. Tiles with z at or below -600 are never matched. A match marks the
            // tile triggered and returns the list index n, not the tile id.
            if (crumbleX[offMapCrumbles[n]] / 30 == tileX[obj] && crumbleY[offMapCrumbles[n]] / 30 == tileY[obj] && crumbleZ[offMapCrumbles[n]] > -600 && (posZ[obj]
                    == crumbleZ[offMapCrumbles[n]] && dz == 0 || dz < 0 && posZ[obj] <= crumbleZ[offMapCrumbles[n]] && posZ[obj] - dz > crumbleZ[offMapCrumbles[n]])) {
                if (crumbleTriggered[offMapCrumbles[n]] != 1) {
                    crumbleTriggered[offMapCrumbles[n]] = 1;
                }
                return n;
            }
        }
        return -1;
    }

    // Rotates the eight corners of a rolling cube around its leading edge.
    static void rotateCorners(int obj, int slot)
    {
        int axis = 0;
        int pivotX = 0;
        int pivotY = 0;
        int pivotZ = 0;
        int angle = 0;
        short frame = spriteAnimFrame[obj];
        short frameCount = animLengths[0][spriteAnim[obj]];
        // Mode 1 pivots on a bottom edge chosen from boxOffsetX or boxOffsetY. Mode 2 pivots on a top edge
        // (corners 4 to 6, indices 12 to 20), chosen from facing and facingSign. The angle
        // grows in whole degrees with the frame, e.g. frame 3 of 6 gives 45. Frame 0 gives 0,
        // which skips the rotation.
        if (spriteState[obj] == 1) {
            if (boxOffsetX[obj] < 0) {
                axis = 0;
                pivotX = boxCorners[obj][slot][0];
                pivotZ = boxCorners[obj][slot][2];
                angle = 90 * frame / frameCount;
            } else if (boxOffsetX[obj] > 0) {
                axis = 0;
                pivotX = boxCorners[obj][slot][3];
                pivotZ = boxCorners[obj][slot][5];
                angle = -90 * frame / frameCount;
            } else if (boxOffsetY[obj] < 0) {
                axis = 1;
                pivotY = boxCorners[obj][slot][1];
                pivotZ = boxCorners[obj][slot][2];
                angle = 90 * frame / frameCount;
            } else if (boxOffsetY[obj] > 0) {
                axis = 1;
                pivotY = boxCorners[obj][slot][7];
                pivotZ = boxCorners[obj][slot][8];
                angle = -90 * frame / frameCount;
            }
        } else if (spriteState[obj] == STATE_CLIMBING) {
            if (facing[obj] == 2 && facingSign[obj] == -1) {
                axis = 0;
                pivotX = boxCorners[obj][slot][12];
                pivotZ = boxCorners[obj][slot][14];
                angle = 90 * frame / frameCount;
            } else if (facing[obj] == 2 && facingSign[obj] == 1) {
                axis = 0;
                pivotX = boxCorners[obj][slot][15];
                pivotZ = boxCorners[obj][slot][17];
                angle = -90 * frame / frameCount;
            } else if (facing[obj] == 1 && facingSign[obj] == 1) {
                axis = 1;
                pivotY = boxCorners[obj][slot][13];
                pivotZ = boxCorners[obj][slot][14];
                angle = 90 * frame / frameCount;
            } else if (facing[obj] == 1 && facingSign[obj] == -1) {
                axis = 1;
                pivotY = boxCorners[obj][slot][19];
                pivotZ = boxCorners[obj][slot][20];
                angle = -90 * frame / frameCount;
            }
        }
        // The products are shifted right by 8 before the pivot is added back, so the sin and cos
        // values are taken as fixed point with 8 fraction bits. Only the two coordinates across
        // the axis change.
        if (angle != 0) {
            for (int corner = 0; corner < 8; corner++) {
                int x = boxCorners[obj][slot][corner * 3];
                int y = boxCorners[obj][slot][corner * 3 + 1];
                int z = boxCorners[obj][slot][corner * 3 + 2];
                if (axis == 0) {
                    int rotatedA = (x - pivotX) * CGame.cos(angle) - (z - pivotZ) * CGame.sin(angle);
                    int rotatedB = (x - pivotX) * CGame.sin(angle) + (z - pivotZ) * CGame.cos(angle);
                    boxCorners[obj][slot][corner * 3] = (rotatedA >> 8) + pivotX;
                    boxCorners[obj][slot][corner * 3 + 2] = (rotatedB >> 8) + pivotZ;
                } else {
                    int rotatedA = (y - pivotY) * CGame.cos(angle) - (z - pivotZ) * CGame.sin(angle);
                    int rotatedB = (y - pivotY) * CGame.sin(angle) + (z - pivotZ) * CGame.cos(angle);
                    boxCorners[obj][slot][corner * 3 + 1] = (rotatedA >> 8) + pivotY;
                    boxCorners[obj][slot][corner * 3 + 2] = (rotatedB >> 8) + pivotZ;
                }
            }
        }
    }

    static void computeCorners(int obj, int slot)
    {
        // Eight corners as flat x, y, z triples (24 ints): the bottom face first, then the top
        // face in the same order. The far faces sit at size - 1 so the cube spans inclusive
        // coordinates. The corners must be rebuilt axis-aligned here every time, because
        // rotateCorners rotates them in place.
        int index = 0;
        boxCorners[obj][slot][index] = posX[obj];
        boxCorners[obj][slot][index + 1] = posY[obj];
        boxCorners[obj][slot][index + 2] = posZ[obj];
        index += 3;
        boxCorners[obj][slot][index] = posX[obj] + boxSize[obj] - 1;
        boxCorners[obj][slot][index + 1] = posY[obj];
        boxCorners[obj][slot][index + 2] = posZ[obj];
        index += 3;
        boxCorners[obj][slot][index] = posX[obj] + boxSize[obj] - 1;
        boxCorners[obj][slot][index + 1] = posY[obj] + boxSize[obj] - 1;
        boxCorners[obj][slot][index + 2] = posZ[obj];
        index += 3;
        boxCorners[obj][slot][index] = posX[obj];
        boxCorners[obj][slot][index + 1] = posY[obj] + boxSize[obj] - 1;
        boxCorners[obj][slot][index + 2] = posZ[obj];
        index += 3;
        boxCorners[obj][slot][index] = posX[obj];
        boxCorners[obj][slot][index + 1] = posY[obj];
        boxCorners[obj][slot][index + 2] = posZ[obj] + boxSize[obj] - 1;
        index += 3;
        boxCorners[obj][slot][index] = posX[obj] + boxSize[obj] - 1;
        boxCorners[obj][slot][index + 1] = posY[obj];
        boxCorners[obj][slot][index + 2] = posZ[obj] + boxSize[obj] - 1;
        index += 3;
        boxCorners[obj][slot][index] = posX[obj] + boxSize[obj] - 1;
        boxCorners[obj][slot][index + 1] = posY[obj] + boxSize[obj] - 1;
        boxCorners[obj][slot][index + 2] = posZ[obj] + boxSize[obj] - 1;
        index += 3;
        boxCorners[obj][slot][index] = posX[obj];
        boxCorners[obj][slot][index + 1] = posY[obj] + boxSize[obj] - 1;
        boxCorners[obj][slot][index + 2] = posZ[obj] + boxSize[obj] - 1;
        rotateCorners(obj, slot);
    }

    // Checks the grid cells (30 units each) covered by the square at x, y on the given layer.
    static boolean isAreaFree(int layer, int x, int y, int extent)
    {
        // The four corner cells of the square from (x, y) to (x + extent, y + extent) are tested.
        // Callers pass size - 1, so a cell-aligned 30-unit object tests only its own cell: x = 30
        // with extent 29 gives cells 1 and 1. A corner outside the map, or a layer outside
        // 1..mapLayers, counts as free. Layers are indexed from 1, so the layers array needs
        // mapLayers + 1 entries.
        if ((x + extent) / 30 < mapWidth && (x + extent) / 30 >= 0) {
            if ((y + extent) / 30 < mapHeight && (y + extent) / 30 >= 0 && (layer > 0 && layer <= mapLayers
                    && (x + extent) / 30 + (y + extent) / 30 * mapWidth >= 0 && (x + extent) / 30 + (y + extent) / 30 * mapWidth < mapWidth * mapHeight
                    ? groundMap[layer][(x + extent) / 30 + (y + extent) / 30 * mapWidth] : 0) != 0) {
                return false;
            }
            if (y / 30 < mapHeight && y / 30 >= 0 && (layer > 0 && layer <= mapLayers && (x + extent) / 30 + y / 30 * mapWidth >= 0
                    && (x + extent) / 30 + y / 30 * mapWidth < mapWidth * mapHeight ? groundMap[layer][(x + extent) / 30 + y / 30 * mapWidth] : 0)
                    != 0) {
                return false;
            }
        }
        if (x / 30 < mapWidth && x / 30 >= 0) {
            if ((y + extent) / 30 < mapHeight && (y + extent) / 30 >= 0 && (layer > 0 && layer <= mapLayers
                    && x / 30 + (y + extent) / 30 * mapWidth >= 0 && x / 30 + (y + extent) / 30 * mapWidth < mapWidth * mapHeight
                    ? groundMap[layer][x / 30 + (y + extent) / 30 * mapWidth] : 0) != 0) {
                return false;
            }
            if (y / 30 < mapHeight && y / 30 >= 0 && (layer > 0 && layer <= mapLayers && x / 30 + y / 30 * mapWidth >= 0
                    && x / 30 + y / 30 * mapWidth < mapWidth * mapHeight ? groundMap[layer][x / 30 + y / 30 * mapWidth] : 0) != 0) {
                return false;
            }
        }
        return true;
    }

    static void checkPlatforms(int obj, int x, int y, int z, int dx, int dy, int dz)
    {
        for (int p = 0; p < blockCount; p++) {
            // Only platforms within a squared distance under 6, in whole cells, are tested. The
            // division truncates toward zero, so near platforms on either side give 0.
            int distX = (blockX[p] - posX[obj]) / 30;
            int distY = (blockY[p] - posY[obj]) / 30;
            int distZ = (blockZ[p] - posZ[obj]) / 30;
            if (distX * distX + distY * distY + distZ * distZ < 6) {
                if (moveFree[obj] && (posZ[obj] + dz >= blockZ[p] - 30 && posZ[obj] + dz < blockZ[p]
                        || posZ[obj] + dz + boxSize[obj] > blockZ[p] - 30 && posZ[obj] + dz + boxSize[obj] < blockZ[p])
                        && y + dy + boxSize[obj] > blockY[p] && y + dy < blockY[p] + 30 && x + dx + boxSize[obj] > blockX[p]
                        && x + dx < blockX[p] + 30) {
                    moveFree[obj] = false;
                    // The object is flush against the platform side it moves toward, so the move
                    // is blocked, not merely not free.
                    if (posZ[obj] >= blockZ[p] - 30 && posZ[obj] + boxSize[obj] <= blockZ[p] && (dx > 0 && x + boxSize[obj] == blockX[p]
                            || dx < 0 && x == blockX[p] + 30 || dy > 0 && y + boxSize[obj] == blockY[p]
                            || dy < 0 && y == blockY[p] + 30)) {
                        moveBlocked[obj] = true;
                        blockedByPlatform[obj] = true;
                        hitPlatform[obj] = true;
                    }
                }
                if (behindFree[obj] && (dx != 0 || dy != 0) && posZ[obj] >= blockZ[p] - 30 && posZ[obj] + boxSize[obj] <= blockZ[p]
                        && y - dy + boxSize[obj] > blockY[p] && y - dy < blockY[p] + 30 && x - dx + boxSize[obj] > blockX[p]
                        && x - dx < blockX[p] + 30) {
                    behindFree[obj] = false;
                }
                if (!blockedAbove[obj] && posZ[obj] + boxSize[obj] == blockZ[p] - 30 && posY[obj] + boxSize[obj] > blockY[p]
                        && posY[obj] < blockY[p] + 30 && posX[obj] + boxSize[obj] > blockX[p] && posX[obj] < blockX[p] + 30) {
                    blockedAbove[obj] = true;
                }
                if (!blockedAheadAbove[obj] && posZ[obj] + boxSize[obj] == blockZ[p] - 30 && y + dy + boxSize[obj] > blockY[p]
                        && y + dy < blockY[p] + 30 && x + dx + boxSize[obj] > blockX[p] && x + dx < blockX[p] + 30) {
                    blockedAheadAbove[obj] = true;
                    if (dx > 0 && x + boxSize[obj] == blockX[p] || dx < 0 && x == blockX[p] + 30
                            || dy > 0 && y + boxSize[obj] == blockY[p] || dy < 0 && y == blockY[p] + 30) {
                        moveBlocked[obj] = true;
                        blockedByPlatform[obj] = true;
                    }
                }
                if (!onSolid[obj] && posY[obj] + boxSize[obj] > blockY[p] && posY[obj] < blockY[p] + 30 && posX[obj] + boxSize[obj] > blockX[p]
                        && posX[obj] < blockX[p] + 30 && blockZ[p] == posZ[obj]) {
                    onSolid[obj] = true;
                }
            }
        }
    }

    static void computeGridCells(int obj, int x, int y, int z, int dx, int dy, int dz)
    {
        // gridLayer rounds z up to whole layers: z = 45 becomes 60, then layer 2. layerAbove and
        // layerTwoAbove round the same way from the top of the object and one size above it.
        gridX = x / 30;
        gridY = y / 30;
        gridLayer = z;
        if (gridLayer % 30 != 0) {
            gridLayer += 30 - gridLayer % 30;
        }
        gridLayer /= 30;
        // These offsets are taken modulo the object size, not 30. They are zero only when the
        // object is aligned to its own size.
        offsetInCellX = x % boxSize[obj];
        offsetInCellY = y % boxSize[obj];
        offsetInCellZ = z % boxSize[obj];
        backCellX = (x - dx) / 30;
        backCellY = (y - dy) / 30;
        backCellZ = (z - dz) / 30;
        frontCellX = (x + dx) / 30;
        frontCellY = (y + dy) / 30;
        frontCellZ = (z + dz) / 30;
        layerAbove = z + boxSize[obj];
        if (layerAbove % 30 != 0) {
            layerAbove += 30 - layerAbove % 30;
        }
        layerAbove /= 30;
        layerTwoAbove = z + 2 * boxSize[obj];
        if (layerTwoAbove % 30 != 0) {
            layerTwoAbove += 30 - layerTwoAbove % 30;
        }
        layerTwoAbove /= 30;
        // Every flag except hitPlatform is reset here. This must run before checkBounds and the
        // other tests, or flags from the previous call would persist.
        blockedAbove[obj] = false;
        blockedAheadAbove[obj] = false;
        blockedBehindAbove[obj] = false;
        moveFree[obj] = false;
        moveBlocked[obj] = false;
        blockedByPlatform[obj] = false;
        touching[obj] = false;
        behindFree[obj] = false;
        onSolid[obj] = false;
        aheadOffMap[obj] = false;
        behindOffMap[obj] = false;
        frontIndex = frontCellX + frontCellY * mapWidth;
        backIndex = backCellX + backCellY * mapWidth;
        cellIndex = gridX + gridY * mapWidth;
    }

    static void checkBounds(int obj, int x, int y, int z, int dx, int dy, int dz)
    {
        if (frontCellX >= mapWidth || frontCellY >= mapHeight || frontCellX < 0 || frontCellY < 0) {
            aheadOffMap[obj] = true;
        }
        if (backCellX >= mapWidth || backCellY >= mapHeight || backCellX < 0 || backCellY < 0) {
            behindOffMap[obj] = true;
        }
    }

    static void checkCollisions(int obj, int x, int y, int z, int dx, int dy, int dz)
    {
        computeGridCells(obj, x, y, z, dx, dy, dz);
        checkBounds(obj, x, y, z, dx, dy, dz);
        // Above the top layer or past the map edge there is nothing to hit, so the move is free.
        if (layerAbove > mapLayers && gridLayer > mapLayers || aheadOffMap[obj]) {
            moveFree[obj] = true;
        } else {
            moveFree[obj] = isAreaFree(layerAbove, x + dx, y + dy, boxSize[obj] - 1);
            // An object between layers also overlaps the lower layer, so that layer must be free
            // too.
            if (posZ[obj] % boxSize[obj] != 0 && gridLayer <= mapLayers && !isAreaFree(gridLayer, x + dx, y + dy, boxSize[obj] - 1)) {
                moveFree[obj] = false;
            }
        }
        if (offsetInCellX != 0 || offsetInCellY != 0 || layerAbove > mapLayers || behindOffMap[obj]
                || (layerAbove > 0 && layerAbove <= mapLayers && backIndex >= 0 && backIndex < mapWidth * mapHeight ? groundMap[layerAbove][backIndex] : 0) == 0) {
            behindFree[obj] = true;
        }
        if (offsetInCellX == 0 && offsetInCellY == 0 && layerTwoAbove <= mapLayers && !aheadOffMap[obj] && !isAreaFree(layerTwoAbove, x + dx, y + dy, boxSize[obj] - 1)) {
            blockedAheadAbove[obj] = true;
        }
        // Blocking is only set when the object sits exactly on its grid in all three axes.
        if ((!moveFree[obj] || blockedAheadAbove[obj]) && posZ[obj] % boxSize[obj] == 0 && posX[obj] % boxSize[obj] == 0 && posY[obj] % boxSize[obj] == 0) {
            moveBlocked[obj] = true;
        }
        if (!isAreaFree(layerTwoAbove, x - dx, y - dy, boxSize[obj] - 1)) {
            blockedBehindAbove[obj] = true;
        }
        if (!isAreaFree(layerTwoAbove, x, y, boxSize[obj] - 1)) {
            blockedAbove[obj] = true;
        }
        if (!isAreaFree(gridLayer, posX[obj], posY[obj], boxSize[obj] - 1)) {
            onSolid[obj] = true;
        }
        // Platforms are checked last because they can clear moveFree and behindFree after the
        // map checks.
        checkPlatforms(obj, x, y, z, dx, dy, dz);
    }

    static void startMove(int obj)
    {
        // No new move starts while a roll is in progress.
        if (spriteState[obj] != 0) {
            return;
        }
        if (moveAxis[obj] == 1) {
            // Axis 1 steps along y (negative for sign +1) and axis 2 along x (positive for sign
            // +1), in whole object sizes.
            tryMove(obj, 0, -boxSize[obj] * moveSign[obj], 0, 1, moveSign[obj], 0);
        } else if (moveAxis[obj] == 2) {
            tryMove(obj, boxSize[obj] * moveSign[obj], 0, 0, 2, moveSign[obj], 0);
        }
    }

    // Slows the roll by rollGravity while the cube tips up (first half of the animation) and
    // speeds it up while it tips down (second half).
    static void updateRollSpeed(int obj)
    {
        short frame = spriteAnimFrame[obj];
        short anim = spriteAnim[obj];
        // For example, with 10 frames the speed drops on frames 0 to 3 and grows from frame 4.
        // Animation 0 only slows.
        if (frame >= 0 && frame < animLengths[0][anim] / 2 - 1) {
            rollSpeed[obj] = rollSpeed[obj] - rollGravity;
        } else if (anim != 0 && frame >= animLengths[0][anim] / 2 - 1) {
            rollSpeed[obj] = rollSpeed[obj] + rollGravity;
        }
    }

    /**
     * Lowers the unit's speed each tick by rollGravity. The amount is scaled by 3, 5 or 10
     * unless the unit is blocked ahead, on a ladder, or on its step grid facing a filled
     * neighbour one or two layers up.
     */
    static void updateClimbSpeed(final int unit) {
        int flag = rollGravity;
        int stuck = 0;
        if (isMoving[unit]) {
            int x = posX[unit];
            int y = posY[unit];
            // The probe point is one box length ahead; axis 1 with sign 1 points toward smaller y.
            if (facing[unit] == 1 && facingSign[unit] == 1) {
                y = posY[unit] - boxSize[unit];
            }
            else if (facing[unit] == 1 && facingSign[unit] == -1) {
                y = posY[unit] + boxSize[unit];
            }
            else if (facing[unit] == 2 && facingSign[unit] == 1) {
                x = posX[unit] + boxSize[unit];
            }
            else if (facing[unit] == 2 && facingSign[unit] == -1) {
                x = posX[unit] - boxSize[unit];
            }
            if (hitPlatform[unit] || (tileZ[unit] + 2 > 0 && tileZ[unit] + 2 <= mapLayers && x / 30 + y / 30 * mapWidth >= 0
                    && x / 30 + y / 30 * mapWidth < mapWidth * mapHeight ? groundMap[tileZ[unit] + 2][x / 30 + y / 30 * mapWidth] : 0) > 0) {
                stuck = 1;
            }
        }
        if (!isMoving[unit] || isMoving[unit] && stuck == 0) {
            if (isOnLadder[unit]) {
                stuck = 1;
            }
            else if (posX[unit] % boxSize[unit] == 0 && posY[unit] % boxSize[unit] == 0) {
                // on the unit's step grid: look at the neighbouring cell one and two layers up
                if (facing[unit] == 1 && facingSign[unit] == 1 && ((tileZ[unit] + 1 > 0 && tileZ[unit] + 1 <= mapLayers
                        && tileX[unit] + (tileY[unit] - 1) * mapWidth >= 0 && tileX[unit] + (tileY[unit] - 1) * mapWidth < mapWidth * mapHeight
                        ? groundMap[tileZ[unit] + 1][tileX[unit] + (tileY[unit] - 1) * mapWidth] : 0) != 0 || (tileZ[unit] + 2 > 0
                        && tileZ[unit] + 2 <= mapLayers && tileX[unit] + (tileY[unit] - 1) * mapWidth >= 0
                        && tileX[unit] + (tileY[unit] - 1) * mapWidth < mapWidth * mapHeight ? groundMap[tileZ[unit] + 2][tileX[unit] + (tileY[unit] - 1) * mapWidth]
                        : 0) != 0)) {
                    stuck = 1;
                }
                else if (facing[unit] == 1 && facingSign[unit] == -1 && ((tileZ[unit] + 1 > 0 && tileZ[unit] + 1 <= mapLayers
                        && tileX[unit] + (tileY[unit] + 1) * mapWidth >= 0 && tileX[unit] + (tileY[unit] + 1) * mapWidth < mapWidth * mapHeight
                        ? groundMap[tileZ[unit] + 1][tileX[unit] + (tileY[unit] + 1) * mapWidth] : 0) != 0 || (tileZ[unit] + 2 > 0
                        && tileZ[unit] + 2 <= mapLayers && tileX[unit] + (tileY[unit] + 1) * mapWidth >= 0
                        && tileX[unit] + (tileY[unit] + 1) * mapWidth < mapWidth * mapHeight ? groundMap[tileZ[unit] + 2][tileX[unit] + (tileY[unit] + 1) * mapWidth]
                        : 0) != 0)) {
                    stuck = 1;
                }
                else if (facing[unit] == 2 && facingSign[unit] == 1 && ((tileZ[unit] + 1 > 0 && tileZ[unit] + 1 <= mapLayers
                        && tileX[unit] + 1 + tileY[unit] * mapWidth >= 0 && tileX[unit] + 1 + tileY[unit] * mapWidth < mapWidth * mapHeight
                        ? groundMap[tileZ[unit] + 1][tileX[unit] + 1 + tileY[unit] * mapWidth] : 0) != 0 || (tileZ[unit] + 2 > 0
                        && tileZ[unit] + 2 <= mapLayers && tileX[unit] + 1 + tileY[unit] * mapWidth >= 0
                        && tileX[unit] + 1 + tileY[unit] * mapWidth < mapWidth * mapHeight ? groundMap[tileZ[unit] + 2][tileX[unit] + 1 + tileY[unit] * mapWidth]
                        : 0) != 0)) {
                    stuck = 1;
                }
                else if (facing[unit] == 2 && facingSign[unit] == -1 && ((tileZ[unit] + 1 > 0 && tileZ[unit] + 1 <= mapLayers
                        && tileX[unit] - 1 + tileY[unit] * mapWidth >= 0 && tileX[unit] - 1 + tileY[unit] * mapWidth < mapWidth * mapHeight
                        ? groundMap[tileZ[unit] + 1][tileX[unit] - 1 + tileY[unit] * mapWidth] : 0) != 0 || (tileZ[unit] + 2 > 0
                        && tileZ[unit] + 2 <= mapLayers && tileX[unit] - 1 + tileY[unit] * mapWidth >= 0
                        && tileX[unit] - 1 + tileY[unit] * mapWidth < mapWidth * mapHeight ? groundMap[tileZ[unit] + 2][tileX[unit] - 1 + tileY[unit] * mapWidth]
                        : 0) != 0)) {
                    stuck = 1;
                }
            }
        }
        if (stuck == 0) {
            final short z = spriteAnimFrame[unit];
            final short dir = animLengths[0][spriteAnim[unit]];
            // With a cycle of 6 frames: frames 4 and 5 give times 10, frame 3 times 5, frames 0
            // to 2 times 3.
            if (z > dir / 2) {
                flag *= 10;
            }
            else if (z > dir / 3) {
                flag *= 5;
            }
            else {
                flag *= 3;
            }
        }
        // The speed is left unchanged only when the shown frame is negative and moveAxis is
        // nonzero.
        if (spriteAnimFrame[unit] >= 0 || moveAxis[unit] == 0) {
            rollSpeed[unit] -= flag;
        }
    }

    static void landUnit(final int unit) {
        onTileReached(unit);
        setSpriteState(unit, 0);
        // Fall height in pixels is capped at 120 and mapped onto 20..40: a 60-pixel fall gives 20
        // + 20 * 60 / 120 = 30. The value is halved for scaleWhole 3, and unit 1 never plays it.
        int amt = fallStartZ[unit] - posZ[unit];
        if (amt > 120) {
            amt = 120;
        }
        amt = 20 + 20 * amt / 120;
        if (amt > 0 && unit != 1) {
            CGame.playImpact(amt / (scaleWhole[unit] == 3 ? 2 : 1));
        }
    }

    /**
     * True when any corner of the unit's square box lies over a solid tile in layer cellZ. Corners
     * use boxSize - 1, so a box flush with a tile edge stays inside that tile.
     */
    static boolean isBlockedAt(final int unit, final int cellZ) {
        // each corner of the unit's box is tested against the tiles of the given layer
        if (posX[unit] >= 0 && posX[unit] < mapWidth * 30 && posY[unit] >= 0 && posY[unit] < mapHeight * 30 && (cellZ > 0 && cellZ <= mapLayers
                && posX[unit] / 30 + posY[unit] / 30 * mapWidth >= 0 && posX[unit] / 30 + posY[unit] / 30 * mapWidth < mapWidth * mapHeight
                ? groundMap[cellZ][posX[unit] / 30 + posY[unit] / 30 * mapWidth] : 0) > 0) {
            return true;
        }
        // Pixel bounds are checked before dividing because integer division rounds toward zero: x
        // = -10 would give column 0 and read a real tile.
        if (posX[unit] + boxSize[unit] - 1 >= 0 && posX[unit] + boxSize[unit] - 1 < mapWidth * 30 && posY[unit] + boxSize[unit] - 1 >= 0
                && posY[unit] + boxSize[unit] - 1 < mapHeight * 30 && (cellZ > 0 && cellZ <= mapLayers
                && (posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth >= 0
                && (posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth < mapWidth * mapHeight
                ? groundMap[cellZ][(posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth] : 0) > 0) {
            return true;
        }
        if (posX[unit] + boxSize[unit] - 1 >= 0 && posX[unit] + boxSize[unit] - 1 < mapWidth * 30 && posY[unit] >= 0 && posY[unit] < mapHeight * 30 && (cellZ
                > 0 && cellZ <= mapLayers && (posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth >= 0
                && (posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth < mapWidth * mapHeight
                ? groundMap[cellZ][(posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth] : 0) > 0) {
            return true;
        }
        if (posX[unit] >= 0 && posX[unit] < mapWidth * 30 && posY[unit] + boxSize[unit] - 1 >= 0 && posY[unit] + boxSize[unit] - 1 < mapHeight * 30 && (cellZ
                > 0 && cellZ <= mapLayers && posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth >= 0
                && posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth < mapWidth * mapHeight
                ? groundMap[cellZ][posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth] : 0) > 0) {
            return true;
        }
        return false;
    }

    /**
     * One tick of vertical motion. A unit that is not falling through (fallingThrough) snaps onto
     * a tile layer, a platform or a crumbling tile when it meets one.
     */
    static void updateFalling(final int unit) {
        // Gravity: vertical speed drops by 2 every tick. The clamp to plus or minus 29 keeps one
        // tick's move below the 30-pixel layer height, so a fall crosses at most one layer per
        // tick and the single prevCellZ test below is enough.
        boxOffsetZ[unit] -= 2;
        if (boxOffsetZ[unit] >= 30) {
            boxOffsetZ[unit] = 29;
        }
        else if (boxOffsetZ[unit] <= -30) {
            boxOffsetZ[unit] = -29;
        }
        final int prevZ = posZ[unit];
        final int prevCellZ = tileZ[unit];
        boolean landed = false;
        posZ[unit] += boxOffsetZ[unit];
        tileZ[unit] = posZ[unit] / 30;
        final int oldHit = currentPlatform[unit];
        if (!fallingThrough[unit]) {
            // Only a drop into a lower layer is tested against the layer just left. Snapping to
            // prevCellZ * 30 sets the unit on top of it, e.g. prevCellZ 3 gives posZ 90.
            if (prevCellZ > tileZ[unit] && prevCellZ > 0 && prevCellZ <= mapLayers && isBlockedAt(unit, prevCellZ)) {
                tileZ[unit] = prevCellZ;
                posZ[unit] = tileZ[unit] * 30;
                boxOffsetZ[unit] = 0;
                landed = true;
            }
            else if (findPlatformUnder(unit, posZ[unit] - prevZ)) {
                posZ[unit] = blockZ[currentPlatform[unit]];
                tileZ[unit] = posZ[unit] / 30;
                boxOffsetZ[unit] = 0;
                // Staying on the same platform as last tick is not a new landing, so the step
                // sound plays once per platform reached.
                if (currentPlatform[unit] != oldHit) {
                    landed = true;
                }
            }
            else {
                final int found = findCrumbleUnder(unit, posZ[unit] - prevZ);
                if (found != -1) {
                    posZ[unit] = crumbleZ[found] + 30;
                    tileZ[unit] = posZ[unit] / 30;
                    boxOffsetZ[unit] = 0;
                    landed = true;
                }
                else {
                    landed = false;
                }
            }
        }
        if (landed) {
            landUnit(unit);
        }
        else if (posZ[unit] > fallStartZ[unit]) {
            fallStartZ[unit] = posZ[unit];
        }
    }

    static void updateByState(final int unit) {
        if (spriteState[unit] == 1) {
            updateRollSpeed(unit);
        }
        else if (spriteState[unit] == STATE_CLIMBING) {
            updateClimbSpeed(unit);
        }
        else if (spriteState[unit] == 3) {
            updateFalling(unit);
        }
    }

    /**
     * Changes speed (rollSpeed) only while facing equals moveAxis, keeping it inside
     * plus or minus 61440, which is 15 frames in 12-bit fixed point. Otherwise speed decays to 80%
     * per call, e.g. 10000 becomes 8000.
     */
    static void applyAcceleration(final int unit) {
        if (facing[unit] == moveAxis[unit]) {
            if (unit == 1) {
                acceleration[unit] += speedSteps[1];
            }
            else if (scaleWhole[unit] == 1) {
                int ramp = 22 - stepsSinceGem[unit];
                if (ramp < 0) {
                    ramp = 0;
                }
                // Cap and step slide from the index-0 values at stepsSinceGem 0 to the index-1 values
                // from stepsSinceGem 22 on. With the initial tables, stepsSinceGem 11 gives step 26 + 998
                // * 11 / 22 = 525.
                final int cap = maxSpeed[1] + (maxSpeed[0] - maxSpeed[1]) * ramp / 22;
                if (spriteState[unit] == 1) {
                    final int step = speedSteps[1] + (speedSteps[0] - speedSteps[1]) * ramp / 22;
                    acceleration[unit] = acceleration[unit] + step;
                }
                if (acceleration[unit] > cap) {
                    acceleration[unit] = cap;
                }
            }
            else {
                acceleration[unit] = maxSpeed[0] * 2;
            }
            if (facingSign[unit] == moveSign[unit]) {
                // Near the limit the addition is skipped entirely, not clamped.
                if (rollSpeed[unit] + acceleration[unit] < 61440) {
                    rollSpeed[unit] = rollSpeed[unit] + acceleration[unit];
                }
            }
            else if (rollSpeed[unit] - acceleration[unit] > -61440) {
                rollSpeed[unit] = rollSpeed[unit] - acceleration[unit];
            }
        }
        else {
            rollSpeed[unit] = rollSpeed[unit] * 80 / 100;
        }
    }

    /**
     * Clears all motion and returns 0, which callers use as the new frame. For unit 0 with
     * roundActive it also ends the round.
     */
    static int resetUnit(final int unit) {
        boxOffsetX[unit] = 0;
        boxOffsetY[unit] = 0;
        boxOffsetZ[unit] = 0;
        animProgress[unit] = 0;
        rollSpeed[unit] = 0;
        setSpriteState(unit, 0);
        startAnimation(unit, 0);
        if (unit == 0 && roundActive) {
            endRound();
        }
        return 0;
    }

    /**
     * Ends one animation cycle: commits the pending offsets, refreshes tile and layer indices,
     * then tries the next step in the facing direction. Outside state 2, speed is cut to a tenth,
     * or a sixth for prevSpriteState 2.
     */
    static int moveUnit(final int unit) {
        // animProgress is 12-bit fixed point: the integer part is the animation frame, e.g. 0x3800
        // is frame 3 with half a frame of progress.
        final int frame = animProgress[unit] >> 12;
        if (unit == 0 && roundActive && spriteState[unit] != STATE_CLIMBING) {
            endRound();
        }
        int nextFrame;
        // Above 61440 the frame continues within the cycle instead of restarting at 0.
        if (rollSpeed[unit] > 61440) {
            if (frame >= 2 * animLengths[0][spriteAnim[unit]]) {
                nextFrame = 1;
            }
            else {
                nextFrame = frame % animLengths[0][spriteAnim[unit]];
            }
        }
        else {
            nextFrame = 0;
        }
        if (unit == 0 && pickupEffectTime <= 0) {
            stepsSinceGem[unit]++;
        }
        moveCount[unit]++;
        if (prevSpriteState[unit] == 2 && spriteState[unit] != STATE_CLIMBING) {
            rollSpeed[unit] /= 6;
        }
        else if (spriteState[unit] != STATE_CLIMBING) {
            rollSpeed[unit] = rollSpeed[unit] / 10;
        }
        // The offsets set by the previous tryMove take effect only now, when the cycle completes.
        // They are cleared before tryMove writes the next ones.
        posX[unit] += boxOffsetX[unit];
        posY[unit] += boxOffsetY[unit];
        posZ[unit] += boxOffsetZ[unit];
        tileX[unit] = posX[unit] / 30;
        tileY[unit] = posY[unit] / 30;
        // prevLayer keeps the layer held before this move.
        prevLayer[unit] = tileZ[unit];
        tileZ[unit] = posZ[unit] / 30;
        onTileReached(unit);
        if (unit != 1 && boxOffsetZ[unit] == 0 && (tileZ[unit] > 0 && tileZ[unit] <= mapLayers && posX[unit] >= 0 && tileX[unit] < mapWidth && posY[unit] >= 0
                && tileY[unit] < mapHeight && (tileZ[unit] > 0 && tileZ[unit] <= mapLayers && tileX[unit] + tileY[unit] * mapWidth >= 0
                && tileX[unit] + tileY[unit] * mapWidth < mapWidth * mapHeight ? groundMap[tileZ[unit]][tileX[unit] + tileY[unit] * mapWidth] : 0) != 0
                || findPlatformUnder(unit, 0) || findCrumbleUnder(unit, 0) != -1)) {
            CGame.playImpact(scaleWhole[unit] == 3 ? 12 : 20);
        }
        boxOffsetX[unit] = 0;
        boxOffsetY[unit] = 0;
        boxOffsetZ[unit] = 0;
        // Axis 1 moves along y with the sign inverted, so sign 1 is toward smaller y; axis 2 moves
        // along x with the sign as given.
        if (facing[unit] == 1) {
            nextFrame = tryMove(unit, 0, -boxSize[unit] * facingSign[unit], 0, 1, facingSign[unit], nextFrame);
        }
        else if (facing[unit] == 2) {
            nextFrame = tryMove(unit, boxSize[unit] * facingSign[unit], 0, 0, 2, facingSign[unit], nextFrame);
        }
        // A unit in state 1 with prevSpriteState 2 never resumes at frame 0; it resumes at frame 1.
        if (nextFrame == 0 && prevSpriteState[unit] == 2 && spriteState[unit] == 1) {
            nextFrame = 1;
        }
        // Storing nextFrame << 12 drops the fractional progress that animProgress carried.
        animProgress[unit] = nextFrame << 12;
        return nextFrame;
    }

    /**
     * Per-tick step. States 1 and 2 accelerate, advance animProgress by the speed, then reset at
     * zero or below or move once a full cycle of animLengths[0][type] frames has passed. State 3
     * keeps its speed; all other states lose it.
     */
    static void updateSpeedAndMove(final int unit) {
        if (unit == 0) {
            // pickupEffectTime counts down every tick; moveUnit advances stepsSinceGem only once it is zero
            // or below.
            pickupEffectTime--;
        }
        if (spriteState[unit] != 1 && spriteState[unit] != STATE_CLIMBING) {
            if (spriteState[unit] == 3) {
                rollSpeed[unit] = rollSpeed[unit] * 100 / 100;
            }
            else {
                rollSpeed[unit] = 0;
            }
        }
        else {
            applyAcceleration(unit);
            animProgress[unit] += rollSpeed[unit];
            int frame = animProgress[unit] >> 12;
            if (spriteState[unit] == 1 || spriteState[unit] == STATE_CLIMBING) {
                // Running back past frame 0 cancels the move. In state 2 with currentSlot -1,
                // a slot is assigned first.
                if (animProgress[unit] <= 0) {
                    if (spriteState[unit] == STATE_CLIMBING && currentSlot[unit] == -1) {
                        assignSlot(unit);
                    }
                    frame = resetUnit(unit);
                }
                else if (animLengths[0][spriteAnim[unit]] > 1 && frame >= animLengths[0][spriteAnim[unit]]) {
                    frame = moveUnit(unit);
                }
            }
            // animLengths[0][type] must be nonzero, or the modulo throws ArithmeticException. spriteAnimFrame
            // keeps the shown frame for updateClimbSpeed.
            final int shownFrame = frame % animLengths[0][spriteAnim[unit]];
            setAnimFrame(unit, shownFrame);
            spriteAnimFrame[unit] = (short) shownFrame;
        }
    }

    /**
     * Enters state 2. An axis other than 1 or 2 still sets the state but keeps the animation.
     */
    static void setClimbSprite(final int unit, final int axis, final int sign) {
        if (axis == 1) {
            if (sign > 0) {
                setAnimation(unit, 5, 1);
            }
            else {
                setAnimation(unit, 6, 1);
            }
        }
        else if (axis == 2) {
            if (sign > 0) {
                setAnimation(unit, 8, 1);
            }
            else {
                setAnimation(unit, 7, 1);
            }
        }
        setSpriteState(unit, STATE_CLIMBING);
    }

    /**
     * Enters state 1. An axis other than 1 or 2 still sets the state but keeps the animation.
     */
    static void setRollSprite(final int unit, final int axis, final int sign) {
        if (axis == 1) {
            if (sign > 0) {
                setAnimation(unit, 1, 1);
            }
            else {
                setAnimation(unit, 2, 1);
            }
        }
        else if (axis == 2) {
            if (sign > 0) {
                setAnimation(unit, 4, 1);
            }
            else {
                setAnimation(unit, 3, 1);
            }
        }
        setSpriteState(unit, 1);
    }

    static void startClimb(final int unit, final int moveX, final int moveY, final int axis, final int sign) {
        // Unless blocked by a platform, currentPlatform is -1, which tryMove tests before indexing
        // blockDeltaZ.
        if (!blockedByPlatform[unit]) {
            currentPlatform[unit] = -1;
            isMoving[unit] = false;
        }
        else {
            isMoving[unit] = true;
        }
        if (!touching[unit]) {
            isOnLadder[unit] = false;
        }
        else {
            isOnLadder[unit] = true;
        }
        setClimbSprite(unit, axis, sign);
        facing[unit] = axis;
        facingSign[unit] = sign;
        boxOffsetX[unit] = 0;
        boxOffsetY[unit] = 0;
        // One 30-pixel layer is spread over scaleFixed >> 12 cycles, e.g. 3 gives 10 per cycle.
        // That count must not be 0.
        boxOffsetZ[unit] = 30 / (scaleFixed[unit] >> 12);
    }

    static void stopUnit(final int unit) {
        setSpriteState(unit, 0);
        startAnimation(unit, 0);
        facing[unit] = 0;
        rollSpeed[unit] = 0;
        boxOffsetX[unit] = 0;
        boxOffsetY[unit] = 0;
        boxOffsetZ[unit] = 0;
    }

    /**
     * Tests one tile-step move: starts a roll and returns frame, stops and returns 0, or starts a
     * climb through startClimb and returns frame.
     */
    static int tryMove(final int unit, final int dx, final int dy, final int dz, final int axis, final int sign, final int frame) {
        checkCollisions(unit, posX[unit], posY[unit], posZ[unit], dx, dy, dz);
        // free roll onto the next tile
        if (moveFree[unit] && !blockedAheadAbove[unit] && !blockedAbove[unit]) {
            setRollSprite(unit, axis, sign);
            facing[unit] = axis;
            facingSign[unit] = sign;
            boxOffsetX[unit] = dx;
            boxOffsetY[unit] = dy;
            boxOffsetZ[unit] = dz;
            return frame;
        }
        // The shift binds tighter than <=, so the last term reads (scaleFixed >> 12) <= 1.
        if (currentPlatform[unit] != -1 && blockDeltaZ[currentPlatform[unit]] > 0 || !blockedAheadAbove[unit] && moveFree[unit] || blockedBehindAbove[unit] || !moveBlocked[unit]
                || blockedAbove[unit] || !behindFree[unit] || !onSolid[unit] && scaleFixed[unit] >> 12 <= 1) {
            stopUnit(unit);
            return 0;
        }
        startClimb(unit, dx, dy, axis, sign);
        return frame;
    }

    /**
     * True only when posZ lies exactly on a layer boundary inside the map and some corner of the
     * box is over a solid tile of the unit's own layer.
     */
    static boolean isStandingOnGround(final int unit) {
        if (tileZ[unit] > 0 && tileZ[unit] <= mapLayers) {
            if (posX[unit] >= 0 && tileX[unit] < mapWidth) {
                if (posY[unit] >= 0 && tileY[unit] < mapHeight) {
                    // A height between layers never counts as standing, even over a solid tile.
                    if (posZ[unit] % 30 != 0) {
                        return false;
                    }
                    if ((tileZ[unit] > 0 && tileZ[unit] <= mapLayers && posX[unit] / 30 + posY[unit] / 30 * mapWidth >= 0
                            && posX[unit] / 30 + posY[unit] / 30 * mapWidth < mapWidth * mapHeight
                            ? groundMap[tileZ[unit]][posX[unit] / 30 + posY[unit] / 30 * mapWidth] : 0) > 0) {
                        return true;
                    }
                    if ((tileZ[unit] > 0 && tileZ[unit] <= mapLayers
                            && (posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth >= 0
                            && (posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth < mapWidth * mapHeight
                            ? groundMap[tileZ[unit]][(posX[unit] + boxSize[unit] - 1) / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth] : 0)
                            > 0) {
                        return true;
                    }
                    if ((tileZ[unit] > 0 && tileZ[unit] <= mapLayers && (posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth >= 0
                            && (posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth < mapWidth * mapHeight
                            ? groundMap[tileZ[unit]][(posX[unit] + boxSize[unit] - 1) / 30 + posY[unit] / 30 * mapWidth] : 0) > 0) {
                        return true;
                    }
                    if ((tileZ[unit] > 0 && tileZ[unit] <= mapLayers && posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth >= 0
                            && posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth < mapWidth * mapHeight
                            ? groundMap[tileZ[unit]][posX[unit] / 30 + (posY[unit] + boxSize[unit] - 1) / 30 * mapWidth] : 0) > 0) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // Starts a fall when the entity stands on neither a tile nor a platform.
    static void checkFall(int entity) {
        if (spriteState[entity] != 3 && spriteState[entity] != STATE_CLIMBING && (spriteState[entity] != 1 || prevSpriteState[entity] != 2)) {
            // Runs only when the entity is not falling (spriteState 3), not climbing (spriteState
            // 2) and not finishing a climb (spriteState 1 right after state 2). The support check
            // needs spriteAnimFrame 0 plus one of these: off the grid, outside the map, or a tile
            // value of 0 or less. A tile index outside the map reads as 0, so it counts as no
            // ground. groundMap is indexed by tileZ from 1 to mapLayers, so it needs at least
            // mapLayers + 1 rows.
            if (spriteAnimFrame[entity] == 0 && (posX[entity] % boxSize[entity] != 0 || posY[entity] % boxSize[entity] != 0 || posZ[entity] % 30 != 0 || tileZ[entity] <= 0
                    || posX[entity] < 0 || posY[entity] < 0 || tileX[entity] >= mapWidth || tileY[entity] >= mapHeight || (tileZ[entity] > 0 && tileZ[entity] <= mapLayers
                    && tileX[entity] + tileY[entity] * mapWidth >= 0 && tileX[entity] + tileY[entity] * mapWidth < mapWidth * mapHeight
                    ? groundMap[tileZ[entity]][tileX[entity] + tileY[entity] * mapWidth] : 0) <= 0)) {
                // findPlatformUnder is called only when findCrumbleUnder returns -1.
                if (findCrumbleUnder(entity, 0) == -1 && !findPlatformUnder(entity, 0)) {
                    if (!isStandingOnGround(entity)) {
                        setSpriteState(entity, 3);
                        boxOffsetZ[entity] = 0;
                        facing[entity] = 0;
                        boxOffsetX[entity] = 0;
                        boxOffsetY[entity] = 0;
                        if (entity == 0 && roundActive) {
                            endRound();
                        }
                        fallStartZ[entity] = posZ[entity];
                        if (prevSpriteState[entity] == 2) {
                            moveAxis[entity] = 0;
                        }
                    } else {
                        // A misaligned entity is marked for snapping instead of falling.
                        needsSnap[entity] = true;
                    }
                }
            } else {
                // While animating or standing on a solid tile, the platform check still runs.
                findPlatformUnder(entity, 0);
            }
            return;
        }
    }

    // Attaches a rolling entity to the platform at the tile it is stepping onto.
    static void findPlatformOnFoot(int entity) {
        int found = 0;
        short frame = spriteAnimFrame[entity];
        short length = animLengths[0][spriteAnim[entity]];
        // An entity not on a platform looks for one only after half its roll animation; an entity
        // already on one looks after a quarter. With length 8 these are frames above 4 and above
        // 2.
        if (currentPlatform[entity] == -1 && frame <= length / 2) {
            return;
        }
        if (currentPlatform[entity] != -1 && frame <= length / 4) {
            return;
        }
        // The target is the tile the step leads into. A solid tile there ends the search before
        // any platform is tried.
        int tile = (posX[entity] + boxOffsetX[entity]) / 30 + (posY[entity] + boxOffsetY[entity]) / 30 * mapWidth;
        if (tileZ[entity] > 0 && tileZ[entity] <= mapLayers) {
            if ((tileZ[entity] > 0 && tileZ[entity] <= mapLayers && tile >= 0 && tile < mapWidth * mapHeight ? groundMap[tileZ[entity]][tile] : 0) > 0) {
                return;
            }
            for (int platform = 0; platform < blockCount; platform++) {
                if (platform != currentPlatform[entity] && blockZ[platform] == posZ[entity]) {
                    int x = posX[entity] + boxOffsetX[entity];
                    int y = posY[entity] + boxOffsetY[entity];
                    // A platform whose X matches is tested only along its Y span, from its
                    // position to position + this tick's delta. Its X span is tried only when X
                    // differs and Y matches. A negative delta means the span runs towards lower
                    // coordinates. The first match wins.
                    if (x == blockX[platform]) {
                        if (blockDeltaY[platform] >= 0) {
                            if (y >= blockY[platform] && y <= blockY[platform] + blockDeltaY[platform]) {
                                currentPlatform[entity] = platform;
                                found = 1;
                            }
                        } else if (blockDeltaY[platform] < 0 && y <= blockY[platform] && y >= blockY[platform] + blockDeltaY[platform]) {
                            currentPlatform[entity] = platform;
                            found = 1;
                        }
                    } else if (y == blockY[platform]) {
                        if (blockDeltaX[platform] >= 0) {
                            if (x >= blockX[platform] && x <= blockX[platform] + blockDeltaX[platform]) {
                                currentPlatform[entity] = platform;
                                found = 1;
                            }
                        } else if (blockDeltaX[platform] < 0 && x <= blockX[platform] && x >= blockX[platform] + blockDeltaX[platform]) {
                            currentPlatform[entity] = platform;
                            found = 1;
                        }
                    }
                    if (found != 0) {
                        return;
                    }
                }
            }
            return;
        }
    }

    // Attaches a climbing entity (state 2, or state 1 right after a climb) to the platform it moves
    // into.
    static void findPlatformInMotion(int entity) {
        int found = 0;
        int x = posX[entity];
        int y = posY[entity];
        // facingSign 1 on axis 1 lowers Y, while facingSign 1 on axis 2 raises X.
        if (facing[entity] == 1 && facingSign[entity] == 1) {
            y = posY[entity] - boxSize[entity];
        } else if (facing[entity] == 1 && facingSign[entity] == -1) {
            y = posY[entity] + boxSize[entity];
        } else if (facing[entity] == 2 && facingSign[entity] == 1) {
            x = posX[entity] + boxSize[entity];
        } else if (facing[entity] == 2 && facingSign[entity] == -1) {
            x = posX[entity] - boxSize[entity];
        }
        hitPlatform[entity] = false;
        for (int platform = 0; platform < blockCount; platform++) {
            // A climbing entity (state 2) qualifies when its upper edge, posZ + boxSize, lies
            // within the platform block, blockZ - 30 to blockZ. One finishing a climb qualifies
            // only when posZ equals blockZ.
            if (spriteState[entity] == STATE_CLIMBING && posZ[entity] + boxSize[entity] >= blockZ[platform] - 30 && posZ[entity] + boxSize[entity] <= blockZ[platform]
                    || spriteState[entity] == 1 && prevSpriteState[entity] == 2 && posZ[entity] == blockZ[platform]) {
                // hitPlatform is cleared first, then set by overlap with the platform's cell
                // shifted by one tick's delta (blockDeltaX, blockDeltaY). The current platform
                // still counts for this.
                if (!hitPlatform[entity] && x + boxSize[entity] > blockX[platform] + blockDeltaX[platform] && x < blockX[platform] + blockDeltaX[platform] + 30
                        && y + boxSize[entity] > blockY[platform] + blockDeltaY[platform] && y < blockY[platform] + blockDeltaY[platform] + 30) {
                    hitPlatform[entity] = true;
                }
                if (platform != currentPlatform[entity]) {
                    // The entity's step square must fit inside the platform's 30-wide column or
                    // row, over a span of 30 plus this tick's delta.
                    if (x >= blockX[platform] && x + boxSize[entity] <= blockX[platform] + 30) {
                        if (blockDeltaY[platform] >= 0) {
                            if (y >= blockY[platform] && y + boxSize[entity] <= blockY[platform] + blockDeltaY[platform] + 30) {
                                currentPlatform[entity] = platform;
                                found = 1;
                            }
                        } else if (blockDeltaY[platform] < 0 && y + boxSize[entity] <= blockY[platform] + 30 && y >= blockY[platform] + blockDeltaY[platform]) {
                            currentPlatform[entity] = platform;
                            found = 1;
                        }
                    } else if (y >= blockY[platform] && y + boxSize[entity] <= blockY[platform] + 30) {
                        if (blockDeltaX[platform] >= 0) {
                            if (x >= blockX[platform] && x + boxSize[entity] <= blockX[platform] + blockDeltaX[platform] + 30) {
                                currentPlatform[entity] = platform;
                                found = 1;
                            }
                        } else if (blockDeltaX[platform] < 0 && x + boxSize[entity] <= blockX[platform] + 30 && x >= blockX[platform] + blockDeltaX[platform]) {
                            currentPlatform[entity] = platform;
                            found = 1;
                        }
                    }
                    if (found != 0) {
                        hitPlatform[entity] = true;
                        return;
                    }
                }
            }
        }
    }

    static void findPlatform(int entity) {
        // Rolling uses the tile-ahead test; climbing (state 2) and the roll that finishes a climb
        // use the swept test. All other states attach to nothing.
        if (spriteState[entity] == 1 && prevSpriteState[entity] != 2) {
            findPlatformOnFoot(entity);
        } else if (spriteState[entity] == STATE_CLIMBING || spriteState[entity] == 1 && prevSpriteState[entity] == 2) {
            findPlatformInMotion(entity);
        }
    }

    // Puts the player and the level objects back to the state of the last checkpoint.
    static void restoreCheckpoint() {
        if (currentCheckpoint == -1) {
            initSprite(0, startTileX, startTileY, startLayer);
        } else {
            // Checkpoint coordinates are divided by 30 while startTileX, startTileY and startLayer are passed
            // as they are, so the start values are already in tiles. The spawn uses
            // checkpointSpawnZ, not checkpointZ.
            initSprite(0, checkpointX[currentCheckpoint] / 30, checkpointY[currentCheckpoint] / 30, checkpointSpawnZ[currentCheckpoint] / 30);
        }
        stepsSinceGem[0] = savedStepsSinceGem;
        moveCount[0] = savedMoveCount;
        scaleWhole[0] = savedScaleWhole;
        // scaleFixed keeps 12 fraction bits, so scale 2 gives 8192. boxSize 30 / scale needs a
        // non-zero scale; scale 3 gives 10.
        scaleFixed[0] = scaleWhole[0] << 12;
        boxSize[0] = 30 / scaleWhole[0];
        gemsCollected = savedGemsCollected;
        System.arraycopy(savedCrumbleTriggered, 0, crumbleTriggered, 0, crumbleCount);
        System.arraycopy(savedCrumbleZ, 0, crumbleZ, 0, crumbleCount);
        // crumbleTimer and crumbleFallSpeed are not saved. Untriggered crumbling tiles go back to
        // their initial values, while triggered ones keep their current ones.
        for (int i = 0; i < crumbleCount; i++) {
            if (crumbleTriggered[i] == 0) {
                crumbleTimer[i] = crumbleDelay[i];
                crumbleFallSpeed[i] = 0;
                if (!crumbleOffMap[i]) {
                    // This must follow the crumbleZ copy above, because the restored Z picks the
                    // map layer the crumbling tile 8 is written back into.
                    groundMap[crumbleZ[i] / 30][crumbleX[i] / 30 + crumbleY[i] / 30 * mapWidth] = 8;
                }
            }
        }
        System.arraycopy(savedCoinActive, 0, coinActive, 0, coinCount);
        System.arraycopy(savedBlockMotion, 0, blockMotion, 0, blockCount);
        System.arraycopy(savedBlockStep, 0, blockStep, 0, blockCount);
        System.arraycopy(savedBlockDirection, 0, blockDirection, 0, blockCount);
        System.arraycopy(savedBlockFixedX, 0, blockFixedX, 0, blockCount);
        System.arraycopy(savedBlockFixedY, 0, blockFixedY, 0, blockCount);
        System.arraycopy(savedBlockFixedZ, 0, blockFixedZ, 0, blockCount);
        System.arraycopy(savedBlockLegsLeft, 0, blockLegsLeft, 0, blockCount);
        System.arraycopy(savedBlockWaitTimer, 0, blockWaitTimer, 0, blockCount);
        System.arraycopy(savedBlockPoint, 0, blockPoint, 0, blockCount);
        for (int i = 0; i < blockCount; i++) {
            // Only the fixed-point positions are saved, so the integer positions are rebuilt from
            // them, dropping 12 fraction bits.
            blockX[i] = (short) (blockFixedX[i] >> 12);
            blockY[i] = (short) (blockFixedY[i] >> 12);
            blockZ[i] = (short) (blockFixedZ[i] >> 12);
        }
        System.arraycopy(savedSlotPressed, 0, slotPressed, 0, slotCount);
        System.arraycopy(savedSlotPressCount, 0, slotPressCount, 0, slotCount);
        System.arraycopy(savedZonePlayed, 0, zonePlayed, 0, zoneCount);
    }

    // Stores the current player and level object state at a checkpoint.
    static void saveCheckpoint() {
        // Player position is not stored; restoreCheckpoint takes it from the checkpoint itself.
        // The saved arrays must be at least as long as the counts used to copy them.
        savedStepsSinceGem = stepsSinceGem[0];
        savedMoveCount = moveCount[0];
        savedScaleWhole = scaleWhole[0];
        savedGemsCollected = gemsCollected;
        System.arraycopy(coinActive, 0, savedCoinActive, 0, coinCount);
        System.arraycopy(blockMotion, 0, savedBlockMotion, 0, blockCount);
        System.arraycopy(blockStep, 0, savedBlockStep, 0, blockCount);
        System.arraycopy(blockDirection, 0, savedBlockDirection, 0, blockCount);
        System.arraycopy(blockFixedX, 0, savedBlockFixedX, 0, blockCount);
        System.arraycopy(blockFixedY, 0, savedBlockFixedY, 0, blockCount);
        System.arraycopy(blockFixedZ, 0, savedBlockFixedZ, 0, blockCount);
        System.arraycopy(blockLegsLeft, 0, savedBlockLegsLeft, 0, blockCount);
        System.arraycopy(blockWaitTimer, 0, savedBlockWaitTimer, 0, blockCount);
        System.arraycopy(blockPoint, 0, savedBlockPoint, 0, blockCount);
        System.arraycopy(crumbleTriggered, 0, savedCrumbleTriggered, 0, crumbleCount);
        System.arraycopy(crumbleZ, 0, savedCrumbleZ, 0, crumbleCount);
        System.arraycopy(slotPressCount, 0, savedSlotPressCount, 0, slotCount);
        System.arraycopy(slotPressed, 0, savedSlotPressed, 0, slotCount);
        System.arraycopy(zonePlayed, 0, savedZonePlayed, 0, zoneCount);
    }

    static void checkCheckpoints(int entity) {
        if (entity != 0) {
            return;
        }
        for (int checkpoint = 0; checkpoint < checkpointCount; checkpoint++) {
            int cpX = checkpointX[checkpoint] / 30;
            int cpY = checkpointY[checkpoint] / 30;
            int cpZ = checkpointZ[checkpoint] / 30;
            // Ranges are in tiles on each side. A checkpoint at tile 10 with range 2 covers tiles
            // 8 to 12. The layer must match exactly.
            if (tileX[entity] >= cpX - checkpointRangeX[checkpoint] && tileY[entity] >= cpY - checkpointRangeY[checkpoint] && tileX[entity] <= cpX + checkpointRangeX[checkpoint] && tileY[entity] <= cpY + checkpointRangeY[checkpoint]
                    && cpZ == tileZ[entity] && checkpoint > currentCheckpoint) {
                currentCheckpoint = checkpoint;
                saveCheckpoint();
                return;
            }
        }
    }

    static void triggerCrumble(int entity) {
        // Entity 1 triggers crumbling tiles only while lockedReplay is set. Only the first
        // crumbling tile in the cell is marked.
        if (entity == 1 && !lockedReplay) {
            return;
        }
        for (int i = 0; i < crumbleCount; i++) {
            if (crumbleX[i] / 30 == tileX[entity] && crumbleY[i] / 30 == tileY[entity] && crumbleZ[i] / 30 == tileZ[entity]) {
                crumbleTriggered[i] = 1;
                break;
            }
        }
    }

    // Collects every active gem near the entity whose sample points lie inside the given box.
    static void collectGemsInBox(int entity, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int gem = 0; gem < coinCount; gem++) {
            if (coinActive[gem]) {
                int dx = (coinX[gem] - posX[entity]) / 30;
                int dy = (coinY[gem] - posY[entity]) / 30;
                int dz = (coinZ[gem] - posZ[entity]) / 30;
                // This is a coarse filter in whole tiles. Division truncates towards zero, so an
                // offset of -29 to 29 counts as 0. Offsets (2,1,0) give 5 and pass; (2,1,1) give 6
                // and are skipped.
                if (dx * dx + dy * dy + dz * dz < 6) {
                    int parts = 4;
                    // At full step size, a gem is tested at two points a quarter and three
                    // quarters into its cell: offsets 30/4 = 7 and 90/4 = 22.
                    int nearX = coinX[gem] + 30 / parts;
                    int nearY = coinY[gem] + 30 / parts;
                    int nearZ = coinZ[gem] + 30 / parts;
                    int farX = coinX[gem] + (parts - 1) * 30 / parts;
                    int farY = coinY[gem] + (parts - 1) * 30 / parts;
                    int farZ = coinZ[gem] + (parts - 1) * 30 / parts;
                    // At any smaller step, only the cell centre is tested: +15 in X and Y, +1 in
                    // Z.
                    if (boxSize[entity] != 30) {
                        int half = 2;
                        nearX = farX = coinX[gem] + 30 / half;
                        nearY = farY = coinY[gem] + 30 / half;
                        nearZ = farZ = coinZ[gem] + 1;
                    }
                    // The comparisons are strict, so a point lying on a face of the box does not
                    // collect the gem. Several gems can be taken in one call.
                    if (nearX > minX && nearX < maxX && nearY > minY && nearY < maxY && nearZ > minZ && nearZ < maxZ
                            || farX > minX && farX < maxX && farY > minY && farY < maxY && farZ > minZ && farZ < maxZ) {
                        stepsSinceGem[entity] = 0;
                        pickupFlashFrame = 0;
                        pickupEffectTime = 100;
                        coinActive[gem] = false;
                        gemsCollected++;
                    }
                }
            }
        }
    }

    // Builds the bounding box of the player's eight vertices and collects gems inside it.
    static void checkGemPickup(int entity) {
        if (entity != 0) {
            return;
        }
        int minX = 0;
        int minY = 0;
        int minZ = 0;
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;
        // Vertex set 0 holds eight corners as x, y, z triples.
        for (int corner = 0; corner < 8; corner++) {
            if (corner == 0) {
                minX = boxCorners[entity][0][corner * 3];
                minY = boxCorners[entity][0][corner * 3 + 1];
                minZ = boxCorners[entity][0][corner * 3 + 2];
                maxX = boxCorners[entity][0][corner * 3];
                maxY = boxCorners[entity][0][corner * 3 + 1];
                maxZ = boxCorners[entity][0][corner * 3 + 2];
            } else {
                // The else-if is sound because corner 0 seeds both min and max.
                if (boxCorners[entity][0][corner * 3] < minX) {
                    minX = boxCorners[entity][0][corner * 3];
                } else if (boxCorners[entity][0][corner * 3] > maxX) {
                    maxX = boxCorners[entity][0][corner * 3];
                }
                if (boxCorners[entity][0][corner * 3 + 1] < minY) {
                    minY = boxCorners[entity][0][corner * 3 + 1];
                } else if (boxCorners[entity][0][corner * 3 + 1] > maxY) {
                    maxY = boxCorners[entity][0][corner * 3 + 1];
                }
                if (boxCorners[entity][0][corner * 3 + 2] < minZ) {
                    minZ = boxCorners[entity][0][corner * 3 + 2];
                } else if (boxCorners[entity][0][corner * 3 + 2] > maxZ) {
                    maxZ = boxCorners[entity][0][corner * 3 + 2];
                }
            }
        }
        collectGemsInBox(entity, minX, minY, minZ, maxX, maxY, maxZ);
    }

    // Reacts to the tile the entity has just reached: 8 is a crumbling tile, 11 the exit.
    static void onTileReached(int entity) {
        if (entity == 0) {
            // Cleared before checkZoneEntry, so it holds only a zone entered at this tile.
            activeZone = -1;
        }
        checkCheckpoints(entity);
        checkZoneEntry(entity);
        assignSlot(entity);
        // Positions outside the map trigger no tile reaction. Checkpoints, triggers and objects
        // above still run.
        if (tileZ[entity] > 0 && tileZ[entity] <= mapLayers && tileX[entity] >= 0 && tileX[entity] < mapWidth && tileY[entity] >= 0 && tileY[entity] < mapHeight) {
            switch (tileZ[entity] > 0 && tileZ[entity] <= mapLayers && tileX[entity] + tileY[entity] * mapWidth >= 0
                    && tileX[entity] + tileY[entity] * mapWidth < mapWidth * mapHeight ? groundMap[tileZ[entity]][tileX[entity] + tileY[entity] * mapWidth] : 0) {
                case 0:
                case 1:
                    return;
                case 8:
                    triggerCrumble(entity);
                    break;
                // Any entity reaching tile 11 ends the level, not just entity 0. Clearing pending
                // input and facing stops further movement.
                case 11:
                    {
                        levelComplete = true;
                        levelEndTimer = 0;
                        setSpriteState(entity, 0);
                        startAnimation(entity, 0);
                        acceleration[entity] = 0;
                        rollSpeed[entity] = 0;
                        facing[entity] = 0;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    // Lets the entity fall through once when a solid tile lies in the layer at its upper edge.
    static void checkUnsupported(int entity) {
        // fallingThrough limits this to one fall. It is checked only at spriteAnimFrame 0.
        if (fallingThrough[entity]) {
            return;
        }
        if (spriteAnimFrame[entity] != 0) {
            return;
        }
        // This is the layer holding the entity's upper edge, rounded up. posZ 30 with boxSize 10
        // gives (30+10+29)/30 = 2; posZ 0 with boxSize 30 gives 59/30 = 1.
        int layer = (posZ[entity] + boxSize[entity] + 30 - 1) / 30;
        // Unlike checkFall, a position outside the map or layer range never starts a fall here.
        if (tileX[entity] >= 0 && tileX[entity] < mapWidth && tileY[entity] >= 0 && tileY[entity] < mapHeight && layer > 0 && layer <= mapLayers
                && !isAreaFree(layer, posX[entity], posY[entity], boxSize[entity] - 1)) {
            fallingThrough[entity] = true;
            setSpriteState(entity, 3);
            boxOffsetZ[entity] = 0;
            facing[entity] = 0;
            boxOffsetX[entity] = 0;
            boxOffsetY[entity] = 0;
            if (entity == 0 && roundActive) {
                endRound();
            }
            fallStartZ[entity] = posZ[entity];
            if (prevSpriteState[entity] == 2) {
                moveAxis[entity] = 0;
            }
        }
    }

    static boolean hasPlatformAbove(int entity) {
        for (int platform = 0; platform < blockCount; platform++) {
            // The platform block fills the entity's own layer (its top is 30 above posZ). The
            // footprints must overlap strictly: the platform's 30-wide cell against the entity's
            // boxSize square.
            if (blockZ[platform] - 30 == posZ[entity] && posX[entity] < blockX[platform] + 30 && posX[entity] + boxSize[entity] > blockX[platform]
                    && posY[entity] < blockY[platform] + 30 && posY[entity] + boxSize[entity] > blockY[platform]) {
                return true;
            }
        }
        return false;
    }

    // Moves the entity halfway towards the nearest grid position.
    static void snapToGrid(int entity) {
        int offX = posX[entity] % boxSize[entity];
        int offY = posY[entity] % boxSize[entity];
        int offZ = posZ[entity] % boxSize[entity];
        if (offX == 0 && offY == 0 && offZ == 0) {
            needsSnap[entity] = false;
            return;
        }
        int oldX = posX[entity];
        int oldY = posY[entity];
        if (offX != 0) {
            if (offX > boxSize[entity] / 2) {
                // Each call moves only halfway, and the +1 or -1 keeps it from stalling. With
                // boxSize 10 and posX 17, the offset 7 is over 5, so posX becomes (17+17+3+1)/2 =
                // 19, then (19+19+1+1)/2 = 20. Without the +1 the second step would give 39/2 = 19
                // forever.
                posX[entity] = (posX[entity] + posX[entity] + (boxSize[entity] - posX[entity] % boxSize[entity]) + 1) / 2;
            } else {
                // An offset of exactly boxSize/2 rounds down. With boxSize 10 and posX 13:
                // (13+13-3-1)/2 = 11, then (11+11-1-1)/2 = 10.
                posX[entity] = (posX[entity] + posX[entity] - posX[entity] % boxSize[entity] - 1) / 2;
            }
        }
        if (offY != 0) {
            if (offY > boxSize[entity] / 2) {
                posY[entity] = (posY[entity] + posY[entity] + (boxSize[entity] - posY[entity] % boxSize[entity]) + 1) / 2;
            } else {
                posY[entity] = (posY[entity] + posY[entity] - posY[entity] % boxSize[entity] - 1) / 2;
            }
        }
        // No snapping into a platform block on the entity's layer; the X and Y moves are undone.
        if ((offX != 0 || offY != 0) && hasPlatformAbove(entity)) {
            posX[entity] = oldX;
            posY[entity] = oldY;
        }
        tileX[entity] = posX[entity] / 30;
        tileY[entity] = posY[entity] / 30;
        tileZ[entity] = posZ[entity] / 30;
        // onTileReached runs only once X and Y are both on the step grid.
        if (posX[entity] % boxSize[entity] == 0 && posY[entity] % boxSize[entity] == 0) {
            onTileReached(entity);
        }
    }

    // After the exit was reached: rates the run, keeps new records and leaves the level.
    static void updateLevelEnd() {
        // Post-increment: the timer is reset to 0 at the exit, so the 52nd call is the first to
        // rate the run.
        if (levelEndTimer++ > 50) {
            finalTime = totalTime - timeBonus;
            // Each level has five time limits at (level - 1) * 5, so level 2 uses entries 5 to 9.
            // Ranks 5 and 4 also need every gem. The first limit met decides the rank.
            if (gemsCollected == levelGemTotals[currentLevel - 1] && finalTime <= rankTimeLimits[(currentLevel - 1) * 5]) {
                levelRank = 5;
            } else if (gemsCollected == levelGemTotals[currentLevel - 1] && finalTime <= rankTimeLimits[(currentLevel - 1) * 5 + 1]) {
                levelRank = 4;
            } else if (finalTime <= rankTimeLimits[(currentLevel - 1) * 5 + 2]) {
                levelRank = 3;
            } else if (finalTime <= rankTimeLimits[(currentLevel - 1) * 5 + 3]) {
                levelRank = 2;
            } else if (finalTime <= rankTimeLimits[(currentLevel - 1) * 5 + 4]) {
                levelRank = 1;
            } else {
                levelRank = 0;
            }
            int changed = 0;
            newRecord = false;
            // More gems always replace the record, whatever the time.
            if (gemsCollected > bestGems[currentLevel - 1]) {
                bestGems[currentLevel - 1] = gemsCollected;
                bestTimes[currentLevel - 1] = finalTime;
                bestRanks[currentLevel - 1] = levelRank;
                newRecord = true;
                changed = 1;
            }
            // A bestTimes of 0 means no record yet, so a first clear with 0 gems is still stored.
            // An equal gem count must be faster without a lower rank.
            if (gemsCollected == bestGems[currentLevel - 1] && (bestTimes[currentLevel - 1] == 0 || finalTime < bestTimes[currentLevel - 1] && levelRank >= bestRanks[currentLevel - 1])) {
                bestGems[currentLevel - 1] = gemsCollected;
                bestTimes[currentLevel - 1] = finalTime;
                bestRanks[currentLevel - 1] = levelRank;
                newRecord = true;
                changed = 1;
            }
            // In the trial version, completion unlocks only up to level 2.
            if (unlockedLevels < currentLevel && (!trialVersion || currentLevel < 3)) {
                unlockedLevels = currentLevel;
                changed = 1;
            }
            // Records are written only when something changed.
            if (changed != 0) {
                CGame.saveRecords();
            }
            changeState(9);
        }
    }

    // Queues the entity for drawing: world box, screen position and sprite size.
    static void addSprite(int index) {
        // Index 0 gets draw kind 0 and every other entity 14.
        drawIndex[drawCount]=(short) index;
        drawOrder[drawCount]=drawCount;
        if(index==0) {
            drawKind[drawCount]=0;
        } else {
            drawKind[drawCount]=14;
        }
        int actType=0,
         cellOffsetY=0,
         cellOffsetX=0;
        if(spriteState[index]==STATE_CLIMBING) {
            actType=1;
        }
        drawX[drawCount]=(short) (posX[index]+boxOffsetX[index]/2);
        drawY[drawCount]=(short) (posY[index]+boxOffsetY[index]/2);
        drawZ[drawCount]=(short) (posZ[index]+actType);
        drawW[drawCount]=drawH[drawCount]=(short) boxSize[index];
        // States 1 and 2 make the draw box one unit taller, and state 2 also raises it by one.
        if(spriteState[index]!=1&&spriteState[index]!=STATE_CLIMBING) {
            drawSizeZ[drawCount]=(short) boxSize[index];
        } else {
            drawSizeZ[drawCount]=(short) (boxSize[index]+1);
        }
        int baseX=posX[index],
         baseY=posY[index];
        // At scaleFixed 4096 the shifts are 0 and -15. At 12288 they are 9 and -4, because
        // 53248/12288 truncates to 4 and 65536/12288 to 5. scaleFixed must never be 0 here.
        int shiftX=13-53248/scaleFixed[index],
         shiftY=-65536/scaleFixed[index]+1;
        if(spriteState[index]==6) {
            // Eases in the +10 step that updateScale applies when state 6 ends. The offset runs
            // from 0 at 4096 up to 10 at 12288.
            baseX=posX[index]+(scaleFixed[index]-4096)*10/8192;
            baseY=posY[index]+(scaleFixed[index]-4096)*10/8192;
        } else if(spriteState[index]==7) {
            cellOffsetX=posX[index]%30;
            cellOffsetY=posY[index]%30;
            // Eases in the snap to the cell corner made when state 7 ends. There is no offset at
            // 12288 and the full posX%30 at 4096.
            baseX=posX[index]-cellOffsetX*(12288-scaleFixed[index])/8192;
            baseY=posY[index]-cellOffsetY*(12288-scaleFixed[index])/8192;
        }
        // Projection with 30 world units per tile: one tile along X moves the sprite 13 right and
        // 8 down, and one layer of height moves it 16 up.
        screenX[drawCount]=(short) (frameOffsetX[index]/scaleWhole[index]+13*(baseX-baseY)/30+screenOffsetX+shiftX);
        screenY[drawCount]=(short) (frameOffsetY[index]/scaleWhole[index]+(8*(baseX+baseY))/30+screenOffsetY+layerStride-(16*posZ[index])/30+shiftY);
        // The sprite size is divided by the scale. 4096 leaves it unchanged and 12288 gives a
        // third.
        screenW[drawCount]=(short) ((frameWidths[0][frameIndexTable[0][spriteAnim[index]][spriteAnimFrame[index]]]<<12)/scaleFixed[index]);
        screenH[drawCount]=(short) ((frameHeights[0][frameIndexTable[0][spriteAnim[index]][spriteAnimFrame[index]]]<<12)/scaleFixed[index]);
        if(index==1) {
            screenW[drawCount]+=8;
        }
        drawCount++;
    }

    // Starts shrinking (tile 5) or growing back (tile 6) and advances a running resize.
    static void updateScale(int index) {
        if(posZ[index]%30==0&&tileX[index]>=0&&tileY[index]>=0&&tileZ[index]>=1&&tileX[index]<mapWidth&&tileY[index]<mapHeight&&tileZ[index]<=mapLayers) {
            // Tested only on a whole layer inside the map. The scaleFixed checks stop a piece
            // already at the target scale from restarting.
            if(scaleFixed[index]!=12288&&(tileZ[index]>0&&tileZ[index]<=mapLayers&&tileX[index]+tileY[index]*mapWidth>=0&&tileX[index]+tileY[index]*mapWidth<mapWidth*mapHeight?groundMap[tileZ[index]][tileX[index]+tileY[index]*mapWidth]:0)==5) {
                setSpriteState(index,6);
            } else if(scaleFixed[index]!=4096&&(tileZ[index]>0&&tileZ[index]<=mapLayers&&tileX[index]+tileY[index]*mapWidth>=0&&tileX[index]+tileY[index]*mapWidth<mapWidth*mapHeight?groundMap[tileZ[index]][tileX[index]+tileY[index]*mapWidth]:0)==6) {
                setSpriteState(index,7);
                // Entering state 7 cancels any move in progress.
                boxOffsetX[index]=boxOffsetY[index]=boxOffsetZ[index]=0;
            }
        }
        if(spriteState[index]==6) {
            // At 819 per tick, ten ticks reach only 12286, so the clamp below happens on the
            // eleventh. State 7 takes the same count going down.
            scaleFixed[index]+=819;

            if(scaleFixed[index]>12288) {
                posX[index]+=10;
                posY[index]+=10;
                scaleFixed[index]=12288;
                // Here scaleWhole becomes 3 and boxSize 10. At 4096 below they become 1 and 30.
                scaleWhole[index]=scaleFixed[index]>>12;
                boxSize[index]=15*2/scaleWhole[index];
                setSpriteState(index,0);
            }
        } else if(spriteState[index]==7) {
            scaleFixed[index]-=819;

            if(scaleFixed[index]<4096) {
                posX[index]-=posX[index]%30;
                posY[index]-=posY[index]%30;
                scaleFixed[index]=4096;
                scaleWhole[index]=scaleFixed[index]>>12;
                boxSize[index]=15*2/scaleWhole[index];
                setSpriteState(index,0);
            }
        }
    }

    static void updateEntity(int index) {
        // checkUnsupported and addSprite run even while updates are skipped. With fadeTimer nonzero
        // every index but 0 is frozen; index 0 runs only updateLevelEnd while levelComplete is
        // set.
        checkUnsupported(index);
        if(index!=0&&fadeTimer!=0) {
            ;
        } else if(index==0&&levelComplete) {
            updateLevelEnd();
        } else {
            // The time stops counting at 999.
            if(index==0&&roundActive&&roundTime<999) {
                roundTime++;
            }
            if(needsSnap[index]) {
                snapToGrid(index);
            }
            updateScale(index);
            startMove(index);
            updateByState(index);
            updateSpeedAndMove(index);
            checkFall(index);
            findPlatform(index);
        }
        addSprite(index);
    }

    static void checkPlatformCollisions(int index) {
        int wallHitX=0,
         wallHitY=0,
         lastWallX=0,
         lastWallY=0;
        for(int i=0; i<blockCount; ++i) {
            int dx=(blockX[i]-posX[index])/30,
             dy=(blockY[i]-posY[index])/30,
             dz=(blockZ[i]-posZ[index])/30;
            // Rough test in whole tiles, where division truncates toward zero. A block 2 tiles off
            // in X and 1 in Y gives 5 and is checked; one more tile in Z gives 6 and it is
            // skipped.
            if(dx*dx+dy*dy+dz*dz<6) {
                // The tile is saved per block, so onTileReached fires only when this block's
                // push changed it. Blocks of kind 0 are 15 units tall, others 30.
                int prevTileX=tileX[index],
                 prevTileY=tileY[index],
                 prevTileZ=tileZ[index],
                 blockHeight=platformKind[i]==0?15:30,
                 wallNormalX=0,
                 wallNormalY=0,
                 floorContactZ=0;

                // Only the first corner touching this block takes effect, since every response
                // ends with break. An X wall wins over a Y wall at the same corner.
                for(int corner=0; corner<8; ++corner) {
                    wallNormalX=wallNormalY=floorContactZ=0;
                    int cornerX=boxCorners[index][0][corner*3],
                     cornerY=boxCorners[index][0][corner*3+1],
                     cornerZ=boxCorners[index][0][corner*3+2];
                    if(blockDeltaX[i]!=0&&cornerY>=blockY[i]-blockDeltaY[i]&&cornerY<blockY[i]-blockDeltaY[i]+30&&cornerZ>=blockZ[i]-blockDeltaZ[i]-blockHeight&&cornerZ<blockZ[i]-blockDeltaZ[i]) {
                        if(blockDeltaX[i]>0&&cornerX>=blockX[i]-blockDeltaX[i]+15&&cornerX<=blockX[i]+30) {
                            wallNormalX=1;
                        } else if(blockDeltaX[i]<0&&cornerX<=blockX[i]-blockDeltaX[i]+15&&cornerX>=blockX[i]) {
                            wallNormalX=1;
                        }
                    }
                    if(blockDeltaY[i]!=0&&cornerX>=blockX[i]-blockDeltaX[i]&&cornerX<blockX[i]-blockDeltaX[i]+30&&cornerZ>=blockZ[i]-blockDeltaZ[i]-blockHeight&&cornerZ<blockZ[i]-blockDeltaZ[i]) {
                        if(blockDeltaY[i]>0&&cornerY>=blockY[i]-blockDeltaY[i]+15&&cornerY<=blockY[i]+30) {
                            wallNormalY=1;
                        } else if(blockDeltaY[i]<0&&cornerY<=blockY[i]-blockDeltaY[i]+15&&cornerY>=blockY[i]) {
                            wallNormalY=1;
                        }
                    }
                    if(blockDeltaZ[i]!=0&&cornerX>=blockX[i]-blockDeltaX[i]&&cornerX<blockX[i]-blockDeltaX[i]+30&&cornerY>=blockY[i]-blockDeltaY[i]&&cornerY<blockY[i]-blockDeltaY[i]+30) {
                        if(blockDeltaZ[i]>0&&cornerZ>blockZ[i]-blockDeltaZ[i]-blockHeight&&cornerZ<blockZ[i]) {
                            floorContactZ=1;
                        }
                        if(blockDeltaZ[i]<0&&cornerZ>blockZ[i]-blockHeight&&cornerZ<blockZ[i]-blockDeltaZ[i]) {
                            floorContactZ=1;
                        }
                    }
                    if(wallNormalX!=0) {
                        if(blockDeltaX[i]>0) {
                            // When several blocks push in one pass, the largest X is kept for
                            // pushes toward +X and the smallest for pushes toward -X.
                            if(wallHitX==0||lastWallX<blockX[i]+30) {
                                lastWallX=posX[index]=blockX[i]+30;
                            }
                        } else if(wallHitX==0||lastWallX>blockX[i]-boxSize[index]) {
                            // Puts the piece's far face against the block's near face.
                            lastWallX=posX[index]=blockX[i]-boxSize[index];
                        }

                        tileX[index]=posX[index]/30;
                        needsSnap[index]=false;
                        if(boxOffsetX[index]!=0) {
                            boxOffsetX[index]=0;
                            setSpriteState(index,0);
                            startAnimation(index,0);
                            rollSpeed[index]=0;
                            facing[index]=0;
                        }
                        wallHitX=1;
                        break;
                    } else if(wallNormalY!=0) {
                        if(blockDeltaY[i]>0) {
                            if(wallHitY==0||lastWallY<blockY[i]+30) {
                                lastWallY=posY[index]=blockY[i]+30;
                            }
                        } else if(wallHitY==0||lastWallY>blockY[i]-boxSize[index]) {
                            lastWallY=posY[index]=blockY[i]-boxSize[index];
                        }

                        tileY[index]=posY[index]/30;
                        needsSnap[index]=false;
                        if(boxOffsetY[index]!=0) {
                            boxOffsetY[index]=0;
                            setSpriteState(index,0);
                            startAnimation(index,0);
                            rollSpeed[index]=0;
                            facing[index]=0;
                        }
                        wallHitY=1;
                        break;
                    }
                    if(floorContactZ!=0) {
                        int landedOnTop=0;
                        // The piece rides on top only when it sits at the block's origin or is off
                        // its own grid. Otherwise its move is cancelled, and for index 0 in an
                        // active round the round ends.
                        if(blockDeltaZ[i]>0&&(blockX[i]==posX[index]&&blockY[i]==posY[index]||posX[index]%boxSize[index]!=0||posY[index]%boxSize[index]!=0)) {
                            posZ[index]=blockZ[i];
                            tileZ[index]=posZ[index]/30;
                            landedOnTop=1;
                        }
                        needsSnap[index]=false;
                        if(landedOnTop==0) {
                            if(index==0&&roundActive) {
                                endRound();
                            }
                            boxOffsetX[index]=boxOffsetY[index]=boxOffsetZ[index]=0;
                            setSpriteState(index,0);
                            startAnimation(index,0);
                            rollSpeed[index]=0;
                            facing[index]=0;
                        }
                        break;
                    }
                }
                if(wallNormalY!=0||wallNormalX!=0||floorContactZ!=0) {
                    computeCorners(index,1);
                    // stop if any of the upper corners ends up inside a solid map cell
                    for(int vertex=4; vertex<8; ++vertex) {
                        int cellX=boxCorners[index][1][vertex*3]/30,
                         cellY=boxCorners[index][1][vertex*3+1]/30,
                         cellZ=(boxCorners[index][1][vertex*3+2]+boxSize[index]-1)/30;
                        // The lookup returns 0 outside the map and on layer 0, so those cells
                        // count as empty.
                        if((cellZ>0&&cellZ<=mapLayers&&cellX+cellY*mapWidth>=0&&cellX+cellY*mapWidth<mapWidth*mapHeight?groundMap[cellZ][cellX+cellY*mapWidth]:0)!=0) {
                            if(index==0&&roundActive) {
                                endRound();
                            }
                            boxOffsetX[index]=boxOffsetY[index]=boxOffsetZ[index]=0;
                            setSpriteState(index,0);
                            startAnimation(index,0);
                            rollSpeed[index]=0;
                            facing[index]=0;
                            break;
                        }
                    }
                }
                if(prevTileX!=tileX[index]||prevTileY!=tileY[index]||prevTileZ!=tileZ[index]) {
                    onTileReached(index);
                }
            }
        }
    }

    static boolean tryMoveVertical(int index,int offsetX,int offsetY) {
        // Needs alignment on X and a move along X. currentPlatform must be a valid block whenever offsetY
        // is nonzero.
        if(boxOffsetX[index]!=0&&posX[index]%boxSize[index]==0&&(offsetY==0||(blockDeltaY[currentPlatform[index]]>0&&offsetY>(posY[index]+blockDeltaY[currentPlatform[index]])%boxSize[index])||(blockDeltaY[currentPlatform[index]]<0&&offsetY<(posY[index]+blockDeltaY[currentPlatform[index]])%boxSize[index]))) {
            int newY=posY[index];
            if(offsetY!=0) {
                // Rounds Y to the nearest multiple of boxSize. With boxSize 30, posY 50 becomes 60
                // and posY 40 becomes 30.
                if(offsetY>boxSize[index]/2) {
                    newY+=boxSize[index]-offsetY;
                } else {
                    newY-=offsetY;
                }
            }
            // The slide succeeds only onto a nonzero map cell on the piece's layer. Success
            // detaches the piece from its block.
            if(tileZ[index]>0&&tileZ[index]<=mapLayers&&(tileZ[index]>0&&tileZ[index]<=mapLayers&&tileX[index]+boxOffsetX[index]/13+newY/30*mapWidth>=0&&tileX[index]+boxOffsetX[index]/13+newY/30*mapWidth<mapWidth*mapHeight?groundMap[tileZ[index]][tileX[index]+boxOffsetX[index]/13+newY/30*mapWidth]:0)>0) {
                posY[index]=newY;
                currentPlatform[index]=-1;
                tileY[index]=posY[index]/30;
                return true;
            }
        }
        return false;
    }

    static boolean tryMoveHorizontal(int index,int offsetX,int offsetY) {
        if(boxOffsetY[index]!=0&&posY[index]%boxSize[index]==0&&(offsetX==0||(blockDeltaX[currentPlatform[index]]>0&&offsetX>(posX[index]+blockDeltaX[currentPlatform[index]])%boxSize[index])||(blockDeltaX[currentPlatform[index]]<0&&offsetX<(posX[index]+blockDeltaX[currentPlatform[index]])%boxSize[index]))) {
            int newX=posX[index];
            if(offsetX!=0) {
                if(offsetX>boxSize[index]/2) {
                    newX+=boxSize[index]-offsetX;
                } else {
                    newX-=offsetX;
                }
            }
            if(tileZ[index]>0&&tileZ[index]<=mapLayers&&(tileZ[index]>0&&tileZ[index]<=mapLayers&&newX/30+(tileY[index]+boxOffsetY[index]/13)*mapWidth>=0&&newX/30+(tileY[index]+boxOffsetY[index]/13)*mapWidth<mapWidth*mapHeight?groundMap[tileZ[index]][newX/30+(tileY[index]+boxOffsetY[index]/13)*mapWidth]:0)>0) {
                posX[index]=newX;
                currentPlatform[index]=-1;
                tileX[index]=posX[index]/30;
                return true;
            }
        }
        return false;
    }

    static boolean tryClimb(int index) {
        short type=spriteAnim[index],
         frame=spriteAnimFrame[index];
        // Aligning onto ground is tried past the first quarter of the animation, or at any frame
        // while the block's blockDeltaZ is negative, and only on a whole layer. currentPlatform
        // must be valid when the first test fails.
        if((frame>animLengths[0][type]/4&&posZ[index]%30==0)||(frame>=0&&posZ[index]%30==0&&blockDeltaZ[currentPlatform[index]]<0)) {
            if(!isAreaFree(tileZ[index],posX[index]+boxOffsetX[index],posY[index]+boxOffsetY[index],boxSize[index]-1)) {
                int offsetX=posX[index]%boxSize[index],
                 offsetY=posY[index]%boxSize[index];
                // Y is tried before X.
                if(tryMoveVertical(index,offsetX,offsetY)) {
                    return true;
                }
                if(tryMoveHorizontal(index,offsetX,offsetY)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean followPlatform(int index) {
        // Java groups this into three alternatives: the piece sits on the block's origin while
        // blockDeltaZ is 0, its footprint leaves the block's span on X, or it leaves the span on Y.
        // Any of them means the block does not carry it.
        if(posX[index]==blockX[currentPlatform[index]]&&posY[index]==blockY[currentPlatform[index]]&&blockDeltaZ[currentPlatform[index]]==0||((blockDeltaX[currentPlatform[index]]<0||posX[index]<blockX[currentPlatform[index]]-blockDeltaX[currentPlatform[index]]||posX[index]+boxSize[index]>blockX[currentPlatform[index]]+30)&&(blockDeltaX[currentPlatform[index]]>0||posX[index]<blockX[currentPlatform[index]]||posX[index]+boxSize[index]>blockX[currentPlatform[index]]-blockDeltaX[currentPlatform[index]]+30))||(blockDeltaY[currentPlatform[index]]<0||posY[index]<blockY[currentPlatform[index]]-blockDeltaY[currentPlatform[index]]||posY[index]+boxSize[index]>blockY[currentPlatform[index]]+30)&&(blockDeltaY[currentPlatform[index]]>0||posY[index]<blockY[currentPlatform[index]]||posY[index]+boxSize[index]>blockY[currentPlatform[index]]-blockDeltaY[currentPlatform[index]]+30)) {
            return false;
        } else {
            // In state 1, with a move in progress and blockedAheadAbove or blockedAbove set, a move along an
            // axis the block also moves on is cancelled. Either way the piece leaves the block.
            if(spriteState[index]==1&&(boxOffsetX[index]!=0||boxOffsetY[index]!=0)&&(blockedAheadAbove[index]||blockedAbove[index])) {
                if((boxOffsetX[index]!=0&&blockDeltaX[currentPlatform[index]]!=0)||(boxOffsetY[index]!=0&&blockDeltaY[currentPlatform[index]]!=0)) {
                    setSpriteState(index,0);
                    startAnimation(index,0);
                    acceleration[index]=0;
                    rollSpeed[index]=0;
                    facing[index]=0;
                    boxOffsetY[index]=boxOffsetX[index]=0;
                }
                currentPlatform[index]=-1;
            } else {
                // blockX - blockDeltaX is taken as the block's previous position, so the piece
                // keeps its offset. A block going from 30 to 60 moves a piece at 40 to 70.
                int relX=posX[index]-(blockX[currentPlatform[index]]-blockDeltaX[currentPlatform[index]]),
                 relY=posY[index]-(blockY[currentPlatform[index]]-blockDeltaY[currentPlatform[index]]),
                 relZ=posZ[index]-(blockZ[currentPlatform[index]]-blockDeltaZ[currentPlatform[index]]);
                posX[index]=blockX[currentPlatform[index]]+relX;
                posY[index]=blockY[currentPlatform[index]]+relY;
                posZ[index]=blockZ[currentPlatform[index]]+relZ;
                tileX[index]=posX[index]/30;
                tileY[index]=posY[index]/30;
                tileZ[index]=posZ[index]/30;
            }
        }
        return true;
    }

    static boolean landOnPlatform(int index) {
        // Applies only when the piece is level with the block's top, now or before its vertical
        // move. Past this point it returns true even if no edge matched.
        if(posZ[index]!=blockZ[currentPlatform[index]]&&posZ[index]!=blockZ[currentPlatform[index]]-blockDeltaZ[currentPlatform[index]]) {
            return false;
        }
        if((boxOffsetX[index]>0&&posX[index]+boxOffsetX[index]+blockDeltaX[currentPlatform[index]]==blockX[currentPlatform[index]])||(boxOffsetX[index]<0&&posX[index]+blockDeltaX[currentPlatform[index]]==blockX[currentPlatform[index]]+30)) {
            if(spriteState[index]==1&&(boxOffsetX[index]!=0||boxOffsetY[index]!=0)&&(blockedAheadAbove[index]||blockedAbove[index])) {
                if((boxOffsetX[index]!=0&&blockDeltaX[currentPlatform[index]]!=0)||(boxOffsetY[index]!=0&&blockDeltaY[currentPlatform[index]]!=0)) {
                    setSpriteState(index,0);
                    startAnimation(index,0);
                    acceleration[index]=0;
                    rollSpeed[index]=0;
                    facing[index]=0;
                    boxOffsetX[index]=boxOffsetY[index]=0;
                }
                currentPlatform[index]=-1;
            } else {
                if(boxOffsetX[index]<0) {
                    // 30*4*1024 equals 30<<12, so this lands one tile past the block's fixed-point
                    // X. The + and - bind before >>.
                    posX[index]=(short) (blockFixedX[currentPlatform[index]]+30*4*1024>>12);
                } else {
                    posX[index]=(short) (blockFixedX[currentPlatform[index]]-(boxOffsetX[index]<<12)>>12);
                }
                int relY=0;
                // Only shrunk pieces (scaleWhole 3) keep their offset across the block. Full-size
                // pieces (scaleWhole 1) snap to the block's Y.
                if(scaleWhole[index]!=1) {
                    relY=posY[index]-(blockY[currentPlatform[index]]-blockDeltaY[currentPlatform[index]]);
                }
                posY[index]=(short) (blockFixedY[currentPlatform[index]]>>12)+relY;
                posZ[index]=(short) (blockFixedZ[currentPlatform[index]]>>12);
                tileX[index]=posX[index]/30;
                tileY[index]=posY[index]/30;
                tileZ[index]=posZ[index]/30;
            }
        } else if((boxOffsetY[index]>0&&posY[index]+boxOffsetY[index]+blockDeltaY[currentPlatform[index]]==blockY[currentPlatform[index]])||(boxOffsetY[index]<0&&posY[index]+blockDeltaY[currentPlatform[index]]==blockY[currentPlatform[index]]+30)) {
            if(spriteState[index]==1&&(boxOffsetX[index]!=0||boxOffsetY[index]!=0)&&(blockedAheadAbove[index]||blockedAbove[index])) {
                if((boxOffsetX[index]!=0&&blockDeltaX[currentPlatform[index]]!=0)||(boxOffsetY[index]!=0&&blockDeltaY[currentPlatform[index]]!=0)) {
                    setSpriteState(index,0);
                    startAnimation(index,0);
                    acceleration[index]=0;
                    rollSpeed[index]=0;
                    facing[index]=0;
                    boxOffsetX[index]=boxOffsetY[index]=0;
                }
                currentPlatform[index]=-1;
            } else {
                int relX=0;
                if(scaleWhole[index]!=1) {
                    relX=posX[index]-(blockX[currentPlatform[index]]-blockDeltaX[currentPlatform[index]]);
                }
                posX[index]=(short) (blockFixedX[currentPlatform[index]]>>12)+relX;
                if(boxOffsetY[index]<0) {
                    posY[index]=(short) (blockFixedY[currentPlatform[index]]+30*4*1024>>12);
                } else {
                    posY[index]=(short) (blockFixedY[currentPlatform[index]]-(boxOffsetY[index]<<12)>>12);
                }
                posZ[index]=(short) (blockFixedZ[currentPlatform[index]]>>12);
                tileX[index]=posX[index]/30;
                tileY[index]=posY[index]/30;
                tileZ[index]=posZ[index]/30;
            }
        }
        return true;
    }

    /**
     * Carries a sprite in the climbing state (2) along with the platform currentPlatform[index] it
     * touches, or detaches it when blockedAheadAbove is set or it is blocked as the platform sinks.
     */
    static void updatePlatformSprite(int index) {
        if (spriteState[index] == STATE_CLIMBING) {
            int blocked = 0;
            if (onSolid[index]) {
                blocked = 1;
            } else if (tileZ[index] > 0 && (posZ[index] + blockDeltaZ[currentPlatform[index]]) / 30 == 0 && !isAreaFree(tileZ[index], posX[index], posY[index], boxSize[index] - 1)) {
                blocked = 1;
            }
            // If the platform moves down (negative Z delta) while the sprite is blocked below, the
            // sprite is detached instead of carried.
            if (!blockedAheadAbove[index] && (blockDeltaZ[currentPlatform[index]] >= 0 || blocked == 0)) {
                // Compares against the platform's level before this frame's move (current minus
                // delta). A sprite whose top or base matched that level is moved to the new level.
                if (posZ[index] + boxSize[index] == blockZ[currentPlatform[index]] - 30 - blockDeltaZ[currentPlatform[index]]) {
                    isMoving[index] = true;
                    posZ[index] = blockZ[currentPlatform[index]] - 30 - boxSize[index];
                } else if (posZ[index] == blockZ[currentPlatform[index]] - 30 - blockDeltaZ[currentPlatform[index]]) {
                    isMoving[index] = true;
                    posZ[index] = blockZ[currentPlatform[index]] - 30;
                }
                if (facing[index] == 1 && facingSign[index] == 1) {
                    isMoving[index] = true;
                    // Full-size pieces (scaleWhole 1) snap to the block's coordinate. Shrunk pieces
                    // keep their offset along the platform's edge.
                    if (scaleWhole[index] != PIECE_ONEWAY_DEPTH) {
                        int offset = posX[index] - (blockX[currentPlatform[index]] - blockDeltaX[currentPlatform[index]]);
                        posX[index] = blockX[currentPlatform[index]] + offset;
                    } else {
                        posX[index] = blockX[currentPlatform[index]];
                    }
                    posY[index] = blockY[currentPlatform[index]] + 30;
                } else if (facing[index] == 1 && facingSign[index] == -1) {
                    isMoving[index] = true;
                    if (scaleWhole[index] != PIECE_ONEWAY_DEPTH) {
                        int offset = posX[index] - (blockX[currentPlatform[index]] - blockDeltaX[currentPlatform[index]]);
                        posX[index] = blockX[currentPlatform[index]] + offset;
                    } else {
                        posX[index] = blockX[currentPlatform[index]];
                    }
                    posY[index] = blockY[currentPlatform[index]] - boxSize[index];
                } else if (facing[index] == 2 && facingSign[index] == 1) {
                    isMoving[index] = true;
                    if (scaleWhole[index] != PIECE_ONEWAY_DEPTH) {
                        int offset = posY[index] - (blockY[currentPlatform[index]] - blockDeltaY[currentPlatform[index]]);
                        posY[index] = blockY[currentPlatform[index]] + offset;
                    } else {
                        posY[index] = blockY[currentPlatform[index]];
                    }
                    posX[index] = blockX[currentPlatform[index]] - boxSize[index];
                } else if (facing[index] == 2 && facingSign[index] == -1) {
                    isMoving[index] = true;
                    if (scaleWhole[index] != PIECE_ONEWAY_DEPTH) {
                        int offset = posY[index] - (blockY[currentPlatform[index]] - blockDeltaY[currentPlatform[index]]);
                        posY[index] = blockY[currentPlatform[index]] + offset;
                    } else {
                        posY[index] = blockY[currentPlatform[index]];
                    }
                    posX[index] = blockX[currentPlatform[index]] + 30;
                }
                // Tiles are 30 units. Java division truncates toward zero, so positions -29..29
                // all map to tile 0.
                tileX[index] = posX[index] / 30;
                tileY[index] = posY[index] / 30;
                tileZ[index] = posZ[index] / 30;
            } else {
                currentPlatform[index] = -1;
            }
        }
    }

    /**
     * Riding a platform that did not move returns early, which also skips the slot update at the
     * end.
     */
    static void updateSprite(int index) {
        if (currentPlatform[index] != -1 && blockDeltaX[currentPlatform[index]] == 0 && blockDeltaY[currentPlatform[index]] == 0 && blockDeltaZ[currentPlatform[index]] == 0) {
            return;
        }
        if (currentPlatform[index] != -1 && spriteState[index] != ENEMY_STATE_DEAD) {
            // Two checks run: the first uses the platform delta plus the sprite's box offset, the
            // second uses the raw delta. If either check fails, the sprite is detached.
            checkCollisions(index, posX[index], posY[index], posZ[index], blockDeltaX[currentPlatform[index]] + boxOffsetX[index], blockDeltaY[currentPlatform[index]] + boxOffsetY[index], blockDeltaZ[currentPlatform[index]] + boxOffsetZ[index]);
            if (moveFree[index]) {
                checkCollisions(index, posX[index], posY[index], posZ[index], blockDeltaX[currentPlatform[index]], blockDeltaY[currentPlatform[index]], blockDeltaZ[currentPlatform[index]]);
                if (moveFree[index]) {
                    int curTileX = tileX[index];
                    int curTileY = tileY[index];
                    int curTileZ = tileZ[index];
                    // A successful step onto ground ends the update, skipping the tile event and
                    // slot handling.
                    if (tryClimb(index)) {
                        return;
                    }
                    if (!followPlatform(index) && !landOnPlatform(index)) {
                        updatePlatformSprite(index);
                    }
                    // The tile event fires only when the sprite's cell changed during this update.
                    if (curTileX != tileX[index] || curTileY != tileY[index] || curTileZ != tileZ[index]) {
                        onTileReached(index);
                    }
                } else {
                    currentPlatform[index] = -1;
                }
            } else {
                currentPlatform[index] = -1;
            }
        }
        if (currentSlot[index] == -1) {
            assignSlot(index);
        } else {
            updateStandingSlot(index);
        }
    }

    /**
     * index is a platform index. Culling is relative to entry 0 of posX/posY, and at most 49 draw
     * slots are used.
     */
    static void queuePlatformDraw(int index) {
        if (gameOver || drawCount >= 49 || Math.abs(blockX[index] - posX[0]) > 196 || Math.abs(blockY[index] - posY[0]) > 240) {
            return;
        }
        int imageIndex = platformKind[index] == 0 ? 10 : 11;
        screenW[drawCount] = frameWidths[imageIndex][0];
        screenH[drawCount] = frameHeights[imageIndex][0];
        // Isometric projection of 30-unit cells: a platform at x = 60, y = 0, z = 30 lands at
        // screenX offsetX + 26 and screenY offsetY + layerStride + 16 - 16 + 1.
        screenX[drawCount] = (short) (13 * (blockX[index] - blockY[index]) / 30 + screenOffsetX);
        screenY[drawCount] = (short) (8 * (blockX[index] + blockY[index]) / 30 + screenOffsetY + layerStride - 16 * blockZ[index] / 30 + 1);
        // The effect entry is queued before the duplicate and visibility checks, so it is added
        // even when no draw entry follows.
        if (drawBatch < 50) {
            effectFlags[drawBatch] = 1;
            effectOffsetZ[drawBatch] = (short) index;
            drawBatch++;
        }
        // Skip if this platform was already queued for drawing just before
        if (drawCount > 0 && drawKind[drawCount - 1] == PIECE_ONEWAY_DEPTH && drawX[drawCount - 1] == blockX[index] && drawY[drawCount - 1] == blockY[index] && drawZ[drawCount - 1] == (short) (blockZ[index] - (platformKind[index] == 0 ? 15 : 30))) {
            return;
        }
        // isDrawEntryVisible takes no arguments, and screenX/screenY for slot drawCount are written
        // before it is called.
        if (!isDrawEntryVisible()) {
            return;
        }
        // blockOverlay is reset only when the platform moved since it was last queued.
        if (lastX[index] != blockX[index] || lastY[index] != blockY[index] || lastZ[index] != blockZ[index]) {
            blockOverlay[index] = 0;
        }
        lastX[index] = blockX[index];
        lastY[index] = blockY[index];
        lastZ[index] = blockZ[index];
        drawType[drawCount] = (short) (platformKind[index] == 0 ? 10 : 11);
        drawIndex[drawCount] = (short) index;
        if (stripCount[10] <= 0 || animLengths[10][0] <= 1) {
            drawFrame[drawCount] = 0;
        } else {
            drawFrame[drawCount] = blockAnimFrame[index];
        }
        drawOrder[drawCount] = drawCount;
        drawKind[drawCount] = PIECE_ONEWAY_DEPTH;
        drawX[drawCount] = blockX[index];
        drawY[drawCount] = blockY[index];
        // Kind 0 platforms are drawn 15 units tall and others 30. drawSizeZ holds that height
        // minus one.
        drawZ[drawCount] = (short) (blockZ[index] - (platformKind[index] == 0 ? 15 : 30));
        drawW[drawCount] = 30;
        drawH[drawCount] = 30;
        drawSizeZ[drawCount] = (short) ((platformKind[index] == 0 ? 15 : 30) - 1);

        drawCount++;
    }

    /**
     * Frame 0 is the idle frame, and a running platform cycles through frames 1..n-1 only. With n
     * = 4 the sequence is 1, 2, 3, 1. The timer gains 60 per call, and the frame advances once the
     * timer reaches that frame's delay. A negative frame, or a strip with fewer than two frames,
     * never animates.
     */
    static void advancePlatformAnimation(int index) {
        if (stripCount[10] > 0 && animLengths[10][0] > 1 && blockAnimFrame[index] >= 0) {
            if (blockAnimTimer[index] >= frameDelayTable[10][0][blockAnimFrame[index]]) {
                blockAnimFrame[index] = (byte) ((blockAnimFrame[index] + 1) % animLengths[10][0]);
                if (blockAnimFrame[index] == 0 && animLengths[10][0] > 1) {
                    blockAnimFrame[index] = 1;
                }
                blockAnimTimer[index] = 0;
            }
            blockAnimTimer[index] += 60;
        }
    }

    static void updatePlatforms() {

        // Go through every platform (backwards, from the last to the first)
        for (int index = blockCount - 1; index >= 0; index--) {

            byte mode = blockPoint[index]; // Index of the current point on the path

            // Deltas are cleared every frame, so a stopped or waiting platform reports zero
            // motion. updateSprite treats all-zero deltas as a rider that needs no update.
            blockDeltaX[index] = 0;
            blockDeltaY[index] = 0;
            blockDeltaZ[index] = 0;

            if (blockLegsLeft[index] != 0 && blockMotion[index] != 0) {
                if (blockWaitTimer[index] == 0) {
                    // Not waiting: move between two points
                    advancePlatformAnimation(index);
                    byte desiredMode;

                    // At the last point, a loop flag of 0 keeps desiredMode equal to mode, a
                    // zero-length leg. Otherwise flag - 1 is the index of the point to continue
                    // to.
                    if (mode == blockPointCount[index] - 1)  // At the last point
                    {
                        if (pathLoopFlag[index] == 0) {
                            desiredMode = mode;
                        } else {
                            desiredMode = (byte) (pathLoopFlag[index] - 1);
                        }
                    } else {
                        desiredMode = (byte) ((mode + 1) % blockPathX[index].length);
                    }

                    if (desiredMode != -1) {
                        // Tile coordinates converted to world coordinates in fixed point (<< 12)
                        int desiredX = blockPathX[index][desiredMode] * 30 << 12;
                        int desiredY = blockPathY[index][desiredMode] * 30 << 12;
                        int desiredZ = blockPathZ[index][desiredMode] * 30 << 12;
                        int curX = blockPathX[index][mode] * 30 << 12;
                        int curY = blockPathY[index][mode] * 30 << 12;
                        int curZ = blockPathZ[index][mode] * 30 << 12;
                        // blockLegSteps[k] is the step count of the leg that ends at point k, and
                        // blockStep is the current step, so the position is cur + step * (desired
                        // - cur) / steps in 12-bit fixed point. For example, tile 2 to tile 3 in 5
                        // steps at step 2 gives 245760 + 2 * 122880 / 5 = 294912, which is 72
                        // world units. A step count of 0 leaves the platform in place. The product
                        // is computed in int, so long legs with many steps can overflow.
                        if (blockLegSteps[index][desiredMode] != 0) {
                            // Linear interpolation between the current point and the next one
                            blockFixedX[index] = curX + blockStep[index] * (desiredX - curX) / blockLegSteps[index][desiredMode];
                            blockFixedY[index] = curY + blockStep[index] * (desiredY - curY) / blockLegSteps[index][desiredMode];
                            blockFixedZ[index] = curZ + blockStep[index] * (desiredZ - curZ) / blockLegSteps[index][desiredMode];
                            blockDeltaX[index] = blockX[index];
                            blockDeltaY[index] = blockY[index];
                            blockDeltaZ[index] = blockZ[index];
                            blockX[index] = (short) (blockFixedX[index] >> 12);
                            blockY[index] = (short) (blockFixedY[index] >> 12);
                            blockZ[index] = (short) (blockFixedZ[index] >> 12);
                            // Displacement during this frame
                            blockDeltaX[index] = (short) (blockX[index] - blockDeltaX[index]);
                            blockDeltaY[index] = (short) (blockY[index] - blockDeltaY[index]);
                            blockDeltaZ[index] = (short) (blockZ[index] - blockDeltaZ[index]);
                        }

                        if (blockDirection[index] == 1 && blockStep[index] < blockLegSteps[index][desiredMode]) {
                            blockStep[index]++;
                        } else if (blockDirection[index] == -1 && blockStep[index] > 0) {
                            blockStep[index]--;
                        }

                        if (blockDirection[index] == 1)  // Moving forward
                        {
                            // Exact equality is reliable here: at step == steps the division is
                            // exact and yields desired, and stepping back to 0 yields cur.
                            if (desiredX == blockFixedX[index] && desiredY == blockFixedY[index] && desiredZ == blockFixedZ[index]) {
                                // blockLegsLeft counts the legs still to run. A negative value, as
                                // set by the event handlers, is never decremented, so the platform
                                // keeps going until it reaches an end point.
                                if (blockLegsLeft[index] > 0) {
                                    blockLegsLeft[index]--;
                                }
                                blockPoint[index] = desiredMode;
                                blockAnimFrame[index] = 0;
                                // blockPointWaits holds the number of frames to wait at each point before
                                // moving on.
                                blockWaitTimer[index] = blockPointWaits[index][desiredMode];

                                // The platform stops at the last point when no legs remain or the
                                // path does not loop.
                                if (blockPoint[index] == blockPointCount[index] - 1 && (blockLegsLeft[index] == 0 || pathLoopFlag[index] == 0)) {
                                    blockMotion[index] = 0;
                                }
                                blockStep[index] = 1;
                            }
                        } else if (curX == blockFixedX[index] && curY == blockFixedY[index] && curZ == blockFixedZ[index]) {
                            // Moving backward and back at the previous point
                            if (blockLegsLeft[index] > 0) {
                                blockLegsLeft[index]--;
                            }
                            blockWaitTimer[index] = blockPointWaits[index][mode];
                            // When moving backward, the step counter restarts at the step count of
                            // the leg into the current point, which is that leg's far end, and
                            // then counts down to 0.
                            if (blockPoint[index] > 0) {
                                blockStep[index] = blockLegSteps[index][blockPoint[index]];
                            } else {
                                blockStep[index] = 1;
                            }

                            if (mode > 0) {
                                blockPoint[index] = (byte) (mode - 1);
                            } else {
                                blockMotion[index] = 0;
                            }

                            blockAnimFrame[index] = 0;
                        }
                    }
                } else {
                    // Waiting at a point
                    blockDeltaX[index] = 0;
                    blockDeltaY[index] = 0;
                    blockDeltaZ[index] = 0;
                    blockAnimFrame[index] = 0;

                    if (blockWaitTimer[index] > 0) {
                        blockWaitTimer[index]--;

                        // When the wait ends, the leg to resume is chosen from the direction and
                        // from whether the platform already sits on the next or current point.
                        if (blockWaitTimer[index] == 0) {
                            if (blockDirection[index] == 1) {
                                if (blockPoint[index] < blockPointCount[index] - 1 && blockFixedX[index] == blockPathX[index][blockPoint[index] + 1] * 30 << 12
                                        && blockFixedY[index] == blockPathY[index][blockPoint[index] + 1] * 30 << 12
                                        && blockFixedZ[index] == blockPathZ[index][blockPoint[index] + 1] * 30 << 12) {
                                    blockPoint[index]++;
                                    blockStep[index] = 1;
                                } else {
                                    blockStep[index] = 1;
                                }
                            } else if (blockFixedX[index] == blockPathX[index][blockPoint[index]] * 30 << 12 && blockFixedY[index] == blockPathY[index][blockPoint[index]] * 30 << 12
                                    && blockFixedZ[index] == blockPathZ[index][blockPoint[index]] * 30 << 12) {
                                if (blockPoint[index] > 0) {
                                    blockPoint[index]--;
                                    blockStep[index] = blockLegSteps[index][blockPoint[index] + 1];
                                } else {
                                    blockStep[index] = 1;
                                }
                            } else {
                                blockStep[index] = blockLegSteps[index][blockPoint[index] + 1];
                            }
                            if (stripCount[10] > 0 && animLengths[10][0] > 1) {
                                blockAnimFrame[index] = 1;
                            }
                            blockAnimTimer[index] = 0;
                        }
                    }
                }
            } else {
                blockAnimFrame[index] = 0;
            }
            // Every platform is queued for drawing, whether or not it moved this frame.
            queuePlatformDraw(index);
        }

    }

    static void updateCrumblingTiles() {

        for (int index = 0; index < crumbleCount; index++) {
            if (crumbleTriggered[index] == 1) {
                // crumbleTimer is a delay counter. Because of the post-decrement, a value of 3 starts
                // the fall on the fourth call, and the counter keeps decreasing afterwards.
                if (crumbleTimer[index]-- <= 0) {
                    if (crumbleZ[index] > -600) {
                        // This runs on the first falling tick only, while velocity is still 0. It
                        // clears the crumbling tile's own ground cell (tiles inside the map only),
                        // indexed as groundMap[layer][x + y * mapWidth] in tiles.
                        if (crumbleFallSpeed[index] == 0 && !crumbleOffMap[index]) {
                            groundMap[crumbleZ[index] / 30][crumbleX[index] / 30 + crumbleY[index] / 30 * mapWidth] = 0;
                        }
                        crumbleFallSpeed[index] += 3;                    // Gravity
                        // Velocity grows by 3 per tick, so after n ticks the drop is 3n(n+1)/2:
                        // 630 units after 20 ticks. Falling stops once Z is at or below -600.
                        crumbleZ[index] -= crumbleFallSpeed[index];
                    }
                }
            }
            if (!gameOver) {
                if (drawCount < 49) {
                    if (crumbleZ[index] > -600 && Math.abs(crumbleX[index] - posX[0]) <= 196 && Math.abs(crumbleY[index] - posY[0]) <= 240) {
                        screenW[drawCount] = frameWidths[14][0];
                        screenH[drawCount] = frameHeights[14][0];
                        // Isometric projection: X = (x - y) * 13, Y = (x + y) * 8 - z * 16
                        screenX[drawCount] = (short) (13 * (crumbleX[index] - crumbleY[index]) / 30 + screenOffsetX);
                        screenY[drawCount] = (short) (8 * (crumbleX[index] + crumbleY[index]) / 30 + screenOffsetY + layerStride - 16 * crumbleZ[index] / 30 + 1);
                        if (isDrawEntryVisible()) {
                            drawType[drawCount] = 14;

                            drawFrame[drawCount] = 0;
                            drawIndex[drawCount] = (short) index;
                            drawOrder[drawCount] = drawCount;
                            drawKind[drawCount] = 7;
                            drawX[drawCount] = (short) crumbleX[index];
                            drawY[drawCount] = (short) crumbleY[index];
                            drawZ[drawCount] = (short) (crumbleZ[index] - 2);
                            drawW[drawCount] = 30;
                            drawH[drawCount] = 30;
                            drawSizeZ[drawCount] = 2;
                            drawCount++;
                        }
                    }
                }
            }
        }
    }

    static void updateCoins() {
        if (gameOver) {
            return;
        }
        for (int index = 0; index < coinCount; index++) {
            if (coinActive[index]) {
                if (drawCount < 49) {
                    if (Math.abs(coinX[index] - posX[0]) <= 196 && Math.abs(coinY[index] - posY[0]) <= 240) {
                        short frame = frameIndexTable[7][0][coinFrame[index]];
                        screenW[drawCount] = frameWidths[7][frame];
                        screenH[drawCount] = frameHeights[7][frame];

                        screenX[drawCount] = (short) (-15 + offsetXTable[7][0][coinFrame[index]] + 13 * (coinX[index] - coinY[index]) / 30 + screenOffsetX);
                        screenY[drawCount] = (short) (-13 + offsetYTable[7][0][coinFrame[index]] + 8 * (coinX[index] + coinY[index]) / 30 + screenOffsetY + layerStride - coinZ[index] * 16 / 30 - 16);
                        if (drawBatch < 50) {
                            effectFlags[drawBatch] = 8;
                            effectOffsetZ[drawBatch] = (short) index;
                            drawBatch++;
                        }
                        if (isDrawEntryVisible()) {
                            drawType[drawCount] = 7;
                            drawIndex[drawCount] = (short) index;
                            drawFrame[drawCount] = frame;
                            drawOrder[drawCount] = drawCount;
                            drawKind[drawCount] = 8;
                            drawX[drawCount] = (short) coinX[index];
                            drawY[drawCount] = (short) coinY[index];
                            drawZ[drawCount] = (short) coinZ[index];
                            drawW[drawCount] = 20;
                            drawH[drawCount] = 20;
                            drawSizeZ[drawCount] = 20;

                            drawCount++;
                        }
                    }
                }
            }
            // The frame advances every call, even off-screen, so coins stay in step. The early
            // return on gameOver freezes them.
            coinFrame[index] = (coinFrame[index] + 1) % animLengths[7][0];
        }
    }

    /**
     * Culling limits are twice those used elsewhere because the entry covers a 3 by 3 tile
     * footprint of 90 units.
     */
    static void queueExitDraw() {
        if (Math.abs(exitTileX * 30 - posX[0]) > 392 || Math.abs(exitTileY * 30 - posY[0]) > 480) {
            return;
        }
        screenW[drawCount] = 26;
        screenH[drawCount] = 16;
        screenX[drawCount] = (short) ((exitTileX - exitTileY + baseX) * 13);
        // The -8 and +8 cancel. Layers are counted down from mapLayers.
        screenY[drawCount] = (short) (-8 + (exitTileX + exitTileY + baseY) * 8 + (mapLayers - exitLayer) * 16 + 8);
        if (isDrawEntryVisible()) {
            // exitFrame advances only when the entry is actually queued.
            drawFrame[drawCount] = (short) exitFrame++;
            drawOrder[drawCount] = drawCount;
            drawKind[drawCount] = 12;
            drawX[drawCount] = (short) ((exitTileX - 1) * 30);
            drawY[drawCount] = (short) ((exitTileY - 1) * 30);
            drawZ[drawCount] = (short) (exitLayer * 30);
            drawW[drawCount] = 90;
            drawH[drawCount] = 90;
            drawSizeZ[drawCount] = 1;
            drawCount++;
        }
    }

    static void updateResizeTiles() {
        for (int index = 0; index < itemCount; index++) {
            if (itemVisible[index] != 0) {
                if (!gameOver) {
                    if (drawCount < 49) {
                        short frame = frameIndexTable[12][0][itemAnimFrame[index]];
                        screenW[drawCount] = frameWidths[12][frame];
                        screenH[drawCount] = frameHeights[12][frame];
                        screenX[drawCount] = (short) (offsetXTable[12][0][itemAnimFrame[index]] + ((itemX[index] - itemY[index]) / 30 + baseX) * 13);
                        screenY[drawCount] = (short) (1 + offsetYTable[12][0][itemAnimFrame[index]] + ((itemX[index] + itemY[index]) / 30 + baseY) * 8 + mapLayers * 16 - itemZ[index] / 30 * 16);
                        if (isDrawEntryVisible()) {
                            drawType[drawCount] = 12;
                            drawIndex[drawCount] = (short) index;
                            drawFrame[drawCount] = frame;
                            drawOrder[drawCount] = drawCount;
                            drawKind[drawCount] = 11;
                            drawX[drawCount] = (short) itemX[index];
                            drawY[drawCount] = (short) itemY[index];
                            drawZ[drawCount] = (short) itemZ[index];
                            drawW[drawCount] = 30;
                            drawH[drawCount] = 30;
                            drawSizeZ[drawCount] = 1;
                            drawCount++;
                        }
                    }
                }

                // Advance the frame in the spin direction (forward or backward)
                if (itemAnimTimer[index] >= frameDelayTable[12][0][itemAnimFrame[index]]) {
                    if (itemGrows[index] == 0) {
                        itemAnimFrame[index] = (byte) ((itemAnimFrame[index] + 1) % animLengths[12][0]);
                    } else {
                        // Adding the frame count before the modulo keeps the result non-negative:
                        // frame 0 of 8 steps back to 7.
                        itemAnimFrame[index] = (byte) ((itemAnimFrame[index] - 1 + animLengths[12][0]) % animLengths[12][0]);
                    }
                    itemAnimTimer[index] = 0;
                }
                itemAnimTimer[index] += 60;
            }
        }
    }

    /**
     * Event kind 0 starts platform eventTarget[index] unless it is at its last point, and turns a
     * backward platform forward with blockLegsLeft -1 (no leg limit). Kind FRAME_EVENT raises
     * switchActive.
     */
    static void handleEventStart(int index) {
        if (eventKind[index] == 0) {
            short platform = eventTarget[index];
            // If the platform is not yet at its last point, let it run on
            if (blockPoint[platform] < blockPointCount[platform] - 1) {
                blockMotion[platform] = FRAME_EVENT;
            }
            // If it is moving backward, switch it to forward
            if (blockDirection[platform] == -1) {
                blockDirection[platform] = 1;
                blockLegsLeft[platform] = -1;
            }
        } else if (eventKind[index] == FRAME_EVENT) {
            switchActive = true;
        }
    }

    /**
     * This mirrors handleEventStart by sending the platform backward, or by clearing switchActive.
     */
    static void handleEventEnd(int index) {
        if (eventKind[index] == 0) {
            short platform = eventTarget[index];

            if (blockPoint[platform] > 0) {
                blockMotion[platform] = FRAME_EVENT;
            }
            if (blockDirection[platform] == 1) {
                blockDirection[platform] = -1;
                blockLegsLeft[platform] = -1;
            }
        } else if (eventKind[index] == FRAME_EVENT) {
            switchActive = false;
        }
    }

  /**
   * Applies one slot event to its target. Kind 0 drives a block, kind 2 flips switchActive (an
   * even number of kind-2 events cancels out), and kind 3 toggles a slot's pressed state.
   */
  static void processSlotEvent(int idx, int val) {
    if (eventKind[idx] == 0) {
      short sprite = eventTarget[idx];
      blockMotion[sprite] = 2;
      if (stripCount[10] > 0 && animLengths[10][0] > 1) {
        blockAnimFrame[sprite] = 1;
      } else {
        blockAnimFrame[sprite] = 0;
      }
      blockAnimTimer[sprite] = 0;
      // A blockLegsLeft value of -1 means no leg limit. A nonzero value replaces -1 and otherwise
      // accumulates with byte wraparound, and a zero value resets it to -1.
      if (eventValue[idx] != 0) {
        if (blockLegsLeft[eventTarget[idx]] == -1) {
          blockLegsLeft[eventTarget[idx]] = (byte) eventValue[idx];
        } else {
          blockLegsLeft[eventTarget[idx]] += eventValue[idx];
        }
      } else {
        blockLegsLeft[eventTarget[idx]] = -1;
      }
      // A block running backward (blockDirection -1) is turned forward, and its blockLegsLeft is
      // forced back to -1 even if a value was just applied.
      if (blockDirection[sprite] == -1) {
        blockDirection[sprite] = 1;
        blockLegsLeft[sprite] = -1;
      }
    } else if (eventKind[idx] == 2) {
      switchActive = !switchActive;
    } else if (eventKind[idx] == 3) {
      short sprite = eventTarget[idx];
      if (slotPressed[sprite]) {
        // A pressed slot is released only when slotPressLimit is 0 (no limit) or slotPressCount is
        // still below it. Each press below increments slotPressCount.
        if (slotPressLimit[sprite] == 0 || slotPressCount[sprite] < slotPressLimit[sprite]) {
          slotPressed[sprite] = false;
        }
      } else {
        if (!slotPressed[sprite]) {
          slotPressed[sprite] = true;
          slotPressCount[sprite]++;
        }
      }
    }
  }

  /**
   * spriteIdx is not read. Events fire only for slotModes 0 slots;
   * other modes keep their effect after the sprite leaves.
   */
  static void releaseSlot(int spriteIdx, int slot) {
    if (slotModes[slot] == 0) {
      int slotLeader;
      if (slotLeaders[slot] == -1) {
        slotLeader = slot;
      } else {
        slotLeader = slotLeaders[slot];
      }
      for (int ev = 0; ev < slotEventCounts[slotLeader]; ev++) handleEventEnd(slotEvents[slotLeader][ev]);
    }
  }

  /**
   * Finds the slot under the sprite, matching tile x/y (slot coordinates divided by 30) and raw z.
   * Returns false and releases the old slot when none matches.
   */
  static boolean assignSlot(int spriteIdx) {
    short oldSlot = currentSlot[spriteIdx];
    currentSlot[spriteIdx] = -1;
    for (short slot = 0; slot < slotCount; slot++) {
      // A sprite in state 2 with frame (animProgress >> 12) above 1 matches no slot at all.
      // Sprite 1 may use slots with nonzero slotModes only while lockedReplay.
      if ((spriteState[spriteIdx] == STATE_CLIMBING && animProgress[spriteIdx] >> 12 > 1)
          || slotPressed[slot]
          || tileX[spriteIdx] != slotX[slot] / 30
          || tileY[spriteIdx] != slotY[slot] / 30
          || posZ[spriteIdx] != slotZ[slot]
          || (spriteIdx == 1 && slotModes[slot] != 0 && !lockedReplay)) {
        continue;
      }
      // The slot is marked pressed before counting so it counts toward its own group. The press is
      // undone below unless slotModes is 2.
      slotPressed[slot] = true;
      slotPressCount[slot]++;
      currentSlot[spriteIdx] = slot;
      short slotLeader;
      if (slotLeaders[slot] == -1) {
        slotLeader = slot;
      } else {
        slotLeader = slotLeaders[slot];
      }
      // A group is the leader plus every slot whose slotLeaders names it. It needs slotExtraNeeded+1 pressed
      // members, e.g. 1 gives 2. A value of -1 or less makes it available at once.
      int needed = slotExtraNeeded[slotLeader] + 1;
      boolean available = false;
      if (needed > 0) {
        int count = 0;
        for (int k = 0; k < slotCount; k++) {
          if (k == slotLeader || slotLeaders[k] == slotLeader) {
            if (slotPressed[k]) {
              count++;
            } else if (k < slot && slotInOrder[slotLeader] == 1) {
              for (int m = 0; m < slotCount; m++) {
                if (m == slotLeader || slotLeaders[m] == slotLeader) {
                  slotPressed[m] = false;
                }
              }
              break;
            }
          }
          if (count == needed) {
            available = true;
            break;
          }
        }
      } else {
        available = true;
      }
      if (available) {
        for (int ev = 0; ev < slotEventCounts[slotLeader]; ev++) {
          // Events fire only when the sprite has moved onto a different slot, so standing still
          // does not repeat them.
          if (oldSlot != currentSlot[spriteIdx]) {
            processSlotEvent(slotEvents[slotLeader][ev], slotModes[slot]);
          }
        }
      }
      if (oldSlot != -1 && slot != oldSlot) {
        releaseSlot(spriteIdx, oldSlot);
      }
      if (slotModes[slot] != 2) {
        slotPressed[slot] = false;
      }
      return true;
    }
    currentSlot[spriteIdx] = -1;
    if (oldSlot != -1) {
      releaseSlot(spriteIdx, oldSlot);
    }
    return false;
  }

  /**
   * Sprite 1 never triggers zones. The zone spans ±zoneRangeX tiles in x and ±zoneRangeY
   * tiles in y around the zone tile, with an exact z match. For example, zoneX 90 with
   * zoneRangeX 1 covers tiles 2 to 4.
   */
  static void checkZoneEntry(int spriteIdx) {
    if (spriteIdx == 1) return;
    for (short zone = 0; zone < zoneCount; zone++) {
      int zx = zoneX[zone] / 30;
      int zy = zoneY[zone] / 30;
      boolean overlap = false;
      if (tileX[spriteIdx] >= zx - zoneRangeX[zone]
          && tileY[spriteIdx] >= zy - zoneRangeY[zone]
          && tileX[spriteIdx] <= zx + zoneRangeX[zone]
          && tileY[spriteIdx] <= zy + zoneRangeY[zone]
          && posZ[spriteIdx] == zoneZ[zone]) {
        overlap = true;
      }
      if (overlap && !zonePlayed[zone]) {
        activeZone = zone;
        startReplay(zoneSequenceIds[zone], zoneWaitBlocks[zone]);
        // A locked zone marks itself played, so it triggers once. Unlocked zones retrigger on
        // every entry.
        if (zoneLocked[zone]) {
          lockedReplay = true;
          zonePlayed[zone] = true;
        } else {
          lockedReplay = false;
        }
        return;
      }
    }
  }

  static void collectSlotSprites() {
    for (int i = 0; i < slotCount; i++) {
      // Kind-1 slots follow their referenced block's position every tick.
      if (slotKinds[i] == 1) {
        slotX[i] = blockX[slotBlocks[i]];
        slotY[i] = blockY[slotBlocks[i]];
        slotZ[i] = blockZ[slotBlocks[i]];
      }
      // slotVisibility 2 slots show only on 20% of ticks or, past slot 0, in a 3-tick window every i*50
      // ticks. The list is capped below 49 entries and culled to within 196/240 units of sprite 0.
      if (slotVisibility[i] != 0
          && ((slotVisibility[i] != 2
              || CGame.randomInt(100) < 20
              || i > 0 && (animTicks % (i * 50) == 0
              || animTicks % (i * 50) == 1
              || animTicks % (i * 50) == 2)))
          && !gameOver
          && drawCount < 49
          && Math.abs(slotX[i] - posX[0]) <= 196
          && Math.abs(slotY[i] - posY[0]) <= 240) {
        int dx = 6;
        int dy = 20;
        int frame = 0;
        if (slotPressed[i]) {
          frame = 1;
          dx = 6;
          dy = 21;
        }
        screenW[drawCount] = frameWidths[15 + frame][0];
        screenH[drawCount] = frameHeights[15 + frame][0];
        // Isometric projection of the world position onto the screen
        screenX[drawCount] = (short)
            (dx + ((slotX[i] - slotY[i] + baseX * 30) * 13) / 30);
        screenY[drawCount] = (short)
            (dy
                + ((slotX[i] + slotY[i] + baseY * 30) * 8) / 30
                + mapLayers * 16
                - (slotZ[i] * 16) / 30
                - 16);
        // Entries are written at drawCount first and kept only by the increment. A rejected entry
        // is overwritten by the next candidate.
        if (isDrawEntryVisible()) {
          drawType[drawCount] = (short) (15 + frame);
          drawIndex[drawCount] = (short) i;
          drawFrame[drawCount] = 0;
          drawOrder[drawCount] = drawCount;
          drawKind[drawCount] = 10;
          drawX[drawCount] = (short) slotX[i];
          drawY[drawCount] = (short) slotY[i];
          drawZ[drawCount] = (short) slotZ[i];
          drawW[drawCount] = 20;
          drawH[drawCount] = 20;
          drawSizeZ[drawCount] = (short) (slotPressed[i] ? 1 : 20);
          drawCount++;
        }
      }
    }
  }

  static void updateZoneTrigger() {
    // Playback restarts only while no fade is running and stops once sprite 0's frame
    // (animProgress >> 12) exceeds 3.
    if (lockedReplay) return;
    if (activeZone == -1) return;
    if (animProgress[0] >> 12 > 3) {
      if (replaying) stopReplay();
    } else if (!replaying && fadeTimer == 0) {
      startReplay(zoneSequenceIds[activeZone], zoneWaitBlocks[activeZone]);
    }
  }

  /**
   * Action 1 starts the slot's events when the sprite stands on it in state 0 or 1 at frame
   * (animProgress >> 12) 1 or below. Action 2 ends them when the sprite leaves the tile, or is in
   * states 0–2 above frame 3. Otherwise nothing fires.
   */
  static void updateStandingSlot(int spriteIdx) {
    if (currentSlot[spriteIdx] != -1 && slotModes[currentSlot[spriteIdx]] == 0) {
      short slotLeader;
      if (slotLeaders[currentSlot[spriteIdx]] == -1) {
        slotLeader = currentSlot[spriteIdx];
      } else {
        slotLeader = slotLeaders[currentSlot[spriteIdx]];
      }
      int action = 0;
      if (tileX[spriteIdx] == slotX[currentSlot[spriteIdx]] / 30
          && tileY[spriteIdx] == slotY[currentSlot[spriteIdx]] / 30
          && posZ[spriteIdx] == slotZ[currentSlot[spriteIdx]]) {
        if ((spriteState[spriteIdx] != 1 && spriteState[spriteIdx] != 0)
            || (animProgress[spriteIdx] >> 12 > 1)) {
          if ((spriteState[spriteIdx] == STATE_CLIMBING || spriteState[spriteIdx] == 1
                  || spriteState[spriteIdx] == 0)
              && (animProgress[spriteIdx] >> 12 > 3)) {
            action = 2;
          }
        } else {
          action = 1;
        }
      } else {
        action = 2;
      }
      for (int ev = 0; ev < slotEventCounts[slotLeader]; ev++) {
        if (action == 1) {
          handleEventStart(slotEvents[slotLeader][ev]);
        } else if (action == 2) {
          handleEventEnd(slotEvents[slotLeader][ev]);
        }
      }
    }
  }

  static void collectZoneSprites() {
    for (int i = 0; i < zoneCount; i++) {
      if (!zoneLocked[i]
          && !gameOver
          && drawCount < 49
      ) {
        int dx = 8;
        int dy = 21;
        screenW[drawCount] = frameWidths[22][0];
        screenH[drawCount] = frameHeights[22][0];
        screenX[drawCount] = (short)
            (dx + ((zoneX[i] - zoneY[i] + baseX * 30) * 13) / 30);
        screenY[drawCount] = (short)
            (dy
                + ((zoneX[i] + zoneY[i] + baseY * 30) * 8) / 30
                + mapLayers * 16
                - (zoneZ[i] * 16) / 30
                - 16);
        if (isDrawEntryVisible()) {
          // Holds frame 0 for the first three half-rate steps of each cycle. For example,
          // animLengths 4 gives 0,0,0,1,2,3.
          int frame =
              (animTicks / 2)
                      % (animLengths[22][0] + 2)
                  - 2;
          if (frame < 0) frame = 0;
          drawType[drawCount] = 22;
          drawIndex[drawCount] = (short) i;
          drawFrame[drawCount] = (short) frame;
          drawOrder[drawCount] = drawCount;
          drawKind[drawCount] = 13;
          drawX[drawCount] = (short) zoneX[i];
          drawY[drawCount] = (short) zoneY[i];
          drawZ[drawCount] = (short) zoneZ[i];
          drawW[drawCount] = 20;
          drawH[drawCount] = 20;
          drawSizeZ[drawCount] = 20;
          drawCount++;
        }
      }
    }
  }

  /**
   * currentSequence holds (tick, key index, value) triples, and 32000 marks the end. While
   * replayWaitBlock is set, the cursor waits until that block rests at its first point.
   */
  static void updateEventQueue() {
    if (replaying) {
      if (eventDelay == 0) {
        if (replayWaitBlock != -1) {
          if (replayWaitBlock != -1
              && blockStep[replayWaitBlock] == 1
              && blockPoint[replayWaitBlock] == 0
              && blockWaitTimer[replayWaitBlock] == blockPointWaits[replayWaitBlock][0]) {
            replayWaitBlock = -1;
          }
        } else {
          if (nextSequenceEntry <= sequenceLength
              && currentSequence[nextSequenceEntry * 3] == sequenceTick
              && currentSequence[nextSequenceEntry * 3] != 32000) {
            // controlledSprite is 1 only for the duration of a replayed input.
            controlledSprite = 1;
            processInput(
                indexToKey(currentSequence[nextSequenceEntry * 3 + 1]),
                currentSequence[nextSequenceEntry * 3 + 2]);
            controlledSprite = 0;
            nextSequenceEntry++;
          }
          sequenceTick++;
          // Playback stops once sequenceTick reaches sequenceEndTick, even if triples remain.
          if (sequenceTick >= sequenceEndTick) stopReplay();
        }
      } else {
        eventDelay--;
      }
    } else if (fadeTimer > 0) {
      fadeTimer--;
    }
  }

  static void updateSprites() {
    // Sprite 1 updates before sprite 0. It is skipped entirely when nothing is playing and no fade
    // is counting down. updateEntity runs even while falling through.
    for (int i = 1; i >= 0; i--) {
      if (i == 1 && !replaying && fadeTimer == 0) continue;
      if (!fallingThrough[i]) {
        computeCorners(i, 0);
        updateSprite(i);
        checkGemPickup(i);
        checkPlatformCollisions(i);
        updateStandingSlot(i);
      }
      updateEntity(i);
    }
  }

  static void tick() {
    if (CGame.state == 3) {
      if (pauseAfterLoad) {
        changeState(6);
        pauseAfterLoad = false;
        return;
      }
      // stillTicks counts ticks with no roll speed or box offset and restarts from 0 on any
      // movement.
      stillTicks++;
      if (rollSpeed[0] != 0
          || boxOffsetX[0] != 0
          || boxOffsetY[0] != 0
          || boxOffsetZ[0] != 0) {
        stillTicks = 0;
      }
      // fallCount rises once per drop below layer 0, not once per tick. Falling past z -600
      // restores the last checkpoint before any update.
      if (!fellBelowMap && tileZ[0] < 0) {
        fellBelowMap = true;
        fallCount++;
      } else if (tileZ[0] >= 0) {
        fellBelowMap = false;
      }
      if (fellBelowMap && posZ[0] < -600) {
        restoreCheckpoint();
        return;
      }
      updateEventQueue();
      totalTime++;
      // The draw list is rebuilt every tick, and the collect calls below set its insertion order
      // (drawOrder).
      drawCount = 0;
      drawBatch = 0;
      updatePlatforms();
      updateCrumblingTiles();
      collectSlotSprites();
      collectZoneSprites();
      updateCoins();
      updateResizeTiles();
      queueExitDraw();
      updateZoneTrigger();
      updateSprites();
      updateCamera();
    } else {
      updateByGameState();
    }
  }

  static void updateByGameState() {
    switch (CGame.state) {
      case 17:
        startLevel(nextLevel, true);
        changeState(3);
        break;
      case 12:
        // Waits 5 ticks before scrolling. creditsSpeed*3>>12 gives 3 for a speed of 4096.
        if (creditsDelay < 5) {
          creditsDelay++;
        } else if (creditsRolling) {
          if (!creditsDone) {
            creditsScroll += creditsSpeed;
            cameraY -= creditsSpeed * 3 >> 12;
          } else {
            cameraY -= creditsSpeed * 3 >> 12;
          }
        }
        break;
      case 6:
        if (redrawPlayFrame) {
          // Briefly switches to state 3 so the synchronous repaint draws a play frame, then
          // returns to 6. The repaint must finish before the state is restored.
          CGame.state = 3;
          instance.repaint();
          instance.serviceRepaints();
          CGame.state = 6;
          redrawPlayFrame = false;
        }
        break;
      default:
        break;
    }
  }

  static void allocateSpriteArrays() {
    tileX = new int[2];
    tileY = new int[2];
    tileZ = new int[2];
    posX = new int[2];
    posY = new int[2];
    posZ = new int[2];
    prevLayer = new int[2];
    boxOffsetX = new int[2];
    boxOffsetY = new int[2];
    boxOffsetZ = new int[2];
    boxSize = new int[2];
    scaleFixed = new int[2];
    scaleWhole = new int[2];
    spriteDir = new int[2];
    needsSnap = new boolean[2];
    fallingThrough = new boolean[2];
    currentPlatform = new int[2];
    spriteCooldown = new int[2];
    // Every per-sprite array has two entries, for sprites 0 and 1. boxCorners holds 2×24 ints per
    // sprite.
    boxCorners = new int[2][][];
    for (int i = 0; i < boxCorners.length; i++) {
      boxCorners[i] = new int[2][];
      for (int j = 0; j < 2; j++) {
        boxCorners[i][j] = new int[24];
      }
    }
    blockedAbove = new boolean[2];
    blockedAheadAbove = new boolean[2];
    blockedBehindAbove = new boolean[2];
    moveFree = new boolean[2];
    moveBlocked = new boolean[2];
    blockedByPlatform = new boolean[2];
    touching = new boolean[2];
    behindFree = new boolean[2];
    onSolid = new boolean[2];
    hitPlatform = new boolean[2];
    isMoving = new boolean[2];
    isOnLadder = new boolean[2];
    aheadOffMap = new boolean[2];
    behindOffMap = new boolean[2];
    currentSlot = new short[2];
    spriteTouched = new boolean[2];
    animProgress = new int[2];
    rollSpeed = new int[2];
    acceleration = new int[2];
    spriteJumpTimer = new int[2];
    spriteAttackTimer = new int[2];
    startAcceleration = new int[2];
    stepsSinceGem = new int[2];
    moveCount = new int[2];
    moveAxis = new int[2];
    moveSign = new int[2];
    facing = new int[2];
    facingSign = new int[2];
    spriteState = new int[2];
    prevSpriteState = new int[2];
    fallStartZ = new int[2];
    spriteAnim = new short[2];
    prevTileIds = new short[2];
    spriteAnimFrame = new short[2];
    frameOffsetX = new int[2];
    frameOffsetY = new int[2];
    for (int i = 0; i < 2; i++) {
      spriteAnim[i] = 0;
      spriteAnimFrame[i] = 0;
    }
  }

  /**
   * Shows frame `frame` of animation `anim` of the cube image bank on sprite `unit`.
   */
  static void setAnimation(int unit, int anim, int frame) {
    spriteAnim[unit] = (short) anim;
    spriteAnimFrame[unit] = (short) frame;
    setAnimFrame(unit, frame);
  }

  static void startAnimation(int unit, int anim) {
    setAnimation(unit, anim, 0);
  }

  /**
   * What start-up sets up once: the two sprites and the wrap-around buffer of background tiles,
   * one tile wider and taller than the screen on each side.
   */
  static void initGame() {
    allocateSpriteArrays();
    tilesAcross = instance.getWidth() / 13 + 2;
    tilesDown = instance.getHeight() / 8 + 2;
    bufW = tilesAcross * 13;
    bufH = tilesDown * 8;
    backBuffer = Image.createImage(bufW, bufH);
    backGraphics = backBuffer.getGraphics();
  }

  static void setSpriteState(int spriteIdx, int state) {
    // State 0 is never saved as the previous state, so prevSpriteState keeps the last nonzero one.
    if (spriteState[spriteIdx] != 0) {
      prevSpriteState[spriteIdx] = spriteState[spriteIdx];
    }
    spriteState[spriteIdx] = state;
  }

  static void initSprite(int spriteIdx, int cellX, int cellY, int cellZ) {
    startAnimation(spriteIdx, 0);
    setAnimation(spriteIdx, 0, 0);
    if (spriteIdx != 1) {
      cameraX = 0;
      cameraY = 0;
    }
    boxOffsetX[spriteIdx] = 0;
    boxOffsetY[spriteIdx] = 0;
    boxOffsetZ[spriteIdx] = 0;
    prevLayer[spriteIdx] = 0;
    prevSpriteState[spriteIdx] = 3;
    spriteState[spriteIdx] = 3;
    scaleFixed[spriteIdx] = 4096;
    boxSize[spriteIdx] = 30;
    scaleWhole[spriteIdx] = 1;
    tileX[spriteIdx] = cellX;
    tileY[spriteIdx] = cellY;
    prevLayer[spriteIdx] = cellZ;
    tileZ[spriteIdx] = cellZ;
    // World position is the tile times 30, the same unit the slot and zone tile tests divide by.
    posX[spriteIdx] = tileX[spriteIdx] * 30;
    posY[spriteIdx] = tileY[spriteIdx] * 30;
    posZ[spriteIdx] = tileZ[spriteIdx] * 30;
    needsSnap[spriteIdx] = false;
    fallingThrough[spriteIdx] = false;
    if (spriteIdx != 1) {
      focusCameraOnCell(tileX[spriteIdx], tileY[spriteIdx], tileZ[spriteIdx], false);
    }
    startAcceleration[spriteIdx] = 4505;
    acceleration[spriteIdx] = 0;
    rollGravity = 2457;
    spriteTouched[spriteIdx] = false;
    moveAxis[spriteIdx] = 0;
    facing[spriteIdx] = 0;
    moveSign[spriteIdx] = 0;
    facingSign[spriteIdx] = 0;
    rollSpeed[spriteIdx] = 0;
    animProgress[spriteIdx] = 0;
    stepsSinceGem[spriteIdx] = 22;
    moveCount[spriteIdx] = 0;
    currentPlatform[spriteIdx] = -1;
    currentSlot[spriteIdx] = -1;
    spriteCooldown[spriteIdx] = 0;
    stillTicks = 0;
    // Camera, playback and pickup-effect state are reset only for sprite 0, so respawning sprite
    // 1 leaves them intact.
    if (spriteIdx != 1) {
      if (replaying) stopReplay();
      activeZone = -1;
      pickupFlashFrame = -1;
      pickupEffectTime = 0;
      roundActive = false;
      levelComplete = false;
      fellBelowMap = false;
      fastForward = false;
      levelEndTimer = 0;
    }
  }

  /**
   * Does nothing unless flush is true. It repaints synchronously, advances animTicks and sleeps 10
   * ms, and any exception, including interruption, is ignored.
   */
  static void showLoadProgress(int value, boolean flush) {
    if (!flush) return;
    try {
      loadingProgress = value;
      instance.repaint();
      instance.serviceRepaints();
      animTicks++;
      Thread.sleep(10L);
    } catch (Exception e) {
    }
  }

    /** Reads a level file and sets up the map, blocks, slots, zones, items and draw buffers. */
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
        // showLoadProgress receives progress steps that rise from 0, set in startLevel, to 100 after
        // loading.
        showLoadProgress(2, withProgress);
        baseX = CGame.readShort(stream);
        baseY = CGame.readShort(stream);
        // Both products are cast to short. For example, baseX 4 gives 52 and baseY 4 gives 32.
        screenOffsetX = (short) (baseX * 13);
        screenOffsetY = (short) (baseY * 8);
        // For example, mapLayers 3 gives 48.
        layerStride = (short) (mapLayers * 16);
        showLoadProgress(4, withProgress);
        // Rounds up to whole bytes, one bit per grid cell, so a 10 by 5 grid needs (50 + 7) / 8 =
        // 7 bytes.
        visibilityBits = new byte[(gridWidth * gridHeight + 7) / 8];
        CGame.readFully(visibilityBits, stream);
        showLoadProgress(5, withProgress);
        tileKinds = new byte[gridWidth * gridHeight][];
        tileCells = new byte[gridWidth * gridHeight][];
        tileMapX = new byte[gridWidth * gridHeight][];
        tileMapY = new byte[gridWidth * gridHeight][];
        tileLayers = new byte[gridWidth * gridHeight][];
        showLoadProgress(8, withProgress);
        int cell;
        for (int idx = 0; idx < gridWidth * gridHeight; idx++) {
            cell = idx;
            // Bits are read most significant first. Cell 10 sits in byte 1 at shift 8 - 3 = 5, the
            // third bit from the top. Only cells whose bit is 1 get tile arrays; the rest stay
            // null.
            if ((visibilityBits[idx / 8] >> 8 - (idx % 8 + 1) & 1) == 1) {
                tileKinds[cell] = new byte[tileSize * tileSize];
                tileCells[cell] = new byte[tileSize * tileSize];
                // tileMapX and tileMapY hold two entries per tile cell, so the loop below clears
                // both index n and index n + tileSize * tileSize in them.
                tileMapX[cell] = new byte[tileSize * tileSize * 2];
                tileMapY[cell] = new byte[tileSize * tileSize * 2];
                tileLayers[cell] = new byte[tileSize * tileSize];
                int n = 0;
                while (n < tileCells[cell].length) {
                    tileKinds[cell][n] = 0;
                    tileCells[cell][n] = 0;
                    tileMapX[cell][n] = 0;
                    tileMapX[cell][n + tileCells[cell].length] = 0;
                    tileMapY[cell][n] = 0;
                    tileMapY[cell][n + tileCells[cell].length] = 0;
                    tileLayers[cell][n] = 0;
                    n += 1;
                }
            }
        }
        showLoadProgress(11, withProgress);
        // One slot more than mapLayers, so layers are indexed from 1. Slot 0 stays null, and a
        // layer value of 0 from the file fails when used as an index here.
        groundMap = new byte[mapLayers + 1][];
        showLoadProgress(15, withProgress);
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
        showLoadProgress(18, withProgress);
        // Runs after the bit layers are filled and before the markers 11, 8, 5 and 6 are written,
        // so it sees only cells of 0 and 1.
        buildTiles();
        showLoadProgress(20, withProgress);
        startTileX = CGame.readShort(stream);
        startTileY = CGame.readShort(stream);
        startLayer = CGame.readShort(stream);
        // A negative value is followed by one more short and a byte, read only to keep the stream
        // position.
        if (CGame.readShort(stream) < 0) {
            CGame.readShort(stream);
            CGame.readByte(stream);
        }
        exitTileX = CGame.readShort(stream);
        exitTileY = CGame.readShort(stream);
        exitLayer = CGame.readShort(stream);
        // Marks the exit with 11 over the bit read for that cell. exitLayer must lie in
        // 1..mapLayers, since slot 0 is null.
        groundMap[exitLayer][exitTileX + exitTileY * mapWidth] = 11;
        exitFrame = 0;
        waitTimer = 0;
        moveSpeed = 1;
        isMoving2 = false;
        blockCount = CGame.readShort(stream);
        blockStep = new short[blockCount];
        pathLoopFlag = new byte[blockCount];
        blockAnimFrame = new byte[blockCount];
        blockMotion = new byte[blockCount];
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
        blockDeltaX = new short[blockCount];
        blockDeltaY = new short[blockCount];
        blockDeltaZ = new short[blockCount];
        blockDirection = new byte[blockCount];
        blockPathX = new short[blockCount][];
        blockPathY = new short[blockCount][];
        blockPathZ = new short[blockCount][];
        blockPointCount = new byte[blockCount];
        blockLegsLeft = new byte[blockCount];
        blockPoint = new byte[blockCount];
        blockAnimTimer = new short[blockCount];
        blockWaitTimer = new short[blockCount];
        blockPointWaits = new short[blockCount][];
        blockLegSteps = new short[blockCount][];
        blockOverlay = new byte[blockCount];
        for (int idx = 0; idx < blockCount; idx++) {
            blockAnimTimer[idx] = 0;
            // Every block starts at point 0 and step 1, moving forward with no leg limit.
            blockStep[idx] = 1;
            blockAnimFrame[idx] = 0;
            blockMotion[idx] = (byte) CGame.readByte(stream);
            pathLoopFlag[idx] = (byte) CGame.readByte(stream);
            CGame.readShort(stream);
            platformKind[idx] = (byte) CGame.readByte(stream);
            blockPoint[idx] = 0;
            blockPointCount[idx] = (byte) CGame.readByte(stream);
            blockDirection[idx] = 1;
            blockLegsLeft[idx] = -1;
            blockPathX[idx] = new short[blockPointCount[idx]];
            blockPathY[idx] = new short[blockPointCount[idx]];
            blockPathZ[idx] = new short[blockPointCount[idx]];
            blockPointWaits[idx] = new short[blockPointCount[idx]];
            blockLegSteps[idx] = new short[blockPointCount[idx]];
            for (int j = 0; j < blockPointCount[idx]; j++) {
                blockPathX[idx][j] = CGame.readShort(stream);
                blockPathY[idx][j] = CGame.readShort(stream);
                blockPathZ[idx][j] = CGame.readShort(stream);
                blockLegSteps[idx][j] = CGame.readShort(stream);
                blockPointWaits[idx][j] = CGame.readShort(stream);
            }
            // Every block needs at least one point because point 0 is read here. A count of 0
            // throws here, and a negative byte count already fails when the arrays above are
            // created.
            blockWaitTimer[idx] = blockPointWaits[idx][blockPoint[idx]];
            // 20.12 fixed-point positions, 30 units per tile
            blockFixedX[idx] = blockPathX[idx][blockPoint[idx]] * 30 << 12;
            blockFixedY[idx] = blockPathY[idx][blockPoint[idx]] * 30 << 12;
            blockFixedZ[idx] = blockPathZ[idx][blockPoint[idx]] * 30 << 12;
            blockX[idx] = (short) (blockFixedX[idx] >> 12);
            blockY[idx] = (short) (blockFixedY[idx] >> 12);
            blockZ[idx] = (short) (blockFixedZ[idx] >> 12);
            // The previous position starts at -1, which no non-negative position equals.
            lastX[idx] = -1;
            lastY[idx] = -1;
            lastZ[idx] = -1;
            blockOverlay[idx] = 0;
        }
        showLoadProgress(25, withProgress);
        // Only the count is read and logged.
        if (CGame.readShort(stream) > 0) {
            System.out.println("bumpers!!!!!!!!!!!!!!!");
        }
        showLoadProgress(30, withProgress);
        crumbleCount = CGame.readShort(stream);
        crumbleX = new int[crumbleCount];
        crumbleY = new int[crumbleCount];
        crumbleZ = new int[crumbleCount];
        crumbleFallSpeed = new int[crumbleCount];
        crumbleDelay = new int[crumbleCount];
        crumbleTimer = new int[crumbleCount];
        crumbleTriggered = new int[crumbleCount];
        crumbleOffMap = new boolean[crumbleCount];
        offMapCrumbleCount = 0;
        for (int idx = 0; idx < crumbleCount; idx++) {
            crumbleX[idx] = CGame.readShort(stream) * 30;
            crumbleY[idx] = CGame.readShort(stream) * 30;
            crumbleZ[idx] = CGame.readShort(stream) * 30;
            crumbleDelay[idx] = CGame.readShort(stream);
            crumbleTimer[idx] = crumbleDelay[idx];
            crumbleFallSpeed[idx] = 0;
            crumbleTriggered[idx] = 0;
            // An entry inside the map is marked 8 in groundMap. Its layer must be above 0 because
            // layer 0 is null. An entry outside the map is flagged in crumbleOffMap and counted in
            // offMapCrumbleCount.
            if (crumbleX[idx] / 30 >= 0 && crumbleX[idx] / 30 < mapWidth && crumbleY[idx] / 30 >= 0 && crumbleY[idx] / 30 < mapHeight && crumbleZ[idx] / 30 > 0 && crumbleZ[idx] / 30 <= mapLayers) {
                crumbleOffMap[idx] = false;
            } else {
                crumbleOffMap[idx] = true;
                offMapCrumbleCount++;
            }
        }
        // Holds the indices of off-map entries in their original order; crumbleOffMap {false,
        // true, false, true} gives {1, 3}.
        offMapCrumbles = new int[offMapCrumbleCount];
        int bulletIndex = 0;
        for (int j = 0; j < crumbleCount; j++) {
            if (crumbleOffMap[j]) {
                offMapCrumbles[bulletIndex++] = j;
            } else {
                groundMap[crumbleZ[j] / 30][crumbleX[j] / 30 + crumbleY[j] / 30 * mapWidth] = 8;
            }
        }
        showLoadProgress(35, withProgress);
        checkpointCount = CGame.readShort(stream);
        checkpointX = new short[checkpointCount];
        checkpointY = new short[checkpointCount];
        checkpointZ = new short[checkpointCount];
        checkpointSpawnZ = new short[checkpointCount];
        checkpointRangeX = new byte[checkpointCount];
        checkpointRangeY = new byte[checkpointCount];
        for (int j = 0; j < checkpointCount; j++) {
            // Products are cast to short, so only file values up to 1092 keep their value: 1092 *
            // 30 = 32760.
            checkpointX[j] = (short) (CGame.readShort(stream) * 30);
            checkpointY[j] = (short) (CGame.readShort(stream) * 30);
            checkpointZ[j] = (short) (CGame.readShort(stream) * 30);
            checkpointSpawnZ[j] = (short) (CGame.readShort(stream) * 30);
            checkpointRangeX[j] = (byte) CGame.readByte(stream);
            checkpointRangeY[j] = (byte) CGame.readByte(stream);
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
        showLoadProgress(37, withProgress);
        coinCount = CGame.readShort(stream);
        coinX = new int[coinCount];
        coinY = new int[coinCount];
        coinZ = new int[coinCount];
        menuFlags = new byte[coinCount];
        coinFrame = new int[coinCount];
        coinActive = new boolean[coinCount];
        coinOverlay = new byte[coinCount];
        for (int j = 0; j < coinCount; j++) {
            coinFrame[j] = 0;
            coinX[j] = CGame.readShort(stream) * 30;
            coinY[j] = CGame.readShort(stream) * 30;
            coinZ[j] = CGame.readShort(stream) * 30;
            menuFlags[j] = (byte) CGame.readByte(stream);
            coinActive[j] = true;
            coinOverlay[j] = 0;
        }
        showLoadProgress(40, withProgress);
        // A single short is read here only to move past it.
        CGame.readShort(stream);
        showLoadProgress(43, withProgress);
        eventCount = CGame.readShort(stream);
        eventKind = new byte[eventCount];
        eventTarget = new short[eventCount];
        eventValue = new short[eventCount];
        for (int j = 0; j < eventCount; j++) {
            eventKind[j] = (byte) CGame.readByte(stream);
            eventTarget[j] = CGame.readShort(stream);
            eventValue[j] = CGame.readShort(stream);
        }
        showLoadProgress(45, withProgress);
        slotCount = CGame.readShort(stream);
        slotX = new int[slotCount];
        slotY = new int[slotCount];
        slotZ = new int[slotCount];
        slotVisibility = new byte[slotCount];
        slotPressLimit = new byte[slotCount];
        slotPressCount = new byte[slotCount];
        slotModes = new byte[slotCount];
        slotKinds = new byte[slotCount];
        slotBlocks = new short[slotCount];
        slotLeaders = new short[slotCount];
        slotInOrder = new byte[slotCount];
        slotExtraNeeded = new byte[slotCount];
        slotPressed = new boolean[slotCount];
        slotEventCounts = new short[slotCount];
        slotEvents = new short[slotCount][];
        slotOverlay = new byte[slotCount];
        for (int j = 0; j < slotCount; j++) {
            slotPressed[j] = false;
            slotPressCount[j] = 0;
            slotVisibility[j] = (byte) CGame.readByte(stream);
            slotPressLimit[j] = (byte) CGame.readByte(stream);
            slotModes[j] = (byte) CGame.readByte(stream);
            slotLeaders[j] = CGame.readShort(stream);
            slotInOrder[j] = (byte) CGame.readByte(stream);
            slotExtraNeeded[j] = (byte) CGame.readByte(stream);
            slotKinds[j] = (byte) CGame.readByte(stream);
            slotOverlay[j] = 0;
            // Kind 0 reads its own position in tiles and scales it. Kind 1 copies a block's
            // position, which is already in units. Any other kind reads neither and keeps position
            // 0.
            if (slotKinds[j] == 0) {
                slotX[j] = CGame.readShort(stream) * 30;
                slotY[j] = CGame.readShort(stream) * 30;
                slotZ[j] = CGame.readShort(stream) * 30;
            } else if (slotKinds[j] == 1) {
                // placed on a block: take that block's position
                slotBlocks[j] = CGame.readShort(stream);
                // slotBlocks must be a valid block index. Blocks are read earlier in this method,
                // so their positions already exist.
                slotX[j] = blockX[slotBlocks[j]];
                slotY[j] = blockY[slotBlocks[j]];
                slotZ[j] = blockZ[slotBlocks[j]];
            }
            slotEventCounts[j] = CGame.readShort(stream);
            slotEvents[j] = new short[slotEventCounts[j]];
            for (int k = 0; k < slotEventCounts[j]; k++) {
                slotEvents[j][k] = CGame.readShort(stream);
            }
        }
        showLoadProgress(48, withProgress);
        // Must follow the slot loop, which resets every slotPressed entry to false. A kind 3 event
        // targets slot eventTarget and leaves it pressed unless its value is 1.
        for (int j = 0; j < eventCount; j++) {
            if (eventKind[j] == 3) {
                slotPressed[eventTarget[j]] = eventValue[j] != 1;
            }
        }
        zoneCount = CGame.readShort(stream);
        zoneX = new int[zoneCount];
        zoneY = new int[zoneCount];
        zoneZ = new int[zoneCount];
        zoneSequenceIds = new short[zoneCount];
        zoneWaitBlocks = new short[zoneCount];
        zoneLocked = new boolean[zoneCount];
        zoneRangeX = new byte[zoneCount];
        zoneRangeY = new byte[zoneCount];
        zonePlayed = new boolean[zoneCount];
        zoneSequences = new short[zoneCount][];
        for (int j = 0; j < zoneCount; j++) {
            zonePlayed[j] = false;
            zoneX[j] = CGame.readShort(stream) * 30;
            zoneY[j] = CGame.readShort(stream) * 30;
            zoneZ[j] = CGame.readShort(stream) * 30;
            zoneSequenceIds[j] = (short) j;
            zoneWaitBlocks[j] = CGame.readShort(stream);
            // -2 marks a locked zone: its x and y ranges in tiles follow, then the real wait block.
            // Any other value is the wait block itself.
            if (zoneWaitBlocks[j] == -2) {
                zoneLocked[j] = true;
                zoneRangeX[j] = (byte) CGame.readByte(stream);
                zoneRangeY[j] = (byte) CGame.readByte(stream);
                zoneWaitBlocks[j] = CGame.readShort(stream);
            } else {
                zoneRangeX[j] = 0;
                zoneRangeY[j] = 0;
                zoneLocked[j] = false;
            }
            short pointCount = CGame.readShort(stream);
            // Three header shorts come first, then three entries per point, so 2 points give (2 +
            // 1) * 3 = 9 entries. Each point's second and third entries come from single bytes.
            zoneSequences[j] = new short[(pointCount + 1) * 3];
            zoneSequences[j][0] = CGame.readShort(stream);
            zoneSequences[j][1] = CGame.readShort(stream);
            zoneSequences[j][2] = CGame.readShort(stream);
            for (int n = 0; n < pointCount; n++) {
                zoneSequences[j][3 + n * 3] = CGame.readShort(stream);
                zoneSequences[j][3 + n * 3 + 1] = CGame.readByte(stream);
                zoneSequences[j][3 + n * 3 + 2] = CGame.readByte(stream);
            }
        }
        showLoadProgress(49, withProgress);
        itemCount = CGame.readShort(stream);
        itemVisible = new byte[itemCount];
        itemGrows = new byte[itemCount];
        itemAnimFrame = new byte[itemCount];
        itemAnimTimer = new short[itemCount];
        itemX = new int[itemCount];
        itemY = new int[itemCount];
        itemZ = new int[itemCount];
        for (int j = 0; j < itemCount; j++) {
            itemX[j] = CGame.readShort(stream) * 30;
            itemY[j] = CGame.readShort(stream) * 30;
            itemZ[j] = CGame.readShort(stream) * 30;
            itemVisible[j] = (byte) CGame.readByte(stream);
            itemGrows[j] = (byte) CGame.readByte(stream);
            itemAnimFrame[j] = 0;
            itemAnimTimer[j] = 0;
            // Items with flag 0 are marked 5 in groundMap; all others are marked 6.
            if (itemGrows[j] == 0) {
                groundMap[itemZ[j] / 30][itemX[j] / 30 + itemY[j] / 30 * mapWidth] = 5;
            } else {
                groundMap[itemZ[j] / 30][itemX[j] / 30 + itemY[j] / 30 * mapWidth] = 6;
            }
        }
        showLoadProgress(50, withProgress);
        // A single short is read here only to move past it.
        CGame.readShort(stream);
        showLoadProgress(51, withProgress);
        frameTick2 = 0;
        currentCheckpoint = -1;
        savedCoinActive = new boolean[coinCount];
        savedBlockMotion = new byte[blockCount];
        savedBlockStep = new short[blockCount];
        savedBlockDirection = new byte[blockCount];
        savedBlockFixedX = new int[blockCount];
        savedBlockFixedY = new int[blockCount];
        savedBlockFixedZ = new int[blockCount];
        savedBlockLegsLeft = new byte[blockCount];
        savedBlockWaitTimer = new short[blockCount];
        savedBlockPoint = new byte[blockCount];
        // savedCrumbleZ and savedCrumbleTriggered are sized by crumbleCount, while savedSlotPressed and savedSlotPressCount are sized by
        // slotCount.
        savedCrumbleTriggered = new int[crumbleCount];
        savedCrumbleZ = new int[crumbleCount];
        savedSlotPressed = new boolean[slotCount];
        savedSlotPressCount = new byte[slotCount];
        savedZonePlayed = new boolean[zoneCount];
        // Runs after every per-block, per-coin and per-slot array has been allocated with the new
        // counts.
        resetLevelState();
        levelBuffers = new int[2][];
        showLoadProgress(55, withProgress);
        // Keeps the previous load's values before they are overwritten, for the two comparisons
        // below. On the first load, the previous values are the initial -1 and 0.
        prevLevelTheme = levelTheme;
        focusIndex = idleTicks;
        levelTheme = CGame.readByte(stream);
        idleTicks = CGame.readByte(stream);
        // The byte read above is only consumed. The value kept is (currentLevel + 8) % 11 + 1,
        // always in 1..11: level 1 gives 10 and level 3 gives 1.
        idleTicks = (currentLevel + 8) % 11 + 1;
        CGame.readByte(stream);
        CGame.closeStream(stream);
        CGame.delay(200);
        currentTheme = levelTheme;
        // graphics are reloaded only when the id read from the level changed
        if (prevLevelTheme != levelTheme) {
            loadTileGraphics(withProgress);
        } else {
            // When the graphics are kept, the progress steps still advance from 56 to 92 in steps
            // of 3.
            for (int j = 56; j < 95; j += 3) {
                showLoadProgress(j, withProgress);
            }
        }
        showLoadProgress(95, withProgress);
        // Runs only when idleTicks differs from the previous load's value.
        if (focusIndex != idleTicks) {
            onHide();
        }
        showLoadProgress(96, withProgress);
        // The draw and effect buffers are fixed at 50 entries per level.
        drawIndex = new short[50];
        drawFrame = new short[50];
        drawOrder = new short[50];
        drawKind = new short[50];
        drawType = new short[50];
        drawX = new short[50];
        drawY = new short[50];
        drawZ = new short[50];
        drawW = new short[50];
        drawH = new short[50];
        drawSizeZ = new short[50];
        drawWeights = new long[50];
        screenX = new short[50];
        screenY = new short[50];
        effectLife = new short[50];
        effectAngles = new short[50];
        screenW = new short[50];
        screenH = new short[50];
        drawCount = 0;
        effectOffsetZ = new short[50];
        effectFlags = new short[50];
        drawBatch = 0;
        showLoadProgress(97, withProgress);
        // currentPlatform is not created here. It must already hold at least two entries.
        for (int j = 0; j < 2; j++) {
            currentPlatform[j] = -1;
        }
        showLoadProgress(98, withProgress);
        fallCount = 0;
        creditsScroll = 0;
        scrollY = 0;
        totalTime = 0;
        isPaused = 0;
        elapsed = 0;
        fadeTimer = 0;
        eventDelay = 0;
        lockedReplay = false;
        showLoadProgress(99, withProgress);
    }

    /**
     * The level's first state: the cube at the start, no coins or bonus yet, and that state kept
     * as the checkpoint to return to. The background buffer is marked stale so the new map is
     * drawn in full.
     */
    static void resetLevelState() {
        gemsCollected = 0;
        timeBonus = 0;
        initSprite(0, startTileX, startTileY, startLayer);
        saveCheckpoint();
        mapWindowCol = -10000;
        mapWindowRow = -10000;
    }

    /**
     * Loads the level with the given 1-based number from its level file.
     */
    static void startLevel(int level, boolean withProgress) {
        showLoadProgress(0, withProgress);
        currentLevel = level;
        lastLevelPlayed = level;
        CGame.prepareLoading();
        // level is 1-based: 1..13 map to the 13 entries of levelFiles, and any other value throws.
        loadLevel(CGame.openResource(levelFiles[level - 1]), withProgress);
        showLoadProgress(100, withProgress);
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
        CGame.delay(200);
    }

    /**
     * The frame tables of `count` image banks from frames.bin: per bank its images' sizes, then per
     * animation its frames' image, delay and x and y offsets.
     */
    static void prepareResources(int count) {
        sprites = new Image[count][];
        stripCount = new short[count];
        frameWidths = new short[count][];
        frameHeights = new short[count][];
        animLengths = new short[count][];
        frameIndexTable = new short[count][][];
        frameDelayTable = new short[count][][];
        offsetXTable = new short[count][][];
        offsetYTable = new short[count][][];
        runLayerCounts = new byte[count][];
        runLayerColors = new byte[count][][];
        runCounts = new short[count][][];
        pointX = new byte[count][][][];
        pointY = new byte[count][][][];
        pointEndX = new byte[count][][][];
        InputStream stream = CGame.openResource("frames.bin");
        for (int bank = 0; bank < count; bank++) {
            short images = CGame.readShort(stream);
            sprites[bank] = new Image[images];
            frameWidths[bank] = new short[images];
            frameHeights[bank] = new short[images];
            for (int k = 0; k < images; k++) {
                frameWidths[bank][k] = CGame.readShort(stream);
                frameHeights[bank][k] = CGame.readShort(stream);
            }
            stripCount[bank] = CGame.readShort(stream);
            animLengths[bank] = new short[stripCount[bank]];
            frameIndexTable[bank] = new short[stripCount[bank]][];
            frameDelayTable[bank] = new short[stripCount[bank]][];
            offsetXTable[bank] = new short[stripCount[bank]][];
            offsetYTable[bank] = new short[stripCount[bank]][];
            for (int anim = 0; anim < stripCount[bank]; anim++) {
                short frames = CGame.readShort(stream);
                animLengths[bank][anim] = frames;
                frameIndexTable[bank][anim] = new short[frames];
                frameDelayTable[bank][anim] = new short[frames];
                offsetXTable[bank][anim] = new short[frames];
                offsetYTable[bank][anim] = new short[frames];
                for (int frame = 0; frame < frames; frame++) {
                    frameIndexTable[bank][anim][frame] = CGame.readShort(stream);
                    frameDelayTable[bank][anim][frame] = CGame.readShort(stream);
                    offsetXTable[bank][anim][frame] = CGame.readShort(stream);
                    offsetYTable[bank][anim][frame] = CGame.readShort(stream);
                }
            }
        }
        CGame.closeStream(stream);
    }

    /**
     * Each level file's header: an id, the title, five rank time limits and the number of coins.
     */
    static void loadLevelInfo() {
        levelNames = new String[levelFiles.length];
        rankTimeLimits = new short[levelFiles.length * 5];
        levelGemTotals = new short[levelFiles.length];
        for (int level = 0; level < levelFiles.length; level++) {
            InputStream stream = CGame.openResource(levelFiles[level]);
            CGame.readInt(stream);
            levelNames[level] = CGame.readString((short) CGame.readInt(stream), stream);
            for (int k = 0; k < 5; k++) {
                rankTimeLimits[level * 5 + k] = CGame.readShort(stream);
            }
            levelGemTotals[level] = CGame.readShort(stream);
            CGame.closeStream(stream);
        }
    }

    /**
     * Loads the image banks that hold images; bank 0 is drawn from runs instead. The tile sheet,
     * bank 23, comes in the level's theme (currentTheme).
     */
    static void loadTileGraphics(boolean withProgress) {
        for (int bank = 1; bank < sprites.length; bank++) {
            if (sprites[bank].length > 0) {
                loadImageBank(bank == 23 ? currentTheme : 0, bank);
            }
            showLoadProgress(56 + 36 * bank / sprites.length, withProgress);
        }
    }

	/**
	 * Maps a packed cell (high nibble, low nibble, diagonal kind) to a tile of the sheet. Colour
	 * ids 1 and 2 are the top face and 3 to 10 the side faces; kind 1 cells are split from top
	 * left to bottom right, kind 2 cells from bottom left to top right, the high nibble taking the
	 * upper half.
	 */
	static void initCacheTable()
	{
		byte[][] tiles = { { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 2, 1, 6, 16, 12, 7, 13, 10 }, { 0, 3, 9, 4, 16, 14, 5, 15, 8 } };

		cacheTable = new byte[11 * 11 * 3];

		for( int kind = 0; kind < 3; kind ++ )
			for( int lo = 0; lo < 11; lo ++ )
				for( int hi = 0; hi < 11; hi ++ )
					cacheTable[hi + lo * 11 + kind * 11 * 11] = tiles[kind][( hi == 0 ? 0 : hi < 3 ? 1 : 2 ) * 3 + ( lo == 0 ? 0 : lo < 3 ? 1 : 2 )];
	}

	static void buildTiles()
	{
		int ofs;
		int xx;
		int yy;
		int sx;
		int sy;
		int syy;

		initCacheTable();

		// Layer 0 is skipped, and k - 1 indexes the four-entry color tables, so the map may have at
		// most 4 layers.
		for( int k = 1; k < groundMap.length; k++ )
		{
			for( int i = 0; i < mapHeight; i ++ )
			{
				for( int j = 0; j < mapWidth; j ++ )
				{
					if( groundMap[k][j + i * mapWidth] != 0 )
					{
						// fill board strip
						for( int xxx = 0; xxx < 2; xxx ++ )
						for( int yyy = 0; yyy < ( k == 1 ? 3 : 4 ); yyy ++ )
						{
							// Alternates 1 and 2 with the diagonal parity.
							ofs = ( ( j - i ) + baseX ) % 2 + 1;

							xx = j - i + baseX + xxx;
							// Lower layers sit two rows further down per layer below mapLayers, so
							// stacked strips do not overlap.
							yy = j + i + baseY + yyy + ( mapLayers - k ) * 2;

							// Sector index in row-major order. With tileSize 8, gridWidth 4, xx 10
							// and yy 17, this gives 1 + 2 * 4 = 9.
							sx = xx / tileSize + ( yy / tileSize ) * gridWidth;
							// Visibility is one bit per sector, most significant bit first. Sector
							// 10 reads bit 5 of byte 1.
							sy = ( ( ( visibilityBits[sx / 8] >> ( 8 - ( ( sx % 8 ) + 1 ) ) ) & 1 ) == 1 ? 1 : -1 );

							// fill sector part
							if( sy == 1 )
							{
								xx = xx % tileSize;
								yy = yy % tileSize;
								syy = xx + yy * tileSize;

								if( ( xxx == 0 ) && ( yyy == 0 ) )
								{
									tileCells[sx][syy] &= 0xF0;
									tileCells[sx][syy] |= ofs;
									tileKinds[sx][syy] = 2;
								}
								else if( ( xxx == 1 ) && ( yyy == 0 ) )
								{
									tileCells[sx][syy] &= 0xF0;
									tileCells[sx][syy] |= ofs;
									tileKinds[sx][syy] = 1;
								}
								else if( ( xxx == 0 ) && ( yyy == 1 ) )
								{
									tileCells[sx][syy] = 0;
									tileCells[sx][syy] |= ( ofs << 4 ) & 0xF0;
									tileCells[sx][syy] |= colorIdsA[k - 1];
									tileKinds[sx][syy] = 1;
								}
								else if( ( xxx == 1 ) && ( yyy == 1 ) )
								{
									tileCells[sx][syy] = 0;
									tileCells[sx][syy] |= ( ofs << 4 ) & 0xF0;
									tileCells[sx][syy] |= colorIdsB[k - 1];
									tileKinds[sx][syy] = 2;
								}
								else if( ( k == 1 ) && ( xxx == 0 ) && ( yyy == 2 ) )
								{
									tileCells[sx][syy] |= ( colorIdsA[k - 1] << 4 ) & 0xF0;
									tileKinds[sx][syy] = 1;
								}
								else if( ( k == 1 ) && ( xxx == 1 ) && ( yyy == 2 ) )
								{
									tileCells[sx][syy] |= ( colorIdsB[k - 1] << 4 ) & 0xF0;
									tileKinds[sx][syy] = 2;
								}
								else if( ( k != 1 ) && ( xxx == 0 ) && ( yyy == 2 ) )
								{
									tileCells[sx][syy] = 0;
									tileCells[sx][syy] |= ( colorIdsA[k - 1] << 4 ) & 0xF0;
									tileCells[sx][syy] |= colorIdsA[k - 1];
									tileKinds[sx][syy] = 1;
								}
								else if( ( k != 1 ) && ( xxx == 1 ) && ( yyy == 2 ) )
								{
									tileCells[sx][syy] = 0;
									tileCells[sx][syy] |= ( colorIdsB[k - 1] << 4 ) & 0xF0;
									tileCells[sx][syy] |= colorIdsB[k - 1];
									tileKinds[sx][syy] = 2;
								}
								else if( ( ( k != 1 ) && ( xxx == 0 ) && ( yyy == 3 ) ) || ( ( k == 1 ) && ( xxx == 0 ) && ( yyy == 3 ) ) )
								{
									// If only the high nibble is set by another kind, move it down
									// before the high nibble is overwritten.
									if( tileKinds[sx][syy] != 1 )
										if( ( ( tileCells[sx][syy] & 0xf0 ) != 0 ) && ( ( tileCells[sx][syy] & 0xf ) == 0 ) )
											tileCells[sx][syy] = (byte)( tileCells[sx][syy] >> 4 );

									tileCells[sx][syy] &= 0xf;
									tileCells[sx][syy] |= ( colorIdsA[k - 1] << 4 ) & 0xf0;

									tileKinds[sx][syy] = 1;
								}
								else if( ( ( k != 1 ) && ( xxx == 1 ) && ( yyy == 3 ) ) || ( ( k == 1 ) && ( xxx == 1 ) && ( yyy == 3 ) ) )
								{
									if( tileKinds[sx][syy] != 2 )
										if( ( ( tileCells[sx][syy] & 0xf0 ) != 0 ) && ( ( tileCells[sx][syy] & 0xf ) == 0 ) )
											tileCells[sx][syy] = (byte)( tileCells[sx][syy] >> 4 );

									tileCells[sx][syy] &= 0xf;
									tileCells[sx][syy] |= ( colorIdsB[k - 1] << 4 ) & 0xf0;

									tileKinds[sx][syy] = 2;
								}

								if( yyy != 0 )
								{
									// Map coordinates are stored as bytes, so values above 127
									// wrap.
									tileMapX[sx][syy * 2 + 0] = (byte)j;
									tileMapY[sx][syy * 2 + 0] = (byte)i;
									tileLayers[sx][syy] &= 0xf;
									tileLayers[sx][syy] |= ( k << 4 ) & 0xf0;
								}

								// Layer 1 strips are three rows high and the others four. The last
								// row fills only slot 0, and the first row fills only slot 1.
								if( ( ( k != 1 ) && ( yyy != 3 ) ) || ( ( k == 1 ) && ( yyy != 2 ) ) )
								{
									tileMapX[sx][syy * 2 + 1] = (byte)j;
									tileMapY[sx][syy * 2 + 1] = (byte)i;
									tileLayers[sx][syy] &= 0xf0;
									tileLayers[sx][syy] |= k & 0xf;
								}
							}
						}
					}
				}
			}
		}

		// map each packed cell (two nibbles plus kind) through the cache table
		for( int i = 0; i < gridWidth * gridHeight; i ++ )
		{
			int k = i;

			if( ( ( ( visibilityBits[k / 8] >> ( 8 - ( ( k % 8 ) + 1 ) ) ) & 1 ) == 1 ) )
			{
				for( int j = 0; j < tileSize * tileSize; j ++ )
					tileCells[k][j] = cacheTable[ ( tileCells[k][j] >> 4 & 0xf ) + ( tileCells[k][j] & 0xf ) * 11 + tileKinds[k][j] * 11 * 11 ];
				// The kinds are no longer needed once mapped. This pass consumes them, so
				// buildTiles cannot run again on the same arrays.
				tileKinds[k] = null;
			}
		}

		tileKinds = null;
	}

	static void loadText( int lang )
	{
		InputStream stream;
		short i;
		short textCount;
		short strLen;
		byte localeCount = 1;

		stream = CGame.openResource( "text.bin" );

		textCount = CGame.readShort( stream );

		labels = new String[textCount];

		for( i = 0; i < textCount; i ++ )
		{
			// Each text holds one length-prefixed string per locale. Only the copy for lang is
			// kept.
			for( byte j = 0; j < localeCount; j ++ )
			{
				strLen = CGame.readShort( stream );

				if( j == lang )
					labels[i] = CGame.readString( strLen, stream );
				else
					CGame.skipString( strLen, stream );
			}
		}
	}

	static void stopPlayer()
	{
		try
		{
			if( player != null )
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		}
		catch( MediaException me )
		{
		}
	}

	static void onHide()
	{
	}

	static void onShow()
	{
	}

	static void toggleSoundState() // turn audio on/off
	{
		// Flips between 0 and 1.
		musicOn = (byte)Math.abs( musicOn - 1 );

		if( musicOn == 1 )
		{
			CGame.delay( 10 );
			CGame.delay( 10 );
			CGame.delay( 10 );
		}

		CGame.refresh();

		if( musicOn == 1 ) CGame.delay( 30 );
	}
}
