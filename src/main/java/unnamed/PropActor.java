package unnamed;

/**
 * A thing on the ground, such as a door or a switch: the hero walking onto it starts its script.
 */
public final class PropActor extends Actor {
    private boolean heroOn;

    public void start() {
        super.start();
        // Taken at start, so a hero already standing on the prop must step off and back on to set
        // it off.
        heroOn = touchesHero();
    }

    public void think() {
        boolean on = touchesHero();
        if (on && !heroOn) {
            Scenes.start(record(4), record(5));
        }
        heroOn = on;
    }

    private boolean touchesHero() {
        Hero hero = GameCanvas.hero;
        return Math.abs((hero.posX - posX) >> 8) < 12 && Math.abs((hero.posY - posY) >> 8) < 12;
    }
}
