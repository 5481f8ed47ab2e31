/*
 * Plays the scripted content of maps 0 and 1: talking to the elder, reading dialog pages,
 * answering choices, passing doors, and running the cellar timer to the end. The helpers chain key
 * presses and frames and rely on state 15 while a dialog is open and 18 while a choice is up;
 * openGate returns the game to play with the gate tile changed. Several tests set Scenes flags or
 * GameCanvas fields directly to reach a branch without playing up to it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Test;

/** Map changes, scripts, dialogs, choices, pans, cut-scenes, the timer, the end. */
public class ScriptTest {

    /** Fire beside the village elder (scene actor 1 of map 0), facing it. */
    private static void talkToElder() {
        // Pixel position (240, 136) with facing 2; the extra frame after fire lets the dialog
        // state start.
        place(240, 136, 2);
        key(-5);
        frame();
    }

    /** Lets the window open and confirms each page until the dialog closes. */
    private static void readDialog() {
        // Eight frames let the window open before each confirm; the loop ends once the state
        // leaves 15.
        while (GameCanvas.gameState == 15) {
            frames(8);
            key(-5);
            frame();
        }
    }

    private static void answer(int choice) {
        // Waits up to 20 frames for the choice state, lets its window open, then presses -2 once
        // per step down; choice 0 confirms the first option.
        until(18, 20);
        frames(8);
        for (int i = 0; i < choice; i++) key(-2);
        key(-5);
        frame();
    }

    static void openGate() {
        talkToElder();
        readDialog();
        answer(0);
        readDialog();
        // Up to 200 frames for the pan and scene that follow the answer to return to play.
        until(4, 200);
    }

    @Test
    public void elderTalksOffersAChoiceAndTheAnswerDecidesWhatFollows() {
        newGame();
        talkToElder();
        assertEquals(15, GameCanvas.gameState);
        frames(8);
        assertTrue(WindowManager.ready);
        assertNotNull(GameCanvas.dialogBox);
        assertSame(GameCanvas.actors[GameCanvas.actorSlots[1]], GameCanvas.dialogPortrait);
        key(-5);
        assertEquals(15, GameCanvas.gameState);
        readDialog();
        answer(1);
        // Answer 1 is stored in choiceResults[0] and leaves flag 0 at 0 and tile (15, 20) at 10;
        // answer 0 sets the tile to 1, starts a pan (state 17) that moves the camera past y 50,
        // and flag 0 becomes 1 once play resumes.
        assertEquals(1, GameData.choiceResults[0]);
        readDialog();
        frame();
        assertEquals(4, GameCanvas.gameState);
        assertEquals(0, Scenes.flags[0]);
        assertEquals(10, GameCanvas.mapData.data.getTile(15, 20));
        talkToElder();
        readDialog();
        answer(0);
        readDialog();
        assertEquals(1, GameCanvas.mapData.data.getTile(15, 20));
        assertEquals(17, GameCanvas.gameState);
        frames(20);
        assertTrue(Camera.y > 50);
        until(4, 100);
        assertEquals(1, Scenes.flags[0]);
        // Style -1 opens a dialog with no dialogBox, and readDialog still closes it.
        GameCanvas.dialogMode = 0;
        GameCanvas.dialogVariant = 1;
        GameCanvas.dialogStyle = -1;
        GameCanvas.switchState(15);
        frames(8);
        assertNull(GameCanvas.dialogBox);
        readDialog();
    }

    @Test
    public void elderWalksActsAndLeadsASkippableCutScene() {
        newGame();
        // With flag 0 already set the elder gives a dialog whose box has endFrame -1, then walks,
        // acts and runs scene 0.
        Scenes.flags[0] = 1;
        talkToElder();
        frames(8);
        assertEquals(-1, GameCanvas.dialogBox.endFrame);
        readDialog();
        frame();
        assertEquals(4, GameCanvas.gameState);
        Actor elder = GameCanvas.actors[GameCanvas.actorSlots[1]];
        assertTrue(elder.moving);
        until(16, 30);
        frame();
        assertTrue(elder.acting);
        // The scene passes through state 16 and back to play twice before sceneIndex reads 0.
        until(16, 30);
        until(4, 5);
        until(16, 30);
        until(4, 5);
        assertEquals(0, GameCanvas.sceneIndex);
        int x = elder.posX;
        frames(10);
        assertTrue(elder.posX > x);
        // -6 skips the scene: sceneIndex becomes -1, play resumes and the elder is back at the x
        // recorded before the ten frames; talking again uses dialogSlot 4.
        key(-6);
        assertEquals(-1, GameCanvas.sceneIndex);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(x, elder.posX);
        talkToElder();
        assertEquals(4, GameCanvas.dialogSlot);
    }

    @Test
    public void doorsChangeMapsAndKeepWhatChanged() {
        Hero hero = newGame();
        openGate();
        CombatTest.killSlime(2);
        Scenes.flags[1] = 1;
        place(248, 580, 0);
        // Holding -2 at (248, 580) enters the door state 20, then loading, then map 1's dialog,
        // with the hero at (168, 408) facing 1 and flag 1 cleared.
        hold(-2, 8);
        assertEquals(20, GameCanvas.gameState);
        until(3, 40);
        until(15, 200);
        assertEquals(1, GameCanvas.currentMapId);
        assertEquals(168, hero.posX >> 8);
        assertEquals(408, hero.posY >> 8);
        assertEquals(1, hero.facing);
        assertEquals(0, Scenes.flags[1]);
        readDialog();
        // Walking down from (168, 430) returns to map 0 at y 568 facing 0, with slime 2 still
        // dead, slime 3 alive and the gate tile still 1.
        place(168, 430, 0);
        hold(-2, 10);
        until(4, 300);
        assertEquals(0, GameCanvas.currentMapId);
        assertEquals(568, hero.posY >> 8);
        assertEquals(0, hero.facing);
        assertTrue(GameCanvas.actors[GameCanvas.actorSlots[2]].hasFlags(2));
        assertFalse(GameCanvas.actors[GameCanvas.actorSlots[3]].hasFlags(2));
        assertEquals(1, GameCanvas.mapData.data.getTile(15, 20));
        // After loading save slot 1 and reloading map 0 through putState and changeMapAt, slime 2
        // is still dead.
        SaveData.load("lianyu_GAME", 1);
        assertEquals(0, GameCanvas.currentMapId);
        GameCanvas.putState(0, 0, 4, new short[0]);
        GameCanvas.changeMapAt(0, 248, 136, 0, false);
        until(4, 300);
        assertTrue(GameCanvas.actors[GameCanvas.actorSlots[2]].hasFlags(2));
    }

    /** A new game taken to the cellar (map 1) before its sage, who is asked for the task. */
    private static void askTheSage() {
        newGame();
        // Jumps straight to map 1 at (168, 352) facing 1; the frame after play resumes lets fire
        // reach the sage.
        GameCanvas.changeMapAt(1, 168, 352, 1, false);
        until(4, 200);
        frame();
        key(-5);
        frame();
        readDialog();
    }

    @Test
    public void cellarTimerChestCutSceneAndTheEnd() {
        askTheSage();
        frame();
        assertTrue(GameCanvas.timerRunning);
        // Reaching (168, 70) and holding -1 stops the timer and sets variables[0] to 1, which
        // leads to a dialog.
        place(168, 70, 1);
        frames(20);
        hold(-1, 10);
        assertFalse(GameCanvas.timerRunning);
        assertEquals(1, Scenes.variables[0]);
        until(15, 20);
        readDialog();
        until(4, 10);
        place(168, 352, 1);
        key(-5);
        frame();
        readDialog();
        // Asking the sage again enters state 19 with slowMode on; the scene ends with sceneIndex
        // -1, state 6 follows, and a tap returns to the menu.
        assertEquals(19, GameCanvas.gameState);
        assertTrue(WindowManager.slowMode);
        until(15, 200);
        assertEquals(-1, GameCanvas.sceneIndex);
        until(6, 40);
        assertEquals(6, GameCanvas.gameState);
        tap(220, 300);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void aTimerLeftToRunOutKills() {
        askTheSage();
        // Left alone for up to 600 frames, the timer ends in state 23 and stops.
        until(23, 600);
        assertEquals(23, GameCanvas.gameState);
        assertFalse(GameCanvas.timerRunning);
    }
}
