import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int STATE_NONE = 0;
    public static final int STATE_MENU = 2;
    private int[] vars = new int[75];
    private String heroName;
    private int[] extraStates = new int[14];
    private byte[] options = new byte[4];
    private String[] menuText = new String[15];
    private static Image imgTitle = null;
    private static Image imgRes = null;
    private byte[] mapData = new byte[1024];
    private StringBuffer readBuf = new StringBuffer();
    private StringBuffer[] msgs = new StringBuffer[4];
    private StringBuffer[] msgBufs = new StringBuffer[5];
    private String[] enemyNames = new String[50];
    private int[][] enemyStats = new int[50][6];
    private String enemyName = "";
    private int[] foeStats = new int[7];
    private String[] itemNames = new String[35];
    private String[] descriptions = new String[35];
    private int[][] itemData = new int[35][4];
    private int[] inventory = new int[30];
    private int[] listSlots = new int[30];
    private int[] cursorSlots = new int[31];
    private String[][] events = new String[20][5];
    private int[] flags = new int[14];
    private String[] texts = new String[146];
    // value indexed by level - 1
    private int[] hpTable = {20, 30, 50, 70, 90, 120, 150, 180, 220, 260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990,
            65535};
    // base gold found, indexed by map
    private int[] goldBonus = {30, 20, 10, 1, 40, 50, 60, 70};
    int width;
    int height;
    StringBuffer pendingLine = new StringBuffer();
    int msg_WT = 0;
    boolean notesChanged = false;
    int frameCount = 0;
    int[][] spotPositions = {{68, 96}, {48, 74}, {56, 73}, {58, 64}, {38, 90}, {22, 68}, {64, 71}, {107, 60}};
    boolean firstFrame = true;
    int counter = 0;
    /**
     * Null until the first note is stored; case 13 only ever appends to it.
     */
    String[] notes = null;

    /**
     * Runs one step of state 3. vars[51] is the sub-state and vars[32] selects the branch in
     * sub-state 0. Text sub-states wait for vars[18] == 1, meaning the text has finished.
     * Sub-state 1 then enters the sub-state held in vars[61].
     */
    private void updateState3() {
        // text that did not fit in the message box is shown next
        if (msg_WT == 1) {
            // Set before showing so this block runs once per overflow. The pending line is read
            // with toString before it is cleared; clearing first would show empty text.
            msg_WT = -1;
            showText(pendingLine.toString(), 1);
            pendingLine.setLength(0);
            vars[51] = 2;
        }
        switch (vars[51]) {
            case 0:
                if (vars[32] == 3) {
                    showText(texts[39], 0);
                    vars[61] = 11;
                    vars[51] = 1;
                    break;
                }
                if (vars[32] == 4) {
                    showText(texts[40], 0);
                    vars[61] = 11;
                    vars[51] = 1;
                    break;
                }
                // Kind 5 skips this chain and gets the prompt with texts[41] below.
                if (vars[32] != 5 && vars[32] != 3) {
                    if (vars[32] == 6) {
                        vars[25] = findEvent(extraStates[8]);
                        if (vars[25] == -1) {
                            // With no event, the enemy index is vars[55] plus random(vars[56]).
                            vars[27] = vars[55] + random(vars[56]);
                        } else {
                            // A column 4 flag that is already set means the event is done and no
                            // battle starts.
                            int parseInt = Integer.parseInt(events[vars[25]][4]);
                            if (parseInt != -1 && flags[parseInt] == 1) {
                                vars[48] = 2;
                                switchMode();
                                break;
                            }
                            vars[27] = Integer.parseInt(events[vars[25]][2]);
                            if (vars[27] == -1) {
                                vars[48] = 2;
                                switchMode();
                            }
                        }
                        vars[62] = 1;
                        showText("", 0);
                        vars[3] = 0;
                        vars[22] = 0;
                        vars[23] = 0;
                        vars[4] = 0;
                        vars[29] = 0;
                        enemyName = enemyNames[vars[27]];
                        for (int i = 0; i < 6; i++) {
                            foeStats[i] = enemyStats[vars[27]][i];
                        }
                        // Slot 6 keeps the starting value of stat 0.
                        foeStats[6] = foeStats[0];
                        prepareBattle();
                        playSound(10);
                        vars[48] = 8;
                        vars[50] = 0;
                        switchMode();
                        break;
                    }
                    if (vars[32] == 7) {
                        showText(texts[42], 0);
                        vars[61] = 11;
                        vars[51] = 1;
                        break;
                    }
                    if (vars[32] == 8) {
                        if (mapData[extraStates[8]] == 8) {
                            vars[25] = findEvent(extraStates[8]);
                            if (vars[25] == -1) {
                                showText(texts[44], 1);
                                vars[51] = 2;
                                break;
                            }
                            int parseInt = Integer.parseInt(events[vars[25]][4]);
                            // A flag still at 0 means the chest is unopened. Column 2 holds the
                            // item; -1 marks it empty, so the flag is set and later visits show
                            // texts[44].
                            if (parseInt != -1 && flags[parseInt] == 0) {
                                vars[26] = Integer.parseInt(events[vars[25]][2]);
                                if (vars[26] == -1) {
                                    showText(texts[56], 1);
                                    vars[51] = 2;
                                    flags[parseInt] = 1;
                                    break;
                                }
                                showText(new StringBuffer().append(itemNames[vars[26]]).append(texts[43]).toString(), 0);
                                vars[61] = 11;
                                vars[51] = 1;
                                break;
                            }
                            showText(texts[44], 1);
                            vars[51] = 2;
                            break;
                        }
                        showText(texts[44], 1);
                        vars[51] = 2;
                        break;
                    }
                    if (vars[32] == 9) {
                        showText(texts[45], 1);
                        vars[61] = 13;
                        vars[51] = 1;
                        break;
                    }
                    if (vars[32] == 10) {
                        showText(texts[46], 0);
                        vars[51] = 10;
                        break;
                    }
                    if (vars[32] == 11) {
                        vars[25] = findEvent(extraStates[8]);
                        if (vars[25] == -1) {
                            vars[31] = 0;
                        } else {
                            vars[31] = Integer.parseInt(events[vars[25]][2]);
                        }
                        showText(texts[47], 0);
                        vars[61] = 11;
                        vars[51] = 1;
                        break;
                    }
                    if (vars[32] == 12) {
                        vars[51] = 16;
                        break;
                    }
                    if (vars[32] == 13) {
                        extraStates[9] = random(4);
                        vars[35] = 1;
                        showText(texts[49], 0);
                        vars[51] = 2;
                        break;
                    }
                    if (vars[32] == 14) {
                        vars[25] = findEvent(extraStates[8]);
                        if (vars[25] == -1) {
                            vars[30] = 0;
                        } else {
                            vars[30] = Integer.parseInt(events[vars[25]][2]);
                        }
                        showText(texts[50], 0);
                        vars[61] = 11;
                        vars[51] = 1;
                        break;
                    }
                    if (vars[32] == 15) {
                        vars[25] = findEvent(extraStates[8]);
                        if (vars[25] == -1) {
                            // The amount depends on the map in vars[49], which must be 0 to 7 for
                            // goldBonus. On map 2 it is 10 plus random(11). The total is capped at
                            // 99999.
                            int i = goldBonus[vars[49]] + random(11);
                            extraStates[1] += i;
                            if (extraStates[1] > 99999) {
                                extraStates[1] = 99999;
                            }
                            showText(new StringBuffer().append(heroName).append(texts[6]).append(Integer.toString(i)).append(texts[51])
                                    .toString(), 1);
                            vars[51] = 2;
                            // Rewriting the tile to 1 stops this spot from giving gold again,
                            // since classifyTile has no case for 1.
                            mapData[extraStates[8]] = 1;
                            break;
                        }
                        int parseInt = Integer.parseInt(events[vars[25]][4]);
                        if (parseInt != -1 && flags[parseInt] == 1) {
                            showText(texts[64], 1);
                            vars[51] = 2;
                            break;
                        }
                        // Column 3 names a flag that must already be set before the item is given.
                        int parseInt1 = Integer.parseInt(events[vars[25]][3]);
                        if (parseInt1 != -1 && flags[parseInt1] == 0) {
                            showText(texts[52], 1);
                            vars[51] = 2;
                            break;
                        }
                        // Kind 17 gives vars[26] on the next call, starting again from sub-state
                        // 0.
                        vars[26] = Integer.parseInt(events[vars[25]][2]);
                        vars[32] = 17;
                        vars[51] = 0;
                        break;
                    }
                    if (vars[32] == 16) {
                        if (vars[30] == 0) {
                            if (flags[7] == 0) {
                                showText(texts[66], 1);
                                vars[51] = 2;
                                break;
                            }
                            if (flags[4] == 0) {
                                vars[26] = 34;
                                showText(texts[67], 1);
                                vars[51] = 8;
                                break;
                            }
                            showText(texts[66], 1);
                            vars[51] = 2;
                            break;
                        }
                        if (vars[30] == 1) {
                            showText(texts[68], 1);
                            vars[51] = 2;
                            break;
                        }
                        if (vars[30] == 2) {
                            if (flags[5] != 0 && flags[6] != 0 && flags[7] != 0) {
                                if (flags[8] == 0) {
                                    vars[26] = 33;
                                    showText(texts[70], 1);
                                    vars[51] = 8;
                                    break;
                                }
                                if (flags[9] == 0) {
                                    vars[26] = 32;
                                    showText(texts[70], 1);
                                    vars[51] = 8;
                                    break;
                                }
                                showText(texts[66], 1);
                                vars[51] = 2;
                                break;
                            }
                            showText(texts[69], 1);
                            vars[51] = 2;
                        }
                        break;
                    }
                    if (vars[32] == 17) {
                        if (vars[26] < 0 || vars[26] >= 35) {
                            vars[48] = 2;
                            switchMode();
                        }
                        // addItem returns -1 when the item does not fit. The prompt that follows
                        // leads through sub-states 6 and 18 to the list where an item can be
                        // swapped out.
                        if (addItem(vars[26]) == -1) {
                            showText(texts[53], 0);
                            vars[61] = 11;
                            vars[51] = 1;
                            break;
                        }
                        showText(new StringBuffer().append(itemNames[vars[26]]).append(texts[54]).toString(), 1);
                        vars[51] = 9;
                        break;
                    }
                    if (vars[32] == 18) {
                        vars[14] = 0;
                        buildItemList(4);
                        vars[51] = 12;
                        break;
                    }
                    if (vars[32] == 19) {
                        vars[25] = findEvent(extraStates[8]);
                        if (vars[25] == -1) {
                            vars[48] = 2;
                            switchMode();
                            break;
                        }
                        playSound(14);
                        int parseInt = Integer.parseInt(events[vars[25]][2]);
                        if (parseInt == -1) {
                            vars[54] = 0;
                            vars[48] = 1;
                            switchMode();
                            break;
                        }
                        // Column 2 holds the destination position; -1 leaves through vars[48] = 1
                        // instead of moving.
                        extraStates[8] = parseInt;
                        refreshMap();
                        showText(texts[71], 0);
                        vars[51] = 2;
                        break;
                    }
                    vars[48] = 2;
                    switchMode();
                    break;
                }
                showText(texts[41], 0);
                vars[61] = 11;
                vars[51] = 1;
                break;
            case 1:
                if (vars[18] == 1) {
                    // A two-choice prompt always opens with choice 0 selected.
                    if (vars[61] == 11) {
                        vars[24] = 0;
                    }
                    vars[51] = vars[61];
                }
                break;
            case 2:
                if (vars[18] == 1) {
                    vars[48] = 2;
                    switchMode();
                }
                break;
            case 4:
                if (vars[18] == 1) {
                    extraStates[6] = 0;
                    showText("", 0);
                    vars[32] = 2;
                    vars[54] = 0;
                    vars[48] = 1;
                    switchMode();
                }
                break;
            case 5:
                if (vars[18] == 1) {
                    playSound(15);
                    vars[32] = 4;
                    vars[54] = 0;
                    vars[48] = 1;
                }
                break;
            case 6:
                if (vars[18] == 1) {
                    vars[32] = 18;
                    vars[51] = 0;
                }
                break;
            case 7:
                if (vars[18] == 1) {
                    showText(texts[128], 0);
                    vars[51] = 6;
                }
                break;
            case 8:
                if (vars[18] == 1) {
                    vars[32] = 17;
                    vars[51] = 0;
                }
                break;
            case 9:
                if (vars[18] == 1) {
                    vars[51] = 17;
                }
                break;
            case 10:
                if (vars[18] == 1) {
                    vars[4] = 0;
                    vars[72] = 1;
                    vars[51] = 18;
                }
                break;
            case 11:
                // two-choice prompt: direction keys toggle, fire confirms
                if ((vars[0] & 0x10000) == 0 && (vars[0] & 0x20) == 0) {
                    if ((vars[0] & 0x1000) == 0 && (vars[0] & 4) == 0) {
                        if ((vars[0] & 0x8000) == 0 && (vars[0] & 0x100) == 0) {
                            break;
                        }
                        vars[24] = (vars[24] + 1) % 2;
                        break;
                    }
                    vars[24] = (vars[24] + 1) % 2;
                    break;
                }
                if (vars[24] == 0) {
                    if (vars[32] != 3 && vars[32] != 4 && vars[32] != 5) {
                        if (vars[32] == 7) {
                            vars[51] = 0;
                            vars[32] = 15;
                            break;
                        }
                        if (vars[32] == 8) {
                            vars[51] = 0;
                            vars[32] = 17;
                            break;
                        }
                        if (vars[32] != 15 && vars[32] != 17) {
                            if (vars[32] == 11) {
                                vars[51] = 14;
                                break;
                            }
                            if (vars[32] == 14) {
                                vars[32] = 16;
                                vars[51] = 0;
                            }
                            break;
                        }
                        showText(texts[128], 0);
                        vars[51] = 6;
                        break;
                    }
                    vars[54] = 0;
                    vars[48] = 1;
                    break;
                }
                if (vars[24] == 1) {
                    // Declining for kinds 7, 8, 15 and 17 shows texts[57] first; other kinds leave
                    // at once.
                    if (vars[32] != 7 && vars[32] != 8 && vars[32] != 15 && vars[32] != 17) {
                        showText("", 0);
                        vars[48] = 2;
                        switchMode();
                        break;
                    }
                    showText(texts[57], 0);
                    vars[51] = 2;
                    switchMode();
                }
                break;
            case 12:
                if (moveCursor() == 1) {
                    // -2 marks the cancel entry of the list.
                    if (cursorSlots[vars[14]] == -2) {
                        showText(texts[57], 1);
                        vars[51] = 2;
                        break;
                    }
                    // A zero in column 2 of itemData means the item cannot be given up; sub-state
                    // 7 shows the message and returns to the list.
                    if (itemData[inventory[listSlots[vars[14]]]][2] == 0) {
                        showText(texts[129], 1);
                        vars[51] = 7;
                        break;
                    }
                    // The chosen item is removed before the new one is added, so the freed slot is
                    // available.
                    removeItem(vars[14]);
                    addItem(vars[26]);
                    showText(new StringBuffer().append(itemNames[vars[26]]).append(texts[54]).toString(), 1);
                    vars[51] = 9;
                }
                break;
            case 13:
                {
                    vars[25] = findEvent(extraStates[8]);
                    String text = events[vars[25]][1];
                    if (text.equals("")) {
                        showText(texts[58], 1);
                        vars[51] = 2;
                    } else {
                        // split the text into pieces of 12 characters
                        int count = text.length() / 12;
                        if (text.length() % 12 != 0) {
                            count++;
                        }
                        String[] parts = new String[count];
                        int start = 0;
                        int unused = 0;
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
                                    notesChanged = false;
                                    break;
                                }
                                notesChanged = true;
                            }
                            // Array length is fixed, so notes is rebuilt one size larger by
                            // copying.
                            if (notesChanged) {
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
                            notesChanged = false;
                        } else {
                            notes = new String[count];
                            for (int n = 0; n < count; n++) {
                                notes[n] = parts[n];
                            }
                        }
                        showText(text, 1);
                        vars[51] = 2;
                    }
                    if (notes != null) {
                        for (int n = 0; n < notes.length; n++) {
                            System.out.println(new StringBuffer().append("  ").append(notes[n]).toString());
                        }
                    }
                    break;
                }
            case 14:
                if (vars[31] == 0) {
                    // extraStates[5] must be 1 to 21 to index hpTable; level 3 restores 50.
                    extraStates[6] = hpTable[extraStates[5] - 1];
                    showText(texts[106], 1);
                    vars[51] = 2;
                    break;
                }
                if (vars[31] == 1) {
                    if (extraStates[13] == 1) {
                        extraStates[13] = 0;
                        showText(new StringBuffer().append(heroName).append(texts[132]).toString(), 1);
                    } else {
                        showText(texts[59], 1);
                    }
                    vars[51] = 2;
                    break;
                }
                if (vars[31] == 2) {
                    extraStates[13] = 1;
                    showText(texts[60], 1);
                    vars[51] = 2;
                    break;
                }
                if (vars[31] == 3) {
                    showText("", 0);
                    vars[61] = 18;
                    vars[51] = 10;
                }
                break;
            case 15:
                if (extraStates[6] == 0) {
                    showText(new StringBuffer().append(heroName).append(texts[61]).toString(), 1);
                    vars[51] = 4;
                    break;
                }
                vars[48] = 2;
                switchMode();
                break;
            case 16:
                {
                    vars[25] = findEvent(extraStates[8]);
                    if (vars[25] == -1) {
                        showText(texts[48], 0);
                        vars[61] = 18;
                        vars[51] = 10;
                        break;
                    }
                    int parseInt = Integer.parseInt(events[vars[25]][2]);
                    // Column 2 of the event chooses the outcome: 1 goes to sub-state 5 and 2 to
                    // sub-state 4. With no event, the damage steps of sub-states 10 and 18 run.
                    if (parseInt == 1) {
                        showText(new StringBuffer().append(texts[48]).append("\n").append(heroName).append(texts[62]).toString(), 1);
                        vars[51] = 5;
                        break;
                    }
                    if (parseInt == 2) {
                        showText(new StringBuffer().append(texts[48]).append("\n").append(heroName).append(texts[63]).toString(), 1);
                        vars[51] = 4;
                    }
                    break;
                }
            case 17:
                if (vars[25] != -1) {
                    int parseInt = Integer.parseInt(events[vars[25]][4]);
                    // Column 4 of an event names the flag that marks it done; -1 means it has
                    // none.
                    if (parseInt != -1) {
                        flags[parseInt] = 1;
                    }
                    // Item 33 is always followed by item 32: flag 8 is set and the state loops
                    // back to kind 17 with item 32, and granting that one sets flag 9.
                    if (vars[26] == 34) {
                        flags[4] = 1;
                    } else {
                        if (vars[26] == 33) {
                            flags[8] = 1;
                            vars[26] = 32;
                            vars[32] = 17;
                            vars[51] = 0;
                            break;
                        }
                        if (vars[26] == 32) {
                            flags[9] = 1;
                        }
                    }
                    showText("", 0);
                    vars[48] = 2;
                    switchMode();
                    break;
                }
                showText("", 0);
                vars[48] = 2;
                switchMode();
                break;
            case 18:
                // shake for seven frames, then apply the damage
                vars[4]++;
                if (vars[22] < 0 && random(2) == 0) {
                    vars[22] = 2 + random(3);
                } else {
                    vars[22] = -2 - random(3);
                }
                if (vars[23] < 0 && random(2) == 0) {
                    vars[23] = 2 + random(3);
                } else {
                    vars[23] = -2 - random(3);
                }
                if (vars[4] == 7) {
                    vars[4] = 0;
                    vars[22] = 0;
                    vars[23] = 0;
                    int i = 3 + random(3);
                    showText(new StringBuffer().append(heroName).append(texts[6]).append(texts[34]).append(Integer.toString(i))
                            .toString(), 0);
                    extraStates[6] -= i;
                    if (extraStates[6] <= 0) {
                        // Clamped to zero so that case 15, entered through vars[61] = 15, can test
                        // for exactly zero.
                        extraStates[6] = 0;
                    }
                    vars[61] = 15;
                    vars[51] = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the list cursor vars[14] with wrap-around. Returns 1 when confirm is pressed,
     * otherwise 0.
     */
    private int moveCursor() {
        int i = vars[14];
        if ((vars[0] & 0x1000) == 0 && (vars[0] & 4) == 0) {
            if ((vars[0] & 0x8000) == 0 && (vars[0] & 0x100) == 0) {
                // Confirm returns 1 without moving the cursor, and the caller reads the entry at
                // vars[14].
                if ((vars[0] & 0x10000) != 0 || (vars[0] & 0x20) != 0) {
                    return 1;
                }
            } else {
                i = (i + 1) % vars[15];
                splitDescription(cursorSlots[i]);
            }
        } else {
            // Adding vars[15] before the modulo keeps the index from going negative: with five
            // entries, stepping back from 0 gives 4. vars[15] must be at least 1, or the modulo
            // throws.
            i = (i + vars[15] - 1) % vars[15];
            splitDescription(cursorSlots[i]);
        }
        // keep the cursor within the nine visible rows
        if (i < vars[16]) {
            vars[16] = i;
        }
        if (i > vars[16] + 8) {
            vars[16] = i - 8;
        }
        vars[14] = i;
        return 0;
    }

    /**
     * Moves characters from readBuf into the message rows. Returns vars[18], which is 1 once the
     * text has finished.
     */
    private int advanceText() {
        vars[21] = (vars[21] + 1) % 4;
        if (readBuf.length() == 0) {
            vars[19] = 1;
            // In mode 1 the text stays until a confirm bit is pressed. showText("", 0) then
            // switches to mode 0, so the next call sets vars[18] and the waiting sub-state moves
            // on. Mode 0 finishes as soon as the buffer is empty.
            if (vars[20] != 0) {
                if ((vars[0] & 0x10000) != 0 || (vars[0] & 0x20) != 0) {
                    showText("", 0);
                    if (msg_WT > 1) {
                        msg_WT--;
                    }
                }
            } else {
                vars[18] = 1;
            }
        } else {
            // options[0] + 1 characters move per call: options[0] = 0 prints one character per
            // call and 3 prints four.
            for (int i = 0; i < options[0] + 1 && readBuf.length() != 0; i++) {
                char charAt = readBuf.charAt(0);
                readBuf.deleteCharAt(0);
                // A newline ends the row and returns at once, so the rest of this call's character
                // quota is dropped.
                if (charAt == '\n') {
                    vars[17]++;
                    return vars[18];
                }
                // Row width is measured in bytes of the platform default encoding, so a character
                // that encodes to two bytes uses two of the 12; six such characters fill a row.
                if (new StringBuffer().append(msgs[vars[17]].toString()).append(charAt).toString().getBytes().length > 12) {
                    vars[17]++;
                }
                // Only rows 0 and 1 are kept in msgs; any later character goes to pendingLine, and
                // msg_WT = 3 marks that overflow text is waiting.
                if (vars[17] < 2) {
                    msgs[vars[17]].append(charAt);
                } else {
                    msg_WT = 3;
                    pendingLine.append(charAt);
                }
            }
        }
        return vars[18];
    }

    /**
     * Queues s for advanceText and clears the rows. i is the mode stored in vars[20]: 1 waits for
     * confirm after the text ends, 0 does not.
     */
    private void showText(String s, int i) {
        vars[18] = 0;
        vars[17] = 0;
        vars[20] = i;
        readBuf.setLength(0);
        readBuf.append(s);
        vars[21] = 0;
        vars[19] = 0;
        for (int i1 = 0; i1 < 4; i1++) {
            msgs[i1].setLength(0);
        }
    }

    /**
     * Splits an item description into five rows of at most 12 bytes each; text past the fifth row
     * is dropped.
     */
    private void splitDescription(int i) {
        for (int i1 = 0; i1 < 5; i1++) {
            msgBufs[i1].setLength(0);
        }
        // -1 and -2 are list entries without a description
        if (i != -1 && i != -2) {
            String s = descriptions[i].toString();
            int i1 = 0;
            for (int i2 = 0; i2 < s.length(); i2++) {
                char charAt = s.charAt(i2);
                if (new StringBuffer().append(msgBufs[i1].toString()).append(charAt).toString().getBytes().length > 12) {
                    i1++;
                }
                if (i1 > 4) {
                    break;
                }
                msgBufs[i1].append(charAt);
            }
            return;
        }
    }

    /**
     * Maps the mapData byte at position extraStates[8] to an action kind.
     */
    private int classifyTile() {
        int i = 0;
        vars[25] = -1;
        vars[30] = -1;
        vars[31] = -1;
        vars[26] = -1;
        // Every field filled from an event is reset to -1 first, so a value from the previous tile
        // is not reused.
        if (vars[49] == 3 && extraStates[8] == 961) {
            i = 3;
        } else if (mapData[extraStates[8]] == 2) {
            i = 4;
        } else if (mapData[extraStates[8]] == 3) {
            i = 5;
        } else if (mapData[extraStates[8]] == 6) {
            i = 6;
        } else if (mapData[extraStates[8]] == 7) {
            i = 7;
        } else if (mapData[extraStates[8]] == 8) {
            i = 0;
        } else if (mapData[extraStates[8]] == 9) {
            i = 9;
        } else if (mapData[extraStates[8]] == 10) {
            i = 10;
        } else if (mapData[extraStates[8]] == 11) {
            i = 11;
        } else if (mapData[extraStates[8]] == 12) {
            i = 12;
        } else if (mapData[extraStates[8]] == 13) {
            i = 13;
        } else if (mapData[extraStates[8]] == 14) {
            i = 14;
        } else if (mapData[extraStates[8]] == 15) {
            if (random(2) == 0) {
                i = 6;
            } else {
                i = 7;
            }
        } else if (mapData[extraStates[8]] == 16) {
            i = 19;
        }
        return i;
    }
}
