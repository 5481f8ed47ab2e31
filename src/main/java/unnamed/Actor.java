package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A shell that plays one scene actor of the map. Its record in GameData.actorData holds, by field:
 * 0 type, 1 animation, 2 flags, 3 action, 4 first script, 5 script count, 6 health, 7 held frame
 * (-1 none), 8 and 9 x and y in pixels, 10 to 13 the rectangle where it is activated, 14 layer,
 * 15 camera mode while it leads a cut-scene, 16 attack, 17 defence, 18 experience for a kill.
 *
 * Flags: 2 not created again unless forced, 4 always active, 8 drawn, 64 bit 2 cleared when it
 * leaves the view, 0x40000000 takes the player's keys, 0x400000 can be hurt.
 */
public class Actor {
    public static short[] tempRect = new short[4];
    // Frames since the map was entered
    public static int globalTick;
    // -1 a new shell, 1 alive, 2 dead
    public int status;
    public Sprite resource;
    public int dataIndex = -1;
    public int layer;
    public int flags;
    // 8-bit fixed point; the point is the actor's feet
    public int posX;
    public int posY;
    public short frameId = -1;
    public short actionId;
    // 0/1 health and its most, 2/3 magic and its most, 4 attack, 5 defence, 14 points to spend,
    // 19 level, 35 experience
    public short[] attributes = new short[36];
    // Place among the actors of the playing cut-scene, -1 none
    public int sceneSlot = -1;
    // 1 when the last cut-scene frame jumped, so the camera snaps
    public int sceneMode;
    public boolean moving;
    public boolean acting;
    // Where a scripted move ends, in pixels
    public int targetX;
    public int targetY;
    // 0 down, 1 up, 2 left, 3 right
    public int facing;
    private int nextAction = -1;
    private int sceneFrame = -1;

    /**
     * The value is cut to a short, as every record field is.
     */
    public static void storeValue(int sceneActor, short field, int value) {
        GameData.actorData[GameData.actorOffsets[sceneActor] + field] = (short) value;
    }

    public short record(int field) {
        return GameData.actorData[GameData.actorOffsets[dataIndex] + field];
    }

    /**
     * A new shell takes its state from the record. An entry marked not to be created again fails
     * unless forced.
     */
    public boolean setup(int slot, int sceneActor, boolean force) {
        dataIndex = sceneActor;
        // dataIndex is set even when the entry is refused.
        if ((record(2) & 2) != 0 && !force) {
            return false;
        }
        // Only a new shell reads its record; a reused one keeps its live state.
        if (status == -1) {
            flags = record(2);
            // The record holds whole pixels; 8-bit fixed point makes 100 into 25600.
            posX = record(8) << 8;
            posY = record(9) << 8;
            actionId = record(3);
            frameId = record(7);
            layer = record(14);
            attributes[0] = attributes[1] = record(6);
            attributes[4] = record(16);
            attributes[5] = record(17);
            resource = new Sprite(GameData.animations[record(1)], 0, 0, 0);
        }
        return true;
    }

    public void start() {
        // Flag 2 marks a dead entry, so it starts as status 2.
        status = (flags & 2) != 0 ? 2 : 1;
        applyAction(actionId);
        applyFrame(frameId);
    }

    public boolean deactivate() {
        return true;
    }

    /**
     * What the actor leaves in its record is what it takes up again when it comes back into view.
     */
    public void onDeactivate() {
        // Only whole pixels are stored; the fraction of the place is lost.
        storeValue(dataIndex, (short) 2, flags);
        storeValue(dataIndex, (short) 8, posX >> 8);
        storeValue(dataIndex, (short) 9, posY >> 8);
        if (resource != null) {
            resource.release();
            resource = null;
        }
    }

    public void think() {
    }

    public void move() {
    }

    public void updateAnimation() {
        if (resource == null) {
            return;
        }
        resource.update();
        // A queued next action starts once the current one reaches state 4, its end.
        if (nextAction >= 0 && resource.hasState(4)) {
            setAction(nextAction, -1, true);
        }
    }

    public void draw(Graphics g) {
        if (resource != null) {
            resource.drawWith(g, this);
        }
    }

    public boolean hasFlags(int mask) {
        return (flags & mask) != 0;
    }

    public void enableFlags(int mask) {
        flags |= mask;
    }

    /**
     * 2, 3, 7, 8 and 9 are the live flags, action, frame and place; ids with 0x4000 set, and the
     * others, read the record's field.
     */
    public short getProperty(int id) {
        switch (id) {
            case 2:
                return (short) flags;
            case 3:
                return actionId;
            case 7:
                return frameId;
            case 8:
                return (short) (posX >> 8);
            case 9:
                return (short) (posY >> 8);
        }
        // The mask drops 0x4000, so 0x4008 reads record field 8, not the live place.
        return record(id & 0xFFF);
    }

    /**
     * {properties, attributes} kept across map changes.
     */
    public byte[][] getSaveFields() {
        return new byte[][]{{2, 8, 9, 7, 3}, null};
    }

    public void applyFrame(int frame) {
        frameId = (short) frame;
        if (frame >= 0) {
            showFrame(frame);
        }
    }

    public void applyAction(int action) {
        setAction(action, -1, true);
    }

    public void showFrame(int frame) {
        if (resource != null) {
            resource.setFrame(frame);
        }
    }

    /**
     * Characters have 4 facings of each action. An action with no next one loops; otherwise the
     * next one follows when it ends.
     */
    public void setAction(int action, int next, boolean force) {
        if (!force && action == actionId) {
            return;
        }
        actionId = (short) action;
        nextAction = next;
        if (resource != null) {
            int count = resource.animation.actions.length;
            // With 12 or more actions, action 1 facing left (2) plays action 6; fewer actions are
            // clamped to the last. It loops only when no next action is queued.
            resource.setAction(count >= 12 ? action * 4 + facing : Math.min(action, count - 1), next < 0);
        }
    }

    public void face(int direction) {
        if (facing != direction) {
            facing = direction;
            // Plays the same action again in the new facing, keeping the queued next one.
            setAction(actionId, nextAction, true);
        }
    }

    /**
     * Key bits 1 up, 2 down, 4 left, 8 right to a facing.
     */
    public int toFacing(int keyBits) {
        // Only a single direction maps; no key or combined keys give 0, down.
        return keyBits == 1 ? 1 : keyBits == 4 ? 2 : keyBits == 8 ? 3 : 0;
    }

    /**
     * Moves by whole pixels as far as the map lets the feet go; returns whether it moved at all.
     */
    protected boolean walk(int dx, int dy) {
        MapLoader map = GameCanvas.mapData.data;
        int x = posX >> 8;
        int y = posY >> 8;
        boolean moved = false;
        // The feet fill a box 10 pixels wide and 4 high. x is tried first and y then uses the new
        // x, so a blocked axis still lets the other slide.
        if (dx != 0 && !map.isSolid(x + dx - 5, y - 4) && !map.isSolid(x + dx + 5, y - 4)
                && !map.isSolid(x + dx - 5, y) && !map.isSolid(x + dx + 5, y)) {
            posX += dx << 8;
            x += dx;
            moved = true;
        }
        if (dy != 0 && !map.isSolid(x - 5, y + dy - 4) && !map.isSolid(x + 5, y + dy - 4)
                && !map.isSolid(x - 5, y + dy) && !map.isSolid(x + 5, y + dy)) {
            posY += dy << 8;
            moved = true;
        }
        return moved;
    }

    /**
     * The facing along (dx, dy), the larger part winning.
     */
    protected static int facingOf(int dx, int dy) {
        // Ties go to the vertical; (0, 0) would give down, which faceToward never asks for.
        return Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
    }

    protected void faceToward(int dx, int dy) {
        if (dx != 0 || dy != 0) {
            face(facingOf(dx, dy));
        }
    }

    /**
     * Takes a hit of the attack less this actor's defence, at least 1; returns whether its health
     * is gone.
     */
    protected boolean takeHit(int attack) {
        // Attack 10 against defence 5 takes 5; against defence 12 it still takes 1.
        attributes[0] -= Math.max(1, attack - attributes[5]);
        return attributes[0] <= 0;
    }

    /**
     * One frame of the playing cut-scene: {dx, dy, action} from this actor's track.
     */
    public void playScene() {
        int frame = GameCanvas.frameIndex;
        byte[] track = GameData.sceneFrames[GameCanvas.sceneIndex][sceneSlot];
        // Each cut-scene frame the actor takes no keys and cannot be hurt.
        flags &= ~0x40400000;
        // Each track frame is applied once; past the end of its track the actor stays still.
        if (frame == sceneFrame || frame * 3 >= track.length) {
            return;
        }
        sceneFrame = frame;
        int dx = track[frame * 3];
        int dy = track[frame * 3 + 1];
        posX += dx << 8;
        posY += dy << 8;
        faceToward(dx, dy);
        // More than 8 pixels in one frame counts as a jump.
        sceneMode = Math.abs(dx) > 8 || Math.abs(dy) > 8 ? 1 : 0;
        // A negative action in the track keeps the current one.
        if (track[frame * 3 + 2] >= 0 && track[frame * 3 + 2] != actionId) {
            setAction(track[frame * 3 + 2], -1, true);
        }
    }

    /**
     * Two pixels a frame toward the scripted target; the move ends there.
     */
    public void stepMove() {
        int dx = targetX - (posX >> 8);
        int dy = targetY - (posY >> 8);
        faceToward(dx, dy);
        setAction(1, -1, false);
        // Each axis moves at most 2 pixels, so 7 pixels away moves 2.
        posX += Math.max(-2, Math.min(2, dx)) << 8;
        posY += Math.max(-2, Math.min(2, dy)) << 8;
        if (Camera.target == this) {
            centerCamera();
        }
        // The test uses the distance before this step, so the last step lands on the target.
        if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
            moving = false;
            // The script waits on this count of moves still running.
            --Scenes.pendingMoves;
            setAction(0, -1, true);
        }
    }

    /**
     * Plays the scripted action to its end.
     */
    public void stepAction() {
        resource.update();
        if (resource.hasState(4)) {
            acting = false;
            --Scenes.pendingActions;
            setAction(0, -1, true);
        }
    }

    public void endSceneControl(boolean keepAction) {
        sceneSlot = -1;
        sceneFrame = -1;
        if (!keepAction) {
            setAction(0, -1, true);
        }
    }

    public void leaveScene() {
        sceneSlot = -1;
        sceneFrame = -1;
    }

    public void centerCamera() {
        Camera.focusX = posX >> 8;
        // The focus is 12 pixels above the feet.
        Camera.focusY = (posY >> 8) - 12;
    }

    protected int distanceTo(Actor other) {
        return Util.distance((other.posX - posX) >> 8, (other.posY - posY) >> 8);
    }
}
