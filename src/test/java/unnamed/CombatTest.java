/*
 * Plays combat through the shared Play harness: each test starts a new game on map 0, puts the
 * hero beside a slime and feeds keys and frames, then checks the hero's attributes, the slime's
 * flags and the game state. killSlime is shared with ScriptTest, which kills slime 2 before
 * walking through a door.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Play.*;

import org.junit.Test;

/** Combat, level-up, death and the stat screen. */
public class CombatTest {

    /** Scene actors 2 and 3 of map 0 are the slimes beyond the gate. */
    private static Actor slime(int sceneActor) {
        // Goes through actorSlots so the lookup finds whichever Actor fills that scene slot at the
        // time of the call.
        return GameCanvas.actors[GameCanvas.actorSlots[sceneActor]];
    }

    static void killSlime(int sceneActor) {
        Actor slime = slime(sceneActor);
        // Positions are fixed point with 8 fraction bits, so >> 8 gives pixels; the hero stands 16
        // pixels above the slime with facing 0.
        place(slime.posX >> 8, (slime.posY >> 8) - 16, 0);
        // At most 40 rounds of one -5 press plus six frames; the loop stops as soon as the slime
        // carries flag 2 and returns quietly if it never does, leaving the caller's asserts to
        // catch it.
        for (int i = 0; i < 40 && !slime.hasFlags(2); i++) {
            key(-5);
            frames(6);
        }
    }

    @Test
    public void killsGiveExperienceAndEnoughGiveALevel() {
        Hero hero = newGame();
        killSlime(2);
        assertTrue(slime(2).hasFlags(2));
        assertFalse(slime(2).hasFlags(8));
        // One kill gives 10 in attribute 35 and no level; the second reaches the step: attribute
        // 19 becomes 2, 35 drops to 0 and 14 becomes 80.
        assertEquals(10, hero.attributes[35]);
        assertFalse(Hero.levelUp);
        assertTrue(hero.attributes[0] < 100);
        killSlime(3);
        assertEquals(2, hero.attributes[19]);
        assertEquals(0, hero.attributes[35]);
        assertEquals(80, hero.attributes[14]);
        assertTrue(Hero.levelUp);
        frames(30);
        assertFalse(Hero.levelUp);
        int[] before = {slime(2).posX, slime(2).posY};
        frames(20);
        assertArrayEquals(before, new int[]{slime(2).posX, slime(2).posY});
    }

    @Test
    public void aSlimeLeftAloneKillsTheHeroAndANewGameFollows() {
        Hero hero = newGame();
        Actor slime = slime(2);
        // Facing 1 and never pressing a key, the hero is worn down to 0 health (attribute 0)
        // within 2000 frames.
        place(slime.posX >> 8, (slime.posY >> 8) - 16, 1);
        until(23, 2000);
        assertEquals(23, GameCanvas.gameState);
        assertEquals(0, hero.attributes[0]);
        tap(220, 300);
        assertEquals(2, GameCanvas.gameState);
        hero = newGame();
        assertFalse(Hero.dead);
        assertEquals(100, hero.attributes[0]);
        // Forty held frames of -2 move the camera off 0, so the game started after a death takes
        // input.
        hold(-2, 40);
        assertTrue(Camera.y > 0);
    }

    @Test
    public void statScreenSpendsHeldPointsAndAFullBarRaisesTheStat() {
        Hero hero = newGame();
        hero.gainExperience(20);
        key(-6);
        assertEquals(30, GameCanvas.gameState);
        key(-2);
        assertEquals(1, GameCanvas.selectedStat);
        // After gainExperience(20), ten held frames put stat 1's bar at 50 and leave attribute 14
        // at 40; fifteen more fill the bar, which resets to 0, raise attribute 3 to 70 and empty
        // attribute 14.
        hold(-5, 10);
        assertEquals(50, GameCanvas.statProgress[1]);
        assertEquals(40, hero.attributes[14]);
        hold(-5, 15);
        assertEquals(0, GameCanvas.statProgress[1]);
        assertEquals(70, hero.attributes[3]);
        assertEquals(0, hero.attributes[14]);
        key(-1);
        key(-1);
        assertEquals(0, GameCanvas.selectedStat);
        // With attribute 14 empty, holding -5 on stat 0 adds no progress, and bit 128 written
        // straight into Input.keys for three frames spends nothing.
        hold(-5, 5);
        assertEquals(0, GameCanvas.statProgress[0]);
        Input.keys |= 128;
        frames(3);
        Input.clear();
        assertEquals(0, hero.attributes[14]);
        tap(190, 290);
        assertEquals(4, GameCanvas.gameState);
    }
}
