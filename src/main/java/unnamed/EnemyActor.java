package unnamed;

/**
 * Comes for the hero when near and hits it in reach. At no health it dies, is no longer drawn, and
 * its record keeps it from being created again on this map.
 */
public final class EnemyActor extends Actor {
    private int cooldown;

    public void think() {
        Hero hero = GameCanvas.hero;
        // A dead enemy does nothing.
        if (hasFlags(2)) {
            return;
        }
        int distance = distanceTo(hero);
        if (cooldown > 0) {
            --cooldown;
        }
        if (distance < 22) {
            // One hit every 20 frames, only while the hero can be hurt.
            if (cooldown == 0 && hero.hasFlags(0x400000)) {
                cooldown = 20;
                // The attack plays once, then it stands.
                setAction(2, 0, true);
                hero.hurt(attributes[4]);
            }
        } else if (distance < 120 && actionId != 2) {
            int dx = (hero.posX - posX) >> 8;
            int dy = (hero.posY - posY) >> 8;
            faceToward(dx, dy);
            setAction(1, -1, false);
            // One pixel a frame on each axis.
            walk(dx == 0 ? 0 : dx < 0 ? -1 : 1, dy == 0 ? 0 : dy < 0 ? -1 : 1);
        } else if (actionId != 2) {
            setAction(0, -1, false);
        }
    }

    public void hurt(int attack) {
        if (takeHit(attack)) {
            status = 2;
            // Dead, no longer drawn, and stored so the record refuses it later.
            flags = (flags | 2) & ~8;
            storeValue(dataIndex, (short) 2, flags);
            GameCanvas.hero.gainExperience(record(18));
        }
    }

    public byte[][] getSaveFields() {
        return new byte[][]{{2, 8, 9}, {0}};
    }
}
