// A stand-in for Nokia's com.nokia.mid.ui.FullCanvas, written for this project (the Nokia UI
// jar is not served by any registry). A Canvas in full-screen mode; the game reads the raw key
// codes MicroEmulator delivers: arrows -1..-4, fire -5, soft keys -6/-7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
