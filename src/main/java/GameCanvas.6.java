import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;

final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    public static final int STATE_NONE = 0;

    public static final int DIR_NONE = 2;

    private int[] flags = new int[50 + 25];

    int doCount = 0;

    private String pendingLabel;

    private int[] slotValues = new int[14];

    private String[] labelNames = new String[15];

    private byte[] readBuffer = new byte[1024];

    private StringBuffer textBuilder = new StringBuffer();

    private String[] dialogLines = new String[50];

    private String inputText = "";

    private int[] statValues = new int[7];

    private int[] itemCounts = new int[16];

    private String[] itemNames = new String[16 * 2 + 3];

    private int[] skillCosts = new int[30];

    private int[] skillLevels = new int[30];

    private int[] skillIds = new int[30 + 1];

    private String[][] menuTexts = new String[20][5];

    private int[] equipSlots = new int[14];

    private String[] eventTexts = new String[146];

    private int[] levelThresholds = {
        20, 50, 100, 170, 270, 410, 600, 850, 1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000, 12500, 14500, 65535, 65536,
    };

    private int[] expThresholds = {
        20, 30, 50, 70, 90, 120, 150, 180, 220, 260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535,
    };

    private int[] animationFrames = {
        0, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 2, 4, 2, 4, 15,
    };

    private int[] levelUpBonus = {
        8, 0, 0, 0, 26, 0, 0, 0,
    };

    private int[] spBase = {
        14, 7, 0, 0, 3, 0, 0, 0,
    };

    static boolean running = true;

    int loopIndex;

    int frameCount;

    int turnCount = 0;

    int[] enemyStats;

    int lockFrames = 0;

    boolean soundEnabled = true;

    boolean isSaving = false;

    boolean isDirty = false;

    // Battle state machine; the current step is kept in flags[50] and key bits in flags[0].
    private void updateState2() {
        // Every transition sets flags[50] and then calls chooseLabels(). States testing flags[18]
        // == 1 stay put until it is 1.
        switch (flags[50]) {
            case 0:
                flags[4]++;
                if (flags[4] == 4) {
                    flags[4] = 0;
                    flags[50] = 1;
                    // flags[63] marks the first pass through state 18. flags[64] to flags[68]
                    // start each battle cleared, and flags[68] only grows after this.
                    flags[63] = 1;
                    flags[64] = 0;
                    flags[65] = 0;
                    flags[66] = 0;
                    flags[67] = 0;
                    flags[68] = 0;
                    if (flags[27] != 48 && flags[27] == 49) {
                    }
                    flags[13] = 0;
                    // Stores the index of every set bit in the low 16 bits of statValues[5] into
                    // itemCounts and the count into flags[13]. Example: bits 0 and 3 set gives
                    // itemCounts[0] = 0, itemCounts[1] = 3, flags[13] = 2. The 16 entries hold
                    // every possible bit.
                    for (int j = 0; j < 16; j++) {
                        if ((statValues[5] & 1 << j) != 0) {
                            itemCounts[flags[13]] = j;
                            flags[13]++;
                        }
                    }
                    // For flags[27] 47, statValues[6] and statValues[0] both take slotValues[6]
                    // before the first turn.
                    if (flags[27] == 47) {
                        statValues[6] = slotValues[6];
                        statValues[0] = slotValues[6];
                    }
                    chooseLabels();
                }
                break;

            case 1:
                flags[4]++;
                if (flags[4] == 4) {
                    showText(new StringBuffer().append(inputText).append(eventTexts[74]).toString(), 0);
                    flags[50] = 2;
                    chooseLabels();
                }
                break;

            case 2:
                // flags[29] is cleared only on this path, so the menu opens on row 0 at the start.
                // Returning to state 3 from state 28 keeps the previous row.
                if (flags[18] == 1) {
                    flags[29] = 0;
                    flags[50] = 3;
                    chooseLabels();
                }
                break;

            case 3:
                flags[67] = 0;
                if ((flags[0] & 0x10000) != 0 || (flags[0] & 0x20) != 0) {
                    // flags[29] 0 rolls flags[73] and goes to state 4, 1 opens menu 4 in state 7,
                    // and 2 goes to state 16.
                    if (flags[29] == 0) {
                        int j, k, l;
                        j = randomBelow(100);
                        k = 0;
                        l = 20;
                        // 20 percent of attacks set flags[73], which doubles the wait in state 12
                        // and fixes the multiplier at 6 in state 13. k is 0 in both branches.
                        if (j < l) {
                            flags[73] = 1;
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[75]).append("\n").append(eventTexts[104]);
                            showText(s.toString(), k);
                        } else {
                            flags[73] = k;
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[75]);
                            showText(s.toString(), k);
                        }
                        flags[50] = 4;
                        chooseLabels();
                    } else if (flags[29] == 1) {
                        flags[14] = 0;
                        buildMenu(4);
                        flags[50] = 7;
                        chooseLabels();
                    } else if (flags[29] == 2) {
                        flags[50] = 16;
                        chooseLabels();
                    }
                } else if ((flags[0] & 0x2000) != 0 || (flags[0] & 0x10) != 0) {
                    // isSaving is set here and never cleared in this method, so while it stays
                    // true flags[29] moves at most once. lockFrames restarts at 0 each time.
                    if (!isSaving) {
                        flags[29] = (flags[29] + 1) % 3;
                        isSaving = true;
                        lockFrames = 0;
                    }
                } else if ((flags[0] & 0x4000) != 0 || (flags[0] & 0x40) != 0) {
                    if (!isSaving) {
                        // Adding 3 before subtracting keeps the value non-negative, so row 0 wraps
                        // to row 2 instead of -1.
                        flags[29] = (flags[29] + 3 - 1) % 3;
                        isSaving = true;
                        isDirty = true;
                        lockFrames = 0;
                    }
                }
                break;

            case 4:
                if (flags[18] == 1) {
                    flags[4] = 0;
                    flags[50] = 12;
                    chooseLabels();
                }
                break;

            case 5:
                showText(eventTexts[76], 1);
                flags[50] = 11;
                chooseLabels();
                break;

            case 6:
                flags[4] = 0;
                flags[50] = 13;
                chooseLabels();
                break;

            case 7:
                if (moveCursor() == 1) {
                    // An entry of -2 returns to state 3 without using anything.
                    if (skillIds[flags[14]] == -2) {
                        flags[50] = 3;
                        chooseLabels();
                    } else {
                        // The value indexes itemNames and is mapped below to an effect code in
                        // flags[11] for state 10. Codes 5 to 7 take the extra wait in states 8 and
                        // 9. Any index not listed gives code 0, which state 10 answers with
                        // eventTexts[133].
                        int j = skillCosts[skillLevels[flags[14]]];
                        StringBuffer s = new StringBuffer();
                        s.append(pendingLabel);
                        s.append(eventTexts[6]);
                        s.append(itemNames[j]);
                        s.append(eventTexts[130]);
                        showText(s.toString(), 1);
                        switch (j) {
                            case 24:
                                flags[11] = 4;
                                flags[50] = 10;
                                chooseLabels();
                                break;

                            case 25:
                                flags[11] = 11;
                                flags[50] = 10;
                                chooseLabels();
                                break;

                            case 26:
                                flags[11] = 7;
                                flags[50] = 8;
                                chooseLabels();
                                break;

                            case 27:
                                flags[11] = 6;
                                flags[50] = 8;
                                chooseLabels();
                                break;

                            case 28:
                                flags[11] = 5;
                                flags[50] = 8;
                                chooseLabels();
                                break;

                            case 32:
                                flags[11] = 12;
                                flags[50] = 10;
                                chooseLabels();
                                break;

                            case 33:
                                flags[11] = 13;
                                flags[50] = 10;
                                chooseLabels();
                                break;

                            default:
                                flags[11] = 0;
                                flags[50] = 10;
                                chooseLabels();
                                break;
                        }
                    }
                } else if ((flags[0] & 0x20000) != 0) {
                    flags[50] = 3;
                    chooseLabels();
                }
                break;

            case 8:
                if (flags[18] == 1) {
                    flags[4] = 0;
                    flags[50] = 9;
                    chooseLabels();
                }
                break;

            case 9:
                flags[4]++;
                // Counts 12 single frames from the 0 set in state 8.
                if (flags[4] == 12) {
                    flags[50] = 10;
                    chooseLabels();
                }
                break;

            case 10:
                if (flags[18] == 1) {
                    if (flags[11] == 4) {
                        // Only codes 4 and 11 call removeItem, and code 11 does so only when
                        // slotValues[13] is 1.
                        removeItem(flags[14]);
                        // The cap comes from expThresholds[slotValues[5] - 1], so slotValues[5]
                        // must be at least 1. The gain is 20 percent of the cap plus a random part
                        // sized one tenth of it. With a cap of 20, j is 4 + randomBelow(3). The +
                        // 1 keeps that argument at least 1 when the cap is under 10.
                        int j = expThresholds[slotValues[5] - 1] * 2 / 10 + randomBelow(expThresholds[slotValues[5] - 1] / 10 + 1);
                        slotValues[6] += j;
                        // slotValues[6] never goes above the cap for the current slotValues[5].
                        if (slotValues[6] > expThresholds[slotValues[5] - 1]) {
                            slotValues[6] = expThresholds[slotValues[5] - 1];
                        }
                        StringBuffer s = new StringBuffer();
                        s.append(pendingLabel).append(eventTexts[131]);
                        showText(s.toString(), 1);
                        flags[50] = 17;
                        chooseLabels();
                    } else if (flags[11] == 11) {
                        if (slotValues[13] == 1) {
                            removeItem(flags[14]);
                            slotValues[13] = 0;
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[132]);
                            showText(s.toString(), 1);
                            flags[50] = 17;
                            chooseLabels();
                        } else {
                            showText(eventTexts[133], 1);
                            flags[50] = 17;
                            chooseLabels();
                        }
                    } else if (flags[11] == 7) {
                        // flags[65] is set by the bit-10 branch below or by action 7 in state 23,
                        // and cleared at the start of state 18. While it is set, this item costs
                        // nothing and does nothing.
                        if (flags[65] == 1) {
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[85]);
                            showText(s.toString(), 1);
                            flags[50] = 17;
                            chooseLabels();
                        } else {
                            // Codes 5 to 7 each cost 3 from slotValues[6]. Reaching 0 skips the
                            // effect and goes straight to state 28, which handles slotValues[6] <=
                            // 0.
                            slotValues[6] -= 3;
                            if (slotValues[6] < 0) {
                                slotValues[6] = 0;
                            }
                            if (slotValues[6] == 0) {
                                flags[50] = 28;
                                chooseLabels();
                            } else {
                                // Bits 10 and 9 of statValues[5] are tested before the normal
                                // outcome and take priority in that order.
                                if ((statValues[5] & 1 << 10) != 0) {
                                    flags[65] = 1;
                                    StringBuffer s = new StringBuffer();
                                    s.append(inputText).append(eventTexts[102]).append("\n").append(pendingLabel).append(eventTexts[99]);
                                    showText(s.toString(), 1);
                                } else if ((statValues[5] & 1 << 9) != 0) {
                                    StringBuffer s = new StringBuffer();
                                    s.append(inputText).append(eventTexts[103]);
                                    showText(s.toString(), 1);
                                } else {
                                    flags[67] = 1;
                                    StringBuffer s = new StringBuffer();
                                    s.append(inputText).append(eventTexts[99]);
                                    showText(s.toString(), 1);
                                }
                                flags[50] = 17;
                                chooseLabels();
                            }
                        }
                    } else if (flags[11] == 6) {
                        slotValues[6] -= 3;
                        if (slotValues[6] < 0) {
                            slotValues[6] = 0;
                        }
                        if (slotValues[6] == 0) {
                            flags[50] = 28;
                            chooseLabels();
                        } else {
                            if ((statValues[5] & 1 << 10) != 0) {
                                if (randomBelow(100) < getHitRate()) {
                                    flags[64] = 1;
                                    StringBuffer s = new StringBuffer();
                                    s.append(inputText).append(eventTexts[102]).append("\n").append(pendingLabel).append(eventTexts[97]);
                                    showText(s.toString(), 1);
                                } else {
                                    StringBuffer s = new StringBuffer();
                                    s.append(inputText).append(eventTexts[102]).append("\n").append(pendingLabel).append(eventTexts[98]);
                                    showText(s.toString(), 1);
                                }
                            } else if ((statValues[5] & 1 << 9) != 0) {
                                StringBuffer s = new StringBuffer();
                                s.append(inputText).append(eventTexts[103]);
                                showText(s.toString(), 1);
                            } else if (randomBelow(100) < getDodgeRate()) {
                                flags[66] = 1;
                                StringBuffer s = new StringBuffer();
                                s.append(inputText).append(eventTexts[97]);
                                showText(s.toString(), 1);
                            } else {
                                StringBuffer s = new StringBuffer();
                                s.append(inputText).append(eventTexts[98]);
                                showText(s.toString(), 1);
                            }
                            flags[50] = 17;
                            chooseLabels();
                        }
                    } else if (flags[11] == 5) {
                        slotValues[6] -= 3;
                        if (slotValues[6] < 0) {
                            slotValues[6] = 0;
                        }
                        if (slotValues[6] == 0) {
                            flags[50] = 28;
                            chooseLabels();
                        } else {
                            if ((statValues[5] & 1 << 10) != 0) {
                                if (randomBelow(100) < getHitRate()) {
                                    StringBuffer s = new StringBuffer();
                                    s.append(inputText).append(eventTexts[102]);
                                    showText(s.toString(), 0);
                                    flags[50] = 25;
                                    chooseLabels();
                                } else {
                                    StringBuffer s = new StringBuffer();
                                    s.append(inputText).append(eventTexts[102]).append("\n").append(pendingLabel).append(eventTexts[98]);
                                    showText(s.toString(), 1);
                                    flags[50] = 17;
                                    chooseLabels();
                                }
                            } else if ((statValues[5] & 1 << 9) != 0) {
                                StringBuffer s = new StringBuffer();
                                s.append(inputText).append(eventTexts[103]);
                                showText(s.toString(), 1);
                                flags[50] = 17;
                                chooseLabels();
                            } else if (randomBelow(100) < getDodgeRate()) {
                                // A successful roll goes through state 6 into state 13, where
                                // flags[11] == 5 selects the fixed amount.
                                flags[50] = 6;
                                chooseLabels();
                            } else {
                                StringBuffer s = new StringBuffer();
                                s.append(inputText).append(eventTexts[98]);
                                showText(s.toString(), 1);
                                flags[50] = 17;
                                chooseLabels();
                            }
                        }
                    } else if (flags[11] == 12) {
                        if (flags[27] == 46) {
                            if (flags[62] == 1) {
                                readBuffer[slotValues[8]] = 1;
                                if (flags[25] != -1) {
                                    // menuTexts[flags[25]][4] must hold an integer, or parseInt
                                    // throws NumberFormatException. -1 means no equipSlots entry
                                    // is marked. The same block appears in state 15, and the two
                                    // should change together.
                                    int j = Integer.parseInt(menuTexts[flags[25]][4]);
                                    if (j != -1) {
                                        equipSlots[j] = 1;
                                    }
                                }
                            }
                            showText(eventTexts[87], 1);
                            flags[50] = 39;
                            chooseLabels();
                        } else {
                            showText(eventTexts[133], 1);
                            flags[50] = 17;
                            chooseLabels();
                        }
                    } else if (flags[11] == 13) {
                        if (flags[27] == 48) {
                            showText(eventTexts[88], 1);
                            equipSlots[11] = 1;
                            equipSlots[12] = 1;
                            flags[50] = 35;
                            chooseLabels();
                        } else {
                            showText(eventTexts[133], 1);
                            flags[50] = 17;
                            chooseLabels();
                        }
                    } else {
                        showText(eventTexts[133], 1);
                        flags[50] = 17;
                        chooseLabels();
                    }
                }
                break;

            case 11:
                if (flags[18] == 1) {
                    flags[50] = 15;
                    chooseLabels();
                }
                break;

            case 12:
                int attackFrames[] = {
                        8, 16
                };
                flags[4] += 2;
                // flags[4] grows by 2 and is tested with ==, so it has to enter at 0 (state 4
                // clears it) for 8 or 16 to be hit exactly. If it enters odd or above the target,
                // this state never ends. flags[73] picks the entry, so a marked attack waits 8
                // frames instead of 4.
                if (flags[4] == attackFrames[flags[73]]) {
                    // A roll under getDodgeRate() goes through state 6 to the damage in state 13.
                    // Otherwise state 5 shows eventTexts[76] and nothing is removed.
                    if (randomBelow(100) < getDodgeRate()) {
                        flags[50] = 6;
                        chooseLabels();
                    } else {
                        flags[50] = 5;
                        chooseLabels();
                    }
                }
                break;

            case 13:
                flags[4] += 2;
                if (flags[4] == 4 * 2) {
                    int j = 0;
                    // flags[11] is written only in state 7. Value 5 gives a fixed amount that
                    // ignores defense, flags[68] and flags[73].
                    if (flags[11] == 5) {
                        j = 50 + randomBelow(11);
                    } else {
                        // Each point of flags[68] lowers the result by 2. Anything at or below 0
                        // becomes 1, so this step always removes something. Example: getDefense()
                        // 12, flags[68] 1, statValues[3] 5 gives 12 - 2 - 5 = 5.
                        j = getDefense() - 2 * flags[68] - statValues[3];
                        if (j <= 0) {
                            j = 1;
                        }
                        // flags[73] comes from the 20 percent roll in state 3. A marked attack
                        // always multiplies by 6 (5 becomes 30), others by 1 + randomBelow(5).
                        if (flags[73] == 1) {
                            j *= 6;
                        } else {
                            j *= 1 + randomBelow(5);
                        }
                    }
                    statValues[0] -= j;
                    // The clamp matters because state 15 tests statValues[0] == 0, not <= 0.
                    if (statValues[0] < 0) {
                        statValues[0] = 0;
                    }
                    StringBuffer s = new StringBuffer();
                    s.append(eventTexts[77]).append(Integer.toString(j));
                    showText(s.toString(), 1);
                    flags[4] = 0;
                    flags[50] = 14;
                    chooseLabels();
                }
                break;

            case 14:
                if (flags[18] == 1) {
                    flags[50] = 15;
                    chooseLabels();
                }
                break;

            case 15:
                if (statValues[0] == 0) {
                    if (flags[62] == 1) {
                        readBuffer[slotValues[8]] = 1;
                        if (flags[25] != -1) {
                            int j = Integer.parseInt(menuTexts[flags[25]][4]);
                            if (j != -1) {
                                equipSlots[j] = 1;
                            }
                        }
                    }
                    flags[50] = 30;
                    chooseLabels();
                } else if (flags[66] == 1) {
                    // While flags[66] stays 1, state 18 is skipped and the round goes through
                    // states 22 and 28. Each pass clears it at 50 percent.
                    if (randomBelow(100) < 50) {
                        flags[66] = 0;
                        StringBuffer s = new StringBuffer();
                        s.append(inputText).append(eventTexts[89]);
                        showText(s.toString(), 0);
                        flags[50] = 17;
                        chooseLabels();
                    } else {
                        StringBuffer s = new StringBuffer();
                        s.append(inputText).append(eventTexts[90]);
                        showText(s.toString(), 1);
                        flags[50] = 22;
                        chooseLabels();
                    }
                } else {
                    flags[50] = 18;
                    chooseLabels();
                }
                break;

            case 16:
                // Leaving needs both the 50 percent roll and flags[25] == -1. Any other flags[25]
                // shows the same text as a failed roll.
                if (randomBelow(100) < 50) {
                    showText(eventTexts[80], 1);
                    flags[50] = 17;
                    chooseLabels();
                } else if (flags[25] == -1) {
                    showText(eventTexts[81], 1);
                    flags[50] = 32;
                    chooseLabels();
                } else {
                    showText(eventTexts[80], 1);
                    flags[50] = 17;
                    chooseLabels();
                }
                break;

            case 17:
                if (flags[18] == 1) {
                    flags[50] = 15;
                    chooseLabels();
                }
                break;

            case 18:
                flags[65] = 0;
                flags[12] = -1;
                // flags[63] is 1 only on the first pass after state 0. Bits 6, 7 and 8 then pick
                // actions 2, 3 or 5, in that priority. On later passes, bit 13 picks action 10 at
                // 25 percent when statValues[0] is under half of statValues[6] (49 of 100
                // qualifies, 50 does not).
                if (flags[63] == 1) {
                    flags[63] = 0;
                    if ((statValues[5] & 1 << 6) != 0) {
                        flags[12] = 2;
                    } else if ((statValues[5] & 1 << 7) != 0) {
                        flags[12] = 3;
                    } else if ((statValues[5] & 1 << 8) != 0) {
                        flags[12] = 5;
                    }
                } else if ((statValues[5] & 1 << 13) != 0 && statValues[0] < statValues[6] / 2
                        && randomBelow(100) < 25) {
                    flags[12] = 10;
                }
                // The flags[13] check skips the draw when state 0 found no bits, so itemCounts is
                // only read inside the part state 0 filled.
                if (flags[13] != 0 && randomBelow(100) < 25) {
                    // A bit index with no branch below (6 to 10, 13 to 15) keeps the flags[12]
                    // chosen by the first-turn or bit-13 check. A mapped index overrides it.
                    int j = itemCounts[randomBelow(flags[13])];
                    if (j == 0) {
                        flags[12] = 2;
                    } else if (j == 1) {
                        flags[12] = 3;
                    } else if (j == 2) {
                        flags[12] = 4;
                    } else if (j == 3) {
                        flags[12] = 5;
                    } else if (j == 4) {
                        flags[12] = 6;
                    } else if (j == 5) {
                        flags[12] = 7;
                    } else if (j == 11) {
                        flags[12] = 8;
                    } else if (j == 12) {
                        flags[12] = 9;
                    }
                }
                // -1 means no rule picked an action. Action 1 is handled by the final else of
                // state 23.
                if (flags[12] == -1) {
                    flags[12] = 1;
                }
                if (flags[12] == 2) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[84]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                } else if (flags[12] == 3) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[91]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                } else if (flags[12] == 4) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[6]).append(itemNames[24]).append(eventTexts[130]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                } else if (flags[12] == 5) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[6]).append(itemNames[28]).append(eventTexts[130]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                } else if (flags[12] == 6) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[6]).append(itemNames[27]).append(eventTexts[130]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                } else if (flags[12] == 7) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[6]).append(itemNames[26]).append(eventTexts[130]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                } else if (flags[12] == 8) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[92]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                } else if (flags[12] == 9) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[92]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                } else if (flags[12] == 10) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[93]);
                    showText(s.toString(), 1);
                    flags[50] = 31;
                    chooseLabels();
                } else {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[75]);
                    showText(s.toString(), 0);
                    flags[50] = 19;
                    chooseLabels();
                }
                break;

            case 19:
                if (flags[18] == 1) {
                    flags[4] = 0;
                    flags[50] = 23;
                    chooseLabels();
                }
                break;

            case 20:
                showText(eventTexts[82], 0);
                handleKeyAction(5);
                flags[50] = 22;
                chooseLabels();
                break;

            case 21:
                handleKeyAction(3);
                flags[4] = 0;
                flags[72] = 1;
                flags[50] = 24;
                chooseLabels();
                break;

            case 22:
                if (flags[18] == 1) {
                    flags[50] = 28;
                    chooseLabels();
                }
                break;

            case 23:
                flags[4] += 2;
                if (flags[4] == 3 * 2) {
                    if (flags[12] == 2) {
                        if (randomBelow(100) < 50) {
                            // slotValues[13] = 1 is the value item code 11 in state 10 tests and
                            // clears.
                            slotValues[13] = 1;
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[101]);
                            showText(s.toString(), 0);
                            flags[50] = 22;
                            chooseLabels();
                        } else {
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[94]);
                            showText(s.toString(), 0);
                            handleKeyAction(5);
                            flags[50] = 22;
                            chooseLabels();
                        }
                    } else if (flags[12] == 3) {
                        if (randomBelow(100) < 33) {
                            int j = 5 + randomBelow(6);
                            // Capping j at slotValues[1] makes the shown number equal to the
                            // amount actually removed.
                            if (slotValues[1] < j) {
                                j = slotValues[1];
                            }
                            slotValues[1] -= j;
                            if (slotValues[1] < 0) {
                                slotValues[1] = 0;
                            }
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[6]).append(Integer.toString(j)).append(eventTexts[95]);
                            showText(s.toString(), 0);
                        } else {
                            StringBuffer s = new StringBuffer();
                            s.append(eventTexts[96]);
                            showText(s.toString(), 0);
                            handleKeyAction(5);
                        }
                        flags[50] = 22;
                        chooseLabels();
                    } else if (flags[12] == 4) {
                        // Restores 20 percent of statValues[6], capped at it. With 100,
                        // statValues[0] gains 20.
                        statValues[0] += statValues[6] * 2 / 10;
                        if (statValues[0] > statValues[6]) {
                            statValues[0] = statValues[6];
                        }
                        StringBuffer s = new StringBuffer();
                        s.append(inputText).append(eventTexts[131]);
                        showText(s.toString(), 0);
                        flags[50] = 22;
                        chooseLabels();
                    } else if (flags[12] == 5) {
                        // flags[67] is set in state 10 and cleared each time state 3 runs, so it
                        // blocks actions 5 to 7 only for the current round.
                        if (flags[67] == 1) {
                            StringBuffer s = new StringBuffer();
                            s.append(inputText).append(eventTexts[85]);
                            showText(s.toString(), 0);
                            flags[50] = 22;
                            chooseLabels();
                        } else {
                            flags[50] = 21;
                            chooseLabels();
                        }
                    } else if (flags[12] == 6) {
                        if (flags[67] == 1) {
                            StringBuffer s = new StringBuffer();
                            s.append(inputText).append(eventTexts[85]);
                            showText(s.toString(), 0);
                        } else if (randomBelow(100) < 50) {
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[97]);
                            showText(s.toString(), 0);
                            flags[64] = 1;
                        } else {
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[98]);
                            showText(s.toString(), 0);
                            handleKeyAction(5);
                        }
                        flags[50] = 22;
                        chooseLabels();
                    } else if (flags[12] == 7) {
                        if (flags[67] == 1) {
                            StringBuffer s = new StringBuffer();
                            s.append(inputText).append(eventTexts[85]);
                            showText(s.toString(), 0);
                        } else if (randomBelow(100) < 50) {
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[99]);
                            showText(s.toString(), 0);
                            flags[65] = 1;
                        } else {
                            StringBuffer s = new StringBuffer();
                            s.append(pendingLabel).append(eventTexts[98]);
                            showText(s.toString(), 0);
                            handleKeyAction(5);
                        }
                        flags[50] = 22;
                        chooseLabels();
                    } else if (flags[12] == 8) {
                        if (randomBelow(100) < 33) {
                            // flags[68] grows only when hasItem(31) is 0. Otherwise
                            // eventTexts[105] is shown and nothing changes. Each point counts 2 in
                            // both the state 13 and state 24 formulas.
                            if (hasItem(31) == 0) {
                                flags[68]++;
                                StringBuffer s = new StringBuffer();
                                s.append(pendingLabel).append(eventTexts[100]);
                                showText(s.toString(), 0);
                            } else {
                                StringBuffer s = new StringBuffer();
                                s.append(pendingLabel).append(eventTexts[105]);
                                showText(s.toString(), 0);
                            }
                        } else {
                            showText(eventTexts[133], 0);
                            handleKeyAction(5);
                        }
                        flags[50] = 22;
                        chooseLabels();
                    } else if (flags[12] == 9) {
                        if (randomBelow(100) < 20) {
                            if (hasItem(31) == 0) {
                                flags[68] += 2;
                                StringBuffer s = new StringBuffer();
                                s.append(pendingLabel).append(eventTexts[100]);
                                showText(s.toString(), 0);
                            } else {
                                StringBuffer s = new StringBuffer();
                                s.append(pendingLabel).append(eventTexts[105]);
                                showText(s.toString(), 0);
                            }
                        } else {
                            showText(eventTexts[133], 0);
                            handleKeyAction(5);
                        }
                        flags[50] = 22;
                        chooseLabels();
                    } else if (randomBelow(100) < getHitRate()) {
                        flags[50] = 21;
                        chooseLabels();
                    } else {
                        flags[50] = 20;
                        chooseLabels();
                    }
                }
                break;

            case 24:
                flags[4]++;
                // A negative offset turns positive half the time, and a positive or zero one
                // always turns negative. The same rule is used for flags[23] below and in state
                // 26.
                if (flags[22] < 0 && randomBelow(2) == 0) {
                    flags[22] = 2 + randomBelow(3);
                } else {
                    flags[22] = -2 - randomBelow(3);
                }
                if (flags[23] < 0 && randomBelow(2) == 0) {
                    flags[23] = 2 + randomBelow(3);
                } else {
                    flags[23] = -2 - randomBelow(3);
                }
                // Entered with flags[4] at 0 from state 21, so this fires on the 7th frame. Both
                // offsets are zeroed so nothing stays shifted.
                if (flags[4] == 7) {
                    flags[4] = 0;
                    flags[22] = 0;
                    flags[23] = 0;
                    if (flags[12] == 5) {
                        int j = 20 + randomBelow(11);
                        slotValues[6] -= j;
                        if (slotValues[6] < 0) {
                            slotValues[6] = 0;
                        }
                        StringBuffer s = new StringBuffer();
                        s.append(pendingLabel).append(eventTexts[6]).append(eventTexts[34]).append(Integer.toString(j));
                        showText(s.toString(), 0);
                    } else {
                        // Results at or below 0 become 1 before the multiplier. Example:
                        // statValues[2] 10, getAttack() 6, flags[68] 1 gives 10 - (6 - 2) = 6,
                        // then times 2 + randomBelow(3).
                        int j = statValues[2] - (getAttack() - 2 * flags[68]);
                        if (j <= 0) {
                            j = 1;
                        }
                        j *= 2 + randomBelow(3);
                        slotValues[6] -= j;
                        if (slotValues[6] < 0) {
                            slotValues[6] = 0;
                        }
                        StringBuffer s = new StringBuffer();
                        s.append(pendingLabel).append(eventTexts[6]).append(eventTexts[34]).append(Integer.toString(j));
                        showText(s.toString(), 0);
                    }
                    flags[50] = 27;
                    chooseLabels();
                }
                break;

            case 25:
                if (flags[18] == 1) {
                    flags[4] = 0;
                    flags[50] = 26;
                    chooseLabels();
                }
                break;

            case 26:
                flags[4]++;
                if (flags[22] < 0 && randomBelow(2) == 0) {
                    flags[22] = 2 + randomBelow(3);
                } else {
                    flags[22] = -2 - randomBelow(3);
                }
                if (flags[23] < 0 && randomBelow(2) == 0) {
                    flags[23] = 2 + randomBelow(3);
                } else {
                    flags[23] = -2 - randomBelow(3);
                }
                if (flags[4] == 7) {
                    flags[4] = 0;
                    flags[22] = 0;
                    flags[23] = 0;
                    int j = 50 + randomBelow(11);
                    slotValues[6] -= j;
                    if (slotValues[6] < 0) {
                        slotValues[6] = 0;
                    }
                    StringBuffer s = new StringBuffer();
                    s.append(pendingLabel).append(eventTexts[6]).append(eventTexts[34]).append(Integer.toString(j));
                    showText(s.toString(), 0);
                    flags[50] = 17;
                    chooseLabels();
                }
                break;

            case 27:
                if (flags[18] == 1) {
                    flags[50] = 28;
                    chooseLabels();
                }
                break;

            case 28:
                // The clamps before every jump here make <= 0 mean exactly 0.
                if (slotValues[6] <= 0) {
                    StringBuffer s = new StringBuffer();
                    s.append(pendingLabel).append(eventTexts[61]);
                    showText(s.toString(), 1);
                    flags[50] = 29;
                    chooseLabels();
                } else if (flags[64] == 1) {
                    // While flags[64] stays 1, the round goes through states 17 and 15 to state 18
                    // instead of state 3. Each pass clears it at 50 percent.
                    if (randomBelow(100) < 50) {
                        flags[64] = 0;
                        StringBuffer s = new StringBuffer();
                        s.append(pendingLabel).append(eventTexts[89]);
                        showText(s.toString(), 0);
                        flags[50] = 22;
                        chooseLabels();
                    } else {
                        StringBuffer s = new StringBuffer();
                        s.append(pendingLabel).append(eventTexts[90]);
                        showText(s.toString(), 1);
                        flags[50] = 17;
                        chooseLabels();
                    }
                } else {
                    flags[50] = 3;
                    chooseLabels();
                }
                break;

            case 29:
                if (flags[18] == 1) {
                    showText("", 0);
                    flags[32] = 2;
                    flags[54] = 0;
                    flags[48] = 1;
                    chooseLabels();
                }
                break;

            case 30:
                // flags[27] 48 and 49 show the text without adding statValues[1] to slotValues[0].
                if (flags[27] == 48) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[78]);
                    showText(s.toString(), 1);
                    updateIdle();
                    handleKeyAction(8);
                    flags[50] = 33;
                    chooseLabels();
                } else if (flags[27] == 49) {
                    StringBuffer s = new StringBuffer();
                    s.append(inputText).append(eventTexts[78]);
                    showText(s.toString(), 1);
                    updateIdle();
                    handleKeyAction(8);
                    flags[50] = 33;
                    chooseLabels();
                } else {
                    slotValues[0] += statValues[1];
                    // levelThresholds[19] is 65535, so slotValues[0] stops there and always stays
                    // below levelThresholds[20].
                    if (slotValues[0] > levelThresholds[19]) {
                        slotValues[0] = levelThresholds[19];
                    }
                    StringBuffer s = new StringBuffer();
                    s.append(eventTexts[79]).append(Integer.toString(statValues[1]));
                    showText(s.toString(), 1);
                    updateIdle();
                    handleKeyAction(8);
                    flags[50] = 33;
                    chooseLabels();
                }
                break;

            case 31:
                if (flags[18] == 1) {
                    showText("", 0);
                    onLongKey(2);
                    flags[48] = 2;
                    chooseLabels();
                }
                break;

            case 32:
                if (flags[18] == 1) {
                    showText("", 0);
                    onLongKey(2);
                    flags[48] = 2;
                    chooseLabels();
                }
                break;

            case 33:
                if (flags[18] == 1) {
                    // flags[27] 48 and 49 leave through flags[32] 20 or 21 with no level check.
                    // flags[27] 6 shows eventTexts[114] first.
                    if (flags[27] == 48) {
                        flags[32] = 20;
                        flags[54] = 0;
                        flags[48] = 1;
                        chooseLabels();
                    } else if (flags[27] == 49) {
                        flags[32] = 21;
                        flags[54] = 0;
                        flags[48] = 1;
                        chooseLabels();
                    } else if (flags[27] == 6) {
                        showText(eventTexts[114], 1);
                        flags[50] = 34;
                        chooseLabels();
                    } else {
                        flags[50] = 36;
                        chooseLabels();
                    }
                }
                break;

            case 34:
                if (flags[18] == 1) {
                    flags[50] = 36;
                    chooseLabels();
                }
                break;

            case 35:
                if (flags[18] == 1) {
                        // Reached only from item code 13, after equipSlots 11 and 12 are set.
                        showText(eventTexts[114], 1);
                        flags[50] = 34;
                        chooseLabels();
                }
                break;

            case 36:
                int k = getLevelForExp(slotValues[0]);
                // slotValues[5] only rises here. A gain of several levels still passes through
                // states 37 and 40 once, with the points for the new value only.
                if (slotValues[5] < k) {
                    slotValues[5] = k;
                    StringBuffer s = new StringBuffer();
                    s.append(pendingLabel).append(eventTexts[83]);
                    showText(s.toString(), 1);
                    handleKeyAction(7);
                    flags[50] = 37;
                    chooseLabels();
                } else {
                    flags[50] = 38;
                    chooseLabels();
                }
                break;

            case 37:
                if (flags[18] == 1) {
                    showText(eventTexts[134], 0);
                    flags[50] = 40;
                    chooseLabels();
                }
                break;

            case 38:
                if (randomBelow(100) < 20) {
                    // Only the first two entries of spBase are non-zero, so a drop needs flags[49]
                    // of 0 or 1 as well as the 20 percent roll.
                    if (spBase[flags[49]] == 0) {
                        showText("", 0);
                        onLongKey(2);
                        flags[48] = 2;
                        chooseLabels();
                    } else {
                        // Entries of 0 in spBase take the no-drop branch above, so the random part
                        // always gets a positive bound. flags[49] indexes both 8-entry tables: 0
                        // gives 8 + randomBelow(14) and 1 gives 26 + randomBelow(7). The result is
                        // used as an itemNames index.
                        flags[26] = levelUpBonus[flags[49]] + randomBelow(spBase[flags[49]]);
                        StringBuffer s = new StringBuffer();
                        s.append(itemNames[flags[26]]).append(eventTexts[43]);
                        showText(s.toString(), 0);
                        onLongKey(2);
                        flags[32] = 8;
                        flags[61] = 11;
                        flags[51] = 1;
                        flags[48] = 10;
                        chooseLabels();
                    }
                } else {
                    showText("", 0);
                    onLongKey(2);
                    flags[48] = 2;
                    chooseLabels();
                }
                break;

            case 39:
                if (flags[18] == 1) {
                    showText("", 0);
                    onLongKey(2);
                    flags[48] = 2;
                    chooseLabels();
                }
                break;

            case 40:
                if (flags[18] == 1) {
                    // slotValues[5] - 1 indexes the 21 entries of animationFrames, so
                    // slotValues[5] must be 1 to 21. Example: slotValues[5] 2 gives 2 points, and
                    // the last entry gives 15.
                    flags[6] = animationFrames[slotValues[5] - 1];
                    flags[7] = 0;
                    flags[8] = 0;
                    flags[9] = 0;
                    flags[10] = 0;
                    flags[28] = 0;
                    flags[50] = 42;
                    chooseLabels();
                }
                break;

            case 41:
                if (flags[18] == 1) {
                    showText(eventTexts[134], 0);
                    // State 40 reloads the points from animationFrames and zeroes flags[7] to
                    // flags[10], so a refused confirm discards the whole allocation, not only the
                    // last step.
                    flags[50] = 40;
                    chooseLabels();
                }
                break;

            case 42:
                if ((flags[0] & 0x1000) != 0 || (flags[0] & 4) != 0) {
                    // Adding 4 modulo 5 moves the cursor back one row without going negative. Row
                    // 0 wraps to row 4, the only row where confirm does anything.
                    flags[28] = (flags[28] + 4) % 5;
                } else if ((flags[0] & 0x8000) != 0 || (flags[0] & 0x100) != 0) {
                    flags[28] = (flags[28] + 1) % 5;
                } else if ((flags[0] & 0x2000) != 0 || (flags[0] & 0x10) != 0) {
                    // Every move takes one point from one of flags[7] to flags[10] and gives it to
                    // flags[6], or the reverse. Their sum therefore stays at the amount loaded in
                    // state 40.
                    if (flags[28] == 0) {
                        if (flags[7] > 0) {
                            flags[7]--;
                            flags[6]++;
                        }
                    } else if (flags[28] == 1) {
                        if (flags[8] > 0) {
                            flags[8]--;
                            flags[6]++;
                        }
                    } else if (flags[28] == 2) {
                        if (flags[9] > 0) {
                            flags[9]--;
                            flags[6]++;
                        }
                    } else if (flags[28] == 3 && flags[10] > 0) {
                        flags[10]--;
                        flags[6]++;
                    }
                } else if ((flags[0] & 0x4000) != 0 || (flags[0] & 0x40) != 0) {
                    if (flags[28] == 0) {
                        if (flags[6] > 0) {
                            flags[7]++;
                            flags[6]--;
                        }
                    } else if (flags[28] == 1) {
                        if (flags[6] > 0) {
                            flags[8]++;
                            flags[6]--;
                        }
                    } else if (flags[28] == 2) {
                        if (flags[6] > 0) {
                            flags[9]++;
                            flags[6]--;
                        }
                    } else if (flags[28] == 3 && flags[6] > 0) {
                        flags[10]++;
                        flags[6]--;
                    }
                } else if ((flags[0] & 0x10000) != 0 || (flags[0] & 0x20) != 0) {
                    if (flags[28] == 4) {
                        if (flags[6] == 0) {
                            // slotValues[2], [3], [4] and [7] receive the points only here, after
                            // every point has been placed.
                            slotValues[2] += flags[7];
                            slotValues[3] += flags[8];
                            slotValues[4] += flags[9];
                            slotValues[7] += flags[10];
                            showText("", 0);
                            flags[50] = 38;
                            chooseLabels();
                        } else {
                            // Confirming with points still in flags[6] is refused. State 41 then
                            // restarts the allocation from state 40.
                            showText(eventTexts[135], 1);
                            flags[50] = 41;
                            chooseLabels();
                        }
                    }
                }
                break;
        }
    }
}
