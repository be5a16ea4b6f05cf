/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * It is a plain full-screen MIDP Canvas; the real one is supplied by Nokia devices.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Here addCommand works; Nokia's FullCanvas throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
