// A stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, written for this project: only
// drawImage with the flips and rotations the game passes, done by MIDP 2.0 drawRegion on the
// wrapped Graphics (so its clip applies). Nokia rotates counter-clockwise, MIDP clockwise.
// The anchor places the transformed image's bounding box (anchor 0 means TOP|LEFT); it is
// applied here because MicroEmulator's drawRegion puts RIGHT/BOTTOM anchors one pixel off.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 0: transform = Sprite.TRANS_NONE; break;
            case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
            case FLIP_VERTICAL: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case ROTATE_90: transform = Sprite.TRANS_ROT270; break;
            case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
            case ROTATE_270: transform = Sprite.TRANS_ROT90; break;
            default: throw new IllegalArgumentException("manipulation " + manipulation);
        }
        int w = img.getWidth(), h = img.getHeight();
        boolean turned = manipulation == ROTATE_90 || manipulation == ROTATE_270;
        int bw = turned ? h : w, bh = turned ? w : h;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= bw / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= bw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= bh / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= bh;
        }
        g.drawRegion(img, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
