// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game calls: the type that DirectUtils hands back for a Graphics.
package com.nokia.mid.ui;

/**
 * The Nokia interface declares drawing methods and constants; this one declares none.
 */
public interface DirectGraphics {
}
