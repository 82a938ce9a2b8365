import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final int LINE_HEIGHT = 16;
    public static final int STATE_NONE = 0;
    public static final int MODE_START = 0;
    public Graphics graphics = null;
    public Font font;

    // state[0]: pressed key bits
    // state[4]: frame counter of the current screen
    // state[44]: main menu index
    // state[45]: options menu index
    // state[47]: current screen
    // state[57]: screen to return to from the options menu
    private int[] state = new int[75];
    private String playerName;
    private int[] stats = new int[14];
    // option values: index 0 ranges 0..2, the others 0..1
    private byte[] counts = new byte[4];
    private static Image[] images = new Image[15];
    private String[] menuItems = new String[23];
    private String[] menuLabels = new String[15];
    private String[] hudLabels = new String[15];
    private static Image background = null;
    private StringBuffer[] buffers = new StringBuffer[5];
    private int[] flags = {8, 0, 0, 0, 26, 0, 0, 0};
    private String[] menuTitles = {"教堂", "商店", "道具", "状态", "离开", "退出"};
    private String[] shopMenuItems = {"买武器", "买铠甲", "买盾牌", "买道具", "卖持有物", "出交易所"};
    private String[] floorNames = {"地上4F", "地上3F", "地上2F", "地上1F", "地下1F", "地下2F", "地下3F", "地下4F"};
    Display display;
    int cursor;
    int blinkTick;
    int colIndex;
    String[] inputChars = new String[14];
    int inputLength2 = 0;
    int inputLength = 0;
    int[] levelGrid;
    int menuDepth = 0;
    int[][] buttonRects = {
        {0, 44}, {28, 60}, {49, 72},
        {147, 44}, {127, 60}, {113, 72},
    };
    boolean active = true;
    byte selectedIndex;
    byte mode = -1;
    byte[] saveData = new byte[4];
    Form form;

    /**
     * Advances one frame: dispatches on the current screen in state[47], then clears the key bits
     * so each press acts in only one frame.
     */
    public void update() {
        // Starts a six-frame countdown in state[5] and clears the request flag.
        if (counts[2] == 1 && state[72] == 1) {
            state[5] = 6;
            state[72] = 0;
        }
        if (state[5] != 0) {
            state[5]--;
            if (state[5] < 0) {
                state[5] = 0;
            }
            if (state[5] == 0) {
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
                        display.setCurrent(form);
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
                        display.setCurrent(form);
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
                // Row 4 holds no option value and counts has only four entries. Returning here
                // also skips clearKeyState at the end of update.
                if (state[45] > 3) {
                    return;
                }
                // counts is a byte array, so the value is clamped at 0 instead of going negative.
                counts[state[45]] -= 1;
                if (counts[state[45]] < 0) {
                    counts[state[45]] = 0;
                }
                applyOptions();
            } else if ((state[0] & 0x4000) != 0 || (state[0] & 0x40) != 0) {
                if (state[45] > 3) {
                    return;
                }
                counts[state[45]] += 1;
                // Option 0 is capped at 2 and options 1 to 3 at 1, matching the ranges noted for
                // counts.
                if (state[45] == 0 && counts[state[45]] > 2) {
                    counts[state[45]] = 2;
                } else if ((state[45] == 1 || state[45] == 2 || state[45] == 3) && counts[state[45]] > 1) {
                    counts[state[45]] = 1;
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
                    inputLength2 = 0;
                    inputLength = 0;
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
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || state[4] > (menuItems.length + 14) * 16) {
                resetGame();
                playMusic(0);
                state[52] = 0;
                state[47] = 9;
                menuDepth = 0;
                chooseLabels();
            }
        } else if (state[47] == 22) {
            state[4]++;
            // The timeout here is (15 + 14) * 16 = 464 frames.
            if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || state[4] > (menuLabels.length + 14) * 16) {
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
            if (state[4] > (hudLabels.length + 14) * 16) {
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
                updateState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state[47] == 10) {
            updateGameLogic();
        } else if (state[47] == 11) {
            if ((state[0] & 0x20000) != 0) {
                state[45] = 0;
                state[57] = state[47];
                state[47] = 6;
                chooseLabels();
                // This return also skips clearKeyState, so the back bit is still set after this
                // frame.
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
                    menuDepth = 0;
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
                    menuDepth = 0;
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
}
