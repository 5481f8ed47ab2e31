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
        int dx = (posX - hero.posX) >> 8;
        int dy = (posY - hero.posY) >> 8;
        boolean faced = Math.abs(dx) > Math.abs(dy) ? hero.facing == (dx < 0 ? 2 : 3) : hero.facing == (dy < 0 ? 1 : 0);
        if (faced) {
            faceToward(-dx, -dy);
            Scenes.start(record(4), record(5));
        }
    }
}
