import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static GameCanvas instance;
    static boolean paused = false;
    static boolean ready = false;
    static boolean paused2;
    static boolean loaded;
    static int scrollX;
    static int countdown;
    static int cameraZoom;
    static int frameCounter;
    static boolean fading;
    static boolean fadeOut;
    static int unlockedLevels = 0;
    static byte effectsMode = 1;
    static byte mode = 0;
    static byte musicOn = 1;
    static byte mode2 = 0;
    static String[] statusTexts = {"loading"};
    static int cycleCount = 0;
    static int cameraX3 = 0;
    static int levelIndex;
    static int[] bestTimes;
    static int[] bestScores;
    static int[] bestStars;
    static int cameraY3 = 0;
    static int animFrame = 0;
    static int counter = 0;
    static boolean hintShown;
    static int cameraX4;
    static int cameraY4;
    static int animTick2;
    static int phase;
    static int phase2;
    static int ticks;
    static boolean resumePending = false;
    static String[] labels;
    static String[] hintLabels;
    static int jumpCount;
    static int scrollY;
    static int totalTime;
    static int elapsed;
    static int cursorX;
    static int currentType;
    static int prevLevelId = -1;
    static int hoverIndex = -1;
    static int focusIndex = -1;
    static int animTick = 0;
    static boolean autoRestart;
    static byte roundType;
    static int cameraX;
    static int cameraY;
    static short[][] doorPaths;
    static short[] currentSequence;
    static int dirCount;
    static int eventLimit;
    static int eventCursor;
    static boolean blinking;
    static int eventIndex;
    static int currentSequenceIndex;
    static int cursorY;
    static int targetX;
    static int targetY;
    static int offsetX;
    static int offsetY;
    static int viewWidth;
    static int viewHeight;
    static int tileSize;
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
    static int tickCount;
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
    static int[] spriteType;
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
    static byte[] itemStates;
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
    static short[][] textLines;
    static short[][] textWidths;
    static short textCount;
    static int[] textTimers;
    static short messageCount;
    static int messageTimer;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyVelX;
    static int[] enemyVelY;
    static int[] enemyTimers;
    static int[] enemyHealth;
    static int[] enemyTypes;
    static boolean[] enemyActive;
    static int enemyCount;
    static int[] bulletX;
    static int[] bulletY;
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
    static boolean[] switchActive;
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
    static int[] scoreBuffer;
    static int[][] levelGrid;
    static short[] levelTiles;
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
    static short viewLeft;
    static short viewTop;
    static short viewRight;
    static short viewBottom;
    static short viewDepth;
    static int menuIndex;
    static int menuTop;
    static int menuSelection = -1;
    static int menuCount;
    static int menuScroll;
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
    static int[] playerX;
    static int[] playerY;
    static int[] acceleration;
    static int[] playerSpeedX;
    static int[] playerSpeedY;
    static int[] spriteAttackTimer;
    static int[] maxSpeed = {8192, 8192};
    static int[] speedSteps = {1024, 26};
    static int scaleUnit = 128;
    static int[] playerFrame;
    static int[] playerAnimTimer;
    static int playerCount;
    static int playerTurn;
    static int[] moveDirection;
    static int[] lastDirection;
    static int[] facing;
    static int[] facingSign;
    static int activePlayer;
    static int[] spriteState;
    static int[] playerLives;
    static int[] playerScores;
    static boolean twoPlayerMode;
    static boolean cyclingPalette;
    static boolean dialogOpen;
    static int paletteIndex;
    static int paletteTimer;
    static boolean flashActive = false;
    static int flashTimer = 0;
    static int[] rainbowColors = {16740746, 16736222, 14768383, 12087039, 8229119, 5351167, 4177151, 915338, 4652882, 8257343,
            13434624, 16760638, 16750401};
    static int[] rainbowLightColors = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196};
    static byte[] shapeColumns = {-1, 2, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 3, 3, 2, 3, -1, -1, -1};
    static byte[] shapeRows = {-1, -1, -1, -1, 4, 4, 6, 6, 4, 4, 6, 6, 6, 6, 4, 4, 4, 6, -1, -1, -1};
    static byte[][] digitRects = {{0, 0, 3, 1, 0, 1, 1, 3, 2, 1, 1, 3, 0, 4, 3, 1}, {1, 0, 1, 1, 2, 0, 1, 5},
            {0, 0, 2, 1, 2, 0, 1, 3, 0, 2, 2, 1, 0, 3, 1, 2, 1, 4, 2, 1},
            {0, 0, 2, 1, 2, 0, 1, 5, 1, 2, 1, 1, 0, 4, 2, 1}, {0, 0, 1, 3, 1, 2, 1, 1, 2, 0, 1, 5},
            {0, 0, 3, 1, 0, 1, 1, 1, 0, 2, 3, 1, 2, 3, 1, 1, 0, 4, 3, 1},
            {0, 0, 1, 5, 1, 0, 2, 1, 1, 2, 2, 1, 2, 3, 1, 1, 1, 4, 2, 1}, {0, 0, 3, 1, 2, 1, 1, 4},
            {0, 0, 1, 5, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 1, 4, 1, 1},
            {0, 0, 1, 3, 2, 0, 1, 5, 1, 0, 1, 1, 1, 2, 1, 1, 0, 4, 2, 1}, {0, 0, 1, 6, 1, 0, 1, 5, 2, 0, 1, 4}};
    /**
     * Proportional face (32) in plain (0) or bold (1) style, at small (8), medium (0) or large
     * (16) size.
     */
    static Font smallFont = Font.getFont(32, 0, 8);
    static Font smallBoldFont = Font.getFont(32, 1, 8);
    static Font mediumFont = Font.getFont(32, 0, 0);
    static Font mediumBoldFont = Font.getFont(32, 1, 0);
    static Font largeFont = Font.getFont(32, 0, 16);
    static Font largeBoldFont = Font.getFont(32, 1, 16);
    static int fontHeight;
    static Graphics currentGraphics = null;
    static boolean reset = true;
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
    static int eventFlush = 0;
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
    static short[] levelScoreTargets;
    static short[] levelSegments;
    static String[] levelFiles = {"level535.bin", "level536.bin", "level537.bin", "level538.bin", "level541.bin",
            "level540.bin", "level106.bin", "level526.bin", "level108.bin", "level104.bin", "level109.bin",
            "level113.bin", "level546.bin"};
    static byte[] firstMoves = {3, 4, 5, 6};
    static byte[] nextMoves = {7, 8, 9, 10};
    static byte[] moveBuffer = null;
    private static Player player;
    static int soundIndex = 0;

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
     * state the soft keys open; in state 17 it only sets ready.
     */
    protected void hideNotify() {
        stopPlayer();
        if (CGame.state == 3) {
            changeState(6);
        } else if (CGame.state == 17) {
            ready = true;
        }
    }

    protected void showNotify() {
        ((Canvas) this).setFullScreenMode(true);
        fading = true;
        // The first showNotify after start-up only clears reset. Later ones call onHide when a
        // resume is pending.
        if (reset) {
            reset = false;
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
        tickCount = 0;
        lastPaintedTick = 0;
        while (CGame.state != 69) {
            try {
                frameStartTime = System.currentTimeMillis();
                handleInput(pendingKey, keyState);
                // keyState goes back to 3 after every tick, so a state set by the key handlers
                // reaches handleInput for one tick only.
                keyState = 3;
                if (!suspended) {
                    updateFrame();
                    // When skipFrame is set, the tick updates but neither paints nor sleeps. The
                    // flag is cleared at the end of every pass, so it affects one tick only.
                    if (!skipFrame) {
                        instance.repaint();
                        // serviceRepaints blocks until paint has run, so lastPaintedTick is only
                        // recorded after the frame is really drawn.
                        instance.serviceRepaints();
                        lastPaintedTick = tickCount;
                    }
                }
                frameDuration = System.currentTimeMillis() - frameStartTime;
                // target frame time in milliseconds
                int frameTime = 45;
                // Frame budget is 33 ms while cyclingPalette is set, and 0 (no sleep) while a
                // dialog is also open; otherwise 45 ms.
                if (cyclingPalette) {
                    if (dialogOpen) {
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
                tickCount++;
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
     * Font and anchor constants are MIDP values. 20 is TOP|LEFT, so the logos are centred by
     * subtracting half their size. 72 is BASELINE|RIGHT, so the percentage ends at x = 25. Each
     * logo is drawn only while its flag is set.
     */
    static void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        if (showLogo) {
            graphics.drawImage(logoImage, instance.getWidth() / 2 - logoImage.getWidth() / 2,
                    instance.getHeight() / 2 - logoImage.getHeight() / 2, 20);
        }
        if (showAmaLogo) {
            graphics.drawImage(logoAmaImage, instance.getWidth() / 2 - logoAmaImage.getWidth() / 2,
                    instance.getHeight() / 2 - logoAmaImage.getHeight() / 2, 20);
        }
        graphics.setColor(130, 130, 130);
        graphics.setFont(Font.getFont(32, 0, 8));
        graphics.drawString(new StringBuffer().append(loadingPercent).append("%").toString(), 25, instance.getHeight() - 1, 72);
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
        // The result of loadSettings decides fadeOut; it must run before finishLoading reads that
        // flag.
        if (CGame.loadSettings()) {
            fadeOut = false;
        } else {
            fadeOut = true;
        }
        setLoadingProgress(5);
        // Resources and game init come before loadLevelInfo. The loop below reads levelSegments
        // after that call.
        prepareResources(24);
        initGame();
        setLoadingProgress(7);
        loadLevelInfo();
        setLoadingProgress(10);
        CGame.delay(200);
        for (int i = 0; i < levelSegments.length; i++) {
            // Adds the segment total on top of the current animFrame rather than replacing it.
            animFrame += levelSegments[i];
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
        scoreBuffer = new int[16];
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
        int i = 0;
        // After 100% the bar is thickened one step per repaint, from 2 up to 9*height/128. For
        // example, a height of 320 gives steps 2..22.
        for (int step = 2; step <= 9 * instance.getHeight() / 128; step++) {
            loadStep = step;
            setLoadingProgress(100);
        }
        if (fadeOut) {
        }
        // The mode is applied before changing to state 2, so the first frame of that state already
        // uses it.
        applyMode(mode2);
        changeState(2);
    }

    /**
     * Drops the loading images so the memory they hold can be reclaimed; paintLoading must not
     * draw them after this unless their flags are cleared.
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
                return ((Canvas) this).getGameAction(keyCode);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Undoes the per-state effect of a held key. In state 3 it stops movement of the sprite at
     * index eventFlush and closes the dialog.
     */
    static void releaseKey(int keyCode) {
        switch (CGame.state) {
            case 3:
                moveDirection[eventFlush] = 0;
                acceleration[eventFlush] = 0;
                cameraZoom = 0;
                dialogOpen = false;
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
                // Only when paused2 is set does the countdown restart at 2000.
                if (paused2) {
                    countdown = 2000;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each of the four move handlers sets acceleration from spriteAttackTimer plus a direction and
     * sign for the given sprite. Only sprite 0 can start a round, and only when the new direction
     * and sign equal facing and facingSign, spriteState is 2 and autoRestart is off. Sign -1
     * passes round type 1; sign +1 passes 0.
     */
    static void gotoTargetScreen(int currentSprite) {
        acceleration[currentSprite] = spriteAttackTimer[currentSprite];
        moveDirection[currentSprite] = 2;
        lastDirection[currentSprite] = -1;
        if (currentSprite == 0 && moveDirection[currentSprite] == facing[currentSprite] && facingSign[currentSprite] == lastDirection[currentSprite] && spriteState[currentSprite] == 2 && !autoRestart) {
            startRound((byte) 1);
        }
    }

    static void gotoPrevScreen(int currentSprite) {
        acceleration[currentSprite] = spriteAttackTimer[currentSprite];
        moveDirection[currentSprite] = 2;
        lastDirection[currentSprite] = 1;
        if (currentSprite == 0 && moveDirection[currentSprite] == facing[currentSprite] && facingSign[currentSprite] == lastDirection[currentSprite] && spriteState[currentSprite] == 2 && !autoRestart) {
            startRound((byte) 0);
        }
    }

    static void resume(int currentSprite) {
        acceleration[currentSprite] = spriteAttackTimer[currentSprite];
        moveDirection[currentSprite] = 1;
        lastDirection[currentSprite] = 1;
        if (currentSprite == 0 && moveDirection[currentSprite] == facing[currentSprite] && facingSign[currentSprite] == lastDirection[currentSprite] && spriteState[currentSprite] == 2 && !autoRestart) {
            startRound((byte) 0);
        }
    }

    static void restart(int currentSprite) {
        acceleration[currentSprite] = spriteAttackTimer[currentSprite];
        moveDirection[currentSprite] = 1;
        lastDirection[currentSprite] = -1;
        if (currentSprite == 0 && moveDirection[currentSprite] == facing[currentSprite] && facingSign[currentSprite] == lastDirection[currentSprite] && spriteState[currentSprite] == 2 && !autoRestart) {
            startRound((byte) 1);
        }
    }

    static void handleKey(int keyCode) {
        // Every key press clears cameraZoom before it is dispatched.
        cameraZoom = 0;
        // Any non-soft key pressed while cyclingPalette is set opens the dialog, which drops the
        // loop's frame budget to 0. releaseKey in state 3 clears it again.
        if (cyclingPalette && keyCode != -6 && keyCode != -7) {
            dialogOpen = true;
        }
        // Digit keys arrive as MIDP KEY_NUM codes 49..57 ('1'..'9'). They are matched before game
        // actions, so '2', '5' and '8' are swallowed here and never reach the game-action mapping
        // below.
        switch (keyCode) {
            case 49:
                gotoTargetScreen(eventFlush);
                return;
            case 50:
                return;
            case 51:
                resume(eventFlush);
                return;
            case 52:
                restart(eventFlush);
                return;
            case 53:
                return;
            case 54:
                gotoPrevScreen(eventFlush);
                return;
            case 55:
                restart(eventFlush);
                return;
            case 56:
                return;
            case 57:
                gotoPrevScreen(eventFlush);
                return;
            default:
                int playerAction = instance.gameActionFor(keyCode);
                // Canvas game actions: UP is 1, LEFT is 2, RIGHT is 5, DOWN is 6. FIRE and the
                // others fall to default.
                switch (playerAction) {
                    case 1:
                        resume(eventFlush);
                        return;
                    case 2:
                        gotoTargetScreen(eventFlush);
                        return;
                    case 5:
                        gotoPrevScreen(eventFlush);
                        return;
                    case 6:
                        restart(eventFlush);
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
}
