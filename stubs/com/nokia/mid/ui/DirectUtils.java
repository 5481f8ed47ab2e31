// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game calls: a DirectGraphics wrapping a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public String toString() {
                return "DirectGraphics(" + g + ")";
            }
        };
    }
}
