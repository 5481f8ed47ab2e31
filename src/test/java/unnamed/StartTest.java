/*
 * Checks start-up and the main menu's plain screens through the Play harness. boot launches the
 * MIDlet once and stops its loop, so the logo state can still be entered and stepped by hand;
 * later tests enter the menu on a chosen item with menu() and drive keys and taps. The exit test
 * relaunches a MIDlet first because quitting ends the current one.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.CMIDlet;

/** Launch, main menu, help, about, exit. */
public class StartTest {

    @Test
    public void launchLoadsDataAndShowsTheLogoThenTheMenu() {
        boot();
        // Host starts the device as a resizable 240 by 320 screen, and the canvas takes that size.
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        assertTrue(GameCanvas.helpLines[0].startsWith("Drive the slimes"));
        assertNotNull(GameCanvas.aboutLines[0]);
        assertEquals(0xFF4040, GameCanvas.getColorForStyle(1));
        assertEquals("Back", UiStyle.softKeyLabels[1]);
        GameCanvas.switchState(0);
        frame();
        // The centre pixel differs at each of three samples ten frames apart; after 28 frames the
        // state is still 0, and the 29th frame reaches the menu and drops logoImage1.
        int first = pixel(120, 160);
        frames(10);
        int second = pixel(120, 160);
        frames(10);
        assertNotEquals(first, second);
        assertNotEquals(second, pixel(120, 160));
        frames(8);
        assertEquals(0, GameCanvas.gameState);
        frame();
        assertEquals(2, GameCanvas.gameState);
        assertNull(GameCanvas.logoImage1);
    }

    @Test
    public void mainMenuStepsWithWrapAndTouchConfirms() {
        menu(0);
        frame();
        // The five items wrap: -4 steps 0 to 1, two presses of -3 go 1, 0, 4, -2 wraps 4 to 0 and
        // -1 wraps 0 to 4.
        key(-4);
        assertEquals(1, GameCanvas.selectedIndex);
        key(-3);
        key(-3);
        assertEquals(4, GameCanvas.selectedIndex);
        key(-2);
        assertEquals(0, GameCanvas.selectedIndex);
        key(-1);
        assertEquals(4, GameCanvas.selectedIndex);
        // A tap at (200, 300) steps 4 forward to 0, two taps at (20, 300) step back to 3, and a
        // tap at (120, 290) confirms item 3 into state 10.
        tap(200, 300);
        assertEquals(0, GameCanvas.selectedIndex);
        tap(20, 300);
        tap(20, 300);
        assertEquals(3, GameCanvas.selectedIndex);
        tap(120, 290);
        assertEquals(10, GameCanvas.gameState);
    }

    @Test
    public void helpIsWrappedAndPagedByKeysAndTouch() {
        menu(2);
        key(-5);
        assertEquals(9, GameCanvas.gameState);
        // Every help line fits 210 pixels, and there are more than ten lines.
        for (int i = 0; i < GameCanvas.listItems.length; i++) {
            assertTrue(UiStyle.primaryFont.stringWidth(GameCanvas.listItems[i]) <= 210);
        }
        assertTrue(GameCanvas.listItems.length > 10);
        frame();
        // -4 and a tap at (135, 300) go to the next page, a tap at (100, 300) goes back, and (220,
        // 300) leaves.
        key(-4);
        assertEquals(1, GameCanvas.pageIndex);
        tap(100, 300);
        assertEquals(0, GameCanvas.pageIndex);
        tap(135, 300);
        assertEquals(1, GameCanvas.pageIndex);
        tap(220, 300);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void aboutIsWrappedAtItsWidthAndBackReturns() {
        menu(3);
        key(-5);
        assertEquals(10, GameCanvas.gameState);
        boolean wider = false;
        // About lines fit 230 pixels and at least one is wider than 210, so about wraps at a wider
        // limit than help.
        for (int i = 0; i < GameCanvas.listItems.length; i++) {
            int width = UiStyle.primaryFont.stringWidth(GameCanvas.listItems[i]);
            assertTrue(width <= 230);
            wider |= width > 210;
        }
        assertTrue(wider);
        key(-8);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void exitAsksAndOkEndsTheMidlet() {
        menu(4);
        key(-5);
        assertEquals(8, GameCanvas.gameState);
        key(-7);
        assertEquals(2, GameCanvas.gameState);
        CMIDlet again = relaunch();
        // Fire on item 4 and a tap at (20, 300) clear running; run() on the test thread then ends
        // the loop, which quits the relaunched MIDlet.
        GameCanvas.selectedIndex = 4;
        key(-5);
        tap(20, 300);
        assertFalse(GameCanvas.running);
        canvas.run();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != again);
        assertNotSame(again, MIDletBridge.getCurrentMIDlet());
        afterQuit();
    }
}
