import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas: draws the menus, level screens, results and credits.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * paintScreen is static and reads the screen size through this field, so it must be set before
     * the first paint.
     */
    static GameCanvas instance;
    static boolean initialized = false;
    static boolean creditsRolling;
    static boolean creditsDone;
    static int creditsScroll;   // credits scroll position, fixed point (12 fraction bits)
    static int frameCount;
    static boolean paused;
    /**
     * Compared as a zero-based level index; 0 means only the first level is open.
     */
    static int highestUnlocked = 0;  // last unlocked level
    static byte soundEnabled = 1;      // sound toggle
    static String[] loadingLabels = {"loading"};
    static int nextState = 0;
    static int keyState;
    static int[] levelBestTimes;
    static int[] levelCollected;
    static int[] levelRanks;
    static int scrollOffset = 0;
    static int scrollTarget = 0;
    static boolean newRecord;
    static int fadeStep;
    static int resultTick;
    static String[] texts;
    static String[] textLines;
    static int timeBonus;
    static int levelTime;
    static int finalTime;
    static int collectedCount;
    static int levelRank;
    static int loadingProgress;     // loading progress percentage (0-100)
    static Image logoImage;
    static int colorTick;
    static int currentLevel;
    static int loadingLevel;
    /**
     * Colour cycle for highlights. Indices are taken modulo COLORS.length, so the cycle length
     * follows the array.
     */
    static int[] COLORS = {16689590, 16687083, 15638014, 13871614, 11910910, 10604542, 9886462, 4061341, 8454021,
            11403098, 15659548, 16765557, 16760196};
    /**
     * Face 32 is monospace, style 1 is bold and 0 plain, and size 8 is small, 0 medium and 16
     * large.
     */
    static Font FONT_BOLD_SMALL = Font.getFont(32, 1, 8);
    static Font FONT_BOLD_MEDIUM = Font.getFont(32, 1, 0);
    static Font FONT_REGULAR_LARGE = Font.getFont(32, 0, 16);
    static Font FONT_BOLD_LARGE = Font.getFont(32, 1, 16);
    static int menuSelection;  // current selected item
    static String[] levelTitles;
    static short[] levelItemCounts;
    /**
     * The number of entries sets the level count used by the level-select strip, and the per-level
     * arrays are indexed by the same level number.
     */
    static String[] levelFiles = {"level535.bin", "level536.bin", "level537.bin", "level538.bin", "level541.bin",
            "level540.bin", "level106.bin", "level526.bin", "level108.bin", "level104.bin", "level109.bin",
            "level113.bin", "level546.bin"};

    /**
     * Draws the screen of the current game state.
     */
    static void paintScreen(Graphics graphics) {
        // Dispatches on CGame.state; states not listed draw nothing.
        switch (CGame.state) {
            case 0:
                drawLoading(graphics);
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                // Anchor 20 is TOP|LEFT. Elsewhere 65 is BASELINE|HCENTER, 68 is BASELINE|LEFT, 72
                // is BASELINE|RIGHT, 17 is TOP|HCENTER and 33 is BOTTOM|HCENTER.
                graphics.drawImage(logoImage, (instance.getWidth() - logoImage.getWidth()) / 2,
                        instance.getHeight() / 3 - logoImage.getHeight() / 2, 20);
                graphics.setColor(COLORS[colorTick % COLORS.length]);
                // Positions use a 128-unit design grid scaled to the screen, e.g. on a
                // 176-pixel-high screen row 96 maps to 96*176/128 = 132 pixels.
                graphics.fillRect(1, (87 + 13 * menuSelection) * instance.getHeight() / 128, instance.getWidth() - 2,
                        13 * instance.getHeight() / 128);
                // The selected row draws its text in a darker colour over the highlight bar, and
                // the other row uses the default colour.
                graphics.setColor(menuSelection == 0 ? 6579300 : 16777215);
                graphics.setFont(FONT_BOLD_SMALL);
                graphics.drawString(texts[3], instance.getWidth() / 2, 96 * instance.getHeight() / 128, 65);
                graphics.setColor(menuSelection == 1 ? 6579300 : 16777215);
                graphics.drawString(texts[4], instance.getWidth() / 2, 109 * instance.getHeight() / 128, 65);
                drawFrame(graphics);
                drawOverlay(graphics);
                break;
            case 4:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    drawTitle(graphics, texts[3]);
                    graphics.setColor(COLORS[colorTick % COLORS.length]);
                    graphics.setFont(FONT_BOLD_SMALL);
                    int highlightY = 49 + 15 * menuSelection;
                    graphics.setColor(COLORS[colorTick % COLORS.length]);
                    graphics.fillRect(1, highlightY * instance.getHeight() / 128, instance.getWidth() - 2,
                            11 * instance.getHeight() / 128);
                    int offset = 0;
                    int row;
                    // The rows depend on progress. With a level unlocked beyond the first, the
                    // rows are texts[2], texts[1], then texts[5]; otherwise they are texts[6] then
                    // texts[5]. menuSelection therefore means different items in the two cases,
                    // and key handling must use the same mapping.
                    if (highestUnlocked > 0) {
                        graphics.setColor(menuSelection == 0 ? 6579300 : 16777215);
                        graphics.drawString(texts[2], 6 * instance.getWidth() / 128,
                                50 * instance.getHeight() / 128, 20);
                        graphics.setColor(menuSelection == 1 ? 6579300 : 16777215);
                        graphics.drawString(texts[1], 6 * instance.getWidth() / 128,
                                65 * instance.getHeight() / 128, 20);
                        row = 2;
                    } else {
                        graphics.setColor(menuSelection == 0 ? 6579300 : 16777215);
                        graphics.drawString(texts[6], 6 * instance.getWidth() / 128,
                                50 * instance.getHeight() / 128, 20);
                        row = 1;
                    }
                    graphics.setColor(menuSelection == row ? 6579300 : 16777215);
                    graphics.drawString(texts[5], 6 * instance.getWidth() / 128,
                            (50 + 15 * row) * instance.getHeight() / 128, 20);
                    row++;
                    graphics.setColor(menuSelection == row ? 6579300 : 16777215);
                    drawBackKey(graphics);
                    drawSelectKey(graphics);
                    drawFrame(graphics);
                    drawOverlay(graphics);
                    break;
                }
            case 5:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    drawTitle(graphics, texts[1]);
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
                            // highestUnlocked is a zero-based level index, and levels above it are
                            // drawn as locked.
                            if (level <= highestUnlocked) {
                                graphics.setColor(6447714);
                                if (level == menuSelection) {
                                    graphics.setColor(COLORS[colorTick % COLORS.length]);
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
                            graphics.setFont(FONT_BOLD_SMALL);
                            // Level numbers are shown from 1 while the loop index starts at 0.
                            graphics.drawString("" + (level + 1),
                                    (x + 10) * instance.getWidth() / 128,
                                    34 * instance.getHeight() / 128 + (FONT_BOLD_SMALL.getHeight() + 1) / 2 - 1, 33);
                        }
                    }
                    graphics.setColor(16777215);
                    graphics.setFont(FONT_BOLD_SMALL);
                    graphics.drawString(texts[14], 120 * instance.getWidth() / 128,
                            60 * instance.getHeight() / 128, 72);
                    graphics.fillRect(8 * instance.getWidth() / 128, 65 * instance.getHeight() / 128,
                            80 * instance.getWidth() / 128, 32 * instance.getHeight() / 128);
                    graphics.setColor(9737364);
                    graphics.fillRect(88 * instance.getWidth() / 128, 65 * instance.getHeight() / 128,
                            32 * instance.getWidth() / 128, 32 * instance.getHeight() / 128);
                    graphics.setFont(FONT_BOLD_LARGE);
                    String rankText = rankLabel(levelRanks[menuSelection]);
                    // Ranks 4 and 5 get the cycling colour for both the rank label and the time,
                    // and every other rank uses a fixed colour.
                    if (levelRanks[menuSelection] != 4 && levelRanks[menuSelection] != 5) {
                        graphics.setColor(2105376);
                    } else {
                        graphics.setColor(COLORS[colorTick % COLORS.length]);
                    }
                    graphics.drawString(rankText, 105 * instance.getWidth() / 128,
                            81 * instance.getHeight() / 128 + (FONT_BOLD_LARGE.getHeight() + 1) / 2 - 1, 33);
                    for (int dot = 0; dot < levelItemCounts[menuSelection]; dot++) {
                        int dotX = 11 + dot * 6;
                        if (levelCollected[menuSelection] > dot) {
                            graphics.setColor(COLORS[(colorTick - dot - menuSelection) % COLORS.length]);
                        } else {
                            graphics.setColor(8224125);
                        }
                        graphics.fillRect(dotX * instance.getWidth() / 128, 90 * instance.getHeight() / 128,
                                4 * instance.getWidth() / 128, 4 * instance.getHeight() / 128);
                    }
                    graphics.setFont(FONT_BOLD_SMALL);
                    // times are counted in ticks, 22 ticks per second
                    int minutes = levelBestTimes[menuSelection] / 22 / 60;
                    int seconds = levelBestTimes[menuSelection] / 22 % 60;
                    int hundredths = 100 * (levelBestTimes[menuSelection] % 22) / 22;
                    // Example: 1500 ticks is 68 seconds with remainder 4. That gives minutes 1,
                    // seconds 8 and 100*4/22 = 18 hundredths, shown as 1'08"18.
                    String timeText = minutes + "'" + (seconds < 10 ? "0" : "") + seconds
                            + "\"" + (hundredths < 10 ? "0" : "") + hundredths;
                    if (levelRanks[menuSelection] != 4 && levelRanks[menuSelection] != 5) {
                        graphics.setColor(8224125);
                    } else {
                        graphics.setColor(COLORS[colorTick % COLORS.length]);
                    }
                    graphics.drawString(timeText, 84 * instance.getWidth() / 128, 83 * instance.getHeight() / 128, 72);
                    graphics.setFont(FONT_BOLD_MEDIUM);
                    graphics.drawString((menuSelection + 1) + "",
                            26 * instance.getWidth() / 128, 83 * instance.getHeight() / 128, 65);
                    drawBackKey(graphics);
                    drawSelectKey(graphics);
                    drawFrame(graphics);
                    drawOverlay(graphics);
                    break;
                }
            case 6:
                {
                    // The panel starts 12 units above the top edge, so its 88-unit height ends at
                    // design row 76.
                    int top = 0;
                    top -= 12;
                    graphics.setFont(FONT_BOLD_SMALL);
                    graphics.setColor(3881787);
                    graphics.fillRect(0, (0 + top) * instance.getHeight() / 128, instance.getWidth() - 0,
                            88 * instance.getHeight() / 128);
                    graphics.setColor(COLORS[(colorTick + 1) % COLORS.length]);
                    graphics.drawString(texts[15], 3 * instance.getWidth() / 128, 12 * instance.getHeight() / 128,
                            68);
                    graphics.setColor(COLORS[(colorTick + 2) % COLORS.length]);
                    graphics.drawString("" + (currentLevel < 10 ? "0" + currentLevel : "" + currentLevel),
                            40 * instance.getWidth() / 128, 12 * instance.getHeight() / 128, 68);
                    // currentLevel is one-based here (index currentLevel - 1), while menuSelection
                    // indexes levels from zero on the level-select screen.
                    for (int dot = 0; dot < levelItemCounts[currentLevel - 1]; dot++) {
                        // Dots fill right to left in rows of ten, e.g. dot 12 lands in column 7 of
                        // row 1.
                        int column = 9 - dot % 10;
                        int row = dot / 10;
                        if (collectedCount > dot) {
                            graphics.setColor(COLORS[(colorTick - dot) % COLORS.length]);
                        } else {
                            graphics.setColor(8224125);
                        }
                        graphics.fillRect((67 + column * 6) * instance.getWidth() / 128,
                                (3 + row * 6) * instance.getHeight() / 128, 4 * instance.getWidth() / 128,
                                4 * instance.getHeight() / 128);
                    }
                    // The order here fixes what each menuSelection value means. Index 2 is the
                    // sound row, which also shows the on or off text.
                    String[] items = {texts[18], texts[17], texts[7], texts[20], texts[19]};
                    for (int item = 0; item < items.length; item++) {
                        int itemY = 12 * item;
                        int indent = 0;
                        if (menuSelection == item) {
                            indent = 5;
                            graphics.setColor(COLORS[(colorTick + 3 + item) % COLORS.length]);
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
                                (24 + itemY) * instance.getHeight() / 128, 68);
                        if (item == 2) {
                            graphics.drawString(soundEnabled == 1 ? texts[8] : texts[9], 80 * instance.getWidth() / 128,
                                    (24 + itemY) * instance.getHeight() / 128, 68);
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
                    graphics.setFont(FONT_BOLD_SMALL);
                    // colorIndex++ gives each highlighted element its own offset into the colour
                    // cycle, so elements drawn in the same frame get different colours.
                    graphics.setColor(COLORS[(resultTick + colorIndex++) % COLORS.length]);
                    graphics.drawString(texts[10] + (currentLevel < 10 ? "0" + currentLevel : "" + currentLevel),
                            6 * instance.getWidth() / 128, 11 * instance.getHeight() / 128, 68);
                    graphics.setColor(COLORS[(resultTick + colorIndex++) % COLORS.length]);
                    graphics.drawString(texts[11], instance.getWidth() - 6, 11 * instance.getHeight() / 128, 72);
                    for (int dot = 0; dot < levelItemCounts[menuSelection]; dot++) {
                        int dotX = 5 + dot * 5;
                        if (collectedCount > dot) {
                            graphics.setColor(COLORS[(colorTick - dot - menuSelection) % COLORS.length]);
                        } else {
                            graphics.setColor(8224125);
                        }
                        graphics.fillRect(dotX * instance.getWidth() / 128, 18 * instance.getHeight() / 128,
                                3 * instance.getWidth() / 128, 3 * instance.getHeight() / 128);
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(1 * instance.getWidth() / 128, 24 * instance.getHeight() / 128,
                            126 * instance.getWidth() / 128, 33 * instance.getHeight() / 128);
                    graphics.setFont(FONT_BOLD_SMALL);
                    graphics.setColor(7697781);
                    graphics.fillRect(0, 40 * instance.getHeight() / 128, instance.getWidth(), 1);
                    graphics.fillRect(0, 57 * instance.getHeight() / 128, instance.getWidth(), 1);
                    graphics.drawString(texts[13] + ":",
                            5 * instance.getWidth() / 128, 35 * instance.getHeight() / 128, 68);
                    int minutes = levelTime / 22 / 60;
                    int seconds = levelTime / 22 % 60;
                    int hundredths = 100 * (levelTime % 22) / 22;
                    graphics.drawString("" + (minutes < 10 ? "0" + minutes : "" + minutes) + "' "
                            + (seconds < 10 ? "0" + seconds : "" + seconds) + "\" "
                            + (hundredths < 10 ? "0" + hundredths : "" + hundredths),
                            120 * instance.getWidth() / 128, 35 * instance.getHeight() / 128, 72);
                    graphics.drawString(texts[12] + ":",
                            5 * instance.getWidth() / 128, 52 * instance.getHeight() / 128, 68);
                    // The bonus is shown as seconds and hundredths, with a minus sign when
                    // positive. For example, 33 ticks gives 1 second and 100*11/22 = 50, shown as
                    // -1,50.
                    int bonusSeconds = timeBonus / 22;
                    int bonusHundredths = 100 * (timeBonus % 22) / 22;
                    if (timeBonus > 0) {
                        graphics.setColor(COLORS[(resultTick + colorIndex++) % COLORS.length]);
                    }
                    graphics.drawString((timeBonus > 0 ? "-" : "") + bonusSeconds + ","
                            + (bonusHundredths < 10 ? "0" + bonusHundredths : "" + bonusHundredths),
                            120 * instance.getWidth() / 128, 52 * instance.getHeight() / 128, 72);
                    if (newRecord) {
                        graphics.setColor(COLORS[(resultTick + colorIndex++) % COLORS.length]);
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
                            120 * instance.getWidth() / 128, 69 * instance.getHeight() / 128, 72);
                    graphics.setColor(0);
                    graphics.fillRect(1 * instance.getWidth() / 128, 73 * instance.getHeight() / 128,
                            126 * instance.getWidth() / 128, 54 * instance.getHeight() / 128);
                    graphics.setColor(16777215);
                    graphics.drawString(texts[14] + ":",
                            45 * instance.getWidth() / 128, 86 * instance.getHeight() / 128, 72);
                    graphics.setColor(16777215);
                    graphics.fillRect(54 * instance.getWidth() / 128, 74 * instance.getHeight() / 128,
                            26 * instance.getWidth() / 128, 26 * instance.getHeight() / 128);
                    if (levelRank != 4 && levelRank != 5) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(COLORS[(resultTick + colorIndex++) % COLORS.length]);
                    }
                    graphics.setFont(FONT_BOLD_LARGE);
                    graphics.drawString(rankLabel(levelRank), 67 * instance.getWidth() / 128,
                            87 * instance.getHeight() / 128 + (FONT_BOLD_LARGE.getHeight() + 1) / 2, 33);
                    drawLeftSoftKey(graphics, 0 * instance.getHeight() / 128, texts[17]);
                    drawRightSoftKey(graphics, 0 * instance.getHeight() / 128, texts[16]);
                    drawFade(graphics, 0);
                    break;
                }
            case 10:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    drawTitle(graphics, texts[5]);
                    // Help text is wrapped on first use and kept in textLines. The loop below
                    // reads textLines, so wrapText must leave it non-null. Shown lines start at
                    // menuSelection and stop at design row 85.
                    if (textLines == null) {
                        wrapText(texts[21], 122 * instance.getWidth() / 128, FONT_BOLD_SMALL);
                    }
                    graphics.setFont(FONT_BOLD_SMALL);
                    graphics.setColor(16777215);
                    int y = 20 * instance.getHeight() / 128;
                    int line = menuSelection;
                    for (; y < 85 * instance.getHeight() / 128 && line < textLines.length; y += FONT_BOLD_SMALL.getHeight(), line++) {
                        graphics.drawString(textLines[line], 3 * instance.getWidth() / 128, y, 20);
                    }
                    drawBackKey(graphics);
                    if (menuSelection < textLines.length - 5 * instance.getHeight() / 128) {
                        drawRightSoftKey(graphics, 0, texts[16]);
                    }
                    drawFrame(graphics);
                    drawOverlay(graphics);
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
                            graphics.setColor(blendColor(COLORS[colorTick % COLORS.length], 0, percent));
                            graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                            break;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                        graphics.setColor(16777215);
                        // Credit lines use raw pixel offsets rather than the 128-unit grid, so
                        // their spacing does not scale with the screen.
                        int y = instance.getHeight() - (creditsScroll >> 12);
                        graphics.drawString("credits", instance.getWidth() / 2, y, 17);
                        y += 120;
                        graphics.setColor(16777215);
                        graphics.drawString("game design", instance.getWidth() / 2, y, 17);
                        y += 24;
                        int colorIndex = 0;
                        graphics.setColor(COLORS[((creditsScroll >> 12) + colorIndex++) % COLORS.length]);
                        graphics.drawString("Paul Leroy", instance.getWidth() / 2, y, 17);
                        y += 60;
                        graphics.setColor(16777215);
                        graphics.drawString("code", instance.getWidth() / 2, y, 17);
                        y += 24;
                        graphics.setColor(COLORS[((creditsScroll >> 12) + colorIndex++) % COLORS.length]);
                        graphics.drawString("Simon Arnaud", instance.getWidth() / 2, y, 17);
                        y += 60;
                        graphics.setColor(16777215);
                        graphics.drawString("gfx", instance.getWidth() / 2, y, 17);
                        y += 24;
                        graphics.setColor(COLORS[((creditsScroll >> 12) + colorIndex++) % COLORS.length]);
                        graphics.drawString("Paul Leroy", instance.getWidth() / 2, y, 17);
                        y += 60;
                        graphics.setColor(16777215);
                        graphics.drawString("sfx", instance.getWidth() / 2, y, 17);
                        y += 24;
                        graphics.setColor(COLORS[((creditsScroll >> 12) + colorIndex++) % COLORS.length]);
                        graphics.drawString("Remi Lefort", instance.getWidth() / 2, y, 17);
                        y += 24;
                        graphics.setColor(COLORS[((creditsScroll >> 12) + colorIndex++) % COLORS.length]);
                        graphics.drawString("theo blanc", instance.getWidth() / 2, y, 17);
                        y += 120;
                        // Set once the y below the staff block reaches 25 pixels. Adding the gaps,
                        // the "thanks" line sits 564 pixels below the first credits line, so this
                        // happens when the scroll reaches screen height + 539 pixels. Changing or
                        // adding any gap above moves that point.
                        if (y <= 25) {
                            creditsDone = true;
                        }
                        graphics.setColor(COLORS[(colorTick / 2 + colorIndex++) % COLORS.length]);
                        graphics.drawString("thanks", instance.getWidth() / 2, y, 17);
                        y += 12;
                        graphics.setColor(COLORS[(colorTick / 2 + colorIndex++) % COLORS.length]);
                        graphics.drawString("for playing!", instance.getWidth() / 2, y, 17);
                        y += 24;
                        graphics.setColor(COLORS[(colorTick / 2 + colorIndex++) % COLORS.length]);
                        graphics.drawString("studio.example", instance.getWidth() / 2, y, 17);
                        drawFade(graphics, 0);
                        break;
                    }
                    // When the credits are not rolling, this screen draws textLines, the same
                    // array the help screen fills, one line every 12 units from row 5.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                    int y = 5;
                    for (int line = 0; line < textLines.length; line++) {
                        graphics.setColor(COLORS[(colorTick + line) % COLORS.length]);
                        graphics.drawString(textLines[line], instance.getWidth() / 2, y * instance.getHeight() / 128,
                                17);
                        y += 12;
                    }
                    drawFrame(graphics);
                    drawOverlay(graphics);
                    break;
                }
            case 17:
                graphics.setColor(0);
                graphics.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                graphics.setColor(8224125);
                graphics.fillRect(1, 1, instance.getWidth() - 2, 30 * instance.getHeight() / 128);
                graphics.setColor(16777215);
                graphics.setFont(FONT_REGULAR_LARGE);
                graphics.drawString(texts[15], 10 * instance.getWidth() / 128, 14 * instance.getHeight() / 128,
                        68);
                graphics.setFont(FONT_BOLD_MEDIUM);
                // Levels below 10 get a leading zero, e.g. 7 shows as 07.
                graphics.drawString("" + (loadingLevel < 10 ? "0" + loadingLevel : "" + loadingLevel),
                        10 * instance.getWidth() / 128, 27 * instance.getHeight() / 128, 68);
                graphics.setColor(16777215);
                graphics.setFont(FONT_BOLD_SMALL);
                // loadingLevel is one-based, while levelTitles is indexed from zero.
                graphics.drawString(levelTitles[loadingLevel - 1], instance.getWidth() / 2, 70 * instance.getHeight() / 128, 65);
                graphics.setColor(9671571);
                graphics.drawString(loadingLabels[0] + "...",
                        3 * instance.getWidth() / 128,
                        instance.getHeight() + -14 * instance.getHeight() / 128, 68);
                // A negative loadingProgress hides the bar.
                if (loadingProgress >= 0) {
                    // The bar width scales with progress, e.g. 40 percent on a 176-pixel-wide
                    // screen gives 176*40/100 = 70 pixels. The bar is drawn full width and cut by
                    // this clip, whose height never drops below one pixel.
                    int barWidth = instance.getWidth() * loadingProgress / 100;
                    graphics.setClip(0, instance.getHeight() + -8 * instance.getHeight() / 128, barWidth,
                            1 * instance.getHeight() / 128 < 1 ? 1 : 1 * instance.getHeight() / 128);
                    for (int line = 0; line < 1; line++) {
                        graphics.setColor(COLORS[colorTick % COLORS.length]);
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
}
