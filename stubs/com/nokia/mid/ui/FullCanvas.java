package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): a Canvas over the whole screen, whose
 * soft keys arrive as key codes -6 / -7.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Commands can still be added here, while the Nokia FullCanvas throws on addCommand.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
