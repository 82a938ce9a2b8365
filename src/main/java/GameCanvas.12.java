import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that handles name entry, text resource parsing and sprite drawing. The images
 * and drawMode are static, so they are shared by every instance.
 */
final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final int STATE_NONE          = 0;
    private boolean musicEnabled = true;
    DirectGraphics directGraphics = null;
    public Graphics graphics = null;
    public Font font;
    private int[] state = new int[75];
    private String playerName;
    private static Image[] images = new Image[15];
    private int caretX;
    private static Image spriteSheet = null;
    private static Image introImage = null;
    private static Image bgImage = null;
    private static Image background = null;
    private static Image backBuffer = null;
    private static Image backImage2 = null;
    private static int drawMode = 0;
    private int[] hpRowOffsets = {30, 20, 10, 1, 40, 50, 60, 70};
    private String[] menuTitles = {"教堂", "商店", "道具",  "状态", "离开", "退出"};
    private String[] speedLabels = {"慢", "中", "快"};
    Image backImage;
    int cursor;
    /**
     * Character counts after UTF-8 decoding, not byte counts, indexed by the i argument of
     * readTextResource.
     */
    int[] textLengths = {671, 414, 607, 234, 2837, 1386, 1788, 399, 410, 321, 305, 375, 342, 556, 605};
    /**
     * One string per typed position of the name being entered.
     */
    String[] inputChars = new String[14];
    int inputLength2 = 0;
    int inputLength = 0;
    int[] pixels;
    int[] levelGrid;
    int menuDepth = 0;

    /**
     * Reads /s.txt into bs with a single read(). Returns the number of bytes read, which may be
     * less than bs.length, or -1 when the resource is missing or the read fails; the exception is
     * printed.
     */
    private int loadResource(String s, byte[] bs) {
        int i = -1;
        try {
            try {
                i = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).append(".txt").toString())).read(bs);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(" read Data length ").append(s).toString());
                e.printStackTrace();
            }
            return i;
        } finally {
        }
    }

    private String readTextResource(String s, int i) {
        char[] cs = new char[textLengths[i]];
        Object o = null;
        Object o1 = null;
        InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).append(".txt").toString());
        try {
            new InputStreamReader(resourceAsStream, "UTF-8").read(cs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(cs);
    }

    /**
     * Fills ss with the lines of s split on '\n' and stops once ss is full. Extra lines are
     * ignored, and if there are fewer lines the remaining entries are left untouched.
     */
    private void splitLines(String s, String[] ss) {
        int i = 0;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        while (i1 <= s.length() - 1) {
            int i4 = i1;
            int i5;
            while (true) {
                if (s.charAt(i1) == '\n') {
                    // The end index stops before the character that precedes '\n', so a '\r' from
                    // CRLF endings is dropped. An empty line with a bare '\n' gives end < start
                    // and throws. A last line with no '\n' also loses its final character.
                    i5 = i1 - 1;
                    i1++;
                    break;
                }
                if (i1 + 1 == s.length()) {
                    i5 = i1;
                    break;
                }
                i1++;
            }
            ss[i] = s.substring(i4, i5);
            i++;
            if (i == ss.length) {
                return;
            }
        }
    }

    /**
     * Parses s into rows of comma-separated fields. Row i1 fills ss[i1] up to that row's own
     * length, so rows may differ in width.
     */
    private void parseTable(String s, String[][] ss) {
        int i = 0;
        int i1 = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        while (i2 <= s.length() - 1) {
            int i5 = i2;
            int i6;
            while (true) {
                if (s.charAt(i2) == '\n') {
                    i6 = i2 - 1;
                    i2++;
                    break;
                }
                if (i2 + 1 == s.length()) {
                    i6 = i2;
                    break;
                }
                i2++;
            }
            // Unlike splitLines, this keeps the character before '\n', for example a '\r'.
            String s1 = s.substring(i5, i6 + 1);
            int i7 = 0;
            int i8 = 0;
            int i9 = 0;
            while (i8 < s1.length()) {
                int i10 = i8;
                i8 = s1.indexOf(44, i8);
                // The last field drops its final character, which strips that '\r'. A row with no
                // such character loses a real one.
                if (i8 == -1) {
                    ss[i1][i9] = s1.substring(i10, s1.length() - 1);
                } else {
                    ss[i1][i9] = s1.substring(i10, i8);
                }
                i8++;
                i9++;
                // A row needs at least ss[i1].length fields, and extra fields are ignored. With
                // fewer fields, the position goes from -1 back to 0 and scanning starts again at
                // the beginning of the line.
                if (i9 == ss[i1].length) {
                    break;
                }
            }
            i1++;
            if (i1 == ss.length) {
                return;
            }
        }
    }

    /**
     * Left-pads with zeros to i1 characters: padNumber(7, 3) gives "007". A value already i1 or
     * more characters long is returned unchanged.
     */
    private String padNumber(int i, int i1) {
        StringBuffer buffer = new StringBuffer();
        for (int i2 = 0; i2 < i1 - Integer.toString(i).length(); i2++) {
            buffer.append("0");
        }
        buffer.append(Integer.toString(i));
        return buffer.toString();
    }

    /**
     * Multi-tap entry into inputChars, driven by the key bits in state[0]. inputLength2 is the
     * current slot, caretX is that slot's pixel x, and inputLength is the last digit key used.
     * Every slot must hold a non-null string ("" when unused), because each one is compared with
     * equals and joined into playerName.
     */
    public void cycleKeyInput()
    {
        int i = -1;
        // The slot index only advances while it is below 10, so this path never writes slots
        // 11–13.
        int i1 = 10;
        // Clear is a separate if, so it can combine with one other key in the same call. A filled
        // slot is emptied. An empty slot steps back one place (never below 0), moves the caret
        // left by that character's width and clears it.
        if ((state[0] & 8192) != 0)
        {
            if (!inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "";
            } else {
                inputLength2--;
                if (inputLength2 < 0)
                {
                    inputLength2 = 0;
                }
                caretX -= font.stringWidth(inputChars[inputLength2]);
                inputChars[inputLength2] = "";
            }
        }
        if ((state[0] & 16384) != 0)
        {
            // Moves right only over a filled slot, so no empty gaps are left inside the name.
            if (inputLength2 < i1 && !inputChars[inputLength2].equals(""))
            {
                System.out.println(new StringBuffer().append(" width ").append(font.stringWidth(inputChars[inputLength2])).toString());
                caretX += font.stringWidth(inputChars[inputLength2]);
                inputLength2++;
            }
        } else if ((state[0] & 2) != 0)
        {
            // Repeated presses of one key cycle through its group and wrap around. An empty slot
            // starts at the group's first character.
            if (inputChars[inputLength2].equals("1"))
            {
                inputChars[inputLength2] = "-";
            } else if (inputChars[inputLength2].equals("-"))
            {
                inputChars[inputLength2] = "_";
            } else if (inputChars[inputLength2].equals("_"))
            {
                inputChars[inputLength2] = ".";
            } else if (inputChars[inputLength2].equals("."))
            {
                inputChars[inputLength2] = "@";
            } else if (inputChars[inputLength2].equals("@"))
            {
                inputChars[inputLength2] = "1";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "1";
            } else {
                // The slot holds a character this key does not cycle through, so it is committed
                // and the next slot starts this key's group. The check skips advancing when this
                // same key was the last one pressed.
                if (inputLength2 < i1 && inputLength != 1)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "1";
            }
            i = 1;
        } else if ((state[0] & 4) != 0)
        {
            if (inputChars[inputLength2].equals("A"))
            {
                inputChars[inputLength2] = "B";
            } else if (inputChars[inputLength2].equals("B"))
            {
                inputChars[inputLength2] = "C";
            } else if (inputChars[inputLength2].equals("C"))
            {
                inputChars[inputLength2] = "a";
            } else if (inputChars[inputLength2].equals("a"))
            {
                inputChars[inputLength2] = "b";
            } else if (inputChars[inputLength2].equals("b"))
            {
                inputChars[inputLength2] = "c";
            } else if (inputChars[inputLength2].equals("c"))
            {
                inputChars[inputLength2] = "2";
            } else if (inputChars[inputLength2].equals("2"))
            {
                inputChars[inputLength2] = "A";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "A";
            } else {
                if (inputLength2 < i1 && inputLength != 2)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "A";
            }
            i = 2;
        } else if ((state[0] & 8) != 0)
        {
            if (inputChars[inputLength2].equals("D"))
            {
                inputChars[inputLength2] = "E";
            } else if (inputChars[inputLength2].equals("E"))
            {
                inputChars[inputLength2] = "F";
            } else if (inputChars[inputLength2].equals("F"))
            {
                inputChars[inputLength2] = "d";
            } else if (inputChars[inputLength2].equals("d"))
            {
                inputChars[inputLength2] = "e";
            } else if (inputChars[inputLength2].equals("e"))
            {
                inputChars[inputLength2] = "f";
            } else if (inputChars[inputLength2].equals("f"))
            {
                inputChars[inputLength2] = "3";
            } else if (inputChars[inputLength2].equals("3"))
            {
                inputChars[inputLength2] = "D";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "D";
            } else {
                if (inputLength2 < i1 && inputLength != 3)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "D";
            }
            i = 3;
        } else if ((state[0] & 16) != 0)
        {
            if (inputChars[inputLength2].equals("G"))
            {
                inputChars[inputLength2] = "H";
            } else if (inputChars[inputLength2].equals("H"))
            {
                inputChars[inputLength2] = "I";
            } else if (inputChars[inputLength2].equals("I"))
            {
                inputChars[inputLength2] = "g";
            } else if (inputChars[inputLength2].equals("g"))
            {
                inputChars[inputLength2] = "h";
            } else if (inputChars[inputLength2].equals("h"))
            {
                inputChars[inputLength2] = "i";
            } else if (inputChars[inputLength2].equals("i"))
            {
                inputChars[inputLength2] = "4";
            } else if (inputChars[inputLength2].equals("4"))
            {
                inputChars[inputLength2] = "G";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "G";
            } else {
                if (inputLength2 < i1 && inputLength != 4)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "G";
            }
            i = 4;
        } else if ((state[0] & 32) != 0)
        {
            if (inputChars[inputLength2].equals("J"))
            {
                inputChars[inputLength2] = "K";
            } else if (inputChars[inputLength2].equals("K"))
            {
                inputChars[inputLength2] = "L";
            } else if (inputChars[inputLength2].equals("L"))
            {
                inputChars[inputLength2] = "j";
            } else if (inputChars[inputLength2].equals("j"))
            {
                inputChars[inputLength2] = "k";
            } else if (inputChars[inputLength2].equals("k"))
            {
                inputChars[inputLength2] = "l";
            } else if (inputChars[inputLength2].equals("l"))
            {
                inputChars[inputLength2] = "5";
            } else if (inputChars[inputLength2].equals("5"))
            {
                inputChars[inputLength2] = "J";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "J";
            } else {
                if (inputLength2 < i1 && inputLength != 5)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "J";
            }
            i = 5;
        } else if ((state[0] & 64) != 0)
        {
            if (inputChars[inputLength2].equals("M"))
            {
                inputChars[inputLength2] = "N";
            } else if (inputChars[inputLength2].equals("N"))
            {
                inputChars[inputLength2] = "O";
            } else if (inputChars[inputLength2].equals("O"))
            {
                inputChars[inputLength2] = "m";
            } else if (inputChars[inputLength2].equals("m"))
            {
                inputChars[inputLength2] = "n";
            } else if (inputChars[inputLength2].equals("n"))
            {
                inputChars[inputLength2] = "o";
            } else if (inputChars[inputLength2].equals("o"))
            {
                inputChars[inputLength2] = "6";
            } else if (inputChars[inputLength2].equals("6"))
            {
                inputChars[inputLength2] = "M";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "M";
            } else {
                if (inputLength2 < i1 && inputLength != 6)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "M";
            }
            i = 6;
        } else if ((state[0] & 128) != 0)
        {
            if (inputChars[inputLength2].equals("P"))
            {
                inputChars[inputLength2] = "Q";
            } else if (inputChars[inputLength2].equals("Q"))
            {
                inputChars[inputLength2] = "R";
            } else if (inputChars[inputLength2].equals("R"))
            {
                inputChars[inputLength2] = "S";
            } else if (inputChars[inputLength2].equals("S"))
            {
                inputChars[inputLength2] = "p";
            } else if (inputChars[inputLength2].equals("p"))
            {
                inputChars[inputLength2] = "q";
            } else if (inputChars[inputLength2].equals("q"))
            {
                inputChars[inputLength2] = "r";
            } else if (inputChars[inputLength2].equals("r"))
            {
                inputChars[inputLength2] = "s";
            } else if (inputChars[inputLength2].equals("s"))
            {
                inputChars[inputLength2] = "7";
            } else if (inputChars[inputLength2].equals("7"))
            {
                inputChars[inputLength2] = "P";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "P";
            } else {
                if (inputLength2 < i1 && inputLength != 7)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "P";
            }
            i = 7;
        } else if ((state[0] & 256) != 0)
        {
            if (inputChars[inputLength2].equals("T"))
            {
                inputChars[inputLength2] = "U";
            } else if (inputChars[inputLength2].equals("U"))
            {
                inputChars[inputLength2] = "V";
            } else if (inputChars[inputLength2].equals("V"))
            {
                inputChars[inputLength2] = "t";
            } else if (inputChars[inputLength2].equals("t"))
            {
                inputChars[inputLength2] = "u";
            } else if (inputChars[inputLength2].equals("u"))
            {
                inputChars[inputLength2] = "v";
            } else if (inputChars[inputLength2].equals("v"))
            {
                inputChars[inputLength2] = "8";
            } else if (inputChars[inputLength2].equals("8"))
            {
                inputChars[inputLength2] = "T";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "T";
            } else {
                if (inputLength2 < i1 && inputLength != 8)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "T";
            }
            i = 8;
        } else if ((state[0] & 512) != 0)
        {
            if (inputChars[inputLength2].equals("W"))
            {
                inputChars[inputLength2] = "X";
            } else if (inputChars[inputLength2].equals("X"))
            {
                inputChars[inputLength2] = "Y";
            } else if (inputChars[inputLength2].equals("Y"))
            {
                inputChars[inputLength2] = "Z";
            } else if (inputChars[inputLength2].equals("Z"))
            {
                inputChars[inputLength2] = "w";
            } else if (inputChars[inputLength2].equals("w"))
            {
                inputChars[inputLength2] = "x";
            } else if (inputChars[inputLength2].equals("x"))
            {
                inputChars[inputLength2] = "y";
            } else if (inputChars[inputLength2].equals("y"))
            {
                inputChars[inputLength2] = "z";
            } else if (inputChars[inputLength2].equals("z"))
            {
                inputChars[inputLength2] = "9";
            } else if (inputChars[inputLength2].equals("9"))
            {
                inputChars[inputLength2] = "W";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "W";
            } else {
                if (inputLength2 < i1 && inputLength != 9)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "W";
            }
            i = 9;
        } else if ((state[0] & 1) != 0)
        {
            if (inputChars[inputLength2].equals("0"))
            {
                inputChars[inputLength2] = " ";
            } else if (inputChars[inputLength2].equals(" "))
            {
                inputChars[inputLength2] = "0";
            } else if (inputChars[inputLength2].equals(""))
            {
                inputChars[inputLength2] = "0";
            } else {
                if (inputLength2 < i1 && inputLength != 0)
                {
                    caretX += font.stringWidth(inputChars[inputLength2]);
                    inputLength2++;
                }
                inputChars[inputLength2] = "0";
            }
            i = 0;
        }
        // -1 means no character key was handled this call, so the previous last key is kept.
        if (i != -1)
        {
            inputLength = i;
        }
        // The name is rebuilt from all 14 slots on every call, including after a clear or a move.
        playerName = "";
        for (byte b1 = 0; b1 < inputChars.length; b1++)
        {
            playerName = new StringBuffer().append(playerName).append(inputChars[b1]).toString();
        }
        if ((state[0] & 65536) != 0) {
            state[47] = 18;
        }
    }

    /**
     * Only the destination and the i6×i7 size are used, with the region read from (i4,i5). i2, i3
     * and the graphics argument are ignored, and a zero width or height draws nothing.
     */
    public void drawImageRegion(Graphics graphics, Image image, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        if (i6 != 0 && i7 != 0) {
            this.drawClippedRotated(image, i, i1, i4, i5, i6, i7);
            return;
        }
    }

    public void drawRotated(Image image, int i, int i1, int i2) {
        // Modes 0–3, 5 and 6 select a DirectGraphics transform. Mode 4 and any other value draw
        // untransformed. drawMode is static, so one setting applies to every instance.
        switch (drawMode) {
            case 0:
                directGraphics.drawImage(image, i, i1, i2, 0);
                break;
            case 1:
                directGraphics.drawImage(image, i, i1, i2, 16384);
                break;
            case 2:
                directGraphics.drawImage(image, i, i1, i2, 8192);
                break;
            case 3:
                directGraphics.drawImage(image, i, i1, i2, 180);
                break;
            case 5:
                directGraphics.drawImage(image, i, i1, i2, 90);
                break;
            case 6:
                directGraphics.drawImage(image, i, i1, i2, 270);
                break;
            default:
                directGraphics.drawImage(image, i, i1, i2, 0);
        }
    }

    /**
     * Draws the i4×i5 region at (i2,i3) of image at screen (i,i1), transformed by drawMode. The
     * whole image is drawn offset so that the region lands at (i,i1), and the clip hides
     * everything else.
     */
    public void drawClippedRotated(Image image, int i, int i1, int i2, int i3, int i4, int i5) {
        int[] is = new int[]{this.graphics.getClipX(), this.graphics.getClipY(), this.graphics.getClipWidth(), this.graphics.getClipHeight()};
        int width = image.getWidth();
        int height = image.getHeight();
        int i6 = 0;
        int i7 = 0;
        switch (drawMode) {
            case 1: {
                // A vertical flip (16384) mirrors rows, so the region's top in the flipped image
                // is height - i5 - i3. For example, height 64, i3 10 and i5 8 give 46.
                int i8 = height - i5 - i3;
                int i9 = i2;
                this.graphics.setClip(i, i1, i4, i5);
                directGraphics.drawImage(image, i - i9, i1 - i8, 0, 16384);
                break;
            }
            case 2: {
                // A horizontal flip (8192) mirrors columns in the same way, so only x moves.
                int i8 = width - i4 - i2;
                int i9 = i3;
                this.graphics.setClip(i, i1, i4, i5);
                directGraphics.drawImage(image, i - i8, i1 - i9, 0, 8192);
                break;
            }
            case 3: {
                int i8 = width - i4 - i2;
                int i9 = height - i5 - i3;
                this.graphics.setClip(i, i1, i4, i5);
                directGraphics.drawImage(image, i - i8, i1 - i9, 0, 180);
                break;
            }
            case 5: {
                int i8 = height - i5 - i3;
                int i9 = i2;
                // A quarter turn swaps the region's extent, so the clip is i5 wide and i4 high.
                this.graphics.setClip(i, i1, i5, i4);
                directGraphics.drawImage(image, i - i8, i1 - i9, 0, 270);
                break;
            }
            case 6: {
                int i8 = i3;
                int i9 = width - i4 - i2;
                this.graphics.setClip(i, i1, i5, i4);
                directGraphics.drawImage(image, i - i8, i1 - i9, 0, 90);
                break;
            }
            default:
                this.graphics.setClip(i, i1, i4, i5);
                this.graphics.drawImage(image, i - i2, i1 - i3, 0);
        }
        // Restores the clip saved at entry. Without this, every later draw would stay confined to
        // the last sprite rectangle.
        this.graphics.setClip(is[0], is[1], is[2], is[3]);
    }

    /**
     * Nearest-neighbour scale to i×i1. The source pixels and the result are kept in the pixels and
     * levelGrid fields, which are replaced on every call.
     */
    public Image scaleImage(Image image, int i, int i1) {
        int width = image.getWidth();
        int height = image.getHeight();
        this.pixels = new int[width * height];
        image.getRGB(this.pixels, 0, width, 0, 0, width, height);
        short[] ss = new short[i];
        short[] ss1 = new short[i1];
        short s = 0;
        short s1 = 0;
        short s2 = 0;
        short s3 = 0;
        // Runs max(source, target) steps. Each step adds the source size to one accumulator and
        // the target size to the other, and advances the matching index when its accumulator
        // passes the max. The counters are shorts, so max plus size must stay under 32767.
        int i2 = height > i1 ? height : i1;
        for (int i3 = 0; i3 < i2; ++i3) {
            ss1[s1] = s;
            s2 += height;
            s3 += i1;
            if (s2 > i2) {
                s2 -= i2;
                ++s;
            }
            if (s3 > i2) {
                s3 -= i2;
                ++s1;
            }
        }
        short s4 = 0;
        short s5 = 0;
        short s6 = 0;
        short s7 = 0;
        int i3 = width > i ? width : i;
        for (int i4 = 0; i4 < i3; ++i4) {
            ss[s5] = s4;
            s6 += width;
            s7 += i;
            if (s6 > i3) {
                s6 -= i3;
                ++s4;
            }
            if (s7 > i3) {
                s7 -= i3;
                ++s5;
            }
        }
        this.levelGrid = new int[i * i1];
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        short s8 = -1;
        for (int i8 = 0; i8 < i1; ++i8) {
            // When a target row maps to the same source row as the previous one, that row is
            // copied instead of sampled again.
            if (s8 == ss1[i8]) {
                System.arraycopy(this.levelGrid, i5 - i, this.levelGrid, i5, i);
            } else {
                int i9 = 0;
                for (int i10 = 0; i10 < i; ++i10) {
                    // A sample index past the pixel data falls back to the last pixel instead of
                    // throwing.
                    try {
                        this.levelGrid[i5 + i9] = this.pixels[i7 + ss[i10]];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        this.levelGrid[i5 + i9] = this.pixels[this.pixels.length - 1];
                    }
                    ++i9;
                }
                i7 += (ss1[i8] - s8) * width;
            }
            s8 = ss1[i8];
            i5 += i;
        }
        // Passing true keeps the source alpha in the scaled image.
        return Image.createRGBImage(this.levelGrid, i, i1, true);
    }

    /**
     * menuDepth picks the backdrop. Depth 3 and values above 4 draw nothing, so the previous
     * content stays on screen.
     */
    public void drawScreen() {
        if (this.menuDepth == 0) {
            this.graphics.drawImage(images[5], 0, 0, 0);
        } else if (this.menuDepth == 1) {
            this.graphics.drawImage(introImage, 0, 0, 0);
            this.graphics.drawImage(backBuffer, 100, 40, 0);
        } else if (this.menuDepth == 2) {
            this.graphics.drawImage(bgImage, 0, 0, 0);
            this.graphics.drawImage(backImage2, 110, 40, 0);
        } else if (this.menuDepth == 3) {
        } else if (this.menuDepth == 4) {
            this.graphics.drawImage(bgImage, 0, 0, 0);
            this.graphics.drawImage(background, 55, 30, 0);
        }
    }

    /**
     * Entries are 14 px apart, starting 10 px below the panel top and 21 px in. Entry i4 is passed
     * 16711680 and the others 16777215 for drawText's value after y. The 4×7 marker from sheet
     * (43,27) sits 2 px below entry i4's y.
     */
    public void drawMenu(int i, int i1, int i2, int i3, String[] ss, int i4) {
        int i5 = 0;
        this.drawPanelFrame(this.graphics, i, i1, i2, i3);
        for (int i6 = 0; i6 < ss.length; ++i6) {
            int i7;
            if (i6 == i4) {
                i7 = 16711680;
            } else {
                i7 = 16777215;
            }
            this.drawText(this.graphics, ss[i6], i + 21, i1 + 10 + 14 * i6, i7, 8, 0);
        }
        this.drawClippedRotated(spriteSheet, i + 8, i1 + 12 + i4 * 14, 43, 27, 4, 7);
    }

    /**
     * The black fill spans rows 143–188, between the outer lines at 142 and 189.
     */
    public void drawFrame() {
        this.drawPanelFrame(this.graphics, 2, 21, 90, 141);
        this.graphics.setColor(10394928);
        this.graphics.drawLine(0, 142, 176, 142);
        this.graphics.drawLine(0, 189, 176, 189);
        this.graphics.setColor(3092226);
        this.graphics.drawLine(0, 143, 176, 143);
        this.graphics.drawLine(0, 188, 176, 188);
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 143, 176, 46);
    }

    /**
     * Tiles 4 columns × 7 rows of 16 px sprites from sheet (45,50), 1 px inside the rounded
     * rectangle: 4×16+1 = 65 wide and 7×16+1 = 113 high.
     */
    public void drawGrid() {
        this.graphics.setColor(16762980);
        this.graphics.drawRoundRect(52, 24, 65, 113, 16, 8);
        for (int i = 0; i <= 3; ++i) {
            for (int i1 = 0; i1 <= 6; ++i1) {
                this.drawClippedRotated(spriteSheet, 53 + i * 16, 25 + i1 * 16, 45, 50, 16, 16);
            }
        }
        // Titles are 17 px apart. The two 8×8 markers at x 60 and 101 follow row state[41], 2 px
        // below that title's y.
        for (int i = 0; i < this.menuTitles.length; ++i) {
            this.drawOutlinedString(this.graphics, this.menuTitles[i], 72, 35 + 17 * i, 16777215, 0, 0);
        }
        this.drawClippedRotated(spriteSheet, 60, 37 + this.state[41] * 17, 69, 18, 8, 8);
        this.drawClippedRotated(spriteSheet, 101, 37 + this.state[41] * 17, 69, 26, 8, 8);
    }
}
