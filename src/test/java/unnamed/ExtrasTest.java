/*
 * Covers the screens reached from the main menu other than play, each opened through openWithFire
 * and checked by game state, by pixels of the offscreen screen, or by Host.lastRequest, which
 * records the URL given to platformRequest without opening it. Tests that quit first relaunch a
 * new MIDlet, then call afterQuit so the shared canvas keeps serving later tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Assume;
import org.junit.Test;
import org.microemu.MIDletBridge;

import game.CMIDlet;

/** Download menu, message box, option list, intro, device check. */
public class ExtrasTest {

    /**
     * Runs Input.update between press and release so the -5 press is latched, then hands the item
     * straight to handleMenuInput without a frame; -3, -2 and -1 open the download menu, the
     * message box and the option list.
     */
    private static void openWithFire(int item) {
        canvas.keyPressed(-5);
        Input.update();
        canvas.keyReleased(-5);
        GameCanvas.handleMenuInput(item);
    }

    @Test
    public void downloadMenuRequestsTheSelectedLinkAndBackReturns() {
        menu(0);
        openWithFire(-3);
        assertEquals(26, GameCanvas.gameState);
        frame();
        key(-2);
        assertEquals(2, GameCanvas.selectedIndex);
        key(-5);
        // Fire requests links[selectedIndex + 1], here links[3]; the message box below uses the
        // same offset with defaultItem.
        assertEquals(DownloadMenu.links[3], Host.lastRequest);
        key(-7);
        assertEquals(2, GameCanvas.gameState);
        // From state 8 under a relaunched MIDlet, -7 in the download menu ends that MIDlet, so the
        // test waits until MicroEmulator's current MIDlet is another one.
        CMIDlet again = relaunch();
        GameCanvas.switchState(8);
        openWithFire(-3);
        frame();
        key(-7);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != again);
        assertNotSame(again, MIDletBridge.getCurrentMIDlet());
        afterQuit();
    }

    @Test
    public void messageBoxOpensTheDefaultLinkThroughItsKeys() {
        menu(0);
        GameMap world = GameCanvas.mapData;
        // mapData is put back at the end because GameCanvas statics are shared by every test in
        // the run.
        GameCanvas.mapData = null;
        openWithFire(-2);
        assertEquals(24, GameCanvas.gameState);
        frames(3);
        assertEquals(0xFFCC77, pixel(30, 200));
        canvas.keyPressed(-5);
        frame();
        canvas.keyReleased(-5);
        assertEquals(DownloadMenu.links[DownloadMenu.defaultItem + 1], Host.lastRequest);
        assertEquals(2, GameCanvas.gameState);
        openWithFire(-2);
        canvas.keyPressed(-7);
        frame();
        canvas.keyReleased(-7);
        assertEquals(2, GameCanvas.gameState);
        GameCanvas.mapData = world;
    }

    @Test
    public void optionListDrawsTheSelectedItemInGreen() {
        menu(1);
        openWithFire(-1);
        assertEquals(21, GameCanvas.gameState);
        frame();
        // Rows start at y 106 and are lineHeight + 5 apart, so with item 1 selected the green
        // shows in the second row and not the first.
        int rowHeight = UiStyle.lineHeight + 5;
        assertTrue(greenIn(106 + rowHeight));
        assertFalse(greenIn(106));
    }

    /**
     * Scans one line height of rows across x 80 to 159 for pure green.
     */
    private static boolean greenIn(int top) {
        for (int y = top; y < top + UiStyle.lineHeight; y++)
            for (int x = 80; x < 160; x++)
                if (pixel(x, y) == 0x00FF00) return true;
        return false;
    }

    @Test
    public void introShowsItsImageThenItsAnimationThenTheMenu() {
        boot();
        // The image is drawn on the first frame; after 20 frames the state moves from 11 to 13,
        // stays there for introTable.length frames and then returns to the menu.
        GameCanvas.pageIndex = 5;
        GameCanvas.switchState(11);
        frame();
        assertEquals(0x806020, pixel(120, 80));
        frames(18);
        assertEquals(11, GameCanvas.gameState);
        frames(2);
        assertEquals(13, GameCanvas.gameState);
        frames(GameCanvas.introTable.length - 1);
        assertEquals(13, GameCanvas.gameState);
        frame();
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void deviceCheckRefusesPlayAndResumeOnAnEmulator() {
        // Skipped unless isEmulator is true; with the check on, fire on item 0 shows no
        // confirmation and fire on item 1 stays in the menu, while with it off item 1 goes to
        // loading and on into play.
        Assume.assumeTrue(GameCanvas.isEmulator());
        newGame();
        menu(0);
        GameCanvas.deviceCheckEnabled = true;
        key(-5);
        assertFalse(GameCanvas.confirmVisible);
        GameCanvas.selectedIndex = 1;
        key(-5);
        assertEquals(2, GameCanvas.gameState);
        GameCanvas.deviceCheckEnabled = false;
        key(-5);
        assertEquals(3, GameCanvas.gameState);
        until(4, 200);
    }
}
