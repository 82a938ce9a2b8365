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

// The game canvas: state, key and colour constants, screen and timing fields, text and table
// fields, the constructor, the repaint loop, and a helper that draws a clipped image region.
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
     * The negative codes are the values FullCanvas reports for the arrow and soft keys; MAP_OFFSET
     * shares the -6 code.
     */
    public static final int KEY_LEFT = -3;
    public static final int KEY_UP = -1;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_DOWN = -2;
    public static final int KEY_FIRE = -5;
    public static final int MAP_OFFSET = -6;
    public static final int KEY_SOFT_LEFT = -7;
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

    private boolean musicEnabled;

    private static Player bgmPlayer;

    private static int currentBgm = -1;

    private String[] loadingLabels;

    DirectGraphics directGraphics;

    DeviceControl deviceControl;

    Thread gameThread;

    public static int offsetX;

    public static int offsetY;

    public static int screenWidth;

    public static int screenHeight;

    public static int scaleX;

    public static int scaleY;

    public Image offscreenImage;

    public javax.microedition.lcdui.Graphics graphics;

    public Font font;

    private byte[] dataBuffer;

    private int[] flags;

    private String playerName;

    private int[] stats;

    private byte[] headerBytes;

    /**
     * Image tables are static, so they are shared by all instances and outlive any one canvas.
     */
    private static Image[] images = new Image[15];

    Image logoImage;

    private static Image[] charImages = new Image[7];

    private static Image[] iconImages = new Image[4];

    private String[] menuItems;

    private String[] menuLabels;

    private String[] hudLabels;

    private String[] helpList;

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

    private byte[] buffer2;

    private byte[][] exploredBits;

    private static int drawMode;

    private java.util.Random random;

    private StringBuffer buffer;

    private StringBuffer[] lines;

    private StringBuffer[] buffers;

    private String[] messages;

    private int[][] dialogData;

    private String inputText;

    private int[] counters;

    private int[] choices;

    private String[] itemNames;

    private String[] descriptions;

    private int[][] itemData;

    private int[] itemIds;

    private int[] itemSlots;

    private int[] cursorSlots;

    private String[][] rankings;

    private int[] equipSlots;

    private String[] texts;

    private int[][] DIRECTION_OFFSETS;

    private int[] expTable;

    private int[] hpTable;

    private int[] rowCounts;

    private int[] levelSteps;

    private int[] hpRowOffsets;

    private int[] encounterLevels;

    private int[] altRowOffsets;

    private int[] frameCounts;

    private int[] animCounts;

    private int[] levelUpBonus;

    private int[] spBase;

    private String[] mainMenuItems;

    private String[] recoverMenuItems;

    private String[] okBackItems;

    private String[] infoMenuItems;

    private String[] titleMenuItems;

    private String[] speedNames;

    private String[] sizeNames;

    private String[] onOffLabels;

    private String[] settingNames;

    private String[] exitNames;

    private String[] shopMenuItems;

    private String[] slotMenuItems;

    private String[] floorNames;

    private String[] storyLines;

    Image backImage;

    int cloudOffset;

    Display display;

    int nextPhase;

    int dialogPage;

    static boolean running = true;

    int loopIndex;

    int stepCount;

    int[][] hotspots;

    int focusIndex;

    int endOffset;

    int[] cursorPos;

    int colIndex;

    StringBuffer logBuilder;

    int overflowState;

    boolean isTalking;

    int[] levelIds;

    int turnCount;

    boolean isBattle;

    int[] priceTable;

    String[] equipNames;

    int bgmId;

    int soundId;

    int[] heroStats;

    int[] enemyStats;

    int menuDepth;

    int eventId;

    int[][] textPositions;

    int[][] cursorBounds;

    int[][] buttonRects;

    int[][] frameSizes;

    String[] partPrefixes;

    int bannerY;

    int lockFrames;

    int blinkTimer;

    int shakeTimer;

    int fadeTimer;

    int flashTimer;

    int hitCount;

    int hitCombo;

    int lastKey;

    boolean blinkDone;

    boolean active;

    int[][] portraitPos;

    boolean escaped;

    boolean isDirty;

    int selectedRow;

    int selectedCol;

    int scrollOffset;

    int pageStart;

    int dialogState;

    int minListSize;

    String[] dialogSpeakers;

    int pendingState;

    byte pendingEvent;

    byte lastEvent;

    byte[] rmsHeader;

    Form form;

    Command cmdOk;

    Command cmdBack;

    Command yesCommand;

    Command noCommand;

    Command cmdExit;

    public RecordStore saveStore;

    String[] recordKeys;

    GameCanvas(Display display) {
        // Fields are assigned in the constructor rather than at declaration; screenWidth and
        // screenHeight must be set before the hotspots table is built, since its last entry is
        // computed from them.
        musicEnabled = true;
        loadingLabels = new String[]{"载入中", "载入完毕"};
        directGraphics = null;
        deviceControl = null;
        offscreenImage = null;
        graphics = null;
        flags = new int[75];
        stats = new int[14];
        headerBytes = new byte[4];
        logoImage = null;
        menuItems = new String[23];
        menuLabels = new String[15];
        hudLabels = new String[15];
        helpList = new String[11];
        buffer2 = new byte[1024];
        exploredBits = new byte[8][128];
        // Seeded from the clock, so each run draws a different random sequence.
        random = new java.util.Random(System.currentTimeMillis());
        buffer = new StringBuffer();
        lines = new StringBuffer[4];
        buffers = new StringBuffer[5];
        messages = new String[50];
        dialogData = new int[50][6];
        inputText = "";
        counters = new int[7];
        choices = new int[16];
        itemNames = new String[35];
        descriptions = new String[35];
        itemData = new int[35][4];
        itemIds = new int[30];
        itemSlots = new int[30];
        cursorSlots = new int[31];
        rankings = new String[20][5];
        equipSlots = new int[14];
        texts = new String[146];
        // The second column of each row equals the first column of the previous row (wrapping), so
        // the four rows are one cycle of the same four values.
        DIRECTION_OFFSETS = new int[][]{
                {-32, -1}, {1, -32}, {32, 1}, {-1, 32}
        };
        // Both level tables hold 21 entries, the same length as levelSteps; keep them equal so one
        // index works for all three.
        expTable = new int[]{20, 50, 100, 170, 270, 410, 600, 850, 1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000,
                12500, 14500, 65535, 65536
        };
        hpTable = new int[]{20, 30, 50, 70, 90, 120, 150, 180, 220, 260,
                300, 350, 400, 450, 520, 590, 680, 770, 880, 990,
                65535
        };
        // These eight-entry tables have the same length as floorNames, partPrefixes, cursorBounds
        // and frameSizes; adding an entry to one alone changes which indices are valid in the
        // others.
        rowCounts = new int[]{10, 8, 7, 8, 7, 10, 10, 20};
        levelSteps = new int[]{0, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 2, 4, 2, 4, 15};
        hpRowOffsets = new int[]{30, 20, 10, 1, 40, 50, 60, 70};
        encounterLevels = new int[]{11, 9, 6, 4, 13, 16, 19, 22};
        altRowOffsets = new int[]{20, 14, 7, 0, 26, 32, 38, 44};
        frameCounts = new int[]{6, 6, 7, 6, 6, 6, 6, 3};
        animCounts = new int[]{6, 6, 7, 7, 6, 6, 6, 6};
        levelUpBonus = new int[]{8, 0, 0, 0, 26, 0, 0, 0};
        spBase = new int[]{14, 7, 0, 0, 3, 0, 0, 0};
        mainMenuItems = new String[]{"教堂", "商店", "道具", "状态", "离开", "退出"};
        recoverMenuItems = new String[]{"恢复体力", "保存进度", "离开教堂"};
        okBackItems = new String[]{"确定", "返回"};
        infoMenuItems = new String[]{"情报", "调查", "持有物", "状态", "系统", "返回"};
        titleMenuItems = new String[]{"新游戏", "继续游戏", "游戏设置", "退出"};
        speedNames = new String[]{"慢", "中", "快"};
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
        cloudOffset = 1;
        dialogPage = 1;
        hotspots = (int[][]) null;
        focusIndex = 0;
        endOffset = 0;
        cursorPos = null;
        logBuilder = new StringBuffer();
        overflowState = 0;
        isTalking = false;
        levelIds = new int[7];
        turnCount = 0;
        isBattle = false;
        priceTable = new int[]{671, 414, 607, 234, 2837, 1386, 1788, 399, 410, 321, 305, 375, 342, 556, 605};
        equipNames = new String[14];
        bgmId = 0;
        soundId = 0;
        menuDepth = 0;
        eventId = 0;
        textPositions = new int[][]{
                {24, 92, 73, 108}, {24, 92, 60, 108}, {24, 92, 0, 0}, {24, 92, 97, 108}, {24, 92, 37, 108}, {24, 92, 38, 109}
        };
        cursorBounds = new int[][]{
                {68, 96}, {48, 74}, {56, 73}, {58, 64}, {38, 90}, {22, 68}, {64, 71}, {107, 60}
        };
        buttonRects = new int[][]{{0, 44}, {28, 60}, {49, 72}, {147, 44}, {127, 60}, {113, 72}};
        frameSizes = new int[][]{
                {27, 27}, {16, 16, 16, 16, 14}, {25, 25, 25}, {23, 23, 23, 24}, {15, 15, 15, 15, 9}, {26, 26, 26},
                {20, 20, 20, 20}, {23, 23, 23, 22}
        };
        partPrefixes = new String[]{"n/e13", "n/e31", "n/e46", "n/e45", "n/e47", "n/e49", "n/e50", "n/e48"};
        bannerY = 0;
        lockFrames = 0;
        blinkTimer = 0;
        shakeTimer = 0;
        fadeTimer = 0;
        flashTimer = 0;
        hitCount = 0;
        hitCombo = 0;
        lastKey = 0;
        blinkDone = false;
        active = true;
        portraitPos = new int[][]{{79, 96}, {53, 76}, {102, 79}, {60, 92}, {78, 65}, {95, 93}, {57, 83}, {96, 72}, {87, 96}};
        escaped = false;
        isDirty = false;
        selectedRow = 0;
        selectedCol = 0;
        scrollOffset = 0;
        pageStart = 0;
        dialogState = 0;
        minListSize = 6;
        dialogSpeakers = null;
        pendingState = 0;
        lastEvent = -1;
        rmsHeader = new byte[4];
        saveStore = null;
        recordKeys = new String[]{"", "", "", "", "SMS5"};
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
            lines[v] = new StringBuffer();
        }
        for (int v = 0; v < 5; ++v) {
            buffers[v] = new StringBuffer();
        }

        // flags holds 75 entries, so 74 is the last valid index.
        flags[46] = 1;
        flags[74] = 0;
        nextPhase = 100;
        try {
            // If the logo fails to load, the exception skips the rest of this block, leaving
            // hotspots and cursorPos null.
            if (backImage == null) {
                backImage = Image.createImage("/Logo.png");
            }
            // 21 points; the last is derived from the screen, e.g. 176 / 2 - 4 = 84 and 208 / 2 +
            // 12 = 116.
            hotspots = new int[][]{{35, 104}, {51, 120}, {55, 120}, {70, 105}, {70, 97}, {54, 81}, {51, 81}, {35, 97}, {35, 99}, {52, 116}, {54, 116}, {66, 104}, {66, 100}, {54, 88}, {52, 88}, {42, 98}, {42, 100}, {52, 110}, {54, 110}, {64, 100}, {screenWidth / 2 - 4, screenHeight / 2 + 12}};
            focusIndex = 0;
            cursorPos = new int[]{hotspots[0][0], hotspots[0][1]};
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
            long currentTime = System.currentTimeMillis();
            // Frame pacing: repaint and wait for the paint to finish, then sleep for whatever is
            // left of nextPhase milliseconds. With nextPhase 100 and a 30 ms paint, the thread
            // sleeps 70 ms, giving about ten frames a second; a paint longer than 100 ms gets no
            // sleep.
            repaint();
            serviceRepaints();
            long dur = System.currentTimeMillis() - currentTime;
            try {
                if (dur < nextPhase) {
                    Thread.sleep(nextPhase - dur);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Music is released while the canvas is hidden and restarted from pendingState when it is
     * shown again, but only while musicEnabled is true.
     */
    public void hideNotify() {
        if (musicEnabled == true) {
            releaseMusic();
        }
    }

    public void showNotify() {
        if (musicEnabled == true) {
            playMusic(pendingState);
        }
    }

    /**
     * Draws the width x height region starting at (srcX, srcY) of image at (x, y). The clip limits
     * output to the target rectangle and the image is shifted so the source corner lands on (x,
     * y): for srcX 16 and x 10 the image is drawn at -6. The offset arithmetic holds for a
     * top-left anchor.
     */
    public static void drawImageClipped(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height, int anchor) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, anchor);
        // The clip is reset to the whole logical screen rather than restored, so any clip the
        // caller had set is lost.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }


}
