/*
 * Checks the rules the screens depend on, mostly by calling Input, Util, Camera, Sprite and Hero
 * directly instead of through frames. Boot or a new game is run only so fonts, map and animation
 * data exist; the camera and damage tests change shared statics and leave the game in a pan or
 * death state.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the screens rest on: key latching, wrapping, geometry, sprites, damage. */
public class RulesTest {

    @Test
    public void aTapShorterThanAFrameIsSeenOnceAndASimulatedKeyAtTheNextFrame() {
        Play.boot();
        Input.clear();
        Input.update();
        // The key is set and cleared before any update, yet the next update reports it pressed and
        // not held, and a third update shows nothing pressed.
        GameCanvas.pressKey(Input.mapKey(5));
        Input.clear();
        Input.update();
        assertTrue(Input.isPressed(0x4000));
        assertFalse(Input.isHeld(0x4000));
        Input.update();
        assertFalse(Input.anyPressed());
        // Bits written straight into Input.keys appear only after the next update, which reports
        // them pressed and held at once; one more update and they are no longer newly pressed.
        Input.keys |= 0x4000;
        assertFalse(Input.isPressed(0x4000));
        Input.update();
        assertTrue(Input.isPressed(0x4000) && Input.isHeld(0x4000));
        Input.update();
        assertFalse(Input.isPressed(0x4000));
        Input.clear();
        // mapKey accepts the character '5' as well as the key code 5, and maps -7 and 7 to the
        // same bit.
        assertEquals(0x4000, Input.mapKey('5'));
        assertEquals(Input.mapKey(-7), Input.mapKey(7));
    }

    @Test
    public void wrapKeepsWordsWholeBreaksAtMarksAndSplitsLongWords() {
        Play.boot();
        // At the width of "one two", "three" goes to its own line, and both '|' and '\n' force a
        // break; a word wider than the limit is cut into pieces, the first "abcd", that join back
        // into the word.
        String[] lines = Util.wrapText("one two three|four\nfive", UiStyle.primaryFont, UiStyle.primaryFont.stringWidth("one two"));
        assertArrayEquals(new String[]{"one two", "three", "four", "five"}, lines);
        String[] split = Util.wrapText("abcdefghijkl", UiStyle.primaryFont, UiStyle.primaryFont.stringWidth("abcd"));
        assertEquals("abcd", split[0]);
        assertEquals("abcdefghijkl", split[0] + split[1] + split[2]);
    }

    @Test
    public void fixedPointGeometry() {
        // Angles are whole degrees, 90 along +y and 225 for (-5, -5); scaling 1280 gives 0 at cos
        // 90 and -1280 at sin 270. Rectangles meeting only at coordinate 10 do not intersect.
        assertEquals(90, Util.angleOf(0, 10));
        assertEquals(225, Util.angleOf(-5, -5));
        assertEquals(0, Util.cosScale(1280, 90));
        assertEquals(-1280, Util.sinScale(1280, 270));
        assertEquals(5, Util.distance(-3, 4));
        assertTrue(Util.intersects(new short[]{0, 0, 10, 10}, new short[]{9, 9, 20, 20}));
        assertFalse(Util.intersects(new short[]{0, 0, 10, 10}, new short[]{10, 0, 20, 10}));
    }

    @Test
    public void cameraStaysInsideTheMapAndPansInEqualSteps() {
        Play.newGame();
        // Map 0 is 480 by 640 and the view 240 by 320, so the camera clamps at x 240 and y 320.
        Camera.moveTo(0, 0);
        assertEquals(0, Camera.x);
        Camera.moveTo(10000, 10000);
        assertEquals(480 - 240, Camera.x);
        assertEquals(640 - 320, Camera.y);
        assertEquals(640, Camera.viewRect[3]);
        Camera.moveTo(120, 160);
        // With the camera centred on (120, 160), Camera.y is 0 and the target 260 gives 100;
        // panSpeed 0 is replaced by 1280, which is 5 pixels a step in 8.8 fixed point, so 100 / 5
        // = 20 steps, after which state 16 follows.
        GameCanvas.targetX = 120 << 8;
        GameCanvas.targetY = 260 << 8;
        GameCanvas.panSpeed = 0;
        GameCanvas.switchState(17);
        assertEquals(1280, GameCanvas.panSpeed);
        GameCanvas.panSpeed = 1280;
        GameCanvas.switchState(17);
        assertEquals(20, GameCanvas.remainingSteps);
        Play.frames(20);
        assertEquals(100, Camera.y);
        Play.frame();
        assertEquals(16, GameCanvas.gameState);
    }

    @Test
    public void spritesEndActionsThatDoNotLoopAndDamageIsAtLeastOne() {
        Play.newGame();
        Sprite sprite = new Sprite(GameData.animations[0], 0, 0, 8);
        // Six updates of animation 0 put the sprite in state 4; after setAction(4, true), thirty
        // updates take it out again.
        for (int i = 0; i < 6; i++) sprite.update();
        assertTrue(sprite.hasState(4));
        sprite.setAction(4, true);
        for (int i = 0; i < 30; i++) sprite.update();
        assertFalse(sprite.hasState(4));
        Hero hero = GameCanvas.hero;
        // With attribute 5 at 50, a hit of 9 still costs one health, 100 to 99; a hit of 200
        // kills, and the next frame enters state 23 and releases animations[0].
        hero.attributes[5] = 50;
        hero.hurt(9);
        assertEquals(99, hero.attributes[0]);
        hero.hurt(200);
        assertTrue(Hero.dead);
        Play.frame();
        assertEquals(23, GameCanvas.gameState);
        assertNull(GameData.animations[0]);
    }
}
