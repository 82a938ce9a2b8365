// A stand-in for Nokia's com.nokia.mid.ui.DirectUtils, written for this project: only
// getDirectGraphics, which wraps the given Graphics (same clip, same target).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
