package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.CMIDlet;

/**
 * Starts the game once as the host does, then stops its frame loop so that the tests run frames
 * themselves on the test thread: the loop's Input.update and paint, in that order.
 */
final class Play {
    static CMIDlet midlet;
    static GameCanvas canvas;
    static Image screen;
    static Graphics g;

    static void boot() {
        // Boots only once; every test shares this canvas and the game's static state.
        if (canvas != null) return;
        Host.start();
        // The game starts with no save left from an earlier run.
        Host.clearStore("lianyu_GAME");
        midlet = new CMIDlet();
        Host.launch(midlet);
        canvas = CMIDlet.canvas;
        // The loop is stopped only once the main menu, state 2, is up.
        waitFor(() -> GameCanvas.gameState == 2);
        stopLoop();
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    /**
     * The loop quits the MIDlet when it stops, and the host then hides the canvas.
     */
    static void stopLoop() {
        GameCanvas.running = false;
        // Waits until no thread is inside GameCanvas.run, so the loop can no longer touch the
        // game.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> s.length > 0
                && java.util.Arrays.stream(s).anyMatch(e -> e.getClassName().equals("unnamed.GameCanvas") && e.getMethodName().equals("run"))));
        // The loop's end quits the MIDlet; running and paused are restored only after the host has
        // hidden the canvas, or the host would pause it again.
        waitFor(() -> !canvas.isShown() && GameCanvas.paused);
        GameCanvas.running = true;
        GameCanvas.paused = false;
        // Drops any key left from the loop's frames.
        Input.clear();
    }

    /** Shows the canvas under a new MIDlet, which is what quitting ends. */
    static CMIDlet relaunch() {
        CMIDlet again = new CMIDlet();
        Host.launch(again);
        waitFor(() -> canvas.isShown());
        return again;
    }

    /** After the MIDlet has quit, the host hides the canvas; the tests go on with it. */
    static void afterQuit() {
        GameCanvas.running = true;
        waitFor(() -> GameCanvas.paused);
        GameCanvas.paused = false;
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        // Gives up after 10 s without failing; the assertion that follows reports it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void frame() {
        // Input.update comes before paint, so a key pressed before frame() is seen in that frame.
        Input.update();
        canvas.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /**
     * Frames until the state is reached, at most n. Loading takes 100 frames of 80 ms in the game,
     * time enough for the loader thread to end; here the frames wait for it.
     */
    static void until(int state, int n) {
        for (int i = 0; i < n && GameCanvas.gameState != state; i++) {
            // In state 3 each frame first waits for the loader to reach step 200, since test
            // frames run faster than the game's 80 ms.
            if (GameCanvas.gameState == 3) waitFor(() -> GameCanvas.getLoadStep() >= 200);
            frame();
        }
    }

    static void key(int code) {
        canvas.keyPressed(code);
        frame();
        // Released after the frame, so that frame sees the key held.
        canvas.keyReleased(code);
    }

    static void hold(int code, int n) {
        canvas.keyPressed(code);
        frames(n);
        canvas.keyReleased(code);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        // Press and release both come before the frame, like a tap shorter than a frame.
        canvas.pointerReleased(x, y);
        frame();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so pixels compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The main menu with the item selected. */
    static void menu(int item) {
        boot();
        GameCanvas.switchState(2);
        GameCanvas.selectedIndex = item;
    }

    /** A new game from the main menu, with no save; returns in play on map 0. */
    static Hero newGame() {
        menu(0);
        Host.clearStore("lianyu_GAME");
        key(-5);
        // At most 200 frames to reach play, then one more so the first play frame has drawn.
        until(4, 200);
        frame();
        return GameCanvas.hero;
    }

    /** Puts the hero at (x, y) facing the way and lets the view settle on it. */
    static void place(int x, int y, int facing) {
        GameCanvas.hero.setPosition(x, y);
        GameCanvas.hero.face(facing);
        frames(3);
    }
}
