import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	private int[] flags = new int[75];
	private String pendingLabel;
	private int[] slotValues = new int[14];
	private String[] labelNames = new String[15];
	private static Image enemyImage = null;
	private String[] itemNames = new String[35];
	private int[][] itemStats = new int[35][4];
	private int[] skillCosts = new int[30];
	private int[] skillLevels = new int[30];
	private int[] skillIds = new int[31];
	private String[] eventTexts = new String[146];
	private int[] levelThresholds = { 20, 50, 100, 170, 270, 410, 600, 850,
			1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000, 12500,
			14500, 65535, 65536 };
	private int[] expThresholds = { 20, 30, 50, 70, 90, 120, 150, 180, 220,
			260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535 };
	private int[] levelUpBonus = { 8, 0, 0, 0, 26, 0, 0, 0 };
	private String[] mainMenuItems = { "教堂", "商店", "道具", "状态", "离开", "退出" };
	private String[] shopMenuItems = { "买武器", "买铠甲", "买盾牌", "买道具", "卖持有物",
			"出交易所" };
	public static final int KEY_LEFT = 2;
	int loopIndex;
	int frameCount;
	public static final int STATE_NONE = 0;
	int messageIndex = 0;
	int battleTurn = 0;
	boolean soundEnabled = true;
	int[][] portraitPos = { { 79, 96 }, { 53, 76 }, { 102, 79 },
			{ 60, 92 }, { 78, 65 }, { 95, 93 }, { 57, 83 }, { 96, 72 },
			{ 87, 96 } };

	// Town menu state machine: flags[52] holds the current state, flags[0] the pressed keys.
	private void updateState() {
		// The 131072 key opens mode 6 from any state except these. States 6, 8, 9, 11, 12, 13 and
		// 20 use that key as their own back key, and 18, 21 and 22 are save and load steps that
		// must not be cut off. flags[57] keeps the current mode so it can be restored.
		if (((flags[0] & 131072) != 0) && flags[52] != 18 && flags[52] != 6
				&& flags[52] != 8 && flags[52] != 12 && flags[52] != 13
				&& flags[52] != 9 && flags[52] != 11 && flags[52] != 20
				&& flags[52] != 21 && flags[52] != 22) {
			flags[45] = 0;
			flags[57] = flags[47];
			flags[47] = 6;
			chooseLabels();
			return;
		}
		if (flags[52] == 0) {
			showText("", 0);
			flags[54] = 0;
			flags[52] = 1;
			chooseLabels();
		} else if (flags[52] == 1) {
			flags[54]++;
			// State 1 holds for 10 ticks before the menu text is shown.
			if (flags[54] == 10) {
				flags[41] = 0;
				flags[52] = 3;
				chooseLabels();
			}
		} else if (flags[52] == 2) {
			// This waits 10 ticks, then acts on flags[70]: 0 saves, 1 loads level flags[49], and 2
			// leaves for mode 2.
			flags[54]++;
			if (flags[54] == 10) {
				if (flags[70] == 0) {
					flags[52] = 17;
					chooseLabels();
				} else if (flags[70] == 1) {
					flags[49] = 3;
					flags[52] = 21;
					chooseLabels();
				} else if (flags[70] == 2) {
					if (flags[71] == 1) {
						flags[44] = 0;
					} else {
						flags[44] = 1;
					}
					playMusic(0);
					flags[47] = 2;
					chooseLabels();
				}
			}
		} else if (flags[52] == 3) {
			showText(eventTexts[107], 0);
			flags[52] = 4;
			chooseLabels();
		} else if (flags[52] == 4) {
			if ((flags[0] & 4096) != 0 || (flags[0] & 4) != 0) {
				// Adding 6 before subtracting keeps the left operand non-negative, because Java's
				// % keeps the sign of the dividend. Moving back from 0 therefore gives 5.
				flags[41] = (flags[41] + 6 - 1) % 6;
			} else if ((flags[0] & 32768) != 0 || (flags[0] & 256) != 0) {
				flags[41] = (flags[41] + 1) % 6;
			} else if ((flags[0] & 65536) != 0 || (flags[0] & 32) != 0) {
				if (flags[41] == 0) {
					flags[42] = 0;
					flags[52] = 5;
					battleTurn = 1;
					chooseLabels();
				} else if (flags[41] == 1) {
					flags[43] = 0;
					flags[52] = 7;
					battleTurn = 2;
					chooseLabels();
				} else if (flags[41] == 2) {
					showText(mainMenuItems[2], 0);
					flags[14] = 0;
					buildMenu(4);
					flags[52] = 9;
					chooseLabels();
				} else if (flags[41] == 3) {
					battleTurn = 4;
					if (slotValues[5] != 21) {
						// slotValues[5] is used as a 1-based index into levelThresholds, so it
						// must be 1 to 21. At 21 the shown remainder is fixed at 0 instead of
						// being read from the table.
						showText(eventTexts[143] + (levelThresholds[slotValues[5] - 1] - slotValues[0]) + eventTexts[144], 0);
					} else {
						showText(eventTexts[143] + 0 + eventTexts[144], 0);
					}
					flags[52] = 11;
					chooseLabels();
				} else if (flags[41] == 4) {
					showText("", 0);
					flags[54] = 0;
					// These values are set before state 2's delay, so they are in place when level
					// 3 is loaded through state 21.
					slotValues[8] = 962;
					slotValues[9] = 0;
					flags[37] = 0;
					flags[35] = 0;
					flags[70] = 1;
					flags[52] = 2;
					chooseLabels();
				} else if (flags[41] == 5) {
					showText(mainMenuItems[5], 0);
					flags[40] = 0;
					flags[52] = 20;
					chooseLabels();
				}
			}
		} else if (flags[52] == 5) {
			showText(eventTexts[111], 0);
			// flags[53] records where state 15 should continue once its message is done.
			flags[53] = flags[52];
			flags[52] = 15;
			chooseLabels();
		} else if (flags[52] == 6) {
			if ((flags[0] & 4096) != 0 || (flags[0] & 4) != 0) {
				flags[42] = (flags[42] + 3 - 1) % 3;
			} else if ((flags[0] & 32768) != 0 || (flags[0] & 256) != 0) {
				flags[42] = (flags[42] + 1) % 3;
			} else if ((flags[0] & 65536) != 0 || (flags[0] & 32) != 0) {
				if (flags[42] == 0) {
					showText(eventTexts[113], 0);
					flags[24] = 0;
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				} else if (flags[42] == 1) {
					showText(eventTexts[115], 0);
					flags[24] = 0;
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				} else if (flags[42] == 2) {
					showText("", 0);
					flags[52] = 3;
					battleTurn = 0;
					chooseLabels();
				}
			} else if ((flags[0] & 131072) != 0) {
				showText("", 0);
				flags[52] = 3;
				battleTurn = 0;
				chooseLabels();
			}
		} else if (flags[52] == 7) {
			showText(eventTexts[117], 0);
			flags[53] = flags[52];
			flags[52] = 15;
			chooseLabels();
		} else if (flags[52] == 8) {
			if ((flags[0] & 4096) != 0 || (flags[0] & 4) != 0) {
				flags[43] = (flags[43] + 6 - 1) % 6;
			} else if ((flags[0] & 32768) != 0 || (flags[0] & 256) != 0) {
				flags[43] = (flags[43] + 1) % 6;
			} else if ((flags[0] & 65536) != 0 || (flags[0] & 32) != 0) {
				flags[14] = 0;
				flags[16] = 0;
				if (flags[43] == 0) {
					showText(eventTexts[121], 0);
					buildMenu(0);
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				} else if (flags[43] == 1) {
					showText(eventTexts[122], 0);
					buildMenu(1);
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				} else if (flags[43] == 2) {
					showText(eventTexts[123], 0);
					buildMenu(2);
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				} else if (flags[43] == 3) {
					showText(eventTexts[124], 0);
					buildMenu(3);
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				} else if (flags[43] == 4) {
					showText(eventTexts[119], 0);
					buildMenu(4);
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				} else if (flags[43] == 5) {
					showText("", 0);
					flags[52] = 3;
					battleTurn = 0;
					chooseLabels();
				}
			} else if ((flags[0] & 131072) != 0) {
				showText("", 0);
				flags[52] = 3;
				battleTurn = 0;
				chooseLabels();
			}
		} else if (flags[52] == 9) {
			if (moveCursor() == 1) {
				if (skillIds[flags[14]] == -2) {
					flags[52] = 3;
					battleTurn = 0;
					chooseLabels();
				} else if (itemStats[skillIds[flags[14]]][0] == 0) {
					if (slotValues[10] == skillLevels[flags[14]]) {
						// Choosing the item already in the slot empties the slot (-1). Choosing
						// any other item fills it.
						slotValues[10] = -1;
					} else {
						slotValues[10] = skillLevels[flags[14]];
					}
				} else if (itemStats[skillIds[flags[14]]][0] == 1) {
					if (slotValues[11] == skillLevels[flags[14]]) {
						slotValues[11] = -1;
					} else {
						slotValues[11] = skillLevels[flags[14]];
					}
				} else if (itemStats[skillIds[flags[14]]][0] == 2) {
					if (slotValues[12] == skillLevels[flags[14]]) {
						slotValues[12] = -1;
					} else {
						slotValues[12] = skillLevels[flags[14]];
					}
				} else if (itemStats[skillIds[flags[14]]][0] == 3) {
					showText(pendingLabel + eventTexts[6] + itemNames[skillIds[flags[14]]] + eventTexts[130], 1);
					flags[52] = 10;
					chooseLabels();
				}
			} else if ((flags[0] & 131072) != 0) {
				flags[52] = 3;
				battleTurn = 0;
				chooseLabels();
			}
		} else if (flags[52] == 10) {
			if (flags[18] == 1) {
				if (skillIds[flags[14]] == 24) {
					removeItem(flags[14]);
					// The bonus is a fifth of the cap plus randomBelow(cap / 10 + 1). With a cap
					// of 50 that is 10 + randomBelow(6). The total is then clamped to the cap.
					int bonus = expThresholds[slotValues[5] - 1] * 2 / 10
							+ randomBelow(expThresholds[slotValues[5] - 1] / 10 + 1);
					slotValues[6] = slotValues[6] + bonus;
					if (slotValues[6] > expThresholds[slotValues[5] - 1]) {
						slotValues[6] = expThresholds[slotValues[5] - 1];
					}
					showText(pendingLabel + eventTexts[131], 1);
					flags[53] = 9;
					flags[52] = 15;
					chooseLabels();
				} else if (skillIds[flags[14]] == 25) {
					// Item 25 is consumed only when slotValues[13] is 1. Otherwise the item stays
					// and message 133 is shown.
					if (slotValues[13] == 1) {
						removeItem(flags[14]);
						slotValues[13] = 0;
						showText(pendingLabel + eventTexts[132], 1);
						flags[53] = 9;
						flags[52] = 15;
						chooseLabels();
					} else {
						showText(eventTexts[133], 1);
						flags[53] = 9;
						flags[52] = 15;
						chooseLabels();
					}
				} else {
					showText(eventTexts[133], 1);
					flags[53] = 9;
					flags[52] = 15;
					chooseLabels();
				}
			}
		} else if (flags[52] == 11) {
			if ((flags[0] & 65536) != 0 || (flags[0] & 32) != 0
					|| (flags[0] & 131072) != 0) {
				showText("", 0);
				flags[52] = 3;
				battleTurn = 0;
				chooseLabels();
			}
		} else if (flags[52] == 12) {
			if (moveCursor() == 1) {
				if (skillIds[flags[14]] == -2) {
					flags[52] = 7;
					chooseLabels();
				} else {
					showText(itemNames[skillIds[flags[14]]]
							+ eventTexts[6]
							+ Integer.toString(itemStats[skillIds[flags[14]]][1]) + eventTexts[125], 0);
					flags[24] = 0;
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				}
			} else if ((flags[0] & 131072) != 0) {
				flags[52] = 7;
				chooseLabels();
			}
		} else if (flags[52] == 13) {
			if (moveCursor() == 1) {
				if (skillIds[flags[14]] == -2) {
					flags[52] = 7;
					chooseLabels();
				} else if (itemStats[skillIds[flags[14]]][2] == 0) {
					showText(eventTexts[145], 1);
					flags[53] = 8;
					flags[52] = 15;
					chooseLabels();
				} else {
					showText(itemNames[skillIds[flags[14]]]
							+ eventTexts[6]
							+ Integer.toString(itemStats[skillIds[flags[14]]][2]) + eventTexts[126], 0);
					flags[24] = 0;
					flags[53] = flags[52];
					flags[52] = 15;
					chooseLabels();
				}
			} else if ((flags[0] & 131072) != 0) {
				flags[52] = 7;
				chooseLabels();
			}
		} else if (flags[52] == 15) {
			if (flags[18] == 1) {
				if (flags[53] == 5) {
					flags[52] = 6;
					chooseLabels();
				} else if (flags[53] == 6) {
					flags[24] = 0;
					flags[52] = 16;
					chooseLabels();
				} else if (flags[53] == 7) {
					flags[52] = 8;
					chooseLabels();
				} else if (flags[53] == 8) {
					if (flags[43] == 0 || flags[43] == 1 || flags[43] == 2
							|| flags[43] == 3) {
						flags[52] = 12;
						chooseLabels();
					} else if (flags[43] == 4) {
						flags[52] = 13;
						chooseLabels();
					}
				} else if (flags[53] == 14) {
					flags[24] = 0;
					flags[52] = 16;
					chooseLabels();
				} else if (flags[53] == 12 || flags[53] == 13) {
					flags[24] = 0;
					flags[52] = 16;
					chooseLabels();
				} else if (flags[53] == 9) {
					showText(mainMenuItems[2], 0);
					flags[14] = 0;
					buildMenu(4);
					flags[52] = 9;
					chooseLabels();
				} else if (flags[53] == 20) {
					flags[24] = 1;
					flags[52] = 16;
					chooseLabels();
				}
			}
		} else if (flags[52] == 16) {
			if ((flags[0] & 4096) != 0 || (flags[0] & 4) != 0) {
				// With only two choices, stepping either way flips between 0 and 1, so both
				// directions share the same code.
				flags[24] = (flags[24] + 1) % 2;
			} else if ((flags[0] & 32768) != 0 || (flags[0] & 256) != 0) {
				flags[24] = (flags[24] + 1) % 2;
			} else if ((flags[0] & 65536) != 0 || (flags[0] & 32) != 0) {
				if (flags[24] == 0) {
					if (flags[53] == 6) {
						if (flags[42] == 0) {
							// Church option 0 raises slotValues[6] to its cap and clears
							// slotValues[13].
							slotValues[6] = expThresholds[slotValues[5] - 1];
							slotValues[13] = 0;
							showText(eventTexts[106], 0);
							flags[53] = 5;
						} else if (flags[42] == 1) {
							flags[54] = 0;
							flags[70] = 0;
							flags[52] = 2;
							chooseLabels();
							return;
						}
					} else if (flags[53] == 12) {
						// Money is checked first but only deducted after addItem succeeds. A
						// result of -1 leaves slotValues[1] untouched.
						if (slotValues[1] >= itemStats[skillIds[flags[14]]][1]) {
							int enemyIndex = addItem(skillIds[flags[14]]);
							if (enemyIndex == -1) {
								showText(eventTexts[109], 0);
								flags[53] = 8;
							} else {
								slotValues[1] -= itemStats[skillIds[flags[14]]][1];
								// If the new item's category is not 3, state 14 offers to equip
								// it. Category-3 items go straight back to the shop menu.
								if (itemStats[skillCosts[enemyIndex]][0] != 3) {
									showText(eventTexts[127], 0);
									flags[53] = 14;
								} else {
									showText(eventTexts[110], 0);
									flags[53] = 8;
								}
							}
						} else {
							showText(eventTexts[108], 0);
							flags[53] = 8;
						}
					} else if (flags[53] == 13) {
						removeItem(flags[14]);
						slotValues[1] += itemStats[skillIds[flags[14]]][2];
						// After a sale, money is capped at 99999.
						if (slotValues[1] > 99999) {
							slotValues[1] = 99999;
						}
						showText(eventTexts[110], 0);
						buildMenu(4);
						flags[53] = 8;
					} else if (flags[53] == 14) {
						if (itemStats[skillCosts[skillLevels[flags[60] - 1]]][0] == 0) {
							slotValues[10] = skillLevels[flags[60] - 1];
						} else if (itemStats[skillCosts[skillLevels[flags[60] - 1]]][0] == 1) {
							slotValues[11] = skillLevels[flags[60] - 1];
						} else if (itemStats[skillCosts[skillLevels[flags[60] - 1]]][0] == 2) {
							slotValues[12] = skillLevels[flags[60] - 1];
						}
						showText(eventTexts[110], 0);
						flags[53] = 8;
					} else if (flags[53] == 20) {
						showText("", 0);
						flags[54] = 0;
						flags[70] = 2;
						flags[52] = 2;
						chooseLabels();
						return;
					}
					// This is the shared tail of the "yes" branches that do not return. Each one
					// has set the message and flags[53], and state 15 picks the next state from
					// that.
					flags[52] = 15;
					chooseLabels();
				} else if (flags[24] == 1) {
					if (flags[53] == 6) {
						showText(eventTexts[112], 0);
						flags[53] = 5;
						flags[52] = 15;
						chooseLabels();
					} else if (flags[53] == 12) {
						showText(eventTexts[118], 0);
						flags[53] = 8;
						flags[52] = 15;
						chooseLabels();
					} else if (flags[53] == 13) {
						showText(eventTexts[120], 0);
						flags[53] = 8;
						flags[52] = 15;
						chooseLabels();
					} else if (flags[53] == 14) {
						showText(eventTexts[110], 0);
						flags[53] = 8;
						flags[52] = 15;
						chooseLabels();
					} else if (flags[53] == 20) {
						showText(mainMenuItems[5], 0);
						flags[52] = 20;
						chooseLabels();
					}
				}
			}
		} else if (flags[52] == 17) {
			// State 17 only steps to 18, so one tick passes before saveGame runs.
			flags[52] = 18;
			chooseLabels();
		} else if (flags[52] == 18) {
			saveGame();
			flags[52] = 19;
			chooseLabels();
		} else if (flags[52] == 19) {
			if ((flags[0] & 65536) != 0 || (flags[0] & 32) != 0) {
				showText(eventTexts[116], 0);
				flags[53] = 5;
				flags[41] = 0;
				flags[52] = 15;
			}
		} else if (flags[52] == 20) {
			if ((flags[0] & 4096) != 0 || (flags[0] & 4) != 0) {
				flags[40] = (flags[40] + 1) % 2;
			} else if ((flags[0] & 32768) != 0 || (flags[0] & 256) != 0) {
				flags[40] = (flags[40] + 1) % 2;
			} else if ((flags[0] & 65536) != 0 || (flags[0] & 32) != 0) {
				if (flags[40] == 0) {
					showText(eventTexts[142], 0);
					flags[53] = 20;
					flags[52] = 15;
					chooseLabels();
				} else {
					showText("", 0);
					flags[52] = 3;
					battleTurn = 0;
					chooseLabels();
				}
			} else if ((flags[0] & 131072) != 0) {
				showText("", 0);
				flags[52] = 3;
				battleTurn = 0;
				chooseLabels();
			}
		} else if (flags[52] == 21) {
			// Loading and starting are split across two ticks. State 22 then sets flags[47] to 10
			// to leave the town loop.
			loadLevel(flags[49]);
			flags[52] = 22;
			chooseLabels();
		} else if (flags[52] == 22) {
			showText("", 0);
			playMusic(1);
			flags[54] = 0;
			flags[48] = 0;
			flags[47] = 10;
			chooseLabels();
		}
		// advanceText runs on every tick, except while in state 11 with messageIndex not equal to
		// -1.
		if (flags[52] != 11 || messageIndex == -1) {
			advanceText();
		}
	}

}
