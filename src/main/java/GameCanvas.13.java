import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    public static final int MAP_OFFSET = -6;

    public static final int STATE_NONE = 0;

    public static final int MODE_START = 0;

    private boolean musicEnabled = true;

    private static Player musicPlayer;

    private static int currentTrack = -1;

    public static int screenWidth;

    public static int screenHeight;

    public Graphics graphics = null;

    private int[] state = new int[75];

    private static Image spriteSheet = null;

    private static Image[][] charImages2 = new Image[8][];

    private static Image titleImage = null;

    private static Image bottomRowImage = null;

    private static Image[] partImages = new Image[6];

    private static Image emblemImage;

    private byte[] buffer2 = new byte[1024];

    private static int drawMode;

    private int[] flags = { 8, 0, 0, 0, 26, 0, 0, 0 };

    Image backImage;

    Display display;

    static boolean running = true;

    int cursor;

    int[] levelGrid;

    int[][] textPositions = { {24, 92, 73, 108}, {24, 92, 60, 108}, {24, 92, 0, 0}, {24, 92, 97, 108},
            {24, 92, 37, 108}, {24, 92, 38, 109}};

    int[][] cursorBounds = { {68, 96}, {48, 74}, {56, 73}, {58, 64}, {38, 90}, {22, 68}, {64, 71}, {107, 60}};

    int[][] buttonRects = { {0, 44}, {28, 60}, {49, 72}, {147, 44}, {127, 60}, {113, 72}};

    int[][] charSpacing = { {27, 27}, {16, 16, 16, 16, 14}, {25, 25, 25}, {23, 23, 23, 24}, {15, 15, 15, 15, 9},
            {26, 26, 26}, {20, 20, 20, 20}, {23, 23, 23, 22}};

    int blinkDirection = 0;

    int blinkCounter = 0;

    int menuIndex = 0;

    int phase = 0;

    int heroOffset = 0;

    int flashStep = 0;

    int blinkCounter2 = 0;

    int blinkFrame = 0;

    boolean blinkDone = false;

    boolean active = true;

    int[][] positions = { {79, 96}, {53, 76}, {102, 79}, {60, 92}, {78, 65}, {95, 93}, {57, 83},
            {96, 72}, {87, 96}};

    boolean escaped = false;

    boolean fled = false;

    int slotTop = 0;

    int slotMiddle = 0;

    int slotBottom = 0;

    int dialogState = 0;

    int minListSize = 6;

    String[] dialogLines = null;

    int lastScene = 0;

    byte selectedIndex;

    byte mode = -1;

    byte[] saveData = new byte[4];

    Form smsForm;

    Command sendCommand;

    Command backCommand;

    Command yesCommand;

    Command noCommand;

    Command okCommand;

    public RecordStore recordStore = null;

    String[] storeNames = {"", "", "", "", "SMS5"};

    /**
     * Plays the intro one frame per call. Phase 0 fades six captions in and out while character
     * rows fade the opposite way. Phase 1 slides the emblem in, wipes with triangles, loads the
     * next screen's images and sets state[47] to 2.
     */
    public void drawScene() {
        int i = 0;
        int offsetY = 0;
        int j = 0;
        int k = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Four 44 px tiles at x = 0, 44, 88 and 132 fill a 176 px wide strip.
        for (int col = 0; col <= 3; col++) {
            graphics.drawImage(titleImage, col * 44, 29, 0);
            graphics.drawImage(bottomRowImage, col * 44, 147, 0);
        }

        // Alternates between 0 and 3 every two frames, choosing partImages 0..2 or their 3..5
        // variants.
        blinkFrame = (++blinkCounter2 / 2 % 2) * 3;
        for (k = 0; k <= 2; k++) {
            graphics.drawImage(partImages[k + blinkFrame],
                    buttonRects[k][0],
                    buttonRects[k][1],
                    0);
            // drawMode is shared static state, so it is set here on every pass instead of relying
            // on an earlier call.
            drawMode = 2;
            drawImageRegion(graphics, partImages[k + blinkFrame], buttonRects[k + 3][0], buttonRects[k + 3][1], 0, 0, 0, 0, partImages[k + blinkFrame].getWidth(), partImages[k + blinkFrame].getHeight());
        }
        if (phase == 0) {
            if (active) {
                if (blinkDirection == 0) {
                    state[4] += 12;
                } else {
                    state[4] -= 12;
                    // state[4] is the caption grey level and moves in steps of 12. It only turns
                    // around on exact hits of 252, 180 and 0, and the pause ends at 132; all are
                    // multiples of 12 (21, 15 and 11 steps). Any other step size would skip those
                    // checks and the level would run past 255.
                    if (state[4] == 180) {
                        blinkDone = true;
                    }
                }

                if (state[4] == 252) {
                    blinkDirection = 1;
                } else if (state[4] == 0) {
                    blinkDirection = 0;
                    blinkDone = false;
                    active = false;
                }

                graphics.setColor(state[4], state[4], state[4]);
                if (state[4] > 132) {
                    // Caption menuIndex uses storyLines entries 2*menuIndex+1 and +2, so menuIndex
                    // 0..5 reads entries 1..12.
                    graphics.drawString(storyLines[menuIndex * 2 + 1],
                            textPositions[menuIndex][0],
                            textPositions[menuIndex][1],
                            68);
                    graphics.drawString(storyLines[menuIndex * 2 + 2],
                            textPositions[menuIndex][2],
                            textPositions[menuIndex][3],
                            68);
                }
            } else {
                blinkCounter++;
                // In the pause after the last caption, the level stays at 0, so the final rows are
                // drawn fully opaque when phase switches to 1.
                if (menuIndex + 1 != 6) {
                    state[4] += 12;
                }

                // The pause lasts 11 frames. Starting from 0, the level climbs 12 per frame and
                // reaches 132 there, which is where the caption text starts to be drawn again.
                if (blinkCounter == 11) {
                    active = true;
                    blinkCounter = 0;

                    menuIndex++;
                    if (menuIndex == 6) {
                        phase = 1;
                    }
                }
            }
            // Characters fade in while the caption text is dark
            if (((blinkDone) || (!active) || (phase == 1)) && (state[4] < 132)) {
                if ((menuIndex == 5) || (phase == 1)) {
                    // menuIndex reaches 6 on the same frame that phase becomes 1. Pulling it back
                    // to 5 keeps menuIndex + row (5..7) inside the 8 rows of charImages2,
                    // cursorBounds and charSpacing.
                    if (menuIndex == 6) {
                        menuIndex = 5;
                    }
                    for (int row = 0; row <= 2; row++) {
                        offsetY = cursorBounds[menuIndex + row][1];
                        // charSpacing rows must have the same length as the matching charImages2
                        // rows, because both are indexed by idx. Each entry is the vertical
                        // advance to the next glyph.
                        for (int idx = 0; idx < charSpacing[menuIndex + row].length; idx++) {
                            i = charImages2[menuIndex + row][idx].getWidth();
                            j = charImages2[menuIndex + row][idx].getHeight();
                            // Glyph alpha is 252 minus the caption level: opaque when the caption
                            // is black, and down to 120 at level 132, above which the glyphs are
                            // not drawn.
                            int[] rgbData = getPixelsWithAlpha(charImages2[menuIndex + row][idx], 0, 0, i, j, 252 - state[4]);

                            graphics.drawRGB(rgbData,
                                    0,
                                    i,
                                    cursorBounds[menuIndex + row][0],
                                    offsetY,
                                    i,
                                    j,
                                    true);
                            offsetY += charSpacing[menuIndex + row][idx];
                        }
                    }
                } else {
                    offsetY = cursorBounds[menuIndex][1];
                    for (int idx = 0; idx < charSpacing[menuIndex].length; idx++) {
                        i = charImages2[menuIndex][idx].getWidth();
                        j = charImages2[menuIndex][idx].getHeight();
                        int[] rgbData = getPixelsWithAlpha(charImages2[menuIndex][idx], 0, 0, i, j, 252 - state[4]);

                        graphics.drawRGB(rgbData,
                                0,
                                i,
                                cursorBounds[menuIndex][0],
                                offsetY,
                                i,
                                j,
                                true);
                        offsetY += charSpacing[menuIndex][idx];
                    }
                }
            }

        } else if (phase == 1) {
            for (int row = 0; row <= 2; row++) {
                offsetY = cursorBounds[5 + row][1];
                for (int idx = 0; idx < charSpacing[5 + row].length; idx++) {
                    graphics.drawImage(charImages2[5 + row][idx],
                            cursorBounds[row + 5][0],
                            offsetY,
                            0);
                    offsetY += charSpacing[5 + row][idx];
                }
            }

            drawMode = 0;
            // The emblem drops 60 px per frame and moves left a third of that: (105, 0), then (85,
            // 60), then (65, 120).
            drawImageRegion(graphics, emblemImage, 105 - heroOffset / 3, 0 + heroOffset, 0, 0, 0, 6, 23, 52);
            heroOffset += 60;
            if (heroOffset >= 180) {
                // After the slide (heroOffset >= 180), flashStep goes 2, 4, 6, 8, 10. The wipe
                // widens by 15 px per unit; at 4 the base spans x = -2..134. At 10 the images are
                // replaced.
                flashStep += 2;
                graphics.setColor(0);
                if (flashStep == 2) {
                    graphics.fillTriangle(112, 28, 128, 28, 58, 173);
                } else {
                    graphics.fillTriangle(112 - (flashStep * 15), 28, 58 - (flashStep * 15), 180, 74 + (flashStep * 15), 180);
                    graphics.fillTriangle(112 - (flashStep * 15), 28, 74 + (flashStep * 15), 180, 128 + (flashStep * 15), 28);
                }

                if (flashStep >= 9) {
                    titleImage = loadImage("c/c1/c");
                    bottomRowImage = loadImage("c/c1/f");
                    loadImageInto(partImages, 0, "c/c1/s1");
                    loadImageInto(partImages, 1, "c/c1/s2");
                    loadImageInto(partImages, 2, "c/c1/s3");
                    loadImageInto(partImages, 3, "c/c1/s1_fz_v");
                    loadImageInto(partImages, 4, "c/c1/s2_fz_v");
                    loadImageInto(partImages, 5, "c/c1/s3_fz_v");
                    blinkCounter2 = 0;
                    blinkFrame = 0;
                    flashStep = 0;
                    // Drops the character images once the new screen's images are in place.
                    charImages2 = (Image[][]) null;
                    state[47] = 2;
                }
            }
        }
    }

    // Returns the region's pixels with the alpha of every non-transparent pixel replaced
    public int[] getPixelsWithAlpha(Image img, int x, int y, int w, int h, int alpha) {
        // Expects alpha in 0..255 so that it fits in the top byte.
        int ap = alpha << 24;
        int[] rgb = new int[w * h];
        try {
            img.getRGB(rgb, 0, w, x, y, w, h);
            for (int i = 0; i < rgb.length; i++) {
                // Fully transparent pixels keep alpha 0, so the sprite's cut-out stays clear.
                if ((rgb[i] & 0xFF000000) != 0x00000000) {
                    rgb[i] &= 0x00ffffff;
                    rgb[i] |= ap;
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

    public void drawMenu() {
        drawMode = 0;
        drawClippedRotated(spriteSheet, 76, 93, 0, 51, 25, 25);
        if (escaped) {
            // With menuIndex forced to 0, the escaped layout uses positions 3..5 and is drawn for
            // a single call, because the test below always clears both flags.
            menuIndex = 0;
            if (state[29] == 1) {
                // Each case is a rotation of slots 3, 4 and 5, so the three icons never share a
                // position.
                if (fled) {
                    slotTop = 4;
                    slotMiddle = 5;
                    slotBottom = 3;
                } else {
                    slotTop = 3;
                    slotMiddle = 4;
                    slotBottom = 5;
                }
            } else if (state[29] == 2) {
                if (fled) {
                    slotTop = 5;
                    slotMiddle = 3;
                    slotBottom = 4;
                } else {
                    slotTop = 4;
                    slotMiddle = 5;
                    slotBottom = 3;
                }
            } else if (fled) {
                slotTop = 3;
                slotMiddle = 4;
                slotBottom = 5;
            } else {
                slotTop = 5;
                slotMiddle = 3;
                slotBottom = 4;
            }
            drawClippedRotated(spriteSheet,
                    positions[menuIndex * 3 + slotTop][0],
                    positions[menuIndex * 3 + slotTop][1],
                    26, 49, 18, 18);
            drawClippedRotated(spriteSheet,
                    positions[menuIndex * 3 + slotMiddle][0],
                    positions[menuIndex * 3 + slotMiddle][1],
                    61, 37, 19, 18);
            drawClippedRotated(spriteSheet,
                    positions[menuIndex * 3 + slotBottom][0],
                    positions[menuIndex * 3 + slotBottom][1],
                    63, 56, 20, 17);
            if (menuIndex == 0) {
                escaped = false;
                fled = false;
            }
        } else {
            // state[29] (0..2) rotates the three icons among positions 0..2, and the same value
            // picks the label below.
            drawClippedRotated(spriteSheet,
                    positions[state[29] % 3][0],
                    positions[state[29] % 3][1],
                    26, 49, 18, 18);
            drawClippedRotated(spriteSheet,
                    positions[(state[29] + 1) % 3][0],
                    positions[(state[29] + 1) % 3][1],
                    61, 37, 19, 18);
            drawClippedRotated(spriteSheet,
                    positions[(state[29] + 2) % 3][0],
                    positions[(state[29] + 2) % 3][1],
                    63, 56, 20, 17);
            drawClippedRotated(spriteSheet, 93, 117, 26, 68, 36, 15);
            if (state[29] == 0) {
                drawText(graphics, "\u653b\u51fb", 101, 118, 0xffffff, 8, 0);
            } else if (state[29] == 1) {
                drawText(graphics, "\u9053\u5177", 101, 118, 0xffffff, 8, 0);
            } else {
                drawText(graphics, "\u9003\u8dd1", 101, 118, 0xffffff, 8, 0);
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
        if (dialogLines.length > minListSize) {
            if (dialogLines.length - dialogState < minListSize) {
                dialogState--;
            }
        }
        for (int line = dialogState; line < dialogState + minListSize && line < dialogLines.length; line++) {
            // Rows are 16 px apart starting at y = 30.
            drawText(graphics, dialogLines[line], 15, 30 + (line - dialogState) * 16, 0xffffff, 8, 0);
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
            // Reset so that the next playMusic call builds a new player even for the same track.
            currentTrack = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void playMusic(int track) {
        // Recorded before the early returns, so it holds the last request even when music is off.
        lastScene = track;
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
            }

            switch (track) {
                case MODE_START:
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
        boolean flag = true;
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
            flag = false;
            selectedIndex = 0;
            DD2MIDlet.quit();
            return flag;
        }
        if (msgConn != null) {
            try {
                msgConn.close();
            } catch (Exception ex) {
                flag = false;
                return flag;
            }
            selectedIndex = 2;
            // Marks the purchase in the byte selected by mode and persists it to store 4 before
            // the success screen is shown.
            saveData[mode] = 8;
            writeSaveData(4);
            flag = false;
            updateMenu();
            return flag;
        } else {
            flag = false;
            selectedIndex = -2;
            updateMenu();
            return flag;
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
