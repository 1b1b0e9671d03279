package com.taldevex.net;

import java.awt.Canvas;
import java.awt.Graphics;

/**
 * Canvas that draws the window manager's status text.
 */
class NetServerWindowManagerClosure extends Canvas {
    private final netServerWindowManager windowManager;

    NetServerWindowManagerClosure(netServerWindowManager w) { windowManager = w; }

    public void paint(Graphics g) {
        // Coordinates 2, 13 place the text's baseline 13 pixels down so a single line fits near
        // the top-left corner.
        g.drawString(windowManager.m_StatusText, 2, 13);
    }
}
