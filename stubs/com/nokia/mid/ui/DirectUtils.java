// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game calls: a DirectGraphics for a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /**
     * Ignores g and draws nothing, unlike Nokia's, which draws onto the given Graphics.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics() {
        };
    }
}
