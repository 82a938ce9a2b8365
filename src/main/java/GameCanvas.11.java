import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas: status bar, 3D maze view, message lines, text and image loading; layout
 * coordinates are based on a 220x224 screen.
 */
final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    public static final int STATE_NONE = 0;

    // 描画位置のオフセット
    public static int offsetX;
    public static int offsetY;

    // 画面サイズ (220x224基準で拡縮)
    public static int screenWidth;
    public static int screenHeight;

    public Graphics graphics = null;

    private int[] state = new int[75];
    /**
     * Indices used here: 0 experience, 5 level (1-based), 6 current HP, 8 player cell in the 32x32
     * maze, 9 facing 0..3 (N, E, S, W); 1 is printed as a number on the status bar.
     */
    private int[] stats = new int[14];

    private static Image[] images = new Image[15];
    private static Image[] tileImages = new Image[31]; // 迷宮タイル画像
    private static Image spriteSheet = null; // スプライトシート
    private byte[] buffer2 = new byte[1024];

    // 描画変換モード (0..3)
    private static int drawMode;

    private Random random = new Random(System.currentTimeMillis());

    private StringBuffer[] lines = new StringBuffer[4];

    private String[] texts = new String[146];

    // 向きごとのマップオフセット {前方, 横}
    private int[][] DIRECTION_OFFSETS = {
        {-32, -1},   // 北
        {  1,-32},  // 東
        { 32,  1},  // 南
        { -1, 32}   // 西
    };

    // 経験値テーブル
    private int[] expTable = {
        20, 50, 100, 170, 270, 410, 600, 850, 1200, 1850,
        2500, 3500, 4500, 5700, 7200, 8800, 11000, 12500, 14500, 65535, 65536
    };

    private int[] hpTable = {
        20, 30, 50, 70, 90, 120, 150, 180, 220, 260,
        300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535
    };

    private String[] floorNames = {
        "地上4F", "地上3F", "地上2F", "地上1F", "地下1F", "地下2F", "地下3F", "地下4F"
    };

    boolean singleDigit = false;

    // 迷路データ
    int[] levelGrid;

    // コマンド
    Command backCommand;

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

		int statData[] =null;
        // Draws through the graphics field, which must be set before this is called.
        drawClippedRotated(spriteSheet, 8, 5, 0, 0, 10, 9);
        graphics.setColor(255,68,85);
        // HP bar: up to 56 px from x=23, scaled by the level's hpTable entry. Example: HP 45 at
        // level 3 (50) gives 45*56/50 = 50, ending at x=73. A level of 0 would index -1.
        graphics.drawLine(23,8,stats[6]*56/hpTable[stats[5]-1]+23,8);
        graphics.drawLine(23,10,stats[6]*56/hpTable[stats[5]-1]+23,10);
        graphics.setColor(16777215);
        graphics.drawLine(23,9,stats[6]*56/hpTable[stats[5]-1]+23,9);

        drawClippedRotated(spriteSheet, 22, 7, 14, 5, 60, 5);

        graphics.setColor(40,237,33);
        // Experience bar, same scale against expTable. Example: 25 at level 2 (50) gives 28 px,
        // ending at x=136.
        graphics.drawLine(108,8,stats[0]*56/expTable[stats[5]-1]+108,8);
        graphics.drawLine(108,10,stats[0]*56/expTable[stats[5]-1]+108,10);
        graphics.setColor(16777215);
        graphics.drawLine(108,9,stats[0]*56/expTable[stats[5]-1]+108,9);

        drawClippedRotated(spriteSheet, 107, 7, 14, 5, 60, 5);

		int lvl = stats[5]/10;
        int lvl2 = stats[5]%10;

		// Counts decimal digits of the level: starts at 1 and adds one per further division by 10.
		i = 1;
		while(lvl>0){
            i++;
          lvl=lvl/10;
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
        statData = new int[i];
        int digit = 0;
		if(singleDigit){
          statData[1]=0;
    }
        lvl = stats[5]/10;
        lvl2 = stats[5]%10;
        statData[digit] = lvl2;
        while(lvl>0){
		digit++;
        lvl2 = lvl%10;
        lvl=lvl/10;
		statData[digit] = lvl2;
        }
        i = 0;
        while(i < statData.length){
          // Index 0 is drawn at x=97 and each higher digit 9 px further left; the sprite x is
          // digit*8.
          drawClippedRotated(spriteSheet, 97-i*9, 6, statData[i]*8, 10, 7, 7);
          i++;
        }

        if(state[47] == 9){//大本営
        drawText(graphics,"大本営", 14, 193, 16777215, 8, 0);
        }else if(state[47] == 10){//迷宮
          // floorNames has 8 entries, so state[49] must stay 0..7.
          drawText(graphics,floorNames[state[49]], 25, 193, 16777215, 8, 0);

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
        drawText(graphics,Integer.toString(stats[1]), 140, 193, 16777215, 8, 0);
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
        int[][] floorDst = {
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
        int[][] floorSrc = {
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
        int[][] stairDst = {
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
        int[][] stairSrc = {
            {33,0,6,32}, {33,0,6,32}, {33,0,6,32}, {33,0,6,32}, {0,0,0,0},
            {19,0,14,57}, {19,0,14,57}, {0,0,0,0},
            {0,0,19,90}, {0,0,19,90}, {0,0,0,0},
            {0,0,0,0}, {0,0,0,0}
        };

        // 通路の位置ごとに隠れる壁/側面のビット
        int[] bitsA = {  0,  0,  0,  0,  0,  5, 10,   16, 33,  66, 144,  1,  2 };
        // Bit n refers to position n of offsets; positions 0 and 1 never hide anything, so their
        // masks are 0.
        int[] bitsB = {  0,  0,  1,  2, 12,  1,  2,   12,  1,   2, 876,  0,  0 };

        int qnx=0,qny=0;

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
        int qr=0;
        int qr2=0;
        // First pass: each passable cell (0, 4 or 5) ORs in the walls (qr) and side faces (qr2) it
        // hides. Example: open cell straight ahead (i=10) adds 144, bits 4 and 7, hiding the front
        // walls at depths 3 and 2; bitsB 876 sets bits 2, 3, 5, 6, 8, 9.
        for (int i = 2; i < 13; i++) {
            // 迷路範囲外チェック (32x32マトリクス, 0-1023)
            qnx=0;
            // A positive lateral offset is to the viewer's left. Example: cell 100 facing east
            // {1,-32}, position {2,1}: 100 + 2 - 32 = 70, the cell two ahead and one to the left.
            int cell = stats[8]
                + DIRECTION_OFFSETS[stats[9]][0] * offsets[i][0]
                + DIRECTION_OFFSETS[stats[9]][1] * offsets[i][1];

            qnx = 0;
            // Cells outside 0..1023 hide nothing and, below, draw nothing, so only ceiling and
            // floor show there.
            if(cell<0 || cell>=1024){
                continue;
            }else if(buffer2[cell]==0||buffer2[cell]==4||buffer2[cell]==5){
                qnx = 1;
            }else{
                qnx = 0;

            }
            if(qnx==1){
                qr |= bitsA[i];
                qr2 |= bitsB[i];
            }
        }

        // 描画ループ (奥から手前へ)
        for (int i = 0; i < 13; i++) {
            // Positions run far to near, so nearer faces overdraw farther ones; offsets, the rect
            // tables and both bit masks share this index order and must change together.
            int cell = stats[8]
                + DIRECTION_OFFSETS[stats[9]][0] * offsets[i][0]
                + DIRECTION_OFFSETS[stats[9]][1] * offsets[i][1];

            if(cell>=0&&cell<1024){
                if(buffer2[cell]==9){
                }
                if(buffer2[cell]==3){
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
                else if(buffer2[cell]==2){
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
                if(buffer2[cell]==0||buffer2[cell]==4||buffer2[cell]==5){

                    drawMode = 0;
                    // 壁タイル描画
                    if(offsets[i][0]!=0&&(qr&(1 << i))==0){
                        // Depth 1..3 selects tileImages 4..6; the +1 on the source width covers
                        // the pixel lost to integer scaling.
                        drawImageRegion(g, tileImages[offsets[i][0] + 3], screenWidth * (mapX + wallDst[i][0]) / 220, screenHeight * (mapY + wallDst[i][1]) / 224, screenWidth * wallDst[i][2] / 220, screenHeight * wallDst[i][3] / 224, screenWidth * wallSrc[i][0] / 220, screenHeight * wallSrc[i][1] / 224, screenWidth * wallSrc[i][2] / 220 +1, screenHeight * wallSrc[i][3] / 224);
                    }
                    // 側面タイル描画
                    if((qr2&(1 << i))==0){
                        if(offsets[i][1]>0){
                            if(state[37] == 0) {drawMode = 1;}
                            else {drawMode = 0;}
                        }else{
                            if(state[37] == 0) {drawMode = 3;}
                            else {drawMode = 2;}
                        }
                        // 側面タイルのインデックスオフセット (奥行きごと)
                        int floorIdxOffset = 0;
                        // Side tile index is depth + 7 + floorIdxOffset + 2/1/0 for modes 1/2/3,
                        // or depth + 7 for mode 0. Example: depth 1 in mode 1 gives 24; depth 3 in
                        // mode 1 gives 30, the last slot of tileImages.
                        if (offsets[i][0] == 0) floorIdxOffset = 12;
                        else if (offsets[i][0] == 1) floorIdxOffset = 14;
                        else if (offsets[i][0] == 2) floorIdxOffset = 16;
                        else if (offsets[i][0] == 3) floorIdxOffset = 18;
                        // The transform is baked into the chosen tile, so the draw itself uses
                        // mode 0 and the mode is restored afterwards for the door side check
                        // below.
                        int tmpM = drawMode;
                        if (tmpM == 1) {
                            drawMode = 0;
                            drawImageRegion(g, tileImages[offsets[i][0] + 7 + floorIdxOffset + 2], (mapX + floorDst[i][0]) * screenWidth / 220, (mapY + floorDst[i][1]) * screenHeight / 224, floorDst[i][2], floorDst[i][3], floorSrc[i][0] * screenWidth / 220, floorSrc[i][1] * screenHeight / 224, floorSrc[i][2] * screenWidth / 220+1, floorSrc[i][3] * screenHeight / 224);
                        } else if (tmpM == 2) {
                            drawMode = 0;
                            drawImageRegion(g, tileImages[offsets[i][0] + 7 + floorIdxOffset + 1], (mapX + floorDst[i][0]) * screenWidth / 220, (mapY + floorDst[i][1]) * screenHeight / 224, floorDst[i][2], floorDst[i][3], floorSrc[i][0] * screenWidth / 220, floorSrc[i][1] * screenHeight / 224, floorSrc[i][2] * screenWidth / 220+1, floorSrc[i][3] * screenHeight / 224);
                        } else if (tmpM == 3) {
                            drawMode = 0;
                            drawImageRegion(g, tileImages[offsets[i][0] + 7 + floorIdxOffset], (mapX + floorDst[i][0]) * screenWidth / 220, (mapY + floorDst[i][1]) * screenHeight / 224, floorDst[i][2], floorDst[i][3], floorSrc[i][0] * screenWidth / 220, floorSrc[i][1] * screenHeight / 224, floorSrc[i][2] * screenWidth / 220+1, floorSrc[i][3] * screenHeight / 224);
                        } else {
                            drawMode = 0;
                            drawImageRegion(g, tileImages[offsets[i][0] + 7], (mapX + floorDst[i][0]) * screenWidth / 220, (mapY + floorDst[i][1]) * screenHeight / 224, floorDst[i][2], floorDst[i][3], floorSrc[i][0] * screenWidth / 220, floorSrc[i][1] * screenHeight / 224, floorSrc[i][2] * screenWidth / 220+1, floorSrc[i][3] * screenHeight / 224);
                        }
                        drawMode = tmpM;
                    }

                    // 足元の位置にはドアを描かない
                    if(offsets[i][0]!=0){
                        int cond = 0;
                        // On floor index 3, cell 960 is drawn as a door with tileImages 11 and 12
                        // even when it holds 0.
                        if (state[49] == 3 && cell == 960) {
                            cond = 1;
                        }
                        // ドア描画
                        if(buffer2[cell]==4||buffer2[cell]==5||cond==1){
                            drawMode = 0;
                            if ((qr&(1 << i))==0) {
                                // Side doors at depth 2 draw one half (mirrored with mode 2 on the
                                // left); other doors draw the left half and then a mirrored copy
                                // to its right.
                                if (offsets[i][0] == 2 && offsets[i][1] != 0) {
                                    if (offsets[i][1] == 1) {
                                        drawMode = 2;
                                    }
                                    if (cond == 1) {
                                        drawImageRegion(g, tileImages[11], screenWidth * (mapX + doorDst[i][0]) / 220, screenHeight * (mapY + doorDst[i][1]) / 224, doorDst[i][2], doorDst[i][3], screenWidth * doorSrc[i][0] / 220, screenHeight * doorSrc[i][1] / 224, screenWidth * doorSrc[i][2] / 220, screenHeight * doorSrc[i][3] / 224);
                                    } else {
                                        drawImageRegion(g, tileImages[2], screenWidth * (mapX + doorDst[i][0]) / 220, screenHeight * (mapY + doorDst[i][1]) / 224, doorDst[i][2], doorDst[i][3], screenWidth * doorSrc[i][0] / 220, screenHeight * doorSrc[i][1] / 224, screenWidth * doorSrc[i][2] / 220, screenHeight * doorSrc[i][3] / 224);
                                    }
                                } else {
                                    // 左半分と反転した右半分を並べて描画
                                    if (cond == 1) {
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
                            if ((qr2&(1 << i))==0) {
                                // ドア側面
                                if(offsets[i][1]>0){
                                    drawMode = 0;
                                }else{
                                    drawMode = 2;
                                }
                                if (cond == 1) {
                                    drawImageRegion(g, tileImages[12], screenWidth * (mapX + stairDst[i][0]) / 220, screenHeight * (mapY + stairDst[i][1]) / 224, stairDst[i][2], stairDst[i][3], screenWidth * stairSrc[i][0] / 220, screenHeight * stairSrc[i][1] / 224, screenWidth * stairSrc[i][2] / 220, screenHeight * stairSrc[i][3] / 224);
                                } else {
                                    drawImageRegion(g, tileImages[3], screenWidth * (mapX + stairDst[i][0]) / 220, screenHeight * (mapY + stairDst[i][1]) / 224, stairDst[i][2], stairDst[i][3], screenWidth * stairSrc[i][0] / 220, screenHeight * stairSrc[i][1] / 224, screenWidth * stairSrc[i][2] / 220, screenHeight * stairSrc[i][3] / 224);
                                }
                            }
                        }
                    }
                }
            }
        }

    }// マップ

    // メッセージ
    private void drawMessages(Graphics g, int mapX, int mapY) {
        // Every lines entry must be non-null; lines are 16 px apart.
        for (int i = 0; i < 4; i++) {
            drawText(g, lines[i].toString(),
                (mapX + 10) + 7,
                (mapY + 156) + 7 + i * 16,
                0xFFFFFF, 8, 0);
        }
            // state[21]/2 == 0 holds only for state[21] from -1 to 1.
            if(state[20] == 1&&state[19] == 1&&state[21]/2==0){
                drawText(g, texts[5],
                    (mapX + 10) + 123,
                    (mapY + 156) + 23, 0xFFFFFF, 8, 0);
            }


    }

    // 0以上max未満の乱数 (maxが1未満なら1とみなす)
    private int randomBelow(int max) {
        int random = -1;
        // A max below 1 is treated as 1, which yields 0.
        if (max < 1) {
            max = 1;
        }
        random = this.random.nextInt();
        if (random < 0) {
            random = -random;
        }
        random = random % max;
        return random;
    }


    // テキスト描画
    private void drawText(Graphics g, String str, int x, int y, int color, int size, int align) {
        int dx = x + offsetX;
        int dy = y + offsetY;

        // A null string returns before the color or font is changed.
        if (str == null) return;

        g.setColor(color);
        // Face 0 and the size are passed straight through, so 8 is Font.SIZE_SMALL; y is the text
        // top, turned into a baseline below.
        Font f = Font.getFont(
            0,
            Font.STYLE_PLAIN,
            size);
        g.setFont(f);

        if (align == 0) {
            // 左揃え
            g.drawString(str, dx, dy + f.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 1) {
            // 右揃え
            g.drawString(str, dx - f.stringWidth(str), dy + f.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 2) {
            // 中央揃え
            g.drawString(str, dx - (f.stringWidth(str) / 2), dy + f.getBaselinePosition(), Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 3) {
            // 水平中央アンカーで描画
            g.drawString(str, dx, dy + f.getBaselinePosition(), Graphics.HCENTER | Graphics.BASELINE);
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

}
