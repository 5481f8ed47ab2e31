package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player's actor, scene actor 0 of every map. Its attributes go with it from map to map.
 * Actions: 0 stand, 1 walk, 2 attack.
 */
public final class Hero extends Actor {
    public static boolean ready;
    public static boolean dead;
    // Set when a level is gained; the HUD shows "level up" and clears it
    public static boolean levelUp;
    private int stepX;
    private int stepY;

    public static void resetStatics() {
        ready = false;
        dead = false;
        levelUp = false;
    }

    public boolean setup(int slot, int sceneActor, boolean force) {
        // super.setup fills a new shell's attributes from the record; the hero keeps its own
        // across maps.
        short[] kept = attributes;
        boolean result = super.setup(slot, sceneActor, force);
        attributes = kept;
        return result;
    }

    /**
     * The hero takes the keys and the camera.
     */
    public void start() {
        super.start();
        // Takes the keys (0x40000000), can be hurt (0x400000) and is drawn (8).
        enableFlags(0x40400008);
        Camera.enabled = true;
        Camera.target = null;
        ready = true;
    }

    public boolean deactivate() {
        // The hero is never deactivated.
        return false;
    }

    public void initNewGame() {
        attributes = new short[36];
        attributes[0] = attributes[1] = 100;
        attributes[2] = attributes[3] = 50;
        attributes[4] = 10;
        attributes[5] = 5;
        attributes[19] = 1;
        face(0);
    }

    /**
     * Place, facing and attributes, as saveState wrote them.
     */
    public void loadState(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Read in saveState's order: x and y as shorts, facing as a byte, then each attribute.
            setPosition(dis.readShort(), dis.readShort());
            face(dis.readByte());
            for (int i = 0; i < attributes.length; i++) {
                attributes[i] = dis.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        try {
            dos.writeShort(posX >> 8);
            dos.writeShort(posY >> 8);
            dos.writeByte(facing);
            for (int i = 0; i < attributes.length; i++) {
                dos.writeShort(attributes[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 2 + 2 + 1 + 36 × 2 = 77 bytes.
        return bytes.toByteArray();
    }

    public void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    /**
     * Arrows walk, fire attacks, the left soft key opens the stat screen. A cut-scene, or a script
     * that has taken the keys, leaves the hero still.
     */
    public void think() {
        // The tick advances even while the hero is held still.
        ++globalTick;
        stepX = stepY = 0;
        // A cut-scene is playing while sceneIndex is 0 or more.
        if (!ready || GameCanvas.sceneIndex >= 0 || !hasFlags(0x40000000)) {
            return;
        }
        if (Input.isPressed(0x1000)) {
            Input.clear();
            GameCanvas.switchState(30);
            return;
        }
        // No walking or new attack until the attack ends and stands again.
        if (actionId == 2) {
            return;
        }
        if (Input.isPressed(0x4000)) {
            setAction(2, 0, true);
            attack();
            return;
        }
        // 3 pixels a frame; left wins over right and up over down.
        if (Input.isHeld(4)) stepX = -3;
        else if (Input.isHeld(8)) stepX = 3;
        if (Input.isHeld(1)) stepY = -3;
        else if (Input.isHeld(2)) stepY = 3;
        faceToward(stepX, stepY);
        setAction(stepX != 0 || stepY != 0 ? 1 : 0, -1, false);
    }

    public void move() {
        if (stepX != 0 || stepY != 0) {
            walk(stepX, stepY);
        }
    }

    /**
     * Hurts every living enemy within reach on the side the hero faces.
     */
    private void attack() {
        for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor actor = GameCanvas.actors[i];
            if (!(actor instanceof EnemyActor) || actor.hasFlags(2) || distanceTo(actor) > 28) continue;
            int dx = (actor.posX - posX) >> 8;
            int dy = (actor.posY - posY) >> 8;
            // An enemy level with the hero counts as in front on either side.
            boolean inFront = facing == 0 ? dy >= 0 : facing == 1 ? dy <= 0 : facing == 2 ? dx <= 0 : dx >= 0;
            if (inFront) {
                ((EnemyActor) actor).hurt(attributes[4]);
            }
        }
    }

    /**
     * Each level takes 20 experience times the level; it gives 80 points to spend.
     */
    public void gainExperience(int amount) {
        attributes[35] += amount;
        // At level 1, 45 experience makes level 2 with 25 left, short of the 40 the next level
        // needs.
        while (attributes[35] >= attributes[19] * 20) {
            attributes[35] -= attributes[19] * 20;
            ++attributes[19];
            attributes[14] += 80;
            levelUp = true;
        }
    }

    public void hurt(int attack) {
        if (takeHit(attack)) {
            // Health stays at 0, never below.
            attributes[0] = 0;
            dead = true;
        }
    }

    /**
     * In play a touch near the hero is fire, elsewhere it walks toward the touch, and the "Menu"
     * corner is the right soft key. In the choice dialog the window's upper and lower halves move
     * the choice; any other touch in a dialog is fire.
     */
    public void handlePointer(int x, int y) {
        // Fire unless a region below says otherwise.
        int key = 0x4000;
        if (GameCanvas.gameState == 4) {
            int dx = x - ((posX >> 8) - Camera.x);
            // Measured on screen from the point 12 pixels above the feet.
            int dy = y - ((posY >> 8) - 12 - Camera.y);
            // The 40 by 30 pixel corner at the lower right.
            if (x > 200 && y > 290) {
                key = 0x2000;
            } else if (Math.abs(dx) > 20 || Math.abs(dy) > 20) {
                key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 4 : 8) : (dy < 0 ? 1 : 2);
            }
        } else if (GameCanvas.gameState == 18 && x > 50 && x < 190 && y > 128 && y < 192) {
            // 160 splits the window between 128 and 192.
            key = y < 160 ? 1 : 2;
        }
        // While keys are locked a touch does nothing.
        if (!GameCanvas.keysLocked) {
            GameCanvas.pressKey(key);
        }
    }
}
