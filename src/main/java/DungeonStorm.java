/*
 * Central MIDlet that holds the game's shared state: images, level maps, enemy tables, view
 * position and timers. The canvas, game loop and splash screen are each handed this object when
 * they are created. The constructor builds the tables, decodes the per-level paths and fills a
 * full-circle sine table, then creates the splash screen; startApp shows that screen until loaded
 * is set, and the canvas after that. startGame needs loaded to be true: it loads images for the
 * current stageState, starts the loop thread and opens the music player. loadLevel turns one
 * character map into the tile grid and enemy spawn arrays and sets gameState to 3, which pauseApp
 * turns into 4; destroyApp stores currentLevel in a one-record store before exiting.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class DungeonStorm extends MIDlet {

    /**
     * Filled by loadImages when stageState is -1; of its 36 slots, those that no path is assigned
     * to stay null.
     */
    Image[] images;
    Random random;
    private Display display;
    DungeonCanvas gameCanvas;
    private GameLoop gameLoop;
    MidiPlayer midiPlayer;
    /**
     * Number of path points decoded for each of the 25 levels, always twice the number of
     * 4-character groups read.
     */
    byte[] levelTileCounts;
    /**
     * Decoded path X values, up to 130 points per level, stored as bytes, so each value is
     * truncated to the byte range.
     */
    byte[][] levelPathX;
    int[][] levelPathY;
    int frameDelay;
    int screenWidth;
    int screenHeight;
    int screenHalfWidth;
    private static String saveName = "dsave";
    int pauseTimer;
    int frameCounter;
    short baseY = 78;
    Image currentImage;
    byte stateFlag;
    int savedState;
    String[][] dialogTexts = {
        {
            "黑暗即将笼罩大地，贪",
            "",
            "雄克莱德为了修复被损",
            "的封印毅然踏入了邪恶", "",
            "全新三维视角，360度",
            "", "",
            "游戏以迷宫为主，玩家",
            "找到出口即为过关，迷"
        },
        {"", "", "",
            "", "", "", "",
            "", "", ""},
        {"", "", "",
            "", "", "", "",
            "", ""},
        {"",
            "",
            "", "", "", "",
            "", "", ""}
    };
    String[] itemNames = {"", "", "",
        "", "", "", "",
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "",
        ""};
    String[] itemDescriptions = {"", "", "",
        "", "", "",
        "", "", "",
        ""};
    String[] enemyNames = {"", "", "",
        "", "",
        ""};
    String[][] storyLines = {{""},
    {"", "", "", ""},
    {"我既到此，就没", "怕，我要杀光你",
        "们这些恶魔！！", ""},
    {"好吧，黑脸小鬼", "就让我见识见识",
        "", "", ""}, {"", ""},
    {"", " ", " ", " "}, {"", ""},
    {"", "", "", "", ""}, {"", "", ""},
    {"这些魔鬼竟然", "如此不堪一击", "", "", ""},
    {"这次务必要谨慎才行", "", "", ""},
    {"", ""}, {"....", "", "", ""}, {"....", "", "", ""},
    {"", "", "", "", ""}, {"...."},
    {"", "", "", ""}, {"....", "", "", ""},
    {"", ""}};
    /**
     * Selects what loadImages loads: -3 the splash picture, -2 the logo, -1 the full game set; it
     * starts at -4, for which loadImages loads nothing.
     */
    int stageState;
    /**
     * Set to 1 at construction and by startGame, to 3 when loadLevel finishes, and to 4 when
     * pauseApp interrupts play.
     */
    byte gameState;
    int menuSelection;
    int mapRows;
    /**
     * Indexes levelMaps in loadLevel and is the only value written to the save record.
     */
    int currentLevel;
    byte menuCursor;
    byte phase;
    byte playerSide;
    byte levelTarget;
    byte difficulty;
    byte hitFlag;
    boolean resetFlag;
    int actionTimer;
    int timerB;
    int fadeLevel;
    int offsetX;
    int offsetY;
    byte spawnCount;
    byte bossFlag;
    byte itemFlag;
    byte roundState;
    byte eventFlag;
    int viewX;
    int viewY;
    int viewTargetX;
    int viewCenterX;
    int viewCenterY;
    int gridCols;
    int gridRows;
    int cellSize;
    private int remainderX;
    private int remainderY;
    byte playerHealth;
    byte fallDepth;
    byte hurtTimer;
    byte playerPose;
    byte pickupMargin;
    byte hasKey;
    byte lastChaserKind;
    byte saveSlot;
    byte doorState;
    byte trapState;
    int offsetXFromCenter;
    int offsetYFromCenter;
    int depthScale;
    /**
     * Parallel per-enemy arrays indexed by spawn slot, each with 10 entries; loadLevel fills slots
     * 0 to spawnCount - 1, and a kind-10 enemy takes two slots.
     */
    int[] spawnX;
    int[] spawnY;
    int[] enemyHp;
    int[] enemyTimer;
    byte[] enemyDamage;
    byte[] enemyHealth;
    byte[] enemyState;
    /**
     * Indexed [x][y]; loadLevel fills columns 0 to 22 from the map inside a border of value 2,
     * then sets columns 23 and 24 to 40.
     */
    byte[][] tileGrid;
    int[][] tileMetaGrid;
    byte[] dirDeltaX = {0, 45, 0, 33, 0, 0, 32, 0, 0, 0, 34, 0};
    byte[] dirDeltaY = {0, 32, 0, 58, 0, 0, 54, 0, 0, 0, 55, 0};
    byte[] dirDeltaAlt = {0, 29, 58, 29, 87, 116, 87, -16, -37, 27, 35};
    /**
     * One character map per level, indexed by currentLevel. Each map is 12 rows of 22 characters,
     * read at (y - 2) * 22 + (x - 2), and characters 24 to 39 mark enemy spawns rather than tiles.
     */
    private String[] levelMaps = {
        "",
        "\0\0\0\0\0\0\11\0\0\0\3\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\4\63\65\0\0\0\0\0\0\2\0\0\0\4\0\0\0\0\0\0\0" +
        "\0\30\0\0\0\0\0\0\0\0\2\0\0\0\4\0\0\0\30\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\13\0\0\0\0\0\2\0\0\0\0\30\0\0\0\0\0\0" +
        "\0\0\0\4\4\4\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\4\4\4\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\4\0\0\0\0\2\0\0\0\0\0\30\0\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0",
        "\0\0\0\0\0\0\0\0\15\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\10\0\0\0\0\0\0\0\0\2\0\0\0\0\1\0\0\0\0\0\0" +
        "\2\2\2\2\2\2\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\2\0\0\0\0\0\2\0\0\0\2\0\0\0\0\32\0\0\0\0\0\0" +
        "\2\31\0\0\0\0\2\0\0\0\2\2\2\2\0\0\0\4\4\0\0\0" +
        "\2\0\0\0\0\0\2\0\0\0\2\0\0\0\0\6\0\0\0\0\0\0" +
        "\2\2\2\2\2\2\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\2\2\2\2\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0" +
        "\0\1\0\0\0\0\0\0\4\0\0\0\0\0\0\0\0\2\0\0\0\0" +
        "\0\0\0\0\0\1\0\0\4\0\0\0\6\0\0\0\0\2\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\4\0\0\0\0\0\32\0\0\0\0\0\0\0",
        "\0\0\0\0\12\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\0\2\0\0\2\2\2\2\2\2\2\0\0\35\0\0\0" +
        "\0\0\25\0\0\0\2\0\0\2\0\0\0\0\0\2\0\0\0\0\0\0" +
        "\0\0\0\0\0\0\2\0\0\2\0\0\35\0\0\2\0\0\7\0\0\0" +
        "\2\2\2\0\0\0\2\0\0\2\0\0\0\0\0\2\0\0\0\0\0\0" +
        "\0\0\2\2\0\0\0\0\0\2\0\0\0\0\0\2\0\0\0\0\0\0" +
        "\0\0\2\33\2\0\0\0\0\2\2\2\0\2\2\2\0\0\0\0\0\0" +
        "\0\0\2\0\2\0\0\0\0\0\0\0\0\0\5\0\0\0\0\0\0\0" +
        "\0\0\2\0\2\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\2\0\2\0\0\7\0\0\0\2\0\0\0\0\2\2\0\0\0\0" +
        "\0\0\2\0\2\0\0\0\0\0\0\2\0\0\0\12\2\10\0\0\0\0" +
        "\0\0\2\2\2\0\0\0\0\0\0\2\0\0\0\0\2\0\0\0\0\0",
        "\0\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\0\2\0\0\0\14\0\0\0\0\0\0" +
        "\2\2\2\2\0\2\2\2\2\2\2\2\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\2\0\0\0\0\0\0\0\2\0\0\0\30\0\0\0\0\0\0" +
        "\0\30\0\2\0\0\1\0\1\0\0\2\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\2\0\0\0\0\0\0\0\2\0\0\0\2\2\2\0\0\0\0" +
        "\0\0\0\2\0\0\0\32\0\0\0\4\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\2\0\0\0\0\0\0\0\2\0\0\0\0\0\0\32\0\0\0" +
        "\0\0\0\2\2\2\2\0\2\2\2\2\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\1\0\0\0\0\0\0\0\0\0\0\1\1\1\0\0\0\0" +
        "\0\0\0\0\0\14\0\0\0\0\0\0\0\0\0\1\12\1\0\0\0\0" +
        "\0\0\0\0\15\0\0\0\0\0\0\0\0\0\0\1\1\1\0\0\0\0",
        "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\2\0" +
        "\0\0\2\2\2\2\0\2\2\2\2\0\2\2\2\2\0\0\0\0\2\0" +
        "\0\0\2\0\0\0\0\0\0\0\2\0\0\0\0\2\0\0\0\0\2\0" +
        "\0\0\2\0\10\0\32\0\0\0\2\0\35\0\0\2\0\0\0\0\2\0" +
        "\0\0\2\0\0\0\0\0\0\0\2\0\0\0\0\2\0\5\0\0\2\0" +
        "\0\0\2\2\2\2\0\2\2\2\2\0\2\2\2\2\0\0\0\0\2\0" +
        "\0\0\0\0\0\0\0\0\0\0\15\0\0\0\0\0\0\0\0\0\2\0" +
        "\0\0\2\2\2\2\2\0\0\0\0\0\0\0\0\0\0\2\0\0\2\0" +
        "\0\0\2\0\0\0\2\0\0\1\0\1\0\1\0\0\0\2\0\0\2\0" +
        "\0\0\2\0\32\0\2\0\0\0\0\0\0\0\0\0\0\2\0\0\2\0" +
        "\0\0\2\0\0\0\2\0\0\0\6\0\0\6\0\0\0\2\0\0\64\0" +
        "\0\0\2\2\0\2\2\0\0\0\0\0\0\0\0\0\0\2\0\0\2\0",
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\0\0\0\0\0\2\0\0\0\35\0\0\0\0\0\0\0" +
        "\0\0\0\0\0\32\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0" +
        "\2\2\2\0\0\2\0\0\0\0\2\0\0\0\0\0\30\0\0\0\0\0" +
        "\0\0\2\0\0\2\0\0\0\0\0\0\0\0\0\0\0\32\0\0\0\0" +
        "\0\0\2\0\0\2\2\2\2\2\2\0\0\0\2\0\0\41\0\0\0\0" +
        "\0\0\2\0\0\0\0\0\0\35\0\0\0\0\2\0\0\0\0\0\0\0" +
        "\0\0\2\0\0\0\0\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0" +
        "\0\0\2\2\2\2\0\0\1\1\1\0\0\0\2\2\2\2\2\0\0\0" +
        "\0\0\0\0\0\0\30\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0" +
        "\0\0\7\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\25\0\0\0" +
        "\0\0\30\0\0\0\0\0\0\14\0\0\0\0\0\0\0\0\0\0\0\0"
    };
    /**
     * Sine of each whole degree, scaled so that 4096 stands for 1.0; built by buildAngleTable.
     */
    private int[] sinTable;
    byte[] frameBytes = {};
    byte[] frameBytesB = {};
    int[] stepXs = {0, 65, 140, 222, 305, 383};
    byte[] animBytesA = {};
    byte[] animBytesB = {};
    byte[] animBytesC = {};
    byte[] animBytesD = {};
    int[] stepYs = {0, 66, 144, 228, 313, 394};
    byte[] animBytesE = {};
    byte[] animBytesF = {};
    byte[] animBytesG = {};
    byte[] animBytesH = {};
    byte[] tileOffsetX = {
        0, 10, 12, 19, 25, 24, 30, 42, 54, 61, 66, 61, 54, 64, 66, 61, 52, 45, 27, 25, 24, 19, 13, 6, 0
    };
    byte[] tileOffsetY = {
        22, 30, 37, 40, 45, 46, 42, 46, 48, 43, 39, 31, 22, 16, 18, 13, 12, 6, 0, 6, 10, 13, 19, 21, 22
    };
    byte[] bounceCurve = {
        -1, 0, 1, 0, -1, 1, -1, 0, -2, 1, -2, -4, -6, -8, -9, -10
    };
    int leftSoftKey;
    int rightSoftKey;
    private SplashScreen splashScreen;
    public boolean soundEnabled;
    public boolean loaded;
    public Image logoImage;
    public Image splashImage;
    public Image textImage;
    public String shopUrl;
    public String shopLabel;
    /**
     * Enemy kind per spawn slot; loadLevel overwrites these starting values with the map character
     * minus 23.
     */
    byte[] enemyKinds;

    /**
     * Sets the defaults and allocates the tables, then decodes the paths and builds the sine table
     * before the splash screen is created, since startApp shows that screen first.
     */
    public DungeonStorm() {
        loaded = false;
        shopUrl = "http://wap.gameportal.example/?from=game";
        shopLabel = "";
        enemyKinds = new byte[]{1, 1, 2, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        leftSoftKey = -6;
        rightSoftKey = -7;
        frameDelay = 90;
        stageState = -4;
        currentLevel = 1;
        menuCursor = 1;
        gameState = 1;
        phase = 0;
        resetFlag = true;
        actionTimer = 0;
        pauseTimer = 0;
        frameCounter = 0;
        menuSelection = 0;
        timerB = 0;
        fadeLevel = 15;
        eventFlag = 0;
        saveSlot = 0;
        spawnX = new int[10];
        spawnY = new int[10];
        enemyHp = new int[10];
        enemyTimer = new int[10];
        enemyDamage = new byte[10];
        enemyHealth = new byte[10];
        enemyState = new byte[10];
        tileGrid = new byte[27][16];
        tileMetaGrid = new int[27][16];
        levelTileCounts = new byte[25];
        levelPathX = new byte[25][130];
        levelPathY = new int[25][130];
        random = new Random();
        display = Display.getDisplay(this);
        gameCanvas = new DungeonCanvas(this);
        // A missing or unreadable image leaves currentImage null, and construction carries on.
        try {
            currentImage = Image.createImage("/m.png");
        } catch (Exception exception) {
        }
        screenWidth = 240;
        screenHalfWidth = screenWidth / 2;
        screenHeight = 320;
        mapRows = 0;
        // These view defaults are not passed through updateGridMetrics, so gridCols and gridRows
        // keep the 4 and 4 set below until loadLevel recomputes them.
        viewCenterX = 180;
        viewCenterY = 210;
        gridCols = 4;
        gridRows = 4;
        offsetXFromCenter = 0;
        offsetYFromCenter = 30;
        difficulty = 0;
        decodeLevelData();
        // currentLevel was set to 1 above, so this picks difficulty 0; loadLevel later raises 0 to
        // 1.
        if (currentLevel == 1) {
            difficulty = 0;
        } else {
            difficulty = 1;
        }
        buildAngleTable();
        splashScreen = new SplashScreen(this, gameCanvas);
    }

    public void startApp() {
        if (!loaded) {
            Display.getDisplay(this).setCurrent(splashScreen);
            return;
        } else {
            display.setCurrent(gameCanvas);
            return;
        }
    }

    /**
     * With stageState set to -2, loadImages loads only the logo. The loop thread then starts
     * before the music player exists.
     */
    public final void startGame() {
        if (!loaded) {
            return;
        }
        stageState = -2;
        saveSlot = 0;
        loadImages();
        gameLoop = new GameLoop(this);
        gameLoop.start();
        System.currentTimeMillis();
        gameState = 1;
        // If the player cannot be created, the exception is swallowed and midiPlayer keeps its
        // earlier value; otherwise its mute state is the inverse of soundEnabled.
        try {
            midiPlayer = new MidiPlayer();
            midiPlayer.setMuted(!soundEnabled);
        } catch (Exception exception) {
        }
    }

    /**
     * Chooses its work by stageState; values other than -3, -2 and -1 return without loading
     * anything.
     */
    public final void loadImages() {
        try {
            if (stageState == -3) {
                // Clearing the old reference first lets the previous image be garbage-collected
                // before the next one is allocated.
                currentImage = null;
                currentImage = Image.createImage("/sp.png");
                return;
            }
            if (stageState == -2) {
                currentImage = null;
                currentImage = Image.createImage("/logo.png");
                return;
            }
            if (stageState != -1) {
                return;
            }
            currentImage = null;
            // Resets the menu counters so the menu starts at entry 0 with fadeLevel 15.
            menuSelection = 0;
            timerB = 0;
            fadeLevel = 15;
            stageState = -1;
            images = new Image[36];
            // All loads share one try block, so the first path that fails stops the rest and
            // leaves the later slots null.
            images[0] = Image.createImage("/awalk.png");
            images[1] = Image.createImage("/back2.png");
            images[9] = Image.createImage("/torch.png");
            images[10] = Image.createImage("/wall17.png");
            images[12] = Image.createImage("/floor8.png");
            images[13] = Image.createImage("/sphere.png");
            images[14] = Image.createImage("/tools5.png");
            images[15] = Image.createImage("/potion.png");
            images[16] = Image.createImage("/tools3.png");
            images[17] = Image.createImage("/key.png");
            images[18] = Image.createImage("/skull.png");
            images[19] = Image.createImage("/fall.png");
            images[8] = Image.createImage("/hole.png");
            images[5] = Image.createImage("/text.png");
            images[6] = Image.createImage("/lanc.png");
            images[7] = Image.createImage("/opt_nor.png");
            images[31] = Image.createImage("/lava.png");
            images[34] = Image.createImage("/sword.png");
            images[4] = Image.createImage("/crystal.png");
            images[33] = Image.createImage("");
            images[11] = Image.createImage("/wall19.png");
            images[21] = Image.createImage("");
            images[23] = Image.createImage("");
            images[26] = Image.createImage("");
            images[27] = Image.createImage("/aattack.png");
            images[28] = Image.createImage("/ajump.png");
            images[29] = Image.createImage("/adead.png");
            images[30] = Image.createImage("");
            return;
        } catch (Exception exception) {
        }
    }

    /**
     * Acts only during play (gameState 3) when playerSide is not negative. It resets the timers so
     * the pause state opens with the cursor on entry 1 and pauseTimer at 20.
     */
    protected void pauseApp() {
        if (gameState == 3 && playerSide >= 0) {
            gameState = 4;
            actionTimer = 0;
            pauseTimer = 20;
            frameCounter = 0;
            menuCursor = 1;
            savedState = 0;
        }
    }

    protected void destroyApp(boolean unconditional) {
        resetFlag = true;

        // Persist the current level as the single save record
        try {
            // Opens the store named by saveName, creating it if it does not exist.
            RecordStore store = RecordStore.openRecordStore(saveName, true);
            int numRecords = store.getNumRecords();

            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                // The record is a single 4-byte big-endian int written by DataOutputStream.
                dataStream.writeInt(currentLevel);
                byte[] data = byteStream.toByteArray();
                // An empty store gets its first record; otherwise record ID 1 is overwritten, so
                // repeated exits keep one save.
                if (numRecords == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (IOException e) {
                // An encoding failure is only printed; the store is still closed afterwards.
                System.out.println(new StringBuffer("IOException: ").append(e).toString());
            }

            store.closeRecordStore();
        } catch (RecordStoreFullException e) {
            // Storage errors are only printed, and the display is still cleared and
            // notifyDestroyed is still called.
            System.out.println(e);
        } catch (RecordStoreNotFoundException e) {
            System.out.println(e);
        } catch (RecordStoreException e) {
            System.out.println(e);
        }

        display.setCurrent(null);
        notifyDestroyed();
    }

    private void decodeLevelData() {
        String[] encoded = {
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        };
        // Every 4 chars pack two path points (x and y for each)
        for (int i = 0; i < encoded.length; ++i) {
            // Counts the 4-character groups; each group yields two path points.
            int len = 0;
            for (int j = 0; j < encoded[i].length(); j += 4) {
                char c0 = encoded[i].charAt(j);
                char c1 = encoded[i].charAt(j + 1);
                char c2 = encoded[i].charAt(j + 2);
                char c3 = encoded[i].charAt(j + 3);
                // Worked example for chars 100, 70, 141, 35: x0 = 50 - 32 = 18, y0 = 282 + 0 - 128
                // = 154, x1 = 35 - 32 = 3, y1 = 70 + 0 - 64 = 6. The low bit of the X character
                // supplies the low bit of Y, and the two Y offsets differ (128 and 64).
                int x0 = c0 / 2 - 32;
                int y0 = c2 * 2 + c0 % 2 - 128;
                int x1 = c1 / 2 - 32;
                int y1 = c3 * 2 + c1 % 2 - 64;
                // The group starting at char j fills points j/2 and j/2 + 1, so j = 8 fills points
                // 4 and 5. A string's length must be a multiple of 4 and at most 260, or charAt or
                // the 130-entry arrays throw.
                levelPathX[i][j / 2] = (byte) x0;
                levelPathX[i][j / 2 + 1] = (byte) x1;
                levelPathY[i][j / 2] = y0;
                levelPathY[i][j / 2 + 1] = y1;
                ++len;
            }
            // len << 1 equals the number of points written for this level.
            levelTileCounts[i] = (byte) (len << 1);
        }
    }

    private void buildAngleTable() {
        int[] raw = {
            0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333,
            1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407,
            2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271,
            3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848,
            3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090,
            4093, 4095, 4096
        };

        // Mirror the first quadrant (scaled by 4096) into a full-circle sine table
        sinTable = new int[361];
        // Copies quadrant values into the other three quadrants by symmetry; for example
        // sinTable[210] = -raw[30] = -2047, which is about -0.5 times 4096.
        for (int i = 0; i < 90; ++i) {
            sinTable[i] = raw[i];
            sinTable[i + 90] = raw[90 - i];
            sinTable[i + 180] = -raw[i];
            sinTable[i + 270] = -raw[90 - i];
        }
    }

    /**
     * Splits the view centre into 60-unit cells: for 204 and 138, gridCols = 3, gridRows = 2,
     * remainders are 24 and 18, so offsetXFromCenter = -6 and offsetYFromCenter = 12.
     */
    public final void updateGridMetrics() {
        gridCols = viewCenterX / 60;
        gridRows = viewCenterY / 60;
        remainderX = viewCenterX % 60;
        remainderY = viewCenterY % 60;
        offsetXFromCenter = remainderX - 30;
        offsetYFromCenter = 30 - remainderY;
    }

    /**
     * Wraps by one turn only, so callers must pass -360 to 720; sinAt(-30) reads index 330 =
     * -raw[30] = -2047.
     */
    public final int sinAt(int angle) {
        if (angle < 0) {
            angle += 360;
        }
        if (angle > 360) {
            angle -= 360;
        }
        return sinTable[angle];
    }

    /**
     * Angles above 90 are made negative so that 90 - angle lands in the table; cosAt(120) reads
     * index 330 = -2047 (-0.5), and cosAt(0) reads index 90 = 4096.
     */
    public final int cosAt(int angle) {
        if (angle < 0) {
            angle += 360;
        }
        if (angle > 360) {
            angle -= 360;
        }
        if (angle > 90) {
            angle -= 360;
        }
        return sinTable[90 - angle];
    }

    /**
     * Resets the view, then rebuilds tileGrid and the enemy arrays from levelMaps[currentLevel].
     * It must run after currentLevel is set, and it leaves the game in state 3 with player values
     * reset.
     */
    public final void loadLevel() {
        System.out.println("start222222222");
        System.gc();
        viewCenterX = 204;
        viewCenterY = 138;
        // Recomputes the grid cells for the new centre (3 and 2) before the grid is filled.
        updateGridMetrics();
        mapRows = 23;
        depthScale = 15;
        spawnCount = 0;

        for (int x = 0; x < 23; ++x) {
            for (int y = 0; y < 16; ++y) {
                tileGrid[x][y] = 0;

                // Cells outside columns 2 and up and rows 2 to 13 become border value 2; only the
                // inside cells read a map character.
                if (y >= 2 && x >= 2 && y <= 13) {
                    // Characters 24 to 39 place an enemy and leave the tile empty (0); any other
                    // character is copied into the grid as the tile value.
                    if (levelMaps[currentLevel].charAt((y - 2) * 22 + (x - 2)) >= '\u0018'
                            && levelMaps[currentLevel].charAt((y - 2) * 22 + (x - 2)) <= '\'') {
                        System.out.println("len=" + levelMaps.length);
                        tileGrid[x][y] = 0;
                        // The spawn point is offset inside its 60-unit cell: cell (5, 4) gives
                        // 320, 270.
                        spawnX[spawnCount] = x * 60 + 20;
                        spawnY[spawnCount] = y * 60 + 30;
                        // Kind is the character minus 23, so character 24 gives kind 1.
                        enemyKinds[spawnCount] = (byte) (levelMaps[currentLevel].charAt((y - 2) * 22 + (x - 2)) - 23);
                        if (enemyKinds[spawnCount] == 2 || enemyKinds[spawnCount] == 4) {
                            enemyDamage[spawnCount] = (byte) (-4);
                        } else {
                            enemyDamage[spawnCount] = 1;
                        }
                        // These health rules apply in order, so a later one overrides an earlier
                        // one: a kind-1 enemy on level 3 starts at 1, then becomes 2; a kind-10
                        // enemy on level 6 ends at 5.
                        if (enemyKinds[spawnCount] == 1) {
                            enemyHealth[spawnCount] = 1;
                        } else {
                            enemyHealth[spawnCount] = 3;
                        }
                        if (currentLevel > 2 && enemyKinds[spawnCount] != 6) {
                            enemyHealth[spawnCount] = 2;
                        }
                        if (currentLevel == 6 && enemyKinds[spawnCount] == 10) {
                            enemyHealth[spawnCount] = 5;
                        }
                        if (currentLevel == 1 && enemyKinds[spawnCount] == 3) {
                            enemyHealth[spawnCount] = 2;
                        }
                        enemyState[spawnCount] = 0;
                        // A kind-10 enemy also takes the next slot for a kind-11 companion placed
                        // 10 units further right, with 0 damage and 1 health.
                        if (enemyKinds[spawnCount] == 10) {
                            ++spawnCount;
                            enemyKinds[spawnCount] = 11;
                            enemyDamage[spawnCount] = 0;
                            enemyHealth[spawnCount] = 1;
                            spawnX[spawnCount] = x * 60 + 30;
                            spawnY[spawnCount] = y * 60 + 30;
                        }
                        ++spawnCount;
                    } else {
                        tileGrid[x][y] = (byte) levelMaps[currentLevel].charAt((y - 2) * 22 + (x - 2));
                    }
                } else {
                    tileGrid[x][y] = 2;
                }
            }
        }

        // Columns 23 and 24, outside the map-filled area, are set to 40 on every row.
        for (int i = 0; i < 16; ++i) {
            tileGrid[23][i] = 40;
            tileGrid[24][i] = 40;
        }

        System.gc();
        Runtime.getRuntime().freeMemory();
        roundState = 0;
        // Difficulty 0 is raised to 1 on load; other values are kept.
        if (difficulty == 0) {
            difficulty = 1;
        }

        resetFlag = false;
        levelTarget = 0;
        playerSide = 0;
        doorState = 0;
        // Levels 1 and 4 start with playerSide 1; level 4 also sets levelTarget to 11, and every
        // other level keeps 0 for both.
        if (currentLevel == 1) {
            playerSide = 1;
            levelTarget = 0;
        }

        if (currentLevel == 4) {
            playerSide = 1;
            levelTarget = 11;
        }

        actionTimer = 0;
        pauseTimer = 0;
        frameCounter = 0;
        lastChaserKind = 0;
        phase = 0;
        // Each level starts with health 41, no key, and cleared hurt, fall and pose values before
        // gameState becomes 3.
        playerHealth = 41;
        pickupMargin = 3;
        hasKey = 0;
        playerPose = 0;
        hurtTimer = 0;
        fallDepth = 0;
        hitFlag = 0;
        stateFlag = 0;
        gameState = 3;
    }
}
