import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

	public static final int ROW_HEIGHT = 16;

	public static final int KEY_SOFT_LEFT = -7;

	public static final int STATE_NONE = 0;

	public static final int KEY_LEFT = 2;

	public static final int COLOR_GRAY = 0x808080;

	private int state[] = new int[75];
	// 0 key state, 1 last key state
	// 14 menu selection, 15 menu length, 16 menu scroll
	// 49 level, 55 tile offset, 56 tile frame count
	// 60 length of bag, 71 no saved game

	private String playerName;

	private int stats[] = new int[14];
	// 2 defense, 3 attack, 10-12 equipped bag slots

	private static Image charImages[] = new Image[7];

	private static Image cornerImages[] = new Image[4];

	private String menuLabels[] = new String[15];

	private static Image tileImages[] = new Image[31];

	private static Image backBuffer = null;
	private byte buffer2[] = new byte[1024];
	private byte exploredBits[][] = new byte[8][128];

	private StringBuffer buffers[] = new StringBuffer[5];

	private String messages[] = new String[50];

	private int counters[] = new int[7];

	private int choices[] = new int[16];

	private int itemData[][] = new int[35][4];
	// 0 type, 3 power

	private int itemIds[] = new int[30];

	private int itemSlots[] = new int[30];

	private int cursorSlots[] = new int[31];
	// -2 ends the list

	private String rankings[][] = new String[20][5];

	private int extraStats[] = new int[14];

	private String texts[] = new String[146];

	private int expTable[] = new int[] { 20, 50, 100, 170, 270, 410, 600, 850,
			1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000, 12500,
			14500, 65535, 65536 };

	private int rowCounts[] = new int[] { 10, 8, 7, 8, 7, 10, 10, 20 };

	private int altRowOffsets[] = new int[] { 20, 14, 7, 0, 26, 32, 38, 44 };

	private int frameCounts[] = new int[] { 6, 6, 7, 6, 6, 6, 6, 3 };

	private int animCounts[] = new int[] { 6, 6, 7, 7, 6, 6, 6, 6 };

	private int flags[] = new int[] { 8, 0, 0, 0, 26, 0, 0, 0 };

	Image backImage;
	static boolean running = true;

	int cursor;

	int levelIds[] = new int[7];

	int levelGrid[];

	boolean active = true;

	int positions[][] = { { 79, 96 }, { 53, 76 }, { 102, 79 }, { 60, 92 },
			{ 78, 65 }, { 95, 93 }, { 57, 83 }, { 96, 72 }, { 87, 96 } };

	String dialogLines[] = null;

	/**
	 * level indexes every per-level table, so it must be 0..7.
	 */
	private void loadLevel(int level) {
		int tileIds[][] = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 1, 0 }, { 2, 1 },
				{ 0, 2 }, { 2, 0 }, { 0, 1 } };

		state[55] = altRowOffsets[level];
		state[56] = frameCounts[level];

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
			charImages[j] = null;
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
		for (int j = 0; j < animCounts[level]; j++) {
			loadImageInto(charImages, j, "c/e"
					+ (padNumber(altRowOffsets[level] + j + 1, 2)));
			levelIds[j] = altRowOffsets[level] + j + 1;
		}

		for (int j = 0; j <= 3; j++) {
			loadImageInto(cornerImages, j, "c/a" + j);
		}

		loadResource("d/m" + level, buffer2);
		byte buffer3[] = new byte[512];
		parseTable(readTextResource("d/ev" + level, level + 7), rankings);
		revealArea();
	}

	/**
	 * Only the first rowCounts[level] rows are searched; returns -1 when no row has this rank.
	 */
	private int findRankIndex(int rank) {
		int currentRank = -1;
		for (int j = 0; j < rowCounts[state[49]]; j++) {
			if (Integer.parseInt(rankings[j][0]) == rank) {
				currentRank = j;
				break;
			}
		}
		return currentRank;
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
	 * The result is kept between 50 and 100, e.g. counters[4]=8, stats[7]=5, state[68]=1 gives
	 * (8-3)*10=50, so 50.
	 */
	private int getDodgeRate() {
		int dodge = (counters[4] - (stats[7] - (state[68] << 1))) * 10;

		if (dodge > 50)
			dodge = 50;
		if (dodge < 0)
			dodge = 0;

		return 100 - dodge;
	}

	/**
	 * Same 50..100 range, e.g. a modified stat of 20 with state[68]=3 gives (20-6)*2=28, so 72.
	 */
	private int getHitRate() {
		int hit = ((getModifiedStat(0) - (state[68] << 1)) << 1);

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
	private int getAttack() {
		int attack = stats[3];

		if (stats[11] != -1)
			attack = attack + itemData[(itemIds[stats[11]])][3];

		if (stats[12] != -1)
			attack = attack + itemData[(itemIds[stats[12]])][3];

		return attack;
	}

	private int getDefense() {
		int defense = stats[2];

		if (stats[10] != -1)
			defense = defense + itemData[(itemIds[stats[10]])][3];

		return defense;
	}

	/**
	 * Checks run in this order and the first match wins: item 6 in slot 10 forces -1, item 13 in
	 * slot 11 forces 1, then items 14, 20 and 21 change the base stats[4]+mod.
	 */
	private int getModifiedStat(int mod) {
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
		int youHave = -1;
		for (int j = 0; j < 30; j++) {
			if (itemIds[j] == -1) {
				youHave = j;
				break;
			}
		}
		if (youHave == -1) {
			return -1;
		}

		itemIds[youHave] = itemId;
		itemSlots[(state[60])] = youHave;
		state[60]++;
		return youHave;
	}

	/**
	 * dropItem is a bag position, not a storage index. The item is unequipped first so
	 * stats[10..12] never point at a freed cell.
	 */
	private void removeItem(int dropItem) {
		int items[] = new int[30];
		if ((dropItem < 0) || (dropItem > 29)) {
			return;
		}

		if (itemSlots[dropItem] == stats[10]) {
			stats[10] = -1;
		} else if (itemSlots[dropItem] == stats[11]) {
			stats[11] = -1;
		} else if (itemSlots[dropItem] == stats[12]) {
			stats[12] = -1;
		}

		itemIds[itemSlots[dropItem]] = -1;
		itemSlots[dropItem] = -1;

		// compact the bag
		state[60] = 0;
		for (int j = 0; j < 30; j++) {
			items[j] = -1;
		}

		for (int j = 0; j < 30; j++) {
			if (itemSlots[j] != -1) {
				items[state[60]] = itemSlots[j];
				state[60]++;
			}
		}

		for (int j = 0; j < 30; j++) {
			itemSlots[j] = items[j];
		}
		items = null;
	}

	/**
	 * Type 4 lists bag items; other types list table entries of that type whose field 1 is
	 * nonzero. At most 30 entries plus the -2 end marker fit the 31 cells.
	 */
	private void buildMenu(int type) {
		state[15] = 0;
		for (int j = 0; j < 31; j++) {
			cursorSlots[j] = -1;
		}

		if (type == 4) {
			for (int j = 0; j < 30 && itemSlots[j] != -1; j++) {
				cursorSlots[(state[15])] = itemIds[itemSlots[j]];
				state[15]++;
			}
		} else {
			for (int j = 0; j < 35; j++) {
				if (itemData[j][0] == type && itemData[j][1] != 0) {
					cursorSlots[(state[15])] = j;
					state[15]++;
					if (state[15] == 30) {
						break;
					}
				}
			}
		}
		cursorSlots[(state[15])] = -2;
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

		splitDescription(cursorSlots[state[14]]);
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
		int previousExp = 1;
		for (int level = 0; level < 21; level++) {
			if (exp <= expTable[level] - 1) {
				previousExp = level + 1;
				break;
			}
		}
		return previousExp;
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
			// falls through to KEY_NUM0
		case Canvas.KEY_NUM0:
			state[0] = 1;
			break;
		case -1:
			state[0] = 4096;
			break;
		case -2:
			state[0] = 32768;
			break;
		case -3:
			state[0] = 8192;
			break;
		case -4:
			state[0] = 16384;
			break;
		case -5:
			state[0] = 65536;
			break;
		case -6:
			state[0] = 131072;
			break;
		case -7:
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
				dialogLines = new String[rs.getNumRecords()];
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
						dialogLines[i-1] = strInfo.substring(0, count);
					}else{
						dialogLines[i-1] = new String(msgRead);
					}
					count = 0;
					baisMsg.close();
					disMsg.close();
					System.out.println(" strInfo "+dialogLines[i-1]);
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
		if(dialogLines == null){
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
			for (int i = 0; i < dialogLines.length; i++) {
				ByteArrayOutputStream baosMsg = new ByteArrayOutputStream();
				DataOutputStream daosMsg = new DataOutputStream(baosMsg);
				new OutputStreamWriter(daosMsg, "UTF-8")
				.write(dialogLines[i]);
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

		boolean yesno = false;
		try {
			// Opening with create true makes an empty store when none exists; any error reports
			// false.
			rs = RecordStore.openRecordStore("Info", true);
			if (rs.getNumRecords() == 0) {
				yesno = false;
			}else{
				yesno = true;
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
		return yesno;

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
			byte[] bytesPosition = new byte[10];
			os.writeInt(1);
			for (int i = 0; (i < playerName.getBytes().length); i++) {
				bytesPosition[i] = playerName.getBytes()[i];
			}
			os.write(bytesPosition, 0, bytesPosition.length);
			bytesPosition = null;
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
				os.writeInt(extraStats[i]);
			}

			byte[] logData = new byte[dataOut.toByteArray().length];
			logData = dataOut.toByteArray();
			// Record 1 is overwritten when present, so the store keeps a single save record.
			if (rs.getNumRecords() == 1) {
				rs.setRecord(1, logData, 0, logData.length);
			} else {
				rs.addRecord(logData, 0, logData.length);
			}

			state[71] = 0;
		} catch (Exception ex) {
			Alert alert1 = new Alert("ALERT","Save Error !" + ex, null, AlertType.ERROR);
			alert1.setTimeout(Alert.FOREVER);
			DD2MIDlet.display.setCurrent(alert1,this);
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
			boolean stateSave = true;
			if( rs.getNumRecords() == 0){
				state[71] = 1;
				rs.closeRecordStore();
				return;
			}
			ByteArrayInputStream dataIn = new ByteArrayInputStream(rs
					.getRecord(1));
			DataInputStream is = new DataInputStream(dataIn);
			// A leading 0 counts as no saved game; saveGame always writes 1 there.
			stateSave = is.readInt() == 0 ? true : false;
			if(stateSave){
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
}
