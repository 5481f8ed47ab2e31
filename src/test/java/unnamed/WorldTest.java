/*
 * Drives the game through the statically imported Play helpers (keys, taps, held keys, frame
 * steps) and checks the static fields of GameCanvas, Camera and the hero after each step. The
 * tests cover a new game, resuming from a written save, walking with the camera and actor slots,
 * the pause menu with its help and back prompt, and a hidden canvas. Because GameCanvas state is
 * static, each test opens with newGame or menu.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Test;

/** New game, resume, play, pause menu, hide and show. */
public class WorldTest {

    @Test
    public void newGameLoadsMapZeroWithTheHeroAndSavesAtOnce() {
        Hero hero = newGame();
        assertEquals(4, GameCanvas.gameState);
        assertEquals(0, GameCanvas.currentMapId);
        // Positions keep 8 fraction bits: 248 and 136 are the centre of column 15, row 8, where
        // map.bin places map 0's type 0 record.
        assertEquals(248, hero.posX >> 8);
        assertEquals(136, hero.posY >> 8);
        assertEquals(100, hero.attributes[0]);
        assertTrue(SaveData.exists());
        menu(0);
        key(-5);
        assertTrue(GameCanvas.confirmVisible);
        // With a save present the key raises a confirm: a tap at the right leaves state 2, and one
        // at the left goes through state 3 to 4.
        tap(210, 200);
        assertFalse(GameCanvas.confirmVisible);
        assertEquals(2, GameCanvas.gameState);
        key(-5);
        tap(20, 200);
        assertEquals(3, GameCanvas.gameState);
        until(4, 200);
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    public void resumeEntersTheSavedMapWithTheHeroAsSaved() {
        menu(1);
        // With the store cleared, the same key only shows a message.
        Host.clearStore("lianyu_GAME");
        key(-5);
        assertTrue(GameCanvas.messageVisible);
        key(-2);
        assertFalse(GameCanvas.messageVisible);
        Hero hero = newGame();
        hold(-2, 10);
        // The changed attribute and position go into the store, and resuming must restore both.
        hero.attributes[19] = 3;
        SaveData.save("lianyu_GAME", 1);
        int savedY = hero.posY;
        menu(1);
        key(-5);
        until(4, 200);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(savedY, GameCanvas.hero.posY);
        assertEquals(3, GameCanvas.hero.attributes[19]);
    }

    @Test
    public void heroWalksTheCameraFollowsAndActorsComeAndGoWithTheView() {
        Hero hero = newGame();
        assertTrue(GameCanvas.actorSlots[1] >= 0);
        assertEquals(0xFF0000, pixel(6, 3));
        int y = hero.posY;
        hold(-2, 70);
        assertTrue(hero.posY > y);
        assertEquals(0, hero.facing);
        assertTrue(Camera.y > 0);
        assertTrue(GameCanvas.actorSlots[1] < 0);
        canvas.pointerPressed(120, 40);
        frames(60);
        canvas.pointerReleased(120, 40);
        assertEquals(0, Camera.y);
        assertTrue(GameCanvas.actorSlots[1] >= 0);
        // With the free list head at -1, activation yields null; the head is put back so later
        // steps can still place actors.
        int freeHead = GameCanvas.freeHead;
        GameCanvas.freeHead = -1;
        assertNull(GameCanvas.activateActor(4, false));
        GameCanvas.freeHead = freeHead;
        hold(-3, 100);
        assertEquals(0, Camera.x);
        assertTrue((hero.posX >> 8) - 5 < 16 + 3);
        tap(220, 310);
        assertEquals(7, GameCanvas.gameState);
    }

    @Test
    public void pauseMenuResumesShowsHelpAndGoesBackToTheMenu() {
        newGame();
        key(-7);
        assertEquals(7, GameCanvas.gameState);
        tap(120, 130);
        tap(120, 130);
        assertEquals(4, GameCanvas.gameState);
        key(-7);
        GameCanvas.selectedIndex = 0;
        key(-2);
        key(-5);
        assertEquals(9, GameCanvas.gameState);
        key(-7);
        assertEquals(7, GameCanvas.gameState);
        key(-2);
        key(-5);
        assertTrue(GameCanvas.backPromptVisible);
        key(-7);
        assertFalse(GameCanvas.backPromptVisible);
        assertEquals(7, GameCanvas.gameState);
        key(-5);
        tap(20, 300);
        assertEquals(2, GameCanvas.gameState);
        newGame();
        key(-7);
        GameCanvas.selectedIndex = 3;
        key(-5);
        assertEquals(8, GameCanvas.gameState);
    }

    @Test
    public void hiddenCanvasPausesUntilBack() {
        Hero hero = newGame();
        hold(-2, 5);
        // While hidden, a held key moves nothing and the screen shows the colour of the pause
        // image.
        canvas.hideNotify();
        int y = hero.posY;
        canvas.keyPressed(-2);
        frames(5);
        assertEquals(y, hero.posY);
        assertEquals(0x505060, pixel(120, 160));
        canvas.keyReleased(-2);
        tap(220, 300);
        assertFalse(GameCanvas.paused);
        assertEquals(4, GameCanvas.gameState);
        hold(-2, 5);
        assertTrue(hero.posY > y);
    }
}
