/*
 * Runs the whole game on one MIDP full-screen canvas: the constructor starts a thread that
 * repaints about every 80 ms, and each paint runs the update step for the integer gameState, then
 * draws only if that update did not switch state. switchState runs an exit hook for the old state
 * and an enter hook for the new one; these load and drop the images, lists and windows each screen
 * needs. Map changes go through changeMap, which enters the loading state; a second thread steps
 * loadNextStep to read the map, animations and scripts, and applyPendingAction then builds the
 * scene for a new game, a loaded save or an arrival at a given spot. During play, 80 actor slots
 * are linked by index arrays into an active list and a free list, and updateActorStates activates
 * or parks scene actors by whether they fall inside the camera view. Actor and tile state is kept
 * per map in a Hashtable, keyed by the string form of a packed integer, so that revisiting a map
 * restores it.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.CMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state and methods are static and shared; the instance methods are the Canvas and
 * Runnable callbacks plus a few per-state helpers that paint calls.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // The player's hero actor
    public static Hero hero;
    // Current state of the game state machine (defines which screen/mode is active)
    public static int gameState = 0;
    // Previous state, used for returning from sub-screens
    public static int previousState;
    // Graphics of the current paint, also used by update logic
    public static Graphics graphics;
    // Nokia DirectGraphics wrapper of the current paint
    public static DirectGraphics directGraphics;
    public static boolean debugFlag = false;
    /**
     * Per-state frame count that every switchState resets to 0; the logo screen counts it up,
     * while drawScrollingText counts it down and uses it as the scroll offset of the download
     * text.
     */
    public static int frameCounter = 0;
    // Resource loader singleton
    public static ResourceLoader resourceLoader = ResourceLoader.getInstance();
    // Game data singleton (actors, scenes, scripts)
    public static GameData dataManager = GameData.getInstance();
    /**
     * Map of the current level, built at load step 15; drawing, cell masks and tile restores all
     * read it, so it must exist before enterScene runs.
     */
    public static GameMap mapData;
    /**
     * Set by loadSwitchFile; when true, Play and Resume refuse to start while isEmulator reports
     * true.
     */
    public static boolean deviceCheckEnabled = false;
    /**
     * Filled by loadHelpText; only the first entry of each table is wrapped into pages for
     * display.
     */
    public static String[] helpLines;
    public static String[] aboutLines;
    /**
     * Resource holding both text tables, each stored as an int count followed by that many UTF
     * strings, help first and about second.
     */
    public static String helpPath = "/bin/help_about.bin";
    // Screen images, loaded on entering a state and cleared when leaving it
    public static Image backgroundImage;
    public static Image logoImage1;
    public static Image logoImage2;
    public static Image logoImage3;
    // Main menu items
    public static String[] mainMenuItems = {"Play", "Resume", "Help", "About", "Exit"};
    // Menu items for the pause menu during gameplay
    public static final String[] pauseMenuItems = {"Resume", "Help", "Back to mainmenu", "Exit"};
    // Currently selected menu index, used for navigation in menus
    public static int selectedIndex;
    // Flag for showing a temporary message (e.g. error messages)
    public static boolean messageVisible;
    // Default error message text displayed when no save file is found
    public static String errorMessage = "No file";
    /**
     * Shown over the main menu when Play would overwrite an existing save; while it is set,
     * handleMenuInput only answers the prompt.
     */
    public static boolean confirmVisible;
    /**
     * Cleared on leaving the main menu and by the pause menu; pointerPressed maps the two bottom
     * corners to keys while it is set.
     */
    public static boolean exitPromptVisible;
    // Confirmation prompt text for starting a new game (deletes existing save)
    public static String confirmText = "new game will delete file!";
    // Loading progress step: increments during asset loading phases, up to 200 for full load
    private static int loadStep;
    // Display progress percentage (0-100), used in loading screen UI
    private static int loadProgress;
    /**
     * Pan speed for state 17 in 8-bit fixed point, so 1280 >> 8 is 5 pixels per frame; setupCamera
     * resets it to 1280 when it is not positive.
     */
    public static int panSpeed = 1280;
    /**
     * Per-frame pan step in 8-bit fixed point, computed once by setupCamera and added every frame
     * by stepCamera.
     */
    public static int stepX;
    public static int stepY;
    /**
     * Pan target centre in fixed point; it must be set before switchState(17), because setupCamera
     * reads it at once.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Fixed-point camera centre stepped during a pan; Camera.moveTo receives it shifted back to
     * pixels.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Frames left in the current pan; stepCamera hands control to state 16 when this reaches 0.
     */
    public static int remainingSteps;
    /**
     * Set before changeMap and read by applyPendingAction once loading ends: 0 starts a new game,
     * 1 applies the loaded save, 2 places the hero at pendingX and pendingY.
     */
    public static byte pendingAction;
    /**
     * Scene actor index that enterScene activates for the hero; it stays 0 here, and the fresh
     * free list also hands out slot 0 first, which initActorPool fills with the hero.
     */
    private static int saveSlot = 0;
    private static int drawTicks = 0;
    public static String[] listItems;
    /**
     * Number of 10-line pages in listItems, recomputed on every drawListItems call; the paging
     * handlers read the value left by the last draw.
     */
    private static int pageCount;
    /**
     * Shared by the help and about pages and by the intro, where it is the current row of
     * introTable; loadHelpList, loadAboutList and loadIntroImages each reset it to 0.
     */
    public static int pageIndex = 0;
    public static boolean backPromptVisible = false;
    /**
     * Row of the three-row download list that holds the selection, set by pageStrings.
     */
    public static int pageOffset = 0;
    /**
     * The up-to-three labels that drawSelectableItems last put on screen.
     */
    public static String[] visibleItems;
    /**
     * Dialog parameters read by setupTextBox when state 15 is entered: the mode picks window
     * position and input behaviour, the speaker names the actor whose frames the text can change,
     * the variant moves the portrait sprite, the style goes to createDialogBox and the slot
     * indexes Scenes.dialogTexts.
     */
    public static short dialogMode;
    public static short dialogSpeaker;
    public static short dialogVariant;
    public static short dialogStyle;
    public static short dialogSlot;
    /**
     * Actor found for dialogSpeaker; type 1 text signs call its showFrame, and a null actor makes
     * them do nothing.
     */
    public static Actor dialogPortrait;
    /**
     * Text of the open dialog after capitalizeSentence, with the sign triples that style it.
     */
    private static String dialogText;
    private static short[] dialogSigns;
    /**
     * Colour the next dialog page starts in; updateTextInput copies savedColor here, so a style
     * change made on one page carries to the next.
     */
    private static int textColor;
    /**
     * Last colour in force when a text drawer finished, or the glyph colour held while an outline
     * is drawn.
     */
    private static int savedColor;
    /**
     * Character range of the page on screen: textEnd starts at the text length and the drawers cut
     * it back to the first character that would not fit.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * Dialog and choice window bounds as {unused, x, y, width, height}; the drawers index them
     * from 1.
     */
    private static int[] dialogRect;
    private static int[] choiceRect;
    /**
     * Frames since the last advance in dialog mode 2.
     */
    private static int autoAdvanceTimer;
    public static int unusedCounter;
    /**
     * Selected choice row; choiceWindowSize rows are shown, starting at row choiceScroll, out of
     * choiceCount choices.
     */
    private static int choiceIndex;
    /**
     * Choices, text and sign triples of script dialog scriptIndex, copied from GameData on
     * entering state 18.
     */
    private static String[] choiceTexts;
    private static String scriptText;
    /**
     * Script dialog shown by state 18; the chosen row is written to GameData.choiceResults under
     * this index.
     */
    public static byte scriptIndex;
    private static short[] scriptSigns;
    private static byte choiceWindowSize;
    private static byte choiceCount;
    private static byte choiceScroll;
    /**
     * Portrait sprite drawn beside the dialog text; createDialogBox builds it only when it is
     * null, and clearDialogState releases it.
     */
    public static Sprite dialogBox;
    public static boolean transitioning = false;
    /**
     * Loaded the first time the app is paused and kept after that.
     */
    public static Image pauseImage = null;
    /**
     * Position passed to DownloadMenu.draw in state 24.
     */
    private static short messageBoxX = 210;
    private static short messageBoxY = 250;
    /**
     * While set, keyPressed and keyReleased ignore keys; taps also go through keyPressed, so they
     * are ignored too.
     */
    public static boolean keysLocked;
    /**
     * Raw code of the last key pressed, set back to 0 on any release; state 24 hands it to
     * DownloadMenu.handleKey each frame.
     */
    public static int lastKeyCode;
    /**
     * Main loop flag: once it is false, paint draws nothing, and run leaves its loop and calls
     * quitGame.
     */
    public static boolean running = true;
    /**
     * Animation list of the map being loaded (step 25) and, in sceneData, the list of the previous
     * map to unload (step 1).
     */
    private static int[] animationData;
    private static int[] sceneData;
    /**
     * Map loaded before the current one; it is -1 until the first change, and load step 1 then
     * skips the per-map animation unload.
     */
    public static int previousMapId = -1;

    // 当前加载的地图 ID（待处理的地图，changeMap 设置）
    public static int currentMapId = 0;

    /**
     * Doubly linked lists over the 80 actor slots: each slot is in either the active list from
     * activeHead or the free list from freeHead, and -1 ends a list or marks a missing
     * predecessor.
     */
    public static int[] nextActor = new int[80];
    public static int[] prevActor = new int[80];
    // 活动actor的链头索引（活动链表的头）
    public static int activeHead;
    // 空闲actor链表的头
    public static int freeHead;
    /**
     * Per-slot next link of the layer-sorted draw list that drawActors rebuilds each frame.
     */
    public static int[] drawNext = new int[80];
    /**
     * Saved next index for loops whose body may change the current slot's links; animateActors,
     * updateActorStates and drawActors all share this one field, so none of them may run inside
     * another.
     */
    public static int iterNext;

    // 场景actor到actor槽位的映射（负值表示未激活）
    public static short[] actorSlots;

    // 每个场景actor所在地图格子的位掩码
    public static long[] actorCellMasks;

    // actor壳对象数组（预分配壳，支持激活/停用重用）
    public static Actor[] actors = new Actor[80];

    static {
        // GameMap statics are set up once, before any map is built.
        GameMap.initStatics();
    }

    // 待创建actor的类ID（-1表示无）
    public static int pendingClassId = -1;

    // 下一次地图更新是否强制刷新
    public static boolean needsRedraw = true;

    // 当前场景索引（-1表示无场景，用于过场动画）
    public static int sceneIndex;

    // 当前帧索引（小于0时开始场景）
    public static int frameIndex;

    // 子帧计数器
    public static int subFrameCounter;

    // 场景播放关联的actor索引（-1表示无）
    public static int actorIndex;

    // 场景中镜头跟随的actor
    public static Actor trackedActor;
    /**
     * Arrival position, facing and resume flag stored by changeMapAt; applyPendingAction case 2
     * applies them once the new map is loaded.
     */
    private static int pendingX;
    private static int pendingY;
    private static int pendingFacing;
    private static boolean pendingResume;

    // 保存的actor和地图状态，按打包的键存放
    private static Hashtable stateCache = new Hashtable();
    /**
     * HUD icons; loadHudImages fills only indexes 1 and 2.
     */
    public static Image[] iconImages;
    /**
     * Corner ornament for framed panels: index 0 is the loaded image, and 1 to 3 are copies turned
     * with Sprite transforms, one per corner.
     */
    public static Image[] borderImages;
    /**
     * Digit strips; drawNumber cuts 9x14 cells from index 0.
     */
    public static Image[] digitImages;
    /**
     * Lift of the level-up text in pixels; drawHud adds 2 per frame and clears the flag once the
     * lift passes 50.
     */
    public static int levelUpTimer = 0;
    public static long timeRemainingMs = 0;  // 剩余时间（毫秒）
    public static boolean timerRunning = false;       // 是否运行中
    public static boolean timerPaused = false;        // 暂停标志
    /**
     * Background and label strip of the stat screen (state 30); they are loaded on entering it and
     * dropped on leaving it.
     */
    public static Image statImage;

    public static Image statLabelsImage;
    /**
     * Stat row 0 to 3 being raised; keys or taps change it.
     */
    public static int selectedStat = 0;

    /**
     * Points put into each stat toward its next increase; reaching 100 converts into one increase.
     */
    public static int[] statProgress = new int[4];

    /**
     * Frame counter for the pulsing selection frame, wrapping at 100.
     */
    public static int animFrame = 0;

    /**
     * Set by hideNotify; paint then shows only the pause picture until the back mask is pressed.
     */
    public static boolean paused = false;

    /**
     * Intro images, loaded on entering state 11 and dropped after the last intro row.
     */
    private static Image introBackground;
    private static Image[] introFrames;
    private static Image introTitleImage;
    private static Image introImage2;
    private static Image introImage3;
    /**
     * Vertical shifts added to the intro figures; nothing in this class changes them from 0.
     */
    private static int introOffsetY = 0;
    private static int introOffsetY2 = 0;
    /**
     * Last value of most intro rows.
     */
    private static int introSpacing = 40;
    /**
     * X of the three figure columns.
     */
    public static int[] introXPositions = {35, 88, 140};
    public static int[] introOffsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Offsets used by rows whose type is 5: drawIntroFrame matches the value against entries 0, 1
     * and 2 to pick a picture, so those must stay distinct, and any other value draws nothing.
     */
    public static int[] introCycleOffsets = {18, 15, -2, 0};
    /**
     * One row per intro frame, read as a (type, offset) pair for each of the three columns
     * followed by values drawIntroFrame does not read: type -1 leaves the column empty, 3 and 4
     * draw in column 0 or 2, 5 picks a picture by its offset, and any other type indexes
     * introFrames.
     */
    public static int[][] introTable = {
            {2, introOffsets[6], 0, introOffsets[6], 1, introOffsets[6], 500},
            {2, introOffsets[2], 0, introOffsets[2], 1, introOffsets[2], introSpacing},
            {2, introOffsets[1], 0, introOffsets[1], 1, introOffsets[1], introSpacing},
            {2, introOffsets[0], 0, introOffsets[0], 1, introOffsets[0], introSpacing, 2},
            {-1, introCycleOffsets[0], -1, introCycleOffsets[0], -1, introCycleOffsets[0], introSpacing},
            {-1, introCycleOffsets[0], 5, introCycleOffsets[0], -1, introCycleOffsets[0], introSpacing},
            {-1, introCycleOffsets[0], 5, introCycleOffsets[1], -1, introCycleOffsets[0], introSpacing},
            {-1, introCycleOffsets[0], 5, introCycleOffsets[2], -1, introCycleOffsets[0], introSpacing},
            {-1, introCycleOffsets[0], 5, introCycleOffsets[3], -1, introCycleOffsets[0], introSpacing},
            {-1, introCycleOffsets[0], 5, introCycleOffsets[0], -1, introCycleOffsets[0], introSpacing},
            {-1, introCycleOffsets[0], 5, introCycleOffsets[1], 5, introCycleOffsets[0], introSpacing, 1},
            {-1, introCycleOffsets[0], 5, introCycleOffsets[2], 5, introCycleOffsets[1], introSpacing},
            {5, introCycleOffsets[0], 5, introCycleOffsets[3], 5, introCycleOffsets[2], introSpacing},
            {5, introCycleOffsets[1], 5, introCycleOffsets[0], 5, introCycleOffsets[3], introSpacing},
            {5, introCycleOffsets[2], 5, introCycleOffsets[1], 5, introCycleOffsets[0], introSpacing},
            {5, introCycleOffsets[3], 5, introCycleOffsets[2], 5, introCycleOffsets[1], introSpacing},
            {5, introCycleOffsets[0], 5, introCycleOffsets[3], 5, introCycleOffsets[2], introSpacing},
            {5, introCycleOffsets[1], 5, introCycleOffsets[0], 5, introCycleOffsets[3], introSpacing},
            {5, introCycleOffsets[2], 2, introOffsets[0], 5, introCycleOffsets[0], introSpacing},
            {5, introCycleOffsets[3], 2, introOffsets[1], 5, introCycleOffsets[1], introSpacing},
            {5, introCycleOffsets[0], 2, introOffsets[2], 5, introCycleOffsets[2], introSpacing},
            {5, introCycleOffsets[1], 2, introOffsets[3], 5, introCycleOffsets[3], introSpacing},
            {5, introCycleOffsets[2], 2, introOffsets[4], 5, introCycleOffsets[0], introSpacing},
            {5, introCycleOffsets[3], 2, introOffsets[5], 5, introCycleOffsets[1], introSpacing},
            {3, introOffsets[0], 2, introOffsets[6], 5, introCycleOffsets[2], introSpacing},
            {3, introOffsets[1], 2, introOffsets[6], 5, introCycleOffsets[3], introSpacing},
            {3, introOffsets[2], 2, introOffsets[6], 5, introCycleOffsets[0], introSpacing},
            {3, introOffsets[3], 2, introOffsets[6], 5, introCycleOffsets[1], introSpacing},
            {3, introOffsets[4], 2, introOffsets[6], 5, introCycleOffsets[2], introSpacing},
            {3, introOffsets[5], 2, introOffsets[6], 5, introCycleOffsets[3], introSpacing},
            {4, introOffsets[0], 2, introOffsets[6], 3, introOffsets[6], introSpacing},
            {4, introOffsets[1], 2, introOffsets[6], 3, introOffsets[6], introSpacing},
            {4, introOffsets[2], 2, introOffsets[6], 3, introOffsets[6], introSpacing},
            {4, introOffsets[6], 2, introOffsets[6], 3, introOffsets[6], 1000}
    };
    /**
     * Frames the intro title has been shown; state 12 follows at 20.
     */
    public static int introCounter = 0;

    // Detects whether the game runs on an emulator instead of a real device
    public static final boolean isEmulator() {
        // Class.forName probes two class names built from byte arrays; finding either sets
        // detected, and a missing class raises ClassNotFoundException, which is caught. The second
        // probe runs only when the first found nothing.
        boolean detected = false;
        try {
            Class probeClass = Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116}));
            if (probeClass != null) detected = true;
        } catch (ClassNotFoundException e) {
            // Ignore
        }
        try {
            if (!detected) {
                Class probeClass = Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114}));
                if (probeClass != null) detected = true;
            }
        } catch (ClassNotFoundException e) {
            // Ignore
        }
        // A total memory of exactly 8000000 bytes also counts as an emulator
        return detected || Runtime.getRuntime().totalMemory() == 8000000L;
    }

    public static final void loadSwitchFile() {
        try {
            // A first byte other than '9' enables the real-device check
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
            // A missing resource gives a null stream, so readByte throws and the catch leaves
            // deviceCheckEnabled at its default false; an empty file ends the same way.
            deviceCheckEnabled = dis.readByte() != 57;
        } catch (Exception e) {
            // Ignore on failure
        }
    }

    // Load help/about text data from binary file
    public final void loadHelpText() {
        // Reads an int count and that many readUTF strings for help, then the same for about; a
        // read error is printed and leaves the arrays only as far as they were filled.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(helpPath));
        try {
            helpLines = new String[dis.readInt()];
            System.out.println("helps len =" + helpLines.length);
            for (int i = 0; i < helpLines.length; i++) {
                helpLines[i] = dis.readUTF();
                System.out.println("helps[" + i + "]=" + helpLines[i]);
            }
            aboutLines = new String[dis.readInt()];
            System.out.println("strAbout len =" + aboutLines.length);
            for (int i = 0; i < aboutLines.length; i++) {
                aboutLines[i] = dis.readUTF();
                System.out.println("strAbout[" + i + "]=" + aboutLines[i]);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Constructor: Initialize canvas and start main loop thread
    public GameCanvas() {
        // Everything the first frames read is loaded before the loop thread starts at the end:
        // logo images, scenes, text styles, texts, the switch byte and the help tables.
        setFullScreenMode(true);  // Enable full-screen
        dataManager.loadBase();  // Initialize data manager
        // With gameState still at its initial 0, this runs the state-0 exit hook, which only
        // clears references, before the enter hook loads the logo images.
        switchState(0);   // Start in logo state
        Scenes.init();
        dataManager.loadStyles();
        dataManager.loadTexts();
        loadSwitchFile();
        loadHelpText();
        // The loop thread starts last, so run's first repaint sees all of the data above.
        new Thread(this).start();  // Start game loop thread
    }

    /**
     * Records the old state in previousState and resets frameCounter, then runs the old state's
     * exit hook before the new state's enter hook, so a screen's images are dropped before the
     * next screen loads its own. Switching to the state already active runs both hooks again.
     * Because previousState is overwritten on every switch, a screen that returns with
     * switchState(previousState) goes back only one level.
     */
    public static final void switchState(int newState) {
        previousState = gameState;
        frameCounter = 0;

        //退出旧状态
        switch (previousState){
            case 0:
                clearLogoImages();
                break;
            case 2:
                leaveMainMenu();
                break;
            case 3:
                stopLoader();
                break;
            case 10:
                clearList();
                break;
            case 15:
                clearDialogState();
                break;
            case 16:
                leaveScript();
                break;
            case 18:
                teardownDialogBoxes();
                break;
            case 20:
                collectGarbage();
                break;
            case 24:
                clearBackground();
                break;
            case 30:
                unloadStatImages();
                break;
            default:
                break;
        }

        // gameState changes between the two hooks, so enter hooks and anything they call see the
        // new state.
        gameState = newState;

        //进入新状态
        switch (gameState){
            case 0:
                loadLogoImages();
                break;
            case 2:
                initMainMenu();
                break;
            case 3:
                initLoading();
                break;
            // The only entry work for play is refreshing GameData.images through AnimationLoader.
            case 4:
                releaseSceneImages();
                break;
            // The pause menu, quit prompt and states 20 and 21 need no setup on entry.
            case 7:
                break;
            case 8:
                break;
            case 9:
                loadHelpList();
                break;
            case 10:
                loadAboutList();
                break;
            case 11:
                loadIntroImages();
                break;
            case 15:
                setupTextBox();
                break;
            case 17:
                setupCamera();
                break;
            case 18:
                setupDialogScene();
                break;
            case 20:
                break;
            case 21:
                break;
            case 26:
                loadMenuImages();
                break;
            case 30:
                loadStatImages();
                break;
            default:
                break;
        }
    }

    //logo
    private static void loadLogoImages() {
        // drawLogo checks each of these for null before drawing it.
        logoImage1 = Util.loadImage("logo_1");
        logoImage2 = Util.loadImage("logo_2");
        logoImage3 = Util.loadImage("logo_3");
    }

    /**
     * Exit hook of state 0; dropping the references lets the logo images be collected.
     */
    private static void clearLogoImages() {
        backgroundImage = null;
        logoImage1 = null;
        logoImage2 = null;
        logoImage3 = null;
    }

    /**
     * Runs before drawLogo each frame, so the logo shows for 30 frames, about 2.4 s at the 80 ms
     * frame target, before the main menu.
     */
    private static void advanceLogoTimer() {
        frameCounter++;
        if (frameCounter >= 30) {
            switchState(2);  // Transition to main menu after 30 frames
        }
    }

    /**
     * Picks the stage from frameCounter: frames 0 to 9 show logo 1, 10 to 19 logo 2, 20 on logo 3,
     * and a null later stage falls back to the earlier image. Anchor 3 is HCENTER|VCENTER, so each
     * image is centred on the 240x320 screen.
     */
    private static void drawLogo(Graphics g) {
        fillBackground(g, 0xFFFFFF);  // White background for logo screen
        if (frameCounter >= 20 && logoImage3 != null) {
            g.drawImage(logoImage3, 120, 160, 3);
        } else {
            if (frameCounter >= 10 && logoImage2 != null) {
                g.drawImage(logoImage2, 120, 160, 3);
            } else {
                if (frameCounter >= 0 && logoImage1 != null) {
                    g.drawImage(logoImage1, 120, 160, 3);
                }
            }
        }
    }

    //mainmenu
    private static void initMainMenu(){
        // Each visit to the main menu starts on item 0, with its cover image reloaded.
        selectedIndex = 0;
        backgroundImage = Util.loadImage("fengmian");
        confirmVisible = false;
    }

    /**
     * Exit hook of state 2; clearing the prompts keeps them from still being open when the menu is
     * entered again.
     */
    private static void leaveMainMenu() {
        backgroundImage = null;
        confirmVisible = false;
        exitPromptVisible = false;
    }

    /**
     * Moves the selection first and acts second, so a frame with both a move and a confirm acts on
     * the newly selected item.
     */
    private static void updateMainMenu() {
        moveMenuSelection(mainMenuItems.length);
        handleMenuInput(selectedIndex);
    }

    /**
     * The menu is a carousel: only the selected item is drawn, between arrows near the bottom, and
     * the no-save message or overwrite prompt is drawn over it when its flag is set.
     */
    private static void drawMainMenu(Graphics g) {
        fillBackground(g, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 20);
        }
        Util.drawText(g, "<   " + mainMenuItems[selectedIndex] + "   >", 120, 305, 33, 0xFF, 0x3ACFF);
        if (messageVisible) {
            Util.drawMessage(g, errorMessage, null, null, 0xFFCC77, 0);
        }
        if (confirmVisible) {
            Util.drawMessage(g, confirmText, "OK", "Cancel", 0xFFCC77, 0);
        }
    }

    /**
     * Masks 5 and 10 move the selection back or forward with wrap-around; with 5 items, back from
     * 0 gives 4 and forward from 4 gives 0. Only the backward move returns true, and when both
     * masks are down, only the backward move happens.
     */
    public static final boolean moveMenuSelection(int count) {
        if (Input.isPressed(5)) {
            selectedIndex = selectedIndex == 0 ? count - 1 : selectedIndex - 1;
            return true;
        }
        if (Input.isPressed(10)) {
            selectedIndex = selectedIndex == count - 1 ? 0 : selectedIndex + 1;
        }
        return false;
    }

    /**
     * Handles one confirm per frame, in priority order: an open message is closed by any key, an
     * open overwrite prompt answers only 0x5000 or 0xA000, and only after that does 0x5000 act on
     * item. Each branch clears input, so the next state does not see the same press.
     */
    public static final void handleMenuInput(int item) {
        if (messageVisible) {
            if (Input.anyPressed()) {
                Input.clear();
                messageVisible = false;
            }
            return;
        }
        if (confirmVisible) {
            // Confirming the overwrite wipes the cached map state and script flags before map 0
            // loads as a new game.
            if (Input.isPressed(0x5000)) {
                Input.clear();
                frameCounter = 0;
                clearStateCache();
                confirmVisible = false;
                pendingAction = 0;
                changeMap(0);
                return;
            }
            if (Input.isPressed(0xA000)) {
                Input.clear();
                confirmVisible = false;
            }
            return;
        }
        if (Input.isPressed(0x5000)) {
            Input.clear();
            switch (item) {
                case -3: {
                    switchState(26);
                    return;
                }
                case -2: {
                    DownloadMenu.open(DownloadMenu.defaultItem, false);
                    return;
                }
                case -1: {
                    switchState(21);
                    return;
                }
                case 0: {
                    // With the device check on and an emulator detected, Play only prints a
                    // console message, and the menu stays as it is.
                    if (deviceCheckEnabled && isEmulator()) {
                        System.out.println("\u8bf7\u5728\u771f\u673a\u4e0a\u8fd0\u884c\uff01");
                        return;
                    }
                    // An existing save is not overwritten at once: the prompt opens, and its
                    // 0x5000 answer starts the game.
                    if (SaveData.exists()) {
                        confirmVisible = true;
                        return;
                    }
                    clearStateCache();
                    frameCounter = 0;
                    pendingAction = 0;
                    changeMap(0);
                    return;
                }
                case 1: {
                    if (deviceCheckEnabled && isEmulator()) {
                        System.out.println("\u8bf7\u5728\u771f\u673a\u4e0a\u8fd0\u884c\uff01");
                        return;
                    }
                    // A successful load stops the countdown, sets pendingAction 1 and loads the
                    // map that currentMapId holds after the load; a failed load shows
                    // errorMessage.
                    if (SaveData.load("lianyu_GAME", 1)) {
                        timeRemainingMs = 0;
                        timerRunning = false;
                        pendingAction = 1;
                        changeMap(currentMapId);
                        return;
                    }
                    messageVisible = true;
                    return;
                }
                case 2: {
                    switchState(9);
                    return;
                }
                case 3: {
                    switchState(10);
                    return;
                }
                case 4: {
                    switchState(8);
                }
            }
        }
    }

    //exitprompt
    private static void updateQuitPrompt() {
        // Confirming only clears running; run sees it after this frame and calls quitGame. Backing
        // out returns to the state that opened the prompt.
        if (Input.isPressed(0x5000)) {
            Input.clear();
            running = false;
            return;
        }
        if (Input.isPressed(0xA000)) {
            Input.clear();
            switchState(previousState);
        }
    }

    private static void drawExitPrompt(Graphics g) {
        fillBackground(g, 0);
        Util.drawText(g, "Enable exit?", 120, 160, 33, 0xFFCC77, -1);
        drawSoftKeys(g, "Ok", "Back");
    }

    public static final void drawSoftKeys(Graphics g, String ok, String back) {
        Util.drawText(g, ok, 0, 314, 36, 0xFFCC77, 0);
        Util.drawText(g, back, 240, 314, 40, 0xFFCC77, 0);
    }

    //loader
    private static void startLoadingThread() {
        // Loading runs off the paint thread: this thread calls tickLoadStep until loadStep reaches
        // 200, while paint keeps drawing the progress. An exception ends the thread early, and if
        // loadStep is still below 100 then, updateLoadProgress never applies the pending action.
        new Thread() {
            public final void run() {
                try {
                    while (loadStep < 200) {
                        GameCanvas.tickLoadStep();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Camera coordinates use 8-bit fixed point, with the view center offset by half the 240x320
     * screen. For example, Camera.x 100 gives (100 + 120) << 8 = 56320. The step is panSpeed
     * units along the angle to the target.
     */
    private static void setupCamera() {
        cameraX = Camera.x + 120 << 8;
        cameraY = Camera.y + 160 << 8;
        // The angle from the current centre to the target sets the per-frame step; cosScale and
        // sinScale scale panSpeed along it.
        int angle = Util.angleOf(targetX - cameraX, targetY - cameraY);
        stepX = Util.cosScale(panSpeed, angle);
        stepY = Util.sinScale(panSpeed, angle);
        if (panSpeed <= 0) panSpeed = 1280;
        int dist = Util.distance(Math.abs(cameraX - targetX) >> 8, Math.abs(cameraY - targetY) >> 8);
        // For example, a distance of 500 pixels with panSpeed 1280 (5 pixels per frame) gives
        // 500 / 5 = 100 steps.
        remainingSteps = dist / (panSpeed >> 8);
    }

    /**
     * Moves one step per frame and updates actors and the map through updateScene. The pan ends by
     * step count rather than by position, so the camera stays wherever the last step lands, and
     * state 16 takes over.
     */
    private void stepCamera() {
        if (remainingSteps == 0) {
            switchState(16);
            return;
        }
        --remainingSteps;
        cameraX += stepX;
        cameraY += stepY;
        Camera.moveTo(cameraX >> 8, cameraY >> 8);
        updateScene();
    }

    private void drawScene(Graphics g) {
        drawGameWorld(g);
    }

    /**
     * Builds a fresh scene for the loaded map: all 80 slots get new shells and go back to the free
     * list, every scene actor starts inactive with its cell mask precomputed, and the hero is
     * activated before the camera and map are synced to it. applyPendingAction calls this first in
     * every case and positions the hero afterward.
     */
    public static final void enterScene() {
        initActorPool();
        resetActorLinks();
        for (int i = 0; i < GameData.actorCount; i++) {
            // -1 marks the scene actor as having no slot; updateActorStates activates it once it
            // comes into view.
            actorSlots[i] = -1;
            readActorRect(i, Actor.tempRect);
            actorCellMasks[i] = computeVisibleMask(Actor.tempRect);
        }
        WindowManager.reset();
        // Right after resetActorLinks the free list yields slot 0 first, and initActorPool put the
        // hero there.
        activateActor(saveSlot, true);
        hero.start();
        Actor.globalTick = 0;
        Scenes.active = false;
        hero.centerCamera();
        Camera.update(false);
        Scenes.pendingActions = 0;
        Scenes.pendingMoves = 0;
        needsRedraw = true;
        WindowManager.scrollOffset = 0;
        WindowManager.scrollTimer = 0;
        Input.clear();
        // needsRedraw was just set, so the whole map is drawn for the new camera position.
        mapData.update(Camera.x, Camera.y, needsRedraw);
        System.gc();
        Effects.player = hero;
    }

    private static void updateEndMessage() {
        if (Input.isPressed(0xA000)) {
            Input.clear();
            switchState(2);
        }
    }

    private static void drawEndScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        drawCenteredMessage(g, "\u606d\u559c\u901a\u5173\uff01", null, "\u8fd4\u56de", 0xFFCF00);
    }

    /**
     * Runs once, from updateLoadProgress after loading, and sets up the hero for the reason the
     * map was loaded. After any case it clears every script flag whose type is 2 and saves, and
     * only then copies attributes[1] into attributes[0], so the save written here holds
     * attributes[0] from before that refill.
     */
    public static final void applyPendingAction() {
        switch (pendingAction) {
            case 0: {
                enterScene();
                hero.initNewGame();
                switchState(4);
                // A new game is saved at once; the common save below writes it again after the
                // flag reset.
                SaveData.save("lianyu_GAME", 1);
                break;
            }
            case 1: {
                enterScene();
                // The loaded hero state replaces the starting one, so the camera is recentred on
                // the loaded position.
                hero.loadState(SaveData.data);
                hero.centerCamera();
                Camera.update(false);
                switchState(4);
                break;
            }
            case 2: {
                enterScene();
                hero.setPosition(pendingX, pendingY);
                hero.face(hero.toFacing(pendingFacing));
                hero.setAction(0, -1, true);
                // Scene actors around the arrival point are activated before restoreState, which
                // applies cached state only to actors that hold a slot.
                updateActorStates();
                restoreState(currentMapId);
                hero.centerCamera();
                Camera.update(false);
                // When pendingResume is set, the game enters state 16 so the script that triggered
                // the map change goes on running.
                if (pendingResume) {
                    switchState(16);
                    break;
                }
                switchState(4);
            }
        }
        // Flags of type 2 last only until the next map load.
        for (int i = 0; i < Scenes.flags.length; i++) {
            if (Scenes.flagTypes[i] != 2) continue;
            Scenes.flags[i] = 0;
        }
        Input.clear();
        Camera.update(false);
        SaveData.save("lianyu_GAME", 1);
        hero.attributes[0] = hero.attributes[1];
    }

    /**
     * Entering state 3 resets the hero statics, loads any missing HUD images and starts the loader
     * thread from step 0.
     */
    private static void initLoading() {
        Hero.ready = false;
        Hero.resetStatics();
        loadHudImages();
        loadStep = 0;
        loadProgress = 0;
        drawTicks = 0;  // Initialize tick counter
        startLoadingThread();
    }

    /**
     * Leaving state 3 clears all WindowManager windows.
     */
    private static void stopLoader() {
        WindowManager.clear();
    }

    /**
     * The percentage shown counts frames, not work: it rises by 1 each frame and is capped at 100.
     * The pending action runs only once it is 100 and the loader thread has passed step 100, which
     * is after every step that does work. Loading therefore takes at least 100 frames, about 8 s
     * at 80 ms per frame, however fast the thread is.
     */
    private static void updateLoadProgress() {
        loadProgress = loadProgress + 1;
        if (loadProgress > 100) loadProgress = 100;
        if (loadProgress >= 100 && loadStep >= 100) {
            // Reset before applying, so the next load starts from 0%.
            loadProgress = 0;
            applyPendingAction();
        }
    }

    /**
     * drawString anchor 0 is treated as TOP|LEFT, so the percentage starts at x 120 rather than
     * being centred there.
     */
    private static void drawLoadProgress(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString(loadProgress + "%", 120, 290, 0);
        drawTicks++;
    }

    private static void drawLoadScreen(Graphics g) {
        fillBackground(g, 0);
        drawLoadProgress(g);

    }

    //help
    public static final void loadHelpList() {
        // Only the first help string is shown, wrapped to 210 pixels in the primary font, starting
        // on page 0.
        listItems = Util.wrapText(helpLines[0], UiStyle.primaryFont, 210);
        pageIndex = 0;
    }

    /**
     * Back returns to whichever state opened help, the main menu or the pause menu. Mask 8 pages
     * forward and mask 4 back, bounded by the pageCount left by the last draw; before the first
     * draw of this list, the previous list's count applies.
     */
    public static final void updateListPaging() {
        if (Input.isPressed(0xA000)) {
            switchState(previousState);
            Input.clear();
        }
        if (Input.isPressed(8)) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
        } else if (Input.isPressed(4) && pageIndex > 0) {
            pageIndex--;
        }
    }

    public static final void drawListScreen(Graphics g) {
        fillBackground(g, 0);
        drawListItems(g);
        drawSoftKeys(g, "", UiStyle.softKeyLabels[1]);
    }

    /**
     * Shows 10 lines per page, with pageCount = (lines - 1) / 10 + 1: 23 lines give 3 pages, and
     * an empty list still gives 1, because -1 / 10 is 0 in Java. An out-of-range pageIndex is
     * brought back into range with modulo. Rows are lineHeight + 3 apart and begin five rows above
     * y 160; with lineHeight 16 the top is 160 - 5 * 19 = 65. Each arrow appears only when there
     * is a page on its side.
     */
    private static void drawListItems(Graphics g) {
        pageCount = (listItems.length - 1) / 10 + 1;
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int start = pageIndex * 10;
        int top = 160 - 5 * (UiStyle.lineHeight + 3);
        for (int i = 0; i < 10; ++i) {
            if (start + i >= listItems.length) continue;
            Util.drawText(g, listItems[start + i], 120, top + (UiStyle.lineHeight + 3) * i, 33, 0xFFCC77, -1);
        }
        if (pageIndex != 0) {
            Util.drawText(g, "<<", 105, 295, 17, 0xFFCC77, -1);
        }
        if (pageIndex != pageCount - 1) {
            Util.drawText(g, ">>", 135, 295, 17, 0xFFCC77, -1);
        }
    }

    //about
    public static final void loadAboutList() {
        // The about text wraps at 230 pixels, wider than help's 210.
        pageIndex = 0;
        listItems = Util.wrapText(aboutLines[0], UiStyle.primaryFont, 230);
    }

    /**
     * Only leaving state 10 calls this; leaving help (state 9) keeps listItems.
     */
    public static final void clearList() {
        listItems = null;
    }

    /**
     * Same back and paging rules as updateListPaging.
     */
    public static final void updateAboutPaging() {
        if (Input.isPressed(0xA000)) {
            switchState(previousState);
            Input.clear();
        }
        if (Input.isPressed(8)) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
        } else if (Input.isPressed(4) && pageIndex > 0) {
            pageIndex--;
        }
    }

    public static final void drawAboutScreen(Graphics g) {
        fillBackground(g, 0);
        drawListItems(g);
        drawSoftKeys(g, "", UiStyle.softKeyLabels[1]);
    }

    //pausemenu
    public static final void updatePauseMenu() {
        // While the back-to-menu prompt is open, only its answers are handled; confirming unloads
        // the scene with every asset released before the main menu is entered. Otherwise the
        // selection moves with wrap-around, 0x5000 acts on it and 0xA000 resumes play.
        if (backPromptVisible) {
            if (Input.isPressed(0x5000)) {
                Input.clear();
                backPromptVisible = false;
                unloadScene(true);
                exitPromptVisible = false;
                switchState(2);
            }
            if (Input.isPressed(0xA000)) {
                Input.clear();
                backPromptVisible = false;
            }
            return;
        }
        moveMenuSelection(pauseMenuItems.length);
        if (Input.isPressed(0x5000)) {
            Input.clear();
            switch (selectedIndex) {
                case -1: {
                    switchState(21);
                    return;
                }
                case 0: {
                    switchState(4);
                    return;
                }
                case 1: {
                    switchState(9);
                    return;
                }
                case 2: {
                    backPromptVisible = true;
                    return;
                }
                case 3: {
                    switchState(8);
                }
            }
        } else if (Input.isPressed(0xA000)) {
            switchState(4);
            Input.clear();
        }
    }

    /**
     * Draws the frozen world, a translucent overlay from Util.fillAlpha, then the items centred
     * vertically: with 4 items and lineHeight 16 the rows are 21 apart, starting at (320 - 84) / 2
     * = 118. The selected item is drawn again over its row in another colour. When the back prompt
     * is open, the screen is blanked before it is drawn.
     */
    public static final void drawPauseMenu(Graphics g) {
        drawAll(g);
        Util.fillAlpha(g, 0, 0, 240, 320, 0x60000040);
        for (int i = 0; i < pauseMenuItems.length; ++i) {
            Util.drawText(g, pauseMenuItems[i], 120, (320 - pauseMenuItems.length * (UiStyle.lineHeight + 5)) / 2 + (UiStyle.lineHeight + 5) * i, 17, 0xFFCF00, -1);
        }
        Util.drawText(g, pauseMenuItems[selectedIndex], 120, (320 - pauseMenuItems.length * (UiStyle.lineHeight + 5)) / 2 + (UiStyle.lineHeight + 5) * selectedIndex, 17, 0xFF00, -1);
        drawCenteredMessage(g, null, "Ok", "Back", 0xFFCF00);
        if (backPromptVisible) {
            fillBackground(g, 0);
            drawCenteredMessage(g, "Back to mainmenu\uff1f", "Ok", "Back", 0xFFCF00);
        }
    }

    //download menu
    private static void updateDownloadMenu() {
        // DownloadMenu.links holds label and link in pairs, so selectedIndex stays even and moves
        // by 2, and the link sent to platformRequest is the entry after the label. Up clamps at 0
        // and down at the last pair: with 10 entries, 8 + 2 stays 8. A link the platform cannot
        // open throws ConnectionNotFoundException, which is ignored. Back leaves the app when the
        // menu came from the quit prompt (state 8) and goes to the main menu otherwise.
        if (Input.isPressed(0x5000)) {
            try {
                if (selectedIndex % 2 == 0) {
                    CMIDlet.instance.platformRequest(DownloadMenu.links[selectedIndex + 1]);
                }
            }
            catch (ConnectionNotFoundException e) {
            }
        }
        if (Input.isPressed(0xA000)) {
            if (previousState == 8) {
                Input.clear();
                quitGame();
            } else {
                Input.clear();
                switchState(2);
            }
        }
        if (Input.isPressed(1)) {
            selectedIndex = selectedIndex - 2 <= 0 ? 0 : selectedIndex - 2;
        }
        if (Input.isPressed(2)) {
            selectedIndex = selectedIndex + 2 >= DownloadMenu.links.length ? DownloadMenu.links.length - 2 : selectedIndex + 2;
        }
    }

    /**
     * Draws a translucent framed panel from (32, 66) to (208, 274), centres one corner image on
     * each corner and moves it 2 pixels outward, then draws the outlined list area, the three-row
     * label list and the scrolling text. The clip is reset to the full screen after the list,
     * because drawSelectableItems narrows it.
     */
    public static final void drawDownloadMenu(Graphics g) {
        fillBackground(g, 0);
        int[] lineBox = new int[]{45, 69, 187, 150};
        Util.fillAlpha(g, 32, 66, 176, 208, 0x60404040);
        WindowManager.drawFrame(g, 32, 66, 176, 208, 0x60404040);
        if (borderImages[0] != null) {
            int halfWidth = borderImages[0].getWidth() >> 1;
            int halfHeight = borderImages[0].getHeight() >> 1;
            g.drawImage(borderImages[0], 32 - halfWidth - 2, 66 - halfHeight - 2, 20);
            g.drawImage(borderImages[1], 32 - halfWidth - 2, 274 - halfHeight + 2, 20);
            g.drawImage(borderImages[2], 208 - halfWidth + 2, 66 - halfHeight - 2, 20);
            g.drawImage(borderImages[3], 208 - halfWidth + 2, 274 - halfHeight + 2, 20);
        }
        Util.drawText(g, "Download", 32, 274, 36, -1, 0xFF000);
        if (previousState == 8) {
            Util.drawText(g, "Exit", 208, 274, 40, -1, 0xFF000);
        } else {
            Util.drawText(g, "Back", 208, 274, 40, -1, 0xFF000);
        }
        g.setColor(0xFFFFFF);
        g.drawLine(lineBox[0], lineBox[1], lineBox[2], lineBox[1]);
        g.drawLine(lineBox[0], lineBox[1], lineBox[0], lineBox[3]);
        g.drawLine(lineBox[0], lineBox[3], lineBox[2], lineBox[3]);
        g.drawLine(lineBox[2], lineBox[1], lineBox[2], lineBox[3]);
        int[] listBox = new int[]{37, 71, 166, 70, 101};
        drawSelectableItems(g, DownloadMenu.links, listBox, -1, 0xFFFF00);
        g.setClip(0, 0, 240, 320);
        int[] textBox = new int[]{104, 37, 165, 176, 80, 70};
        drawScrollingText(g, DownloadMenu.texts, textBox, 0xFFFF00);
    }

    /**
     * Joins all text entries and scrolls them up one pixel per draw, with frameCounter as the
     * offset: once it falls below -coords[5] it jumps back to coords[0]. For the download box
     * {104, ..., 70} one cycle runs from 104 down to -70, 175 frames. switchState zeroes
     * frameCounter, so the first pass starts just below 0, not at 104.
     */
    private static void drawScrollingText(Graphics g, String[] strings, int[] coords, int color) {

        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            stringBuffer.append(strings[i]);
        }

        g.setColor(color);
        frameCounter--;
        if (frameCounter < -coords[5]) {
            frameCounter = coords[0];
        }
        drawWrappedText(g, stringBuffer.toString(), frameCounter, coords, 20);
    }

    /**
     * Lays text into box, read as {unused, x, y, width, height}, breaking at each '|' or before
     * the character that would push the line past box[3]; stepping i back makes the overflowing
     * character start the next line. Each line is clipped to the box, drawn offsetY pixels down,
     * and lines are font height + 2 apart. Only anchors 17 (TOP|HCENTER, centred in the box) and
     * 20 (TOP|LEFT) draw. Returns the y below the last line without offsetY, or 0 for empty text.
     */
    public static final int drawWrappedText(Graphics g, String text, int offsetY, int[] box, int anchor) {
        String line = null;
        int lineWidth = 0;
        int x = box[1];
        int y = box[2];
        int maxWidth = box[3];
        int lastY = 0;
        int lineStart = 0;
        for (int i = 0; i < text.length(); ++i) {
            lineWidth += g.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '|') {
                line = text.substring(lineStart, i);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                --i;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                g.setClip(box[1], box[2], box[3], box[4]);
                switch (anchor) {
                    case 17: {
                        x = box[1] + box[3] / 2;
                        g.drawString(line, x, y + offsetY, anchor);
                        break;
                    }
                    case 20: {
                        g.drawString(line, x, y + offsetY, anchor);
                    }
                }
                lastY = y += g.getFont().getHeight() + 2;
                line = null;
            }
        }
        return lastY;
    }

    /**
     * Takes the even entries of strings as labels, dropping a trailing odd entry, shows a window
     * of up to three through pageStrings, and highlights the row of selectedIndex / 2, the label
     * index since selectedIndex steps over label-link pairs. With fewer than three labels the row
     * is that index itself; otherwise pageOffset gives it. Each row is a 20-pixel band inset 15
     * pixels, drawn by ScrollText, which is then told the highlighted row.
     */
    private static void drawSelectableItems(Graphics g, String[] strings, int[] coords, int bgColor, int fgColor) {
        g.setClip(coords[0], coords[1], coords[2], coords[3]);
        g.setFont(UiStyle.primaryFont);

        String[] items = new String[strings.length / 2];
        for (int i = 0; i < items.length; i++) {
            items[i] = strings[i * 2];
        }

        visibleItems = pageStrings(selectedIndex / 2, items);

        if (visibleItems.length < 3) {
            for (int i = 0; i < visibleItems.length; i++) {
                if (i == selectedIndex / 2) {
                    Rect itemRect = new Rect(coords[0] + 15, coords[1] + i * 20 + 10, coords[2] - 30, 20);
                    ScrollText.draw(g, visibleItems[i], itemRect, 0xFF00, bgColor, i);
                } else {
                    Rect itemRect = new Rect(coords[0] + 15, coords[1] + i * 20 + 10, coords[2] - 30, 20);
                    ScrollText.draw(g, visibleItems[i], itemRect, fgColor, bgColor, i);
                }
            }
            ScrollText.select(selectedIndex / 2);
        } else {
            for (int i = 0; i < visibleItems.length; i++) {
                if (i == pageOffset) {
                    Rect itemRect = new Rect(coords[0] + 15, coords[1] + i * 20 + 10, coords[2] - 30, 20);
                    ScrollText.draw(g, visibleItems[i], itemRect, 0xFF00, bgColor, i);
                } else {
                    Rect itemRect = new Rect(coords[0] + 15, coords[1] + i * 20 + 10, coords[2] - 30, 20);
                    ScrollText.draw(g, visibleItems[i], itemRect, fgColor, bgColor, i);
                }
            }
            ScrollText.select(pageOffset);
        }
    }

    /**
     * Returns the three-label window containing start and sets pageOffset to start's row in it.
     * The window begins at start when three labels remain from there, and is otherwise the last
     * three, with the row at 1 or 2. With 5 labels, start 1 gives labels 1 to 3 and row 0, start 3
     * gives 2 to 4 and row 1, and start 4 gives 2 to 4 and row 2. Fewer than three labels are
     * returned as they are, with pageOffset left unchanged.
     */
    private static String[] pageStrings(int start, String[] strings) {
        String[] page = null;
        if (strings.length < 3) {
            page = strings;
        } else {
            int remaining = strings.length - start;
            if (remaining < 3) {
                if (remaining == 2) {
                    pageOffset = 1;
                } else {
                    pageOffset = 2;
                }
                page = new String[3];
                for (int i = 0; i < page.length; ++i) {
                    page[i] = strings[strings.length - 3 + i];
                }
            } else {
                pageOffset = 0;
                page = new String[3];
                for (int i = 0; i < page.length; ++i) {
                    page[i] = strings[start + i];
                }
            }
        }
        return page;
    }

    //death
    private static void updateDeathScreen() {
        // Only the back mask is answered, and it goes straight to the main menu.
        if (Input.isPressed(0xA000)) {
            Input.clear();
            switchState(2);
        }
    }

    private static void drawDeathScreen(Graphics g) {
        fillBackground(g, 0);
        drawCenteredMessage(g, "You die\uff01", null, "back", 0xFFCF00);
    }

    /**
     * Draws the message at the screen centre with anchor 65 (BASELINE|HCENTER), ok bottom-left
     * with 36 (BOTTOM|LEFT) and cancel bottom-right with 40 (BOTTOM|RIGHT), each 5 pixels in from
     * its corner; a null argument skips that text.
     */
    public static final void drawCenteredMessage(Graphics g, String msg, String ok, String cancel, int color) {
        g.setColor(color);
        if (msg != null) {
            g.drawString(msg, 120, 160, 65);
        }
        if (ok != null) {
            g.drawString(ok, 0 + 5, 310 + 5, 36);
        }
        if (cancel != null) {
            g.drawString(cancel, 240 - 5, 310 + 5, 40);
        }
    }

    /**
     * Builds the corner set once: index 0 is loaded, 1 is rotated 270 degrees, 2 is rotated 90
     * degrees and 3 is mirrored and rotated 90 degrees (Sprite transforms 6, 5 and 7), so
     * drawDownloadMenu can give each corner its own copy. loadHudImages builds the same set, and
     * whichever runs first does the work. The selection is reset for the download menu.
     */
    public static final void loadMenuImages() {
        if (borderImages == null) {
            borderImages = new Image[4];
        }
        if (borderImages[0] == null) {
            borderImages[0] = Util.loadImage("border");
            int width = borderImages[0].getWidth();
            int height = borderImages[0].getHeight();
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
        }
        selectedIndex = 0;
    }

    /**
     * Draws every option in 0x808080 starting a third of the way down, then draws the selected
     * option again over its row in 0xFF00.
     */
    private static void drawChoicesMenu(Graphics g) {
        fillBackground(g, 0);
        for (int i = 0; i < OptionList.items.length; ++i) {
            Util.drawText(g, OptionList.items[i], 120, 320 / 3 + (UiStyle.lineHeight + 5) * i, 17, 0x808080, 0xFFFFFF);
        }
        Util.drawText(g, OptionList.items[selectedIndex], 120, 320 / 3 + (UiStyle.lineHeight + 5) * selectedIndex, 17, 0xFF00, 0xFFFFFF);
    }

    //gameplay
    private static void releaseSceneImages() {
        // This is all state 4 does on entry.
        AnimationLoader.refreshImages(GameData.images);
    }

    /**
     * hasScene is taken before updateScene, so trySkipScene acts only on a scene that was already
     * running when the frame began, not one that started during this update. A dead hero unloads
     * everything and goes to the death screen.
     */
    private static void updateSceneStep() {
        boolean hasScene = sceneIndex >= 0;
        updateScene();
        trySkipScene(hasScene);
        if (Hero.dead) {
            unloadScene(true);
            switchState(23);
            Input.clear();
        }
    }

    /**
     * Back opens the pause menu, and the frame still runs a full update; paint then skips the play
     * drawing because the state changed.
     */
    private static void updateSceneWithInput() {
        if (Input.isPressed(0xA000)) {
            Input.clear();
            switchState(7);
        }
        updateSceneStep();
    }

    /**
     * Adds the Menu label at bottom-right (anchor 40 is BOTTOM|RIGHT) over the world view.
     */
    private static void drawSceneOverlay(Graphics g) {
        drawGameWorld(g);
        g.setColor(0xFF0000);
        g.drawString("Menu", 240 - 5, 310 + 5, 40);
    }

    /**
     * The background fill also resets the clip; windows are updated before the world is drawn, and
     * then windows, the countdown and the window overlay are drawn on top in that order.
     */
    public static final void drawGameWorld(Graphics g) {
        fillBackground(g, 0);
        WindowManager.update();
        drawAll(g);
        WindowManager.drawWindows(g);
        if (timerRunning) {
            drawTimer(g);
        }
        WindowManager.drawOverlay(g);
    }

    /**
     * State 19 runs actors and the scene without updateScene's camera choice; advanceScene returns
     * to previousState when the scene ends.
     */
    private void updateCutScene() {
        updateActorStates();
        advanceScene();
        mapData.update(Camera.x, Camera.y, needsRedraw);
        needsRedraw = false;
    }

    private void drawWorldView(Graphics g) {
        drawGameWorld(g);
    }

    //dialog
    private static void setupDialogScene() {
        // Entering state 18 copies script dialog scriptIndex and shows three choice rows, or two
        // when there are fewer than three choices. The choice window is three font lines plus 8
        // high, at least 64, centred on y 160: with a 16-pixel font, 56 rises to 64 and the window
        // spans y 128 to 192. It reads the static graphics, so a paint must have run before this
        // state is entered.
        scriptText = GameData.scriptTexts[scriptIndex];
        scriptSigns = GameData.scriptSigns[scriptIndex];
        choiceTexts = GameData.scriptChoices[scriptIndex];
        textStart = 0;
        textEnd = scriptText.length();
        if (choiceTexts.length >= 3) {
            setChoiceWindow((byte) 3, (byte) choiceTexts.length);
        } else {
            setChoiceWindow((byte) 2, (byte) choiceTexts.length);
        }
        WindowManager.dialogWindow = WindowManager.createWindow(10, 230, 220, 80, 6, WindowManager.defaultStyle, 3);
        dialogRect = new int[]{0, 10, 230, 220, 80};
        int choiceH = Math.max(3 * graphics.getFont().getHeight() + 8, 64);
        int choiceY = 320 / 2 - choiceH / 2;
        WindowManager.choiceWindow = WindowManager.createWindow(50, choiceY, 240 - 2 * 50, choiceH, 6, WindowManager.defaultStyle, 3);
        choiceRect = new int[]{0, 50, choiceY, 240 - 2 * 50, choiceH};
        Input.clear();
    }

    /**
     * Exit hook of state 18; it closes both windows that setupDialogScene created.
     */
    private static void teardownDialogBoxes() {
        Input.clear();
        WindowManager.closeWindow(WindowManager.dialogWindow);
        WindowManager.closeWindow(WindowManager.choiceWindow);
    }

    private static void setChoiceWindow(byte windowSize, byte totalChoices) {
        // choiceWindowSize is the number of rows shown.
        choiceWindowSize = windowSize;
        choiceCount = totalChoices;
        choiceIndex = 0;
        choiceScroll = 0;
    }

    /**
     * Actor animations run even while the windows open, but input is read only once
     * WindowManager.ready is set. Masks 1 and 2 move the choice with wrap-around, keeping it
     * inside the visible window; each press or held frame moves one row and clears input. Mask 8
     * shows the next page of text, or the first page again after the last. Mask 0x4000 stores the
     * choice and returns to the script state.
     */
    private static void updateDialogInput() {
        animateActors();
        if (!WindowManager.ready) {
            return;
        }
        // With 5 choices shown 3 at a time, up from row 0 wraps to row 4 and sets scroll to 5 - 3
        // = 2, showing rows 2 to 4; up from row 2 with scroll 2 moves to row 1 and scroll 1.
        if (Input.isPressed(1) || Input.isHeld(1)) {
            choiceIndex--;
            if (choiceIndex < choiceScroll) {
                choiceScroll--;
            }
            if (choiceIndex == -1) {
                choiceIndex = choiceTexts.length - 1;
                choiceScroll = (byte) (choiceCount - choiceWindowSize);
            }
            Input.clear();
        } else if (Input.isPressed(2) || Input.isHeld(2)) {
            choiceIndex++;
            // Down from row 2 with scroll 0 reaches row 3, outside the window, and 0 + 3 < 5 lets
            // scroll become 1; down from row 4 reaches 5, the length, and wraps to row 0 with
            // scroll 0.
            if (choiceIndex >= choiceWindowSize && choiceIndex <= choiceCount && choiceScroll + choiceWindowSize < choiceCount) {
                choiceScroll++;
            }
            if (choiceIndex == choiceTexts.length) {
                choiceIndex = 0;
                choiceScroll = 0;
            }
            Input.clear();
        }
        if (Input.isPressed(8)) {
            // textEnd equals the length only when the last page is on screen, so the text restarts
            // from the top; otherwise the next page begins where the last one was cut, and
            // drawDialogText cuts it again.
            if (textEnd == scriptText.length()) {
                textStart = 0;
                textEnd = scriptText.length();
            } else {
                textStart = textEnd;
                textEnd = scriptText.length();
            }
            Input.clear();
        }
        if (Input.isPressed(0x4000)) {
            GameData.choiceResults[scriptIndex] = choiceIndex;
            switchState(16);
            Input.clear();
        }
    }

    /**
     * The script text gets 4 lines with a 0xFFFF outline; nothing is drawn over the world until
     * the windows report ready.
     */
    private static void drawDialogScene(Graphics g) {
        drawGameWorld(g);
        if (WindowManager.ready) {
            drawDialogText(g, scriptText, scriptSigns, 4, dialogRect, 0xFFFF);
            drawChoiceList(g, choiceRect, 0xFFFF, 0xA80000);
        }
    }

    /**
     * Draws rows choiceScroll to choiceScroll + choiceWindowSize - 1, one lineHeight apart from 3
     * pixels below the window top; the selected row uses colour 126 in place of the textColor
     * argument.
     */
    private static void drawChoiceList(Graphics g, int[] rect, int textColor, int bgColor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        int lineHeight = UiStyle.lineHeight;
        for (int i = choiceScroll; i < choiceWindowSize + choiceScroll; ++i) {
            if (choiceIndex == i) {
                Util.drawTextInBox(g, choiceTexts[i], x, y + lineHeight * (i - choiceScroll), width, UiStyle.lineHeight, 126, bgColor);
                continue;
            }
            Util.drawTextInBox(g, choiceTexts[i], x, y + lineHeight * (i - choiceScroll), width, UiStyle.lineHeight, textColor, bgColor);
        }
    }

    /**
     * Draws the page from textStart to textEnd one character at a time. signs is read as
     * (position, type, value) triples, and the first triple at the current position applies: type
     * 0 breaks the line, 2 switches to the colour and font of style value, 3 returns to style 0
     * and 1 does nothing here. When a break would start line maxLines + 1, textEnd is set to that
     * position, which ends the loop and marks where the next page begins. Drawing the final
     * character sets textEnd back to the full length, which the input handlers read as the last
     * page.
     */
    private static void drawDialogText(Graphics g, String script, short[] signs, int maxLines, int[] rect, int bgColor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int lines = 0;
        g.setColor(textColor);
        g.setFont(UiStyle.primaryFont);
        for (int pos = textStart; pos < textEnd; ++pos) {
            int newLine = 0;
            int signOffset = 0;
            for (int signIndex = 0; signIndex < signs.length / 3; ++signIndex) {
                if (pos != signs[signOffset + 0]) {
                    signOffset += 3;
                    continue;
                }
                switch (signs[signOffset + 1]) {
                    case 1: {
                        break;
                    }
                    case 2: {
                        short s = signs[signOffset + 2];
                        g.setColor(getColorForStyle(s));
                        g.setFont(getFontForStyle(s));
                        break;
                    }
                    case 3: {
                        g.setColor(getColorForStyle(0));
                        g.setFont(getFontForStyle(0));
                        break;
                    }
                    case 0: {
                        newLine = 1;
                        break;
                    }
                    default: {
                        System.out.println("matchDialogSign():no match the dialog text sign = " + signs[signIndex + 1]);
                    }
                }
                break;
            }
            char ch = script.charAt(pos);
            if (newLine != 0 || x + g.getFont().charWidth(ch) > rect[1] + rect[3]) {
                ++lines;
                x = rect[1];
                y += UiStyle.lineHeight;
                if (lines >= maxLines) {
                    textEnd = pos;
                    continue;
                }
            }
            // The glyph colour is held in savedColor while the outline is drawn; a bgColor of 0 or
            // more outlines the glyph by drawing it one pixel off in four directions first.
            savedColor = g.getColor();
            if (bgColor >= 0) {
                g.setColor(bgColor);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }
            g.setColor(savedColor);
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            if (pos != script.length() - 1) continue;
            textEnd = script.length();
        }
    }

    /**
     * -1 means no portrait sprite. The sprite uses GameData.portraitAnimation at y 242 and x 30,
     * or x 200 when dialogVariant is 1; it is built only if none exists, and clearDialogState
     * releases it when state 15 is left, so each dialog gets its own.
     */
    public static final void createDialogBox(int dataOffset) {
        if (dataOffset == -1) {
            return;
        }

        short animationIndex = GameData.portraitAnimation;
        int boxX = 30;

        if (dialogVariant == 1) {
            boxX = 200;
        }
        if (dialogBox == null) {
            dialogBox = new Sprite(GameData.animations[animationIndex], boxX, 242, dataOffset);
        }
    }

    /**
     * Entering state 15 prepares the text for dialogSlot, lower-cased and then recapitalised by
     * sentence, its signs, the portrait sprite and a window, with the text starting white. Mode 1
     * puts a 200x60 window at y 130, mid-screen; modes 0, 2 and 3 put a 220x60 window at y 246,
     * near the bottom. Any other mode creates no window and leaves dialogRect as it was.
     */
    private static void setupTextBox() {
        dialogPortrait = Scenes.findActor(dialogSpeaker);
        dialogText = capitalizeSentence(Scenes.dialogTexts[dialogSlot].toLowerCase());
        dialogSigns = Scenes.dialogSigns[dialogSlot];
        createDialogBox(dialogStyle);
        textStart = 0;
        textEnd = dialogText.length();
        textColor = 0xFFFFFF;
        switch (dialogMode) {
            case 1: {
                int nx = 20;
                int ny = 130;
                int nw = 240 - 2 * nx;
                int nh = 60;
                WindowManager.dialogWindow = WindowManager.createWindow(nx, ny, nw, nh, 6, WindowManager.defaultStyle, 3);
                dialogRect = new int[]{0, nx, ny, nw, nh};
                break;
            }
            case 0:
            case 2:
            case 3: {
                int nx = 10;
                int ny = 246;
                int nw = 240 - 2 * nx;
                int nh = 60;
                WindowManager.dialogWindow = WindowManager.createWindow(nx, ny, nw, nh, 6, WindowManager.defaultStyle, 3);
                dialogRect = new int[]{0, nx, ny, nw, nh};
                return;
            }
        }
    }

    /**
     * Exit hook of state 15; updateTextInput hides the dialog window before leaving, and this
     * clears the rest.
     */
    private static void clearDialogState() {
        dialogPortrait = null;
        dialogText = null;
        dialogSigns = null;
        dialogRect = null;
        if (dialogBox != null) {
            dialogBox.release();
            dialogBox = null;
        }
    }

    /**
     * Advances every active actor's animation without thinking or moving it; iterNext is read
     * before each call, so the walk does not depend on the current slot's link afterward.
     */
    public static final void animateActors() {
        for (int i = activeHead; i >= 0; i = iterNext) {
            iterNext = nextActor[i];
            Actor actor = actors[i];
            actor.updateAnimation();
        }
    }

    /**
     * As with choices, animations run every frame but input waits for WindowManager.ready. In mode
     * 2 the text advances by itself: a press resets the count, and after 19 frames without one,
     * about 1.5 s, the 0x4000 bit is set in Input.keys, the bit the check below tests. That press
     * shows the next page, starting in the colour the last page ended in, or on the last page
     * hides the window and returns to the script state.
     */
    private static void updateTextInput() {
        animateActors();
        if (!WindowManager.ready) {
            return;
        }
        switch (dialogMode) {
            case 2: {
                if (Input.isPressed(0x4000)) {
                    autoAdvanceTimer = 0;
                    break;
                }
                ++autoAdvanceTimer;
                if (autoAdvanceTimer <= 18) break;
                autoAdvanceTimer = 0;
                Input.keys |= 0x4000;
                break;
            }
        }
        if (Input.isPressed(0x4000)) {
            if (textEnd == dialogText.length()) {
                WindowManager.hideWindow(WindowManager.dialogWindow);
                switchState(16);
            } else {
                textStart = textEnd;
                textEnd = dialogText.length();
                textColor = savedColor;
            }
            Input.clear();
        }
    }

    /**
     * Modes 0 and 3 draw the portrait sprite and two lines of text, and a non-zero dialogVariant
     * first sets the sprite's endFrame to -1; mode 1 draws only the text, and mode 2 draws only
     * the world.
     */
    private static void drawDialogBox(Graphics g) {
        drawGameWorld(g);
        switch (dialogMode) {
            case 0:
            case 3: {
                if (dialogVariant == 0) {
                    if (WindowManager.ready) {
                        drawDialogBoxFrame(g, dialogBox);
                        drawTextWithSigns(g, 2, -1, dialogRect, 0x808080);
                    }
                    break;
                }
                if (WindowManager.ready) {
                    if (dialogBox != null) dialogBox.endFrame = -1;
                    drawDialogBoxFrame(g, dialogBox);
                    drawTextWithSigns(g, 2, -1, dialogRect, 0x808080);
                }
                break;
            }
            case 1: {
                if (!WindowManager.ready) break;
                drawTextWithSigns(g, 2, -1, dialogRect, 0x808080);
                break;
            }
            case 2: {
                break;
            }
        }
    }

    /**
     * Uses the same page and sign rules as drawDialogText, on dialogText and dialogSigns with 4
     * pixels of padding, except that type 1 shows frame value - 1 of dialogPortrait. A
     * highlightLine above 0 first fills a red bar behind that line; the callers here pass -1. The
     * colour left at the end goes to savedColor, which updateTextInput copies into textColor for
     * the next page.
     */
    public static final void drawTextWithSigns(Graphics g, int maxLines, int highlightLine, int[] rect, int bgColor) {
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int lines = 0;
        if (highlightLine > 0) {
            g.setColor(0xFF0000);
            g.fillRect(x, y + highlightLine * UiStyle.lineHeight, rect[3], UiStyle.lineHeight);
        }
        g.setColor(textColor);
        g.setFont(UiStyle.primaryFont);
        for (int pos = textStart; pos < textEnd; ++pos) {
            int newLine = 0;
            int signOffset = 0;
            for (int signIndex = 0; signIndex < dialogSigns.length / 3; ++signIndex) {
                if (pos != dialogSigns[signOffset + 0]) {
                    signOffset += 3;
                    continue;
                }
                switch (dialogSigns[signOffset + 1]) {
                    case 1: {
                        if (dialogPortrait == null) break;
                        dialogPortrait.showFrame(dialogSigns[signOffset + 2] - 1);
                        break;
                    }
                    case 2: {
                        short s = dialogSigns[signOffset + 2];
                        g.setColor(getColorForStyle(s));
                        g.setFont(getFontForStyle(s));
                        break;
                    }
                    case 3: {
                        g.setColor(getColorForStyle(0));
                        g.setFont(getFontForStyle(0));
                        break;
                    }
                    case 0: {
                        newLine = 1;
                        break;
                    }
                    default: {
                        System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[signIndex + 1]);
                    }
                }
                break;
            }
            char ch = dialogText.charAt(pos);
            if (newLine != 0 || x + g.getFont().charWidth(ch) > rect[1] + rect[3]) {
                ++lines;
                x = rect[1] + 4;
                y += UiStyle.lineHeight;
                if (lines >= maxLines) {
                    textEnd = pos;
                    continue;
                }
            }
            savedColor = g.getColor();
            if (bgColor >= 0) {
                g.setColor(bgColor);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }
            g.setColor(savedColor);
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            if (pos != dialogText.length() - 1) continue;
            textEnd = dialogText.length();
        }
        savedColor = g.getColor();
    }

    /**
     * Column 1 of the style row picks one of the three UiStyle fonts; any other value gives the
     * primary font.
     */
    public static final Font getFontForStyle(int styleIndex) {
        short fontType = GameData.textStyles[styleIndex][1];
        switch (fontType) {
            case 0: {
                return UiStyle.primaryFont;
            }
            case 1: {
                return UiStyle.secondaryFont;
            }
            case 2: {
                return UiStyle.tertiaryFont;
            }
        }
        return UiStyle.primaryFont;
    }

    /**
     * Column 0 of the style row: 0 means white, and any other value indexes UiStyle.colors.
     */
    public static final int getColorForStyle(int styleIndex) {
        short nColor = GameData.textStyles[styleIndex][0];
        switch (nColor) {
            case 0: {
                return 0xFFFFFF;
            }
        }
        return UiStyle.colors[nColor];
    }

    /**
     * Takes a style index directly, not a style row: style 0 gives 20, and any other reads
     * UiStyle.spacings.
     */
    public static final int getSpacingForStyle(int styleIndex) {
        switch (styleIndex) {
            case 0: {
                return 20;
            }
        }
        return UiStyle.spacings[styleIndex];
    }

    /**
     * Advances the sprite, draws it with drawWith, and reports true once it has state 4; a null
     * sprite reports false.
     */
    public static final boolean handleDialogBox(Graphics g, Sprite dialogBox) {
        if (dialogBox == null) {
            return false;
        }
        dialogBox.update();
        dialogBox.drawWith(g, null);
        if (dialogBox.hasState(4)) {
            return true;
        }
        return false;
    }

    /**
     * The animation images are refreshed before drawing, even when there is no sprite; the sprite
     * is drawn at its current frame and then advanced.
     */
    public static final void drawDialogBoxFrame(Graphics g, Sprite dialogBox) {
        AnimationLoader.refreshImages(GameData.images);
        if (dialogBox == null) {
            return;
        }
        dialogBox.draw(g);
        dialogBox.update();
    }

    /**
     * Exit hook of state 16; Scenes.active is cleared on every exit from the script state.
     */
    private static void leaveScript() {
        Scenes.active = false;
        Input.clear();
    }

    //dialogbox
    private static void updateScript() {
        // State 16 advances the script through Scenes.update; the world is drawn, but actors are
        // not updated from here.
        Scenes.update();
    }

    private static void drawWorldNoLoad(Graphics g) {
        drawGameWorld(g);
    }

    /**
     * While paused, only the pause picture is shown, and the back mask resumes, calling
     * hero.setAction(0, -1, true) when returning to play. Otherwise paint stores g in graphics and
     * directGraphics for code that draws without a Graphics argument, ticks the window clock, then
     * runs the current state's update and draws only if the update left the state unchanged. A
     * newly entered state is therefore first drawn after its own update on the next frame.
     */
    public final void paint(Graphics g) {
        if (!running) {
            return;
        }

        if (paused) {
            // The pause picture is loaded on the first pause and kept after that.
            if (pauseImage == null) {
                pauseImage = Util.loadImage("pause");
            }
            g.setColor(38, 35, 37);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(pauseImage, 240 / 2, 160, 3);
            drawCenteredMessage(g, null, null, "back", 0xFFCF00);
            if (Input.isPressed(0xA000)) {
                Input.clear();
                paused = false;
                if (gameState == 4) {
                    hero.setAction(0, -1, true);
                }
            }
            return;
        }

        g.setFont(UiStyle.primaryFont);
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        // WindowManager.tick runs once per painted frame, before any state update.
        WindowManager.frameTime = WindowManager.tick();
        switch (gameState){
            case 0:
                advanceLogoTimer();
                if (gameState == 0) {
                    drawLogo(g);
                }
                break;
            case 2:
                updateMainMenu();
                if (gameState == 2) {
                    drawMainMenu(g);
                }
                break;
            case 3:
                updateLoadProgress();
                if (gameState == 3){
                    drawLoadScreen(g);
                }
                break;
            case 4:
                updateSceneWithInput();
                if (gameState == 4) {
                    drawSceneOverlay(g);
                }
                break;
            case 6:
                updateEndMessage();
                if (gameState == 6) {
                    drawEndScreen(g);
                }
                break;
            case 7:
                updatePauseMenu();
                if (gameState == 7) {
                    drawPauseMenu(g);
                }
                break;
            case 8:
                updateQuitPrompt();
                if (gameState == 8) {
                    drawExitPrompt(g);
                }
                break;
            case 9:
                updateListPaging();
                if (gameState == 9) {
                    drawListScreen(g);
                }
                break;
            case 10:
                updateAboutPaging();
                if (gameState == 10) {
                    drawAboutScreen(g);
                }
                break;
            // The intro states draw and advance in a single call.
            case 11:
                drawIntro(g);
                break;
            case 12:
                drawIntroTransition(g);
                break;
            case 13:
                drawBlackScreen(g);
                break;
            case 15:
                updateTextInput();
                if (gameState == 15) {
                    drawDialogBox(g);
                }
                break;
            case 16:
                updateScript();
                if (gameState == 16){
                    drawWorldNoLoad(g);
                }
                break;
            case 17:
                stepCamera();
                if (gameState == 17){
                    drawScene(g);
                }
                break;
            case 18:
                updateDialogInput();
                if (gameState == 18) {
                    drawDialogScene(g);
                }
                break;
            case 19:
                updateCutScene();
                if (gameState == 19){
                    drawWorldView(g);
                }
                break;
            case 20:
                updateTransition();
                if (gameState == 20) {
                    drawTransition(g);
                }
                break;
            // State 21 has no update here; only the option list is drawn.
            case 21:
                if (gameState == 21){
                    drawChoicesMenu(g);
                }
                break;
            case 22:
                switchState(2);
                break;
            // The camera is switched off on every frame of the death screen.
            case 23:
                Camera.enabled = false;
                updateDeathScreen();
                if (gameState == 23) {
                    drawDeathScreen(g);
                }
                break;
            case 24:
                updateMessage();
                if (gameState == 24){
                    drawMessageBox(g);
                }
                break;
            case 26:
                updateDownloadMenu();
                if (gameState == 26){
                    drawDownloadMenu(g);
                }
                break;
            case 30:
                updateStatSelection();
                if (gameState == 30) {
                    drawStatScreen(g);
                }
                break;
            default:
                break;
        }

    }

    /**
     * The box is drawn over the world unless it was opened from the main menu, in which case only
     * the box is drawn.
     */
    private void drawMessageBox(Graphics g) {
        if (previousState != 2) {
            drawAll(g);
        }
        DownloadMenu.draw(g, messageBoxX, messageBoxY);
    }

    private void updateMessage() {
        DownloadMenu.handleKey(lastKeyCode);
    }

    /**
     * The device code is mapped to Input bits, and the raw code is kept for the message box.
     * pointerPressed calls this too with raw codes, so keysLocked blocks taps as well.
     */
    public final void keyPressed(int keyCode) {
        if (keysLocked) {
            return;
        }
        int key = Input.mapKey(keyCode);
        lastKeyCode = keyCode;
        pressKey(key);
    }

    /**
     * Input.keys collects every held bit, and setKeys receives the combined mask.
     */
    public static final void pressKey(int key) {
        Input.keys |= key;
        if (Debug.traceKeys) {
            System.out.print("press -----> ");
        }
        Input.setKeys(Input.keys);
    }

    public final void keyReleased(int keyCode) {
        if (keysLocked) {
            return;
        }
        int key = Input.mapKey(keyCode);
        // lastKeyCode is cleared on any release, even of a key other than the last one pressed.
        lastKeyCode = 0;
        releaseKey(key);
    }

    /**
     * Clears only the released key's bits, so other held keys stay down.
     */
    public static final void releaseKey(int key) {
        Input.keys &= ~key;
        if (Debug.traceKeys) {
            System.out.print("release <----- ");
        }
        Input.setKeys(Input.keys);
    }

    /**
     * Targets one frame per 80 ms, about 12.5 frames per second: input is polled, repaint is
     * queued and serviceRepaints waits until paint has run, and the rest of the slot is spent
     * yielding. A frame that runs past 80 ms is not made up. When running turns false, the loop
     * ends and the app is destroyed.
     */
    public final void run() {
        final long preferredInterval = 80L;
        while (running) {
            long frameDeadline = System.currentTimeMillis() + preferredInterval;
            Input.update();
            repaint();
            serviceRepaints();
            while (frameDeadline > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            quitGame();
        }
    }

    /**
     * Destroys the MIDlet through CMIDlet.instance; the download menu also calls this when left
     * from the quit prompt.
     */
    public static final void quitGame() {
        CMIDlet.instance.destroyApp(true);
    }

    //base
    public static final void fillBackground(Graphics g, int color) {
        // Resets the clip to the full screen before filling, so anything drawn after it is not
        // limited by a clip narrowed earlier.
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * One loader step per call; only a few step numbers do work, and the rest just count so
     * progress moves steadily. Step 1 drops the old scene without freeing its assets and unloads
     * the previous map's animation list, 15 reads map currentMapId from the map resource, 25 gets
     * its animation list, 59 loads those animations and refreshes the images, and 80 loads scenes
     * and script. All of this is done by step 80, before updateLoadProgress waits for 100.
     */
    private static int loadNextStep() {
        long freeMemory = 0L;
        if (loadStep == 1) {
            unloadScene(false);  // Partial unload
            if (previousMapId != -1) {  // Skip on initial load
                sceneData = AnimationLoader.unloadListFor(previousMapId);
                AnimationLoader.unload(sceneData, GameData.animations, GameData.images);
            }
        } else if (loadStep == 15) {
            freeMemory = Runtime.getRuntime().freeMemory();
            MapLoader mapLoader = MapLoader.getInstance();
            mapLoader.load(currentMapId, "/bin/map.bin");
            mapData = new GameMap(mapLoader);
            System.out.println("Map Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        } else if (loadStep == 25) {
            animationData = AnimationLoader.loadListFor(currentMapId);
        } else if (loadStep == 59) {
            freeMemory = Runtime.getRuntime().freeMemory();
            AnimationLoader.load("/bin/animation.bin", animationData, GameData.animations, GameData.images);
            AnimationLoader.refreshImages(GameData.images);
            System.out.println("Animation Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        } else if (loadStep == 80) {
            freeMemory = Runtime.getRuntime().freeMemory();
            Scenes.load(currentMapId);
            dataManager.loadScript(currentMapId);
            System.out.println("Scenes+Script Mem  :" + (freeMemory - Runtime.getRuntime().freeMemory()) / 1023L + "k");
        }
        return ++loadStep;
    }

    /**
     * Drops scene actor data, scene tables, script data and the current effect, and resets the
     * scene indices to -1. The map data is released with the same flag, and unloadAssets frees
     * animations, images and the map cache only when aggressive is true. The loader passes false,
     * leaving animations and images in place; leaving play for the menu or the death screen passes
     * true.
     */
    public static final void unloadScene(boolean aggressive) {
        GameData.actorData = null;
        GameData.actorOffsets = null;
        actorSlots = null;
        actorCellMasks = null;
        if (mapData != null) {
            mapData.data.release(aggressive);
        }
        unloadAssets(aggressive);
        GameData.sceneLengths = null;
        GameData.sceneActorCounts = null;
        GameData.sceneActors = null;
        GameData.sceneFrames = null;
        sceneIndex = -1;
        frameIndex = -1;
        actorIndex = -1;
        Scenes.commandData = null;
        Scenes.conditionData = null;
        Scenes.dialogTexts = null;
        if (Effects.current != null) {
            Effects.current.release();
            Effects.current = null;
        }
        System.gc();
    }

    /**
     * With all false, this does nothing.
     */
    public static final void unloadAssets(boolean all) {
        if (all) {
            for (int i = 0; i < GameData.animationCount; ++i) {
                if (GameData.animations[i] == null) continue;
                GameData.animations[i].release();
                GameData.animations[i] = null;
                System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
            }
            for (int i = 0; i < GameData.images.length; ++i) {
                if (GameData.images[i] == null) continue;
                GameData.images[i].release();
                GameData.images[i] = null;
            }
            MapLoader.cache = null;
        }
    }

    //actor
    public static final short getActorType(int sceneActorIndex) {
        // The first short of a scene actor's record is its type; a negative index gives -1.
        if (sceneActorIndex < 0) {
            return -1;
        }
        return GameData.actorData[GameData.actorOffsets[sceneActorIndex]];
    }

    /**
     * Sets pendingClassId for a following activateActor(-1, true): createActorShell uses it when
     * there is no scene actor index and then resets it to -1.
     */
    public static final void loadActorClass(int sceneActorIndex) {
        int actorType = getActorType(sceneActorIndex);
        pendingClassId = GameData.classIds[actorType];
    }

    /**
     * Takes the head of the free list, builds the shell and calls setup; only when setup returns
     * true is the slot moved to the front of the active list and, for a scene actor, recorded in
     * actorSlots. A failed setup leaves the slot at the head of the free list. After
     * resetActorLinks, the first call takes slot 0, freeHead becomes 1, and activeHead becomes 0
     * with nextActor[0] = -1.
     */
    public static final Actor activateActor(int sceneActorIndex, boolean force) {
        Debug.check(freeHead >= 0, "No available actor shells!");
        Debug.check(sceneActorIndex < 0 || actorSlots[sceneActorIndex] < 0, "actor #" + sceneActorIndex + " has been already activated.");
        // An empty pool (freeHead -1) returns before any shell is created.
        short slot = (short) freeHead;
        if (slot < 0) {
            return null;
        }
        createActorShell(sceneActorIndex, slot, force);
        boolean initResult = actors[slot].setup(slot, sceneActorIndex, force);
        if (initResult) {
            if (sceneActorIndex >= 0) {
                actorSlots[sceneActorIndex] = slot;
            }
            freeHead = nextActor[slot];
            if (freeHead >= 0) {
                prevActor[freeHead] = -1;
            }
            nextActor[slot] = activeHead;
            if (activeHead >= 0) {
                prevActor[activeHead] = slot;
            }
            activeHead = slot;
            Debug.actorActivated();
            return actors[slot];
        }
        return null;
    }

    /**
     * Puts an object of the class for classId into the slot: NPC, enemy or prop, or else a plain
     * Actor. A scene actor uses the class of its type, and with no scene index and force set,
     * pendingClassId is used. A scene actor whose flags include 2 is skipped unless forced, and a
     * negative class id is logged; in both cases, and when there is neither an index nor force,
     * the slot keeps its previous object, on which activateActor still calls setup.
     */
    public static final void createActorShell(int sceneActorIndex, int instanceIndex, boolean force) {
        int classId = 0;
        if (sceneActorIndex >= 0 || force) {
            short flags;
            if (sceneActorIndex >= 0) {
                flags = GameData.actorData[2 + GameData.actorOffsets[sceneActorIndex]];
                if ((flags & 2) != 0 && !force) {
                    return;
                }
                int actorType = GameData.actorData[GameData.actorOffsets[sceneActorIndex]];
                classId = GameData.classIds[actorType];
            } else {
                classId = pendingClassId;
            }
            if (classId < 0) {
                Debug.log("ClassID \u4e0d\u5b58\u5728 ");
                return;
            }
            switch (classId) {
                case 2: {
                    actors[instanceIndex] = new NpcActor();
                    break;
                }
                case 200: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 54: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 50: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 55: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 52: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 53: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 51: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 40: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 4: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 3: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 48: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 11: {
                    actors[instanceIndex] = new PropActor();
                    break;
                }
                case 36: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 23: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 10: {
                    actors[instanceIndex] = new PropActor();
                    break;
                }
                case 9: {
                    actors[instanceIndex] = new PropActor();
                    break;
                }
                case 19: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 8: {
                    actors[instanceIndex] = new PropActor();
                    break;
                }
                case 18: {
                    actors[instanceIndex] = new EnemyActor();
                    break;
                }
                case 7: {
                    actors[instanceIndex] = new PropActor();
                    break;
                }
                default: {
                    // An unlisted class keeps the hero object when it already sits in this slot,
                    // so activating the hero's scene actor in slot 0 reuses it.
                    if (actors[instanceIndex] != hero) {
                        actors[instanceIndex] = new Actor();
                    }
                    break;
                }
            }
            // Every shell this call reaches starts with status -1, and pendingClassId is used at
            // most once.
            actors[instanceIndex].status = -1;
            if (pendingClassId >= 0) {
                pendingClassId = -1;
            }
        }
    }

    /**
     * Works only when the actor's deactivate returns true: it clears the actorSlots entry, unlinks
     * the slot from the active list (moving activeHead on when the slot was the head) and pushes
     * the slot onto the front of the free list. The returned actor is still in actors[], so the
     * caller can run onDeactivate on it; the next activation of that slot may replace it.
     */
    public static final Actor deactivateActor(int activeIndex) {
        int sceneActorIndex = actors[activeIndex].dataIndex;
        Debug.check(sceneActorIndex < 0 || actorSlots[sceneActorIndex] >= 0, "actor " + sceneActorIndex + " has not been activated yet.");
        if (actors[activeIndex].deactivate()) {
            if (sceneActorIndex >= 0) {
                actorSlots[sceneActorIndex] = -1;
            }
            if (prevActor[activeIndex] >= 0) {
                nextActor[prevActor[activeIndex]] = nextActor[activeIndex];
            } else {
                activeHead = nextActor[activeIndex];
            }
            if (nextActor[activeIndex] >= 0) {
                prevActor[nextActor[activeIndex]] = prevActor[activeIndex];
            }
            prevActor[activeIndex] = -1;
            nextActor[activeIndex] = freeHead;
            if (freeHead >= 0) {
                prevActor[freeHead] = activeIndex;
            }
            freeHead = activeIndex;
            --Debug.activeActorCount;
            if (Debug.enabled) {
                Debug.log(" -- _active_actors_count " + Debug.activeActorCount);
            }
            return actors[activeIndex];
        }
        return null;
    }

    /**
     * Activates a scene actor on demand, forced so that flag 2 cannot hold it back, and starts it;
     * an actor that is already active is returned as it is.
     */
    public static final Actor getActor(int sceneActorIndex) {
        if (actorSlots[sceneActorIndex] < 0) {
            Actor actor = activateActor(sceneActorIndex, true);
            actor.start();
        }
        return actors[actorSlots[sceneActorIndex]];
    }

    /**
     * Map first, then actors sorted by layer, then the HUD on top.
     */
    public static final void drawAll(Graphics g) {
        mapData.draw(g, Camera.x, Camera.y);
        drawActors(g);
        drawHud(g);
    }

    /**
     * Links the active actors that have a layer of 0 or more and pass hasFlags(0x80000008) through
     * drawNext, sorted by rising layer by insertion, then draws that list. A new actor goes before
     * the first one with an equal or higher layer, so among equal layers the later-visited actor
     * draws first. Visiting A(2), B(1), C(2) builds B, C, A.
     */
    public static final void drawActors(Graphics g) {
        int head = -1;
        for (int i = activeHead; i >= 0; i = nextActor[i]) {
            int layer = actors[i].layer;
            if (layer < 0 || !actors[i].hasFlags(0x80000008)) continue;
            int next = head;
            int prev = -1;
            while (next >= 0 && actors[next].layer < layer) {
                prev = next;
                next = drawNext[next];
            }
            if (prev < 0) {
                head = i;
            } else {
                drawNext[prev] = i;
            }
            drawNext[i] = next;
        }
        // iterNext doubles as the draw cursor.
        iterNext = head;
        while (iterNext >= 0) {
            actors[iterNext].draw(g);
            iterNext = drawNext[iterNext];
        }
    }

    /**
     * Updates actors, then the camera: a running scene moves it through advanceScene, a pan (state
     * 17) uses Camera.update(false), and any other case uses Camera.update(true). The map follows
     * the camera last and is redrawn in full only when needsRedraw was set.
     */
    public static final void updateScene() {
        updateActorStates();
        if (sceneIndex >= 0) {
            advanceScene();
        } else if (gameState == 17) {
            Camera.update(false);
        } else {
            Camera.update(true);
        }
        mapData.update(Camera.x, Camera.y, needsRedraw);
        needsRedraw = false;
    }

    /**
     * Fills every slot with a new plain Actor, then puts the hero, created once and reused across
     * maps, into slot 0 with its resource cleared.
     */
    private static void initActorPool() {
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = new Actor();
            if (actors[i].resource == null) continue;
            actors[i].resource.release();
            actors[i].resource = null;
        }
        if (hero == null) {
            hero = new Hero();
        }
        hero.resource = null;
        actors[0] = hero;
    }

    /**
     * Chains slots 0 to 79 in order into the free list and leaves the active list empty; it must
     * run after initActorPool, because it sets each shell's status to -1.
     */
    private static void resetActorLinks() {
        if (Debug.enabled) {
            Debug.activeActorCount = 0;
        }
        for (int i = 0; i < 80; ++i) {
            nextActor[i] = i + 1;
            prevActor[i] = i - 1;
            actors[i].status = -1;
        }
        prevActor[0] = -1;
        nextActor[80 - 1] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Two passes each frame. First, every scene actor, from the last index down, is activated when
     * its flags include 4 or when it lies in a map cell the view covers and its rect overlaps the
     * view; all others are deactivated. Second, each active actor runs scene playback, a scripted
     * move or action, or think and move. When Scenes.updateMoves or updateActions returns false
     * while the current command is blocking, the game switches to state 16 and the pass stops.
     */
    private static void updateActorStates() {
        long visibility = computeVisibleMask(Camera.viewRect);
        for (int i = GameData.actorCount - 1; i >= 0; i--) {
            short flags = GameData.actorData[2 + GameData.actorOffsets[i]];
            boolean alwaysActive = (flags & 4) == 4;
            // Both tests must pass: the cell mask rules out far actors with one AND, and the rect
            // overlap then decides.
            boolean inVisibleCell = (actorCellMasks[i] & visibility) != 0L;
            boolean overlapsView = Util.intersects(Camera.viewRect, readActorRect(i, Actor.tempRect));
            boolean activate = alwaysActive || inVisibleCell && overlapsView;
            boolean deactivate = !activate;
            int slot = actorSlots[i];
            if (activate) {
                Actor gameObject;
                if (slot < 0 && (gameObject = activateActor(i, false)) != null) {
                    try {
                        // A failed start is printed, and the rest of the pass still runs.
                        gameObject.start();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } else if (deactivate) {
                Actor gameObject;
                if (slot >= 0 && (gameObject = deactivateActor(slot)) != null) {
                    gameObject.onDeactivate();
                }
                // With flags 64 and 2 both set, going out of view stores the flags without 2
                // through Actor.storeValue at field 2, the offset that createActorShell and this
                // loop read the flags from.
                if ((flags & 66) != 66) continue;
                Actor.storeValue(i, (short) 2, flags & ~2);
            }
        }
        // Scene playback takes over only for actors that loadScene gave a sceneSlot, and only
        // while a scene is running.
        boolean inScene = frameIndex >= 0 && sceneIndex >= 0;
        for (int i = activeHead; i >= 0; i = iterNext) {
            iterNext = nextActor[i];
            Actor gameObject = actors[i];
            if (inScene && gameObject.sceneSlot >= 0) {
                gameObject.updateAnimation();
                gameObject.playScene();
                continue;
            }
            // Scripted moves and actions are skipped in state 19.
            if (Scenes.pendingMoves > 0 && gameObject.moving && gameState != 19) {
                gameObject.updateAnimation();
                gameObject.stepMove();
                if (Scenes.updateMoves() || Scenes.current == null || !Scenes.current.blocking) continue;
                switchState(16);
                return;
            }
            if (Scenes.pendingActions > 0 && gameObject.acting && gameState != 19) {
                gameObject.stepAction();
                if (Scenes.updateActions() || Scenes.current == null || !Scenes.current.blocking) continue;
                switchState(16);
                return;
            }
            gameObject.updateAnimation();
            // During a camera pan, every actor except the hero goes on thinking and moving.
            if (gameState == 17) {
                if (gameObject == hero) continue;
                gameObject.think();
                gameObject.move();
                continue;
            }
            // While scripted moves or actions are pending, an idle hero ends the pass, so it and
            // the slots after it do not think this frame.
            if ((Scenes.pendingActions > 0 || Scenes.pendingMoves > 0) && gameObject == hero) {
                return;
            }
            gameObject.think();
            gameObject.move();
            // If this actor's update switched to state 16, the pass ends here.
            if (gameState == 16) {
                return;
            }
            // The camera is recentred after each actor that runs, on Camera.target if one is set
            // and otherwise only after the hero.
            if (Camera.target != null) {
                Camera.target.centerCamera();
                continue;
            }
            if (hero != gameObject) continue;
            hero.centerCamera();
        }
    }

    /**
     * Turns a rect {left, top, right, bottom} into one bit per 256-unit map cell it touches,
     * numbered row by row as row * columns + column, with the edges clamped to the map. A map 1024
     * wide has 4 columns, so a view from x 300 to 700 in row 0 covers columns 1 and 2, bits 1 and
     * 2, mask 6. Masks made here and in enterScene are compared with AND.
     */
    public static final long computeVisibleMask(short[] viewport) {
        long visibility = 0L;
        int maxCol = mapData.data.width - 1 >> 8;
        int maxRow = mapData.data.height - 1 >> 8;
        int right = viewport[2] >> 8;
        if (right > maxCol) {
            right = maxCol;
        }
        int bottom = viewport[3] >> 8;
        if (bottom > maxRow) {
            bottom = maxRow;
        }
        int top = viewport[1] >> 8;
        if (top < 0) {
            top = 0;
        }
        int left = viewport[0] >> 8;
        if (left < 0) {
            left = 0;
        }
        int rowStride = maxCol + 1;
        long bit = 1L << top * rowStride;
        int y = top;
        while (y <= bottom) {
            for (int x = left; x <= right; ++x) {
                visibility |= bit << x;
            }
            bit <<= rowStride;
            ++y;
        }
        return visibility;
    }

    /**
     * Copies the four shorts at offset 10 of the actor's record into coords in the {left, top,
     * right, bottom} form computeVisibleMask reads, and returns coords; the callers here pass the
     * shared Actor.tempRect.
     */
    public static final short[] readActorRect(int sceneActorIndex, short[] coords) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[sceneActorIndex] + 10, coords, 0, 4);
        return coords;
    }

    /**
     * Returns the first scene that lists actorId among its actors, or -1.
     */
    public static final int findSceneIndex(int actorId) {
        for (int sceneIndex = 0; sceneIndex < GameData.sceneCount; ++sceneIndex) {
            for (int actorIndex = 0; actorIndex < GameData.sceneActorCounts[sceneIndex]; ++actorIndex) {
                if (GameData.sceneActors[sceneIndex][actorIndex] != actorId) continue;
                return sceneIndex;
            }
        }
        return -1;
    }

    /**
     * Starts scene sceneIndex at frame 0: it clears every active actor's sceneSlot, then activates
     * each listed actor if needed and gives it its list position as sceneSlot, which playScene
     * uses. trackedActor must be set beforehand; its camera mode 0 or 1 switches WindowManager to
     * mode 0.
     */
    public static final void loadScene() {
        for (int i = activeHead; i >= 0; i = nextActor[i]) {
            actors[i].sceneSlot = -1;
        }
        frameIndex = 0;
        subFrameCounter = frameIndex;
        for (int i = 0; i < GameData.sceneActorCounts[sceneIndex]; ++i) {
            int actorId = GameData.sceneActors[sceneIndex][i];
            Actor gameObject = getActor(actorId);
            gameObject.sceneSlot = i;
            gameObject.sceneMode = 0;
            gameObject.playScene();
        }
        if (trackedActor.getProperty(0x400F) == 0 || trackedActor.getProperty(0x400F) == 1) {
            WindowManager.setMode(0);
        }
    }

    /**
     * Clears the scene indices, ends the scene control of scene actor actorIndex and sets window
     * mode 3. If the hero took part, it leaves the scene and has its action reset, and of its
     * flags only the low byte and the 0x30000000 bits survive before 0x40400000 is added.
     */
    public static final void endScene() {
        sceneIndex = -1;
        frameIndex = -1;
        subFrameCounter = -1;
        int slot = actorSlots[actorIndex];
        if (slot >= 0) {
            actors[slot].endSceneControl(false);
        }
        actorIndex = -1;
        trackedActor = null;
        WindowManager.setMode(3);
        if (hero.sceneSlot >= 0) {
            hero.leaveScene();
            hero.setAction(0, -1, true);
            hero.flags &= 0x300000FF;
            hero.enableFlags(0x40400000);
        }
    }

    /**
     * Plays the rest of a scene within one call by repeating updateScene with no drawing in
     * between, which is how a scene is skipped.
     */
    public static final void runUntilSceneEnds() {
        while (sceneIndex >= 0 && frameIndex >= 0) {
            updateScene();
        }
    }

    /**
     * A skip needs camera mode 0 (property 0x400F of trackedActor), a scene already running when
     * the frame began, and mask 0x1000.
     */
    public static final void trySkipScene(boolean active) {
        if (trackedActor != null) {
            if (trackedActor.getProperty(0x400F) == 0 && active && Input.isPressed(0x1000)) {
                runUntilSceneEnds();
            }
        }
    }

    /**
     * The first call, with frameIndex below 0, starts the scene; after that the frame advances
     * once per call, or in slow mode once every three calls as counted by subFrameCounter. In slow
     * mode, subFrameCounter 0 goes to 1, 2, 3, and frameIndex rises on the third call. Reaching
     * sceneLengths ends the scene, and a cut scene in state 19 then returns to the state it came
     * from.
     */
    public static final void advanceScene() {
        if (frameIndex < 0) {
            loadScene();
            return;
        }
        if (WindowManager.slowMode) {
            ++subFrameCounter;
            if (subFrameCounter % 3 == 0) {
                ++frameIndex;
            }
        } else {
            subFrameCounter += 3;
            ++frameIndex;
        }
        if (frameIndex >= GameData.sceneLengths[sceneIndex]) {
            endScene();
            if (gameState == 19) {
                switchState(previousState);
            }
        } else {
            // Camera modes 1 and 2 (property 0x400F) let the camera run freely, and mode 1 also
            // recenters on the hero. Other modes focus on the tracked actor.
            if (trackedActor.getProperty(0x400F) == 2 || trackedActor.getProperty(0x400F) == 1) {
                Camera.update(true);
                if (trackedActor.getProperty(0x400F) == 1) {
                    hero.centerCamera();
                    return;
                }
                return;
            }
            // Focus is given in pixels, hence the shift by 8; sceneMode 0 passes true to
            // Camera.update, and any other mode passes false.
            Camera.focusX = trackedActor.posX >> 8;
            Camera.focusY = trackedActor.posY >> 8;
            if (trackedActor.sceneMode == 0) {
                Camera.update(true);
            } else {
                Camera.update(false);
            }
        }
    }

    /**
     * Before the map is left, actor flags, positions, frames and actions are written through
     * Actor.storeValue, and each actor's save fields go into stateCache under the map being left,
     * so restoreState can apply them when that map loads again.
     */
    public static final void changeMapAt(int targetMapId, int x, int y, int facing, boolean resumeScript) {
        pendingX = x;
        pendingY = y;
        pendingFacing = facing;
        pendingResume = resumeScript;
        saveActorStates();
        saveActorData(currentMapId);
        // pendingAction 2 tells applyPendingAction to place the hero at pendingX/Y, face it toward
        // pendingFacing and restore the cached state for the new map.
        pendingAction = 2;
        changeMap(targetMapId);
    }

    /**
     * Enters the loading state; what happens after loading depends on pendingAction, which callers
     * set first.
     */
    public static final void changeMap(int mapId) {
        previousMapId = currentMapId;
        currentMapId = mapId;
        switchState(3);
    }

    /**
     * For each active actor passing hasFlags(0x80000014), writes flags (field 2), pixel position
     * (fields 8 and 9, the fixed point shifted down by 8), frame (7) and action (3). restoreState
     * reads the same field numbers and shifts positions back up.
     */
    private static final void saveActorStates() {
        for (int i = activeHead; i >= 0; i = nextActor[i]) {
            Actor actor = actors[i];
            if (actor == null) continue;
            if (!actor.hasFlags(0x80000014)) continue;
            Actor.storeValue(actor.dataIndex, (short) 2, actor.flags);
            Actor.storeValue(actor.dataIndex, (short) 8, actor.posX >> 8);
            Actor.storeValue(actor.dataIndex, (short) 9, actor.posY >> 8);
            Actor.storeValue(actor.dataIndex, (short) 7, actor.frameId);
            Actor.storeValue(actor.dataIndex, (short) 3, actor.actionId);
        }
    }

    /**
     * Packs each qualifying actor's save fields into one short array: getSaveFields gives
     * {property ids, attribute indexes}, and the values are stored properties first, then
     * attributes, under mode 0, mapId and the actor's scene index. Ids {2, 8} with attributes {0}
     * give {getProperty(2), getProperty(8), attributes[0]}; restoreState reads them back in this
     * order.
     */
    private static final void saveActorData(int mapId) {
        int i = activeHead;
        while (i >= 0) {
            Actor actor = actors[i];
            byte[][] index;
            if (actor != null && actor.hasFlags(0x80000014) && (index = actor.getSaveFields()) != null) {
                // A wrong-shaped result is only logged, and the loop goes on with the next actor.
                if (index.length != 2) {
                    System.out.println("ERROR: " + actor + ", \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                    i = nextActor[i];
                    continue;
                }
                int propertyCount = index[0] == null ? 0 : index[0].length;
                int attributeCount = index[1] == null ? 0 : index[1].length;
                int valueIndex = 0;
                short[] values = new short[propertyCount + attributeCount];
                if (index[0] != null) {
                    for (int j = 0; j < propertyCount; ++j) {
                        values[valueIndex++] = actor.getProperty(index[0][j]);
                    }
                }
                if (index[1] != null) {
                    for (int j = 0; j < attributeCount; ++j) {
                        values[valueIndex++] = actor.attributes[index[1][j]];
                    }
                }
                putState(0, mapId, actor.dataIndex, values);
            }
            i = nextActor[i];
        }
    }

    // Packs mode (2 bits), map id (6 bits) and actor or tile id (24 bits) into one key
    public static final int packStateKey(int mode, int mapId, int actorId) {
        // Mode 1, map 5 and id 0x123 give 0x45000123. Map ids are kept modulo 64, so map 69 gives
        // the same key as map 5, and ids are kept modulo 2^24. Modes 2 and 3 set the sign bit, and
        // restoreState's shift-then-mask still decodes them.
        return (mode & 3) << 30 | (mapId & 0x3F) << 24 | actorId & 0xFFFFFF;
    }

    /**
     * Keys are stored as the decimal string of the packed int, so a second put with the same key
     * replaces the first.
     */
    public static final void putState(int mode, int mapId, int actorId, short[] data) {
        stateCache.put(String.valueOf(packStateKey(mode, mapId, actorId)), data);
    }

    /**
     * Walks every cached entry and applies those for mapId. Mode 0 entries go back into the active
     * actor with that scene index, in the order saveActorData wrote them, and flag, position,
     * frame and action fields also update the object itself. Mode 1 entries set a tile, passing
     * the id's high 12 bits and low 12 bits as the two coordinates with values[0] and values[1];
     * id 0x003004 passes 3 and 4.
     */
    private static final void restoreState(int mapId) {
        Enumeration enumeration = stateCache.keys();
        while (enumeration.hasMoreElements()) {
            String stateName = (String) enumeration.nextElement();
            int packedKey = Integer.parseInt(stateName);
            if (mapId != (packedKey >> 24 & 0x3F)) continue;
            int kind = packedKey >> 30 & 3;
            int id = packedKey & 0xFFFFFF;
            short[] values = (short[]) stateCache.get(stateName);
            switch (kind) {
                case 0: {
                    // An inactive actor skips only this entry; the rest are still applied.
                    if (actorSlots[id] < 0) {
                        // An inactive actor skips only its own entry; the other entries are still
                        // applied.
                        break;
                    }
                    Actor actor = actors[actorSlots[id]];
                    if (actor == null) break;
                    if (!actor.hasFlags(0x80000014)) break;
                    byte[][] index = actor.getSaveFields();
                    if (index == null) break;
                    int valueIndex = 0;
                    if (index[0] != null) {
                        int propertyCount = index[0].length;
                        for (int i = 0; i < propertyCount; ++i) {
                            short stateValue = values[valueIndex++];
                            Actor.storeValue(actor.dataIndex, index[0][i], stateValue);
                            if (index[0][i] == 2) {
                                actor.flags = stateValue;
                                continue;
                            }
                            if (index[0][i] == 8) {
                                actor.posX = stateValue << 8;
                                continue;
                            }
                            if (index[0][i] == 9) {
                                actor.posY = stateValue << 8;
                                continue;
                            }
                            if (index[0][i] == 7) {
                                actor.frameId = stateValue;
                                actor.applyFrame(actor.frameId);
                                continue;
                            }
                            if (index[0][i] != 3) continue;
                            actor.actionId = stateValue;
                            actor.applyAction(actor.actionId);
                        }
                    }
                    // Attributes are not restored for actors passing hasFlags(0x80000080); the
                    // properties above were still applied.
                    if (actor.hasFlags(0x80000080) || index[1] == null) break;
                    int attributeCount = index[1].length;
                    for (int i = 0; i < attributeCount; ++i) {
                        actor.attributes[index[1][i]] = values[valueIndex++];
                    }
                    break;
                }
                case 1: {
                    mapData.data.setTile(values[0], id >> 12 & 0xFFF, id & 0xFFF, values[1]);
                }
            }
        }
    }

    //ui
    public static final void loadHudImages() {
        // Loads HUD and frame images only where they are missing, so a repeated load does no work,
        // and they are kept across maps; the corner set is built as in loadMenuImages.
        if (iconImages == null) {
            iconImages = new Image[6];
        }
        if (iconImages[1] == null) {
            iconImages[1] = Util.loadImage("money");
        }
        if (iconImages[2] == null) {
            iconImages[2] = Util.loadImage("hp");
        }
        if (borderImages == null) {
            borderImages = new Image[4];
        }
        if (borderImages[0] == null) {
            borderImages[0] = Util.loadImage("border");
            int width = borderImages[0].getWidth();
            int height = borderImages[0].getHeight();
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, width, height, 6);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, width, height, 5);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, width, height, 7);
        }
        if (digitImages == null) {
            digitImages = new Image[2];
        }
        if (digitImages[0] == null) {
            digitImages[0] = Util.loadImage("num1");
        }
        if (digitImages[1] == null) {
            digitImages[1] = Util.loadImage("num2");
        }
    }

    /**
     * The hit-point bar is 159 * attributes[0] / attributes[1] wide, so 50 of 200 gives 39 pixels
     * inside a 161x8 outline. While Hero.levelUp is set, the text rises 2 pixels per frame above
     * the hero, placed in screen coordinates from its fixed-point position minus the camera, until
     * the lift passes 50 and the flag is cleared.
     */
    public static final void drawHud(Graphics g) {
        Actor actor = hero;
        int hpWidth = 159 * actor.attributes[0] / actor.attributes[1];
        g.setColor(0xFFFF00);
        g.drawRect(0 + 4, 0 + 1, 160, 6 + 1);
        g.setColor(0xFF0000);
        g.fillRect(0 + 4 + 1, 0 + 1 + 1, hpWidth, 6);
        if (Hero.levelUp) {
            if (levelUpTimer > 50) {
                Hero.levelUp = false;
                levelUpTimer = 0;
            } else {
                levelUpTimer += 2;
            }
            g.setColor(0xFF0000);
            g.drawString("level up", (actor.posX >> 8) - Camera.x, (actor.posY >> 8) - 20 - Camera.y - levelUpTimer, 33);
        }
    }

    /**
     * A new game forgets every script flag and variable as well as the cached per-map actor and
     * tile state.
     */
    public static final void clearStateCache() {
        for (int i = 0; i < Scenes.flags.length; ++i) {
            Scenes.flags[i] = 0;
        }
        for (int i = 0; i < Scenes.variables.length; ++i) {
            Scenes.variables[i] = 0;
        }
        stateCache.clear();

    }

    /**
     * Exit hook of state 24; it also rewinds the message's scroll.
     */
    private static void clearBackground() {
        backgroundImage = null;
        DownloadMenu.scroll = 0;
    }

    private static void collectGarbage() {
        System.gc();  // Basic GC call
    }

    private static void updateTransition() {
        Effects.update();
    }

    private static void drawTransition(Graphics g) {
        Effects.draw(g);
    }

    /**
     * Returning to the foreground does not resume the game: paused stays set until the back mask
     * is pressed in paint.
     */
    public final void showNotify() {

    }

    /**
     * Called from drawGameWorld while timerRunning: draws the time, then takes 70 ms off per drawn
     * frame unless timerPaused, however long the frame really took. When the time drops below 0,
     * the timer stops and the death screen is entered.
     */
    private static void drawTimer(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFF0000);
        g.drawString(formatTime(timeRemainingMs), 50, 50, 0);

        // Decrement if not paused
        if (!timerPaused) {
            timeRemainingMs -= 70;
        }

        // Stop if time runs out
        if (timeRemainingMs < 0) {
            timerRunning = false;
            switchState(23);
        }
    }

    /**
     * Whole seconds, with hours and minutes added only when non-zero: 3725000 ms is 3725 s, which
     * gives 1hour2minite5second, and 59999 ms gives 59second.
     */
    private static String formatTime(long timeInMs) {
        String timeStr = "";
        long seconds = timeInMs / 1000;

        // Hours
        if (seconds / 3600 > 0) {
            timeStr += seconds / 3600 + "hour";
            seconds %= 3600;
        }

        // Minutes
        if (seconds / 60 > 0) {
            timeStr += seconds / 60 + "minite";
            seconds %= 60;
        }

        // Seconds
        timeStr += seconds + "second";

        return timeStr;
    }

    //stat
    public static final void loadStatImages() {
        // Entering state 30 loads the two stat images once and starts on the first row.
        if (statImage == null) {
            statImage = Util.loadImage("pro");
        }
        if (statLabelsImage == null) {
            statLabelsImage = Util.loadImage("zi");
        }
        selectedStat = 0;

    }

    /**
     * Exit hook of state 30.
     */
    public static final void unloadStatImages() {
        statImage = null;
        statLabelsImage = null;
    }

    /**
     * Either mask 1 << 12 or 1 << 13 returns to the previous state, and the rest of this frame
     * still runs. Rows map to attributes: row 0 adds 20 to attributes[1], row 1 adds 20 to
     * attributes[3], row 2 adds 1 to attributes[4] and row 3 adds 1 to attributes[5], all paid
     * from attributes[14]. Progress drops by 100 on each increase rather than being zeroed.
     */
    public static final void updateStatSelection() {
        if (Input.isPressed(1 << 12) || Input.isPressed(1 << 13)) {
            switchState(previousState);
        }
        if (Input.isPressed(1) && selectedStat > 0) {
            selectedStat--;
        } else if (Input.isPressed(2) && selectedStat < 3) {
            selectedStat++;
        }

        // Points are spent only while at least 4 remain. Each frame held costs 4 points and adds 5
        // to progress, so 20 frames give one increase.
        if (hero.attributes[14] >= 4 && (Input.isHeld(0x4000) || Input.isHeld(128))) {
            switch (selectedStat) {
                case 0:
                    statProgress[0] += 5;
                    hero.attributes[14] -= 4;
                    if (statProgress[0] >= 100) {
                        statProgress[0] -= 100;
                        hero.attributes[1] += 20;
                    }
                    break;
                case 1:
                    statProgress[1] += 5;
                    hero.attributes[14] -= 4;
                    if (statProgress[1] >= 100) {
                        statProgress[1] -= 100;
                        hero.attributes[3] += 20;
                    }
                    break;
                case 2:
                    statProgress[2] += 5;
                    hero.attributes[14] -= 4;
                    if (statProgress[2] >= 100) {
                        statProgress[2] -= 100;
                        hero.attributes[4]++;
                    }
                    break;
                case 3:
                    statProgress[3] += 5;
                    hero.attributes[14] -= 4;
                    if (statProgress[3] >= 100) {
                        statProgress[3] -= 100;
                        hero.attributes[5]++;
                    }
                    break;
            }
        }
    }

    /**
     * Draws the centred background, 36x16 label cells cut one below another from one strip, a bar
     * per stat whose width is progress * 88 / 100 (45 gives 39 pixels) in rows 31 or 32 pixels
     * apart, a pulsing frame around the selected bar, and the numbers.
     */
    public static final void drawStatScreen(Graphics g) {
        animFrame++;
        if (animFrame == 100) {
            animFrame = 0;
        }

        if (statImage != null) {
            g.drawImage(statImage, 120, 160, 3);
        }
        if (statLabelsImage != null) {
            g.drawRegion(statLabelsImage, 0, 0, 36, 16, 0, 66, 112, 0);
            g.drawRegion(statLabelsImage, 0, 16, 36, 16, 0, 66, 142, 0);
            g.drawRegion(statLabelsImage, 0, 32, 36, 16, 0, 66, 175, 0);
            g.drawRegion(statLabelsImage, 0, 48, 36, 16, 0, 66, 206, 0);
            g.drawRegion(statLabelsImage, 0, 64, 36, 16, 0, 66, 238, 0);
            g.drawRegion(statLabelsImage, 0, 80, 36, 16, 0, 100, 42, 0);
            g.drawRegion(statLabelsImage, 0, 96, 36, 16, 0, 100, 74, 0);
            g.drawRegion(statLabelsImage, 0, 112, 36, 16, 0, 24, 295, 36);
            g.drawRegion(statLabelsImage, 0, 128, 36, 16, 0, 210, 295, 40);
            g.drawRegion(statLabelsImage, 0, 144, 36, 16, 0, 137, 20, 0);
            g.drawRegion(statLabelsImage, 0, 160, 36, 16, 0, 136, 58, 36);
            g.drawRegion(statLabelsImage, 0, 160, 36, 16, 0, 136, 91, 36);
            g.drawRegion(statLabelsImage, 0, 160, 36, 16, 0, 104, 128, 36);
            g.drawRegion(statLabelsImage, 0, 160, 36, 16, 0, 104, 160, 36);
            g.drawRegion(statLabelsImage, 0, 160, 36, 16, 0, 104, 193, 36);
            g.drawRegion(statLabelsImage, 0, 160, 36, 16, 0, 104, 226, 36);
            g.drawRegion(statLabelsImage, 0, 160, 36, 16, 0, 104, 258, 36);
        }

        // These literals carry an alpha byte, which setColor ignores.
        g.setColor(0x80E62458);
        g.fillRect(115, 115, statProgress[0] * 88 / 100, 18);
        g.setColor(0x8079D1EE);
        g.fillRect(115, 115 + 31, statProgress[1] * 88 / 100, 18);
        g.setColor(33, 71, 102);
        g.fillRect(115, 115 + 63, statProgress[2] * 88 / 100, 18);
        g.setColor(145, 227, 157);
        g.fillRect(115, 115 + 95, statProgress[3] * 88 / 100, 18);

        // The frame cycles through 88x18, 90x20 and 92x22 around the bar, one size per frame by
        // animFrame % 3.
        switch (selectedStat) {
            case 0:
                g.setColor(0x80E62458);
                if (animFrame % 3 == 0) {
                    g.drawRect(115, 115, 88, 18);
                } else if (animFrame % 3 == 1) {
                    g.drawRect(114, 114, 90, 20);
                } else if (animFrame % 3 == 2) {
                    g.drawRect(113, 113, 92, 22);
                }
                break;
            case 1:
                g.setColor(0x8079D1EE);
                if (animFrame % 3 == 0) {
                    g.drawRect(115, 115 + 31, 88, 18);
                } else if (animFrame % 3 == 1) {
                    g.drawRect(114, 114 + 31, 90, 20);
                } else if (animFrame % 3 == 2) {
                    g.drawRect(113, 113 + 31, 92, 22);
                }
                break;
            case 2:
                g.setColor(40, 116, 115);
                if (animFrame % 3 == 0) {
                    g.drawRect(115, 115 + 63, 88, 18);
                } else if (animFrame % 3 == 1) {
                    g.drawRect(114, 114 + 63, 90, 20);
                } else if (animFrame % 3 == 2) {
                    g.drawRect(113, 113 + 63, 92, 22);
                }
                break;
            case 3:
                g.setColor(145, 227, 157);
                if (animFrame % 3 == 0) {
                    g.drawRect(115, 115 + 95, 88, 18);
                } else if (animFrame % 3 == 1) {
                    g.drawRect(114, 114 + 95, 90, 20);
                } else if (animFrame % 3 == 2) {
                    g.drawRect(113, 113 + 95, 92, 22);
                }
                break;
        }

        g.setColor(0xFFFFFF);

        // Reloaded here if loadHudImages has not already filled it.
        if (digitImages[0] == null) {
            digitImages[0] = Util.loadImage("num1");
        }
        drawNumber(g, hero.attributes[19], 165, 46, 0);
        drawNumber(g, hero.attributes[35], 165, 77, 0);

        drawNumber(g, hero.attributes[0], 122, 117, 0);
        g.drawString("/", 160, 116, 0);
        drawNumber(g, hero.attributes[1], 170, 117, 0);
        drawNumber(g, hero.attributes[2], 122, 149, 0);
        g.drawString("/", 160, 148, 0);
        drawNumber(g, hero.attributes[3], 170, 149, 0);
        drawNumber(g, hero.attributes[4], 145, 180, 0);
        drawNumber(g, hero.attributes[5], 145, 212, 0);

        drawNumber(g, hero.attributes[14], 120, 245, 0);

    }

    /**
     * Splits number into decimal digits, lowest first, then draws them highest first in 9-pixel
     * steps, each as the 9x14 cell at column digit and row row of digitImages[0]. 305 gives digits
     * {5, 0, 3} and draws 3 at x, 0 at x + 9 and 5 at x + 18. Zero draws one 0, and a negative
     * number draws nothing because the loop needs number > 0.
     */
    private static void drawNumber(Graphics g, int number, int x, int y, int row) {
        int[] digits = new int[10];
        int count = 0;

        if (number == 0) {
            digits[0] = 0;
            count = 1;
        } else {
            while (number > 0) {
                digits[count++] = number % 10;
                number /= 10;
            }
        }

        for (int i = count - 1; i >= 0; i--) {
            g.drawRegion(digitImages[0], digits[i] * 9, row * 14, 9, 14, 0, x + (count - 1 - i) * 9, y, 0);
        }
    }

    /**
     * Turns taps into key presses by calling keyPressed with raw key codes for regions of the
     * screen, so the usual input handlers see them; the region bounds are exclusive. While paused,
     * only the bottom-right corner responds. In the pause menu and on the stat screen, tapping an
     * unselected row selects it and tapping the selected row presses the key. In play and dialog
     * states the tap goes to hero.handlePointer instead.
     */
    public final void pointerPressed(int x, int y) {
        if (paused) {
            if (x > 200 && y > 280) {
                keyPressed(7);
            }
            return;
        }
        switch (gameState){
            case 2:
                if (messageVisible) {
                    keyPressed(5);
                    return;
                }
                if (confirmVisible) {
                    if (x > 0 && x < 45 && y > 190 && y < 215) {
                        keyPressed(6);
                        return;
                    }
                    if (x > 195 && x < 230 && y > 190 && y < 215) {
                        keyPressed(7);
                    }
                    return;
                }
                if (exitPromptVisible) {
                    if (x < 40 && y > 280) {
                        keyPressed(6);
                    }
                    if (x > 200 && y > 280) {
                        keyPressed(7);
                    }
                    return;
                }
                if (x > 80 && x < 160 && y > 270 && y < 310) {
                    keyPressed(5);
                }
                if (x < 80 && y > 250) {
                    keyPressed(3);
                }
                if (x > 160 && y > 250) {
                    keyPressed(4);
                    return;
                }
                break;
            case 4:
            case 15:
            case 16:
            case 18:
                hero.handlePointer(x, y);
                return;
            case 5:
                return;
            case 6:
            case 8:
                if (x < 40 && y > 280) {
                    keyPressed(6);
                }
                if (x > 200 && y > 280) {
                    keyPressed(7);
                    return;
                }
                break;
            case 7:
                if (x < 40 && y > 280) {
                    keyPressed(6);
                }
                if (x > 200 && y > 280) {
                    keyPressed(7);
                }
                if (x > 84 && x < 154 && y > 120 && y < 140) {
                    if (selectedIndex != 0) {
                        selectedIndex = 0;
                    } else {
                        keyPressed(6);
                    }
                }
                if (x > 84 && x < 154 && y > 140 && y < 155) {
                    if (selectedIndex != 1) {
                        selectedIndex = 1;
                    } else {
                        keyPressed(6);
                    }
                }
                if (x > 84 && x < 154 && y > 155 && y < 177) {
                    if (selectedIndex != 2) {
                        selectedIndex = 2;
                    } else {
                        keyPressed(6);
                    }
                }
                if (x > 84 && x < 154 && y > 177 && y < 196) {
                    if (selectedIndex != 3) {
                        selectedIndex = 3;
                        return;
                    } else {
                        keyPressed(6);
                    }
                    return;
                }
                break;
            case 9:
            case 10:
                if (x < 40 && y > 280) {
                    keyPressed(6);
                }
                if (x > 200 && y > 280) {
                    keyPressed(7);
                }
                if (x > 123 && x < 150 && y > 295) {
                    keyPressed(4);
                }
                if (x > 90 && x < 116 && y > 295) {
                    keyPressed(3);
                    return;
                }
                break;
            case 23:
                if (x < 40 && y > 290) {
                    keyPressed(6);
                    return;
                }
                if (x > 200 && y > 290) {
                    keyPressed(7);
                    return;
                }
                break;
            case 30:
                if (x > 19 && x < 63 && y > 275 && y < 300) {
                    keyPressed(6);
                }
                if (x > 171 && x < 210 && y > 275 && y < 300) {
                    keyPressed(7);
                }
                if (x > 111 && x < 207 && y > 111 && y < 136) {
                    if (selectedStat != 0) {
                        selectedStat = 0;
                    } else {
                        keyPressed(5);
                    }
                }
                if (x > 111 && x < 207 && y > 140 && y < 170) {
                    if (selectedStat != 1) {
                        selectedStat = 1;
                    } else {
                        keyPressed(5);
                    }
                }
                if (x > 111 && x < 207 && y > 170 && y < 202) {
                    if (selectedStat != 2) {
                        selectedStat = 2;
                    } else {
                        keyPressed(5);
                    }
                }
                if (x > 111 && x < 207 && y > 203 && y < 234) {
                    if (selectedStat != 3) {
                        selectedStat = 3;
                        return;
                    } else {
                        keyPressed(5);
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Any lift clears all input, including keys still held on the keypad, so a tap's key stays
     * down only until the finger lifts.
     */
    public final void pointerReleased(int x, int y) {
        Input.clear();
    }

    /**
     * Going to the background pauses the game, and during play the hero also gets setAction(0, -1,
     * true).
     */
    public final void hideNotify() {
        paused = true;
        if (gameState == 4) {
            hero.setAction(0, -1, true);
        }
    }

    /**
     * Shows the title centred in a 240x160 area at the top, its top-left at half the leftover
     * space, for 20 frames, then moves to state 12.
     */
    public static final void drawIntro(Graphics g) {

        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(introTitleImage, (240 - introTitleImage.getWidth()) >> 1, (160 - introTitleImage.getHeight()) >> 1, 20);

        introCounter++;
        if (introCounter >= 20) {
            switchState(12);
        }
    }

    /**
     * State 12 forwards to 13 on its first frame without drawing.
     */
    public static final void drawIntroTransition(Graphics g) {
        switchState(13);
    }

    /**
     * Each intro row is drawn on a fresh black screen.
     */
    public static final void drawBlackScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawIntroFrame(g);
    }

    /**
     * Draws row pageIndex of introTable over the intro background, one row per frame, and after
     * the last row unloads the intro and goes to the main menu; with 34 rows that takes about 2.7
     * s. Types 3 and 4 draw introFrames[3] or introFrames[4] at column 0 or 2. Type 5 picks by
     * offset: entry 0 of introCycleOffsets gives introImage2, entry 1 gives introFrames[5], entry
     * 2 gives introImage3. Any other type draws introFrames[type] centred at y 100 plus the
     * offset.
     */
    private static void drawIntroFrame(Graphics g) {
        g.drawImage(introBackground, 0, 0, 0);
        for (int i = 0; i < 3; ++i) {
            if (introTable[pageIndex][i * 2] == -1) continue;
            int x = introXPositions[i];
            if (introTable[pageIndex][i * 2] == 3) {
                x = introXPositions[0];
            } else if (introTable[pageIndex][i * 2] == 4) {
                x = introXPositions[2];
            }
            if (introTable[pageIndex][i * 2] == 5) {
                // Type-5 pictures are shifted 1 pixel left in columns 1 and 2.
                int[] dx = new int[]{0, -1, -1};
                if (introTable[pageIndex][i * 2 + 1] == introCycleOffsets[0]) {
                    g.drawImage(introImage2, x + dx[i], 73 + introOffsetY2, 17);
                    continue;
                }
                if (introTable[pageIndex][i * 2 + 1] == introCycleOffsets[1]) {
                    g.drawImage(introFrames[introTable[pageIndex][i * 2]], x, 100 + introOffsetY, 3);
                    continue;
                }
                if (introTable[pageIndex][i * 2 + 1] != introCycleOffsets[2]) continue;
                g.drawImage(introImage3, x + dx[i], 72 + introOffsetY2, 17);
                continue;
            }
            g.drawImage(introFrames[introTable[pageIndex][i * 2]], x, 100 + introTable[pageIndex][i * 2 + 1] + introOffsetY, 3);
        }
        pageIndex++;
        if (pageIndex >= introTable.length) {
            unloadIntroImages();
            switchState(2);
        }
    }

    /**
     * The intro starts from its first row each time.
     */
    private static void loadIntroImages() {
        // Six figure frames, figure_0 to figure_5, are loaded, and introTable's type values index
        // them directly.
        introTitleImage = Util.loadImage("intro_title");
        introBackground = Util.loadImage("intro_bg");
        introImage2 = Util.loadImage("intro_2");
        introImage3 = Util.loadImage("intro_3");
        introFrames = new Image[6];
        for (int i = 0; i < introFrames.length; i++) {
            introFrames[i] = Util.loadImage("figure_" + i);
        }
        introCounter = 0;
        pageIndex = 0;
    }

    /**
     * Drops the title, background, figure and introImage2 references once the intro has finished.
     */
    public static final void unloadIntroImages() {
        introTitleImage = null;
        introBackground = null;
        for (int i = 0; i < introFrames.length; ++i) {
            introFrames[i] = null;
        }
        introFrames = null;
        introImage2 = null;
    }

    // Capitalizes the first letter and the first letter after each sentence end mark
    private static String capitalizeSentence(String str) {
        // Expects a non-empty string, since charAt(0) throws on an empty one. After any of the
        // listed marks, spaces are copied and the next other character is upper-cased whatever it
        // is: "hi. there" gives "Hi. There", but in a."b the quote takes the capital, giving A."b.
        char ch;
        String results = String.valueOf(Character.toUpperCase(str.charAt(0)));
        int len = str.length();
        boolean capNext = false;
        for (int i = 1; i < len; ++i) {
            ch = str.charAt(i);
            if (capNext) {
                if (ch == ' ') {
                    results += ch;
                    continue;
                }
                results += Character.toUpperCase(ch);
                capNext = false;
                continue;
            }
            results += ch;
            switch (ch) {
                case '\u3002':
                case '\uff01':
                case '\uff1a':
                case '\uff1f':
                case '.':
                case '!':
                case '?': {
                    capNext = true;
                    continue;
                }
            }
            capNext = false;
        }
        return results;
    }

    public static final int getLoadStep() {
        return loadStep;
    }

    /**
     * The loader thread calls this once per iteration.
     */
    public static final int tickLoadStep() {
        return loadNextStep();
    }
}
