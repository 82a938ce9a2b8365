import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏主画布
final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
    /**
     * This matches the length of stats and extraStats and the 14-int loops in load and reset.
     */
    public static final int PLAYERSTATECOUNT = 14;

    public static final int KEY_SOFT_LEFT = -7;
    public static final int STATE_NONE = 0;
    // 是否开启音乐
    private boolean musicEnabled = true;
    /**
     * This must be assigned before applyOptions runs, because applyOptions calls it directly.
     */
    DeviceControl deviceControl = null;
    
    public static int offsetX;
    public static int offsetY;

    public static int screenWidth;
    public static int screenHeight;
    // 程序状态变量
    private int[] state = new int[75];
    // 玩家名字
    private String playerName;

    // 玩家属性，8 为地图位置（y * 32 + x）
    private int[] stats = new int[14];
    // 游戏选项 1 音乐 2 震动 3 背光
    private byte[] counts = new byte[4];

    // 整个游戏使用到的图片
    private static Image[] images = new Image[15];
    private static Image[] charImages = new Image[7];
    private String[] hudLabels = new String[15];
    private static Image spriteSheet = null;
    private static Image background = null;

    private static Image[][] charImages2 = new Image[8][];

    // 各层地图的已探索标记，每层 32x32 位
    private byte[][] exploredBits = new byte[8][128];

    private static int drawMode;


    private String[] itemNames = new String[35];
    // 物品数据
    private int[][] itemData = new int[35][4];
    // 背包物品
    private int[] itemIds = new int[30];
    /**
     * -1 marks an empty slot. loadGame counts the other entries into state[60].
     */
    private int[] itemSlots = new int[30];
    private int[] cursorSlots = new int[31];
    private int[] extraStats = new int[14];
    // 游戏出现字符串表
    private String[] texts = new String[146];
    /**
     * Indexed by level minus one, so level 1 gives 20 and level 20 gives 990.
     */
    private int[] hpTable = {20, 30, 50, 70, 90, 120, 150, 180, 220, 260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990,
            65535};
    private int[] altRowOffsets = {20, 14, 7, 0, 26, 32, 38, 44};
    private int[] flags = {8, 0, 0, 0, 26, 0, 0, 0};
    private String[] menuTitles = {"\u6559\u5802", "\u5546\u5e97", "\u9053\u5177", "\u72b6\u6001", "\u79bb\u5f00",
            "\u9000\u51fa"};
    private String[] recoverMenuItems = {"\u6062\u590d\u4f53\u529b", "\u4fdd\u5b58\u8fdb\u5ea6", "\u79bb\u5f00\u6559\u5802"};
    private String[] okBackItems = {"\u786e\u5b9a", "\u8fd4\u56de"};
    private String[] infoMenuItems = {"\u60c5\u62a5", "\u8c03\u67e5", "\u6301\u6709\u7269", "\u72b6\u6001", "\u7cfb\u7edf",
            "\u8fd4\u56de"};
    private String[] speedLabels = {"\u6162", "\u4e2d", "\u5feb"};
    private String[] endMenuItems = {"\u7ec8\u6b62", "\u8fd4\u56de"};
    private String[] shopMenuItems = {"\u4e70\u6b66\u5668", "\u4e70\u94e0\u7532", "\u4e70\u76fe\u724c", "\u4e70\u9053\u5177",
            "\u5356\u6301\u6709\u7269", "\u51fa\u4ea4\u6613\u6240"};
    private String[] saveMenuItems = {"\u4fdd\u5b58", "\u7ec8\u6b62", "\u8fd4\u56de"};

    Image backImage;

    int cursor;

    int blinkTick;

    int animTick = 0;
    int[] levelGrid;

    int[][] buttonRects = {
            {0, 44}, {28, 60}, {49, 72}, {147, 44}, {127, 60}, {113, 72}
    };
    int dialogState = 0;
    String[] dialogLines = null;
    int lastScene = 0;
    Command backCommand;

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
            int realLen = 0;

            for (realLen = 0; realLen < 10; ++realLen)
            {
                if (nameBuffer[realLen] == 0)
                {
                    break;
                }
            }

            // The name ends at the first zero byte. If all 10 bytes are non-zero, the whole
            // 10-byte buffer is used.
            byte result[] = new byte[realLen];
            System.arraycopy(nameBuffer, 0, result, 0, result.length);

            nameBuffer = null;
            playerName = new String(result);
            result = null;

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
                extraStats[i] = dataInputStream.readInt();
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
            int i = 1;
            // The leading 1 marks the record as holding options. loadOptions ignores the record
            // when this int is 0.
            dataOutputStream.writeInt(i);
            dataOutputStream.write(counts);

            byte[] bts = new byte[arrayOutputStream.toByteArray().length];
            bts = arrayOutputStream.toByteArray();
            // Record 1 is overwritten only when exactly one record exists. Otherwise a new record
            // is appended.
            if (recordStore.getNumRecords() == 1) {
                recordStore.setRecord(1, bts, 0, bts.length);
            } else {
                recordStore.addRecord(bts, 0, bts.length);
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
            } catch (Exception j) {
            }
        }
    }

    // 读取游戏选项
    private void loadOptions() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("DeepDungeon_Option", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return;
            }

            ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(arrayInputStream);
            // A leading 0 leaves counts as it was.
            if (dataInputStream.readInt() == 0) {
                recordStore.closeRecordStore();

                recordStore = null;
                arrayInputStream = null;
                dataInputStream = null;
                return;
            }
            dataInputStream.read(counts);

            recordStore.closeRecordStore();

            recordStore = null;
            arrayInputStream = null;
            dataInputStream = null;
        } catch (Exception e) {
            System.out.println(e);
            System.out.println("load option");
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
            extraStats[i] = 0;
        }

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
        int i = stats[8] % 32;
        int j = stats[8] / 32;

        for (int a = 0; a < 7; a++) {
            // Rows outside 0–31 are skipped, so near an edge the marked area shrinks instead of
            // wrapping.
            if (j - 3 + a < 0 || j - 3 + a > 31) {
                continue;
            }

            for (int b = 0; b < 7; b++) {
                if (i - 3 + b < 0 || i - 3 + b > 31) {
                    continue;
                }

                // Each row uses 4 bytes, and x / 8 picks the byte while x % 8 picks the bit. For
                // example, x = 9, y = 5 sets bit 1 of byte 21.
                exploredBits[state[49]][(j - 3 + a) * 4 + (i - 3 + b) / 8] |= 1 << ((i - 3 + b) % 8);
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
        int[] volumes = {0, 33, 66, 100};

        // counts[1] controls music, counts[2] vibration and counts[3] the backlight, matching the
        // option comment on the field.
        if (counts[1] == 1) {
            musicEnabled = true;
            playMusic(lastScene);
        } else {
            musicEnabled = false;
            releaseMusic();
        }

        if (counts[3] == 1) {
            deviceControl.setLights(0, 1);
        } else {
            deviceControl.setLights(0, 0);
        }

        // Turning vibration on starts nothing here. Only turning it off acts immediately.
        if (counts[2] == 0) {
            deviceControl.stopVibra();
        }

    }

    private void onLongKey(int keyCode) {
    }

    private void updateIdle() {
    }

    private void handleKeyAction(int i) {
    }

    private void onTick() {
    }

    private void paintScene(Graphics graphics) {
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
            drawText(graphics, texts[138], 68, 78, 16777215, 8, 0);
            return;
        }

        if (state[52] == 19) {
            graphics.setColor(0);
            graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
            drawPanelFrame(graphics, 66, 73, 51, 22);
            drawText(graphics, texts[139], 68, 78, 16777215, 8, 0);
            return;
        }

        if (state[52] == 21 || state[52] == 22) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawText(graphics, "载入中... ", screenWidth - 48, screenHeight - 24,
                    0xffffff, 8, 1);
            return;
        }

        drawScreen();

        drawFrameImage(graphics, 0, 143);
        drawStatusBar();

        drawMode = 0;

        // The log line is left out of these full-panel scenes.
        if (state[52] != 12 && state[52] != 11 && state[52] != 9
                && state[52] != 13) {
            drawMessages(graphics, 0, -12);
        }

        if (state[52] == 3 || state[52] == 4) {
            drawGrid();
        } else if (state[52] == 6) {
            drawSelectMenu(10, 25, 80, 60, recoverMenuItems, state[42]);
        } else if (state[52] == 8) {
            drawOptionMenu(graphics, 10, 20, 100, 92, shopMenuItems, state[43]);
        } else if (state[52] == 9) {
            drawUnitInfo(graphics, 107, 116);
            drawMenu(graphics, 10, 25);
        } else if (state[52] == 11) {
            drawStats(graphics, 10, 8);
        } else if (state[52] == 12) {
            drawUnitInfo(graphics, 106, 106);
            drawPanelFrame(graphics, 10, 25, 100, 104);
            int itemRow = 0;
            // Up to 9 rows are shown starting from the scroll top state[16]. The row at cursor
            // state[14] is drawn in red.
            for (int i = 0; i < 9; ++i) {
                int color;

                if (i == state[14] - state[16]) {
                    color = 0xff0000;
                } else {
                    color = 0xffffff;
                }

                // In cursorSlots, -1 ends the list early and -2 is a fixed entry using texts[8]
                // with no value.
                if (cursorSlots[state[16] + i] == -1) {
                    break;
                } else if (cursorSlots[state[16] + i] == -2) {
                    drawText(graphics, texts[8], 25, 30 + 14 * i, color, 8, 0);
                } else {
                    // An entry whose second itemData value exceeds stats[1] gets a different
                    // colour.
                    if (itemData[cursorSlots[state[16] + i]][1] > stats[1]) {
                        color = 0x4340f5;
                    }

                    drawText(graphics, itemNames[cursorSlots[state[16] + i]], 25, 30 + 14 * i, color, 8, 0);
                    drawText(
                            graphics,
                            Integer.toString(itemData[cursorSlots[state[16] + i]][1]) +
                                    texts[3], 100, 32 + 14 * i, color, 8, 1);
                }
            }

            // The pointer sprite follows the cursor row using the same 14-pixel spacing as the
            // text.
            drawClippedRotated(spriteSheet, 17, 33 + 14 * (state[14] - state[16]), 43, 27, 4, 7);

            if (cursorSlots[state[14]] != -2) {
                drawLog(graphics, 10, 144);
            }
        } else if (state[52] == 13) {
            drawMenu(graphics, 10, 25);
        } else if (state[52] == 15) {
        } else if (state[52] == 16) {
            drawOptionMenu(graphics, 10, 25, 64, 36, okBackItems, state[24]);
        } else if (state[52] == 20) {
            drawOptionMenu(graphics, 10, 25, 64, 36, endMenuItems, state[40]);
        }

        // The background call comes last, so it paints over everything drawn before it in this
        // scene.
        if (state[52] == 1) {
            drawBackground(graphics, 1, state[54]);

        } else if (state[52] == 2) {
            drawBackground(graphics, 0, state[54]);
        }
    }

    private void paintMain(Graphics graphics) {
        // state[22] and state[23] give the origin that every map-view element is offset by.
        int scrOriX = state[22];
        int scrOriY = state[23];

        if (state[48] == 21 || state[48] == 22) {
            graphics.setColor(0);
            graphics.fillRect(0 + offsetX, 0 + offsetY, screenWidth, screenHeight);
            drawText(graphics, "载入中...", screenWidth - 48, screenHeight - 24, 0xffffff, 8, 1);
            return;
        }

        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawMode = 0;

        // 底栏
        drawFrameImage(graphics, 0, 143);

        // log
        if (state[48] != 13 && state[48] != 12 && state[50] != 7) {
            drawMessages(graphics, scrOriX, scrOriY - 10);
        }

        // 地图
        if (state[48] != 9) {
            drawMode = 0;
            // The tile x and y are taken from the packed position before drawMapView reads them.
            state[38] = stats[8] % 32;
            state[39] = stats[8] / 32;

            drawMapView(graphics, scrOriX, scrOriY);

            drawMap(graphics, scrOriX + 80, scrOriY - 40);
        }

        drawMode = 0;

        if (state[48] == 8) {
            drawHero(graphics, scrOriX, scrOriY);
        } else if (state[48] == 9) {
            drawMapBig(graphics, scrOriX, scrOriY);
        } else if (state[48] == 10) {
            paintEquipment(graphics, scrOriX, scrOriY);
        } else if (state[48] == 50) {
            drawPanelFrame(graphics, scrOriX + 10, scrOriY + 25, 155, 104);
            if (dialogLines != null) {
                drawVisibleLines();
            }
        } else if (state[48] == 11) {
            drawOptionMenu(graphics, scrOriX + 10, scrOriY + 25, 76, 92, infoMenuItems, state[36]);
        } else if (state[48] == 50) {
            drawPanelFrame(graphics, scrOriX + 10, scrOriY + 25, 155, 104);
            if (dialogLines != null) {
                drawVisibleLines();
            }
        } else if (state[48] == 12) {
            drawUnitInfo(graphics, scrOriX + 107, scrOriY + 116);
            drawMenu(graphics, scrOriX + 10, scrOriY + 25);
        } else if (state[48] == 13) {
            graphics.drawImage(background, 55, 30, 0);

            drawStats(graphics, scrOriX + 10, scrOriY + 8);
        } else if (state[48] == 15) {
            drawOptionMenu(graphics, scrOriX + 10, scrOriY + 25, 70, 50, saveMenuItems, state[34]);
        } else if (state[48] == 16) {
            drawOptionMenu(graphics, 10, 25, 64, 36, okBackItems, state[24]);
        } else if (state[48] == 17) {
            drawOptionMenu(graphics, 10, 25, 64, 36, okBackItems, state[24]);
        } else if (state[48] == 18 || state[48] == 19) {
            drawPanelFrame(graphics, 66, 73, 51, 22);
            drawText(graphics, texts[138], 68, 78, 0xffffff, 8, 0);
        } else if (state[48] == 20) {
            drawPanelFrame(graphics, 66, 73, 51, 22);
            drawText(graphics, texts[139], 68, 78, 0xffffff, 8, 0);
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

    private void paintEquipment(Graphics graphics, int scrOriX, int scrOriY) {
        if (state[32] == 7 || state[32] == 15) {
            // This scales from a 220x224 layout to the real screen. With scrOriX 0 and screenWidth
            // 176, 86 * 176 / 220 = 68, so the frame sits at x 72.
            drawPanelFrame(graphics, screenWidth * (scrOriX + 86) / 220 + 4,
                    screenHeight * (scrOriY + 47) / 224 + 4, 42, 42);

            drawImageRegion(graphics, images[9], screenWidth * (scrOriX + 86 + 4) / 220, screenHeight * (scrOriY + 47 + 4) / 224, 40, 40,
                    4 * 40, 40, 40, 40);
        } else if (state[32] == 8 || state[32] == 17 || state[32] == 18) {
            int idxEquip = -1;

            // Only these nine state[26] values have an icon. Any other value draws nothing.
            if (state[26] == 29) {
                idxEquip = 0;
            } else if (state[26] == 31) {
                idxEquip = 1;
            } else if (state[26] == 30) {
                idxEquip = 2;
            } else if (state[26] == 34) {
                idxEquip = 3;
            } else if (state[26] == 33) {
                idxEquip = 4;
            } else if (state[26] == 32) {
                idxEquip = 5;
            } else if (state[26] == 7) {
                idxEquip = 6;
            } else if (state[26] == 22) {
                idxEquip = 7;
            } else if (state[26] == 23) {
                idxEquip = 8;
            }

            if (idxEquip != -1) {
                drawPanelFrame(graphics, screenWidth * (scrOriX + 86) / 220 + 4,
                        screenHeight * (scrOriY + 47) / 224 + 4, 42, 42);
                // Icons are 40x40 cells, 5 per row. For example, index 7 reads from column 2, row
                // 1, which is source (80, 40).
                drawImageRegion(graphics, images[9], screenWidth * (scrOriX + 86 + 4) / 220, screenHeight * (scrOriY + 47 + 4) / 224, 40,
                        40, 40 * (idxEquip % 5), 40 * (idxEquip / 5), 40, 40);
            }
        } else if (state[32] == 14 || state[32] == 16) {
            if (state[30] != -1) {
                Image img;
                if (state[30] == 0) {
                    img = charImages[19 - altRowOffsets[state[49]]];
                } else if (state[30] == 1) {
                    img = charImages[13 - altRowOffsets[state[49]]];
                } else {
                    img = charImages[37 - altRowOffsets[state[49]]];
                }

                drawImageRegion(graphics, img, scrOriX + (176 - img.getWidth()) / 20, screenHeight * (scrOriY + 142 - 3
                        - img.getHeight()) / 224, img.getWidth(), img.getHeight(), 0, 0, img.getWidth(), img.getHeight());
            }
        } else if (state[32] == 11) {
            Image img = images[8];

            // images[8] is a strip of 4 equal frames side by side, and state[31] (0–3) picks one.
            // For a 160-pixel-wide strip, frame 2 starts at x 80.
            drawImageRegion(graphics, img, screenWidth * (scrOriX + (220 - img
                    .getWidth() / 4) / 2)
                    / 220, screenHeight * (scrOriY + 142 - 3 - img.getHeight())
                    / 224, img.getWidth() / 4, img.getHeight(), img.getWidth()
                    * state[31] / 4, 0, img.getWidth() / 4, img.getHeight());
        }

        // The confirm menu or unit panel is drawn after the picture so that it appears on top.
        switch (state[51]) {
            case 11:
                drawOptionMenu(graphics, 10 + scrOriX, 25 + scrOriY, 54, 36,
                        okBackItems, state[24]);
                break;
            case 12:
                drawUnitInfo(graphics, 107 + scrOriX, 116 + scrOriY);
                drawMenu(graphics, 10 + scrOriX, 25 + scrOriY);
                break;
        }
    }

}
