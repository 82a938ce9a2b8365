import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout numbers are in a 220 by 224 design space. Most calls scale x by screenWidth / 220 and y
 * by screenHeight / 224, though some offsets are left unscaled.
 */
final class GameCanvas extends FullCanvas implements Runnable, CommandListener // Canvas类（可创建自定义画面）
{

	public static final int KEY_SOFT_LEFT = -6;
	public static final int STATE_NONE = 0;
	public static int mapOffsetX = 0;
	public static int mapOffsetY = 0;
	public static int screenWidth;
	public static int screenHeight;
	private int[] flags = new int[75];
	private String pendingLabel;
	private int[] slotValues = new int[14];
	private static Image[] monsterImages = new Image[15];
	Image bgImage = null;
	private static Image[] itemImages = new Image[7];
	private static Image[] iconImages = new Image[4];
	private String[] choiceNames = new String[15];
	private static Image titleImage = null;
	private static Image[][] charSprites = new Image[8][];
	private byte[] readBuffer = new byte[1024];
	private static int drawMode;
	private StringBuffer[] wordBuilders = new StringBuffer[5];
	private int[] itemCounts = new int[16];
	private String[] itemNames = new String[35];
	private int[][] itemStats = new int[35][4];
	private int[] skillCosts = new int[30];
	private int[] skillLevels = new int[30];
	private int[] skillIds = new int[31];
	private String[] eventTexts = new String[146];
	private int[] hpBase = { 30, 20, 10, 1, 40, 50, 60, 70 };
	private int[] atkBase = { 20, 14, 7, 0, 26, 32, 38, 44 };
	static boolean running = true;
	int[] buttonStates = new int[7];
	int turnCount = 0;

	// 根据 flags[50] 的状态绘制当前图像及附加效果
	private void drawHero(Graphics g, int px, int py) {
		// 各帧的目标坐标（x, y）
		int[][] heroFrameOffsets = {
				{ 46, 37 }, { 44, 25 }, { 60, 107 }, { 56, 79 }, { 54, 80 },
				{ 54, 69 }, { 81, 81 }, { 74, 81 }, { 64, 86 }, { 62, 64 },
				{ 64, 7 }, { 68, 113 }
		};

		// 各帧在源图像中的区域（x, y, width, height）
		int[][] heroFrameRegions = {
				{ 58, 0, 86, 48 }, { 0, 0, 58, 109 }, { 58, 48, 49, 36 },
				{ 50, 30, 18, 18 }, { 49, 0, 25, 30 }, { 0, 0, 49, 42 },
				{ 70, 0, 12, 12 }, { 44, 2, 26, 24 }, { 0, 0, 43, 47 },
				{ 0, 0, 55, 23 }, { 0, 25, 54, 62 }, { 5, 87, 45, 29 }
		};

		// drawMode is static and shared with the map routines, so it is cleared before any image
		// is drawn here.
		drawMode = 0; // 重置绘制模式
		// 选择当前图像
		Image itemImage = itemImages[flags[0x1b] - atkBase[flags[0x31]]];
		// 选择当前图像对应的状态值
		int itemState = buttonStates[flags[0x1b] - atkBase[flags[0x31]]];

		int hpOffsetY = 2; // 垂直偏移量

		// 根据 flags[50] 的状态切换绘制方式
		if (flags[50] == 0) {
			// 状态0：奇数帧时绘制白色矩形（闪烁）
			if (flags[4] % 2 >= 1) {
				g.setColor(0xffffff);
				// The position is scaled to the screen, but the 220 by 142 size is not.
				g.fillRect((int) (px * screenWidth / 220), (int) (py * screenHeight / 224), 220, 142);
			}
		} else if (flags[50] == 1) {
			// 状态1：从底部逐步展开图像
			int animStep = flags[4] > 4 ? 4 : flags[4];
			// 动画步长，最大为4
			drawImageRegion(g, itemImage, px + (176 - itemImage.getWidth()) / 2,
					screenHeight * (py + 142 - hpOffsetY - itemImage.getHeight() * animStep / 4) / 224,
					itemImage.getWidth(), itemImage.getHeight() * animStep / 4, 0, 0,
					itemImage.getWidth(), itemImage.getHeight() * animStep / 4);
		} else if (flags[50] == 7) {
			// 状态7：绘制图像及菜单
			drawImageRegion(g, itemImage, px + (176 - itemImage.getWidth()) / 2,
					screenHeight * (py + 142 - hpOffsetY - itemImage.getHeight()) / 224,
					itemImage.getWidth(), itemImage.getHeight(), 0, 0, itemImage.getWidth(), itemImage.getHeight());
			drawMenu(g, 10, 25); // 绘制菜单
		} else if (flags[50] == 9) {
			// 状态9：绘制图像及斩击动画
			drawImageRegion(g, itemImage, px + (176 - itemImage.getWidth()) / 2,
					screenHeight * (py + 142 - hpOffsetY - itemImage.getHeight()) / 224,
					itemImage.getWidth(), itemImage.getHeight(), 0, 0,
					itemImage.getWidth(), itemImage.getHeight());
			int slashIndex = flags[4] / 2;
			// Each slash frame is 47 pixels wide in monsterImages[11]. flags[4] of 5 gives frame 2
			// at source x 94, and from flags[4] 6 onward the last frame holds.
			slashIndex = slashIndex > 3 ? 3 : slashIndex;
			// 绘制斩击动画帧（最多4帧）
			drawImageRegion(g, monsterImages[11],
					(int) (87 + px) * screenWidth / 220,
					(int) (60 + py) * screenHeight / 224, 47, 49, 47 * slashIndex, 0, 47, 49);
		} else if (flags[50] == 13) {
			// 状态13：图像闪烁效果
			if (flags[4] % 4 <= 1) {
				// 每4帧中只在前2帧绘制
				drawImageRegion(g, itemImage, px + (176 - itemImage.getWidth()) / 2,
						screenHeight * (py + 142 - hpOffsetY - itemImage.getHeight()) / 224,
						itemImage.getWidth(), itemImage.getHeight(), 0, 0,
						itemImage.getWidth(), itemImage.getHeight());
			}
		} else if (flags[50] == 23) {
			// 状态23：图像加叠加的动画帧
			int frame = flags[4] % 6;
			// itemState must be non-negative, or the remainder goes negative and indexes
			// iconImages out of range. With frame 0 to 5, bodyPart = 3 * partIndex + frame / 2
			// spans 0 to 11, one per row of the two frame tables. For example, itemState 6 with
			// frame 5 gives partIndex 2 and bodyPart 8.
			int partIndex = itemState % 4;
			// 动画帧索引映射
			int bodyPart = 3 * partIndex + frame / 2;
			// 绘制主图像
			drawImageRegion(g, itemImage, px + (176 - itemImage.getWidth()) / 2,
					screenHeight * (py + 142 - hpOffsetY - itemImage.getHeight()) / 224,
					itemImage.getWidth(), itemImage.getHeight(), 0, 0,
					itemImage.getWidth(), itemImage.getHeight());
			// 绘制当前动画帧
			drawImageRegion(g, iconImages[partIndex],
					heroFrameOffsets[bodyPart][0] - 5, heroFrameOffsets[bodyPart][1],
					itemImage.getWidth(), itemImage.getHeight(),
					heroFrameRegions[bodyPart][0], heroFrameRegions[bodyPart][1],
					heroFrameRegions[bodyPart][2], heroFrameRegions[bodyPart][3]);
		} else if (flags[50] < 30) {
			// 其他状态（<30）：直接绘制图像
			drawImageRegion(g, itemImage, px + (176 - itemImage.getWidth()) / 2,
					screenHeight * (py + 142 - hpOffsetY - itemImage.getHeight()) / 224,
					itemImage.getWidth(), itemImage.getHeight(), 0, 0,
					itemImage.getWidth(), itemImage.getHeight());
		}

		// This chain runs after the first one, not instead of it. States 3 and 12 have already
		// drawn the hero image through the "< 30" branch, so their effects land on top of it.
		// State 42 is 30 or more, so it shows the panel with no hero image.
		if (flags[50] == 3) {
			processEventState();
		} else if (flags[50] == 12) {
			// 状态12：两种方向交替的动画
			int challengeAnimStep = flags[4] % 4;
			if (challengeAnimStep >= 0 && challengeAnimStep < 2) {
				// 前两帧：竖向绘制
				challengeAnimStep += 2;
				// The drawn height is half the source height: step 2 draws 29 pixels from a
				// 58-pixel source span.
				drawImageRegion(g, monsterImages[10], (99 + px) * screenWidth / 220 - 10, (52 + py) * screenHeight / 224,
						23, 58 * challengeAnimStep / 4, 0, 0, 23, 58 * challengeAnimStep / 2);
			} else {
				// 后两帧：横向绘制
				int glitterStep = challengeAnimStep % 2;
				glitterStep += 2;
				// The horizontal frame is read from source x 23, just right of the 23-pixel-wide
				// vertical strip.
				drawImageRegion(g, monsterImages[10], (81 + px) * screenWidth / 220 - 10, (70 + py) * screenHeight / 224,
						58 * glitterStep / 4, 23, 23, 0, 58 * glitterStep / 2, 23);
			}
		} else if (flags[50] == 42) {
			// 状态42：信息面板显示
			drawPanelFrame(g, (int) ((px + 72) * screenWidth / 220), (int) ((py + 21) * screenHeight / 224), 76, 22);
			// The second panel starts directly below the first, which is 22 pixels tall.
			drawPanelFrame(g, (int) ((px + 72) * screenWidth / 220),
					(int) ((py + 21 + 22) * screenHeight / 224), 76, 78);

			// 绘制标题文字
			drawText(g, eventTexts[137], (int) (((px + 72) + 10 + 1) * screenWidth / 220),
					(int) ((py + 21 + 4 + 1) * screenHeight / 224), 0xffffff, 8, 0);

			drawText(g, Integer.toString(flags[6]), (int) (px + 10 + 72 + 5 + 66 - 26), py + 8 + 21 + 22 + 5 + 56 - 13,
					0xffffff, 8, 1);

			// 有加成的数值以青色显示
			int defenseEffect, attackEffect, specialEffect;
			if (flags[7] > 0) {
				defenseEffect = 0xffff;
			} else {
				defenseEffect = 0xffffff;
			}

			drawText(g, eventTexts[16], (int) (px + 10 + 72 + 5 + 18 - 26), (int) (py + 8 + 21 + 22 + 5 - 13), 0xffffff,
					8, 0);
			drawText(g, Integer.toString(getDefense() + flags[7]), (int) (px + 10 + 72 + 5 + 66 - 26),
					(int) (py + 8 + 21 + 22 + 5 - 13), defenseEffect, 8, 1);

			if (flags[8] > 0) {
				attackEffect = 0xffff;
			} else {
				attackEffect = 0xffffff;
			}

			drawText(g, eventTexts[17], (int) (px + 10 + 72 + 5 + 18 - 26),
					(int) (py + 8 + 21 + 22 + 5 + 14 - 13), 0xffffff, 8, 0);
			drawText(g, Integer.toString(getAttack() + flags[8]), (int) (px + 10 + 72 + 5 + 66 - 26),
					(int) (py + 8 + 21 + 22 + 5 + 14 - 13), attackEffect, 8, 1);

			if (flags[9] > 0) {
				specialEffect = 0xffff;
			} else {
				specialEffect = 0xffffff;
			}
			drawText(g, eventTexts[18], (int) (px + 10 + 72 + 5 + 18 - 26),
					(int) (py + 8 + 21 + 22 + 5 + 28 - 13), 0xffffff, 8, 0);
			// Unlike the other rows, this bonus is passed into getModifiedStat rather than added
			// to its result. drawStats passes 0 to get the plain value.
			drawText(g, Integer.toString(getModifiedStat(flags[9])), (int) (px + 10 + 72 + 5 + 66 - 26),
					(int) (py + 8 + 21 + 22 + 5 + 28 - 13), specialEffect, 8, 1);

			if (flags[10] > 0) {
				specialEffect = 0xffff;
			} else {
				specialEffect = 0xffffff;
			}
			drawText(g, eventTexts[19], (int) (px + 10 + 72 + 5 + 18 - 26),
					(int) (py + 8 + 21 + 22 + 5 + 42 - 13), 0xffffff, 8, 0);
			drawText(g, Integer.toString(slotValues[7] + flags[10]), (int) (px + 10 + 72 + 5 + 66 - 26),
					(int) (py + 8 + 21 + 22 + 5 + 42 - 13), specialEffect, 8, 1);

			drawText(g, eventTexts[136], (int) (px + 10 + 72 + 5 + 18 - 26),
					(int) (py + 8 + 21 + 22 + 5 + 56 - 13), 0xffffff, 8, 0);
			// 在 flags[28] 所指的行绘制光标文字
			drawText(g, eventTexts[4], (int) (px + 10 + 72 + 5 - 26),
					(int) (py + 8 + 21 + 22 + 5 + 14 * flags[28] - 13), 0xffffff, 8, 0);
		}

	}

	private void drawLog(Graphics g, int x, int y) {
		// Every wordBuilders entry must be filled first, since the array starts out holding 5
		// nulls.
		for (int i = 0; i < 5; i++) {
			// 绘制每一行文本，行距14像素，左边距5像素，颜色为白色
			drawText(g, wordBuilders[i].toString(), (int) (x + 5), (int) (y + 5 + 14 * i), 0xFFFFFF, 8, 0);
		}
	}

	private void drawMenu(Graphics g, int px, int py) {
		// 绘制菜单框体，尺寸为100x114像素
		drawPanelFrame(g, (int) px, (int) py, 100, 114);

		int itemCount = 0;
		// 遍历菜单项，最多显示9项
		for (int i = 0; i < 9; i++) {
			int color;
			// 当前选中项显示为红色(0xFF0000)，其他项为白色(0xFFFFFF)
			if (i == flags[14] - flags[16]) {
				color = 0xFF0000;
			} else {
				color = 0xFFFFFF;
			}

			// 特殊标记值处理：-1表示结束，-2表示特殊项
			if (skillIds[flags[16] + i] == -1) {
				break; // 菜单项结束
			} else if (skillIds[flags[16] + i] == -2) {
				drawText(g, eventTexts[8], (int) (px + 5 + 18), (int) (py + 5 + 14 * i), color, 8, 0);
			} else {
				// 已放入槽位10~12的项前面绘制标记
				if (skillLevels[flags[16] + i] == slotValues[10] ||
						skillLevels[flags[16] + i] == slotValues[11] ||
						skillLevels[flags[16] + i] == slotValues[12]) {
					drawText(g, eventTexts[2], (int) (px + 5 + 12), (int) (py + 5 + 14 * i), color, 8, 0);
				}
				// 绘制名称文本，位置偏移18像素
				drawText(g, itemNames[skillIds[flags[16] + i]], (int) (px + 5 + 18), (int) (py + 5 + 14 * i), color, 8,
						0);
			}
		}

		// 绘制选中项的光标图标（titleImage）
		drawClippedRotated(titleImage,
				(int) (px + 8),
				(int) (py + 7 + (flags[14] - flags[16]) * 14),
				43, 27,
				4, 7);

		// 如果当前选中项不是 -2 标记，在下方绘制文本
		if (skillIds[flags[14]] != -2) {
			// The log sits 5 pixels below the 114-pixel-tall frame and is left out while a -2 row
			// is selected.
			drawLog(g, px, py + 119);
		}
	}

	// 用32x32图块平铺绘制背景
	private void drawBackground(Graphics g, int scaleIndex, int imageIndex) {
		// 限制索引范围在0-9之间
		imageIndex = (imageIndex < 0 ? 0 : imageIndex);
		imageIndex = (imageIndex > 9 ? 9 : imageIndex);

		// A nonzero scaleIndex reads the 10-tile strip from its right end: index 0 takes source x
		// 288, and index 9 takes x 0. The fill is 8 by 8 tiles, 256 pixels square, and is not
		// scaled.
		if (scaleIndex != 0) {
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					// 源图像X偏移量：288 - 32*imageIndex（从后向前取图）
					drawImageRegion(g, monsterImages[7], x * 32, y * 32, 32, 32, 288 - 32 * imageIndex, 0, 32, 32);
				}
			}
		} else {
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					// 源图像X偏移量：32*imageIndex（从前向后取图）
					drawImageRegion(g, monsterImages[7], x * 32, y * 32, 32, 32, 32 * imageIndex, 0, 32, 32);
				}
			}
		}
	}

	private void drawStats(Graphics g, int x, int y) {
		drawFrame();

		drawText(g, pendingLabel, (int) (x + 10 + 30), (int) (y + 5 + 15), 0xFFFFFF, 8, 2);
		drawText(g, eventTexts[12], (int) (x + 2), (int) (y + 5 + 14 + 15), 0xFFFFFF, 8, 0);
		drawText(g, Integer.toString(slotValues[5]), (int) (x + 10 + 60), (int) (y + 5 + 14 + 15), 0xFFFFFF, 8, 1);
		drawText(g, eventTexts[13], (int) (x + 2), (int) (y + 5 + 28 + 15), 0xFFFFFF, 8, 0);
		drawText(g, Integer.toString(slotValues[6]), (int) (x + 10 + 60), (int) (y + 5 + 28 + 15), 0xFFFFFF, 8, 1);
		drawText(g, eventTexts[14], (int) (x + 2), (int) (y + 5 + 42 + 15), 0xFFFFFF, 8, 0);
		drawText(g, Integer.toString(slotValues[0]), (int) (x + 10 + 60), (int) (y + 5 + 42 + 15), 0xFFFFFF, 8, 1);
		drawText(g, eventTexts[16], (int) (x + 2), (int) (y + 5 + 56 + 15), 0xFFFFFF, 8, 0);
		drawText(g, Integer.toString(getDefense()), (int) (x + 10 + 60), (int) (y + 5 + 56 + 15), 0xFFFFFF, 8, 1);
		drawText(g, eventTexts[17], (int) (x + 2), (int) (y + 5 + 70 + 15), 0xFFFFFF, 8, 0);
		drawText(g, Integer.toString(getAttack()), (int) (x + 10 + 60), (int) (y + 5 + 70 + 15), 0xFFFFFF, 8, 1);
		drawText(g, eventTexts[18], (int) (x + 2), (int) (y + 5 + 84 + 15), 0xFFFFFF, 8, 0);
		drawText(g, Integer.toString(getModifiedStat(0)), (int) (x + 10 + 60), (int) (y + 5 + 84 + 15), 0xFFFFFF, 8,
				1);
		drawText(g, eventTexts[19], (int) (x + 2), (int) (y + 5 + 98 + 15), 0xFFFFFF, 8, 0);
		drawText(g, Integer.toString(slotValues[7]), (int) (x + 10 + 60), (int) (y + 5 + 98 + 15), 0xFFFFFF, 8, 1);
		drawText(g, eventTexts[21], (int) (x + 2), (int) (y + 10 + 112 + 15), 0xFFFFFF, 8, 0);

		// -1 marks an empty slot, shown in red with eventTexts[24]. Any other value indexes
		// skillCosts, whose entry in turn indexes itemNames.
		if (slotValues[10] == -1) {
			drawText(g, eventTexts[24], (int) (x + 10 + 60), (int) (y + 10 + 112 + 15), 0xFF0000, 8, 0);
		} else {
			drawText(g, itemNames[skillCosts[slotValues[10]]], (int) (x + 10 + 60), (int) (y + 10 + 112 + 15),
					0xFFFFFF, 8, 0);
		}
		drawText(g, eventTexts[22], (int) (x + 2), (int) (y + 10 + 112 + 15 + 14), 0xFFFFFF, 8, 0);
		if (slotValues[11] == -1) {
			drawText(g, eventTexts[24], (int) (x + 10 + 60), (int) (y + 10 + 112 + 15 + 14), 0xFF0000, 8, 0);
		} else {
			drawText(g, itemNames[skillCosts[slotValues[11]]], (int) (x + 10 + 60), (int) (y + 10 + 112 + 15 + 14),
					0xFFFFFF, 8, 0);
		}
		drawText(g, eventTexts[23], (int) (x + 2), (int) (y + 10 + 112 + 15 + 28), 0xFFFFFF, 8, 0);
		if (slotValues[12] == -1) {
			drawText(g, eventTexts[24], (int) (x + 10 + 60), (int) (y + 10 + 112 + 15 + 28), 0xFF0000, 8, 0);
		} else {
			drawText(g, itemNames[skillCosts[slotValues[12]]], (int) (x + 10 + 60), (int) (y + 10 + 112 + 15 + 28),
					0xFFFFFF, 8, 0);
		}
	}

	private void drawOptionMenu(Graphics g, int x, int y, int w, int h, String[] iOption, int option) {
		// 绘制菜单框
		drawPanelFrame(g, (int) x, (int) y, w, h);
		for (int i = 0; i < iOption.length; i++) {
			int col = (i == option ? 0xFF0000 : 0xFFFFFF);
			drawText(g, iOption[i], (int) (x + 5 + 18), (int) (y + 5 + i * 14), col, 8, 0);
		}
		// This draws the same cursor image as drawMenu, lined up with the selected option's row.
		drawClippedRotated(titleImage, (int) (x + 5), (int) (y + 8 + option * 14), 43, 27, 4, 7);
	}

	private void drawMap(Graphics graphics, int mapX, int mapY) {
		System.out.println("drawMap");

		// 当前位置所在的地图块坐标
		int playerTileX = slotValues[8] % 32;
		// slotValues[8] packs the position as y * 32 + x on the 32 by 32 map; for example, 70 is x
		// 6, y 2.
		int playerTileY = slotValues[8] / 32;
		// 绘制偏移量
		int borderX = 2;
		int borderY = 6;
		// 地图块的绘制
		for (int tileY = 0; tileY < 9; tileY++) {
			for (int tileX = 0; tileX < 9; tileX++) {
				drawMode = 0;

				// 当前地图块的实际坐标（以地图块为单位）
				int currentTileX = flags[38] - 6 + tileX;
				// The 9 by 9 window spans from 6 tiles before to 2 tiles after flags[38] and
				// flags[39], so it is not centered on them.
				int currentTileY = flags[39] - 6 + tileY;

				// 计算屏幕上的绘制坐标
				int screenX = mapX + borderX + 5 * tileX + 50;
				int screenY = mapY + borderY + 5 * tileY + 50;

				// 判断该地图块是否在有效的地图范围内
				if (currentTileX < 0 || currentTileY < 0 || currentTileX >= 32 || currentTileY >= 32) {
					// 如果超出范围，绘制背景
					drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 0, 0, 5, 5);
				} else {
					// 检查该地图块是否已被探索过
					if (isExplored(currentTileX, currentTileY) == 1) {
						// 根据地图块的类型绘制不同的图案
						byte tileType = readBuffer[currentTileX + currentTileY * 32];
						// readBuffer holds the map row by row, and a 32 by 32 map fills all 1024
						// bytes.
						if (tileType == 0) {
							drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 10, 0, 5, 5);
						} else if (tileType == 1) {
							drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 5, 0, 5, 5);
						} else if (tileType == 2) {
							drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 0, 5, 5, 5);
						} else if (tileType == 3) {
							drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 5, 5, 5, 5);
						} else if (tileType == 4 || tileType == 5) {
							drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 15, 0, 5, 5);
						} else {
							// 其他类型
							drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 5, 0, 5, 5);
							if (tileType == 9) {
								// turnCount counts the type-9 tiles drawn and is shared with
								// drawMapBig. With one such tile in view, the yellow mark shows on
								// every second call. With several, they alternate within a single
								// call.
								turnCount++;
								if (turnCount % 2 == 0) {
									// 闪烁的黄色标记
									graphics.setColor(0xFFFF00);
									graphics.fillRect(screenX + 2, screenY + 2, 4, 4);
									if (turnCount == 2) {
										turnCount = 0;
									}
								}
							}
						}
					} else {
						// 未探索区域，使用灰色填充
						graphics.setColor(0x808080);
						graphics.fillRect(screenX + mapOffsetX, screenY + mapOffsetY, 5, 5);
					}
				}

				// 绘制当前位置标记
				if (currentTileX == playerTileX && currentTileY == playerTileY) {
					// The first marker cell is always drawn with drawMode 0, which is set at the
					// start of each tile. Only the second cell uses the mode chosen from
					// slotValues[9], and values outside 0 to 3 leave it at 0.
					drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 10, 5, 5, 5);
					// 根据 slotValues[9] 设置绘制模式
					if (slotValues[9] == 0) {
						drawMode = 0;
					} else if (slotValues[9] == 1) {
						drawMode = 5;
					} else if (slotValues[9] == 2) {
						drawMode = 3;
					} else if (slotValues[9] == 3) {
						drawMode = 6;
					}
					drawImageRegion(graphics, bgImage, screenX, screenY, 5, 5, 15, 5, 5, 5);
				}
			}
		}
		// drawMode is static and shared, so it is put back to 0 before returning.
		drawMode = 0;
	}

	private void drawMapBig(Graphics graphics, int mapX, int mapY) {
		System.out.println("drawMap_Big");

		// 当前位置所在的地图块坐标
		int playerTileX = slotValues[8] % 32;
		int playerTileY = slotValues[8] / 32;
		// 绘制偏移量
		int borderX = 2;
		int borderY = 6;
		// 地图块的绘制
		for (int tileY = 0; tileY < 9; tileY++) {
			for (int tileX = 0; tileX < 9; tileX++) {
				drawMode = 0;

				// 当前地图块的实际坐标（以地图块为单位）
				int currentTileX = flags[38] - 6 + tileX;
				int currentTileY = flags[39] - 6 + tileY;

				// 计算屏幕上的绘制坐标
				int screenX = mapX + borderX + 10 * tileX + 42;
				int screenY = mapY + borderY + 10 * tileY + 40;

				// 判断该地图块是否在有效的地图范围内
				if (currentTileX < 0 || currentTileY < 0 || currentTileX >= 32 || currentTileY >= 32) {
					// 如果超出范围，绘制背景
					drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 0, 0, 10, 10);
				} else {
					// 检查该地图块是否已被探索过
					if (isExplored(currentTileX, currentTileY) == 1) {
						// 根据地图块的类型绘制不同的图案
						byte tileType = readBuffer[currentTileX + currentTileY * 32];
						if (tileType == 0) {
							drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 20, 0, 10, 10);
						} else if (tileType == 1) {
							drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 10, 0, 10, 10);
						} else if (tileType == 2) {
							drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 0, 10, 10, 10);
						} else if (tileType == 3) {
							drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 10, 10, 10, 10);
						} else if (tileType == 4 || tileType == 5) {
							drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 30, 0, 10, 10);
						} else {
							// 其他类型
							drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 10, 0, 10, 10);
							if (tileType == 9) {
								turnCount++;
								if (turnCount % 2 == 0) {
									// 闪烁的黄色标记
									graphics.setColor(0xFFFF00);
									// On 10-pixel tiles the blinking mark keeps the 4-pixel size
									// used on the small map.
									graphics.fillRect(screenX + 2, screenY + 2, 4, 4);
									if (turnCount == 2) {
										turnCount = 0;
									}
								}
							}
						}
					} else {
						// 未探索区域，使用灰色填充
						graphics.setColor(0x808080);
						graphics.fillRect(screenX + mapOffsetX, screenY + mapOffsetY, 10, 10);
					}
				}

				// 绘制当前位置标记
				if (currentTileX == playerTileX && currentTileY == playerTileY) {
					drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 20, 10, 10, 10);
					// 根据 slotValues[9] 设置绘制模式
					if (slotValues[9] == 0) {
						drawMode = 0;
					} else if (slotValues[9] == 1) {
						drawMode = 5;
					} else if (slotValues[9] == 2) {
						drawMode = 3;
					} else if (slotValues[9] == 3) {
						drawMode = 6;
					}
					drawImageRegion(graphics, monsterImages[6], screenX, screenY, 10, 10, 30, 10, 10, 10);
				}
			}
		}
		drawMode = 0;
		drawText(graphics, eventTexts[25], (int) (screenWidth / 2), (int) (mapY + borderY + 10), 0xFFFFFF, 8, 2);
		drawText(graphics, eventTexts[26], (int) (mapX + 30), (int) (mapY + borderY + 22), 0xFFFFFF, 8, 0);
		drawText(graphics, eventTexts[27], (int) (mapX + 120), (int) (mapY + borderY + 22), 0xFFFFFF, 8, 0);
		// The coordinates shown are 30 - y and x - 1, taken from slotValues[8]. For example, 70
		// shows 28 and 5.
		drawText(graphics, Integer.toString(30 - slotValues[8] / 32), (int) (mapX + 58), (int) (mapY + borderY + 22),
				0xFFFFFF, 8, 1);
		drawText(graphics, Integer.toString(-1 + slotValues[8] % 32), (int) (mapX + 148), (int) (mapY + borderY + 22),
				0xFFFFFF, 8, 1);
	}

	private void drawUnitInfo(Graphics g, int x, int y) {
		int itemIndex = skillIds[flags[14]];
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
			drawPanelFrame(g, (int) (x + 0), (int) (y + 0), 72, 22);
			drawText(g, eventTexts[28], (int) (x + 5), (int) (y + 5), 0xFF0000, 8, 0);
			current = getDefense();
			// Type 0 compares the current getDefense() value with slotValues[2] plus this item's
			// stat.
			preview = slotValues[2] + itemStats[itemIndex][3];
			drawText(g, Integer.toString(current), (int) (x + 5 + 26), (int) (y + 5), 0xFFFFFF, 8, 1);
			drawText(g, Integer.toString(preview), (int) (x + 5 + 21 + 36), (int) (y + 5), 0xFFFFFF, 8, 1);
		} else if (itemType == 1) {
			drawPanelFrame(g, (int) (x + 0), (int) (y + 0), 72, 22);
			drawText(g, eventTexts[29], (int) (x + 5), (int) (y + 5), 0xFF0000, 8, 0);
			// Type 1 previews swapping the item in slot 11 while keeping slot 12's bonus. For
			// example, with slotValues[3] at 10, a slot-12 stat of 4, a slot-11 stat of 6 and a
			// candidate stat of 9, base is 14, current is 20 and preview is 23.
			if (slotValues[12] != -1) {
				base = slotValues[3] + itemStats[skillCosts[slotValues[12]]][3];
			} else {
				base = slotValues[3];
			}
			if (slotValues[11] != -1) {
				current = base + itemStats[skillCosts[slotValues[11]]][3];
			} else {
				current = base;
			}
			preview = base + itemStats[itemIndex][3];
			drawText(g, Integer.toString(current), (int) (x + 5 + 26), (int) (y + 5), 0xFFFFFF, 8, 1);
			drawText(g, Integer.toString(preview), (int) (x + 5 + 21 + 36), (int) (y + 5), 0xFFFFFF, 8, 1);
		} else if (itemType == 2) {
			drawPanelFrame(g, (int) (x + 0), (int) (y + 0), 72, 22);
			drawText(g, eventTexts[29], (int) (x + 5), (int) (y + 5), 0xFF0000, 8, 0);
			// This mirrors type 1: slot 11's bonus is kept and slot 12's is the one replaced.
			if (slotValues[11] != -1) {
				base = slotValues[3] + itemStats[skillCosts[slotValues[11]]][3];
			} else {
				base = slotValues[3];
			}
			if (slotValues[12] != -1) {
				current = base + itemStats[skillCosts[slotValues[12]]][3];
			} else {
				current = base;
			}
			preview = base + itemStats[itemIndex][3];
			drawText(g, Integer.toString(current), (int) (x + 5 + 26), (int) (y + 5), 0xFFFFFF, 8, 1);
			drawText(g, Integer.toString(preview), (int) (x + 5 + 21 + 36), (int) (y + 5), 0xFFFFFF, 8, 1);
		}
	}
}
