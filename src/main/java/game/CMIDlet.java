/*
 * Hosts the game: each start shows one shared canvas, and destroying clears its running flag
 * before the platform is told the app is done.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static GameCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // Created once; a later start shows the same canvas again.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
