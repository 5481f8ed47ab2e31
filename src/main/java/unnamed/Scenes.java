package unnamed;

import java.io.DataInputStream;

/**
 * The script engine. A script is a list of conditions and a list of commands, both byte arrays
 * whose first byte says what they are. A Scenes object is one running script; the statics hold the
 * current map's scripts, dialog texts, flags and variables.
 *
 * Conditions {kind, index, value}: kind 0 flag equals value, 1 variable at least value, 2 the
 * choice dialog's answer equals value. Commands are listed in run().
 */
public final class Scenes {
    // True while the runner has state 16; leaving state 16 clears it
    public static boolean active;
    /**
     * The running script, or null
     */
    public static Scenes current;
    /**
     * Raised by each move command; updateMoves reports true while it is above 0
     */
    public static int pendingMoves;
    /**
     * Raised by each action command; updateActions reports true while it is above 0
     */
    public static int pendingActions;
    public static int[] flags;
    // 2: the flag is cleared on every map entry
    public static byte[] flagTypes;
    public static int[] variables;
    /**
     * Per script, per command: the command's bytes
     */
    public static byte[][][] commandData;
    public static byte[][][] conditionData;
    public static String[] dialogTexts;
    public static short[][] dialogSigns;

    // The runner waits for moves or actions to end before it goes on
    public boolean blocking;
    private final byte[][] commands;
    /**
     * Index of the next command to run
     */
    private int pc;

    private Scenes(byte[][] commands) {
        this.commands = commands;
    }

    /**
     * flagTypes and variables are sized by GameData.loadBase.
     */
    public static void init() {
        // All flags start at 0, one per flag type, and no script runs.
        flags = new int[flagTypes.length];
        current = null;
    }

    /**
     * /bin/scene.bin, the map's block: the scripts, the dialog texts with their signs and the
     * cut-scenes. A script that goes on across a map change keeps running.
     */
    public static void load(int mapId) {
        // With pendingAction 2 the running script survives the reload.
        if (GameCanvas.pendingAction != 2) {
            current = null;
        }
        try {
            DataInputStream dis = ResourceLoader.getInstance().open("/bin/scene.bin", mapId);
            int count = dis.readShort();
            conditionData = new byte[count][][];
            commandData = new byte[count][][];
            for (int i = 0; i < count; i++) {
                // Each script is its conditions, then its commands.
                conditionData[i] = readList(dis);
                commandData[i] = readList(dis);
            }
            dialogTexts = new String[dis.readShort()];
            dialogSigns = new short[dialogTexts.length][];
            for (int i = 0; i < dialogTexts.length; i++) {
                dialogTexts[i] = dis.readUTF();
                dialogSigns[i] = GameData.readShorts(dis);
            }
            GameData.sceneCount = dis.readShort();
            GameData.sceneLengths = new short[GameData.sceneCount];
            GameData.sceneActorCounts = new short[GameData.sceneCount];
            GameData.sceneActors = new short[GameData.sceneCount][];
            GameData.sceneFrames = new byte[GameData.sceneCount][][];
            for (int i = 0; i < GameData.sceneCount; i++) {
                GameData.sceneLengths[i] = dis.readShort();
                GameData.sceneActors[i] = GameData.readShorts(dis);
                GameData.sceneActorCounts[i] = (short) GameData.sceneActors[i].length;
                // Three bytes a frame for each actor: a scene of 10 frames and 2 actors reads two
                // blocks of 30 bytes.
                GameData.sceneFrames[i] = new byte[GameData.sceneActors[i].length][GameData.sceneLengths[i] * 3];
                for (int j = 0; j < GameData.sceneActors[i].length; j++) {
                    dis.readFully(GameData.sceneFrames[i][j]);
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[][] readList(DataInputStream dis) throws java.io.IOException {
        // Counts and lengths are single signed bytes, so lists and items hold at most 127.
        byte[][] list = new byte[dis.readByte()][];
        for (int i = 0; i < list.length; i++) {
            list[i] = new byte[dis.readByte()];
            dis.readFully(list[i]);
        }
        return list;
    }

    /**
     * Runs the first of count scripts from first whose conditions hold, unless a script runs.
     */
    public static boolean start(int first, int count) {
        // One script at a time. A negative first starts nothing.
        if (current != null || first < 0) {
            return false;
        }
        // The first script whose conditions all hold wins; later ones are not tried.
        for (int s = first; s < first + count; s++) {
            boolean ok = true;
            for (int i = 0; i < conditionData[s].length; i++) {
                // Every condition is evaluated, and a script with no conditions always runs.
                ok &= holds(conditionData[s][i], 0);
            }
            if (ok) {
                current = new Scenes(commandData[s]);
                // The press that set off the script is dropped from this frame's input.
                Input.clear();
                GameCanvas.switchState(16);
                return true;
            }
        }
        return false;
    }

    private static boolean holds(byte[] c, int at) {
        int index = c[at + 1];
        switch (c[at]) {
            case 0:
                return flags[index] == c[at + 2];
            case 1:
                return variables[index] >= c[at + 2];
            // Every kind other than 0 and 1 reads the choice answer
            default:
                return GameData.choiceResults[index] == c[at + 2];
        }
    }

    /**
     * State 16: runs commands until one hands over to another state; back to play at the end.
     */
    public static void update() {
        active = true;
        while (current != null && current.pc < current.commands.length) {
            // Reset before each command; waitFor sets it again
            current.blocking = false;
            // pc moves on before the command runs, so a command that hands over is not run again
            // when the script comes back.
            if (current.run(current.commands[current.pc++])) {
                return;
            }
        }
        // Running off the end drops the script and goes back to play.
        current = null;
        GameCanvas.switchState(4);
    }

    /**
     * Commands, coordinates in 16-pixel tiles:
     * 0 text {mode, speaker, variant, style, text}; 1 choice {dialog}; 2 camera pan {x, y, speed};
     * 3 cut-scene {scene, blocking, slow}; 4 move {actor, dx, dy, wait}; 5 action {actor, action, wait};
     * 6 map change {map, x, y, facing, go on}; 7 transition; 8 timer {seconds, paused};
     * 9 tile {column, row, tile}; 10 flag {flag, value}; 11 variable {variable, add};
     * 12 skip {condition kind, index, value, commands to skip when it fails}; 13 end of the game.
     */
    private boolean run(byte[] c) {
        switch (c[0]) {
            case 0:
                GameCanvas.dialogMode = c[1];
                GameCanvas.dialogSpeaker = c[2];
                GameCanvas.dialogVariant = c[3];
                GameCanvas.dialogStyle = c[4];
                GameCanvas.dialogSlot = c[5];
                GameCanvas.switchState(15);
                return true;
            case 1:
                GameCanvas.scriptIndex = c[1];
                GameCanvas.switchState(18);
                return true;
            case 2:
                // Tile to its centre pixel, then 8 fraction bits: tile 3 gives (3 * 16 + 8) << 8 =
                // 14336.
                GameCanvas.targetX = c[1] * 16 + 8 << 8;
                GameCanvas.targetY = c[2] * 16 + 8 << 8;
                GameCanvas.panSpeed = c[3] << 8;
                GameCanvas.switchState(17);
                return true;
            case 3:
                GameCanvas.sceneIndex = c[1];
                // The scene's first actor is the one tracked
                GameCanvas.actorIndex = GameData.sceneActors[c[1]][0];
                GameCanvas.trackedActor = GameCanvas.getActor(GameCanvas.actorIndex);
                GameCanvas.frameIndex = -1;
                WindowManager.slowMode = c[3] != 0;
                // A cut-scene that does not block ends the script here; later commands never run.
                if (c[2] != 0) {
                    GameCanvas.switchState(19);
                    return true;
                }
                current = null;
                GameCanvas.switchState(4);
                return true;
            case 4: {
                Actor actor = GameCanvas.getActor(c[1]);
                // Targets are whole pixels, not fixed point: dx 2 from pixel x 100 gives 132.
                actor.targetX = (actor.posX >> 8) + c[2] * 16;
                actor.targetY = (actor.posY >> 8) + c[3] * 16;
                actor.moving = true;
                ++pendingMoves;
                Camera.target = actor;
                return waitFor(c[4]);
            }
            case 5: {
                Actor actor = GameCanvas.getActor(c[1]);
                actor.setAction(c[2], 0, true);
                actor.acting = true;
                ++pendingActions;
                return waitFor(c[3]);
            }
            case 6:
                // Without go on the script is dropped before the map changes.
                if (c[5] == 0) {
                    current = null;
                }
                GameCanvas.changeMapAt(c[1], c[2] * 16 + 8, c[3] * 16 + 8, c[4], c[5] != 0);
                return true;
            case 7:
                Effects.current = new Effects();
                GameCanvas.switchState(20);
                return true;
            case 8:
                // Seconds above 0 restart the time, 0 keeps the time left, and a negative value
                // stops the timer.
                if (c[1] > 0) {
                    GameCanvas.timeRemainingMs = c[1] * 1000L;
                }
                GameCanvas.timerRunning = c[1] >= 0;
                GameCanvas.timerPaused = c[2] != 0;
                return false;
            case 9:
                GameCanvas.mapData.data.setTile(0, c[1], c[2], c[3]);
                // Kept under column << 12 | row: column 2, row 5 gives 8197. Rows must stay under
                // 4096.
                GameCanvas.putState(1, GameCanvas.currentMapId, c[1] << 12 | c[2], new short[]{0, c[3]});
                return false;
            case 10:
                flags[c[1]] = c[2];
                return false;
            case 11:
                // add is a signed byte, so it can lower the variable too
                variables[c[1]] += c[2];
                return false;
            case 12:
                // The condition sits at bytes 1..3. When it fails, c[4] more commands are skipped,
                // counted from the one after this.
                if (!holds(c, 1)) {
                    pc += c[4];
                }
                return false;
            // 13 and any unknown command end the game
            default:
                current = null;
                GameCanvas.switchState(6);
                return true;
        }
    }

    /**
     * A waiting script hands the frame over to play, where the hero stands still, until the moves
     * or actions end and updateActorStates brings it back to state 16.
     */
    private boolean waitFor(byte wait) {
        // wait 0 lets the runner go on at once while the move or action plays
        if (wait == 0) {
            return false;
        }
        blocking = true;
        GameCanvas.switchState(4);
        return true;
    }

    public static boolean updateMoves() {
        if (pendingMoves <= 0) {
            // No moves left, so the camera stops following the moved actor
            Camera.target = null;
            return false;
        }
        return true;
    }

    public static boolean updateActions() {
        return pendingActions > 0;
    }

    /**
     * The active actor of a scene actor id, or null.
     */
    public static Actor findActor(int id) {
        // A negative slot means the scene actor is not active
        if (id < 0 || id >= GameData.actorCount || GameCanvas.actorSlots[id] < 0) {
            return null;
        }
        return GameCanvas.actors[GameCanvas.actorSlots[id]];
    }
}
