package unnamed;

/**
 * Someone to talk to: fire while the hero stands next to it and faces it starts its script.
 */
public final class NpcActor extends Actor {

    public void think() {
        Hero hero = GameCanvas.hero;
        if (!Input.isPressed(0x4000) || distanceTo(hero) > 36) {
            return;
        }
        // Positions carry 8 fraction bits; the shift gives whole pixels between hero and NPC
        int dx = (posX - hero.posX) >> 8;
        int dy = (posY - hero.posY) >> 8;
        if (hero.facing == facingOf(dx, dy)) {
            faceToward(-dx, -dy);
            Scenes.start(record(4), record(5));
        }
    }
}
