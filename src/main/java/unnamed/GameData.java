package unnamed;

import java.io.DataInputStream;

/**
 * The game's tables: actor classes and records of the current map, animations and images, text
 * styles, the map's choice dialogs and cut-scenes.
 */
public final class GameData {
    /**
     * One shared instance; the tables themselves are static.
     */
    private static GameData instance;

    // Class id of each actor type
    public static short[] classIds;
    // Records of the current map's scene actors, each at its offset in actorData
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    public static int animationCount;
    public static Animation[] animations;
    public static AnimImage[] images;
    // Animation of the dialog portrait; its actions are the dialog styles
    public static short portraitAnimation;
    // Each style: {colour index, font type}
    public static short[][] textStyles;
    // The choice dialogs of the current map and the answer last given to each
    public static String[] scriptTexts;
    public static short[][] scriptSigns;
    public static String[][] scriptChoices;
    public static int[] choiceResults;
    // Cut-scenes of the current map: length in frames, the scene actors bound to them and, per
    // bound actor, {dx, dy, action} for every frame
    public static int sceneCount;
    public static short[] sceneLengths;
    public static short[] sceneActorCounts;
    public static short[][] sceneActors;
    public static byte[][][] sceneFrames;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /**
     * /bin/base.bin: the class ids of the actor types, the sizes of the animation and image
     * tables, the portrait animation, the scene flags' types and the number of variables.
     */
    public void loadBase() {
        try {
            DataInputStream dis = ResourceLoader.getInstance().open("/bin/base.bin");
            // The file is read in this order; each table starts with its length.
            classIds = new short[dis.readShort()];
            for (int i = 0; i < classIds.length; i++) {
                classIds[i] = dis.readShort();
            }
            animationCount = dis.readShort();
            animations = new Animation[animationCount];
            images = new AnimImage[dis.readShort()];
            portraitAnimation = dis.readShort();
            // The flag types are read here; the variables are only made, all zero.
            Scenes.flagTypes = new byte[dis.readShort()];
            dis.readFully(Scenes.flagTypes);
            Scenes.variables = new int[dis.readShort()];
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/style.bin: the text colours, spacings and styles.
     */
    public void loadStyles() {
        try {
            DataInputStream dis = ResourceLoader.getInstance().open("/bin/style.bin");
            // The counts here are signed bytes, so each table holds at most 127 entries.
            UiStyle.colors = new int[dis.readByte()];
            for (int i = 0; i < UiStyle.colors.length; i++) {
                UiStyle.colors[i] = dis.readInt();
            }
            UiStyle.spacings = new int[dis.readByte()];
            for (int i = 0; i < UiStyle.spacings.length; i++) {
                UiStyle.spacings[i] = dis.readInt();
            }
            textStyles = new short[dis.readByte()][2];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i][0] = dis.readShort();
                textStyles[i][1] = dis.readShort();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/text.bin: the soft-key labels, the download menu's links and texts and the option list.
     */
    public void loadTexts() {
        try {
            DataInputStream dis = ResourceLoader.getInstance().open("/bin/text.bin");
            UiStyle.softKeyLabels = readStrings(dis);
            DownloadMenu.links = readStrings(dis);
            DownloadMenu.texts = readStrings(dis);
            OptionList.items = readStrings(dis);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * /bin/script.bin, the map's block: each choice dialog's question, its signs and its answers.
     */
    public void loadScript(int mapId) {
        try {
            // Only this map's block of the file is read.
            DataInputStream dis = ResourceLoader.getInstance().open("/bin/script.bin", mapId);
            int count = dis.readShort();
            scriptTexts = new String[count];
            scriptSigns = new short[count][];
            scriptChoices = new String[count][];
            // -1 until the dialog is answered.
            choiceResults = new int[count];
            for (int i = 0; i < count; i++) {
                scriptTexts[i] = dis.readUTF();
                scriptSigns[i] = readShorts(dis);
                scriptChoices[i] = readStrings(dis);
                choiceResults[i] = -1;
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A short count, then that many UTF strings.
     */
    static String[] readStrings(DataInputStream dis) throws java.io.IOException {
        String[] strings = new String[dis.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = dis.readUTF();
        }
        return strings;
    }

    /**
     * A short count, then that many shorts.
     */
    static short[] readShorts(DataInputStream dis) throws java.io.IOException {
        short[] values = new short[dis.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = dis.readShort();
        }
        return values;
    }
}
