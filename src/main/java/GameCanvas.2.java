import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas. paint() runs an intro path animation (phase2 2), then, in phase 3, draws the
 * screen selected by state[47] into screenBuffer and copies it out. loadStep() performs one
 * numbered loading stage per call.
 */
final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final int PLAYER_STAT_COUNT = 14;
    public static final int STATE_NONE = 0;
    private String[] loadingLabels = { "\u8f7d\u5165\u4e2d", "\u8f7d\u5165\u5b8c\u6bd5" };
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;
    public Image screenBuffer = null;
    public Graphics graphics = null;
    public Font font;
    private byte[] dataBuffer;
    /**
     * Shared int state. Indices read here include 4 (progress/scroll counter), 24, 44, 45, 47
     * (screen id), 54, 58, 60 and 71.
     */
    private int[] state = new int[75];
    private String playerName;
    /**
     * Settings choices. counts[0] indexes the three speedLabels; counts[1..3] index the two
     * onOffLabels. loadStep(0) sets all four to 1.
     */
    private byte[] counts = new byte[4];
    private static Image[] images = new Image[15];
    Image logoImage = null;
    private String[] menuItems = new String[23];
    private String[] menuLabels = new String[15];
    private String[] hudLabels = new String[15];
    private String[] helpList = new String[11];
    private int caretX;
    private static Image[] tileImages = new Image[31];
    private static Image spriteSheet = null;
    private static Image introImage = null;
    private static Image bgImage = null;
    private static Image background = null;
    private static Image backBuffer = null;
    private static Image backImage2 = null;
    private static Image[][] charImages2 = new Image[8][];
    private static Image titleImage = null;
    private static Image bottomRowImage = null;
    private static Image[] partImages = new Image[6];
    private static Image emblemImage;
    private static Image panelBackImage;
    private static int drawMode;
    private String[] messages = new String[50];
    private int[][] entryStats = new int[50][6];
    private String[] itemNames = new String[35];
    private String[] descriptions = new String[35];
    private int[][] itemData = new int[35][4];
    private int[] itemIds = new int[30];
    private int[] itemSlots = new int[30];
    private String[] texts = new String[146];
    private String[] menuTitles = { "\u6559\u5802", "\u5546\u5e97", "\u9053\u5177", "\u72b6\u6001", "\u79bb\u5f00",
            "\u9000\u51fa" };
    private String[] menuGame = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa" };
    private String[] speedLabels = { "\u6162", "\u4e2d", "\u5feb" };
    private String[] onOffLabels = { "\u5173", "\u5f00" };
    private String[] settingNames = { "\u6587\u5b57\u901f\u5ea6", "\u97f3\u4e50\u97f3\u91cf", "\u9707\u52a8\u6548\u679c", "\u624b\u673a\u706f\u5149",
            "\u6e38\u620f\u4ecb\u7ecd" };
    Image backImage;
    int phase2 = 1;
    int nextPhase;
    int cursor;
    int blinkTick;
    int[][] pathPoints = (int[][]) null;
    int pathIndex = 0;
    int endOffset = 0;
    int[] cursorPos = null;
    int[] levelGrid;
    /**
     * Rows 0-2 place partImages normally; rows 3-5 place the same images with drawMode 2. The two
     * halves must stay in the same order.
     */
    int[][] buttonRects = { { 0, 44 }, { 28, 60 }, { 49, 72 }, { 147, 44 }, { 127, 60 }, { 113, 72 } };
    /**
     * Each row's length sets how many images loadStep(7) loads for the matching partPrefixes
     * entry. Example: row 1 has five entries, so names "n/e31_1" to "n/e31_5" are loaded. Both
     * arrays and charImages2 must keep 8 rows.
     */
    int[][] charSpacing = { { 27, 27 }, { 16, 16, 16, 16, 14 }, { 25, 25, 25 }, { 23, 23, 23, 24 },
            { 15, 15, 15, 15, 9 }, { 26, 26, 26 }, { 20, 20, 20, 20 }, { 23, 23, 23, 22 } };
    String[] partPrefixes = { "n/e13", "n/e31", "n/e46", "n/e45", "n/e47", "n/e49", "n/e50", "n/e48" };
    int blinkPhase = 0;
    int blinkCounter2 = 0;
    int blinkFrame = 0;

    /**
     * Phase 1 moves to phase 2, resetting pathIndex, when pathIndex is below 20. Phase 2 draws
     * straight to the given Graphics; phase 3 draws into this.graphics.
     */
    public void paint(Graphics graphics) {
        if (this.phase2 == 1) {
            if (this.pathIndex < 20) {
                this.phase2 = 2;
                this.pathIndex = 0;
            }
        } else if (this.phase2 == 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The cursor moves at most 4 px per axis per frame and snaps to the target once within
            // 4 px, so it lands exactly on the waypoint, which the equality test below needs.
            // Example: x from 10 toward 19 goes 14, 18, then snaps to 19.
            if (Math.abs(this.cursorPos[0] - this.pathPoints[this.pathIndex + 1][0]) > 4) {
                if (this.cursorPos[0] > this.pathPoints[this.pathIndex + 1][0]) {
                    int[] iArr = this.cursorPos;
                    iArr[0] = iArr[0] - 4;
                } else {
                    int[] iArr2 = this.cursorPos;
                    iArr2[0] = iArr2[0] + 4;
                }
            } else {
                this.cursorPos[0] = this.pathPoints[this.pathIndex + 1][0];
            }
            if (Math.abs(this.cursorPos[1] - this.pathPoints[this.pathIndex + 1][1]) > 4) {
                if (this.cursorPos[1] > this.pathPoints[this.pathIndex + 1][1]) {
                    int[] iArr3 = this.cursorPos;
                    iArr3[1] = iArr3[1] - 4;
                } else {
                    int[] iArr4 = this.cursorPos;
                    iArr4[1] = iArr4[1] + 4;
                }
            } else {
                this.cursorPos[1] = this.pathPoints[this.pathIndex + 1][1];
            }
            graphics.setColor(0);
            // While segments remain, every finished segment is redrawn and then the live segment
            // up to the cursor. The loop pairs point index-1 with point index, covering segments 0
            // to pathIndex-1. On the final segment, the 36x40 top-left region of backImage is
            // drawn centred instead.
            if (this.pathIndex < this.pathPoints.length - 2) {
                for (int index = 1; index < this.pathIndex; index++) {
                    graphics.drawLine(this.pathPoints[index - 1][0], this.pathPoints[index - 1][1],
                            this.pathPoints[index][0], this.pathPoints[index][1]);
                }
                graphics.drawLine(this.pathPoints[this.pathIndex][0], this.pathPoints[this.pathIndex][1],
                        this.cursorPos[0], this.cursorPos[1]);
            } else {
                drawRegion(graphics, (screenWidth / 2) - (this.backImage.getWidth() / 2),
                        (screenHeight / 2) - (this.backImage.getHeight() / 2), this.backImage, 0, 0, 36, 40, 0);
            }
            // This 10x10 marker from (42,27) in backImage is centred on the cursor by the -5
            // offsets.
            drawRegion(graphics, this.cursorPos[0] - 5, this.cursorPos[1] - 5, this.backImage, 42, 27, 10, 10, 0);
            if (this.cursorPos[0] == this.pathPoints[this.pathIndex + 1][0] &&
                    this.cursorPos[1] == this.pathPoints[this.pathIndex + 1][1]) {
                // pathIndex stops at pathPoints.length - 2, so pathIndex + 1 stays a valid index.
                // This phase needs pathPoints to hold at least two points, and needs cursorPos and
                // backImage to be non-null.
                if (this.pathIndex < this.pathPoints.length - 2) {
                    this.pathIndex++;
                } else {
                    // On the last waypoint the revealed width of backImage grows by 4 px per frame
                    // from 42. Example: with a 100 px wide image, endOffset goes 0, 4, ... up to
                    // 60, when 42 + endOffset covers the whole width.
                    drawRegion(graphics, (screenWidth / 2) - (this.backImage.getWidth() / 2),
                            (screenHeight / 2) - (this.backImage.getHeight() / 2), this.backImage, 0, 0,
                            42 + this.endOffset, 40, 0);
                    if (this.endOffset < this.backImage.getWidth() - 42) {
                        this.endOffset += 4;
                    } else {
                        // Dropping the intro references lets those objects be collected. nextPhase
                        // is set to 1 as this switches to phase 3.
                        this.backImage = null;
                        this.pathPoints = (int[][]) null;
                        this.cursorPos = null;
                        this.pathIndex = 0;
                        this.endOffset = 0;
                        this.phase2 = 3;
                        this.nextPhase = 1;
                    }
                }
            }
        } else if (this.phase2 == 3) {
            // update() runs once per painted frame before any screen is drawn.
            update();
            // drawMode is reset to 0 each frame; screens that switch it to 2 set it back to 0
            // themselves.
            drawMode = 0;
            if (state[47] == 0) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0 + offsetX, 0 + offsetY, 240, 240);
            } else if (state[47] == 1) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
                this.graphics.setColor(1317185);
                this.graphics.fillRect(8 + offsetX, 118 + offsetY, 160, 6);
                this.graphics.setColor(4390755);
                // The track is 160 px wide, but the fill is 118 * state[4] / 16, so state[4] = 16
                // gives 118 px. The label shows only while state[4] % 4 is 0 or 1, which makes it
                // blink.
                this.graphics.fillRect(8 + offsetX, 118 + offsetY, (118 * state[4]) / 16, 4);
                if (state[4] % 4 < 2) {
                    drawText(this.graphics, "\u8f7d\u5165\u4e2d...", 10, 140, 16777215, 8, 0);
                }
            } else if (state[47] == 100) {
                drawScene();
            } else if (state[47] == 2) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
                // Four 44 px tiles fill the top and bottom rows at x 0, 44, 88, 132.
                for (int index = 0; index <= 3; index++) {
                    this.graphics.drawImage(titleImage, index * 44, 29, 0);
                    this.graphics.drawImage(bottomRowImage, index * 44, 147, 0);
                }
                // Pre-increments advance every frame. blinkFrame alternates 0 and 3 every three
                // frames: cursor 1-2 gives 0, 3-5 gives 3, 6-8 gives 0. This swaps partImages 0-2
                // for 3-5. blinkPhase toggles 0/1 to shift the side arrows by 2 px.
                this.blinkFrame = ((++this.cursor) / 3) % 2 * 3;
                this.blinkPhase = (((++this.blinkTick) / 3) % 2);
                for (int index = 0; index <= 2; index++) {
                    this.graphics.drawImage(partImages[index + this.blinkFrame], this.buttonRects[index][0],
                            this.buttonRects[index][1], 0);
                    // Mode 2 applies only to the second copy; it is reset to 0 after the loop.
                    drawMode = 2;
                    drawWithMode(this.graphics, partImages[index + this.blinkFrame], this.buttonRects[index + 3][0],
                            this.buttonRects[index + 3][1], 0, 0, 0, 0,
                            partImages[index + this.blinkFrame].getWidth(),
                            partImages[index + this.blinkFrame].getHeight());
                }
                this.graphics.drawImage(images[2], screenWidth / 2, 40, 17);
                drawMode = 0;
                // When state[71] is 1, entry 1 is skipped and rowOffsets packs the others into
                // rows 0-2 (entries 0, 2, 3). The arrows also go through rowOffsets. state[44]
                // must stay within 0..3 to index menuGame and rowOffsets.
                if (state[71] == 1) {
                    int[] rowOffsets = { 0, 1, 1, 2, 3 };
                    for (int index = 0; index < 4; index++) {
                        if (index != 1) {
                            int color;
                            if (state[44] == index) {
                                color = 16711680;
                            } else {
                                color = 16777215;
                            }
                            drawText(this.graphics, menuGame[index], 88, 115 + (17 * rowOffsets[index]), color, 8, 3);
                        }
                    }
                    drawClippedRotated(spriteSheet, 50 + (this.blinkPhase * 2), 117 + (rowOffsets[state[44]] * 17), 69, 18,
                            8, 8);
                    drawClippedRotated(spriteSheet, 117 - (this.blinkPhase * 2),
                            117 + (rowOffsets[state[44]] * 17), 69, 26, 8, 8);
                } else {
                    for (int index = 0; index < 4; index++) {
                        int color;
                        if (state[44] == index) {
                            color = 16711680;
                        } else {
                            color = 16777215;
                        }
                        drawText(this.graphics, menuGame[index], 88, 115 + (17 * index), color, 8, 3);
                    }
                    drawClippedRotated(spriteSheet, 50 + (this.blinkPhase * 2), 117 + (state[44] * 17), 69, 18, 8,
                            8);
                    drawClippedRotated(spriteSheet, 117 - (this.blinkPhase * 2), 117 + (state[44] * 17), 69, 26, 8,
                            8);
                }
                drawText(this.graphics, this.texts[31], 100, 224, 16777215, 8, 2);
                // For the first eight frames, two triangles are drawn with edges moving 15 px per
                // frame. Example: at cursor 1 the base spans -47..179; at cursor 8 it spans
                // 58..74. After that they are no longer drawn.
                if (this.cursor <= 8) {
                    this.graphics.fillTriangle(-8 + (this.cursor * 15), 28, -62 + (this.cursor * 15), 180,
                            194 - (this.cursor * 15), 180);
                    this.graphics.fillTriangle(-8 + (this.cursor * 15), 28, 194 - (this.cursor * 15), 180,
                            248 - (this.cursor * 15), 28);
                }
            } else if (state[47] == 6) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
                this.graphics.setColor(249, 238, 193);
                this.graphics.drawRoundRect(0, 50, screenWidth - 1, 110, 5, 5);
                this.graphics.setColor(145, 128, 58);
                this.graphics.fillRoundRect(1, 51, screenWidth, 109, 5, 5);
                if (state[45] == 0) {
                    int textColor = 16777215;
                } else {
                    int textColor = 8421504;
                }
                // The arrow sits at 64 + 20 * state[45], beside rows drawn at y 60, 80, ..., 140,
                // so state[45] is 0..4.
                drawClippedRotated(spriteSheet, 8, 64 + (state[45] * 20), 69, 18, 7, 7);
                drawText(this.graphics, this.settingNames[0], 25, 60, 16777215, 8, 0);
                // Speed options are 30 px apart and on/off options 60 px apart. 16711680 (red)
                // marks the chosen one and 16777215 (white) the rest.
                for (int index = 0; index < 3; index++) {
                    int color;
                    if (this.counts[0] == index) {
                        color = 16711680;
                    } else {
                        color = 16777215;
                    }
                    drawText(this.graphics, this.speedLabels[index], 85 + (30 * index), 60, color, 8, 0);
                }
                if (state[45] == 1) {
                    int textColor = 16777215;
                } else {
                    int textColor = 8421504;
                }
                drawText(this.graphics, this.settingNames[1], 25, 80, 16777215, 8, 0);
                for (int index = 0; index < 2; index++) {
                    int color;
                    if (this.counts[1] == index) {
                        color = 16711680;
                    } else {
                        color = 16777215;
                    }
                    drawText(this.graphics, this.onOffLabels[index], 85 + (60 * index), 80, color, 8, 0);
                }
                if (state[45] == 2) {
                    int textColor = 16777215;
                } else {
                    int textColor = 8421504;
                }
                drawText(this.graphics, this.settingNames[2], 25, 100, 16777215, 8, 0);
                for (int index = 0; index < 2; index++) {
                    int color;
                    if (this.counts[2] == index) {
                        color = 16711680;
                    } else {
                        color = 16777215;
                    }
                    drawText(this.graphics, this.onOffLabels[index], 85 + (60 * index), 100, color, 8, 0);
                }
                if (state[45] == 3) {
                    int textColor = 16777215;
                } else {
                    int textColor = 8421504;
                }
                drawText(this.graphics, this.settingNames[3], 25, 120, 16777215, 8, 0);
                for (int index = 0; index < 2; index++) {
                    int color;
                    if (this.counts[3] == index) {
                        color = 16711680;
                    } else {
                        color = 16777215;
                    }
                    drawText(this.graphics, this.onOffLabels[index], 85 + (60 * index), 120, color, 8, 0);
                }
                if (state[45] == 4) {
                    int textColor = 16777215;
                } else {
                    int textColor = 8421504;
                }
                drawText(this.graphics, this.settingNames[4], 25, 140, 16777215, 8, 0);
            } else if (state[47] == 9) {
                paintScene(this.graphics);
            } else if (state[47] == 10) {
                paintMain(this.graphics);
            } else if (state[47] == 11) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0 + offsetX, 0 + offsetY, 240, 240);
                drawText(this.graphics, this.texts[33], 120, 108, 16777215, 0, 2);
                this.graphics.drawImage(panelBackImage, 0, 0, 0);
                drawMode = 0;
                // Only values 1 and 2 of state[58] draw a background; any other value draws none.
                if (state[58] == 1) {
                    drawBackground(this.graphics, 1, state[54]);
                } else if (state[58] == 2) {
                    drawBackground(this.graphics, 0, state[54]);
                }
            } else if (state[47] != 12) {
                if (state[47] != 13) {
                    if (state[47] == 14) {
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawPanelFrame(this.graphics, (screenWidth / 2) - 26, (screenHeight / 2) - 26, 52, 18);
                        drawText(this.graphics, this.loadingLabels[1], ((screenWidth / 2) - 26) + 2,
                                ((screenHeight / 2) - 26) + 2, 16777215, 8, 0);
                    } else if (state[47] == 15) {
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        this.graphics.drawImage(background, 18, 25, 0);
                        drawPanelFrame(this.graphics, 14, 132, 140, 58);
                        drawText(this.graphics, "\u8bf7\u8f93\u5165\u4e3b\u4eba\u516c\u59d3\u540d", 20, 140, 16777215, 16, 0);
                        drawText(this.graphics, "\u786e\u5b9a", 37, 166, 16777215, 16, 0);
                        drawText(this.graphics, "\u8fd4\u56de", 103, 166, 16777215, 16, 0);
                        drawMode = 0;
                        // state[24] 0 or 1 puts the arrow at x 28 or 93, just left of the two
                        // buttons at 37 and 103.
                        drawClippedRotated(spriteSheet, 28 + (state[24] * 65), 172, 43, 27, 4, 7);
                    } else if (state[47] != 17 && state[47] != 18) {
                        if (state[47] == 21) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            this.graphics.setColor(16777215);
                            int top = 208 - state[4];
                            for (int j = 0; j < menuItems.length; j++) {
                                int y = top + (j * 16);
                                if (y > -12 && y < 220) {
                                    // Anchor 68 is BASELINE|LEFT. Adding the font baseline puts
                                    // the top of the text at y, matching the other scroll screens.
                                    this.graphics.drawString(menuItems[j], 6 + offsetX, y + font.getBaselinePosition(),
                                            68);
                                }
                            }
                        } else if (state[47] == 22) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int top = 208 - state[4];
                            for (int j = 0; j < menuLabels.length; j++) {
                                int y = top + (j * 16);
                                if (y > -12 && y < 220) {
                                    drawText(this.graphics, menuLabels[j], 6, y, 16777215, 8, 0);
                                }
                            }
                        } else if (state[47] == 23) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int top = 208 - state[4];
                            for (int j = 0; j < hudLabels.length; j++) {
                                int y = top + (j * 16);
                                if (y > -12 && y < 220) {
                                    drawText(this.graphics, hudLabels[j], 6, y, 16777215, 8, 0);
                                }
                            }
                        } else if (state[47] == 24) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
                            drawMode = 0;
                            this.graphics.drawImage(images[12],
                                    ((240 - images[12].getWidth()) / 2) + offsetX,
                                    ((240 - images[12].getHeight()) / 2) + offsetY, 20);
                            // state[54] is capped at 9 in the shared state itself, not only for
                            // this draw.
                            if (state[54] > 9) {
                                state[54] = 9;
                            }
                            drawBackground(this.graphics, 1, state[54]);
                        } else if (state[47] == 25) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0 + offsetX, 0 + offsetY, 240, 240);
                            drawMode = 0;
                            this.graphics.drawImage(images[12],
                                    ((240 - images[12].getWidth()) / 2) + offsetX,
                                    ((240 - images[12].getHeight()) / 2) + offsetX, 20);
                        } else if (state[47] == 26) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
                            drawText(this.graphics, this.settingNames[4], (screenWidth / 2) - 4, 16, 16777215, 8, 2);
                            for (int index = 0; index < 11; index++) {
                                drawText(this.graphics, this.helpList[index], 6, 44 + (index * 14), 16777215, 8, 0);
                            }
                        }
                    } else {
                        // This is a plain system font at SIZE_LARGE (16). It stays set on
                        // this.graphics for later frames.
                        this.font = Font.getFont(0, 0, 16);
                        this.graphics.setFont(this.font);
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        this.graphics.drawImage(background, 18, 25, 0);
                        drawPanelFrame(this.graphics, 14, 132, 140, 58);
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(26, 150, 116, 24);
                        // The caret blinks every three frames. It is an I-beam 16 px tall, drawn
                        // at caretX past the text box edge.
                        this.blinkFrame = (++this.blinkCounter2 / 3) % 2;
                        this.graphics.setColor(0, 0, 0);
                        this.graphics.drawString(this.playerName, 33, 154, 0);
                        if (this.blinkFrame == 1) {
                            this.graphics.drawLine(30 + this.caretX, 154, 34 + this.caretX, 154);
                            this.graphics.drawLine(32 + this.caretX, 154, 32 + this.caretX, 170);
                            this.graphics.drawLine(30 + this.caretX, 170, 34 + this.caretX, 170);
                        }
                    }
                } else {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawPanelFrame(this.graphics, (screenWidth / 2) - 26, (screenHeight / 2) - 26, 52, 18);
                    drawText(this.graphics, this.loadingLabels[0], ((screenWidth / 2) - 26) + 2,
                            ((screenHeight / 2) - 26) + 2, 16777215, 8, 0);
                }
            } else {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawPanelFrame(this.graphics, (screenWidth / 2) - 26, (screenHeight / 2) - 26, 52, 18);
                drawText(this.graphics, this.loadingLabels[0], ((screenWidth / 2) - 26) + 2,
                        ((screenHeight / 2) - 26) + 2, 16777215, 8, 0);
            }
            // These black bands are drawn into the buffer above and below the 240 px play area
            // before the buffer is copied out. Example: screenHeight 320 gives a 40 px top band
            // and a 44 px band starting at 240 + offsetY.
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, screenWidth, (screenHeight - 240) / 2);
            this.graphics.fillRect(0, 240 + offsetY, screenWidth, ((screenHeight - 240) / 2) + 4);
            // Anchor 20 is TOP|LEFT. The whole frame reaches the screen in this one copy.
            graphics.drawImage(this.screenBuffer, 0, 0, 20);
            graphics.setColor(255, 255, 255);
        }
    }

    /**
     * Stages are chosen by number; numbers with no branch do nothing. Step 0 sets defaults before
     * step 1 calls loadOptions().
     */
    private void loadStep(int step) {
        if (step == 0) {
            this.counts[0] = 1;
            this.counts[1] = 1;
            this.counts[2] = 1;
            this.counts[3] = 1;
        } else if (step == 1) {
            loadOptions();
        } else if (step == 2) {
            checkSave();
        } else {
            if (step == 3 || step == 4) {
            } else if (step == 5) {
                loadImageInto(images, 2, "i/t");
                loadImageInto(images, 3, "i/b");
                loadImageInto(images, 4, "c/l");
                loadImageInto(images, 5, "i/c1");
                loadImageInto(images, 6, "c/mi");
                this.logoImage = loadImage("c/mi1");
                loadImageInto(images, 7, "i/f");
                loadImageInto(images, 8, "c/s");
                loadImageInto(images, 9, "c/i");
                loadImageInto(images, 10, "c/ef");
                loadImageInto(images, 11, "c/me");
                loadImageInto(images, 12, "i/e");
                spriteSheet = loadImage("i/ui");
                backBuffer = loadImage("i/Player02");
                backImage2 = loadImage("i/Player03");
                bgImage = loadImage("i/c3");
                introImage = loadImage("i/c2");
                background = loadImage("i/Player01");
                titleImage = loadImage("c/c0/c");
                bottomRowImage = loadImage("c/c0/f");
                loadImageInto(partImages, 0, "c/c0/s1");
                loadImageInto(partImages, 1, "c/c0/s2");
                loadImageInto(partImages, 2, "c/c0/s3");
                loadImageInto(partImages, 3, "c/c0/s1_fz_v");
                loadImageInto(partImages, 4, "c/c0/s2_fz_v");
                loadImageInto(partImages, 5, "c/c0/s3_fz_v");
                // panelBackImage refers to the same Image object as images[12], not a separate
                // one.
                panelBackImage = images[12];
                emblemImage = loadImage("c/ef");
            } else if (step == 6) {
                // All tile slots except 2 and 3 are cleared, and only 2, 3, 11 and 12 are
                // reloaded, so every other slot is null after this step.
                tileImages[0] = null;
                tileImages[1] = null;
                tileImages[4] = null;
                tileImages[5] = null;
                tileImages[6] = null;
                tileImages[7] = null;
                tileImages[8] = null;
                tileImages[9] = null;
                tileImages[10] = null;
                tileImages[11] = null;
                tileImages[12] = null;
                tileImages[13] = null;
                tileImages[14] = null;
                tileImages[15] = null;
                tileImages[16] = null;
                tileImages[17] = null;
                tileImages[18] = null;
                tileImages[19] = null;
                tileImages[20] = null;
                tileImages[21] = null;
                tileImages[22] = null;
                tileImages[23] = null;
                tileImages[24] = null;
                tileImages[25] = null;
                tileImages[26] = null;
                tileImages[27] = null;
                tileImages[28] = null;
                tileImages[29] = null;
                tileImages[30] = null;
                loadImageInto(tileImages, 2, "c/d");
                loadImageInto(tileImages, 3, "c/ds");
                loadImageInto(tileImages, 11, "c/c");
                loadImageInto(tileImages, 12, "c/cs");
            } else if (step == 7) {
                for (int row = 0; row < this.charSpacing.length; row++) {
                    charImages2[row] = new Image[this.charSpacing[row].length];
                    for (int col = 0; col < this.charSpacing[row].length; col++) {
                        charImages2[row][col] = loadImage(
                                new StringBuffer().append(this.partPrefixes[row]).append("_").append(col + 1)
                                        .toString());
                    }
                }
            } else if (step == 8) {
                // dataBuffer exists only between step 8 and step 18, when it is released again.
                this.dataBuffer = new byte[3000];
            } else if (step == 9) {
                for (int k = 0; k < 17; k++) {
                }
            } else if (step == 10) {
                for (int k = 0; k < 16; k++) {
                }
            } else if (step == 11) {
                splitLines(readTextResource("d/tx", 4), this.texts);
            } else if (step == 12) {
                // Each of the 50 rows has text in column 0 and six integers in columns 1-6. A
                // missing cell throws and stops this step.
                String[][] table = new String[50][7];
                parseTable(readTextResource("d/e", 5), table);
                for (int row = 0; row < 50; row++) {
                    this.messages[row] = table[row][0];
                    for (int col = 0; col < 6; col++) {
                        this.entryStats[row][col] = Integer.parseInt(table[row][col + 1].trim());
                    }
                }
                String[][] emptyTable = (String[][]) null;
            } else if (step == 13) {
                String[][] table = new String[35][6];
                // All 30 slots are reset to -1 and state[60] to 0 before item data loads.
                for (int k = 0; k < 30; k++) {
                    this.itemSlots[k] = -1;
                    this.itemIds[k] = -1;
                }
                this.state[60] = 0;
                parseTable(readTextResource("d/i", 6), table);
                // Each row holds a name, a description and four integers. These cells are not
                // trimmed, so stray spaces make parseInt throw NumberFormatException.
                for (int row = 0; row < 35; row++) {
                    this.itemNames[row] = table[row][0];
                    this.descriptions[row] = table[row][1];
                    for (int col = 0; col < 4; col++) {
                        this.itemData[row][col] = Integer.parseInt(table[row][col + 2]);
                    }
                }
                String[][] emptyTable = (String[][]) null;
            } else if (step == 14) {
                splitLines(readTextResource("d/op", 0), this.menuItems);
            } else if (step == 15) {
                splitLines(readTextResource("d/be", 1), this.menuLabels);
            } else if (step == 16) {
                splitLines(readTextResource("d/te", 2), this.hudLabels);
            } else if (step == 17) {
                splitLines(readTextResource("d/h", 3), this.helpList);
            } else if (step == 18) {
                this.dataBuffer = null;
            } else if (step == 19) {
            } else if (step == 20) {
                // Only step 20 catches its exceptions. A failure there is printed and loading
                // carries on, while failures in other steps reach the caller.
                try {
                    applyOptions();
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append(" initno 20 ").append(e).toString());
                }
            }
        }
    }

}
