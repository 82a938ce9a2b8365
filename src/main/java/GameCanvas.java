import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class GameCanvas
        extends FullCanvas
        implements Runnable, CommandListener {

    /**
     * STATE_NONE and STATE_INIT are both 0 and cannot be told apart; PLAYER_STAT_COUNT and
     * ROW_HEIGHT sit among the state values but are not states.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_TITLE = 2;
    public static final int STATE_MAP = 3;
    public static final int STATE_BATTLE = 4;
    public static final int STATE_SHOP = 5;
    public static final int STATE_ITEM = 6;
    public static final int STATE_STATUS = 7;
    public static final int STATE_DIALOG = 8;
    public static final int STATE_SETTINGS = 9;
    public static final int STATE_SAVE = 13;
    public static final int STATE_PAUSE = 12;
    /**
     * This matches the length of stats and flags and the 14-int loops in load and reset.
     */
    public static final int PLAYER_STAT_COUNT = 14;
    public static final int STATE_ENDING = 15;
    public static final int ROW_HEIGHT = 16;
    public static final int STATE_OPTIONS = 17;
    public static final int STATE_CREDITS = 18;
    /**
     * Digit key codes are the character codes of '0' to '9'.
     */
    public static final int KEY_DIGIT_0 = 48;
    public static final int KEY_DIGIT_1 = 49;
    public static final int KEY_DIGIT_2 = 50;
    public static final int KEY_DIGIT_3 = 51;
    public static final int KEY_DIGIT_4 = 52;
    public static final int KEY_DIGIT_5 = 53;
    public static final int KEY_DIGIT_6 = 54;
    public static final int KEY_DIGIT_7 = 55;
    public static final int KEY_DIGIT_8 = 56;
    public static final int KEY_DIGIT_9 = 57;
    /**
     * The negative codes are the values FullCanvas reports for the arrow and soft keys.
     */
    public static final int KEY_LEFT = -3;
    public static final int KEY_UP = -1;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_DOWN = -2;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int STATE_NONE = 0;
    public static final int DIR_NONE = 2;
    public static final int DIR_FIRST = 1;
    public static final int DIR_SECOND = 3;
    public static final int DIR_SIXTH = 6;
    public static final int DIR_FIFTH = 5;
    /**
     * Colours are 0xRRGGBB values, e.g. COLOR_RED 16711680 is 0xFF0000.
     */
    public static final int COLOR_WHITE = 16777215;
    public static final int MODE_START = 0;
    public static final int COLOR_GREEN = 65280;
    public static final int COLOR_RED = 16711680;
    public static final int COLOR_MAGENTA = 16711935;
    public static final int COLOR_YELLOW = 16776960;
    public static final int COLOR_GRAY = 8421504;
    public static final int COLOR_SILVER = 12632256;
    public static final int COLOR_CYAN = 65535;
    public static final int KEY_SOFT_RIGHT=-7;
    public static final int MODE_NONE=0;
    public static final int MODE_SECONDARY=2;
    public static final int STATE_MENU = 2;

    // 是否开启音乐
    private boolean musicEnabled;

    private static Player musicPlayer;

    private static int currentTrack = -1;

    private String[] loadingLabels;

    DirectGraphics directGraphics;

    /**
     * This must be assigned before applyOptions runs, because applyOptions calls it directly.
     */
    DeviceControl deviceControl;

    Thread gameThread;

    // 描画位置のオフセット
    public static int offsetX;

    public static int offsetY;

    // 画面サイズ (220x224基準で拡縮)
    public static int screenWidth;

    public static int screenHeight;

    public static int scaleX;

    public static int scaleY;

    public Image offscreenImage;

    public Graphics graphics;

    public Font font;

    private byte[] dataBuffer;

    /**
     * Shared int state. Indices read here include 4 (progress/scroll counter), 24, 44, 45, 47
     * (screen id), 54, 58, 60 and 71.
     */
    // state[0]: pressed key bits
    // state[4]: frame counter of the current screen
    // state[44]: main menu index
    // state[45]: options menu index
    // state[47]: current screen
    // state[57]: screen to return to from the options menu
    // 0 key state, 1 last key state
    // 14 menu selection, 15 menu length, 16 menu scroll
    // 49 level, 55 tile offset, 56 tile frame count
    // 60 length of bag, 71 no saved game
    // 程序状态变量
    private int[] state;

    // 玩家名字
    private String playerName;

    // 2 attack, 3 defense, 10-12 equipped bag slots
    // 玩家属性，8 为地图位置（y * 32 + x）
    /**
     * Indices used here: 0 experience, 5 level (1-based), 6 current HP, 8 player cell in the 32x32
     * maze, 9 facing 0..3 (N, E, S, W); 1 is printed as a number on the status bar.
     */
    private int[] stats;

    /**
     * Settings choices. optionValues[0] indexes the three textSpeedNames; optionValues[1..3] index the two
     * onOffLabels. loadStep(0) sets all four to 1.
     */
    // option values: index 0 ranges 0..2, the others 0..1
    // 游戏选项 1 音乐 2 震动 3 背光
    private byte[] optionValues;

    /**
     * Image tables are static, so they are shared by all instances and outlive any one canvas.
     */
    // 整个游戏使用到的图片
    private static Image[] images = new Image[15];

    Image mapTilesImage;

    private static Image[] enemyImages = new Image[7];

    private static Image[] effectImages = new Image[4];

    private String[] openingLines;

    private String[] endingALines;

    private String[] endingBLines;

    private String[] helpLines;

    private int caretX;

    // 迷宮タイル画像
    private static Image[] tileImages = new Image[31];

    // スプライトシート
    private static Image spriteSheet = null;

    private static Image churchImage = null;

    private static Image roomImage = null;

    private static Image playerImage = null;

    private static Image churchKeeperImage = null;

    private static Image shopKeeperImage = null;

    private static Image[][] glyphImages = new Image[8][];

    private static Image topRowImage = null;

    private static Image bottomRowImage = null;

    private static Image[] partImages = new Image[6];

    private static Image emblemImage;

    private static Image panelBackImage;

    // 当前层的地图，32x32 格，下标 y * 32 + x
    private byte[] mapCells;

    // 各层地图的已探索标记，每层 32x32 位
    private byte[][] exploredBits;

    // 描画変換モード (0..6)
    private static int drawMode;

    private Random random;

    private StringBuffer textQueue;

    private StringBuffer[] messageRows;

    private StringBuffer[] descriptionRows;

    private String[] enemyNames;

    private int[][] enemyStatTable;

    private String enemyName;

    private int[] enemyStats;

    private int[] enemyAbilities;

    private String[] itemNames;

    private String[] itemDescriptions;

    // 0 type, 3 power
    // 物品数据
    private int[][] itemStats;

    // 背包物品
    private int[] itemIds;

    /**
     * -1 marks an empty slot. loadGame counts the other entries into state[60].
     */
    private int[] itemSlots;

    // -2 ends the list
    private int[] listItemIds;

    private String[][] events;

    private int[] flags;

    // 游戏出现字符串表
    private String[] texts;

    /**
     * The map is 32 tiles wide. Indexed by facing 0 to 3, the first column is one step forward: up
     * -32, right +1, down +32, left -1. The second column is the tile to the left of that facing.
     */
    // 向きごとのマップオフセット {前方, 横}
    private int[][] directionOffsets;

    /**
     * The threshold for each level is at index level-1. The last two entries sit above any reachable
     * experience.
     */
    // 経験値テーブル
    private int[] expTable;

    // value indexed by level - 1
    /**
     * Indexed by level minus one, so level 1 gives 20 and level 20 gives 990.
     */
    private int[] hpTable;

    private int[] eventRowCounts;

    private int[] levelUpPoints;

    // base gold found, indexed by map
    private int[] goldBonus;

    private int[] encounterLevels;

    private int[] firstEnemyIds;

    private int[] floorEnemyCounts;

    private int[] enemyImageCounts;

    private int[] dropItemBase;

    private int[] dropItemRange;

    private String[] townMenuItems;

    private String[] recoverMenuItems;

    private String[] okBackItems;

    private String[] infoMenuItems;

    private String[] titleMenuItems;

    private String[] textSpeedNames;

    private String[] sizeNames;

    private String[] onOffLabels;

    private String[] settingNames;

    private String[] exitNames;

    private String[] shopMenuItems;

    private String[] slotMenuItems;

    private String[] floorNames;

    private String[] storyLines;

    Image logoImage;

    int paintPhase;

    Display display;

    int frameMillis;

    int dialogPage;

    static boolean running = true;

    int titleFrame;

    int arrowTick;

    int[][] pathPoints;

    int pathIndex;

    int logoRevealWidth;

    int[] penPos;

    int colIndex;

    StringBuffer overflowText;

    int overflowState;

    boolean noteIsNew;

    int[] enemyImageIds;

    int mapBlinkCount;

    boolean singleDigit;

    /**
     * Character counts after UTF-8 decoding, not byte counts, indexed by the textIndex argument of
     * readTextResource.
     */
    int[] textLengths;

    /**
     * One string per typed position of the name being entered.
     */
    String[] inputChars;

    int inputSlot;

    int lastDigitKey;

    int[] scaleSourcePixels;

    int[] scaledPixels;

    int townBackdrop;

    int eventId;

    int[][] captionPositions;

    int[][] glyphOrigins;

    /**
     * Rows 0-2 place partImages normally; rows 3-5 place the same images with drawMode 2. The two
     * halves must stay in the same order.
     */
    int[][] partPositions;

    /**
     * Each row's length sets how many images loadStep(7) loads for the matching glyphImagePrefixes
     * entry. Example: row 1 has five entries, so names "n/e31_1" to "n/e31_5" are loaded. Both
     * arrays and glyphImages must keep 8 rows.
     */
    int[][] glyphAdvances;

    String[] glyphImagePrefixes;

    int captionFadingOut;

    int wheelTurnFrames;

    int captionPauseFrames;

    int menuIndex;

    int introPhase;

    int emblemOffset;

    int wipeStep;

    int blinkCounter2;

    int blinkFrame;

    boolean glyphFadeStarted;

    boolean captionShowing;

    int[][] wheelPositions;

    boolean wheelTurning;

    boolean wheelTurnedBack;

    int attackIconPos;

    int itemIconPos;

    int fleeIconPos;

    int pageStart;

    int noteScrollTop;

    int visibleNoteRows;

    /**
     * Null until the first note is stored; case 13 only ever appends to it.
     */
    String[] notes;

    int lastRequestedTrack;

    byte selectedIndex;

    byte mode;

    byte[] saveData;

    Form smsForm;

    Command sendCommand;

    Command backCommand;

    Command yesCommand;

    Command noCommand;

    Command okCommand;

    public RecordStore recordStore;

    String[] storeNames;

    int arrowShift = 0;

    GameCanvas(Display display) {
        // Fields are assigned in the constructor rather than at declaration; screenWidth and
        // screenHeight must be set before the pathPoints table is built, since its last entry is
        // computed from them.
        musicEnabled = true;
        loadingLabels = new String[]{"载入中", "载入完毕"};
        directGraphics = null;
        deviceControl = null;
        offscreenImage = null;
        graphics = null;
        state = new int[75];
        stats = new int[14];
        optionValues = new byte[4];
        mapTilesImage = null;
        openingLines = new String[23];
        endingALines = new String[15];
        endingBLines = new String[15];
        helpLines = new String[11];
        mapCells = new byte[1024];
        exploredBits = new byte[8][128];
        // Seeded from the clock, so each run draws a different random sequence.
        random = new Random(System.currentTimeMillis());
        textQueue = new StringBuffer();
        messageRows = new StringBuffer[4];
        descriptionRows = new StringBuffer[5];
        enemyNames = new String[50];
        enemyStatTable = new int[50][6];
        enemyName = "";
        enemyStats = new int[7];
        enemyAbilities = new int[16];
        itemNames = new String[35];
        itemDescriptions = new String[35];
        itemStats = new int[35][4];
        itemIds = new int[30];
        itemSlots = new int[30];
        listItemIds = new int[31];
        events = new String[20][5];
        flags = new int[14];
        texts = new String[146];
        // The second column of each row equals the first column of the previous row (wrapping), so
        // the four rows are one cycle of the same four values.
        directionOffsets = new int[][]{
                {-32, -1}, {1, -32}, {32, 1}, {-1, 32}
        };
        // Both level tables hold 21 entries, the same length as levelUpPoints; keep them equal so one
        // index works for all three.
        expTable = new int[]{20, 50, 100, 170, 270, 410, 600, 850, 1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000,
                12500, 14500, 65535, 65536
        };
        hpTable = new int[]{20, 30, 50, 70, 90, 120, 150, 180, 220, 260,
                300, 350, 400, 450, 520, 590, 680, 770, 880, 990,
                65535
        };
        // These eight-entry tables have the same length as floorNames, glyphImagePrefixes, glyphOrigins
        // and glyphAdvances; adding an entry to one alone changes which indices are valid in the
        // others.
        eventRowCounts = new int[]{10, 8, 7, 8, 7, 10, 10, 20};
        levelUpPoints = new int[]{0, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 2, 4, 2, 4, 15};
        goldBonus = new int[]{30, 20, 10, 1, 40, 50, 60, 70};
        encounterLevels = new int[]{11, 9, 6, 4, 13, 16, 19, 22};
        firstEnemyIds = new int[]{20, 14, 7, 0, 26, 32, 38, 44};
        floorEnemyCounts = new int[]{6, 6, 7, 6, 6, 6, 6, 3};
        enemyImageCounts = new int[]{6, 6, 7, 7, 6, 6, 6, 6};
        dropItemBase = new int[]{8, 0, 0, 0, 26, 0, 0, 0};
        dropItemRange = new int[]{14, 7, 0, 0, 3, 0, 0, 0};
        townMenuItems = new String[]{"教堂", "商店", "道具", "状态", "离开", "退出"};
        recoverMenuItems = new String[]{"恢复体力", "保存进度", "离开教堂"};
        okBackItems = new String[]{"确定", "返回"};
        infoMenuItems = new String[]{"情报", "调查", "持有物", "状态", "系统", "返回"};
        titleMenuItems = new String[]{"新游戏", "继续游戏", "游戏设置", "退出"};
        textSpeedNames = new String[]{"慢", "中", "快"};
        sizeNames = new String[]{"无", "小", "中", "大"};
        onOffLabels = new String[]{"关", "开"};
        settingNames = new String[]{"文字速度", "音乐音量", "震动效果", "手机灯光", "游戏介绍"};
        exitNames = new String[]{"终止", "返回"};
        shopMenuItems = new String[]{"买武器", "买铠甲", "买盾牌", "买道具", "卖持有物", "出交易所"};
        slotMenuItems = new String[]{"保存", "终止", "返回"};
        floorNames = new String[]{"地上4F", "地上3F", "地上2F", "地上1F", "地下1F", "地下2F", "地下3F", "地下4F"};
        storyLines = new String[]{
                "", "这是一个没有秩序", "没有安宁的地方", "这里充斥着的", "就只有恐怖的魔物", "人们因此远离这片土地",
                "", "这里没有阳光", "没有生命", "但是即使如此黑暗的角落",
                "也终将被光明所照亮", "因为一个神秘的身影", "已经打入这片土地..."
        };
        paintPhase = 1;
        dialogPage = 1;
        pathPoints = null;
        pathIndex = 0;
        logoRevealWidth = 0;
        penPos = null;
        overflowText = new StringBuffer();
        overflowState = 0;
        noteIsNew = false;
        enemyImageIds = new int[7];
        mapBlinkCount = 0;
        singleDigit = false;
        textLengths = new int[]{671, 414, 607, 234, 2837, 1386, 1788, 399, 410, 321, 305, 375, 342, 556, 605};
        inputChars = new String[14];
        inputSlot = 0;
        lastDigitKey = 0;
        townBackdrop = 0;
        eventId = 0;
        captionPositions = new int[][]{
                {24, 92, 73, 108}, {24, 92, 60, 108}, {24, 92, 0, 0}, {24, 92, 97, 108}, {24, 92, 37, 108}, {24, 92, 38, 109}
        };
        glyphOrigins = new int[][]{
                {68, 96}, {48, 74}, {56, 73}, {58, 64}, {38, 90}, {22, 68}, {64, 71}, {107, 60}
        };
        partPositions = new int[][]{{0, 44}, {28, 60}, {49, 72}, {147, 44}, {127, 60}, {113, 72}};
        glyphAdvances = new int[][]{
                {27, 27}, {16, 16, 16, 16, 14}, {25, 25, 25}, {23, 23, 23, 24}, {15, 15, 15, 15, 9}, {26, 26, 26},
                {20, 20, 20, 20}, {23, 23, 23, 22}
        };
        glyphImagePrefixes = new String[]{"n/e13", "n/e31", "n/e46", "n/e45", "n/e47", "n/e49", "n/e50", "n/e48"};
        captionFadingOut = 0;
        wheelTurnFrames = 0;
        captionPauseFrames = 0;
        menuIndex = 0;
        introPhase = 0;
        emblemOffset = 0;
        wipeStep = 0;
        blinkCounter2 = 0;
        blinkFrame = 0;
        glyphFadeStarted = false;
        captionShowing = true;
        wheelPositions = new int[][]{{79, 96}, {53, 76}, {102, 79}, {60, 92}, {78, 65}, {95, 93}, {57, 83}, {96, 72}, {87, 96}};
        wheelTurning = false;
        wheelTurnedBack = false;
        attackIconPos = 0;
        itemIconPos = 0;
        fleeIconPos = 0;
        pageStart = 0;
        noteScrollTop = 0;
        visibleNoteRows = 6;
        notes = null;
        lastRequestedTrack = 0;
        mode = -1;
        saveData = new byte[4];
        recordStore = null;
        storeNames = new String[]{"", "", "", "", "SMS5"};
        this.display = display;
        // The logical screen is fixed at 176x208 and does not follow the canvas's reported size;
        // the off-screen buffer and every full-screen clip use these values.
        screenWidth = 176;
        screenHeight = 208;
        scaleX = (screenWidth / 220);
        scaleY = (screenHeight / 224);
        offscreenImage = Image.createImage(screenWidth, screenHeight);
        graphics = offscreenImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(graphics);

        // Every slot is filled with an empty buffer so later appends never meet a null element.
        for (int v = 0; v < 4; ++v) {
            messageRows[v] = new StringBuffer();
        }
        for (int v = 0; v < 5; ++v) {
            descriptionRows[v] = new StringBuffer();
        }

        // state holds 75 entries, so 74 is the last valid index.
        state[46] = 1;
        state[74] = 0;
        frameMillis = 100;
        try {
            // If the logo fails to load, the exception skips the rest of this block, leaving
            // pathPoints and penPos null.
            if (logoImage == null) {
                logoImage = Image.createImage("/Logo.png");
            }
            // 21 points; the last is derived from the screen, e.g. 176 / 2 - 4 = 84 and 208 / 2 +
            // 12 = 116.
            pathPoints = new int[][]{{35, 104}, {51, 120}, {55, 120}, {70, 105}, {70, 97}, {54, 81}, {51, 81}, {35, 97}, {35, 99}, {52, 116}, {54, 116}, {66, 104}, {66, 100}, {54, 88}, {52, 88}, {42, 98}, {42, 100}, {52, 110}, {54, 110}, {64, 100}, {screenWidth / 2 - 4, screenHeight / 2 + 12}};
            pathIndex = 0;
            penPos = new int[]{pathPoints[0][0], pathPoints[0][1]};
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The loop thread starts only after every field is set, so its first repaint sees a fully
        // built canvas.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run() {
        // running is static, so clearing it stops this loop for every instance; nothing else ends
        // it.
        while (running) {
            long frameStart = System.currentTimeMillis();
            // Frame pacing: repaint and wait for the paint to finish, then sleep for whatever is
            // left of frameMillis milliseconds. With frameMillis 100 and a 30 ms paint, the thread
            // sleeps 70 ms, giving about ten frames a second; a paint longer than 100 ms gets no
            // sleep.
            repaint();
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - frameStart;
            try {
                if (elapsed < frameMillis) {
                    Thread.sleep(frameMillis - elapsed);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Music is released while the canvas is hidden and restarted from lastRequestedTrack when it is
     * shown again, but only while musicEnabled is true.
     */
    public void hideNotify() {
        if (musicEnabled == true) {
            releaseMusic();
        }
    }

    public void showNotify() {
        if (musicEnabled == true) {
            playMusic(lastRequestedTrack);
        }
    }

    /**
     * Draws the width x height region starting at (srcX, srcY) of image at (x, y). The clip limits
     * output to the target rectangle and the image is shifted so the source corner lands on (x,
     * y): for srcX 16 and x 10 the image is drawn at -6. The offset arithmetic holds for a
     * top-left anchor.
     */
    public static void drawRegion(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height, int anchor) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, anchor);
        // The clip is reset to the whole logical screen rather than restored, so any clip the
        // caller had set is lost.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Phase 1 moves to phase 2, resetting pathIndex, when pathIndex is below 20. Phase 2 draws
     * straight to the given Graphics; phase 3 draws into this.graphics.
     */
    public void paint(Graphics screenGraphics) {
        if (this.paintPhase == 1) {
            if (this.pathIndex < 20) {
                this.paintPhase = 2;
                this.pathIndex = 0;
            }
        } else if (this.paintPhase == 2) {
            screenGraphics.setColor(COLOR_WHITE);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // The cursor moves at most 4 px per axis per frame and snaps to the target once within
            // 4 px, so it lands exactly on the waypoint, which the equality test below needs.
            // Example: x from 10 toward 19 goes 14, 18, then snaps to 19.
            if (Math.abs(this.penPos[0] - this.pathPoints[this.pathIndex + 1][0]) > 4) {
                if (this.penPos[0] > this.pathPoints[this.pathIndex + 1][0]) {
                    this.penPos[0] -= 4;
                } else {
                    this.penPos[0] += 4;
                }
            } else {
                this.penPos[0] = this.pathPoints[this.pathIndex + 1][0];
            }
            if (Math.abs(this.penPos[1] - this.pathPoints[this.pathIndex + 1][1]) > 4) {
                if (this.penPos[1] > this.pathPoints[this.pathIndex + 1][1]) {
                    this.penPos[1] -= 4;
                } else {
                    this.penPos[1] += 4;
                }
            } else {
                this.penPos[1] = this.pathPoints[this.pathIndex + 1][1];
            }
            screenGraphics.setColor(0);
            // While segments remain, every finished segment is redrawn and then the live segment
            // up to the cursor. The loop pairs point index-1 with point index, covering segments 0
            // to pathIndex-1. On the final segment, the 36x40 top-left region of logoImage is
            // drawn centred instead.
            if (this.pathIndex < this.pathPoints.length - 2) {
                for (int index = 1; index <= this.pathIndex; index++) {
                    screenGraphics.drawLine(this.pathPoints[index - 1][0], this.pathPoints[index - 1][1],
                            this.pathPoints[index][0], this.pathPoints[index][1]);
                }
                screenGraphics.drawLine(this.pathPoints[this.pathIndex][0], this.pathPoints[this.pathIndex][1],
                        this.penPos[0], this.penPos[1]);
            } else {
                drawRegion(screenGraphics, (screenWidth / 2) - (this.logoImage.getWidth() / 2),
                        (screenHeight / 2) - (this.logoImage.getHeight() / 2), this.logoImage, 0, 0, 36, 40, 0);
            }
            // This 10x10 marker from (42,27) in logoImage is centred on the cursor by the -5
            // offsets.
            drawRegion(screenGraphics, this.penPos[0] - 5, this.penPos[1] - 5, this.logoImage, 42, 27, 10, 10, 0);
            if (this.penPos[0] == this.pathPoints[this.pathIndex + 1][0] &&
                    this.penPos[1] == this.pathPoints[this.pathIndex + 1][1]) {
                // pathIndex stops at pathPoints.length - 2, so pathIndex + 1 stays a valid index.
                // This phase needs pathPoints to hold at least two points, and needs penPos and
                // logoImage to be non-null.
                if (this.pathIndex < this.pathPoints.length - 2) {
                    this.pathIndex++;
                } else {
                    // On the last waypoint the revealed width of logoImage grows by 4 px per frame
                    // from 42. Example: with a 100 px wide image, logoRevealWidth goes 0, 4, ... up to
                    // 60, when 42 + logoRevealWidth covers the whole width.
                    drawRegion(screenGraphics, (screenWidth / 2) - (this.logoImage.getWidth() / 2),
                            (screenHeight / 2) - (this.logoImage.getHeight() / 2), this.logoImage, 0, 0,
                            42 + this.logoRevealWidth, 40, 0);
                    if (this.logoRevealWidth < this.logoImage.getWidth() - 42) {
                        this.logoRevealWidth += 4;
                    } else {
                        // Dropping the intro references lets those objects be collected; the loop
                        // keeps its 100 ms frame pace in phase 3.
                        this.logoImage = null;
                        this.pathPoints = null;
                        this.penPos = null;
                        this.pathIndex = 0;
                        this.logoRevealWidth = 0;
                        this.paintPhase = 3;
                    }
                }
            }
        } else if (this.paintPhase == 3) {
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
                    drawText(this.graphics, "\u8f7d\u5165\u4e2d...", 10, 140, COLOR_WHITE, 8, 0);
                }
            } else if (state[47] == 100) {
                drawIntro();
            } else if (state[47] == 2) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
                // Four 44 px tiles fill the top and bottom rows at x 0, 44, 88, 132.
                for (int index = 0; index <= 3; index++) {
                    this.graphics.drawImage(topRowImage, index * 44, 29, 0);
                    this.graphics.drawImage(bottomRowImage, index * 44, 147, 0);
                }
                // Pre-increments advance every frame. blinkFrame alternates 0 and 3 every three
                // frames: titleFrame 1-2 gives 0, 3-5 gives 3, 6-8 gives 0. This swaps partImages 0-2
                // for 3-5. arrowShift toggles 0/1 to shift the side arrows by 2 px.
                this.blinkFrame = ((++this.titleFrame) / 3) % 2 * 3;
                this.arrowShift = (((++this.arrowTick) / 3) % 2);
                for (int index = 0; index <= 2; index++) {
                    this.graphics.drawImage(partImages[index + this.blinkFrame], this.partPositions[index][0],
                            this.partPositions[index][1], 0);
                    // Mode 2 applies only to the second copy; it is reset to 0 after the loop.
                    drawMode = 2;
                    drawImageRegion(this.graphics, partImages[index + this.blinkFrame], this.partPositions[index + 3][0],
                            this.partPositions[index + 3][1], 0, 0, 0, 0,
                            partImages[index + this.blinkFrame].getWidth(),
                            partImages[index + this.blinkFrame].getHeight());
                }
                this.graphics.drawImage(images[2], screenWidth / 2, 40, 17);
                drawMode = 0;
                // When state[71] is 1, entry 1 is skipped and rowOffsets packs the others into
                // rows 0-2 (entries 0, 2, 3). The arrows also go through rowOffsets. state[44]
                // must stay within 0..3 to index titleMenuItems and rowOffsets.
                if (state[71] == 1) {
                    int[] rowOffsets = { 0, 1, 1, 2, 3 };
                    for (int index = 0; index < 4; index++) {
                        if (index != 1) {
                            int color;
                            if (state[44] == index) {
                                color = COLOR_RED;
                            } else {
                                color = COLOR_WHITE;
                            }
                            drawText(this.graphics, titleMenuItems[index], 88, 115 + (17 * rowOffsets[index]), color, 8, 3);
                        }
                    }
                    drawClippedRotated(spriteSheet, 50 + (this.arrowShift * 2), 117 + (rowOffsets[state[44]] * 17), 69, 18,
                            8, 8);
                    drawClippedRotated(spriteSheet, 117 - (this.arrowShift * 2),
                            117 + (rowOffsets[state[44]] * 17), 69, 26, 8, 8);
                } else {
                    for (int index = 0; index < 4; index++) {
                        int color;
                        if (state[44] == index) {
                            color = COLOR_RED;
                        } else {
                            color = COLOR_WHITE;
                        }
                        drawText(this.graphics, titleMenuItems[index], 88, 115 + (17 * index), color, 8, 3);
                    }
                    drawClippedRotated(spriteSheet, 50 + (this.arrowShift * 2), 117 + (state[44] * 17), 69, 18, 8,
                            8);
                    drawClippedRotated(spriteSheet, 117 - (this.arrowShift * 2), 117 + (state[44] * 17), 69, 26, 8,
                            8);
                }
                drawText(this.graphics, this.texts[31], 100, 224, COLOR_WHITE, 8, 2);
                // For the first eight frames, two triangles are drawn with edges moving 15 px per
                // frame. Example: at titleFrame 1 the base spans -47..179; at titleFrame 8 it spans
                // 58..74. After that they are no longer drawn.
                if (this.titleFrame <= 8) {
                    this.graphics.fillTriangle(-8 + (this.titleFrame * 15), 28, -62 + (this.titleFrame * 15), 180,
                            194 - (this.titleFrame * 15), 180);
                    this.graphics.fillTriangle(-8 + (this.titleFrame * 15), 28, 194 - (this.titleFrame * 15), 180,
                            248 - (this.titleFrame * 15), 28);
                }
            } else if (state[47] == 6) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
                this.graphics.setColor(249, 238, 193);
                this.graphics.drawRoundRect(0, 50, screenWidth - 1, 110, 5, 5);
                this.graphics.setColor(145, 128, 58);
                this.graphics.fillRoundRect(1, 51, screenWidth, 109, 5, 5);
                if (state[45] == 0) {
                    int textColor = COLOR_WHITE;
                } else {
                    int textColor = COLOR_GRAY;
                }
                // The arrow sits at 64 + 20 * state[45], beside rows drawn at y 60, 80, ..., 140,
                // so state[45] is 0..4.
                drawClippedRotated(spriteSheet, 8, 64 + (state[45] * 20), 69, 18, 7, 7);
                drawText(this.graphics, this.settingNames[0], 25, 60, COLOR_WHITE, 8, 0);
                // Speed options are 30 px apart and on/off options 60 px apart. 16711680 (red)
                // marks the chosen one and 16777215 (white) the rest.
                for (int index = 0; index < 3; index++) {
                    int color;
                    if (this.optionValues[0] == index) {
                        color = COLOR_RED;
                    } else {
                        color = COLOR_WHITE;
                    }
                    drawText(this.graphics, this.textSpeedNames[index], 85 + (30 * index), 60, color, 8, 0);
                }
                if (state[45] == 1) {
                    int textColor = COLOR_WHITE;
                } else {
                    int textColor = COLOR_GRAY;
                }
                drawText(this.graphics, this.settingNames[1], 25, 80, COLOR_WHITE, 8, 0);
                for (int index = 0; index < 2; index++) {
                    int color;
                    if (this.optionValues[1] == index) {
                        color = COLOR_RED;
                    } else {
                        color = COLOR_WHITE;
                    }
                    drawText(this.graphics, this.onOffLabels[index], 85 + (60 * index), 80, color, 8, 0);
                }
                if (state[45] == 2) {
                    int textColor = COLOR_WHITE;
                } else {
                    int textColor = COLOR_GRAY;
                }
                drawText(this.graphics, this.settingNames[2], 25, 100, COLOR_WHITE, 8, 0);
                for (int index = 0; index < 2; index++) {
                    int color;
                    if (this.optionValues[2] == index) {
                        color = COLOR_RED;
                    } else {
                        color = COLOR_WHITE;
                    }
                    drawText(this.graphics, this.onOffLabels[index], 85 + (60 * index), 100, color, 8, 0);
                }
                if (state[45] == 3) {
                    int textColor = COLOR_WHITE;
                } else {
                    int textColor = COLOR_GRAY;
                }
                drawText(this.graphics, this.settingNames[3], 25, 120, COLOR_WHITE, 8, 0);
                for (int index = 0; index < 2; index++) {
                    int color;
                    if (this.optionValues[3] == index) {
                        color = COLOR_RED;
                    } else {
                        color = COLOR_WHITE;
                    }
                    drawText(this.graphics, this.onOffLabels[index], 85 + (60 * index), 120, color, 8, 0);
                }
                if (state[45] == 4) {
                    int textColor = COLOR_WHITE;
                } else {
                    int textColor = COLOR_GRAY;
                }
                drawText(this.graphics, this.settingNames[4], 25, 140, COLOR_WHITE, 8, 0);
            } else if (state[47] == 9) {
                paintTown(this.graphics);
            } else if (state[47] == 10) {
                paintDungeon(this.graphics);
            } else if (state[47] == 11) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0 + offsetX, 0 + offsetY, 240, 240);
                drawText(this.graphics, this.texts[33], 120, 108, COLOR_WHITE, 0, 2);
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
                                ((screenHeight / 2) - 26) + 2, COLOR_WHITE, 8, 0);
                    } else if (state[47] == 15) {
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        this.graphics.drawImage(playerImage, 18, 25, 0);
                        drawPanelFrame(this.graphics, 14, 132, 140, 58);
                        drawText(this.graphics, "\u8bf7\u8f93\u5165\u4e3b\u4eba\u516c\u59d3\u540d", 20, 140, COLOR_WHITE, 16, 0);
                        drawText(this.graphics, "\u786e\u5b9a", 37, 166, COLOR_WHITE, 16, 0);
                        drawText(this.graphics, "\u8fd4\u56de", 103, 166, COLOR_WHITE, 16, 0);
                        drawMode = 0;
                        // state[24] 0 or 1 puts the arrow at x 28 or 93, just left of the two
                        // buttons at 37 and 103.
                        drawClippedRotated(spriteSheet, 28 + (state[24] * 65), 172, 43, 27, 4, 7);
                    } else if (state[47] != 17 && state[47] != 18) {
                        if (state[47] == 21) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            this.graphics.setColor(COLOR_WHITE);
                            int top = 208 - state[4];
                            for (int j = 0; j < openingLines.length; j++) {
                                int y = top + (j * 16);
                                if (y > -12 && y < 220) {
                                    // Anchor 68 is BASELINE|LEFT. Adding the font baseline puts
                                    // the top of the text at y, matching the other scroll screens.
                                    this.graphics.drawString(openingLines[j], 6 + offsetX, y + font.getBaselinePosition(),
                                            68);
                                }
                            }
                        } else if (state[47] == 22) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int top = 208 - state[4];
                            for (int j = 0; j < endingALines.length; j++) {
                                int y = top + (j * 16);
                                if (y > -12 && y < 220) {
                                    drawText(this.graphics, endingALines[j], 6, y, COLOR_WHITE, 8, 0);
                                }
                            }
                        } else if (state[47] == 23) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int top = 208 - state[4];
                            for (int j = 0; j < endingBLines.length; j++) {
                                int y = top + (j * 16);
                                if (y > -12 && y < 220) {
                                    drawText(this.graphics, endingBLines[j], 6, y, COLOR_WHITE, 8, 0);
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
                                    ((240 - images[12].getHeight()) / 2) + offsetY, 20);
                        } else if (state[47] == 26) {
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
                            drawText(this.graphics, this.settingNames[4], (screenWidth / 2) - 4, 16, COLOR_WHITE, 8, 2);
                            for (int index = 0; index < 11; index++) {
                                drawText(this.graphics, this.helpLines[index], 6, 44 + (index * 14), COLOR_WHITE, 8, 0);
                            }
                        }
                    } else {
                        // This is a plain system font at SIZE_LARGE (16). It stays set on
                        // this.graphics for later frames.
                        this.font = Font.getFont(0, 0, 16);
                        this.graphics.setFont(this.font);
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        this.graphics.drawImage(playerImage, 18, 25, 0);
                        drawPanelFrame(this.graphics, 14, 132, 140, 58);
                        this.graphics.setColor(COLOR_WHITE);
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
                            ((screenHeight / 2) - 26) + 2, COLOR_WHITE, 8, 0);
                }
            } else {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawPanelFrame(this.graphics, (screenWidth / 2) - 26, (screenHeight / 2) - 26, 52, 18);
                drawText(this.graphics, this.loadingLabels[0], ((screenWidth / 2) - 26) + 2,
                        ((screenHeight / 2) - 26) + 2, COLOR_WHITE, 8, 0);
            }
            // These black bands are drawn into the buffer above and below the 240 px play area
            // before the buffer is copied out. Example: screenHeight 320 gives a 40 px top band
            // and a 44 px band starting at 240 + offsetY.
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, screenWidth, (screenHeight - 240) / 2);
            this.graphics.fillRect(0, 240 + offsetY, screenWidth, ((screenHeight - 240) / 2) + 4);
            // Anchor 20 is TOP|LEFT. The whole frame reaches the screen in this one copy.
            screenGraphics.drawImage(this.offscreenImage, 0, 0, 20);
            screenGraphics.setColor(255, 255, 255);
        }
    }

    /**
     * Stages are chosen by number; numbers with no branch do nothing. Step 0 sets defaults before
     * step 1 calls loadOptions().
     */
    private void loadStep(int step) {
        if (step == 0) {
            this.optionValues[0] = 1;
            this.optionValues[1] = 1;
            this.optionValues[2] = 1;
            this.optionValues[3] = 1;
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
                this.mapTilesImage = loadImage("c/mi1");
                loadImageInto(images, 7, "i/f");
                loadImageInto(images, 8, "c/s");
                loadImageInto(images, 9, "c/i");
                loadImageInto(images, 10, "c/ef");
                loadImageInto(images, 11, "c/me");
                loadImageInto(images, 12, "i/e");
                spriteSheet = loadImage("i/ui");
                churchKeeperImage = loadImage("i/Player02");
                shopKeeperImage = loadImage("i/Player03");
                roomImage = loadImage("i/c3");
                churchImage = loadImage("i/c2");
                playerImage = loadImage("i/Player01");
                topRowImage = loadImage("c/c0/c");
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
                for (int row = 0; row < this.glyphAdvances.length; row++) {
                    glyphImages[row] = new Image[this.glyphAdvances[row].length];
                    for (int col = 0; col < this.glyphAdvances[row].length; col++) {
                        glyphImages[row][col] = loadImage(
                                new StringBuffer().append(this.glyphImagePrefixes[row]).append("_").append(col + 1)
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
                    this.enemyNames[row] = table[row][0];
                    for (int col = 0; col < 6; col++) {
                        this.enemyStatTable[row][col] = Integer.parseInt(table[row][col + 1].trim());
                    }
                }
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
                    this.itemDescriptions[row] = table[row][1];
                    for (int col = 0; col < 4; col++) {
                        this.itemStats[row][col] = Integer.parseInt(table[row][col + 2]);
                    }
                }
            } else if (step == 14) {
                splitLines(readTextResource("d/op", 0), this.openingLines);
            } else if (step == 15) {
                splitLines(readTextResource("d/be", 1), this.endingALines);
            } else if (step == 16) {
                splitLines(readTextResource("d/te", 2), this.endingBLines);
            } else if (step == 17) {
                splitLines(readTextResource("d/h", 3), this.helpLines);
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


    /**
     * Advances one frame: dispatches on the current screen in state[47], then clears the key bits
     * so each press acts in only one frame.
     */
    public void update() {
        // Starts the vibration with a six-frame countdown in state[5] and clears the request flag.
        if (optionValues[2] == 1 && state[72] == 1) {
            state[5] = 6;
            state[72] = 0;
            deviceControl.startVibra(100, 600);
        }
        if (state[5] != 0) {
            state[5]--;
            if (state[5] < 0) {
                state[5] = 0;
            }
            if (state[5] == 0) {
                deviceControl.stopVibra();
            }
        }
        if (state[47] == 0) {
            loadImageInto(images, 1, "b/b");
            state[4] = 0;
            state[47] = 1;
            chooseLabels();
        } else if (state[47] == 100) {
            // nothing to do on this screen
        } else if (state[47] == 1) {
            loadStep(state[4]);
            state[4]++;
            // loadStep runs for steps 0 to 21, one per frame. After that, images 0 and 1 are
            // released.
            if (state[4] == 22) {
                images[0] = null;
                images[1] = null;
                // The main menu cursor starts at 0 when state[71] is 1, because item 1 is skipped
                // in that case.
                if (state[71] == 1) {
                    state[44] = 0;
                } else {
                    state[44] = 1;
                }
                playMusic(0);
                state[47] = 100;
                state[4] = 96;
                chooseLabels();
            }
        } else if (state[47] == 2) {
            // key bits: up 0x1000|4, down 0x8000|0x100, left 0x2000|0x10,
            // right 0x4000|0x40, fire 0x10000|0x20, back 0x20000
            if ((state[0] & 0x1000) != 0 || (state[0] & 4) != 0) {
                // Adding 4 before the modulo keeps the operand non-negative, so moving up from
                // item 0 wraps to item 3.
                state[44] = (state[44] + 4 - 1) % 4;
                colIndex = state[44];
                // When state[71] is 1, item 1 is skipped. Moving up from 2 lands on 1 and steps on
                // to 0, while colIndex keeps the index from before the skip.
                if (state[71] == 1 && state[44] == 1) {
                    state[44]--;
                }
            } else if ((state[0] & 0x8000) != 0 || (state[0] & 0x100) != 0) {
                state[44] = (state[44] + 1) % 4;
                colIndex = state[44];
                // Moving down from 0 onto the skipped item 1 continues to 2.
                if (state[71] == 1 && state[44] == 1) {
                    state[44]++;
                }
            } else if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                if (state[44] == 0) {
                    loadSaveData(4);
                    // Both new game and continue go on only if the first loaded byte is 8.
                    // Otherwise the form is shown instead.
                    if (saveData[0] != 8) {
                        mode = 0;
                        selectedIndex = 0;
                        updateMenu();
                        display.setCurrent(smsForm);
                    } else {
                        state[24] = 0;
                        state[47] = 15;
                        chooseLabels();
                    }
                } else if (state[44] == 1) {
                    loadSaveData(4);
                    if (saveData[0] != 8) {
                        mode = 0;
                        selectedIndex = 0;
                        updateMenu();
                        display.setCurrent(smsForm);
                    } else {
                        state[47] = 12;
                        chooseLabels();
                    }
                } else if (state[44] == 2) {
                    state[45] = 0;
                    state[57] = state[47];
                    state[47] = 6;
                    chooseLabels();
                } else if (state[44] == 3) {
                    DD2MIDlet.quit();
                }
            }
        } else if (state[47] == 6) {
            if ((state[0] & 0x1000) != 0 || (state[0] & 4) != 0) {
                state[45] = (state[45] + 5 - 1) % 5;
            } else if ((state[0] & 0x8000) != 0 || (state[0] & 0x100) != 0) {
                state[45] = (state[45] + 1) % 5;
            } else if ((state[0] & 0x2000) != 0 || (state[0] & 0x10) != 0) {
                // Row 4 holds no option value and optionValues has only four entries. Returning here
                // also skips clearKeyState at the end of update.
                if (state[45] > 3) {
                    return;
                }
                // optionValues is a byte array, so the value is clamped at 0 instead of going negative.
                optionValues[state[45]] -= 1;
                if (optionValues[state[45]] < 0) {
                    optionValues[state[45]] = 0;
                }
                applyOptions();
            } else if ((state[0] & 0x4000) != 0 || (state[0] & 0x40) != 0) {
                if (state[45] > 3) {
                    return;
                }
                optionValues[state[45]] += 1;
                // Option 0 is capped at 2 and options 1 to 3 at 1, matching the ranges noted for
                // optionValues.
                if (state[45] == 0 && optionValues[state[45]] > 2) {
                    optionValues[state[45]] = 2;
                } else if ((state[45] == 1 || state[45] == 2 || state[45] == 3) && optionValues[state[45]] > 1) {
                    optionValues[state[45]] = 1;
                }
                applyOptions();
            } else if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                if (state[45] == 4) {
                    state[47] = 26;
                    chooseLabels();
                }
            } else if ((state[0] & 0x20000) != 0) {
                // Options are saved only when leaving with back, and the screen returns to the one
                // recorded in state[57].
                saveOptions();
                state[47] = state[57];
                chooseLabels();
            }
        } else if (state[47] == 26) {
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x20000) != 0) {
                state[47] = 6;
                chooseLabels();
            }
        } else if (state[47] == 15) {
            if ((state[0] & 0x2000) != 0 || (state[0] & 0x10) != 0) {
                // With only two choices, both left and right flip the selection.
                state[24] = (state[24] + 1) % 2;
            } else if ((state[0] & 0x4000) != 0 || (state[0] & 0x40) != 0) {
                state[24] = (state[24] + 1) % 2;
            } else if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                if (state[24] == 1) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    state[47] = 2;
                    playMusic(0);
                    chooseLabels();
                } else {
                    // The name and all input slots are cleared before the input screen opens.
                    playerName = "";
                    caretX = 0;
                    inputSlot = 0;
                    lastDigitKey = 0;
                    for (int loopIndex = 0; loopIndex < inputChars.length; loopIndex++) {
                        inputChars[loopIndex] = "";
                    }
                    state[47] = 17;
                }
            }
        } else if (state[47] == 17) {
            cycleKeyInput();
        } else if (state[47] == 18) {
            // The length is counted in bytes in the platform default encoding, so a name must be 1
            // to 9 bytes. Anything else goes back to input screen 17.
            if ((playerName.getBytes().length) > 0 && playerName.getBytes().length < 10) {
                state[4] = 0;
                state[47] = 21;
                // Face 0, style 0 and size 8 are the MIDP system, plain and small constants.
                font = Font.getFont(0, 0, 8);
                graphics.setFont(font);
                chooseLabels();
                // A new game erases any stored info.
                if (hasInfo()) {
                    eraseInfo();
                }
            } else {
                state[47] = 17;
                chooseLabels();
            }
        } else if (state[47] == 20) {
            if ((state[0] & 0x2000) != 0 || (state[0] & 0x10) != 0) {
                state[24] = (state[24] + 1) % 2;
            } else if ((state[0] & 0x4000) != 0 || (state[0] & 0x40) != 0) {
                state[24] = (state[24] + 1) % 2;
            } else if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                if (state[24] == 1) {
                    state[24] = 0;
                    state[47] = 15;
                    chooseLabels();
                } else {
                    state[4] = 0;
                    state[47] = 21;
                    font = Font.getFont(0, 0, 8);
                    graphics.setFont(font);
                    chooseLabels();
                }
            }
        } else if (state[47] == 21) {
            state[4]++;
            // Fire skips ahead; otherwise the screen times out after (23 + 14) * 16 = 592 frames.
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || state[4] > (openingLines.length + 14) * 16) {
                resetGame();
                playMusic(0);
                state[52] = 0;
                state[47] = 9;
                townBackdrop = 0;
                chooseLabels();
            }
        } else if (state[47] == 22) {
            state[4]++;
            // The timeout here is (15 + 14) * 16 = 464 frames.
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || state[4] > (endingALines.length + 14) * 16) {
                if (state[71] == 1) {
                    state[44] = 0;
                } else {
                    state[44] = 1;
                }
                playMusic(0);
                state[47] = 2;
                chooseLabels();
            }
        } else if (state[47] == 23) {
            state[4]++;
            // This auto-advance also happens after 464 frames. The fire check below still runs in
            // the same frame and takes precedence.
            if (state[4] > (endingBLines.length + 14) * 16) {
                state[54] = 0;
                state[47] = 24;
                chooseLabels();
            }
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                if (state[71] == 1) {
                    state[44] = 0;
                } else {
                    state[44] = 1;
                }
                playMusic(0);
                state[47] = 2;
                chooseLabels();
            }
        } else if (state[47] == 24) {
            state[54]++;
            // The screen moves on after 10 frames. Fire returns to the main menu at any time.
            if (state[54] == 10) {
                state[47] = 25;
                chooseLabels();
            }
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                if (state[71] == 1) {
                    state[44] = 0;
                } else {
                    state[44] = 1;
                }
                playMusic(0);
                state[47] = 2;
                chooseLabels();
            }
        } else if (state[47] == 25) {
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                if (state[71] == 1) {
                    state[44] = 0;
                } else {
                    state[44] = 1;
                }
                playMusic(0);
                state[47] = 2;
                chooseLabels();
            }
        } else if (state[47] == 9) {
            // Exceptions are printed and swallowed, so the frame still finishes and the key bits
            // are cleared.
            try {
                updateTown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state[47] == 10) {
            updateDungeon();
        } else if (state[47] == 11) {
            if ((state[0] & 0x20000) != 0) {
                state[45] = 0;
                state[57] = state[47];
                state[47] = 6;
                chooseLabels();
                clearKeyState();
                return;
            } else if (state[58] == 0) {
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                    state[54] = 0;
                    state[58] = 2;
                    chooseLabels();
                }
            } else if (state[58] == 1) {
                // After 10 frames, this returns to waiting for fire.
                state[54]++;
                if (state[54] == 10) {
                    state[58] = 0;
                    chooseLabels();
                }
            } else if (state[58] == 2) {
                state[54]++;
                if (state[54] == 10) {
                    stats[6] = 1;
                    stats[13] = 0;
                    // Integer division truncates, for example 10 becomes 7.
                    stats[1] = (stats[1] * 3 / 4);
                    onTick();
                    playMusic(0);
                    state[52] = 0;
                    state[47] = 9;
                    townBackdrop = 0;
                    chooseLabels();
                }
            }
        } else if (state[47] == 12) {
            // Loading is deferred to the next update, so at least one frame passes with screen 13
            // set before loadGame runs.
            state[47] = 13;
            chooseLabels();
        } else if (state[47] == 13) {
            loadGame();
            loadInfo();
            // 1000 means no level is loaded, and fire then goes to screen 9 instead of screen 10.
            if (state[49] != 1000) {
                loadLevel(state[49]);
            }
            state[47] = 14;
            chooseLabels();
        } else if (state[47] == 14) {
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                if (state[49] == 1000) {
                    playMusic(0);
                    state[52] = 0;
                    state[47] = 9;
                    townBackdrop = 0;
                    chooseLabels();
                } else {
                    playMusic(1);
                    state[54] = 0;
                    state[48] = 0;
                    state[47] = 10;
                    chooseLabels();
                }
            }
        }
        clearKeyState();
    }


    // Town menu state machine: state[52] holds the current state, state[0] the pressed keys.
    private void updateTown() {
        // The 131072 key opens mode 6 from any state except these. States 6, 8, 9, 11, 12, 13 and
        // 20 use that key as their own back key, and 18, 21 and 22 are save and load steps that
        // must not be cut off. state[57] keeps the current mode so it can be restored.
        if (((state[0] & 131072) != 0) && state[52] != 18 && state[52] != 6
                && state[52] != 8 && state[52] != 12 && state[52] != 13
                && state[52] != 9 && state[52] != 11 && state[52] != 20
                && state[52] != 21 && state[52] != 22) {
            state[45] = 0;
            state[57] = state[47];
            state[47] = 6;
            chooseLabels();
            return;
        }
        if (state[52] == 0) {
            showText("", 0);
            state[54] = 0;
            state[52] = 1;
            chooseLabels();
        } else if (state[52] == 1) {
            state[54]++;
            // State 1 holds for 10 ticks before the menu text is shown.
            if (state[54] == 10) {
                state[41] = 0;
                state[52] = 3;
                chooseLabels();
            }
        } else if (state[52] == 2) {
            // This waits 10 ticks, then acts on state[70]: 0 saves, 1 loads level state[49], and 2
            // leaves for mode 2.
            state[54]++;
            if (state[54] == 10) {
                if (state[70] == 0) {
                    state[52] = 17;
                    chooseLabels();
                } else if (state[70] == 1) {
                    state[49] = 3;
                    state[52] = 21;
                    chooseLabels();
                } else if (state[70] == 2) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    playMusic(0);
                    state[47] = 2;
                    chooseLabels();
                }
            }
        } else if (state[52] == 3) {
            showText(texts[107], 0);
            state[52] = 4;
            chooseLabels();
        } else if (state[52] == 4) {
            if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
                // Adding 6 before subtracting keeps the left operand non-negative, because Java's
                // % keeps the sign of the dividend. Moving back from 0 therefore gives 5.
                state[41] = (state[41] + 6 - 1) % 6;
            } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
                state[41] = (state[41] + 1) % 6;
            } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0) {
                if (state[41] == 0) {
                    state[42] = 0;
                    state[52] = 5;
                    townBackdrop = 1;
                    chooseLabels();
                } else if (state[41] == 1) {
                    state[43] = 0;
                    state[52] = 7;
                    townBackdrop = 2;
                    chooseLabels();
                } else if (state[41] == 2) {
                    showText(townMenuItems[2], 0);
                    state[14] = 0;
                    buildItemList(4);
                    state[52] = 9;
                    chooseLabels();
                } else if (state[41] == 3) {
                    townBackdrop = 4;
                    if (stats[5] != 21) {
                        // stats[5] is used as a 1-based index into expTable, so it
                        // must be 1 to 21. At 21 the shown remainder is fixed at 0 instead of
                        // being read from the table.
                        showText(texts[143] + (expTable[stats[5] - 1] - stats[0]) + texts[144], 0);
                    } else {
                        showText(texts[143] + 0 + texts[144], 0);
                    }
                    state[52] = 11;
                    chooseLabels();
                } else if (state[41] == 4) {
                    showText("", 0);
                    state[54] = 0;
                    // These values are set before state 2's delay, so they are in place when level
                    // 3 is loaded through state 21.
                    stats[8] = 962;
                    stats[9] = 0;
                    state[37] = 0;
                    state[35] = 0;
                    state[70] = 1;
                    state[52] = 2;
                    chooseLabels();
                } else if (state[41] == 5) {
                    showText(townMenuItems[5], 0);
                    state[40] = 0;
                    state[52] = 20;
                    chooseLabels();
                }
            }
        } else if (state[52] == 5) {
            showText(texts[111], 0);
            // state[53] records where state 15 should continue once its message is done.
            state[53] = state[52];
            state[52] = 15;
            chooseLabels();
        } else if (state[52] == 6) {
            if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
                state[42] = (state[42] + 3 - 1) % 3;
            } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
                state[42] = (state[42] + 1) % 3;
            } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0) {
                if (state[42] == 0) {
                    showText(texts[113], 0);
                    state[24] = 0;
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                } else if (state[42] == 1) {
                    showText(texts[115], 0);
                    state[24] = 0;
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                } else if (state[42] == 2) {
                    showText("", 0);
                    state[52] = 3;
                    townBackdrop = 0;
                    chooseLabels();
                }
            } else if ((state[0] & 131072) != 0) {
                showText("", 0);
                state[52] = 3;
                townBackdrop = 0;
                chooseLabels();
            }
        } else if (state[52] == 7) {
            showText(texts[117], 0);
            state[53] = state[52];
            state[52] = 15;
            chooseLabels();
        } else if (state[52] == 8) {
            if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
                state[43] = (state[43] + 6 - 1) % 6;
            } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
                state[43] = (state[43] + 1) % 6;
            } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0) {
                state[14] = 0;
                state[16] = 0;
                if (state[43] == 0) {
                    showText(texts[121], 0);
                    buildItemList(0);
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                } else if (state[43] == 1) {
                    showText(texts[122], 0);
                    buildItemList(1);
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                } else if (state[43] == 2) {
                    showText(texts[123], 0);
                    buildItemList(2);
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                } else if (state[43] == 3) {
                    showText(texts[124], 0);
                    buildItemList(3);
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                } else if (state[43] == 4) {
                    showText(texts[119], 0);
                    buildItemList(4);
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                } else if (state[43] == 5) {
                    showText("", 0);
                    state[52] = 3;
                    townBackdrop = 0;
                    chooseLabels();
                }
            } else if ((state[0] & 131072) != 0) {
                showText("", 0);
                state[52] = 3;
                townBackdrop = 0;
                chooseLabels();
            }
        } else if (state[52] == 9) {
            if (moveCursor() == 1) {
                if (listItemIds[state[14]] == -2) {
                    state[52] = 3;
                    townBackdrop = 0;
                    chooseLabels();
                } else if (itemStats[listItemIds[state[14]]][0] == 0) {
                    if (stats[10] == itemSlots[state[14]]) {
                        // Choosing the item already in the slot empties the slot (-1). Choosing
                        // any other item fills it.
                        stats[10] = -1;
                    } else {
                        stats[10] = itemSlots[state[14]];
                    }
                } else if (itemStats[listItemIds[state[14]]][0] == 1) {
                    if (stats[11] == itemSlots[state[14]]) {
                        stats[11] = -1;
                    } else {
                        stats[11] = itemSlots[state[14]];
                    }
                } else if (itemStats[listItemIds[state[14]]][0] == 2) {
                    if (stats[12] == itemSlots[state[14]]) {
                        stats[12] = -1;
                    } else {
                        stats[12] = itemSlots[state[14]];
                    }
                } else if (itemStats[listItemIds[state[14]]][0] == 3) {
                    showText(playerName + texts[6] + itemNames[listItemIds[state[14]]] + texts[130], 1);
                    state[52] = 10;
                    chooseLabels();
                }
            } else if ((state[0] & 131072) != 0) {
                state[52] = 3;
                townBackdrop = 0;
                chooseLabels();
            }
        } else if (state[52] == 10) {
            if (state[18] == 1) {
                if (listItemIds[state[14]] == 24) {
                    removeItem(state[14]);
                    // The bonus is a fifth of the cap plus randomBelow(cap / 10 + 1). With a cap
                    // of 50 that is 10 + randomBelow(6). The total is then clamped to the cap.
                    int bonus = hpTable[stats[5] - 1] * 2 / 10
                            + randomBelow(hpTable[stats[5] - 1] / 10 + 1);
                    stats[6] = stats[6] + bonus;
                    if (stats[6] > hpTable[stats[5] - 1]) {
                        stats[6] = hpTable[stats[5] - 1];
                    }
                    showText(playerName + texts[131], 1);
                    state[53] = 9;
                    state[52] = 15;
                    chooseLabels();
                } else if (listItemIds[state[14]] == 25) {
                    // Item 25 is consumed only when stats[13] is 1. Otherwise the item stays
                    // and message 133 is shown.
                    if (stats[13] == 1) {
                        removeItem(state[14]);
                        stats[13] = 0;
                        showText(playerName + texts[132], 1);
                        state[53] = 9;
                        state[52] = 15;
                        chooseLabels();
                    } else {
                        showText(texts[133], 1);
                        state[53] = 9;
                        state[52] = 15;
                        chooseLabels();
                    }
                } else {
                    showText(texts[133], 1);
                    state[53] = 9;
                    state[52] = 15;
                    chooseLabels();
                }
            }
        } else if (state[52] == 11) {
            if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
                    || (state[0] & 131072) != 0) {
                showText("", 0);
                state[52] = 3;
                townBackdrop = 0;
                chooseLabels();
            }
        } else if (state[52] == 12) {
            if (moveCursor() == 1) {
                if (listItemIds[state[14]] == -2) {
                    state[52] = 7;
                    chooseLabels();
                } else {
                    showText(itemNames[listItemIds[state[14]]]
                            + texts[6]
                            + Integer.toString(itemStats[listItemIds[state[14]]][1]) + texts[125], 0);
                    state[24] = 0;
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                }
            } else if ((state[0] & 131072) != 0) {
                state[52] = 7;
                chooseLabels();
            }
        } else if (state[52] == 13) {
            if (moveCursor() == 1) {
                if (listItemIds[state[14]] == -2) {
                    state[52] = 7;
                    chooseLabels();
                } else if (itemStats[listItemIds[state[14]]][2] == 0) {
                    showText(texts[145], 1);
                    state[53] = 8;
                    state[52] = 15;
                    chooseLabels();
                } else {
                    showText(itemNames[listItemIds[state[14]]]
                            + texts[6]
                            + Integer.toString(itemStats[listItemIds[state[14]]][2]) + texts[126], 0);
                    state[24] = 0;
                    state[53] = state[52];
                    state[52] = 15;
                    chooseLabels();
                }
            } else if ((state[0] & 131072) != 0) {
                state[52] = 7;
                chooseLabels();
            }
        } else if (state[52] == 15) {
            if (state[18] == 1) {
                if (state[53] == 5) {
                    state[52] = 6;
                    chooseLabels();
                } else if (state[53] == 6) {
                    state[24] = 0;
                    state[52] = 16;
                    chooseLabels();
                } else if (state[53] == 7) {
                    state[52] = 8;
                    chooseLabels();
                } else if (state[53] == 8) {
                    if (state[43] == 0 || state[43] == 1 || state[43] == 2
                            || state[43] == 3) {
                        state[52] = 12;
                        chooseLabels();
                    } else if (state[43] == 4) {
                        state[52] = 13;
                        chooseLabels();
                    }
                } else if (state[53] == 14) {
                    state[24] = 0;
                    state[52] = 16;
                    chooseLabels();
                } else if (state[53] == 12 || state[53] == 13) {
                    state[24] = 0;
                    state[52] = 16;
                    chooseLabels();
                } else if (state[53] == 9) {
                    showText(townMenuItems[2], 0);
                    state[14] = 0;
                    buildItemList(4);
                    state[52] = 9;
                    chooseLabels();
                } else if (state[53] == 20) {
                    state[24] = 1;
                    state[52] = 16;
                    chooseLabels();
                }
            }
        } else if (state[52] == 16) {
            if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
                // With only two choices, stepping either way flips between 0 and 1, so both
                // directions share the same code.
                state[24] = (state[24] + 1) % 2;
            } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
                state[24] = (state[24] + 1) % 2;
            } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0) {
                if (state[24] == 0) {
                    if (state[53] == 6) {
                        if (state[42] == 0) {
                            // Church option 0 raises stats[6] to its cap and clears
                            // stats[13].
                            stats[6] = hpTable[stats[5] - 1];
                            stats[13] = 0;
                            showText(texts[106], 0);
                            state[53] = 5;
                        } else if (state[42] == 1) {
                            state[54] = 0;
                            state[70] = 0;
                            state[52] = 2;
                            chooseLabels();
                            return;
                        }
                    } else if (state[53] == 12) {
                        // Money is checked first but only deducted after addItem succeeds. A
                        // result of -1 leaves stats[1] untouched.
                        if (stats[1] >= itemStats[listItemIds[state[14]]][1]) {
                            int storageIndex = addItem(listItemIds[state[14]]);
                            if (storageIndex == -1) {
                                showText(texts[109], 0);
                                state[53] = 8;
                            } else {
                                stats[1] -= itemStats[listItemIds[state[14]]][1];
                                // If the new item's category is not 3, state 14 offers to equip
                                // it. Category-3 items go straight back to the shop menu.
                                if (itemStats[itemIds[storageIndex]][0] != 3) {
                                    showText(texts[127], 0);
                                    state[53] = 14;
                                } else {
                                    showText(texts[110], 0);
                                    state[53] = 8;
                                }
                            }
                        } else {
                            showText(texts[108], 0);
                            state[53] = 8;
                        }
                    } else if (state[53] == 13) {
                        removeItem(state[14]);
                        stats[1] += itemStats[listItemIds[state[14]]][2];
                        // After a sale, money is capped at 99999.
                        if (stats[1] > 99999) {
                            stats[1] = 99999;
                        }
                        showText(texts[110], 0);
                        buildItemList(4);
                        state[53] = 8;
                    } else if (state[53] == 14) {
                        if (itemStats[itemIds[itemSlots[state[60] - 1]]][0] == 0) {
                            stats[10] = itemSlots[state[60] - 1];
                        } else if (itemStats[itemIds[itemSlots[state[60] - 1]]][0] == 1) {
                            stats[11] = itemSlots[state[60] - 1];
                        } else if (itemStats[itemIds[itemSlots[state[60] - 1]]][0] == 2) {
                            stats[12] = itemSlots[state[60] - 1];
                        }
                        showText(texts[110], 0);
                        state[53] = 8;
                    } else if (state[53] == 20) {
                        showText("", 0);
                        state[54] = 0;
                        state[70] = 2;
                        state[52] = 2;
                        chooseLabels();
                        return;
                    }
                    // This is the shared tail of the "yes" branches that do not return. Each one
                    // has set the message and state[53], and state 15 picks the next state from
                    // that.
                    state[52] = 15;
                    chooseLabels();
                } else if (state[24] == 1) {
                    if (state[53] == 6) {
                        showText(texts[112], 0);
                        state[53] = 5;
                        state[52] = 15;
                        chooseLabels();
                    } else if (state[53] == 12) {
                        showText(texts[118], 0);
                        state[53] = 8;
                        state[52] = 15;
                        chooseLabels();
                    } else if (state[53] == 13) {
                        showText(texts[120], 0);
                        state[53] = 8;
                        state[52] = 15;
                        chooseLabels();
                    } else if (state[53] == 14) {
                        showText(texts[110], 0);
                        state[53] = 8;
                        state[52] = 15;
                        chooseLabels();
                    } else if (state[53] == 20) {
                        showText(townMenuItems[5], 0);
                        state[52] = 20;
                        chooseLabels();
                    }
                }
            }
        } else if (state[52] == 17) {
            // State 17 only steps to 18, so one tick passes before saveGame runs.
            state[52] = 18;
            chooseLabels();
        } else if (state[52] == 18) {
            saveInfo();
            saveGame();
            state[52] = 19;
            chooseLabels();
        } else if (state[52] == 19) {
            if ((state[0] & 65536) != 0 || (state[0] & 32) != 0) {
                showText(texts[116], 0);
                state[53] = 5;
                state[41] = 0;
                state[52] = 15;
            }
        } else if (state[52] == 20) {
            if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
                state[40] = (state[40] + 1) % 2;
            } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
                state[40] = (state[40] + 1) % 2;
            } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0) {
                if (state[40] == 0) {
                    showText(texts[142], 0);
                    state[53] = 20;
                    state[52] = 15;
                    chooseLabels();
                } else {
                    showText("", 0);
                    state[52] = 3;
                    townBackdrop = 0;
                    chooseLabels();
                }
            } else if ((state[0] & 131072) != 0) {
                showText("", 0);
                state[52] = 3;
                townBackdrop = 0;
                chooseLabels();
            }
        } else if (state[52] == 21) {
            // Loading and starting are split across two ticks. State 22 then sets state[47] to 10
            // to leave the town loop.
            loadLevel(state[49]);
            state[52] = 22;
            chooseLabels();
        } else if (state[52] == 22) {
            showText("", 0);
            playMusic(1);
            state[54] = 0;
            state[48] = 0;
            state[47] = 10;
            chooseLabels();
        }
        // advanceText runs on every tick, except while in state 11 with overflowState not equal to
        // -1.
        if (state[52] != 11 || overflowState == -1) {
            advanceText();
        }
    }


    private void updateDungeon(){
        boolean acted=false,moved=false,entered=false;
        // the cancel key opens the options menu unless the current sub-state handles it itself
        if(state[48]!=11&&state[48]!=12&&state[48]!=13&&state[48]!=50&&state[48]!=9&&state[48]!=15&&state[48]!=19&&state[48]!=21&&state[48]!=22&&!(state[48]==8&&state[50]==7)&&(state[0]&131072)!=0){
            state[45]=0;state[57]=state[47];state[47]=6;chooseLabels();return;}
        state[59]--;if(state[59]<0){state[59]=0;}
        if(state[48]==0){
            state[54]++;
            if(state[54]==10){
                if(state[32]==19){showText(texts[71],0);}else{showText("",0);}
                entered=true;state[3]=0;state[48]=2;chooseLabels();}
        }else if(state[48]==1){
            state[54]++;
            if(state[54]==10){
                if(state[32]==3){playMusic(0);showText("",0);state[52]=0;state[47]=9;townBackdrop=0;chooseLabels();}
                else if(state[32]==4){if(state[49]!=7){showText("",0);state[49]++;}state[48]=21;chooseLabels();}
                else if(state[32]==5){if(state[49]!=0){showText("",0);state[49]--;}state[48]=21;chooseLabels();}
                else if(state[32]==2){showText("",0);state[54]=0;state[58]=1;state[47]=11;chooseLabels();}
                else if(state[32]==1){if(state[71]==1){state[44]=0;}else{state[44]=1;}playMusic(0);state[47]=2;chooseLabels();}
                else if(state[32]==19){showText("",0);stats[8]=962;stats[9]=0;state[49]=3;state[48]=21;chooseLabels();}
                else if(state[32]==20){state[4]=0;state[47]=22;chooseLabels();}
                else if(state[32]==21){state[4]=0;state[47]=23;chooseLabels();}
                else{state[48]=2;chooseLabels();}}
        }else if(state[48]==2){
            if((state[0]&65536)==0&&(state[0]&32)==0){
                if((state[0]&262144)!=0){state[38]=stats[8]%32;state[39]=stats[8]/32;state[48]=9;chooseLabels();}
                else if((state[0]&4096)==0&&(state[0]&4)==0&&((state[1]&4096)==0&&(state[1]&4)==0||state[59]!=0)){
                    if((state[0]&8192)==0&&(state[0]&16)==0){
                        if((state[0]&16384)==0&&(state[0]&64)==0){
                            // A facing stays in 0..3. Adding 2 turns around, and adding 1 or 3 turns one way or the other
                            // without going negative.
                            if((state[0]&32768)!=0||(state[0]&256)!=0){showText("",0);stats[9]=(stats[9]+2)%4;state[37]=(state[37]+1)%2;state[35]=(state[35]+1)%2;acted=true;}
                        }else{showText("",0);stats[9]=(stats[9]+1)%4;state[37]=(state[37]+1)%2;state[35]=(state[35]+1)%2;acted=true;}
                    }else{showText("",0);stats[9]=(stats[9]+3)%4;state[37]=(state[37]+1)%2;state[35]=(state[35]+1)%2;acted=true;}
                }else{
                    state[59]=6;int target=stats[8]+directionOffsets[stats[9]][0];
                    // Tiles 0, 4 and 5 stop a walk. Tiles 4 and 5 are handled through the confirm branch below.
                    if(mapCells[target]!=0&&mapCells[target]!=4&&mapCells[target]!=5){showText("",0);stats[8]=target;revealArea();state[37]=(state[37]+1)%2;acted=true;moved=true;}
                    else{showText(texts[38],0);}}
            }else{
                int target=stats[8]+directionOffsets[stats[9]][0];
                if(mapCells[target]==4){showText(texts[35],0);state[48]=3;}
                else if(mapCells[target]==5){
                    int eventRow=findEvent(target);
                    if(eventRow==-1){showText(texts[35],0);state[48]=3;}
                    else{int lockIndex=Integer.parseInt(events[eventRow][3]);
                        // A lockIndex of -1 acts as an unlocked door and lets state 3 pass through. Any other index passes
                        // only when its flags entry is 1. Otherwise state 4 returns without moving.
                        if(lockIndex==-1){showText(texts[35],0);state[48]=3;}
                        else if(flags[lockIndex]==1){showText(texts[37],0);state[48]=3;}
                        else{showText(texts[36],0);state[48]=4;}}
                }else{showText("",0);state[36]=0;state[48]=11;}
                chooseLabels();}
        }else if(state[48]==3){
            // Confirming steps twice, onto the door and then past it, and reveals the area after each step.
            if(state[18]==1){stats[8]=stats[8]+directionOffsets[stats[9]][0];revealArea();stats[8]=stats[8]+directionOffsets[stats[9]][0];revealArea();state[37]=(state[37]+1)%2;state[35]=(state[35]+1)%2;acted=true;moved=true;state[48]=2;chooseLabels();}
        }else if(state[48]==4){
            if(state[18]==1){state[48]=2;chooseLabels();}
        }else if(state[48]==6){
            if(state[18]==1){state[24]=0;state[48]=16;chooseLabels();}
        }else if(state[48]==50){
            if((state[0]&65536)==0&&(state[0]&32)==0&&(state[0]&131072)==0){
                if((state[0]&4096)==0&&(state[0]&4)==0){if(((state[0]&32768)!=0||(state[0]&256)!=0)&&notes!=null&&notes.length>visibleNoteRows){noteScrollTop++;}}
                else if(noteScrollTop>0){noteScrollTop--;}
            }else{showText("",0);state[48]=11;chooseLabels();}
        }else if(state[48]==7){
            if(state[18]==1){state[24]=1;state[48]=17;chooseLabels();}
        }else if(state[48]==8){
            updateBattle();
        }else if(state[48]==9){
            if((state[0]&4096)==0&&(state[0]&4)==0&&((state[1]&4096)==0&&(state[1]&4)==0||state[59]!=0)){
                if((state[0]&32768)==0&&(state[0]&256)==0&&((state[1]&32768)==0&&(state[1]&256)==0||state[59]!=0)){
                    if((state[0]&8192)==0&&(state[0]&16)==0&&((state[1]&8192)==0&&(state[1]&16)==0||state[59]!=0)){
                        if((state[0]&16384)==0&&(state[0]&64)==0&&((state[1]&16384)==0&&(state[1]&64)==0||state[59]!=0)){
                            if((state[0]&131072)!=0){state[48]=2;chooseLabels();}
                        }else{state[38]++;if(state[38]>30){state[38]=30;}state[59]=6;}
                    }else{state[38]--;if(state[38]<1){state[38]=1;}state[59]=6;}
                }else{state[39]++;if(state[39]>30){state[39]=30;}state[59]=6;}
            }else{state[39]--;if(state[39]<1){state[39]=1;}state[59]=6;}
        }else if(state[48]==10){
            updateEvent();
        }else if(state[48]==11){
            if((state[0]&4096)==0&&(state[0]&4)==0){
                if((state[0]&32768)==0&&(state[0]&256)==0){
                    if((state[0]&65536)==0&&(state[0]&32)==0){
                        if((state[0]&131072)!=0){showText("",0);state[48]=2;chooseLabels();}
                    }else if(state[36]==0){state[48]=50;chooseLabels();}
                    else if(state[36]==1){
                        int tileKind=classifyTile();
                        // Any tile kind outside this list is handled as kind 8.
                        if(tileKind!=3&&tileKind!=4&&tileKind!=5&&tileKind!=7&&tileKind!=9&&tileKind!=11&&tileKind!=14){state[32]=8;}else{state[32]=tileKind;}
                        state[51]=0;state[48]=10;chooseLabels();}
                    else if(state[36]==2){showText(infoMenuItems[2],0);state[14]=0;buildItemList(4);state[48]=12;chooseLabels();}
                    else if(state[36]==3){
                        // Shows the experience still needed. For example, level 3 with 70 points gives 100-70=30. Level 21
                        // has no next threshold, so it shows 0.
                        if(stats[5]!=21){showText(texts[143]+(expTable[stats[5]-1]-stats[0])+texts[144],0);}else{showText(texts[143]+0+texts[144],0);}
                        state[48]=13;chooseLabels();}
                    else if(state[36]==4){showText(infoMenuItems[4],0);state[34]=0;state[48]=15;chooseLabels();}
                    else if(state[36]==5){showText("",0);state[48]=2;chooseLabels();}
                }else{state[36]=(state[36]+1)%6;}
            }else{state[36]=(state[36]+6-1)%6;}
        }else if(state[48]==12){
            if(moveCursor()==1){
                // An entry of -2 marks the exit row of the item list.
                if(listItemIds[state[14]]==-2){showText("",0);state[48]=11;chooseLabels();}
                else if(itemStats[listItemIds[state[14]]][0]==0){if(stats[10]==itemSlots[state[14]]){stats[10]=-1;}else{stats[10]=itemSlots[state[14]];}}
                else if(itemStats[listItemIds[state[14]]][0]==1){if(stats[11]==itemSlots[state[14]]){stats[11]=-1;}else{stats[11]=itemSlots[state[14]];}}
                else if(itemStats[listItemIds[state[14]]][0]==2){if(stats[12]==itemSlots[state[14]]){stats[12]=-1;}else{stats[12]=itemSlots[state[14]];}}
                else if(itemStats[listItemIds[state[14]]][0]==3){showText(playerName+texts[6]+itemNames[listItemIds[state[14]]]+texts[130],1);state[48]=5;chooseLabels();}
            }else if((state[0]&131072)!=0){showText("",0);state[48]=11;chooseLabels();}
        }else if(state[48]==5){
            if(state[18]==1){
                if(listItemIds[state[14]]==24){
                    removeItem(state[14]);
                    // Heals 20% of maximum HP plus a random part scaled to 10%. At level 5 the maximum is 90, so this
                    // is 18 + randomBelow(10). The result is then clamped to 90.
                    int healAmount=(hpTable[stats[5]-1]*2)/10+randomBelow(hpTable[stats[5]-1]/10+1);
                    stats[6]=stats[6]+healAmount;
                    if(stats[6]>hpTable[stats[5]-1]){stats[6]=hpTable[stats[5]-1];}
                    showText(playerName+texts[131],1);state[48]=4;chooseLabels();}
                else if(listItemIds[state[14]]==25){
                    if(stats[13]==1){removeItem(state[14]);stats[13]=0;showText(playerName+texts[132],1);state[48]=4;chooseLabels();}
                    else{showText(texts[133],1);state[48]=4;chooseLabels();}}
                else if(listItemIds[state[14]]==30){showText(texts[72],0);state[32]=3;state[61]=11;state[51]=1;state[48]=10;chooseLabels();}
                else{showText(texts[133],1);state[48]=4;chooseLabels();}}
        }else if(state[48]==13){
            if((state[0]&65536)!=0||(state[0]&32)!=0||(state[0]&131072)!=0){showText("",0);state[48]=11;chooseLabels();}
        }else if(state[48]==14){
            if(state[18]==1){
                state[32]=0;
                if(state[33]!=0){state[32]=classifyTile();}
                if(state[32]!=0){state[51]=0;state[48]=10;chooseLabels();}else{state[48]=2;chooseLabels();}}
        }else if(state[48]==15){
            if((state[0]&4096)==0&&(state[0]&4)==0){
                if((state[0]&32768)==0&&(state[0]&256)==0){
                    if((state[0]&65536)==0&&(state[0]&32)==0){
                        if((state[0]&131072)!=0){showText("",0);state[48]=11;chooseLabels();}
                    }else{
                        if(state[34]==0){showText(texts[115],0);state[48]=6;}
                        else if(state[34]==1){showText(texts[142],0);state[48]=7;}
                        else{showText("",0);state[48]=11;}
                        chooseLabels();}
                }else{state[34]=(state[34]+1)%3;}
            }else{state[34]=(state[34]+2)%3;}
        }else if(state[48]==50){
            if((state[0]&65536)==0&&(state[0]&32)==0&&(state[0]&131072)==0){
                if((state[0]&4096)==0&&(state[0]&4)==0){if(((state[0]&32768)!=0||(state[0]&256)!=0)&&notes.length>visibleNoteRows){noteScrollTop++;}}
                else if(noteScrollTop>0){noteScrollTop--;}
            }else{showText("",0);state[48]=11;chooseLabels();}
        }else if(state[48]==16){
            if((state[0]&4096)==0&&(state[0]&4)==0){
                if((state[0]&32768)==0&&(state[0]&256)==0){
                    if((state[0]&65536)!=0||(state[0]&32)!=0){
                        if(state[24]==0){showText("",0);state[48]=18;}else{showText(infoMenuItems[4],0);state[48]=15;}
                        chooseLabels();}
                }else{state[24]=(state[24]+1)%2;}
            }else{state[24]=(state[24]+1)%2;}
        }else if(state[48]==17){
            if((state[0]&4096)==0&&(state[0]&4)==0){
                if((state[0]&32768)==0&&(state[0]&256)==0){
                    if((state[0]&65536)!=0||(state[0]&32)!=0){
                        if(state[24]==0){showText("",0);state[54]=0;state[32]=1;state[48]=1;}else{showText(infoMenuItems[4],0);state[48]=15;}
                        chooseLabels();}
                }else{state[24]=(state[24]+1)%2;}
            }else{state[24]=(state[24]+1)%2;}
        }else if(state[48]==18){
            state[48]=19;chooseLabels();
        }else if(state[48]==19){
            // State 18 only moves to 19 on the next frame, so its labels are set one frame before the save
            // runs.
            saveInfo();saveGame();state[48]=20;chooseLabels();
        }else if(state[48]==20){
            if((state[0]&65536)!=0||(state[0]&32)!=0){showText(infoMenuItems[4],0);state[48]=15;chooseLabels();}
        }else if(state[48]==21){
            loadLevel(state[49]);state[48]=22;chooseLabels();
        }else if(state[48]==22){
            state[54]=0;state[48]=0;chooseLabels();
        }
        if(acted||entered){
            // while stats[13] is set, every fifth step costs one hit point
            if(stats[13]==1){
                state[69]++;
                if(state[69]==5){
                    state[69]=0;stats[6]--;
                    if(stats[6]==0){showText(playerName+texts[61],1);state[51]=4;state[48]=10;chooseLabels();return;}}
            }else{state[69]=0;}
            // When item 29 is held, tiles 6, 7 and 8 ahead stop the walk unless their column-4 lock index is
            // open. Tiles 9 and above always stop it.
            if(hasItem(29)==1){
                int target=stats[8]+directionOffsets[stats[9]][0];
                boolean blocked=false;
                if(mapCells[target]!=6&&mapCells[target]!=7&&mapCells[target]!=8){
                    if(mapCells[target]>=9){blocked=true;}
                }else{
                    blocked=true;
                    int eventRow=findEvent(target);
                    if(eventRow!=-1){
                        String lockText=events[eventRow][4];
                        if(!lockText.equals("")){
                            int lockIndex=Integer.parseInt(lockText);
                            if(lockIndex!=-1&&flags[lockIndex]==1){blocked=false;}}}}
                if(blocked){
                    showText(texts[73],0);state[48]=14;chooseLabels();
                    // state[33] records whether a real move happened, so state 14 classifies the tile only after a
                    // move.
                    if(acted){state[33]=(moved?1:0);}else{state[33]=0;}}}
            // This runs only if nothing above has already switched away from walking.
            if(state[48]==2){
                state[32]=0;
                if(moved){state[32]=classifyTile();}
                if(state[32]!=0){state[51]=0;state[48]=10;chooseLabels();}}
        }
        // random encounter countdown while walking on a floor above the player's level
        if(state[48]==2){
            // The countdown is reloaded with 150 plus a random part. It only runs on floors whose level is
            // above the player's level.
            if(state[3]==0){state[3]=150+randomBelow(150);}
            else if(encounterLevels[state[49]]>stats[5]){
                state[3]--;
                if(state[3]==0){
                    state[25]=-1;state[62]=0;showText("",0);state[22]=0;state[23]=0;state[4]=0;
                    // The encounter is drawn from state[56] consecutive entries starting at state[55].
                    state[27]=state[55]+randomBelow(state[56]);
                    state[29]=0;
                    enemyName=enemyNames[state[27]];
                    for(int i=0;i<6;i++){enemyStats[i]=enemyStatTable[state[27]][i];}
                    // Keeps an unmodified copy of enemyStats[0] beside the working values.
                    enemyStats[6]=enemyStats[0];
                    state[48]=8;state[50]=0;chooseLabels();}}
        }
        // Text is not advanced while the status screen is open, unless overflowState is -1.
        if(state[48]!=13||overflowState==-1){advanceText();}
    }


    // Battle state machine; the current step is kept in state[50] and key bits in state[0].
    private void updateBattle() {
        // Every transition sets state[50] and then calls chooseLabels(). States testing state[18]
        // == 1 stay put until it is 1.
        switch (state[50]) {
            case 0:
                state[4]++;
                if (state[4] == 4) {
                    state[4] = 0;
                    state[50] = 1;
                    // state[63] marks the first pass through state 18. state[64] to state[68]
                    // start each battle cleared, and state[68] only grows after this.
                    state[63] = 1;
                    state[64] = 0;
                    state[65] = 0;
                    state[66] = 0;
                    state[67] = 0;
                    state[68] = 0;
                    if (state[27] != 48 && state[27] == 49) {
                    }
                    state[13] = 0;
                    // Stores the index of every set bit in the low 16 bits of enemyStats[5] into
                    // enemyAbilities and the count into state[13]. Example: bits 0 and 3 set gives
                    // enemyAbilities[0] = 0, enemyAbilities[1] = 3, state[13] = 2. The 16 entries hold
                    // every possible bit.
                    for (int j = 0; j < 16; j++) {
                        if ((enemyStats[5] & 1 << j) != 0) {
                            enemyAbilities[state[13]] = j;
                            state[13]++;
                        }
                    }
                    // For state[27] 47, enemyStats[6] and enemyStats[0] both take stats[6]
                    // before the first turn.
                    if (state[27] == 47) {
                        enemyStats[6] = stats[6];
                        enemyStats[0] = stats[6];
                    }
                    chooseLabels();
                }
                break;

            case 1:
                state[4]++;
                if (state[4] == 4) {
                    showText(new StringBuffer().append(enemyName).append(texts[74]).toString(), 0);
                    state[50] = 2;
                    chooseLabels();
                }
                break;

            case 2:
                // state[29] is cleared only on this path, so the menu opens on row 0 at the start.
                // Returning to state 3 from state 28 keeps the previous row.
                if (state[18] == 1) {
                    state[29] = 0;
                    state[50] = 3;
                    chooseLabels();
                }
                break;

            case 3:
                state[67] = 0;
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                    // state[29] 0 rolls state[73] and goes to state 4, 1 opens menu 4 in state 7,
                    // and 2 goes to state 16.
                    if (state[29] == 0) {
                        // 20 percent of attacks set state[73], which doubles the wait in state 12
                        // and fixes the multiplier at 6 in state 13.
                        if (randomBelow(100) < 20) {
                            state[73] = 1;
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[75]).append("\n").append(texts[104]);
                            showText(text.toString(), 0);
                        } else {
                            state[73] = 0;
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[75]);
                            showText(text.toString(), 0);
                        }
                        state[50] = 4;
                        chooseLabels();
                    } else if (state[29] == 1) {
                        state[14] = 0;
                        buildItemList(4);
                        state[50] = 7;
                        chooseLabels();
                    } else if (state[29] == 2) {
                        state[50] = 16;
                        chooseLabels();
                    }
                } else if ((state[0] & 0x2000) != 0 || (state[0] & 0x10) != 0) {
                    // wheelTurning is set here and never cleared in this method, so while it stays
                    // true state[29] moves at most once. wheelTurnFrames restarts at 0 each time.
                    if (!wheelTurning) {
                        state[29] = (state[29] + 1) % 3;
                        wheelTurning = true;
                        wheelTurnFrames = 0;
                    }
                } else if ((state[0] & 0x4000) != 0 || (state[0] & 0x40) != 0) {
                    if (!wheelTurning) {
                        // Adding 3 before subtracting keeps the value non-negative, so row 0 wraps
                        // to row 2 instead of -1.
                        state[29] = (state[29] + 3 - 1) % 3;
                        wheelTurning = true;
                        wheelTurnedBack = true;
                        wheelTurnFrames = 0;
                    }
                }
                break;

            case 4:
                if (state[18] == 1) {
                    state[4] = 0;
                    state[50] = 12;
                    chooseLabels();
                }
                break;

            case 5:
                showText(texts[76], 1);
                state[50] = 11;
                chooseLabels();
                break;

            case 6:
                state[4] = 0;
                state[50] = 13;
                chooseLabels();
                break;

            case 7:
                if (moveCursor() == 1) {
                    // An entry of -2 returns to state 3 without using anything.
                    if (listItemIds[state[14]] == -2) {
                        state[50] = 3;
                        chooseLabels();
                    } else {
                        // The value indexes itemNames and is mapped below to an effect code in
                        // state[11] for state 10. Codes 5 to 7 take the extra wait in states 8 and
                        // 9. Any index not listed gives code 0, which state 10 answers with
                        // texts[133].
                        int itemId = itemIds[itemSlots[state[14]]];
                        StringBuffer text = new StringBuffer();
                        text.append(playerName);
                        text.append(texts[6]);
                        text.append(itemNames[itemId]);
                        text.append(texts[130]);
                        showText(text.toString(), 1);
                        switch (itemId) {
                            case 24:
                                state[11] = 4;
                                state[50] = 10;
                                chooseLabels();
                                break;

                            case 25:
                                state[11] = 11;
                                state[50] = 10;
                                chooseLabels();
                                break;

                            case 26:
                                state[11] = 7;
                                state[50] = 8;
                                chooseLabels();
                                break;

                            case 27:
                                state[11] = 6;
                                state[50] = 8;
                                chooseLabels();
                                break;

                            case 28:
                                state[11] = 5;
                                state[50] = 8;
                                chooseLabels();
                                break;

                            case 32:
                                state[11] = 12;
                                state[50] = 10;
                                chooseLabels();
                                break;

                            case 33:
                                state[11] = 13;
                                state[50] = 10;
                                chooseLabels();
                                break;

                            default:
                                state[11] = 0;
                                state[50] = 10;
                                chooseLabels();
                                break;
                        }
                    }
                } else if ((state[0] & 0x20000) != 0) {
                    state[50] = 3;
                    chooseLabels();
                }
                break;

            case 8:
                if (state[18] == 1) {
                    state[4] = 0;
                    state[50] = 9;
                    chooseLabels();
                }
                break;

            case 9:
                state[4]++;
                // Counts 12 single frames from the 0 set in state 8.
                if (state[4] == 12) {
                    state[50] = 10;
                    chooseLabels();
                }
                break;

            case 10:
                if (state[18] == 1) {
                    if (state[11] == 4) {
                        // Only codes 4 and 11 call removeItem, and code 11 does so only when
                        // stats[13] is 1.
                        removeItem(state[14]);
                        // The cap comes from hpTable[stats[5] - 1], so stats[5]
                        // must be at least 1. The gain is 20 percent of the cap plus a random part
                        // sized one tenth of it. With a cap of 20, healAmount is 4 + randomBelow(3). The +
                        // 1 keeps that argument at least 1 when the cap is under 10.
                        int healAmount = hpTable[stats[5] - 1] * 2 / 10 + randomBelow(hpTable[stats[5] - 1] / 10 + 1);
                        stats[6] += healAmount;
                        // stats[6] never goes above the cap for the current stats[5].
                        if (stats[6] > hpTable[stats[5] - 1]) {
                            stats[6] = hpTable[stats[5] - 1];
                        }
                        StringBuffer text = new StringBuffer();
                        text.append(playerName).append(texts[131]);
                        showText(text.toString(), 1);
                        state[50] = 17;
                        chooseLabels();
                    } else if (state[11] == 11) {
                        if (stats[13] == 1) {
                            removeItem(state[14]);
                            stats[13] = 0;
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[132]);
                            showText(text.toString(), 1);
                            state[50] = 17;
                            chooseLabels();
                        } else {
                            showText(texts[133], 1);
                            state[50] = 17;
                            chooseLabels();
                        }
                    } else if (state[11] == 7) {
                        // state[65] is set by the bit-10 branch below or by action 7 in state 23,
                        // and cleared at the start of state 18. While it is set, this item costs
                        // nothing and does nothing.
                        if (state[65] == 1) {
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[85]);
                            showText(text.toString(), 1);
                            state[50] = 17;
                            chooseLabels();
                        } else {
                            // Codes 5 to 7 each cost 3 from stats[6]. Reaching 0 skips the
                            // effect and goes straight to state 28, which handles stats[6] <=
                            // 0.
                            stats[6] -= 3;
                            if (stats[6] < 0) {
                                stats[6] = 0;
                            }
                            if (stats[6] == 0) {
                                state[50] = 28;
                                chooseLabels();
                            } else {
                                // Bits 10 and 9 of enemyStats[5] are tested before the normal
                                // outcome and take priority in that order.
                                if ((enemyStats[5] & 1 << 10) != 0) {
                                    state[65] = 1;
                                    StringBuffer text = new StringBuffer();
                                    text.append(enemyName).append(texts[102]).append("\n").append(playerName).append(texts[99]);
                                    showText(text.toString(), 1);
                                } else if ((enemyStats[5] & 1 << 9) != 0) {
                                    StringBuffer text = new StringBuffer();
                                    text.append(enemyName).append(texts[103]);
                                    showText(text.toString(), 1);
                                } else {
                                    state[67] = 1;
                                    StringBuffer text = new StringBuffer();
                                    text.append(enemyName).append(texts[99]);
                                    showText(text.toString(), 1);
                                }
                                state[50] = 17;
                                chooseLabels();
                            }
                        }
                    } else if (state[11] == 6) {
                        stats[6] -= 3;
                        if (stats[6] < 0) {
                            stats[6] = 0;
                        }
                        if (stats[6] == 0) {
                            state[50] = 28;
                            chooseLabels();
                        } else {
                            if ((enemyStats[5] & 1 << 10) != 0) {
                                if (randomBelow(100) < getEnemyHitRate()) {
                                    state[64] = 1;
                                    StringBuffer text = new StringBuffer();
                                    text.append(enemyName).append(texts[102]).append("\n").append(playerName).append(texts[97]);
                                    showText(text.toString(), 1);
                                } else {
                                    StringBuffer text = new StringBuffer();
                                    text.append(enemyName).append(texts[102]).append("\n").append(playerName).append(texts[98]);
                                    showText(text.toString(), 1);
                                }
                            } else if ((enemyStats[5] & 1 << 9) != 0) {
                                StringBuffer text = new StringBuffer();
                                text.append(enemyName).append(texts[103]);
                                showText(text.toString(), 1);
                            } else if (randomBelow(100) < getPlayerHitRate()) {
                                state[66] = 1;
                                StringBuffer text = new StringBuffer();
                                text.append(enemyName).append(texts[97]);
                                showText(text.toString(), 1);
                            } else {
                                StringBuffer text = new StringBuffer();
                                text.append(enemyName).append(texts[98]);
                                showText(text.toString(), 1);
                            }
                            state[50] = 17;
                            chooseLabels();
                        }
                    } else if (state[11] == 5) {
                        stats[6] -= 3;
                        if (stats[6] < 0) {
                            stats[6] = 0;
                        }
                        if (stats[6] == 0) {
                            state[50] = 28;
                            chooseLabels();
                        } else {
                            if ((enemyStats[5] & 1 << 10) != 0) {
                                if (randomBelow(100) < getEnemyHitRate()) {
                                    StringBuffer text = new StringBuffer();
                                    text.append(enemyName).append(texts[102]);
                                    showText(text.toString(), 0);
                                    state[50] = 25;
                                    chooseLabels();
                                } else {
                                    StringBuffer text = new StringBuffer();
                                    text.append(enemyName).append(texts[102]).append("\n").append(playerName).append(texts[98]);
                                    showText(text.toString(), 1);
                                    state[50] = 17;
                                    chooseLabels();
                                }
                            } else if ((enemyStats[5] & 1 << 9) != 0) {
                                StringBuffer text = new StringBuffer();
                                text.append(enemyName).append(texts[103]);
                                showText(text.toString(), 1);
                                state[50] = 17;
                                chooseLabels();
                            } else if (randomBelow(100) < getPlayerHitRate()) {
                                // A successful roll goes through state 6 into state 13, where
                                // state[11] == 5 selects the fixed amount.
                                state[50] = 6;
                                chooseLabels();
                            } else {
                                StringBuffer text = new StringBuffer();
                                text.append(enemyName).append(texts[98]);
                                showText(text.toString(), 1);
                                state[50] = 17;
                                chooseLabels();
                            }
                        }
                    } else if (state[11] == 12) {
                        if (state[27] == 46) {
                            if (state[62] == 1) {
                                mapCells[stats[8]] = 1;
                                if (state[25] != -1) {
                                    // events[state[25]][4] must hold an integer, or parseInt
                                    // throws NumberFormatException. -1 means no flags entry
                                    // is marked. The same block appears in state 15, and the two
                                    // should change together.
                                    int lockIndex = Integer.parseInt(events[state[25]][4]);
                                    if (lockIndex != -1) {
                                        flags[lockIndex] = 1;
                                    }
                                }
                            }
                            showText(texts[87], 1);
                            state[50] = 39;
                            chooseLabels();
                        } else {
                            showText(texts[133], 1);
                            state[50] = 17;
                            chooseLabels();
                        }
                    } else if (state[11] == 13) {
                        if (state[27] == 48) {
                            showText(texts[88], 1);
                            flags[11] = 1;
                            flags[12] = 1;
                            state[50] = 35;
                            chooseLabels();
                        } else {
                            showText(texts[133], 1);
                            state[50] = 17;
                            chooseLabels();
                        }
                    } else {
                        showText(texts[133], 1);
                        state[50] = 17;
                        chooseLabels();
                    }
                }
                break;

            case 11:
                if (state[18] == 1) {
                    state[50] = 15;
                    chooseLabels();
                }
                break;

            case 12:
                int attackFrames[] = {
                        8, 16
                };
                state[4] += 2;
                // state[4] grows by 2 and is tested with ==, so it has to enter at 0 (state 4
                // clears it) for 8 or 16 to be hit exactly. If it enters odd or above the target,
                // this state never ends. state[73] picks the entry, so a marked attack waits 8
                // frames instead of 4.
                if (state[4] == attackFrames[state[73]]) {
                    // A roll under getPlayerHitRate() goes through state 6 to the damage in state 13.
                    // Otherwise state 5 shows texts[76] and nothing is removed.
                    if (randomBelow(100) < getPlayerHitRate()) {
                        state[50] = 6;
                        chooseLabels();
                    } else {
                        state[50] = 5;
                        chooseLabels();
                    }
                }
                break;

            case 13:
                state[4] += 2;
                if (state[4] == 4 * 2) {
                    int damage = 0;
                    // state[11] is written only in state 7. Value 5 gives a fixed amount that
                    // ignores defense, state[68] and state[73].
                    if (state[11] == 5) {
                        damage = 50 + randomBelow(11);
                    } else {
                        // Each point of state[68] lowers the result by 2. Anything at or below 0
                        // becomes 1, so this step always removes something. Example: getAttack()
                        // 12, state[68] 1, enemyStats[3] 5 gives 12 - 2 - 5 = 5.
                        damage = getAttack() - 2 * state[68] - enemyStats[3];
                        if (damage <= 0) {
                            damage = 1;
                        }
                        // state[73] comes from the 20 percent roll in state 3. A marked attack
                        // always multiplies by 6 (5 becomes 30), others by 1 + randomBelow(5).
                        if (state[73] == 1) {
                            damage *= 6;
                        } else {
                            damage *= 1 + randomBelow(5);
                        }
                    }
                    enemyStats[0] -= damage;
                    // The clamp matters because state 15 tests enemyStats[0] == 0, not <= 0.
                    if (enemyStats[0] < 0) {
                        enemyStats[0] = 0;
                    }
                    StringBuffer text = new StringBuffer();
                    text.append(texts[77]).append(Integer.toString(damage));
                    showText(text.toString(), 1);
                    state[4] = 0;
                    state[50] = 14;
                    chooseLabels();
                }
                break;

            case 14:
                if (state[18] == 1) {
                    state[50] = 15;
                    chooseLabels();
                }
                break;

            case 15:
                if (enemyStats[0] == 0) {
                    if (state[62] == 1) {
                        mapCells[stats[8]] = 1;
                        if (state[25] != -1) {
                            int lockIndex = Integer.parseInt(events[state[25]][4]);
                            if (lockIndex != -1) {
                                flags[lockIndex] = 1;
                            }
                        }
                    }
                    state[50] = 30;
                    chooseLabels();
                } else if (state[66] == 1) {
                    // While state[66] stays 1, state 18 is skipped and the round goes through
                    // states 22 and 28. Each pass clears it at 50 percent.
                    if (randomBelow(100) < 50) {
                        state[66] = 0;
                        StringBuffer text = new StringBuffer();
                        text.append(enemyName).append(texts[89]);
                        showText(text.toString(), 0);
                        state[50] = 17;
                        chooseLabels();
                    } else {
                        StringBuffer text = new StringBuffer();
                        text.append(enemyName).append(texts[90]);
                        showText(text.toString(), 1);
                        state[50] = 22;
                        chooseLabels();
                    }
                } else {
                    state[50] = 18;
                    chooseLabels();
                }
                break;

            case 16:
                // Leaving needs both the 50 percent roll and state[25] == -1. Any other state[25]
                // shows the same text as a failed roll.
                if (randomBelow(100) < 50) {
                    showText(texts[80], 1);
                    state[50] = 17;
                    chooseLabels();
                } else if (state[25] == -1) {
                    showText(texts[81], 1);
                    state[50] = 32;
                    chooseLabels();
                } else {
                    showText(texts[80], 1);
                    state[50] = 17;
                    chooseLabels();
                }
                break;

            case 17:
                if (state[18] == 1) {
                    state[50] = 15;
                    chooseLabels();
                }
                break;

            case 18:
                state[65] = 0;
                state[12] = -1;
                // state[63] is 1 only on the first pass after state 0. Bits 6, 7 and 8 then pick
                // actions 2, 3 or 5, in that priority. On later passes, bit 13 picks action 10 at
                // 25 percent when enemyStats[0] is under half of enemyStats[6] (49 of 100
                // qualifies, 50 does not).
                if (state[63] == 1) {
                    state[63] = 0;
                    if ((enemyStats[5] & 1 << 6) != 0) {
                        state[12] = 2;
                    } else if ((enemyStats[5] & 1 << 7) != 0) {
                        state[12] = 3;
                    } else if ((enemyStats[5] & 1 << 8) != 0) {
                        state[12] = 5;
                    }
                } else if ((enemyStats[5] & 1 << 13) != 0 && enemyStats[0] < enemyStats[6] / 2
                        && randomBelow(100) < 25) {
                    state[12] = 10;
                }
                // The state[13] check skips the draw when state 0 found no bits, so enemyAbilities is
                // only read inside the part state 0 filled.
                if (state[13] != 0 && randomBelow(100) < 25) {
                    // A bit index with no branch below (6 to 10, 13 to 15) keeps the state[12]
                    // chosen by the first-turn or bit-13 check. A mapped index overrides it.
                    int abilityBit = enemyAbilities[randomBelow(state[13])];
                    if (abilityBit == 0) {
                        state[12] = 2;
                    } else if (abilityBit == 1) {
                        state[12] = 3;
                    } else if (abilityBit == 2) {
                        state[12] = 4;
                    } else if (abilityBit == 3) {
                        state[12] = 5;
                    } else if (abilityBit == 4) {
                        state[12] = 6;
                    } else if (abilityBit == 5) {
                        state[12] = 7;
                    } else if (abilityBit == 11) {
                        state[12] = 8;
                    } else if (abilityBit == 12) {
                        state[12] = 9;
                    }
                }
                // -1 means no rule picked an action. Action 1 is handled by the final else of
                // state 23.
                if (state[12] == -1) {
                    state[12] = 1;
                }
                if (state[12] == 2) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[84]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                } else if (state[12] == 3) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[91]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                } else if (state[12] == 4) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[6]).append(itemNames[24]).append(texts[130]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                } else if (state[12] == 5) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[6]).append(itemNames[28]).append(texts[130]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                } else if (state[12] == 6) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[6]).append(itemNames[27]).append(texts[130]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                } else if (state[12] == 7) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[6]).append(itemNames[26]).append(texts[130]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                } else if (state[12] == 8) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[92]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                } else if (state[12] == 9) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[92]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                } else if (state[12] == 10) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[93]);
                    showText(text.toString(), 1);
                    state[50] = 31;
                    chooseLabels();
                } else {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[75]);
                    showText(text.toString(), 0);
                    state[50] = 19;
                    chooseLabels();
                }
                break;

            case 19:
                if (state[18] == 1) {
                    state[4] = 0;
                    state[50] = 23;
                    chooseLabels();
                }
                break;

            case 20:
                showText(texts[82], 0);
                playSound(5);
                state[50] = 22;
                chooseLabels();
                break;

            case 21:
                playSound(3);
                state[4] = 0;
                state[72] = 1;
                state[50] = 24;
                chooseLabels();
                break;

            case 22:
                if (state[18] == 1) {
                    state[50] = 28;
                    chooseLabels();
                }
                break;

            case 23:
                state[4] += 2;
                if (state[4] == 3 * 2) {
                    if (state[12] == 2) {
                        if (randomBelow(100) < 50) {
                            // stats[13] = 1 is the value item code 11 in state 10 tests and
                            // clears.
                            stats[13] = 1;
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[101]);
                            showText(text.toString(), 0);
                            state[50] = 22;
                            chooseLabels();
                        } else {
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[94]);
                            showText(text.toString(), 0);
                            playSound(5);
                            state[50] = 22;
                            chooseLabels();
                        }
                    } else if (state[12] == 3) {
                        if (randomBelow(100) < 33) {
                            int goldTaken = 5 + randomBelow(6);
                            // Capping goldTaken at stats[1] makes the shown number equal to the
                            // amount actually removed.
                            if (stats[1] < goldTaken) {
                                goldTaken = stats[1];
                            }
                            stats[1] -= goldTaken;
                            if (stats[1] < 0) {
                                stats[1] = 0;
                            }
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[6]).append(Integer.toString(goldTaken)).append(texts[95]);
                            showText(text.toString(), 0);
                        } else {
                            StringBuffer text = new StringBuffer();
                            text.append(texts[96]);
                            showText(text.toString(), 0);
                            playSound(5);
                        }
                        state[50] = 22;
                        chooseLabels();
                    } else if (state[12] == 4) {
                        // Restores 20 percent of enemyStats[6], capped at it. With 100,
                        // enemyStats[0] gains 20.
                        enemyStats[0] += enemyStats[6] * 2 / 10;
                        if (enemyStats[0] > enemyStats[6]) {
                            enemyStats[0] = enemyStats[6];
                        }
                        StringBuffer text = new StringBuffer();
                        text.append(enemyName).append(texts[131]);
                        showText(text.toString(), 0);
                        state[50] = 22;
                        chooseLabels();
                    } else if (state[12] == 5) {
                        // state[67] is set in state 10 and cleared each time state 3 runs, so it
                        // blocks actions 5 to 7 only for the current round.
                        if (state[67] == 1) {
                            StringBuffer text = new StringBuffer();
                            text.append(enemyName).append(texts[85]);
                            showText(text.toString(), 0);
                            state[50] = 22;
                            chooseLabels();
                        } else {
                            state[50] = 21;
                            chooseLabels();
                        }
                    } else if (state[12] == 6) {
                        if (state[67] == 1) {
                            StringBuffer text = new StringBuffer();
                            text.append(enemyName).append(texts[85]);
                            showText(text.toString(), 0);
                        } else if (randomBelow(100) < 50) {
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[97]);
                            showText(text.toString(), 0);
                            state[64] = 1;
                        } else {
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[98]);
                            showText(text.toString(), 0);
                            playSound(5);
                        }
                        state[50] = 22;
                        chooseLabels();
                    } else if (state[12] == 7) {
                        if (state[67] == 1) {
                            StringBuffer text = new StringBuffer();
                            text.append(enemyName).append(texts[85]);
                            showText(text.toString(), 0);
                        } else if (randomBelow(100) < 50) {
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[99]);
                            showText(text.toString(), 0);
                            state[65] = 1;
                        } else {
                            StringBuffer text = new StringBuffer();
                            text.append(playerName).append(texts[98]);
                            showText(text.toString(), 0);
                            playSound(5);
                        }
                        state[50] = 22;
                        chooseLabels();
                    } else if (state[12] == 8) {
                        if (randomBelow(100) < 33) {
                            // state[68] grows only when hasItem(31) is 0. Otherwise
                            // texts[105] is shown and nothing changes. Each point counts 2 in
                            // both the state 13 and state 24 formulas.
                            if (hasItem(31) == 0) {
                                state[68]++;
                                StringBuffer text = new StringBuffer();
                                text.append(playerName).append(texts[100]);
                                showText(text.toString(), 0);
                            } else {
                                StringBuffer text = new StringBuffer();
                                text.append(playerName).append(texts[105]);
                                showText(text.toString(), 0);
                            }
                        } else {
                            showText(texts[133], 0);
                            playSound(5);
                        }
                        state[50] = 22;
                        chooseLabels();
                    } else if (state[12] == 9) {
                        if (randomBelow(100) < 20) {
                            if (hasItem(31) == 0) {
                                state[68] += 2;
                                StringBuffer text = new StringBuffer();
                                text.append(playerName).append(texts[100]);
                                showText(text.toString(), 0);
                            } else {
                                StringBuffer text = new StringBuffer();
                                text.append(playerName).append(texts[105]);
                                showText(text.toString(), 0);
                            }
                        } else {
                            showText(texts[133], 0);
                            playSound(5);
                        }
                        state[50] = 22;
                        chooseLabels();
                    } else if (randomBelow(100) < getEnemyHitRate()) {
                        state[50] = 21;
                        chooseLabels();
                    } else {
                        state[50] = 20;
                        chooseLabels();
                    }
                }
                break;

            case 24:
                state[4]++;
                // A negative offset turns positive half the time, and a positive or zero one
                // always turns negative. The same rule is used for state[23] below and in state
                // 26.
                if (state[22] < 0 && randomBelow(2) == 0) {
                    state[22] = 2 + randomBelow(3);
                } else {
                    state[22] = -2 - randomBelow(3);
                }
                if (state[23] < 0 && randomBelow(2) == 0) {
                    state[23] = 2 + randomBelow(3);
                } else {
                    state[23] = -2 - randomBelow(3);
                }
                // Entered with state[4] at 0 from state 21, so this fires on the 7th frame. Both
                // offsets are zeroed so nothing stays shifted.
                if (state[4] == 7) {
                    state[4] = 0;
                    state[22] = 0;
                    state[23] = 0;
                    if (state[12] == 5) {
                        int damage = 20 + randomBelow(11);
                        stats[6] -= damage;
                        if (stats[6] < 0) {
                            stats[6] = 0;
                        }
                        StringBuffer text = new StringBuffer();
                        text.append(playerName).append(texts[6]).append(texts[34]).append(Integer.toString(damage));
                        showText(text.toString(), 0);
                    } else {
                        // Results at or below 0 become 1 before the multiplier. Example:
                        // enemyStats[2] 10, getDefense() 6, state[68] 1 gives 10 - (6 - 2) = 6,
                        // then times 2 + randomBelow(3).
                        int damage = enemyStats[2] - (getDefense() - 2 * state[68]);
                        if (damage <= 0) {
                            damage = 1;
                        }
                        damage *= 2 + randomBelow(3);
                        stats[6] -= damage;
                        if (stats[6] < 0) {
                            stats[6] = 0;
                        }
                        StringBuffer text = new StringBuffer();
                        text.append(playerName).append(texts[6]).append(texts[34]).append(Integer.toString(damage));
                        showText(text.toString(), 0);
                    }
                    state[50] = 27;
                    chooseLabels();
                }
                break;

            case 25:
                if (state[18] == 1) {
                    state[4] = 0;
                    state[50] = 26;
                    chooseLabels();
                }
                break;

            case 26:
                state[4]++;
                if (state[22] < 0 && randomBelow(2) == 0) {
                    state[22] = 2 + randomBelow(3);
                } else {
                    state[22] = -2 - randomBelow(3);
                }
                if (state[23] < 0 && randomBelow(2) == 0) {
                    state[23] = 2 + randomBelow(3);
                } else {
                    state[23] = -2 - randomBelow(3);
                }
                if (state[4] == 7) {
                    state[4] = 0;
                    state[22] = 0;
                    state[23] = 0;
                    int damage = 50 + randomBelow(11);
                    stats[6] -= damage;
                    if (stats[6] < 0) {
                        stats[6] = 0;
                    }
                    StringBuffer text = new StringBuffer();
                    text.append(playerName).append(texts[6]).append(texts[34]).append(Integer.toString(damage));
                    showText(text.toString(), 0);
                    state[50] = 17;
                    chooseLabels();
                }
                break;

            case 27:
                if (state[18] == 1) {
                    state[50] = 28;
                    chooseLabels();
                }
                break;

            case 28:
                // The clamps before every jump here make <= 0 mean exactly 0.
                if (stats[6] <= 0) {
                    StringBuffer text = new StringBuffer();
                    text.append(playerName).append(texts[61]);
                    showText(text.toString(), 1);
                    state[50] = 29;
                    chooseLabels();
                } else if (state[64] == 1) {
                    // While state[64] stays 1, the round goes through states 17 and 15 to state 18
                    // instead of state 3. Each pass clears it at 50 percent.
                    if (randomBelow(100) < 50) {
                        state[64] = 0;
                        StringBuffer text = new StringBuffer();
                        text.append(playerName).append(texts[89]);
                        showText(text.toString(), 0);
                        state[50] = 22;
                        chooseLabels();
                    } else {
                        StringBuffer text = new StringBuffer();
                        text.append(playerName).append(texts[90]);
                        showText(text.toString(), 1);
                        state[50] = 17;
                        chooseLabels();
                    }
                } else {
                    state[50] = 3;
                    chooseLabels();
                }
                break;

            case 29:
                if (state[18] == 1) {
                    showText("", 0);
                    state[32] = 2;
                    state[54] = 0;
                    state[48] = 1;
                    chooseLabels();
                }
                break;

            case 30:
                // state[27] 48 and 49 show the text without adding enemyStats[1] to stats[0].
                if (state[27] == 48) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[78]);
                    showText(text.toString(), 1);
                    updateIdle();
                    playSound(8);
                    state[50] = 33;
                    chooseLabels();
                } else if (state[27] == 49) {
                    StringBuffer text = new StringBuffer();
                    text.append(enemyName).append(texts[78]);
                    showText(text.toString(), 1);
                    updateIdle();
                    playSound(8);
                    state[50] = 33;
                    chooseLabels();
                } else {
                    stats[0] += enemyStats[1];
                    // expTable[19] is 65535, so stats[0] stops there and always stays
                    // below expTable[20].
                    if (stats[0] > expTable[19]) {
                        stats[0] = expTable[19];
                    }
                    StringBuffer text = new StringBuffer();
                    text.append(texts[79]).append(Integer.toString(enemyStats[1]));
                    showText(text.toString(), 1);
                    updateIdle();
                    playSound(8);
                    state[50] = 33;
                    chooseLabels();
                }
                break;

            case 31:
                if (state[18] == 1) {
                    showText("", 0);
                    onLongKey(2);
                    state[48] = 2;
                    chooseLabels();
                }
                break;

            case 32:
                if (state[18] == 1) {
                    showText("", 0);
                    onLongKey(2);
                    state[48] = 2;
                    chooseLabels();
                }
                break;

            case 33:
                if (state[18] == 1) {
                    // state[27] 48 and 49 leave through state[32] 20 or 21 with no level check.
                    // state[27] 6 shows texts[114] first.
                    if (state[27] == 48) {
                        state[32] = 20;
                        state[54] = 0;
                        state[48] = 1;
                        chooseLabels();
                    } else if (state[27] == 49) {
                        state[32] = 21;
                        state[54] = 0;
                        state[48] = 1;
                        chooseLabels();
                    } else if (state[27] == 6) {
                        showText(texts[114], 1);
                        state[50] = 34;
                        chooseLabels();
                    } else {
                        state[50] = 36;
                        chooseLabels();
                    }
                }
                break;

            case 34:
                if (state[18] == 1) {
                    state[50] = 36;
                    chooseLabels();
                }
                break;

            case 35:
                if (state[18] == 1) {
                        // Reached only from item code 13, after flags 11 and 12 are set.
                        showText(texts[114], 1);
                        state[50] = 34;
                        chooseLabels();
                }
                break;

            case 36:
                int newLevel = getLevelForExp(stats[0]);
                // stats[5] only rises here. A gain of several levels still passes through
                // states 37 and 40 once, with the points for the new value only.
                if (stats[5] < newLevel) {
                    stats[5] = newLevel;
                    StringBuffer text = new StringBuffer();
                    text.append(playerName).append(texts[83]);
                    showText(text.toString(), 1);
                    playSound(7);
                    state[50] = 37;
                    chooseLabels();
                } else {
                    state[50] = 38;
                    chooseLabels();
                }
                break;

            case 37:
                if (state[18] == 1) {
                    showText(texts[134], 0);
                    state[50] = 40;
                    chooseLabels();
                }
                break;

            case 38:
                if (randomBelow(100) < 20) {
                    // Only the first two entries of dropItemRange are non-zero, so a drop needs state[49]
                    // of 0 or 1 as well as the 20 percent roll.
                    if (dropItemRange[state[49]] == 0) {
                        showText("", 0);
                        onLongKey(2);
                        state[48] = 2;
                        chooseLabels();
                    } else {
                        // Entries of 0 in dropItemRange take the no-drop branch above, so the random part
                        // always gets a positive bound. state[49] indexes both 8-entry tables: 0
                        // gives 8 + randomBelow(14) and 1 gives 26 + randomBelow(7). The result is
                        // used as an itemNames index.
                        state[26] = dropItemBase[state[49]] + randomBelow(dropItemRange[state[49]]);
                        StringBuffer text = new StringBuffer();
                        text.append(itemNames[state[26]]).append(texts[43]);
                        showText(text.toString(), 0);
                        onLongKey(2);
                        state[32] = 8;
                        state[61] = 11;
                        state[51] = 1;
                        state[48] = 10;
                        chooseLabels();
                    }
                } else {
                    showText("", 0);
                    onLongKey(2);
                    state[48] = 2;
                    chooseLabels();
                }
                break;

            case 39:
                if (state[18] == 1) {
                    showText("", 0);
                    onLongKey(2);
                    state[48] = 2;
                    chooseLabels();
                }
                break;

            case 40:
                if (state[18] == 1) {
                    // stats[5] - 1 indexes the 21 entries of levelUpPoints, so
                    // stats[5] must be 1 to 21. Example: stats[5] 2 gives 2 points, and
                    // the last entry gives 15.
                    state[6] = levelUpPoints[stats[5] - 1];
                    state[7] = 0;
                    state[8] = 0;
                    state[9] = 0;
                    state[10] = 0;
                    state[28] = 0;
                    state[50] = 42;
                    chooseLabels();
                }
                break;

            case 41:
                if (state[18] == 1) {
                    showText(texts[134], 0);
                    // State 40 reloads the points from levelUpPoints and zeroes state[7] to
                    // state[10], so a refused confirm discards the whole allocation, not only the
                    // last step.
                    state[50] = 40;
                    chooseLabels();
                }
                break;

            case 42:
                if ((state[0] & 0x1000) != 0 || (state[0] & 4) != 0) {
                    // Adding 4 modulo 5 moves the cursor back one row without going negative. Row
                    // 0 wraps to row 4, the only row where confirm does anything.
                    state[28] = (state[28] + 4) % 5;
                } else if ((state[0] & 0x8000) != 0 || (state[0] & 0x100) != 0) {
                    state[28] = (state[28] + 1) % 5;
                } else if ((state[0] & 0x2000) != 0 || (state[0] & 0x10) != 0) {
                    // Every move takes one point from one of state[7] to state[10] and gives it to
                    // state[6], or the reverse. Their sum therefore stays at the amount loaded in
                    // state 40.
                    if (state[28] == 0) {
                        if (state[7] > 0) {
                            state[7]--;
                            state[6]++;
                        }
                    } else if (state[28] == 1) {
                        if (state[8] > 0) {
                            state[8]--;
                            state[6]++;
                        }
                    } else if (state[28] == 2) {
                        if (state[9] > 0) {
                            state[9]--;
                            state[6]++;
                        }
                    } else if (state[28] == 3 && state[10] > 0) {
                        state[10]--;
                        state[6]++;
                    }
                } else if ((state[0] & 0x4000) != 0 || (state[0] & 0x40) != 0) {
                    if (state[28] == 0) {
                        if (state[6] > 0) {
                            state[7]++;
                            state[6]--;
                        }
                    } else if (state[28] == 1) {
                        if (state[6] > 0) {
                            state[8]++;
                            state[6]--;
                        }
                    } else if (state[28] == 2) {
                        if (state[6] > 0) {
                            state[9]++;
                            state[6]--;
                        }
                    } else if (state[28] == 3 && state[6] > 0) {
                        state[10]++;
                        state[6]--;
                    }
                } else if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                    if (state[28] == 4) {
                        if (state[6] == 0) {
                            // stats[2], [3], [4] and [7] receive the points only here, after
                            // every point has been placed.
                            stats[2] += state[7];
                            stats[3] += state[8];
                            stats[4] += state[9];
                            stats[7] += state[10];
                            showText("", 0);
                            state[50] = 38;
                            chooseLabels();
                        } else {
                            // Confirming with points still in state[6] is refused. State 41 then
                            // restarts the allocation from state 40.
                            showText(texts[135], 1);
                            state[50] = 41;
                            chooseLabels();
                        }
                    }
                }
                break;
        }
    }


    /**
     * Runs one step of the event screen, state[48] == 10. state[51] is the sub-state and
     * state[32] selects the branch in sub-state 0. Text sub-states wait for state[18] == 1,
     * meaning the text has finished. Sub-state 1 then enters the sub-state held in state[61].
     */
    private void updateEvent() {
        // text that did not fit in the message box is shown next
        if (overflowState == 1) {
            // Set before showing so this block runs once per overflow. The pending line is read
            // with toString before it is cleared; clearing first would show empty text.
            overflowState = -1;
            showText(overflowText.toString(), 1);
            overflowText.setLength(0);
            state[51] = 2;
        }
        switch (state[51]) {
            case 0:
                if (state[32] == 3) {
                    showText(texts[39], 0);
                    state[61] = 11;
                    state[51] = 1;
                    break;
                }
                if (state[32] == 4) {
                    showText(texts[40], 0);
                    state[61] = 11;
                    state[51] = 1;
                    break;
                }
                // Kind 5 skips this chain and gets the prompt with texts[41] below.
                if (state[32] != 5 && state[32] != 3) {
                    if (state[32] == 6) {
                        state[25] = findEvent(stats[8]);
                        if (state[25] == -1) {
                            // With no event, the enemy index is state[55] plus randomBelow(state[56]).
                            state[27] = state[55] + randomBelow(state[56]);
                        } else {
                            // A column 4 flag that is already set means the event is done and no
                            // battle starts.
                            int doneFlag = Integer.parseInt(events[state[25]][4]);
                            if (doneFlag != -1 && flags[doneFlag] == 1) {
                                state[48] = 2;
                                chooseLabels();
                                break;
                            }
                            state[27] = Integer.parseInt(events[state[25]][2]);
                            if (state[27] == -1) {
                                state[48] = 2;
                                chooseLabels();
                            }
                        }
                        state[62] = 1;
                        showText("", 0);
                        state[3] = 0;
                        state[22] = 0;
                        state[23] = 0;
                        state[4] = 0;
                        state[29] = 0;
                        enemyName = enemyNames[state[27]];
                        for (int i = 0; i < 6; i++) {
                            enemyStats[i] = enemyStatTable[state[27]][i];
                        }
                        // Slot 6 keeps the starting value of stat 0.
                        enemyStats[6] = enemyStats[0];
                        updateIdle();
                        playSound(10);
                        state[48] = 8;
                        state[50] = 0;
                        chooseLabels();
                        break;
                    }
                    if (state[32] == 7) {
                        showText(texts[42], 0);
                        state[61] = 11;
                        state[51] = 1;
                        break;
                    }
                    if (state[32] == 8) {
                        if (mapCells[stats[8]] == 8) {
                            state[25] = findEvent(stats[8]);
                            if (state[25] == -1) {
                                showText(texts[44], 1);
                                state[51] = 2;
                                break;
                            }
                            int doneFlag = Integer.parseInt(events[state[25]][4]);
                            // A flag still at 0 means the chest is unopened. Column 2 holds the
                            // item; -1 marks it empty, so the flag is set and later visits show
                            // texts[44].
                            if (doneFlag != -1 && flags[doneFlag] == 0) {
                                state[26] = Integer.parseInt(events[state[25]][2]);
                                if (state[26] == -1) {
                                    showText(texts[56], 1);
                                    state[51] = 2;
                                    flags[doneFlag] = 1;
                                    break;
                                }
                                showText(new StringBuffer().append(itemNames[state[26]]).append(texts[43]).toString(), 0);
                                state[61] = 11;
                                state[51] = 1;
                                break;
                            }
                            showText(texts[44], 1);
                            state[51] = 2;
                            break;
                        }
                        showText(texts[44], 1);
                        state[51] = 2;
                        break;
                    }
                    if (state[32] == 9) {
                        showText(texts[45], 1);
                        state[61] = 13;
                        state[51] = 1;
                        break;
                    }
                    if (state[32] == 10) {
                        showText(texts[46], 0);
                        state[51] = 10;
                        break;
                    }
                    if (state[32] == 11) {
                        state[25] = findEvent(stats[8]);
                        if (state[25] == -1) {
                            state[31] = 0;
                        } else {
                            state[31] = Integer.parseInt(events[state[25]][2]);
                        }
                        showText(texts[47], 0);
                        state[61] = 11;
                        state[51] = 1;
                        break;
                    }
                    if (state[32] == 12) {
                        state[51] = 16;
                        break;
                    }
                    if (state[32] == 13) {
                        stats[9] = randomBelow(4);
                        state[35] = 1;
                        showText(texts[49], 0);
                        state[51] = 2;
                        break;
                    }
                    if (state[32] == 14) {
                        state[25] = findEvent(stats[8]);
                        if (state[25] == -1) {
                            state[30] = 0;
                        } else {
                            state[30] = Integer.parseInt(events[state[25]][2]);
                        }
                        showText(texts[50], 0);
                        state[61] = 11;
                        state[51] = 1;
                        break;
                    }
                    if (state[32] == 15) {
                        state[25] = findEvent(stats[8]);
                        if (state[25] == -1) {
                            // The amount depends on the map in state[49], which must be 0 to 7 for
                            // goldBonus. On map 2 it is 10 plus randomBelow(11). The total is capped at
                            // 99999.
                            int gold = goldBonus[state[49]] + randomBelow(11);
                            stats[1] += gold;
                            if (stats[1] > 99999) {
                                stats[1] = 99999;
                            }
                            showText(new StringBuffer().append(playerName).append(texts[6]).append(Integer.toString(gold)).append(texts[51])
                                    .toString(), 1);
                            state[51] = 2;
                            // Rewriting the tile to 1 stops this spot from giving gold again,
                            // since classifyTile has no case for 1.
                            mapCells[stats[8]] = 1;
                            break;
                        }
                        int doneFlag = Integer.parseInt(events[state[25]][4]);
                        if (doneFlag != -1 && flags[doneFlag] == 1) {
                            showText(texts[64], 1);
                            state[51] = 2;
                            break;
                        }
                        // Column 3 names a flag that must already be set before the item is given.
                        int requiredFlag = Integer.parseInt(events[state[25]][3]);
                        if (requiredFlag != -1 && flags[requiredFlag] == 0) {
                            showText(texts[52], 1);
                            state[51] = 2;
                            break;
                        }
                        // Kind 17 gives state[26] on the next call, starting again from sub-state
                        // 0.
                        state[26] = Integer.parseInt(events[state[25]][2]);
                        state[32] = 17;
                        state[51] = 0;
                        break;
                    }
                    if (state[32] == 16) {
                        if (state[30] == 0) {
                            if (flags[7] == 0) {
                                showText(texts[66], 1);
                                state[51] = 2;
                                break;
                            }
                            if (flags[4] == 0) {
                                state[26] = 34;
                                showText(texts[67], 1);
                                state[51] = 8;
                                break;
                            }
                            showText(texts[66], 1);
                            state[51] = 2;
                            break;
                        }
                        if (state[30] == 1) {
                            showText(texts[68], 1);
                            state[51] = 2;
                            break;
                        }
                        if (state[30] == 2) {
                            if (flags[5] != 0 && flags[6] != 0 && flags[7] != 0) {
                                if (flags[8] == 0) {
                                    state[26] = 33;
                                    showText(texts[70], 1);
                                    state[51] = 8;
                                    break;
                                }
                                if (flags[9] == 0) {
                                    state[26] = 32;
                                    showText(texts[70], 1);
                                    state[51] = 8;
                                    break;
                                }
                                showText(texts[66], 1);
                                state[51] = 2;
                                break;
                            }
                            showText(texts[69], 1);
                            state[51] = 2;
                        }
                        break;
                    }
                    if (state[32] == 17) {
                        if (state[26] < 0 || state[26] >= 35) {
                            state[48] = 2;
                            chooseLabels();
                        }
                        // addItem returns -1 when the item does not fit. The prompt that follows
                        // leads through sub-states 6 and 18 to the list where an item can be
                        // swapped out.
                        if (addItem(state[26]) == -1) {
                            showText(texts[53], 0);
                            state[61] = 11;
                            state[51] = 1;
                            break;
                        }
                        showText(new StringBuffer().append(itemNames[state[26]]).append(texts[54]).toString(), 1);
                        state[51] = 9;
                        break;
                    }
                    if (state[32] == 18) {
                        state[14] = 0;
                        buildItemList(4);
                        state[51] = 12;
                        break;
                    }
                    if (state[32] == 19) {
                        state[25] = findEvent(stats[8]);
                        if (state[25] == -1) {
                            state[48] = 2;
                            chooseLabels();
                            break;
                        }
                        playSound(14);
                        int destination = Integer.parseInt(events[state[25]][2]);
                        if (destination == -1) {
                            state[54] = 0;
                            state[48] = 1;
                            chooseLabels();
                            break;
                        }
                        // Column 2 holds the destination position; -1 leaves through state[48] = 1
                        // instead of moving.
                        stats[8] = destination;
                        revealArea();
                        showText(texts[71], 0);
                        state[51] = 2;
                        break;
                    }
                    state[48] = 2;
                    chooseLabels();
                    break;
                }
                showText(texts[41], 0);
                state[61] = 11;
                state[51] = 1;
                break;
            case 1:
                if (state[18] == 1) {
                    // A two-choice prompt always opens with choice 0 selected.
                    if (state[61] == 11) {
                        state[24] = 0;
                    }
                    state[51] = state[61];
                }
                break;
            case 2:
                if (state[18] == 1) {
                    state[48] = 2;
                    chooseLabels();
                }
                break;
            case 4:
                if (state[18] == 1) {
                    stats[6] = 0;
                    showText("", 0);
                    state[32] = 2;
                    state[54] = 0;
                    state[48] = 1;
                    chooseLabels();
                }
                break;
            case 5:
                if (state[18] == 1) {
                    playSound(15);
                    state[32] = 4;
                    state[54] = 0;
                    state[48] = 1;
                }
                break;
            case 6:
                if (state[18] == 1) {
                    state[32] = 18;
                    state[51] = 0;
                }
                break;
            case 7:
                if (state[18] == 1) {
                    showText(texts[128], 0);
                    state[51] = 6;
                }
                break;
            case 8:
                if (state[18] == 1) {
                    state[32] = 17;
                    state[51] = 0;
                }
                break;
            case 9:
                if (state[18] == 1) {
                    state[51] = 17;
                }
                break;
            case 10:
                if (state[18] == 1) {
                    state[4] = 0;
                    state[72] = 1;
                    state[51] = 18;
                }
                break;
            case 11:
                // two-choice prompt: direction keys toggle, fire confirms
                if ((state[0] & 0x10000) == 0 && (state[0] & 0x20) == 0) {
                    if ((state[0] & 0x1000) == 0 && (state[0] & 4) == 0) {
                        if ((state[0] & 0x8000) == 0 && (state[0] & 0x100) == 0) {
                            break;
                        }
                        state[24] = (state[24] + 1) % 2;
                        break;
                    }
                    state[24] = (state[24] + 1) % 2;
                    break;
                }
                if (state[24] == 0) {
                    if (state[32] != 3 && state[32] != 4 && state[32] != 5) {
                        if (state[32] == 7) {
                            state[51] = 0;
                            state[32] = 15;
                            break;
                        }
                        if (state[32] == 8) {
                            state[51] = 0;
                            state[32] = 17;
                            break;
                        }
                        if (state[32] != 15 && state[32] != 17) {
                            if (state[32] == 11) {
                                state[51] = 14;
                                break;
                            }
                            if (state[32] == 14) {
                                state[32] = 16;
                                state[51] = 0;
                            }
                            break;
                        }
                        showText(texts[128], 0);
                        state[51] = 6;
                        break;
                    }
                    state[54] = 0;
                    state[48] = 1;
                    break;
                }
                if (state[24] == 1) {
                    // Declining for kinds 7, 8, 15 and 17 shows texts[57] first; other kinds leave
                    // at once.
                    if (state[32] != 7 && state[32] != 8 && state[32] != 15 && state[32] != 17) {
                        showText("", 0);
                        state[48] = 2;
                        chooseLabels();
                        break;
                    }
                    showText(texts[57], 0);
                    state[51] = 2;
                    chooseLabels();
                }
                break;
            case 12:
                if (moveCursor() == 1) {
                    // -2 marks the cancel entry of the list.
                    if (listItemIds[state[14]] == -2) {
                        showText(texts[57], 1);
                        state[51] = 2;
                        break;
                    }
                    // A zero in column 2 of itemStats means the item cannot be given up; sub-state
                    // 7 shows the message and returns to the list.
                    if (itemStats[itemIds[itemSlots[state[14]]]][2] == 0) {
                        showText(texts[129], 1);
                        state[51] = 7;
                        break;
                    }
                    // The chosen item is removed before the new one is added, so the freed slot is
                    // available.
                    removeItem(state[14]);
                    addItem(state[26]);
                    showText(new StringBuffer().append(itemNames[state[26]]).append(texts[54]).toString(), 1);
                    state[51] = 9;
                }
                break;
            case 13:
                {
                    state[25] = findEvent(stats[8]);
                    String text = events[state[25]][1];
                    if (text.equals("")) {
                        showText(texts[58], 1);
                        state[51] = 2;
                    } else {
                        // split the text into pieces of 12 characters
                        int count = text.length() / 12;
                        if (text.length() % 12 != 0) {
                            count++;
                        }
                        String[] parts = new String[count];
                        int start = 0;
                        int end;
                        if (text.length() >= 12) {
                            end = 12;
                        } else {
                            end = text.length();
                        }
                        System.out.println(text);
                        for (int n = 0; n < count; n++) {
                            parts[n] = text.substring(start, end);
                            start = end;
                            end += 12;
                            if (end > text.length()) {
                                end = text.length();
                            }
                        }
                        if (notes != null) {
                            // append only if no stored note starts with the same five characters
                            for (int n = 0; n < notes.length; n++) {
                                if (notes[n].length() >= 5 && parts[0].substring(0, 5).equals(notes[n].substring(0, 5))) {
                                    noteIsNew = false;
                                    break;
                                }
                                noteIsNew = true;
                            }
                            // Array length is fixed, so notes is rebuilt one size larger by
                            // copying.
                            if (noteIsNew) {
                                String[] old = new String[notes.length];
                                for (int n = 0; n < notes.length; n++) {
                                    old[n] = notes[n];
                                }
                                notes = new String[old.length + count];
                                for (int n = 0; n < old.length; n++) {
                                    notes[n] = old[n];
                                }
                                for (int n = 0; n < count; n++) {
                                    notes[old.length + n] = parts[n];
                                }
                            }
                            // Reset so no result carries over to the next visit.
                            noteIsNew = false;
                        } else {
                            notes = new String[count];
                            for (int n = 0; n < count; n++) {
                                notes[n] = parts[n];
                            }
                        }
                        showText(text, 1);
                        state[51] = 2;
                    }
                    if (notes != null) {
                        for (int n = 0; n < notes.length; n++) {
                            System.out.println(new StringBuffer().append("  ").append(notes[n]).toString());
                        }
                    }
                    break;
                }
            case 14:
                if (state[31] == 0) {
                    // stats[5] must be 1 to 21 to index hpTable; level 3 restores 50.
                    stats[6] = hpTable[stats[5] - 1];
                    showText(texts[106], 1);
                    state[51] = 2;
                    break;
                }
                if (state[31] == 1) {
                    if (stats[13] == 1) {
                        stats[13] = 0;
                        showText(new StringBuffer().append(playerName).append(texts[132]).toString(), 1);
                    } else {
                        showText(texts[59], 1);
                    }
                    state[51] = 2;
                    break;
                }
                if (state[31] == 2) {
                    stats[13] = 1;
                    showText(texts[60], 1);
                    state[51] = 2;
                    break;
                }
                if (state[31] == 3) {
                    showText("", 0);
                    state[61] = 18;
                    state[51] = 10;
                }
                break;
            case 15:
                if (stats[6] == 0) {
                    showText(new StringBuffer().append(playerName).append(texts[61]).toString(), 1);
                    state[51] = 4;
                    break;
                }
                state[48] = 2;
                chooseLabels();
                break;
            case 16:
                {
                    state[25] = findEvent(stats[8]);
                    if (state[25] == -1) {
                        showText(texts[48], 0);
                        state[61] = 18;
                        state[51] = 10;
                        break;
                    }
                    int outcome = Integer.parseInt(events[state[25]][2]);
                    // Column 2 of the event chooses the outcome: 1 goes to sub-state 5 and 2 to
                    // sub-state 4. With no event, the damage steps of sub-states 10 and 18 run.
                    if (outcome == 1) {
                        showText(new StringBuffer().append(texts[48]).append("\n").append(playerName).append(texts[62]).toString(), 1);
                        state[51] = 5;
                        break;
                    }
                    if (outcome == 2) {
                        showText(new StringBuffer().append(texts[48]).append("\n").append(playerName).append(texts[63]).toString(), 1);
                        state[51] = 4;
                    }
                    break;
                }
            case 17:
                if (state[25] != -1) {
                    int doneFlag = Integer.parseInt(events[state[25]][4]);
                    // Column 4 of an event names the flag that marks it done; -1 means it has
                    // none.
                    if (doneFlag != -1) {
                        flags[doneFlag] = 1;
                    }
                    // Item 33 is always followed by item 32: flag 8 is set and the state loops
                    // back to kind 17 with item 32, and granting that one sets flag 9.
                    if (state[26] == 34) {
                        flags[4] = 1;
                    } else {
                        if (state[26] == 33) {
                            flags[8] = 1;
                            state[26] = 32;
                            state[32] = 17;
                            state[51] = 0;
                            break;
                        }
                        if (state[26] == 32) {
                            flags[9] = 1;
                        }
                    }
                    showText("", 0);
                    state[48] = 2;
                    chooseLabels();
                    break;
                }
                showText("", 0);
                state[48] = 2;
                chooseLabels();
                break;
            case 18:
                // shake for seven frames, then apply the damage
                state[4]++;
                if (state[22] < 0 && randomBelow(2) == 0) {
                    state[22] = 2 + randomBelow(3);
                } else {
                    state[22] = -2 - randomBelow(3);
                }
                if (state[23] < 0 && randomBelow(2) == 0) {
                    state[23] = 2 + randomBelow(3);
                } else {
                    state[23] = -2 - randomBelow(3);
                }
                if (state[4] == 7) {
                    state[4] = 0;
                    state[22] = 0;
                    state[23] = 0;
                    int damage = 3 + randomBelow(3);
                    showText(new StringBuffer().append(playerName).append(texts[6]).append(texts[34]).append(Integer.toString(damage))
                            .toString(), 0);
                    stats[6] -= damage;
                    if (stats[6] <= 0) {
                        // Clamped to zero so that case 15, entered through state[61] = 15, can test
                        // for exactly zero.
                        stats[6] = 0;
                    }
                    state[61] = 15;
                    state[51] = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the list cursor state[14] with wrap-around. Returns 1 when confirm is pressed,
     * otherwise 0.
     */
    private int moveCursor() {
        int index = state[14];
        if ((state[0] & 0x1000) == 0 && (state[0] & 4) == 0) {
            if ((state[0] & 0x8000) == 0 && (state[0] & 0x100) == 0) {
                // Confirm returns 1 without moving the cursor, and the caller reads the entry at
                // state[14].
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                    return 1;
                }
            } else {
                index = (index + 1) % state[15];
                splitDescription(listItemIds[index]);
            }
        } else {
            // Adding state[15] before the modulo keeps the index from going negative: with five
            // entries, stepping back from 0 gives 4. state[15] must be at least 1, or the modulo
            // throws.
            index = (index + state[15] - 1) % state[15];
            splitDescription(listItemIds[index]);
        }
        // keep the cursor within the nine visible rows
        if (index < state[16]) {
            state[16] = index;
        }
        if (index > state[16] + 8) {
            state[16] = index - 8;
        }
        state[14] = index;
        return 0;
    }

    /**
     * Moves characters from textQueue into the message rows. Returns state[18], which is 1 once the
     * text has finished.
     */
    private int advanceText() {
        state[21] = (state[21] + 1) % 4;
        if (textQueue.length() == 0) {
            state[19] = 1;
            // In mode 1 the text stays until a confirm bit is pressed. showText("", 0) then
            // switches to mode 0, so the next call sets state[18] and the waiting sub-state moves
            // on. Mode 0 finishes as soon as the buffer is empty.
            if (state[20] != 0) {
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0) {
                    showText("", 0);
                    if (overflowState > 1) {
                        overflowState--;
                    }
                }
            } else {
                state[18] = 1;
            }
        } else {
            // optionValues[0] + 1 characters move per call: optionValues[0] = 0 prints one character per
            // call and 3 prints four.
            for (int i = 0; i < optionValues[0] + 1 && textQueue.length() != 0; i++) {
                char ch = textQueue.charAt(0);
                textQueue.deleteCharAt(0);
                // A newline ends the row and returns at once, so the rest of this call's character
                // quota is dropped.
                if (ch == '\n') {
                    state[17]++;
                    return state[18];
                }
                // Row width is measured in bytes of the platform default encoding, so a character
                // that encodes to two bytes uses two of the 12; six such characters fill a row.
                if (new StringBuffer().append(messageRows[state[17]].toString()).append(ch).toString().getBytes().length > 12) {
                    state[17]++;
                }
                // Only rows 0 and 1 are kept in messageRows; any later character goes to overflowText, and
                // overflowState = 3 marks that overflow text is waiting.
                if (state[17] < 2) {
                    messageRows[state[17]].append(ch);
                } else {
                    overflowState = 3;
                    overflowText.append(ch);
                }
            }
        }
        return state[18];
    }

    /**
     * Queues text for advanceText and clears the rows. waitMode is the mode stored in state[20]:
     * 1 waits for confirm after the text ends, 0 does not.
     */
    private void showText(String text, int waitMode) {
        state[18] = 0;
        state[17] = 0;
        state[20] = waitMode;
        textQueue.setLength(0);
        textQueue.append(text);
        state[21] = 0;
        state[19] = 0;
        for (int row = 0; row < 4; row++) {
            messageRows[row].setLength(0);
        }
    }

    /**
     * Splits an item description into five rows of at most 12 bytes each; text past the fifth row
     * is dropped.
     */
    private void splitDescription(int itemId) {
        for (int row = 0; row < 5; row++) {
            descriptionRows[row].setLength(0);
        }
        // -1 and -2 are list entries without a description
        if (itemId != -1 && itemId != -2) {
            String text = itemDescriptions[itemId].toString();
            int row = 0;
            for (int pos = 0; pos < text.length(); pos++) {
                char ch = text.charAt(pos);
                if (new StringBuffer().append(descriptionRows[row].toString()).append(ch).toString().getBytes().length > 12) {
                    row++;
                }
                if (row > 4) {
                    break;
                }
                descriptionRows[row].append(ch);
            }
            return;
        }
    }

    /**
     * Maps the mapCells byte at position stats[8] to an action kind.
     */
    private int classifyTile() {
        int kind = 0;
        state[25] = -1;
        state[30] = -1;
        state[31] = -1;
        state[26] = -1;
        // Every field filled from an event is reset to -1 first, so a value from the previous tile
        // is not reused.
        if (state[49] == 3 && stats[8] == 961) {
            kind = 3;
        } else if (mapCells[stats[8]] == 2) {
            kind = 4;
        } else if (mapCells[stats[8]] == 3) {
            kind = 5;
        } else if (mapCells[stats[8]] == 6) {
            kind = 6;
        } else if (mapCells[stats[8]] == 7) {
            kind = 7;
        } else if (mapCells[stats[8]] == 8) {
            kind = 0;
        } else if (mapCells[stats[8]] == 9) {
            kind = 9;
        } else if (mapCells[stats[8]] == 10) {
            kind = 10;
        } else if (mapCells[stats[8]] == 11) {
            kind = 11;
        } else if (mapCells[stats[8]] == 12) {
            kind = 12;
        } else if (mapCells[stats[8]] == 13) {
            kind = 13;
        } else if (mapCells[stats[8]] == 14) {
            kind = 14;
        } else if (mapCells[stats[8]] == 15) {
            if (randomBelow(2) == 0) {
                kind = 6;
            } else {
                kind = 7;
            }
        } else if (mapCells[stats[8]] == 16) {
            kind = 19;
        }
        return kind;
    }


    /**
     * level indexes every per-level table, so it must be 0..7.
     */
    private void loadLevel(int level) {
        int tileIds[][] = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 1, 0 }, { 2, 1 },
                { 0, 2 }, { 2, 0 }, { 0, 1 } };

        state[55] = firstEnemyIds[level];
        state[56] = floorEnemyCounts[level];

        // Per-level images are released before the new set is loaded, so both sets are not held at
        // once; cells 2, 3 and 11-18 are kept across levels.
        tileImages[0] = null;
        tileImages[1] = null;
        tileImages[4] = null;
        tileImages[5] = null;
        tileImages[6] = null;
        tileImages[7] = null;
        tileImages[8] = null;
        tileImages[9] = null;
        tileImages[10] = null;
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

        for (int j = 0; j < 7; j++) {
            enemyImages[j] = null;
        }

        loadImageInto(tileImages, 0, "c/c"
                + Integer.toString(tileIds[level][0]) + "/c");
        loadImageInto(tileImages, 1, "c/c"
                + Integer.toString(tileIds[level][0]) + "/f");

        loadImageInto(tileImages, 4, "c/c"
                + Integer.toString(tileIds[level][1]) + "/f0");
        loadImageInto(tileImages, 5, "c/c"
                + Integer.toString(tileIds[level][1]) + "/f1");
        loadImageInto(tileImages, 6, "c/c"
                + Integer.toString(tileIds[level][1]) + "/f2");

        loadImageInto(tileImages, 7, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s0");
        loadImageInto(tileImages, 19, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s0_fz_r");
        loadImageInto(tileImages, 20, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s0_fz_h");
        loadImageInto(tileImages, 21, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s0_fz_v");

        loadImageInto(tileImages, 8, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s1");
        loadImageInto(tileImages, 22, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s1_fz_r");
        loadImageInto(tileImages, 23, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s1_fz_h");
        loadImageInto(tileImages, 24, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s1_fz_v");

        loadImageInto(tileImages, 9, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s2");
        loadImageInto(tileImages, 25, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s2_fz_r");
        loadImageInto(tileImages, 26, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s2_fz_h");
        loadImageInto(tileImages, 27, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s2_fz_v");

        loadImageInto(tileImages, 10, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s3");
        loadImageInto(tileImages, 28, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s3_fz_r");
        loadImageInto(tileImages, 29, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s3_fz_h");
        loadImageInto(tileImages, 30, "c/c"
                + Integer.toString(tileIds[level][1]) + "/s3_fz_v");

        // Enemy ids follow the level offset, e.g. level 0 with offset 20 and 6 images uses ids
        // 21..26.
        for (int j = 0; j < enemyImageCounts[level]; j++) {
            loadImageInto(enemyImages, j, "c/e"
                    + (padNumber(firstEnemyIds[level] + j + 1, 2)));
            enemyImageIds[j] = firstEnemyIds[level] + j + 1;
        }

        for (int j = 0; j <= 3; j++) {
            loadImageInto(effectImages, j, "c/a" + j);
        }

        loadResource("d/m" + level, mapCells);
        parseTable(readTextResource("d/ev" + level, level + 7), events);
        revealArea();
    }

    /**
     * Only the first eventRowCounts[level] rows are searched; returns -1 when no row has this cell.
     */
    private int findEvent(int cell) {
        int row = -1;
        for (int j = 0; j < eventRowCounts[state[49]]; j++) {
            if (Integer.parseInt(events[j][0]) == cell) {
                row = j;
                break;
            }
        }
        return row;
    }

    private int hasItem(int itemId) {
        int has = 0;
        for (int j = 0; j < 30 && itemSlots[j] != -1; j++) {
            if (itemIds[itemSlots[j]] == itemId) {
                has = 1;
                break;
            }
        }
        return has;
    }

    /**
     * The result is kept between 50 and 100, e.g. enemyStats[4]=8, stats[7]=5, state[68]=1 gives
     * (8-3)*10=50, so 50.
     */
    private int getPlayerHitRate() {
        int dodge = (enemyStats[4] - (stats[7] - (state[68] << 1))) * 10;

        if (dodge > 50)
            dodge = 50;
        if (dodge < 0)
            dodge = 0;

        return 100 - dodge;
    }

    /**
     * Same 50..100 range, e.g. a modified stat of 20 with state[68]=3 gives (20-6)*2=28, so 72.
     */
    private int getEnemyHitRate() {
        int hit = ((getEvasion(0) - (state[68] << 1)) << 1);

        if (hit > 50)
            hit = 50;
        if (hit < 0)
            hit = 0;
        return 100 - hit;
    }

    /**
     * stats[11] and stats[12] hold storage indices into itemIds, -1 when empty; each equipped item
     * adds its power.
     */
    private int getDefense() {
        int attack = stats[3];

        if (stats[11] != -1)
            attack = attack + itemStats[(itemIds[stats[11]])][3];

        if (stats[12] != -1)
            attack = attack + itemStats[(itemIds[stats[12]])][3];

        return attack;
    }

    private int getAttack() {
        int defense = stats[2];

        if (stats[10] != -1)
            defense = defense + itemStats[(itemIds[stats[10]])][3];

        return defense;
    }

    /**
     * Checks run in this order and the first match wins: item 6 in slot 10 forces -1, item 13 in
     * slot 11 forces 1, then items 14, 20 and 21 change the base stats[4]+mod.
     */
    private int getEvasion(int mod) {
        int stat = 0;

        if (stats[10] != -1 && (itemIds[stats[10]] == 6))
            stat = -1;
        else {
            if (stats[11] != -1 && (itemIds[stats[11]] == 13))
                stat = 1;
            else {
                if (stats[11] != -1 && (itemIds[stats[11]] == 14))
                    stat = (stats[4] + mod) / 2;
                else if (stats[12] != -1 && (itemIds[stats[12]] == 20)) {
                    stat = (stats[4] + mod) / 2;
                } else if (stats[12] != -1 && (itemIds[stats[12]] == 21)) {
                    stat = stats[4] + mod - 1;
                } else
                    stat = stats[4] + mod;
            }
        }

        return stat;
    }

    /**
     * itemIds is storage with -1 as a free cell; itemSlots lists storage indices in bag order with
     * state[60] entries. Returns the storage index, or -1 when either is full.
     */
    private int addItem(int itemId) {
        if ((state[60] >= 30)) {
            return -1;
        }
        int freeIndex = -1;
        for (int j = 0; j < 30; j++) {
            if (itemIds[j] == -1) {
                freeIndex = j;
                break;
            }
        }
        if (freeIndex == -1) {
            return -1;
        }

        itemIds[freeIndex] = itemId;
        itemSlots[(state[60])] = freeIndex;
        state[60]++;
        return freeIndex;
    }

    /**
     * bagIndex is a bag position, not a storage index. The item is unequipped first so
     * stats[10..12] never point at a freed cell.
     */
    private void removeItem(int bagIndex) {
        int compacted[] = new int[30];
        if ((bagIndex < 0) || (bagIndex > 29)) {
            return;
        }

        if (itemSlots[bagIndex] == stats[10]) {
            stats[10] = -1;
        } else if (itemSlots[bagIndex] == stats[11]) {
            stats[11] = -1;
        } else if (itemSlots[bagIndex] == stats[12]) {
            stats[12] = -1;
        }

        itemIds[itemSlots[bagIndex]] = -1;
        itemSlots[bagIndex] = -1;

        // compact the bag
        state[60] = 0;
        for (int j = 0; j < 30; j++) {
            compacted[j] = -1;
        }

        for (int j = 0; j < 30; j++) {
            if (itemSlots[j] != -1) {
                compacted[state[60]] = itemSlots[j];
                state[60]++;
            }
        }

        for (int j = 0; j < 30; j++) {
            itemSlots[j] = compacted[j];
        }
        compacted = null;
    }

    /**
     * Type 4 lists bag items; other types list table entries of that type whose field 1 is
     * nonzero. At most 30 entries plus the -2 end marker fit the 31 cells.
     */
    private void buildItemList(int type) {
        state[15] = 0;
        for (int j = 0; j < 31; j++) {
            listItemIds[j] = -1;
        }

        if (type == 4) {
            for (int j = 0; j < 30 && itemSlots[j] != -1; j++) {
                listItemIds[(state[15])] = itemIds[itemSlots[j]];
                state[15]++;
            }
        } else {
            for (int j = 0; j < 35; j++) {
                if (itemStats[j][0] == type && itemStats[j][1] != 0) {
                    listItemIds[(state[15])] = j;
                    state[15]++;
                    if (state[15] == 30) {
                        break;
                    }
                }
            }
        }
        listItemIds[(state[15])] = -2;
        state[15]++;

        // The view shows 9 rows with state[16] as the top row; with 12 entries the top is at most
        // 3, then the selection is kept inside the view.
        if (state[15] > 8 && state[16] > state[15] - 9) {
            state[16] = state[15] - 9;
        }
        if (state[14] < state[16]) {
            state[16] = state[14];
        }
        if (state[14] > state[16] + 8) {
            state[16] = state[14] - 8;
        }

        splitDescription(listItemIds[state[14]]);
    }

    private void chooseLabels() {
        String left = null;
        String right = null;
        if ((state[47] == 6) || (state[47] == 26)) {
            left = texts[9];
        } else if (state[47] == 9) {
            if ((state[52] == 18) || (state[52] == 21)) {
                // no label
            } else if ((state[52] == 6) || (state[52] == 8)
                    || (state[52] == 12) || (state[52] == 13)
                    || (state[52] == 9) || (state[52] == 11)
                    || (state[52] == 20)) {
                left = texts[9];
            } else {
                left = texts[10];
            }
        } else if (state[47] == 10) {
            if ((state[48] == 19) || (state[48] == 21) || (state[48] == 22)) {
                // no label
            } else if (state[48] == 2) {
                left = texts[10];
                right = texts[11];
            } else if (state[48] == 9) {
                left = texts[9];
            } else if ((state[48] == 11) || (state[48] == 12)
                    || (state[48] == 13) || (state[48] == 15)) {
                left = texts[9];
            } else if (state[48] == 8) {
                if (state[50] == 7) {
                    left = texts[9];
                } else {
                    left = texts[10];
                }
            } else {
                left = texts[10];
            }
        } else if (state[47] == 11) {
            left = texts[10];
        }

        left = null;
        right = null;
    }

    /**
     * Returns the first level whose threshold is above exp, e.g. 49 gives 2 and 50 gives 3.
     */
    private int getLevelForExp(int exp) {
        int level = 1;
        for (int j = 0; j < 21; j++) {
            if (exp <= expTable[j] - 1) {
                level = j + 1;
                break;
            }
        }
        return level;
    }

    /**
     * Only state[1] is cleared here; state[0] stays set until clearKeyState.
     */
    public void keyReleased(int keyCode) {
        state[1] = 0;
    }

    /**
     * Each key sets one bit value; state[1] mirrors the last press.
     */
    public void keyPressed(int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM1:
            state[0] = 2;
            break;
        case Canvas.KEY_NUM2:
            state[0] = 4;
            break;
        case Canvas.KEY_NUM3:
            state[0] = 8;
            break;
        case Canvas.KEY_NUM4:
            state[0] = 16;
            break;
        case Canvas.KEY_NUM5:
            state[0] = 32;
            break;
        case Canvas.KEY_NUM6:
            state[0] = 64;
            break;
        case Canvas.KEY_NUM7:
            state[0] = 128;
            break;
        case Canvas.KEY_NUM8:
            state[0] = 256;
            break;
        case Canvas.KEY_NUM9:
            state[0] = 512;
            break;
        case Canvas.KEY_NUM0:
            state[0] = 1;
            break;
        case KEY_UP:
            state[0] = 4096;
            break;
        case KEY_DOWN:
            state[0] = 32768;
            break;
        case KEY_LEFT:
            state[0] = 8192;
            break;
        case KEY_RIGHT:
            state[0] = 16384;
            break;
        case KEY_FIRE:
            state[0] = 65536;
            break;
        case KEY_SOFT_LEFT:
            state[0] = 131072;
            break;
        case KEY_SOFT_RIGHT:
            state[0] = 262144;
            break;
        }
        state[1] = state[0];
    }

    private void clearKeyState() {
        state[0] = 0;
    }

    private void loadInfo(){
        RecordStore rs = null;
        int count = 0;

        try {
            rs = RecordStore.openRecordStore("Info", true);
            if(rs.getNumRecords()>0){
                notes = new String[rs.getNumRecords()];
                System.out.println(" getInfoData "+rs.getNumRecords());
                // Record ids start at 1, hence the i-1 index.
                for (int i = 1; i <= rs.getNumRecords(); i++) {
                    char msgRead[] = new char[12];
                    ByteArrayInputStream baisMsg = new ByteArrayInputStream(
                            rs.getRecord(i));
                    DataInputStream disMsg = new DataInputStream(baisMsg);
                    // Only the first 12 characters of a record are read; a line ends at the first
                    // '\0'.
                    new InputStreamReader(disMsg, "UTF-8").read(msgRead);

                    // length up to the first '\0'
                    for (; count < 12 && msgRead[count] != '\0'; count++) {
                    }
                    if(count!=12){
                        String strInfo =  new String(msgRead);
                        notes[i-1] = strInfo.substring(0, count);
                    }else{
                        notes[i-1] = new String(msgRead);
                    }
                    count = 0;
                    baisMsg.close();
                    disMsg.close();
                    System.out.println(" strInfo "+notes[i-1]);
                    System.out.println(" i "+i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
        }

    }

    private void saveInfo(){
        if(notes == null){
            return;
        }

        RecordStore rs = null;
        int count = 0;

        try {
            // The store is deleted first so new records get ids from 1 again, which loadInfo
            // expects.
            if(hasInfo()){
                eraseInfo();
            }
            rs = RecordStore.openRecordStore("Info", true);
            for (int i = 0; i < notes.length; i++) {
                ByteArrayOutputStream baosMsg = new ByteArrayOutputStream();
                DataOutputStream daosMsg = new DataOutputStream(baosMsg);
                OutputStreamWriter writer = new OutputStreamWriter(daosMsg, "UTF-8");
                writer.write(notes[i]);
                writer.flush();
                rs.addRecord(baosMsg.toByteArray(), 0,
                        baosMsg.toByteArray().length);
                daosMsg.close();
                baosMsg.close();
                count = 0;
            }
            System.out.println(" save info ");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
        }

    }

    private void eraseInfo(){

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("Info", true);
            System.out.println(" eraseInfo "+rs.getNumRecords());
            if (rs.getNumRecords() > 0) {
                // The store is closed before deleting it, because an open record store cannot be
                // deleted.
                rs.closeRecordStore();

                RecordStore.deleteRecordStore("Info");
                rs = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
        }

    }

    private boolean hasInfo(){

        RecordStore rs = null;

        boolean hasRecords = false;
        try {
            // Opening with create true makes an empty store when none exists; any error reports
            // false.
            rs = RecordStore.openRecordStore("Info", true);
            if (rs.getNumRecords() == 0) {
                hasRecords = false;
            }else{
                hasRecords = true;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
        }
        return hasRecords;

    }

    /**
     * One record holds the whole save, in this order: int 1, 10 name bytes, 14 stats, level, 30
     * item ids, 30 bag slots, 8x128 explored bytes, 14 extra stats. checkSave reads only the
     * leading int.
     */
    private void saveGame() {
        RecordStore rs = null;
        ByteArrayOutputStream dataOut = null;
        DataOutputStream os = null;
        try {

            rs = RecordStore.openRecordStore("DeepDungeon", true);

            dataOut = new ByteArrayOutputStream();
            os = new DataOutputStream(dataOut);
            // player name, 10 bytes
            byte[] nameBytes = new byte[10];
            os.writeInt(1);
            for (int i = 0; (i < playerName.getBytes().length); i++) {
                nameBytes[i] = playerName.getBytes()[i];
            }
            os.write(nameBytes, 0, nameBytes.length);
            nameBytes = null;
            for (int i = 0; (i < 14); i++) {
                os.writeInt(stats[i]);
            }
            // In state 47 value 9 the level field is written as 1000 instead of state[49].
            if (state[47] == 9) {
                os.writeInt(1000);
            } else {
                os.writeInt(state[49]);
            }

            for (int i = 0; (i < 30); i++) {
                os.writeInt(itemIds[i]);
            }

            for (int i = 0; (i < 30); i++) {
                os.writeInt(itemSlots[i]);
            }

            for (int i = 0; (i < 8); i++) {
                os.write(exploredBits[i]);
            }

            for (int i = 0; (i < 14); i++) {
                os.writeInt(flags[i]);
            }

            byte[] recordData = new byte[dataOut.toByteArray().length];
            recordData = dataOut.toByteArray();
            // Record 1 is overwritten when present, so the store keeps a single save record.
            if (rs.getNumRecords() == 1) {
                rs.setRecord(1, recordData, 0, recordData.length);
            } else {
                rs.addRecord(recordData, 0, recordData.length);
            }

            state[71] = 0;
        } catch (Exception ex) {
            Alert alert = new Alert("ALERT","Save Error !" + ex, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            DD2MIDlet.display.setCurrent(alert,this);
        } finally {
            try {
                rs.closeRecordStore();
                dataOut.close();
                os.close();
            } catch (Exception e) {
            }
        }
    }

    private void checkSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore("DeepDungeon", true);
            boolean noSave = true;
            if( rs.getNumRecords() == 0){
                state[71] = 1;
                rs.closeRecordStore();
                return;
            }
            ByteArrayInputStream dataIn = new ByteArrayInputStream(rs
                    .getRecord(1));
            DataInputStream is = new DataInputStream(dataIn);
            // A leading 0 counts as no saved game; saveGame always writes 1 there.
            noSave = is.readInt() == 0 ? true : false;
            if(noSave){
                state[71] = 1;
            }else{
                state[71] = 0;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
            System.out.println(" check save ");
        }
    }



    // 读取存档
    private void loadGame() {
        RecordStore recordStore = null;
        ByteArrayInputStream arrayInputStream = null;
        DataInputStream dataInputStream = null;

        try {
            recordStore = RecordStore.openRecordStore("DeepDungeon", true);

            if (recordStore.getNumRecords() == 0) { // 没有存档
                recordStore.closeRecordStore();
                return;
            }

            arrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            dataInputStream = new DataInputStream(arrayInputStream);

            byte[] nameBuffer = new byte[10];

            // 玩家名字
            dataInputStream.readInt();
            // The record layout must match the writer field for field: a leading int that is read
            // and ignored, a 10-byte name padded with zeros, 14 stats, the current map, 30 item
            // ids, 30 item slots, 8 blocks of 128 explored bytes, then 14 extra stats. Any shift
            // misreads every later field.
            dataInputStream.read(nameBuffer, 0, 10);
            int nameLength = 0;

            for (nameLength = 0; nameLength < 10; ++nameLength)
            {
                if (nameBuffer[nameLength] == 0)
                {
                    break;
                }
            }

            // The name ends at the first zero byte. If all 10 bytes are non-zero, the whole
            // 10-byte buffer is used.
            byte nameBytes[] = new byte[nameLength];
            System.arraycopy(nameBuffer, 0, nameBytes, 0, nameBytes.length);

            nameBuffer = null;
            playerName = new String(nameBytes);
            nameBytes = null;

            // 玩家属性
            for (int i = 0; i < 14; i++) {
                stats[i] = dataInputStream.readInt();
            }

            // 当前地图
            state[49] = dataInputStream.readInt();

            // 背包物品
            for (int i = 0; i < 30; i++) {
                itemIds[i] = dataInputStream.readInt();
            }

            // 背包物品数目
            state[60] = 0;
            // Only slots not equal to -1 are counted, so state[60] is rebuilt from the slot table
            // rather than stored in the record.
            for (int i = 0; i < 30; i++) {
                itemSlots[i] = dataInputStream.readInt();
                if (itemSlots[i] != -1) {
                    state[60]++;
                }
            }

            // 地图探索标记
            for (int i = 0; i < 8; i++) {
                // Each floor takes 128 bytes: 32 rows of 4 bytes, one bit per tile.
                dataInputStream.read(exploredBits[i]);
            }

            for (int i = 0; i < 14; i++) {
                flags[i] = dataInputStream.readInt();
            }
            recordStore.closeRecordStore();
            dataInputStream.close();
            arrayInputStream.close();

            recordStore = null;
            arrayInputStream = null;
            dataInputStream = null;
        } catch (Exception e) {
            // A failure is only printed. Fields read before the failure keep their new values, and
            // the rest keep their old ones.
            System.out.println(e);
            System.out.println(" load ");
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
        }
    }

    // 保存游戏选项
    private void saveOptions() {
        RecordStore recordStore = null;
        ByteArrayOutputStream arrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            recordStore = RecordStore.openRecordStore(
                    "DeepDungeon_Option", true);
            arrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(arrayOutputStream);
            // The leading 1 marks the record as holding options. loadOptions ignores the record
            // when this int is 0.
            dataOutputStream.writeInt(1);
            dataOutputStream.write(optionValues);

            byte[] recordData = new byte[arrayOutputStream.toByteArray().length];
            recordData = arrayOutputStream.toByteArray();
            // Record 1 is overwritten only when exactly one record exists. Otherwise a new record
            // is appended.
            if (recordStore.getNumRecords() == 1) {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } else {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            // Cleanup errors are ignored, including the case where the store never opened.
            try {
                recordStore.closeRecordStore();
                arrayOutputStream.close();
                dataOutputStream.close();

                recordStore = null;
                arrayOutputStream = null;
                dataOutputStream = null;
            } catch (Exception ignored) {
            }
        }
    }

    // 读取游戏选项
    private void loadOptions() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("DeepDungeon_Option", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return;
            }

            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
            // A leading 0 leaves optionValues as it was.
            if (dataInputStream.readInt() == 0) {
                recordStore.closeRecordStore();

                recordStore = null;
                arrayInputStream = null;
                dataInputStream = null;
                return;
            }
            dataInputStream.read(optionValues);

            recordStore.closeRecordStore();

            recordStore = null;
            arrayInputStream = null;
            dataInputStream = null;
        } catch (Exception e) {
            System.out.println(e);
            System.out.println("load option");
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception re) {
                re.printStackTrace();
            }
        }
    }

    // 初始化游戏数据
    private void resetGame() {
        for (int i = 0; i < 14; i++) {
            stats[i] = 0;
        }

        stats[8] = 0;
        stats[9] = 0;
        stats[0] = 0;
        stats[1] = 200;
        stats[2] = 10;
        stats[3] = 10;
        stats[4] = 1;
        stats[7] = 1;
        stats[10] = -1;
        stats[11] = -1;
        stats[12] = -1;
        stats[13] = 0;

        // This needs a level of at least 1, because hpTable is read at level minus one.
        stats[5] = getLevelForExp(stats[0]);
        stats[6] = hpTable[stats[5] - 1];

        // 1000 lies outside the floor range 0–7, so revealArea changes nothing until a floor index
        // is set.
        state[49] = 1000;

        for (int i = 0; i < 30; i++) {
            // Every slot is set to -1 (empty), matching the count of zero set below.
            itemSlots[i] = -1;
            itemIds[i] = -1;
        }

        state[60] = 0;

        for (int i = 0; i < 14; i++) {
            flags[i] = 0;
        }

        notes = null;

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 128; j++) {
                exploredBits[i][j] = 0;
            }
        }

    }

    // 将玩家周围 7x7 的区域标记为已探索
    private void revealArea() {
        // state[49] indexes exploredBits, so only floors 0–7 are marked.
        if (state[49] < 0 || state[49] >= 8) {
            return;
        }

        // stats[8] packs the position as y * 32 + x. For example, 70 gives x = 6 and y = 2.
        int x = stats[8] % 32;
        int y = stats[8] / 32;

        for (int a = 0; a < 7; a++) {
            // Rows outside 0–31 are skipped, so near an edge the marked area shrinks instead of
            // wrapping.
            if (y - 3 + a < 0 || y - 3 + a > 31) {
                continue;
            }

            for (int b = 0; b < 7; b++) {
                if (x - 3 + b < 0 || x - 3 + b > 31) {
                    continue;
                }

                // Each row uses 4 bytes, and x / 8 picks the byte while x % 8 picks the bit. For
                // example, x = 9, y = 5 sets bit 1 of byte 21.
                exploredBits[state[49]][(y - 3 + a) * 4 + (x - 3 + b) / 8] |= 1 << ((x - 3 + b) % 8);
            }
        }

    }

    /**
     * There is no bounds check, so x and y must be 0–31 and state[49] must be 0–7. The result is 1
     * if the tile has been explored, otherwise 0.
     */
    private int isExplored(int x, int y) {
        if ((exploredBits[state[49]][y * 4 + x / 8] & (1 << (x % 8))) != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    // 应用游戏选项
    private void applyOptions() {
        // optionValues[1] controls music, optionValues[2] vibration and optionValues[3] the backlight, matching the
        // option comment on the field.
        if (optionValues[1] == 1) {
            musicEnabled = true;
            playMusic(lastRequestedTrack);
        } else {
            musicEnabled = false;
            releaseMusic();
        }

        if (optionValues[3] == 1) {
            deviceControl.setLights(0, 1);
        } else {
            deviceControl.setLights(0, 0);
        }

        // Turning vibration on starts nothing here. Only turning it off acts immediately.
        if (optionValues[2] == 0) {
            deviceControl.stopVibra();
        }

    }

    private void onLongKey(int keyCode) {
    }

    private void updateIdle() {
    }

    private void playSound(int soundId) {
    }

    private void onTick() {
    }

    private void paintTown(Graphics graphics) {
        // Scene 0 draws nothing, so the previous frame stays on screen.
        if (state[52] == 0) {
            return;
        }
        // These message scenes return early and draw only a panel over black, skipping the map,
        // status bar and background.
        if (state[52] == 17 || state[52] == 18) {
            graphics.setColor(0);
            graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
            drawPanelFrame(graphics, 66, 73, 51, 22);
            drawText(graphics, texts[138], 68, 78, COLOR_WHITE, 8, 0);
            return;
        }

        if (state[52] == 19) {
            graphics.setColor(0);
            graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
            drawPanelFrame(graphics, 66, 73, 51, 22);
            drawText(graphics, texts[139], 68, 78, COLOR_WHITE, 8, 0);
            return;
        }

        if (state[52] == 21 || state[52] == 22) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawText(graphics, "载入中... ", screenWidth - 48, screenHeight - 24,
                    COLOR_WHITE, 8, 1);
            return;
        }

        drawTownBackdrop();

        drawFrameImage(graphics, 0, 143);
        drawStatusBar();

        drawMode = 0;

        // The log line is left out of these full-panel scenes.
        if (state[52] != 12 && state[52] != 11 && state[52] != 9
                && state[52] != 13) {
            drawMessages(graphics, 0, -12);
        }

        if (state[52] == 3 || state[52] == 4) {
            drawTownMenu();
        } else if (state[52] == 6) {
            drawSelectMenu(10, 25, 80, 60, recoverMenuItems, state[42]);
        } else if (state[52] == 8) {
            drawOptionMenu(graphics, 10, 20, 100, 92, shopMenuItems, state[43]);
        } else if (state[52] == 9) {
            drawEquipPreview(graphics, 107, 116);
            drawItemList(graphics, 10, 25);
        } else if (state[52] == 11) {
            drawStats(graphics, 10, 8);
        } else if (state[52] == 12) {
            drawEquipPreview(graphics, 106, 106);
            drawPanelFrame(graphics, 10, 25, 100, 104);
            // Up to 9 rows are shown starting from the scroll top state[16]. The row at cursor
            // state[14] is drawn in red.
            for (int i = 0; i < 9; ++i) {
                int color;

                if (i == state[14] - state[16]) {
                    color = COLOR_RED;
                } else {
                    color = COLOR_WHITE;
                }

                // In listItemIds, -1 ends the list early and -2 is a fixed entry using texts[8]
                // with no value.
                if (listItemIds[state[16] + i] == -1) {
                    break;
                } else if (listItemIds[state[16] + i] == -2) {
                    drawText(graphics, texts[8], 25, 30 + 14 * i, color, 8, 0);
                } else {
                    // An entry whose second itemStats value exceeds stats[1] gets a different
                    // colour.
                    if (itemStats[listItemIds[state[16] + i]][1] > stats[1]) {
                        color = 0x4340f5;
                    }

                    drawText(graphics, itemNames[listItemIds[state[16] + i]], 25, 30 + 14 * i, color, 8, 0);
                    drawText(
                            graphics,
                            Integer.toString(itemStats[listItemIds[state[16] + i]][1]) +
                                    texts[3], 100, 32 + 14 * i, color, 8, 1);
                }
            }

            // The pointer sprite follows the cursor row using the same 14-pixel spacing as the
            // text.
            drawClippedRotated(spriteSheet, 17, 33 + 14 * (state[14] - state[16]), 43, 27, 4, 7);

            if (listItemIds[state[14]] != -2) {
                drawDescription(graphics, 10, 144);
            }
        } else if (state[52] == 13) {
            drawItemList(graphics, 10, 25);
        } else if (state[52] == 15) {
        } else if (state[52] == 16) {
            drawOptionMenu(graphics, 10, 25, 64, 36, okBackItems, state[24]);
        } else if (state[52] == 20) {
            drawOptionMenu(graphics, 10, 25, 64, 36, exitNames, state[40]);
        }

        // The background call comes last, so it paints over everything drawn before it in this
        // scene.
        if (state[52] == 1) {
            drawBackground(graphics, 1, state[54]);

        } else if (state[52] == 2) {
            drawBackground(graphics, 0, state[54]);
        }
    }

    private void paintDungeon(Graphics graphics) {
        // state[22] and state[23] give the origin that every map-view element is offset by.
        int originX = state[22];
        int originY = state[23];

        if (state[48] == 21 || state[48] == 22) {
            graphics.setColor(0);
            graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
            drawText(graphics, "载入中...", screenWidth - 48, screenHeight - 24, COLOR_WHITE, 8, 1);
            return;
        }

        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawMode = 0;

        // 底栏
        drawFrameImage(graphics, 0, 143);

        // log
        if (state[48] != 13 && state[48] != 12 && state[50] != 7) {
            drawMessages(graphics, originX, originY - 10);
        }

        // 地图
        if (state[48] != 9) {
            drawMode = 0;
            // The tile x and y are taken from the packed position before drawMapView reads them.
            state[38] = stats[8] % 32;
            state[39] = stats[8] / 32;

            drawMapView(graphics, originX, originY);

            drawMap(graphics, originX + 80, originY - 40);
        }

        drawMode = 0;

        if (state[48] == 8) {
            drawBattle(graphics, originX, originY);
        } else if (state[48] == 9) {
            drawMapBig(graphics, originX, originY);
        } else if (state[48] == 10) {
            paintEventPicture(graphics, originX, originY);
        } else if (state[48] == 50) {
            drawPanelFrame(graphics, originX + 10, originY + 25, 155, 104);
            if (notes != null) {
                drawVisibleLines();
            }
        } else if (state[48] == 11) {
            drawOptionMenu(graphics, originX + 10, originY + 25, 76, 92, infoMenuItems, state[36]);
        } else if (state[48] == 50) {
            drawPanelFrame(graphics, originX + 10, originY + 25, 155, 104);
            if (notes != null) {
                drawVisibleLines();
            }
        } else if (state[48] == 12) {
            drawEquipPreview(graphics, originX + 107, originY + 116);
            drawItemList(graphics, originX + 10, originY + 25);
        } else if (state[48] == 13) {
            graphics.drawImage(playerImage, 55, 30, 0);

            drawStats(graphics, originX + 10, originY + 8);
        } else if (state[48] == 15) {
            drawOptionMenu(graphics, originX + 10, originY + 25, 70, 50, slotMenuItems, state[34]);
        } else if (state[48] == 16) {
            drawOptionMenu(graphics, 10, 25, 64, 36, okBackItems, state[24]);
        } else if (state[48] == 17) {
            drawOptionMenu(graphics, 10, 25, 64, 36, okBackItems, state[24]);
        } else if (state[48] == 18 || state[48] == 19) {
            drawPanelFrame(graphics, 66, 73, 51, 22);
            drawText(graphics, texts[138], 68, 78, COLOR_WHITE, 8, 0);
        } else if (state[48] == 20) {
            drawPanelFrame(graphics, 66, 73, 51, 22);
            drawText(graphics, texts[139], 68, 78, COLOR_WHITE, 8, 0);
        }

        drawMode = 0;

        if (state[48] == 0) {
            drawBackground(graphics, 1, state[54]);

        } else if (state[48] == 1) {
            drawBackground(graphics, 0, state[54]);
        }

        // The status bar is drawn last so that it stays on top of any menu.
        drawStatusBar();
    }

    private void paintEventPicture(Graphics graphics, int originX, int originY) {
        if (state[32] == 7 || state[32] == 15) {
            // This scales from a 220x224 layout to the real screen. With originX 0 and screenWidth
            // 176, 86 * 176 / 220 = 68, so the frame sits at x 72.
            drawPanelFrame(graphics, screenWidth * (originX + 86) / 220 + 4,
                    screenHeight * (originY + 47) / 224 + 4, 42, 42);

            drawImageRegion(graphics, images[9], screenWidth * (originX + 86 + 4) / 220, screenHeight * (originY + 47 + 4) / 224, 40, 40,
                    4 * 40, 40, 40, 40);
        } else if (state[32] == 8 || state[32] == 17 || state[32] == 18) {
            int iconIndex = -1;

            // Only these nine state[26] values have an icon. Any other value draws nothing.
            if (state[26] == 29) {
                iconIndex = 0;
            } else if (state[26] == 31) {
                iconIndex = 1;
            } else if (state[26] == 30) {
                iconIndex = 2;
            } else if (state[26] == 34) {
                iconIndex = 3;
            } else if (state[26] == 33) {
                iconIndex = 4;
            } else if (state[26] == 32) {
                iconIndex = 5;
            } else if (state[26] == 7) {
                iconIndex = 6;
            } else if (state[26] == 22) {
                iconIndex = 7;
            } else if (state[26] == 23) {
                iconIndex = 8;
            }

            if (iconIndex != -1) {
                drawPanelFrame(graphics, screenWidth * (originX + 86) / 220 + 4,
                        screenHeight * (originY + 47) / 224 + 4, 42, 42);
                // Icons are 40x40 cells, 5 per row. For example, index 7 reads from column 2, row
                // 1, which is source (80, 40).
                drawImageRegion(graphics, images[9], screenWidth * (originX + 86 + 4) / 220, screenHeight * (originY + 47 + 4) / 224, 40,
                        40, 40 * (iconIndex % 5), 40 * (iconIndex / 5), 40, 40);
            }
        } else if (state[32] == 14 || state[32] == 16) {
            if (state[30] != -1) {
                Image img;
                if (state[30] == 0) {
                    img = enemyImages[19 - firstEnemyIds[state[49]]];
                } else if (state[30] == 1) {
                    img = enemyImages[13 - firstEnemyIds[state[49]]];
                } else {
                    img = enemyImages[37 - firstEnemyIds[state[49]]];
                }

                drawImageRegion(graphics, img, originX + (176 - img.getWidth()) / 2, screenHeight * (originY + 142 - 3
                        - img.getHeight()) / 224, img.getWidth(), img.getHeight(), 0, 0, img.getWidth(), img.getHeight());
            }
        } else if (state[32] == 11) {
            Image img = images[8];

            // images[8] is a strip of 4 equal frames side by side, and state[31] (0–3) picks one.
            // For a 160-pixel-wide strip, frame 2 starts at x 80.
            drawImageRegion(graphics, img, screenWidth * (originX + (220 - img
                    .getWidth() / 4) / 2)
                    / 220, screenHeight * (originY + 142 - 3 - img.getHeight())
                    / 224, img.getWidth() / 4, img.getHeight(), img.getWidth()
                    * state[31] / 4, 0, img.getWidth() / 4, img.getHeight());
        }

        // The confirm menu or unit panel is drawn after the picture so that it appears on top.
        switch (state[51]) {
            case 11:
                drawOptionMenu(graphics, 10 + originX, 25 + originY, 54, 36,
                        okBackItems, state[24]);
                break;
            case 12:
                drawEquipPreview(graphics, 107 + originX, 116 + originY);
                drawItemList(graphics, 10 + originX, 25 + originY);
                break;
        }
    }

    /**
     * Layout numbers are in a 220 by 224 design space. Most calls scale x by screenWidth / 220 and y
     * by screenHeight / 224, though some offsets are left unscaled.
     */


    // 根据 state[50] 的状态绘制当前图像及附加效果
    private void drawBattle(Graphics g, int px, int py) {
        // 各帧的目标坐标（x, y）
        int[][] effectOffsets = {
                { 46, 37 }, { 44, 25 }, { 60, 107 }, { 56, 79 }, { 54, 80 },
                { 54, 69 }, { 81, 81 }, { 74, 81 }, { 64, 86 }, { 62, 64 },
                { 64, 7 }, { 68, 113 }
        };

        // 各帧在源图像中的区域（x, y, width, height）
        int[][] effectRegions = {
                { 58, 0, 86, 48 }, { 0, 0, 58, 109 }, { 58, 48, 49, 36 },
                { 50, 30, 18, 18 }, { 49, 0, 25, 30 }, { 0, 0, 49, 42 },
                { 70, 0, 12, 12 }, { 44, 2, 26, 24 }, { 0, 0, 43, 47 },
                { 0, 0, 55, 23 }, { 0, 25, 54, 62 }, { 5, 87, 45, 29 }
        };

        // drawMode is static and shared with the map routines, so it is cleared before any image
        // is drawn here.
        drawMode = 0; // 重置绘制模式
        // 选择当前图像
        Image enemyImage = enemyImages[state[27] - firstEnemyIds[state[49]]];
        // 选择当前图像对应的状态值
        int enemyNumber = enemyImageIds[state[27] - firstEnemyIds[state[49]]];

        int bottomMargin = 2; // 垂直偏移量

        // 根据 state[50] 的状态切换绘制方式
        if (state[50] == 0) {
            // 状态0：奇数帧时绘制白色矩形（闪烁）
            if (state[4] % 2 >= 1) {
                g.setColor(COLOR_WHITE);
                // The position is scaled to the screen, but the 220 by 142 size is not.
                g.fillRect(px * screenWidth / 220, py * screenHeight / 224, 220, 142);
            }
        } else if (state[50] == 1) {
            // 状态1：从底部逐步展开图像
            int animStep = state[4] > 4 ? 4 : state[4];
            // 动画步长，最大为4
            drawImageRegion(g, enemyImage, px + (176 - enemyImage.getWidth()) / 2,
                    screenHeight * (py + 142 - bottomMargin - enemyImage.getHeight() * animStep / 4) / 224,
                    enemyImage.getWidth(), enemyImage.getHeight() * animStep / 4, 0, 0,
                    enemyImage.getWidth(), enemyImage.getHeight() * animStep / 4);
        } else if (state[50] == 7) {
            // 状态7：绘制图像及菜单
            drawImageRegion(g, enemyImage, px + (176 - enemyImage.getWidth()) / 2,
                    screenHeight * (py + 142 - bottomMargin - enemyImage.getHeight()) / 224,
                    enemyImage.getWidth(), enemyImage.getHeight(), 0, 0, enemyImage.getWidth(), enemyImage.getHeight());
            drawItemList(g, 10, 25); // 绘制菜单
        } else if (state[50] == 9) {
            // 状态9：绘制图像及斩击动画
            drawImageRegion(g, enemyImage, px + (176 - enemyImage.getWidth()) / 2,
                    screenHeight * (py + 142 - bottomMargin - enemyImage.getHeight()) / 224,
                    enemyImage.getWidth(), enemyImage.getHeight(), 0, 0,
                    enemyImage.getWidth(), enemyImage.getHeight());
            int slashIndex = state[4] / 2;
            // Each slash frame is 47 pixels wide in images[11]. state[4] of 5 gives frame 2
            // at source x 94, and from state[4] 6 onward the last frame holds.
            slashIndex = slashIndex > 3 ? 3 : slashIndex;
            // 绘制斩击动画帧（最多4帧）
            drawImageRegion(g, images[11],
                    (87 + px) * screenWidth / 220,
                    (60 + py) * screenHeight / 224, 47, 49, 47 * slashIndex, 0, 47, 49);
        } else if (state[50] == 13) {
            // 状态13：图像闪烁效果
            if (state[4] % 4 <= 1) {
                // 每4帧中只在前2帧绘制
                drawImageRegion(g, enemyImage, px + (176 - enemyImage.getWidth()) / 2,
                        screenHeight * (py + 142 - bottomMargin - enemyImage.getHeight()) / 224,
                        enemyImage.getWidth(), enemyImage.getHeight(), 0, 0,
                        enemyImage.getWidth(), enemyImage.getHeight());
            }
        } else if (state[50] == 23) {
            // 状态23：图像加叠加的动画帧
            int frame = state[4] % 6;
            // enemyNumber must be non-negative, or the remainder goes negative and indexes
            // effectImages out of range. With frame 0 to 5, effectRow = 3 * iconIndex + frame / 2
            // spans 0 to 11, one per row of the two frame tables. For example, enemyNumber 6 with
            // frame 5 gives iconIndex 2 and effectRow 8.
            int iconIndex = enemyNumber % 4;
            // 动画帧索引映射
            int effectRow = 3 * iconIndex + frame / 2;
            // 绘制主图像
            drawImageRegion(g, enemyImage, px + (176 - enemyImage.getWidth()) / 2,
                    screenHeight * (py + 142 - bottomMargin - enemyImage.getHeight()) / 224,
                    enemyImage.getWidth(), enemyImage.getHeight(), 0, 0,
                    enemyImage.getWidth(), enemyImage.getHeight());
            // 绘制当前动画帧
            drawImageRegion(g, effectImages[iconIndex],
                    effectOffsets[effectRow][0] - 5, effectOffsets[effectRow][1],
                    enemyImage.getWidth(), enemyImage.getHeight(),
                    effectRegions[effectRow][0], effectRegions[effectRow][1],
                    effectRegions[effectRow][2], effectRegions[effectRow][3]);
        } else if (state[50] < 30) {
            // 其他状态（<30）：直接绘制图像
            drawImageRegion(g, enemyImage, px + (176 - enemyImage.getWidth()) / 2,
                    screenHeight * (py + 142 - bottomMargin - enemyImage.getHeight()) / 224,
                    enemyImage.getWidth(), enemyImage.getHeight(), 0, 0,
                    enemyImage.getWidth(), enemyImage.getHeight());
        }

        // This chain runs after the first one, not instead of it. States 3 and 12 have already
        // drawn the enemy image through the "< 30" branch, so their effects land on top of it.
        // State 42 is 30 or more, so it shows the panel with no enemy image.
        if (state[50] == 3) {
            drawBattleWheel();
        } else if (state[50] == 12) {
            // 状态12：两种方向交替的动画
            int challengeAnimStep = state[4] % 4;
            if (challengeAnimStep >= 0 && challengeAnimStep < 2) {
                // 前两帧：竖向绘制
                challengeAnimStep += 2;
                // The drawn height is half the source height: step 2 draws 29 pixels from a
                // 58-pixel source span.
                drawImageRegion(g, images[10], (99 + px) * screenWidth / 220 - 10, (52 + py) * screenHeight / 224,
                        23, 58 * challengeAnimStep / 4, 0, 0, 23, 58 * challengeAnimStep / 2);
            } else {
                // 后两帧：横向绘制
                int glitterStep = challengeAnimStep % 2;
                glitterStep += 2;
                // The horizontal frame is read from source x 23, just right of the 23-pixel-wide
                // vertical strip.
                drawImageRegion(g, images[10], (81 + px) * screenWidth / 220 - 10, (70 + py) * screenHeight / 224,
                        58 * glitterStep / 4, 23, 23, 0, 58 * glitterStep / 2, 23);
            }
        } else if (state[50] == 42) {
            // 状态42：信息面板显示
            drawPanelFrame(g, (px + 72) * screenWidth / 220, (py + 21) * screenHeight / 224, 76, 22);
            // The second panel starts directly below the first, which is 22 pixels tall.
            drawPanelFrame(g, (px + 72) * screenWidth / 220,
                    (py + 21 + 22) * screenHeight / 224, 76, 78);

            // 绘制标题文字
            drawText(g, texts[137], ((px + 72) + 10 + 1) * screenWidth / 220,
                    (py + 21 + 4 + 1) * screenHeight / 224, COLOR_WHITE, 8, 0);

            drawText(g, Integer.toString(state[6]), px + 10 + 72 + 5 + 66 - 26, py + 8 + 21 + 22 + 5 + 56 - 13,
                    COLOR_WHITE, 8, 1);

            // 有加成的数值以青色显示
            int attackColor, defenseColor, statColor;
            if (state[7] > 0) {
                attackColor = COLOR_CYAN;
            } else {
                attackColor = COLOR_WHITE;
            }

            drawText(g, texts[16], px + 10 + 72 + 5 + 18 - 26, py + 8 + 21 + 22 + 5 - 13, COLOR_WHITE,
                    8, 0);
            drawText(g, Integer.toString(getAttack() + state[7]), px + 10 + 72 + 5 + 66 - 26,
                    py + 8 + 21 + 22 + 5 - 13, attackColor, 8, 1);

            if (state[8] > 0) {
                defenseColor = COLOR_CYAN;
            } else {
                defenseColor = COLOR_WHITE;
            }

            drawText(g, texts[17], px + 10 + 72 + 5 + 18 - 26,
                    py + 8 + 21 + 22 + 5 + 14 - 13, COLOR_WHITE, 8, 0);
            drawText(g, Integer.toString(getDefense() + state[8]), px + 10 + 72 + 5 + 66 - 26,
                    py + 8 + 21 + 22 + 5 + 14 - 13, defenseColor, 8, 1);

            if (state[9] > 0) {
                statColor = COLOR_CYAN;
            } else {
                statColor = COLOR_WHITE;
            }
            drawText(g, texts[18], px + 10 + 72 + 5 + 18 - 26,
                    py + 8 + 21 + 22 + 5 + 28 - 13, COLOR_WHITE, 8, 0);
            // Unlike the other rows, this bonus is passed into getEvasion rather than added
            // to its result. drawStats passes 0 to get the plain value.
            drawText(g, Integer.toString(getEvasion(state[9])), px + 10 + 72 + 5 + 66 - 26,
                    py + 8 + 21 + 22 + 5 + 28 - 13, statColor, 8, 1);

            if (state[10] > 0) {
                statColor = COLOR_CYAN;
            } else {
                statColor = COLOR_WHITE;
            }
            drawText(g, texts[19], px + 10 + 72 + 5 + 18 - 26,
                    py + 8 + 21 + 22 + 5 + 42 - 13, COLOR_WHITE, 8, 0);
            drawText(g, Integer.toString(stats[7] + state[10]), px + 10 + 72 + 5 + 66 - 26,
                    py + 8 + 21 + 22 + 5 + 42 - 13, statColor, 8, 1);

            drawText(g, texts[136], px + 10 + 72 + 5 + 18 - 26,
                    py + 8 + 21 + 22 + 5 + 56 - 13, COLOR_WHITE, 8, 0);
            // 在 state[28] 所指的行绘制光标文字
            drawText(g, texts[4], px + 10 + 72 + 5 - 26,
                    py + 8 + 21 + 22 + 5 + 14 * state[28] - 13, COLOR_WHITE, 8, 0);
        }

    }

    private void drawDescription(Graphics g, int x, int y) {
        // Every descriptionRows entry must be filled first, since the array starts out holding 5
        // nulls.
        for (int i = 0; i < 5; i++) {
            // 绘制每一行文本，行距14像素，左边距5像素，颜色为白色
            drawText(g, descriptionRows[i].toString(), x + 5, y + 5 + 14 * i, COLOR_WHITE, 8, 0);
        }
    }

    private void drawItemList(Graphics g, int px, int py) {
        // 绘制菜单框体，尺寸为100x114像素
        drawPanelFrame(g, px, py, 100, 114);

        int itemCount = 0;
        // 遍历菜单项，最多显示9项
        for (int i = 0; i < 9; i++) {
            int color;
            // 当前选中项显示为红色(0xFF0000)，其他项为白色(0xFFFFFF)
            if (i == state[14] - state[16]) {
                color = COLOR_RED;
            } else {
                color = COLOR_WHITE;
            }

            // 特殊标记值处理：-1表示结束，-2表示特殊项
            if (listItemIds[state[16] + i] == -1) {
                break; // 菜单项结束
            } else if (listItemIds[state[16] + i] == -2) {
                drawText(g, texts[8], px + 5 + 18, py + 5 + 14 * i, color, 8, 0);
            } else {
                // 已放入槽位10~12的项前面绘制标记
                if (itemSlots[state[16] + i] == stats[10] ||
                        itemSlots[state[16] + i] == stats[11] ||
                        itemSlots[state[16] + i] == stats[12]) {
                    drawText(g, texts[2], px + 5 + 12, py + 5 + 14 * i, color, 8, 0);
                }
                // 绘制名称文本，位置偏移18像素
                drawText(g, itemNames[listItemIds[state[16] + i]], px + 5 + 18, py + 5 + 14 * i, color, 8,
                        0);
            }
        }

        // 绘制选中项的光标图标（spriteSheet）
        drawClippedRotated(spriteSheet,
                px + 8,
                py + 7 + (state[14] - state[16]) * 14,
                43, 27,
                4, 7);

        // 如果当前选中项不是 -2 标记，在下方绘制文本
        if (listItemIds[state[14]] != -2) {
            // The log sits 5 pixels below the 114-pixel-tall frame and is left out while a -2 row
            // is selected.
            drawDescription(g, px, py + 119);
        }
    }

    // 用32x32图块平铺绘制背景
    private void drawBackground(Graphics g, int reversed, int frame) {
        // 限制索引范围在0-9之间
        frame = (frame < 0 ? 0 : frame);
        frame = (frame > 9 ? 9 : frame);

        // A nonzero reversed flag reads the 10-tile strip from its right end: index 0 takes source x
        // 288, and index 9 takes x 0. The fill is 8 by 8 tiles, 256 pixels square, and is not
        // scaled.
        if (reversed != 0) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // 源图像X偏移量：288 - 32*frame（从后向前取图）
                    drawImageRegion(g, images[7], x * 32, y * 32, 32, 32, 288 - 32 * frame, 0, 32, 32);
                }
            }
        } else {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // 源图像X偏移量：32*frame（从前向后取图）
                    drawImageRegion(g, images[7], x * 32, y * 32, 32, 32, 32 * frame, 0, 32, 32);
                }
            }
        }
    }

    private void drawStats(Graphics g, int x, int y) {
        drawMessageArea();

        drawText(g, playerName, x + 10 + 30, y + 5 + 15, COLOR_WHITE, 8, 2);
        drawText(g, texts[12], x + 2, y + 5 + 14 + 15, COLOR_WHITE, 8, 0);
        drawText(g, Integer.toString(stats[5]), x + 10 + 60, y + 5 + 14 + 15, COLOR_WHITE, 8, 1);
        drawText(g, texts[13], x + 2, y + 5 + 28 + 15, COLOR_WHITE, 8, 0);
        drawText(g, Integer.toString(stats[6]), x + 10 + 60, y + 5 + 28 + 15, COLOR_WHITE, 8, 1);
        drawText(g, texts[14], x + 2, y + 5 + 42 + 15, COLOR_WHITE, 8, 0);
        drawText(g, Integer.toString(stats[0]), x + 10 + 60, y + 5 + 42 + 15, COLOR_WHITE, 8, 1);
        drawText(g, texts[16], x + 2, y + 5 + 56 + 15, COLOR_WHITE, 8, 0);
        drawText(g, Integer.toString(getAttack()), x + 10 + 60, y + 5 + 56 + 15, COLOR_WHITE, 8, 1);
        drawText(g, texts[17], x + 2, y + 5 + 70 + 15, COLOR_WHITE, 8, 0);
        drawText(g, Integer.toString(getDefense()), x + 10 + 60, y + 5 + 70 + 15, COLOR_WHITE, 8, 1);
        drawText(g, texts[18], x + 2, y + 5 + 84 + 15, COLOR_WHITE, 8, 0);
        drawText(g, Integer.toString(getEvasion(0)), x + 10 + 60, y + 5 + 84 + 15, COLOR_WHITE, 8,
                1);
        drawText(g, texts[19], x + 2, y + 5 + 98 + 15, COLOR_WHITE, 8, 0);
        drawText(g, Integer.toString(stats[7]), x + 10 + 60, y + 5 + 98 + 15, COLOR_WHITE, 8, 1);
        drawText(g, texts[21], x + 2, y + 10 + 112 + 15, COLOR_WHITE, 8, 0);

        // -1 marks an empty slot, shown in red with texts[24]. Any other value indexes
        // itemIds, whose entry in turn indexes itemNames.
        if (stats[10] == -1) {
            drawText(g, texts[24], x + 10 + 60, y + 10 + 112 + 15, COLOR_RED, 8, 0);
        } else {
            drawText(g, itemNames[itemIds[stats[10]]], x + 10 + 60, y + 10 + 112 + 15,
                    COLOR_WHITE, 8, 0);
        }
        drawText(g, texts[22], x + 2, y + 10 + 112 + 15 + 14, COLOR_WHITE, 8, 0);
        if (stats[11] == -1) {
            drawText(g, texts[24], x + 10 + 60, y + 10 + 112 + 15 + 14, COLOR_RED, 8, 0);
        } else {
            drawText(g, itemNames[itemIds[stats[11]]], x + 10 + 60, y + 10 + 112 + 15 + 14,
                    COLOR_WHITE, 8, 0);
        }
        drawText(g, texts[23], x + 2, y + 10 + 112 + 15 + 28, COLOR_WHITE, 8, 0);
        if (stats[12] == -1) {
            drawText(g, texts[24], x + 10 + 60, y + 10 + 112 + 15 + 28, COLOR_RED, 8, 0);
        } else {
            drawText(g, itemNames[itemIds[stats[12]]], x + 10 + 60, y + 10 + 112 + 15 + 28,
                    COLOR_WHITE, 8, 0);
        }
    }

    private void drawOptionMenu(Graphics g, int x, int y, int w, int h, String[] options, int selected) {
        // 绘制菜单框
        drawPanelFrame(g, x, y, w, h);
        for (int i = 0; i < options.length; i++) {
            int color = (i == selected ? COLOR_RED : COLOR_WHITE);
            drawText(g, options[i], x + 5 + 18, y + 5 + i * 14, color, 8, 0);
        }
        // This draws the same cursor image as drawSelectMenu, lined up with the selected option's row.
        drawClippedRotated(spriteSheet, x + 5, y + 8 + selected * 14, 43, 27, 4, 7);
    }

    private void drawMap(Graphics g, int mapX, int mapY) {
        System.out.println("drawMap");

        // 当前位置所在的地图块坐标
        int playerTileX = stats[8] % 32;
        // stats[8] packs the position as y * 32 + x on the 32 by 32 map; for example, 70 is x
        // 6, y 2.
        int playerTileY = stats[8] / 32;
        // 绘制偏移量
        int borderX = 2;
        int borderY = 6;
        // 地图块的绘制
        for (int tileY = 0; tileY < 9; tileY++) {
            for (int tileX = 0; tileX < 9; tileX++) {
                drawMode = 0;

                // 当前地图块的实际坐标（以地图块为单位）
                int currentTileX = state[38] - 6 + tileX;
                // The 9 by 9 window spans from 6 tiles before to 2 tiles after state[38] and
                // state[39], so it is not centered on them.
                int currentTileY = state[39] - 6 + tileY;

                // 计算屏幕上的绘制坐标
                int screenX = mapX + borderX + 5 * tileX + 50;
                int screenY = mapY + borderY + 5 * tileY + 50;

                // 判断该地图块是否在有效的地图范围内
                if (currentTileX < 0 || currentTileY < 0 || currentTileX >= 32 || currentTileY >= 32) {
                    // 如果超出范围，绘制背景
                    drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 0, 0, 5, 5);
                } else {
                    // 检查该地图块是否已被探索过
                    if (isExplored(currentTileX, currentTileY) == 1) {
                        // 根据地图块的类型绘制不同的图案
                        byte tileType = mapCells[currentTileX + currentTileY * 32];
                        // mapCells holds the map row by row, and a 32 by 32 map fills all 1024
                        // bytes.
                        if (tileType == 0) {
                            drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 10, 0, 5, 5);
                        } else if (tileType == 1) {
                            drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 5, 0, 5, 5);
                        } else if (tileType == 2) {
                            drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 0, 5, 5, 5);
                        } else if (tileType == 3) {
                            drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 5, 5, 5, 5);
                        } else if (tileType == 4 || tileType == 5) {
                            drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 15, 0, 5, 5);
                        } else {
                            // 其他类型
                            drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 5, 0, 5, 5);
                            if (tileType == 9) {
                                // mapBlinkCount counts the type-9 tiles drawn and is shared with
                                // drawMapBig. With one such tile in view, the yellow mark shows on
                                // every second call. With several, they alternate within a single
                                // call.
                                mapBlinkCount++;
                                if (mapBlinkCount % 2 == 0) {
                                    // 闪烁的黄色标记
                                    g.setColor(COLOR_YELLOW);
                                    g.fillRect(screenX + 2, screenY + 2, 4, 4);
                                    if (mapBlinkCount == 2) {
                                        mapBlinkCount = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        // 未探索区域，使用灰色填充
                        g.setColor(COLOR_GRAY);
                        g.fillRect(screenX + offsetX, screenY + offsetY, 5, 5);
                    }
                }

                // 绘制当前位置标记
                if (currentTileX == playerTileX && currentTileY == playerTileY) {
                    // The first marker cell is always drawn with drawMode 0, which is set at the
                    // start of each tile. Only the second cell uses the mode chosen from
                    // stats[9], and values outside 0 to 3 leave it at 0.
                    drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 10, 5, 5, 5);
                    // 根据 stats[9] 设置绘制模式
                    if (stats[9] == 0) {
                        drawMode = 0;
                    } else if (stats[9] == 1) {
                        drawMode = 5;
                    } else if (stats[9] == 2) {
                        drawMode = 3;
                    } else if (stats[9] == 3) {
                        drawMode = 6;
                    }
                    drawImageRegion(g, mapTilesImage, screenX, screenY, 5, 5, 15, 5, 5, 5);
                }
            }
        }
        // drawMode is static and shared, so it is put back to 0 before returning.
        drawMode = 0;
    }

    private void drawMapBig(Graphics g, int mapX, int mapY) {
        System.out.println("drawMap_Big");

        // 当前位置所在的地图块坐标
        int playerTileX = stats[8] % 32;
        int playerTileY = stats[8] / 32;
        // 绘制偏移量
        int borderX = 2;
        int borderY = 6;
        // 地图块的绘制
        for (int tileY = 0; tileY < 9; tileY++) {
            for (int tileX = 0; tileX < 9; tileX++) {
                drawMode = 0;

                // 当前地图块的实际坐标（以地图块为单位）
                int currentTileX = state[38] - 6 + tileX;
                int currentTileY = state[39] - 6 + tileY;

                // 计算屏幕上的绘制坐标
                int screenX = mapX + borderX + 10 * tileX + 42;
                int screenY = mapY + borderY + 10 * tileY + 40;

                // 判断该地图块是否在有效的地图范围内
                if (currentTileX < 0 || currentTileY < 0 || currentTileX >= 32 || currentTileY >= 32) {
                    // 如果超出范围，绘制背景
                    drawImageRegion(g, images[6], screenX, screenY, 10, 10, 0, 0, 10, 10);
                } else {
                    // 检查该地图块是否已被探索过
                    if (isExplored(currentTileX, currentTileY) == 1) {
                        // 根据地图块的类型绘制不同的图案
                        byte tileType = mapCells[currentTileX + currentTileY * 32];
                        if (tileType == 0) {
                            drawImageRegion(g, images[6], screenX, screenY, 10, 10, 20, 0, 10, 10);
                        } else if (tileType == 1) {
                            drawImageRegion(g, images[6], screenX, screenY, 10, 10, 10, 0, 10, 10);
                        } else if (tileType == 2) {
                            drawImageRegion(g, images[6], screenX, screenY, 10, 10, 0, 10, 10, 10);
                        } else if (tileType == 3) {
                            drawImageRegion(g, images[6], screenX, screenY, 10, 10, 10, 10, 10, 10);
                        } else if (tileType == 4 || tileType == 5) {
                            drawImageRegion(g, images[6], screenX, screenY, 10, 10, 30, 0, 10, 10);
                        } else {
                            // 其他类型
                            drawImageRegion(g, images[6], screenX, screenY, 10, 10, 10, 0, 10, 10);
                            if (tileType == 9) {
                                mapBlinkCount++;
                                if (mapBlinkCount % 2 == 0) {
                                    // 闪烁的黄色标记
                                    g.setColor(COLOR_YELLOW);
                                    // On 10-pixel tiles the blinking mark keeps the 4-pixel size
                                    // used on the small map.
                                    g.fillRect(screenX + 2, screenY + 2, 4, 4);
                                    if (mapBlinkCount == 2) {
                                        mapBlinkCount = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        // 未探索区域，使用灰色填充
                        g.setColor(COLOR_GRAY);
                        g.fillRect(screenX + offsetX, screenY + offsetY, 10, 10);
                    }
                }

                // 绘制当前位置标记
                if (currentTileX == playerTileX && currentTileY == playerTileY) {
                    drawImageRegion(g, images[6], screenX, screenY, 10, 10, 20, 10, 10, 10);
                    // 根据 stats[9] 设置绘制模式
                    if (stats[9] == 0) {
                        drawMode = 0;
                    } else if (stats[9] == 1) {
                        drawMode = 5;
                    } else if (stats[9] == 2) {
                        drawMode = 3;
                    } else if (stats[9] == 3) {
                        drawMode = 6;
                    }
                    drawImageRegion(g, images[6], screenX, screenY, 10, 10, 30, 10, 10, 10);
                }
            }
        }
        drawMode = 0;
        drawText(g, texts[25], screenWidth / 2, mapY + borderY + 10, COLOR_WHITE, 8, 2);
        drawText(g, texts[26], mapX + 30, mapY + borderY + 22, COLOR_WHITE, 8, 0);
        drawText(g, texts[27], mapX + 120, mapY + borderY + 22, COLOR_WHITE, 8, 0);
        // The coordinates shown are 30 - y and x - 1, taken from stats[8]. For example, 70
        // shows 28 and 5.
        drawText(g, Integer.toString(30 - stats[8] / 32), mapX + 58, mapY + borderY + 22,
                COLOR_WHITE, 8, 1);
        drawText(g, Integer.toString(-1 + stats[8] % 32), mapX + 148, mapY + borderY + 22,
                COLOR_WHITE, 8, 1);
    }

    private void drawEquipPreview(Graphics g, int x, int y) {
        int itemIndex = listItemIds[state[14]];
        // -1 and -2 are list markers, not item indexes, so nothing is drawn for them. Item types
        // other than 0 to 2 also draw nothing.
        if (itemIndex == -1 || itemIndex == -2) {
            return;
        }
        int itemType = itemStats[itemIndex][0];
        int base, current, preview;
        base = current = preview = 0;

        // 左边显示当前值，右边显示选中项生效后的值
        if (itemType == 0) {
            drawPanelFrame(g, x + 0, y + 0, 72, 22);
            drawText(g, texts[28], x + 5, y + 5, COLOR_RED, 8, 0);
            current = getAttack();
            // Type 0 compares the current getAttack() value with stats[2] plus this item's
            // stat.
            preview = stats[2] + itemStats[itemIndex][3];
            drawText(g, Integer.toString(current), x + 5 + 26, y + 5, COLOR_WHITE, 8, 1);
            drawText(g, Integer.toString(preview), x + 5 + 21 + 36, y + 5, COLOR_WHITE, 8, 1);
        } else if (itemType == 1) {
            drawPanelFrame(g, x + 0, y + 0, 72, 22);
            drawText(g, texts[29], x + 5, y + 5, COLOR_RED, 8, 0);
            // Type 1 previews swapping the item in slot 11 while keeping slot 12's bonus. For
            // example, with stats[3] at 10, a slot-12 stat of 4, a slot-11 stat of 6 and a
            // candidate stat of 9, base is 14, current is 20 and preview is 23.
            if (stats[12] != -1) {
                base = stats[3] + itemStats[itemIds[stats[12]]][3];
            } else {
                base = stats[3];
            }
            if (stats[11] != -1) {
                current = base + itemStats[itemIds[stats[11]]][3];
            } else {
                current = base;
            }
            preview = base + itemStats[itemIndex][3];
            drawText(g, Integer.toString(current), x + 5 + 26, y + 5, COLOR_WHITE, 8, 1);
            drawText(g, Integer.toString(preview), x + 5 + 21 + 36, y + 5, COLOR_WHITE, 8, 1);
        } else if (itemType == 2) {
            drawPanelFrame(g, x + 0, y + 0, 72, 22);
            drawText(g, texts[29], x + 5, y + 5, COLOR_RED, 8, 0);
            // This mirrors type 1: slot 11's bonus is kept and slot 12's is the one replaced.
            if (stats[11] != -1) {
                base = stats[3] + itemStats[itemIds[stats[11]]][3];
            } else {
                base = stats[3];
            }
            if (stats[12] != -1) {
                current = base + itemStats[itemIds[stats[12]]][3];
            } else {
                current = base;
            }
            preview = base + itemStats[itemIndex][3];
            drawText(g, Integer.toString(current), x + 5 + 26, y + 5, COLOR_WHITE, 8, 1);
            drawText(g, Integer.toString(preview), x + 5 + 21 + 36, y + 5, COLOR_WHITE, 8, 1);
        }
    }


    // テキスト用フレーム画像描画
    private void drawFrameImage(Graphics g, int x, int y) {
        // drawMode is shared static state read by the draw helpers, so every routine sets it
        // before drawing.
        drawMode = 0;
        g.drawImage(images[3], x, y, Graphics.LEFT | Graphics.TOP);
    }

    // ステータスバー
    public void drawStatusBar() {
        int i = 0;
        drawMode = 0;

        int levelDigits[] =null;
        // Draws through the graphics field, which must be set before this is called.
        drawClippedRotated(spriteSheet, 8, 5, 0, 0, 10, 9);
        graphics.setColor(255,68,85);
        // HP bar: up to 56 px from x=23, scaled by the level's hpTable entry. Example: HP 45 at
        // level 3 (50) gives 45*56/50 = 50, ending at x=73. A level of 0 would index -1.
        graphics.drawLine(23,8,stats[6]*56/hpTable[stats[5]-1]+23,8);
        graphics.drawLine(23,10,stats[6]*56/hpTable[stats[5]-1]+23,10);
        graphics.setColor(COLOR_WHITE);
        graphics.drawLine(23,9,stats[6]*56/hpTable[stats[5]-1]+23,9);

        drawClippedRotated(spriteSheet, 22, 7, 14, 5, 60, 5);

        graphics.setColor(40,237,33);
        // Experience bar, same scale against expTable. Example: 25 at level 2 (50) gives 28 px,
        // ending at x=136.
        graphics.drawLine(108,8,stats[0]*56/expTable[stats[5]-1]+108,8);
        graphics.drawLine(108,10,stats[0]*56/expTable[stats[5]-1]+108,10);
        graphics.setColor(COLOR_WHITE);
        graphics.drawLine(108,9,stats[0]*56/expTable[stats[5]-1]+108,9);

        drawClippedRotated(spriteSheet, 107, 7, 14, 5, 60, 5);

        int remaining = stats[5]/10;
        int digitValue = stats[5]%10;

        // Counts decimal digits of the level: starts at 1 and adds one per further division by 10.
        i = 1;
        while(remaining>0){
            i++;
          remaining=remaining/10;
        }
        // 1桁のときは先頭に0を付けて2桁表示
        if(i == 1){
          i++;
          singleDigit = true;
        }else{
          singleDigit = false;
        }
        // Digits are stored least significant first. Example: level 12 gives {2, 1}; level 7 gives
        // {7, 0}, the padded 0 shown as a leading zero.
        levelDigits = new int[i];
        int digitIndex = 0;
        if(singleDigit){
          levelDigits[1]=0;
    }
        remaining = stats[5]/10;
        digitValue = stats[5]%10;
        levelDigits[digitIndex] = digitValue;
        while(remaining>0){
        digitIndex++;
        digitValue = remaining%10;
        remaining=remaining/10;
        levelDigits[digitIndex] = digitValue;
        }
        i = 0;
        while(i < levelDigits.length){
          // Index 0 is drawn at x=97 and each higher digit 9 px further left; the sprite x is
          // digit*8.
          drawClippedRotated(spriteSheet, 97-i*9, 6, levelDigits[i]*8, 10, 7, 7);
          i++;
        }

        if(state[47] == 9){//大本営
        drawText(graphics,"大本営", 14, 193, COLOR_WHITE, 8, 0);
        }else if(state[47] == 10){//迷宮
          // floorNames has 8 entries, so state[49] must stay 0..7.
          drawText(graphics,floorNames[state[49]], 25, 193, COLOR_WHITE, 8, 0);

          if(stats[9] == 0){ // 北向き
            // The sprite order is N, E, W, S (x 0, 13, 26, 39), which is why south uses 39 and
            // west 26.
            drawClippedRotated(spriteSheet, 12, 192, 0, 37, 13, 13);
          }else if(stats[9] == 1){ // 東向き
            drawClippedRotated(spriteSheet, 12, 192, 13, 37, 13, 13);
          }else if(stats[9] == 2){ // 南向き
            drawClippedRotated(spriteSheet, 12, 192, 39, 37, 13, 13);
          }else{                   // 西向き
            drawClippedRotated(spriteSheet, 12, 192, 26, 37, 13, 13);
          }
        }
        drawText(graphics,Integer.toString(stats[1]), 140, 193, COLOR_WHITE, 8, 0);
    }// ステータスバー


    // 共通フレーム枠
    private void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        // Only this frame adds the global offset; w and h should be at least 4 for the fills.
        int rx = x + offsetX;
        int ry = y + offsetY;

        // 中身 (0x000000)
        drawMode = 0;
        g.setColor(0x000000);
        g.fillRect(rx + 2, ry + 2, w - 4, h - 4);

        // 内側の枠線 (0x2F2F02)
        g.setColor(0x2F2F02);
        g.fillRect(rx + 2, ry + 1, w - 2, 1);   // 上辺
        g.fillRect(rx + 1, ry + 1, 1, h - 2);   // 左辺
        g.fillRect(rx + 1, ry + h - 2, w - 2, 1); // 下辺
        g.fillRect(rx + w - 2, ry + 1, 1, h - 2); // 右辺

        // 外側の枠線 (0x9E9D30)
        g.setColor(0x9E9D30);
        g.fillRect(rx + 1, ry, w - 2, 1);        // 上辺外
        g.fillRect(rx, ry + 1, 1, h - 2);        // 左辺外
        g.fillRect(rx + 2, ry + h - 1, w - 2, 1); // 下辺外
        g.fillRect(rx + w - 1, ry + 1, 1, h - 2); // 右辺外

        // 内側の角の点
        g.fillRect(rx + 2, ry + 2, 1, 1);
        g.fillRect(rx + 2, ry + h - 3, 1, 1);
        g.fillRect(rx + w - 3, ry + 2, 1, 1);
        g.fillRect(rx + w - 3, ry + h - 3, 1, 1);

        // 四隅飾り
        drawClippedRotated(spriteSheet, rx - 2, ry - 1, 0, 27, 6, 6);
        drawClippedRotated(spriteSheet, rx + w - 3, ry - 2, 7, 27, 6, 6);
        drawClippedRotated(spriteSheet, rx - 2, ry + h - 3, 14, 27, 6, 6);
        drawClippedRotated(spriteSheet, rx + w - 4, ry + h - 4, 21, 27, 6, 6);
    }

    // マップ3Dビュー
    // 座標テーブルは220x224基準
    private void drawMapView(Graphics g, int mapX, int mapY) {
        // 視点からの相対位置 {奥行き, 横}
        int[][] offsets = {
            {3, 2}, {3, -2}, {3, 1}, {3, -1}, {3, 0}, {2, 1}, {2, -1}, {2, 0}, {1, 1}, {1, -1}, {1, 0},
            {0, 1}, {0, -1}
        };

        // 壁の描画先 [位置][0:x,1:y,2:w,3:h]
        int[][] wallDst = {
            {0, 38, 5, 65}, {215, 38, 5, 65}, {5, 38, 70, 65}, {145, 38, 70, 65}, {75, 38, 70, 65},
            {0, 25, 50, 92}, {170, 25, 50, 92}, {50, 25, 120, 92},
            {0, 8, 16, 126}, {204, 8, 16, 126}, {16, 8, 188, 126},
            {0, 0, 0, 0}, {0, 0, 0, 0}
        };
        // 側面の描画先 [位置][0:x,1:y,2:w,3:h]
        int[][] sideDst = {
            {5, 38, 16, 65}, {199, 38, 16, 65}, {75, 38, 16, 65}, {129, 38, 16, 65}, {0, 0, 0, 0},
            {50, 25, 25, 92}, {145, 25, 25, 92}, {0, 0, 0, 0},
            {16, 8, 34, 126}, {170, 8, 34, 126}, {0, 0, 0, 0},
            {0, 0, 16, 142}, {204, 0, 16, 142}
        };
        // 壁タイルの切り出し元
        int[][] wallSrc = {
            {65, 0, 5, 65}, {0, 0, 5, 65}, {0, 0, 70, 65}, {0, 0, 70, 65}, {0, 0, 70, 65},
            {70, 0, 50, 92}, {0, 0, 50, 92}, {0, 0, 120, 92},
            {172, 0, 16, 126}, {0, 0, 16, 126}, {0, 0, 188, 126},
            {0, 0, 0, 0}, {0, 0, 0, 0}
        };
        // 側面タイルの切り出し元
        int[][] sideSrc = {
            {0,0,16,65}, {0,0,16,65}, {0,0,16,65}, {0,0,16,65}, {0,0,0,0},
            {0,0,25,92}, {0,0,25,92}, {0,0,0,0},
            {0,0,34,126}, {0,0,34,126}, {0,0,0,0},
            {0,0,16,142}, {0,0,16,142}
        };
        // ドアの描画先 [位置][0:x,1:y,2:w,3:h]
        int[][] doorDst = {
            {0,0,0,0}, {0,0,0,0}, {20,63,16,40}, {164,63,16,40}, {94,63,16,40},
            {0,53,26,64}, {194,53,26,64}, {84,53,26,64},
            {0,0,0,0}, {0,0,0,0}, {66,30,44,104}, {0,0,0,0}, {0,0,0,0}
        };
        // ドア側面の描画先 [位置][0:x,1:y,2:w,3:h]
        int[][] doorSideDst = {
            {10, 69, 6, 32}, {204,69, 6, 32}, {80, 69, 6, 32}, {134,69, 6,  32}, {0,0,0,0},
            {56, 60, 14, 57}, {150,60, 14, 57}, {0,0,0,0},
            {24, 42, 19, 90}, {177,42, 19, 90}, {0,0,0,0},
            {0,0,0,0}, {0,0,0,0}
        };
        // ドアの切り出し元 [位置][0:x,1:y,2:w,3:h]
        int[][] doorSrc = {
            {0,0,0,0}, {0,0,0,0}, {44,64,16,40}, {44,64,16,40}, {44,64,16,40},
            {44,0,26,64}, {44,0,26,64}, {44,0,26,64},
            {0,0,0,0}, {0,0,0,0}, {0,0,44,104}, {0,0,0,0}, {0,0,0,0}
        };
        // ドア側面の切り出し元 [位置][0:x,1:y,2:w,3:h]
        int[][] doorSideSrc = {
            {33,0,6,32}, {33,0,6,32}, {33,0,6,32}, {33,0,6,32}, {0,0,0,0},
            {19,0,14,57}, {19,0,14,57}, {0,0,0,0},
            {0,0,19,90}, {0,0,19,90}, {0,0,0,0},
            {0,0,0,0}, {0,0,0,0}
        };

        // 通路の位置ごとに隠れる壁/側面のビット
        int[] wallHideBits = {  0,  0,  0,  0,  0,  5, 10,   16, 33,  66, 144,  1,  2 };
        // Bit n refers to position n of offsets; positions 0 and 1 never hide anything, so their
        // masks are 0.
        int[] sideHideBits = {  0,  0,  1,  2, 12,  1,  2,   12,  1,   2, 876,  0,  0 };

        int passable=0;

        // 天井と床
        if(state[37] == 1) {drawMode = 2;}
        else {drawMode = 0;}
        // Four 44-px tiles span 176 px; the floor is aligned so its bottom sits at y=142. Mode 2
        // is used when state[37] is 1.
        for (int i = 0; i < 4; i++) {
            g.drawImage(tileImages[0], mapX + i * 44 + offsetX, mapY + offsetY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(tileImages[1], mapX + i * 44 + offsetX, mapY + 142 - tileImages[1].getHeight() + offsetY, Graphics.LEFT | Graphics.TOP);
        }
        drawMode = 0;

        // 隠れる壁のビットを集める
        int hiddenWalls=0;
        int hiddenSides=0;
        // First pass: each passable cell (0, 4 or 5) ORs in the walls (hiddenWalls) and side faces (hiddenSides) it
        // hides. Example: open cell straight ahead (i=10) adds 144, bits 4 and 7, hiding the front
        // walls at depths 3 and 2; sideHideBits 876 sets bits 2, 3, 5, 6, 8, 9.
        for (int i = 2; i < 13; i++) {
            // 迷路範囲外チェック (32x32マトリクス, 0-1023)
            passable=0;
            // A positive lateral offset is to the viewer's left. Example: cell 100 facing east
            // {1,-32}, position {2,1}: 100 + 2 - 32 = 70, the cell two ahead and one to the left.
            int cell = stats[8]
                + directionOffsets[stats[9]][0] * offsets[i][0]
                + directionOffsets[stats[9]][1] * offsets[i][1];

            passable = 0;
            // Cells outside 0..1023 hide nothing and, below, draw nothing, so only ceiling and
            // floor show there.
            if(cell<0 || cell>=1024){
                continue;
            }else if(mapCells[cell]==0||mapCells[cell]==4||mapCells[cell]==5){
                passable = 1;
            }else{
                passable = 0;

            }
            if(passable==1){
                hiddenWalls |= wallHideBits[i];
                hiddenSides |= sideHideBits[i];
            }
        }

        // 描画ループ (奥から手前へ)
        for (int i = 0; i < 13; i++) {
            // Positions run far to near, so nearer faces overdraw farther ones; offsets, the rect
            // tables and both bit masks share this index order and must change together.
            int cell = stats[8]
                + directionOffsets[stats[9]][0] * offsets[i][0]
                + directionOffsets[stats[9]][1] * offsets[i][1];

            if(cell>=0&&cell<1024){
                if(mapCells[cell]==9){
                }
                if(mapCells[cell]==3){
                    drawMode = 0;
                    if (offsets[i][0] == 2) {
                        if (offsets[i][1] == 1) {
                            drawImageRegion(g, images[4], screenWidth * mapX / 220, screenHeight * (mapY + 27) / 224, 34, 43, screenWidth * 64 / 220, 0, screenWidth * 34 / 220, screenHeight * 43 / 224);
                        } else if (offsets[i][1] == -1) {
                            drawImageRegion(g, images[4], screenWidth * (mapX + 186) / 220, screenHeight * (mapY + 27) / 224, 34, 43, screenWidth * 64 / 220, 0, screenWidth * 34 / 220, screenHeight * 43 / 224);
                        } else {
                            drawImageRegion(g, images[4], screenWidth * (mapX + 93) / 220, screenHeight * (mapY + 27) / 224, 34, 43, screenWidth * 64 / 220, 0, screenWidth * 34 / 220, screenHeight * 43 / 224);
                        }
                    } else if (offsets[i][0] == 1 && offsets[i][1] == 0) {
                        // 正面
                        drawImageRegion(g, images[4], screenWidth * (mapX + 78) / 220, screenHeight * (mapY + 9) / 224, 64, 80, 0, 0, screenWidth * 64 / 220, screenHeight * 80 / 224);
                    }
                }
                else if(mapCells[cell]==2){
                    drawMode = 1;
                    if (offsets[i][0] == 2) {
                        if (offsets[i][1] == 1) {
                            drawImageRegion(g, images[4], screenWidth * mapX / 220, screenHeight * (mapY + 71) / 224, 34, 43, screenWidth * 64 / 220, 0, screenWidth * 34 / 220, screenHeight * 43 / 224);
                        } else if (offsets[i][1] == -1) {
                            drawImageRegion(g, images[4], screenWidth * (mapX + 186) / 220, screenHeight * (mapY + 71) / 224, 34, 43, screenWidth * 64 / 220, 0, screenWidth * 34 / 220, screenHeight * 43 / 224);
                        } else {
                            drawImageRegion(g, images[4], screenWidth * (mapX + 93) / 220, screenHeight * (mapY + 71) / 224, 34, 43, screenWidth * 64 / 220, 0, screenWidth * 34 / 220, screenHeight * 43 / 224);
                        }
                    } else if (offsets[i][0] == 1 && offsets[i][1] == 0) {
                        drawImageRegion(g, images[4], screenWidth * (mapX + 78) / 220, screenHeight * (mapY + 53) / 224, 64, 80, 0, 0, screenWidth * 64 / 220, screenHeight * 80 / 224);
                    }
                }
                // 通路 (buffer 0/4/5)
                if(mapCells[cell]==0||mapCells[cell]==4||mapCells[cell]==5){

                    drawMode = 0;
                    // 壁タイル描画
                    if(offsets[i][0]!=0&&(hiddenWalls&(1 << i))==0){
                        // Depth 1..3 selects tileImages 4..6; the +1 on the source width covers
                        // the pixel lost to integer scaling.
                        drawImageRegion(g, tileImages[offsets[i][0] + 3], screenWidth * (mapX + wallDst[i][0]) / 220, screenHeight * (mapY + wallDst[i][1]) / 224, screenWidth * wallDst[i][2] / 220, screenHeight * wallDst[i][3] / 224, screenWidth * wallSrc[i][0] / 220, screenHeight * wallSrc[i][1] / 224, screenWidth * wallSrc[i][2] / 220 +1, screenHeight * wallSrc[i][3] / 224);
                    }
                    // 側面タイル描画
                    if((hiddenSides&(1 << i))==0){
                        if(offsets[i][1]>0){
                            if(state[37] == 0) {drawMode = 1;}
                            else {drawMode = 0;}
                        }else{
                            if(state[37] == 0) {drawMode = 3;}
                            else {drawMode = 2;}
                        }
                        // 側面タイルのインデックスオフセット (奥行きごと)
                        int sideIdxOffset = 0;
                        // Side tile index is depth + 7 + sideIdxOffset + 2/1/0 for modes 1/2/3,
                        // or depth + 7 for mode 0. Example: depth 1 in mode 1 gives 24; depth 3 in
                        // mode 1 gives 30, the last slot of tileImages.
                        if (offsets[i][0] == 0) sideIdxOffset = 12;
                        else if (offsets[i][0] == 1) sideIdxOffset = 14;
                        else if (offsets[i][0] == 2) sideIdxOffset = 16;
                        else if (offsets[i][0] == 3) sideIdxOffset = 18;
                        // The transform is baked into the chosen tile, so the draw itself uses
                        // mode 0 and the mode is restored afterwards for the door side check
                        // below.
                        int sideMode = drawMode;
                        if (sideMode == 1) {
                            drawMode = 0;
                            drawImageRegion(g, tileImages[offsets[i][0] + 7 + sideIdxOffset + 2], (mapX + sideDst[i][0]) * screenWidth / 220, (mapY + sideDst[i][1]) * screenHeight / 224, sideDst[i][2], sideDst[i][3], sideSrc[i][0] * screenWidth / 220, sideSrc[i][1] * screenHeight / 224, sideSrc[i][2] * screenWidth / 220+1, sideSrc[i][3] * screenHeight / 224);
                        } else if (sideMode == 2) {
                            drawMode = 0;
                            drawImageRegion(g, tileImages[offsets[i][0] + 7 + sideIdxOffset + 1], (mapX + sideDst[i][0]) * screenWidth / 220, (mapY + sideDst[i][1]) * screenHeight / 224, sideDst[i][2], sideDst[i][3], sideSrc[i][0] * screenWidth / 220, sideSrc[i][1] * screenHeight / 224, sideSrc[i][2] * screenWidth / 220+1, sideSrc[i][3] * screenHeight / 224);
                        } else if (sideMode == 3) {
                            drawMode = 0;
                            drawImageRegion(g, tileImages[offsets[i][0] + 7 + sideIdxOffset], (mapX + sideDst[i][0]) * screenWidth / 220, (mapY + sideDst[i][1]) * screenHeight / 224, sideDst[i][2], sideDst[i][3], sideSrc[i][0] * screenWidth / 220, sideSrc[i][1] * screenHeight / 224, sideSrc[i][2] * screenWidth / 220+1, sideSrc[i][3] * screenHeight / 224);
                        } else {
                            drawMode = 0;
                            drawImageRegion(g, tileImages[offsets[i][0] + 7], (mapX + sideDst[i][0]) * screenWidth / 220, (mapY + sideDst[i][1]) * screenHeight / 224, sideDst[i][2], sideDst[i][3], sideSrc[i][0] * screenWidth / 220, sideSrc[i][1] * screenHeight / 224, sideSrc[i][2] * screenWidth / 220+1, sideSrc[i][3] * screenHeight / 224);
                        }
                        drawMode = sideMode;
                    }

                    // 足元の位置にはドアを描かない
                    if(offsets[i][0]!=0){
                        int forcedDoor = 0;
                        // On floor index 3, cell 960 is drawn as a door with tileImages 11 and 12
                        // even when it holds 0.
                        if (state[49] == 3 && cell == 960) {
                            forcedDoor = 1;
                        }
                        // ドア描画
                        if(mapCells[cell]==4||mapCells[cell]==5||forcedDoor==1){
                            drawMode = 0;
                            if ((hiddenWalls&(1 << i))==0) {
                                // Side doors at depth 2 draw one half (mirrored with mode 2 on the
                                // left); other doors draw the left half and then a mirrored copy
                                // to its right.
                                if (offsets[i][0] == 2 && offsets[i][1] != 0) {
                                    if (offsets[i][1] == 1) {
                                        drawMode = 2;
                                    }
                                    if (forcedDoor == 1) {
                                        drawImageRegion(g, tileImages[11], screenWidth * (mapX + doorDst[i][0]) / 220, screenHeight * (mapY + doorDst[i][1]) / 224, doorDst[i][2], doorDst[i][3], screenWidth * doorSrc[i][0] / 220, screenHeight * doorSrc[i][1] / 224, screenWidth * doorSrc[i][2] / 220, screenHeight * doorSrc[i][3] / 224);
                                    } else {
                                        drawImageRegion(g, tileImages[2], screenWidth * (mapX + doorDst[i][0]) / 220, screenHeight * (mapY + doorDst[i][1]) / 224, doorDst[i][2], doorDst[i][3], screenWidth * doorSrc[i][0] / 220, screenHeight * doorSrc[i][1] / 224, screenWidth * doorSrc[i][2] / 220, screenHeight * doorSrc[i][3] / 224);
                                    }
                                } else {
                                    // 左半分と反転した右半分を並べて描画
                                    if (forcedDoor == 1) {
                                        drawImageRegion(g, tileImages[11], screenWidth * (mapX + doorDst[i][0]) / 220, screenHeight * (mapY + doorDst[i][1]) / 224, doorDst[i][2], doorDst[i][3], screenWidth * doorSrc[i][0] / 220, screenHeight * doorSrc[i][1] / 224, screenWidth * doorSrc[i][2] / 220, screenHeight * doorSrc[i][3] / 224);
                                        drawMode = 2;
                                        // Shifted left by 1 so the two halves overlap by a pixel
                                        // and no gap opens after scaling.
                                        drawImageRegion(g, tileImages[11], screenWidth * (mapX + doorDst[i][0] + doorDst[i][2]) / 220 - 1, screenHeight * (mapY + doorDst[i][1]) / 224, doorDst[i][2], doorDst[i][3], screenWidth * doorSrc[i][0] / 220, screenHeight * doorSrc[i][1] / 224, screenWidth * doorSrc[i][2] / 220, screenHeight * doorSrc[i][3] / 224);
                                    } else {
                                        drawImageRegion(g, tileImages[2], screenWidth * (mapX + doorDst[i][0]) / 220, screenHeight * (mapY + doorDst[i][1]) / 224, doorDst[i][2], doorDst[i][3], screenWidth * doorSrc[i][0] / 220, screenHeight * doorSrc[i][1] / 224, screenWidth * doorSrc[i][2] / 220, screenHeight * doorSrc[i][3] / 224);
                                        drawMode = 2;
                                        drawImageRegion(g, tileImages[2], screenWidth * (mapX + doorDst[i][0] + doorDst[i][2]) / 220 - 1, screenHeight * (mapY + doorDst[i][1]) / 224, doorDst[i][2], doorDst[i][3], screenWidth * doorSrc[i][0] / 220, screenHeight * doorSrc[i][1] / 224, screenWidth * doorSrc[i][2] / 220, screenHeight * doorSrc[i][3] / 224);
                                    }
                                }
                            }
                            if ((hiddenSides&(1 << i))==0) {
                                // ドア側面
                                if(offsets[i][1]>0){
                                    drawMode = 0;
                                }else{
                                    drawMode = 2;
                                }
                                if (forcedDoor == 1) {
                                    drawImageRegion(g, tileImages[12], screenWidth * (mapX + doorSideDst[i][0]) / 220, screenHeight * (mapY + doorSideDst[i][1]) / 224, doorSideDst[i][2], doorSideDst[i][3], screenWidth * doorSideSrc[i][0] / 220, screenHeight * doorSideSrc[i][1] / 224, screenWidth * doorSideSrc[i][2] / 220, screenHeight * doorSideSrc[i][3] / 224);
                                } else {
                                    drawImageRegion(g, tileImages[3], screenWidth * (mapX + doorSideDst[i][0]) / 220, screenHeight * (mapY + doorSideDst[i][1]) / 224, doorSideDst[i][2], doorSideDst[i][3], screenWidth * doorSideSrc[i][0] / 220, screenHeight * doorSideSrc[i][1] / 224, screenWidth * doorSideSrc[i][2] / 220, screenHeight * doorSideSrc[i][3] / 224);
                                }
                            }
                        }
                    }
                }
            }
        }

    }// マップ

    // メッセージ
    private void drawMessages(Graphics g, int x, int y) {
        // Every messageRows entry must be non-null; rows are 16 px apart.
        for (int i = 0; i < 4; i++) {
            drawText(g, messageRows[i].toString(),
                (x + 10) + 7,
                (y + 156) + 7 + i * 16,
                COLOR_WHITE, 8, 0);
        }
            // state[21]/2 == 0 holds only for state[21] from -1 to 1.
            if(state[20] == 1&&state[19] == 1&&state[21]/2==0){
                drawText(g, texts[5],
                    (x + 10) + 123,
                    (y + 156) + 23, COLOR_WHITE, 8, 0);
            }


    }

    // 0以上max未満の乱数 (maxが1未満なら1とみなす)
    private int randomBelow(int max) {
        int value = -1;
        // A max below 1 is treated as 1, which yields 0.
        if (max < 1) {
            max = 1;
        }
        value = this.random.nextInt();
        if (value < 0) {
            value = -value;
        }
        value = value % max;
        return value;
    }


    // テキスト描画
    private void drawText(Graphics g, String str, int x, int y, int color, int size, int align) {
        int dx = x + offsetX;
        int dy = y + offsetY;

        // A null string returns before the color or font is changed.
        if (str == null) return;

        g.setColor(color);
        // The size is passed straight through, so 8 is Font.SIZE_SMALL; y is the text
        // top, turned into a baseline below.
        Font textFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            size);
        g.setFont(textFont);

        if (align == 0) {
            // 左揃え
            g.drawString(str, dx, dy + textFont.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 1) {
            // 右揃え
            g.drawString(str, dx - textFont.stringWidth(str), dy + textFont.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 2) {
            // 中央揃え
            g.drawString(str, dx - (textFont.stringWidth(str) / 2), dy + textFont.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 3) {
            // 水平中央アンカーで描画
            g.drawString(str, dx, dy + textFont.getBaselinePosition(), Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    // 画像読込
    private static Image loadImage(String name) {
        // Returns null if the PNG can't be loaded; the path is printed either way.
        Image img = null;
        try {
            img = Image.createImage("/" + name + ".png");
            System.out.println("/" + name + ".png");
        } catch (Exception ex) {
            System.out.println(ex);
            System.out.println("/" + name + ".png");
        }
        return img;
    }

    // 画像読込(配列指定)
    private static void loadImageInto(Image[] arr, int index, String name) {
        try {
            // On failure the slot keeps its previous value.
            arr[index] = Image.createImage("/" + name + ".png");
            System.out.println("/" + name + ".png");
        } catch (Exception ex) {
            System.out.println(ex);
            System.out.println("/" + name + ".png");
        }
    }


    /**
     * Reads /name.txt into buffer with a single read(). Returns the number of bytes read, which may be
     * less than buffer.length, or -1 when the resource is missing or the read fails; the exception is
     * printed.
     */
    private int loadResource(String name, byte[] buffer) {
        int bytesRead = -1;
        InputStream in = null;
        try {
            try {
                in = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".txt").toString());
                bytesRead = new DataInputStream(in).read(buffer);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(" read Data length ").append(name).toString());
                e.printStackTrace();
            }
            return bytesRead;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private String readTextResource(String name, int textIndex) {
        char[] chars = new char[textLengths[textIndex]];
        InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".txt").toString());
        try {
            InputStreamReader reader = new InputStreamReader(resourceAsStream, "UTF-8");
            // read() may stop short of chars.length, so it is called until chars is full or the text ends.
            for (int n = 0, r; n < chars.length && (r = reader.read(chars, n, chars.length - n)) > 0; n += r) {
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(chars);
    }

    /**
     * Fills target with the lines of text split on '\n' and stops once target is full. Extra lines are
     * ignored, and if there are fewer lines the remaining entries are left untouched.
     */
    private void splitLines(String text, String[] target) {
        int count = 0;
        int pos = 0;
        while (pos <= text.length() - 1) {
            int start = pos;
            int end;
            while (true) {
                if (text.charAt(pos) == '\n') {
                    // The end index stops before the character that precedes '\n', so a '\r' from
                    // CRLF endings is dropped. An empty line with a bare '\n' gives end < start
                    // and throws. A last line with no '\n' also loses its final character.
                    end = pos - 1;
                    pos++;
                    break;
                }
                if (pos + 1 == text.length()) {
                    end = pos;
                    break;
                }
                pos++;
            }
            target[count] = text.substring(start, end);
            count++;
            if (count == target.length) {
                return;
            }
        }
    }

    /**
     * Parses text into rows of comma-separated fields. Row n fills table[n] up to that row's own
     * length, so rows may differ in width.
     */
    private void parseTable(String text, String[][] table) {
        int row = 0;
        int pos = 0;
        while (pos <= text.length() - 1) {
            int start = pos;
            int end;
            while (true) {
                if (text.charAt(pos) == '\n') {
                    end = pos - 1;
                    pos++;
                    break;
                }
                if (pos + 1 == text.length()) {
                    end = pos;
                    break;
                }
                pos++;
            }
            // Unlike splitLines, this keeps the character before '\n', for example a '\r'.
            String line = text.substring(start, end + 1);
            int fieldPos = 0;
            int column = 0;
            while (fieldPos < line.length()) {
                int fieldStart = fieldPos;
                fieldPos = line.indexOf(44, fieldPos);
                // The last field drops its final character, which strips that '\r'. A row with no
                // such character loses a real one.
                if (fieldPos == -1) {
                    table[row][column] = line.substring(fieldStart, line.length() - 1);
                } else {
                    table[row][column] = line.substring(fieldStart, fieldPos);
                }
                fieldPos++;
                column++;
                // A row needs at least table[row].length fields, and extra fields are ignored. With
                // fewer fields, the position goes from -1 back to 0 and scanning starts again at
                // the beginning of the line.
                if (column == table[row].length) {
                    break;
                }
            }
            row++;
            if (row == table.length) {
                return;
            }
        }
    }

    /**
     * Left-pads with zeros to width characters: padNumber(7, 3) gives "007". A value already width or
     * more characters long is returned unchanged.
     */
    private String padNumber(int value, int width) {
        StringBuffer buffer = new StringBuffer();
        for (int i2 = 0; i2 < width - Integer.toString(value).length(); i2++) {
            buffer.append("0");
        }
        buffer.append(Integer.toString(value));
        return buffer.toString();
    }

    /**
     * Multi-tap entry into inputChars, driven by the key bits in state[0]. inputSlot is the
     * current slot, caretX is that slot's pixel x, and lastDigitKey is the last digit key used.
     * Every slot must hold a non-null string ("" when unused), because each one is compared with
     * equals and joined into playerName.
     */
    public void cycleKeyInput()
    {
        int pressedDigit = -1;
        // The slot index only advances while it is below 10, so this path never writes slots
        // 11–13.
        int maxSlot = 10;
        // Clear is a separate if, so it can combine with one other key in the same call. A filled
        // slot is emptied. An empty slot steps back one place (never below 0), moves the caret
        // left by that character's width and clears it.
        if ((state[0] & 8192) != 0)
        {
            if (!inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "";
            } else {
                inputSlot--;
                if (inputSlot < 0)
                {
                    inputSlot = 0;
                }
                caretX -= font.stringWidth(inputChars[inputSlot]);
                inputChars[inputSlot] = "";
            }
        }
        if ((state[0] & 16384) != 0)
        {
            // Moves right only over a filled slot, so no empty gaps are left inside the name.
            if (inputSlot < maxSlot && !inputChars[inputSlot].equals(""))
            {
                System.out.println(new StringBuffer().append(" width ").append(font.stringWidth(inputChars[inputSlot])).toString());
                caretX += font.stringWidth(inputChars[inputSlot]);
                inputSlot++;
            }
        } else if ((state[0] & 2) != 0)
        {
            // Repeated presses of one key cycle through its group and wrap around. An empty slot
            // starts at the group's first character.
            if (inputChars[inputSlot].equals("1"))
            {
                inputChars[inputSlot] = "-";
            } else if (inputChars[inputSlot].equals("-"))
            {
                inputChars[inputSlot] = "_";
            } else if (inputChars[inputSlot].equals("_"))
            {
                inputChars[inputSlot] = ".";
            } else if (inputChars[inputSlot].equals("."))
            {
                inputChars[inputSlot] = "@";
            } else if (inputChars[inputSlot].equals("@"))
            {
                inputChars[inputSlot] = "1";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "1";
            } else {
                // The slot holds a character this key does not cycle through, so it is committed
                // and the next slot starts this key's group. The check skips advancing when this
                // same key was the last one pressed.
                if (inputSlot < maxSlot && lastDigitKey != 1)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "1";
            }
            pressedDigit = 1;
        } else if ((state[0] & 4) != 0)
        {
            if (inputChars[inputSlot].equals("A"))
            {
                inputChars[inputSlot] = "B";
            } else if (inputChars[inputSlot].equals("B"))
            {
                inputChars[inputSlot] = "C";
            } else if (inputChars[inputSlot].equals("C"))
            {
                inputChars[inputSlot] = "a";
            } else if (inputChars[inputSlot].equals("a"))
            {
                inputChars[inputSlot] = "b";
            } else if (inputChars[inputSlot].equals("b"))
            {
                inputChars[inputSlot] = "c";
            } else if (inputChars[inputSlot].equals("c"))
            {
                inputChars[inputSlot] = "2";
            } else if (inputChars[inputSlot].equals("2"))
            {
                inputChars[inputSlot] = "A";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "A";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 2)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "A";
            }
            pressedDigit = 2;
        } else if ((state[0] & 8) != 0)
        {
            if (inputChars[inputSlot].equals("D"))
            {
                inputChars[inputSlot] = "E";
            } else if (inputChars[inputSlot].equals("E"))
            {
                inputChars[inputSlot] = "F";
            } else if (inputChars[inputSlot].equals("F"))
            {
                inputChars[inputSlot] = "d";
            } else if (inputChars[inputSlot].equals("d"))
            {
                inputChars[inputSlot] = "e";
            } else if (inputChars[inputSlot].equals("e"))
            {
                inputChars[inputSlot] = "f";
            } else if (inputChars[inputSlot].equals("f"))
            {
                inputChars[inputSlot] = "3";
            } else if (inputChars[inputSlot].equals("3"))
            {
                inputChars[inputSlot] = "D";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "D";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 3)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "D";
            }
            pressedDigit = 3;
        } else if ((state[0] & 16) != 0)
        {
            if (inputChars[inputSlot].equals("G"))
            {
                inputChars[inputSlot] = "H";
            } else if (inputChars[inputSlot].equals("H"))
            {
                inputChars[inputSlot] = "I";
            } else if (inputChars[inputSlot].equals("I"))
            {
                inputChars[inputSlot] = "g";
            } else if (inputChars[inputSlot].equals("g"))
            {
                inputChars[inputSlot] = "h";
            } else if (inputChars[inputSlot].equals("h"))
            {
                inputChars[inputSlot] = "i";
            } else if (inputChars[inputSlot].equals("i"))
            {
                inputChars[inputSlot] = "4";
            } else if (inputChars[inputSlot].equals("4"))
            {
                inputChars[inputSlot] = "G";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "G";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 4)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "G";
            }
            pressedDigit = 4;
        } else if ((state[0] & 32) != 0)
        {
            if (inputChars[inputSlot].equals("J"))
            {
                inputChars[inputSlot] = "K";
            } else if (inputChars[inputSlot].equals("K"))
            {
                inputChars[inputSlot] = "L";
            } else if (inputChars[inputSlot].equals("L"))
            {
                inputChars[inputSlot] = "j";
            } else if (inputChars[inputSlot].equals("j"))
            {
                inputChars[inputSlot] = "k";
            } else if (inputChars[inputSlot].equals("k"))
            {
                inputChars[inputSlot] = "l";
            } else if (inputChars[inputSlot].equals("l"))
            {
                inputChars[inputSlot] = "5";
            } else if (inputChars[inputSlot].equals("5"))
            {
                inputChars[inputSlot] = "J";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "J";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 5)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "J";
            }
            pressedDigit = 5;
        } else if ((state[0] & 64) != 0)
        {
            if (inputChars[inputSlot].equals("M"))
            {
                inputChars[inputSlot] = "N";
            } else if (inputChars[inputSlot].equals("N"))
            {
                inputChars[inputSlot] = "O";
            } else if (inputChars[inputSlot].equals("O"))
            {
                inputChars[inputSlot] = "m";
            } else if (inputChars[inputSlot].equals("m"))
            {
                inputChars[inputSlot] = "n";
            } else if (inputChars[inputSlot].equals("n"))
            {
                inputChars[inputSlot] = "o";
            } else if (inputChars[inputSlot].equals("o"))
            {
                inputChars[inputSlot] = "6";
            } else if (inputChars[inputSlot].equals("6"))
            {
                inputChars[inputSlot] = "M";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "M";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 6)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "M";
            }
            pressedDigit = 6;
        } else if ((state[0] & 128) != 0)
        {
            if (inputChars[inputSlot].equals("P"))
            {
                inputChars[inputSlot] = "Q";
            } else if (inputChars[inputSlot].equals("Q"))
            {
                inputChars[inputSlot] = "R";
            } else if (inputChars[inputSlot].equals("R"))
            {
                inputChars[inputSlot] = "S";
            } else if (inputChars[inputSlot].equals("S"))
            {
                inputChars[inputSlot] = "p";
            } else if (inputChars[inputSlot].equals("p"))
            {
                inputChars[inputSlot] = "q";
            } else if (inputChars[inputSlot].equals("q"))
            {
                inputChars[inputSlot] = "r";
            } else if (inputChars[inputSlot].equals("r"))
            {
                inputChars[inputSlot] = "s";
            } else if (inputChars[inputSlot].equals("s"))
            {
                inputChars[inputSlot] = "7";
            } else if (inputChars[inputSlot].equals("7"))
            {
                inputChars[inputSlot] = "P";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "P";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 7)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "P";
            }
            pressedDigit = 7;
        } else if ((state[0] & 256) != 0)
        {
            if (inputChars[inputSlot].equals("T"))
            {
                inputChars[inputSlot] = "U";
            } else if (inputChars[inputSlot].equals("U"))
            {
                inputChars[inputSlot] = "V";
            } else if (inputChars[inputSlot].equals("V"))
            {
                inputChars[inputSlot] = "t";
            } else if (inputChars[inputSlot].equals("t"))
            {
                inputChars[inputSlot] = "u";
            } else if (inputChars[inputSlot].equals("u"))
            {
                inputChars[inputSlot] = "v";
            } else if (inputChars[inputSlot].equals("v"))
            {
                inputChars[inputSlot] = "8";
            } else if (inputChars[inputSlot].equals("8"))
            {
                inputChars[inputSlot] = "T";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "T";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 8)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "T";
            }
            pressedDigit = 8;
        } else if ((state[0] & 512) != 0)
        {
            if (inputChars[inputSlot].equals("W"))
            {
                inputChars[inputSlot] = "X";
            } else if (inputChars[inputSlot].equals("X"))
            {
                inputChars[inputSlot] = "Y";
            } else if (inputChars[inputSlot].equals("Y"))
            {
                inputChars[inputSlot] = "Z";
            } else if (inputChars[inputSlot].equals("Z"))
            {
                inputChars[inputSlot] = "w";
            } else if (inputChars[inputSlot].equals("w"))
            {
                inputChars[inputSlot] = "x";
            } else if (inputChars[inputSlot].equals("x"))
            {
                inputChars[inputSlot] = "y";
            } else if (inputChars[inputSlot].equals("y"))
            {
                inputChars[inputSlot] = "z";
            } else if (inputChars[inputSlot].equals("z"))
            {
                inputChars[inputSlot] = "9";
            } else if (inputChars[inputSlot].equals("9"))
            {
                inputChars[inputSlot] = "W";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "W";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 9)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "W";
            }
            pressedDigit = 9;
        } else if ((state[0] & 1) != 0)
        {
            if (inputChars[inputSlot].equals("0"))
            {
                inputChars[inputSlot] = " ";
            } else if (inputChars[inputSlot].equals(" "))
            {
                inputChars[inputSlot] = "0";
            } else if (inputChars[inputSlot].equals(""))
            {
                inputChars[inputSlot] = "0";
            } else {
                if (inputSlot < maxSlot && lastDigitKey != 0)
                {
                    caretX += font.stringWidth(inputChars[inputSlot]);
                    inputSlot++;
                }
                inputChars[inputSlot] = "0";
            }
            pressedDigit = 0;
        }
        // -1 means no character key was handled this call, so the previous last key is kept.
        if (pressedDigit != -1)
        {
            lastDigitKey = pressedDigit;
        }
        // The name is rebuilt from all 14 slots on every call, including after a clear or a move.
        playerName = "";
        for (byte slot = 0; slot < inputChars.length; slot++)
        {
            playerName = new StringBuffer().append(playerName).append(inputChars[slot]).toString();
        }
        if ((state[0] & 65536) != 0) {
            state[47] = 18;
        }
    }

    /**
     * Only the destination and the width×height size are used, with the region read from
     * (srcX,srcY). destWidth, destHeight and the graphics argument are ignored, and a zero width or
     * height draws nothing.
     */
    public void drawImageRegion(Graphics graphics, Image image, int x, int y, int destWidth, int destHeight, int srcX, int srcY, int width, int height) {
        if (width != 0 && height != 0) {
            this.drawClippedRotated(image, x, y, srcX, srcY, width, height);
            return;
        }
    }

    public void drawRotated(Image image, int x, int y, int anchor) {
        // Modes 0–3, 5 and 6 select a DirectGraphics transform. Mode 4 and any other value draw
        // untransformed. drawMode is static, so one setting applies to every instance.
        switch (drawMode) {
            case 0:
                directGraphics.drawImage(image, x, y, anchor, 0);
                break;
            case 1:
                directGraphics.drawImage(image, x, y, anchor, 16384);
                break;
            case 2:
                directGraphics.drawImage(image, x, y, anchor, 8192);
                break;
            case 3:
                directGraphics.drawImage(image, x, y, anchor, 180);
                break;
            case 5:
                directGraphics.drawImage(image, x, y, anchor, 270);
                break;
            case 6:
                directGraphics.drawImage(image, x, y, anchor, 90);
                break;
            default:
                directGraphics.drawImage(image, x, y, anchor, 0);
        }
    }

    /**
     * Draws the width×height region at (srcX,srcY) of image at screen (x,y), transformed by drawMode.
     * The whole image is drawn offset so that the region lands at (x,y), and the clip hides
     * everything else.
     */
    public void drawClippedRotated(Image image, int x, int y, int srcX, int srcY, int width, int height) {
        int[] savedClip = new int[]{this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight()};
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        switch (drawMode) {
            case 1: {
                // A vertical flip (16384) mirrors rows, so the region's top in the flipped image
                // is imageHeight - height - srcY. For example, imageHeight 64, srcY 10 and height 8 give 46.
                int shiftY = imageHeight - height - srcY;
                int shiftX = srcX;
                this.graphics.setClip(x, y, width, height);
                directGraphics.drawImage(image, x - shiftX, y - shiftY, 0, 16384);
                break;
            }
            case 2: {
                // A horizontal flip (8192) mirrors columns in the same way, so only x moves.
                int shiftX = imageWidth - width - srcX;
                int shiftY = srcY;
                this.graphics.setClip(x, y, width, height);
                directGraphics.drawImage(image, x - shiftX, y - shiftY, 0, 8192);
                break;
            }
            case 3: {
                int shiftX = imageWidth - width - srcX;
                int shiftY = imageHeight - height - srcY;
                this.graphics.setClip(x, y, width, height);
                directGraphics.drawImage(image, x - shiftX, y - shiftY, 0, 180);
                break;
            }
            case 5: {
                int shiftX = imageHeight - height - srcY;
                int shiftY = srcX;
                // A quarter turn swaps the region's extent, so the clip is height wide and width high.
                this.graphics.setClip(x, y, height, width);
                directGraphics.drawImage(image, x - shiftX, y - shiftY, 0, 270);
                break;
            }
            case 6: {
                int shiftX = srcY;
                int shiftY = imageWidth - width - srcX;
                this.graphics.setClip(x, y, height, width);
                directGraphics.drawImage(image, x - shiftX, y - shiftY, 0, 90);
                break;
            }
            default:
                this.graphics.setClip(x, y, width, height);
                this.graphics.drawImage(image, x - srcX, y - srcY, 0);
        }
        // Restores the clip saved at entry. Without this, every later draw would stay confined to
        // the last sprite rectangle.
        this.graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Nearest-neighbour scale to targetWidth×targetHeight. The source pixels and the result are kept
     * in the scaleSourcePixels and scaledPixels fields, which are replaced on every call.
     */
    public Image scaleImage(Image image, int targetWidth, int targetHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        this.scaleSourcePixels = new int[width * height];
        image.getRGB(this.scaleSourcePixels, 0, width, 0, 0, width, height);
        short[] srcColumns = new short[targetWidth];
        short[] srcRows = new short[targetHeight];
        short srcRow = 0;
        short destRow = 0;
        short srcRowSum = 0;
        short destRowSum = 0;
        // Runs max(source, target) steps. Each step adds the source size to one accumulator and
        // the target size to the other, and advances the matching index when its accumulator
        // reaches the max. The counters are shorts, so max plus size must stay under 32767.
        int rowSteps = height > targetHeight ? height : targetHeight;
        for (int step = 0; step < rowSteps; ++step) {
            srcRows[destRow] = srcRow;
            srcRowSum += height;
            destRowSum += targetHeight;
            if (srcRowSum >= rowSteps) {
                srcRowSum -= rowSteps;
                ++srcRow;
            }
            if (destRowSum >= rowSteps) {
                destRowSum -= rowSteps;
                ++destRow;
            }
        }
        short srcColumn = 0;
        short destColumn = 0;
        short srcColumnSum = 0;
        short destColumnSum = 0;
        int columnSteps = width > targetWidth ? width : targetWidth;
        for (int step = 0; step < columnSteps; ++step) {
            srcColumns[destColumn] = srcColumn;
            srcColumnSum += width;
            destColumnSum += targetWidth;
            if (srcColumnSum >= columnSteps) {
                srcColumnSum -= columnSteps;
                ++srcColumn;
            }
            if (destColumnSum >= columnSteps) {
                destColumnSum -= columnSteps;
                ++destColumn;
            }
        }
        this.scaledPixels = new int[targetWidth * targetHeight];
        int destRowStart = 0;
        int srcRowStart = 0;
        short lastSrcRow = -1;
        for (int row = 0; row < targetHeight; ++row) {
            // When a target row maps to the same source row as the previous one, that row is
            // copied instead of sampled again.
            if (lastSrcRow == srcRows[row]) {
                System.arraycopy(this.scaledPixels, destRowStart - targetWidth, this.scaledPixels, destRowStart, targetWidth);
            } else {
                int written = 0;
                srcRowStart = srcRows[row] * width;
                for (int column = 0; column < targetWidth; ++column) {
                    // A sample index past the pixel data falls back to the last pixel instead of
                    // throwing.
                    try {
                        this.scaledPixels[destRowStart + written] = this.scaleSourcePixels[srcRowStart + srcColumns[column]];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        this.scaledPixels[destRowStart + written] = this.scaleSourcePixels[this.scaleSourcePixels.length - 1];
                    }
                    ++written;
                }
            }
            lastSrcRow = srcRows[row];
            destRowStart += targetWidth;
        }
        // Passing true keeps the source alpha in the scaled image.
        return Image.createRGBImage(this.scaledPixels, targetWidth, targetHeight, true);
    }

    /**
     * townBackdrop picks the backdrop. Value 3 and values above 4 draw nothing, so the previous
     * content stays on screen.
     */
    public void drawTownBackdrop() {
        if (this.townBackdrop == 0) {
            this.graphics.drawImage(images[5], 0, 0, 0);
        } else if (this.townBackdrop == 1) {
            this.graphics.drawImage(churchImage, 0, 0, 0);
            this.graphics.drawImage(churchKeeperImage, 100, 40, 0);
        } else if (this.townBackdrop == 2) {
            this.graphics.drawImage(roomImage, 0, 0, 0);
            this.graphics.drawImage(shopKeeperImage, 110, 40, 0);
        } else if (this.townBackdrop == 3) {
        } else if (this.townBackdrop == 4) {
            this.graphics.drawImage(roomImage, 0, 0, 0);
            this.graphics.drawImage(playerImage, 55, 30, 0);
        }
    }

    /**
     * Entries are 14 px apart, starting 10 px below the panel top and 21 px in. Entry selected is
     * passed 16711680 and the others 16777215 for drawText's value after y. The 4×7 marker from
     * sheet (43,27) sits 2 px below entry selected's y.
     */
    public void drawSelectMenu(int x, int y, int width, int height, String[] items, int selected) {
        this.drawPanelFrame(this.graphics, x, y, width, height);
        for (int row = 0; row < items.length; ++row) {
            int color;
            if (row == selected) {
                color = COLOR_RED;
            } else {
                color = COLOR_WHITE;
            }
            this.drawText(this.graphics, items[row], x + 21, y + 10 + 14 * row, color, 8, 0);
        }
        this.drawClippedRotated(spriteSheet, x + 8, y + 12 + selected * 14, 43, 27, 4, 7);
    }

    /**
     * The black fill spans rows 143–188, between the outer lines at 142 and 189.
     */
    public void drawMessageArea() {
        this.drawPanelFrame(this.graphics, 2, 21, 90, 141);
        this.graphics.setColor(10394928);
        this.graphics.drawLine(0, 142, 176, 142);
        this.graphics.drawLine(0, 189, 176, 189);
        this.graphics.setColor(3092226);
        this.graphics.drawLine(0, 143, 176, 143);
        this.graphics.drawLine(0, 188, 176, 188);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 143, 176, 46);
    }

    /**
     * Tiles 4 columns × 7 rows of 16 px sprites from sheet (45,50), 1 px inside the rounded
     * rectangle: 4×16+1 = 65 wide and 7×16+1 = 113 high.
     */
    public void drawTownMenu() {
        this.graphics.setColor(16762980);
        this.graphics.drawRoundRect(52, 24, 65, 113, 16, 8);
        for (int column = 0; column <= 3; ++column) {
            for (int row = 0; row <= 6; ++row) {
                this.drawClippedRotated(spriteSheet, 53 + column * 16, 25 + row * 16, 45, 50, 16, 16);
            }
        }
        // Titles are 17 px apart. The two 8×8 markers at x 60 and 101 follow row state[41], 2 px
        // below that title's y.
        for (int i = 0; i < this.townMenuItems.length; ++i) {
            this.drawOutlinedString(this.graphics, this.townMenuItems[i], 72, 35 + 17 * i, COLOR_WHITE, 0, 0);
        }
        this.drawClippedRotated(spriteSheet, 60, 37 + this.state[41] * 17, 69, 18, 8, 8);
        this.drawClippedRotated(spriteSheet, 101, 37 + this.state[41] * 17, 69, 26, 8, 8);
    }


    /**
     * Plays the intro one frame per call. Phase 0 fades six captions in and out while character
     * rows fade the opposite way. Phase 1 slides the emblem in, wipes with triangles, loads the
     * next screen's images and sets state[47] to 2.
     */
    public void drawIntro() {
        int glyphWidth = 0;
        int glyphY = 0;
        int glyphHeight = 0;
        int k = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Four 44 px tiles at x = 0, 44, 88 and 132 fill a 176 px wide strip.
        for (int col = 0; col <= 3; col++) {
            graphics.drawImage(topRowImage, col * 44, 29, 0);
            graphics.drawImage(bottomRowImage, col * 44, 147, 0);
        }

        // Alternates between 0 and 3 every two frames, choosing partImages 0..2 or their 3..5
        // variants.
        blinkFrame = (++blinkCounter2 / 2 % 2) * 3;
        for (k = 0; k <= 2; k++) {
            graphics.drawImage(partImages[k + blinkFrame],
                    partPositions[k][0],
                    partPositions[k][1],
                    0);
            // drawMode is shared static state, so it is set here on every pass instead of relying
            // on an earlier call.
            drawMode = 2;
            drawImageRegion(graphics, partImages[k + blinkFrame], partPositions[k + 3][0], partPositions[k + 3][1], 0, 0, 0, 0, partImages[k + blinkFrame].getWidth(), partImages[k + blinkFrame].getHeight());
        }
        if (introPhase == 0) {
            if (captionShowing) {
                if (captionFadingOut == 0) {
                    state[4] += 12;
                } else {
                    state[4] -= 12;
                    // state[4] is the caption grey level and moves in steps of 12. It only turns
                    // around on exact hits of 252, 180 and 0, and the pause ends at 132; all are
                    // multiples of 12 (21, 15 and 11 steps). Any other step size would skip those
                    // checks and the level would run past 255.
                    if (state[4] == 180) {
                        glyphFadeStarted = true;
                    }
                }

                if (state[4] == 252) {
                    captionFadingOut = 1;
                } else if (state[4] == 0) {
                    captionFadingOut = 0;
                    glyphFadeStarted = false;
                    captionShowing = false;
                }

                graphics.setColor(state[4], state[4], state[4]);
                if (state[4] > 132) {
                    // Caption menuIndex uses storyLines entries 2*menuIndex+1 and +2, so menuIndex
                    // 0..5 reads entries 1..12.
                    graphics.drawString(storyLines[menuIndex * 2 + 1],
                            captionPositions[menuIndex][0],
                            captionPositions[menuIndex][1],
                            68);
                    graphics.drawString(storyLines[menuIndex * 2 + 2],
                            captionPositions[menuIndex][2],
                            captionPositions[menuIndex][3],
                            68);
                }
            } else {
                captionPauseFrames++;
                // In the pause after the last caption, the level stays at 0, so the final rows are
                // drawn fully opaque when introPhase switches to 1.
                if (menuIndex + 1 != 6) {
                    state[4] += 12;
                }

                // The pause lasts 11 frames. Starting from 0, the level climbs 12 per frame and
                // reaches 132 there, which is where the caption text starts to be drawn again.
                if (captionPauseFrames == 11) {
                    captionShowing = true;
                    captionPauseFrames = 0;

                    menuIndex++;
                    if (menuIndex == 6) {
                        introPhase = 1;
                    }
                }
            }
            // Characters fade in while the caption text is dark
            if (((glyphFadeStarted) || (!captionShowing) || (introPhase == 1)) && (state[4] < 132)) {
                if ((menuIndex == 5) || (introPhase == 1)) {
                    // menuIndex reaches 6 on the same frame that introPhase becomes 1. Pulling it back
                    // to 5 keeps menuIndex + row (5..7) inside the 8 rows of glyphImages,
                    // glyphOrigins and glyphAdvances.
                    if (menuIndex == 6) {
                        menuIndex = 5;
                    }
                    for (int row = 0; row <= 2; row++) {
                        glyphY = glyphOrigins[menuIndex + row][1];
                        // glyphAdvances rows must have the same length as the matching glyphImages
                        // rows, because both are indexed by idx. Each entry is the vertical
                        // advance to the next glyph.
                        for (int idx = 0; idx < glyphAdvances[menuIndex + row].length; idx++) {
                            glyphWidth = glyphImages[menuIndex + row][idx].getWidth();
                            glyphHeight = glyphImages[menuIndex + row][idx].getHeight();
                            // Glyph alpha is 252 minus the caption level: opaque when the caption
                            // is black, and down to 120 at level 132, above which the glyphs are
                            // not drawn.
                            int[] rgbData = getPixelsWithAlpha(glyphImages[menuIndex + row][idx], 0, 0, glyphWidth, glyphHeight, 252 - state[4]);

                            graphics.drawRGB(rgbData,
                                    0,
                                    glyphWidth,
                                    glyphOrigins[menuIndex + row][0],
                                    glyphY,
                                    glyphWidth,
                                    glyphHeight,
                                    true);
                            glyphY += glyphAdvances[menuIndex + row][idx];
                        }
                    }
                } else {
                    glyphY = glyphOrigins[menuIndex][1];
                    for (int idx = 0; idx < glyphAdvances[menuIndex].length; idx++) {
                        glyphWidth = glyphImages[menuIndex][idx].getWidth();
                        glyphHeight = glyphImages[menuIndex][idx].getHeight();
                        int[] rgbData = getPixelsWithAlpha(glyphImages[menuIndex][idx], 0, 0, glyphWidth, glyphHeight, 252 - state[4]);

                        graphics.drawRGB(rgbData,
                                0,
                                glyphWidth,
                                glyphOrigins[menuIndex][0],
                                glyphY,
                                glyphWidth,
                                glyphHeight,
                                true);
                        glyphY += glyphAdvances[menuIndex][idx];
                    }
                }
            }

        } else if (introPhase == 1) {
            for (int row = 0; row <= 2; row++) {
                glyphY = glyphOrigins[5 + row][1];
                for (int idx = 0; idx < glyphAdvances[5 + row].length; idx++) {
                    graphics.drawImage(glyphImages[5 + row][idx],
                            glyphOrigins[row + 5][0],
                            glyphY,
                            0);
                    glyphY += glyphAdvances[5 + row][idx];
                }
            }

            drawMode = 0;
            // The emblem drops 60 px per frame and moves left a third of that: (105, 0), then (85,
            // 60), then (65, 120).
            drawImageRegion(graphics, emblemImage, 105 - emblemOffset / 3, 0 + emblemOffset, 0, 0, 0, 6, 23, 52);
            emblemOffset += 60;
            if (emblemOffset >= 180) {
                // After the slide (emblemOffset >= 180), wipeStep goes 2, 4, 6, 8, 10. The wipe
                // widens by 15 px per unit; at 4 the base spans x = -2..134. At 10 the images are
                // replaced.
                wipeStep += 2;
                graphics.setColor(0);
                if (wipeStep == 2) {
                    graphics.fillTriangle(112, 28, 128, 28, 58, 173);
                } else {
                    graphics.fillTriangle(112 - (wipeStep * 15), 28, 58 - (wipeStep * 15), 180, 74 + (wipeStep * 15), 180);
                    graphics.fillTriangle(112 - (wipeStep * 15), 28, 74 + (wipeStep * 15), 180, 128 + (wipeStep * 15), 28);
                }

                if (wipeStep >= 9) {
                    topRowImage = loadImage("c/c1/c");
                    bottomRowImage = loadImage("c/c1/f");
                    loadImageInto(partImages, 0, "c/c1/s1");
                    loadImageInto(partImages, 1, "c/c1/s2");
                    loadImageInto(partImages, 2, "c/c1/s3");
                    loadImageInto(partImages, 3, "c/c1/s1_fz_v");
                    loadImageInto(partImages, 4, "c/c1/s2_fz_v");
                    loadImageInto(partImages, 5, "c/c1/s3_fz_v");
                    blinkCounter2 = 0;
                    blinkFrame = 0;
                    wipeStep = 0;
                    // Drops the character images once the new screen's images are in place.
                    glyphImages = null;
                    state[47] = 2;
                }
            }
        }
    }

    // Returns the region's pixels with the alpha of every non-transparent pixel replaced
    public int[] getPixelsWithAlpha(Image img, int x, int y, int w, int h, int alpha) {
        // Expects alpha in 0..255 so that it fits in the top byte.
        int alphaBits = alpha << 24;
        int[] rgb = new int[w * h];
        try {
            img.getRGB(rgb, 0, w, x, y, w, h);
            for (int i = 0; i < rgb.length; i++) {
                // Fully transparent pixels keep alpha 0, so the sprite's cut-out stays clear.
                if ((rgb[i] & 0xFF000000) != 0x00000000) {
                    rgb[i] &= 0x00ffffff;
                    rgb[i] |= alphaBits;
                }
            }
        } catch (Exception ex) {
            Alert alert = new Alert("ALERT", "Save Error !" + ex, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            DD2MIDlet.display.setCurrent(alert, this);
        }
        // If reading fails, the zero-filled array is returned and draws nothing.
        return rgb;
    }

    public void drawBattleWheel() {
        drawMode = 0;
        drawClippedRotated(spriteSheet, 76, 93, 0, 51, 25, 25);
        if (wheelTurning) {
            // With menuIndex forced to 0, the wheelTurning layout uses wheelPositions 3..5 and is drawn for
            // a single call, because the test below always clears both flags.
            menuIndex = 0;
            if (state[29] == 1) {
                // Each case is a rotation of slots 3, 4 and 5, so the three icons never share a
                // position.
                if (wheelTurnedBack) {
                    attackIconPos = 4;
                    itemIconPos = 5;
                    fleeIconPos = 3;
                } else {
                    attackIconPos = 3;
                    itemIconPos = 4;
                    fleeIconPos = 5;
                }
            } else if (state[29] == 2) {
                if (wheelTurnedBack) {
                    attackIconPos = 5;
                    itemIconPos = 3;
                    fleeIconPos = 4;
                } else {
                    attackIconPos = 4;
                    itemIconPos = 5;
                    fleeIconPos = 3;
                }
            } else if (wheelTurnedBack) {
                attackIconPos = 3;
                itemIconPos = 4;
                fleeIconPos = 5;
            } else {
                attackIconPos = 5;
                itemIconPos = 3;
                fleeIconPos = 4;
            }
            drawClippedRotated(spriteSheet,
                    wheelPositions[menuIndex * 3 + attackIconPos][0],
                    wheelPositions[menuIndex * 3 + attackIconPos][1],
                    26, 49, 18, 18);
            drawClippedRotated(spriteSheet,
                    wheelPositions[menuIndex * 3 + itemIconPos][0],
                    wheelPositions[menuIndex * 3 + itemIconPos][1],
                    61, 37, 19, 18);
            drawClippedRotated(spriteSheet,
                    wheelPositions[menuIndex * 3 + fleeIconPos][0],
                    wheelPositions[menuIndex * 3 + fleeIconPos][1],
                    63, 56, 20, 17);
            if (menuIndex == 0) {
                wheelTurning = false;
                wheelTurnedBack = false;
            }
        } else {
            // state[29] (0..2) rotates the three icons among positions 0..2, and the same value
            // picks the label below.
            drawClippedRotated(spriteSheet,
                    wheelPositions[state[29] % 3][0],
                    wheelPositions[state[29] % 3][1],
                    26, 49, 18, 18);
            drawClippedRotated(spriteSheet,
                    wheelPositions[(state[29] + 1) % 3][0],
                    wheelPositions[(state[29] + 1) % 3][1],
                    61, 37, 19, 18);
            drawClippedRotated(spriteSheet,
                    wheelPositions[(state[29] + 2) % 3][0],
                    wheelPositions[(state[29] + 2) % 3][1],
                    63, 56, 20, 17);
            drawClippedRotated(spriteSheet, 93, 117, 26, 68, 36, 15);
            if (state[29] == 0) {
                drawText(graphics, "\u653b\u51fb", 101, 118, COLOR_WHITE, 8, 0);
            } else if (state[29] == 1) {
                drawText(graphics, "\u9053\u5177", 101, 118, COLOR_WHITE, 8, 0);
            } else {
                drawText(graphics, "\u9003\u8dd1", 101, 118, COLOR_WHITE, 8, 0);
            }
        }
    }

    public void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        // The eight one-pixel offsets are drawn first and the fill colour last, so the outline
        // never covers the text.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, anchor);
    }

    private void drawVisibleLines() {
        if (notes.length > visibleNoteRows) {
            if (notes.length - noteScrollTop < visibleNoteRows) {
                noteScrollTop--;
            }
        }
        for (int line = noteScrollTop; line < noteScrollTop + visibleNoteRows && line < notes.length; line++) {
            // Rows are 16 px apart starting at y = 30.
            drawText(graphics, notes[line], 15, 30 + (line - noteScrollTop) * 16, COLOR_WHITE, 8, 0);
        }
    }

    private final void releaseMusic() {
        try {
            // stop() leaves the player PREFETCHED, so the second check then deallocates it.
            // musicPlayer must already exist.
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            if (musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.deallocate();
            }
            musicPlayer.close();
            // Reset so that the next playMusic call builds a new player even for the same track.
            currentTrack = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void playMusic(int track) {
        // Recorded before the early returns, so it holds the last request even when music is off.
        lastRequestedTrack = track;
        if (!musicEnabled) {
            return;
        }
        // Asking for the track already playing does not restart it.
        if (track == currentTrack) {
            return;
        }
        try {
            if (currentTrack != -1) {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
            }

            switch (track) {
                case 0:
                    musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/s/1.mid"), "audio/midi");
                    break;

                case 1:
                    musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/s/2.mid"), "audio/midi");
                    break;
            }
            musicPlayer.realize();
            musicPlayer.prefetch();
            // A loop count of -1 repeats the track without end. realize and prefetch must run
            // before start.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            currentTrack = track;
        } catch (Exception ex) {
            ex.printStackTrace();
            // After a failure the next request tries again instead of matching the track.
            currentTrack = -1;
        }
    }

    // Sends the purchase SMS three times; the result is always reported as false
    public boolean sendSms() {
        int i = 0;
        boolean result = true;
        String destAddr = "PRODUCT_CODE";
        String senderAddr = "5550100";

        MessageConnection msgConn = null;
        try {
            String dest = "sms://" + senderAddr;
            // If opening or sending fails, the game quits.
            msgConn = (MessageConnection) Connector.open(dest);
            TextMessage message = (TextMessage) msgConn.newMessage(MessageConnection.TEXT_MESSAGE);

            message.setAddress(dest);
            message.setPayloadText(destAddr);
            for (i = 0; i < 3; i++) {
                msgConn.send(message);
            }
        } catch (Throwable th) {
            result = false;
            selectedIndex = 0;
            DD2MIDlet.quit();
            return result;
        }
        if (msgConn != null) {
            try {
                msgConn.close();
            } catch (Exception ex) {
                result = false;
                return result;
            }
            selectedIndex = 2;
            // Marks the purchase in the byte selected by mode and persists it to store 4 before
            // the success screen is shown.
            saveData[mode] = 8;
            writeSaveData(4);
            result = false;
            updateMenu();
            return result;
        } else {
            result = false;
            selectedIndex = -2;
            updateMenu();
            return result;
        }

    }

    public void updateMenu() {
        // The form and commands are created once and reused. Each state removes the other states'
        // commands before adding its own, so no stale command stays on screen.
        if (smsForm == null) {
            smsForm = new Form("SMS");
        }
        if (sendCommand == null) {
            sendCommand = new Command("\u53d1\u9001", Command.OK, 1);
        }
        if (backCommand == null) {
            backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
        }
        if (yesCommand == null) {
            yesCommand = new Command("\u662f", Command.OK, 1);
        }
        if (noCommand == null) {
            noCommand = new Command("\u5426", Command.BACK, 1);
        }
        if (okCommand == null) {
            okCommand = new Command("\u786e\u8ba4", Command.CANCEL, 1);
        }

        // selectedIndex: -1 asks to confirm quitting, 0 offers the purchase, 1 is sending, 2 is
        // success and -2 is failure.
        switch (selectedIndex) {
            case -1:
                smsForm.removeCommand(okCommand);
                smsForm.removeCommand(sendCommand);
                smsForm.removeCommand(backCommand);
                smsForm.deleteAll();
                smsForm.addCommand(yesCommand);
                smsForm.addCommand(noCommand);
                smsForm.setCommandListener(this);
                smsForm.append("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f");
                break;

            case 0:
                smsForm.removeCommand(okCommand);
                smsForm.removeCommand(yesCommand);
                smsForm.removeCommand(noCommand);
                smsForm.deleteAll();
                smsForm.addCommand(sendCommand);
                smsForm.addCommand(backCommand);
                smsForm.setCommandListener(this);
                smsForm.append("\u7cbe\u5f69\u7684\u6e38\u620f\uff0c\u795e\u79d8\u7684\u5192\u9669\uff0c\u53ef\u6015\u7684\u602a\u7269\u63a5\u8fde\u51fa\u73b0\u3002\u8d76\u7d27\u53d1\u9001\u77ed\u4fe1\u8fdb\u5165\u4f0f\u9b54\u6218\u8bb0\u7684\u7cbe\u5f69\u4e16\u754c\uff0c\u672c\u6e38\u620f\u4e3a\u4e00\u6b21\u6027\u6536\u8d39\uff0c\u8fdb\u5165\u6e38\u620f\u540e\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\uff0c6\u5143\u5373\u53ef\u4eab\u53d7\u5168\u90e8\u6e38\u620f\u4e50\u8da3\u3002");
                break;

            case 1:
                smsForm.removeCommand(okCommand);
                smsForm.removeCommand(yesCommand);
                smsForm.removeCommand(noCommand);
                smsForm.removeCommand(sendCommand);
                smsForm.removeCommand(backCommand);
                smsForm.deleteAll();
                smsForm.append("\u53d1\u9001\u4e2d\u8bf7\u7b49\u5f85\u2026\u2026\u2026\u2026");
                // Runs synchronously. sendSms sets selectedIndex and calls updateMenu again, so
                // this screen is replaced by the success or failure form or by quitting.
                sendSms();
                break;

            case 2:
                smsForm.removeCommand(sendCommand);
                smsForm.removeCommand(backCommand);
                smsForm.removeCommand(yesCommand);
                smsForm.removeCommand(noCommand);
                smsForm.deleteAll();
                smsForm.addCommand(okCommand);
                smsForm.setCommandListener(this);
                smsForm.append("\u53d1\u9001\u6210\u529f\u8bf7\u7ee7\u7eed\u6e38\u620f!\u4efb\u610f\u952e\u7ee7\u7eed\u6e38\u620f");
                break;

            case -2:
                smsForm.removeCommand(sendCommand);
                smsForm.removeCommand(backCommand);
                smsForm.removeCommand(yesCommand);
                smsForm.removeCommand(noCommand);
                smsForm.deleteAll();
                smsForm.addCommand(okCommand);
                smsForm.setCommandListener(this);
                smsForm.append("\u53d1\u9001\u5931\u8d25\u8bf7\u7a0d\u5019\u518d\u8bd5!\u4efb\u610f\u952e\u8fd4\u56de\u53d1\u9001\u754c\u9762");
                break;
        }
    }

    private void openRecordStore(int storeIndex) {
        try {
            // Opens an existing store only. If the store is absent, recordStore stays as it was.
            recordStore = RecordStore.openRecordStore(storeNames[storeIndex], false);
        } catch (Exception ex) {
        }
    }

    private void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
            System.out.println("close_catch");
        }
    }

    private void loadSaveData(int storeIndex) {
        openRecordStore(storeIndex);

        if (recordStore == null) {
            // A missing purchase store reads as all zeros.
            if (storeIndex == 4) {
                for (int idx = 0; idx < saveData.length; idx++) {
                    saveData[idx] = 0;
                }
            }
            return;
        }

        try {
            if (storeIndex == 4) {
                // Record 1 holds saveData byte for byte, 4 bytes.
                byte buffer[] = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                for (int idx = 0; idx < saveData.length; idx++) {
                    saveData[idx] = dis.readByte();
                }
            }
            closeRecordStore();
        } catch (Exception ex) {
            System.out.println("read_catch");
            ex.printStackTrace();
        }
    }

    private void writeSaveData(int storeIndex) {
        openRecordStore(storeIndex);
        byte[] data = null;

        try {
            if (recordStore == null) {
                // A new store gets a one-byte placeholder as its first record, which takes id 1,
                // so that setRecord(1, ...) below has a record to replace.
                recordStore = RecordStore.openRecordStore(storeNames[storeIndex], true);
                byte defaultRecord[] = new byte[1];
                defaultRecord[0] = 0;
                recordStore.addRecord(defaultRecord, 0, defaultRecord.length);
            }

            if (storeIndex == 4) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int idx = 0; idx < saveData.length; idx++) {
                    dos.writeByte(saveData[idx]);
                }
                dos.close();
                data = baos.toByteArray();
                recordStore.setRecord(1, data, 0, data.length);
            }
            closeRecordStore();
        } catch (Exception ex) {
            System.out.println("write_catch");
            ex.printStackTrace();
        }
    }

    public void commandAction(Command cmd, Displayable src) {
        // Back/No switches between the offer (0) and the quit prompt (-1). Send moves from the
        // offer to sending, and Yes from the quit prompt quits.
        if ((cmd == backCommand || cmd == noCommand) && (selectedIndex == 0 || selectedIndex == -1)) {
            if (selectedIndex == 0) {
                selectedIndex = -1;
                updateMenu();
            } else if (selectedIndex == -1) {
                selectedIndex = 0;
                updateMenu();
            }
        } else if ((cmd == sendCommand || cmd == yesCommand) && (selectedIndex == 0 || selectedIndex == -1)) {
            if (selectedIndex == 0) {
                selectedIndex = 1;
                updateMenu();
            } else if (selectedIndex == -1) {
                mode = -1;
                DD2MIDlet.quit();
            }
        } else if (cmd == okCommand && selectedIndex == 2) {
            // After a successful purchase, state[44] selects the next game state; the canvas is
            // then shown again.
            if (state[44] == 0) {
                state[24] = 0;
                state[47] = 15;
                chooseLabels();

            } else if (state[44] == 1) {
                state[47] = 12;
                chooseLabels();
            }

            display.setCurrent(this);
        } else if (cmd == okCommand && selectedIndex == -2) {
            // OK after a failure returns to the offer.
            selectedIndex = 0;
            updateMenu();
        }

    }
}
